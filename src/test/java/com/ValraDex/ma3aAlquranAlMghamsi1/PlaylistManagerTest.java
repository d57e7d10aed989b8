/*
 * Exercises both podcasts' playlist managers by calling onHandleIntent directly on the test
 * thread. start() builds a manager and registers a local receiver that records each broadcast as
 * 'action status filename playlistId'. run() clears that record, handles one intent, idles the
 * main looper to deliver the broadcasts and appends the stored status, giving strings such as
 * "PLAYLIST_SAVED null a null|SAVED". Playlists are compared through dump(), which flattens every
 * field, so saving, loading, parceling and expanding can be checked by string equality. The
 * managers keep their playlists in static state, so each test sets it before acting.
 */
package com.ValraDex.ma3aAlquranAlMghamsi1;

import static com.ValraDex.ma3aAlquranAlMghamsi1.Podcast28945_PlaylistManager.*;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.os.Parcel;
import android.support.v4.content.LocalBroadcastManager;

import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// The extra names (FILENAME, ...) are the same strings in both managers; 28945's are public.
@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest
{
    private static final String EXPANDED = "pid,Podcast,A,i,d,l,http://h/,ep,.mp3,audio/mpeg,,pid"
        + "/Stream,http://h/epSTREAM.mp3,com.ValraDex.ma3aAlquranAlMghamsi1.Podcast14136,A,Podcast,null,0,Home"
        + "/Download, then play,http://h/epDOWNLOAD.mp3,com.ValraDex.ma3aAlquranAlMghamsi1.Podcast28945,A,Podcast,null,0,Work";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Collects the broadcasts seen by every receiver start() registers, one string each; run()
     * clears it before each intent.
     */
    private final List<String> received = new ArrayList<>();

    @Test public void manager14136SavesLoadsAndExpands() throws Exception
    {
        Podcast14136_PlaylistManager m = start(Podcast14136_PlaylistManager.class);
        Playlist saved = sample();
        // Class names are set so the save-then-load round trip below covers these two fields too.
        saved.className = "c";
        saved.classNameFragment = "f";
        Podcast14136_PlaylistManager.setCurrentPlaylist(saved);
        // The save broadcast carries only the file name, with no status or playlist id, and the
        // stored status becomes SAVED.
        assertEquals("PLAYLIST_SAVED null a null|SAVED", run(m, intent(m, "SAVE", "a")));
        // Clearing the static playlist makes the load below prove it reads from the file, not from
        // memory.
        Podcast14136_PlaylistManager.setCurrentPlaylist(null);
        assertEquals("PLAYLIST_LOADED null a pid|FRESH", run(m, Podcast14136_PlaylistManager.newLoadIntent(app, "a")));
        // The loaded playlist must match the saved one field for field.
        assertEquals(dump(saved), dump(Podcast14136_PlaylistManager.getCurrentPlaylist()));

        // An item written to a Parcel and read back through CREATOR must keep every field.
        // setDataPosition(0) rewinds the parcel before reading.
        Parcel parcel = Parcel.obtain();
        saved.getItem(1).writeToParcel(parcel, 0);
        parcel.setDataPosition(0);
        assertEquals(dump(saved.getItem(1)), dump(AudioItem.CREATOR.createFromParcel(parcel)));

        Podcast14136_PlaylistManager.setCurrentPlaylist(sample());
        // With the service's playlist cleared, the last assertion shows that expansion also hands
        // the new playlist to AudioService.
        AudioService.setPlaylist(null);
        // SAVE_AFTER_EXPANDING makes one intent send two broadcasts in order: first the expansion,
        // with the playlist id, then the save to file b.
        assertEquals("PLAYLIST_EXPANDED null null pid;PLAYLIST_SAVED null b null|SAVED",
            run(m, expand(m).putExtra(FILENAME, "b").putExtra(SAVE_AFTER_EXPANDING, true)));
        assertEquals(EXPANDED, dump(Podcast14136_PlaylistManager.getCurrentPlaylist()));
        assertEquals(EXPANDED, dump(Robolectric.buildService(AudioService.class).get().getPlaylist()));
    }

    @Test public void manager28945ExpandsSavesAndLoads()
    {
        Podcast28945_PlaylistManager m = start(Podcast28945_PlaylistManager.class);
        Podcast28945_PlaylistManager.setLoadedPlaylist(sample());
        AudioService.setPlaylist(null);
        assertEquals("PLAYLIST_EXPANDED null null pid;PLAYLIST_SAVED null b null|SAVED",
            run(m, expand(m).putExtra(FILENAME, "b").putExtra(SAVE_AFTER_EXPANDING, true)));
        assertEquals(EXPANDED, dump(Podcast28945_PlaylistManager.getLoadedPlaylist()));
        assertEquals(EXPANDED, dump(Robolectric.buildService(AudioService.class).get().getPlaylist()));
        // Cleared so the load below must read back file b, written by the save that followed the
        // expansion.
        Podcast28945_PlaylistManager.setLoadedPlaylist(null);
        assertEquals("PLAYLIST_LOADED null b pid|FRESH", run(m, Podcast28945_PlaylistManager.newLoadIntent(app, "b")));
        // The loaded playlist is the expanded one, so the save after expansion wrote it in full.
        assertEquals(EXPANDED, dump(Podcast28945_PlaylistManager.getLoadedPlaylist()));
    }

    @Test public void failuresEndInTheirStatus() throws Exception
    {
        Podcast28945_PlaylistManager m = start(Podcast28945_PlaylistManager.class);
        Podcast28945_PlaylistManager.setLoadedPlaylist(null);
        // Saving with no playlist loaded fails with an ERROR broadcast and leaves ERROR_SAVING as
        // the stored status.
        assertEquals("ERROR ERROR_SAVING s null|ERROR_SAVING", run(m, intent(m, "SAVE", "s")));
        // Loading a file that does not exist reports NOT_FOUND through PLAYLIST_NOT_LOADED rather
        // than ERROR.
        assertEquals("PLAYLIST_NOT_LOADED NOT_FOUND s null|NOT_FOUND", run(m, intent(m, "LOAD", "s")));
        Podcast28945_PlaylistManager.setLoadedPlaylist(sample());
        // Writes file s, then waits 5 ms so the file is older than the 1 ms MAX_AGE_MILLISECS
        // given to the load, which then reports STALE.
        run(m, intent(m, "SAVE", "s"));
        Thread.sleep(5);
        assertEquals("PLAYLIST_NOT_LOADED STALE s null|STALE",
            run(m, intent(m, "LOAD", "s").putExtra(MAX_AGE_MILLISECS, 1L)));
        // A one-byte file cannot be read back as a playlist, so the load ends in ERROR_LOADING.
        try (OutputStream out = app.openFileOutput("bad", 0)) { out.write(1); }
        assertEquals("PLAYLIST_NOT_LOADED ERROR_LOADING bad null|ERROR_LOADING", run(m, intent(m, "LOAD", "bad")));
        // An empty file name fails with an ERROR broadcast, unlike the unreadable file above.
        assertEquals("ERROR ERROR_LOADING  null|ERROR_LOADING", run(m, intent(m, "LOAD", "")));

        Podcast14136_PlaylistManager m14 = start(Podcast14136_PlaylistManager.class);
        Podcast14136_PlaylistManager.setCurrentPlaylist(null);
        // Expanding with no current playlist fails with ERROR_EXPANDING.
        assertEquals("ERROR ERROR_EXPANDING null null|ERROR_EXPANDING", run(m14, expand(m14)));
    }

    // A CANCEL seen in onStartCommand ends the jobs still queued behind the running one.
    @Test public void cancelEndsQueuedLoadAndExpand()
    {
        // Runs once per manager. Both playlists are set on each pass, so only the cancel can stop
        // the load and the expand.
        for (IntentService m : new IntentService[] {
            start(Podcast14136_PlaylistManager.class), start(Podcast28945_PlaylistManager.class) })
        {
            Podcast14136_PlaylistManager.setCurrentPlaylist(sample());
            Podcast28945_PlaylistManager.setLoadedPlaylist(sample());
            // The CANCEL goes through onStartCommand with start id 1, before the two jobs are
            // handled directly.
            m.onStartCommand(intent(m, "CANCEL", null), 0, 1);
            // Both jobs then end at once with CANCELLED statuses, and the expand's broadcast still
            // carries playlist id pid.
            assertEquals("ERROR CANCELLED_LOADING x null|CANCELLED_LOADING", run(m, intent(m, "LOAD", "x")));
            assertEquals("ERROR CANCELLED_EXPANDING null pid|CANCELLED_EXPANDING", run(m, expand(m)));
        }
    }

    @Test public void statusChecksReadTheStoredStatus()
    {
        // Each case writes a STATUS value into the manager's own preferences file and reads it
        // back through the three checks. EXPANDING counts as both loading and saving, LOADING only
        // as loading, SAVING only as saving, and SAVED as none of them.
        for (String podcast : new String[] {"14136", "28945"})
            for (String expected : new String[] {"LOADING false true false", "EXPANDING true true true",
                "SAVING false false true", "SAVED false false false"})
            {
                app.getSharedPreferences("com.ValraDex.ma3aAlquranAlMghamsi1.Podcast" + podcast + ".PlaylistManager", 0)
                    .edit().putString("STATUS", expected.split(" ")[0]).commit();
                // Static methods cannot be reached through a shared type, so each manager's
                // methods are called by name.
                assertEquals(expected, podcast.equals("14136")
                    ? Podcast14136_PlaylistManager.readStatus(app) + " " + Podcast14136_PlaylistManager.isExpanding(app)
                        + " " + Podcast14136_PlaylistManager.isLoadingOrExpanding(app)
                        + " " + Podcast14136_PlaylistManager.isSavingOrExpanding(app)
                    : Podcast28945_PlaylistManager.readStatus(app) + " " + Podcast28945_PlaylistManager.isExpanding(app)
                        + " " + Podcast28945_PlaylistManager.isLoadingOrExpanding(app)
                        + " " + Podcast28945_PlaylistManager.isSavingOrExpanding(app));
            }
    }

    private static String prefix(Object manager)
    {
        // Accepts a manager instance or its Class object, since start() has only the class while
        // intent() has the instance.
        return manager instanceof Podcast14136_PlaylistManager || manager == Podcast14136_PlaylistManager.class
            ? Podcast14136_PlaylistManager.getActionPrefix() : Podcast28945_PlaylistManager.getActionPrefix();
    }

    private <T extends IntentService> T start(Class<T> cls)
    {
        // Each receiver strips its own manager's prefix plus "broadcast.", leaving bare names such
        // as PLAYLIST_SAVED.
        String broadcast = prefix(cls) + "broadcast.";
        IntentFilter filter = new IntentFilter();
        for (String name : new String[] {PLAYLIST_LOADED, PLAYLIST_NOT_LOADED, PLAYLIST_EXPANDED, PLAYLIST_SAVED, ERROR})
            filter.addAction(broadcast + name);
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        // Receivers are never unregistered, so each start() adds one more for the rest of the
        // test. The two managers' different prefixes keep them from recording the same broadcast
        // twice.
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver()
        {
            @Override public void onReceive(Context context, Intent i)
            {
                received.add(i.getAction().substring(broadcast.length()) + " " + i.getStringExtra(STATUS) + " "
                    + i.getStringExtra(FILENAME) + " " + i.getStringExtra(PLAYLIST_ID));
            }
        }, filter);
        // create() runs the service's onCreate so the manager is ready for onHandleIntent.
        return Robolectric.buildService(cls).create().get();
    }

    private static Intent intent(IntentService manager, String action, String filename)
    {
        // Actions take the form prefix + "action." + name, and the file name extra may be null.
        return new Intent(prefix(manager) + "action." + action).putExtra(FILENAME, filename);
    }

    private static Intent expand(IntentService manager)
    {
        // Points the expansion at resource arrays from the app and the platform. Their entries
        // become the file names, titles, descriptions and track types seen in EXPANDED.
        return intent(manager, "EXPAND", null).putExtra(FILES_RES_ID, R.array.play_mode_values)
            .putExtra(TITLES_RES_ID, R.array.play_mode_entries)
            .putExtra(DESCRIPTIONS_RES_ID, R.array.activity_000_classes)
            .putExtra(TRACK_TYPES_RES_ID, android.R.array.emailAddressTypes);
    }

    /** Handles the intent on this thread, delivers the broadcasts; returns them and the stored status. */
    private String run(IntentService manager, Intent intent)
    {
        received.clear();
        PlaylistStatus status;
        if (manager instanceof Podcast14136_PlaylistManager)
        {
            ((Podcast14136_PlaylistManager) manager).onHandleIntent(intent);
            status = Podcast14136_PlaylistManager.readStatus(app);
        }
        else
        {
            ((Podcast28945_PlaylistManager) manager).onHandleIntent(intent);
            status = Podcast28945_PlaylistManager.readStatus(app);
        }
        // Broadcasts reach the receiver only once the main looper runs, so this comes after
        // handling; the status was read just before.
        shadowOf(Looper.getMainLooper()).idle();
        return String.join(";", received) + "|" + status;
    }

    private static Playlist sample()
    {
        // Every field holds a distinct value, so a dump shows any field that was lost or swapped.
        Playlist p = new Playlist("pid", "Podcast");
        p.author = "A";
        p.imageUrl = "i";
        p.description = "d";
        p.link = "l";
        p.folderPath = "http://h/";
        p.filePrefix = "ep";
        p.fileExtension = ".mp3";
        p.mediaType = "audio/mpeg";
        for (int n = 1; n <= 2; n++)
        {
            AudioItem item = new AudioItem();
            item.title = "t" + n;
            item.uri = "u" + n;
            item.description = "d" + n;
            item.author = "a" + n;
            item.subtitle = "s" + n;
            item.pubDate = "p" + n;
            item.duration = n;
            item.trackType = "k" + n;
            p.add(item);
        }
        return p;
    }

    private static String dump(Playlist p)
    {
        // String.join turns null fields into the text "null".
        StringBuilder s = new StringBuilder(String.join(",", p.id, p.title, p.author, p.imageUrl, p.description,
            p.link, p.folderPath, p.filePrefix, p.fileExtension, p.mediaType, p.className, p.classNameFragment));
        for (int n = 0; n < p.size(); n++)
            s.append('/').append(dump(p.getItem(n)));
        return s.toString();
    }

    private static String dump(AudioItem i)
    {
        // trackType is included so that parceling and expansion are checked for it too.
        return String.join(",", i.title, i.uri, i.description, i.author, i.subtitle, i.pubDate, "" + i.duration, i.trackType);
    }
}
