/*
 * Keeps the renderer's volume, mute and preset list in monitored state variables and answers the
 * RenderingControl actions against them. Each action first runs checkArgs, which returns a ready
 * fault result or null, and only on null does the action read or change state. A Set action
 * updates the variable, calls notifyPropertyChange so subscribers are evented, then passes the
 * original arguments to actionCallback. The update methods do the same but skip the callback.
 */
package com.torletro.dmr.kernel;

import com.torletro.dms.kernel.ActionResult;
import com.torletro.dms.kernel.Service;
import com.torletro.dms.spark.upnp.ArgumentList;
import com.torletro.dms.spark.upnp.StateVariable;
import com.torletro.huf.IHufJS;

import java.util.Timer;

/**
 * The renderer's RenderingControl service: the Master channel's volume (0-100) and mute of
 * InstanceID 0. A Set is taken at once and handed to the page; the page's own changes come back
 * through updateVolume/updateMute.
 */
public class RenderingControl extends Service {
	public static final String serviceType = "urn:schemas-upnp-org:service:RenderingControl:1";

	private static final String FACTORY_DEFAULTS = "FactoryDefaults";
	private static final String MASTER = "Master";
	/**
	 * This is the starting volume and the volume that SelectPreset with FactoryDefaults restores.
	 */
	private static final int DEFAULT_VOLUME = 50;

	private final StateVariable PresetNameList = new StateVariable("PresetNameList", "CurrentPresetNameList", FACTORY_DEFAULTS);
	private final StateVariable Volume = new StateVariable("Volume", "CurrentVolume", DEFAULT_VOLUME);
	private final StateVariable Mute = new StateVariable("Mute", "CurrentMute", "0");

	public RenderingControl(IHufJS hufJS) {
		super(hufJS);
		m_callbackForUI = IHufJS.JSCallbackForUI;
		m_maxEventRate = 200L;
		EVENTNS = "urn:schemas-upnp-org:metadata-1-0/RCS/";
		m_timer = new Timer("RCS Eventing Timer");
		bApplyModeratedEventing = true;
		m_monitorStateVarList.add(PresetNameList);
		m_monitorStateVarList.add(Volume);
		m_monitorStateVarList.add(Mute);
	}

	/**
	 * Builds a fault whose description comes from RCS.ErrorCode. invalidArgs, by contrast, sets
	 * only a status.
	 */
	private static ActionResult fault(int code) {
		ActionResult result = new ActionResult();
		result.statusCode = code;
		result.description = RCS.ErrorCode.code2String(code);
		return result;
	}

	/**
	 * 718 for an InstanceID other than 0, 402 for a channel other than Master (when checkChannel),
	 * else null.
	 */
	private static ActionResult checkArgs(ArgumentList inputArgs, boolean checkChannel) {
		// InstanceID must be present and equal "0" after trimming. The null test comes first so
		// getValue is never called on a missing argument.
		if (inputArgs.getArgument("InstanceID") == null || !"0".equals(inputArgs.getArgument("InstanceID").getValue().trim()))
			return fault(RCS.ErrorCode.INVALID_INSTANCE_ID);
		// Channel is compared case-sensitively after trimming, so " Master " passes and "master"
		// fails.
		if (checkChannel && (inputArgs.getArgument("Channel") == null || !MASTER.equals(inputArgs.getArgument("Channel").getValue().trim())))
			return fault(RCS.ErrorCode.INVALID_CHANNEL);
		return null;
	}

	/**
	 * Status 402 with an empty description, used for desired values that are missing, fail to
	 * parse or are out of range.
	 */
	private static ActionResult invalidArgs() {
		ActionResult result = new ActionResult();
		result.statusCode = 402;
		return result;
	}

	public ActionResult ListPresets(ArgumentList inputArgs) {
		ActionResult result = checkArgs(inputArgs, false);
		if (result != null)
			return result;
		result = new ActionResult();
		result.responseArgs.addArgument(PresetNameList.getArgument());
		return result;
	}

	public ActionResult SelectPreset(ArgumentList inputArgs) {
		ActionResult result = checkArgs(inputArgs, false);
		if (result != null)
			return result;
		// FactoryDefaults is the only accepted preset name. Selecting it resets volume to 50 and
		// mute to "0".
		if (inputArgs.getArgument("PresetName") == null || !FACTORY_DEFAULTS.equals(inputArgs.getArgument("PresetName").getValue().trim()))
			return fault(RCS.ErrorCode.INVALID_PRESET);
		// Both variables change before notifyPropertyChange is called once.
		updateStateVariable(Volume, DEFAULT_VOLUME);
		updateStateVariable(Mute, "0");
		notifyPropertyChange();
		actionCallback("SelectPreset", inputArgs);
		return new ActionResult();
	}

	public ActionResult GetVolume(ArgumentList inputArgs) {
		ActionResult result = checkArgs(inputArgs, true);
		if (result != null)
			return result;
		result = new ActionResult();
		result.responseArgs.addArgument(Volume.getArgument());
		return result;
	}

	public ActionResult SetVolume(ArgumentList inputArgs) {
		ActionResult result = checkArgs(inputArgs, true);
		if (result != null)
			return result;
		int volume;
		try {
			// A missing DesiredVolume makes getArgument return null, so the getValue call throws.
			// Catching RuntimeException turns that, like a non-number such as "loud", into the 402
			// result.
			volume = Integer.parseInt(inputArgs.getArgument("DesiredVolume").getValue().trim());
		} catch (RuntimeException e) {
			return invalidArgs();
		}
		// The range is inclusive: 0 and 100 are taken, while -1 or 101 get 402.
		if (volume < 0 || volume > 100)
			return invalidArgs();
		updateStateVariable(Volume, volume);
		notifyPropertyChange();
		actionCallback("SetVolume", inputArgs);
		return new ActionResult();
	}

	public ActionResult GetMute(ArgumentList inputArgs) {
		ActionResult result = checkArgs(inputArgs, true);
		if (result != null)
			return result;
		result = new ActionResult();
		result.responseArgs.addArgument(Mute.getArgument());
		return result;
	}

	public ActionResult SetMute(ArgumentList inputArgs) {
		ActionResult result = checkArgs(inputArgs, true);
		if (result != null)
			return result;
		// A missing DesiredMute becomes "" and falls through to the 402 branch.
		String mute = inputArgs.getArgument("DesiredMute") == null ? "" : inputArgs.getArgument("DesiredMute").getValue().trim();
		// "1"/"0" and "true"/"false" in any case are accepted and stored as "1" or "0". For
		// example, "TRUE" becomes "1" and "yes" is refused.
		if (mute.equals("1") || mute.equalsIgnoreCase("true"))
			mute = "1";
		else if (mute.equals("0") || mute.equalsIgnoreCase("false"))
			mute = "0";
		else
			return invalidArgs();
		updateStateVariable(Mute, mute);
		notifyPropertyChange();
		actionCallback("SetMute", inputArgs);
		return new ActionResult();
	}

	/* The page's reports of its local player. */

	public void updateVolume(int volume) {
		// Evented like SetVolume, but without actionCallback, so the page is not called back for
		// its own change.
		updateStateVariable(Volume, volume);
		notifyPropertyChange();
	}

	public void updateMute(boolean mute) {
		updateStateVariable(Mute, mute ? "1" : "0");
		notifyPropertyChange();
	}
}
