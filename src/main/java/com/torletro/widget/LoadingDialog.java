/*
 * Modal loading dialog built from the dialog_loading layout with the Dialog style. Builder.create
 * makes the dialog once and returns that same instance on later calls, so one Builder yields at
 * most one dialog.
 */
package com.torletro.widget;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.torletro.gridview.util.Log;
import com.torletro.powerdvd.HPP130219_01.R;

/**
 * Loading dialog.
 *
 */
public class LoadingDialog extends Dialog{
    protected static String TAG="LoadingDialog";

    public LoadingDialog(Context context, int theme) {
        super(context, theme);
    }
    public LoadingDialog(Context context) {
        super(context);
    }
        
    @Override
    public void onBackPressed() {
        // Ignores the cancelable flag: back dismisses it even though the builder makes it
        // non-cancelable, and dismiss fires no cancel listener.
        dismiss();
    }
    
    /**
     * Creates the LoadingDialog.
     *
     */
    public static class Builder {
        private Context context;
        private LoadingDialog mDialog = null;

        public Builder(Context context) {
            this.context = context;
        }
       
        public LoadingDialog create() {
            // Cached in the Builder, so a dismissed dialog comes back from later calls and can be
            // shown again.
            if (mDialog == null) {
                Log.i(TAG, "SelectControlDialog create()");
                LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
                mDialog = new LoadingDialog(context, R.style.Dialog);
                View layout = inflater.inflate(R.layout.dialog_loading, null);
                mDialog.addContentView(layout, new ViewGroup.LayoutParams(
                        ViewGroup.LayoutParams.FILL_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));

                mDialog.setContentView(layout);
                // Touches outside cannot close it; only back, through onBackPressed, or code can.
                mDialog.setCancelable(false);

            }
            return mDialog;
        }
    }

}
