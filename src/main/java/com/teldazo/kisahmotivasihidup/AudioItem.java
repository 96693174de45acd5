/*
 * Holds one playlist track as an immutable value built through Builder, whose missing type becomes
 * LOCAL_ASSET. Two comparisons coexist: equals checks all seven fields exactly, while sameItem
 * only asks whether two items are the same track, by type and by URI after normalizeUrl, ignoring
 * case. The item crosses process boundaries as a Parcel of six strings followed by the type's
 * name.
 */
package com.teldazo.kisahmotivasihidup;

import android.os.Parcel;
import android.os.Parcelable;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;
import java.util.Objects;

/**
 * One track of a playlist: a bundled file (its name under the playlist's audio folder), a remote
 * file or a live stream (their URLs).
 */
public class AudioItem implements Parcelable {

    public enum Type {
        LOCAL_ASSET, REMOTE_FILE, LIVE_STREAM;

        public boolean isLive() {
            return this == LIVE_STREAM;
        }
    }

    public final String uri, title, description, artist, album, year;
    public final Type type;

    /**
     * Every field of this shared item is null except type, which the constructor turns into
     * LOCAL_ASSET; empty returns this one instance on each call.
     */
    private static final AudioItem EMPTY = new Builder().build();

    /**
     * Fields left unset stay null; each build call makes a new item from the fields as they stand
     * then.
     */
    public static class Builder {
        public String uri, title, description, artist, album, year;
        public Type type;

        public AudioItem build() {
            return new AudioItem(uri, title, description, artist, album, year, type);
        }
    }

    private AudioItem(String uri, String title, String description, String artist, String album,
            String year, Type type) {
        this.uri = uri;
        this.title = title;
        this.description = description;
        this.artist = artist;
        this.album = album;
        this.year = year;
        // An item with no type is a bundled file.
        this.type = (type != null ? type : Type.LOCAL_ASSET);
    }

    // The item with no URI and no text.
    public static AudioItem empty() {
        return EMPTY;
    }

    /**
     * Both kinds are read from their URL rather than from the assets, but only REMOTE_FILE counts
     * as downloadable.
     */
    public boolean isStream() {
        return type == Type.REMOTE_FILE || type == Type.LIVE_STREAM;
    }

    public boolean isDownloadable() {
        return type == Type.REMOTE_FILE;
    }

    public boolean isLocalAsset() {
        return type == Type.LOCAL_ASSET;
    }

    // The same track: both null, or the same type at the same normalized URI.
    public static boolean sameItem(AudioItem a, AudioItem b) {
        if (a == null || b == null) {
            return a == b;
        }
        String ua = normalizeUrl(a.uri), ub = normalizeUrl(b.uri);
        return a.type == b.type && (ua == null ? ub == null : ua.equalsIgnoreCase(ub));
    }

    /**
     * One spelling of a URL: scheme and host in lower case, no default port, "/" for an empty
     * path, no fragment. A string that is not a URL with a host comes back trimmed.
     */
    public static String normalizeUrl(String url) {
        if (url == null) {
            return null;
        }
        String trimmed = url.trim();
        try {
            URI u = new URI(trimmed).normalize();
            String scheme = u.getScheme(), host = u.getHost();
            // A relative name such as "song.mp3" has no scheme or host, so it is only trimmed.
            if (scheme == null || host == null) {
                return trimmed;
            }
            scheme = scheme.toLowerCase(Locale.US);
            int port = u.getPort();
            // Only each scheme's own default port is dropped, so https on port 80 keeps ":80".
            if (("http".equals(scheme) && port == 80) || ("https".equals(scheme) && port == 443)) {
                port = -1;
            }
            String path = u.getRawPath();
            // The fragment is never appended, and user info and query stay in their raw,
            // still-encoded form.
            return scheme + "://" + (u.getRawUserInfo() != null ? u.getRawUserInfo() + "@" : "")
                    + host.toLowerCase(Locale.US) + (port != -1 ? ":" + port : "")
                    + (path == null || path.isEmpty() ? "/" : path)
                    + (u.getRawQuery() != null ? "?" + u.getRawQuery() : "");
        } catch (URISyntaxException e) {
            return trimmed;
        }
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof AudioItem)) {
            return false;
        }
        AudioItem other = (AudioItem) o;
        // The raw URI is compared here, so two items that sameItem treats as one track can still
        // be unequal.
        return type == other.type && ObjectUtils.equal(uri, other.uri)
                && ObjectUtils.equal(title, other.title)
                && ObjectUtils.equal(description, other.description)
                && ObjectUtils.equal(artist, other.artist) && ObjectUtils.equal(album, other.album)
                && ObjectUtils.equal(year, other.year);
    }

    @Override
    public int hashCode() {
        return Objects.hash(uri, title, description, artist, album, year, type);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeString(artist);
        dest.writeString(album);
        dest.writeString(year);
        // The constructor never leaves type null, so name() is safe. createFromParcel must read
        // the strings back in this same order.
        dest.writeString(type.name());
    }

    public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
        @Override
        public AudioItem createFromParcel(Parcel in) {
            return new AudioItem(in.readString(), in.readString(), in.readString(),
                    in.readString(), in.readString(), in.readString(), Type.valueOf(in.readString()));
        }

        @Override
        public AudioItem[] newArray(int size) {
            return new AudioItem[size];
        }
    };
}
