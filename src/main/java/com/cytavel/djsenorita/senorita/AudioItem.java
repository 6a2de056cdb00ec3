/*
 * Parcelable value for one playlist track, carrying its texts, a location and a TrackType that
 * decides where the player loads it from. Fields default to empty strings and FILE, so an item
 * made with the no-argument constructor has no null fields. writeToParcel and CREATOR write and
 * read the same seven fields in the same order. sameAs compares only location and type and ignores
 * the texts.
 */
package com.cytavel.djsenorita.senorita;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Locale;

/** One track of a playlist: its texts, its location and what kind of track it is. */
public class AudioItem implements Parcelable {

    /** The kinds of entry a playlist's track types array names, in lower case. */
    public enum TrackType {
        /** A file bundled in the app's assets, below the playlist's folder. */
        ASSET,
        /** A remote file, which can be downloaded. */
        FILE,
        /** A remote live stream. */
        STREAM,
        /** A remote playlist, expanded into the tracks it lists. */
        PLAYLIST;

        public boolean isLiveStream() {
            return this == STREAM;
        }

        /** The type a track types entry names; an unknown name is a remote file. */
        static TrackType of(String name) {
            try {
                // Trimmed and upper-cased with Locale.US, so a value such as " Stream " maps to
                // STREAM whatever the device locale.
                return valueOf(name.trim().toUpperCase(Locale.US));
            } catch (IllegalArgumentException | NullPointerException e) {
                return FILE;
            }
        }
    }

    public String title = "";
    public String description = "";
    public String artist = "";
    public String album = "";
    public String year = "";
    public String location = "";
    public TrackType type = TrackType.FILE;

    public AudioItem() {
    }

    AudioItem(String location, String title, String description, TrackType type) {
        this.location = location;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    /**
     * Every type except ASSET counts as remote, including live streams and remote playlists.
     */
    public boolean isRemote() {
        return type != TrackType.ASSET;
    }

    public boolean isAsset() {
        return type == TrackType.ASSET;
    }

    /**
     * Only FILE items are downloadable; streams and playlists are not.
     */
    public boolean isDownloadable() {
        return type == TrackType.FILE;
    }

    /** The same track: the same location and kind. */
    public boolean sameAs(AudioItem other) {
        // Titles and tags play no part, so two entries for the same file with different titles
        // still match.
        return other != null && location.equals(other.location) && type == other.type;
    }

    public static boolean sameItem(AudioItem first, AudioItem second) {
        // Two nulls count as the same track; a null never matches an item.
        return first == null ? second == null : first.sameAs(second);
    }

    /** A placeholder that is the same as no real track. */
    public static AudioItem empty() {
        return new AudioItem();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        // The order here must match createFromParcel field for field; a change to one must be made
        // in the other.
        out.writeString(title);
        out.writeString(description);
        out.writeString(artist);
        out.writeString(album);
        out.writeString(year);
        out.writeString(location);
        out.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            AudioItem item = new AudioItem();
            item.title = in.readString();
            item.description = in.readString();
            item.artist = in.readString();
            item.album = in.readString();
            item.year = in.readString();
            item.location = in.readString();
            // valueOf throws on a name that no constant has, unlike the lenient TrackType.of.
            item.type = TrackType.valueOf(in.readString());
            return item;
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
