package com.torletro.huf4android;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.torletro.huf.IHufJS;
import com.torletro.powerdvd.HPP130219_01.R;

/**
 * Input dialog of HUFPALCORE.showNativeDialog: a title, a message and a text field whose positive
 * button is enabled only while the text is at least the minimum length. Back passes the text to
 * huf.pal.onDlgCancelCallback when setPopView(true) was given.
 */
public class NativeDialog extends Dialog {
    private Button positiveButton;
    private Button negativeButton;
    private Activity activity;
    private boolean needPopView;
    // Text of a dialog without an input field (WelcomeDialog).
    protected String value = "";

    public NativeDialog(Context context, int theme) {
        super(context, theme);
    }

    public NativeDialog setActivity(Activity act) {
        activity = act;
        return this;
    }

    public void setPopView(boolean needed) {
        needPopView = needed;
    }

    /**
     * Joins the text of every EditText in linearLayoutEditText.
     */
    public String getText() {
        LinearLayout ll = (LinearLayout) findViewById(R.id.linearLayoutEditText);
        if (ll == null)
            return value;
        String res = "";
        for (int i = 0; i < ll.getChildCount(); i++) {
            if (ll.getChildAt(i) instanceof EditText)
                res += ((EditText) ll.getChildAt(i)).getEditableText().toString();
        }
        return res;
    }

    public Button getButton(int whichButton) {
        switch (whichButton) {
            case DialogInterface.BUTTON_POSITIVE:
                return positiveButton;
            case DialogInterface.BUTTON_NEGATIVE:
                return negativeButton;
        }
        return null;
    }

    @Override
    public void onBackPressed() {
        if (activity != null) {
            if (needPopView) {
                String[] params = new String[]{ getText() };
                ((IHufJS) activity).CallJSFunction("huf.pal.onDlgCancelCallback", params);
            }
            dismiss();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if ((keyCode == KeyEvent.KEYCODE_SEARCH) || (keyCode == KeyEvent.KEYCODE_MENU)) {
            if (event.getRepeatCount() == 0) {
                return true;
            }
        }
        return super.onKeyDown(keyCode, event);
    }

    public static class Builder {
        protected Context context;
        protected String title;
        protected String message;
        protected boolean isWarning;
        protected String text = "";
        protected int minLength;
        protected int maxLength;
        private String positiveButtonText;
        private String negativeButtonText;
        private DialogInterface.OnClickListener positiveButtonClickListener;
        private DialogInterface.OnClickListener negativeButtonClickListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message, boolean isWarning) {
            this.message = message;
            this.isWarning = isWarning;
            return this;
        }

        public Builder setText(String value, int minLength, int maxLength) {
            this.text = (value == null) ? "" : value;
            this.minLength = minLength;
            this.maxLength = maxLength;
            return this;
        }

        public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            this.positiveButtonText = text;
            this.positiveButtonClickListener = listener;
            return this;
        }

        public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            this.negativeButtonText = text;
            this.negativeButtonClickListener = listener;
            return this;
        }

        public NativeDialog create() {
            NativeDialog dialog = new NativeDialog(context, R.style.Dialog);
            build(dialog, R.layout.dialog, R.id.title, R.id.message, R.id.positiveButton, R.id.negativeButton);
            return dialog;
        }

        /**
         * Inflates the layout into the dialog and fills the views the layouts share.
         */
        protected View build(final NativeDialog dialog, int layoutId, int titleId, int messageId,
                int positiveId, int negativeId) {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View layout = inflater.inflate(layoutId, null);
            dialog.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            dialog.setContentView(layout);
            dialog.value = text;

            if (title != null)
                ((TextView) layout.findViewById(titleId)).setText(title);
            if (message != null) {
                TextView messageView = (TextView) layout.findViewById(messageId);
                messageView.setText(message);
                if (isWarning)
                    messageView.setTextColor(Color.argb(0xff, 0xff, 0x00, 0x00));
            }

            dialog.positiveButton = (Button) layout.findViewById(positiveId);
            dialog.positiveButton.setText(positiveButtonText);
            dialog.positiveButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (positiveButtonClickListener != null)
                        positiveButtonClickListener.onClick(dialog, DialogInterface.BUTTON_POSITIVE);
                }
            });
            dialog.negativeButton = (Button) layout.findViewById(negativeId);
            dialog.negativeButton.setText(negativeButtonText);
            dialog.negativeButton.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    if (negativeButtonClickListener != null)
                        negativeButtonClickListener.onClick(dialog, DialogInterface.BUTTON_NEGATIVE);
                }
            });

            LinearLayout ll = (LinearLayout) layout.findViewById(R.id.linearLayoutEditText);
            if (ll != null && ll.getChildCount() > 0 && ll.getChildAt(0) instanceof EditText) {
                EditText editText = (EditText) ll.getChildAt(0);
                if (maxLength > 0)
                    editText.setFilters(new InputFilter[]{ new InputFilter.LengthFilter(maxLength) });
                editText.setText(text);
                dialog.positiveButton.setEnabled(editText.length() >= minLength);
                editText.addTextChangedListener(new TextWatcher() {
                    public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
                    public void onTextChanged(CharSequence s, int start, int before, int count) {}
                    public void afterTextChanged(Editable s) {
                        dialog.positiveButton.setEnabled(s.length() >= minLength);
                    }
                });
            }
            return layout;
        }
    }
}
