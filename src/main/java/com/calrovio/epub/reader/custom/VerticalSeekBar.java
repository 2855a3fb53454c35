/*
 * SeekBar drawn and measured with its axes swapped so it runs vertically, with its own touch
 * handling that maps the finger's Y position to progress. Measurement, size changes and drawing
 * all swap width and height, and the rotation field decides whether the canvas turns +90 or -90
 * degrees. Touches and setProgressAndThumb notify the single listener stored by
 * setOnSeekBarChangeListener, so it must be set before either is used.
 */
package com.calrovio.epub.reader.custom;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.SeekBar;

/**
 * 세로방향으로 설정된 progressbar
 */
public class VerticalSeekBar extends SeekBar {

    private OnSeekBarChangeListener progressListener; 

    /**
     * Any rotation value other than rotationNormal (0) or rotationReversed (1) draws without
     * rotating the canvas.
     */
    public final int rotationNormal = 0;
    public final int rotationReversed = 1;
    public int rotation = rotationNormal; 

    public VerticalSeekBar(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
    }
    public VerticalSeekBar(Context context, AttributeSet attrs)
    {
        super(context, attrs);
    }
    public VerticalSeekBar(Context context)
    {
        super(context);
    }

    public synchronized int getMaximum() 
    {
        return getMax();
    }

    @Override
    protected void onDraw(Canvas c)
    {
        if(rotation == rotationNormal)
        {
            // After the +90 turn, the translation by the view's width brings the rotated content
            // back into the visible area.
            c.rotate(90);
            c.translate(0, -getWidth());
        }
        else if(rotation == rotationReversed)
        {
            c.rotate(-90);
            c.translate(-getHeight(), 0);
        }
        super.onDraw(c);
    }

    @Override
    protected synchronized void onMeasure(int widthMeasureSpec,int heightMeasureSpec)
    {
        // swapped measurements
        super.onMeasure(heightMeasureSpec, widthMeasureSpec);
        // Super measures with the specs swapped, and the result is swapped back, so a bar that
        // super measures 300 wide by 40 tall reports 40 by 300.
        setMeasuredDimension(getMeasuredHeight(), getMeasuredWidth());
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        // Swapped sizes make the superclass lay out its track along the view's height.
        super.onSizeChanged(h, w, oldh, oldw);
    }

    /**
     * The last value reported to the listener, shared by touch moves and setProgressAndThumb so
     * that repeated values are not reported again.
     */
    private int lastProgress = 0;

    @Override
    public boolean onTouchEvent(MotionEvent event)
    {
        if (!isEnabled())
            return false;

        switch (event.getAction()) 
        {
        // ACTION_DOWN does not reach super; it only starts tracking and marks the bar pressed.
        case MotionEvent.ACTION_DOWN:
        {
            progressListener.onStartTrackingTouch(this);

            setPressed(true);
            setSelected(true);
        } break;
        case MotionEvent.ACTION_MOVE:
        {
            // Super handles the move first, and the progress it sets is then replaced by the value
            // computed from Y.
            super.onTouchEvent(event);

            // Update progress number
            int progress = getMax() - (int)(getMax() * event.getY() / getHeight()); 

            // Ensure progress stays within boundaries
            if( progress < 0 )   progress = 0;
            if( progress > this.getMax() )  progress = this.getMax();
            
            // Y maps to progress running from max at the top to 0 at the bottom, then
            // rotationNormal flips it: with max 100, height 400 and Y 100, the result is 75,
            // flipped to 25.
            if(rotation == rotationNormal)
                progress = getMax() - progress;

            // The listener below hears only about values that differ from lastProgress, always
            // with fromUser true.
            setProgress(progress); 

            // Notify listener when progress changes
            if(progress != lastProgress)
            {
                lastProgress = progress;
                progressListener.onProgressChanged(this, progress, true);
            }

            // Draw progress thumb
            onSizeChanged(getWidth(), getHeight(), 0, 0);  

            setPressed(true);
            setSelected(true);
        } break;
        case MotionEvent.ACTION_UP:  
        {
            progressListener.onStopTrackingTouch(this);

            setPressed(false);
            setSelected(false); 
        } break;
        // Unlike ACTION_UP, a cancel also passes the event to super before tracking ends.
        case MotionEvent.ACTION_CANCEL:
        {
            super.onTouchEvent(event);
            progressListener.onStopTrackingTouch(this);

            setPressed(false);
            setSelected(false);
        } break;
        }   
        return true;
    }

    public synchronized void setMaximum(int maximum) {
        setMax(maximum);
    }

    @Override
    public void setOnSeekBarChangeListener(OnSeekBarChangeListener onChangeListener) {
        progressListener = onChangeListener; 
    }

    /**
     * Sets progress from code, redraws the thumb through onSizeChanged, and notifies the listener
     * with fromUser true only when the value changed.
     */
    public synchronized void setProgressAndThumb(int progress)
    {
        setProgress(progress); 
        onSizeChanged(getWidth(), getHeight(), 0, 0);  

        if(progress != lastProgress)
        {
            lastProgress = progress;
            progressListener.onProgressChanged(this, progress, true);
        }
    }

    public void setRotationOption(int r)
    {
        rotation = r;
    }
}
