package com.torletro.dms.spark.utilities;

public final class StringUtil
{
    private StringUtil() {}

    /**
     * Escapes the XML special characters (&amp; &lt; &gt; &quot; &apos;) of the text in place
     * and returns the same builder.
     */
    public static final StringBuilder xmlFormalize(StringBuilder sb)
    {
        if (sb == null)
            return null;
        for (int i = sb.length() - 1; i >= 0; i--) {
            String rep;
            switch (sb.charAt(i)) {
                case '&': rep = "&amp;"; break;
                case '<': rep = "&lt;"; break;
                case '>': rep = "&gt;"; break;
                case '"': rep = "&quot;"; break;
                case '\'': rep = "&apos;"; break;
                default: continue;
            }
            sb.replace(i, i + 1, rep);
        }
        return sb;
    }
}
