package com.torletro.wonton;

/**
 * Script object "HUFANDROIDPROFILE".
 */
public class AndroidProfile {

    public AndroidProfile() {
    }
}
