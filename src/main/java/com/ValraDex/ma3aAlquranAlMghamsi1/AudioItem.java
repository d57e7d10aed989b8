/*
 * Carries an episode's text fields, duration and track type between components as a Parcelable.
 * The uri checks build on each other: isLocal is asset or local file, and isCached is a local file
 * inside the cache directory.
 */
package com.ValraDex.ma3aAlquranAlMghamsi1;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

/**
 * One episode of a playlist. Its track type "stream" marks a live stream; any other type is a
 * file. The uri tells remote (http, https), asset and local files apart.
 */
public class AudioItem implements Parcelable
{
    public String title;
    public String uri;
    public String description;
    public String author;
    public String subtitle;
    public String pubDate;
    /**
     * Seconds; 0 when unknown.
     */
    public int duration;
    public String trackType;

    public AudioItem() {}

    /**
     * Fields are read in the order writeToParcel writes them; any change must be made in both.
     */
    protected AudioItem(Parcel in)
    {
        title = in.readString();
        uri = in.readString();
        description = in.readString();
        author = in.readString();
        subtitle = in.readString();
        pubDate = in.readString();
        duration = in.readInt();
        trackType = in.readString();
    }

    public boolean isSameAs(AudioItem other)
    {
        // Both uri and title must match; TextUtils.equals counts two nulls as equal.
        return other != null && TextUtils.equals(uri, other.uri) && TextUtils.equals(title, other.title);
    }

    public boolean isLiveStream()
    {
        return "stream".equals(trackType);
    }

    public boolean isRemote()
    {
        // A live stream over http is not remote.
        return uri != null && (uri.startsWith("http://") || uri.startsWith("https://")) && !isLiveStream();
    }

    public boolean isAsset()
    {
        return uri != null && uri.startsWith("file:///android_asset/");
    }

    public boolean isLocalFile()
    {
        return uri != null && (uri.startsWith("/") || uri.startsWith("file://")) && !isAsset();
    }

    public boolean isLocal()
    {
        return isAsset() || isLocalFile();
    }

    /**
     * True for a local file inside the download cache.
     */
    public boolean isCached()
    {
        return isLocalFile() && uri.replace("file://", "").startsWith(AudioCacheMap.EMPTY_MAP.getCacheDirectory());
    }

    @Override
    public void writeToParcel(Parcel dest, int flags)
    {
        dest.writeString(title);
        dest.writeString(uri);
        dest.writeString(description);
        dest.writeString(author);
        dest.writeString(subtitle);
        dest.writeString(pubDate);
        dest.writeInt(duration);
        dest.writeString(trackType);
    }

    @Override
    public int describeContents()
    {
        return 0;
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>()
    {
        @Override
        public AudioItem createFromParcel(Parcel in)
        {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size)
        {
            return new AudioItem[size];
        }
    };
}
