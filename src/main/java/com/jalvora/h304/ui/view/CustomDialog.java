/*
 * Builder collects the title, the message and each button's text and listener. create applies
 * R.style.Dialog, sets the dialog_custom layout and fills it, so every setter must be called
 * before create. The message view is set even when the message is null. A button with text
 * forwards clicks to its listener, passing the dialog and BUTTON_POSITIVE or BUTTON_NEGATIVE.
 */
package com.jalvora.h304.ui.view;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.jalvora.h304.R;

/**
 * A message dialog in the app's Dialog style: title, message and up to two buttons, built by
 * Builder. An empty title and a button that was never set are not shown.
 */
public class CustomDialog extends Dialog {

    public CustomDialog(Context context) {
        super(context, R.style.Dialog);
    }

    public static class Builder {
        private Context context;
        private String title;
        private String message;
        private String positiveText;
        private String negativeText;
        private DialogInterface.OnClickListener positiveListener;
        private DialogInterface.OnClickListener negativeListener;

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

        /**
         * The resource is resolved right away through the builder's context.
         */
        public Builder setMessage(int messageId) {
            this.message = context.getString(messageId);
            return this;
        }

        /**
         * Only the text decides visibility: a listener given with null text still leaves the
         * button hidden.
         */
        public Builder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
            this.positiveText = text;
            this.positiveListener = listener;
            return this;
        }

        public Builder setNegativeButton(String text, DialogInterface.OnClickListener listener) {
            this.negativeText = text;
            this.negativeListener = listener;
            return this;
        }

        public CustomDialog create() {
            // Each create makes a new dialog, so one builder can produce several.
            final CustomDialog dialog = new CustomDialog(context);
            dialog.setContentView(R.layout.dialog_custom);
            TextView tvTitle = (TextView) dialog.findViewById(R.id.dialog_title);
            // isEmpty is true for both null and "", so either hides the title.
            if (TextUtils.isEmpty(title)) {
                tvTitle.setVisibility(View.GONE);
            } else {
                tvTitle.setText(title);
            }
            ((TextView) dialog.findViewById(R.id.dialog_message)).setText(message);
            setButton(dialog, (Button) dialog.findViewById(R.id.dialog_positive), positiveText,
                    positiveListener, DialogInterface.BUTTON_POSITIVE);
            setButton(dialog, (Button) dialog.findViewById(R.id.dialog_negative), negativeText,
                    negativeListener, DialogInterface.BUTTON_NEGATIVE);
            return dialog;
        }

        private static void setButton(final CustomDialog dialog, Button button, String text,
                                      final DialogInterface.OnClickListener listener, final int which) {
            // Only null hides; an empty string still shows a button with no label.
            if (text == null) {
                button.setVisibility(View.GONE);
                return;
            }
            button.setText(text);
            // Whenever text is set a listener is required, since the click calls it directly.
            button.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The click does not dismiss the dialog; closing it is up to the listener,
                    // which receives the dialog for that.
                    listener.onClick(dialog, which);
                }
            });
        }
    }
}
