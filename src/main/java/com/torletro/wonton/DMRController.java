package com.torletro.wonton;

import com.torletro.huf.IHufJS;

/**
 * The page's "HUFPALDMRCONTROLLER". Its caller only constructs and registers it.
 */
public class DMRController {
    private IHufJS mHufJS;

    public DMRController(IHufJS hufJS) {
        mHufJS = hufJS;
    }
}
