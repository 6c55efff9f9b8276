/*
 * Lays out two ButtonToggle children side by side and keeps one of them on and the other off,
 * recording which side in mToggledRight. Clicking either child runs toggle(true), which hides the
 * soft keyboard and moves the selection to the other side, while toggleLeft and toggleRight choose
 * a side from code. Each selection change is reported to one optional listener.
 */
package com.lorbevia.fansync.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import com.lorbevia.fansync.R;

public class DualButtonToggle extends LinearLayout
{
    //region Private Members
    private ButtonToggle mLeftButtonToggle;
    private ButtonToggle mRightButtonToggle;
    private boolean mToggledRight;
    private OnDualImageButtonToggledListener mButtonToggledListener;
    /**
     * Both click listeners do the same thing, so a click on either button, including the one
     * already on, switches to the other side.
     */
    private View.OnClickListener mLeftOnClickListener =  (new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                DualButtonToggle.this.toggle(true);
            }
        });

    private View.OnClickListener mRightOnClickListener =  (new View.OnClickListener()
    {
        @Override
        public void onClick(View view)
        {
            DualButtonToggle.this.toggle(true);
        }
    });
    //endregion

    //region Constructor
    public DualButtonToggle(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mToggledRight = false;

        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.DualButtonToggle,
                0,
                0
        );

        String leftText;
        String rightText;
        try
        {
            leftText = a.getString(R.styleable.DualButtonToggle_leftText);
            rightText = a.getString(R.styleable.DualButtonToggle_rightText);
        }
        finally
        {
            a.recycle();
        }

        setOrientation(HORIZONTAL);

        // create buttons
        mLeftButtonToggle = new ButtonToggle(context,attrs);
        // Both children are built from this view's attrs, so they take the on and off backgrounds
        // declared on the pair.
        mRightButtonToggle = new ButtonToggle(context,attrs);
        mLeftButtonToggle.setText(leftText);
        mRightButtonToggle.setText(rightText);
        // Replacing the children's own click listeners keeps a click from flipping just one
        // button.
        mLeftButtonToggle.setOnClickListener(mLeftOnClickListener);
        mRightButtonToggle.setOnClickListener(mRightOnClickListener);
        this.addView(mLeftButtonToggle);
        this.addView(mRightButtonToggle);
        // Starts with the right side on; no listener can be set yet, so nobody is notified.
        toggleRight(false);
    }
    //endregion

    //region Public Methods
    public void setOnImageButtonToggledListener(OnDualImageButtonToggledListener listener)
    {
        this.mButtonToggledListener = listener;
    }

    public void disable()
    {
        mRightButtonToggle.disable();
        mLeftButtonToggle.disable();
        // ButtonToggle.disable has already cleared each child's listener; these calls leave both
        // children without click handling.
        mLeftButtonToggle.setOnClickListener(null);
        mRightButtonToggle.setOnClickListener(null);
    }

    public void enable()
    {
        mRightButtonToggle.enable();
        mLeftButtonToggle.enable();
        // Must come after the children's enable, which reinstalls each button as its own listener;
        // setting the pair listeners afterwards routes clicks back through the pair.
        mLeftButtonToggle.setOnClickListener(mLeftOnClickListener);
        mRightButtonToggle.setOnClickListener(mRightOnClickListener);
    }

    public void toggleLeft()
    {
        toggleLeft(false);
    }

    public void toggleLeft(boolean notify)
    {
        // The flag is set before the children change; toggleOff and toggleOn do nothing on a child
        // already in that state, but the pair listener below is called every time.
        mToggledRight = false;
        mRightButtonToggle.toggleOff();
        mLeftButtonToggle.toggleOn();

        // Both directions pass the left button, and toggleState is mToggledRight, so false here
        // means the left side is selected.
        if(mButtonToggledListener != null)
            mButtonToggledListener.onButtonToggled(mLeftButtonToggle, mToggledRight, notify);
    }

    public void toggleRight()
    {
        toggleRight(false);
    }

    public void toggleRight(boolean notify)
    {
        mToggledRight = true;
        mRightButtonToggle.toggleOn();
        mLeftButtonToggle.toggleOff();

        if(mButtonToggledListener != null)
            mButtonToggledListener.onButtonToggled(mLeftButtonToggle, mToggledRight, notify);
    }

    public boolean isRightToggled()
    {
        return mToggledRight;
    }

    public void toggle(boolean notify)
    {
        // The soft keyboard is hidden before every switch, whether it came from a click or from
        // code.
        clearKeyboard();
        if(mToggledRight)
            toggleLeft(notify);
        else
            toggleRight(notify);
    }
    //endregion

    //region Private Methods
    private void clearKeyboard()
    {
        InputMethodManager imm =
                (InputMethodManager)this.getContext().getSystemService(
                        Context.INPUT_METHOD_SERVICE);

        imm.hideSoftInputFromWindow(
                this.getWindowToken(),
                0);
    }
    //endregion

    //region Interface Declarations
    public interface OnDualImageButtonToggledListener
    {
        public void onButtonToggled(
                ButtonToggle buttonToggle,
                boolean toggleState,
                boolean fromUser);
    }
    //endregion
}
