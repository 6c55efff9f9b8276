/*
 * Draws a circular gauge: a stroked arc that starts at the top and sweeps clockwise by the current
 * value in degrees, two full circles, a translucent background image and a centered text label.
 * The constructor reads colours, stroke widths and the image from the DialView styleable
 * attributes, and init builds the paints from them. onMeasure resolves the size and calls
 * setupLayout, which computes the rectangles and fits the text size; onDraw only reads those
 * fields. setValue stores the sweep, builds the label through the optional TextFormatter or as a
 * percentage, and invalidates.
 */
package com.lorbevia.fansync.widgets;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.lorbevia.fansync.R;

public class DialView extends View
{
    private static final String LOG_TAG = "DialView";

    //region Private Variable
    //config values
    private float mDialAmount;
    /**
     * Read by onDraw to decide whether the label is drawn; changed through setTextVisibility.
     */
    private boolean mShowText = true;
    private boolean mShowTestBoundry;
    private int mDialColor;
    private float mDialStrokeWidth;
    private int mCircleColor;
    private float mCircleStrokeWidth;
    private String mText;
    private int mTextPosition;
    public final static int TEXT_POSITION_TOP = 0;
    public final static int TEXT_POSITION_CENTER = 1;
    public final static int TEXT_POSITION_BOTTOM = 2;
    private int mTextColor;
    /**
     * Holds the measured label height in pixels once setValue, setText or setupLayout has run,
     * replacing the attribute value read in the constructor.
     */
    private float mTextHeight;
    private int mTestColor;
    private float mTestStrokeWidth;
    private Bitmap mBackgroundBmp;

    //drawing values
    private float mViewRight;
    private float mViewLeft;
    private float mViewTop;
    private float mViewBottom;
    private float mViewWidth;
    private float mViewHeight;
    private float mInnerLeft;
    private float mInnerRight;
    private float mInnerTop;
    private float mInnerBottom;
    private float mStrokeLeft;
    private float mStrokeRight;
    private float mStrokeTop;
    private float mStrokeBottom;
    private RectF mOuterCircleRect;
    private RectF mInnerCircleRect;
    private RectF mStrokeRect;
    private RectF mImageRect;

    private int mPaddingTop;
    private int mPaddingLeft;
    private int mPaddingBottom;
    private int mPaddingRight;

    //paints
    private Paint mDialPaint;
    private Paint mCirclePaint;
    private Paint mTestPaint;
    private TextPaint mTextPaint;
    private Paint mImagePaint;

    private float mTextWidth;

    //value format
    private TextFormatter mTextFormatter;
    //endregion

    public DialView(Context context, AttributeSet attrs)
    {
        super(context, attrs);

        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.DialView,
                0, 0
        );

        try
        {
            //read the attributes declared for DialView in attrs.xml
            mText = a.hasValue(R.styleable.DialView_text) ? a.getString(R.styleable.DialView_text) : ""; //default is empty
            mTextPosition = a.getInteger(R.styleable.DialView_textPosition, TEXT_POSITION_CENTER); //default is center
            mTextColor = a.getColor(R.styleable.DialView_textColor, 0); //default is none
            mTextHeight = a.getDimension(R.styleable.DialView_textHeight, 10);

            mTestColor = a.getColor(R.styleable.DialView_testColor, 0); //default is none
            mTestStrokeWidth = a.getDimension(R.styleable.DialView_testStrokeWidth, 2); //default is 2
            mShowTestBoundry = a.getBoolean(R.styleable.DialView_showTestBoundary, false); //default is false

            mDialColor = a.getColor(R.styleable.DialView_dialColor, 0); //default is none
            mDialStrokeWidth = a.getDimension(R.styleable.DialView_dialStrokeWidth, 2); //default is 2

            mCircleColor = a.getColor(R.styleable.DialView_circleColor, 0); //default is none
            mCircleStrokeWidth = a.getDimension(R.styleable.DialView_circleStrokeWidth, 20); //default is 20

            // The background drawable is turned into a bitmap once here, so onDraw only has to
            // scale it into mImageRect on each frame.
            mBackgroundBmp = drawableToBitmap(a.getDrawable(R.styleable.DialView_background));


        }
        finally
        {
            a.recycle();
        }

        init();
    }

    private void init()
    {
        // Set up a default TextPaint object
        mTextPaint = new TextPaint(Paint.ANTI_ALIAS_FLAG);
        mTextPaint.setColor(mTextColor);
        mTextPaint.setTypeface(Typeface.DEFAULT_BOLD);

        // Round caps give the value arc rounded ends; the stroke is centered on the path of
        // mStrokeRect.
        mDialPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mDialPaint.setStyle(Paint.Style.STROKE);
        mDialPaint.setColor(mDialColor);
        mDialPaint.setStrokeWidth(mDialStrokeWidth);
        mDialPaint.setStrokeCap(Paint.Cap.ROUND);

        mCirclePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mCirclePaint.setStyle(Paint.Style.STROKE);
        mCirclePaint.setColor(mCircleColor);
        mCirclePaint.setStrokeWidth(mCircleStrokeWidth);

        mTestPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mTestPaint.setStyle(Paint.Style.STROKE);
        mTestPaint.setColor(mTestColor);
        mTestPaint.setStrokeWidth(mTestStrokeWidth);

        mImagePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        // An alpha of 200 out of 255 draws the background image partly see-through.
        mImagePaint.setAlpha(200);

        // The gauge shows a 30 degree sweep until a value is set, while mText keeps its attribute
        // value until then.
        mDialAmount = 30;
    }

    public void disable() {
        // Disabling clears both the arc and the label, since setValue(0) goes through hideValue.
        setValueMin();
    }
    public void setValueMax() {
        // 360 degrees is a full circle, which the default formatting shows as 100%.
        setValue(360);
    }

    public void setValueMin() {
        setValue(0);
    }

    public void hideValue()
    {
        mText = "";
        mDialAmount = 0;
        invalidate();
    }

    /**
     * value is a sweep in degrees. Zero hides the label and the arc instead of printing 0%. The
     * arc keeps the raw value, so a value above 360 still sweeps past a full turn, while the text
     * is built from the value clamped to 360. With no formatter the label is value/3.6 rounded,
     * e.g. 180 gives 50% and 500 is clamped to 360 and gives 100%.
     */
    public void setValue(float value)
    {
        if(value == 0)
            hideValue();
        else
        {
            mDialAmount = value;

            // only the displayed text is clamped to a full circle
            if(value > 360)
                value = 360;

            if(mTextFormatter != null)
                mText = mTextFormatter.getText(value);
            else
                mText = (int)Math.round(((double)value / 3.6)) + "%";

            // The label is remeasured with the current paint so onDraw can center it without
            // measuring again.
            mTextHeight = getTextHeight(mText, mTextPaint);
            mTextWidth = getTextWidth(mText, mTextPaint);

            invalidate();
        }
    }

    /**
     * Truncates the stored sweep, so 179.9 reads back as 179.
     */
    public int getValue()
    {
        return (int)mDialAmount;
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh)
    {
        int paddingLeft = this.getPaddingLeft();
        int paddingRight = this.getPaddingRight();
        int paddingTop = this.getPaddingTop();
        int paddingBottom = this.getPaddingBottom();

        super.onSizeChanged(w, h, oldw, oldh);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        // Padding is cached for setupLayout, which runs from here rather than from onSizeChanged.
        mPaddingLeft = getPaddingLeft();
        mPaddingRight = getPaddingRight();
        mPaddingTop = getPaddingTop();
        mPaddingBottom = getPaddingBottom();
        // try for a width based on our minimum
        int minw = getPaddingLeft() + getPaddingRight() + getSuggestedMinimumWidth();

        int minh = getSuggestedMinimumHeight() + getPaddingBottom() + getPaddingTop();

        int measuredWidth = resolveSize(minw, widthMeasureSpec);
        int measuredHeight = resolveSize(minh, heightMeasureSpec);

        float scale = getResources().getDisplayMetrics().density;

        // One pixel is taken off each resolved dimension; setupLayout then shrinks these same
        // fields by the right and bottom padding, and the reduced values become the measured size.
        mViewWidth = measuredWidth-1;
        mViewHeight = measuredHeight-1;

        setupLayout();
        setMeasuredDimension((int)mViewWidth, (int)mViewHeight);
    }

    /**
     * Uses the system display density rather than this view's context and truncates, e.g. 10 dp at
     * density 2.75 gives 27 px.
     */
    public static int dpToPx(int dp)
    {
        return (int)(dp * Resources.getSystem().getDisplayMetrics().density);
    }

    public static int pxToDp(int px)
    {
        return (int)(px / Resources.getSystem().getDisplayMetrics().density);
    }

    public static int pxToSp(int px)
    {
        // Divides by the scaled density, which includes the user's font scale, so the result
        // shrinks as the font scale grows.
        return (int)(px / Resources.getSystem().getDisplayMetrics().scaledDensity);
    }

    /**
     * Builds three nested rectangles from the padded bounds: the outer one on the view edges, the
     * stroke one inset by half the dial stroke width so the centered stroke runs from the outer
     * edge inward, and the inner one inset by the full width. With left padding 10 and stroke
     * width 20, the outer left is 10, the stroke path left is 20 and the inner left is 30.
     */
    private void setupLayout()
    {
        mViewWidth -= mPaddingRight;
        mViewHeight -= mPaddingBottom;

        // view borders
        mViewLeft = mPaddingLeft;
        mViewRight = mViewWidth - mPaddingRight;
        mViewTop = mPaddingTop;
        mViewBottom = mViewHeight - mPaddingBottom;

        // inner circle
        mInnerLeft = mViewLeft+mDialStrokeWidth;
        mInnerTop = mViewTop+mDialStrokeWidth;
        mInnerRight = mViewRight - mDialStrokeWidth;
        mInnerBottom = mViewBottom - mDialStrokeWidth;

        // stroke centers
        mStrokeLeft = mViewLeft+(mDialStrokeWidth/2);
        mStrokeTop = mViewTop+(mDialStrokeWidth/2);
        mStrokeRight = mViewRight - (mDialStrokeWidth/2);
        mStrokeBottom = mViewBottom - (mDialStrokeWidth/2);

        // The inner left minus the inner right is negative, so its absolute value is taken before
        // it is scaled to the target label height.
        float diameter = mInnerLeft-mInnerRight;
        double textHeight = Math.abs(diameter)*0.537106;

        Log.i(LOG_TAG, "diameter px: " + diameter + " dp: " + pxToDp((int)diameter));
        Log.i(LOG_TAG, "height px: " + textHeight + " sp: " + pxToSp((int)textHeight));

        // set text height
        mTextPaint.setTextSize(pxToSp((int)textHeight));

        float testTextWidth = mTextPaint.measureText("HIGH");
        Log.i(LOG_TAG, "measuredTextWidth px: " + testTextWidth + "dp: " + dpToPx((int)(testTextWidth)));
        Log.i(LOG_TAG, "textHeight px: " + dpToPx(getTextHeight("HIGH", mTextPaint)));

        // grow the text size until the sample text reaches the target height
        int th = getTextHeight("HIGH", mTextPaint);
        // The mTextHeight field is set from the final paint size further down.
        double textSize = textHeight;
        // Starting from the target height as a size, the size grows by one per pass and the sample
        // text HIGH is remeasured until its bounds height reaches the target; each size is divided
        // by the scaled density before it is handed to the paint.
        while(th < textHeight)
        {
            textSize += 1;
            mTextPaint.setTextSize(pxToSp((int)textSize));
            th = getTextHeight("HIGH", mTextPaint);
            Log.i(LOG_TAG, "th: " + th + " height: " + textSize);
        }

        // Remeasured here because the paint size has just changed and onDraw places the label from
        // these values.
        this.mTextHeight = getTextHeight(mText, mTextPaint);
        this.mTextWidth = getTextWidth(mText, mTextPaint);

        // background circles
        mOuterCircleRect = new RectF(
                mViewLeft,
                mViewTop,
                mViewRight,
                mViewBottom);

        mInnerCircleRect = new RectF(
                mInnerLeft,
                mInnerTop,
                mInnerRight,
                mInnerBottom);

        // dial stroke
        mStrokeRect = new RectF(
                mStrokeLeft,
                mStrokeTop,
                mStrokeRight,
                mStrokeBottom);

        // temp image bounds
        int imageOffset = 50;
        // The background image sits 50 pixels inside the inner circle on every side.
        mImageRect = new RectF(mInnerLeft+imageOffset,
                mInnerTop+imageOffset,
                mInnerRight-imageOffset,
                mInnerBottom-imageOffset);
    }

    /**
     * Scales the ratio of target width to measured width by ten and clamps it to the range, e.g. a
     * 100 px target for text measuring 50 px gives 20 before the clamp to textMinSp and textMaxSp.
     */
    public float calibrateTextSize(TextPaint paint, String text, float textMinSp, float textMaxSp, float targetWidth)
    {
        float textSize = targetWidth / paint.measureText(text);
        return Math.max(Math.min(textSize * 10, textMaxSp), textMinSp);
    }

    /**
     * Bounds come back relative to the baseline, so the result is the height plus whatever part
     * lies below the baseline; for text that ends on the baseline it is just the glyph height.
     */
    public int getTextHeight(String text, Paint paint)
    {
        Rect rect = new Rect();
        paint.getTextBounds(text, 0, text.length(), rect);
        return rect.bottom + rect.height();
    }

    /**
     * Returns the right edge of the text bounds measured from the drawing origin, so a left side
     * bearing is counted as well.
     */
    public int getTextWidth(String text, Paint paint)
    {
        Rect rect = new Rect();
        paint.getTextBounds(text, 0, text.length(), rect);
        return rect.left + rect.width();
    }

    /**
     * A BitmapDrawable hands back its own bitmap; any other drawable is painted once into a new
     * ARGB_8888 bitmap at its intrinsic size, so it needs a positive intrinsic width and height.
     */
    public static Bitmap drawableToBitmap (Drawable drawable)
    {
        if (drawable instanceof BitmapDrawable)
        {
            return ((BitmapDrawable) drawable).getBitmap();
        }

        Bitmap bitmap = Bitmap.createBitmap(drawable.getIntrinsicWidth(), drawable.getIntrinsicHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        drawable.setBounds(0, 0, canvas.getWidth(), canvas.getHeight());
        drawable.draw(canvas);

        return bitmap;
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        float contentHeight = mViewHeight / 2;

        // Canvas angles run clockwise from three o'clock, so 270 starts the value arc at twelve
        // o'clock and it sweeps mDialAmount degrees clockwise from there.
        canvas.drawArc(mStrokeRect, 270, mDialAmount, false, mDialPaint);

        // Draw center
        canvas.drawArc(mInnerCircleRect,
                270,
                360,
                false, mCirclePaint);

        // outer circle
        canvas.drawArc(mOuterCircleRect,
                270,
                360,
                false, mCirclePaint);

        float circleWidth = mViewWidth;
        float textWidth = mTextWidth;
        float circleTextWidth = (mInnerRight-mInnerLeft);
        // The label is placed inside the square inscribed in the inner circle, whose side is the
        // radius times root two; for an inner width of 200 the radius is 100, the side about 141
        // and the offset 29.
        double radius = Math.abs(circleTextWidth/2);
        // side of the square inscribed in the inner circle
        double sqare = (0.707106*radius)*2;
        int offset = (int)(Math.abs(circleTextWidth-sqare)/2);
        Log.i(LOG_TAG,"offest: " + offset);
        float left = mInnerLeft + offset;
        float right = left + (int)sqare;
        // The room left in the square after the text is split evenly on both sides to center the
        // label, so a 61 px label in the 141 px square gets 40 px on each side.
        float textStart = (right-left)-mTextWidth;
        float sideOffset = textStart/2;

        RectF testRect = new RectF(mInnerLeft+offset,
                mInnerTop+offset,
                mInnerLeft+offset+(int)sqare,
                mInnerTop + offset + (float)sqare);

        // The bitmap is scaled to fill mImageRect.
        canvas.drawBitmap(mBackgroundBmp, null, mImageRect, mImagePaint);

        // The baseline sits half a label height below the vertical middle of the view so the text
        // appears centered.
        if (mShowText)
            canvas.drawText(
                mText,
                mInnerLeft+offset+sideOffset,
                contentHeight + (mTextHeight / 2),
                mTextPaint);
    }

    //region Accessors
    public boolean isTextVisible()
    {
        return mShowText;
    }

    /**
     * requestLayout reruns onMeasure and with it setupLayout, which refits the text size.
     */
    public void setTextVisibility(boolean show)
    {
        mShowText = show;
        invalidate();
        requestLayout();
    }

    /**
     * Gets the displayed text.
     * @return The displayed text.
     */
    public String getText()
    {
        return mText;
    }

    /**
     * Sets the text to display.
     * @param text The text to display.
     */
    public void setText(String text)
    {
        // The new text is measured with the paint's current size; the size is refitted only at the
        // next layout.
        mText = text;
        mTextHeight = getTextHeight(mText, mTextPaint);
        mTextWidth = getTextWidth(mText, mTextPaint);
        invalidate();
    }

    /**
     * Takes effect at the next setValue call, which passes it the value clamped to 360; the text
     * already shown is kept.
     */
    public void setTextFormatter(TextFormatter formatter)
    {
        mTextFormatter = formatter;
    }

    public interface TextFormatter
    {
        String getText(float value);
    }
    //endregion
}
