package com.torletro.gridview;

/**
 * One grid item: its index, highlight state, rotation, thumbnail path, caption and slot spec.
 */
public class CLMediaData {
	public int id;
	public int state = 0;
	public int orientation = 0;
	public String thumbnailPath = "";
	public String caption = "";
	public CLGLConfig.SlotSpec spec = null;

	public CLMediaData(int id) {
		this.id = id;
	}

	/**
	 * A copy of data placed at another index.
	 */
	public CLMediaData(CLMediaData data, int id) {
		this.id = id;
		this.state = data.state;
		this.orientation = data.orientation;
		this.thumbnailPath = data.thumbnailPath;
		this.caption = data.caption;
		this.spec = data.spec;
	}
}
