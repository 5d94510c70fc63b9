package com.torletro.huf4android;

/**
 * Script object "HUFLANGUAGESET": holds the CONFIG_LANGUAGES string the host was built with.
 */
public class LanguageSet {
    private String mConfigLanguages;

    public LanguageSet(String configLanguages) {
        mConfigLanguages = configLanguages;
    }
}
