package com.melvelor.nightmodebest.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar turned upright: it is measured and drawn with width and height swapped, and a drag
 * sets the progress from the touch height, 0 at the bottom and max at the top.
 */
public class VerticalSeekBar extends SeekBar {

    public VerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The parent sees the swapped size, so it lays the track out along this view's height.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        // The parent measured as if horizontal; swapping the result makes the view tall and
        // narrow.
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The rotation and then the shift by the height bring the horizontal drawing into the tall
        // view, with its start at the bottom.
        canvas.rotate(-90);
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) return false;
        // Example: with max 100 and height 400, a touch at y 100 gives 100 - 25 = 75; y 0 gives
        // max and y equal to the height gives 0.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_MOVE:
            case MotionEvent.ACTION_UP:
                // setProgress keeps the value within 0..max and tells the listener.
                setProgress(getMax() - (int) (getMax() * event.getY() / getHeight()));
                // Lays the thumb out again at the new progress.
                onSizeChanged(getWidth(), getHeight(), 0, 0);
                break;
        }
        // Every event is consumed while enabled, so a drag keeps reaching this view.
        return true;
    }
}
