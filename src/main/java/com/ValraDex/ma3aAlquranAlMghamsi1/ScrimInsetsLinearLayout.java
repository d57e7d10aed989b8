/*
 * Gives a LinearLayout the same edge scrim as ScrimInsetsFrameLayout. It reads a drawable from
 * that class's styleable and stores the window insets from fitSystemWindows. After the children
 * are drawn, it paints top, bottom, left and right bands over those insets.
 */
package com.ValraDex.ma3aAlquranAlMghamsi1;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.LinearLayout;

/**
 * LinearLayout counterpart of {@link ScrimInsetsFrameLayout}.
 */
public class ScrimInsetsLinearLayout extends LinearLayout
{
    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsLinearLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle)
    {
        // Uses the frame layout's styleable, so both layouts take the scrim from the same
        // attribute at index 0.
        TypedArray a = context.obtainStyledAttributes(
            attrs, AppResources.Styleables.ScrimInsetsFrameLayout, defStyle, 0);
        if (a == null)
        {
            return;
        }
        scrim = a.getDrawable(0);
        a.recycle();
        // Nothing is drawn until fitSystemWindows enables it, and then only if a scrim was found.
        setWillNotDraw(true);
    }

    @Override public void draw(Canvas canvas)
    {
        super.draw(canvas);
        int width = getWidth();
        int height = getHeight();
        if (insets != null && scrim != null)
        {
            int sc = canvas.save();
            // The scroll offset is undone so the bands stay at the window edges while content
            // scrolls.
            canvas.translate(getScrollX(), getScrollY());
            // Top
            tempBounds.set(0, 0, width, insets.top);
            scrim.setBounds(tempBounds);
            scrim.draw(canvas);
            // Bottom
            tempBounds.set(0, height - insets.bottom, width, height);
            scrim.setBounds(tempBounds);
            scrim.draw(canvas);
            // Left
            tempBounds.set(0, insets.top, insets.left, height - insets.bottom);
            scrim.setBounds(tempBounds);
            scrim.draw(canvas);
            // Right
            tempBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            // Right band example: width 1080 and insets.right 42 give x from 1038 to 1080, placed
            // between the top and bottom bands.
            scrim.setBounds(tempBounds);
            scrim.draw(canvas);
            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets)
    {
        // A copy is kept so the caller's Rect can change without affecting draw; returning true
        // stops the insets at this view.
        this.insets = new Rect(insets);
        this.setWillNotDraw(
            scrim == null);
        postInvalidateOnAnimation();
        return true;
    }

    @Override protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();
        if (scrim != null)
        {
            // Registered while attached so scrim changes invalidate this view, and removed on
            // detach.
            scrim.setCallback(this);
        }
    }

    @Override
    protected void onDetachedFromWindow()
    {
        super.onDetachedFromWindow();
        if (scrim != null)
        {
            scrim.setCallback(null);
        }
    }

    public void setOnInsetsCallback(InsetsCallback insetsCallback)
    {
        this.insetsCallback = insetsCallback;
    }

    private Drawable scrim;
    private Rect insets;
    private Rect tempBounds = new Rect();
    private InsetsCallback insetsCallback;

    public static interface InsetsCallback {

    }
}
