// Stand-in for the support-library ContextCompat; hands its work on to the framework Context.
package android.support.v4.content;

import android.content.Context;
import android.content.Intent;
import android.os.Build;

public final class ContextCompat
{
    private ContextCompat() {}

    public static void startForegroundService(Context context, Intent intent)
    {
        if (Build.VERSION.SDK_INT >= 26)
            context.startForegroundService(intent);
        else
            context.startService(intent);
    }
}
