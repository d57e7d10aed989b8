// Stand-in for the support-library PreferenceScreen; hands its work on to a framework android.preference.PreferenceScreen.
package android.support.v7.preference;

import android.widget.ListView;

public final class PreferenceScreen extends Preference
{
    PreferenceScreen(android.preference.PreferenceScreen framework)
    {
        super(framework);
    }

    android.preference.PreferenceScreen screen()
    {
        return (android.preference.PreferenceScreen) framework;
    }

    public Preference findPreference(CharSequence key)
    {
        return wrap(screen().findPreference(key));
    }

    public void onDetached()
    {
        // The framework screen holds nothing that needs releasing when it is swapped out.
    }

    void bind(ListView list)
    {
        screen().bind(list);
    }
}
