package com.ValraDex.ma3aAlquranAlMghamsi1;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.TypedValue;

public final class ThemeResolver
{
    private ThemeResolver() {}

    /**
     * The resource id the activity's theme gives the attribute, or 0 when it gives none.
     */
    public static int resolveThemeResource(Context context, int attr)
    {
        TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) return 0;
        return value.resourceId;
    }

    /**
     * The primary text colour of a theme resource.
     */
    public static int resolveColorResource(Context context, int themeResId)
    {
        TypedArray a = context.obtainStyledAttributes(themeResId, new int[] { android.R.attr.textColorPrimary });
        int color = a.getColor(0, 0xffffffff);
        a.recycle();
        return color;
    }

    /**
     * The colour as an icon tint: its alpha is 0xdf, as the controls' default tint.
     */
    public static int resolveColorValue(int color)
    {
        return (color & 0x00ffffff) | 0xdf000000;
    }
}
