/*
 * Drives both podcasts' episode screens with the audio and cache services left unbound, so only
 * the screen's own behaviour is checked. Before every test a two-item playlist is installed in
 * each podcast's manager. open() starts a screen at a track index, and the helpers read its text
 * views or fire its share item. Broadcasts go through the local broadcast manager, and the main
 * looper is idled so the receivers run before the assertions. Each test repeats its checks for
 * every class in SCREENS, so both screens must behave the same way.
 */
package com.ValraDex.ma3aAlquranAlMghamsi1;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.support.v4.content.LocalBroadcastManager;
import android.view.Menu;
import android.view.View;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/**
 * The episode screens of both podcasts: what they show, share, the preferences, rotation, up
 * and back, and the status the receivers show.
 */
@RunWith(RobolectricTestRunner.class)
public class EpisodeTest
{
    /**
     * The first item's uri. Status broadcasts that name it count as the first screen's own, while
     * the second item's uri is used to show a broadcast being ignored.
     */
    private static final String URI = "https://example.com/1.mp3";
    /**
     * Package prefix that broadcast actions and extra names are built from, as in P +
     * "extra.FILE".
     */
    private static final String P = "com.ValraDex.ma3aAlquranAlMghamsi1.";
    /**
     * Every test loops over these two classes, so a behaviour checked here must hold for both
     * screens.
     */
    private static final Class<?>[] SCREENS = { Podcast14136_Episode.class, Podcast28945_Episode.class };

    @Before
    public void playlists()
    {
        // Binds to the audio and cache services get no answer, which is why the menu below shows
        // no download, cancel, delete or go-to item.
        StartTest.leaveServicesUnbound();
        // Each podcast reads its playlist from its own manager, so installing both lets one loop
        // open either screen class on the same two items.
        Podcast14136_PlaylistManager.setCurrentPlaylist(playlist("14136"));
        Podcast28945_PlaylistManager.setLoadedPlaylist(playlist("28945"));
    }

    private static Playlist playlist(String id)
    {
        Playlist playlist = new Playlist(id, "Podcast");
        // A full item: its date is parsed and reformatted, and its 90-second duration shows as
        // 1:30.
        playlist.add(item("First", URI, "Desc one", "Author", "Sub", "Mon, 01 Jan 2024 12:00:00 +0000", 90));
        // This item has no description, no author and an unparseable date. The screen shows the
        // date as given, shows 'No description', and shows 3700 s as 1:01:40 (one hour, one
        // minute, forty seconds).
        playlist.add(item("Second", "https://example.com/2.mp3", null, null, "Sub2", "someday", 3700));
        return playlist;
    }

    private static AudioItem item(String title, String uri, String description, String author, String subtitle, String date, int duration)
    {
        AudioItem item = new AudioItem();
        item.title = title;
        item.uri = uri;
        item.description = description;
        item.author = author;
        item.subtitle = subtitle;
        item.pubDate = date;
        item.duration = duration;
        return item;
    }

    private static ActivityController<? extends Activity> open(Class<?> screen, int track)
    {
        // The screen picks its episode from the TRACK_INDEX extra, and setup() takes it through
        // the lifecycle to resumed so its views are filled.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), screen).putExtra("TRACK_INDEX", track);
        return Robolectric.buildActivity(screen.asSubclass(Activity.class), intent).setup();
    }

    private static String text(Activity screen, int id)
    {
        return ((TextView) screen.findViewById(id)).getText().toString();
    }

    private static String shown(Activity screen)
    {
        // Joins title, position, date, description and total time with " | " so one assertion
        // covers all five views.
        return text(screen, R.id.title_text) + " | " + text(screen, R.id.track_text) + " | " + text(screen, R.id.date_text)
            + " | " + text(screen, R.id.description_text) + " | " + text(screen, R.id.time_total);
    }

    private static String share(Activity screen)
    {
        // clickMenuItem hands the selection straight to the screen, so the share action runs even
        // though the item is absent from the options menu, as checked below.
        shadowOf(screen).clickMenuItem(R.id.share);
        Intent send = shadowOf(screen).getNextStartedActivity();
        // The screen must start an ACTION_SEND intent, and its EXTRA_TEXT is the message returned.
        assertEquals(Intent.ACTION_SEND, send.getAction());
        return send.getStringExtra(Intent.EXTRA_TEXT);
    }

    @Test
    public void showsAndSharesEachEpisode()
    {
        for (Class<?> screen : SCREENS)
        {
            Activity first = open(screen, 0).get();
            assertEquals("First | 1 of 2 | Jan 1, 2024 | Desc one | 1:30", shown(first));
            // The share text is 'Listening to', then the title, then author, subtitle and
            // formatted date in parentheses, then the uri.
            assertEquals("Listening to First (Author, Sub, Jan 1, 2024) " + URI, share(first));
            // Nothing bound: no download, cancel, delete or go-to; share is off (shareEnabled).
            Menu menu = shadowOf(first).getOptionsMenu();
            assertNull(menu.findItem(R.id.share));
            // These items exist in the menu but stay hidden while no service has answered.
            for (int id : new int[] { R.id.goto_current_track, R.id.download, R.id.cancel_download, R.id.delete })
                assertFalse(menu.findItem(id).isVisible());

            Activity second = open(screen, 1).get();
            // 'someday' is shown as given, and a null description becomes 'No description'.
            assertEquals("Second | 2 of 2 | someday | No description | 1:01:40", shown(second));
            // Fields the item lacks are left out of the parentheses, and the unparsed 'someday'
            // date is dropped too, leaving only the subtitle.
            assertEquals("Listening to Second (Sub2) https://example.com/2.mp3", share(second));
        }
    }

    private static void broadcast(String action, String... extras)
    {
        Intent intent = new Intent(P + action);
        // Extras come as name, value pairs, and each name is prefixed with P + "extra.". An odd
        // count would run past the end of the array.
        for (int i = 0; i < extras.length; i += 2) intent.putExtra(P + "extra." + extras[i], extras[i + 1]);
        broadcast(intent);
    }

    private static void broadcast(Intent intent)
    {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).sendBroadcast(intent);
        // LocalBroadcastManager delivers through the main looper, so idling it makes the receivers
        // run before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void preferencesRotationUpAndBack() throws Exception
    {
        for (Class<?> screen : SCREENS)
        {
            // Cleared before each screen so the play mode starts at its default, STREAM, and not
            // at the DOWNLOAD left by the previous pass.
            PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().clear().commit();
            ActivityController<? extends Activity> controller = open(screen, 0);
            Activity shown = controller.get();
            shadowOf(shown).clickMenuItem(R.id.preferences);
            assertEquals(PodcastPreferences.class.getName(), shadowOf(shown).getNextStartedActivity().getComponent().getClassName());
            // The mode the screen holds is read by reflection, so the field must keep this name in
            // both screen classes.
            java.lang.reflect.Field mode = screen.getDeclaredField("playbackMode");
            mode.setAccessible(true);
            assertEquals(PlayMode.STREAM, mode.get(shown));
            PreferenceManager.getDefaultSharedPreferences(shown).edit().putString("DEFAULT_PLAY_MODE", "DOWNLOAD").commit();
            // Stopping and restarting the screen is enough for it to pick up the changed
            // preference, as the next assertion checks.
            controller.stop().start();
            assertEquals(PlayMode.DOWNLOAD, mode.get(shown));

            // The shown track, not the intent's, is kept across a rotation.
            broadcast(new Intent(P + "broadcast.TRACK_CHANGED").putExtra(P + "extra.TRACK_INDEX", 1));
            // The intent still says track 0. After the TRACK_CHANGED broadcast to track 1, the
            // recreated screen must show the second episode.
            controller.recreate();
            // The first 15 characters are exactly "Second | 2 of 2", the title and position parts
            // of shown().
            assertEquals("Second | 2 of 2", shown(controller.get()).substring(0, 15));

            // A toolbar swatch colours the header and the controls.
            shown = controller.get();
            ((AndromoActivity) shown).onToolbarSwatchReady(0xff102030, 0xff405060);
            // The first swatch colour becomes the header's background, and the second becomes the
            // current-time text colour.
            assertEquals(0xff102030, ((ColorDrawable) shown.findViewById(R.id.episode_header).getBackground()).getColor());
            assertEquals(0xff405060, ((TextView) shown.findViewById(R.id.time_current)).getCurrentTextColor());

            // The action bar shows up navigation, and pressing home finishes the screen.
            assertTrue((shown.getActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
            shadowOf(shown).clickMenuItem(android.R.id.home);
            assertTrue(shown.isFinishing());
            // A fresh screen is opened because the first one is already finishing, and back must
            // finish it too.
            Activity other = open(screen, 0).get();
            other.onBackPressed();
            assertTrue(other.isFinishing());
        }
    }

    @Test
    public void statusFollowsTheBroadcasts()
    {
        for (Class<?> screen : SCREENS)
        {
            Activity shown = open(screen, 0).get();
            ProgressBar bar = shown.findViewById(R.id.download_progress);
            // Progress for this screen's uri: 512 KiB of 1 MiB, given in bytes as longs.
            broadcast(new Intent(P + "FileDownloader.broadcast.PROGRESS").putExtra(P + "extra.FROM_URI", URI)
                .putExtra(P + "extra.PROGRESS_BYTES", 512 * 1024L).putExtra(P + "extra.TOTAL_BYTES", 1024 * 1024L));
            // The status text doubles as the failure message. Only its shape is matched, not the
            // wording of the sizes.
            assertTrue(text(shown, R.id.status_text), text(shown, R.id.status_text).matches("Downloading .+ of .+"));
            assertEquals(View.VISIBLE, bar.getVisibility());
            // Here the bar counts kilobytes: 524288 and 1048576 bytes come out as 512 and 1024.
            assertEquals(512, bar.getProgress());
            assertEquals(1024, bar.getMax());

            // An error for this uri shows its message and hides the bar.
            broadcast("FileDownloader.broadcast.ERROR", "FROM_URI", URI, "ERROR_MESSAGE", "disk full");
            assertEquals("Error: disk full", text(shown, R.id.status_text));
            assertEquals(View.GONE, bar.getVisibility());
            // A status change for the other episode's uri leaves this screen's status untouched.
            broadcast("AudioCache.broadcast.STATUS_CHANGE", "FILE", "https://example.com/2.mp3", "STATUS", "DOWNLOADED");
            assertEquals("Error: disk full", text(shown, R.id.status_text));
            // CANCELLED for this uri replaces the error with 'Cancelled'.
            broadcast("AudioCache.broadcast.STATUS_CHANGE", "FILE", URI, "STATUS", "CANCELLED");
            assertEquals("Cancelled", text(shown, R.id.status_text));

            SeekBar seekBar = shown.findViewById(R.id.seekbar);
            // A position of 61000 ms for this uri shows as 1:01, and the seek bar takes the raw
            // milliseconds.
            broadcast(new Intent(P + "broadcast.POSITION_CHANGED").putExtra(P + "extra.FILE", URI).putExtra(P + "extra.SEEK_POSITION", 61000));
            assertEquals("1:01", text(shown, R.id.time_current));
            assertEquals(61000, seekBar.getProgress());
            // Another player's state resets this screen's controls.
            broadcast(new Intent(P + "broadcast.STATE_CHANGED").putExtra(P + "extra.STATE", "Playing").putExtra(P + "extra.PLAYER_TYPE", 1));
            // Both the time text and the seek bar go back to zero.
            assertEquals("0:00", text(shown, R.id.time_current));
            assertEquals(0, seekBar.getProgress());
        }
    }
}
