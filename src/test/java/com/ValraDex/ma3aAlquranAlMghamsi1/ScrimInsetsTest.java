/*
 * Checks that both scrim-insets layouts paint nothing at first, then paint the insetForeground
 * colour over exactly the inset bands once fitSystemWindows gives them insets. rows() lays a view
 * out at 4 by 10 pixels, draws it into a bitmap and reports each row as 1 when both edge pixels
 * are the scrim colour.
 */
package com.ValraDex.ma3aAlquranAlMghamsi1;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ScrimInsetsTest
{
    @Test public void scrimCoversTheInsetBandsOnceInsetsArrive()
    {
        Context context = RuntimeEnvironment.getApplication();
        // The scrim colour is opaque, so a row counts only when the scrim itself painted it.
        AttributeSet attrs = Robolectric.buildAttributeSet().addAttribute(R.attr.insetForeground, "#ff00ff00").build();
        ScrimInsetsFrameLayout frame = new ScrimInsetsFrameLayout(context, attrs);
        ScrimInsetsLinearLayout linear = new ScrimInsetsLinearLayout(context, attrs);
        // Before any insets arrive, nothing is drawn.
        assertEquals("0000000000", rows(frame));
        assertEquals("0000000000", rows(linear));
        // Insets of 2 at the top and 3 at the bottom, with none at the sides.
        frame.fitSystemWindows(new Rect(0, 2, 0, 3));
        linear.fitSystemWindows(new Rect(0, 2, 0, 3));
        // Rows 0-1 and 7-9 are covered: 2 rows from the top and 3 from the bottom of 10.
        assertEquals("1100000111", rows(frame));
        assertEquals("1100000111", rows(linear));
    }

    /** Draws the 4 x 10 view into a bitmap; one digit a row, 1 where the row is scrim green. */
    private static String rows(View view)
    {
        view.measure(View.MeasureSpec.makeMeasureSpec(4, View.MeasureSpec.EXACTLY),
            View.MeasureSpec.makeMeasureSpec(10, View.MeasureSpec.EXACTLY));
        view.layout(0, 0, 4, 10);
        Bitmap bitmap = Bitmap.createBitmap(4, 10, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        StringBuilder rows = new StringBuilder();
        for (int y = 0; y < 10; y++)
            rows.append(bitmap.getPixel(0, y) == 0xff00ff00 && bitmap.getPixel(3, y) == 0xff00ff00 ? 1 : 0);
        return rows.toString();
    }
}
