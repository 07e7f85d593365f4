/*
 * Handles queued load, expand and save requests for one shared playlist on the service's worker
 * thread. It records each stage as a status name in private shared preferences and reports
 * outcomes through local broadcasts. Load reads a file through a Playlist.PlaylistLoader, rejects
 * it when its timestamp falls outside the allowed age, and stores the result in the static
 * currentPlaylist. Expand builds a new playlist from the current one plus four string-array
 * resources and can then save it; save writes currentPlaylist to a named file. A cancel request is
 * acted on in onStartCommand before it is queued: it sets a flag and cancels the active loader or
 * expander, and the worker checks these after its step returns.
 */
package com.mivorio.dev842139.app998839;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Loads, expands and saves a playlist.
 * <p>
 * The current status is persisted in shared preferences and results are reported
 * through local broadcasts.
 */
public class Audio555933_PlaylistManager extends IntentService {

    /* ************************************************************************************************
    * Fields
    **************************************************************************************************/
    private static final String TAG = "Audio555933_PlaylistManager";

    /**
     * Name of the private preferences file that holds the persisted status; getPrefix builds on it
     * as well.
     */
    private static final String PREFS_NAME = "com.mivorio.dev842139.app998839.Audio555933.PlaylistManager";

    // IDs for extras data
    private static final String EXTRA_FILENAME = "com.mivorio.dev842139.app998839.PlaylistManager.extra.FILENAME";
    private static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev842139.app998839.PlaylistManager.extra.PLAYLIST_ID";
    private static final String EXTRA_FILES_RES_ID = "com.mivorio.dev842139.app998839.PlaylistManager.extra.FILES_RES_ID";
    private static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev842139.app998839.PlaylistManager.extra.TITLES_RES_ID";
    private static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev842139.app998839.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
    private static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev842139.app998839.PlaylistManager.extra.TRACK_TYPES_RES_ID";
    private static final String EXTRA_STATUS = "com.mivorio.dev842139.app998839.PlaylistManager.extra.STATUS";
    /**
     * A positive value is the largest accepted age of the file's timestamp; zero turns the age
     * check off. createLoadIntent passes 0, and onHandleIntent falls back to one day when the
     * extra is absent.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev842139.app998839.PlaylistManager.extra.MAX_AGE_MILLISECS";
    /**
     * Honoured only when the filename extra is not the empty string.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev842139.app998839.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

    // IDs for persisted state data
    private static final String STATUS = "STATUS";

    // IDs for broadcast intents and actions
    private static final String BROADCAST_PLAYLIST_LOADED = "com.mivorio.dev842139.app998839.Audio555933.PlaylistManager.broadcast.PLAYLIST_LOADED";
    /**
     * Carries the status name, so receivers can tell STALE, NOT_FOUND and ERROR_LOADING apart.
     */
    private static final String BROADCAST_PLAYLIST_NOT_LOADED = "com.mivorio.dev842139.app998839.Audio555933.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_PLAYLIST_EXPANDED = "com.mivorio.dev842139.app998839.Audio555933.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    /**
     * Carries the status name, plus the filename and playlist ID when the failing step had them.
     */
    private static final String BROADCAST_ERROR = "com.mivorio.dev842139.app998839.Audio555933.PlaylistManager.broadcast.ERROR";
    private static final String BROADCAST_PLAYLIST_SAVED = "com.mivorio.dev842139.app998839.Audio555933.PlaylistManager.broadcast.PLAYLIST_SAVED";

    private static final String ACTION_LOAD = "com.mivorio.dev842139.app998839.Audio555933.PlaylistManager.action.LOAD";
    private static final String ACTION_EXPAND = "com.mivorio.dev842139.app998839.Audio555933.PlaylistManager.action.EXPAND";
    private static final String ACTION_SAVE = "com.mivorio.dev842139.app998839.Audio555933.PlaylistManager.action.SAVE";
    /**
     * Acted on in onStartCommand on the calling thread; when the queued copy reaches
     * onHandleIntent, that method does nothing with it.
     */
    private static final String ACTION_CANCEL = "com.mivorio.dev842139.app998839.Audio555933.PlaylistManager.action.CANCEL";

    // The current playlist, the helpers working on it and the current status
    private static Playlist currentPlaylist;
    /**
     * Volatile because onDestroy reads it on the main thread while onHandleIntent writes it on the
     * worker thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private volatile Playlist.PlaylistExpander  expander;
    /**
     * One field serves both loading and saving: each load or save replaces it, so cancellation
     * affects only the most recent one.
     */
    private volatile Playlist.PlaylistLoader fileLoader;
    /**
     * Set only by a cancel request and never cleared in this class, so it stays true for the rest
     * of this service instance.
     */
    private volatile boolean cancelled;

    // A broadcast manager for sending local broadcasts
    private LocalBroadcastManager mBroadcastManager;

    /**
     * Creates the service, naming its worker thread.
     */
    public Audio555933_PlaylistManager() {
        // The tag becomes the name of the IntentService worker thread.
        super(TAG);
    }

    /**
     * Creates an intent that loads the given playlist file, regardless of its age.
     *
     * @param context   Context
     * @param filename  Name of the playlist file to load
     * @return Intent
     */
    static Intent createLoadIntent(Context context, String filename) {
        // An explicit intent for this service; the caller still has to start it with startService.
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio555933_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);   // don't care how long ago
        return intent;
    }

    /********************************************************************************
     * Intent Service overridden lifecycle and functional methods
     ********************************************************************************/

    /* ************************************************************************************************
    * Lifecycle and functional methods
    **************************************************************************************************/
    @Override
    public void onCreate() {
        super.onCreate();
        // Obtained here so it exists before the worker thread sends any broadcast.
        mBroadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public void onDestroy() {
        // A loader is left alone while saving, so destroying the service does not cancel a save in
        // progress; otherwise a pending or running loader is marked cancelled.
        if (status != PlaylistStatus.SAVING) {
            if (fileLoader != null) {
                if (fileLoader.isPending() || fileLoader.isRunning()) {
                    // Cancellation of a loader is done by writing its state field directly; the
                    // expander uses cancel() instead.
                    fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
            }
        }
        if (expander != null) {
            if (expander.isRunning() || expander.isPending()) {
                expander.cancel();
            }
        }
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // IntentService may pass a null intent; such a request is ignored.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                // Load a playlist file
                setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                final long maxAgeMs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                // A missing or empty filename skips loading and ends as ERROR_LOADING with an
                // error broadcast.
                if (filename != null && !"".equals(filename)) {
                    Playlist persistentPlaylist = loadPlaylist(filename, maxAgeMs);

                    // Checked after loadPlaylist returns, because onStartCommand can set the flag
                    // or cancel the loader on the main thread during the load. A cancelled load
                    // sends the error broadcast, not PLAYLIST_NOT_LOADED.
                    if (cancelled || (fileLoader != null && fileLoader.isCancelled()) ||
                            (expander != null && expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                        return;
                    }

                    // Broadcast the result, unless unable to load
                    if (persistentPlaylist != null) {
                        if (persistentPlaylist != null) {
                            // Broadcast the new state
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The shared playlist is replaced only on success, and before the
                            // broadcast, so receivers calling getCurrentPlaylist see the new one.
                            currentPlaylist = persistentPlaylist;
                            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, persistentPlaylist.id);
                            mBroadcastManager.sendBroadcast(broadcastIntent);
                        }
                    } else {
                        // Broadcast the latest problem stopping the file loading
                        Intent broadcastIntent = new Intent();
                        // The status sent here is the reason loadPlaylist returned null: STALE,
                        // NOT_FOUND or ERROR_LOADING. If the loader reported failure without
                        // throwing, it stays LOADING.
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        mBroadcastManager.sendBroadcast(broadcastIntent);
                    }
                } else {
                    // Failed before we even started
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy keeps the source fixed even if setCurrentPlaylist is called during
                // the expansion.
                final Playlist sourcePlaylist = currentPlaylist;
                if (sourcePlaylist != null) {
                    Playlist expandedPlaylist = null;
                    final String  playlistId = sourcePlaylist.id;

                    // Missing IDs default to 0. Resources.getStringArray throws NotFoundException
                    // for an ID with no array, so each of these four extras must name an array
                    // resource.
                    final int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    final int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    final int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    final int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    final String optionalFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // Saving also needs a non-null filename; savePlaylist turns a null name into
                    // ERROR_SAVING.
                    final boolean saveAfterExpanding = !"".equals(optionalFilename) &&
                            intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

                    // A cancel that arrived before this point skips the expansion entirely.
                    if (!cancelled) {
                        final Resources res = getResources();
                        if (res != null) {
                            // Expand it, creating a new Playlist
                            this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id,
                                    sourcePlaylist.name);
                            if (this.expander != null) {
                                String[] files = res.getStringArray(filesResId);
                                String[] titles = res.getStringArray(titlesResId);
                                String[] descriptions = res.getStringArray(descriptionsResId);
                                String[] trackTypes = res.getStringArray(trackTypesResId);
                                // The expanded playlist takes its artist, genre, album and image
                                // from the source.
                                this.expander.artist = sourcePlaylist.artist;
                                this.expander.genre = sourcePlaylist.genre;
                                this.expander.album = sourcePlaylist.album;
                                this.expander.imageUrl = sourcePlaylist.imageUrl;
                                expandedPlaylist = this.expander.addTracks(files, titles,
                                        descriptions, trackTypes).build();
                            }
                        }
                    } else {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, sourcePlaylist.id);
                        return;
                    }

                    // The expander can be cancelled from the main thread while addTracks or build
                    // runs; if that happens, the result is dropped.
                    if ((this.expander != null && this.expander.isCancelled())) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                        return;
                    }

                    // Publish the new expanded playlist
                    if (expandedPlaylist != null) {
                        // Set before the broadcast, so a receiver reading the persisted status
                        // sees EXPANDED.
                        setStatus(PlaylistStatus.EXPANDED);

                        // Notify the audio service of the variation
                        AudioService.onPlaylistExpanded(sourcePlaylist);

                        if (expandedPlaylist != null) {
                            // Broadcast the new state
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the source as the shared current
                            // playlist.
                            currentPlaylist = expandedPlaylist;
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
                            mBroadcastManager.sendBroadcast(broadcastIntent);
                        }

                        if (saveAfterExpanding) {
                            // This moves the status on to SAVING and then to SAVED or
                            // ERROR_SAVING, overwriting EXPANDED.
                            savePlaylist(expandedPlaylist, optionalFilename);
                        }
                    } else {
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // Nothing to expand
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    // No current playlist exists, so the error broadcast carries only the status.
                    broadcastError(null, null);
                }
            } else if (ACTION_SAVE.equals(action)) {
                // With a null current playlist or a null or empty filename, savePlaylist ends as
                // ERROR_SAVING with an error broadcast.
                setStatus(PlaylistStatus.SAVING);
                final String optionalFilename = intent.getStringExtra(EXTRA_FILENAME);
                savePlaylist(currentPlaylist, optionalFilename);
            } else if (ACTION_CANCEL.equals(action)) {
                // Handled in onStartCommand()
            }
        }
    }

    /**
     * Runs on the main thread for each start request, before the intent is queued, so a cancel can
     * reach work already running on the worker thread.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {

        // If this is the cancel loading intent, don't wait for the intent queue, just cause
        // the service to be shut down instead. This means the queued load request may be
        // skipped entirely.
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_CANCEL.equals(action)) {
                // Set first, so onHandleIntent's checks see the cancellation even when no loader
                // or expander exists yet.
                cancelled = true;
                // Force interruption of loading or expanding
                if (fileLoader != null) {
                    fileLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (expander != null) {
                    expander.cancel();
                }

                // Stops the service once its queue drains; onDestroy then repeats the cancellation
                // checks.
                this.stopSelf();
            }
        }

        // Default behavior for onStartCommand; just put the request in the intent queue
        return super.onStartCommand(intent, flags, startId);
    }

    /************************************************************************************
     * Static accessor methods
     ************************************************************************************/

    static PlaylistStatus readStatus(ContextWrapper context) {
        // UNKNOWN is returned when no status has been persisted yet.
        PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences preferences = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            if (preferences.contains(STATUS)) {
                // Enum valueOf throws IllegalArgumentException if the stored text matches no
                // PlaylistStatus constant.
                status = PlaylistStatus.valueOf(preferences.getString(STATUS, PlaylistStatus.UNKNOWN.name()));
            }
        }
        return status;
    }

    public static String getPrefix() {
        // The preferences name followed by a dot, so callers can build keys in the same namespace.
        return PREFS_NAME + ".";
    }

    /**
     * A static field, so the playlist is shared across service instances and with any caller in
     * the process.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    /**
     * Reads the last persisted status, which may have been written by an earlier run of the
     * service.
     */
    static boolean isExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.EXPANDING;
    }

    static boolean isLoadingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper context) {
        PlaylistStatus status = readStatus(context);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**************************************************************************************
     * Private utility methods
     *************************************************************************************/

    private Playlist loadPlaylist(String filename, long maxAgeMillis) {
        Playlist playlist = null;
        // A new loader for each load, so onStartCommand and onDestroy cancel this one and not an
        // older one.
        this.fileLoader = new Playlist.PlaylistLoader();

        if (fileLoader != null) {
            try {
                // Taken before opening, so the file's age is measured from the moment of the
                // request.
                long now = System.currentTimeMillis();
                fileLoader.open(this, filename);

                if (fileLoader.isCancelled() ||
                    fileLoader.isFailed()) {
                    // Cancelled or failed; nothing to return
                } else {
                    // Example: with a one-day limit of 86,400,000 ms and a timestamp two days old,
                    // diff is 172,800,000, which exceeds the limit, so the result is STALE. A
                    // timestamp in the future gives a negative diff and is also STALE.
                    long diff = (now - fileLoader.timestamp);
                    if (maxAgeMillis > 0 && (diff < 0L || diff > maxAgeMillis)) {
                        // Don't load playlists if they've expired or if the date is in the future.
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        // The contents are read only after the age check passes.
                        playlist = fileLoader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // No such file
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                // Any other I/O failure, including one from read, ends as ERROR_LOADING and
                // returns null.
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    private void savePlaylist(Playlist playlist, String filename) {
        // A null playlist or a null or empty filename goes straight to the error path below.
        if (playlist != null && filename != null && !"".equals(filename)) {
            setStatus(PlaylistStatus.SAVING);
            // Replacing fileLoader while the status is SAVING keeps onDestroy from cancelling the
            // save.
            this.fileLoader = new Playlist.PlaylistLoader(playlist);
            if (fileLoader == null) {
                return;
            }

            try {
                fileLoader.save(this, filename);
                // Set before the saved broadcast, so receivers that read the persisted status see
                // SAVED.
                setStatus(PlaylistStatus.SAVED);

                // Broadcast that the file was saved
                broadcastPlaylistSaved(filename);
                // Returns early so the error path below runs only when the input was rejected or
                // save threw.
                return;
            } catch (IOException e) {
                // The IOException falls through to ERROR_SAVING and the error broadcast.
                e.printStackTrace();
            }
        }
        // Broadcast the latest error
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Set and persist the current playlist status
     *
     * @param status Status
     */
    private void setStatus(PlaylistStatus status) {
        // Both copies are updated together: the field feeds the broadcasts and onDestroy, and the
        // preferences feed readStatus.
        this.status = status;
        saveStatus(STATUS, status);
    }

    /**
     * Broadcast a saved playlist event
     *
     * @param filename Name of the saved file
     */
    private void broadcastPlaylistSaved(String filename) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        mBroadcastManager.sendBroadcast(broadcastIntent);
    }

    /**
     * Persist a status under the given key
     *
     * @param key    state key
     * @param status PlaylistStatus
     */
    private void saveStatus(String key, PlaylistStatus status) {
        SharedPreferences preferences =
                getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString(key, status.name());
                // commit writes synchronously, so readStatus sees the new value as soon as
                // setStatus returns.
                editor.commit();
            }
        }
    }

    /**
     * Broadcast an error with the current status
     *
     * @param filename    Name of the file, or null
     * @param playlistId  Playlist ID, or null
     */
    private void broadcastError(String filename, String playlistId) {
        Intent broadcastIntent = new Intent();
        broadcastIntent.setAction(BROADCAST_ERROR);
        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
        // The current status tells receivers which stage failed or was cancelled.
        broadcastIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            broadcastIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        mBroadcastManager.sendBroadcast(broadcastIntent);
    }

}
