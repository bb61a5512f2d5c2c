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
     * only on the Timer thread, which posts each text as it is.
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
        stopLoading();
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
                final String text = dot;
                // The Timer runs on a background thread, so text updates are posted to the main
                // looper.
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        setText(text);
                    }
                });
            }
        };
        Timer timer = new Timer();
        // The Timer is kept in the view tag so stopLoading and onDetachedFromWindow can cancel it;
        // a second startLoading cancels the first Timer before replacing the tag.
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
