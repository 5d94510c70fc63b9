package com.torletro.wonton;

import com.torletro.huf.IHufJS;

/**
 * The page's "HUFPALDMRCONTROLLER". Its caller only constructs and registers it.
 */
public class DMRController {

    public DMRController(IHufJS hufJS) {
    }
}
