/*
 * An ordered list of state variables, sent together in one NOTIFY body.
 */
package com.torletro.dms.spark.upnp;

import java.util.Vector;

public class StateVariableList extends Vector<StateVariable> {
}
