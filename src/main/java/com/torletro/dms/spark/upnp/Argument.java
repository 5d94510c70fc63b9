package com.torletro.dms.spark.upnp;

/**
 * A named action argument.
 */
public class Argument {
	private String mName;
	private String mValue;

	public Argument(String name, String value) {
		mName = name;
		mValue = value;
	}

	public String getName() {
		return mName;
	}

	public String getValue() {
		return mValue;
	}

	/**
	 * 0 when the value is not a number.
	 */
	public int getIntegerValue() {
		try {
			return Integer.parseInt(mValue.trim());
		} catch (Exception e) {
			return 0;
		}
	}
}
