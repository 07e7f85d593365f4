/*
 * Drives a music screen that shows a track list in a RecyclerView, with play, pause, previous,
 * next, seek, shuffle and repeat controls, and keeps it in step with a bound AudioService for
 * playback and an AudioCacheService for download state. onCreate either builds the playlist from
 * resource arrays or asks Audio555918_PlaylistManager to load or expand it; the manager's local
 * broadcasts then swap in the new list and merge it with whatever the service holds. onStart binds
 * the playback service and registers three local receivers, whose broadcasts update the title,
 * seek bar and buttons, and onStop undoes all of that and saves the list. Shuffle and repeat
 * choices go to a named SharedPreferences file and override the playlist's own modes. A row's
 * context menu leads into track-info dialogs filled by background tasks, sharing, and a ringtone
 * flow that asks for write-settings access, then storage access, then hands off to
 * SetRingtoneService.
 */
package com.mivorio.dev842139.app998839;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Handles three kinds of events: clicks on the control buttons, row taps through
 * PlaylistAdapter.ItemClickListener, and row context menus through
 * PlaylistAdapter.ContextMenuListener. refreshPlaylistView passes this activity to the adapter for
 * all three roles.
 */
public class Audio555918 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener
{
	/**
	 * Keys in the PREFS_NAME preferences file. Each value is an enum constant's name() and is read
	 * back with valueOf, so renaming a ShuffleMode or RepeatMode constant breaks stored settings.
	 */
	private static final String PLAYLIST_MODE_PREF = "PLAYLIST_MODE";
	private static final String REPEAT_MODE_PREF = "REPEAT_MODE";
	/**
	 * Bundle keys that onSaveInstanceState writes and onCreate reads back when the activity is
	 * recreated.
	 */
	private static final String GETTING_TRACK_INFO_KEY = "GettingTrackInfo";
	private static final String SHOWING_TRACK_INFO_KEY = "ShowingTrackInfo";
	private static final String LAST_BAD_7_HTML_KEY = "LastBad7Html";
	private static final String PLAYLIST_IS_EXPANDABLE_KEY = "PlaylistIsExpandable";
	private static final String NEED_REFRESH_ACTION_KEY = "NeedRefreshAction";
	private static final String START_PROGRESS_WHEN_READY_KEY = "StartProgressWhenActionReady";
	private static final String TRACK_INFO_TITLE_KEY = "TrackInfoTitle";
	private static final String TRACK_INFO_ALBUM_KEY = "TrackInfoAlbum";
	private static final String TRACK_INFO_ARTIST_KEY = "TrackInfoArtist";
	private static final String TRACK_INFO_YEAR_KEY = "TrackInfoYear";
	private static final String TRACK_INFO_SHOUTCAST_KEY = "TrackInfoShoutcast";
	private static final String TRACK_INFO_DESCRIPTION_KEY = "TrackInfoDescription";
	private static final String TRACK_INFO_SCROLL_Y_KEY = "TrackInfoScrollY";
	private static final String STATUS_TEXT_KEY = "StatusText";
	/**
	 * Keys in the activity's private getPreferences file, which savePlaybackState and
	 * restoreListPosition use. This is a different file from PREFS_NAME, which holds the shuffle
	 * and repeat modes.
	 */
	private static final String LIST_INDEX_PREF = "listIndex";
	private static final String PLAYER_STATE_PREF = "playerState";
	private static final String CURRENT_TRACK_PREF = "currentTrack";
	private static final String PREFS_NAME = "com.mivorio.dev842139.app998839.AudioActivity";
	/**
	 * Ids for showDialog, onCreateDialog and onPrepareDialog. Id 3 shows a spinner while a lookup
	 * runs, and id 2 shows its results.
	 */
	static final int DIALOG_TRACK_INFO_ID = 2;
	static final int DIALOG_GETTING_TRACK_INFO_ID = 3;
	/**
	 * Context menu group ids. onCreateItemContextMenu uses them as groups, with the row position
	 * as the item id. The first three are also passed to requestPermissions as request codes, and
	 * onRequestPermissionsResult switches on them.
	 */
	private static final int SET_RINGTONE_CONTEXT_MENU = 1;
	private static final int SET_NOTIFICATION_SOUND_CONTEXT_MENU = 2;
	private static final int SET_ALARM_SOUND_CONTEXT_MENU = 3;
	private static final int SHARE_CONTEXT_MENU = 4;
	private static final int INFO_CONTEXT_MENU = 6;
	/**
	 * onContextItemSelected handles groups 11 to 19 through the same group-id switch, with the row
	 * position as the item id.
	 */
	private static final int PLAY_WHEN_CACHED_CONTEXT_MENU = 11;
	private static final int QUEUE_FOR_DOWNLOAD_CONTEXT_MENU = 12;
	private static final int CANCEL_DOWNLOADING_CONTEXT_MENU = 13;
	private static final int PLAY_CONTEXT_MENU = 14;
	private static final int DOWNLOAD_AND_PLAY_CONTEXT_MENU = 15;
	private static final int PAUSE_CONTEXT_MENU = 16;
	private static final int STOP_CONTEXT_MENU = 17;
	private static final int RESET_POSITION_CONTEXT_MENU = 18;
	private static final int REMOVE_FROM_CACHE_CONTEXT_MENU = 19;
	private static boolean enabled = true;
	/**
	 * A static instance shared by every instance of this activity; isParentReachable uses it.
	 */
	private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
	private int toolbarColor;
	private String statusText;
	/**
	 * Both are null until their ServiceConnection reports a connection. Most methods check
	 * audioService for null before using it.
	 */
	private AudioService audioService;
	private AudioCacheService cacheService;
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * Cancelled and cleared in onStop so that a pending reconciliation does not outlive the
	 * visible screen.
	 */
	private CacheSyncTask cacheTask;
	private View trackInfoView;
	/**
	 * The track-info dialog's contents. showTrackInfo fills them, onPrepareDialog reads them, and
	 * the Bundle keeps them across recreation so a reopened dialog shows the same text and scroll
	 * offset.
	 */
	int trackInfoScrollY;
	String trackInfoTitle;
	String trackInfoAlbum;
	String trackInfoArtist;
	String trackInfoYear;
	String trackInfoShoutcast;
	String trackInfoDescription;
	/**
	 * Non-null while a lookup is pending. onSaveInstanceState stores it, so onCreate can tell that
	 * recreation happened mid-lookup and request a fresh playlist load at once.
	 */
	AudioItem trackInfoItem;
	/**
	 * The running lookup task. Cancelling the spinner dialog or destroying the activity cancels
	 * it.
	 */
	TrackInfoTask trackInfoTask;
	/**
	 * The URI of a live stream whose lookup failed. isNewUri compares against it so that a
	 * known-bad stream shows its plain info without another network attempt. It is volatile
	 * because it may be written from a thread other than the main one.
	 */
	volatile String lastBadUri;
	/**
	 * True when the resource arrays need expanding through the playlist manager. onStop and
	 * onRestart act on the playlist file only in that case.
	 */
	private boolean playlistExpandable;
	private MenuItem refreshItem;
	/**
	 * Set when showRefreshAction runs before the options menu exists. onCreateOptionsMenu then
	 * replays the request once refreshItem has been found.
	 */
	private boolean startProgressWhenReady;
	/**
	 * Decides whether onCreateOptionsMenu keeps the refresh item.
	 */
	private boolean needRefreshAction;
	/**
	 * True while the info dialog should be up. The dialog's OK button and its cancel listener
	 * clear it, and onCreate uses it to choose a zero max age for the playlist load.
	 */
	boolean showingTrackInfo;
	private Playlist playlist;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private TextView trackTitleView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	/**
	 * -1 means the accent color has not been read yet. onCreate fills it from DeviceAdConfig, and
	 * it is passed on when the app name is built for share text.
	 */
	int themeColor = -1;
	/**
	 * applyThemeColors, which runs at the end of onCreate and again when the toolbar swatch
	 * arrives, overwrites both colors. The shuffle and repeat icon updaters read them to tint
	 * active and inactive states.
	 */
	private int primaryColor = -536870913;
	private int secondaryColor = -536870913;
	/**
	 * serviceBound becomes true only in onServiceConnected, while serviceBinding covers the time
	 * from bindService until onStop. onStart checks both so that a bind already in progress is not
	 * repeated.
	 */
	private boolean serviceBound = false;
	private boolean blinkState = false;
	/**
	 * Constructed along with the activity, so work posted to it from lookup callbacks runs on the
	 * thread that created the activity.
	 */
	private final Handler uiHandler = new Handler();
	/**
	 * A track index from the launching intent's "AutoPlayTrack" extra, with -1 meaning none. It is
	 * used once, by whichever of onServiceConnected or refreshPlaylistView first finds both a
	 * playlist and a service, and then reset to -1.
	 */
	private int autoPlayTrack = -1;
	/**
	 * Connection for AudioService. On connect it publishes the service, refreshes the controls,
	 * and reconciles the activity's playlist with the one the service already holds.
	 */
	private ServiceConnection serviceConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(final ComponentName className, final IBinder service)
		{
			// The binder is cast to ServiceBinder and the service is taken from its reference.
			// audioService is null-checked below, so a reference that yields null leaves the
			// controls in their no-track state.
			audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
			serviceBound = true;
			// Runs before the playlist sync, so the controls first show whatever the service was
			// doing when the screen came back.
			updatePlaybackUi();
			// onStop stops the blinking time display, so the blink restarts here if the service is
			// paused on this screen's list.
			if (audioService != null && isCurrentPlaylistPlaying() &&
				audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
			{
				if (progressBlinker != null)
				{
					progressBlinker.start();
				}
			}
			if (playlist != null && audioService != null)
			{
				Playlist servicePlaylist = audioService.getPlaylist();
				// Three cases. If the service has no list, or an empty one, it receives this
				// activity's list. If it holds the same list, the activity adopts the service's
				// instance so that indexes and row states match playback. If it holds a different
				// non-empty list, neither side changes and the service keeps its own list.
				if (servicePlaylist != null && servicePlaylist.size() != 0)
				{
					if (playlist.isSameList(servicePlaylist))
					{
						playlist = servicePlaylist;
						// Every path that hands a list to the service, here, in playTrack and in
						// the pause and stop menu items, zeroes startPosition and turns
						// continue-playback off.
						audioService.startPosition = 0;
						audioService.setContinuePlayback(false);
						PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.setPlaylist(servicePlaylist);
						}
					}
				}
				else
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					audioService.setContinuePlayback(false);
				}
				// A pending autoplay runs only after the playlist has been reconciled above. For
				// example, AutoPlayTrack=3 leads to playTrack(3), after which autoPlayTrack goes
				// back to -1 so a later reconnect does not restart it.
				if (autoPlayTrack >= 0)
				{
					playTrack(autoPlayTrack);
					autoPlayTrack = -1;
					autoPlayPending = false;
				}
				else if (autoPlayPending)
				{
					playTrack(0);
					autoPlayPending = false;
				}
			}
			// Refreshed after the sync because the effective mode can come from the playlist or
			// service just set.
			updateShuffleIcon(getEffectiveShuffleMode());
			updateRepeatIcon(getEffectiveRepeatMode());
		}

		@Override
		public final void onServiceDisconnected(final ComponentName componentName)
		{
			// Only the flag is cleared. The audioService field keeps its last value, and
			// serviceBinding stays set until onStop.
			serviceBound = false;
		}
	};
	private boolean cacheBound;
	private AudioCacheListenerSet cacheBinding;
	/**
	 * Connection for AudioCacheService. On connect it selects the shared cache file and merges
	 * this screen's own cache file into it.
	 */
	private ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public final void onServiceConnected(final ComponentName name, final IBinder service)
		{
			cacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
			cacheBound = true;
			// setCurrentFile comes before mergeCache so the merge goes into the selected file.
			cacheService.setCurrentFile("audio_cache.dat");
			cacheService.mergeCache("Audio555918_cache.dat");
		}

		@Override
		public final void onServiceDisconnected(final ComponentName name)
		{
			cacheBound = false;
			// cacheBinding is cleared along with the flag when the cache service goes away.
			cacheBinding = null;
		}
	};
	/**
	 * Blinks the current-time text while paused. Each tick shows the view if blinkState is true
	 * and hides it if false, then flips the flag, so the first tick hides it, the second shows it,
	 * and so on. stopBlinking makes the view visible again.
	 */
	private BlinkTimer progressBlinker = new BlinkTimer(new Runnable()
	{
		@Override
		public final void run()
		{
			if (currentTimeView != null)
			{
				currentTimeView.setVisibility(blinkState ? View.VISIBLE : View.INVISIBLE);
				blinkState = !blinkState;
			}
		}
	});

	/**
	 * Builds share text as "title (album, artist, composer)", leaving out missing parts and
	 * placing commas only between the ones present. For example, title "Song", artist "B" and
	 * composer "C" give "Song (B, C)". A web URI is appended after a space. With no title the URI
	 * stands alone, with nothing in parentheses. A null item gives an empty name inside the
	 * listening_to format.
	 */
	private String getNowPlayingText(AudioItem item)
	{
		String itemTitle = "";
		if (item != null)
		{
			itemTitle = item.title;
			if (itemTitle == null || itemTitle.length() <= 0)
			{
				itemTitle = (item.uri == null || item.uri.length() <= 0) ? "" : item.uri;
			}
			else
			{
				boolean hasAlbum = item.album != null && item.album.length() > 0;
				boolean hasArtist = item.artist != null && item.artist.length() > 0;
				boolean hasComposer = item.composer != null && item.composer.length() > 0;
				if (hasAlbum || hasArtist || hasComposer)
				{
					itemTitle += " (";
					if (hasAlbum)
					{
						itemTitle += item.album;
						if (hasArtist)
						{
							itemTitle += ", " + item.artist;
						}
						if (hasComposer)
						{
							itemTitle += ", " + item.composer;
						}
					}
					else if (!hasArtist)
					{
						if (hasComposer)
						{
							itemTitle += item.composer;
						}
					}
					else
					{
						itemTitle += item.artist;
						if (hasComposer)
						{
							itemTitle += ", " + item.composer;
						}
					}
					itemTitle += ")";
				}
				if (item.hasWebUri())
				{
					if (itemTitle.length() > 0)
					{
						itemTitle += " ";
					}
					itemTitle += item.uri;
				}
			}
		}
		return getString(R.string.listening_to, itemTitle);
	}

	/**
	 * The permission flow, which may go through a rationale dialog, the system settings screen and
	 * a permission prompt, needs to remember which action and which row the user picked. -1 in
	 * either field means nothing is pending.
	 */
	private int pendingRequestType = -1;
	private int pendingTrackIndex = -1;

	/**
	 * The storage step of the ringtone flow. If permission is already granted, it dispatches
	 * straight to setRingtoneFromItem. Otherwise it either shows a rationale dialog first or asks
	 * directly, using `which` as the request code so onRequestPermissionsResult can map the answer
	 * back.
	 */
	private void requestStoragePermission(final int which, final int trackIndex)
	{
		pendingRequestType = which;
		pendingTrackIndex = trackIndex;
		if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") !=
			PackageManager.PERMISSION_GRANTED)
		{
			if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
			{
				DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(final DialogInterface dialogInterface, final int which)
					{
						// Inside this listener the dialog's own `which` parameter shadows the
						// outer one, so the request code comes from the stored pendingRequestType
						// instead.
						switch (which)
						{
							case DialogInterface.BUTTON_POSITIVE:
							{
								ActivityCompat.requestPermissions(Audio555918.this, new String[]{
									"android.permission.WRITE_EXTERNAL_STORAGE" },
									pendingRequestType);
								break;
							}
							// Declining or any other button drops the pending action, so a later
							// result cannot act on a stale row.
							case DialogInterface.BUTTON_NEGATIVE:
							{
								pendingRequestType = -1;
								pendingTrackIndex = -1;
								break;
							}
							default:
							{
								pendingRequestType = -1;
								pendingTrackIndex = -1;
								break;
							}
						}
					}
				};
				DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(final DialogInterface dialogInterface)
					{
						pendingRequestType = -1;
						pendingTrackIndex = -1;
					}
				};
				showPermissionDialog(getString(R.string.file_save_permission_request),
					listener, cancelListener);
			}
			else
			{
				ActivityCompat.requestPermissions(this, new String[]{
					"android.permission.WRITE_EXTERNAL_STORAGE" }, which);
			}
		}
		else
		{
			// Values other than the three ringtone groups fall through without action. In every
			// case the pending fields are cleared because the action has now been carried out.
			switch (which)
			{
				case SET_RINGTONE_CONTEXT_MENU:
				{
					setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_RINGTONE);
					break;
				}
				case SET_NOTIFICATION_SOUND_CONTEXT_MENU:
				{
					setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
					break;
				}
				case SET_ALARM_SOUND_CONTEXT_MENU:
				{
					setRingtoneFromItem(trackIndex, RingtoneManager.TYPE_ALARM);
					break;
				}
			}
			pendingRequestType = -1;
			pendingTrackIndex = -1;
		}
	}

	/**
	 * Both buttons share one listener, which tells them apart by the button id it receives.
	 * Dismissing with back goes to onCancel instead.
	 */
	private void showPermissionDialog(final String message,
									  final DialogInterface.OnClickListener listener,
									  final DialogInterface.OnCancelListener onCancel)
	{
		(new android.app.AlertDialog.Builder(this))
			.setMessage(message)
			.setPositiveButton(android.R.string.ok, listener)
			.setNegativeButton(android.R.string.cancel, listener)
			.setOnCancelListener(onCancel)
			.create()
			.show();
	}

    /**
     * Gives "audio_event": the lowercase activity type plus a suffix.
     */
    private static String getAnalyticsEvent()
    {
        return "Audio".toLowerCase() + "_event";
    }

	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Audio555918_activity_title);
	}

	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Audio";
	}
    
	/**
	 * Read from PodcastPreferences on every onStart.
	 */
	private PlayerType playerType = PlayerType.STREAM;
	private boolean autoPlayPending;
	/**
	 * Set to true in onRetainCustomNonConfigurationInstance and cleared in onPause.
	 */
	private boolean configChanging;

	/**
	 * The dialog's scroll offset is saved only when the info dialog is showing and has a scroll
	 * view. Otherwise the key is missing and onCreate reads the default of 0.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		if (trackInfoItem != null)
		{
			outState.putParcelable(GETTING_TRACK_INFO_KEY, trackInfoItem);
		}
		outState.putString(LAST_BAD_7_HTML_KEY, lastBadUri);
		outState.putBoolean(SHOWING_TRACK_INFO_KEY, showingTrackInfo);
		if (showingTrackInfo && trackInfoView != null)
		{
			View scrollView = trackInfoView.findViewById(R.id.scrollview);
			if (scrollView != null)
			{
				trackInfoScrollY = scrollView.getScrollY();
				outState.putInt(TRACK_INFO_SCROLL_Y_KEY, trackInfoScrollY);
			}
		}
		outState.putString(TRACK_INFO_TITLE_KEY, trackInfoTitle);
		outState.putString(TRACK_INFO_ALBUM_KEY, trackInfoAlbum);
		outState.putString(TRACK_INFO_ARTIST_KEY, trackInfoArtist);
		outState.putString(TRACK_INFO_YEAR_KEY, trackInfoYear);
		outState.putString(TRACK_INFO_SHOUTCAST_KEY, trackInfoShoutcast);
		outState.putString(TRACK_INFO_DESCRIPTION_KEY, trackInfoDescription);
		outState.putBoolean(START_PROGRESS_WHEN_READY_KEY, startProgressWhenReady);
		outState.putBoolean(NEED_REFRESH_ACTION_KEY, needRefreshAction);
		outState.putBoolean(PLAYLIST_IS_EXPANDABLE_KEY, playlistExpandable);
		outState.putString(STATUS_TEXT_KEY, statusText);
	}

	/**
	 * getSavedShuffleMode returns null only when getActivityPrefs does, and a stored or default
	 * SEQUENTIAL value wins otherwise. So the playlist's and service's modes are consulted only
	 * when there is no preferences object.
	 */
	private Playlist.ShuffleMode getEffectiveShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = getSavedShuffleMode();
		if (shuffleMode == null)
		{
			if (playlist != null)
			{
				shuffleMode = playlist.shuffleMode;
			}
			else if (audioService != null)
			{
				shuffleMode = audioService.getShuffleMode();
			}
			else
			{
				shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
			}
		}
		return shuffleMode;
	}

	/**
	 * A stored string that names no ShuffleMode constant makes valueOf throw
	 * IllegalArgumentException.
	 */
	private Playlist.ShuffleMode getSavedShuffleMode()
	{
		Playlist.ShuffleMode shuffleMode = null;
		SharedPreferences prefs = getActivityPrefs();
		if (prefs != null)
		{
			String modeString = prefs.getString(PLAYLIST_MODE_PREF, Playlist.ShuffleMode.SEQUENTIAL.name());
			shuffleMode = Playlist.ShuffleMode.valueOf(modeString);
		}
		return shuffleMode;
	}

	/**
	 * Applies a shuffle mode to both the activity's list and the service's list, repaints the
	 * icon, stores the choice, and shows a toast if the text is non-empty. The options-menu paths
	 * pass null, so they show no toast.
	 */
	private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText)
	{
		if (playlist != null)
		{
			playlist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				playlist.shuffle();
			}
		}
		Playlist servicePlaylist = null;
		if (audioService != null)
		{
			servicePlaylist = audioService.getPlaylist();
		}
		// The service's list is reshuffled only when hasSameOrder says it differs from the
		// activity's list. This matters when both fields point at one Playlist, as after
		// onServiceConnected adopted it, because the shuffle above has already been done.
		if (servicePlaylist != null)
		{
			servicePlaylist.shuffleMode = shuffleMode;
			if (shuffleMode == Playlist.ShuffleMode.SHUFFLE)
			{
				if (playlist == null || !servicePlaylist.hasSameOrder(playlist))
				{
					servicePlaylist.shuffle();
				}
			}
		}
		updateShuffleIcon(shuffleMode);
		SharedPreferences prefs = getActivityPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(PLAYLIST_MODE_PREF, shuffleMode.name());
				// commit writes synchronously, so the next getEffectiveShuffleMode call sees the
				// new value.
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}

	/**
	 * SHUFFLE keeps the current drawable and tints it primaryColor. Every other mode resets the
	 * drawable and tints it secondaryColor, so the icon's color is the only visible difference
	 * between on and off.
	 */
	private void updateShuffleIcon(Playlist.ShuffleMode shuffleMode)
	{
		final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleButton != null)
		{
			int color = secondaryColor;
			switch (shuffleMode)
			{
				case SHUFFLE:
				{
					color = primaryColor;
					shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					break;
				}
				case SEQUENTIAL:
				{
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					break;
				}
				default:
				{
					shuffleButton.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
					shuffleButton.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Same precedence as getEffectiveShuffleMode. The saved value, defaulting to OFF, wins
	 * whenever there is a preferences object.
	 */
	private Playlist.RepeatMode getEffectiveRepeatMode()
	{
		Playlist.RepeatMode repeatMode = getSavedRepeatMode();
		if (repeatMode == null)
		{
			if (playlist != null)
			{
				repeatMode = playlist.repeatMode;
			}
			else if (audioService != null)
			{
				repeatMode = audioService.getRepeatMode();
			}
			else
			{
				repeatMode = Playlist.RepeatMode.OFF;
			}
		}
		return repeatMode;
	}

	private Playlist.RepeatMode getSavedRepeatMode()
	{
		Playlist.RepeatMode repeatMode = null;
		SharedPreferences prefs = getActivityPrefs();
		if (prefs != null)
		{
			String modeString = prefs.getString(REPEAT_MODE_PREF, Playlist.RepeatMode.OFF.name());
			repeatMode = Playlist.RepeatMode.valueOf(modeString);
		}
		return repeatMode;
	}

	/**
	 * The service is updated through its setter and the activity's list through its field. The
	 * icon and stored preference follow, and a toast shows only for non-empty text.
	 */
	private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText)
	{
		if (audioService != null)
		{
			audioService.setRepeatMode(repeatMode);
		}
		if (playlist != null)
		{
			playlist.repeatMode = repeatMode;
		}
		updateRepeatIcon(repeatMode);
		SharedPreferences prefs = getActivityPrefs();
		if (prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null)
			{
				editor.putString(REPEAT_MODE_PREF, repeatMode.name());
				editor.commit();
			}
		}
		if (toastText != null && toastText.length() > 0)
		{
			showToast(toastText);
		}
	}

	/**
	 * Picks the drawable and tint for a repeat mode. ALL_TRACKS and OFF share the plain repeat
	 * drawable and differ only by tint, primaryColor against secondaryColor. ONE_TRACK uses the
	 * repeat-one drawable. In the ALL_TRACKS case the second setColorFilter call replaces the
	 * first, so the icon ends up in primaryColor.
	 */
	private void updateRepeatIcon(Playlist.RepeatMode repeatMode)
	{
		final ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			int color = secondaryColor;
			switch (repeatMode)
			{
				case ALL_TRACKS:
				{
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = ThemeUtils.getAttrColor(this, R.attr.colorPrimary);
					repeatIndicator.setColorFilter(color);
					color = primaryColor;
					repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					break;
				}
				case ONE_TRACK:
				{
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
					color = primaryColor;
					repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					break;
				}
				case OFF:
				{
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					color = secondaryColor;
					repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					break;
				}
				default:
				{
					repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
					repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
					break;
				}
			}
		}
	}

	/**
	 * Exactly one of play and pause is visible: pause shows when `playing` is true and the service
	 * holds this screen's list, and play shows otherwise. Views are looked up lazily because the
	 * buttons live in a stub that onCreate inflates.
	 */
	private void updatePlayButtons(boolean playing)
	{
		boolean currentPlaylistPlaying = playing && isCurrentPlaylistPlaying();
		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setVisibility(currentPlaylistPlaying ? View.GONE : View.VISIBLE);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setVisibility(currentPlaylistPlaying ? View.VISIBLE : View.GONE);
		}
	}

    /**
     * False when there is no cache service or the name is null or empty. Otherwise it checks
     * whether the file exists in the service's cache directory.
     */
    private boolean hasCachedFile(final String fileName)
	{
        return cacheService != null &&
			fileName != null && fileName.length() > 0 &&
			new File(cacheService.getCacheDirectory(), fileName).exists();
	}

    /**
     * False for a null URI or the URI stored as the last failed stream, true otherwise.
     */
    private boolean isNewUri(String uri)
	{
		return uri != null && !uri.equals(lastBadUri);
	}

	/**
	 * Called with a lookup's result. The task fields are cleared at once, and all view work is
	 * posted to uiHandler. There the spinner dialog is removed, the info fields are filled, and
	 * showDialog runs, which triggers onPrepareDialog.
	 */
	void showTrackInfo(final AudioItem item, final PlaylistItem info)
	{
		trackInfoTask = null;
		trackInfoItem = null;
		if (uiHandler != null)
		{
            uiHandler.post(new Runnable()
			{
				@Override
				public final void run()
				{
					removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
					String liveStreamInfo = "";
					// info is compared by reference with what PlaylistItem.empty() returns. In
					// that case, or for null, only the item title and description are shown.
					if (info == null || info == PlaylistItem.empty())
					{
						trackInfoTitle = item.title;
					}
					else
					{
						// With stream info, the title gets a blank line and the current song
						// title, and the live section lists online or offline status, current and
						// unique listeners, peak, maximum and bitrate, one per line, using the
						// platform's line separator.
						String separator = System.getProperty("line.separator");
						trackInfoTitle = item.title;
						if (info.getSongTitle().length() > 0)
						{
							trackInfoTitle += separator + separator + info.getSongTitle();
						}
						liveStreamInfo = getString(info.streamStatus != 0
							? R.string.metadata_status_online
							: R.string.metadata_status_offline) + separator +
							getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners) + separator +
							getString(R.string.metadata_peak_listeners,
                                info.peakListeners) + separator +
							getString(R.string.metadata_max_listeners,
                                info.maxListeners) + separator +
							getString(R.string.metadata_bitrate,
                                info.bitrate);
					}
					trackInfoShoutcast = liveStreamInfo;
					// Artist, album and year are cleared because this path has no tag data.
					// onPrepareDialog then hides those sections.
					trackInfoArtist = "";
					trackInfoAlbum = "";
					trackInfoYear = "";
					trackInfoDescription = item.description;
					trackInfoScrollY = 0;
					showingTrackInfo = true;
					showDialog(DIALOG_TRACK_INFO_ID);
					isNewUri(item.uri);
				}
			});
		}
	}

	/**
	 * Ends the track-info lookup and clears the six fields, as showTrackInfo starts.
	 */
	void resetTrackInfo()
	{
		trackInfoTask = null;
		trackInfoItem = null;
		trackInfoTitle = "";
		trackInfoArtist = "";
		trackInfoAlbum = "";
		trackInfoYear = "";
		trackInfoShoutcast = "";
		trackInfoDescription = "";
	}

	/**
	 * The info dialog starts at the top; onPrepareDialog fills its views.
	 */
	void resetDialogControls()
	{
		trackInfoScrollY = 0;
	}

	/**
	 * Drops the info dialog, so showDialog rebuilds it from the current fields.
	 */
	void removeTrackInfoDialog()
	{
		removeDialog(DIALOG_TRACK_INFO_ID);
	}

	/**
	 * The display rotation as of onCreate, or -1 if no display was returned.
	 */
	private int lastRotation = -1;

	/**
	 * Reconciles the cache service's records with the files actually on disk, in the background,
	 * and reports whether any record changed. The `activity` field must be set before execute
	 * because doInBackground dereferences it at once. It also reads the activity's fields from the
	 * worker thread.
	 */
	final class CacheSyncTask extends AsyncTask<Void, Void, Boolean>
	{
		Audio555918 activity;
		@Override
		protected Boolean doInBackground(Void... nothing)
		{
			boolean changed = false;
			Playlist playlist = activity.playlist;
			if (playlist != null && activity.cacheService != null)
			{
				final boolean cacheAvailable = ConnectivityChecker.isStorageReadable();
				final boolean downloadAllowed = ConnectivityChecker.isDownloadAllowed();
				// Without a playback service, only file presence is reconciled. A disk-cached
				// record whose file is gone loses its flag. A DOWNLOADED record whose file exists
				// becomes disk-cached, and one whose file is missing goes back to NONE. Records in
				// other states are skipped.
				if (activity.audioService == null)
				{
					// Check the cache state of every item
					final int n = activity.playlist.size();
					for (int i = 0; i < n && !isCancelled(); ++i)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String url = item.uri;
							if (activity.cacheService.hasItem(url))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);
								if (cacheItem.diskCached)
								{
									// Disk cache item
									// Is it still in the cache?
									if (cacheAvailable && activity.hasCachedFile(cacheItem.fileName))
									{
										// continue bypasses the `changed = true` below, so records
										// that are already consistent do not cause an adapter
										// refresh.
										continue;
									}
									// No. Remove it from the database.
									activity.cacheService.setItemFlag(url, false);
								}
								else
								{
									if (cacheItem.state != CacheItem.CacheState.DOWNLOADED)
									{
										continue;
									}
									// Not a disk cache item
									// Was it deleted externally?
									if (cacheAvailable && activity.hasCachedFile(cacheItem.fileName))
									{
										// No. Make it a disk cache item
										activity.cacheService.setItemFlag(url, true);
									}
									else
									{
										// Yes. Reset the state to none.
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
								}
								changed = true;
							}
						}
					}
				}
				else
				{
					// Check all items
					final boolean currentPlaylist = activity.playlist.isSameList(activity.audioService.getPlaylist());
					// When the service plays a different list, currentItem is AudioItem.empty(),
					// and the currentPlaylist test at the bottom of the loop rules out the
					// play-state update anyway.
					AudioItem currentItem = currentPlaylist
						? activity.audioService.getCurrentItem()
						: AudioItem.empty();
					final int n = activity.playlist.size();
					for (int i = 0; i < n && !isCancelled(); ++i)
					{
						AudioItem item = activity.playlist.getItem(i);
						if (item != null)
						{
							String url = item.uri;
							boolean isCurrentItem = item.isSameAs(currentItem);
							if (activity.cacheService.hasItem(url))
							{
								CacheItem cacheItem = activity.cacheService.getCacheItem(url);
								if (cacheItem.diskCached)
								{
									// Disk cache item
									// Is it still in the cache?
									if (!cacheAvailable || !activity.hasCachedFile(cacheItem.fileName))
									{
										// No. Remove it from the database.
										activity.cacheService.setItemFlag(url, false);
										changed = true;
									}
								}
								else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED)
								{
									// Not a disk cache item
									// Was it deleted externally?
									if (cacheAvailable && activity.hasCachedFile(cacheItem.fileName))
									{
										// No. Make it a disk cache item
										activity.cacheService.setItemFlag(url, true);
									}
									else
									{
										// Yes. Reset the state to none.
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.NONE);
									}
									changed = true;
								}
								// As well as reconciling files, this branch restarts QUEUED
								// downloads when downloading is allowed, skipping live streams and
								// non-downloadable items. It also marks PLAYING or STREAMING
								// records as STOPPED unless they belong to the item the service is
								// on now.
								CacheItem.CacheState state = cacheItem.state;
								if (downloadAllowed && state == CacheItem.CacheState.QUEUED)
								{
									// Download the item unless it's a live stream
									if (item.isDownloadable() && !item.type.isLiveStream())
									{
										activity.cacheService.downloadFile(item.uri);
									}
								}
								else if (state == CacheItem.CacheState.PLAYING ||
									state == CacheItem.CacheState.STREAMING)
								{
									if (!currentPlaylist || !isCurrentItem)
									{
										activity.cacheService.setItemStatus(url, CacheItem.CacheState.STOPPED);
										changed = true;
									}
								}
							}
							// The current item's play state is written from the service even when
							// the cache has no record for it, because this block sits outside the
							// hasItem check.
							if (currentPlaylist && isCurrentItem)
							{
								if (activity.audioService.isPlaying())
								{
									if (activity.audioService.isStreaming())
									{
										activity.cacheService.setItemStatus(url,
											CacheItem.CacheState.STREAMING);
									}
									else
									{
										activity.cacheService.setItemStatus(url,
											CacheItem.CacheState.PLAYING);
									}
									changed = true;
								}
								else if (activity.audioService.isPaused())
								{
									activity.cacheService.setItemStatus(url,
										CacheItem.CacheState.PAUSED);
									changed = true;
								}
							}
						}
					}
				}
			}
			else if (activity.playlist != null)
			{
				AudioCacheService cacheService = activity.cacheService;
			}
			return changed;
		}

		@Override
		protected void onPostExecute(Boolean changed)
		{
			// Rows are redrawn only for a run that finished without being cancelled and changed at
			// least one record.
			if (!isCancelled() && changed)
			{
				if (activity.recyclerView != null)
				{
					RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
					if (adapter != null)
					{
						adapter.notifyDataSetChanged();
					}
				}
			}
		}

		@Override
		protected void onCancelled()
		{
			// Nothing to do here
		}
	}

	private boolean serviceBinding = false;

	/**
	 * A named file shared by every instance of this activity, as opposed to getPreferences, which
	 * restoreListPosition uses.
	 */
	private SharedPreferences getActivityPrefs()
	{
		return getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
	}

    /**
     * Each flag is checked twice, when the menu is built and again when an item is handled.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
	private boolean shareMenuEnabled = true;
	private boolean shareActionEnabled = true;

	/**
	 * Every item uses the row position as its item id, so onContextItemSelected can get the row
	 * back from getItemId. The group id picks the action. An invalid position adds no header and
	 * no items. A null item gets a generic header and no info entry.
	 */
	@Override
	public final void onCreateItemContextMenu(ContextMenu menu, int position)
	{
		if (playlist != null && playlist.isValidIndex(position))
		{
			AudioItem item = playlist.getItem(position);
			if (item != null)
			{
				menu.setHeaderTitle(item.title);
				menu.add(INFO_CONTEXT_MENU, position, 0, R.string.audio_context_menu_track_info);
			}
			else
			{
				menu.setHeaderTitle(R.string.audio_context_menu_title);
			}
            // The ringtone entry appears only on devices with telephony. isPhoneAvailable treats a
            // missing TelephonyManager as having a phone.
            if (ringtoneMenuEnabled && isPhoneAvailable())
            {
			    menu.add(SET_RINGTONE_CONTEXT_MENU, position, 0,
                    R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled)
            {
			    menu.add(SET_NOTIFICATION_SOUND_CONTEXT_MENU, position, 0,
                    R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled)
            {
			    menu.add(SET_ALARM_SOUND_CONTEXT_MENU, position, 0,
                    R.string.audio_context_menu_alarm_sound);
            }
			if (shareMenuEnabled)
			{
				menu.add(SHARE_CONTEXT_MENU, position, 0,
					R.string.audio_context_menu_share);
			}
		}
	}

	/**
	 * Brings the seek bar, times, title and buttons into line with the service. The seek bar is
	 * looked up again on each call because onStop nulls the field. When the service is missing or
	 * holds another list, everything is reset to 0:00 and the no-track title.
	 */
	private void updatePlaybackUi()
	{
		seekBar = (SeekBar) findViewById(R.id.seekbar);
		if (seekBar != null)
		{
			if (audioService == null || !isCurrentPlaylistPlaying())
			{
				seekBar.setEnabled(false);
				seekBar.setProgress(0);
				updatePlayButtons(false);
				setCurrentTimeText("0:00");
				setTotalTimeText("0:00");
				setTrackTitle(getString(R.string.no_track));
				stopBlinking();
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else
			{
				seekBar.setEnabled(true);
				// Before the service is prepared, only the progress is reset. Once it is prepared,
				// duration and position come from the service, with -1 shown as 0:00.
				if (audioService.isPrepared())
				{
					seekBar.setMax(audioService.getDuration());
					// The title is replaced only when there is no cached title view or the status
					// is empty or still the no-track placeholder. playTrack and onStop null the
					// view to force this refresh.
					if (trackTitleView == null || statusText == null || statusText.equals(getString(R.string.no_track)))
					{
						setTrackTitle(audioService.getNowPlayingText());
					}
					int position = audioService.getCurrentPosition();
					String positionText;
					if (position != -1)
					{
						seekBar.setProgress(position);
						positionText = TimeFormat.format(position);
					}
					else
					{
						seekBar.setProgress(0);
						positionText = "0:00";
					}
					setCurrentTimeText(positionText);
					int duration = audioService.getDuration();
					String durationText = (duration != -1)
						? TimeFormat.format(duration)
						: "0:00";
					setTotalTimeText(durationText);
					if (audioService.isPlaying())
					{
						// Starts the once-a-second progressRunnable. The runnable reschedules
						// itself only while the service keeps playing.
						seekBar.postDelayed(progressRunnable, 1000L);
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
				// The listener is set anew on every call. It seeks only for user drags, and only
				// when the service holds this screen's list, but the time label follows the drag
				// whenever a service exists.
				seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener()
				{
					@Override
					public final void onProgressChanged(final SeekBar seekBar, final int progress,
														final boolean fromUser)
					{
						if (fromUser)
						{
							if (audioService != null)
							{
								if (isCurrentPlaylistPlaying())
								{
									audioService.seekTo(progress);
								}
								setCurrentTimeText(TimeFormat.format(progress));
							}
						}
					}

					@Override
					public final void onStartTrackingTouch(final SeekBar seekBar) { }

					@Override
					public final void onStopTrackingTouch(final SeekBar seekBar) { }
				});
				updatePlayButtons(audioService.isPlaying());
			}
		}
	}


	/**
	 * Settings.System.canWrite exists from API 23. Below that, the write-settings step is treated
	 * as already passed.
	 */
	private boolean canWriteSettings()
	{
		boolean canWrite = true;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
		{
			canWrite = Settings.System.canWrite(this);
		}
		return canWrite;
	}

	/**
	 * The first step of the ringtone flow when write-settings access is missing. OK opens the
	 * system screen for this package with SET_RINGTONE_REQUEST, and onActivityResult then checks
	 * again and moves on to requestStoragePermission with the saved action and row.
	 */
	private void requestWriteSettingsPermission(final int which, final int trackIndex)
	{
		pendingRequestType = which;
		pendingTrackIndex = trackIndex;
		String msg = getString(R.string.write_settings_permission_request);
		DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener()
		{
			@Override
			public final void onClick(final DialogInterface dialogInterface, final int which)
			{
				switch (which)
				{
					case DialogInterface.BUTTON_POSITIVE:
					{
						// Launch Settings
						Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
						intent.setData(Uri.parse("package:com.mivorio.dev842139.app998839"));
						startActivityForResult(intent, SET_RINGTONE_REQUEST);
						break;
					}
					case DialogInterface.BUTTON_NEGATIVE:
					{
						pendingRequestType = -1;
						pendingTrackIndex = -1;
						break;
					}
					default:
					{
						pendingRequestType = -1;
						pendingTrackIndex = -1;
						break;
					}
				}
			}
		};
		DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener()
		{
			@Override
			public final void onCancel(final DialogInterface dialogInterface)
			{
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		};
		showPermissionDialog(msg, listener, cancelListener);
	}

	/**
	 * Creates the adapter on first use and swaps the list into it after that, then restores the
	 * saved scroll position. A pending autoplay starts only if the service is stopped, or paused
	 * on a different list. For example, a service paused on this same list leaves playback alone,
	 * but the pending index is still cleared.
	 */
	private void refreshPlaylistView()
	{
		if (recyclerView == null)
		{
			return;
		}
		// Set the new playlist in the list view adapter
		if (recyclerView.getAdapter() == null)
		{
			recyclerView.setAdapter(new PlaylistAdapter(this, this,
				this, playlist, R.layout.audio_list_row_audio555918));
		}
		else
		{
			PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
			if (adapter != null)
			{
				adapter.setPlaylist(playlist);
			}
		}
		restoreListPosition();
		if (playlist != null && audioService != null)
		{
			if (autoPlayTrack >= 0)
			{
				boolean sameList = playlist.isSameList(audioService.getPlaylist());
				boolean shouldPlay = audioService.isStopped() ||
					(audioService.isPaused() && !sameList);
				if (shouldPlay)
				{
					playTrack(autoPlayTrack);
				}
				autoPlayTrack = -1;
				autoPlayPending = false;
			}
			else if (autoPlayPending)
			{
				boolean sameList = playlist.isSameList(audioService.getPlaylist());
				boolean shouldPlay = audioService.isStopped() ||
					(audioService.isPaused() && !sameList);
				if (shouldPlay)
				{
					playTrack(0);
				}
				autoPlayPending = false;
			}
		}
	}


    /**
     * Returns false only when a TelephonyManager exists and reports PHONE_TYPE_NONE.
     */
    private boolean isPhoneAvailable()
    {
        TelephonyManager tm = (TelephonyManager)this.getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

	/**
	 * Only the exact MEDIA_MOUNTED state passes. A read-only mount does not.
	 */
	private static boolean isExternalStorageMounted()
	{
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	/**
	 * Tests in order: storage mounted, playlist present, valid row, not a live stream, and, for
	 * the ringtone type, a phone present. It then hands the item, the playlist folder and the type
	 * to SetRingtoneService, whose outcome comes back as a local broadcast to SetRingtoneReceiver.
	 */
	private void setRingtoneFromItem(final int position, final int ringtoneType)
	{
        if (isExternalStorageMounted())
        {
            if (playlist == null)
            {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            else
            {
                AudioItem item = playlist.isValidIndex(position)
                    ? playlist.getItem(position)
                    : null;
                if (item == null)
                {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
                else if (item.type.isLiveStream())
                {
                    Toast.makeText(this,
                        getString(R.string.unable_to_set_live_stream,
                            getRingtoneTypeLabel(ringtoneType)),
                        Toast.LENGTH_LONG)
                        .show();
                }
                else if (!isPhoneAvailable() && ringtoneType == RingtoneManager.TYPE_RINGTONE)
                {
                    Toast.makeText(this,
                        R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG)
                        .show();
                }
                else
                {
                    Intent setIntent = new Intent(this, SetRingtoneService.class);
                    setIntent.putExtra("com.mivorio.dev842139.app998839.SetRingtoneService.AUDIO_ITEM", item);
                    setIntent.putExtra("com.mivorio.dev842139.app998839.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setIntent.putExtra("com.mivorio.dev842139.app998839.SetRingtoneService.RINGTONE_TYPE", ringtoneType);
                    startService(setIntent);
                }
            }
        }
        else
        {
            Toast.makeText(this,
                getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeLabel(ringtoneType)),
                Toast.LENGTH_LONG)
                .show();
        }
	}

	/**
	 * Registered in onStart for the service's RINGTONE_SET and ERROR broadcasts, and unregistered
	 * in onStop.
	 */
	public class SetRingtoneReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev842139.app998839.SetRingtoneService.RINGTONE_SET".equals(action))
			{
			}
			else if ("com.mivorio.dev842139.app998839.SetRingtoneService.ERROR".equals(action))
			{
			}
		}
	}

	private SetRingtoneReceiver ringtoneReceiver;

	/**
	 * Reacts to the playlist manager's local broadcasts. LOADED and EXPANDED install the manager's
	 * current list, NOT_LOADED falls back to expanding, and ERROR clears the refresh spinner after
	 * a failed expansion.
	 */
	public class PlaylistManagerReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(final Context context, final Intent intent)
		{
			String action = intent.getAction();
			if ("com.mivorio.dev842139.app998839.Audio555918.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
			{
				boolean updateService = true;
				// Decided against the old playlist, before it is replaced. For example, a null
				// service gives false, while a service with no list gives true because the second
				// half of the test short-circuits. The service is updated only if it was empty or
				// playing this screen's list.
				if (audioService == null ||
					audioService.getPlaylist() != null && !audioService.getPlaylist().isSameList(playlist))
				{
					// The new playlist doesn't match the one we're currently
					// listening to.
					updateService = false;
				}
				// The effective modes are read before the swap, so the stored preferences carry
				// over to the new list.
				Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
				Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
				Playlist newPlaylist = Audio555918_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					// mergePlaylist itself hands the list to the service unless the service holds
					// an incompatible list. The updateService block below repeats that for the
					// compatible case.
					mergePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getEffectiveShuffleMode());
					updateRepeatIcon(getEffectiveRepeatMode());
					// Only the LOADED path saves here. Expansion asks the manager to save with
					// SAVE_AFTER_EXPANDING.
					savePlaylistFile();
					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
					updatePlaybackUi();
					if (audioService != null && isCurrentPlaylistPlaying() &&
						audioService.getPlaybackState() == AudioService.PlaybackState.Paused)
					{
						if (progressBlinker != null)
						{
							progressBlinker.start();
						}
					}
				}
			}
			else if ("com.mivorio.dev842139.app998839.Audio555918.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
			{
				expandPlaylist();
			}
			else if ("com.mivorio.dev842139.app998839.Audio555918.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
			{
				boolean updateService = true;
				if (audioService == null ||
					audioService.getPlaylist() != null && !audioService.getPlaylist().isSameList(playlist))
				{
					// The new playlist doesn't match the one we're currently
					// listening to.
					updateService = false;
				}
				Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
				Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
				Playlist newPlaylist = Audio555918_PlaylistManager.getCurrentPlaylist();
				if (newPlaylist != null)
				{
					playlist = newPlaylist;
					playlist.repeatMode = repeatMode;
					playlist.shuffleMode = shuffleMode;
					mergePlaylist(playlist);
					refreshPlaylistView();
					updateShuffleIcon(getEffectiveShuffleMode());
					updateRepeatIcon(getEffectiveRepeatMode());
					if (updateService)
					{
						audioService.setPlaylist(playlist);
						audioService.startPosition = 0;
					}
				}
				hideRefreshAction();
			}
			else if ("com.mivorio.dev842139.app998839.Audio555918.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action))
			{
			}
			else if ("com.mivorio.dev842139.app998839.Audio555918.PlaylistManager.broadcast.ERROR".equals(action))
			{
				String text = intent.getStringExtra("com.mivorio.dev842139.app998839.PlaylistManager.extra.STATUS");
				if (text != null)
				{
					// valueOf throws for a status string that names no PlaylistStatus constant.
					PlaylistStatus status = PlaylistStatus.valueOf(text);
					switch (status)
					{
						case ERROR_EXPANDING:
						{
							hideRefreshAction();
							break;
						}
						default:
						{
							break;
						}
					}
				}
			}
		}
	}

	private PlaylistManagerReceiver playlistReceiver;

	/**
	 * Maps the three RingtoneManager types to labels for error toasts. Any other type throws
	 * IllegalArgumentException.
	 */
	private String getRingtoneTypeLabel(final int ringtoneType)
	{
		int labelResource;
		switch (ringtoneType)
		{
			case RingtoneManager.TYPE_RINGTONE:
			{
				labelResource = R.string.ringtone;
				break;
			}
			case RingtoneManager.TYPE_NOTIFICATION:
			{
				labelResource = R.string.notification_sound;
				break;
			}
			case RingtoneManager.TYPE_ALARM:
			{
				labelResource = R.string.alarm_sound;
				break;
			}
			default:
			{
				throw new IllegalArgumentException("Invalid type: " + ringtoneType);
			}
		}
		return getString(labelResource);
	}

	/**
	 * One Toast is reused, so quick toggles replace the text on screen instead of queueing a toast
	 * per tap.
	 */
	private void showToast(final String text)
	{
		// Show the toast
		if (text != null && text.length() > 0)
		{
			if (statusToast == null)
			{
				statusToast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
			}
			if (statusToast != null)
			{
				statusToast.setText(text);
				statusToast.show();
			}
		}
	}

	private Toast statusToast = null;

	/**
	 * The view is looked up once and cached. onStop leaves this cache in place but nulls
	 * trackTitleView and seekBar.
	 */
	private void setCurrentTimeText(final String text)
	{
		if (currentTimeView == null)
		{
			currentTimeView = (TextView) findViewById(R.id.time_current);
		}
		if (currentTimeView != null)
		{
			currentTimeView.setText(text);
		}
	}

	private void setTotalTimeText(final String text)
	{
		if (totalTimeView == null)
		{
			totalTimeView = (TextView) findViewById(R.id.time_total);
		}
		if (totalTimeView != null)
		{
			totalTimeView.setText(text);
		}
	}

	/**
	 * Moves the list's current index first, then gets the item through the adapter, which shares
	 * the same list. Without an item or a bound service nothing more happens. Otherwise the play
	 * request goes through startService so playback outlives the binding, and binding starts if it
	 * has not already.
	 */
	private void playTrack(final int trackIndex)
	{
		if (playlist != null)
		{
			playlist.setCurrentIndex(trackIndex);
		}
		PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
		AudioItem item = (adapter != null)
			? adapter.getItem(trackIndex)
			: null;
		if (item != null && audioService != null)
		{
			audioService.setPlaylist(playlist);
			audioService.startPosition = 0;
			audioService.setContinuePlayback(false);
			Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
			intent.putExtra("com.mivorio.dev842139.app998839.extra.TRACK_INDEX", trackIndex);
			startService(intent);
			// Cleared so that updatePlaybackUi looks up the title view again and replaces the
			// title.
			trackTitleView = null;
			if (!serviceBound)
			{
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
			}
			else
			{
				updatePlaybackUi();
			}
		}
	}

	/**
	 * statusText is stored even when there is no view yet, so onSaveInstanceState and the
	 * placeholder tests still see it.
	 */
	private void setTrackTitle(final String title)
	{
		statusText = title;
		if (trackTitleView == null)
		{
			trackTitleView = (TextView) findViewById(R.id.track_title);
		}
		if (trackTitleView != null)
		{
			trackTitleView.setText(title);
		}
	}

	private SeekBar seekBar;
	/**
	 * A once-a-second progress poll. With no service or no seek bar, such as after onStop, it does
	 * nothing and does not reschedule. It also stops rescheduling once the service stops playing.
	 */
	private Runnable progressRunnable = new Runnable()
	{
		@Override
		public final void run()
		{
			if (audioService == null)
			{
				// Ignore it
			}
			else if (seekBar != null)
			{
				int position = audioService.getCurrentPosition();
				if (position != -1)
				{
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				}
				else
				{
					seekBar.setProgress(position);
					setCurrentTimeText("0:00");
				}
				if (audioService.isPlaying())
				{
					seekBar.postDelayed(progressRunnable, 1000L);
				}
			}
		}
	};

	/**
	 * Needs both the blinker and the view. Showing the view again undoes an INVISIBLE left by the
	 * last blink tick.
	 */
	private void stopBlinking()
	{
		if (progressBlinker != null && currentTimeView != null)
		{
			progressBlinker.stop();
			currentTimeView.setVisibility(View.VISIBLE);
		}
	}

	/**
	 * Dispatches the control buttons. Play sends the list's current index, or 0 without a list.
	 * Pause and stop go straight to the service. Previous and next go to the service only while it
	 * holds this list, and otherwise just move the list's own index and redraw the rows.
	 */
	@Override
    public void onClick(final View view)
	{
		if (view == null)
		{
			return;
		}
		switch (view.getId())
		{
			case R.id.play:
			{
				if (audioService != null)
				{
					audioService.setPlaylist(playlist);
					audioService.startPosition = 0;
					Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
					int track = playlist != null ? playlist.getCurrentIndex() : 0;
					intent.putExtra("com.mivorio.dev842139.app998839.extra.TRACK_INDEX", track);
					intent.putExtra("com.mivorio.dev842139.app998839.extra.PLAYER_TYPE", 0);
					startService(intent);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
				}
				break;
			}
			case R.id.pause:
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
				{
					Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
					startService(intent);
				}
				break;
			}
			case R.id.prev:
			{
				if (isCurrentPlaylistPlaying())
				{
					Intent intent = new Intent(audioService.getPreviousAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.previous();
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							 .show();
					}
				}
				break;
			}
			case R.id.next:
			{
				if (isCurrentPlaylistPlaying())
				{
					Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
					startService(intent);
				}
				else
				{
					if (playlist != null)
					{
						playlist.next(Playlist.AdvanceReason.MANUAL);
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
							.show();
					}
				}
				break;
			}
			case R.id.indicator_shuffle:
			{
				final Playlist.ShuffleMode shuffleMode = getEffectiveShuffleMode();
				if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL)
				{
					setShuffleMode(Playlist.ShuffleMode.SHUFFLE,
						getString(R.string.audio_shuffle_is_on));
				}
				else
				{
					setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL,
						getString(R.string.audio_shuffle_is_off));
				}
				break;
			}
			case R.id.indicator_repeat:
			{
				// Each tap moves the repeat mode one step: OFF goes to ONE_TRACK, ONE_TRACK to
				// ALL_TRACKS, and ALL_TRACKS back to OFF.
				final Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
				switch (repeatMode)
				{
					case OFF:
					{
						setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
							getString(R.string.repeating_current_song));
						break;
					}
					case ALL_TRACKS:
					{
						setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
						break;
					}
					case ONE_TRACK:
					{
						setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
							getString(R.string.repeating_all_songs));
						break;
					}
					default:
					{
						break;
					}
				}
				break;
			}
		}
	}

	/**
	 * True whenever the service holds a list that isSameList matches with this one, whether it is
	 * playing, paused or stopped. Callers that care about actual playback check the state
	 * separately.
	 */
	private boolean isCurrentPlaylistPlaying()
	{
		return audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist());
	}

	@Override
	public final void onItemClick(final int position)
	{
		// Negative positions, such as RecyclerView's NO_POSITION of -1, are ignored.
		if (position < 0)
		{
			return;
		}
		playTrack(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
	}

	/**
	 * A running lookup is cancelled with interruption allowed. Unbinding has already happened in
	 * onStop, so the service field is simply dropped.
	 */
	@Override
	public void onDestroy()
	{
		if (trackInfoTask != null)
		{
			trackInfoTask.cancel(true);
			trackInfoTask = null;
		}
		trackInfoItem = null;
		audioService = null;
		super.onDestroy();
	}

	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	@Override
	protected boolean isDetailActivity()
	{
		return false;
	}

	@Override
	protected boolean isParentReachable()
	{
		return activityHelper.isReachable(this, "material");
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}

	/**
	 * Handles the return from the system write-settings screen. The result code is not used;
	 * canWriteSettings is checked again instead. If access was granted and an action is pending,
	 * the flow continues to the storage step. Otherwise the pending action is dropped.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		if (requestCode == SET_RINGTONE_REQUEST)
		{
			if (canWriteSettings())
			{
				if (pendingRequestType != -1 && pendingTrackIndex != -1)
				{
					requestStoragePermission(pendingRequestType, pendingTrackIndex);
				}
			}
			else
			{
				pendingRequestType = -1;
				pendingTrackIndex = -1;
			}
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	public void onBackPressed()
	{
		super.onBackPressed();
	}

	/**
	 * The item id is the row position that onCreateItemContextMenu set, and the group id is the
	 * action. An id of -1 goes to the superclass. INFO only records the item and shows the spinner
	 * dialog, and onPrepareDialog starts the actual lookup.
	 */
	@Override
	public boolean onContextItemSelected(MenuItem menuItem)
	{
		int itemId = menuItem.getItemId();
		if (itemId == -1)
		{
			return super.onContextItemSelected(menuItem);
		}
		int groupId = menuItem.getGroupId();
		if (groupId == INFO_CONTEXT_MENU)
		{
			if (playlist != null)
			{
				AudioItem item = playlist.getItem(itemId);
				if (item != null)
				{
					trackInfoItem = item;
					showDialog(DIALOG_GETTING_TRACK_INFO_ID);
				}
			}
			return true;
		}
		switch (groupId)
		{
			// Each ringtone-type action checks write-settings access first and then goes to the
			// storage permission step, which ends in setRingtoneFromItem.
			case SET_RINGTONE_CONTEXT_MENU:
			{
				if (ringtoneMenuEnabled)
				{
					if (canWriteSettings())
					{
						requestStoragePermission(SET_RINGTONE_CONTEXT_MENU, itemId);
					}
					else
					{
						requestWriteSettingsPermission(SET_RINGTONE_CONTEXT_MENU, itemId);
					}
				}
				break;
			}
			case SET_NOTIFICATION_SOUND_CONTEXT_MENU:
			{
				if (notificationMenuEnabled)
				{
					if (canWriteSettings())
					{
						requestStoragePermission(SET_NOTIFICATION_SOUND_CONTEXT_MENU, itemId);
					}
					else
					{
						requestWriteSettingsPermission(SET_NOTIFICATION_SOUND_CONTEXT_MENU, itemId);
					}
				}
				break;
			}
			case SET_ALARM_SOUND_CONTEXT_MENU:
			{
				if (alarmMenuEnabled)
				{
					if (canWriteSettings())
					{
						requestStoragePermission(SET_ALARM_SOUND_CONTEXT_MENU, itemId);
					}
					else
					{
						requestWriteSettingsPermission(SET_ALARM_SOUND_CONTEXT_MENU, itemId);
					}
				}
				break;
			}
			case SHARE_CONTEXT_MENU:
			{
				if (shareMenuEnabled)
				{
					Intent shareIntent = null;
					if (playlist != null)
					{
						AudioItem item = playlist.getItem(itemId);
						if (item != null)
						{
							String text = getNowPlayingText(item);
							String shareText = text.length() == 0
								? getString(R.string.listening_to, DeviceAdConfig.getAppName(this, themeColor))
								: text;
							shareIntent = new Intent(Intent.ACTION_SEND);
							shareIntent.setType("text/plain");
							shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
						}
						else
						{
							Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
						}
					}
					else
					{
						Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
					}
					if (shareIntent != null)
					{
						startActivity(shareIntent);
					}
				}
				break;
			}
			case PLAY_WHEN_CACHED_CONTEXT_MENU:
			{
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(itemId);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream())
					{
						// Fresh request codes from IdGenerator keep each PendingIntent separate,
						// because intents that differ only in extras would otherwise match an
						// existing PendingIntent.
						int requestCode = IdGenerator.next();
						Playlist currentPlaylist = playlist;
						String title = item.title;
						Intent playIntent = new Intent("com.mivorio.dev842139.app998839.audio.action.PLAY",
							null, this, AudioService.class);
						playIntent.putExtra("com.mivorio.dev842139.app998839.extra.TRACK_INDEX", itemId);
						playIntent.putExtra("com.mivorio.dev842139.app998839.extra.PLAYER_TYPE", 0);
						if (currentPlaylist != null)
						{
							playIntent.putExtra("com.mivorio.dev842139.app998839.extra.PLAYLIST_ID", currentPlaylist.id);
						}
						// The play intent carries the track index, the playlist id, the manager
						// prefix and a PendingIntent that reloads the playlist file. The service
						// can then rebuild the list when the download finishes and the track
						// starts.
						playIntent.putExtra("com.mivorio.dev842139.app998839.extra.PLAYLIST_MANAGER_PREFIX",
							Audio555918_PlaylistManager.getPrefix());
						if (title != null && !title.isEmpty())
						{
							playIntent.putExtra("com.mivorio.dev842139.app998839.extra.TITLE", title);
						}
						Intent loadIntent = Audio555918_PlaylistManager.createLoadIntent(this, "Audio555918_playlist.json");
						playIntent.putExtra("com.mivorio.dev842139.app998839.extra.PLAYLIST_LOAD_INTENT",
							PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
						PendingIntent playPendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
						if (playPendingIntent != null)
						{
							// A bound cache service is called directly. Otherwise the same
							// download, with autoplay, is requested through an intent to
							// AudioCacheService.
							if (cacheService != null)
							{
								cacheService.download(item.uri, false, true, playPendingIntent);
							}
							else
							{
								Intent downloadIntent = new Intent("com.mivorio.dev842139.app998839.AudioCache.action.DOWNLOAD",
									null, getApplicationContext(), AudioCacheService.class);
								downloadIntent.putExtra("com.mivorio.dev842139.app998839.extra.FROM_URI", item.uri);
								downloadIntent.putExtra("com.mivorio.dev842139.app998839.extra.AUTOPLAY", true);
								downloadIntent.putExtra("com.mivorio.dev842139.app998839.extra.AUTOPLAY_INTENT", playPendingIntent);
								startService(downloadIntent);
							}
							getAnalyticsEvent();
							getActivityTitleForAnalytics();
						}
						else
						{
							Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
						}
					}
				}
				break;
			}
			case QUEUE_FOR_DOWNLOAD_CONTEXT_MENU:
			{
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(itemId);
					if (item != null && item.isDownloadable() && !item.type.isLiveStream())
					{
						if (cacheService == null)
						{
							Intent downloadIntent = new Intent("com.mivorio.dev842139.app998839.AudioCache.action.DOWNLOAD",
								null, getApplicationContext(), AudioCacheService.class);
							downloadIntent.putExtra("com.mivorio.dev842139.app998839.extra.FROM_URI", item.uri);
							downloadIntent.putExtra("com.mivorio.dev842139.app998839.extra.AUTOPLAY", false);
							startService(downloadIntent);
						}
						else
						{
							cacheService.downloadFile(item.uri);
						}
					}
				}
				break;
			}
			case CANCEL_DOWNLOADING_CONTEXT_MENU:
			{
				if (playlist != null && cacheService != null)
				{
					AudioItem item = playlist.getItem(itemId);
					if (item != null)
					{
						cacheService.cancelDownload(item.uri);
					}
				}
				break;
			}
			case PLAY_CONTEXT_MENU:
			case DOWNLOAD_AND_PLAY_CONTEXT_MENU:
			{
				playTrack(itemId);
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				break;
			}
			case PAUSE_CONTEXT_MENU:
			{
				// Pause and stop act only when the chosen row is the current item of the list the
				// service is playing.
				if (audioService != null && playlist != null &&
					playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
				{
					audioService.startPosition = 0;
					audioService.setContinuePlayback(false);
					startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
				}
				break;
			}
			case STOP_CONTEXT_MENU:
			{
				if (audioService != null && playlist != null &&
					playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
				{
					audioService.startPosition = 0;
					audioService.setContinuePlayback(false);
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				break;
			}
			case RESET_POSITION_CONTEXT_MENU:
			{
				if (audioService != null && playlist != null)
				{
					boolean changed = false;
					// For the row now playing, the service seeks to 0 and the cached size is
					// zeroed. For any other row only the cached size is zeroed, which needs the
					// cache service. Rows are redrawn only if one of these happened.
					if (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
					{
						audioService.startPosition = 0;
						audioService.setContinuePlayback(false);
						audioService.seekTo(0);
						if (cacheService != null)
						{
							cacheService.setItemSize(playlist.getUri(itemId), 0);
						}
						changed = true;
					}
					else if (cacheService != null)
					{
						cacheService.setItemSize(playlist.getUri(itemId), 0);
						changed = true;
					}
					if (changed)
					{
						RecyclerView.Adapter adapter = recyclerView.getAdapter();
						if (adapter != null)
						{
							adapter.notifyDataSetChanged();
						}
					}
				}
				break;
			}
			// Deletion goes through the bound cache service when there is one, and otherwise
			// through a DELETE intent with the item's URI.
			case REMOVE_FROM_CACHE_CONTEXT_MENU:
			{
				if (playlist != null)
				{
					AudioItem item = playlist.getItem(itemId);
					if (item != null)
					{
						if (cacheService == null)
						{
							Intent deleteIntent = new Intent("com.mivorio.dev842139.app998839.AudioCache.action.DELETE",
								null, getApplicationContext(), AudioCacheService.class);
							deleteIntent.putExtra("com.mivorio.dev842139.app998839.extra.FROM_URI", item.uri);
							startService(deleteIntent);
						}
						else
						{
							cacheService.deleteCachedFile(item.uri);
						}
					}
				}
				break;
			}
			default:
			{
				return super.onContextItemSelected(menuItem);
			}
		}
		return true;
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Audio555918_activity_title);

		// Inflates the control bar from its stub before any control is looked up. With NO_ID as
		// the inflated id, the bar keeps the ids from its own layout.
		ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
		if (stub != null)
		{
			stub.setLayoutResource(R.layout.music_controls);
			stub.setInflatedId(ViewStub.NO_ID);
			if (stub.inflate() == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		if (playButton == null)
		{
			playButton = (ImageButton) findViewById(R.id.play);
		}
		if (playButton != null)
		{
			playButton.setOnClickListener(this);
		}
		if (pauseButton == null)
		{
			pauseButton = (ImageButton) findViewById(R.id.pause);
		}
		if (pauseButton != null)
		{
			pauseButton.setOnClickListener(this);
		}
		ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
		if (prevButton != null)
		{
			prevButton.setOnClickListener(this);
		}
		ImageButton nextButton = (ImageButton) findViewById(R.id.next);
		if (nextButton != null)
		{
			nextButton.setOnClickListener(this);
		}
		ImageButton shuffleIndicator = (ImageButton) findViewById(R.id.indicator_shuffle);
		if (shuffleIndicator != null)
		{
			shuffleIndicator.setOnClickListener(this);
		}
		ImageButton repeatIndicator = (ImageButton) findViewById(R.id.indicator_repeat);
		if (repeatIndicator != null)
		{
			repeatIndicator.setOnClickListener(this);
		}
		// The layout must supply this view, because the next line dereferences it without a check.
		recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

		if (themeColor == -1)
		{
			themeColor = DeviceAdConfig.getAccentColor(this);
		}
		
		boolean gettingTrackInfo = false;
		// Restores the dialog and lookup state. A saved trackInfoItem means recreation happened
		// during a lookup, and the status text is pushed straight back into the title view.
		if (savedInstanceState != null)
		{
			showingTrackInfo = savedInstanceState.getBoolean(SHOWING_TRACK_INFO_KEY);
			lastBadUri = savedInstanceState.getString(LAST_BAD_7_HTML_KEY);
			trackInfoItem = (AudioItem) savedInstanceState.getParcelable(GETTING_TRACK_INFO_KEY);
			if (trackInfoItem != null)
			{
				gettingTrackInfo = true;
			}
			trackInfoTitle = savedInstanceState.getString(TRACK_INFO_TITLE_KEY);
			trackInfoAlbum = savedInstanceState.getString(TRACK_INFO_ALBUM_KEY);
			trackInfoArtist = savedInstanceState.getString(TRACK_INFO_ARTIST_KEY);
			trackInfoYear = savedInstanceState.getString(TRACK_INFO_YEAR_KEY);
			trackInfoShoutcast = savedInstanceState.getString(TRACK_INFO_SHOUTCAST_KEY);
			trackInfoDescription = savedInstanceState.getString(TRACK_INFO_DESCRIPTION_KEY);
			trackInfoScrollY = savedInstanceState.getInt(TRACK_INFO_SCROLL_Y_KEY, 0);
			statusText = savedInstanceState.getString(STATUS_TEXT_KEY);
			if (statusText != null)
			{
				setTrackTitle(statusText);
			}
			startProgressWhenReady = savedInstanceState.getBoolean(START_PROGRESS_WHEN_READY_KEY);
			needRefreshAction = savedInstanceState.getBoolean(NEED_REFRESH_ACTION_KEY);
			playlistExpandable = savedInstanceState.getBoolean(PLAYLIST_IS_EXPANDABLE_KEY);
		}
		Intent intent = getIntent();
		if (intent != null)
		{
			autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
			intent.getBooleanExtra("fromNotification", false);
		}
		autoPlayPending = false;
		// A load or expansion already in progress is left to finish and report by broadcast, so
		// none is started here. On a fresh start only the expandable flag is worked out, and the
		// spinner is shown if an expansion is running.
		if (!Audio555918_PlaylistManager.isLoadingOrExpanding(this))
		{
			playlistExpandable = Playlist.isExpandable(this, R.array.Audio555918_track_types, R.array.Audio555918_track_files);
			if (playlistExpandable)
			{
				needRefreshAction = true;
				// A max age of one day: a saved playlist newer than that is
				// reused. A value of 0 forces a fresh load when a track-info dialog needs the list
				// right away.
				loadPlaylist(showingTrackInfo || gettingTrackInfo
					? 0L
					: DateUtils.DAY_IN_MILLIS);
			}
			else
			{
				// A list that does not need expanding is built in place from the resource arrays,
				// under the same path that expandPlaylist uses, and shown at once.
				Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
				expander.path = "Audio555918/playlist_3";
				Playlist.PlaylistExpander tracks = expander.addTracks(this,
					R.array.Audio555918_track_files, R.array.Audio555918_track_titles,
                    R.array.Audio555918_track_descriptions,
					R.array.Audio555918_track_types);
				tracks.expandMode = Playlist.ExpandMode.AUTOMATIC;
				tracks.shuffleMode = getEffectiveShuffleMode();
				tracks.repeatMode = getEffectiveRepeatMode();
				tracks.ownerClassName = getClass().getName();
				playlist = tracks.build();
				refreshPlaylistView();
			}
		}
		else
		{
			if (savedInstanceState == null)
			{
				playlistExpandable = Playlist.isExpandable(this, R.array.Audio555918_track_types, R.array.Audio555918_track_files);
				needRefreshAction = playlistExpandable;
			}
			if (Audio555918_PlaylistManager.isExpanding(this))
			{
				showRefreshAction();
			}
		}
		// While this screen is in front, the volume keys adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		AdLoader.loadAd(
			this,
			(LinearLayout) findViewById(R.id.contentAdLayout));
		Display display = ((WindowManager) getSystemService(WINDOW_SERVICE)).getDefaultDisplay();
		if (display != null)
		{
			lastRotation = display.getRotation();
		}
		// -1 tells applyThemeColors to take the text color from the toolbar theme.
		applyThemeColors(-1);
	}

	/**
	 * The framework calls this once for each id until removeDialog drops the dialog. The info view
	 * is kept in trackInfoView for onPrepareDialog and for saving the scroll offset.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		switch (id)
		{
			case DIALOG_TRACK_INFO_ID:
			{
				trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
				dialog = new android.app.AlertDialog.Builder(this).setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener()
				{
					@Override
					public final void onClick(final DialogInterface dialogInterface, final int which)
					{
						showingTrackInfo = false;
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(final DialogInterface dialogInterface)
					{
						showingTrackInfo = false;
					}
				}).create();
				break;
			}
			case DIALOG_GETTING_TRACK_INFO_ID:
			{
				ProgressDialog progressDialog = new ProgressDialog(this);
				dialog = progressDialog;
				progressDialog.setMessage(getString(R.string.getting_track_info));
				progressDialog.setIndeterminate(true);
				// Cancelling the spinner cancels the lookup and removes the dialog, so the next
				// request builds a fresh one. If no task is set, cancelling changes nothing here.
				progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener()
				{
					@Override
					public final void onCancel(final DialogInterface dialogInterface)
					{
						if (trackInfoTask != null)
						{
							trackInfoTask.cancel(true);
							trackInfoTask = null;
							trackInfoItem = null;
							removeDialog(DIALOG_GETTING_TRACK_INFO_ID);
						}
					}
				});
				break;
			}
			default:
			{
				dialog = super.onCreateDialog(id);
				break;
			}
		}
		return dialog;
	}

	/**
	 * The share item is pinned as an action, or removed. refreshItem is captured so
	 * showRefreshAction can swap in a progress view, and a spinner requested before the menu
	 * existed is applied here.
	 */
	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.audio_list_options_menu, menu);
		if (shareActionEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if (shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if (shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}
		if (needRefreshAction)
		{
			refreshItem = menu.findItem(R.id.refresh);
			if (startProgressWhenReady)
			{
				showRefreshAction();
			}
		}
		else
		{
			refreshItem = null;
			menu.removeItem(R.id.refresh);
		}
		return super.onCreateOptionsMenu(menuInflater, menu, false);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();
		AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
	}

	/**
	 * The shuffle items return handled=false after applying the mode, so the superclass sees them
	 * too. The repeat items count as handled only when there is a playlist. The stop item counts
	 * as handled even with no service.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		boolean handled;
		switch (item.getItemId())
		{
			case R.id.goto_current_track:
			{
				Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
				handled = true;
				break;
			}
			case R.id.refresh:
			{
				savePlaybackState();
				expandPlaylist();
				getAnalyticsEvent();
				getActivityTitleForAnalytics();
				handled = true;
				break;
			}
			case R.id.repeat_mode_all:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			}
			case R.id.repeat_mode_off:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.OFF, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			}
			case R.id.repeat_mode_single:
			{
				if (playlist != null)
				{
					setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
					handled = true;
					break;
				}
				handled = false;
				break;
			}
			case R.id.share:
			{
				// Share text comes from the service's now-playing text plus any web URI when the
				// service is prepared, otherwise from the list's current item. If that ends up
				// empty, the app name is used.
				String text = "";
				if (audioService != null && audioService.isPrepared())
				{
					String nowPlaying = audioService.getNowPlayingText();
					if (nowPlaying != null && nowPlaying.length() > 0 &&
						!nowPlaying.equals(getString(R.string.no_track)))
					{
						text = getString(R.string.listening_to, nowPlaying);
					}
					AudioItem currentItem = audioService.getCurrentItem();
					if (currentItem != null && currentItem.hasWebUri())
					{
						if (text.length() > 0)
						{
							text = text + " ";
						}
						text = text + currentItem.uri;
					}
				}
				else if (playlist != null && playlist.getCurrentIndex() != -1)
				{
					text = getNowPlayingText(playlist.getCurrentItem());
				}
				String shareText = text.length() == 0
					? getString(R.string.listening_to, DeviceAdConfig.getAppName(this, themeColor))
					: text;
				Intent shareIntent = new Intent(Intent.ACTION_SEND);
				shareIntent.setType("text/plain");
				shareIntent.putExtra(Intent.EXTRA_TEXT, shareText);
				startActivity(shareIntent);
				handled = true;
				break;
			}
			case R.id.shuffle_mode_off:
			{
				setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
				handled = false;
				break;
			}
			case R.id.shuffle_mode_on:
			{
				setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
				handled = false;
				break;
			}
			case R.id.stop:
			{
				if (audioService != null)
				{
					startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
				}
				handled = true;
				break;
			}
			default:
			{
				handled = false;
				break;
			}
		}
		return handled || super.onOptionsItemSelected(item);
	}

	/**
	 * Saves the scroll position and playback state each time the screen leaves the foreground.
	 */
	@Override
	public void onPause()
	{
		super.onPause();
		savePlaybackState();
		configChanging = false;
	}

	/**
	 * Runs on every showDialog. For the info dialog, each of the five sections is shown only when
	 * its field is non-empty.
	 */
	@Override
	protected void onPrepareDialog(int id, Dialog dialog)
	{
		super.onPrepareDialog(id, dialog);
		if (id == DIALOG_TRACK_INFO_ID)
		{
			if (showingTrackInfo && trackInfoView != null)
			{
				TextView titleText = (TextView) trackInfoView.findViewById(R.id.title_text);
				if (titleText != null)
				{
					titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
						? trackInfoTitle
						: getString(R.string.track_has_no_title));
				}
				View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
				View artistLine = trackInfoView.findViewById(R.id.artist_line);
				TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
				if (trackInfoArtist != null && trackInfoArtist.length() > 0)
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.VISIBLE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.VISIBLE);
					}
					if (artistText != null)
					{
						artistText.setText(trackInfoArtist);
						artistText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (artistHeading != null)
					{
						artistHeading.setVisibility(View.GONE);
					}
					if (artistLine != null)
					{
						artistLine.setVisibility(View.GONE);
					}
					if (artistText != null)
					{
						artistText.setVisibility(View.GONE);
					}
				}
				View albumHeading = trackInfoView.findViewById(R.id.album_heading);
				View albumLine = trackInfoView.findViewById(R.id.album_line);
				TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
				if (trackInfoAlbum != null && trackInfoAlbum.length() > 0)
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.VISIBLE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.VISIBLE);
					}
					if (albumText != null)
					{
						albumText.setText(trackInfoAlbum);
						albumText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (albumHeading != null)
					{
						albumHeading.setVisibility(View.GONE);
					}
					if (albumLine != null)
					{
						albumLine.setVisibility(View.GONE);
					}
					if (albumText != null)
					{
						albumText.setVisibility(View.GONE);
					}
				}
				View yearHeading = trackInfoView.findViewById(R.id.year_heading);
				View yearLine = trackInfoView.findViewById(R.id.year_line);
				TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
				if (trackInfoYear != null && trackInfoYear.length() > 0)
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.VISIBLE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.VISIBLE);
					}
					if (yearText != null)
					{
						yearText.setText(trackInfoYear);
						yearText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (yearHeading != null)
					{
						yearHeading.setVisibility(View.GONE);
					}
					if (yearLine != null)
					{
						yearLine.setVisibility(View.GONE);
					}
					if (yearText != null)
					{
						yearText.setVisibility(View.GONE);
					}
				}
				View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
				View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
				TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
				if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.VISIBLE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.VISIBLE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setText(trackInfoShoutcast);
						shoutcastText.setVisibility(View.VISIBLE);
					}
				}
				else
				{
					if (shoutcastHeading != null)
					{
						shoutcastHeading.setVisibility(View.GONE);
					}
					if (shoutcastLine != null)
					{
						shoutcastLine.setVisibility(View.GONE);
					}
					if (shoutcastText != null)
					{
						shoutcastText.setVisibility(View.GONE);
					}
				}
				View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
				View descriptionLine = trackInfoView.findViewById(R.id.description_line);
				TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
				if (trackInfoDescription != null && trackInfoDescription.length() > 0)
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.VISIBLE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.VISIBLE);
					}
					if (descriptionText != null)
					{
						descriptionText.setText(trackInfoDescription);
						descriptionText.setVisibility(View.VISIBLE);
						final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
						if (scrollView != null)
						{
							// Posted so that the saved offset is applied after the new text has
							// been laid out. Scrolling earlier could be cut short by the old
							// content height.
							scrollView.post(new Runnable()
							{
								@Override
								public final void run()
								{
									scrollView.scrollTo(0, trackInfoScrollY);
								}
							});
						}
						return;
					}
				}
				else
				{
					if (descriptionHeading != null)
					{
						descriptionHeading.setVisibility(View.GONE);
					}
					if (descriptionLine != null)
					{
						descriptionLine.setVisibility(View.GONE);
					}
					if (descriptionText != null)
					{
						descriptionText.setVisibility(View.GONE);
					}
				}
				return;
			}
		}
		else if (id == DIALOG_GETTING_TRACK_INFO_ID)
		{
			final AudioItem item = trackInfoItem;
			if (item != null)
			{
				// Live streams get server statistics rather than tag data. A URL that already
				// failed, as stored in lastBadUri, skips the network call and shows the plain
				// info at once.
				if (item.type.isLiveStream())
				{
					if (isNewUri(item.uri))
					{
						trackInfoItem = item;
						LiveStreamInfoTask shoutcastTask = new LiveStreamInfoTask(new Audio555918_TrackInfoItemCallback(this, item));
						trackInfoTask = shoutcastTask;
						shoutcastTask.execute(new String[]{ item.uri });
						return;
					}
					showTrackInfo(item, PlaylistItem.empty());
					return;
				}
				trackInfoItem = item;
				PlaylistDialogListener listener = new Audio555918_TrackInfoDialogListener(this, item);
				// Asset tracks are read through a file descriptor opened from the asset path. An
				// IOException from openFd drops the lookup and posts the fallback runnable for the
				// item.
				if (item.isAsset())
				{
					AssetTrackInfoTask assetTask = new AssetTrackInfoTask(listener);
					trackInfoTask = assetTask;
					try
					{
						String fileName = item.uri;
						String folder = playlist != null ? playlist.folder : null;
						// Asset paths are relative to the playlist folder when one is set. An
						// empty or null folder (or no playlist yet, when a restored dialog is
						// prepared before it is back) means the file sits at the assets root.
						String assetPath = folder != null && !"".equals(folder) ? folder + "/" + fileName : fileName;
						assetTask.execute(new AssetFileDescriptor[]{ getAssets().openFd(assetPath) });
						return;
					}
					catch (IOException e)
					{
						e.printStackTrace();
						trackInfoTask = null;
						trackInfoItem = null;
						if (uiHandler != null)
						{
							uiHandler.post(new Audio555918_TrackInfoRunnable(this, item));
						}
						return;
					}
				}
				// Any other track is looked up remotely by its URI.
				RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(listener);
				trackInfoTask = remoteTask;
				remoteTask.execute(new String[]{ item.uri });
				return;
			}
			// With no item there is nothing to look up, so the progress dialog is dismissed and a toast
			// says the info could not be had.
			if (uiHandler != null)
			{
				uiHandler.post(new Audio555918_TrackInfoErrorRunnable(this));
			}
		}
	}

	/**
	 * Checks the shuffle and repeat submenu entries that match the effective modes, so a mode
	 * changed from the buttons shows up in the menu.
	 */
	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		MenuItem shuffleItem = menu.findItem(R.id.shuffle_mode);
		if (shuffleItem != null)
		{
			SubMenu subMenu = shuffleItem.getSubMenu();
			if (subMenu != null)
			{
				MenuItem checkedItem = subMenu.findItem(getEffectiveShuffleMode() == Playlist.ShuffleMode.SEQUENTIAL
					? R.id.shuffle_mode_off
					: R.id.shuffle_mode_on);
				if (checkedItem != null)
				{
					checkedItem.setChecked(true);
				}
			}
		}
		MenuItem repeatItem = menu.findItem(R.id.repeat_mode);
		if (repeatItem != null)
		{
			SubMenu subMenu = repeatItem.getSubMenu();
			if (subMenu != null)
			{
				Playlist.RepeatMode repeatMode = getEffectiveRepeatMode();
				int checkedId = R.id.repeat_mode_off;
				switch (repeatMode)
				{
					case ONE_TRACK:
					{
						checkedId = R.id.repeat_mode_single;
						break;
					}
					case ALL_TRACKS:
					{
						checkedId = R.id.repeat_mode_all;
						break;
					}
					default:
					{
						break;
					}
				}
				MenuItem checkedItem = subMenu.findItem(checkedId);
				if (checkedItem != null)
				{
					checkedItem.setChecked(true);
				}
			}
		}
		return super.onPrepareOptionsMenu(menu);
	}

	/**
	 * The request codes are the context menu groups passed from requestStoragePermission, and the
	 * row comes from pendingTrackIndex. Whatever the outcome, the pending action is cleared at the
	 * end.
	 */
	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults)
	{
		switch (requestCode)
		{
			case SET_RINGTONE_CONTEXT_MENU:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
				}
				break;
			}
			case SET_NOTIFICATION_SOUND_CONTEXT_MENU:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
				}
				break;
			}
			case SET_ALARM_SOUND_CONTEXT_MENU:
			{
				if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED)
				{
					setRingtoneFromItem(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
				}
				break;
			}
			default:
			{
				super.onRequestPermissionsResult(requestCode, permissions, grantResults);
				break;
			}
		}
		pendingRequestType = -1;
		pendingTrackIndex = -1;
	}

	@Override
	protected void onRestoreInstanceState(Bundle savedInstanceState)
	{
		super.onRestoreInstanceState(savedInstanceState);
	}

	/**
	 * Marks that the activity is being recreated for a configuration change.
	 */
	@Override
	public Object onRetainCustomNonConfigurationInstance()
	{
		configChanging = true;
		return super.onRetainCustomNonConfigurationInstance();
	}

	/**
	 * Binds the playback service with a START action, then registers the three local receivers.
	 * Each receiver is registered only if its field is null, so repeated starts do not register it
	 * twice. A final updatePlaybackUi repaints from whatever the service reports.
	 */
	@Override
	public void onStart()
	{
		super.onStart();
		playerType = PodcastPreferences.getPlayerType(this);
		if (!serviceBound && !serviceBinding)
		{
			serviceBinding = true;
			Intent intent = new Intent("com.mivorio.dev842139.app998839.audio.action.START", null, this,
				AudioService.class);
			intent.putExtra("com.mivorio.dev842139.app998839.extra.PLAYER_TYPE", 0);
			bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
		}
		if (audioServiceReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app998839.broadcast.STATE_CHANGED");
			filter.addAction("com.mivorio.dev842139.app998839.broadcast.NOW_PLAYING_TEXT_CHANGED");
			filter.addAction("com.mivorio.dev842139.app998839.broadcast.POSITION_CHANGED");
			filter.addAction("com.mivorio.dev842139.app998839.broadcast.TRACK_CHANGED");
			filter.addAction("com.mivorio.dev842139.app998839.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			audioServiceReceiver = new AudioServiceReceiver();
			if (audioServiceReceiver != null)
			{
				localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
			}
		}
		if (ringtoneReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app998839.SetRingtoneService.RINGTONE_SET");
			filter.addAction("com.mivorio.dev842139.app998839.SetRingtoneService.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			ringtoneReceiver = new SetRingtoneReceiver();
			if (ringtoneReceiver != null)
			{
				localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
			}
		}
		if (playlistReceiver == null)
		{
			IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app998839.Audio555918.PlaylistManager.broadcast.PLAYLIST_LOADED");
			filter.addAction("com.mivorio.dev842139.app998839.Audio555918.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
			filter.addAction("com.mivorio.dev842139.app998839.Audio555918.PlaylistManager.broadcast.PLAYLIST_SAVED");
			filter.addAction("com.mivorio.dev842139.app998839.Audio555918.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
			filter.addAction("com.mivorio.dev842139.app998839.Audio555918.PlaylistManager.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			playlistReceiver = new PlaylistManagerReceiver();
			if (playlistReceiver != null)
			{
				localBroadcastManager.registerReceiver(playlistReceiver, filter);
			}
		}
		updatePlaybackUi();
	}

	/**
	 * Saves the list file if it needs expanding and the manager is not already saving or
	 * expanding. It then cancels the cache task, unbinds, unregisters the receivers and drops the
	 * cached views, so onStart must set all of this up again.
	 */
	@Override
	public void onStop()
	{
		super.onStop();
		if (playlistExpandable && !Audio555918_PlaylistManager.isSavingOrExpanding(this))
		{
			savePlaylistFile();
		}
		if (cacheTask != null)
		{
			cacheTask.cancel(true);
			cacheTask = null;
		}
		if (serviceBound || serviceBinding)
		{
			unbindService(serviceConnection);
			serviceBound = false;
			serviceBinding = false;
		}
		if (audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if (ringtoneReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(ringtoneReceiver);
			ringtoneReceiver = null;
		}
		if (playlistReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(playlistReceiver);
			playlistReceiver = null;
		}
		// The pause blink stops with the screen; onServiceConnected starts it again.
		stopBlinking();
		trackTitleView = null;
		seekBar = null;
		hideRefreshAction();
	}

	/**
	 * A background of -1 leaves the control bar's color alone. The text color is always passed on,
	 * and applyThemeColors treats -1 as a request for the theme default.
	 */
	@Override
	protected void onToolbarSwatchReady(int backgroundColor, int textColor)
	{
		if (backgroundColor != -1)
		{
			toolbarColor = backgroundColor;
			LinearLayout music_controls = (LinearLayout) findViewById(R.id.music_controls);
			if (music_controls != null)
			{
				music_controls.setBackgroundColor(toolbarColor);
			}
		}
		applyThemeColors(textColor);
	}

	/**
	 * Sets primaryColor from the given text color or the toolbar theme, and secondaryColor as the
	 * theme's inactive version of it. It then tints the controls. Shuffle and repeat get the
	 * inactive color here, and the updateShuffleIcon and updateRepeatIcon calls repaint an active
	 * mode in primaryColor.
	 */
	private void applyThemeColors(final int textColor)
	{
		if (textColor == -1)
		{
			int themeResource = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
			if (themeResource != 0)
			{
				primaryColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, themeResource));
			}
		}
		else
		{
			primaryColor = textColor;
		}
		secondaryColor = primaryColor;
		int themeResource = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
		if (themeResource != 0)
		{
			secondaryColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, themeResource), primaryColor);
		}
		ImageView play = (ImageView) findViewById(R.id.play);
		if (play != null)
		{
			play.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView pause = (ImageView) findViewById(R.id.pause);
		if (pause != null)
		{
			pause.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
        TextView trackTitle = (TextView) findViewById(R.id.track_title);
        if (trackTitle != null)
        {
            trackTitle.setTextColor(primaryColor);
        }
		TextView currentTime = (TextView) findViewById(R.id.time_current);
		if (currentTime != null)
		{
			currentTime.setTextColor(primaryColor);
		}
		ImageView prev = (ImageView) findViewById(R.id.prev);
		if (prev != null)
		{
			prev.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView next = (ImageView) findViewById(R.id.next);
		if (next != null)
		{
			next.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView shuffle = (ImageView) findViewById(R.id.indicator_shuffle);
		if (shuffle != null)
		{
			shuffle.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		ImageView repeat = (ImageView) findViewById(R.id.indicator_repeat);
		if (repeat != null)
		{
			repeat.setColorFilter(secondaryColor, PorterDuff.Mode.SRC_IN);
		}
		TextView totalTime = (TextView) findViewById(R.id.time_total);
		if (totalTime != null)
		{
			totalTime.setTextColor(primaryColor);
		}
	}

	private AudioServiceReceiver audioServiceReceiver;
	protected android.support.v7.widget.LinearLayoutManager layoutManager;
	protected RecyclerView recyclerView;

	/**
	 * Mirrors playback broadcasts onto the controls, but only while the service holds this
	 * screen's list. Everything is ignored otherwise.
	 */
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if (!isCurrentPlaylistPlaying())
			{
				// Ignore it
			}
			else if ("com.mivorio.dev842139.app998839.broadcast.STATE_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.mivorio.dev842139.app998839.extra.STATE");
				intent.getIntExtra("com.mivorio.dev842139.app998839.extra.PLAYER_TYPE", 0);
				// A STATE extra that is missing, or names no PlaybackState constant, makes valueOf
				// throw.
				AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(text);
				switch (state)
				{
					// Preparing shows the pause button and resets the position before any progress
					// arrives. Paused starts the blinking time display. After any state change the
					// rows are redrawn so their state icons follow.
					case Preparing:
					{
						if (audioService != null)
						{
							setTrackTitle(audioService.getNowPlayingText());
						}
						updatePlayButtons(true);
						stopBlinking();
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						break;
					}
					case Playing:
					{
						updatePlaybackUi();
						updatePlayButtons(true);
						stopBlinking();
						break;
					}
					case Paused:
					{
						updatePlayButtons(false);
						if (progressBlinker != null)
						{
							progressBlinker.start();
						}
						break;
					}
					case Stopped:
					{
						if (seekBar == null)
						{
							seekBar = (SeekBar) findViewById(R.id.seekbar);
						}
						if (seekBar != null)
						{
							seekBar.setProgress(0);
						}
						setCurrentTimeText("0:00");
						updatePlayButtons(false);
						stopBlinking();
						// A stopped service blanks any title other than the no-track placeholder.
						if (statusText != null &&
							!statusText.equals(getString(R.string.no_track)))
						{
							setTrackTitle("");
						}
						break;
					}
					default:
					{
						break;
					}
				}
				RecyclerView.Adapter adapter = recyclerView.getAdapter();
				if (adapter != null)
				{
					adapter.notifyDataSetChanged();
				}
			}
			else if ("com.mivorio.dev842139.app998839.broadcast.POSITION_CHANGED".equals(action))
			{
				if (seekBar != null)
				{
					int position = intent.getIntExtra("com.mivorio.dev842139.app998839.extra.SEEK_POSITION", 0);
					seekBar.setProgress(position);
					setCurrentTimeText(TimeFormat.format(position));
				}
			}
			else if ("com.mivorio.dev842139.app998839.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				String text = intent.getStringExtra("com.mivorio.dev842139.app998839.extra.NOW_PLAYING_TEXT");
				
				// An empty text becomes the no-track placeholder. For example, a non-empty text
				// arriving while the service is stopped, with a real title showing, blanks the
				// title instead of showing the text.
				if (text == null || text.length() == 0)
				{
					text = getString(R.string.no_track);
				}
				else if (audioService != null &&
					audioService.getPlaybackState() == AudioService.PlaybackState.Stopped)
				{
					if (statusText != null && !statusText.equals(getString(R.string.no_track)))
					{
						text = "";
					}
				}
				setTrackTitle(text);
			}
			else if ("com.mivorio.dev842139.app998839.broadcast.TRACK_CHANGED".equals(action))
			{
				
			}
			else if ("com.mivorio.dev842139.app998839.broadcast.ERROR".equals(action))
			{
				// A service error message takes the place of the track title.
				String text = intent.getStringExtra("com.mivorio.dev842139.app998839.extra.ERROR_MESSAGE");
				if (text != null)
				{
					setTrackTitle(text);
				}
			}
		}
	}

	/**
	 * Asks the manager service to load the saved JSON list if it is no older than maxAgeMs. The
	 * answer comes back as a PLAYLIST_LOADED broadcast, or as PLAYLIST_NOT_LOADED, which makes the
	 * receiver fall back to expandPlaylist.
	 */
	private void loadPlaylist(long maxAgeMs)
	{
		Intent loadIntent = new Intent("com.mivorio.dev842139.app998839.Audio555918.PlaylistManager.action.LOAD", null,
            this, Audio555918_PlaylistManager.class);
		loadIntent.putExtra("com.mivorio.dev842139.app998839.PlaylistManager.extra.FILENAME", "Audio555918_playlist.json");
		loadIntent.putExtra("com.mivorio.dev842139.app998839.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
		startService(loadIntent);
	}

	private void savePlaylistFile()
	{
		Intent saveIntent = new Intent("com.mivorio.dev842139.app998839.Audio555918.PlaylistManager.action.SAVE", null,
            this, Audio555918_PlaylistManager.class);
		saveIntent.putExtra("com.mivorio.dev842139.app998839.PlaylistManager.extra.FILENAME", "Audio555918_playlist.json");
		// The list goes through the manager's static current playlist because the intent carries
		// only the file name, so it must be set before startService.
		Audio555918_PlaylistManager.setCurrentPlaylist(playlist);
		startService(saveIntent);
	}

	@Override
    protected void onUserLeaveHint()
	{
	}

	/**
	 * The parameter shadows the field, and the equality test reads the field; at both call sites
	 * they hold the same list. If the two lists match by isSameList but are not equal, the current
	 * index is lined up with what the service is playing. For example, a service playing URI U,
	 * with U at position 5 in the new list, gives index 5.
	 */
	private void mergePlaylist(final Playlist playlist)
	{
		if (audioService == null || playlist == null)
		{
			return;
		}
		Playlist serviceList = audioService.getPlaylist();
		if (serviceList != null)
		{
			Playlist.syncShared();
			if (!serviceList.isEqualTo(this.playlist))
			{
				// Incompatible lists return before setPlaylist, so the service keeps the list it
				// was playing.
				if (!serviceList.isSameList(playlist))
				{
					// The playlists are incompatible, so we can't merge them.
					return;
				}
				// Compare the current items and synchronize the playlist position.
				int newIndex = serviceList.getCurrentIndex();
				// The service's own index is trusted only if it points at the item the service is
				// actually on. Otherwise the item is searched for by identity and then by URI, and
				// -1 leaves the list's index unchanged.
				if (newIndex == -1 || !AudioItem.areSame(serviceList.getItem(newIndex), audioService.getCurrentItem()))
				{
					AudioItem newItem = audioService.getCurrentItem();
					if (newItem != null)
					{
						newIndex = playlist.indexOf(newItem);
						if (newIndex == -1)
						{
							newIndex = playlist.indexOfUri(newItem.uri);
						}
					}
					else
					{
						newIndex = -1;
					}
				}
				if (playlist.isValidIndex(newIndex))
				{
					playlist.setCurrentIndex(newIndex);
				}
			}
			playlist.playbackState = audioService.getPlaybackState();
		}
		audioService.setPlaylist(playlist);
		audioService.startPosition = 0;
	}

	/**
	 * Seeds the manager with an empty expander that carries the current modes and owner, then
	 * sends the resource array ids. The manager expands the list, saves it, and broadcasts
	 * PLAYLIST_EXPANDED. The refresh spinner stays up until that broadcast or an ERROR_EXPANDING
	 * status.
	 */
	private void expandPlaylist()
	{
		Intent expandIntent = new Intent("com.mivorio.dev842139.app998839.Audio555918.PlaylistManager.action.EXPAND", null,
            getApplicationContext(), Audio555918_PlaylistManager.class);
		Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
		expander.path = "Audio555918/playlist_3";
		expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
		expander.shuffleMode = getEffectiveShuffleMode();
		expander.repeatMode = getEffectiveRepeatMode();
		expander.ownerClassName = getClass().getName();
		Audio555918_PlaylistManager.setCurrentPlaylist(expander.build());
		expandIntent.putExtra("com.mivorio.dev842139.app998839.PlaylistManager.extra.FILES_RES_ID", R.array.Audio555918_track_files);
		expandIntent.putExtra("com.mivorio.dev842139.app998839.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio555918_track_titles);
		expandIntent.putExtra("com.mivorio.dev842139.app998839.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio555918_track_descriptions);
		expandIntent.putExtra("com.mivorio.dev842139.app998839.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio555918_track_types);
		expandIntent.putExtra("com.mivorio.dev842139.app998839.PlaylistManager.extra.FILENAME", "Audio555918_playlist.json");
		expandIntent.putExtra("com.mivorio.dev842139.app998839.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
		startService(expandIntent);
		showRefreshAction();
	}

	@Override
	public void onResume()
	{
		super.onResume();
	}

	/**
	 * Scrolls to the stored first-visible row, or to row 0 when nothing has been stored yet.
	 */
	private void restoreListPosition()
	{
		final int index;
        SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);
		if (sharedPrefs != null)
		{
			index = sharedPrefs.getInt(LIST_INDEX_PREF, 0);
			if (layoutManager != null)
			{
				layoutManager.scrollToPosition(index);
			}
		}
	}
	
	/**
	 * Stores the first fully visible row, with NO_POSITION becoming 0, along with the playlist's
	 * playback state name and current index. Nothing is written when there is no layout manager.
	 */
	private void savePlaybackState()
	{
        if (layoutManager != null)
		{
			int index = layoutManager.findFirstCompletelyVisibleItemPosition();
			if (index == RecyclerView.NO_POSITION)
			{
				index = 0;
			}
			SharedPreferences sharedPrefs = getPreferences(Context.MODE_PRIVATE);
			if (sharedPrefs != null)
			{
				SharedPreferences.Editor editor = sharedPrefs.edit();
				if (editor != null)
				{
					editor.putInt(LIST_INDEX_PREF, index);
					if (playlist != null)
					{
						editor.putString(PLAYER_STATE_PREF, playlist.playbackState.name());
						editor.putInt(CURRENT_TRACK_PREF, playlist.getCurrentIndex());
					}
					editor.commit();
				}
			}
		}
	}

	/**
	 * Applies only to a list that needs expanding. If the manager's last status was EXPANDED, the
	 * list is expanded again. If it was SAVED, the file is reloaded with a one-day age limit. Any
	 * other status does nothing.
	 */
	@Override
	protected void onRestart()
	{
		super.onRestart();
		if (playlistExpandable)
		{
			AdLoader.refresh();
			PlaylistStatus status = Audio555918_PlaylistManager.readStatus(this);
			if (status == PlaylistStatus.EXPANDED)
			{
				expandPlaylist();
			}
			else if (status == PlaylistStatus.SAVED)
			{
				loadPlaylist(DateUtils.DAY_IN_MILLIS);
			}
		}
	}

	/**
	 * The startActivityForResult code for the write-settings screen, matched in onActivityResult.
	 */
	private static final int SET_RINGTONE_REQUEST = 50;

	/**
	 * If the menu has not been created yet, the request is remembered in startProgressWhenReady,
	 * and onCreateOptionsMenu calls this again once refreshItem exists.
	 */
	private void showRefreshAction()
	{
		startProgressWhenReady = true;
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
			startProgressWhenReady = false;
		}
	}

	/**
	 * Also clears a deferred spinner request, so a menu created later does not show a stale
	 * spinner.
	 */
	private void hideRefreshAction()
	{
		if (refreshItem != null)
		{
			android.support.v4.view.MenuItemCompat.setActionView(refreshItem, null);
		}
		startProgressWhenReady = false;
	}

	/**
	 * Supplies the activity's layout.
	 */
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_main);
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
		}
	}
}
