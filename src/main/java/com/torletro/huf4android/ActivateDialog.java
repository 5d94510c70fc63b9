package com.torletro.huf4android;

import android.content.Context;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.torletro.powerdvd.HPP130219_01.R;

/**
 * Activation-key dialog of HUFPALCORE.showActivateNativeDialog: NativeDialog's key field plus two
 * HTML link lines.
 */
public class ActivateDialog extends NativeDialog {

    public ActivateDialog(Context context, int theme) {
        super(context, theme);
    }

    public static class Builder extends NativeDialog.Builder {
        private String messageLink;
        private String messageLink1;

        public Builder(Context context) {
            super(context);
        }

        public Builder setMessageLink(String messageLink) {
            this.messageLink = messageLink;
            return this;
        }

        public Builder setMessageLink1(String messageLink1) {
            this.messageLink1 = messageLink1;
            return this;
        }

        @Override
        public ActivateDialog create() {
            ActivateDialog dialog = new ActivateDialog(context, R.style.Dialog);
            View layout = build(dialog, R.layout.activatedialog, R.id.title, R.id.message,
                    R.id.positiveButton, R.id.negativeButton);
            setLink((TextView) layout.findViewById(R.id.messageLink), messageLink);
            setLink((TextView) layout.findViewById(R.id.messageLink1), messageLink1);
            return dialog;
        }

        static void setLink(TextView view, String link) {
            if (link != null) {
                view.setMovementMethod(LinkMovementMethod.getInstance());
                view.setText(Html.fromHtml(link));
            }
        }
    }
}
