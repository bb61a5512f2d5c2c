package com.jalvora.h304.ui.view;

import android.app.Dialog;
import android.content.Context;

/**
 * A Dialog of the given theme whose outside touches are handled by Dialog's own
 * setCanceledOnTouchOutside.
 */
public class DialogCanDetectTouchOutside extends Dialog {

    public DialogCanDetectTouchOutside(Context context, int theme) {
        // theme is a style resource id, passed straight to Dialog.
        super(context, theme);
    }
}
