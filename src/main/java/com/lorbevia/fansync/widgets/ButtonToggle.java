/*
 * Keeps a Button in one of two states, swapping its background between an on and an off drawable
 * read from the ButtonToggle styleable attributes and reporting each change to one optional
 * listener. Clicks go through onClick to toggle(true), while toggleOn, toggleOff and setToggle
 * change the state from code and report with notify false. disable and enable change only the look
 * and the click handling, leaving mToggled as it was.
 */
package com.lorbevia.fansync.widgets;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Button;

import com.lorbevia.fansync.R;

public class ButtonToggle extends Button implements View.OnClickListener
{
    private boolean mToggled;
    private Drawable mToggledDrawable;
    private Drawable mNotToggledDrawable;
    private OnButtonToggledListener mButtonToggledListener;

    public ButtonToggle(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        mToggled = false;

        TypedArray a = context.getTheme().obtainStyledAttributes(
                attrs,
                R.styleable.ButtonToggle,
                0,
                0
        );

        // The drawables are read and the off background applied only when attributes were given;
        // with null attrs both drawables stay null and the typed array is just recycled.
        if(attrs != null)
        {
            try
            {
                mToggledDrawable = a.getDrawable(R.styleable.ButtonToggle_onBackground);
                mNotToggledDrawable = a.getDrawable(R.styleable.ButtonToggle_offBackground);

            }
            finally
            {
                a.recycle();
            }

            this.setBackground(mNotToggledDrawable);
            this.invalidate();
        }
        else
        {
            a.recycle();
        }

        // The button listens to its own clicks; DualButtonToggle replaces this listener with its
        // own so clicks reach the pair instead.
        this.setOnClickListener(this);
    }

    public void setOnButtonToggledListener(OnButtonToggledListener listener)
    {
        this.mButtonToggledListener = listener;
    }

    public boolean isToggled()
    {
        return mToggled;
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
        // Acts only on a real change, so calling it on a button that is already on neither redraws
        // nor fires the listener.
        if(!mToggled)
        {
            mToggled = true;
            this.setBackground(mToggledDrawable);
            if(mButtonToggledListener != null)
                mButtonToggledListener.onButtonToggled(this, mToggled, false);
        }
    }

    /**
     * Shows the off background and grey text and removes the click listener, but keeps mToggled,
     * so enable can restore the background that matches the state.
     */
    public void disable() {
        this.setBackground(mNotToggledDrawable);
        this.setTextColor(getResources().getColor(R.color.lighter_gray));
        this.setOnClickListener(null);
        this.invalidate();
    }

    public void enable(){
        this.setOnClickListener(this);
        this.setTextColor(getResources().getColor(R.color.white));
        if(mToggled)
            this.setBackground(mToggledDrawable);
        else
            this.setBackground(mNotToggledDrawable);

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

    /**
     * Unlike toggleOn and toggleOff, this always flips and always calls the listener, passing
     * notify through; onClick passes true.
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

    public interface OnButtonToggledListener
    {
        public void onButtonToggled(ButtonToggle buttonToggle, boolean toggleState, boolean notify);
    }

    @Override
    public void onClick(View v)
    {
        toggle(true);
    }
}
