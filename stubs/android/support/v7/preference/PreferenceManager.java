// Stand-in for the support-library PreferenceManager; hands its work on to the framework
// android.preference.PreferenceManager (its hidden Activity constructor and inflateFromResource).
package android.support.v7.preference;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;

public class PreferenceManager
{
    public PreferenceScreen preferenceScreen;

    private final Context context;
    private final android.preference.PreferenceManager framework;

    PreferenceManager(Activity activity)
    {
        context = activity;
        framework = new android.preference.PreferenceManager(activity, 100);
    }

    /**
     * Unlike the support-library method, this takes no Context argument; the stub inflates with
     * the Activity passed to its constructor.
     */
    public PreferenceScreen inflateFromResource(int xmlRes, PreferenceScreen root)
    {
        android.preference.PreferenceScreen screen =
            framework.inflateFromResource(context, xmlRes, root == null ? null : root.screen());
        if (root != null && root.screen() == screen)
            return root;
        return new PreferenceScreen(screen);
    }

    public static SharedPreferences getDefaultSharedPreferences(Context context)
    {
        return android.preference.PreferenceManager.getDefaultSharedPreferences(context);
    }
}
