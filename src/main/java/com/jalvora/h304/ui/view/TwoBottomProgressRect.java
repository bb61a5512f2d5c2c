/*
 * Inflates a two-cell step indicator and colors the first statusCount cells with the solid
 * progress color and the remaining cells with the plain one.
 */
package com.jalvora.h304.ui.view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.LinearLayout;

import com.jalvora.h304.R;

public class TwoBottomProgressRect extends LinearLayout{
    private int[] viewId = {R.id.view1, R.id.view2};
    private final int COUNT = viewId.length;
    private View[] views = new View[COUNT];

    public TwoBottomProgressRect(Context context) {
        super(context);
        init();
    }

    public TwoBottomProgressRect(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public TwoBottomProgressRect(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    private void init() {
        // Called from every constructor, so both views are looked up whichever constructor builds
        // the view.
        inflate(getContext(), R.layout.layout_two_bottom_progress_rect, this);
        for (int i = 0; i < COUNT; i++) {
            views[i] = findViewById(viewId[i]);
        }
    }

    /**
     * statusCount 0 leaves both cells plain, 1 fills the first and 2 fills both; values outside 0
     * to 2 index outside the array.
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
