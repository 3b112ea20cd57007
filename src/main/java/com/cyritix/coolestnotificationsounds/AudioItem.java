/*
 * Holds a playlist entry: its URL, display texts and track type. It also holds artist, album and
 * year fields that are mutable and play no part in identity. matches() compares only URL and type,
 * equals() adds title and description, and hashCode() uses URL and type so equal items hash alike.
 * The item travels between components as a Parcelable, and the read order must mirror the write
 * order.
 */
package com.cyritix.coolestnotificationsounds;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;
import java.util.Objects;

/**
 * One sound of a playlist: a file in the assets, a remote file, a live stream or a podcast feed,
 * as its track-type word in the resources says.
 */
public class AudioItem implements Parcelable {

    /** The track types, named by the words of the screens' track-type arrays. */
    public enum Type {
        ASSET, REMOTE, STREAM, PODCAST;

        /** @return the type that a track-type word ("asset", "remote", "stream", "podcast") names. */
        public static Type parse(String word) {
            // The word is trimmed and upper-cased before lookup, so " Remote " gives REMOTE. A
            // word that names no type makes valueOf throw IllegalArgumentException.
            return valueOf(word.trim().toUpperCase(Locale.ROOT));
        }

        public boolean isLiveStream() {
            return this == STREAM;
        }
    }

    /**
     * This one instance is shared by every caller of empty(). It has an empty URL and the ASSET
     * type.
     */
    private static final AudioItem EMPTY = new AudioItem("", "", "", Type.ASSET);

    public final String url;
    public final String title;
    public final String description;
    /**
     * These fields can be set after construction and are left out of matches, equals and hashCode.
     */
    public String artist;
    public String album;
    public String year;
    public final Type type;

    public AudioItem(String url, String title, String description, Type type) {
        this.url = url;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /** @return an item that matches no sound of a playlist. */
    public static AudioItem empty() {
        return EMPTY;
    }

    public boolean isAsset() {
        return type == Type.ASSET;
    }

    /** @return true for a sound reached over the network. */
    public boolean isRemote() {
        // STREAM and PODCAST count as remote too, not only REMOTE.
        return type != Type.ASSET;
    }

    /** @return true for a remote file, which the download cache can keep. */
    public boolean isCacheable() {
        return type == Type.REMOTE;
    }

    /** @return true when other is the same sound: same URL and type. */
    public boolean matches(AudioItem other) {
        // Title and description are ignored here, so a renamed entry at the same URL still
        // matches.
        return other != null && type == other.type && url.equals(other.url);
    }

    /** Null-safe equality. */
    public static boolean areSame(AudioItem a, AudioItem b) {
        return a == null ? b == null : a.equals(b);
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // This is stricter than matches(), yet still consistent with hashCode, because items that
        // are equal always share URL and type.
        return matches(other) && Objects.equals(title, other.title) && Objects.equals(description, other.description);
    }

    @Override
    public int hashCode() {
        return Objects.hash(url, type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The fields are written in the exact order that createFromParcel reads them back.
        out.writeString(url);
        out.writeString(title);
        out.writeString(description);
        // The type is stored as its constant name and restored with Type.valueOf, not with
        // parse().
        out.writeString(type.name());
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
    }

    public static final Creator<AudioItem> CREATOR = new Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            // Java evaluates constructor arguments left to right, so the three strings are read as
            // URL, title, description, which is the order they were written.
            AudioItem item = new AudioItem(in.readString(), in.readString(), in.readString(), Type.valueOf(in.readString()));
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
