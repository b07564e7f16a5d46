/*
 * Holds an unmodifiable track list plus four JSON objects kept by reference. PlaylistFile reads
 * and writes one playlist as a JSON object with its saved time. PlaylistExpander collects tracks
 * from parallel string arrays and builds a Playlist from them. Both expose a volatile state that
 * PlaylistManager polls and sets from the main thread to cancel work.
 */
package com.ralnodor.lyodratrending;

import android.content.Context;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A playlist of tracks with its own attributes, options, metadata and extras. It is loaded from
 * and saved to the app's files through PlaylistFile, or built from resources by PlaylistExpander.
 */
public class Playlist {

    /**
     * Any field may be null: load supplies null for a missing key, and save leaves null values
     * out.
     */
    public static class Track {
        public final String mediaFile;
        public final String title;
        public final String description;
        public final String type;

        Track(String mediaFile, String title, String description, String type) {
            this.mediaFile = mediaFile;
            this.title = title;
            this.description = description;
            this.type = type;
        }
    }

    public final String id;
    public final String name;
    public final JSONObject attributes;
    public final JSONObject options;
    public final JSONObject metadata;
    public final JSONObject extras;
    public final List<Track> tracks;

    Playlist(String id, String name, JSONObject attributes, JSONObject options, JSONObject metadata, JSONObject extras, List<Track> tracks) {
        this.id = id;
        this.name = name;
        this.attributes = attributes;
        this.options = options;
        this.metadata = metadata;
        this.extras = extras;
        // The list is copied before wrapping, so later additions to the source, such as the
        // expander's list, do not reach this playlist. The JSON objects are not copied.
        this.tracks = Collections.unmodifiableList(new ArrayList<>(tracks));
    }

    /**
     * The playlist that the file has loaded
     */
    Playlist(PlaylistFile file, Context context) {
        // file.playlist must be set, either by a load that parsed the file or by the
        // PlaylistFile(Playlist) constructor. The result shares its JSON objects.
        this(file.playlist.id, file.playlist.name, file.playlist.attributes, file.playlist.options, file.playlist.metadata, file.playlist.extras, file.playlist.tracks);
    }

    /**
     * Reads and writes a playlist, with the time it was saved, as a JSON file among the app's
     * files. A load whose state is set to CANCELLED stops.
     */
    public static class PlaylistFile {

        public enum CacheState {
            PENDING, RUNNING, FINISHED, FAILED, CANCELLED
        }

        /**
         * Volatile so that a cancel set on another thread is seen by the reading loop.
         */
        public volatile CacheState state = CacheState.PENDING;
        public long savedTimeMillis;
        private Playlist playlist;

        public PlaylistFile() {
        }

        public PlaylistFile(Playlist playlist) {
            this.playlist = playlist;
        }

        public boolean isCancelled() {
            return state == CacheState.CANCELLED;
        }

        /**
         * Ends FINISHED with the playlist read, FAILED if the file can't be parsed, or CANCELLED.
         *
         * @throws java.io.FileNotFoundException if the app has no file of this name
         */
        public void load(Context context, String filename) throws IOException {
            // The state stays RUNNING when openFileInput or readLine throws, since the exception
            // passes straight out.
            state = CacheState.RUNNING;
            StringBuilder text = new StringBuilder();
            try (BufferedReader reader = new BufferedReader(new InputStreamReader(context.openFileInput(filename), StandardCharsets.UTF_8))) {
                for (String line; (line = reader.readLine()) != null; ) {
                    // Checked before each line. Returning here leaves the state CANCELLED and
                    // playlist untouched.
                    if (isCancelled())
                        return;
                    text.append(line).append('\n');
                }
            }
            try {
                // Only "tracks" and "savedTimeMillis" are required. A missing or unusable one
                // throws and the load ends FAILED; other keys default to null.
                JSONObject json = new JSONObject(text.toString());
                JSONArray trackArray = json.getJSONArray("tracks");
                List<Track> tracks = new ArrayList<>();
                for (int i = 0; i < trackArray.length(); i++) {
                    JSONObject track = trackArray.getJSONObject(i);
                    tracks.add(new Track(track.optString("mediaFile", null), track.optString("title", null), track.optString("description", null), track.optString("type", null)));
                }
                playlist = new Playlist(json.optString("id", null), json.optString("name", null), json.optJSONObject("attributes"), json.optJSONObject("options"),
                        json.optJSONObject("metadata"), json.optJSONObject("extras"), tracks);
                // Read after playlist is assigned, so a file lacking it still replaces playlist
                // even though the state ends FAILED.
                savedTimeMillis = json.getLong("savedTimeMillis");
                // A cancel during parsing keeps CANCELLED instead of being overwritten.
                if (!isCancelled())
                    state = CacheState.FINISHED;
            }
            catch (JSONException e) {
                // Unlike save, a parse failure is not thrown, so callers must check state.
                state = CacheState.FAILED;
            }
        }

        /**
         * Writes the playlist with the time now as its saved time.
         */
        public void save(Context context, String filename) throws IOException {
            state = CacheState.RUNNING;
            // Taken before the JSON is built, so it is the value written. It changes even if the
            // save then fails.
            savedTimeMillis = System.currentTimeMillis();
            JSONObject json = new JSONObject();
            try {
                JSONArray trackArray = new JSONArray();
                for (Track track : playlist.tracks)
                    trackArray.put(new JSONObject()
                            .put("mediaFile", track.mediaFile)
                            .put("title", track.title)
                            .put("description", track.description)
                            .put("type", track.type));
                // put with a null value leaves the key out and putOpt skips nulls. Null fields are
                // therefore absent from the file, and load reads them back as null.
                json.put("savedTimeMillis", savedTimeMillis)
                        .put("id", playlist.id)
                        .put("name", playlist.name)
                        .putOpt("attributes", playlist.attributes)
                        .putOpt("options", playlist.options)
                        .putOpt("metadata", playlist.metadata)
                        .putOpt("extras", playlist.extras)
                        .put("tracks", trackArray);
            }
            catch (JSONException e) {
                state = CacheState.FAILED;
                throw new IOException(e);
            }
            // A failure to open or write propagates with the state still RUNNING.
            try (OutputStream out = context.openFileOutput(filename, Context.MODE_PRIVATE)) {
                out.write(json.toString().getBytes(StandardCharsets.UTF_8));
            }
            state = CacheState.FINISHED;
        }
    }

    /**
     * Builds a playlist with one track per media file, stopping once cancelled.
     */
    public static class PlaylistExpander {

        public enum ExpanderState {
            PENDING, RUNNING, FINISHED, CANCELLED
        }

        /**
         * Volatile so that cancel on the main thread reaches addTracks on the worker thread.
         */
        public volatile ExpanderState state = ExpanderState.PENDING;
        public JSONObject attributes;
        public JSONObject options;
        public JSONObject metadata;
        public JSONObject extras;
        private final String id;
        private final String name;
        private final List<Track> tracks = new ArrayList<>();

        public PlaylistExpander(String id, String name) {
            this.id = id;
            this.name = name;
        }

        /**
         * Adds a track for each media file with the title, description and type at the same
         * index, or "" where an array is shorter.
         */
        public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
            // Only PENDING moves to RUNNING, so a CANCELLED expander stays cancelled and adds
            // nothing.
            if (state == ExpanderState.PENDING)
                state = ExpanderState.RUNNING;
            // Stops at the first check after a cancel and keeps the tracks added so far. With 3
            // files and 2 titles, the third track gets the title "". Every array must be non-null.
            for (int i = 0; i < files.length && !isCancelled(); i++)
                tracks.add(new Track(files[i], entry(titles, i), entry(descriptions, i), entry(types, i)));
            return this;
        }

        private static String entry(String[] entries, int index) {
            return index < entries.length ? entries[index] : "";
        }

        public Playlist build() {
            // Returns a playlist even when cancelled, holding whatever was added, so callers must
            // check isCancelled. Each call snapshots the current tracks.
            if (!isCancelled())
                state = ExpanderState.FINISHED;
            return new Playlist(id, name, attributes, options, metadata, extras, tracks);
        }

        public void cancel() {
            // Overrides any state, FINISHED included.
            state = ExpanderState.CANCELLED;
        }

        public boolean isCancelled() {
            return state == ExpanderState.CANCELLED;
        }
    }
}
