package com.ValraDex.ma3aAlquranAlMghamsi1;

import android.app.Activity;
import android.view.View;
import android.widget.LinearLayout;

/**
 * Stand-in for the ad and analytics hooks of the app builder. Ads are a service that is not
 * rebuilt here: no ad is loaded and the ad container stays hidden.
 */
public final class ActivityLifecycleHelper
{
    private ActivityLifecycleHelper() {}

    public static void loadAd(Activity activity, LinearLayout adLayout)
    {
        if (adLayout != null) adLayout.setVisibility(View.GONE);
    }

    public static void onActivityStopped(Activity activity)
    {
    }
}
