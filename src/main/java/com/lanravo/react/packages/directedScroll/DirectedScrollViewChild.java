package com.lanravo.react.packages.directedScroll;

import android.view.View;
import android.view.ViewGroup;

import com.facebook.react.uimanager.ThemedReactContext;

/**
 * A child of a directed scroll view. It keeps the direction it scrolls in (the raw prop value) and
 * holds its React children at the frames React gave them.
 */
public class DirectedScrollViewChild extends ViewGroup {
    private String mScrollDirection;

    public DirectedScrollViewChild(ThemedReactContext context) {
        super(context);
    }

    /**
     * The raw prop string is stored as it comes; no value is checked here.
     */
    public void setScrollDirection(String scrollDirection) {
        mScrollDirection = scrollDirection;
    }

    /**
     * React measures and places each child itself; a layout pass here must keep those frames.
     */
    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Each child keeps its current left and top and takes its measured size. A layout pass
        // from Android therefore does not move what React placed.
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.layout(child.getLeft(), child.getTop(),
                    child.getLeft() + child.getMeasuredWidth(), child.getTop() + child.getMeasuredHeight());
        }
    }
}
