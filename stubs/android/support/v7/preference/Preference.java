// Stand-in for the support-library Preference; hands its work on to a framework android.preference.Preference.
package android.support.v7.preference;

public class Preference
{
    final android.preference.Preference framework;

    Preference(android.preference.Preference framework)
    {
        this.framework = framework;
    }

    /**
     * Each call makes a new wrapper, so repeated lookups of one key give distinct objects.
     */
    static Preference wrap(android.preference.Preference p)
    {
        if (p == null)
            return null;
        if (p instanceof android.preference.ListPreference)
            return new ListPreference((android.preference.ListPreference) p);
        if (p instanceof android.preference.PreferenceScreen)
            return new PreferenceScreen((android.preference.PreferenceScreen) p);
        return new Preference(p);
    }

    public void setSummary(CharSequence summary)
    {
        framework.setSummary(summary);
    }
}
