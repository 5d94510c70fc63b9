/*
 * Serves the connection manager actions of the media server from a set of static state variables.
 * Each action builds an ActionResult, checks its inputs and copies the current values of the
 * relevant variables into the response arguments. Because the variables are static, every instance
 * shares them, and updateProtocolInfo changes the protocol value that later
 * GetCurrentConnectionInfo calls report. The constructor sets eventing options on the inherited
 * service state and registers three variables for monitoring; the argument-type variables are not
 * registered.
 */
package com.torletro.dms.kernel;

import com.torletro.dms.spark.upnp.ArgumentList;
import com.torletro.dms.spark.upnp.StateVariable;
import com.torletro.huf.IHufJS;

import java.util.Timer;

public class ConnectionManager extends Service {
	/**
	 * The service type URN, followed by the relative paths of this service's description, eventing
	 * and control endpoints.
	 */
	public	static final String serviceType = "urn:schemas-upnp-org:service:ConnectionManager:1";
	public	static final String SCPDURL = "MediaServer_ConnectionManager/scpd.xml";
	public	static final String eventSubURL = "MediaServer_ConnectionManager/event";
	
	public	static final String controlURL = "MediaServer_ConnectionManager/control";
	
	
	//StateVariable
	
    private static final StateVariable SinkProtocolInfo = new StateVariable("SinkProtocolInfo", "Sink", "");

    private static final StateVariable SourceProtocolInfo = new StateVariable("SourceProtocolInfo", "Source", CMSConst.SourceProtocolInfo);

    /**
     * The only connection this service recognises has ID "0"; GetCurrentConnectionInfo compares
     * requested IDs against this value as text.
     */
    private static final StateVariable CurrentConnectionIDs = new StateVariable("CurrentConnectionIDs", "ConnectionIDs", "0");

    private static final StateVariable A_ARG_TYPE_RcsID = new StateVariable("CurrentConnectionIDs", "RcsID", "-1");

    private static final StateVariable A_ARG_TYPE_AVTransportID = new StateVariable("A_ARG_TYPE_AVTransportID", "AVTransportID", "-1");
    
    private static final StateVariable A_ARG_TYPE_ProtocolInfo = new StateVariable("A_ARG_TYPE_ProtocolInfo", "ProtocolInfo", "");

    private static final StateVariable A_ARG_TYPE_ConnectionManager = new StateVariable("A_ARG_TYPE_ConnectionManager", "PeerConnectionManager", "");

    private static final StateVariable A_ARG_TYPE_ConnectionID = new StateVariable("A_ARG_TYPE_ConnectionID", "PeerConnectionID", "-1");

    private static final StateVariable A_ARG_TYPE_Direction = new StateVariable("A_ARG_TYPE_Direction", "Direction", "Output");

    private static final StateVariable A_ARG_TYPE_ConnectionStatus = new StateVariable("A_ARG_TYPE_ConnectionStatus", "Status", "Unknown");
   
	public ConnectionManager(IHufJS huf, DMSEngine e) {
		super(huf, e);
		//eventing
		m_maxEventRate = 200L;
		// Yields the namespace "urn:schemas-upnp-org:event-1-0/CMS/".
		EVENTNS = "urn:schemas-upnp-org:event-1-0".concat("/CMS/");
		// Creating a java.util.Timer starts its worker thread at once, so each instance owns one
		// such thread from construction on.
		m_timer = new Timer("RCS Eventing Timer");
		bApplyModeratedEventing = false;
		// Variables to be monitored
		m_monitorStateVarList.add(SinkProtocolInfo);
		m_monitorStateVarList.add(SourceProtocolInfo);
		m_monitorStateVarList.add(CurrentConnectionIDs);
	}


    /**
     * Ignores its input and returns the CMSConst source list first, then the sink value, in that
     * order.
     */
    public ActionResult GetProtocolInfo(ArgumentList inputArgs) {
    	ActionResult result = new ActionResult();
    	//return value: outputArgs
    	result.responseArgs.addArgument(SourceProtocolInfo.getArgument());
    	result.responseArgs.addArgument(SinkProtocolInfo.getArgument());
        return result;
    }

    public ActionResult GetCurrentConnectionIDs(ArgumentList inputArgs) {
    	ActionResult result = new ActionResult();

    	result.responseArgs.addArgument(CurrentConnectionIDs.getArgument());
    	
    	return result;
    }

    public ActionResult GetCurrentConnectionInfo(ArgumentList inputArgs) {
    	ActionResult result = new ActionResult();
    	
    	//Assume process the inputArgs 1st
    	if (inputArgs.size() != 1) {
    		result.statusCode = 402;
    		return result;
    	}
    	// With the count already confirmed as one, the argument is still looked up by the name
    	// ConnectionID.
    	String connID = inputArgs.getArgument("ConnectionID").getValue();
    	// Reject IDs that are not numeric
    	try{
    		// Parsed only to test the format; the number is discarded, and the later match uses
    		// the raw string.
    		Integer.valueOf(connID);
    	} catch (NumberFormatException e) {
    		// 402 is the generic UPnP Invalid Args status, returned both for a wrong argument
    		// count and for a non-numeric ID.
    		result.statusCode = 402;
    		return result;
    	}
    	
    	// The comparison is on strings, so "0" matches, but "00" passes the numeric check above
    	// and still gets 706, invalid connection reference.
    	if (connID.equals(CurrentConnectionIDs.getValue()) != true) {
    		result.statusCode = CMSConst.ErrorCode.INVALID_CONNECTION_REFERENCE;
    		result.description = CMSConst.ErrorCode.code2String(result.statusCode);
    		return result;
    	}
    	
    	// The seven values are read at call time, so a protocol set through updateProtocolInfo
    	// shows up in the ProtocolInfo field.
    	result.responseArgs.addArgument(A_ARG_TYPE_RcsID.getArgument());
    	result.responseArgs.addArgument(A_ARG_TYPE_AVTransportID.getArgument());
    	result.responseArgs.addArgument(A_ARG_TYPE_ProtocolInfo.getArgument());
    	result.responseArgs.addArgument(A_ARG_TYPE_ConnectionManager.getArgument());
    	result.responseArgs.addArgument(A_ARG_TYPE_ConnectionID.getArgument());
    	result.responseArgs.addArgument(A_ARG_TYPE_Direction.getArgument());
    	result.responseArgs.addArgument(A_ARG_TYPE_ConnectionStatus.getArgument());
    	
        return result;
    }

    /**
     * Writes to a static variable, so every instance's GetCurrentConnectionInfo sees the new
     * value; this variable is not in the monitored list.
     */
    public void updateProtocolInfo(String protocolInfo) {
    	A_ARG_TYPE_ProtocolInfo.setValue(protocolInfo);
    }
}
