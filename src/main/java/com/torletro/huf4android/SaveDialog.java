/*
 * Builds the saving dialog through its nested Builder. The setters only record values on the
 * Builder, and create() inflates the dialog_saving layout, writes those values into its views and
 * wires the three buttons. Each button click goes through the wrapper that bindButton installs,
 * which calls the stored listener with the dialog and the matching DialogInterface button
 * constant. Setters may be called in any order before create(); values set afterwards do not reach
 * a dialog that was already made.
 */
package com.torletro.huf4android;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torletro.powerdvd.HPP130219_01.R;

/**
 * Saving dialog of HUFPALCORE.showSaveNativeDialog: title, message, a progress bar (percent) with
 * its text, and the positive, ignore (only with setShowIgnore(true)) and negative buttons.
 */
public class SaveDialog extends Dialog {

    /**
     * The theme is a style resource; create() always passes R.style.Dialog.
     */
    public SaveDialog(Context context, int theme) {
        super(context, theme);
    }

    public static class Builder {
        private Context context;
        private String title;
        private String message;
        private String progressText;
        /**
         * Percent shown on the bar; create() casts it to int, so 42.7 shows as 42.
         */
        private double progress;
        /**
         * Defaults to false, so the ignore button stays hidden unless setShowIgnore(true) is
         * called.
         */
        private boolean showIgnore;
        private String positiveButtonText, ignoreButtonText, negativeButtonText;
        private DialogInterface.OnClickListener positiveButtonClickListener,
                ignoreButtonClickListener, negativeButtonClickListener;

        public Builder(Context context) {
            this.context = context;
        }

        public Builder setTitle(String title) {
            this.title = title;
            return this;
        }

        public Builder setMessage(String message) {
            this.message = message;
            return this;
        }

        public Builder setProgressText(String progressText) {
            this.progressText = progressText;
            return this;
        }

        public Builder setProgress(double progress) {
            this.progress = progress;
            return this;
        }

        public Builder setShowIgnore(boolean showIgnore) {
            this.showIgnore = showIgnore;
            return this;
        }

        public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            positiveButtonText = text;
            positiveButtonClickListener = listener;
            return this;
        }

        public Builder setIgnoreButton(String text, DialogInterface.OnClickListener listener) {
            ignoreButtonText = text;
            ignoreButtonClickListener = listener;
            return this;
        }

        public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            negativeButtonText = text;
            negativeButtonClickListener = listener;
            return this;
        }

        /**
         * Each call inflates a fresh layout and makes a new dialog, so one Builder can produce
         * several dialogs with the same values.
         */
        public SaveDialog create() {
            LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            final SaveDialog dialog = new SaveDialog(context, R.style.Dialog);
            View layout = inflater.inflate(R.layout.dialog_saving, null);
            dialog.addContentView(layout, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT));
            dialog.setContentView(layout);

            // A null title, message or progress text leaves whatever text the layout itself holds.
            if (title != null)
                ((TextView) layout.findViewById(R.id.title)).setText(title);
            if (message != null)
                ((TextView) layout.findViewById(R.id.message)).setText(message);
            if (progressText != null)
                ((TextView) layout.findViewById(R.id.progressMessage)).setText(progressText);
            ProgressBar progressBar = (ProgressBar) layout.findViewById(R.id.progressBar);
            // A max of 100 makes the progress value a percent of the bar.
            progressBar.setMax(100);
            progressBar.setProgress((int) progress);

            bindButton(dialog, (Button) layout.findViewById(R.id.positiveButton), positiveButtonText,
                    positiveButtonClickListener, DialogInterface.BUTTON_POSITIVE);
            // The ignore button reports BUTTON_NEUTRAL to its listener, which tells it apart from
            // the positive and negative buttons.
            bindButton(dialog, (Button) layout.findViewById(R.id.ignoreButton), ignoreButtonText,
                    ignoreButtonClickListener, DialogInterface.BUTTON_NEUTRAL);
            bindButton(dialog, (Button) layout.findViewById(R.id.negativeButton), negativeButtonText,
                    negativeButtonClickListener, DialogInterface.BUTTON_NEGATIVE);
            // Runs after binding, so the ignore button keeps its text and listener even while
            // hidden and shows them if made visible.
            layout.findViewById(R.id.ignoreButton).setVisibility(showIgnore ? View.VISIBLE : View.GONE);
            return dialog;
        }

        /**
         * The text is set even when it is null, and a click never dismisses the dialog here, so a
         * listener that wants the dialog closed must close it itself.
         */
        private void bindButton(final SaveDialog dialog, Button button, String text,
                final DialogInterface.OnClickListener listener, final int which) {
            button.setText(text);
            button.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    // Without a listener a click does nothing.
                    if (listener != null)
                        listener.onClick(dialog, which);
                }
            });
        }
    }
}
