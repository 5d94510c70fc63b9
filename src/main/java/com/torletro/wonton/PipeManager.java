package com.torletro.wonton;

import com.torletro.huf.IHufJS;

/**
 * Script object "HUFPIPEMANAGER"; its owner releases it with unint().
 */
public class PipeManager {
    private IHufJS mHufJS;

    public PipeManager(IHufJS hufJS) {
        mHufJS = hufJS;
    }

    public void unint() {
        mHufJS = null;
    }
}
