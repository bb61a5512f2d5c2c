/*
 * Inflates a row of five cells as a step indicator, then colors the first statusCount cells with
 * the solid progress color and the rest with the plain one.
 */
package com.jalvora.h304.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.jalvora.h304.R;

public class BottomProgressRect extends LinearLayout{
    private int[] viewId = {R.id.view1, R.id.view2, R.id.view3, R.id.view4, R.id.view5};
    private final int COUNT = viewId.length;
    private View[] views = new View[COUNT];

    public BottomProgressRect(Context context) {
        super(context);
        init();
    }

    public BottomProgressRect(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public BottomProgressRect(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Runs from every constructor, so the views array is filled whichever constructor the
        // layout inflater uses.
        inflate(getContext(), R.layout.layout_bottom_progress_rect, this);
        for (int i = 0; i < COUNT; i++) {
            views[i] = findViewById(viewId[i]);
        }
    }

    /**
     * statusCount must lie between 0 and COUNT: 3 fills cells 0 to 2 solid and cells 3 and 4
     * plain, while a value outside that range indexes outside the array.
     */
    public void setStatus(int statusCount) {

        for (int i = 0; i < statusCount; i++) {
            views[i].setBackgroundColor(getResources().getColor(R.color.bottom_progress_solid));
        }
        for (int i = statusCount; i < views.length; i++) {
            views[i].setBackgroundColor(getResources().getColor(R.color.bottom_progress));
        }
    }
}
