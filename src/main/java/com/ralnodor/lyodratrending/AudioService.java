/*
 * Static holder for the playlist that PlaylistManager sets after a fresh load or an expansion. It
 * is volatile, so getPlaylist on any thread sees the latest one.
 */
package com.ralnodor.lyodratrending;

/**
 * The player's side of the playlists: it keeps the playlist that the PlaylistManager tells it of.
 */
final class AudioService {

    private static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loadedPlaylist) {
        playlist = loadedPlaylist;
    }

    static void onPlaylistExpanded(Playlist expandedPlaylist) {
        playlist = expandedPlaylist;
    }

    static Playlist getPlaylist() {
        return playlist;
    }
}
