/*
 * Contract between the content browser and its views: lifecycle calls, row data input, check state
 * and tap callbacks, which lets callers drive any view implementation the same way. Data is pushed
 * row by row through addData, bounded by setTotalDataLength.
 */
package com.torletro.browser;

import android.view.View;
import android.view.ViewGroup;

public interface ContentBrowserView {
	public enum CaptionType { Unknown, Title, Artist, Album }

	/**
	 * preConfigChanged must come before postConfigChanged.
	 */
	void preConfigChanged();
	void postConfigChanged();
	
	void setParentView(ViewGroup parent);
	View getView();
	void toggleView(boolean show);

	void setMode(CLGLGridView.Mode mode);
	void setOnClickListener(onClickListener listener);
		
	void setType(String type);
	void setCaptionType(CaptionType type);
	void setHighlightState(boolean set);

	/**
	 * isEnd marks the final row of a batch; all values arrive as strings except state.
	 */
	void addData(boolean isEnd, String title, String album, String artist,
			String albumArt, String type, int state, String filepath,
			String duration, String size, String childCount,
			String addedDate, String modifiedDate, String takenDate,
			String orientation);
	void replaceData(int index, String thumbnailPath, String album, String title, String artist);
	void setCheckedData(int index, boolean ischecked);
	boolean isCheckedData(int index);
	void reload(int totalSize, boolean noReload);
	void resetData();
	boolean isReady();

	void start();
	void leave();

    void onPause();
    void onResume();
    
    void setTotalDataLength(int total);

    /**
     * Reports row positions, not views.
     */
    public interface onClickListener {
    	public void onSingleTapUp(int index);
    	public void onLongTap(int index);
    }
}
