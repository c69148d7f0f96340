package com.almenix.app;

/**
 * Stand-in for the app's player, which the first commit doesn't hold: no playback engine, only the
 * two hooks the playlist service calls, keeping the playlist they are handed as the current one.
 */
public class AudioService {
    static volatile Playlist currentPlaylist;

    static void onPlaylistLoaded(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static void onPlaylistExpanded(Playlist playlist) {
        currentPlaylist = playlist;
    }
}
