/*
 * Implements the renderer side of AVTransport for a single instance, answering control point
 * actions from its state variables and handing each accepted command to the page script. Actions
 * check the InstanceID and the current TransportState; only SetAVTransportURI and SetPlayMode
 * change state themselves, while Play, Stop, Pause and Seek leave it to the page, which reports
 * back through updateTransportState, updateTransportError and updatePosition. Each change goes
 * through updateStateVariable and is followed by one notifyPropertyChange.
 */
package com.torletro.dmr.kernel;

import com.torletro.dms.kernel.ActionResult;
import com.torletro.dms.kernel.Service;
import com.torletro.dms.spark.upnp.ArgumentList;
import com.torletro.dms.spark.upnp.StateVariable;
import com.torletro.dms.spark.utilities.StringUtil;
import com.torletro.huf.IHufJS;

import java.util.Timer;

/**
 * The renderer's AVTransport service (one instance, InstanceID 0). The transport state changes
 * when the page reports what its local player does; SetAVTransportURI loads the media
 * (NO_MEDIA_PRESENT to STOPPED). Each accepted action is handed to the page.
 */
public class AVTransport extends Service {
	public static final String serviceType = "urn:schemas-upnp-org:service:AVTransport:1";

	private static final String NOT_IMPLEMENTED = "NOT_IMPLEMENTED";
	private static final String ZERO_TIME = "0:00:00";

	/**
	 * Starts with no media, so Play, Stop, Seek, Next and Previous fault until a URI is set.
	 */
	private final StateVariable TransportState = new StateVariable("TransportState", "CurrentTransportState", AVTS.TransportState.NO_MEDIA_PRESENT);
	private final StateVariable TransportStatus = new StateVariable("TransportStatus", "CurrentTransportStatus", AVTS.TransportStatus.OK);
	private final StateVariable TransportPlaySpeed = new StateVariable("TransportPlaySpeed", "CurrentSpeed", "1");
	private final StateVariable PlaybackStorageMedium = new StateVariable("PlaybackStorageMedium", "PlayMedium", AVTS.PlaybackStorageMedium.None);
	private final StateVariable CurrentPlayMode = new StateVariable("CurrentPlayMode", "PlayMode", AVTS.CurrentPlayMode.NORMAL);
	private final StateVariable NumberOfTracks = new StateVariable("NumberOfTracks", "NrTracks", 0);
	private final StateVariable CurrentTrack = new StateVariable("CurrentTrack", "Track", 0);
	private final StateVariable CurrentTrackDuration = new StateVariable("CurrentTrackDuration", "TrackDuration", ZERO_TIME);
	private final StateVariable CurrentMediaDuration = new StateVariable("CurrentMediaDuration", "MediaDuration", ZERO_TIME);
	private final StateVariable AVTransportURI = new StateVariable("AVTransportURI", "CurrentURI", "");
	private final StateVariable AVTransportURIMetaData = new StateVariable("AVTransportURIMetaData", "CurrentURIMetaData", "");
	private final StateVariable CurrentTrackURI = new StateVariable("CurrentTrackURI", "TrackURI", "");
	private final StateVariable CurrentTrackMetaData = new StateVariable("CurrentTrackMetaData", "TrackMetaData", "");
	private final StateVariable RelativeTimePosition = new StateVariable("RelativeTimePosition", "RelTime", ZERO_TIME);
	private final StateVariable CurrentTransportActions = new StateVariable("CurrentTransportActions", "Actions", "");

	public AVTransport(IHufJS hufJS) {
		super(hufJS);
		m_callbackForUI = IHufJS.JSCallbackForUI;
		m_maxEventRate = 200L;
		EVENTNS = "urn:schemas-upnp-org:metadata-1-0/AVT/";
		m_timer = new Timer("AVTS Eventing Timer");
		bApplyModeratedEventing = true;
		// Every state variable except RelativeTimePosition is put on the monitored list.
		m_monitorStateVarList.add(TransportState);
		m_monitorStateVarList.add(TransportStatus);
		m_monitorStateVarList.add(TransportPlaySpeed);
		m_monitorStateVarList.add(PlaybackStorageMedium);
		m_monitorStateVarList.add(CurrentPlayMode);
		m_monitorStateVarList.add(NumberOfTracks);
		m_monitorStateVarList.add(CurrentTrack);
		m_monitorStateVarList.add(CurrentTrackDuration);
		m_monitorStateVarList.add(CurrentMediaDuration);
		m_monitorStateVarList.add(AVTransportURI);
		m_monitorStateVarList.add(AVTransportURIMetaData);
		m_monitorStateVarList.add(CurrentTrackURI);
		m_monitorStateVarList.add(CurrentTrackMetaData);
		m_monitorStateVarList.add(CurrentTransportActions);
	}

	/**
	 * 718 when the InstanceID is not 0 (or missing), else null.
	 */
	private ActionResult checkInstanceID(ArgumentList inputArgs) {
		// The argument must be exactly "0" after trimming, e.g. " 0" passes while "00" or "1" get
		// INVALID_INSTANCE_ID.
		if (inputArgs.getArgument("InstanceID") == null || !"0".equals(inputArgs.getArgument("InstanceID").getValue().trim())) {
			return fault(AVTS.ErrorCode.INVALID_INSTANCE_ID);
		}
		return null;
	}

	private static ActionResult fault(int code) {
		ActionResult result = new ActionResult();
		result.statusCode = code;
		// The description comes from the code table, so callers pass only the code.
		result.description = AVTS.ErrorCode.code2String(code);
		return result;
	}

	/**
	 * URI and metadata values are escaped when copied into a response, so markup in a URI or DIDL
	 * metadata is sent as text.
	 */
	private static String escape(String value) {
		return StringUtil.xmlFormalize(new StringBuilder(value)).toString();
	}

	private String getState() {
		return TransportState.getValue();
	}

	private boolean hasMedia() {
		return !getState().equals(AVTS.TransportState.NO_MEDIA_PRESENT);
	}

	/**
	 * Derives the allowed actions from the state, e.g. STOPPED gives "Play,Seek" and
	 * PAUSED_PLAYBACK "Play,Stop,Seek"; NO_MEDIA_PRESENT and any other value give "".
	 */
	private static String transportActions(String state) {
		if (state.equals(AVTS.TransportState.PLAYING) || state.equals(AVTS.TransportState.TRANSITIONING))
			return "Pause,Stop,Seek";
		if (state.equals(AVTS.TransportState.PAUSED_PLAYBACK))
			return "Play,Stop,Seek";
		if (state.equals(AVTS.TransportState.STOPPED))
			return "Play,Seek";
		return "";
	}

	/**
	 * Hands an accepted action to the page, which plays it with its local player.
	 */
	private ActionResult accepted(String actionName, ArgumentList inputArgs) {
		// Every caller reaches this only after its checks pass, so the page never sees a refused
		// action; the result has no output arguments.
		actionCallback(actionName, inputArgs);
		return new ActionResult();
	}

	public ActionResult SetAVTransportURI(ArgumentList inputArgs) {
		ActionResult result = checkInstanceID(inputArgs);
		if (result != null)
			return result;
		// A missing CurrentURI returns 402 without a description, unlike an empty URI, which goes
		// through fault.
		if (inputArgs.getArgument("CurrentURI") == null) {
			result = new ActionResult();
			result.statusCode = 402;
			return result;
		}
		String uri = inputArgs.getArgument("CurrentURI").getValue().trim();
		String metaData = inputArgs.getArgument("CurrentURIMetaData") == null ? "" : inputArgs.getArgument("CurrentURIMetaData").getValue();
		if (uri.length() == 0)
			return fault(AVTS.ErrorCode.RESOURCE_NOT_FOUND);

		// The new URI is one track of unknown length: both URI pairs get the same values, the
		// track count and number become 1, and all times return to "0:00:00" until updatePosition
		// reports them.
		updateStateVariable(AVTransportURI, uri);
		updateStateVariable(AVTransportURIMetaData, metaData);
		updateStateVariable(CurrentTrackURI, uri);
		updateStateVariable(CurrentTrackMetaData, metaData);
		updateStateVariable(NumberOfTracks, 1);
		updateStateVariable(CurrentTrack, 1);
		updateStateVariable(PlaybackStorageMedium, AVTS.PlaybackStorageMedium.Network);
		updateStateVariable(RelativeTimePosition, ZERO_TIME);
		updateStateVariable(CurrentTrackDuration, ZERO_TIME);
		updateStateVariable(CurrentMediaDuration, ZERO_TIME);
		// Only NO_MEDIA_PRESENT moves to STOPPED; a transport that is already playing keeps its
		// state until the page reports the new one.
		if (!hasMedia())
			setTransportState(AVTS.TransportState.STOPPED);
		// Called once after all the updates rather than after each.
		notifyPropertyChange();
		return accepted("SetAVTransportURI", inputArgs);
	}

	public ActionResult GetMediaInfo(ArgumentList inputArgs) {
		ActionResult result = checkInstanceID(inputArgs);
		if (result != null)
			return result;
		result = new ActionResult();
		result.responseArgs.addArgument(NumberOfTracks.getArgument());
		result.responseArgs.addArgument(CurrentMediaDuration.getArgument());
		result.responseArgs.addArgument("CurrentURI", escape(AVTransportURI.getValue()));
		result.responseArgs.addArgument("CurrentURIMetaData", escape(AVTransportURIMetaData.getValue()));
		// No next media is kept, so NextURI and its metadata are always empty.
		result.responseArgs.addArgument("NextURI", "");
		result.responseArgs.addArgument("NextURIMetaData", "");
		result.responseArgs.addArgument(PlaybackStorageMedium.getArgument());
		result.responseArgs.addArgument("RecordMedium", NOT_IMPLEMENTED);
		result.responseArgs.addArgument("WriteStatus", NOT_IMPLEMENTED);
		return result;
	}

	public ActionResult GetTransportInfo(ArgumentList inputArgs) {
		ActionResult result = checkInstanceID(inputArgs);
		if (result != null)
			return result;
		result = new ActionResult();
		result.responseArgs.addArgument(TransportState.getArgument());
		result.responseArgs.addArgument(TransportStatus.getArgument());
		result.responseArgs.addArgument(TransportPlaySpeed.getArgument());
		return result;
	}

	public ActionResult GetPositionInfo(ArgumentList inputArgs) {
		ActionResult result = checkInstanceID(inputArgs);
		if (result != null)
			return result;
		result = new ActionResult();
		result.responseArgs.addArgument(CurrentTrack.getArgument());
		result.responseArgs.addArgument(CurrentTrackDuration.getArgument());
		result.responseArgs.addArgument("TrackMetaData", escape(CurrentTrackMetaData.getValue()));
		result.responseArgs.addArgument("TrackURI", escape(CurrentTrackURI.getValue()));
		result.responseArgs.addArgument(RelativeTimePosition.getArgument());
		// AbsTime repeats the relative position, and both counters report Integer.MAX_VALUE rather
		// than a count.
		result.responseArgs.addArgument("AbsTime", RelativeTimePosition.getValue());
		result.responseArgs.addArgument("RelCount", Integer.MAX_VALUE);
		result.responseArgs.addArgument("AbsCount", Integer.MAX_VALUE);
		return result;
	}

	public ActionResult GetDeviceCapabilities(ArgumentList inputArgs) {
		ActionResult result = checkInstanceID(inputArgs);
		if (result != null)
			return result;
		result = new ActionResult();
		// Network is the only playback medium offered; recording is not.
		result.responseArgs.addArgument("PlayMedia", AVTS.PlaybackStorageMedium.Network);
		result.responseArgs.addArgument("RecMedia", NOT_IMPLEMENTED);
		result.responseArgs.addArgument("RecQualityModes", NOT_IMPLEMENTED);
		return result;
	}

	public ActionResult GetTransportSettings(ArgumentList inputArgs) {
		ActionResult result = checkInstanceID(inputArgs);
		if (result != null)
			return result;
		result = new ActionResult();
		result.responseArgs.addArgument(CurrentPlayMode.getArgument());
		result.responseArgs.addArgument("RecQualityMode", NOT_IMPLEMENTED);
		return result;
	}

	public ActionResult GetCurrentTransportActions(ArgumentList inputArgs) {
		ActionResult result = checkInstanceID(inputArgs);
		if (result != null)
			return result;
		result = new ActionResult();
		result.responseArgs.addArgument(CurrentTransportActions.getArgument());
		return result;
	}

	public ActionResult Stop(ArgumentList inputArgs) {
		ActionResult result = checkInstanceID(inputArgs);
		if (result != null)
			return result;
		// Stop is refused only when no media is loaded, so stopping an already stopped transport
		// is still handed to the page.
		if (!hasMedia())
			return fault(AVTS.ErrorCode.TRANSITION_NOT_AVAILABLE);
		return accepted("Stop", inputArgs);
	}

	public ActionResult Play(ArgumentList inputArgs) {
		ActionResult result = checkInstanceID(inputArgs);
		if (result != null)
			return result;
		if (!hasMedia())
			return fault(AVTS.ErrorCode.TRANSITION_NOT_AVAILABLE);
		// A missing Speed is accepted; any value other than "1" after trimming, e.g. "2" or "1/2",
		// is refused.
		if (inputArgs.getArgument("Speed") != null && !inputArgs.getArgument("Speed").getValue().trim().equals("1"))
			return fault(AVTS.ErrorCode.PLAY_SPEED_NOT_SUPPORTED);
		return accepted("Play", inputArgs);
	}

	public ActionResult Pause(ArgumentList inputArgs) {
		ActionResult result = checkInstanceID(inputArgs);
		if (result != null)
			return result;
		String state = getState();
		// Pause is allowed only from PLAYING or TRANSITIONING, the states for which
		// transportActions offers Pause.
		if (!state.equals(AVTS.TransportState.PLAYING) && !state.equals(AVTS.TransportState.TRANSITIONING))
			return fault(AVTS.ErrorCode.TRANSITION_NOT_AVAILABLE);
		return accepted("Pause", inputArgs);
	}

	public ActionResult Seek(ArgumentList inputArgs) {
		ActionResult result = checkInstanceID(inputArgs);
		if (result != null)
			return result;
		if (!hasMedia())
			return fault(AVTS.ErrorCode.TRANSITION_NOT_AVAILABLE);
		String unit = inputArgs.getArgument("Unit") == null ? "" : inputArgs.getArgument("Unit").getValue().trim();
		// Both REL_TIME and ABS_TIME are accepted and passed to the page unchanged.
		if (!unit.equals("REL_TIME") && !unit.equals("ABS_TIME"))
			return fault(AVTS.ErrorCode.SEEK_MODE_NOT_SUPPORTED);
		String target = inputArgs.getArgument("Target") == null ? "" : inputArgs.getArgument("Target").getValue().trim();
		// The target needs hours, then one or two digits each of minutes and seconds, with an
		// optional fraction: "1:02:03" and "0:5:7.250" pass, "02:03" and "1:2:3:4" fail. The
		// ranges are not checked, so "0:99:99" passes.
		if (!target.matches("\\d+:\\d{1,2}:\\d{1,2}(\\.\\d+)?"))
			return fault(AVTS.ErrorCode.ILLEGAL_SEEK_TARGET);
		return accepted("Seek", inputArgs);
	}

	public ActionResult Next(ArgumentList inputArgs) {
		ActionResult result = checkInstanceID(inputArgs);
		if (result != null)
			return result;
		// Next and Previous check only that media is loaded; the track change itself is left to
		// the page.
		if (!hasMedia())
			return fault(AVTS.ErrorCode.TRANSITION_NOT_AVAILABLE);
		return accepted("Next", inputArgs);
	}

	public ActionResult Previous(ArgumentList inputArgs) {
		ActionResult result = checkInstanceID(inputArgs);
		if (result != null)
			return result;
		if (!hasMedia())
			return fault(AVTS.ErrorCode.TRANSITION_NOT_AVAILABLE);
		return accepted("Previous", inputArgs);
	}

	public ActionResult SetPlayMode(ArgumentList inputArgs) {
		ActionResult result = checkInstanceID(inputArgs);
		if (result != null)
			return result;
		// A missing NewPlayMode becomes "" and is refused like any mode outside the four listed.
		String mode = inputArgs.getArgument("NewPlayMode") == null ? "" : inputArgs.getArgument("NewPlayMode").getValue().trim();
		if (!mode.equals(AVTS.CurrentPlayMode.NORMAL) && !mode.equals(AVTS.CurrentPlayMode.REPEAT_ALL)
				&& !mode.equals(AVTS.CurrentPlayMode.REPEAT_ONE) && !mode.equals(AVTS.CurrentPlayMode.RANDOM))
			return fault(AVTS.ErrorCode.PLAY_MODE_NOT_SUPPORTED);
		// The mode is stored and evented before the action is handed to the page.
		updateStateVariable(CurrentPlayMode, mode);
		notifyPropertyChange();
		return accepted("SetPlayMode", inputArgs);
	}

	/* The page's reports of its local player. */

	private void setTransportState(String state) {
		// TransportState and CurrentTransportActions always change together here, so the
		// advertised actions follow the state; callers notify afterwards.
		updateStateVariable(TransportState, state);
		updateStateVariable(CurrentTransportActions, transportActions(state));
	}

	/**
	 * A state other than the AVTransport's own values is refused (false).
	 */
	public boolean updateTransportState(String state) {
		// Only the five listed states are accepted; any other string leaves the state and status
		// untouched.
		if (!state.equals(AVTS.TransportState.STOPPED) && !state.equals(AVTS.TransportState.PLAYING)
				&& !state.equals(AVTS.TransportState.TRANSITIONING) && !state.equals(AVTS.TransportState.PAUSED_PLAYBACK)
				&& !state.equals(AVTS.TransportState.NO_MEDIA_PRESENT))
			return false;
		setTransportState(state);
		// A good report sets the status back to OK, clearing an earlier ERROR_OCCURRED.
		updateStateVariable(TransportStatus, AVTS.TransportStatus.OK);
		notifyPropertyChange();
		return true;
	}

	/**
	 * Playback failed: TransportStatus ERROR_OCCURRED and the transport stops.
	 */
	public void updateTransportError() {
		// The transport goes to STOPPED, and the error status stays until the next accepted
		// updateTransportState.
		setTransportState(AVTS.TransportState.STOPPED);
		updateStateVariable(TransportStatus, AVTS.TransportStatus.ERROR_OCCURRED);
		notifyPropertyChange();
	}

	/**
	 * Times as "H:MM:SS". The position is not evented (LastChange leaves it out).
	 */
	public void updatePosition(String relTime, String duration) {
		RelativeTimePosition.setValue(relTime);
		// Track and media durations get the same value, since SetAVTransportURI loads a single
		// track.
		updateStateVariable(CurrentTrackDuration, duration);
		updateStateVariable(CurrentMediaDuration, duration);
		notifyPropertyChange();
	}
}
