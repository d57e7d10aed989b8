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
    /**
     * Runs from the superclass onCreate. Throws if the preference manager does not exist yet.
     */
    @Override public final void a()
    {
        if (this.a != null)
        {
            PreferenceScreen prefs = this.a.a(R.xml.preferences, b());

            // Swap in the inflated screen, detaching the previous one.
            PreferenceManager manager = this.a;
            boolean result;
            if (prefs != manager.c)
            {
                if (manager.c != null)
                    manager.c.l();
                manager.c = prefs;
                result = true;
            }
            else
            {
                result = false;
            }

            if (result && prefs != null)
            {
                b = true;
                if (c && !e.hasMessages(1))
                    e.obtainMessage(1).sendToTarget();
            }

            // onResume relies on this lookup, so the screen must hold a ListPreference with the
            // key DEFAULT_PLAY_MODE.
            playModePreference = (ListPreference)b().c("DEFAULT_PLAY_MODE");

            return;
        }
        throw new RuntimeException(
            "This should be called after super." +  "onCreate.");
    }

    @Override public void onPause()
    {
        super.onPause();
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (preferences != null)
            preferences.unregisterOnSharedPreferenceChangeListener(this);
    }

    /**
     * The listener is registered only while the fragment is resumed and removed in onPause, so
     * changes made while paused are not reported.
     */
    @Override public void onResume()
    {
        super.onResume();

        playModePreference.a((CharSequence) playModePreference.f().toString());

        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
        if (preferences != null)
            preferences.registerOnSharedPreferenceChangeListener(this);
    }

    /**
     * Only list preferences update their summary; a key that is not on this screen gives null and
     * is ignored.
     */
    @Override public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key)
    {
        Preference preference = a(key);
        if (preference != null)
        {
            if (preference instanceof ListPreference)
            {
                ListPreference listPreference = (ListPreference) preference;
                preference.a(listPreference.f());
            }
        }
    }

    private ListPreference playModePreference;
}
