package com.torletro.spark.directory;

/**
 * Where a directory action goes: the id left for the handler that receives it (routing strips the
 * sub-handler keys), the id the page sent, and the page of results asked for.
 */
public class CLDLBrowseArgument {
    public String id;
    public String fullId;
    public int startIndex;
    public int returnCount;
    public boolean isSyncGenThumbnail;

    public CLDLBrowseArgument() {
    }

    public CLDLBrowseArgument(CLDLBrowseArgument arg) {
        this.id = arg.id;
        this.fullId = arg.fullId;
        this.startIndex = arg.startIndex;
        this.returnCount = arg.returnCount;
        this.isSyncGenThumbnail = arg.isSyncGenThumbnail;
    }
}
