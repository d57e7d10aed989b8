/*
 * Keeps one podcast's episodes in order, together with the current index and the player state, and
 * provides two helpers that produce such playlists. PlaylistStore saves a playlist to a private
 * app file and loads it back in two steps. First open checks a magic number and reads the saved
 * time. Then read builds the playlist from the bytes that open kept, so read must follow a
 * successful open. PlaylistExpander turns parallel string arrays into items with expand and then
 * returns the playlist with build. Both helpers expose volatile flags, so another thread can poll
 * their progress or cancel them while they work.
 */
package com.ValraDex.ma3aAlquranAlMghamsi1;

import android.content.Context;
import android.text.TextUtils;

import java.io.BufferedOutputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The episodes of one podcast with its metadata, the index of the episode the player is on and
 * the player's state for it. className and classNameFragment name the screen that owns it; the
 * fragment defaults to the id.
 */
public class Playlist
{
    public String id;
    public String title;
    public String author;
    public String imageUrl;
    public String description;
    public String link;
    public String folderPath;
    public String filePrefix;
    public String fileExtension;
    public String mediaType;
    public String className = "";
    public String classNameFragment;
    /**
     * Volatile, so a state written on one thread is seen on others; it starts as Stopped.
     */
    public volatile AudioService.State state = AudioService.State.Stopped;

    private final List<AudioItem> items = new ArrayList<>();
    /**
     * -1 means there is no current item; getCurrentItem then returns null through getItem's range
     * check.
     */
    private volatile int currentIndex = -1;

    public Playlist(String id, String title)
    {
        this.id = id;
        this.title = title;
        classNameFragment = id;
    }

    public int size()
    {
        return items.size();
    }

    public boolean isValidIndex(int index)
    {
        return index >= 0 && index < items.size();
    }

    /**
     * Null for an index outside the playlist.
     */
    public AudioItem getItem(int index)
    {
        return isValidIndex(index) ? items.get(index) : null;
    }

    public int getCurrentIndex()
    {
        return currentIndex;
    }

    /**
     * There is no range check here, so any int is stored; an out-of-range value makes
     * getCurrentItem return null.
     */
    void setCurrentIndex(int index)
    {
        currentIndex = index;
    }

    public AudioItem getCurrentItem()
    {
        return getItem(currentIndex);
    }

    /**
     * Appends without checking, so the same item can appear twice.
     */
    void add(AudioItem item)
    {
        items.add(item);
    }

    /**
     * Two instances are the same playlist when they have the same id.
     */
    public boolean isSamePlaylist(Playlist other)
    {
        // TextUtils.equals treats two null ids as equal, so two playlists without an id match; a
        // null other never does.
        return other != null && TextUtils.equals(id, other.id);
    }

    /**
     * Writes a playlist to a file in the app's files and reads it back. The file starts with the
     * time it was saved, which open() reads before read() reads the playlist itself.
     */
    public static class PlaylistStore
    {
        /**
         * Set from another thread to stop read between items; a cancelled read returns null
         * instead of a partial playlist.
         */
        public enum CancelMode { NONE, CANCELLED }

        /**
         * Written first and checked first, so a file of another kind fails in open before any
         * field is read.
         */
        private static final int MAGIC = 0x504c5354;

        public volatile CancelMode cancelMode = CancelMode.NONE;
        /**
         * Set by open from the file header and by write to the time of saving; read leaves it
         * unchanged.
         */
        public long savedMillis;

        /**
         * Set by the one-argument constructor for write, and replaced by read with the playlist it
         * built.
         */
        private Playlist playlist;
        /**
         * Holds the whole file in memory between open and read; it is null before open and after
         * close.
         */
        private DataInputStream in;
        /**
         * Volatile so another thread can poll them; loading stays true from the start of open
         * until read finishes or open fails.
         */
        private volatile boolean loading, saving, failed;

        public PlaylistStore() {}

        public PlaylistStore(Playlist playlist)
        {
            this.playlist = playlist;
        }

        public boolean isCancelled() { return cancelMode == CancelMode.CANCELLED; }

        public boolean isFailed() { return failed; }

        public boolean isLoading() { return loading; }

        public boolean isSaving() { return saving; }

        /**
         * Throws FileNotFoundException when there is no such file, and IOException when it is not a
         * playlist file. The file is read whole and closed here, since a caller may stop after
         * open (a stale playlist) without calling read.
         */
        public void open(Context context, String filename) throws IOException
        {
            loading = true;
            try (InputStream file = context.openFileInput(filename))
            {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                // read on a non-empty buffer returns at least one byte or -1, so the loop ends
                // only at end of file.
                for (int n; (n = file.read(buffer)) > 0; ) bytes.write(buffer, 0, n);
                in = new DataInputStream(new ByteArrayInputStream(bytes.toByteArray()));
                // A file shorter than four bytes throws EOFException here, which the catch handles
                // like a wrong magic number.
                if (in.readInt() != MAGIC) throw new IOException(filename + " is not a playlist file");
                // Leaves the stream positioned at the id, the first field read expects.
                savedMillis = in.readLong();
            }
            catch (IOException e)
            {
                // The flags are set and the buffer dropped before rethrowing, so the caller sees
                // failed true and loading false.
                failed = true;
                loading = false;
                close();
                throw e;
            }
        }

        /**
         * Null when cancelled while reading.
         */
        public Playlist read(Context context) throws IOException
        {
            try
            {
                // Fields are read in exactly the order write emits them, so a change on either
                // side must be mirrored on the other or every later field shifts. Java evaluates
                // arguments left to right, so the first string is the id and the second the title.
                Playlist result = new Playlist(readString(), readString());
                result.author = readString();
                result.imageUrl = readString();
                result.description = readString();
                result.link = readString();
                result.folderPath = readString();
                result.filePrefix = readString();
                result.fileExtension = readString();
                result.mediaType = readString();
                result.className = readString();
                result.classNameFragment = readString();
                // The count comes from the file; a zero or negative value skips the loop and
                // yields a playlist with no items.
                int count = in.readInt();
                for (int i = 0; i < count; i++)
                {
                    // Cancel is checked once per item, not per field; on a cancel the finally
                    // still clears loading and closes the buffer.
                    if (isCancelled()) return null;
                    AudioItem item = new AudioItem();
                    item.title = readString();
                    item.uri = readString();
                    item.description = readString();
                    item.author = readString();
                    item.subtitle = readString();
                    item.pubDate = readString();
                    item.duration = in.readInt();
                    item.trackType = readString();
                    result.add(item);
                }
                playlist = result;
                return result;
            }
            catch (IOException e)
            {
                failed = true;
                throw e;
            }
            finally
            {
                // Runs on success, cancel and failure alike, so loading never stays true after
                // read and the buffer is always released.
                loading = false;
                close();
            }
        }

        public void write(Context context, String filename) throws IOException
        {
            saving = true;
            // MODE_PRIVATE replaces any earlier file of that name; try-with-resources closes the
            // stream, flushing its buffer, before the catch and finally run, so a failing close
            // also sets failed.
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                    context.openFileOutput(filename, Context.MODE_PRIVATE))))
            {
                out.writeInt(MAGIC);
                // savedMillis changes even if a later write fails; failed tells the two cases
                // apart.
                savedMillis = System.currentTimeMillis();
                out.writeLong(savedMillis);
                // Neither state nor currentIndex is written, so a reloaded playlist starts Stopped
                // at index -1.
                writeString(out, playlist.id);
                writeString(out, playlist.title);
                writeString(out, playlist.author);
                writeString(out, playlist.imageUrl);
                writeString(out, playlist.description);
                writeString(out, playlist.link);
                writeString(out, playlist.folderPath);
                writeString(out, playlist.filePrefix);
                writeString(out, playlist.fileExtension);
                writeString(out, playlist.mediaType);
                writeString(out, playlist.className);
                writeString(out, playlist.classNameFragment);
                out.writeInt(playlist.size());
                for (int i = 0; i < playlist.size(); i++)
                {
                    AudioItem item = playlist.getItem(i);
                    writeString(out, item.title);
                    writeString(out, item.uri);
                    writeString(out, item.description);
                    writeString(out, item.author);
                    writeString(out, item.subtitle);
                    writeString(out, item.pubDate);
                    out.writeInt(item.duration);
                    writeString(out, item.trackType);
                }
            }
            catch (IOException e)
            {
                failed = true;
                throw e;
            }
            finally
            {
                saving = false;
            }
        }

        private String readString() throws IOException
        {
            // Each string is stored as a flag and then, only when the flag is true, modified
            // UTF-8; this keeps null apart from empty. For example, null is the single byte 0,
            // while "" is byte 1 followed by a two-byte length of 0.
            return in.readBoolean() ? in.readUTF() : null;
        }

        private static void writeString(DataOutputStream out, String value) throws IOException
        {
            out.writeBoolean(value != null);
            // writeUTF throws UTFDataFormatException for a string over 65535 encoded bytes, which
            // fails the whole write.
            if (value != null) out.writeUTF(value);
        }

        private void close()
        {
            // Returns at once when nothing is open, so both open's catch and read's finally can
            // call it.
            if (in == null) return;
            try { in.close(); } catch (IOException ignored) {}
            in = null;
        }
    }

    /**
     * Builds a playlist from parallel arrays of file names, titles, descriptions and track types.
     * Each uri is folderPath + filePrefix + file + fileExtension, a missing part counting as empty;
     * the metadata set on the expander is copied onto the playlist and its items.
     */
    public static class PlaylistExpander
    {
        /**
         * Set by the caller before expand and build. expand uses folderPath, filePrefix,
         * fileExtension and author, and build copies all eight onto the playlist.
         */
        public String folderPath, filePrefix, fileExtension, mediaType;
        public String author, imageUrl, description, link;

        private final String id, title;
        private final List<AudioItem> items = new ArrayList<>();
        /**
         * pending is true until expand starts, and running is true only while its loop runs. They
         * are volatile so another thread can watch them, and cancelled stops the loop between
         * items.
         */
        private volatile boolean pending = true, running, cancelled;

        public PlaylistExpander(String id, String title)
        {
            this.id = id;
            this.title = title;
        }

        public void cancel() { cancelled = true; }

        public boolean isCancelled() { return cancelled; }

        public boolean isPending() { return pending; }

        public boolean isRunning() { return running; }

        /**
         * Returns this so build can be chained. titles, descriptions and trackTypes may be shorter
         * than files: a missing title falls back to the file name, and the others fall back to
         * null. For example, folderPath "a/", filePrefix null, file "01" and fileExtension ".mp3"
         * give the uri "a/01.mp3". Calling expand again appends to the same items.
         */
        public PlaylistExpander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes)
        {
            pending = false;
            running = true;
            for (int i = 0; i < files.length && !cancelled; i++)
            {
                AudioItem item = new AudioItem();
                item.uri = part(folderPath) + part(filePrefix) + files[i] + part(fileExtension);
                item.title = (i < titles.length ? titles[i] : files[i]);
                item.description = (i < descriptions.length ? descriptions[i] : null);
                item.trackType = (i < trackTypes.length ? trackTypes[i] : null);
                item.author = author;
                // Every item's subtitle is the playlist title, not a value per file.
                item.subtitle = title;
                items.add(item);
            }
            running = false;
            return this;
        }

        /**
         * Null when cancelled.
         */
        public Playlist build()
        {
            // A cancel during or after expand makes build return null, even when items were
            // already made.
            if (cancelled) return null;
            // className and classNameFragment are not set here, so they keep the constructor's
            // defaults.
            Playlist playlist = new Playlist(id, title);
            playlist.author = author;
            playlist.imageUrl = imageUrl;
            playlist.description = description;
            playlist.link = link;
            playlist.folderPath = folderPath;
            playlist.filePrefix = filePrefix;
            playlist.fileExtension = fileExtension;
            playlist.mediaType = mediaType;
            // Items are added by reference, so the expander and the playlist hold the same
            // AudioItem objects.
            for (AudioItem item : items) playlist.add(item);
            return playlist;
        }

        private static String part(String value)
        {
            return value != null ? value : "";
        }
    }
}
