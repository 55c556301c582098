/*
 * Replacement for the ArcMenu library's ArcLayout, which no registry serves.
 * Written for this app: only what its screens call.
 */
package com.capricorn;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

/**
 * Lays its children, each childSize pixels square, on an arc around its centre. Degrees run
 * clockwise from the right (0 is right, 90 is down). Collapsed, the children are hidden.
 */
public class ArcLayout extends ViewGroup {

    private float mFromDegrees = 270f;
    private float mToDegrees = 360f;
    private int mChildSize = 48;
    private boolean mExpanded = false;

    public ArcLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setArc(float fromDegrees, float toDegrees) {
        mFromDegrees = fromDegrees;
        mToDegrees = toDegrees;
        requestLayout();
    }

    public void setChildSize(int size) {
        mChildSize = size;
        requestLayout();
    }

    public boolean isExpanded() {
        return mExpanded;
    }

    public void setExpanded(boolean expanded) {
        mExpanded = expanded;
        for (int i = 0; i < getChildCount(); i++)
            getChildAt(i).setVisibility(expanded ? VISIBLE : INVISIBLE);
    }

    @Override
    public void onViewAdded(View child) {
        super.onViewAdded(child);
        child.setVisibility(mExpanded ? VISIBLE : INVISIBLE);
    }

    /** Angle between two neighbouring children: the first sits at fromDegrees, the last at toDegrees. */
    private float stepDegrees() {
        return getChildCount() < 2 ? 0f : (mToDegrees - mFromDegrees) / (getChildCount() - 1);
    }

    /** Far enough from the centre for neighbours a quarter of a child apart, and clear of the control. */
    private int radius() {
        double half = Math.toRadians(Math.abs(stepDegrees()) / 2);
        double apart = Math.sin(half) == 0 ? 0 : mChildSize * 1.25 / (2 * Math.sin(half));
        return (int) Math.max(mChildSize * 1.25, apart);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int size = 2 * (radius() + mChildSize);
        int childSpec = MeasureSpec.makeMeasureSpec(mChildSize, MeasureSpec.EXACTLY);
        for (int i = 0; i < getChildCount(); i++)
            getChildAt(i).measure(childSpec, childSpec);
        setMeasuredDimension(size, size);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int centerX = (r - l) / 2;
        int centerY = (b - t) / 2;
        int radius = radius();
        float step = stepDegrees();
        for (int i = 0; i < getChildCount(); i++) {
            double angle = Math.toRadians(mFromDegrees + i * step);
            int x = centerX + (int) Math.round(radius * Math.cos(angle)) - mChildSize / 2;
            int y = centerY + (int) Math.round(radius * Math.sin(angle)) - mChildSize / 2;
            getChildAt(i).layout(x, y, x + mChildSize, y + mChildSize);
        }
    }
}
