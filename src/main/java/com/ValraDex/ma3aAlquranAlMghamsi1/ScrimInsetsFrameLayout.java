/*
 * Draws a scrim drawable, read from the layout attributes, over the four edge bands given by the
 * system window insets, on top of the frame's children. The insets arrive through
 * fitSystemWindows, which turns drawing on only when a scrim exists. draw then paints the top and
 * bottom bands across the full width and the side bands between them.
 */
package com.ValraDex.ma3aAlquranAlMghamsi1;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.FrameLayout;

/**
 * A FrameLayout that draws a scrim drawable over the areas covered by the system window insets.
 */
public class ScrimInsetsFrameLayout extends FrameLayout
{
    private Drawable scrim;
    private Rect insets;
    private Rect tempBounds = new Rect();
    private InsetsCallback insetsCallback;

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        initAttributes(context, attrs, 0);
    }

    public ScrimInsetsFrameLayout(Context context, AttributeSet attrs, int defStyle)
    {
        super(context, attrs, defStyle);
        initAttributes(context, attrs, defStyle);
    }

    private void initAttributes(Context context, AttributeSet attrs, int defStyle)
    {
        TypedArray a = context.obtainStyledAttributes(
            attrs, AppResources.Styleables.ScrimInsetsFrameLayout, defStyle, 0);
        if (a == null)
        {
            return;
        }
        scrim = a.getDrawable(0);
        a.recycle();
        // Drawing stays off until insets arrive, so a view without insets skips draw work.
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
            // Translating by the scroll offset pins the bands to the visible window rather than
            // the scrolled content.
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
            // Side bands run from insets.top to height - insets.bottom, so corners are painted
            // once. With height 1920, top 63 and bottom 126, they span 63 to 1794.
            scrim.setBounds(tempBounds);
            scrim.draw(canvas);
            // Right
            tempBounds.set(width - insets.right, insets.top, width, height - insets.bottom);
            scrim.setBounds(tempBounds);
            scrim.draw(canvas);
            canvas.restoreToCount(sc);
        }
    }

    @Override
    protected boolean fitSystemWindows(Rect insets)
    {
        // The Rect is copied so later changes by the caller do not alter what draw uses; returning
        // true consumes the insets at this view.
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
            // The callback lets a changing scrim invalidate this view; it is cleared on detach.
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

    public static interface InsetsCallback {

    }
}
