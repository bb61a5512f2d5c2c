package com.jalvora.h304.ui.view;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.TextView;

import java.util.Timer;
import java.util.TimerTask;

public  class DotLoadingTextView extends TextView {
    /**
     * Cycles "." through "...." then empty, advancing every 500 ms; dot and dotCount are touched
     * only on the Timer thread.
     */
    private int dotCount = 1;
    private String dot = "";
    private Handler handler = new Handler(Looper.getMainLooper());

    public DotLoadingTextView(Context context) {
        super(context);
    }

    public DotLoadingTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DotLoadingTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void startLoading() {
        setVisibility(VISIBLE);
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                if (dotCount<=3){
                    dot += ".";
                    dotCount ++;
                }else {
                    dotCount = 1;
                    dot = "";
                }
                // The Timer runs on a background thread, so text updates are posted to the main
                // looper.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        setText(dot);
                    }
                });
            }
        };
        Timer timer = new Timer();
        // The Timer is kept in the view tag so stopLoading and onDetachedFromWindow can cancel it;
        // calling startLoading twice replaces the tag and leaves the first Timer running.
        setTag(timer);
        timer.schedule(task, 0, 500);
    }

    public void stopLoading(){
        if (getTag()==null){
            return;
        }
        if (getTag() instanceof Timer){
            Timer timer = (Timer) getTag();
            timer.cancel();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    setText("");
                }
            });
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Drops pending setText posts before cancelling, so no update reaches a detached view.
        handler.removeCallbacksAndMessages(null);
        if (getTag()==null){
            return;
        }
        if (getTag() instanceof Timer){
            Timer timer = (Timer) getTag();
            timer.cancel();
        }
    }
}
