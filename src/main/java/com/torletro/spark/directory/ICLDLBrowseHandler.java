/*
 * The actions a directory handler answers, each taking the routed argument and adding its answer
 * to a shared result; CLDLAbsBrowseHandler implements them by forwarding to sub-handlers.
 */
package com.torletro.spark.directory;

import org.json.JSONArray;

/**
 * The content actions of a directory handler. Each fills the given result.
 */
public interface ICLDLBrowseHandler {
    public void browse(CLDLBrowseArgument arg, CLDLBrowseResult result) throws CLDLException.CLDLNoSuchObjectException;

    public void createObject(CLDLBrowseArgument arg, JSONArray ids, CLDLBrowseResult result) throws CLDLException.CLDLNoSuchObjectException;

    public void destroyObject(CLDLBrowseArgument arg, JSONArray ids, CLDLBrowseResult result) throws CLDLException.CLDLNoSuchObjectException;

    public void updateObject(CLDLBrowseArgument arg, String value, CLDLBrowseResult result) throws CLDLException.CLDLNoSuchObjectException;

    public void search(CLDLBrowseArgument arg, String searchCriteria, CLDLBrowseResult result) throws CLDLException.CLDLNoSuchObjectException;

    /**
     * This declares no lookup exception, and the routing base returns null when no sub-handler
     * matches.
     */
    public UPnPItemInputStream getItemInputStream(CLDLBrowseArgument arg);
}
