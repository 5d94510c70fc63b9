/*
 * Holds the grid browser's layout values: SlotSpec gives a slot's row counts, gaps, drawable ids
 * and positions as fractions of the slot, and LabelSpec a caption's size and colors. AlbumSetPage
 * is a process-wide instance with one SlotSpec per content kind plus three label specs. get() only
 * creates it empty, so its fields stay null until they are assigned. getSlotSpec and getLabelSpec
 * map a content type string to one of those fields by substring tests.
 */
package com.torletro.gridview;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.RectF;

/**
 * Layout values of the grid browser. LayoutManager fills the one AlbumSetPage at start; the grid
 * picks a slot spec and a label spec by content type ("photo_file", "video_folder", "music_dms_file",
 * "dms", "dms_folder", ...).
 */
public class CLGLConfig {
	public static boolean DEBUG_CHECK_DATA = false;

	public static class SlotSpec {
		public final String name;
		public int rowsPort = 3;
		public int rowsLand = 5;
		public int vSlotGap = 0;
		public int hSlotGap = 0;
		/**
		 * A drawable id of -1 means none: CLItemRenderer decodes it to null, and hasPressedEffect
		 * checks pressedDrawable against -1.
		 */
		public int borderDrawable = -1;
		public int pressedDrawable = -1;
		public int checkboxBGDrawable = -1;
		public int checkboxDrawable = -1;
		public int coverSampligSize = 2;
		public float borderPaddingLeft = 0;
		public float borderPaddingTop = 0;
		/**
		 * contentHeight and labelPosition are fractions of the slot height; borderContentPos is
		 * the cover's rectangle as fractions of the border frame.
		 */
		public float contentHeight = 1;
		public float labelPosition = 1;
		public float checkboxLeft = 0;
		public float checkboxTop = 0;
		public RectF borderContentPos = new RectF(0, 0, 1, 1);

		public SlotSpec(String name) {
			this.name = name;
		}

		public SlotSpec(SlotSpec spec, String name) {
			this.name = name;
			rowsPort = spec.rowsPort;
			rowsLand = spec.rowsLand;
			vSlotGap = spec.vSlotGap;
			hSlotGap = spec.hSlotGap;
			borderDrawable = spec.borderDrawable;
			pressedDrawable = spec.pressedDrawable;
			checkboxBGDrawable = spec.checkboxBGDrawable;
			checkboxDrawable = spec.checkboxDrawable;
			coverSampligSize = spec.coverSampligSize;
			borderPaddingLeft = spec.borderPaddingLeft;
			borderPaddingTop = spec.borderPaddingTop;
			contentHeight = spec.contentHeight;
			labelPosition = spec.labelPosition;
			checkboxLeft = spec.checkboxLeft;
			checkboxTop = spec.checkboxTop;
			// A new RectF is made so that editing the copy's content rectangle leaves the source
			// spec unchanged; the other fields are primitives.
			borderContentPos = new RectF(spec.borderContentPos);
		}

		@Override
		public String toString() {
			return name;
		}
	}

	public static class LabelSpec {
		public float backgroundHeight;
		public float paddingLeft;
		public float paddingRight;
		public float marginLeft;
		public float marginRight;
		public int fontSize;
		public int backgroundColor;
		public int fontColor;
	}

	public static class AlbumSetPage {
		private static AlbumSetPage sInstance = null;

		public SlotSpec photoFileSlotViewSpec;
		public SlotSpec photoFolderSlotViewSpec;
		public SlotSpec photoDmsFileSlotViewSpec;
		public SlotSpec videoFileSlotViewSpec;
		public SlotSpec videoFolderSlotViewSpec;
		public SlotSpec videoDmsFileSlotViewSpec;
		public SlotSpec musicFolderSlotViewSpec;
		public SlotSpec musicFileSlotViewSpec;
		public SlotSpec musicDmsFileSlotViewSpec;
		public SlotSpec dmsSlotViewSpec;
		public SlotSpec dmsFolderSlotViewSpec;
		public LabelSpec labelSpec;
		public LabelSpec musicLabelSpec;
		public LabelSpec playedLabelSpec;

		public static synchronized AlbumSetPage get(Context context) {
			if (sInstance == null) {
				sInstance = new AlbumSetPage();
			}
			return sInstance;
		}

		/**
		 * Each value of the integer array divided by divisor; {50, 100, 950, 900} over 1000 gives
		 * {0.05, 0.1, 0.95, 0.9}.
		 */
		public float[] getNormalizedArray(Resources res, int arrayId, int divisor) {
			int[] values = res.getIntArray(arrayId);
			float[] result = new float[values.length];
			for (int i = 0; i < values.length; i++) {
				// The int is cast before the division so fractions survive; a divisor of 0 gives
				// infinite or NaN floats rather than an exception.
				result[i] = (float) values[i] / divisor;
			}
			return result;
		}

		public SlotSpec getSlotSpec(String type) {
			// Order matters: "dms_folder" is tested first, so "music_dms_folder" gets
			// dmsFolderSlotViewSpec; only the exact string "dms" gets dmsSlotViewSpec, and any
			// type naming neither music nor video, such as "photo_folder", falls to the photo
			// specs. A null type throws NullPointerException.
			if (type.contains("dms_folder")) {
				return dmsFolderSlotViewSpec;
			} else if (type.compareTo("dms") == 0) {
				return dmsSlotViewSpec;
			} else if (type.contains("music")) {
				if (type.contains("dms")) return musicDmsFileSlotViewSpec;
				if (type.contains("folder")) return musicFolderSlotViewSpec;
				return musicFileSlotViewSpec;
			} else if (type.contains("video")) {
				if (type.contains("dms")) return videoDmsFileSlotViewSpec;
				if (type.contains("folder")) return videoFolderSlotViewSpec;
				return videoFileSlotViewSpec;
			} else {
				if (type.contains("dms")) return photoDmsFileSlotViewSpec;
				if (type.contains("folder")) return photoFolderSlotViewSpec;
				return photoFileSlotViewSpec;
			}
		}

		public LabelSpec getLabelSpec(String type) {
			return type.contains("music") ? musicLabelSpec : labelSpec;
		}
	}
}
