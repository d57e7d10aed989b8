/*
 * Long-presses episodes on both list screens and checks the Track info result. Metadata comes from
 * Robolectric's MediaMetadataRetriever shadow, and a loopback HTTP server answers the requests.
 * Each test starts the server, registers metadata for the served and local files, and builds a
 * seven-item playlist: a plain file, a redirect, a stream, a file whose read throws, a missing
 * path, a local file and an ftp uri. trackInfo() drives the menu and waits for the working dialog
 * to close. check() compares the resulting dialog text or toast for every item, at the same
 * positions on both screens.
 */
package com.ValraDex.ma3aAlquranAlMghamsi1;

import static android.media.MediaMetadataRetriever.METADATA_KEY_ALBUM;
import static android.media.MediaMetadataRetriever.METADATA_KEY_ARTIST;
import static android.media.MediaMetadataRetriever.METADATA_KEY_YEAR;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Looper;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.HashMap;

/**
 * Track info from the list screens, with the episodes served from a loopback server.
 */
@RunWith(RobolectricTestRunner.class)
public class TrackInfoTest
{
    /**
     * Started fresh for every test on a free loopback port and stopped after it.
     */
    private HttpServer server;
    private String base;

    @Before
    public void serve() throws Exception
    {
        // Port 0 lets the system choose a free port, and a backlog of 0 takes the default.
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Only /moved redirects, to /b.mp3. Other .mp3 paths answer 200 and everything else
            // 404, all with no body (-1).
            if (path.equals("/moved")) exchange.getResponseHeaders().add("Location", "/b.mp3");
            exchange.sendResponseHeaders(path.equals("/moved") ? 302 : path.endsWith(".mp3") ? 200 : 404, -1);
            exchange.close();
        });
        server.start();
        // Item uris are built from this base, and their metadata is keyed by the same full url.
        base = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        metadata(base + "a.mp3", "Artist A", "Album A", "2001");
        metadata(base + "b.mp3", "Artist B", "Album B", "2002");
        metadata("/sdcard/c.mp3", "Artist C", null, null);
        // Reading broken.mp3 throws, which check() expects to end in the 'Unable to get track
        // info' toast.
        ShadowMediaMetadataRetriever.addException(DataSource.toDataSource(base + "broken.mp3", new HashMap<>()), new IllegalArgumentException());
    }

    @After
    public void stop()
    {
        // 0 stops the server at once, without waiting for open exchanges.
        server.stop(0);
    }

    private static void metadata(String url, String artist, String album, String year)
    {
        DataSource source = DataSource.toDataSource(url, new HashMap<>());
        ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ARTIST, artist);
        // Album and year are optional; without them the dialog shows empty values.
        if (album != null) ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_ALBUM, album);
        if (year != null) ShadowMediaMetadataRetriever.addMetadata(source, METADATA_KEY_YEAR, year);
    }

    private Playlist playlist(String id)
    {
        Playlist playlist = new Playlist(id, "Podcast");
        // These are positions 0-4 in this order, followed by the local file at 5 and the ftp item
        // at 6; check() addresses them by these indices.
        String[][] items = { { "a.mp3", "audio" }, { "moved", "audio" }, { "live.mp3", "stream" },
            { "broken.mp3", "audio" }, { "missing", "audio" } };
        for (String[] entry : items)
        {
            AudioItem item = new AudioItem();
            item.title = entry[0];
            item.uri = base + entry[0];
            item.trackType = entry[1];
            playlist.add(item);
        }
        AudioItem local = new AudioItem();
        local.title = "c";
        local.uri = "file:///sdcard/c.mp3";
        playlist.add(local);
        AudioItem odd = new AudioItem();
        odd.title = "ftp";
        odd.uri = "ftp://127.0.0.1/d.mp3";
        playlist.add(odd);
        return playlist;
    }

    /**
     * Long-presses the episode, chooses Track info and waits until the working dialog is gone;
     * returns the info dialog's title and text, or null when none was shown.
     */
    private static String trackInfo(Activity screen, int position) throws InterruptedException
    {
        ListView list = screen.findViewById(R.id.episode_list);
        // Long-pressing a laid-out row opens the item menu, and Track info must be its first
        // entry.
        list.getChildAt(position).performLongClick();
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog menu = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Track info", menu.getListView().getAdapter().getItem(0).toString());
        shadowOf(menu).clickOnItem(0);
        // Dialog 3 is the working dialog and must appear first. The loop then waits up to 1000 ×
        // 10 ms, or 10 seconds, for it to close, idling the main looper so the background result
        // can be posted.
        assertNotNull(shadowOf(screen).getDialogById(3));
        for (int i = 0; i < 1000 && shadowOf(screen).getDialogById(3) != null; i++)
        {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertNull(shadowOf(screen).getDialogById(3));
        // Dialog 2 holds the info; if it is missing or hidden, the result came as a toast instead.
        AlertDialog info = (AlertDialog) shadowOf(screen).getDialogById(2);
        if (info == null || !info.isShowing()) return null;
        String text = shadowOf(info).getTitle() + ": " + shadowOf(info).getMessage();
        // Dismissed so the next call starts with no info dialog showing.
        info.dismiss();
        return text;
    }

    private void check(Activity screen) throws InterruptedException
    {
        // The info text is the Artist, Album and Year lines, a blank line, then the episode's uri.
        assertEquals("a.mp3: Artist: Artist A\nAlbum: Album A\nYear: 2001\n\n" + base + "a.mp3", trackInfo(screen, 0));
        // Read from where the redirect leads; the dialog names the episode's own uri.
        assertEquals("moved: Artist: Artist B\nAlbum: Album B\nYear: 2002\n\n" + base + "moved", trackInfo(screen, 1));
        // No metadata is registered for live.mp3, so all three values are empty.
        assertEquals("live.mp3: Artist: \nAlbum: \nYear: \n\n" + base + "live.mp3", trackInfo(screen, 2));
        // The missing album and year show as empty lines.
        assertEquals("c: Artist: Artist C\nAlbum: \nYear: \n\nfile:///sdcard/c.mp3", trackInfo(screen, 5));

        // Toast counts are taken relative to this point, so earlier toasts don't matter.
        int toasts = ShadowToast.shownToastCount();
        assertNull(trackInfo(screen, 3));
        assertEquals(toasts + 1, ShadowToast.shownToastCount());
        assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());

        // The missing path adds two toasts, not one, and the last one reports the server's 404.
        assertNull(trackInfo(screen, 4));
        assertEquals(toasts + 3, ShadowToast.shownToastCount());
        assertEquals("HTTP 404 Not Found", ShadowToast.getTextOfLatestToast());
        // The ftp uri is refused with its own message.
        assertNull(trackInfo(screen, 6));
        assertEquals("Not a track uri: ftp://127.0.0.1/d.mp3", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void showsTrackInfoOnBothListScreens() throws Exception
    {
        // Each manager's playlist is installed before its screen is built, so the screen lists
        // these items.
        Podcast14136_PlaylistManager.setCurrentPlaylist(playlist("14136"));
        check(Robolectric.buildActivity(Podcast14136.class).setup().get());
        Podcast28945_PlaylistManager.setLoadedPlaylist(playlist("28945"));
        check(Robolectric.buildActivity(Podcast28945.class).setup().get());
    }
}
