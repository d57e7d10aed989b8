/*
 * Starts each podcast's list screen twice, as two processes would. On the first start
 * serveManagers() must see LOAD then EXPAND. The second start, with the in-memory playlists
 * cleared by newProcess(), must see LOAD alone and show the same titles. A tap on the second row
 * must open an episode screen titled with that row. The autoplay test checks that the pending
 * intents each list screen builds start AudioService on the requested track.
 */
package com.ValraDex.ma3aAlquranAlMghamsi1;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.IntentService;
import android.app.PendingIntent;
import android.content.Context;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowApplication;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Starts each launcher screen as the app does and prints what it shows: on the first start the
 * playlist is expanded from the resources and saved, on the next it is loaded from that file.
 */
@RunWith(RobolectricTestRunner.class)
public class StartTest
{
    /**
     * Plays the system's part for the services the screens start: each PlaylistManager intent is
     * handled by a manager built for it, and the broadcasts are delivered.
     */
    static List<String> serveManagers() throws Exception
    {
        List<String> actions = new ArrayList<>();
        Intent intent;
        // Keeps asking for the next started service, so starts queued while an earlier manager was
        // being handled are drained too.
        while ((intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null)
        {
            String name = intent.getComponent().getClassName();
            // Only playlist managers are run; any other service start is consumed and skipped.
            if (!name.endsWith("PlaylistManager")) continue;
            // Records the last part of the action, e.g. "…action.LOAD" gives LOAD.
            actions.add(intent.getAction().substring(intent.getAction().lastIndexOf('.') + 1));
            // Each intent gets its own manager, built with that intent and created, and
            // onHandleIntent is then invoked by reflection on this thread.
            IntentService manager = Robolectric.buildService(Class.forName(name).asSubclass(IntentService.class), intent).create().get();
            // getDeclaredMethod looks only at the manager's own class, so each manager must
            // declare onHandleIntent itself.
            Method handle = manager.getClass().getDeclaredMethod("onHandleIntent", Intent.class);
            handle.setAccessible(true);
            handle.invoke(manager, intent);
            // Idling delivers the manager's broadcasts before the next start is fetched, so a
            // screen reacting to them can queue more work.
            shadowOf(Looper.getMainLooper()).idle();
        }
        return actions;
    }

    /**
     * The episode screens' services are other issues' work: their binds are left unanswered.
     */
    static void leaveServicesUnbound()
    {
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        // Robolectric then leaves binds to these two components unconnected, so the screens run
        // without the audio or cache service.
        app.declareComponentUnbindable(new ComponentName(RuntimeEnvironment.getApplication(), AudioService.class));
        app.declareComponentUnbindable(new ComponentName(RuntimeEnvironment.getApplication(), AudioCacheService.class));
    }

    static List<String> shown(Activity screen)
    {
        ListView list = screen.findViewById(R.id.episode_list);
        List<String> titles = new ArrayList<>();
        // Titles are read straight from the adapter, so the rows need not be laid out.
        for (int i = 0; i < list.getAdapter().getCount(); i++) titles.add((String) list.getAdapter().getItem(i));
        // Printed so the run's output shows what each screen listed.
        System.out.println(screen.getTitle() + ": " + titles);
        return titles;
    }

    /**
     * The managers' playlists live as long as the process: a new one starts without them.
     */
    private static void newProcess()
    {
        // Both managers keep their playlists in static fields, which outlive an activity in the
        // same JVM.
        Podcast14136_PlaylistManager.setCurrentPlaylist(null);
        Podcast28945_PlaylistManager.setLoadedPlaylist(null);
    }

    private void start(Class<? extends Activity> screenClass, List<String> episodes) throws Exception
    {
        leaveServicesUnbound();
        newProcess();
        // setup() runs the screen up to resumed, and the service starts it queued are handled
        // next.
        ActivityController<? extends Activity> first = Robolectric.buildActivity(screenClass).setup();
        // No saved file exists yet, so the load is followed by an expansion from the resources.
        assertEquals(Arrays.asList("LOAD", "EXPAND"), serveManagers());
        assertEquals(episodes, shown(first.get()));
        // The first screen is torn down before the second start, as it would be when a process
        // ends.
        first.stop().destroy();

        newProcess();
        Activity next = Robolectric.buildActivity(screenClass).setup().get();
        // The expansion saved its file, so a fresh start only loads.
        assertEquals(Arrays.asList("LOAD"), serveManagers());
        assertEquals(episodes, shown(next));

        ListView list = next.findViewById(R.id.episode_list);
        // Row 1 is the second episode, and the click must start an episode screen.
        shadowOf(list).performItemClick(1);
        Intent open = shadowOf(next).getNextStartedActivity();
        // The episode screen is built from the exact intent the list sent, so its track extra is
        // the one under test.
        Activity episode = Robolectric.buildActivity(Class.forName(open.getComponent().getClassName()).asSubclass(Activity.class), open).setup().get();
        String title = ((TextView) episode.findViewById(R.id.title_text)).getText().toString();
        System.out.println("  tap 2: " + title + ", " + ((TextView) episode.findViewById(R.id.track_text)).getText());
        // The episode's title must equal the tapped row's text.
        assertEquals(episodes.get(1), title);
    }

    @Test
    public void startsBothListScreens() throws Exception
    {
        start(Podcast14136.class, Arrays.asList("Episode 1", "Episode 2", "Episode 3"));
        start(Podcast28945.class, Arrays.asList("Talk 1", "Talk 2", "Live"));
    }

    @Test
    public void autoplayIntentsPlayTheirTrack() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        // The first list screen builds a pending intent for track 1 and the second for track 2.
        PendingIntent[] autoplays = {
            Podcast14136.createAutoplayIntent(context, new Playlist("14136", "Podcast"), 1, "Episode 2", 7),
            Podcast28945.createPendingPlayIntent(context, new Playlist("28945", "Podcast"), 2, "Live", 8) };
        for (int i = 0; i < 2; i++)
        {
            // send() fires the pending intent, which Robolectric records as a started service.
            autoplays[i].send();
            Intent play = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
            assertEquals(AudioService.class.getName(), play.getComponent().getClassName());
            assertEquals("com.ValraDex.ma3aAlquranAlMghamsi1.audio.action.PLAY", play.getAction());
            // i + 1 is the index each builder was given: 1 for the first and 2 for the second.
            assertEquals(i + 1, play.getIntExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.TRACK_INDEX", -1));
            // Both intents carry player type 2.
            assertEquals(2, play.getIntExtra("com.ValraDex.ma3aAlquranAlMghamsi1.extra.PLAYER_TYPE", 0));
        }
    }
}
