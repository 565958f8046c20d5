/*
 * Holds a playlist's id, folder, directory name, three path strings and four parallel track
 * arrays, with two nested helpers that produce one. PlaylistStore writes a playlist as a
 * timestamp, six strings and four length-prefixed string arrays. It reads that layout back at most
 * once and exposes its progress as a volatile state that another thread can poll or set to
 * CANCELLED. PlaylistExpander fills a fresh playlist from arrays given once and hands it out only
 * when that has run. The public constructor copies a loaded playlist's fields, sharing its arrays.
 */
package com.fenrinex.music;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A playlist: its id, folder and paths, and its tracks (file, title, description and type of
 * each, by index).
 */
public class Playlist {
    public String playlistId = "";
    public String folder = "";
    public String dirName = "";
    public String titlesPath = "";
    public String filesPath = "";
    public String descriptionsPath = "";
    public String[] files = new String[0];
    public String[] titles = new String[0];
    public String[] descriptions = new String[0];
    public String[] trackTypes = new String[0];

    /**
     * Only load and the expander create a blank playlist to fill.
     */
    private Playlist() {
    }

    /**
     * Builds the playlist that the store has loaded.
     */
    public Playlist(PlaylistStore store, Context context) {
        // Reads the store's private playlist, so the store must have loaded one or been built with
        // one; the context is not used.
        Playlist loaded = store.playlist;
        playlistId = loaded.playlistId;
        folder = loaded.folder;
        dirName = loaded.dirName;
        titlesPath = loaded.titlesPath;
        filesPath = loaded.filesPath;
        descriptionsPath = loaded.descriptionsPath;
        files = loaded.files;
        titles = loaded.titles;
        descriptions = loaded.descriptions;
        trackTypes = loaded.trackTypes;
    }

    /**
     * Saves a playlist to, or loads one from, a file: a path, or a name in the app's files.
     * Setting state to CANCELLED stops a load; a cancelled or unfinished store stays active.
     */
    public static class PlaylistStore {
        public enum StoreState {PENDING, RUNNING, DONE, FAILED, CANCELLED}

        /**
         * Volatile so a cancel set on one thread is seen by a load on another, and pollers see
         * DONE or FAILED.
         */
        public volatile StoreState state = StoreState.PENDING;
        /**
         * When the playlist was saved, in milliseconds since the epoch.
         */
        public long timestamp;
        /**
         * Null until a load succeeds, unless it is given to the constructor; save needs it.
         */
        private Playlist playlist;

        public PlaylistStore() {
        }

        public PlaylistStore(Playlist playlist) {
            this.playlist = playlist;
        }

        /**
         * CANCELLED counts as active, like PENDING and RUNNING.
         */
        public boolean isActive() {
            return state != StoreState.DONE && state != StoreState.FAILED;
        }

        /**
         * Absolute names are used as given; a name such as 'list.bin' resolves inside the app's
         * files folder.
         */
        private static File file(Context context, String filename) {
            File file = new File(filename);
            return file.isAbsolute() ? file : new File(context.getFilesDir(), filename);
        }

        public void save(Context context, String filename) throws IOException {
            state = StoreState.RUNNING;
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
                    new FileOutputStream(file(context, filename))))) {
                // Taken as writing starts and kept even if the write fails.
                timestamp = System.currentTimeMillis();
                out.writeLong(timestamp);
                for (String text : new String[]{playlist.playlistId, playlist.folder, playlist.dirName,
                        playlist.titlesPath, playlist.filesPath, playlist.descriptionsPath})
                    out.writeUTF(text == null ? "" : text);
                for (String[] texts : new String[][]{playlist.files, playlist.titles,
                        playlist.descriptions, playlist.trackTypes}) {
                    out.writeInt(texts.length);
                    for (String text : texts)
                        out.writeUTF(text);
                }
                state = StoreState.DONE;
            } catch (IOException e) {
                state = StoreState.FAILED;
                throw e;
            }
        }

        /**
         * @throws java.io.FileNotFoundException When there is no such file.
         * @throws IOException When the file cannot be read.
         */
        public void load(Context context, String filename) throws IOException {
            // A store loads only once: any other state, including a CANCELLED set before the call,
            // returns without reading.
            if (state != StoreState.PENDING)
                return;
            state = StoreState.RUNNING;
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(
                    new FileInputStream(file(context, filename))))) {
                Playlist loaded = new Playlist();
                timestamp = in.readLong();
                loaded.playlistId = in.readUTF();
                loaded.folder = in.readUTF();
                loaded.dirName = in.readUTF();
                loaded.titlesPath = in.readUTF();
                loaded.filesPath = in.readUTF();
                loaded.descriptionsPath = in.readUTF();
                loaded.files = readArray(in);
                loaded.titles = readArray(in);
                loaded.descriptions = readArray(in);
                loaded.trackTypes = readArray(in);
                // Kept even when a cancel arrived during the read; only the state shows it.
                playlist = loaded;
                if (state == StoreState.RUNNING)
                    state = StoreState.DONE;
            } catch (IOException e) {
                // This also replaces CANCELLED, and a missing file's FileNotFoundException ends
                // here too.
                state = StoreState.FAILED;
                throw e;
            }
        }

        private static String[] readArray(DataInputStream in) throws IOException {
            // Reads the length prefix written by save, then that many strings.
            String[] texts = new String[in.readInt()];
            for (int i = 0; i < texts.length; i++)
                texts[i] = in.readUTF();
            return texts;
        }
    }

    /**
     * Expands a playlist with its tracks. expand() returns the expander itself, whose build()
     * gives the expanded playlist, or null when it was cancelled.
     */
    public static class PlaylistExpander {
        public enum ExpandState {PENDING, RUNNING, DONE, CANCELLED}

        /**
         * Volatile because build and isActive read it without the lock.
         */
        public volatile ExpandState state = ExpandState.PENDING;
        /**
         * These are copied into the playlist when expand runs, so they must be set before it.
         */
        public String dirName;
        public String titlesPath;
        public String filesPath;
        public String descriptionsPath;
        private final Playlist playlist = new Playlist();

        public PlaylistExpander(String playlistId, String folder) {
            playlist.playlistId = playlistId;
            playlist.folder = folder;
        }

        /**
         * Only the first call on a PENDING expander fills the playlist; later calls, or calls
         * after cancel, change nothing and still return this.
         */
        public synchronized PlaylistExpander expand(String[] files, String[] titles, String[] descriptions,
                                                    String[] trackTypes) {
            if (state == ExpandState.PENDING) {
                state = ExpandState.RUNNING;
                playlist.dirName = dirName;
                playlist.titlesPath = titlesPath;
                playlist.filesPath = filesPath;
                playlist.descriptionsPath = descriptionsPath;
                playlist.files = files;
                playlist.titles = titles;
                playlist.descriptions = descriptions;
                playlist.trackTypes = trackTypes;
                state = ExpandState.DONE;
            }
            return this;
        }

        public Playlist build() {
            return state == ExpandState.DONE ? playlist : null;
        }

        public boolean isActive() {
            return state != ExpandState.DONE;
        }

        /**
         * Synchronized with expand, so a cancel cannot land mid-fill; after DONE it does nothing.
         */
        public synchronized void cancel() {
            if (isActive())
                state = ExpandState.CANCELLED;
        }
    }
}
