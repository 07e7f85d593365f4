/*
 * Runs playlist load, expand and save requests one at a time on the IntentService worker thread.
 * Progress is kept as a PlaylistStatus in a volatile field and also in a private SharedPreferences
 * key "STATUS", so the static readers can check it from any Context. Each outcome is announced
 * through LocalBroadcastManager. A load can set the static currentPlaylist, and expand and save
 * both start from it, so a load or a setCurrentPlaylist call has to come first. Cancellation is
 * handled in onStartCommand and in onDestroy, which both run on the main thread; they cancel
 * whichever loader or expander is active.
 */
package com.mivorio.dev842139.app998839;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * An {@link android.app.IntentService} subclass for handling asynchronous task requests in
 * a service on a separate handler thread.
 */
public class Audio555918_PlaylistManager extends IntentService {

	/**
	 * Actions dispatched in onHandleIntent; CANCEL is acted on earlier, in onStartCommand.
	 */
	private static final String ACTION_LOAD   = "com.mivorio.dev842139.app998839.Audio555918.PlaylistManager.action.LOAD";
	private static final String ACTION_SAVE   = "com.mivorio.dev842139.app998839.Audio555918.PlaylistManager.action.SAVE";
	private static final String ACTION_EXPAND = "com.mivorio.dev842139.app998839.Audio555918.PlaylistManager.action.EXPAND";
    private static final String ACTION_CANCEL = "com.mivorio.dev842139.app998839.Audio555918.PlaylistManager.action.CANCEL";

	/**
	 * Extra keys shared by request intents and by the result broadcasts, which carry FILENAME,
	 * PLAYLIST_ID and STATUS.
	 */
	private static final String EXTRA_FILENAME                = "com.mivorio.dev842139.app998839.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_FILES_RES_ID            = "com.mivorio.dev842139.app998839.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID     = "com.mivorio.dev842139.app998839.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TITLES_RES_ID           = "com.mivorio.dev842139.app998839.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID      = "com.mivorio.dev842139.app998839.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING    = "com.mivorio.dev842139.app998839.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	private static final String EXTRA_MAX_AGE_MILLISECS       = "com.mivorio.dev842139.app998839.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_PLAYLIST_ID             = "com.mivorio.dev842139.app998839.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS                  = "com.mivorio.dev842139.app998839.PlaylistManager.extra.STATUS";

    /**
     * Local broadcast actions; each is sent with CATEGORY_DEFAULT.
     */
    private static final String BROADCAST_LOADED        = "com.mivorio.dev842139.app998839.Audio555918.PlaylistManager.broadcast.PLAYLIST_LOADED";
    private static final String BROADCAST_NOT_LOADED    = "com.mivorio.dev842139.app998839.Audio555918.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
    private static final String BROADCAST_EXPANDED      = "com.mivorio.dev842139.app998839.Audio555918.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
    private static final String BROADCAST_SAVED         = "com.mivorio.dev842139.app998839.Audio555918.PlaylistManager.broadcast.PLAYLIST_SAVED";
    private static final String BROADCAST_ERROR         = "com.mivorio.dev842139.app998839.Audio555918.PlaylistManager.broadcast.ERROR";

    /**
     * Assigned in onCreate; every broadcast goes through it.
     */
    private android.support.v4.content.LocalBroadcastManager broadcastManager;
    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    /**
     * Set by a CANCEL request and never cleared here, so from then on every load and expand in
     * this instance reports cancellation; saves do not check it.
     */
    private volatile boolean cancelled;
    /**
     * Holds the loader of the latest load or save, which is the one cancellation acts on.
     */
    private volatile Playlist.PlaylistLoader loader;
    private volatile Playlist.PlaylistExpander expander;
    /**
     * Static, so it outlives a single service instance; a successful load or expand replaces it.
     */
    private static Playlist currentPlaylist;


	/**
	 * The name is given to the worker thread.
	 */
	public Audio555918_PlaylistManager() {
		super("Audio555918_PlaylistManager");
	}

	/**
	 * Builds an intent that loads the given playlist file, whatever its age.
	 */
	static Intent createLoadIntent(
            Context context,
            String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context,
                Audio555918_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		// Zero turns off the age check in loadPlaylist and overrides the one-day default used in
		// onHandleIntent.
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);

        return intent;
	}

    /**
     * Opens the file, reads its saved timestamp, and parses the body only if the age is within the
     * limit. Returns null when the file is stale, missing, unreadable, cancelled or failed; status
     * records which. A cancelled or failed open leaves status unchanged, so it stays at LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist result = null;

        loader = new Playlist.PlaylistLoader();

        if (loader != null) {
            try {
                // Taken before open, so the age is measured from the start of the request.
                long now = System.currentTimeMillis();
                loader.open(this, filename);
                long savedTimestamp = loader.timestamp;

                if (!loader.isCancelled() && !loader.isFailed()) {
                    // if playlist is recent enough to use, parse it
                    long age = now - savedTimestamp;

                    // Example: with a limit of 86,400,000 ms and a timestamp 90,000,000 ms old,
                    // age exceeds the limit and the result is STALE with null. A negative age,
                    // meaning a timestamp in the future, is also stale unless the limit is zero or
                    // less.
                    if ((maxAgeMillisecs <= 0) ||
                            ((age >= 0) && (age <= maxAgeMillisecs))) {
                        result = loader.read(this);
                        setStatus(PlaylistStatus.FRESH);
                        // AudioService hears about the playlist here, before onHandleIntent
                        // decides whether to broadcast it.
                        AudioService.onPlaylistLoaded(result);
                    } else {
                        setStatus(PlaylistStatus.STALE);
                    }
                }
            } catch (FileNotFoundException e) {
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }

        return result;
    }

	/**
	 * commit writes synchronously, so readStatus called from another component sees the new value
	 * once this returns.
	 */
	private void putStatus(String key, PlaylistStatus value) {
		SharedPreferences prefs =
                getSharedPreferences(
                        "com.mivorio.dev842139.app998839.Audio555918.PlaylistManager", Context.MODE_PRIVATE);

		if (prefs != null) {
			SharedPreferences.Editor prefEditor = prefs.edit();

			if (prefEditor != null) {
				prefEditor.putString(key, value.name());
				prefEditor.commit();
			}
		}
	}

	public static String getPrefix() {
		return "com.mivorio.dev842139.app998839.Audio555918.PlaylistManager.";
	}

    /**
     * Returns UNKNOWN when the key is absent. valueOf throws IllegalArgumentException for a stored
     * string that names no PlaylistStatus constant.
     */
    static PlaylistStatus readStatus(ContextWrapper context) {
        PlaylistStatus result = PlaylistStatus.UNKNOWN;
        boolean checkKey;

        SharedPreferences prefs =
                context.getSharedPreferences(
                        "com.mivorio.dev842139.app998839.Audio555918.PlaylistManager", Context.MODE_PRIVATE);

        checkKey = (prefs != null) && (prefs.contains("STATUS"));

        if (checkKey) {
            result = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
        }

        return result;
    }

    /**
     * Both copies must change together: the field feeds broadcastError and onDestroy, and the
     * preference feeds the static readers.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
		putStatus("STATUS", status);
    }

    static void setCurrentPlaylist(Playlist playlist) {
        currentPlaylist = playlist;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Reads the persisted status, so callers need only a Context, not the service instance.
     */
    static boolean isLoadingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

        return (status == PlaylistStatus.LOADING) ||
                (status == PlaylistStatus.EXPANDING);
    }

	static boolean isSavingOrExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return (status == PlaylistStatus.SAVING) ||
			(status == PlaylistStatus.EXPANDING);
	}

	static boolean isExpanding(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);

		return status == PlaylistStatus.EXPANDING;
	}

    @Override
    public void onCreate() {
        super.onCreate();
        broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
    }

    /**
     * A save is left to finish; a loader is cancelled only while running or pending, and an
     * expander in the same states is cancelled whatever the status.
     */
    @Override
    public void onDestroy() {
        // Try to bring thread out of loading loop (except if saving - do that to completion)
		if (status != PlaylistStatus.SAVING) {
			if (loader != null) {
				if (loader.isRunning() || loader.isPending())
					loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
		}

		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}

        super.onDestroy();
    }

    /**
     * Runs on the main thread as soon as the intent arrives, so a cancel takes effect while a long
     * load is still running on the worker rather than waiting behind it in the queue. The intent
     * is still passed to super, so it also reaches onHandleIntent, which ignores it.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        if ((intent != null) && (ACTION_CANCEL.equals(intent.getAction()))) {
            cancelled = true;

			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}

			if (expander != null) {
				expander.cancel();
			}

            stopSelf();
        }

        return super.onStartCommand(intent, flags, startId);
    }

    private void broadcastPlaylistSaved(String filename) {
        Intent messageIntent = new Intent();
        messageIntent.setAction(BROADCAST_SAVED);
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        messageIntent.putExtra(EXTRA_FILENAME, filename);
        broadcastManager.sendBroadcast(messageIntent);
    }

    /**
     * Carries the current status name so receivers can tell which failure happened; filename and
     * id are added only when non-null.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent messageIntent = new Intent();
        messageIntent.setAction(BROADCAST_ERROR);
        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
        messageIntent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            messageIntent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        broadcastManager.sendBroadcast(messageIntent);
    }

    @Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // If the extra is absent, the default is 24 * 60 * 60 * 1000 = 86,400,000 ms, one
                // day.
                long maxAgeMillisecs = intent.getLongExtra(
                        EXTRA_MAX_AGE_MILLISECS,
                        24 * 60 * 60 * 1000);

                // A null or empty filename skips loading and reports ERROR_LOADING.
                if (filename != null && !"".equals(filename)) {
                    Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);

                    // don't do anything if cancelled
                    if (cancelled || (loader != null && loader.isCancelled()) ||
                        (expander != null && expander.isCancelled()))
                    {
                        // This check runs after loading. A playlist that was already parsed and
                        // passed to AudioService is discarded here: currentPlaylist is left alone,
                        // and FRESH is overwritten with CANCELLED_LOADING. A still-cancelled
                        // expander from an earlier expand also leads here.
                        setStatus(PlaylistStatus.CANCELLED_LOADING);
                        broadcastError(filename, null);
                    } else if (playlist != null) {
                        if (playlist != null) {
                            Intent messageIntent = new Intent();
                            messageIntent.setAction(BROADCAST_LOADED);
                            messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // currentPlaylist changes only on this successful path.
                            currentPlaylist = playlist;
                            messageIntent.putExtra(EXTRA_FILENAME, filename);
                            messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(messageIntent);
                        }
                    } else {
                        Intent messageIntent = new Intent();
                        messageIntent.setAction(BROADCAST_NOT_LOADED);
                        messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Here status is STALE, NOT_FOUND or ERROR_LOADING, or still LOADING if
                        // the loader reported failure without throwing.
                        messageIntent.putExtra(EXTRA_STATUS,
                                status.name());
                        messageIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(messageIntent);
                    }
                } else {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				Playlist loadedPlaylist = currentPlaylist;

				if (loadedPlaylist != null) {
                    Playlist playlist = null;
					String playlistId = loadedPlaylist.id;

                    // Every id defaults to 0 when missing, and getStringArray throws
                    // Resources.NotFoundException for 0, so callers must supply all four.
                    int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename passes this test, and savePlaylist then rejects it, ending
					// in ERROR_SAVING and an error broadcast.
					boolean saveAfterExpanding =
							!("".equals(filename)) &&
							intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);

					// don't do anything if cancelled
					if (cancelled) {
						// Returning here skips the result checks below, so only the cancellation
						// broadcast is sent.
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
						return;
					} else if (loadedPlaylist != null) {
						Resources res = getResources();

						if (res != null) {
							// A fresh expander for each request takes the id and name from the
							// loaded playlist, copies its artist, genre, album and year, and then
							// builds from the four resource arrays.
							expander = new Playlist.PlaylistExpander(loadedPlaylist.id,
                                    loadedPlaylist.name);

							if (expander != null) {
								String[] files = res.getStringArray(filesResId);
								String[] titles = res.getStringArray(titlesResId);
								String[] descriptions = res.getStringArray(descriptionsResId);
								String[] trackTypes = res.getStringArray(trackTypesResId);

								expander.artist = loadedPlaylist.artist;
								expander.genre = loadedPlaylist.genre;
								expander.album = loadedPlaylist.album;
								expander.year = loadedPlaylist.year;
								playlist = expander.addTracks(files, titles, descriptions, trackTypes).build();
							}
						}
					}

					// Cancellation during the build, from onStartCommand or onDestroy, wins even
					// if build returned a playlist.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						AudioService.onPlaylistExpanded(loadedPlaylist);

                        if (playlist != null) {
                            Intent messageIntent = new Intent();
                            messageIntent.setAction(BROADCAST_EXPANDED);
                            messageIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            // The expanded playlist replaces the current one, so a later SAVE
                            // writes the expanded version.
                            currentPlaylist = playlist;
                            messageIntent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
                            broadcastManager.sendBroadcast(messageIntent);
                        }

						// Saving overwrites EXPANDED with SAVED or ERROR_SAVING and sends a second
						// broadcast.
						if (saveAfterExpanding) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// With no current playlist there is no id to report, so the error broadcast
					// carries only the status.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
            } else if (ACTION_SAVE.equals(action)) {
				// savePlaylist sets SAVING again when its inputs are valid; with a null playlist
				// or filename it goes straight to ERROR_SAVING.
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist,
					intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // handled in onStartCommand
            }
        }
    }

	/**
	 * Wraps the playlist in a new loader that replaces the loader field. Status stays SAVING
	 * during the write, so onDestroy leaves it to finish. Exactly one broadcast is sent, either
	 * saved or error.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		boolean saved = false;

		if ((playlist != null) && (filename != null) && !("".equals(filename))) {
			setStatus(PlaylistStatus.SAVING);
			loader = new Playlist.PlaylistLoader(playlist);

			if (loader != null) {
				try {
					loader.save(this, filename);
					saved = true;
				} catch (IOException e) {
					e.printStackTrace();
					saved = false;
				}
			}
		}

		if (saved) {
			setStatus(PlaylistStatus.SAVED);
			broadcastPlaylistSaved(filename);
		} else {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		}
	}
}
