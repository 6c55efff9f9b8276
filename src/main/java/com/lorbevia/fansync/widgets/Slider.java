/*
 * A horizontal slider that draws a coloured progress bar behind a square thumb image and maps the
 * thumb's x offset linearly onto 0 to mMaxProgress. The constructor reads the styled attributes
 * and adds the thumb. It then posts a 100 ms delayed step that measures the view, sizes the thumb
 * to the view height and sets mInitialized; setProgress calls made before that post themselves
 * with the same delay. Touches drag the thumb by raw x deltas once past the touch slop, clamp it
 * to the track and notify an OnSliderChangeListener. At the far end the thumb shows the closed
 * image, and onDraw greys thumb and bar while disabled.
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
import android.view.ViewConfiguration;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.lorbevia.fansync.R;
import com.lorbevia.fansync.utility.BitmapUtil;

public class Slider extends LinearLayout {

    private final static String LOG_TAG = "Slider";

    private int mProgressColor;

    private ImageView mThumbImageView;
    private Drawable mThumb;
    private Drawable mClosedThumb;
    /**
     * True once the thumb has reached the far end and shows the closed image; moving back into the
     * middle clears it and restores the normal image.
     */
    private boolean mClosed = false;
    /**
     * Width captured by the delayed measurement; touch clamping and getProgress use it, while
     * setThumbPosition reads getWidth() afresh.
     */
    private int mTrackWidth;
    /**
     * Side of the square thumb bitmap, taken from the view height; it is 0 until measured, and
     * while it is 0 setThumbPosition does nothing.
     */
    private int mThumbWidth;

    private int mDisabledColor;
    private boolean mEnabled = true;
    private OnSliderChangeListener mOnSliderChangeListener;
    private int mMaxProgress;
    /**
     * Set by the delayed measurement even when the height came out 0; it decides whether
     * setProgress runs now or posts itself.
     */
    private boolean mInitialized;

    public Slider(Context context, AttributeSet attrs) {
        super(context, attrs);

        // style the widget according to the Slider element in attrs.xml
        TypedArray a = context.getTheme().obtainStyledAttributes(attrs, R.styleable.Slider, 0, 0);
        // The array is recycled in finally so it is returned even if a lookup throws; a missing
        // progressColor gives 0, which is fully transparent, and a missing maxProgress gives 100.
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

        mThumbImageView.setImageDrawable(mThumb);

        getResources().getDisplayMetrics();
        // wait 100 ms for the layout to be rendered before measuring it
        postDelayed(new Runnable() {
            @Override
            public void run() {

                // When the height is 0 the resize below is skipped and this unscaled drawable
                // stays.
                mThumbImageView.setImageDrawable(mThumb);

                mTrackWidth = getWidth();
                // The thumb is square and as tall as the slider, so with width 300 and height 50
                // it travels 250 px.
                mThumbWidth = getHeight();
                Log.i(LOG_TAG, "track width: " + mTrackWidth);
                if (mThumbWidth > 0) {
                    Log.i(LOG_TAG, "resising thumb image to: " + mThumbWidth);
                    Bitmap bthumb = resize(mThumb, mThumbWidth, mThumbWidth);
                    mThumbImageView.setImageBitmap(bthumb);
                }
                mInitialized = true;

            }
        }, 100);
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
     * Width 300, height 50 and max 100 give ratio 0.4, so a thumb at x 200 reads 80; the result
     * truncates toward zero. Before measurement both widths are 0, the ratio is infinite, 0 times
     * it is NaN and the cast yields 0.
     */
    public int getProgress() {
        int range = mTrackWidth - mThumbWidth;
        float ratio = (float)mMaxProgress / (float)range;
        return (int)((int)mThumbImageView.getX() * ratio);
    }

    /**
     * Moves the thumb to 0 first; the next onDraw applies the grey filter and calls
     * setEnabled(false).
     */
    public void disable() {
        setProgressMin();
        mEnabled = false;
    }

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
     * Inverse of getProgress: with ratio 0.4, progress 50 places the thumb at 125. Before
     * measurement the move is posted with the measurement's 100 ms wait, so it runs after it. If
     * the thumb size is still 0 then, setThumbPosition drops it.
     */
    public void setProgress(final int progress) {

        if (!mInitialized) {
            mThumbImageView.postDelayed(new Runnable() {
                @Override
                public void run() {
                    int range = getWidth() - mThumbWidth;
                    float ratio = (float)mMaxProgress / (float)range;
                    float pos = progress / ratio;
                    setThumbPosition((int)pos);
                }

            }, 100);
        } else {
            int range = getWidth() - mThumbWidth;
            float ratio = (float)mMaxProgress / (float)range;
            int pos = (int)(progress / ratio);
            setThumbPosition(pos);
        }
    }

    /**
     * Re-applies the current progress so the new image is shown if the thumb already sits at the
     * far end.
     */
    public void setClosedThumb(Drawable closedThumb) {
        mClosedThumb = closedThumb;
        setProgress(getProgress());
    }

    public void setClosedThumb(int closedThumbRes) {
        mClosedThumb = getResources().getDrawable(closedThumbRes);
        setProgress(getProgress());
    }

    /**
     * Places the thumb without clamping and swaps images at the ends: at or past getWidth() -
     * mThumbWidth it shows the closed image, at 0 or below it restores the normal one if closed,
     * and in between it restores it only when leaving the closed state, so plain drags in the
     * middle build no bitmaps.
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
        mThumbImageView.setMinimumHeight(mThumbWidth);
        invalidate();
    }

    @Override
    protected void onDraw (Canvas canvas)
    {
        super.onDraw(canvas);

        int progress_height = getHeight() - getPaddingBottom();

        // The bar runs from the left edge to 25 px past the thumb's x, from y 1 down to the bottom
        // padding, so it grows as the thumb moves right.
        Rect progress_bar_rect = new Rect(0 ,1, (int)mThumbImageView.getX() + 25, progress_height);

        Paint paint = new Paint();
        paint.setColor(mProgressColor);

        // The bar paint borrows the thumb's grey MULTIPLY filter so both dim together, and
        // setEnabled is reapplied from mEnabled on each draw.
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
    private boolean isMove;

    private View.OnTouchListener onTouch = new View.OnTouchListener() {
        @Override
        public boolean onTouch(View view, MotionEvent event) {

            // Raw screen x is used, so deltas between successive events follow the finger wherever
            // the touch began.
            final int X = (int) event.getRawX();
            int x = (int) mThumbImageView.getX();

            int max = mTrackWidth - mThumbWidth;

            switch (event.getAction() & MotionEvent.ACTION_MASK) {
                case MotionEvent.ACTION_DOWN:
                    xstart = X;
                    // isMove records whether the drag passed the touch slop and is reported to
                    // onStopTrackingTouch as hasMoved.
                    isMove = false;
                    if (mOnSliderChangeListener != null) {
                        mOnSliderChangeListener.onStartTrackingTouch(Slider.this);
                    }
                    break;
                case MotionEvent.ACTION_CANCEL:
                case MotionEvent.ACTION_UP: {
                    if (mOnSliderChangeListener != null) {
                       mOnSliderChangeListener.onStopTrackingTouch(Slider.this, isMove);
                    }
                }
                break;
                case MotionEvent.ACTION_MOVE:

                    int xdelta = X -xstart;

                    final int touchSlop = ViewConfiguration.get(getContext()).getScaledTouchSlop();
                    // ignore small movements until the drag has started
                    if (!isMove && Math.abs(xdelta) <= touchSlop) {
                        break;
                    }
                    // Once past the slop the start resets on every move, so each event adds only
                    // its own delta: with the thumb at 100 and max 250, a delta of 180 clamps to
                    // 250 and a delta of -130 clamps to 0.
                    xstart = X;
                    isMove = true;
                    if (xdelta + x <= max && xdelta + x >= 0) {
                        setThumbPosition(x+xdelta);
                    } else if (xdelta + x > max) {
                        setThumbPosition(max);
                    } else if (xdelta + x <= 0 || x < 0) {
                        setThumbPosition(0);
                    }
                    // Reported after each applied move with fromUser true; setProgress never
                    // reports.
                    if (mOnSliderChangeListener != null) {
                        mOnSliderChangeListener.onProgressChanged(Slider.this, getProgress(), true);
                    }
                    break;
                default:
                    break;
            }
            invalidate();
            // Returning true claims the gesture, so its later move and up events reach this
            // listener.
            return true;
        }
    };

    public interface OnSliderChangeListener {
        void onProgressChanged(Slider seekBar, int progress, boolean fromUser);
        void onStartTrackingTouch(Slider seekBar);
        void onStopTrackingTouch(Slider seekBar, boolean hasMoved);
    }
}
