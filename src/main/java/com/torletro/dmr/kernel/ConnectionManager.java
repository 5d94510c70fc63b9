/*
 * Answers the three ConnectionManager actions from three state variables, with a single connection
 * whose ID is the value of CurrentConnectionIDs. GetProtocolInfo and GetCurrentConnectionIDs copy
 * those variables into the response. GetCurrentConnectionInfo checks the requested ID against that
 * one value. The constructor adds all three variables to the inherited monitored list, so the base
 * Service can event them.
 */
package com.torletro.dmr.kernel;

import com.torletro.dms.kernel.ActionResult;
import com.torletro.dms.kernel.Service;
import com.torletro.dms.spark.upnp.ArgumentList;
import com.torletro.dms.spark.upnp.StateVariable;
import com.torletro.huf.IHufJS;

import java.util.Timer;

/**
 * The renderer's ConnectionManager: a sink of CMS.SinkProtocolInfo with the one connection "0".
 */
public class ConnectionManager extends Service {
	public static final String serviceType = "urn:schemas-upnp-org:service:ConnectionManager:1";

	/**
	 * Starts as an empty string, which GetProtocolInfo returns as the Source argument.
	 */
	private final StateVariable SourceProtocolInfo = new StateVariable("SourceProtocolInfo", "Source", "");
	private final StateVariable SinkProtocolInfo = new StateVariable("SinkProtocolInfo", "Sink", CMS.SinkProtocolInfo);
	private final StateVariable CurrentConnectionIDs = new StateVariable("CurrentConnectionIDs", "ConnectionIDs", "0");

	public ConnectionManager(IHufJS hufJS) {
		super(hufJS);
		m_callbackForUI = IHufJS.JSCallbackForUI;
		m_maxEventRate = 200L;
		EVENTNS = "urn:schemas-upnp-org:event-1-0/CMS/";
		m_timer = new Timer("CMS Eventing Timer");
		bApplyModeratedEventing = false;
		m_monitorStateVarList.add(SourceProtocolInfo);
		m_monitorStateVarList.add(SinkProtocolInfo);
		m_monitorStateVarList.add(CurrentConnectionIDs);
	}

	public ActionResult GetProtocolInfo(ArgumentList inputArgs) {
		ActionResult result = new ActionResult();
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
		// A missing ConnectionID ends with status 402 and no description, before the check below
		// would call getValue on null.
		if (inputArgs.getArgument("ConnectionID") == null) {
			result.statusCode = 402;
			return result;
		}
		// Surrounding spaces are trimmed, so " 0 " matches "0". Any other value, such as "1", gets
		// the invalid-connection-reference fault with its text.
		if (!inputArgs.getArgument("ConnectionID").getValue().trim().equals(CurrentConnectionIDs.getValue())) {
			result.statusCode = CMS.ErrorCode.INVALID_CONNECTION_REFERENCE;
			result.description = CMS.ErrorCode.code2String(result.statusCode);
			return result;
		}
		// These are fixed answers for connection 0: the peer fields are empty, PeerConnectionID is
		// -1 and Direction is Input.
		result.responseArgs.addArgument("RcsID", "0");
		result.responseArgs.addArgument("AVTransportID", "0");
		result.responseArgs.addArgument("ProtocolInfo", "");
		result.responseArgs.addArgument("PeerConnectionManager", "");
		result.responseArgs.addArgument("PeerConnectionID", "-1");
		result.responseArgs.addArgument("Direction", "Input");
		result.responseArgs.addArgument("Status", "OK");
		return result;
	}
}
