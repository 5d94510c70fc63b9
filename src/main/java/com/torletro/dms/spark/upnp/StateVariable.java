/*
 * Stores one state variable's value as a string, with int and boolean setters and getters that
 * convert on each access; getArgument turns it into an action output argument under the argument
 * name.
 */
package com.torletro.dms.spark.upnp;

/**
 * A state variable's value, with the name it has in events and the argument name it is returned
 * under by actions.
 */
public class StateVariable {
	private String mVarName;
	private String mArgName;
	private String mValue;

	public StateVariable(String varName, String argName, String value) {
		mVarName = varName;
		mArgName = argName;
		mValue = value;
	}

	public StateVariable(String varName, String argName, int value) {
		this(varName, argName, Integer.toString(value));
	}

	public Argument getArgument() {
		return new Argument(mArgName, mValue);
	}

	public String getValue() {
		return mValue;
	}

	/**
	 * Returns 0 for a null or non-numeric value such as "abc".
	 */
	public int getIntegerValue() {
		try {
			return Integer.parseInt(mValue.trim());
		} catch (Exception e) {
			return 0;
		}
	}

	public boolean getBooleanValue() {
		// Only "1" or "true" in any case count as true, which matches the "1" and "0" that
		// setValue(boolean) writes.
		return mValue != null && (mValue.equals("1") || mValue.equalsIgnoreCase("true"));
	}

	public void setValue(String value) {
		mValue = value;
	}

	public void setValue(int value) {
		mValue = Integer.toString(value);
	}

	public void setValue(boolean value) {
		mValue = value ? "1" : "0";
	}

	public String getVariableName() {
		return mVarName;
	}
}
