package com.almenix.app;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist: its fields and its tracks. PlaylistBuilder makes one from resource arrays;
 * PlaylistStore keeps one in the app's private files, as JSON with the time it was saved.
 */
public class Playlist {
    public static class Track {
        public final String file, title, description, type;

        Track(String file, String title, String description, String type) {
            this.file = file;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    String id, owner, name, genre, artist, folder;
    final List<Track> tracks = new ArrayList<>();

    private Playlist() {
    }

    public Playlist(PlaylistStore store, Context context) {
        JSONObject json = store.json;
        id = json.optString("id", null);
        owner = json.optString("owner", null);
        name = json.optString("name", null);
        genre = json.optString("genre", null);
        artist = json.optString("artist", null);
        folder = json.optString("folder", null);
        JSONArray array = json.optJSONArray("tracks");
        for (int i = 0; array != null && i < array.length(); i++) {
            JSONObject track = array.optJSONObject(i);
            tracks.add(new Track(track.optString("file"), track.optString("title"), track.optString("description"), track.optString("type")));
        }
    }

    public static class PlaylistBuilder {
        public enum PlaylistBuilderState { PENDING, RUNNING, FINISHED, CANCELLED }

        volatile PlaylistBuilderState state = PlaylistBuilderState.PENDING;
        String name, genre, artist, folder;
        private final Playlist playlist = new Playlist();

        public PlaylistBuilder(String id, String owner) {
            playlist.id = id;
            playlist.owner = owner;
        }

        // takes the four arrays index by index, one track each
        public PlaylistBuilder addTracks(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (!isCancelled())
                state = PlaylistBuilderState.RUNNING;
            for (int i = 0; i < files.length && !isCancelled(); i++)
                playlist.tracks.add(new Track(files[i], titles[i], descriptions[i], trackTypes[i]));
            return this;
        }

        // the playlist with the builder's fields and tracks, or null once cancelled
        public Playlist build() {
            if (isCancelled())
                return null;
            playlist.name = name;
            playlist.genre = genre;
            playlist.artist = artist;
            playlist.folder = folder;
            state = PlaylistBuilderState.FINISHED;
            return playlist;
        }

        public void cancel() {
            state = PlaylistBuilderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == PlaylistBuilderState.CANCELLED;
        }
    }

    public static class PlaylistStore {
        public enum PlaylistStoreState { PENDING, RUNNING, FINISHED, FAILED, CANCELLED }

        volatile PlaylistStoreState state = PlaylistStoreState.PENDING;
        long timestamp;
        private JSONObject json = new JSONObject();

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            try {
                JSONArray array = new JSONArray();
                for (Track track : playlist.tracks)
                    array.put(new JSONObject().put("file", track.file).put("title", track.title)
                            .put("description", track.description).put("type", track.type));
                json.put("id", playlist.id).put("owner", playlist.owner).put("name", playlist.name)
                        .put("genre", playlist.genre).put("artist", playlist.artist)
                        .put("folder", playlist.folder).put("tracks", array);
            } catch (JSONException e) {
                throw new IllegalArgumentException(e);
            }
        }

        // reads the app's private file of that name; a missing file throws FileNotFoundException
        public void load(Context context, String name) throws IOException {
            state = PlaylistStoreState.RUNNING;
            try (InputStream in = context.openFileInput(name)) {
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) > 0 && !isCancelled(); )
                    bytes.write(buffer, 0, n);
                json = new JSONObject(bytes.toString("UTF-8"));
                timestamp = json.getLong("timestamp");
            } catch (JSONException e) {
                state = PlaylistStoreState.FAILED;
                throw new IOException(name + " is not a playlist file", e);
            }
            if (state == PlaylistStoreState.RUNNING)
                state = PlaylistStoreState.FINISHED;
        }

        // writes the playlist and the time of saving to the app's private file of that name
        public void save(Context context, String name) throws IOException {
            state = PlaylistStoreState.RUNNING;
            try (OutputStream out = context.openFileOutput(name, Context.MODE_PRIVATE)) {
                timestamp = System.currentTimeMillis();
                out.write(json.put("timestamp", timestamp).toString().getBytes("UTF-8"));
            } catch (JSONException e) {
                state = PlaylistStoreState.FAILED;
                throw new IOException(e);
            }
            state = PlaylistStoreState.FINISHED;
        }

        public boolean isCancelled() {
            return state == PlaylistStoreState.CANCELLED;
        }
    }
}
