package com.torletro.wonton;

import android.os.Build;

/** Device models with known media quirks, found by Build.MODEL. */
public enum DeviceProfile
{
    galaxyTab("GT-P1000"),
    galaxyTab_wifi("GT-P1010"),
    htcFlyer("HTC Flyer P512"),
    htcFlyer_wifi("HTC Flyer P510e"),
    htcSensation("HTC Sensation Z710e"),
    htcSensationXE("HTC Sensation XE with Beats Audio Z715e"),
    motorolaMilestone3("XT860"),
    samsungI9000("GT-I9000");

    private final String mModel;

    private DeviceProfile(String model)
    {
        mModel = model;
    }

    /** The profile of this device's model, null when it is none of the listed ones. */
    public static DeviceProfile getThisDeviceProfile()
    {
        String model = Build.MODEL;
        for (DeviceProfile p : values()) {
            if (p.mModel.equalsIgnoreCase(model))
                return p;
        }
        return null;
    }

    /** Devices whose player sends no MEDIA_INFO notices while an RTSP stream buffers. */
    public static boolean isNotNotifyOnInfoOnRTSP()
    {
        DeviceProfile p = getThisDeviceProfile();
        return p == galaxyTab || p == galaxyTab_wifi;
    }
}
