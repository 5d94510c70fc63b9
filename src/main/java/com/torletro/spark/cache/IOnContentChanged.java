/*
 * Callback run when an observed MediaStore table changes, given the observer's selfChange flag.
 */
package com.torletro.spark.cache;

public interface IOnContentChanged {
    public void onChange(boolean selfChange);
}
