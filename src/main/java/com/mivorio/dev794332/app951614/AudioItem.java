/*
 * Holds one playlist track and lets it travel between components as a Parcelable. Its Type decides
 * how the track is played and offered: only ASSET entries resolve against an asset folder, only
 * REMOTE entries are downloadable, and REMOTE and STREAM entries show their uri. There are two
 * comparisons: equal for the full identity of an entry, and matches for its uri alone.
 */
package com.mivorio.dev794332.app951614;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import java.util.Locale;

/**
 * One track of a {@link Playlist}: an asset file, a remote file, a live stream or an entry of an
 * expanded podcast feed.
 */
public class AudioItem implements Parcelable {

    /**
     * The kinds of track, named by the strings of the *_track_types arrays ("asset", "remote",
     * "stream", "podcast").
     */
    public enum Type {
        ASSET, REMOTE, STREAM, PODCAST;

        public boolean isStream() {
            return this == STREAM;
        }

        static Type parse(String name) {
            // Trimmed and upper-cased with Locale.US, so " podcast " gives PODCAST in any device
            // locale; an unknown name throws IllegalArgumentException.
            return valueOf(name.trim().toUpperCase(Locale.US));
        }
    }

    public String title;
    public String description;
    public String uri;
    public String artist;
    public String album;
    public String year;
    public Type type;

    public AudioItem(String uri, String title, String description, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    protected AudioItem(Parcel in) {
        // Fields are read in exactly the order writeToParcel writes them, so the two must change
        // together.
        title = in.readString();
        description = in.readString();
        uri = in.readString();
        artist = in.readString();
        album = in.readString();
        year = in.readString();
        type = Type.valueOf(in.readString());
    }

    /**
     * @return a sentinel that matches no item
     */
    public static AudioItem empty() {
        return new AudioItem(null, null, null, Type.REMOTE);
    }

    /**
     * Null-safe equality: the same uri, type, title and description.
     */
    public static boolean equal(AudioItem a, AudioItem b) {
        if (a == b) {
            return true;
        }
        // artist, album and year are not compared.
        return a != null && b != null && a.type == b.type && TextUtils.equals(a.uri, b.uri)
                && TextUtils.equals(a.title, b.title) && TextUtils.equals(a.description, b.description);
    }

    /**
     * @return true when the other item plays the same uri
     */
    public boolean matches(AudioItem other) {
        // An item with a null uri matches nothing, not even itself.
        return other != null && uri != null && uri.equals(other.uri);
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /**
     * @return the asset's path under the playlist's asset folder; no folder uses the uri itself
     */
    public String getAssetPath(String assetFolder) {
        // Folder "music" and uri "a.mp3" give "music/a.mp3"; a null or empty folder gives "a.mp3".
        return assetFolder != null && assetFolder.length() > 0 ? assetFolder + "/" + uri : uri;
    }

    public boolean isDownloadable() {
        return type == Type.REMOTE;
    }

    /**
     * @return true when the uri is a web address worth showing or sharing
     */
    public boolean showsUri() {
        return type == Type.REMOTE || type.isStream();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(uri);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        // The type travels as its constant name, which the Parcel constructor reads back with
        // Type.valueOf.
        dest.writeString(type.name());
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in);
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
