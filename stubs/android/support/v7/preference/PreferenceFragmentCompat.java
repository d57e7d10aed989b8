// Stand-in for the support-library PreferenceFragmentCompat; hands its work on to the framework Fragment,
// with the screen shown by the framework PreferenceScreen bound to a ListView.
package android.support.v7.preference;

import android.app.Fragment;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

public abstract class PreferenceFragmentCompat extends Fragment
{
    /** The preference manager, created in onCreate before onCreatePreferences() runs. */
    public PreferenceManager preferenceManager;
    /** Whether a screen has been set. */
    public boolean havePrefs;
    /** Whether the list view is ready. */
    public boolean initDone;
    /** Message 1 binds the screen to the list view. */
    public final Handler handler = new Handler(Looper.getMainLooper(), msg -> {
        if (msg.what != 1)
            return false;
        bindScreen();
        return true;
    });

    private ListView list;

    /** Called from onCreate to set up the preference screen. */
    public abstract void onCreatePreferences();

    @Override public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        preferenceManager = new PreferenceManager(getActivity());
        onCreatePreferences();
    }

    @Override public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        list = new ListView(inflater.getContext());
        list.setId(android.R.id.list);
        return list;
    }

    @Override public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        initDone = true;
        if (havePrefs)
            bindScreen();
    }

    @Override public void onDestroyView()
    {
        handler.removeMessages(1);
        initDone = false;
        list = null;
        super.onDestroyView();
    }

    private void bindScreen()
    {
        final PreferenceScreen screen = getPreferenceScreen();
        if (list == null || screen == null)
            return;
        screen.bind(list);
        list.setOnItemClickListener((parent, view, position, id) -> {
            Object item = parent.getItemAtPosition(position);
            if (item instanceof android.preference.ListPreference)
            {
                android.preference.ListPreference pref = (android.preference.ListPreference) item;
                if (pref.isEnabled())
                    ListPreference.showChoices(getActivity(), pref);
            }
            else
                screen.screen().onItemClick(parent, view, position, id);
        });
    }

    public PreferenceScreen getPreferenceScreen()
    {
        return preferenceManager == null ? null : preferenceManager.preferenceScreen;
    }

    public Preference findPreference(CharSequence key)
    {
        PreferenceScreen screen = getPreferenceScreen();
        return screen == null ? null : screen.findPreference(key);
    }
}
