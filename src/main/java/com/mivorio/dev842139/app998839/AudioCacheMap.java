package com.mivorio.dev842139.app998839;

import android.content.Context;
import android.net.Uri;

import com.mivorio.dev842139.app998839.CacheItem.CacheState;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Audio cache entries keyed by track URI, oldest first. It is used from the main thread by
 * AudioCacheService and from the worker threads of the loader, saver and updater, so every access
 * is synchronised; listeners are called outside the lock. Past its capacity the oldest entry is
 * dropped and its file deleted. Stored as an internal file:
 * {"version":1,"entries":[{"key","path","cached","status","size"}]}.
 */
public class AudioCacheMap {

    public interface DeleteListener {
        void onDelete(String key, String path, boolean success);
    }

    /** Shared empty map that AudioCacheService replaces on creation. */
    static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

    /**
     * These are volatile so worker threads see a changed listener without taking the lock; each
     * call reads the field once into a local.
     */
    volatile StatusListener statusListener;
    volatile DeleteListener deleteListener;

    private final int capacity;
    /**
     * Insertion order without access order: updating an entry does not make it newer, so the first
     * entry is always the oldest.
     */
    private final LinkedHashMap<String, Entry> entries = new LinkedHashMap<String, Entry>();

    private static final class Entry {
        String path = "";
        boolean cached;
        CacheState status = CacheState.NONE;
        int size;

        Entry copy() {
            Entry entry = new Entry();
            entry.path = path;
            entry.cached = cached;
            entry.status = status;
            entry.size = size;
            return entry;
        }
    }

    public AudioCacheMap(int capacity, DeleteListener deleteListener) {
        this.capacity = capacity;
        this.deleteListener = deleteListener;
    }

    /**
     * Returns the entry for key, created if absent. Must be called holding the lock; entries
     * pushed past the capacity are added to evicted.
     */
    private Entry obtain(String key, List<String[]> evicted) {
        Entry entry = entries.get(key);
        if (entry == null) {
            entry = new Entry();
            entries.put(key, entry);
            // The loop stops at the new entry, so it is never evicted even at capacity 0. With
            // capacity 2 holding a and b, adding c evicts a only.
            Iterator<Map.Entry<String, Entry>> it = entries.entrySet().iterator();
            while (entries.size() > capacity && it.hasNext()) {
                Map.Entry<String, Entry> oldest = it.next();
                if (oldest.getValue() == entry) break;
                evicted.add(new String[]{oldest.getKey(), oldest.getValue().path});
                it.remove();
            }
        }
        return entry;
    }

    /**
     * Deletes the files of evicted entries and reports each one to the delete listener.
     */
    private void dropEvicted(List<String[]> evicted) {
        for (String[] item : evicted) {
            // Entries without a path, or whose file is already gone, are dropped without any call
            // to the listener.
            if (item[1] == null || item[1].length() == 0) continue;
            File file = new File(item[1]);
            if (!file.exists()) continue;
            boolean success = file.delete();
            DeleteListener listener = deleteListener;
            if (listener != null) listener.onDelete(item[0], item[1], success);
        }
    }

    private void notifyStatus(String key, CacheState state) {
        StatusListener listener = statusListener;
        if (listener != null) listener.onStatusChanged(key, state);
    }

    /**
     * Copies every entry of other into this map; other's entries win.
     */
    public void mergeFrom(AudioCacheMap other) {
        if (other == null || other == this) return;
        LinkedHashMap<String, Entry> copies = new LinkedHashMap<String, Entry>();
        // Copying under other's lock and releasing it before taking this one means the two locks
        // are never held together, so two maps merging into each other cannot deadlock.
        synchronized (other) {
            for (Map.Entry<String, Entry> e : other.entries.entrySet()) {
                copies.put(e.getKey(), e.getValue().copy());
            }
        }
        List<String[]> evicted = new ArrayList<String[]>();
        synchronized (this) {
            for (Map.Entry<String, Entry> e : copies.entrySet()) {
                // Removing first makes obtain re-add the key as the newest and run eviction.
                // Replacing the fresh entry with the copy then keeps that position.
                entries.remove(e.getKey());
                obtain(e.getKey(), evicted);
                entries.put(e.getKey(), e.getValue());
            }
        }
        // Files are deleted and listeners called outside the lock, so a listener may call back
        // into this map.
        dropEvicted(evicted);
    }

    public synchronized boolean contains(String key) {
        return key != null && entries.containsKey(key);
    }

    public synchronized CacheItem getItem(String key) {
        Entry entry = key == null ? null : entries.get(key);
        if (entry == null) return CacheItem.empty();
        return new CacheItem(entry.status, entry.cached, new File(entry.path).getName());
    }

    public synchronized CacheState getStatus(String key) {
        Entry entry = key == null ? null : entries.get(key);
        return entry == null ? CacheState.NONE : entry.status;
    }

    public void setStatus(String key, CacheState state) {
        if (key == null) return;
        List<String[]> evicted = new ArrayList<String[]>();
        synchronized (this) {
            // An absent key gets a new entry, which can evict the oldest one.
            obtain(key, evicted).status = state;
        }
        dropEvicted(evicted);
        // Called after the lock is released, and even when the status did not change.
        notifyStatus(key, state);
    }

    public void setSizeAndStatus(String key, int size, CacheState state) {
        if (key == null) return;
        List<String[]> evicted = new ArrayList<String[]>();
        synchronized (this) {
            Entry entry = obtain(key, evicted);
            entry.size = size;
            entry.status = state;
        }
        dropEvicted(evicted);
        notifyStatus(key, state);
    }

    /**
     * Unlike the status setters, this notifies no listener.
     */
    public void setSize(String key, int size) {
        if (key == null) return;
        List<String[]> evicted = new ArrayList<String[]>();
        synchronized (this) {
            obtain(key, evicted).size = size;
        }
        dropEvicted(evicted);
    }

    public synchronized boolean isCached(String key) {
        Entry entry = key == null ? null : entries.get(key);
        return entry != null && entry.cached;
    }

    public void setCached(String key, boolean cached) {
        if (key == null) return;
        List<String[]> evicted = new ArrayList<String[]>();
        synchronized (this) {
            obtain(key, evicted).cached = cached;
        }
        dropEvicted(evicted);
    }

    /**
     * Full path of the entry's file, "" when there is none.
     */
    public synchronized String getPath(String key) {
        Entry entry = key == null ? null : entries.get(key);
        return entry == null ? "" : entry.path;
    }

    public void setPath(String key, String path) {
        if (key == null) return;
        List<String[]> evicted = new ArrayList<String[]>();
        synchronized (this) {
            // A null path is stored as "", so getPath never returns null for a path set here.
            obtain(key, evicted).path = path == null ? "" : path;
        }
        dropEvicted(evicted);
    }

    /**
     * Name of the entry's file inside the cache directory, "" when there is none.
     */
    public synchronized String getFileName(String key) {
        return new File(getPath(key)).getName();
    }

    /**
     * The directory the cached audio files go to: "audio" in the external cache directory, or in
     * the internal one when there is no external storage.
     */
    public String getDirectory() {
        Context context = MivorioApplication.getContext();
        if (context == null) return "";
        File dir = context.getExternalCacheDir();
        if (dir == null) dir = context.getCacheDir();
        return new File(dir, "audio").getPath();
    }

    /**
     * A path in the cache directory for key that no file and no other entry uses; it keeps the
     * extension of the URL's last segment.
     */
    public synchronized String createPath(String key) {
        String extension = "";
        // key must not be null: it is parsed here and hashed below.
        String segment = Uri.parse(key).getLastPathSegment();
        int dot = segment == null ? -1 : segment.lastIndexOf('.');
        // Only a dot followed by 1 to 5 letters or digits counts: "song.mp3" keeps ".mp3", while
        // "file." and "a.tar-gz" get none.
        if (dot >= 0 && segment.length() - dot <= 6 && segment.substring(dot + 1).matches("[A-Za-z0-9]+")) {
            extension = segment.substring(dot);
        }
        // Eight hex digits of the hash; negative hashes print as two's complement, so -1 gives
        // "ffffffff". Keys sharing a hash are told apart by the suffix loop.
        String base = String.format("%08x", key.hashCode());
        String path = new File(getDirectory(), base + extension).getPath();
        // A file on disk counts as taken even when it belongs to key itself; tries base, base_1,
        // base_2 and so on.
        for (int i = 1; new File(path).exists() || isPathTaken(key, path); i++) {
            path = new File(getDirectory(), base + "_" + i + extension).getPath();
        }
        return path;
    }

    /**
     * Must be called holding the lock.
     */
    private boolean isPathTaken(String key, String path) {
        for (Map.Entry<String, Entry> e : entries.entrySet()) {
            if (!e.getKey().equals(key) && path.equals(e.getValue().path)) return true;
        }
        return false;
    }

    /**
     * Reads the entries stored in the internal file name into this map; throws
     * FileNotFoundException when there is no such file.
     */
    void load(Context context, String name) throws IOException {
        // openFileInput throws FileNotFoundException before anything is parsed, which is how the
        // loader tells a missing file from a bad one.
        String text = Playlist.readAll(context.openFileInput(name));
        List<String[]> evicted = new ArrayList<String[]>();
        try {
            JSONArray list = new JSONObject(text).getJSONArray("entries");
            synchronized (this) {
                for (int i = 0; i < list.length(); i++) {
                    JSONObject item = list.getJSONObject(i);
                    // Items are added in file order, so the first saved are the oldest again; a
                    // key that appears twice takes its later values but keeps its first position.
                    Entry entry = obtain(item.getString("key"), evicted);
                    entry.path = item.optString("path", "");
                    entry.cached = item.optBoolean("cached", false);
                    // An unknown status name throws IllegalArgumentException, reported below as an
                    // IOException.
                    entry.status = CacheState.valueOf(item.optString("status", CacheState.NONE.name()));
                    entry.size = item.optInt("size", 0);
                }
            }
        } catch (JSONException | IllegalArgumentException e) {
            throw new IOException("Bad audio cache file " + name, e);
        }
        dropEvicted(evicted);
    }

    /**
     * Writes the entries to the internal file name, through a temporary file that replaces it.
     * The lock is held throughout, so two writers of this map (the saver and the updater) leave
     * the file with the later snapshot.
     */
    synchronized void save(Context context, String name) throws IOException {
        String text;
        try {
            JSONArray list = new JSONArray();
            for (Map.Entry<String, Entry> e : entries.entrySet()) {
                JSONObject item = new JSONObject();
                item.put("key", e.getKey());
                item.put("path", e.getValue().path);
                item.put("cached", e.getValue().cached);
                item.put("status", e.getValue().status.name());
                item.put("size", e.getValue().size);
                list.put(item);
            }
            JSONObject root = new JSONObject();
            root.put("version", 1);
            root.put("entries", list);
            text = root.toString();
        } catch (JSONException e) {
            throw new IOException(e);
        }
        // Writing to a temporary file and renaming it means an interrupted write leaves the
        // previous file whole.
        String temp = name + ".tmp";
        FileOutputStream out = context.openFileOutput(temp, Context.MODE_PRIVATE);
        try {
            out.write(text.getBytes("UTF-8"));
        } finally {
            out.close();
        }
        if (!context.getFileStreamPath(temp).renameTo(context.getFileStreamPath(name))) {
            // On failure the temporary file is removed and the old file is kept as it was.
            context.deleteFile(temp);
            throw new IOException("Cannot replace " + name);
        }
    }
}
