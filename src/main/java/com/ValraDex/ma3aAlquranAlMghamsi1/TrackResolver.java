/*
 * Resolves an episode uri on a worker thread and reports the outcome once, on the main looper. The
 * public resolve runs the synchronous resolve(String), maps a MalformedURLException to code -1 and
 * any other IOException to -3, and then posts a single runnable. Success calls onResolved only.
 * Failure calls onError and then onFailed, in that order, so onFailed can read whatever onError
 * stored: Podcast28945 toasts the message it keeps.
 */
package com.ValraDex.ma3aAlquranAlMghamsi1;

import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

/**
 * Finds the track an episode's uri plays: a remote uri is requested, following redirects, and
 * resolves to its final url; a local one resolves to its path. The work runs on its own thread;
 * the listener, and after an error onFailed, are called on the main thread.
 */
public class TrackResolver
{
    public interface ResolveListener
    {
        void onResolved(ResolvedTrack track);

        void onError(String message, int code);
    }

    /**
     * Used for a null or empty uri, a uri URL can't parse, or a protocol other than http or https
     * at any hop.
     */
    private static final int ERROR_BAD_URI = -1;
    /**
     * Used for every other IOException: a connect or read timeout, a network failure, or a final
     * status outside 2xx.
     */
    private static final int ERROR_REQUEST_FAILED = -3;

    /**
     * Redirects 0 to 4 are followed, so five in all. A sixth 3xx, or any 3xx without a Location
     * header, falls to the non-2xx branch and fails as an HTTP error.
     */
    private static final int MAX_REDIRECTS = 5;
    /**
     * Applies separately to connecting and to reading on each hop, so a chain of redirects can
     * take longer than this in total.
     */
    private static final int TIMEOUT_MILLIS = 15000;

    public static void resolve(final String uri, final ResolveListener listener, final Runnable onFailed)
    {
        // Bound to the main looper, so the listener runs on the main thread whatever thread called
        // resolve.
        final Handler handler = new Handler(Looper.getMainLooper());
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // track stays null on any caught failure, and the posted runnable chooses its
                // branch by that alone.
                ResolvedTrack track = null;
                String message = null;
                int code = 0;
                try
                {
                    track = resolve(uri);
                }
                catch (MalformedURLException e)
                {
                    // MalformedURLException extends IOException, so it has to be caught before
                    // IOException to get its own code.
                    message = e.getMessage();
                    code = ERROR_BAD_URI;
                }
                catch (IOException e)
                {
                    // The message is never null here; for an exception without one it falls back
                    // to the class name from toString.
                    message = (e.getMessage() != null ? e.getMessage() : e.toString());
                    code = ERROR_REQUEST_FAILED;
                }
                final ResolvedTrack resolved = track;
                final String errorMessage = message;
                final int errorCode = code;
                handler.post(new Runnable()
                {
                    @Override
                    public void run()
                    {
                        if (resolved != null)
                        {
                            listener.onResolved(resolved);
                        }
                        else
                        {
                            listener.onError(errorMessage, errorCode);
                            onFailed.run();
                        }
                    }
                });
            }
        }).start();
    }

    /**
     * Blocks on the network, so it must run off the main thread.
     */
    static ResolvedTrack resolve(String uri) throws IOException
    {
        if (uri == null || uri.length() == 0) throw new MalformedURLException("No uri");
        // An absolute path is taken as a local file as it is, e.g. "/sdcard/ep1.mp3" gives
        // ResolvedTrack("/sdcard/ep1.mp3", false).
        if (uri.startsWith("/")) return new ResolvedTrack(uri, false);
        if (uri.startsWith("file://")) return new ResolvedTrack(Uri.parse(uri).getPath(), false);

        URL url = new URL(uri);
        // The loop ends only by a return or a throw; redirects counts the hops followed so far.
        for (int redirects = 0; ; redirects++)
        {
            // Checked on every hop, so a redirect to another protocol such as ftp fails with code
            // -1.
            if (!"http".equals(url.getProtocol()) && !"https".equals(url.getProtocol()))
                throw new MalformedURLException("Not a track uri: " + url);
            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
            // Redirects are followed here, so that one from http to https is followed too.
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);
            try
            {
                int status = connection.getResponseCode();
                String location = connection.getHeaderField("Location");
                if (status / 100 == 3 && location != null && redirects < MAX_REDIRECTS)
                    url = new URL(url, location);
                else if (status / 100 != 2)
                    throw new IOException("HTTP " + status + " " + connection.getResponseMessage());
                else
                    return new ResolvedTrack(url.toString(), true);
            }
            finally
            {
                // Runs on every hop, the successful one too. The body is never read here, and
                // readInfo opens the returned url again.
                connection.disconnect();
            }
        }
    }
}
