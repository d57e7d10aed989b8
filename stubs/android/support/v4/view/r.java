// Stand-in for the support-library ViewCompat (obfuscated as r); hands its work on to the framework View.
package android.support.v4.view;

import android.view.View;

public final class r
{
    private r() {}

    public static void c(View view)
    {
        view.postInvalidateOnAnimation();
    }
}
