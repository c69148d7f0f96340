/*
 * Drives the playlist manager service under Robolectric with LOAD, EXPAND, SAVE and CANCEL intents
 * that carry file names. Each test then checks the broadcasts sent, the playlist made current and
 * the files written to the app's files directory. Every test starts with no current playlist. sent
 * reduces broadcasts to short strings such as PLAYLIST_NOT_LOADED STALE, so a whole sequence can
 * be compared in one assertion. Several intents passed to start are all handed over before any of
 * them runs, and their broadcasts come back in the order the intents were given.
 */
package com.almenix.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of the action and broadcast names; without its last character it is also the name of
     * the preferences file that the status checks read.
     */
    private static final String PREFIX = PlaylistManager.getPackagePrefix();
    private AppHost host;

    @Before
    public void setUp() {
        host = new AppHost();
        // Reset because the current playlist is held on the class and would otherwise carry over
        // from one test to the next.
        PlaylistManager.setCurrentPlaylist(null);
    }

    private Intent intent(String action, String filename) {
        return new Intent(PREFIX + "action." + action).setClass(host.app, PlaylistManager.class)
                .putExtra(PlaylistManager.EXTRA_FILENAME, filename);
    }

    /**
     * All intents are handed over first and then run together, so the service receives them as one
     * batch in the given order.
     */
    private void start(Intent... intents) throws Exception {
        for (Intent intent : intents)
            host.start(intent);
        host.run();
    }

    /** Each broadcast as its name after "broadcast.", with its status where it has one. */
    private List<String> sent() {
        List<String> names = new ArrayList<>();
        for (Intent intent : AppHost.broadcasts) {
            String status = intent.getStringExtra(PlaylistManager.EXTRA_STATUS);
            // For example, a not-loaded broadcast with status STALE becomes PLAYLIST_NOT_LOADED
            // STALE, and a plain successful load becomes PLAYLIST_LOADED.
            names.add(intent.getAction().substring((PREFIX + "broadcast.").length()) + (status != null ? " " + status : ""));
        }
        return names;
    }

    /**
     * One-track playlist with id p1 and name Mine, stamped with the given timestamp, which the
     * load compares against its maximum age.
     */
    private void writePlaylist(String name, long timestamp) throws Exception {
        Files.write(host.app.getFileStreamPath(name).toPath(), ("{\"timestamp\":" + timestamp + ",\"id\":\"p1\",\"owner\":\"me\",\"name\":\"Mine\","
                + "\"tracks\":[{\"file\":\"a.mp3\",\"title\":\"A\",\"description\":\"\",\"type\":\"music\"}]}").getBytes());
    }

    @Test
    public void loadMakesTheFilesPlaylistCurrentAndHandsItToTheAudioService() throws Exception {
        writePlaylist("p1.json", System.currentTimeMillis());
        start(intent("LOAD", "p1.json"));
        assertEquals(List.of("PLAYLIST_LOADED"), sent());
        assertEquals("p1", AppHost.broadcasts.get(0).getStringExtra(PlaylistManager.EXTRA_PLAYLIST_ID));
        assertEquals("Mine", AudioService.currentPlaylist.name);
        assertEquals("a.mp3", PlaylistManager.getCurrentPlaylist().tracks.get(0).file);
    }

    @Test
    public void aStaleMissingOrUnnamedFileIsNotLoaded() throws Exception {
        // Twice the default maximum age makes this file stale; none.json does not exist, and an
        // empty name gives an error rather than not-found.
        writePlaylist("old.json", System.currentTimeMillis() - 2 * PlaylistManager.DEFAULT_MAX_AGE_MILLISECS);
        start(intent("LOAD", "old.json"), intent("LOAD", "none.json"), intent("LOAD", ""));
        assertEquals(List.of("PLAYLIST_NOT_LOADED STALE", "PLAYLIST_NOT_LOADED NOT_FOUND", "ERROR ERROR_LOADING"), sent());
        assertNull(PlaylistManager.getCurrentPlaylist());

        AppHost.broadcasts.clear();
        // A maximum age of 0 lifts the age check, so the same stale file now loads.
        start(intent("LOAD", "old.json").putExtra(PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0L));
        assertEquals(List.of("PLAYLIST_LOADED"), sent());
    }

    @Test
    public void expandAddsTheArraysTracksAndSavesTheExpandedPlaylist() throws Exception {
        writePlaylist("p2.json", System.currentTimeMillis());
        start(intent("LOAD", "p2.json"));
        AppHost.broadcasts.clear();
        // The expansion appends the tracks from four string arrays to the loaded one-track
        // playlist, giving three tracks with the second titled Noon, then saves the result to
        // expanded.json for the reload below.
        start(intent("EXPAND", "expanded.json")
                .putExtra(PlaylistManager.EXTRA_FILES_RES_ID, R.array.playlist_files)
                .putExtra(PlaylistManager.EXTRA_TITLES_RES_ID, R.array.playlist_titles)
                .putExtra(PlaylistManager.EXTRA_DESCRIPTIONS_RES_ID, R.array.playlist_descriptions)
                .putExtra(PlaylistManager.EXTRA_TRACK_TYPES_RES_ID, R.array.playlist_track_types)
                .putExtra(PlaylistManager.EXTRA_SAVE_AFTER_EXPANDING, true));
        assertEquals(List.of("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), sent());
        assertEquals(3, AudioService.currentPlaylist.tracks.size());
        assertEquals("Noon", AudioService.currentPlaylist.tracks.get(1).title);

        start(intent("LOAD", "expanded.json"));
        Playlist loaded = PlaylistManager.getCurrentPlaylist();
        assertEquals("Mine", loaded.name);
        assertEquals("speech", loaded.tracks.get(1).type);
        assertEquals(3, loaded.tracks.size());
    }

    @Test
    public void saveWritesTheCurrentPlaylistAndRefusesWithoutOneOrAName() throws Exception {
        // With no current playlist the save fails and writes no file; after a load, an empty name
        // still fails.
        start(intent("SAVE", "nothing.json"));
        writePlaylist("p3.json", System.currentTimeMillis());
        start(intent("LOAD", "p3.json"), intent("SAVE", "copy.json"), intent("SAVE", ""));
        assertEquals(List.of("ERROR ERROR_SAVING", "PLAYLIST_LOADED", "PLAYLIST_SAVED", "ERROR ERROR_SAVING"), sent());
        assertFalse(host.app.getFileStreamPath("nothing.json").exists());
        assertTrue(new String(Files.readAllBytes(host.app.getFileStreamPath("copy.json").toPath())).contains("a.mp3"));
    }

    @Test
    public void afterCancelTheServiceEndsItsLoadsAndExpansionsCancelled() throws Exception {
        writePlaylist("p4.json", System.currentTimeMillis());
        // An empty playlist is made current so that EXPAND has one to work on; after CANCEL, which
        // broadcasts nothing itself, the load and the expansion each end as a cancelled error.
        PlaylistManager.setCurrentPlaylist(
                new Playlist.PlaylistBuilder("p4", "me").addTracks(new String[0], null, null, null).build());
        start(intent("CANCEL", null), intent("LOAD", "p4.json"), intent("EXPAND", null));
        assertEquals(List.of("ERROR CANCELLED_LOADING", "ERROR CANCELLED_EXPANDING"), sent());

        // A cancelled builder returns null from build, even after tracks are added.
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder("p4", "me");
        builder.cancel();
        assertNull(builder.addTracks(new String[] {"a.mp3"}, new String[] {"A"}, new String[] {""}, new String[] {"music"}).build());
    }

    @Test
    public void theStatusChecksReadTheStatusTheServiceLeft() throws Exception {
        // isLoading is false after a finished load; once EXPANDING is written to the stored
        // status, all three checks report true.
        start(intent("LOAD", "none.json"));
        assertFalse(PlaylistManager.isLoading(host.app));
        host.app.getSharedPreferences(PREFIX.substring(0, PREFIX.length() - 1), Context.MODE_PRIVATE).edit()
                .putString("STATUS", PlaylistStatus.EXPANDING.name()).commit();
        assertTrue(PlaylistManager.isLoading(host.app));
        assertTrue(PlaylistManager.isSaving(host.app));
        assertTrue(PlaylistManager.isExpanding(host.app));
    }
}
