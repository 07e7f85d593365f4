/*
 * Runs playlist jobs one at a time: a load intent reads a playlist file and accepts it only if it
 * is young enough, an expand intent builds a playlist from four resource string arrays, and a save
 * intent writes the current playlist to a file. Each step records its status both in a volatile
 * field and in a private preferences file, so the static query methods can report progress without
 * a service reference. Results go out as local broadcasts. The loaded or expanded playlist is kept
 * in a static field that expand and save read, so a load or setCurrentPlaylist must come first.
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
 * onHandleIntent runs on the IntentService worker thread, while onStartCommand and onDestroy run
 * on the main thread; the volatile fields carry cancel requests and job state between the two.
 */
public class Audio555898_PlaylistManager extends IntentService {
    public final static String PREFIX = "com.mivorio.dev842139.app998839.Audio555898.PlaylistManager.";
    // Intent extras use a prefix without the audio id.
    public final static String EXTRA_PREFIX = "com.mivorio.dev842139.app998839.PlaylistManager.";

    /**
     * The shared preferences file that stores the last status. The static getStatus and
     * isLoadingOrExpanding/isExpanding/isSavingOrExpanding methods read it, so callers can query
     * state without a reference to the service.
     */
    private final static String PREFERENCES_FILENAME = "com.mivorio.dev842139.app998839.Audio555898.PlaylistManager";
    private final static String PREF_STATUS = "STATUS";

    /**
     * Action and broadcast names are built on PREFIX, unlike the extra keys below, so a receiver
     * must match each with its own prefix.
     */
    public final static String ACTION_LOAD = PREFIX + "action.LOAD";
    public final static String ACTION_CANCEL = PREFIX + "action.CANCEL";
    public final static String ACTION_EXPAND = PREFIX + "action.EXPAND";
    public final static String ACTION_SAVE = PREFIX + "action.SAVE";

    public final static String BROADCAST_PLAYLIST_LOADED = PREFIX + "broadcast.PLAYLIST_LOADED";
    public final static String BROADCAST_PLAYLIST_NOT_LOADED = PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
    public final static String BROADCAST_PLAYLIST_EXPANDED = PREFIX + "broadcast.PLAYLIST_EXPANDED";
    public final static String BROADCAST_PLAYLIST_SAVED = PREFIX + "broadcast.PLAYLIST_SAVED";
    public final static String BROADCAST_ERROR = PREFIX + "broadcast.ERROR";

    /**
     * The same extra keys serve requests and broadcasts: FILENAME names the file to load or save
     * and is echoed back, and STATUS carries a PlaylistStatus name in NOT_LOADED and ERROR
     * broadcasts.
     */
    public final static String PLAYLIST_EXTRA_FILENAME = EXTRA_PREFIX + "extra.FILENAME";
    public final static String PLAYLIST_EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "extra.MAX_AGE_MILLISECS";
    public final static String PLAYLIST_EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "extra.PLAYLIST_ID";
    public final static String PLAYLIST_EXTRA_FILES_RES_ID = EXTRA_PREFIX + "extra.FILES_RES_ID";
    public final static String PLAYLIST_EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "extra.TITLES_RES_ID";
    public final static String PLAYLIST_EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "extra.DESCRIPTIONS_RES_ID";
    public final static String PLAYLIST_EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "extra.TRACK_TYPES_RES_ID";
    public final static String PLAYLIST_EXTRA_STATUS = EXTRA_PREFIX + "extra.STATUS";
    public final static String PLAYLIST_EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "extra.SAVE_AFTER_EXPANDING";

    // Playlist status. It is also written to shared preferences so it can be read through getStatus().
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

    /**
     * These are written by the worker for the current job and read on the main thread to cancel
     * it; volatile makes the newest object visible there. savePlaylist reuses playlistLoader, so
     * it may hold a save rather than a load.
     */
    private volatile Playlist.PlaylistLoader playlistLoader;
    private volatile Playlist.PlaylistExpander playlistExpander;
    /**
     * Set by a cancel intent and never reset in this instance, so every later load or expand
     * handled by the same instance ends as cancelled.
     */
    private volatile boolean cancelled;

    /**
     * Assigned in onCreate, and every send method uses it, so no broadcast can be sent before
     * onCreate.
     */
    private LocalBroadcastManager broadcastManager;

    /**
     * Static, so it outlives the service instance: a load sets it, an expand reads it as the
     * source and replaces it with the result, and a save writes it out.
     */
    private static Playlist currentPlaylist;

    public Audio555898_PlaylistManager() {
        super("Audio555898_PlaylistManager");
    }

    public static String getPrefix() {
        return PREFIX;
    }

    // Populate an intent which can be used to kick off an asynchronous load of the playlist.
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio555898_PlaylistManager.class);
        intent.putExtra(PLAYLIST_EXTRA_FILENAME, filename);
        // A max age of zero or less makes loadPlaylist accept a playlist of any age. Without this
        // extra, onHandleIntent falls back to one day.
        intent.putExtra(PLAYLIST_EXTRA_MAX_AGE_MILLISECS, 0l);
        return intent;
    }

    /**
     * Loads the playlist from the specified filename.
     *
     * @param filename  The name of the file to load the playlist from.
     * @return          A reference to the loaded playlist.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        // Returns null when the file is missing, unreadable, failed, cancelled or too old; for the
        // last three the status shows which, except that failed or cancelled keeps the caller's
        // LOADING.
        Playlist playlist = null;
        playlistLoader = new Playlist.PlaylistLoader();
        if (playlistLoader != null) {
            try {
                // The time is taken before open, so a slow open does not add to the measured age.
                final long currentTime = System.currentTimeMillis();
                playlistLoader.open(this, filename);
                if (!playlistLoader.isFailed() && !playlistLoader.isCancelled()) {
                    // The age is measured from the moment load started against the loader's
                    // timestamp. For example, with a currentTime of 1000 and a timestamp of 400,
                    // the age is 600. A negative age, where timestamp lies in the future, is
                    // treated as stale.
                    long playlistAge = currentTime - playlistLoader.timestamp;
                    if (maxAgeMillisecs <= 0 || (playlistAge >= 0 && playlistAge <= maxAgeMillisecs)) {
                        playlist = playlistLoader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears of the playlist here, before onHandleIntent checks
                        // the cancelled flag, so it can be told of a load that is then reported as
                        // cancelled.
                        AudioService.onPlaylistLoaded(playlist);
                    }
                    else
                        setStatus(PlaylistStatus.STALE);
                }
            }
            catch(FileNotFoundException e) {
                // A missing file is an expected outcome and is not logged, unlike other read
                // errors.
                setStatus(PlaylistStatus.NOT_FOUND);
            }
            catch(IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
        // UNKNOWN is returned when no status has been written yet.
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        SharedPreferences appPreferences = contextWrapper.getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        if (appPreferences != null && appPreferences.contains(PREF_STATUS)) {
            String statusStr = appPreferences.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
            // The stored text is an enum constant name, so renaming a PlaylistStatus constant
            // makes an older stored value throw in valueOf.
            result = PlaylistStatus.valueOf(statusStr);
        }
        return result;
    }

    static boolean isLoadingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        // EXPANDING counts as loading, and also as saving in isSavingOrExpanding, so both queries report busy
        // while an expansion runs.
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    static boolean isExpanding(ContextWrapper contextWrapper) {
        return getStatus(contextWrapper) == PlaylistStatus.EXPANDING;
    }

    static boolean isSavingOrExpanding(ContextWrapper contextWrapper) {
        PlaylistStatus status = getStatus(contextWrapper);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets other code supply the source for EXPAND and SAVE without a LOAD.
     */
    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    private void setStatus(PlaylistStatus playlistStatus) {
        // The field feeds the broadcasts this instance builds and the preference feeds the static
        // queries, so both change together here.
        status = playlistStatus;
        putStatus(PREF_STATUS, playlistStatus);
    }

    private void putStatus(String key, PlaylistStatus newStatus) {
        SharedPreferences sp = getSharedPreferences(PREFERENCES_FILENAME, Context.MODE_PRIVATE);
        if (sp != null) {
            SharedPreferences.Editor editor = sp.edit();
            if (editor != null) {
                editor.putString(key, newStatus.name());
                // commit writes synchronously on the worker thread, so a query made after the
                // following broadcast already sees the new status.
                editor.commit();
            }
        }
    }

    /**
     * Saves the specified playlist.
     */
    private void savePlaylist(Playlist playlistToSave, String filename) {
        // Invalid input ends as ERROR_SAVING; sendError comes after setStatus because it copies
        // the status field into the broadcast.
        if (playlistToSave == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // The shared loader field now holds a saving loader, which onDestroy leaves alone while
        // status is SAVING.
        playlistLoader = new Playlist.PlaylistLoader(playlistToSave);
        if (playlistLoader == null)
            return;
        try {
            playlistLoader.save(this, filename);
            setStatus(PlaylistStatus.SAVED);
            sendPlaylistSaved(filename);
        }
        catch(IOException e) {
            e.printStackTrace();
            setStatus(PlaylistStatus.ERROR_SAVING);
            sendError(filename, null);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // A cancel request stops any running load or expansion and shuts the service down.
        if (intent != null) {
            String action = intent.getAction();
            // This runs on the main thread as soon as the intent arrives, so it reaches a job the
            // worker is still running; the intent is still passed on to the queue, where
            // onHandleIntent ignores it.
            if (ACTION_CANCEL.equals(action)) {
                cancelled = true;
                if (playlistLoader != null) {
                    playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
                }
                if (playlistExpander != null)
                    playlistExpander.cancel();
                // stopSelf ends the service, so onDestroy runs and cancels whatever is still
                // running or pending.
                stopSelf();
            }
        }
        return super.onStartCommand(intent, flags, startId);
    }

    @Override
    public void onDestroy() {
        // Skipping the loader while status is SAVING lets a running save go on instead of being
        // marked cancelled.
        if (status != PlaylistStatus.SAVING && playlistLoader != null &&
                (playlistLoader.isRunning() || playlistLoader.isPending()))
            playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (playlistExpander != null && (playlistExpander.isRunning() || playlistExpander.isPending()))
            playlistExpander.cancel();
        super.onDestroy();
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null)
            return;
        String action = intent.getAction();
        if (ACTION_LOAD.equals(action)) {
            // LOADING is written first so isLoadingOrExpanding reports busy for the whole job,
            // including the filename check.
            setStatus(PlaylistStatus.LOADING);
            String playlistFilename = intent.getStringExtra(PLAYLIST_EXTRA_FILENAME);
            // Without the extra, a playlist older than one day (86,400,000 ms) is rejected as
            // STALE; createLoadIntent passes 0 to accept any age.
            long maxAge = intent.getLongExtra(PLAYLIST_EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
            if (playlistFilename == null || "".equals(playlistFilename)) {
                setStatus(PlaylistStatus.ERROR_LOADING);
                sendError(playlistFilename, null);
                return;
            }
            final Playlist playlist = loadPlaylist(playlistFilename, maxAge);
            // Cancellation wins over the result: even a playlist that was read is dropped and
            // reported as CANCELLED_LOADING, and currentPlaylist stays unchanged.
            if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) ||
                    (playlistExpander != null && playlistExpander.isCancelled())) {
                setStatus(PlaylistStatus.CANCELLED_LOADING);
                sendError(playlistFilename, null);
                return;
            }
            if (playlist == null) {
                final Intent failedIntent = new Intent();
                failedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                failedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // The broadcast carries the status that loadPlaylist set, such as STALE, NOT_FOUND
                // or ERROR_LOADING. If the loader reported failed or cancelled, the status stays
                // LOADING.
                failedIntent.putExtra(PLAYLIST_EXTRA_STATUS, status.name());
                failedIntent.putExtra(PLAYLIST_EXTRA_FILENAME, playlistFilename);
                broadcastManager.sendBroadcast(failedIntent);
                return;
            }
            if (playlist != null) {
                final Intent loadedIntent = new Intent();
                loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                // currentPlaylist is set before the broadcast so a receiver can call
                // getCurrentPlaylist as soon as it hears of the load.
                currentPlaylist = playlist;
                loadedIntent.putExtra(PLAYLIST_EXTRA_FILENAME, playlistFilename);
                loadedIntent.putExtra(PLAYLIST_EXTRA_PLAYLIST_ID, playlist.id);
                broadcastManager.sendBroadcast(loadedIntent);
            }
        }
        else if (ACTION_EXPAND.equals(action)) {
            // EXPANDING makes both isLoadingOrExpanding and isSavingOrExpanding report busy until
            // the job ends.
            setStatus(PlaylistStatus.EXPANDING);
            Playlist playlist = null;
            // Read once into a local so the whole expansion works on one source even if
            // currentPlaylist changes meanwhile.
            final Playlist sourcePlaylist = currentPlaylist;
            if (sourcePlaylist == null) {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendError(null, null);
                return;
            }
            // Expand the playlist synchronously.
            final String playlistId = sourcePlaylist.id;
            // Each resource id defaults to 0 when absent and names a string array; the arrays
            // reach addTracks in this order: files, titles, descriptions, track types.
            int filesResId = intent.getIntExtra(PLAYLIST_EXTRA_FILES_RES_ID, 0);
            int titlesResId = intent.getIntExtra(PLAYLIST_EXTRA_TITLES_RES_ID, 0);
            int descriptionsResId = intent.getIntExtra(PLAYLIST_EXTRA_DESCRIPTIONS_RES_ID, 0);
            int trackTypesResId = intent.getIntExtra(PLAYLIST_EXTRA_TRACK_TYPES_RES_ID, 0);
            String saveAfterExpandingFilename = intent.getStringExtra(PLAYLIST_EXTRA_FILENAME);
            boolean saveAfterExpanding = false;
            // A null filename passes this test, so saveAfterExpanding can be true with no filename
            // and savePlaylist then reports ERROR_SAVING; only an empty filename turns saving off.
            if (!"".equals(saveAfterExpandingFilename))
                saveAfterExpanding = intent.getBooleanExtra(PLAYLIST_EXTRA_SAVE_AFTER_EXPANDING, false);
            // A cancel that arrives before the expander exists is visible only through this flag.
            if (cancelled) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendError(null, sourcePlaylist.id);
                return;
            }
            else if (sourcePlaylist != null) {
                Resources resources = getResources();
                if (resources != null) {
                    playlistExpander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
                    if (playlistExpander != null) {
                        String[] filesArray = resources.getStringArray(filesResId);
                        String[] titlesArray = resources.getStringArray(titlesResId);
                        String[] descriptionsArray = resources.getStringArray(descriptionsResId);
                        String[] trackTypesArray = resources.getStringArray(trackTypesResId);
                        // The expansion runs on the worker thread; a cancel from onStartCommand
                        // reaches it through playlistExpander.cancel, which is checked right
                        // after.
                        playlist = playlistExpander.addTracks(filesArray, titlesArray, descriptionsArray, trackTypesArray).build();
                    }
                }
            }
            if (playlistExpander != null && playlistExpander.isCancelled()) {
                setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                sendError(null, playlistId);
                return;
            }
            if (playlist != null) {
                setStatus(PlaylistStatus.EXPANDED);
                // AudioService receives the source playlist, not the expanded one, and is called
                // before currentPlaylist is replaced.
                AudioService.onPlaylistExpanded(sourcePlaylist);
                if (playlist != null) {
                    final Intent expandedIntent = new Intent();
                    expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                    expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    currentPlaylist = playlist;
                    expandedIntent.putExtra(PLAYLIST_EXTRA_PLAYLIST_ID, playlist.id);
                    broadcastManager.sendBroadcast(expandedIntent);
                }
                // Saving follows the EXPANDED broadcast, so receivers see EXPANDED before the
                // status moves to SAVING and then to SAVED or ERROR_SAVING.
                if (saveAfterExpanding) {
                    savePlaylist(playlist, saveAfterExpandingFilename);
                }
            }
            else {
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                sendError(null, playlistId);
            }
        }
        else if (ACTION_SAVE.equals(action)) {
            // savePlaylist sets SAVING again for valid input; a null currentPlaylist or a missing
            // filename ends as ERROR_SAVING with an ERROR broadcast.
            setStatus(PlaylistStatus.SAVING);
            String filename = intent.getStringExtra(PLAYLIST_EXTRA_FILENAME);
            savePlaylist(currentPlaylist, filename);
        }
        else if (ACTION_CANCEL.equals(action)) {
            // Cancelling is handled in onStartCommand.
        }
    }

    private void sendPlaylistSaved(String filename) {
        final Intent savedIntent = new Intent();
        savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
        savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
        savedIntent.putExtra(PLAYLIST_EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(savedIntent);
    }

    /**
     * The status is read from the field, so callers set it first; filename and playlist id are
     * added only when non-null, and expand errors pass a null filename.
     */
    private void sendError(String filename, String playlistId) {
        // Send an error notification with the current playlist status.
        final Intent errorIntent = new Intent();
        errorIntent.setAction(BROADCAST_ERROR);
        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
        errorIntent.putExtra(PLAYLIST_EXTRA_STATUS, status.name());
        if (filename != null)
            errorIntent.putExtra(PLAYLIST_EXTRA_FILENAME, filename);
        if (playlistId != null)
            errorIntent.putExtra(PLAYLIST_EXTRA_PLAYLIST_ID, playlistId);
        broadcastManager.sendBroadcast(errorIntent);
    }

}
