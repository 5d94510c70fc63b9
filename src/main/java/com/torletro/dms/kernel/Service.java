/*
 * Runs the UPnP control and eventing side of a media-server service. executeAction turns each
 * control request into a call on a same-named public method of the subclass and posts the
 * ActionResult back as a response or a fault. State changes go through updateStateVariable into a
 * pending list. notifyPropertyChange then schedules one NotifyTask on m_timer, spaced by
 * m_maxEventRate, which sends that list to every subscriber either as separate variables or as one
 * moderated LastChange XML value. actionCallback hands action arguments as JSON to a script
 * function through the shared IHufJS. m_timer must be set before notifyPropertyChange or stop is
 * called.
 */
package com.torletro.dms.kernel;

import org.json.JSONException;
import org.json.JSONObject;
import com.torletro.dms.spark.http.HTTPResponse;
import com.torletro.dms.spark.upnp.Argument;
import com.torletro.dms.spark.upnp.ArgumentList;
import com.torletro.dms.spark.upnp.StateVariable;
import com.torletro.dms.spark.upnp.StateVariableList;
import com.torletro.dms.spark.upnp.control.ActionRequest;
import com.torletro.dms.spark.upnp.control.ActionResponse;
import com.torletro.dms.spark.upnp.control.ControlRequest;
import com.torletro.dms.spark.upnp.control.ControlResponse;
import com.torletro.dms.spark.upnp.event.NotifyRequest;
import com.torletro.dms.spark.upnp.event.Subscriber;
import com.torletro.dms.spark.upnp.event.SubscriberList;
import com.torletro.util.Logger;
import com.torletro.dms.spark.utilities.StringUtil;
import com.torletro.dms.spark.xml.Node;
import com.torletro.huf.IHufJS;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Timer;
import java.util.TimerTask;

public class Service {
	private static final String TAG = "Service";
	private static final String LASTCHANGE = "LastChange";
	private static final String EVENT = "Event";
	private static final String INSTANCEID = "InstanceID";
	
	/**
	 * These are static but set by the constructors, so the last service created sets them for all
	 * services; a service made without an engine leaves m_engine as it is.
	 */
	protected static IHufJS m_HufJS = null;
	protected static DMSEngine m_engine = null;
	protected Timer m_timer;
	
	/**
	 * Full set of variables sent to one subscriber by notifyAllStateVariables.
	 */
	protected StateVariableList m_monitorStateVarList = new StateVariableList();
	/**
	 * Variables changed since the last send, with at most one entry per variable name; emptied by
	 * sendNotifyNow, or when there are no subscribers.
	 */
	protected StateVariableList m_eventNotifyList = new StateVariableList();
	protected SubscriberList m_subscriberList = new SubscriberList();
	
	/**
	 * Minimum gap in milliseconds between notify batches; 0 means a batch is scheduled with no
	 * delay.
	 */
	protected long m_maxEventRate = 0;
	/**
	 * Time in milliseconds of the last batch, stamped just before that batch is posted.
	 */
	protected long m_lastNotifyTime = 0;
	/**
	 * Non-null while a batch is pending, which keeps notifyPropertyChange from scheduling a second
	 * one.
	 */
	private NotifyTask m_NotifyTask = null;
	
	/**
	 * Namespace put on the Event element of a LastChange value.
	 */
	protected String EVENTNS;
	protected boolean bApplyModeratedEventing = false;
	/**
	 * Sent as the ClientInfo argument when actionCallback is asked to include it.
	 */
	protected String m_clientInfo = "";
	/**
	 * Name of the script function that actionCallback calls with the action name and its JSON
	 * arguments.
	 */
	protected String m_callbackForUI = "hufUPnPDMS.pal.UPnPMediaServer._onCallbackForUI";
	
	public Service(IHufJS hufJS, DMSEngine engine) {
		m_HufJS = hufJS;
		m_engine = engine;
	}
	
	protected Service(IHufJS hufJS) {
		m_HufJS = hufJS;
	}
	
	/**
	 * Cancels and drops the timer, so m_timer must be non-null here, and notifyPropertyChange
	 * cannot schedule again until a new timer is set.
	 */
	public void stop()
	{
		m_timer.cancel();
		m_timer.purge();
		m_timer = null;
	}
	
	/**
	 * Looks up a public method named exactly as the action, whose single parameter has the runtime
	 * class of the request's argument list, and requires it to return an ActionResult. Unknown or
	 * non-conforming actions get fault 401, and a method that throws or returns null gives fault
	 * 501. A status other than 200 becomes a fault with the result's code and description;
	 * otherwise responseArgs go back in an ActionResponse for the same action and service type.
	 */
	public void executeAction(ActionRequest ctlReq) {
		String actionName = ctlReq.getActionName();
		String serviceType = ctlReq.getServiceType();
		ArgumentList requestArgList = ctlReq.getArgumentList();
		
		Method funcObj;
		try {
			// getMethod finds only public methods, inherited ones included, and matches the
			// parameter type exactly, so a method declared with a supertype of the list's class is
			// not found.
			funcObj = this.getClass().getMethod(actionName, new Class[] {requestArgList.getClass()});
		} catch (SecurityException e) {
			Logger.debug(TAG, "[executeAction] Security exception: " + actionName);
			invalidActionControlRecieved(ctlReq);
			return;
		} catch (NoSuchMethodException e) {
			Logger.debug(TAG, "[executeAction] No action: " + actionName);
			invalidActionControlRecieved(ctlReq);
			return;
		}
		if (funcObj == null || !ActionResult.class.isAssignableFrom(funcObj.getReturnType())) {
			Logger.debug(TAG, "[executeAction] No action: " + actionName);
			invalidActionControlRecieved(ctlReq);
			return;
		}
		ActionResult retObj = null;
		if(funcObj  != null) {
			try {
				// Exceptions thrown inside the action arrive wrapped in InvocationTargetException
				// and are only logged, which leaves retObj null.
				retObj = (ActionResult) funcObj.invoke(this, requestArgList);
			} catch (IllegalArgumentException e) {
				Logger.debug(TAG, "[executeAction] IllegalArgumentException: " + actionName);
			} catch (IllegalAccessException e) {
				Logger.debug(TAG, "[executeAction] IllegalAccessException: " + actionName);
			} catch (InvocationTargetException e) {
				Logger.debug(TAG, "[executeAction] InvocationTargetException: " + actionName);
			}
		}

		if (retObj != null) {
			if (retObj.statusCode != 200) {
				sendFaultActionControlResponse(ctlReq, retObj.statusCode, retObj.description);
			} else {
				ActionResponse actionRes = new ActionResponse();
				actionRes.setResponse(actionName, serviceType, retObj.responseArgs);
				ctlReq.post(actionRes);
			}
		} else {
			sendFaultActionControlResponse(ctlReq, 501, "");
		}
	}
	
	/**
	 * An empty description selects the fault form that carries only the code.
	 */
	protected void sendFaultActionControlResponse(ControlRequest ctlReq, int errorCode, String errorDescription)
	{
		ControlResponse actRes = new ActionResponse();
		if (errorDescription.length() > 0) {
			actRes.setFaultResponse(errorCode, errorDescription);
		} else {
			actRes.setFaultResponse(errorCode);
		}
		ctlReq.post(actRes);
	}
	
	protected void invalidActionControlRecieved(ControlRequest ctlReq)
	{
		ControlResponse actRes = new ActionResponse();
		actRes.setFaultResponse(401);
		ctlReq.post(actRes);
	}
	
	protected void invalidArgumentsControlRecieved(ControlRequest ctlReq)
	{
		ControlResponse actRes = new ActionResponse();
		actRes.setFaultResponse(402);
		ctlReq.post(actRes);
	}

	protected void controlActionFailed(ControlRequest ctlReq)
	{
		ControlResponse actRes = new ActionResponse();
		actRes.setFaultResponse(501);
		ctlReq.post(actRes);
	}
	
	protected void optionalActionNotImplemented(ControlRequest ctlReq)
	{
		ControlResponse actRes = new ActionResponse();
		actRes.setFaultResponse(602);
		ctlReq.post(actRes);
	}
	
	/**
	 * Dispatches without adding the ClientInfo argument.
	 */
	protected boolean actionCallback(String actionName, ArgumentList argList) {
		return actionCallback(actionName, argList, false);
	}

	/**
	 * Builds a JSON object mapping argument name to value in list order, so a later argument with
	 * a repeated name overwrites the earlier one. It then queues a call to m_callbackForUI with
	 * the action name and that JSON text. Returns false, with nothing queued, if any put fails,
	 * and true once the call is handed to IHufJS.
	 */
	protected boolean actionCallback(String actionName, ArgumentList argList, boolean isNeedClientInfo) {
		boolean result = false;
		
		if(isNeedClientInfo) {
			// Adds to the caller's list itself, so the argument stays in argList after the call.
			argList.addArgument("ClientInfo", m_clientInfo);
		}
		JSONObject jsonObj = new JSONObject();
		for(int i=0; i<argList.size(); i++) {
			Argument arg = argList.getArgument(i);
			try {
				jsonObj.put(arg.getName(), arg.getValue());
			} catch (JSONException e) {
				Logger.debug(TAG, "[actionCallback] action = " + actionName + " JSONException: " + e.getMessage());
				return result; 
			}
		}

		String[] params = {actionName, jsonObj.toString()};
		m_HufJS.AddJSFunction(m_callbackForUI, params);
		result = true;
		
		return result;
	}
	
	/**
	 * Queues a notify only when the value differs, so setting the same value again sends nothing.
	 */
	protected void updateStateVariable(StateVariable stateVar, String value) {
		if (!stateVar.getValue().equals(value)) {
			stateVar.setValue(value);
			addToNotifyList(stateVar);
		}
	}
	
	/**
	 * Same rule, with the values compared as integers.
	 */
	protected void updateStateVariable(StateVariable stateVar, int value) {
		if (stateVar.getIntegerValue() != value) {
			stateVar.setValue(value);
			addToNotifyList(stateVar);
		}
	}
	
	/**
	 * Same rule, with the values compared as booleans.
	 */
	protected void updateStateVariable(StateVariable stateVar, boolean value) {
		if (stateVar.getBooleanValue() != value) {
			stateVar.setValue(value);
			addToNotifyList(stateVar);
		}
	}
	
	public void addSubscriber(Subscriber sub) {
		m_subscriberList.add(sub);
	}
	
	public Subscriber getSubscriber(String name) {
		int subListCnt = m_subscriberList.size();
		for (int n=0; n<subListCnt; n++) {
			Subscriber subscriber = m_subscriberList.getSubscriber(n);
			if (subscriber != null) {
				String sid = subscriber.getSID();
				if (sid != null && sid.equals(name)) {
					return subscriber;
				}
			}
		}
		Logger.debug(TAG, "[getSubscriber] Cannot get subscriber: " + name);
		return null;
	}
	
	public void removeSubscriber(Subscriber sub) {
		m_subscriberList.remove(sub);
	}

	/**
	 * Matches by variable name rather than identity, so a variable changed several times before a
	 * send is queued once. What gets sent is read from the queued object when the batch goes out.
	 */
	protected void addToNotifyList(StateVariable stateVar) {
		for (int i=0; i<m_eventNotifyList.size(); i++) {
			StateVariable listedVar = m_eventNotifyList.get(i);
			if (listedVar.getVariableName().equals(stateVar.getVariableName())) {
				// Already has the same state variable in this list.
				return;
			}
		}
		m_eventNotifyList.add(stateVar);
	}
	
	/**
	 * Sends the whole monitored set to one subscriber, in the same form sendNotifyNow uses.
	 * Returns false if the subscriber had expired or the post failed.
	 */
	public boolean notifyAllStateVariables(Subscriber sub) {
		boolean notify;
		if (bApplyModeratedEventing) {
			// Moderated eventing sends all monitored variables as one LastChange value.
			String valueLastChange = createLastChangeValue(m_monitorStateVarList, EVENTNS);
			notify =  notify(sub, LASTCHANGE, valueLastChange);
		} else {
			notify =  notify(sub, m_monitorStateVarList);
		}
		
		return notify;
	}
	
	/**
	 * With no subscribers, the pending changes are discarded. Otherwise, if no batch is pending,
	 * one is scheduled after the rest of m_maxEventRate: with a rate of 200 and the last batch 50
	 * ms ago, delay = 200 - 50 = 150 ms, while a gap of 200 or more gives a delay of 0. Changes
	 * made before the task runs join the same pending list.
	 */
	public void notifyPropertyChange() {
		if (m_subscriberList.size() == 0) {
			Logger.debug(TAG, "[notifyPropertyChange] No subscribers.");
			m_eventNotifyList.removeAllElements();
			return;
		}
		
		if (m_NotifyTask == null) {
			long timeGap = System.currentTimeMillis() - m_lastNotifyTime;
			long delayTime = 0;
			if (timeGap < m_maxEventRate)
				delayTime = m_maxEventRate - timeGap;
			
			// Reduce number of the canceled task in the timer.
			m_timer.purge();
			m_NotifyTask = new NotifyTask();
			m_timer.schedule(m_NotifyTask, delayTime);
		}
	}
	
	protected void sendNotifyNow() {
		if (m_subscriberList.size() == 0) {
			Logger.debug(TAG, "[sendNotifyNow] No subscribers.");
			m_eventNotifyList.removeAllElements();
			return;
		}
		if (m_eventNotifyList.size() == 0) {
			Logger.debug(TAG, "[sendNotifyNow] No property change.");
			return;
		}
		
		// Keep property list to send and clear current property-change list to leave
		// next property.
		StateVariableList varList = (StateVariableList)m_eventNotifyList.clone();
		m_eventNotifyList.removeAllElements();
		
		if (bApplyModeratedEventing) {
			String valueLastChange = createLastChangeValue(varList, EVENTNS);
			// Stamped before posting, so the next delay counts from the start of this batch.
			m_lastNotifyTime = System.currentTimeMillis();
			// Walks backward because notify removes expired subscribers from this list, and a
			// removal at the current index leaves the lower indices unchanged.
			for (int i=m_subscriberList.size()-1; i>=0; i--) {
				notify(m_subscriberList.getSubscriber(i), LASTCHANGE, valueLastChange);
			}
		} else {
			m_lastNotifyTime = System.currentTimeMillis();
			for (int i=m_subscriberList.size()-1; i>=0; i--) {
				notify(m_subscriberList.getSubscriber(i), varList);
			}
		}
		
	}
	
	/**
	 * An expired subscriber is removed and gets nothing. A successful post bumps the subscriber's
	 * notify count; a failed one leaves the subscriber in the list and returns false.
	 */
	private boolean notify(Subscriber sub, String varName, String varValue) {
		boolean result = false;
		
		if(sub.isExpired()) {
			removeSubscriber(sub);
		} else {
			String host = sub.getDeliveryHost();
			int port = sub.getDeliveryPort();
			NotifyRequest notifyReq = new NotifyRequest();
			notifyReq.setRequest(sub, varName, varValue);
			HTTPResponse res = notifyReq.post(host, port);
			if(res.isSuccessful()) {
				sub.incrementNotifyCount();
				result = true;
			}
		}
		
		return result;
	}
	
	private boolean notify(Subscriber sub, StateVariableList varList) {
		boolean result = false;
		
		if(sub.isExpired()) {
			removeSubscriber(sub);
		} else {
			String host = sub.getDeliveryHost();
			int port = sub.getDeliveryPort();
			NotifyRequest notifyReq = new NotifyRequest();
			notifyReq.setRequest(sub, varList);
			HTTPResponse res = notifyReq.post(host, port);
			if(res.isSuccessful()) {
				sub.incrementNotifyCount();
				result = true;
			}
		}
		
		return result;
	}
	
	/**
	 * Builds an Event element with the given namespace holding one InstanceID element with val
	 * "0". Under it goes one element per variable, named after the variable, with its value as the
	 * val attribute: a variable A with value 1 gives Event/InstanceID/A val="1". Each value goes
	 * through StringUtil.xmlFormalize before it is set, and the whole serialized element goes
	 * through it again before return.
	 */
	private String createLastChangeValue(StateVariableList varList, String strEventNS) {
		Node eventNode = new Node(EVENT);
		eventNode.setAttribute("xmlns", strEventNS);
		Node instanceNode = new Node(INSTANCEID);
		instanceNode.setAttribute("val", "0");
		eventNode.addNode(instanceNode);
		
		for (int i=0; i<varList.size(); i++) {
			StateVariable stateVar = varList.get(i);
			StringBuilder sbValue = new StringBuilder(stateVar.getValue());
			sbValue = StringUtil.xmlFormalize(sbValue);
			Node varNameNode = new Node(stateVar.getVariableName());
			varNameNode.setAttribute("val", sbValue.toString());
			instanceNode.addNode(varNameNode);
		}
		
		StringBuilder sbNode = new StringBuilder(eventNode.toString());
		return StringUtil.xmlFormalize(sbNode).toString();
	}
	
	/**
	 * Runs once per scheduled batch on m_timer's thread, so notifies are posted off the caller's
	 * thread.
	 */
	public class NotifyTask extends TimerTask {
		@Override
		public void run() {
			// Cleared before sending, so a change that comes while sending schedules the next batch.
			m_NotifyTask = null;
			// Send Notify event to all subscribers.
			sendNotifyNow();
		}
	}
}
