// Stand-in for the support-library ListPreference; hands its work on to a framework android.preference.ListPreference.
package android.support.v7.preference;

import android.app.AlertDialog;
import android.content.Context;

public class ListPreference extends Preference
{
    ListPreference(android.preference.ListPreference framework)
    {
        super(framework);
    }

    /** The entry (label) of the current value, or null when the value is not among the entry values. */
    public CharSequence getEntry()
    {
        return ((android.preference.ListPreference) framework).getEntry();
    }

    /**
     * Shows the entries in a single-choice dialog; choosing one dismisses it and persists the value
     * at once. Used instead of the framework dialog, which dismisses itself through a post to its
     * decor view.
     */
    static void showChoices(Context context, final android.preference.ListPreference pref)
    {
        final CharSequence[] values = pref.getEntryValues();
        CharSequence title = pref.getDialogTitle() != null ? pref.getDialogTitle() : pref.getTitle();
        new AlertDialog.Builder(context)
            .setTitle(title)
            .setSingleChoiceItems(pref.getEntries(), pref.findIndexOfValue(pref.getValue()), (dialog, which) -> {
                dialog.dismiss();
                String value = values[which].toString();
                android.preference.Preference.OnPreferenceChangeListener listener = pref.getOnPreferenceChangeListener();
                if (listener == null || listener.onPreferenceChange(pref, value))
                    pref.setValue(value);
            })
            .setNegativeButton(android.R.string.cancel, null)
            .show();
    }
}
