/*
 * A variant of the slider: a horizontal LinearLayout with a square thumb ImageView over a coloured
 * bar, whose progress is the thumb's x offset scaled onto 0 to mMaxProgress. The constructor reads
 * the same Slider attributes, adds the thumb and posts a 100 ms delayed measurement that records a
 * track 30 px wider than the view and a thumb as wide as the view is high. setProgress converts
 * progress to x against that track, deferring with the same delay until measured, while
 * setThumbPosition swaps the thumb image against the real view width. Every move event drags the
 * thumb with no touch slop, and onMeasure only logs the requested size.
 */
package com.lorbevia.fansync.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lorbevia.fansync.R;
import com.lorbevia.fansync.utility.BitmapUtil;

public class Slider2 extends LinearLayout {

    private final static String LOG_TAG = "Slider2";

    private int mProgressColor;

    private ImageView mThumbImageView;
    private Drawable mThumb;
    /**
     * Shown once the thumb reaches getWidth() - mThumbWidth; when null the normal image stays at
     * the far end.
     */
    private Drawable mClosedThumb;
    /**
     * Set when the thumb reaches the closed end; moving into the middle clears it and restores the
     * normal image.
     */
    private boolean mClosed = false;
    private int mTrackWidth;
    /**
     * Side of the square thumb, equal to the view height; while it is 0, setThumbPosition ignores
     * every move.
     */
    private int mThumbWidth;

    private int mDisabledColor;
    private boolean mEnabled = true;
    private OnSliderChangeListener mOnSliderChangeListener;
    private int mMaxProgress;
    /**
     * Set once the delayed measurement has run, even if the height was 0.
     */
    private boolean mInitialized;

    public Slider2(Context context, AttributeSet attrs) {
        super(context, attrs);

        // style the widget according to the Slider element in attrs.xml
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.Slider, 0, 0);
        // Reads the Slider styleable, so both widgets accept the same attributes; the array is
        // recycled in finally even if a lookup throws, and maxProgress defaults to 100.
        try {
            mProgressColor = a.getColor(R.styleable.Slider_progressColor, 0);
            mThumb = a.getDrawable(R.styleable.Slider_thumb);
            mClosedThumb = a.getDrawable(R.styleable.Slider_closedThumb);
            mMaxProgress = a.getInteger(R.styleable.Slider_maxProgress, 100);
        } finally {
            a.recycle();
        }

        setOrientation(HORIZONTAL);

        mThumbImageView = new ImageView(context);
        mThumbImageView.setX(0);
        addView(mThumbImageView);

        // Shown unscaled until the delayed step can size it to the view height.
        mThumbImageView.setImageDrawable(mThumb);

        getResources().getDisplayMetrics();
        // wait 100 ms for the layout to be rendered before measuring it
        postDelayed(new Runnable() {
            @Override
            public void run() {

                mThumbImageView.setImageDrawable(mThumb);

                // mTrackWidth is 30 px more than the view width. Touch, getProgress and
                // setProgress use this longer range, while setThumbPosition uses getWidth().
                mTrackWidth = getWidth() + 30;
                mThumbWidth = getHeight();
                Log.i(LOG_TAG, "track width: " + mTrackWidth);
                // With a height of 0 the resize is skipped and the unscaled drawable set above
                // stays.
                if (mThumbWidth > 0) {
                    Log.i(LOG_TAG, "resising thumb image to: " + mThumbWidth);
                    Bitmap bthumb = resize(mThumb, mThumbWidth, mThumbWidth);
                    mThumbImageView.setImageBitmap(bthumb);
                }
                mInitialized = true;

            }
        }, 100);
        // The listener is on the slider itself rather than only the thumb.
        setOnTouchListener(onTouch);
        invalidate();
    }

    public void setOnSliderChangeListener(OnSliderChangeListener listener) {
        mOnSliderChangeListener = listener;
    }

    private Bitmap resize(Drawable image, int width, int height) {
        return BitmapUtil.resize(image, width, height);
    }

    /**
     * Width 300 and height 50 give a range of 280, so a thumb at x 140 reads 50 and one at 250,
     * where the closed image appears, reads 89. Before measurement the range is 0, the product is
     * NaN and the cast turns it into 0.
     */
    public int getProgress() {
        int range = mTrackWidth - mThumbWidth;
        float ratio = (float)mMaxProgress / (float)range;
        return (int)((int)mThumbImageView.getX() * ratio);
    }

    /**
     * Moves to 0 first; the grey filter and setEnabled(false) follow at the next onDraw.
     */
    public void disable() {
        setProgressMin();
        mEnabled = false;
    }

    /**
     * Takes effect at the next draw, which clears the filter and calls setEnabled(true).
     */
    public void enable() {
        mEnabled = true;
    }

    public void setProgressMax() {
        setProgress(mMaxProgress);
    }

    public void setProgressMin() {
        setProgress(0);
    }

    /**
     * With width 300 and height 50, ratio is about 0.357, so progress 100 places the thumb at 280,
     * and progress 50 at 140.
     */
    public void setProgress(final int progress) {

        // Before measurement both widths are 0, so the conversion waits inside a post of the same
        // 100 ms; if the thumb size is still 0 when it runs, setThumbPosition drops the move.
        if (!mInitialized) {
            mThumbImageView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    int range = mTrackWidth - mThumbWidth;
                    float ratio = (float)mMaxProgress / (float)range;
                    float pos = progress / ratio;
                    setThumbPosition((int)pos);
                }

            }, 100);
        } else {
            int range = mTrackWidth - mThumbWidth;
            float ratio = (float)mMaxProgress / (float)range;
            // The cast truncates: with the ratio above, progress 33 gives 92.4 and the thumb lands
            // at 92.
            int pos = (int)(progress / ratio);
            setThumbPosition(pos);
        }
    }

    /**
     * Places the thumb as given, without clamping, and switches images at thresholds taken from
     * getWidth(), not mTrackWidth: at or beyond getWidth() - mThumbWidth it shows the closed
     * image, at 0 or below it restores the normal one if it was closed, and in between it restores
     * it only when leaving the closed state.
     */
    private void setThumbPosition(int pos) {
        if (mThumbWidth == 0) {
            // needs to be initialized
            return;
        }

        int max = getWidth() - mThumbWidth;

        mThumbImageView.setX(pos);
        if (pos <= 0) {
            if (mClosed && mClosedThumb != null) {
                Bitmap bthumb = resize(mThumb, mThumbWidth, mThumbWidth);
                mThumbImageView.setImageBitmap(bthumb);
            }
        } else if (pos >= max) {
            mClosed = true;
            if (mClosedThumb != null) {
                Bitmap bthumb = resize(mClosedThumb, mThumbWidth, mThumbWidth);
                mThumbImageView.setImageBitmap(bthumb);
            }
        } else if (mClosed) {
            mClosed = false;
            Bitmap bthumb = resize(mThumb, mThumbWidth, mThumbWidth);
            mThumbImageView.setImageBitmap(bthumb);
        }
        // Keeps the image view at least as tall as the thumb bitmap.
        mThumbImageView.setMinimumHeight(mThumbWidth);
        invalidate();
    }

    @Override
    protected void onMeasure (int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // retrieve the values from the measure specs
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);

        int widthSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightSize = MeasureSpec.getSize(heightMeasureSpec);

        // only logged, the measured size is left to the superclass
        int maxSize = 100;

        int desiredWidth = maxSize;
        int desiredHeight = maxSize;

        // evaluate the width
        if (MeasureSpec.EXACTLY == widthMode) {
            Log.i(LOG_TAG, "width must fix exactly");
        } else if (MeasureSpec.AT_MOST == widthMode) {
            // With an AT_MOST size of 80 the logged width is 80; with 400 it stays at 100.
            desiredWidth = Math.min(desiredWidth, widthSize);
            Log.i(LOG_TAG,"width must fix at most:"+desiredWidth);
        } else {
            Log.i(LOG_TAG, "width can fit whatever");
        }

        if (MeasureSpec.EXACTLY == heightMode) {
            Log.i(LOG_TAG, "height must fix exactly");
        } else if (MeasureSpec.AT_MOST == heightMode) {
            desiredHeight = Math.min(desiredHeight, heightSize);
            Log.i(LOG_TAG,"height must fix at most:"+desiredHeight);
        } else {
            Log.i(LOG_TAG, "height can fit whatever");
        }

    }

    @Override
    protected void onDraw (Canvas canvas)
    {
        super.onDraw(canvas);

        int progress_height = getHeight() - getPaddingBottom();

        // The bar runs from the top-left corner to 25 px past the thumb's x and down to the bottom
        // padding.
        Rect progress_bar_rect = new Rect(0 ,0, (int)mThumbImageView.getX() + 25, progress_height);

        Paint paint = new Paint();
        paint.setColor(mProgressColor);

        // The bar paint borrows the thumb's grey MULTIPLY filter so both dim together, and
        // setEnabled is reapplied from mEnabled on every draw.
        if (!mEnabled) {
            mThumbImageView.setColorFilter(Color.LTGRAY, PorterDuff.Mode.MULTIPLY);
            paint.setColorFilter(mThumbImageView.getColorFilter());
            setEnabled(false);
        } else {
            mThumbImageView.clearColorFilter();
            setEnabled(true);
        }

        canvas.drawRect(progress_bar_rect, paint);
    }

    private int xstart;
    private int _yDelta;

    private View.OnTouchListener onTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {

            // Raw screen x is used, so deltas between consecutive events follow the finger
            // wherever the touch began.
            final int X = (int) event.getRawX();
            int x = (int) mThumbImageView.getX();

            // Taken from the longer track: with width 300 and height 50 a drag may reach 280,
            // while setThumbPosition shows the closed image from 250.
            int max = mTrackWidth - mThumbWidth;

            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    xstart = X;
                    if (mOnSliderChangeListener != null) {
                        mOnSliderChangeListener.onStartTrackingTouch(Slider2.this);
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP: {
                    if (mOnSliderChangeListener != null) {
                        mOnSliderChangeListener.onStopTrackingTouch(Slider2.this);
                    }
                }
                break;
                case MotionEvent.ACTION_MOVE:

                    int xdelta = X -xstart;

                    // Each move event, however small, resets the start, so every event adds only
                    // its own delta; a sum past max clamps to max and one below 0 clamps to 0.
                    xstart = X;

                    if (xdelta + x <= max && xdelta + x >= 0) {
                        setThumbPosition(x+xdelta);
                    } else if (xdelta + x > max) {
                        setThumbPosition(max);
                    } else if (xdelta + x <= 0 || x < 0) {
                        setThumbPosition(0);
                    }
                    // Reported after each move with fromUser true; setProgress never reports.
                    if (mOnSliderChangeListener != null) {
                        mOnSliderChangeListener.onProgressChanged(Slider2.this, getProgress(), true);
                    }
                    break;
                default:
                    break;
            }
            invalidate();
            // Returning true claims the gesture, so its later events reach this listener.
            return true;
        }
    };

    /**
     * Unlike the other slider's listener, onStopTrackingTouch gets no flag for whether the thumb
     * moved.
     */
    public interface OnSliderChangeListener {
        void onProgressChanged(Slider2 seekBar, int progress, boolean fromUser);
        void onStartTrackingTouch(Slider2 seekBar);
        void onStopTrackingTouch(Slider2 seekBar);
    }
}
