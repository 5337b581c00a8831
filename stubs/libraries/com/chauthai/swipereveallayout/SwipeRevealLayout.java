// Stand-in for SwipeRevealLayout (com.chauthai.swipereveallayout), which no registry here serves:
// two children, the buttons behind (first) and the row (second); dragging the row left opens it
// to show the buttons, dragging it right closes it.
package com.chauthai.swipereveallayout;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;

public class SwipeRevealLayout extends ViewGroup {
    interface OnOpenListener {
        void onOpened(SwipeRevealLayout layout);
    }

    private final int touchSlop;
    private float downX;
    private float startOffset;
    private boolean dragging;
    private boolean opened;
    OnOpenListener openListener;

    public SwipeRevealLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
    }

    private View row() {
        return getChildAt(getChildCount() - 1);
    }

    private View behind() {
        return getChildAt(0);
    }

    public boolean isOpened() {
        return opened;
    }

    /**
     * The animation flag is ignored: the row jumps straight to its open place, where the library
     * slides it there when the flag is true.
     */
    public void open(boolean animation) {
        setOpened(true);
    }

    /**
     * Likewise closes at once, whatever the flag.
     */
    public void close(boolean animation) {
        setOpened(false);
    }

    private void setOpened(boolean open) {
        boolean changed = open != opened;
        opened = open;
        row().setTranslationX(open ? -behind().getMeasuredWidth() : 0);
        if (open && changed && openListener != null) openListener.onOpened(this);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        measureChildren(widthMeasureSpec, heightMeasureSpec);
        int height = 0;
        for (int i = 0; i < getChildCount(); i++) height = Math.max(height, getChildAt(i).getMeasuredHeight());
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int width = r - l;
        View behind = behind();
        behind.layout(width - behind.getMeasuredWidth(), 0, width, b - t);
        row().layout(0, 0, width, b - t);
        row().setTranslationX(opened ? -behind.getMeasuredWidth() : 0);
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            downX = event.getX();
            startOffset = row().getTranslationX();
            dragging = false;
        } else if (event.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(event.getX() - downX) > touchSlop) {
            dragging = true;
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        return dragging;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float width = behind().getMeasuredWidth();
        float offset = Math.max(-width, Math.min(0, startOffset + event.getX() - downX));
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                downX = event.getX();
                startOffset = row().getTranslationX();
                return true;
            case MotionEvent.ACTION_MOVE:
                row().setTranslationX(offset);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                dragging = false;
                setOpened(offset < -width / 2);
                return true;
        }
        return super.onTouchEvent(event);
    }
}
