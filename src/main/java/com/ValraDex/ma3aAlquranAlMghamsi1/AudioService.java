package com.ValraDex.ma3aAlquranAlMghamsi1;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

// SKELETON: to be written (issue 6).
public class AudioService extends Service
{
    public enum State { Preparing, Playing, Paused, Stopped }

    private static Playlist playlist;

    int playerType;
    State state = State.Stopped;
    int trackIndex = -1;

    static void setPlaylist(Playlist newPlaylist) { playlist = newPlaylist; }
    static void replacePlaylist(Playlist newPlaylist) { playlist = newPlaylist; }

    Playlist getPlaylist() { return playlist; }
    AudioItem getCurrentItem() { return null; }
    int getPlayerType() { return playerType; }
    State getState() { return state; }
    boolean isPlaying() { return false; }
    boolean isPaused() { return false; }
    boolean isPrepared() { return false; }
    boolean isStreaming() { return false; }
    boolean isPlayingLocally() { return false; }
    boolean isPlayingFromCache() { return false; }
    int getPosition() { return 0; }
    int getDuration() { return 0; }
    void seekTo(int position) {}
    void prepare(boolean autoPlay) {}
    void setAutoPlay(boolean autoPlay) {}

    @Override
    public IBinder onBind(Intent intent)
    {
        return new ServiceBinder<>(this);
    }
}
