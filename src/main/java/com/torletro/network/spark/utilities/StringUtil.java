package com.torletro.network.spark.utilities;

public final class StringUtil
{
    private StringUtil() {}

    /** True when the string holds at least one character. */
    public static final boolean hasData(String value)
    {
        return value != null && value.length() > 0;
    }
}
