/*
 * Lets script running in a HufHost open, hide and query one popup dialog at a time. Each button is
 * described by a JSON array. Every dialog action is posted to the UI thread, and mDialog holds the
 * dialog most recently shown. A button press hides the dialog and calls huf.pal.onDlgJAVACallback
 * with the button's index as a string. If anything fails while building, the error is logged,
 * mDialog is left null and nothing is shown.
 */
package com.torletro.widget;

import android.content.Context;
import android.content.DialogInterface;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import com.torletro.huf4android.HufHost;
import com.torletro.powerdvd.HPP130219_01.R;

import org.json.JSONArray;
import org.json.JSONObject;

public class Widget {
    private static String TAG = "Widget";
    private HufHost mHost = null;
    private PopupDialog mDialog = null;

    public Widget(HufHost activity)
    {
        mHost = activity;
    }

    /**
     * Posts the work to the UI thread, so the dialog may still be visible right after this method
     * returns.
     */
    public void hideDialog()
    {
        mHost.runOnUiThread(new Runnable() {
            public void run() {
                if (mDialog != null) {
                    _hideDialog(mDialog);
                    mDialog = null;
                }
            }
        });
    }

    private void _hideDialog(PopupDialog dialog)
    {
        if (dialog != null)
            dialog.dismiss();
    }

    public boolean isVisible()
    {
        // A button press dismisses the dialog but leaves mDialog set, so this also checks
        // isShowing().
        return (mDialog != null) && mDialog.isShowing();
    }

    public void showDialog(final String title, final String description, final String isWarning, final String buttonsJson, final boolean cancelable)
    {
        mHost.runOnUiThread(new Runnable() {
            public void run() {
                try {
                    PopupDialog.Builder customBuilder = new PopupDialog.Builder(mHost);
                    customBuilder.setTitle(title);
                    // Turns "<br/>" into newlines. The flag is true only for the exact string
                    // "true"; a null description or flag throws and is caught below.
                    customBuilder.setMessage(description.replaceAll("<br/>", "\n"), Boolean.valueOf(isWarning.equals("true")));
                    final PopupDialog dialog = customBuilder.create();
                    mDialog = dialog;
                    mDialog.setCanceledOnTouchOutside(cancelable);

                    if (!cancelable) {
                        mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                            @Override
                            public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                                if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP) {
                                    String[] params = new String[1];
                                    // Reacts on key release only, so one back press sends a single
                                    // callback.
                                    params[0] = "0"; // simulate button 0 click when dismiss dialog with Back button.
                                    mHost.CallJSFunction("huf.pal.onDlgJAVACallback", params);
                                }
                                // Returning false leaves the back key to the dialog's normal
                                // handling.
                                return false;
                            }
                        });
                    }

                    mDialog.setActivity(mHost);

                    // Example: [{"text":"OK"},{"text":"Cancel"}] yields two buttons with indices
                    // "0" and "1". An entry without "text" gets an empty label.
                    JSONArray arrButtons = new JSONArray(buttonsJson);
                    for (int i = 0; i < arrButtons.length(); i++) {
                        JSONObject obj = arrButtons.getJSONObject(i);
                        String text = "";
                        if (obj.has("text")) text = obj.getString("text");
                        Button button = (Button) ((LayoutInflater) mHost.getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.dialog_button, null);
                        button.setText(text);
                        final String btnIdx = Integer.toString(i);
                        button.setOnClickListener(new android.view.View.OnClickListener() {
                            public void onClick(View v) {
                                // Dismisses the dialog captured for this button rather than
                                // whatever mDialog holds at the time of the click.
                                _hideDialog(dialog);
                                String[] params = new String[1];
                                params[0] = btnIdx;
                                mHost.CallJSFunction("huf.pal.onDlgJAVACallback", params);
                            }
                        });
                        // One button goes through addButton; two or more go through
                        // addMultiButton.
                        if (arrButtons.length() > 1)
                            customBuilder.addMultiButton(button);
                        else
                            customBuilder.addButton(button);
                    }
                } catch (Throwable t) {
                    Log.e(TAG, "Cannot showDialog: " + t.getLocalizedMessage(), t);
                    mDialog = null;
                    return;
                }
                // Reached only when building finished without throwing, since the catch returns
                // first.
                mDialog.show();
            }
        });
    }
}
