package com.jalvora.h304.utils;

import android.app.Activity;
import android.graphics.Rect;
import android.view.View;
import android.view.ViewTreeObserver;
import android.widget.FrameLayout;

/**
 * Makes an activity's content as tall as the window's visible part, so the content shrinks above
 * the soft keyboard even where the window itself is not resized (full screen, web pages).
 */
public class AndroidBug5497Workaround {

    public static void assistActivity(Activity activity) {
        // The first child of the content frame is the activity's own layout, so setContentView
        // must have run first.
        final View content = ((FrameLayout) activity.findViewById(android.R.id.content)).getChildAt(0);
        content.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            // The last height applied. It starts at 0, so the first layout always sets it.
            private int usableHeight;

            @Override
            public void onGlobalLayout() {
                Rect r = new Rect();
                content.getWindowVisibleDisplayFrame(r);
                int height = r.bottom - r.top;
                // Laying out again only on a change keeps requestLayout from looping through this
                // listener.
                if (height != usableHeight) {
                    usableHeight = height;
                    content.getLayoutParams().height = height;
                    content.requestLayout();
                }
            }
        });
    }
}
