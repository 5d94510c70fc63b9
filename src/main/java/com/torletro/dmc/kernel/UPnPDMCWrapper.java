package com.torletro.dmc.kernel;

import com.torletro.huf.IHufJS;
import com.torletro.dms.kernel.UPnPPluginWrapper;

/** The page's "HufUPnPDMCPlugin": calls go to the UPnPMediaController's public methods (UPnPPluginWrapper). */
public class UPnPDMCWrapper extends UPnPPluginWrapper {
    public UPnPDMCWrapper(IHufJS hufJS) {
        super(new UPnPMediaController(hufJS));
    }
}
