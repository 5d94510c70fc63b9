package com.torletro.dms.kernel;

import com.torletro.huf.IHufJS;

/** The page's "HufUPnPDMSPlugin": calls go to the UPnPMediaServer's public methods (UPnPPluginWrapper). */
public class UPnPDMSWrapper extends UPnPPluginWrapper {
    public UPnPDMSWrapper(IHufJS hufJS) {
        super(new UPnPMediaServer(hufJS));
    }
}
