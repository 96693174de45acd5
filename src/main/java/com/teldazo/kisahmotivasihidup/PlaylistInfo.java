package com.teldazo.kisahmotivasihidup;

/**
 * Artist, album and year of a playlist entry.
 */
final class PlaylistInfo {
    public String artist;
    public String album;
    public String year;
}
