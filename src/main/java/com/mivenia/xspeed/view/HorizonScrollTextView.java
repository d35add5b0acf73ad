/*
 * Draws its text by hand at a horizontal offset x, which a self-posted Runnable moves one pixel
 * left per step. Until init runs, onDraw falls back to normal TextView drawing. startScroll posts
 * the view itself; run then reschedules itself every speed milliseconds. Once the text has gone,
 * run puts x back at the run length and notifies the listener. textWidth, viewWidth and x are
 * shared by init, run and onDraw, which all run on the UI thread.
 */
package com.mivenia.xspeed.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import androidx.appcompat.widget.AppCompatTextView;

/**
 * A one-line marquee: the text enters from the right edge of the screen, runs to the left until it
 * has left the view, and starts again from the right.
 */
public class HorizonScrollTextView extends AppCompatTextView implements Runnable {
    private float textWidth;
    private float viewWidth;
    private float x;
    private boolean initialized;
    private boolean scrolling;
    /**
     * With the default of 10 ms per one-pixel step, the text moves about 100 pixels per second.
     */
    private int speed = 10;
    private onTextScrollListener listener;

    public HorizonScrollTextView(Context context) {
        super(context);
    }

    public HorizonScrollTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HorizonScrollTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Measures the current text and takes the screen width as the run length, then puts the text
     * back at the start. Call it again after the text changes.
     */
    public void init(WindowManager windowManager) {
        textWidth = getPaint().measureText(getText().toString());
        DisplayMetrics metrics = new DisplayMetrics();
        windowManager.getDefaultDisplay().getMetrics(metrics);
        viewWidth = metrics.widthPixels;
        // x starts at the screen width, so the text begins just past the right edge when the view
        // spans the screen.
        x = viewWidth;
        initialized = true;
        invalidate();
    }

    /**
     * speed is the pause in milliseconds between one-pixel steps, so a smaller value scrolls
     * faster. The listener may be null.
     */
    public void setTextScrollListener(int speed, onTextScrollListener listener) {
        // Clamped to at least 1 ms, so postDelayed never gets zero or a negative delay.
        this.speed = Math.max(1, speed);
        this.listener = listener;
    }

    /**
     * Starts the steps; calling it while already scrolling changes nothing.
     */
    public void startScroll() {
        if (scrolling)
            return;
        scrolling = true;
        post(this);
    }

    @Override
    public void run() {
        x -= 1;
        // The wrap happens once the text's right end (x + textWidth) has passed 0. Example: with
        // textWidth 300 and viewWidth 1080, x reaches -301 after 1381 steps (about 13.8 s at 10
        // ms). onFinish then fires, x returns to 1080, and onReset(1080) follows.
        if (x < -textWidth) {
            if (listener != null)
                listener.onFinish();
            x = viewWidth;
            if (listener != null)
                listener.onReset(x);
        }
        invalidate();
        postDelayed(this, speed);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (!initialized) {
            super.onDraw(canvas);
            return;
        }
        Paint paint = getPaint();
        // The color is read on every draw so the current state's text color is used.
        paint.setColor(getCurrentTextColor());
        Paint.FontMetrics fm = paint.getFontMetrics();
        // ascent is negative, so (height - ascent - descent) / 2 puts the middle of the glyph box
        // at the view's vertical middle.
        float baseline = (getHeight() - fm.ascent - fm.descent) / 2;
        canvas.drawText(getText().toString(), x, baseline, paint);
    }

    public interface onTextScrollListener {
        void onFinish();

        void onReset(float x);
    }
}
