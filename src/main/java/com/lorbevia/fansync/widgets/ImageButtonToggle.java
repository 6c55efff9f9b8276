/*
 * An ImageButton with the same two-state behaviour as ButtonToggle: it reads the on and off
 * backgrounds from the ButtonToggle styleable attributes, starts off, and flips on click through
 * toggle(true). toggleOn, toggleOff and setToggle set a state from code, acting only on a change
 * and reporting with notify false, while toggle always flips and reports the given flag to the one
 * optional listener.
 */
package com.lorbevia.fansync.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;

import com.lorbevia.fansync.R;

public class ImageButtonToggle extends ImageButton implements View.OnClickListener
{
    //region Private Members
    private boolean mToggled;
    private Drawable mToggledDrawable;
    private Drawable mNotToggledDrawable;
    private OnImageButtonToggledListener mButtonToggledListener;
    //endregion

    //region Constructor
    public ImageButtonToggle(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mToggled = false;

        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.ButtonToggle,
                0,
                0
        );

        try
        {
            mToggledDrawable = a.getDrawable(R.styleable.ButtonToggle_onBackground);
            mNotToggledDrawable = a.getDrawable(R.styleable.ButtonToggle_offBackground);
        }
        finally
        {
            a.recycle();
        }

        // The off background is applied at once so the button shows its starting off state before
        // any toggle.
        this.setBackground(mNotToggledDrawable);
        this.invalidate();

        this.setOnClickListener(this);
    }
    //endregion

    //region Public Methods
    public void setOnImageButtonToggledListener(OnImageButtonToggledListener listener)
    {
        this.mButtonToggledListener = listener;
    }

    public void setToggle(boolean toggled)
    {
        if(toggled)
            toggleOn();
        else
            toggleOff();
    }

    public void toggleOn()
    {
        // A button that is already on is left alone, so repeated calls redraw nothing and notify
        // nobody.
        if(!mToggled)
        {
            mToggled = true;
            this.setBackground(mToggledDrawable);
            if(mButtonToggledListener != null)
                mButtonToggledListener.onButtonToggled(this, mToggled, false);
        }
    }

    public void toggleOff()
    {
        if(mToggled)
        {
            mToggled = false;
            this.setBackground(mNotToggledDrawable);
            if(mButtonToggledListener != null)
                mButtonToggledListener.onButtonToggled(this, mToggled, false);
        }
    }

    public boolean isToggled()
    {
        return mToggled;
    }

    /**
     * Always flips and always calls the listener, passing notify through; onClick passes true, so
     * a click is reported as coming from the user.
     */
    public void toggle(boolean notify)
    {
        if(mToggled)
        {
            mToggled = !mToggled;
            this.setBackground(mNotToggledDrawable);
        }
        else
        {
            mToggled = !mToggled;
            this.setBackground(mToggledDrawable);
        }

        if(mButtonToggledListener != null)
            mButtonToggledListener.onButtonToggled(this, mToggled, notify);
    }
    //endregion

    //region Interface Methods
    @Override
    public void onClick(View view)
    {
        toggle(true);
    }
    //endregion

    //region Interface Declaration
    public interface OnImageButtonToggledListener
    {
        void onButtonToggled(
                ImageButtonToggle imageButtonToggle,
                boolean toggleState,
                boolean fromUser);
    }
    //endregion
}
