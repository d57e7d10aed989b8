/*
 * Inflates the preferences XML into the manager's screen and keeps each list preference's summary
 * showing its chosen entry. It listens to the default shared preferences only between onResume and
 * onPause, so summaries change only while the screen is visible.
 */
package com.ValraDex.ma3aAlquranAlMghamsi1;

import android.content.SharedPreferences;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
    implements SharedPreferences.OnSharedPreferenceChangeListener
{
    @Override public final void onCreatePreferences()
    {
        if (this.preferenceManager != null)
        {
            PreferenceScreen prefs = this.preferenceManager.inflateFromResource(R.xml.preferences, getPreferenceScreen());

            // Swap in the inflated screen, detaching the previous one.
            PreferenceManager manager = this.preferenceManager;
            boolean result;
            if (prefs != manager.preferenceScreen)
            {
                if (manager.preferenceScreen != null)
                    manager.preferenceScreen.onDetached();
                manager.preferenceScreen = prefs;
                result = true;
            }
            else
            {
                result = false;
            }

            // Message 1 is posted only when the screen changed and setup has finished, and
            // hasMessages keeps a second one from being queued.
            if (result && prefs != null)
            {
                havePrefs = true;
                if (initDone && !handler.hasMessages(1))
                    handler.obtainMessage(1).sendToTarget();
            }

            playModePreference = (ListPreference)getPreferenceScreen().findPreference("DEFAULT_PLAY_MODE");

            return;
        }
        // Reached when no preference manager exists yet, which is before super.onCreate has run.
        throw new RuntimeException(
            "This should be called after super.onCreate.");
    }

    @Override public void onPause()
    {
        super.onPause();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (preferences != null)
            preferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    @Override public void onResume()
    {
        super.onResume();

        // Sets the play mode summary directly, since the change listener only fires on later
        // changes.
        playModePreference.setSummary(playModePreference.getEntry().toString());

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (preferences != null)
            preferences.registerOnSharedPreferenceChangeListener(this);
    }

    @Override public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        // Only ListPreference keys get a summary: the label of the selected entry rather than its
        // stored value.
        Preference preference = findPreference(key);
        if (preference != null)
        {
            if (preference instanceof ListPreference)
            {
                ListPreference listPreference = (ListPreference) preference;
                preference.setSummary(listPreference.getEntry());
            }
        }
    }

    private ListPreference playModePreference;
}
