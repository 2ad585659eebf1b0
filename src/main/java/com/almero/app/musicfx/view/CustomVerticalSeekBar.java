/*
 * Turns a stock SeekBar on its side by swapping width and height when it is measured and sized,
 * and by rotating its canvas when it is drawn. The superclass still lays out, draws and places its
 * thumb along what it takes to be its width. Touches bypass the superclass: trackTouch maps the
 * finger's height to progress and calls the remembered listener in a SeekBar's start, change and
 * stop order.
 */
package com.almero.app.musicfx.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * A SeekBar drawn and dragged vertically, its maximum at the top. The SeekBar underneath lays
 * itself out with width and height swapped; a drag reports to the listener as a SeekBar's does.
 */
public class CustomVerticalSeekBar extends SeekBar {
    /**
     * Kept because trackTouch must call the listener itself and detach and reattach it around
     * setProgress.
     */
    private OnSeekBarChangeListener mListener;

    public CustomVerticalSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        // The superclass sizes its track from the width it is given, so it is handed the height,
        // the long side.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        // The superclass measured with the specs swapped, so its result is swapped back and the
        // view takes a tall box.
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        canvas.rotate(-90);
        // With the rotation, the superclass's x = 0 lands on the bottom edge and x = getHeight()
        // on the top, so its left-to-right track reads bottom-to-top.
        canvas.translate(-getHeight(), 0);
        super.onDraw(canvas);
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener listener) {
        mListener = listener;
        super.setOnSeekBarChangeListener(listener);
    }

    /** The SeekBar places its thumb across its own width, so it is placed again here. */
    @Override
    public synchronized void setProgress(int progress) {
        super.setProgress(progress);
        // Running the swapped sizing again makes the superclass recompute the thumb position for
        // the new progress.
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    @Override
    public void setThumb(Drawable thumb) {
        super.setThumb(thumb);
        onSizeChanged(getWidth(), getHeight(), 0, 0);
    }

    /**
     * Only delegates: setProgress already places the thumb again.
     */
    public synchronized void setProgressAndThumbImage(int progress) {
        setProgress(progress);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            // When disabled the touch is not consumed and no listener call is made.
            return false;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                if (mListener != null) mListener.onStartTrackingTouch(this);
                trackTouch(event);
                break;
            case MotionEvent.ACTION_MOVE:
                trackTouch(event);
                break;
            case MotionEvent.ACTION_UP:
                trackTouch(event);
                if (mListener != null) mListener.onStopTrackingTouch(this);
                break;
            case MotionEvent.ACTION_CANCEL:
                if (mListener != null) mListener.onStopTrackingTouch(this);
                break;
        }
        return true;
    }

    /** The bottom of the track is 0 and the top the maximum. */
    private void trackTouch(MotionEvent event) {
        int available = getHeight() - getPaddingLeft() - getPaddingRight();
        float fromBottom = getHeight() - getPaddingLeft() - event.getY();
        // Example: height 300 with left and right padding 20 gives available 260. A touch at y =
        // 150 is 130 above the track's bottom, so progress is max / 2. A touch at y = 0 clamps to
        // 260, the maximum.
        int progress = Math.round(getMax() * Math.max(0, Math.min(available, fromBottom)) / available);
        if (progress != getProgress()) {
            // Detached so setProgress does not report the change itself; it is reported once
            // below, with fromUser true.
            super.setOnSeekBarChangeListener(null);
            setProgress(progress);
            super.setOnSeekBarChangeListener(mListener);
            if (mListener != null) mListener.onProgressChanged(this, progress, true);
        }
    }
}
