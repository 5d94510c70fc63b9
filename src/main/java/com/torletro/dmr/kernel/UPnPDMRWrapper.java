package com.torletro.dmr.kernel;

import com.torletro.huf.IHufJS;
import com.torletro.dms.kernel.UPnPPluginWrapper;

/** The page's "HufUPnPDMRPlugin": calls go to the UPnPMediaRenderer's public methods (UPnPPluginWrapper). */
public class UPnPDMRWrapper extends UPnPPluginWrapper {
    public UPnPDMRWrapper(IHufJS hufJS) {
        super(new UPnPMediaRenderer(hufJS));
    }
}
