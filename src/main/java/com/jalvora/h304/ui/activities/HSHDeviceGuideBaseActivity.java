/*
 * Wraps a subclass's screen in a shared frame that holds a bottom progress bar, top-bar buttons
 * and a content container, and resizes an optional image while the soft keyboard is open.
 * setContentView installs the base layout, inflates the requested layout into its container and
 * registers a keyboard watcher on the root. The watcher's open and close callbacks shrink and then
 * restore the image passed to setImg. The image's measured size is captured on open and reused on
 * close, so setImg must be called before the keyboard appears, or both callbacks return without
 * doing anything.
 */
package com.jalvora.h304.ui.activities;

import android.content.Context;
import android.content.Intent;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.jalvora.h304.R;
import com.jalvora.h304.ui.core.base.BaseActivity;
import com.jalvora.h304.ui.view.BottomProgressRect;
import com.jalvora.h304.ui.view.TwoBottomProgressRect;
import com.jalvora.h304.utils.SoftKeyboardStateWatcher;

public class HSHDeviceGuideBaseActivity extends BaseActivity {
    protected BottomProgressRect bottomProgressRect;
    protected TwoBottomProgressRect twoBottomProgressRect;
    protected ImageView img;
    /**
     * Measured image size, captured in onActivitySoftKeyboardOpened and restored in
     * onActivitySoftKeyboardClosed; both stay 0 until the first open.
     */
    protected int imgOriginalHeight;
    protected int imgOriginalWidth;
    protected int oldTopMargin;
    LinearLayout root;

    @Override
    public void setContentView(int layoutResID) {
        // The requested layout ID is not set directly: the base layout goes in first so the
        // progress bars, container and root can be looked up before the caller's views are added.
        super.setContentView(R.layout.activity_hdevice_guide_base);
        bottomProgressRect = (BottomProgressRect) findViewById(R.id.bottom_progress);
        twoBottomProgressRect = (TwoBottomProgressRect) findViewById(R.id.two_bottom_progress);
        FrameLayout showContainer = (FrameLayout) findViewById(R.id.container);
        initBaseActivity();
        root = (LinearLayout) findViewById(R.id.root);
        setRightBtn(R.mipmap.h100_common_close, 0);
        setLeftBtn(R.mipmap.pic_back, 0);
        // Inflating with the container as parent gives the child correct layout params, and
        // attachToRoot false means it must be added explicitly on the next line.
        View childView = LayoutInflater.from(this).inflate(layoutResID, showContainer, false);
        showContainer.addView(childView);

        new SoftKeyboardStateWatcher(root, this).addSoftKeyboardStateListener(new SoftKeyboardStateWatcher.SoftKeyboardStateListener() {
            @Override
            public void onSoftKeyboardOpened(int heightpx) {
                HSHDeviceGuideBaseActivity.this.onActivitySoftKeyboardOpened(heightpx);
            }

            @Override
            public void onSoftKeyboardClosed() {
                HSHDeviceGuideBaseActivity.this.onActivitySoftKeyboardClosed();
            }
        });

        // With ADJUST_RESIZE the window is resized rather than panned when the keyboard shows.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
    }

    @Override
    public void onTopBarClickLeft() {
        finish();
    }

    @Override
    public void onTopBarClickRightSecond() {

    }

    @Override
    public void onTopBarClickCenter() {

    }

    @Override
    public void onTopBarClickRight() {
        Intent intent = new Intent(this, WebViewActivity.class);
        // Clearing the task makes WebViewActivity the only activity left, so Back does not return
        // to the guide screens.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        startActivity(intent);
    }

    /**
     * A steps value of 0 hides the bar; any other value shows it and is passed to setStatus
     * unchanged.
     */
    protected void setBottomProgress(int steps) {
        if (steps == 0) {
            bottomProgressRect.setVisibility(View.GONE);
        } else {
            bottomProgressRect.setVisibility(View.VISIBLE);
            bottomProgressRect.setStatus(steps);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // While a view has focus, the touch only hides the keyboard and returns that call's
        // result; the event does not reach super.
        if (getCurrentFocus() != null) {
            InputMethodManager manager = ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE));
            return manager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(),
                    0);
        }
        return super.onTouchEvent(event);
    }

    public void onActivitySoftKeyboardOpened(int keyboardHeightInPx) {
        if (img == null) {
            return;
        }
        imgOriginalHeight = img.getMeasuredHeight();
        imgOriginalWidth = img.getMeasuredWidth();
        DisplayMetrics dm = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(dm);
        int screenHeight = dm.heightPixels;
        // shrink the image by the share of the screen left above the keyboard
        float rate = (float) (screenHeight - keyboardHeightInPx) / screenHeight;
        // Example: screen 1920 px, keyboard 720 px gives a rate of 1200/1920 = 0.625, so a 400x400
        // image becomes 250x250 and is centred.
        LinearLayout.LayoutParams topParams = new LinearLayout.LayoutParams((int) (imgOriginalWidth * rate),(int) (imgOriginalHeight * rate));
        topParams.gravity = Gravity.CENTER;
        img.setLayoutParams(topParams);
        root.requestLayout();
    }
    public void onActivitySoftKeyboardClosed() {
        if (img == null) {
            return;
        }
        // Restores the size captured at the last open, again centred.
        LinearLayout.LayoutParams topParams = new LinearLayout.LayoutParams(imgOriginalWidth,imgOriginalHeight);
        topParams.gravity = Gravity.CENTER;
        img.setLayoutParams(topParams);
        root.requestLayout();
    }

    /**
     * Starts from 25 dp converted to pixels and replaces it with the platform's status_bar_height
     * dimension found by reflection; any exception along the way keeps the 25 dp value.
     */
    private static int getStatusBarHeight(Context context) {
        int statusHeight = dip2px(context, 25);
        try {
            Class<?> clazz = Class.forName("com.android.internal.R$dimen");
            Object object = clazz.newInstance();
            int height = Integer.parseInt(clazz.getField("status_bar_height")
                    .get(object).toString());
            statusHeight = context.getResources().getDimensionPixelSize(height);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return statusHeight;
    }

    /**
     * Adding 0.5 before truncating rounds to the nearest pixel for positive values: 25 dp at
     * density 2.75 gives 68.75 + 0.5 = 69.25, so 69.
     */
    public static int dip2px(Context context, float dipValue) {
        float scale = context.getResources().getDisplayMetrics().density;
        return (int) (dipValue * scale + 0.5f);
    }

    public void setImg(ImageView img) {
        this.img = img;
    }

    /**
     * Drops the first character, then swaps the next two 10-character blocks. For example,
     * "X0123456789ABCDEFGHIJ" returns "ABCDEFGHIJ0123456789". Input shorter than 21 characters
     * throws StringIndexOutOfBoundsException.
     */
    public String getUidV(String uid) {
        uid = uid.substring(1);
        String uidV = uid.substring(0, 10);
        String uidS = uid.substring(10, 20);
        return uidS + uidV;
    }
}
