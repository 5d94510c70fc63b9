/*
 * Provides a dialog holding a title, a seek bar and a percentage label, built through a nested
 * Builder that collects the title, text, progress, range and listener before create() applies
 * them. The Builder keeps a single dialog instance, so later create() calls reuse the inflated
 * layout and only reapply the values. Seek changes update the label and are forwarded to the
 * caller's listener. Back simply dismisses the dialog.
 */
package com.torletro.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;
import android.widget.TextView;

import com.torletro.gridview.util.Log;
import com.torletro.powerdvd.HPP130219_01.R;

/**
 * Dialog showing a title, a seek bar and the current value as a percentage.
 */
public class ProgressControlDialog extends Dialog {
    protected static String TAG = "ProgressControlDialog";
    private SeekBar         progressSeekBar;
    
    public ProgressControlDialog(Context context, int theme) {
        super(context, theme);
    }

	public ProgressControlDialog(Context context) {
        super(context);
    }
    
    @Override
    public void onBackPressed() {
        dismiss();
    }
    
    /**
     * ProgressControlDialog builder
     * 
     * Builder class for creating a ProgressControlDialog. 
     */
    public static class Builder {
        private Context context;
        private SeekBar.OnSeekBarChangeListener onSeekChangeListener;
        private String title = "", progressText = "";
        /**
         * All default to 0, so a seek bar created without setProgressMax has a maximum of 0.
         */
        private int progress = 0, progressMax = 0, progressMin = 0;
        private ProgressControlDialog mDialog = null;
        
        public Builder(Context context) {
            this.context  = context;
        }
        
        public Builder setTitle(String title) {
        	this.title = title;
            return this;
        }
        
        public Builder setProgressText(String progressText) {
        	this.progressText = progressText;
            return this;
        }
        
        public Builder setProgress(int progress) {
        	this.progress = progress;
            return this;
        }
        
        public Builder setProgressMax(int progressMax) {
        	this.progressMax = progressMax;
            return this;
        }
        
        public Builder setProgressMin(int progressMin) {
        	this.progressMin = progressMin;
            return this;
        }

        /*
         * Seek bar listener
         */
        public Builder setSeekBar(SeekBar.OnSeekBarChangeListener listener) {
            // A null listener is ignored and leaves any earlier listener in place.
            if (listener!=null)
                onSeekChangeListener = listener;
            return this;
        }
   
        /**
         * Create the ProgressControlDialog with the arguments supplied to this builder. It does not
         * Show() the dialog.
         * 
         * A single dialog instance is reused, so repeated calls only update its progress.
         */
        public ProgressControlDialog create() {
            if(mDialog == null){
                Log.i(TAG, "ProgressControlDialog create()");
	            LayoutInflater inflater = (LayoutInflater)
	            		context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            mDialog = new ProgressControlDialog(context, R.style.Dialog);
	            View layout = inflater.inflate(R.layout.dialog_progress, null);
	            mDialog.addContentView(layout, 
	            		new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
	            mDialog.setContentView(layout);
            }
            // This step runs on every call, so the bar, title and text always reflect the
            // builder's current values.
            mDialog.progressSeekBar = (SeekBar) mDialog.findViewById(R.id.progressControlBar);
            mDialog.progressSeekBar.setMax(progressMax);
            mDialog.progressSeekBar.setProgress(progress);
            // Without a listener nothing is attached, and the percentage label is not updated
            // while the user drags.
            if (onSeekChangeListener!=null)
            mDialog.progressSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

				// The label shows progressMin plus the bar position. With progressMin 10 and a
				// position of 25 it reads "35 %", while the caller's listener receives the raw 25.
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress,
						boolean fromUser) {
					((TextView) mDialog.findViewById(R.id.progressValue))
					.setText(String.valueOf(progressMin+progress)+" %");
					onSeekChangeListener.onProgressChanged(seekBar, progress, fromUser);
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}

				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
            	
            });
            ((TextView) mDialog.findViewById(R.id.progressControlTile)).setText(title);
            ((TextView) mDialog.findViewById(R.id.progressValue)).setText(progressText);
            return mDialog;
        }
    }
}
