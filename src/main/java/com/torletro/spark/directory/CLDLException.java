/*
 * Checked exception for failed directory actions; its nested subclass reports an object id that no
 * handler answers.
 */
package com.torletro.spark.directory;

public class CLDLException extends Exception {
    private static final long serialVersionUID = 1L;

    public CLDLException(String message) {
        super(message);
    }

    /**
     * No handler answers the given object id.
     */
    public static class CLDLNoSuchObjectException extends CLDLException {
        private static final long serialVersionUID = 1L;

        public CLDLNoSuchObjectException(String id) {
            // The message names the id as given, e.g. "No such object: music_9".
            super("No such object: " + id);
        }
    }
}
