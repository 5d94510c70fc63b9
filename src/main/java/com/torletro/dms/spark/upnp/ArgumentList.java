package com.torletro.dms.spark.upnp;

import java.util.Vector;

/**
 * The arguments of an action, in order.
 */
public class ArgumentList extends Vector<Argument> {
	public Argument getArgument(int n) {
		return get(n);
	}

	/**
	 * null when no argument has that name.
	 */
	public Argument getArgument(String name) {
		for (int n = 0; n < size(); n++) {
			if (get(n).getName().equals(name))
				return get(n);
		}
		return null;
	}

	public void addArgument(Argument arg) {
		add(arg);
	}

	public void addArgument(String name, String value) {
		add(new Argument(name, value));
	}

	public void addArgument(String name, int value) {
		add(new Argument(name, Integer.toString(value)));
	}
}
