/*
 * Looks up a legacy text charset for a locale. It tries the language and country first, then the
 * language alone, and falls back to windows-1252 when neither is listed.
 */
package com.torletro.media;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/** The usual legacy text charset of a locale, for subtitle files without a byte order mark. */
public class LocaleToCharsetMap
{
    private static final Map<String, String> sMap = new HashMap<String, String>();
    static {
        sMap.put("zh_TW", "Big5");
        sMap.put("zh_HK", "Big5");
        sMap.put("zh", "GBK");
        sMap.put("ja", "Shift_JIS");
        sMap.put("ko", "EUC-KR");
        sMap.put("th", "TIS-620");
        for (String l : new String[] { "ru", "uk", "bg", "be", "sr", "mk" })
            sMap.put(l, "windows-1251");
        for (String l : new String[] { "pl", "cs", "sk", "hu", "hr", "sl", "ro" })
            sMap.put(l, "windows-1250");
        sMap.put("el", "windows-1253");
        sMap.put("tr", "windows-1254");
        sMap.put("he", "windows-1255");
        // Locale.getLanguage() may report Hebrew as "iw", so both codes map to windows-1255.
        sMap.put("iw", "windows-1255");
        sMap.put("ar", "windows-1256");
        sMap.put("fa", "windows-1256");
        for (String l : new String[] { "lt", "lv", "et" })
            sMap.put(l, "windows-1257");
        sMap.put("vi", "windows-1258");
    }

    public static String getCharset(Locale locale)
    {
        // Key is language_country, e.g. zh_TW gives Big5; zh_CN is not listed, so the language key
        // "zh" gives GBK, and en_US matches neither key, giving windows-1252.
        String cs = sMap.get(locale.getLanguage() + "_" + locale.getCountry());
        if (cs == null)
            cs = sMap.get(locale.getLanguage());
        return cs != null ? cs : "windows-1252";
    }
}
