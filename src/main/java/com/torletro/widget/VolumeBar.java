/*
 * Wraps a SeekBar (max 100) as a volume control that keeps a margin of mOffset at each end. User
 * drags and setVolume values are both remapped into [mOffset, 100 − mOffset]. User changes are
 * reported to the listener as a 0–1 fraction and also switch the system ringer between normal and
 * silent. A separate mute thumb drawable is shown whenever the level is zero or muting is
 * requested.
 */
package com.torletro.widget;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.util.Log;
import android.view.View;
import android.widget.SeekBar;

import com.torletro.powerdvd.HPP130219_01.R;

public class VolumeBar {
	private static String TAG = "VolumeBar";
	private Drawable mDrawable;
	private final Activity mActivity;
	private final SeekBar mSeekBar;
	private final VolumeBarListener mListener;
	private final double mSeekBarMax = 100.0;
	/**
	 * Size of the unused margin at each end of the bar, read from resources. It must stay below
	 * 50, or both mappings fall back to plain scaling.
	 */
	private int mOffset;
	private int mMuteThumb = R.drawable.player_seekbar_volume_thumb_mute;
	private int mThumb = R.drawable.player_seekbar_volume_thumb;
	/**
	 * −1 matches no resource id, so the first changeThumb call always loads a drawable.
	 */
	private int mCurrThumb = -1;
	private boolean mMuteState = false;

	public VolumeBar(Activity activity, View seekBar, VolumeBarListener listener) {
		mActivity = activity;
		mSeekBar = (SeekBar) seekBar;
		mListener = listener;

		mOffset = mActivity.getResources().getInteger(R.integer.volume_bar_offset);
		init();
	}

	/**
	 * The new ids are applied on the next changeThumb call, because mCurrThumb will no longer
	 * match.
	 */
	public void setThumb(int ori_resid, int mute_resid) {
		mThumb = ori_resid;
		mMuteThumb = mute_resid;
	}
	
	private void init() {
		mSeekBar.setMax((int) mSeekBarMax);
		mSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
			@Override
			public void onProgressChanged(SeekBar seekBar,
					int progress, boolean fromUser) {
				// setProgress called from code reports fromUser as false, so the setProgress calls
				// below do not feed back into this branch.
				if (fromUser) {
					Log.i(TAG, "onProgressChanged: " + progress);

					float seekableRange = (float) (mSeekBarMax - mOffset * 2);
					float dseek = (float) (progress / mSeekBarMax);
					int currprogress;
					if (seekableRange > 0) {
						// Example with mOffset 10: the range is 80, and a touch at 50 gives 0.5 ×
						// 80 + 10 = 50. A touch at 0 gives 10, and a touch at 100 gives 90.
						currprogress = (int) (dseek * seekableRange) + mOffset;
						seekBar.setProgress(currprogress);
					}
					else {
						Log.e(TAG, "onProgressChanged() mOffset is too large");
						currprogress = progress;
						seekBar.setProgress(currprogress);
					}

					if (fromUser) {
						setMuteMode(dseek);
					}
					// The thumb switches to the mute drawable only when the raw touch fraction is
					// 0, not when the remapped progress reaches mOffset.
					changeThumb(dseek <= 0);
					if (mListener != null)
						mListener.OnProgressChanged(dseek);
				}
			}
			
			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {
			}

			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {
			}
		});
	}

	public void setEnabled(boolean enabled) {
	    mSeekBar.setEnabled(enabled);
	}
	
	public boolean isMute() {
		// At or below mOffset the bar is at the bottom of its usable range, which counts as mute.
		return (mSeekBar.getProgress() <= mOffset);
	}

	public void setVolume(double normalizedValue, boolean isMuteState) {
		changeThumb(isMuteState);
		
		float seekableRange = (float) (mSeekBarMax - mOffset * 2);
		int currprogress;
		if (seekableRange > 0) {
			// normalizedValue is a 0–1 fraction. With mOffset 10, a value of 0.25 gives 0.25 × 80
			// + 10 = 30.
			currprogress = (int) (seekableRange * normalizedValue) + mOffset;
			
			Log.i(TAG, "setVolume: " + normalizedValue + " " + currprogress);
			
			mSeekBar.setProgress(currprogress);
		}
		else {
			Log.e(TAG, "setVolume() mOffset is too large");
			currprogress = (int) (normalizedValue * mSeekBarMax);
			mSeekBar.setProgress(currprogress);			
		}
	}
	
	public void changeThumb(boolean isMute) {
		// Chooses a resource id, and reloads the drawable only when it differs from the one last
		// applied.
		int mMuteThumb = (isMute) ? this.mMuteThumb : this.mThumb;
		if (mCurrThumb != mMuteThumb) {
			mCurrThumb = mMuteThumb;
			mDrawable = mActivity.getResources().getDrawable(mMuteThumb);
			mDrawable.setBounds(0, 0, mDrawable.getIntrinsicWidth(),
					mDrawable.getIntrinsicHeight());
			mSeekBar.setThumb(mDrawable);
		}
	}

	/**
	 * The current progress is not repositioned; the new offset applies from the next drag or
	 * setVolume.
	 */
	public void setOffset(int offset) {
		mOffset = offset;
	}

	public boolean getMuteMode() {
		AudioManager ab = (AudioManager) mActivity
				.getSystemService(Context.AUDIO_SERVICE);
		int ring_valume = ab.getRingerMode();
		mMuteState = true;
		// 2 is AudioManager.RINGER_MODE_NORMAL, so both vibrate and silent count as muted.
		if (ring_valume == 2)
			mMuteState = false;

		return mMuteState;
	}

	public void setMuteMode(double progress) {
		AudioManager ab = (AudioManager) mActivity
				.getSystemService(Context.AUDIO_SERVICE);
		if (progress > 0) {
			// Any level above zero sets the ringer to normal (2); zero sets it to silent (0).
			ab.setRingerMode(2);
		} else {
			ab.setRingerMode(0);
		}

	}

	public interface VolumeBarListener {
		void OnProgressChanged(float progress);
	}
}
