/*
 * Opens the preferences screen and checks its toolbar title and the play-mode summary. It then
 * picks each entry in the choice dialog and checks both the summary and the mode getPlayMode
 * returns. Finally, pressing home must finish the screen.
 */
package com.ValraDex.ma3aAlquranAlMghamsi1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowAlertDialog;

@RunWith(RobolectricTestRunner.class)
public class PodcastPreferencesTest
{
    @Test public void pickingAnEntrySetsThePlayMode()
    {
        PodcastPreferences activity = Robolectric.setupActivity(PodcastPreferences.class);
        // Idling lets posted work finish so the list and its summary are filled.
        shadowOf(Looper.getMainLooper()).idle();
        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals(activity.getString(R.string.options_menu_preferences), toolbar.getTitle());
        ListView list = activity.findViewById(android.R.id.list);
        // With nothing chosen, the summary shows the default, Stream.
        assertEquals("Stream", summary(list));

        for (String entry : new String[] {"Download, then play", "Stream"})
        {
            // Clicking the list's first row opens the choice dialog.
            list.performItemClick(null, 0, 0);
            AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
            // Row 0 is Stream and row 1 is Download, then play. Download is picked first, so the
            // second pass proves switching back.
            dialog.getListView().performItemClick(null, entry.startsWith("S") ? 0 : 1, 0);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(entry, summary(list));
            assertEquals(entry.startsWith("S") ? PlayMode.STREAM : PlayMode.DOWNLOAD, PodcastPreferences.getPlayMode(activity));
        }

        activity.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
        assertTrue(activity.isFinishing());
    }

    private static CharSequence summary(ListView list)
    {
        // The summary is read from a freshly built row view, so it shows the stored value at the
        // moment of the call.
        return ((TextView) list.getAdapter().getView(0, null, list).findViewById(android.R.id.summary)).getText();
    }
}
