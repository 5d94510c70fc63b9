package com.torletro.huf4android;

import android.content.Context;
import android.view.View;
import android.widget.TextView;

import com.torletro.powerdvd.HPP130219_01.R;

/**
 * Welcome dialog of HUFPALCORE.showWelcomeNativeDialog: title, message, an HTML link line and two
 * buttons; it has no input field, so getText() gives back the value it was built with.
 */
public class WelcomeDialog extends NativeDialog {

    public WelcomeDialog(Context context, int theme) {
        super(context, theme);
    }

    public static class Builder extends NativeDialog.Builder {
        private String messageLink;

        public Builder(Context context) {
            super(context);
        }

        public Builder setMessageLink(String messageLink) {
            this.messageLink = messageLink;
            return this;
        }

        @Override
        public WelcomeDialog create() {
            WelcomeDialog dialog = new WelcomeDialog(context, R.style.Dialog);
            View layout = build(dialog, R.layout.welcomedialog, R.id.welcomedialog_title,
                    R.id.welcomedialog_message, R.id.welcomedialog_positiveButton,
                    R.id.welcomedialog_negativeButton);
            ActivateDialog.Builder.setLink((TextView) layout.findViewById(R.id.welcomedialog_messageLink), messageLink);
            return dialog;
        }
    }
}
