/*
 * Shows an audio playlist, controls playback through a bound AudioService and a cache service, and
 * offers per-track actions such as ringtone setting, sharing and track info. onCreate builds the
 * list straight from resource arrays or asks Audio555897_PlaylistManager to load or expand it, and
 * PlaylistManagerReceiver then swaps in the result and merges it into the service. onStart binds
 * the player and registers the receivers, and onStop saves an expandable list, unbinds and
 * unregisters. Service broadcasts and a one-second progress loop keep the controls current, while
 * the shuffle and repeat modes are stored in preferences and pushed to both the screen's and the
 * service's playlist.
 */
package com.mivorio.dev842139.app998839;

import android.Manifest;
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
import android.content.SharedPreferences.Editor;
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

import com.mivorio.dev842139.app998839.AudioService.PlaybackState;
import com.mivorio.dev842139.app998839.CacheItem.CacheState;
import com.mivorio.dev842139.app998839.Playlist.AdvanceReason;
import com.mivorio.dev842139.app998839.Playlist.RepeatMode;
import com.mivorio.dev842139.app998839.Playlist.ShuffleMode;

import java.io.File;
import java.io.IOException;

/**
 * Acts as the click listener for the control buttons and as the row click and context menu
 * listener for PlaylistAdapter, so taps on buttons and rows all come back into this activity.
 */
public class Audio555897 extends MivorioActivity implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean featureEnabled = true;
    /**
     * Static, so one helper serves every instance; only isParentReachable queries it, passing the
     * material theme name.
     */
    private static MivorioActivity.ActivityHelper themeChecker = new MivorioActivity.ActivityHelper();
    /**
     * -1 marks the accent color as not yet resolved; onCreate fills it from DeviceAdConfig, and
     * both share actions pass it to getAppName for their fallback text.
     */
    int themeColor = -1;
    /**
     * Ringtone type code of an unfinished permission flow: 1 ringtone, 2 notification, 3 alarm, as
     * mapped in requestStorageThenSet; -1 means no flow is pending.
     */
    private int pendingPermissionRequest = -1;
    /**
     * Playlist index that the pending ringtone flow applies to; it is set and reset together with
     * pendingPermissionRequest, and the flow's handlers for success, refusal and cancellation put
     * both back to -1.
     */
    private int pendingPermissionAction = -1;
    /**
     * Read from PodcastPreferences on each onStart, so a setting changed elsewhere is picked up
     * when the screen comes back.
     */
    private PlayerType playerType = PlayerType.STREAM;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The three receivers are created and registered in onStart and unregistered and nulled in
     * onStop; the null checks in onStart rely on that to register each one only once per start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * List this screen shows; it may be replaced by the service's own list when both hold the same
     * tracks, and by the manager's list after a load or an expand.
     */
    private Playlist playlist;
    private TextView trackTitleView;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * One toast object is kept and its text replaced, so a quick run of mode changes shows the
     * latest message instead of queuing several toasts.
     */
    private Toast toast = null;
    /**
     * Cancelled and dropped in onStop.
     */
    private CacheSyncTask cacheTask;
    private AudioCacheListenerSet trackLoader;
    /**
     * Tint for active controls and for modes that are on; it starts as translucent white and is
     * replaced by applyToolbarTheme.
     */
    private int primaryColor = 0xDFFFFFFF;
    /**
     * Tint for indicators whose mode is off; applyToolbarTheme derives it from primaryColor.
     */
    private int secondaryColor = 0xDFFFFFFF;
    private int toolbarSwatchColor;
    private boolean cacheServiceBound;
    /**
     * serviceBound turns true in onServiceConnected and serviceBinding at the bindService call;
     * onStart binds only when both are false, and onStop unbinds when either is true, so a bind
     * still in flight is undone as well.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;
    /**
     * Created with the looper of the thread that constructs the activity, so runnables posted from
     * track info lookups run on the UI thread, where dialogs may be shown and removed.
     */
    private final Handler handler = new Handler();
    /**
     * Phase of the pause blink, flipped on each tick of blinkHelper.
     */
    private boolean blinkVisible = false;
    private int displayRotation = -1;
    /**
     * Content view of dialog 2; onCreateDialog inflates it, onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the dialog's scroll view, saved across rotation and reapplied after the
     * description text has been laid out.
     */
    int trackInfoScrollY;
    /**
     * Texts shown by dialog 2; each is saved and restored through the instance bundle, and a null
     * or empty one hides its heading, separator and text in onPrepareDialog.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; a non-null value survives rotation in the bundle, and
     * onCreate then passes max age 0 when it loads the playlist.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Running lookup, cancelled when dialog 3 is cancelled or the activity is destroyed, and
     * cleared by showTrackInfo and resetTrackInfo.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Last text passed to setTrackTitle, kept even when the title view is missing; it is compared
     * with the no_track placeholder to decide whether a title may be replaced.
     */
    private String statusText;
    /**
     * Uri for which isNewUri returns false, so dialog 3 does not query that live stream again;
     * volatile makes a write from any thread visible to the UI thread.
     */
    volatile String lastBadUri;
    /**
     * Whether the playlist is built by the manager service rather than straight from resource
     * arrays; it decides whether onStop saves the list and whether onRestart syncs it.
     */
    private boolean playlistExpandable;
    /**
     * When set, the next adapter refresh or service connection starts track 0; onCreate clears it.
     */
    private boolean pendingAutoPlay;
    private boolean configChangeRetained;
    /**
     * Track index from the launching intent's AutoPlayTrack extra, -1 for none; it is consumed
     * once, by whichever of refreshPlaylistAdapter or onServiceConnected first has a service to
     * play it on.
     */
    private int autoPlayTrack = -1;
    /**
     * The refresh menu item while the options menu keeps it, otherwise null.
     */
    private MenuItem refreshMenuItem;
    /**
     * Remembers a request to show the refresh spinner that came before the menu existed;
     * onCreateOptionsMenu applies it as soon as refreshMenuItem is found.
     */
    private boolean startProgressWhenReady;
    /**
     * Whether the options menu keeps its refresh item; onCreate sets it from playlistExpandable or
     * restores it from the bundle.
     */
    private boolean needRefreshAction;
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * True while dialog 2 is meant to be visible; its OK and cancel handlers clear it, and a saved
     * true value makes onCreate treat the dialog as being restored.
     */
    boolean showingTrackInfo;
    /**
     * Blinks the current time while playback is paused: each tick flips its visibility, starting
     * with invisible because blinkVisible begins false; resetBlink stops it and forces the text
     * visible again.
     */
    private BlinkTimer blinkHelper = new BlinkTimer(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkVisible) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkVisible = !blinkVisible;
            }
        }
    });
    /**
     * Binding to AudioService: on connect it syncs this screen's playlist with the service's, runs
     * any pending auto play and redraws the mode indicators.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name,
                                             IBinder service) {
            // The service is read from the binder's reference, and the checks below allow it to be
            // null.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();

            serviceBound = true;
            // Draws seek bar, times and title from the service now that it is known.
            updateSeekBar();
            if (audioService != null) {
                // onStop ends the blink, so reconnecting to a service that is paused on this
                // playlist starts it again.
                if (isPlayingPlaylist()) {
                    if (audioService.getPlaybackState() == PlaybackState.Paused) {
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                    }
                }
            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService
                        .getPlaylist();
                // A non-empty service list with the same tracks replaces ours, so the screen shows
                // the service's current index and order; a non-empty but different list is left
                // alone, and only a missing or empty one is replaced by ours.
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameList(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setContinuePlayback(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                                .getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setContinuePlayback(false);
                }
                // Auto play waits for the connection because playTrackAt sends nothing without a
                // service; an explicit track wins over pendingAutoPlay, and both are cleared once
                // used.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    pendingAutoPlay = false;
                } else if (pendingAutoPlay) {
                    playTrackAt(0);
                    pendingAutoPlay = false;
                }
            }
            // The indicators are redrawn from getShuffleMode and getRepeatMode, which read the
            // stored preference first.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    /**
     * Binding to the cache service: on connect it makes audio_cache.dat the working file and then
     * merges this activity's own cache file into it, so the working file must be set before the
     * merge.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name,
                                             IBinder service) {
            ServiceBinder binder = (ServiceBinder) service;
            audioCacheService = (AudioCacheService) binder
                    .serviceReference.get();
            cacheServiceBound = true;

            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCache("Audio555897_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Without the service the loader is dropped as well.
            cacheServiceBound = false;
            trackLoader = null;
        }
    };
    /**
     * Moves the seek bar and current time to the service's position, then reschedules itself after
     * 1000 ms only while the service is playing, so the loop ends on its own at pause or stop.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int pos = audioService.getCurrentPosition();
                    String timeText;
                    // A position of -1 is shown as 0:00.
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        timeText = TimeFormat.format(pos);
                    } else {
                        seekBar.setProgress(pos);
                        timeText = "0:00";
                    }
                    setCurrentTimeText(timeText);
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Lower-cases Audio and appends a suffix, giving audio_event.
     */
    private static String getAnalyticsEvent() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Builds the share text for one item: the title with any of artist, album and year in
     * parentheses joined by commas, then a web uri; with no title, the uri alone. For title Song,
     * artist Band and year 1999 it gives Song (Band, 1999). The result is always passed through
     * the listening_to format, and a null item gives an empty name inside it.
     */
    private String describeItem(AudioItem ai) {
        String itemName = "";
        if (ai != null) {
            String title = ai.title;
            if (title != null && title.length() > 0) {
                String artist = ai.artist;
                String album = ai.album;
                String year = ai.year;
                boolean hasArtist = (artist != null) && (artist.length() > 0);
                boolean hasAlbum = (album != null) && (album.length() > 0);
                boolean hasYear = (year != null) && (year.length() > 0);
                // Only the fields present are joined, so no empty slots appear: album Live and
                // year 1999 without an artist give Song (Live, 1999).
                if (hasArtist || hasAlbum || hasYear) {
                    itemName = title + " (";
                    if (hasArtist) {
                        itemName += artist;
                        if (hasAlbum) {
                            itemName += ", " + album;
                            if (hasYear) {
                                itemName += ", " + year;
                            }
                        } else if (hasYear) {
                            itemName += ", " + year;
                        }
                    } else if (hasAlbum) {
                        itemName += album;
                        if (hasYear) {
                            itemName += ", " + year;
                        }
                    } else if (hasYear) {
                        itemName += year;
                    }
                    itemName += ")";
                } else {
                    itemName = title;
                }
                // A web uri is appended after a space, as in Song (Band) followed by the uri.
                if (ai.hasWebUri()) {
                    if (itemName.length() > 0) {
                        itemName += " ";
                    }
                    itemName += ai.uri;
                }
            } else {
                String uri = ai.uri;
                if (uri != null && uri.length() > 0) {
                    itemName = ai.uri;
                }
            }
        }
        return getString(R.string.listening_to, itemName);
    }

    /**
     * Second step of the ringtone flow, after write settings access: it records type and index,
     * then either asks for storage permission, using type as the request code so
     * onRequestPermissionsResult can map the answer back, or, with the permission already held,
     * sets the sound at once.
     */
    private void requestStorageThenSet(final int type, int itemNumber) {
        pendingPermissionRequest = type;
        pendingPermissionAction = itemNumber;
        int hasWriteExternalStoragePermission = android.support.v4.content.ContextCompat.checkSelfPermission(this,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        if (hasWriteExternalStoragePermission != PackageManager.PERMISSION_GRANTED) {
            // Without a rationale to show, the system dialog is requested directly; otherwise the
            // user first sees the explanation below, and the request is made only from its OK
            // button.
            if (!ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                        type);
                return;
            }
            showConfirmDialog(getString(R.string.file_save_permission_request),
                    new DialogInterface.OnClickListener() {
                        @Override
                        public final void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case DialogInterface.BUTTON_POSITIVE:
                                    // Reads the field rather than the parameter; the field holds
                                    // the same type until the flow ends.
                                    ActivityCompat.requestPermissions(Audio555897.this,
                                            new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                            pendingPermissionRequest);
                                    break;
                                case DialogInterface.BUTTON_NEGATIVE:
                                default:
                                    pendingPermissionRequest = -1;
                                    pendingPermissionAction = -1;
                                    break;
                            }
                        }
                    },
                    new DialogInterface.OnCancelListener() {
                        @Override
                        public final void onCancel(DialogInterface dialog) {
                            pendingPermissionRequest = -1;
                            pendingPermissionAction = -1;
                        }
                    });
            return;
        }
        // Maps the flow's type code to the RingtoneManager sound type: 1 ringtone, 2 notification,
        // 3 alarm; any other code sets nothing.
        switch (type) {
            case 1:
                setRingtone(itemNumber, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtone(itemNumber, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtone(itemNumber, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // The flow ends here, so the pending pair is cleared.
        pendingPermissionRequest = -1;
        pendingPermissionAction = -1;
    }

    /**
     * Asks Audio555897_PlaylistManager to load the saved playlist file when it is newer than age
     * milliseconds; the answer comes back as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED broadcast,
     * and the latter starts an expand.
     */
    private void loadPlaylist(long age) {
        String action = "com.mivorio.dev842139.app998839.Audio555897.PlaylistManager.action.LOAD";
        Intent intent = new Intent(action, null, this,
                Audio555897_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev842139.app998839.PlaylistManager.extra.FILENAME",
                "Audio555897_playlist.json");
        intent.putExtra("com.mivorio.dev842139.app998839.PlaylistManager.extra.MAX_AGE_MILLISECS", age);
        startService(intent);
    }

    /**
     * Finishes a lookup: it clears the task and pending item at once, then on the handler thread
     * removes the progress dialog, fills the info fields and shows dialog 2. Live stream data
     * fills the shoutcast section with online state, current and unique listeners, peak and
     * maximum listeners and bitrate, one per line, and a song title is added under the item title
     * after a blank line.
     */
    void showTrackInfo(final AudioItem item,
                               final PlaylistItem info) {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String shoutcastText;
                    // PlaylistItem.empty() is compared by identity, so only that shared instance
                    // counts as having no stream data.
                    if ((info != null) && (info != PlaylistItem.empty())) {
                        String separator = System
                                .getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + separator
                                    + separator + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A streamStatus of 0 selects the offline text; any other value selects
                        // online.
                        int status = info.streamStatus;
                        shoutcastText = getString(status == 0 ? R.string.metadata_status_offline
                                : R.string.metadata_status_online)
                                + separator

                                + getString(R.string.metadata_current_listeners,
                                info.currentListeners, info.uniqueListeners)
                                + separator

                                + getString(R.string.metadata_peak_listeners,
                                info.peakListeners)
                                + separator

                                + getString(R.string.metadata_max_listeners,
                                info.maxListeners)
                                + separator

                                + getString(R.string.metadata_bitrate,
                                info.bitrate);
                    } else {
                        trackInfoTitle = item.title;
                        shoutcastText = "";
                    }
                    trackInfoShoutcast = shoutcastText;
                    // Artist, album and year are cleared on each result, so values from a previous
                    // lookup never show.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // A fresh result opens scrolled to the top.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    isNewUri(item.uri);
                }
            });
        }
    }

    /**
     * Ends the lookup and clears the track info fields before a helper fills them.
     */
    void resetTrackInfo() {
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        trackInfoTitle = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
    }

    /**
     * A fresh lookup shows the info dialog scrolled to the top.
     */
    void resetDialogControls() {
        trackInfoScrollY = 0;
    }

    /**
     * Drops the info dialog so that showDialog(2) builds it again from the fields.
     */
    void removeTrackInfoDialog() {
        removeDialog(2);
    }

    /**
     * Sets the mode on this screen's playlist and on the service's playlist, shuffling each when
     * shuffle is turned on, then redraws the indicator, stores the mode name under PLAYLIST_MODE
     * and shows the toast only if its text is non-empty.
     */
    private void setShuffleMode(ShuffleMode mode, String toast) {
        Playlist activePlaylist = null;
        if (playlist != null) {
            playlist.shuffleMode = mode;
            if (mode == ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        if (audioService != null) {
            activePlaylist = audioService.getPlaylist();
        }
        if (activePlaylist != null) {
            activePlaylist.shuffleMode = mode;
            // The service list is shuffled only if its order differs from ours; when both are the
            // same object, as after onServiceConnected adopts the service list, it was just
            // shuffled above and a second shuffle is skipped.
            if (mode == ShuffleMode.SHUFFLE) {
                boolean mismatch = playlist != null ? !activePlaylist
                        .hasSameOrder(playlist) : true;
                if (mismatch) {
                    activePlaylist.shuffle();
                }
            }
        }

        updateShuffleIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            Editor editPrefs = prefs.edit();
            if (editPrefs != null) {
                // commit writes synchronously, so a getShuffleMode call right after reads the new
                // value.
                editPrefs.putString("PLAYLIST_MODE", mode.name());
                editPrefs.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * Shuffle on keeps the current icon and tints it with the active color; sequential and any
     * other mode restore the plain icon in the inactive color.
     */
    private void updateShuffleIndicator(ShuffleMode mode) {
        ImageButton button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            switch (mode) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    button.setColorFilter(primaryColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    button.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(secondaryColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Pushes the mode to the service and the local playlist, redraws the indicator and stores the
     * mode name under REPEAT_MODE, which loadRepeatMode reads back; a null or empty toast text
     * shows nothing, and the menu path passes null.
     */
    private void setRepeatMode(RepeatMode mode, String toast) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }

        updateRepeatIndicator(mode);

        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            Editor editPrefs = prefs.edit();
            if (editPrefs != null) {
                editPrefs.putString("REPEAT_MODE", mode.name());
                editPrefs.commit();
            }
        }

        if (toast != null && toast.length() > 0) {
            showToast(toast);
        }
    }

    /**
     * OFF shows the repeat icon in the inactive color, ONE_TRACK the repeat-one icon and
     * ALL_TRACKS the repeat icon, both of these in the active color.
     */
    private void updateRepeatIndicator(RepeatMode mode) {
        ImageView icon = (ImageView) findViewById(R.id.indicator_repeat);
        if (icon != null) {
            switch (mode) {
                case OFF:
                    icon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(secondaryColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    icon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_one_black_24dp));
                    icon.setColorFilter(primaryColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    icon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(ThemeUtils.getAttrColor(this,
                            R.attr.colorPrimary));
                    icon.setColorFilter(primaryColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    icon.setImageDrawable(getResources().getDrawable(
                            R.drawable.ic_repeat_black_24dp));
                    icon.setColorFilter(secondaryColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * Shows a message with OK and Cancel that share one click listener, which tells them apart by
     * the button code; back or a touch outside goes to the cancel listener instead.
     */
    private void showConfirmDialog(String message,
                                   DialogInterface.OnClickListener listener,
                                   DialogInterface.OnCancelListener cancelListener) {
        new android.app.AlertDialog.Builder(this).setMessage(message)
                .setPositiveButton(android.R.string.ok, listener)
                .setNegativeButton(android.R.string.cancel, listener)
                .setOnCancelListener(cancelListener).create().show();
    }

    /**
     * Shows pause only when playing is true and the service is playing this screen's playlist, and
     * play in every other case. Both buttons are looked up lazily and cached.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean show = playing && isPlayingPlaylist();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (show) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (show) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    /**
     * True for any non-null uri that differs from lastBadUri; a null uri always gives false.
     */
    private boolean isNewUri(String uri) {
        return ((uri != null) && (!uri.equals(lastBadUri)));
    }

    /**
     * First step of the ringtone flow where canWriteSettings is false: it records type and index,
     * explains the need, and on OK opens the system write settings screen for this package with
     * request code 50, which onActivityResult handles.
     */
    private void requestWriteSettings(int type, int itemNumber) {
        pendingPermissionRequest = type;
        pendingPermissionAction = itemNumber;
        showConfirmDialog(
                getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog,
                                              int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(
                                        "android.settings.action.MANAGE_WRITE_SETTINGS");
                                Uri uri = Uri
                                        .parse("package:com.mivorio.dev842139.app998839");
                                intent.setData(uri);
                                startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionRequest = -1;
                                pendingPermissionAction = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(
                            DialogInterface dialogInterface) {
                        pendingPermissionRequest = -1;
                        pendingPermissionAction = -1;
                    }
                });
    }

    // Hands the given playlist to the service, keeping the service's current track selected when possible.
    private void mergeServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.syncShared();
                // When the service already holds a list equal to ours, the index search is skipped
                // and only the playback state is copied.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    // A service list with other tracks is not replaced: the method returns without
                    // handing the new list over.
                    if (!servicePlaylist.isSameList(newPlaylist)) {
                        return;
                    }
                    // The service's own index is trusted only while it still points at the
                    // service's current item; otherwise the current item is searched in the new
                    // list, first as an item and then by uri. If the playing track moved from
                    // position 3 to 4, indexOf returns 4.
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            index = newPlaylist.indexOf(current);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(current.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or out of range leaves the new list's current index
                    // unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new list takes the service's playback state, so it reflects what the service
                // is doing after the swap.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            // With no service list at all, the new list is handed over directly.
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Ignores null or empty text; the toast is created on first use and reused after that.
     */
    private void showToast(String text) {
        if ((text != null) && (text.length() > 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    /**
     * Derives the active and inactive tints and applies them to the music controls. A primary of
     * -1 means take the toolbar theme's text color; if that theme attribute is missing,
     * primaryColor keeps its previous value. The inactive color comes from getInactiveColor on the
     * same theme, or equals the active one when there is no toolbar theme.
     */
    private void applyToolbarTheme(int primary) {
        if (primary == -1) {
            int toolbarTheme = ThemeUtils.getAttrResourceId(this,
                    R.attr.toolbar_theme);
            if (toolbarTheme != 0) {
                android.content.res.Resources.Theme themeStyle = ThemeUtils.obtainTheme(this, toolbarTheme);
                primary = ThemeUtils.getTextColor(themeStyle);
                primaryColor = primary;
            }
        } else {
            primaryColor = primary;
        }

        int secondary = primaryColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            android.content.res.Resources.Theme themeStyle = ThemeUtils.obtainTheme(this, toolbarTheme);
            secondary = ThemeUtils.getInactiveColor(themeStyle, primaryColor);
        }
        secondaryColor = secondary;

        // Play, pause, prev, next, the title and both times take the active color, while both mode
        // indicators start in the inactive color until updateShuffleIndicator and
        // updateRepeatIndicator recolor them.
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        TextView titleField = (TextView) findViewById(R.id.track_title);
        if (titleField != null) {
            titleField.setTextColor(primaryColor);
        }
        TextView currentTimeField = (TextView) findViewById(R.id.time_current);
        if (currentTimeField != null) {
            currentTimeField.setTextColor(primaryColor);
        }
        ImageView prevIcon = (ImageView) findViewById(R.id.prev);
        if (prevIcon != null) {
            prevIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIcon = (ImageView) findViewById(R.id.next);
        if (nextIcon != null) {
            nextIcon.setColorFilter(primaryColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(secondaryColor,
                    PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(secondaryColor,
                    PorterDuff.Mode.SRC_IN);
        }
        TextView totalTimeField = (TextView) findViewById(R.id.time_total);
        if (totalTimeField != null) {
            totalTimeField.setTextColor(primaryColor);
        }
    }

    /**
     * Checks in order that external storage is mounted, a playlist exists, the index is valid, the
     * item is not a live stream, and that the device has a phone or the type is not a ringtone;
     * each failure shows its own long toast. On success SetRingtoneService gets the item, the
     * playlist folder and the type.
     */
    private void setRingtone(int itemNumber, int type) {
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem ai = playlist.isValidIndex(itemNumber) ? playlist
                        .getItem(itemNumber) : null;
                if (ai != null) {
                    if (ai.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(type)),
                                Toast.LENGTH_LONG).show();
                    } else if (hasPhoneService()
                            || (type != RingtoneManager.TYPE_RINGTONE)) {
                        // Devices without phone service may still set notification and alarm
                        // sounds; only the ringtone type is refused there.
                        Intent ringtoneIntent = new Intent(this,
                                SetRingtoneService.class);
                        ringtoneIntent.putExtra(
                                "com.mivorio.dev842139.app998839.SetRingtoneService.AUDIO_ITEM",
                                ai);
                        ringtoneIntent.putExtra(
                                "com.mivorio.dev842139.app998839.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        ringtoneIntent.putExtra(
                                "com.mivorio.dev842139.app998839.SetRingtoneService.RINGTONE_TYPE", type);
                        startService(ringtoneIntent);
                    } else {
                        Toast.makeText(this,
                                R.string.unable_to_set_ringtone_on_wifi,
                                Toast.LENGTH_LONG).show();
                    }
                } else {
                    Toast.makeText(this,
                            R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            Toast.makeText(this,
                    getString(R.string.unable_to_set_no_external_storage,
                            getRingtoneTypeName(type)), Toast.LENGTH_LONG)
                    .show();
            return;
        }
    }

    private void setTotalTimeText(String text) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(text);
        }
    }

    /**
     * Makes position current locally, hands the playlist to the service and starts playback there
     * with the track index. The item is read from the adapter, so if the adapter returns no item
     * nothing is sent. The service is started, not just bound, and is bound with the same intent
     * only when not bound yet; when already bound the controls are redrawn at once.
     */
    private void playTrackAt(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                .getAdapter();
        AudioItem ai = adapter != null ? adapter
                .getItem(position) : null;

        if ((ai != null) && (audioService != null)) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setContinuePlayback(false);

            Intent serviceIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev842139.app998839.extra.TRACK_INDEX", position);
            startService(serviceIntent);

            // Clearing the cached view makes the next updateSeekBar take the service's now-playing
            // text as the title.
            trackTitleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(serviceIntent, playerConnection,
                        Context.BIND_AUTO_CREATE);
            } else {
                updateSeekBar();
            }
        }
    }

    private void setCurrentTimeText(String text) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(text);
        }
    }

    /**
     * Localized name of a RingtoneManager type for error toasts; any type other than ringtone,
     * notification or alarm throws IllegalArgumentException, so callers must pass one of those
     * three.
     */
    private String getRingtoneTypeName(int type) {
        String result;
        switch (type) {
            case RingtoneManager.TYPE_RINGTONE:
                result = getString(R.string.ringtone);
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                result = getString(R.string.notification_sound);
                break;
            case RingtoneManager.TYPE_ALARM:
                result = getString(R.string.alarm_sound);
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return result;
    }

    /**
     * Records the text in statusText before touching the view, so the title survives in saved
     * state even while the view is missing.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(title);
        }
    }

    // /////////////////////////////////////////////////
    // ## Playlist
    // /////////////////////////////////////////////////

    private void expandPlaylist() {
        // Starts a fresh expand in Audio555897_PlaylistManager: a new playlist with the current
        // modes becomes the manager's current list, the intent names the resource arrays for
        // files, titles, descriptions and types, and the result is saved to the playlist file. The
        // refresh spinner runs until PLAYLIST_EXPANDED or an expand error arrives.
        String action = "com.mivorio.dev842139.app998839.Audio555897.PlaylistManager.action.EXPAND";
        Intent intent = new Intent(action, null, getApplicationContext(),
                Audio555897_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio555897/playlist_1";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.shuffleMode = getShuffleMode();
        builder.repeatMode = getRepeatMode();
        builder.ownerClassName = getClass().getName();
        // The manager takes the playlist set here rather than one carried in the intent, so it
        // must be set before startService.
        Audio555897_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev842139.app998839.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio555897_track_files);
        intent.putExtra("com.mivorio.dev842139.app998839.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio555897_track_titles);
        intent.putExtra("com.mivorio.dev842139.app998839.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio555897_track_descriptions);
        intent.putExtra("com.mivorio.dev842139.app998839.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio555897_track_types);
        intent.putExtra("com.mivorio.dev842139.app998839.PlaylistManager.extra.FILENAME",
                "Audio555897_playlist.json");
        intent.putExtra(
                "com.mivorio.dev842139.app998839.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        startService(intent);
        enableRefreshAction();
    }

    /**
     * Creates the adapter on first use or swaps the playlist into the existing one, restores the
     * scroll position, then runs a pending auto play. Auto play starts only when the service is
     * stopped, or paused on a different list; while anything plays, or this list is paused,
     * nothing is started.
     */
    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist,
                    R.layout.audio_list_row_audio555897));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                    .getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListPosition();
        // Without a service autoPlayTrack stays set, and onServiceConnected plays it later.
        if ((playlist != null) && (audioService != null)) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSameList(audioService
                        .getPlaylist());
                if ((audioService.isStopped())
                        || ((audioService.isPaused()) && (!samePlaylist))) {
                    playTrackAt(autoPlayTrack);
                }
                // The requested track is consumed whether or not it was played.
                autoPlayTrack = -1;
            } else if (pendingAutoPlay) {
                boolean samePlaylist = playlist.isSameList(audioService
                        .getPlaylist());
                if ((audioService.isStopped())
                        || ((audioService.isPaused()) && (!samePlaylist))) {
                    playTrackAt(0);
                }
            } else {
                return;
            }
            pendingAutoPlay = false;
        }
    }

    /**
     * Mode preferences live in a named file, unlike the list position, which uses this activity's
     * own getPreferences file.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev842139.app998839.AudioActivity",
                MODE_PRIVATE);
    }

    /**
     * Stored preference first; since loadRepeatMode defaults to OFF whenever the preferences
     * exist, the fallbacks to the playlist, the service and finally OFF apply only when getPrefs
     * returns null.
     */
    private RepeatMode getRepeatMode() {
        RepeatMode mode = loadRepeatMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.repeatMode;
            } else if (audioService != null) {
                mode = audioService.getRepeatMode();
            } else {
                mode = RepeatMode.OFF;
            }
        }
        return mode;
    }

    /**
     * Same chain as getRepeatMode: stored value, then playlist, then service, and finally
     * SEQUENTIAL.
     */
    private ShuffleMode getShuffleMode() {
        ShuffleMode mode = loadShuffleMode();
        if (mode == null) {
            if (playlist != null) {
                mode = playlist.shuffleMode;
            } else if (audioService != null) {
                mode = audioService.getShuffleMode();
            } else {
                mode = ShuffleMode.SEQUENTIAL;
            }
        }
        return mode;
    }

    /**
     * valueOf throws IllegalArgumentException if the stored name matches no constant.
     */
    private RepeatMode loadRepeatMode() {
        SharedPreferences prefs = getPrefs();
        RepeatMode mode = prefs != null ? RepeatMode.valueOf(prefs
                .getString("REPEAT_MODE", RepeatMode.OFF.name())) : null;
        return mode;
    }

    private ShuffleMode loadShuffleMode() {
        SharedPreferences prefs = getPrefs();
        ShuffleMode mode = prefs != null ? ShuffleMode.valueOf(prefs
                .getString("PLAYLIST_MODE",
                        ShuffleMode.SEQUENTIAL.name())) : null;
        return mode;
    }

    /**
     * Scrolls to the row saved by saveListPosition, or to row 0 when none was saved.
     */
    private void restoreListPosition() {
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        if (prefs != null) {
            int position = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(position);
            }
        }
    }

    /**
     * Stores the first fully visible row, using 0 when no row is fully visible, along with the
     * playlist's playback state and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int position = layoutManager
                    .findFirstCompletelyVisibleItemPosition();
            if (position == -1)
                position = 0;

            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    if (playlist != null) {
                        editor.putString("playerState",
                                playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service's playlist holds the same tracks as ours; AudioServiceReceiver
     * ignores every broadcast otherwise, and most controls act on the service only then.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null)
                && (playlist != null)
                && (playlist.isSameList(audioService.getPlaylist()));
    }

    /**
     * Android M added the runtime write settings check, so earlier versions always count as
     * allowed.
     */
    private boolean canWriteSettings() {
        boolean canWrite;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWrite = Settings.System.canWrite(this);
        } else {
            canWrite = true;
        }
        return canWrite;
    }

    /**
     * A TelephonyManager reporting PHONE_TYPE_NONE means no phone; a null manager counts as having
     * one.
     */
    private boolean hasPhoneService() {
        TelephonyManager manager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        return (manager == null)
                || (manager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE);
    }

    /**
     * The literal mounted is the value of Environment.MEDIA_MOUNTED.
     */
    private static boolean isExternalStorageMounted() {
        return "mounted".equals(Environment.getExternalStorageState());
    }

    /**
     * Replaces the refresh item with a progress view; before the menu exists it sets
     * startProgressWhenReady so onCreateOptionsMenu does it later.
     */
    private void enableRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        } else {
            startProgressWhenReady = true;
        }
    }

    /**
     * Restores the plain refresh item and drops any deferred spinner request.
     */
    private void disableRefreshAction() {
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Redraws the seek bar, times, title and buttons. With a prepared service playing our list,
     * the bar's maximum is the duration and the progress loop starts if playing; when not prepared
     * the bar sits at 0 but stays enabled. Otherwise the controls are disabled and reset to 0:00
     * and the no_track title, the blink stops and the rows are redrawn. The seek bar is looked up
     * again on each call.
     */
    private void updateSeekBar() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if ((audioService != null) && isPlayingPlaylist()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service text replaces the title only when the title view is not cached,
                    // there is no title yet, or the title is the no_track placeholder; otherwise a
                    // title set by a broadcast, such as an error message, is kept.
                    if ((trackTitleView == null)
                            || (statusText == null)
                            || (statusText.equals(getString(R.string.no_track)))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    String text;
                    int pos = audioService.getCurrentPosition();
                    if (pos != -1) {
                        seekBar.setProgress(pos);
                        text = TimeFormat.format(pos);
                    } else {
                        seekBar.setProgress(0);
                        text = "0:00";
                    }
                    setCurrentTimeText(text);
                    // A duration of -1 is shown as 0:00.
                    int dur = audioService.getDuration();
                    setTotalTimeText(dur != -1 ? TimeFormat.format(dur)
                            : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar,
                                                        int progress, boolean fromUser) {
                        // Only user drags seek; progress set by code also fires this callback and
                        // is ignored. The time label follows a drag even when the service plays
                        // another list.
                        if ((fromUser) && (audioService != null)) {
                            if (isPlayingPlaylist()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTimeText(TimeFormat
                                    .format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                updatePlayPauseButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                resetBlink();
                // recyclerView is used without a check here, so onCreate must have found it in the
                // layout.
                RecyclerView.Adapter adapter = recyclerView
                        .getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * The intent carries only the file name; the playlist itself goes through setCurrentPlaylist,
     * which must run before startService.
     */
    private void savePlaylist() {
        String action = "com.mivorio.dev842139.app998839.Audio555897.PlaylistManager.action.SAVE";
        Intent intent = new Intent(action, null, this,
                Audio555897_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev842139.app998839.PlaylistManager.extra.FILENAME",
                "Audio555897_playlist.json");
        Audio555897_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Stopping mid-blink could leave the time hidden, so it is forced visible; nothing happens
     * before the time view has been found.
     */
    private void resetBlink() {
        if ((blinkHelper != null) && (currentTimeView != null)) {
            blinkHelper.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Plays the tapped row; a negative position is ignored.
     */
    @Override
    public final void onItemClick(int position) {
        if (position < 0) {
            return;
        }
        playTrackAt(position);
        getAnalyticsEvent();
        getActivityTitleForAnalytics();
    }

    /**
     * The group id selects the action and the item id carries the row position, and
     * onContextItemSelected reads both. Track info is offered only for a real item, and the
     * ringtone entry only on devices with phone service.
     */
    @Override
    public final void onCreateItemContextMenu(ContextMenu menu,
                                              int position) {
        if ((playlist != null) && (playlist.isValidIndex(position))) {
            AudioItem ai = playlist.getItem(position);
            if (ai != null) {
                menu.setHeaderTitle(ai.title);
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            if ((showRingtoneMenu) && (hasPhoneService())) {
                menu.add(1, position, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (showNotificationMenu) {
                menu.add(2, position, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu) {
                menu.add(3, position, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (showShareMenu) {
                menu.add(4, position, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio555897_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Delegates to the shared helper with the material theme name.
     */
    @Override
    protected boolean isParentReachable() {
        return themeChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Code 50 is the return from the write settings screen opened by requestWriteSettings: if
     * access is now granted and a flow is pending, it moves on to the storage step; otherwise the
     * pending flow is dropped. Every code also reaches the superclass.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if ((pendingPermissionRequest != -1)
                        && (pendingPermissionAction != -1)) {
                    requestStorageThenSet(pendingPermissionRequest,
                            pendingPermissionAction);
                }
            } else {
                pendingPermissionRequest = -1;
                pendingPermissionAction = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Dispatches the control buttons by view id. Play, pause and stop act only with a service, and
     * prev and next go to the service only when it plays our list; otherwise they move the local
     * selection and redraw the rows.
     */
    @Override
    public void onClick(View src) {
        if (src == null) {
            return;
        }
        int id = src.getId();
        // Play hands the playlist over and plays its current index, or index 0 when there is no
        // playlist.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.startPosition = 0;
                Intent serviceIntent = new Intent(
                        audioService.getPlayAction(), null, this,
                        audioService.getClass());
                serviceIntent
                        .putExtra(
                                "com.mivorio.dev842139.app998839.extra.TRACK_INDEX",
                                playlist != null ? playlist
                                        .getCurrentIndex() : 0);

                serviceIntent.putExtra("com.mivorio.dev842139.app998839.extra.PLAYER_TYPE", 0);
                startService(serviceIntent);
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
            }
        } else if (id == R.id.pause) {
            if (audioService != null) {
                startService(new Intent(audioService.getPauseAction(),
                        null, this, audioService.getClass()));
            }
        } else if (id == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null,
                        this, audioService.getClass()));
            }
        } else if (id == R.id.prev) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getPreviousAction(), null,
                        this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.next) {
            if (isPlayingPlaylist()) {
                startService(new Intent(audioService.getNextAction(), null,
                        this, audioService.getClass()));
            } else if (playlist != null) {
                playlist.next(AdvanceReason.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else if (id == R.id.indicator_shuffle) {
            // Shuffle toggles between the two modes; any mode other than SEQUENTIAL turns shuffle
            // off.
            if (getShuffleMode() == ShuffleMode.SEQUENTIAL) {
                setShuffleMode(ShuffleMode.SHUFFLE,
                        getString(R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(ShuffleMode.SEQUENTIAL,
                        getString(R.string.audio_shuffle_is_off));
            }
        } else if (id == R.id.indicator_repeat) {
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, each step with its
            // toast.
            RepeatMode mode = getRepeatMode();
            switch (mode) {
                case OFF:
                    setRepeatMode(RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                    break;
            }
        }
    }

    /**
     * Handles context menu choices: the group id picks the action and the item id is the playlist
     * index. An id of -1 or an unknown group goes to the superclass; each handled group returns
     * true.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id != -1) {
            switch (item.getGroupId()) {
                // Group 11 downloads a downloadable, non-live track and hands the download a
                // pending play intent with autoplay set.
                case 11:
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(id);
                        if ((ai != null) && (ai.isDownloadable())
                                && (!ai.type.isLiveStream())) {
                            PendingIntent pendingIntent = null;
                            // Each PendingIntent gets its own request code from IdGenerator,
                            // because PendingIntents that differ only in extras otherwise match
                            // one another and the first one's extras would be reused.
                            int reqOp = IdGenerator.next();
                            String title = ai.title;

                            Intent playIntent = new Intent(
                                    "com.mivorio.dev842139.app998839.audio.action.PLAY", null, this,
                                    AudioService.class);
                            playIntent.putExtra("com.mivorio.dev842139.app998839.extra.TRACK_INDEX", id);
                            playIntent.putExtra("com.mivorio.dev842139.app998839.extra.PLAYER_TYPE", 0);
                            if (playlist != null) {
                                playIntent
                                        .putExtra(
                                                "com.mivorio.dev842139.app998839.extra.PLAYLIST_ID",
                                                playlist.id);
                            }
                            playIntent
                                    .putExtra(
                                            "com.mivorio.dev842139.app998839.extra.PLAYLIST_MANAGER_PREFIX",
                                            Audio555897_PlaylistManager.getPrefix());
                            if ((title != null) && (!title.isEmpty())) {
                                playIntent.putExtra(
                                        "com.mivorio.dev842139.app998839.extra.TITLE", title);
                            }
                            // The play intent also carries a PendingIntent for the manager's load
                            // of the playlist file, alongside the playlist id and the manager
                            // prefix.
                            Intent loadIntent = Audio555897_PlaylistManager
                                    .buildLoadIntent(this,
                                            "Audio555897_playlist.json");
                            playIntent.putExtra(
                                    "com.mivorio.dev842139.app998839.extra.PLAYLIST_LOAD_INTENT",
                                    PendingIntent.getService(this,
                                            IdGenerator.next(),
                                            loadIntent, 0));

                            pendingIntent = PendingIntent.getService(
                                    this, reqOp, playIntent, 0);
                            if (pendingIntent != null) {
                                // A bound cache service is called directly; otherwise a DOWNLOAD
                                // intent with the same uri and play intent starts the cache
                                // service.
                                if (audioCacheService != null) {
                                    audioCacheService.download(
                                            ai.uri, false, true,
                                            pendingIntent);
                                } else {
                                    Intent cacheIntent = new Intent(
                                            "com.mivorio.dev842139.app998839.AudioCache.action.DOWNLOAD",
                                            null,
                                            getApplicationContext(),
                                            AudioCacheService.class);
                                    cacheIntent
                                            .putExtra(
                                                    "com.mivorio.dev842139.app998839.extra.FROM_URI",
                                                    ai.uri);

                                    cacheIntent
                                            .putExtra(
                                                    "com.mivorio.dev842139.app998839.extra.AUTOPLAY",
                                                    true);

                                    cacheIntent
                                            .putExtra(
                                                    "com.mivorio.dev842139.app998839.extra.AUTOPLAY_INTENT",
                                                    pendingIntent);
                                    startService(cacheIntent);
                                }
                                getAnalyticsEvent();
                                getActivityTitleForAnalytics();
                            } else {
                                Toast.makeText(this,
                                        R.string.error_unable_to_start_audio_service,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                    }
                    break;
                // Group 12 downloads without playing; the break inside the else skips the intent
                // path when the cache service is bound.
                case 12:
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(id);
                        if ((ai != null) && (ai.isDownloadable())
                                && (!ai.type.isLiveStream())) {
                            Intent cacheIntent;
                            if (audioCacheService == null) {
                                cacheIntent = new Intent(
                                        "com.mivorio.dev842139.app998839.AudioCache.action.DOWNLOAD",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra(
                                        "com.mivorio.dev842139.app998839.extra.FROM_URI",
                                        ai.uri);

                                cacheIntent.putExtra(
                                        "com.mivorio.dev842139.app998839.extra.AUTOPLAY",
                                        false);
                            } else {
                                audioCacheService
                                        .downloadFile(ai.uri);
                                break;
                            }
                            startService(cacheIntent);
                        }
                    }
                    break;
                // Group 13 cancels a download and needs the bound cache service.
                case 13:
                    if ((playlist != null) && (audioCacheService != null)) {
                        AudioItem ai = playlist.getItem(id);
                        if (ai != null) {
                            audioCacheService.cancelDownload(ai.uri);
                        }
                    }
                    break;
                // Group 19 deletes the cached file, directly when the cache service is bound,
                // otherwise by a DELETE intent.
                case 19:
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(id);
                        if (ai != null) {
                            Intent cacheIntent;
                            if (audioCacheService == null) {
                                cacheIntent = new Intent(
                                        "com.mivorio.dev842139.app998839.AudioCache.action.DELETE",
                                        null,
                                        getApplicationContext(),
                                        AudioCacheService.class);
                                cacheIntent.putExtra(
                                        "com.mivorio.dev842139.app998839.extra.FROM_URI",
                                        ai.uri);
                            } else {
                                audioCacheService
                                        .deleteCachedFile(ai.uri);
                                break;
                            }
                            startService(cacheIntent);
                        }
                    }
                    break;
                // Groups 16 and 17 pause or stop only when the chosen row is the current track of
                // the list the service is playing.
                case 16:
                    if ((audioService != null)
                            && (playlist != null)
                            && (playlist.isSameList(audioService.getPlaylist()))
                            && (playlist.isCurrentIndex(id))) {
                        audioService.startPosition = 0;
                        audioService.setContinuePlayback(false);
                        startService(new Intent(
                                audioService.getPauseAction(), null, this,
                                audioService.getClass()));
                    }
                    break;
                case 17:
                    if ((audioService != null)
                            && (playlist != null)
                            && (playlist.isSameList(audioService.getPlaylist()))
                            && (playlist.isCurrentIndex(id))) {
                        audioService.startPosition = 0;
                        audioService.setContinuePlayback(false);
                        startService(new Intent(
                                audioService.getStopAction(), null, this,
                                audioService.getClass()));
                    }
                    break;
                // Group 18 rewinds the current track to 0 and, with a bound cache service, resets
                // its cached size to 0; for any other row only the size is reset, which needs the
                // cache service. The rows are redrawn when anything changed.
                case 18:
                    if ((audioService != null) && (playlist != null)) {
                        boolean doUpdate = false;
                        if ((playlist.isSameList(audioService
                                .getPlaylist()))
                                && (playlist.isCurrentIndex(id))) {
                            audioService.startPosition = 0;
                            audioService.setContinuePlayback(false);
                            audioService.seekTo(0);
                            if (audioCacheService != null) {
                                audioCacheService.setItemSize(
                                        playlist.getUri(id), 0);
                            }
                            doUpdate = true;
                        } else if (audioCacheService != null) {
                            audioCacheService.setItemSize(
                                    playlist.getUri(id), 0);
                            doUpdate = true;
                        }
                        if (doUpdate) {
                            RecyclerView.Adapter adapter = recyclerView
                                    .getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                // Groups 14 and 15 both play the chosen row.
                case 14:
                case 15:
                    playTrackAt(id);
                    getAnalyticsEvent();
                    getActivityTitleForAnalytics();
                    break;
                // Groups 1 to 3 start the ringtone flow: without write settings access the system
                // screen comes first, otherwise it goes straight to the storage permission step.
                case 1:
                    if (showRingtoneMenu)
                        if (canWriteSettings())
                            requestStorageThenSet(1, id);
                        else
                            requestWriteSettings(1, id);
                    break;
                case 2:
                    if (showNotificationMenu)
                        if (canWriteSettings())
                            requestStorageThenSet(2, id);
                        else
                            requestWriteSettings(2, id);
                    break;
                case 3:
                    if (showAlarmMenu)
                        if (canWriteSettings())
                            requestStorageThenSet(3, id);
                        else
                            requestWriteSettings(3, id);
                    break;
                // Group 4 shares describeItem's text as plain text, falling back to the app name
                // when it is empty.
                case 4:
                    if (showShareMenu) {
                        if (playlist != null) {
                            AudioItem ai = playlist.getItem(id);
                            if (ai != null) {
                                String desc = describeItem(ai);
                                if (desc.length() == 0) {
                                    desc = getString(
                                            R.string.listening_to,
                                            DeviceAdConfig
                                                    .getAppName(this,
                                                            themeColor));
                                }
                                Intent intent = new Intent(
                                        "android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra(
                                        "android.intent.extra.TEXT",
                                        desc);
                                startActivity(intent);
                            } else {
                                Toast.makeText(
                                        this,
                                        R.string.error_could_not_get_selected_item,
                                        Toast.LENGTH_LONG).show();
                            }
                        }
                        else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                    }
                    break;
                // Group 6 stores the item and shows dialog 3; onPrepareDialog then starts the
                // lookup for it.
                case 6:
                    if (playlist != null) {
                        AudioItem ai = playlist.getItem(id);
                        if (ai != null) {
                            pendingTrackInfoItem = ai;
                            showDialog(3);
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * Sets up the controls and the list, restores dialog and title state from the bundle, then
     * gets the playlist. If the manager is idle, an expandable list is loaded through the manager
     * and any other list is built here from resource arrays; if the manager is busy, its broadcast
     * will bring the list.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio555897_activity_title);

        // The control bar is inflated from its stub before any of the control views are looked up
        // below.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View view = stub.inflate();
            if (view == null) {
                stub.setVisibility(View.GONE);
            }
        }

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton button = (ImageButton) findViewById(R.id.prev);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.next);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (button != null) {
            button.setOnClickListener(this);
        }
        button = (ImageButton) findViewById(R.id.indicator_repeat);
        if (button != null) {
            button.setOnClickListener(this);
        }

        // The list view must exist in the layout; it is used without a null check here and in
        // later calls.
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeColor == -1) {
            themeColor = DeviceAdConfig.getAccentColor(this);
        }

        // Becomes true when a track info lookup was pending at the time state was saved.
        boolean restoreConfig = false;
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // Reads the key onSaveInstanceState writes for lastBadUri.
            lastBadUri = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if(pendingTrackInfoItem != null) {
                restoreConfig = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        // An AutoPlayTrack extra of -1, or none at all, means no track is played on arrival.
        Intent latchedIntent = getIntent();
        if (latchedIntent != null) {
            autoPlayTrack = latchedIntent.getIntExtra("AutoPlayTrack", -1);
            latchedIntent.getBooleanExtra("fromNotification", false);
        }

        pendingAutoPlay = false;

        // When the manager is idle this screen decides how to get the playlist; while it loads or
        // expands, the PlaylistManagerReceiver broadcast delivers it instead.
        if (!Audio555897_PlaylistManager.isLoadingOrExpanding(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio555897_track_types, R.array.Audio555897_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // When a track info dialog or lookup is being restored the max age is 0.
                long age = (!showingTrackInfo) && (!restoreConfig) ? DateUtils.DAY_IN_MILLIS : 0;
                // DateUtils.DAY_IN_MILLIS is 86,400,000 ms, so a saved file up to a day old is
                // loaded.
                loadPlaylist(age);
            } else {
                // A non-expandable playlist is built synchronously from the four resource arrays
                // with the current modes, and the adapter is filled at once.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(
                        this);
                builder.path = "Audio555897/playlist_1";
                Playlist.PlaylistExpander trackBuilder = builder.addTracks(this,
                        R.array.Audio555897_track_files, R.array.Audio555897_track_titles,
                        R.array.Audio555897_track_descriptions, R.array.Audio555897_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.shuffleMode = getShuffleMode();
                trackBuilder.repeatMode = getRepeatMode();
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                refreshPlaylistAdapter();
            }
        } else {
            // Only on a fresh start is expandability worked out again; after rotation the saved
            // values stand.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio555897_track_types,
                        R.array.Audio555897_track_files);
                needRefreshAction = playlistExpandable;
            }
            // Shows the spinner again for an expand still running from before.
            if (Audio555897_PlaylistManager.isExpanding(this)) {
                enableRefreshAction();
            }
        }

        // Volume keys adjust the music stream while this screen is in front.
        this.setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout content = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, content);

        WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
        Display display = wm.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }

        // -1 asks applyToolbarTheme to take the colors from the toolbar theme;
        // onToolbarSwatchReady reapplies them later.
        applyToolbarTheme(-1);
    }

    /**
     * The activity keeps each created dialog until removeDialog, so dialog 2 reuses its inflated
     * view and onPrepareDialog refills it on each show.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: // track info
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                dialog = new android.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlg, int button) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dlg) {
                                showingTrackInfo = false;
                            }
                        }).create();
                break;
            case 3: // waiting for track info
                ProgressDialog pd = new ProgressDialog(this);
                pd.setMessage(getString(R.string.getting_track_info));
                pd.setIndeterminate(true);
                // Cancelling the wait cancels the running lookup and clears its state, so no
                // result dialog follows.
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            removeDialog(3);
                        }
                    }
                });
                dialog = pd;
                break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Inflates the menu, pins share to the action bar when enabled, and keeps the refresh item
     * only when needRefreshAction is set, applying a spinner requested earlier.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);
        if (showShareAction) {
            MenuItem item = menu.findItem(R.id.share);
            if (item != null) {
                item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

                if (item != null) {
                    item.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    item.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady)
                enableRefreshAction();
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Loads the content ad again into the same container.
     */
    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout content = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(this, content);
    }

    /**
     * Cancels a running lookup and drops the pending item and the service reference before the
     * activity goes.
     */
    @Override
    public void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Shuffle choices leave handled false, so they also reach the superclass; the repeat choices
     * count as handled only with a playlist.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.stop:
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
                handled = true;
                break;
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(ShuffleMode.SHUFFLE, null);
                break;
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // Refresh saves the scroll position and starts a new expand.
            case R.id.refresh:
                saveListPosition();
                expandPlaylist();
                getAnalyticsEvent();
                getActivityTitleForAnalytics();
                handled = true;
                break;
            // Share builds listening_to from the service's now-playing text when it is prepared,
            // skipping the no_track placeholder, and adds a web uri; without a prepared service it
            // describes the playlist's current item, and empty text falls back to the app name.
            case R.id.share:
                String desc = "";
                if ((audioService != null) && (audioService.isPrepared())) {
                    String title = audioService.getNowPlayingText();
                    if ((title != null) && (title.length() > 0)
                            && (!title.equals(getString(R.string.no_track)))) {
                        desc = getString(R.string.listening_to, title);
                    }
                    AudioItem ai = audioService.getCurrentItem();
                    if ((ai != null) && (ai.hasWebUri())) {
                        if (desc.length() > 0) {
                            desc += " ";
                        }
                        desc += ai.uri;
                    }
                } else if (playlist != null) {
                    int index = playlist.getCurrentIndex();
                    if (index != -1) {
                        desc = describeItem(playlist.getCurrentItem());
                    }
                }
                if (desc.length() == 0) {
                    desc = getString(
                            R.string.listening_to,
                            DeviceAdConfig.getAppName(this, themeColor));
                }
                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", desc);
                startActivity(intent);
                handled = true;
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * The list position is stored on each pause.
     */
    @Override
    public void onPause() {
        super.onPause();

        saveListPosition();
        configChangeRetained = false;
    }

    /**
     * Fills dialogs just before they show. For dialog 2 each field with text shows its heading,
     * separator and text, and an empty one hides all three. For dialog 3 it starts the lookup that
     * fits the item: a live stream query, an asset read or a remote fetch, each reporting to a
     * helper built with this activity and the item.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            TextView titleView;
            if ((showingTrackInfo) && (trackInfoView != null)) {
                titleView = (TextView) trackInfoView
                        .findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(trackInfoTitle != null
                            && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                View artistHeader = trackInfoView
                        .findViewById(R.id.artist_heading);
                View artistSep = trackInfoView
                        .findViewById(R.id.artist_line);
                TextView artistView = (TextView) trackInfoView
                        .findViewById(R.id.artist_text);
                if ((trackInfoArtist != null)
                        && (trackInfoArtist.length() > 0)) {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.VISIBLE);
                    }
                    if (artistSep != null) {
                        artistSep.setVisibility(View.VISIBLE);
                    }
                    if (artistView != null) {
                        artistView.setText(trackInfoArtist);
                        artistView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeader != null) {
                        artistHeader.setVisibility(View.GONE);
                    }
                    if (artistSep != null) {
                        artistSep.setVisibility(View.GONE);
                    }
                    if (artistView != null) {
                        artistView.setVisibility(View.GONE);
                    }
                }
                View albumHeader = trackInfoView
                        .findViewById(R.id.album_heading);
                View albumSep = trackInfoView
                        .findViewById(R.id.album_line);
                TextView albumView = (TextView) trackInfoView
                        .findViewById(R.id.album_text);
                if ((trackInfoAlbum != null)
                        && (trackInfoAlbum.length() > 0)) {
                    if (albumHeader != null) {
                        albumHeader.setVisibility(View.VISIBLE);
                    }
                    if (albumSep != null) {
                        albumSep.setVisibility(View.VISIBLE);
                    }
                    if (albumView != null) {
                        albumView.setText(trackInfoAlbum);
                        albumView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (albumHeader != null) {
                        albumHeader.setVisibility(View.GONE);
                    }
                    if (albumSep != null) {
                        albumSep.setVisibility(View.GONE);
                    }
                    if (albumView != null) {
                        albumView.setVisibility(View.GONE);
                    }
                }
                View yearHeader = trackInfoView
                        .findViewById(R.id.year_heading);
                View yearSep = trackInfoView
                        .findViewById(R.id.year_line);
                TextView yearView = (TextView) trackInfoView
                        .findViewById(R.id.year_text);
                if ((trackInfoYear != null)
                        && (trackInfoYear.length() > 0)) {
                    if (yearHeader != null) {
                        yearHeader.setVisibility(View.VISIBLE);
                    }
                    if (yearSep != null) {
                        yearSep.setVisibility(View.VISIBLE);
                    }
                    if (yearView != null) {
                        yearView.setText(trackInfoYear);
                        yearView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (yearHeader != null) {
                        yearHeader.setVisibility(View.GONE);
                    }
                    if (yearSep != null) {
                        yearSep.setVisibility(View.GONE);
                    }
                    if (yearView != null) {
                        yearView.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeader = trackInfoView
                        .findViewById(R.id.shoutcast_heading);
                View shoutcastSep = trackInfoView
                        .findViewById(R.id.shoutcast_line);
                TextView shoutcastView = (TextView) trackInfoView
                        .findViewById(R.id.shoutcast_text);
                if ((trackInfoShoutcast != null)
                        && (trackInfoShoutcast.length() > 0)) {
                    if (shoutcastHeader != null) {
                        shoutcastHeader.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastSep != null) {
                        shoutcastSep.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setText(trackInfoShoutcast);
                        shoutcastView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (shoutcastHeader != null) {
                        shoutcastHeader.setVisibility(View.GONE);
                    }
                    if (shoutcastSep != null) {
                        shoutcastSep.setVisibility(View.GONE);
                    }
                    if (shoutcastView != null) {
                        shoutcastView.setVisibility(View.GONE);
                    }
                }
                View descriptionHeader = trackInfoView
                        .findViewById(R.id.description_heading);
                View descriptionSep = trackInfoView
                        .findViewById(R.id.description_line);
                TextView descriptionView = (TextView) trackInfoView
                        .findViewById(R.id.description_text);
                if ((trackInfoDescription != null)
                        && (trackInfoDescription.length() > 0)) {
                    if (descriptionHeader != null) {
                        descriptionHeader.setVisibility(View.VISIBLE);
                    }
                    if (descriptionSep != null) {
                        descriptionSep.setVisibility(View.VISIBLE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setText(trackInfoDescription);
                        descriptionView.setVisibility(View.VISIBLE);
                        // Scrolling is posted so it runs after the new description text has been
                        // laid out.
                        final ScrollView scrollView = (ScrollView) trackInfoView
                                .findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
                    if (descriptionHeader != null) {
                        descriptionHeader.setVisibility(View.GONE);
                    }
                    if (descriptionSep != null) {
                        descriptionSep.setVisibility(View.GONE);
                    }
                    if (descriptionView != null) {
                        descriptionView.setVisibility(View.GONE);
                    }
                }
            }
        } else if (id == 3) {
            // Each showDialog(3) runs this again, so each show starts a new lookup.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A uri equal to lastBadUri is not fetched again; the dialog opens with empty
                    // stream data instead.
                    if (isNewUri(item.uri)) {
                        pendingTrackInfoItem = item;
                        LiveStreamInfoTask liveTask = new LiveStreamInfoTask(
                                new Audio555897_TrackInfoItemCallback(this, item));
                        trackInfoTask = liveTask;
                        liveTask.execute(new String[] { item.uri });
                    } else {
                        showTrackInfo(item, PlaylistItem.empty());
                    }
                } else {
                    pendingTrackInfoItem = item;
                    final PlaylistDialogListener trackInfoHandler = new Audio555897_TrackInfoDialogListener(this, item);
                    // Assets are opened from the app's asset folder and their descriptor passed to
                    // the task; an open failure clears the lookup state and posts the helper
                    // runnable for the item.
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(trackInfoHandler);
                        trackInfoTask = assetTask;
                        try {
                            String uri = item.uri;
                            // Asset paths are relative to the playlist folder when it is set; a
                            // restored dialog may be prepared before the playlist is back.
                            String folder = playlist != null ? playlist.folder : null;
                            if ((folder != null) && (!"".equals(folder))) {
                                uri = folder + "/" + uri;
                            }
                            AssetFileDescriptor assetDescriptor = getAssets()
                                    .openFd(uri);
                            assetTask.execute(new AssetFileDescriptor[] { assetDescriptor });
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Audio555897_TrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        // Any other item is fetched by uri in the background.
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(trackInfoHandler);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[] { item.uri });
                    }
                }
            } else if (handler != null) {
                // Without a pending item an error runnable is posted instead of a lookup.
                handler.post(new Audio555897_TrackInfoErrorRunnable(this));
            }
        }
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes before the menu
     * shows.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem menuItem = menu.findItem(R.id.shuffle_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                ShuffleMode mode = getShuffleMode();
                MenuItem item = submenu.findItem(mode == ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off
                                : R.id.shuffle_mode_on);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        menuItem = menu.findItem(R.id.repeat_mode);
        if (menuItem != null) {
            SubMenu submenu = menuItem.getSubMenu();
            if (submenu != null) {
                RepeatMode mode = getRepeatMode();
                int id = R.id.repeat_mode_off;
                switch (mode) {
                    case OFF:
                        id = R.id.repeat_mode_off;
                        break;
                    case ONE_TRACK:
                        id = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        id = R.id.repeat_mode_all;
                        break;
                }
                MenuItem item = submenu.findItem(id);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from requestStorageThenSet and match the sound types there; a grant sets
     * the sound for the stored index, while a refusal or an empty result array sets nothing. The
     * pending pair is cleared for each code.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           String permissions[], int[] grantResults) {
        switch (requestCode) {

            case 1:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingPermissionAction,
                            RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case 2:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingPermissionAction,
                            RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case 3:
                if ((grantResults.length > 0)
                        && (grantResults[0] == PackageManager.PERMISSION_GRANTED)) {
                    setRingtone(pendingPermissionAction,
                            RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions,
                        grantResults);
                break;
        }
        pendingPermissionRequest = -1;
        pendingPermissionAction = -1;
    }

    /**
     * On return from the background an expandable list is synced with the manager: an EXPANDED
     * status expands again, SAVED reloads the file if under a day old, and other statuses do
     * nothing.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio555897_PlaylistManager.readStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
            } else if (status == PlaylistStatus.SAVED) {
                long age = DateUtils.DAY_IN_MILLIS;
                loadPlaylist(age);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle bundle) {
        super.onRestoreInstanceState(bundle);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Marks a configuration change; onPause clears the mark again.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChangeRetained = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves what onCreate restores; the scroll offset is read from the live dialog only while it
     * is showing, and is not written otherwise.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if(pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if ((showingTrackInfo) && (trackInfoView != null)) {
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Binds the player service once per start, registers the three receivers on the local
     * broadcast manager, and redraws the controls from what is known now; onStop undoes each of
     * these steps.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if ((!serviceBound) && (!serviceBinding)) {
            serviceBinding = true;

            // The START action with player type 0 is used for binding; BIND_AUTO_CREATE creates
            // the service if it does not exist yet.
            Intent intent = new Intent("com.mivorio.dev842139.app998839.audio.action.START", null, this,
                    AudioService.class);

            intent.putExtra("com.mivorio.dev842139.app998839.extra.PLAYER_TYPE", 0);

            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev842139.app998839.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev842139.app998839.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev842139.app998839.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev842139.app998839.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev842139.app998839.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager
                        .registerReceiver(audioServiceReceiver, filter);
            }
        }
        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev842139.app998839.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev842139.app998839.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager
                        .registerReceiver(setRingtoneReceiver, filter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev842139.app998839.Audio555897.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev842139.app998839.Audio555897.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev842139.app998839.Audio555897.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev842139.app998839.Audio555897.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev842139.app998839.Audio555897.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager
                        .registerReceiver(playlistManagerReceiver, filter);
            }
        }

        updateSeekBar();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving or expanding, stops the
     * cache task, unbinds, unregisters the receivers and drops cached views so onStart and
     * updateSeekBar look them up again.
     */
    @Override
    public void onStop() {
        super.onStop();
        if ((playlistExpandable) && (!Audio555897_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }
        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (audioServiceReceiver != null) {
            localBroadcastManager
                    .unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager
                    .unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager
                    .unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        // The pause blink stops with the screen; onServiceConnected starts it again.
        resetBlink();
        trackTitleView = null;
        seekBar = null;
        disableRefreshAction();
    }

    /**
     * A swatch of -1 leaves the control bar's background unchanged; the primaryColor argument, not
     * the field of the same name, goes to applyToolbarTheme, where -1 means use the theme's color.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int primaryColor) {
        if (swatchColor != -1) {
            toolbarSwatchColor = swatchColor;
            LinearLayout controls = (LinearLayout) findViewById(R.id.music_controls);
            if (controls != null) {
                controls.setBackgroundColor(toolbarSwatchColor);
            }
        }
        applyToolbarTheme(primaryColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(com.mivorio.dev842139.app998839.R.layout.audio_main);
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev842139.app998839.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev842139.app998839.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Applies service broadcasts to the controls, but only while the service plays this screen's
     * list; broadcasts for another list are ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }
            if ("com.mivorio.dev842139.app998839.broadcast.STATE_CHANGED".equals(action)) {
                String stateString = intent
                        .getStringExtra("com.mivorio.dev842139.app998839.extra.STATE");
                intent.getIntExtra("com.mivorio.dev842139.app998839.extra.PLAYER_TYPE", 0);
                // valueOf throws if the state extra is null or names no PlaybackState.
                PlaybackState endedInState = PlaybackState.valueOf(stateString);
                switch (endedInState) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        resetBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    // On stop a real title is blanked, while the no_track placeholder stays.
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        resetBlink();
                        if ((statusText != null)
                                && (!statusText.equals(getString(R.string.no_track)))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateSeekBar();
                        updatePlayPauseButtons(true);
                        resetBlink();
                        break;
                    // Pause starts the blink; the progress loop stops on its own because the
                    // service is no longer playing.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (blinkHelper != null) {
                            blinkHelper.start();
                        }
                        break;
                    default:
                        break;
                }
                // The rows are redrawn after any state change.
                RecyclerView.Adapter adapter = recyclerView
                        .getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev842139.app998839.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek position extra defaults to 0.
                if (seekBar != null) {
                    int seekPos = intent
                            .getIntExtra(
                                    "com.mivorio.dev842139.app998839.extra.SEEK_POSITION",
                                    0);

                    seekBar.setProgress(seekPos);
                    setCurrentTimeText(TimeFormat.format(seekPos));
                }
            } else if ("com.mivorio.dev842139.app998839.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String title = intent
                        .getStringExtra("com.mivorio.dev842139.app998839.extra.NOW_PLAYING_TEXT");

                // Empty text shows no_track. Otherwise, while the service is stopped and a real
                // title is shown, the new text is replaced by an empty title.
                if ((title == null) || (title.length() == 0)) {
                    title = getString(R.string.no_track);
                } else {
                    boolean allowTitleChange = true;
                    if (audioService != null) {
                        PlaybackState state = audioService.getPlaybackState();
                        if ((state == PlaybackState.Stopped)
                                && (statusText != null)
                                && (!statusText.equals(getString(R.string.no_track)))) {
                            allowTitleChange = false;
                        }
                    }
                    if (!allowTitleChange) {
                        title = "";
                    }
                }
                setTrackTitle(title);
            } else if ("com.mivorio.dev842139.app998839.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev842139.app998839.broadcast.ERROR".equals(action)) {
                String message = intent
                        .getStringExtra("com.mivorio.dev842139.app998839.extra.ERROR_MESSAGE");

                // The error message replaces the title; a null message changes nothing.
                if (message != null) {
                    setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Takes playlists finished by Audio555897_PlaylistManager: a loaded or expanded list replaces
     * ours, keeps the user's shuffle and repeat modes, is merged into the service and shown; a
     * list that could not be loaded starts an expand, and an expand error stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev842139.app998839.Audio555897.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Worked out before the swap: true when the service has no playlist or the same
                // tracks as the old list, and false without a service.
                boolean samePlaylist = audioService != null ? (audioService
                        .getPlaylist() == null)
                        || (audioService.getPlaylist().isSameList(playlist))
                        : false;

                // Modes are read before the swap because the loaded list brings its own, and the
                // user's stored choice wins.
                RepeatMode saveRepeatMode = getRepeatMode();
                ShuffleMode saveShuffleMode = getShuffleMode();
                final Playlist pList = Audio555897_PlaylistManager.getCurrentPlaylist();
                if (pList != null) {
                    playlist = pList;
                    playlist.repeatMode = saveRepeatMode;
                    playlist.shuffleMode = saveShuffleMode;

                    mergeServicePlaylist(playlist);
                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // The merged list is saved back to the playlist file.
                    savePlaylist();

                    // mergeServicePlaylist may have returned without handing over; if the service
                    // held our old list or none, it gets the new one here.
                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBar();
                    if (audioService != null) {
                        if (isPlayingPlaylist()) {
                            if (audioService.getPlaybackState() == PlaybackState.Paused) {
                                if (blinkHelper != null) {
                                    blinkHelper.start();
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev842139.app998839.Audio555897.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no usable file, the list is built by expanding instead.
                expandPlaylist();
            } else if ("com.mivorio.dev842139.app998839.Audio555897.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean samePlaylist = audioService != null ? (audioService
                        .getPlaylist() == null)
                        || (audioService.getPlaylist().isSameList(playlist))
                        : false;

                RepeatMode saveRepeatMode = getRepeatMode();
                ShuffleMode saveShuffleMode = getShuffleMode();
                final Playlist pList = Audio555897_PlaylistManager.getCurrentPlaylist();
                if (pList != null) {
                    playlist = pList;
                    playlist.repeatMode = saveRepeatMode;
                    playlist.shuffleMode = saveShuffleMode;
                    mergeServicePlaylist(playlist);
                    refreshPlaylistAdapter();

                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (samePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                // The spinner stops even when the manager had no list to give.
                disableRefreshAction();
            } else if ("com.mivorio.dev842139.app998839.Audio555897.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev842139.app998839.Audio555897.PlaylistManager.broadcast.ERROR".equals(action)) {
                String status = intent
                        .getStringExtra("com.mivorio.dev842139.app998839.PlaylistManager.extra.STATUS");

                if (status != null) {
                    PlaylistStatus pstatus = PlaylistStatus
                            .valueOf(status);
                    // Only an expand error needs action here; other statuses are ignored.
                    switch (pstatus) {
                        case ERROR_EXPANDING:
                            disableRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * Background pass that reconciles the cache entry of each playlist track with the files on
     * disk and, with a bound player, with what it is playing; it returns whether any entry
     * changed, and onPostExecute then redraws the rows. activity must be set before execute, as
     * both methods use it without a check.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio555897 activity;

        @Override
        protected final void onPostExecute(Object result) {
            Boolean modified = (Boolean) result;

            // A cancelled task never touches the list.
            if ((!isCancelled()) && (modified)) {
                if (activity.recyclerView != null) {
                    RecyclerView.Adapter adapter = activity.recyclerView
                            .getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final Object doInBackground(Object[] dummies) {
            boolean modified = false;
            if ((activity.playlist != null)
                    && (activity.audioCacheService != null)) {
                // Unreadable storage makes every cached file count as missing below.
                boolean storageReadable = ConnectivityChecker
                        .isStorageReadable();
                boolean autoDownload = ConnectivityChecker.isDownloadAllowed();

                if (activity.audioService != null) {
                    boolean isCurPlaylist = activity.playlist
                            .isSameList(activity.audioService
                                    .getPlaylist());
                    // Outside the service's list no item can be current, so the empty item is used
                    // for the comparison.
                    AudioItem currentItem = (isCurPlaylist) ? activity.audioService
                            .getCurrentItem() : AudioItem
                            .empty();
                    int tCount = activity.playlist.size();
                    // The loop stops early once the task is cancelled.
                    for (int tItem = 0; (tItem < tCount) && (!isCancelled()); tItem++) {
                        AudioItem item = activity.playlist.getItem(tItem);
                        if (item != null) {
                            boolean exists = false;
                            String id = item.uri;
                            boolean isCurItem = item.isSameAs(currentItem);
                            if (activity.audioCacheService.hasItem(id)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(id);
                                // A flagged entry keeps its flag only if storage is readable
                                // and its file still exists.
                                if (cacheItem.diskCached) {
                                    exists = (storageReadable) && (activity.audioCacheService != null)
                                            && (cacheItem.fileName != null)
                                            && (cacheItem.fileName.length() > 0)
                                            && (new File(activity.audioCacheService.getCacheDirectory(), cacheItem.fileName).exists());

                                    if (!exists) {
                                        activity.audioCacheService.setItemFlag(
                                                id, false);
                                        modified = true;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    // A DOWNLOADED entry without the flag gets the flag if its
                                    // file exists, or goes back to NONE if not; either way it
                                    // counts as a change.
                                    exists = (storageReadable) && (activity.audioCacheService != null)
                                            && (cacheItem.fileName != null)
                                            && (cacheItem.fileName.length() > 0)
                                            && (new File(activity.audioCacheService.getCacheDirectory(), cacheItem.fileName).exists());

                                    if (exists) {
                                        activity.audioCacheService.setItemFlag(
                                                id, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(
                                                id, CacheState.NONE);
                                    }
                                    modified = true;
                                }
                                CacheState state = cacheItem.state;
                                // When downloading is allowed, queued entries of downloadable,
                                // non-live tracks are started; PLAYING or STREAMING entries that
                                // are not the service's current track become STOPPED.
                                if ((autoDownload)
                                        && (state == CacheState.QUEUED)) {
                                    if ((item.isDownloadable()) && (!item.type.isLiveStream())) {
                                        activity.audioCacheService
                                                .downloadFile(item.uri);
                                    }
                                } else if (((state == CacheState.PLAYING) || (state == CacheState.STREAMING))
                                        && ((!isCurPlaylist) || (!isCurItem))) {
                                    activity.audioCacheService.setItemStatus(
                                            id, CacheState.STOPPED);
                                    modified = true;
                                }
                            }
                            // The current track's entry takes the service's state: STREAMING or
                            // PLAYING while playing, PAUSED when paused; when it is neither,
                            // continue leaves the entry untouched.
                            if ((isCurPlaylist) && (isCurItem)) {
                                CacheState lastState = CacheState.QUEUED;
                                if (activity.audioService.isPlaying()) {
                                    lastState = activity.audioService.isStreaming() ? CacheState.STREAMING
                                            : CacheState.PLAYING;
                                } else if (activity.audioService.isPaused()) {
                                    lastState = CacheState.PAUSED;
                                } else {
                                    continue;
                                }
                                activity.audioCacheService.setItemStatus(id,
                                        lastState);
                                modified = true;
                            }
                        }
                    }
                } else {
                    // Without a player only the disk check runs; continue skips the change mark
                    // for flagged entries whose file is present and for entries that are neither
                    // flagged nor DOWNLOADED.
                    int tCount = activity.playlist.size();
                    for (int tItem = 0; (tItem < tCount) && (!isCancelled()); tItem++) {
                        AudioItem item = activity.playlist.getItem(tItem);
                        if (item != null) {
                            boolean exists = false;
                            String id = item.uri;
                            if (activity.audioCacheService.hasItem(id)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(id);
                                if (cacheItem.diskCached) {
                                    exists = (storageReadable) && (activity.audioCacheService != null)
                                            && (cacheItem.fileName != null)
                                            && (cacheItem.fileName.length() > 0)
                                            && (new File(activity.audioCacheService.getCacheDirectory(), cacheItem.fileName).exists());

                                    if (!exists) {
                                        activity.audioCacheService.setItemFlag(
                                                id, false);

                                    } else {
                                        continue;
                                    }
                                } else if (cacheItem.state == CacheState.DOWNLOADED) {
                                    exists = (storageReadable) && (activity.audioCacheService != null)
                                            && (cacheItem.fileName != null)
                                            && (cacheItem.fileName.length() > 0)
                                            && (new File(activity.audioCacheService.getCacheDirectory(), cacheItem.fileName).exists());

                                    if (exists) {
                                        activity.audioCacheService.setItemFlag(
                                                id, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(
                                                id, CacheState.NONE);
                                    }
                                } else {
                                    continue;
                                }
                                modified = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            // The Boolean result feeds onPostExecute.
            return Boolean.valueOf(modified);
        }
    }
}
