package com.torletro.mdcore;

/**
 * Photo effect kinds of the native "photoex" library; the ordinal is what crosses to native code.
 */
public class PhotoEx {

    public enum AdjustType {
        eBrightness,
        eContrast,
        eWhiteBalance,
        eFixLighting,
        eFixAll
    }
}
