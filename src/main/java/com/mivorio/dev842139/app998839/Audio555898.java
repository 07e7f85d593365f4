/*
 * Runs an audio player screen that lists tracks built from resource arrays, binds to AudioService
 * for playback, and keeps the seek bar, time labels, title and play/pause buttons in step with the
 * service's local broadcasts. The list is either built directly in onCreate or, when it is
 * expandable, loaded or expanded by Audio555898_PlaylistManager, whose broadcasts hand the result
 * back through that manager's static current playlist. The fields playlist and audioService are
 * the shared state that most methods check for null, and onServiceConnected and attachPlaylist
 * reconcile them so both sides point at the same list and current track. Binding and receiver
 * registration happen in onStart and are undone in onStop. Row context menus add track info
 * dialogs, ringtone, notification and alarm setting behind permission steps, sharing, and cache
 * download actions.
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
 * Acts as the click listener for the control buttons and, through refreshAdapter, as the
 * item-click and context-menu listener handed to each PlaylistAdapter it creates.
 */
public class Audio555898 extends MivorioActivity implements
        View.OnClickListener, PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    private static boolean defaultFlag = true;
    /**
     * Holds -1 until onCreate fills it from DeviceAdConfig.getAccentColor; it is also passed to
     * DeviceAdConfig.getAppName when a share text has to fall back to the app name.
     */
    int accentColor = -1;
    /**
     * Remembers the context-menu group (1 ringtone, 2 notification, 3 alarm) across the
     * write-settings and storage-permission round trips; -1 means nothing is pending, and every
     * exit path of those flows resets it.
     */
    private int pendingPermissionType = -1;
    /**
     * Track index paired with pendingPermissionType; onRequestPermissionsResult and
     * onActivityResult read it back to finish the ringtone request, then reset it to -1.
     */
    private int pendingPermissionTrack = -1;
    /**
     * Starts as STREAM and is overwritten from PodcastPreferences on each onStart.
     */
    private PlayerType playerType = PlayerType.STREAM;
    /**
     * Static, so every instance of this activity shares one helper for the isParentReachable
     * check.
     */
    private static ActivityHelper parentChecker = new ActivityHelper();

    /**
     * Created lazily by showToast and then reused, so a new message replaces the text of the toast
     * already showing instead of stacking another one.
     */
    private Toast toast = null;
    private AudioService audioService = null;
    /**
     * Default icon tint; applyThemeColors replaces it with the toolbar theme's text color or with
     * the color passed in.
     */
    private int normalIconColor = 0xdfffffff;
    /**
     * Tint for the shuffle and repeat indicators in their off state; applyThemeColors derives it
     * from normalIconColor through ThemeUtils.getInactiveColor.
     */
    private int activeIconColor = 0xdfffffff;
    /**
     * True between onServiceConnected and onStop or onServiceDisconnected; together with
     * serviceBinding it stops onStart and playTrackAt from binding twice.
     */
    private boolean serviceBound = false;
    /**
     * Set before bindService is called, so a bind that has not yet connected is still unbound in
     * onStop and not repeated in onStart.
     */
    private boolean serviceBinding = false;
    /**
     * These flags gate which entries onCreateItemContextMenu adds and which groups
     * onContextItemSelected acts on; all start true here.
     */
    private boolean showRingtoneMenu = true;
    private boolean showNotificationMenu = true;
    private boolean showAlarmMenu = true;
    private boolean showShareMenu = true;
    private boolean showShareOption = true;
    private boolean cacheBound = false;
    /**
     * Whether the track list must go through the playlist manager; it is restored from saved state
     * and decides whether onStop saves and onRestart reloads the list.
     */
    private boolean playlistExpandable;
    /**
     * Request to start track 0 once both the playlist and the service are present; refreshAdapter
     * and onServiceConnected consume it after any autoPlayTrack.
     */
    private boolean autoPlayPending;
    private boolean activityPaused;
    /**
     * Local broadcast manager used to register and unregister the three receivers in onStart and
     * onStop.
     */
    private LocalBroadcastManager broadcastManager;
    private AudioCacheService cacheService;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Background reconciliation task, cancelled and dropped in onStop.
     */
    private PlaylistCacheTask cacheTask;
    private AudioCacheListenerSet cacheHelper;
    protected LinearLayoutManager layoutManager;
    protected RecyclerView recyclerView;
    /**
     * True when the options menu should keep the refresh action; set when the playlist is
     * expandable and saved across recreation.
     */
    private boolean needRefreshAction;
    /**
     * True when startProgress ran before the refresh menu item existed; onCreateOptionsMenu then
     * calls startProgress again so the spinner appears once the item is created.
     */
    private boolean progressPending;
    /**
     * The refresh action item, kept so startProgress and stopProgress can swap its action view;
     * null when the menu has no refresh action.
     */
    private MenuItem refreshMenuItem;
    /**
     * The list shown in the RecyclerView; onServiceConnected may swap it for the service's own
     * instance when both describe the same list, so index changes are seen by both.
     */
    private Playlist playlist;
    /**
     * Index from the starting intent's AutoPlayTrack extra, -1 when absent; it is consumed once by
     * refreshAdapter or onServiceConnected and then reset to -1.
     */
    private int autoPlayTrack = -1;
    /**
     * Created when the activity is constructed, so posted runnables run on the main thread, where
     * dialogs may be shown and removed.
     */
    private final Handler handler = new Handler();

    /**
     * The UI widget that shows current playback position.
     */
    private SeekBar seekBar;

    /**
     * The view fields below are looked up lazily with findViewById; onStop clears trackTitleView
     * and seekBar so they are found again after a restart.
     */
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView trackTitleView;
    /**
     * Last toolbar swatch color applied as the background of the music controls.
     */
    private int toolbarColor;
    /**
     * Last text passed to setTrackTitle, kept even if the view is missing; it is saved in the
     * instance state and compared with the no_track string to decide when the title may be
     * replaced or cleared.
     */
    private String statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;

    /**
     * Visibility to apply on the next blink tick; it flips after each tick.
     */
    private boolean blinkVisible = false;
    /**
     * Drives blinkTimerTick while playback of this list is paused; started from the service
     * connection, playlist load and the Paused broadcast, and stopped by stopBlinking.
     */
    private BlinkTimer blinkTimer = new BlinkTimer(new Runnable() {
        @Override
        public void run() {
            blinkTimerTick();
        }
    });

    /**
     * Each tick applies blinkVisible and then flips it, so starting from false the current time
     * label goes INVISIBLE, then VISIBLE, then INVISIBLE again, giving a blink on every other
     * tick.
     */
    private void blinkTimerTick() {
        if (null != currentTimeView) {
            currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
            blinkVisible = !blinkVisible;
        }
    }

    /**
     * Stopping the timer alone could leave the label hidden if it stopped after an INVISIBLE tick,
     * so the label is forced back to VISIBLE.
     */
    private void stopBlinking() {
        if (null != blinkTimer && null != currentTimeView) {
            blinkTimer.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Polls the service once a second to move the seek bar and current time label; it reschedules
     * itself only while the service reports playing, so the chain ends by itself once playback
     * stops or pauses.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            if (null == audioService) {
                return;
            }

            if (null == seekBar) {
                return;
            }

            // A position of -1 means the service has none to report; that case shows the time
            // label as 0:00.
            final int curPosition = audioService.getCurrentPosition();
            if (curPosition != -1) {
                seekBar.setProgress(curPosition);

                final String currentTimeLabel = TimeFormat.format(curPosition);
                setCurrentTimeText(currentTimeLabel);
            } else {
                seekBar.setProgress(curPosition);
                setCurrentTimeText("0:00");
            }

            if (audioService.isPlaying()) {
                // Posting on the seek bar keeps the callback on the UI thread where the views are
                // changed.
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Binding callbacks for AudioService; the binder is expected to be a ServiceBinder whose
     * serviceReference leads to the running service.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder sb = (ServiceBinder) binder;
            // The reference may yield null, so audioService can be null after this line and every
            // later step checks it.
            audioService = (AudioService) sb.serviceReference.get();
            serviceBound = true;
            // Refreshes the controls before the playlists are reconciled below; the later steps do
            // not redraw the controls again.
            updateSeekBarAndControls();
            if (null != audioService) {
                // Restores the blink for a paused track after the activity was stopped, since
                // onStop stops the blink.
                if (isPlayingCurrentPlaylist()
                        && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                    if (null != blinkTimer) {
                        blinkTimer.start();
                    }
                }

            }

            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no list, or an empty one, receives this activity's playlist,
                // starting at position 0 with continue-playback turned off.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setContinuePlayback(false);
                } else if (playlist.isSameList(servicePlaylist)) {
                    playlist = servicePlaylist;

                    audioService.startPosition = 0;
                    audioService.setContinuePlayback(false);

                    final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // An explicit track from the starting intent wins over the generic auto-play of
                // track 0; both requests are cleared so reconnecting does not play again.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayPending = false;
                } else if (autoPlayPending) {
                    playTrackAt(0);
                    autoPlayPending = false;
                }
            }

            // The indicators are redrawn here because getShuffleMode and getRepeatMode may fall
            // back to the service's modes once it is known.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared; audioService keeps the last reference until onDestroy.
            serviceBound = false;
        }
    };

    /**
     * Binding callbacks for AudioCacheService; on connect it records the service, sets its current
     * cache file and merges this screen's cache file into it.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName className, IBinder binder) {
            ServiceBinder sb = (ServiceBinder) binder;
            cacheService = (AudioCacheService) sb.serviceReference.get();
            cacheBound = true;

            cacheService.setCurrentFile("audio_cache.dat");
            cacheService.mergeCache("Audio555898_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            // The cache helper is dropped with the connection, since it belongs to the
            // disconnected service.
            cacheHelper = null;
        }
    };

    /**
     * Builds the share text for one item as title, then a parenthesised list of whichever of
     * artist, album and year are non-empty, then the web URI; with title T, artist A, no album and
     * year Y the middle becomes "T (A, Y)". Without a title the URI alone is used, and a null item
     * gives an empty string; the result is passed through the listening_to format resource.
     */
    private String getListeningToText(AudioItem item) {
        String listeningTo = "";
        if (null != item) {
            if (null != item.title && item.title.length() > 0) {
                listeningTo = item.title;
                String artist = item.artist;
                String album = item.album;
                String year = item.year;

                boolean hasArtist = artist != null && artist.length() > 0;
                boolean hasAlbum = album != null && album.length() > 0;
                boolean hasYear = year != null && year.length() > 0;
                // The nested branches only decide where the commas go, so each present field is
                // separated by ", " and no leading comma appears when artist or album is missing.
                if (hasArtist || hasAlbum || hasYear) {
                    listeningTo = listeningTo + " (";
                    if (hasArtist) {
                        listeningTo = listeningTo + artist;
                        if (hasAlbum) {
                            listeningTo = listeningTo + ", " + album;
                        }
                        if (hasYear) {
                            listeningTo = listeningTo + ", " + year;
                        }
                    } else if (hasAlbum) {
                        listeningTo = listeningTo + album;
                        if (hasYear) {
                            listeningTo = listeningTo + ", " + year;
                        }
                    } else {
                        if (hasYear) {
                            listeningTo = listeningTo + year;
                        }
                    }
                    listeningTo = listeningTo + ")";
                }

                // A web URI is appended after a single space so the shared text carries a link to
                // the track.
                if (item.hasWebUri()) {
                    if (listeningTo.length() > 0) {
                        listeningTo = listeningTo + " ";
                    }
                    listeningTo = listeningTo + item.uri;
                }
            } else {
                if (null != item.uri && item.uri.length() > 0) {
                    listeningTo = item.uri;
                }
            }
        }

        return getString(R.string.listening_to, listeningTo);
    }

    @Override
    public void onItemClick(int index) {
        // Negative indexes from the adapter are ignored so no play request is sent for a row that
        // is not a track.
        if (index < 0) {
            return;
        }

        playTrackAt(index);
        getAnalyticsEventName();
        getActivityTitleForAnalytics();
    }

    /**
     * Encodes the action in the menu group id and the track index in the item id, which
     * onContextItemSelected decodes: 6 track info, 1 ringtone, 2 notification sound, 3 alarm
     * sound, 4 share. Nothing is added when the index is not valid for the playlist.
     */
    @Override
    public void onCreateItemContextMenu(ContextMenu menu, int contextIndex) {
        if (null != playlist && playlist.isValidIndex(contextIndex)) {
            AudioItem item = playlist.getItem(contextIndex);
            if (null != item) {
                menu.setHeaderTitle(item.title);

                menu.add(6, contextIndex, 0,
                        R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            // The ringtone entry is offered only when the device reports a phone radio, as checked
            // by isPhoneAvailable.
            if (showRingtoneMenu && isPhoneAvailable()) {
                menu.add(1, contextIndex, 0,
                        R.string.audio_context_menu_ringtone);
            }
            if (showNotificationMenu) {
                menu.add(2, contextIndex, 0,
                        R.string.audio_context_menu_notification_sound);
            }
            if (showAlarmMenu) {
                menu.add(3, contextIndex, 0,
                        R.string.audio_context_menu_alarm_sound);
            }
            if (showShareMenu) {
                menu.add(4, contextIndex, 0,
                        R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Reads the track index from the item id and dispatches on the group id; an id of -1 or an
     * unknown group goes to the superclass, and every handled group returns true even when its
     * checks skip the work.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int whichTrack = item.getItemId();
        if (whichTrack == -1) {
            return super.onContextItemSelected(item);
        }
        final int groupId = item.getGroupId();
        switch (groupId) {
            // Stores the item and opens the progress dialog; onPrepareDialog for that dialog reads
            // pendingItem to start the matching info lookup.
            case 6: {
                if (null != playlist) {
                    AudioItem audioItem = playlist.getItem(whichTrack);
                    if (null != audioItem) {
                        pendingItem = audioItem;
                        showDialog(DIALOG_GET_TRACK_INFO);
                    }
                }
            }
            break;
            // Ringtone, notification and alarm follow the same path: when system settings are
            // writable the storage permission step runs next, otherwise the write-settings screen
            // is requested first and onActivityResult resumes the flow with the pending values.
            case 1: {
                if (showRingtoneMenu) {
                    boolean canWriteSystem = canWriteSettings();
                    if (canWriteSystem) {
                        requestRingtonePermission(1, whichTrack);
                    } else {
                        requestWriteSettingsPermission(1, whichTrack);
                    }
                }
            }
            break;
            case 2: {
                if (showNotificationMenu) {
                    boolean canWriteSystem = canWriteSettings();
                    if (canWriteSystem) {
                        requestRingtonePermission(2, whichTrack);
                    } else {
                        requestWriteSettingsPermission(2, whichTrack);
                    }
                }
            }
            break;
            case 3: {
                if (showAlarmMenu) {
                    boolean canWriteSystem = canWriteSettings();
                    if (canWriteSystem) {
                        requestRingtonePermission(3, whichTrack);
                    } else {
                        requestWriteSettingsPermission(3, whichTrack);
                    }
                }
            }
            break;
            // Shares the track as plain text through ACTION_SEND; if getListeningToText returns an
            // empty string the app name is used in the listening_to text instead.
            case 4: {
                if (showShareMenu) {
                    Intent sendIntent = null;
                    AudioItem selectedItem = null;
                    if (null != playlist) {
                        selectedItem = playlist.getItem(whichTrack);
                        if (null != selectedItem) {
                            String listeningTo = getListeningToText(selectedItem);
                            if (listeningTo.length() == 0) {
                                listeningTo =
                                        getString(R.string.listening_to,
                                                DeviceAdConfig.getAppName(Audio555898.this, accentColor));
                            }
                            sendIntent = new Intent(Intent.ACTION_SEND);
                            sendIntent.setType("text/plain");
                            sendIntent.putExtra(Intent.EXTRA_TEXT, listeningTo);
                        } else {
                            //  Could not get selected playlist item.
                            Toast.makeText(Audio555898.this,
                                    R.string.error_could_not_get_selected_item,
                                    Toast.LENGTH_LONG).show();
                        }

                    } else {
                        //  No current playlist.
                        Toast.makeText(Audio555898.this,
                                R.string.error_no_playlist,
                                Toast.LENGTH_LONG).show();
                    }
                    if (null != sendIntent) {
                        startActivity(sendIntent);
                    }
                }
            }
            break;
            // Downloads the track and asks for it to play afterwards; the play request is wrapped
            // as a PendingIntent carrying the track index, playlist id, manager prefix, title and
            // a second PendingIntent that reloads the saved playlist.
            case 11: {
                if (null != playlist) {
                    AudioItem audioItem = playlist.getItem(whichTrack);
                    if (null != audioItem && audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets a fresh request code from IdGenerator.next(),
                        // because the system returns an existing PendingIntent for an equal intent
                        // and request code, and with flags 0 it would keep the old extras.
                        final int pendingIntentId = IdGenerator.next();

                        Playlist thisPlaylist = playlist;
                        String title = audioItem.title;
                        Intent intent = new Intent(
                                "com.mivorio.dev842139.app998839.audio.action.PLAY",
                                null, Audio555898.this, AudioService.class);
                        intent.putExtra("com.mivorio.dev842139.app998839.extra.TRACK_INDEX", whichTrack);
                        intent.putExtra("com.mivorio.dev842139.app998839.extra.PLAYER_TYPE", 0);
                        if (null != thisPlaylist) {
                            intent.putExtra("com.mivorio.dev842139.app998839.extra.PLAYLIST_ID",
                                    thisPlaylist.id);
                        }
                        intent.putExtra("com.mivorio.dev842139.app998839.extra.PLAYLIST_MANAGER_PREFIX",
                                Audio555898_PlaylistManager.getPrefix());
                        if (null != title && !title.isEmpty()) {
                            intent.putExtra("com.mivorio.dev842139.app998839.extra.TITLE", title);
                        }

                        Intent reloadIntent = Audio555898_PlaylistManager.createLoadIntent(Audio555898.this,
                                "Audio555898_playlist.json");
                        PendingIntent reloadPending = PendingIntent.getService(Audio555898.this,
                                IdGenerator.next(), reloadIntent, 0);
                        intent.putExtra("com.mivorio.dev842139.app998839.extra.PLAYLIST_LOAD_INTENT", reloadPending);

                        PendingIntent pendingIntent = PendingIntent.getService(Audio555898.this,
                                pendingIntentId, intent, 0);
                        if (null != pendingIntent) {
                            // With the cache service connected the download is requested directly;
                            // otherwise the same request is sent as a DOWNLOAD start command with
                            // the autoplay flag and the PendingIntent as extras.
                            if (null != cacheService) {
                                cacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                final Intent cacheServiceIntent = new Intent(
                                        "com.mivorio.dev842139.app998839.AudioCache.action.DOWNLOAD",
                                        null, getApplicationContext(), AudioCacheService.class);
                                cacheServiceIntent.putExtra(
                                        "com.mivorio.dev842139.app998839.extra.FROM_URI", audioItem.uri);
                                cacheServiceIntent.putExtra("com.mivorio.dev842139.app998839.extra.AUTOPLAY", true);
                                cacheServiceIntent.putExtra(
                                        "com.mivorio.dev842139.app998839.extra.AUTOPLAY_INTENT", pendingIntent);

                                startService(cacheServiceIntent);
                            }

                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(Audio555898.this,
                                    R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
            }
            break;
            // Same download request as group 11 but with autoplay off and no play intent, so the
            // file is only cached.
            case 12: {
                if (null != playlist) {
                    AudioItem audioItem = playlist.getItem(whichTrack);
                    if (null != audioItem && audioItem.isDownloadable() &&
                            !audioItem.type.isLiveStream()) {
                        if (null == cacheService) {
                            final Intent cacheServiceIntent = new Intent(
                                    "com.mivorio.dev842139.app998839.AudioCache.action.DOWNLOAD",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheServiceIntent.putExtra(
                                    "com.mivorio.dev842139.app998839.extra.FROM_URI", audioItem.uri);
                            cacheServiceIntent.putExtra("com.mivorio.dev842139.app998839.extra.AUTOPLAY", false);

                            startService(cacheServiceIntent);
                        } else {
                            cacheService.downloadFile(audioItem.uri);
                        }
                    }
                }
            }
            break;
            // Cancelling needs a connected cache service; without one this group does nothing.
            case 13: {
                if (null != playlist && null != cacheService) {
                    AudioItem audioItem = playlist.getItem(whichTrack);
                    if (null != audioItem) {
                        cacheService.cancelDownload(audioItem.uri);
                    }
                }
            }
            break;
            // Both groups simply play the chosen track, like a row tap.
            case 14:
            case 15: {
                playTrackAt(whichTrack);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
            }
            break;
            // Pause is sent only when the row is the current track of the list the service is
            // playing, so pausing another row has no effect.
            case 16: {
                if (null != audioService &&
                        null != playlist) {
                    final boolean isCurrentPlaylist = playlist.isSameList(audioService.getPlaylist());
                    if (isCurrentPlaylist && playlist.isCurrentIndex(whichTrack)) {
                        audioService.startPosition = 0;
                        audioService.setContinuePlayback(false);

                        Intent pauseIntent = new Intent(
                                audioService.getPauseAction(),
                                null, Audio555898.this, audioService.getClass());
                        startService(pauseIntent);
                    }
                }
            }
            break;
            // Stop follows the same rule as pause: only the service's current track of this list
            // is stopped.
            case 17: {
                if (null != audioService &&
                        null != playlist) {
                    final boolean isCurrentPlaylist = playlist.isSameList(audioService.getPlaylist());
                    if (isCurrentPlaylist && playlist.isCurrentIndex(whichTrack)) {
                        audioService.startPosition = 0;
                        audioService.setContinuePlayback(false);

                        Intent stopIntent = new Intent(
                                audioService.getStopAction(),
                                null, Audio555898.this, audioService.getClass());
                        startService(stopIntent);
                    }
                }
            }
            break;
            // Resets the cached size of the entry to 0; for the track now playing in this list it
            // also rewinds the service to 0, and the list is redrawn only when something was
            // reset.
            case 18: {
                boolean removed = false;
                if (null != audioService &&
                        null != playlist) {
                    final boolean isCurrentPlaylist = playlist.isSameList(audioService.getPlaylist());
                    // For the current track the reset counts even without a cache service, whereas
                    // any other row needs the cache service to be connected.
                    if (isCurrentPlaylist && playlist.isCurrentIndex(whichTrack)) {
                        audioService.startPosition = 0;
                        audioService.setContinuePlayback(false);
                        audioService.seekTo(0);

                        if (null != cacheService) {
                            cacheService.setItemSize(playlist.getUri(whichTrack), 0);
                        }

                        removed = true;
                    } else {
                        if (null != cacheService) {
                            cacheService.setItemSize(playlist.getUri(whichTrack), 0);

                            removed = true;
                        }
                    }

                    if (removed) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
            }
            break;
            // Deletes the cached file through the connected service or, when it is not connected,
            // through a DELETE start command carrying the URI.
            case 19: {
                if (null != playlist) {
                    AudioItem audioItem = playlist.getItem(whichTrack);
                    if (null != audioItem) {
                        if (null != cacheService) {
                            cacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            final Intent cacheServiceIntent = new Intent(
                                    "com.mivorio.dev842139.app998839.AudioCache.action.DELETE",
                                    null, getApplicationContext(), AudioCacheService.class);
                            cacheServiceIntent.putExtra(
                                    "com.mivorio.dev842139.app998839.extra.FROM_URI", audioItem.uri);

                            startService(cacheServiceIntent);
                        }
                    }
                }
            }
            break;
            default:
                return super.onContextItemSelected(item);
        }
        return true;
    }

    /**
     * Maps a RingtoneManager type to its display name for error toasts; any type other than alarm,
     * notification or ringtone throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int typeId = -1;
        switch (type) {
            case RingtoneManager.TYPE_ALARM:
                typeId = R.string.alarm_sound;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                typeId = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_RINGTONE:
                typeId = R.string.ringtone;
                break;
            default:
                throw new IllegalArgumentException("Invalid type: " + Integer.toString(type));
        }

        return getString(typeId);
    }

    /**
     * Records the pending request, then makes sure the storage permission is held. The request
     * code passed to requestPermissions is the menu group (1, 2 or 3), which
     * onRequestPermissionsResult maps back to a ringtone type. When the permission is already
     * granted the sound is set at once and the pending values are cleared.
     */
    private void requestRingtonePermission(int ringtoneToSet, int whichTrack) {
        pendingPermissionType = ringtoneToSet;
        pendingPermissionTrack = whichTrack;
        if (ContextCompat
                .checkSelfPermission(Audio555898.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // When the system advises a rationale, the confirm dialog explains it first and only
            // its OK button leads to the permission request; cancel or dismissal clears the
            // pending values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(Audio555898.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                String message = Audio555898.this.getString(R.string.file_save_permission_request);
                showConfirmDialog(message, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialogInterface, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                /* Request the permission */
                                ActivityCompat.requestPermissions(Audio555898.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingPermissionType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingPermissionType = -1;
                                pendingPermissionTrack = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                    }
                });
            } else {
                ActivityCompat.requestPermissions(Audio555898.this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, ringtoneToSet);
            }
        } else {
            // Groups 1, 2 and 3 map to ringtone, notification and alarm; any other value does
            // nothing but still clears the pending values.
            switch (ringtoneToSet) {
                case 1:
                    setAsRingtoneType(whichTrack, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setAsRingtoneType(whichTrack, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setAsRingtoneType(whichTrack, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }
            pendingPermissionType = -1;
            pendingPermissionTrack = -1;
        }
    }

    /**
     * Asks the playlist manager to load the saved playlist file if it is no older than
     * maxUpdateAge milliseconds; the outcome returns as a PLAYLIST_LOADED or PLAYLIST_NOT_LOADED
     * broadcast handled by PlaylistManagerReceiver.
     */
    private void schedulePlaylistLoad(long maxUpdateAge) {
        Intent expandIntent = new Intent(
                "com.mivorio.dev842139.app998839.Audio555898.PlaylistManager.action.LOAD", null,
                this, Audio555898_PlaylistManager.class);
        expandIntent.putExtra("com.mivorio.dev842139.app998839.PlaylistManager.extra.FILENAME",
                "Audio555898_playlist.json");
        expandIntent.putExtra("com.mivorio.dev842139.app998839.PlaylistManager.extra.MAX_AGE_MILLISECS",
                maxUpdateAge);

        startService(expandIntent);
    }

    /**
     * Starts a fresh expansion: an empty playlist with the current shuffle and repeat modes is set
     * as the manager's current playlist, and the resource array ids tell the manager which tracks
     * to add. The manager is also asked to save afterwards, and the refresh spinner runs until
     * PLAYLIST_EXPANDED or an ERROR_EXPANDING status arrives.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent(
                "com.mivorio.dev842139.app998839.Audio555898.PlaylistManager.action.EXPAND", null,
                Audio555898.this.getApplicationContext(), Audio555898_PlaylistManager.class);

        Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(Audio555898.this);
        playlistExpander.path = "Audio555898/playlist_2";
        playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        playlistExpander.shuffleMode = getShuffleMode();
        playlistExpander.repeatMode = getRepeatMode();
        playlistExpander.ownerClassName = Audio555898.this.getClass().getName();
        // The empty playlist is set before startService so the manager finds it when it handles
        // the EXPAND action.
        Audio555898_PlaylistManager.setCurrentPlaylist(playlistExpander.build());

        expandIntent.putExtra("com.mivorio.dev842139.app998839.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio555898_track_files);
        expandIntent.putExtra("com.mivorio.dev842139.app998839.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio555898_track_titles);
        expandIntent.putExtra("com.mivorio.dev842139.app998839.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio555898_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev842139.app998839.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio555898_track_types);
        expandIntent.putExtra("com.mivorio.dev842139.app998839.PlaylistManager.extra.FILENAME",
                "Audio555898_playlist.json");
        expandIntent.putExtra("com.mivorio.dev842139.app998839.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(expandIntent);

        startProgress();
    }

    /**
     * Creates the adapter on first use or points the existing one at the current playlist,
     * restores the saved scroll position, and then consumes any pending auto-play. It returns
     * early when the RecyclerView is not yet set.
     */
    private void refreshAdapter() {
        if (recyclerView == null) {
            return;
        }

        if (null == recyclerView.getAdapter()) {
            PlaylistAdapter adapter = new PlaylistAdapter(
                    this, this, this, playlist, R.layout.audio_list_row_audio555898);
            recyclerView.setAdapter(adapter);
        } else {
            final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        restoreListScroll();

        if (null != playlist && null != audioService) {
            if (autoPlayTrack >= 0) {
                boolean isCurrentPlaylist = playlist.isSameList(audioService.getPlaylist());
                // Because && binds tighter than ||, the request plays when the service is stopped,
                // or when it is paused on a different list; a service playing anything, or paused
                // on this list, is left alone while the request is still cleared.
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                // With no track index and no pending request there is nothing to consume, so the
                // method returns before clearing autoPlayPending.
                if (!autoPlayPending) {
                    return;
                }
                boolean isCurrentPlaylist = playlist.isSameList(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrackAt(0);
                }
            }

            autoPlayPending = false;
        }
    }

    /**
     * Hands a newly loaded playlist to the audio service, keeping the service's current track selected.
     */
    private void attachPlaylist(Playlist newPlaylist) {
        // Nothing happens without both a service and a new list. If the service has a list, shared
        // playlist state is synced before comparing, so the comparisons see current data.
        if (null != audioService && null != newPlaylist) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (null != servicePlaylist) {
                Playlist.syncShared();
                // When the service's list differs from the old local one, the new list must
                // describe the same tracks or the service is left untouched by the early return;
                // otherwise the service's current track is carried over to the new list.
                if (!servicePlaylist.isEqualTo(playlist)) {
                    if (!servicePlaylist.isSameList(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    // The service's current index is trusted only if its item is the one the
                    // service is playing; else the playing item is searched in the new list by
                    // item, then by URI. For example, a playing track at index 3 that sits at
                    // index 5 in the reloaded list is found at 5, and an index of -1 leaves the
                    // new list's index unchanged.
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index),
                            audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (null != currentItem) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOfUri(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied so rows in the new list show the same state the
                // service reports.
                newPlaylist.playbackState = audioService.getPlaybackState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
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
     * Handles the playlist manager's broadcasts: a loaded or expanded list replaces the local one
     * and is attached to the service, a missing saved list triggers an expansion, and an ERROR
     * with ERROR_EXPANDING status stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev842139.app998839.Audio555898.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                // Computed before playlist is overwritten, so it compares with the old list:
                // replacement is allowed when the service has no list or is holding the old list.
                // With no service at all it is false, which keeps the setPlaylist call below away
                // from a null service.
                boolean replacePlaylist = true;
                if (null == audioService
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameList(playlist)) {
                    replacePlaylist = false;
                }
                // The modes are read before the assignment below, so any fallback in getRepeatMode
                // and getShuffleMode uses the old playlist's modes.
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedList = Audio555898_PlaylistManager.getCurrentPlaylist();
                if (null != loadedList) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    attachPlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());
                    // A list loaded from file is saved again here so the manager's file reflects
                    // the modes just applied.
                    savePlaylist();

                    if (replacePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }

                    updateSeekBarAndControls();

                    if (null != audioService) {
                        if (isPlayingCurrentPlaylist()
                                && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (null != blinkTimer) {
                                blinkTimer.start();
                            }
                        }

                    }
                }
            } else if ("com.mivorio.dev842139.app998839.Audio555898.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // No usable saved list, so the tracks are expanded from the resource arrays.
                expandPlaylist();
            } else if ("com.mivorio.dev842139.app998839.Audio555898.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                // Same handling as PLAYLIST_LOADED except that nothing is saved here, as the
                // expansion request already asked the manager to save, and the spinner is stopped
                // even if no list came back.
                boolean replacePlaylist = true;
                if (null == audioService
                        || audioService.getPlaylist() != null
                        && !audioService.getPlaylist().isSameList(playlist)) {
                    replacePlaylist = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist loadedList = Audio555898_PlaylistManager.getCurrentPlaylist();
                if (null != loadedList) {
                    playlist = loadedList;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    attachPlaylist(playlist);
                    refreshAdapter();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    if (replacePlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
                stopProgress();
            } else if (!"com.mivorio.dev842139.app998839.Audio555898.PlaylistManager.broadcast.PLAYLIST_SAVED"
                    .equals(action)
                    && "com.mivorio.dev842139.app998839.Audio555898.PlaylistManager.broadcast.ERROR"
                    .equals(action)) {
                final String statusName = intent.getStringExtra(
                        "com.mivorio.dev842139.app998839.PlaylistManager.extra.STATUS");
                if (null != statusName) {
                    // Enum.valueOf throws IllegalArgumentException for a status name that is not a
                    // PlaylistStatus constant, so the manager must send an exact name.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopProgress();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    /**
     * True only with a connected cache service, a non-empty file name, and that file present in
     * the service's cache directory.
     */
    private boolean isCachedFileAvailable(String fileName) {
        return cacheService != null && fileName != null && fileName.length() > 0
                && new File(cacheService.getCacheDirectory(), fileName).exists();
    }

    /**
     * Reconciles the cache service's entries for the playlist with what is on disk and what the
     * audio service is doing, off the UI thread. The activity field must be set before execute, as
     * doInBackground reads it without a check.
     */
    final class PlaylistCacheTask extends AsyncTask {
        Audio555898 activity;

        @Override
        protected void onCancelled() {
        }

        @Override
        protected Object doInBackground(Object[] params) {
            boolean changed = false;

            if (null != activity.playlist && null != activity.cacheService) {
                final boolean storageReadable =
                        ConnectivityChecker.isStorageReadable();
                final boolean downloadAllowed = ConnectivityChecker.isDownloadAllowed();
                // With the audio service present the loop also starts queued downloads and keeps
                // PLAYING, STREAMING and PAUSED states matched to the service; without it only the
                // on-disk flags are checked.
                if (null != activity.audioService) {
                    final boolean isMainPlaylist =
                            activity.playlist.isSameList(activity.audioService.getPlaylist());
                    // The playing item matters only when the service holds this same list; for any
                    // other list AudioItem.empty() is used for the comparison instead.
                    final AudioItem currentItem = isMainPlaylist
                            ? activity.audioService.getCurrentItem() : AudioItem.empty();

                    final int playlistSize = activity.playlist.size();
                    // The cancellation check on each pass lets onStop end the loop early through
                    // cancel(true).
                    for (int i = 0; i < playlistSize && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (null != audioItem) {
                            final String uri = audioItem.uri;
                            final boolean isCurrentItem =
                                    audioItem.isSameAs(currentItem);

                            if (activity.cacheService.hasItem(uri)) {
                                final CacheItem cacheItem =
                                        activity.cacheService.getCacheItem(uri);
                                if (cacheItem.diskCached) {
                                    // The cached flag is kept only while the storage is readable
                                    // and the file still exists. Otherwise it is cleared.
                                    if (!(storageReadable && activity.isCachedFileAvailable(cacheItem.fileName))) {
                                        activity.cacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    // A DOWNLOADED entry whose file is present (with the storage
                                    // readable) becomes flagged as cached. Otherwise it falls
                                    // back to NONE.
                                    if (storageReadable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                final CacheItem.CacheState status = cacheItem.state;
                                // Queued downloads start here only on an unmetered network
                                // and the track is downloadable and not a live stream.
                                if (downloadAllowed && status == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.cacheService.downloadFile(audioItem.uri);
                                    }
                                } else if (status == CacheItem.CacheState.PLAYING ||
                                        status == CacheItem.CacheState.STREAMING) {
                                    // A row still marked as playing or streaming is reset to
                                    // STOPPED unless it is the service's current item of this
                                    // list.
                                    if (!isMainPlaylist || !isCurrentItem) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                        changed = true;
                                    }
                                }
                            }
                            // The current item's state is rewritten from the service on every run,
                            // so this counts as a change even if the state did not differ.
                            if (isMainPlaylist && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the audio service only the disk checks run; the continue skips rows
                    // whose cached file is still present.
                    final int playlistSize = activity.playlist.size();
                    for (int i = 0; i < playlistSize && !isCancelled(); ++i) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (null != audioItem) {
                            final String uri = audioItem.uri;
                            if (activity.cacheService.hasItem(uri)) {
                                final CacheItem cacheItem =
                                        activity.cacheService.getCacheItem(uri);
                                if (cacheItem.diskCached) {
                                    if (storageReadable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.cacheService.setItemFlag(uri, false);
                                    changed = true;
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReadable && activity.isCachedFileAvailable(cacheItem.fileName)) {
                                        activity.cacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.cacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            }

            return changed;
        }

        /**
         * The adapter is redrawn only when the task was not cancelled and something changed,
         * avoiding a full rebind after each no-op run.
         */
        @Override
        protected void onPostExecute(Object param) {
            final boolean changed = (Boolean) param;
            if (!isCancelled() && changed) {
                if (null != activity.recyclerView) {
                    final RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }
    }

    /**
     * Repeat and shuffle modes are stored in this named private preferences file, so they persist
     * beyond the playlist itself.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev842139.app998839.AudioActivity", Context.MODE_PRIVATE);
    }

    /**
     * Uses the saved mode first. loadSavedRepeatMode falls back to OFF when nothing is stored, so
     * the chain below (playlist, then service, then OFF) runs only if the preferences object is
     * null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        Playlist.RepeatMode repeatMode = loadSavedRepeatMode();
        if (repeatMode == null) {
            if (null != playlist) {
                repeatMode = playlist.repeatMode;
            } else if (null != audioService) {
                repeatMode = audioService.getRepeatMode();
            } else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }

    /**
     * Same order as getRepeatMode: saved value, which defaults to SEQUENTIAL, then the playlist,
     * then the service, then SEQUENTIAL.
     */
    private Playlist.ShuffleMode getShuffleMode() {
        Playlist.ShuffleMode shuffleMode = loadSavedShuffleMode();
        if (shuffleMode == null) {
            if (null != playlist) {
                shuffleMode = playlist.shuffleMode;
            } else if (null != audioService) {
                shuffleMode = audioService.getShuffleMode();
            } else {
                shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode loadSavedRepeatMode() {
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences savedValues = getAudioPreferences();
        if (null != savedValues) {
            // Enum.valueOf throws if the stored string is not a RepeatMode name, so only values
            // written by setRepeatMode should be stored under REPEAT_MODE.
            repeatMode = Playlist.RepeatMode.valueOf(savedValues.getString(
                    "REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }

        return repeatMode;
    }

    /**
     * Applies the mode to the service and the local playlist, redraws the indicator, persists it
     * with commit so the value is written before the method returns, and shows the message when it
     * is not empty.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode,
                               String message) {
        if (null != audioService) {
            audioService.setRepeatMode(repeatMode);
        }
        if (null != playlist) {
            playlist.repeatMode = repeatMode;
        }
        updateRepeatIndicator(repeatMode);

        SharedPreferences savedValues = getAudioPreferences();
        if (null != savedValues) {
            SharedPreferences.Editor editor = savedValues.edit();
            if (null != editor) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (null != message &&
                message.length() > 0) {
            showToast(message);
        }
    }

    private Playlist.ShuffleMode loadSavedShuffleMode() {
        Playlist.ShuffleMode shuffleMode = null;
        SharedPreferences savedValues = getAudioPreferences();
        if (null != savedValues) {
            // Stored under PLAYLIST_MODE, the key setShuffleMode writes; any other string there
            // makes valueOf throw.
            shuffleMode = Playlist.ShuffleMode.valueOf(savedValues.getString(
                    "PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }

        return shuffleMode;
    }

    /**
     * Updates the local list first, shuffling it when SHUFFLE is chosen; choosing SEQUENTIAL only
     * changes the mode field and does not restore any order.
     */
    private void setShuffleMode(Playlist.ShuffleMode shuffleMode,
                               String message) {
        if (null != playlist) {
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist = null;
        if (null != audioService) {
            servicePlaylist = audioService.getPlaylist();
        }
        if (null != servicePlaylist) {
            servicePlaylist.shuffleMode = shuffleMode;
            // The service's list is shuffled only if its order differs from the local list, so a
            // list already in the new local order is not reshuffled.
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE
                    && (null == playlist || !servicePlaylist.hasSameOrder(playlist))) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(shuffleMode);

        SharedPreferences savedValues = getAudioPreferences();
        if (null != savedValues) {
            SharedPreferences.Editor editor = savedValues.edit();
            if (null != editor) {
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (null != message && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Reacts to the audio service's broadcasts, but only while the service is playing this
     * activity's list; broadcasts about any other list return at once.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingCurrentPlaylist()) {
                return;
            }

            if ("com.mivorio.dev842139.app998839.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.mivorio.dev842139.app998839.extra.STATE");
                intent.getIntExtra("com.mivorio.dev842139.app998839.extra.PLAYER_TYPE", 0);

                // Enum.valueOf throws on a null or unknown name, so STATE_CHANGED broadcasts must
                // carry the state extra.
                final AudioService.PlaybackState newState = AudioService.PlaybackState.valueOf(stateName);
                switch (newState) {
                    // While preparing, the pause button shows, the title is taken from the
                    // service, and position and time restart at zero.
                    case Preparing:
                        if (null != audioService) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (null != seekBar) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        break;
                    case Stopped:
                        // onStop clears seekBar, so it is looked up again here before being reset.
                        if (null == seekBar) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (null != seekBar) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTimeText("0:00");
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        // A stopped track clears the title unless it already shows the no_track
                        // text.
                        if (null != statusText &&
                                !statusText
                                .equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        updateSeekBarAndControls();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // A pause shows the play button and starts blinking the current time.
                    case Paused:
                        updatePlayPauseButtons(false);
                        if (null != blinkTimer) {
                            blinkTimer.start();
                        }
                        break;
                    default:
                        break;
                }
                // Every state change redraws the rows so per-row playback indicators follow the
                // new state.
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev842139.app998839.broadcast.POSITION_CHANGED".equals(action)) {
                if (null != seekBar) {
                    final int seekPosition = intent.getIntExtra(
                            "com.mivorio.dev842139.app998839.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);

                    String timeText = TimeFormat.format(seekPosition);
                    setCurrentTimeText(timeText);
                }
            } else if ("com.mivorio.dev842139.app998839.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra(
                        "com.mivorio.dev842139.app998839.extra.NOW_PLAYING_TEXT");
                // An empty text shows no_track; for a stopped service a title other than no_track
                // is cleared instead of showing the new text.
                if (null == nowPlayingText ||
                        nowPlayingText.length() == 0) {
                    nowPlayingText = getString(R.string.no_track);
                } else {
                    if (null != audioService &&
                            audioService.getPlaybackState() == AudioService.PlaybackState.Stopped) {
                        if (null != statusText &&
                                !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            } else if (!"com.mivorio.dev842139.app998839.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev842139.app998839.broadcast.ERROR".equals(action)) {
                final String error = intent.getStringExtra("com.mivorio.dev842139.app998839.extra.ERROR_MESSAGE");
                if (null != error) {
                    setTrackTitle(error);
                }
            }
        }
    }

    /**
     * statusText is updated even when the view cannot be found, so the saved state and later
     * comparisons still see the latest text.
     */
    private void setTrackTitle(String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * A color of -1 means the toolbar theme's text color is used; otherwise the given color. Play,
     * pause, previous, next, title and time views take that color, while the shuffle and repeat
     * indicators take the dimmer active color that marks them as off.
     */
    private void applyThemeColors(int toolbarBgColor) {
        if (toolbarBgColor == -1) {
            final int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            if (toolbarThemeId != 0) {
                normalIconColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbarThemeId));
            }
        } else {
            normalIconColor = toolbarBgColor;
        }
        activeIconColor = normalIconColor;
        final int toolbarThemeId = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarThemeId != 0) {
            activeIconColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, toolbarThemeId),
                    normalIconColor);
        }
        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(normalIconColor,
                    PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(normalIconColor,
                    PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(normalIconColor);
        }
        TextView currentTime = (TextView) findViewById(R.id.time_current);
        if (currentTime != null) {
            currentTime.setTextColor(normalIconColor);
        }
        final ImageView prev = (ImageView) findViewById(R.id.prev);
        if (null != prev) {
            prev.setColorFilter(normalIconColor,
                    PorterDuff.Mode.SRC_IN);
        }
        final ImageView next = (ImageView) findViewById(R.id.next);
        if (null != next) {
            next.setColorFilter(normalIconColor,
                    PorterDuff.Mode.SRC_IN);
        }
        final ImageView shuffle =
                (ImageView) findViewById(R.id.indicator_shuffle);
        if (null != shuffle) {
            shuffle.setColorFilter(activeIconColor,
                    PorterDuff.Mode.SRC_IN);
        }
        final ImageView repeat =
                (ImageView) findViewById(R.id.indicator_repeat);
        if (null != repeat) {
            repeat.setColorFilter(activeIconColor,
                    PorterDuff.Mode.SRC_IN);
        }
        final TextView totalTime =
                (TextView) findViewById(R.id.time_total);
        if (null != totalTime) {
            totalTime.setTextColor(normalIconColor);
        }
    }

    /**
     * A swatch of -1 leaves the controls' background as it is; the icon colors are reapplied in
     * both cases, and a bodyTextColor of -1 falls back to the theme.
     */
    @Override
    protected void onToolbarSwatchReady(int swatchColor, int bodyTextColor) {
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
            LinearLayout mainControls = (LinearLayout) findViewById(R.id.music_controls);
            if (null != mainControls) {
                mainControls.setBackgroundColor(toolbarColor);
            }
        }
        applyThemeColors(bodyTextColor);
    }

    /**
     * Exactly one of play and pause is visible: pause only when visible is true and the service is
     * playing this list. For example, a Playing broadcast shows pause, while the same call during
     * another list's playback shows play.
     */
    private void updatePlayPauseButtons(boolean visible) {
        final boolean showPause =
                visible && isPlayingCurrentPlaylist();
        final int visibleState = showPause ? View.GONE : View.VISIBLE;
        if (null == playButton) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (null != playButton) {
            playButton.setVisibility(visibleState);
        }
        if (null == pauseButton) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            final int visibility = !showPause ? View.GONE : View.VISIBLE;
            pauseButton.setVisibility(visibility);
        }
    }

    /**
     * SHUFFLE only changes the tint to the normal color, keeping the current drawable; SEQUENTIAL
     * and any other value reset the drawable and use the off tint.
     */
    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        final ImageButton shuffleButton = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (null != shuffleButton) {
            switch (shuffleMode) {
                case SHUFFLE:
                    shuffleButton.setColorFilter(normalIconColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case SEQUENTIAL:
                default:
                    shuffleButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleButton.setColorFilter(activeIconColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    /**
     * OFF and unknown values use the plain repeat icon with the off tint; ALL_TRACKS uses the
     * plain icon with the normal tint, and ONE_TRACK the single-track icon with the normal tint.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        final ImageView repeatButton = (ImageView) findViewById(R.id.indicator_repeat);
        if (null != repeatButton) {
            switch (repeatMode) {
                case OFF:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(activeIconColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case ALL_TRACKS:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(ThemeUtils.getAttrColor(this, R.attr.colorPrimary));
                    repeatButton.setColorFilter(normalIconColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                case ONE_TRACK:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    repeatButton.setColorFilter(normalIconColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    repeatButton.setImageDrawable(
                            getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatButton.setColorFilter(activeIconColor,
                            PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void setCurrentTimeText(String timeText) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(timeText);
        }
    }

    private void setTotalTimeText(String timeText) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(timeText);
        }
    }

    /**
     * Scrolls to the row index that saveListState stored in the activity's own preferences, or to
     * the top when none was stored.
     */
    private void restoreListScroll() {
        SharedPreferences savedValues = getPreferences(MODE_PRIVATE);
        if (null != savedValues) {
            final int listIndex = savedValues.getInt("listIndex", 0);
            if (null != layoutManager) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    /**
     * Saves the first fully visible row; NO_POSITION, as with an empty list or no fully visible
     * row, is stored as 0. The playback state and current track of the playlist are saved
     * alongside it.
     */
    private void saveListState() {
        if (null != layoutManager) {
            int firstVisible =
                    layoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == RecyclerView.NO_POSITION) {
                firstVisible = 0;
            }
            SharedPreferences savedValues = getPreferences(MODE_PRIVATE);
            if (null != savedValues) {
                SharedPreferences.Editor editor = savedValues.edit();
                if (null != editor) {
                    editor.putInt("listIndex", firstVisible);
                    if (null != playlist) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * True only when the service exists and holds the same list as this activity; most controls
     * use it to decide whether to act on the service.
     */
    private boolean isPlayingCurrentPlaylist() {
        return null != audioService && null != playlist
                && playlist.isSameList(audioService.getPlaylist());
    }

    /**
     * Sets the local current index, then looks the track up through the adapter, so the index must
     * be one the adapter knows. The play request is sent only when that item and the service both
     * exist.
     */
    private void playTrackAt(int whichTrack) {
        if (null != playlist) {
            playlist.setCurrentIndex(whichTrack);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        final AudioItem selectedItem = adapter != null ? adapter
                .getItem(whichTrack) : null;

        if (null != selectedItem &&
                null != audioService) {
            // The service receives this list before the PLAY intent so the TRACK_INDEX extra
            // refers to this list.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setContinuePlayback(false);

            Intent intent = new Intent(audioService.getPlayAction(),
                    null, Audio555898.this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev842139.app998839.extra.TRACK_INDEX", whichTrack);
            startService(intent);

            // Clearing the cached title view makes the next setTrackTitle look it up again.
            trackTitleView = null;

            // When not yet bound, the play intent is also used to bind so callbacks arrive;
            // otherwise the controls are refreshed at once.
            if (!serviceBound) {
                serviceBinding = true;
                // This will create the service if it's not already running.
                bindService(intent, playerConnection, BIND_AUTO_CREATE);
            } else {
                updateSeekBarAndControls();
            }
        }
    }

    /**
     * Empty or null messages are ignored; the single toast gets the new text and is shown again.
     */
    private void showToast(String message) {
        if (null != message &&
                message.length() > 0) {
            if (null == toast) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (null != toast) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    /**
     * Builds the options menu: share is pinned to the action bar when enabled and removed
     * otherwise, and the refresh action is kept only when needRefreshAction is set.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        if (showShareOption) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (null != shareItem) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (null != shareItem) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            // The refresh item is captured here so startProgress can swap its action view later.
            refreshMenuItem = menu.findItem(R.id.refresh);
            // Resumes a progress indicator that was requested before the menu existed
            // (startProgress leaves progressPending true in that case), or one restored from the
            // saved state.
            if (progressPending) {
                startProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    /**
     * Handles the options menu; the shuffle choices leave handled false, so the superclass still
     * sees those items.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.shuffle_mode_off:
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.share: {
                String shareText = "";
                // A prepared service gives the now-playing text and the web URI of its current
                // item; otherwise the playlist's current item is described. If both give nothing,
                // the app name is used.
                if (null != audioService && audioService.isPrepared()) {
                    String trackTitle = audioService.getNowPlayingText();
                    if (null != trackTitle && trackTitle.length() > 0 &&
                            !trackTitle.equals(getString(R.string.no_track))) {
                        shareText = getString(R.string.listening_to, trackTitle);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (null != currentItem && currentItem.hasWebUri()) {
                        if (shareText.length() > 0) {
                            shareText += " ";
                        }
                        shareText += currentItem.uri;
                    }
                } else if (null != playlist &&
                        playlist.getCurrentIndex() != -1) {
                    shareText = getListeningToText(playlist.getCurrentItem());
                }

                if (shareText.length() == 0) {
                    shareText = getString(R.string.listening_to,
                            DeviceAdConfig.getAppName(this, accentColor));
                }
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_TEXT, shareText);
                startActivity(sendIntent);
                handled = true;
            }
            break;
            case R.id.goto_current_track:
                Toast.makeText(Audio555898.this, R.string.no_current_track,
                        Toast.LENGTH_LONG).show();
                handled = true;
                break;
            // The scroll position is saved before the list is expanded again, so refreshAdapter
            // can restore it afterwards.
            case R.id.refresh: {
                saveListState();
                expandPlaylist();
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                handled = true;
            }
            break;
            // Repeat choices take effect only with a playlist loaded; otherwise they fall through
            // to the superclass.
            case R.id.repeat_mode_off:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (null != playlist) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            // Stop is reported as handled even when no service is bound.
            case R.id.stop: {
                if (null != audioService) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, Audio555898.this,
                            audioService.getClass());
                    startService(intent);
                }
                handled = true;
            }
            break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    /**
     * Shows the spinner in the refresh item if it exists; if not, progressPending stays true so
     * onCreateOptionsMenu starts it once the item is created.
     */
    private void startProgress() {
        boolean pending = true;
        if (null != refreshMenuItem) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            pending = false;
        }

        progressPending = pending;
    }

    /**
     * Removes the spinner and clears the pending flag, so a menu built later will not start it
     * again.
     */
    private void stopProgress() {
        if (null != refreshMenuItem) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        progressPending = false;
    }

    @Override
    protected boolean isParentReachable() {
        return parentChecker.isReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    /**
     * Dispatches the control buttons; a null view is ignored.
     */
    @Override
    public void onClick(View view) {
        if (null == view) {
            return;
        }
        switch (view.getId()) {
            // Play hands the service this list and asks it to play the list's current index, or 0
            // when there is no list.
            case R.id.play: {
                if (null != audioService) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent intent = new Intent(audioService.getPlayAction(),
                            null, Audio555898.this,
                            audioService.getClass());
                    intent.putExtra("com.mivorio.dev842139.app998839.extra.TRACK_INDEX",
                            playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev842139.app998839.extra.PLAYER_TYPE", 0);
                    startService(intent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                }
            }
            break;
            case R.id.pause: {
                if (null != audioService) {
                    Intent intent = new Intent(audioService.getPauseAction(),
                            null, Audio555898.this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            break;
            case R.id.stop: {
                if (null != audioService) {
                    Intent intent = new Intent(audioService.getStopAction(),
                            null, Audio555898.this,
                            audioService.getClass());
                    startService(intent);
                }
            }
            break;
            // Previous and next go to the service when it plays this list; otherwise only the
            // local index moves and the rows are redrawn, with a toast when there is no list.
            case R.id.prev: {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getPreviousAction(),
                            null, Audio555898.this,
                            audioService.getClass());
                    startService(intent);
                } else if (null != playlist) {
                    playlist.previous();

                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio555898.this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            break;
            case R.id.next: {
                if (isPlayingCurrentPlaylist()) {
                    Intent intent = new Intent(audioService.getNextAction(),
                            null, Audio555898.this,
                            audioService.getClass());
                    startService(intent);
                } else if (null != playlist) {
                    playlist.next(Playlist.AdvanceReason.MANUAL);

                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (null != adapter) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(Audio555898.this, R.string.error_no_playlist,
                            Toast.LENGTH_LONG).show();
                }
            }
            break;
            // Toggles between SEQUENTIAL and SHUFFLE and toasts the resulting state.
            case R.id.indicator_shuffle: {
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                setShuffleMode(shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                                Playlist.ShuffleMode.SHUFFLE : Playlist.ShuffleMode.SEQUENTIAL,
                        shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                                getString(R.string.audio_shuffle_is_on) :
                                getString(R.string.audio_shuffle_is_off));
            }
            break;
            // Cycles OFF, then ONE_TRACK, then ALL_TRACKS, then back to OFF, with a toast for each
            // new mode.
            case R.id.indicator_repeat: {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                                getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                                getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                                getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
            break;
            default:
                break;
        }
    }

    /**
     * Legacy managed dialog ids: 2 shows collected track info, 3 is the progress dialog during a
     * lookup.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int DIALOG_GET_TRACK_INFO = 3;
    /**
     * Inflated once by onCreateDialog; onPrepareDialog fills it and onSaveInstanceState reads its
     * scroll offset.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog, saved across recreation and reapplied after the dialog's
     * layout.
     */
    int trackInfoScrollY;
    /**
     * Text for each info section; an empty or null value hides that section's heading, line and
     * text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Item whose info is being fetched; it is saved as a parcelable so a recreated activity can
     * resume the lookup.
     */
    AudioItem pendingItem;
    /**
     * Running lookup task, cancelled when the progress dialog is cancelled or the activity is
     * destroyed.
     */
    TrackInfoTask pendingTask;
    /**
     * True while the info dialog is up; only then does onPrepareDialog fill it and
     * onSaveInstanceState save its scroll.
     */
    boolean showingTrackInfo;
    /**
     * Volatile, so a write on another thread is visible to isNewUri on the UI thread.
     */
    volatile String lastBadUri;

    /**
     * The list is set as the manager's current playlist before the SAVE command, since the manager
     * saves that list.
     */
    private void savePlaylist() {
        Intent saveIntent = new Intent(
                "com.mivorio.dev842139.app998839.Audio555898.PlaylistManager.action.SAVE", null,
                this, Audio555898_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev842139.app998839.PlaylistManager.extra.FILENAME",
                "Audio555898_playlist.json");

        Audio555898_PlaylistManager.setCurrentPlaylist(playlist);

        startService(saveIntent);
    }

    /**
     * Before API 23 there is no runtime write-settings check, so it is treated as granted.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ?
                Settings.System.canWrite(this) : true;
    }

    /**
     * Asks the user to open the system screen that grants write-settings access to this package;
     * onActivityResult with ACTION_MANAGE_WRITE_SETTINGS_REQUEST rechecks and continues with the
     * saved pending values.
     */
    private void requestWriteSettingsPermission(final int pendingType, int pendingTrack) {
        pendingPermissionType = pendingType;
        pendingPermissionTrack = pendingTrack;
        String message = getString(R.string.write_settings_permission_request);
        showConfirmDialog(message, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        intent.setData(Uri.parse("package:com.mivorio.dev842139.app998839"));
                        startActivityForResult(intent, ACTION_MANAGE_WRITE_SETTINGS_REQUEST);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingPermissionType = -1;
                        pendingPermissionTrack = -1;
                        break;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialogInterface) {
                pendingPermissionType = -1;
                pendingPermissionTrack = -1;
            }
        });
    }

    /**
     * Ringtone setting requires mounted external storage; other states such as read-only or
     * removed count as unavailable.
     */
    private static boolean isExternalStorageMounted() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    /**
     * Checks storage, playlist, index and item, refuses live streams and phone ringtones on
     * devices without a phone, and otherwise starts SetRingtoneService with the item, the playlist
     * folder and the ringtone type. Each failed check shows its own toast.
     */
    private void setAsRingtoneType(int whichTrack, int whichRingtone) {
        if (isExternalStorageMounted()) {
            if (null != playlist) {
                AudioItem item = null;
                if (playlist.isValidIndex(whichTrack)) {
                    item = playlist.getItem(whichTrack);
                }
                if (null != item) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(R.string.unable_to_set_live_stream,
                                        getRingtoneTypeName(whichRingtone)),
                                Toast.LENGTH_LONG).show();
                    } else if (!isPhoneAvailable() && whichRingtone == RingtoneManager.TYPE_RINGTONE) {
                        //  If there is no phone, we can't actually set it as a ringtone, only
                        //  a notification and/or alarm sound.
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(this, SetRingtoneService.class);
                        intent.putExtra("com.mivorio.dev842139.app998839.SetRingtoneService.AUDIO_ITEM", item);
                        intent.putExtra("com.mivorio.dev842139.app998839.SetRingtoneService.AUDIO_FOLDER",
                                playlist.folder);
                        intent.putExtra("com.mivorio.dev842139.app998839.SetRingtoneService.RINGTONE_TYPE",
                                whichRingtone);

                        startService(intent);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item,
                            Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist,
                        Toast.LENGTH_LONG).show();
            }
        } else {
            //  Unable to set the current track as the user's default ringtone because the
            //  external storage is not mounted.
            String message = getString(R.string.unable_to_set_no_external_storage,
                    getRingtoneTypeName(whichRingtone));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Both buttons share the click listener, which tells them apart by the which argument;
     * dismissing by back or outside touch goes to the cancel listener.
     */
    private void showConfirmDialog(String message, DialogInterface.OnClickListener onOkClickListener,
                                   DialogInterface.OnCancelListener onCancelListener) {
        new android.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onOkClickListener)
                .setNegativeButton(android.R.string.cancel, onOkClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    /**
     * Builds dialogs on first use: the info dialog keeps its view in trackInfoView, and the
     * progress dialog cancels the running lookup when dismissed.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case DIALOG_TRACK_INFO: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);

                dialog = new android.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialogInterface, int which) {
                                // Closing the info dialog clears showingTrackInfo, so it is not
                                // shown or filled again on recreation.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            }
            break;
            case DIALOG_GET_TRACK_INFO: {
                dialog = new ProgressDialog(this);
                ProgressDialog d = (ProgressDialog) dialog;
                d.setMessage(getString(R.string.getting_track_info));
                d.setIndeterminate(true);
                d.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface d) {
                        // The dialog is removed rather than dismissed so it is built fresh with a
                        // new cancel listener next time.
                        if (null != pendingTask) {
                            pendingTask.cancel(true);
                            pendingTask = null;
                            pendingItem = null;
                            removeDialog(Audio555898.DIALOG_GET_TRACK_INFO);
                        }
                    }
                });
            }
            break;
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    /**
     * Runs before each show of a managed dialog, including after recreation: dialog 2 is filled
     * from the track info fields, and dialog 3 starts the lookup for pendingItem.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        switch (id) {
            case DIALOG_TRACK_INFO: {
                // The fields are applied only while showingTrackInfo is set and the view exists.
                if (showingTrackInfo && null != trackInfoView) {
                    TextView textView = (TextView) trackInfoView.findViewById(R.id.title_text);
                    if (null != textView) {
                        if (null != trackInfoTitle && trackInfoTitle.length() > 0) {
                            textView.setText(trackInfoTitle);
                        } else {
                            textView.setText(getString(R.string.track_has_no_title));
                        }
                    }

                    View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                    View artistLine = trackInfoView.findViewById(R.id.artist_line);
                    TextView artistText = (TextView) trackInfoView.findViewById(R.id.artist_text);
                    if (null != trackInfoArtist && trackInfoArtist.length() > 0) {
                        if (null != artistHeading) {
                            artistHeading.setVisibility(View.VISIBLE);
                        }
                        if (null != artistLine) {
                            artistLine.setVisibility(View.VISIBLE);
                        }
                        if (null != artistText) {
                            artistText.setText(trackInfoArtist);
                            artistText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != artistHeading) {
                            artistHeading.setVisibility(View.GONE);
                        }
                        if (null != artistLine) {
                            artistLine.setVisibility(View.GONE);
                        }
                        if (null != artistText) {
                            artistText.setVisibility(View.GONE);
                        }
                    }

                    final View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                    final View albumLine = trackInfoView.findViewById(R.id.album_line);
                    final TextView albumText = (TextView) trackInfoView.findViewById(R.id.album_text);
                    if (null != trackInfoAlbum && trackInfoAlbum.length() > 0) {
                        if (null != albumHeading) {
                            albumHeading.setVisibility(View.VISIBLE);
                        }
                        if (null != albumLine) {
                            albumLine.setVisibility(View.VISIBLE);
                        }
                        if (null != albumText) {
                            albumText.setText(trackInfoAlbum);
                            albumText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != albumHeading) {
                            albumHeading.setVisibility(View.GONE);
                        }
                        if (null != albumLine) {
                            albumLine.setVisibility(View.GONE);
                        }
                        if (null != albumText) {
                            albumText.setVisibility(View.GONE);
                        }
                    }

                    final View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                    final View yearLine = trackInfoView.findViewById(R.id.year_line);
                    final TextView yearText = (TextView) trackInfoView.findViewById(R.id.year_text);
                    if (null != trackInfoYear && trackInfoYear.length() > 0) {
                        if (null != yearHeading) {
                            yearHeading.setVisibility(View.VISIBLE);
                        }
                        if (null != yearLine) {
                            yearLine.setVisibility(View.VISIBLE);
                        }
                        if (null != yearText) {
                            yearText.setText(trackInfoYear);
                            yearText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != yearHeading) {
                            yearHeading.setVisibility(View.GONE);
                        }
                        if (null != yearLine) {
                            yearLine.setVisibility(View.GONE);
                        }
                        if (null != yearText) {
                            yearText.setVisibility(View.GONE);
                        }
                    }

                    final View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                    final View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                    final TextView shoutcastText = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                    if (null != trackInfoShoutcast && trackInfoShoutcast.length() > 0) {
                        if (null != shoutcastHeading) {
                            shoutcastHeading.setVisibility(View.VISIBLE);
                        }
                        if (null != shoutcastLine) {
                            shoutcastLine.setVisibility(View.VISIBLE);
                        }
                        if (null != shoutcastText) {
                            shoutcastText.setText(trackInfoShoutcast);
                            shoutcastText.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (null != shoutcastHeading) {
                            shoutcastHeading.setVisibility(View.GONE);
                        }
                        if (null != shoutcastLine) {
                            shoutcastLine.setVisibility(View.GONE);
                        }
                        if (null != shoutcastText) {
                            shoutcastText.setVisibility(View.GONE);
                        }
                    }

                    final View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                    final View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                    final TextView descriptionText = (TextView) trackInfoView.findViewById(R.id.description_text);
                    if (null != trackInfoDescription && trackInfoDescription.length() > 0) {
                        if (null != descriptionHeading) {
                            descriptionHeading.setVisibility(View.VISIBLE);
                        }
                        if (null != descriptionLine) {
                            descriptionLine.setVisibility(View.VISIBLE);
                        }
                        if (null != descriptionText) {
                            descriptionText.setText(trackInfoDescription);
                            descriptionText.setVisibility(View.VISIBLE);
                            // The scroll is posted so it runs after the description text is laid
                            // out; scrolling before layout would have no content height to reach.
                            final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                            if (null != scrollView) {
                                scrollView.post(new Runnable() {
                                    @Override
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (null != descriptionHeading) {
                            descriptionHeading.setVisibility(View.GONE);
                        }
                        if (null != descriptionLine) {
                            descriptionLine.setVisibility(View.GONE);
                        }
                        if (null != descriptionText) {
                            descriptionText.setVisibility(View.GONE);
                        }
                    }
                }
            }
            break;
            case DIALOG_GET_TRACK_INFO: {
                // Non-stream items get an asset or remote metadata task; a live stream is looked
                // up only when its URI differs from lastBadUri, otherwise its info shows with
                // empty stream data. A null pendingItem posts the error runnable.
                final AudioItem requestedItem = pendingItem;
                if (null != requestedItem) {
                    if (!requestedItem.type.isLiveStream()) {
                        pendingItem = requestedItem;
                        final PlaylistDialogListener listener = new Audio555898_TrackInfoDialogListener(this, requestedItem);
                        if (requestedItem.isAsset()) {
                            AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                            pendingTask = task;
                            try {
                                String filename = requestedItem.uri;
                                String folder = playlist != null ? playlist.folder : null;
                                // Asset tracks live under the playlist's audio folder when one is
                                // set; a restored dialog may be prepared before the playlist is
                                // back.
                                if (folder != null && !"".equals(folder)) {
                                    // For example, folder F and file a.mp3 give the asset path
                                    // F/a.mp3.
                                    filename = folder + "/" + filename;
                                }
                                // AssetManager.openFd throws an IOException when the asset is
                                // missing or stored compressed; the catch then clears the lookup
                                // state and posts the fallback runnable for the item.
                                task.execute(new AssetFileDescriptor[]{getAssets().openFd(filename)});
                            } catch (IOException e) {
                                e.printStackTrace();
                                this.pendingTask = null;
                                this.pendingItem = null;
                                if (this.handler != null) {
                                    this.handler.post(new Audio555898_TrackInfoRunnable(this, requestedItem));
                                }
                            }
                        } else {
                            RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                            pendingTask = task;
                            task.execute(new String[]{requestedItem.uri});
                        }
                    } else if (this.isNewUri(requestedItem.uri)) {
                        pendingItem = requestedItem;
                        LiveStreamInfoTask task = new LiveStreamInfoTask(new Audio555898_TrackInfoItemCallback(this, requestedItem));
                        pendingTask = task;
                        task.execute(new String[]{requestedItem.uri});
                    } else {
                        this.showTrackInfo(requestedItem, PlaylistItem.empty());
                    }
                } else if (this.handler != null) {
                    this.handler.post(new Audio555898_TrackInfoErrorRunnable(this));
                }
            }
            break;
            default:
                break;
        }

    }

    /**
     * True for a non-null URI different from the one recorded in lastBadUri.
     */
    private boolean isNewUri(String uri) {
        return uri != null && !uri.equals(this.lastBadUri);
    }

    /**
     * Clears the lookup state and posts to the main thread, where the progress dialog is removed,
     * the fields are filled and dialog 2 is shown. Callers may run on any thread, since only the
     * posted runnable touches the dialogs.
     */
    void showTrackInfo(final AudioItem item, final PlaylistItem info) {
        this.pendingTask = null;
        this.pendingItem = null;
        if (this.handler != null) {
            this.handler.post(new Runnable() {
                @Override
                public void run() {
                    Audio555898.this.removeDialog(DIALOG_GET_TRACK_INFO);
                    String infoText;
                    // Info compared by reference with PlaylistItem.empty() counts as absent. A
                    // stream title is added under the item title after a blank line, so a station
                    // S playing song N gives S, two line breaks, then N.
                    if (info != null && info != PlaylistItem.empty()) {
                        String lineEnd = System.getProperty("line.separator");
                        String titleText;
                        if (info.getSongTitle().length() > 0) {
                            titleText = item.title + lineEnd + lineEnd + info.getSongTitle();
                        } else {
                            titleText = item.title;
                        }

                        Audio555898.this.trackInfoTitle = titleText;
                        // A non-zero streamStatus selects the online text; listener counts and
                        // bitrate follow, one per line.
                        infoText = Audio555898.this.getString(info.streamStatus != 0
                                ? R.string.metadata_status_online : R.string.metadata_status_offline)
                                + lineEnd
                                + Audio555898.this.getString(R.string.metadata_current_listeners,
                                Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))
                                + lineEnd
                                + Audio555898.this.getString(R.string.metadata_peak_listeners,
                                Integer.valueOf(info.peakListeners))
                                + lineEnd
                                + Audio555898.this.getString(R.string.metadata_max_listeners,
                                Integer.valueOf(info.maxListeners))
                                + lineEnd
                                + Audio555898.this.getString(R.string.metadata_bitrate,
                                Integer.valueOf(info.bitrate));
                    } else {
                        Audio555898.this.trackInfoTitle = item.title;
                        infoText = "";
                    }

                    // Artist, album and year are blanked so values from an earlier lookup do not
                    // show, and the scroll starts at the top.
                    Audio555898.this.trackInfoShoutcast = infoText;
                    Audio555898.this.trackInfoArtist = "";
                    Audio555898.this.trackInfoAlbum = "";
                    Audio555898.this.trackInfoYear = "";
                    Audio555898.this.trackInfoDescription = item.description;
                    Audio555898.this.trackInfoScrollY = 0;
                    Audio555898.this.showingTrackInfo = true;
                    Audio555898.this.showDialog(DIALOG_TRACK_INFO);
                    Audio555898.this.isNewUri(item.uri);
                }
            });
        }

    }

    /**
     * Ends the lookup and clears the track info fields before a helper fills them.
     */
    void resetTrackInfo() {
        pendingTask = null;
        pendingItem = null;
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
        removeDialog(DIALOG_TRACK_INFO);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio555898_activity_title);
    }

    /**
     * Lowercases the literal and appends "_event", giving "audio_event".
     */
    private static String getAnalyticsEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Reloads the seek bar and sets the controls to one of two modes: idle when the service is
     * absent or plays another list, or active, where max, position, times and title come from the
     * service and the poller starts if it is playing.
     */
    private void updateSeekBarAndControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            // In idle mode the bar is disabled, times show 0:00, the title shows no_track,
            // blinking stops and the rows are redrawn.
            if (null == audioService || !isPlayingCurrentPlaylist()) {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayPauseButtons(false);
                setCurrentTimeText("0:00");
                setTotalTimeText("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();

                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (null != adapter) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                seekBar.setEnabled(true);
                // Duration and position are read only once the service is prepared; before that
                // the progress is 0 and the max is left as it was.
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());

                    // The title is replaced only when nothing meaningful is shown, so an error or
                    // status text already displayed is kept.
                    if (trackTitleView == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        String nowPlaying = audioService.getNowPlayingText();
                        setTrackTitle(nowPlaying);
                    }

                    int curPosition = audioService.getCurrentPosition();
                    String currentTimeLabel;
                    if (curPosition != -1) {
                        seekBar.setProgress(curPosition);

                        currentTimeLabel = TimeFormat.format(curPosition);
                    } else {
                        seekBar.setProgress(0);
                        currentTimeLabel = "0:00";
                    }
                    setCurrentTimeText(currentTimeLabel);

                    int duration = audioService.getDuration();
                    currentTimeLabel = duration != -1 ?
                            TimeFormat.format(duration) : "0:00";
                    setTotalTimeText(currentTimeLabel);

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek, so the setProgress calls from progressUpdater and
                        // the broadcasts do not loop back into the service; drags while another
                        // list plays only move the label.
                        if (fromUser) {
                            if (null != audioService) {
                                if (isPlayingCurrentPlaylist()) {
                                    audioService.seekTo(progress);
                                }

                                String timeText = TimeFormat.format(progress);
                                setCurrentTimeText(timeText);
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                updatePlayPauseButtons(audioService.isPlaying());
            }
        }
    }

    /**
     * A missing TelephonyManager counts as a phone being present; only PHONE_TYPE_NONE means no
     * phone.
     */
    private boolean isPhoneAvailable() {
        TelephonyManager phoneMgr = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        boolean phoneAvailable =
            phoneMgr == null || phoneMgr.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;

        return phoneAvailable;
    }

    /**
     * Request code for the write-settings screen, matched in onActivityResult.
     */
    static final int ACTION_MANAGE_WRITE_SETTINGS_REQUEST = 50;

    /**
     * The result code is not used; access is rechecked with canWriteSettings. With access and a
     * complete pending request the storage permission step runs next, otherwise the pending values
     * are cleared.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        switch (requestCode) {
            case ACTION_MANAGE_WRITE_SETTINGS_REQUEST:
                boolean haveAccess = canWriteSettings();
                if (haveAccess) {
                    if (pendingPermissionType != -1 &&
                            pendingPermissionTrack != -1) {
                        requestRingtonePermission(pendingPermissionType, pendingPermissionTrack);
                    }
                } else {
                    pendingPermissionType = -1;
                    pendingPermissionTrack = -1;
                }
                break;
            default:
                break;
        }

        super.onActivityResult(requestCode, resultCode, data);
    }

    private int displayRotation = -1;

    /**
     * Inflates the controls, wires the buttons, sets up the list, restores saved state, then
     * obtains the playlist either by asking the manager or by building it from the arrays.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio555898_activity_title);

        // View.NO_ID lets the inflated controls keep the id from their own layout instead of
        // taking one from the stub.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (null != stub) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            View inflated = stub.inflate();
            if (null == inflated) {
                stub.setVisibility(View.GONE);
            }
        }

        if (null == playButton) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (null != playButton) {
            playButton.setOnClickListener(this);
        }
        if (null == pauseButton) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (null != pauseButton) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (null != prevButton) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (null != nextButton) {
            nextButton.setOnClickListener(this);
        }
        ImageButton shuffleIndicator =
                (ImageButton) findViewById(R.id.indicator_shuffle);
        if (null != shuffleIndicator) {
            shuffleIndicator.setOnClickListener(this);
        }
        ImageButton repeatIndicator =
                (ImageButton) findViewById(R.id.indicator_repeat);
        if (null != repeatIndicator) {
            repeatIndicator.setOnClickListener(this);
        }

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // Fixed size lets RecyclerView skip a relayout of itself when only row contents change.
        recyclerView.setHasFixedSize(true);

        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (accentColor == -1) {
            accentColor = DeviceAdConfig.getAccentColor(Audio555898.this);
        }
        boolean startProgressWhenActionReady = false;
        // Restores the info dialog state, the title text and the menu flags saved in
        // onSaveInstanceState.
        if (null != savedInstanceState) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUri = savedInstanceState.getString("LastBad7Html");
            pendingItem =
                    (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (null != pendingItem) {
                // A lookup in progress when the activity was destroyed forces a fresh playlist
                // load below.
                startProgressWhenActionReady = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (null != statusText) {
                setTrackTitle(statusText);
            }

            progressPending = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        final Intent startingIntent = getIntent();
        if (null != startingIntent) {
            // The track to play once the playlist and service are ready, or -1.
            autoPlayTrack = startingIntent.getIntExtra("AutoPlayTrack", -1);
            startingIntent.getBooleanExtra("fromNotification", false);
        }
        autoPlayPending = false;

        // If the manager is already expanding, a second request is not sent; only the spinner is
        // shown, and the EXPANDED broadcast delivers the list.
        boolean isExpanding = Audio555898_PlaylistManager.isExpanding(this);
        if (!isExpanding) {
            // Expandable lists go through the manager; any other list is built from the resource
            // arrays here and shown at once.
            playlistExpandable = Playlist.isExpandable(Audio555898.this,
                    R.array.Audio555898_track_types,
                    R.array.Audio555898_track_files);

            if (playlistExpandable) {
                needRefreshAction = true;
                // A max age of 0 forces a fresh load when a track-info dialog is being shown or
                // restored. Otherwise a saved playlist up to one day old is accepted.
                final long maxAge = (showingTrackInfo || startProgressWhenActionReady) ? 0 : DateUtils.DAY_IN_MILLIS;
                // The result arrives through PlaylistManagerReceiver once onStart has registered
                // it.
                schedulePlaylistLoad(maxAge);
            } else {
                Playlist.PlaylistExpander playlistExpander = new Playlist.PlaylistExpander(Audio555898.this);
                playlistExpander.path = "Audio555898/playlist_2";
                playlistExpander = playlistExpander.addTracks(Audio555898.this,
                        R.array.Audio555898_track_files,
                        R.array.Audio555898_track_titles,
                        R.array.Audio555898_track_descriptions,
                        R.array.Audio555898_track_types);
                playlistExpander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                playlistExpander.shuffleMode = getShuffleMode();
                playlistExpander.repeatMode = getRepeatMode();
                playlistExpander.ownerClassName = Audio555898.this.getClass().getName();
                playlist = playlistExpander.build();

                refreshAdapter();
            }
        } else {
            // On a fresh start these flags are computed; after recreation the restored values are
            // kept.
            if (null == savedInstanceState) {
                playlistExpandable = Playlist.isExpandable(Audio555898.this,
                        R.array.Audio555898_track_types,
                        R.array.Audio555898_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Audio555898_PlaylistManager.isExpanding(Audio555898.this)) {
                startProgress();
            }
        }

        // Volume keys on this screen adjust the music stream rather than the ringer.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        LinearLayout contentAd = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(Audio555898.this, contentAd);

        // The rotation at creation is recorded in displayRotation.
        WindowManager windowManager = (WindowManager)
                getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();
        if (null != display) {
            displayRotation = display.getRotation();
        }

        // -1 selects the toolbar theme's text color until a swatch arrives in
        // onToolbarSwatchReady.
        applyThemeColors(-1);
    }

    /**
     * The request code is the menu group from requestRingtonePermission; a grant sets the matching
     * sound for the pending track, and the pending values are cleared whatever the outcome.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(pendingPermissionTrack, RingtoneManager.TYPE_RINGTONE);
                }
            } break;
            case 2: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(pendingPermissionTrack, RingtoneManager.TYPE_NOTIFICATION);
                }
            } break;
            case 3: {
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setAsRingtoneType(pendingPermissionTrack, RingtoneManager.TYPE_ALARM);
                }
            } break;
            default: {
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            break;
        }

        pendingPermissionType = -1;
        pendingPermissionTrack = -1;
    }

    /**
     * Checks the submenu entries that match the current shuffle and repeat modes each time the
     * menu opens.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenu = menu.findItem(R.id.shuffle_mode);
        if (null != shuffleMenu) {
            SubMenu shuffleSub = shuffleMenu.getSubMenu();
            if (null != shuffleSub) {
                final Playlist.ShuffleMode shuffleMode = getShuffleMode();
                final int shuffleItem = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ?
                        R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem selectedShuffle = shuffleSub.findItem(shuffleItem);
                if (null != selectedShuffle) {
                    selectedShuffle.setChecked(true);
                }
            }
        }
        MenuItem repeatMenu = menu.findItem(R.id.repeat_mode);
        if (null != repeatMenu) {
            SubMenu repeatSub = repeatMenu.getSubMenu();
            if (null != repeatSub) {
                final Playlist.RepeatMode repeatMode = getRepeatMode();
                int repeatResId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        repeatResId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        repeatResId = R.id.repeat_mode_all;
                        break;
                    case OFF:
                    default:
                        break;
                }
                MenuItem selectedRepeat = repeatSub.findItem(repeatResId);
                if (null != selectedRepeat) {
                    selectedRepeat.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Returning to an expandable list refreshes the ad and reloads the list: an EXPANDED status
     * expands again, and a SAVED status reloads the saved file.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio555898_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // Reloads from the saved file, accepting a copy up to one day old.
                schedulePlaylistLoad(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    /**
     * Binds to the audio service unless bound or binding, registers each receiver once, then
     * refreshes the controls; onStop undoes each of these.
     */
    @Override
    public void onStart() {
        super.onStart();

        playerType = PodcastPreferences.getPlayerType(this);

        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;

            // Bind to the audio service using an explicit class name.
            Intent serviceIntent = new Intent("com.mivorio.dev842139.app998839.audio.action.START",
                    null, Audio555898.this, AudioService.class);
            // Player type 0 is sent with the START action used for the bind.
            serviceIntent.putExtra("com.mivorio.dev842139.app998839.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, BIND_AUTO_CREATE);
        }

        // The null check keeps each receiver from being registered twice; onStop sets them back to
        // null after unregistering.
        if (null == audioServiceReceiver) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev842139.app998839.broadcast.STATE_CHANGED");
            intentFilter.addAction("com.mivorio.dev842139.app998839.broadcast.NOW_PLAYING_TEXT_CHANGED");
            intentFilter.addAction("com.mivorio.dev842139.app998839.broadcast.POSITION_CHANGED");
            intentFilter.addAction("com.mivorio.dev842139.app998839.broadcast.TRACK_CHANGED");
            intentFilter.addAction("com.mivorio.dev842139.app998839.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (null != audioServiceReceiver) {
                broadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
            }
        }

        if (null == ringtoneReceiver) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev842139.app998839.SetRingtoneService.RINGTONE_SET");
            intentFilter.addAction("com.mivorio.dev842139.app998839.SetRingtoneService.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (null != ringtoneReceiver) {
                broadcastManager.registerReceiver(ringtoneReceiver, intentFilter);
            }
        }

        if (null == playlistReceiver) {
            IntentFilter intentFilter = new IntentFilter(
                    "com.mivorio.dev842139.app998839.Audio555898.PlaylistManager.broadcast.PLAYLIST_LOADED");
            intentFilter.addAction("com.mivorio.dev842139.app998839.Audio555898.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            intentFilter.addAction("com.mivorio.dev842139.app998839.Audio555898.PlaylistManager.broadcast.PLAYLIST_SAVED");
            intentFilter.addAction("com.mivorio.dev842139.app998839.Audio555898.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            intentFilter.addAction("com.mivorio.dev842139.app998839.Audio555898.PlaylistManager.broadcast.ERROR");
            intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistReceiver = new PlaylistManagerReceiver();
            if (null != playlistReceiver) {
                broadcastManager.registerReceiver(playlistReceiver, intentFilter);
            }
        }

        updateSeekBarAndControls();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        activityPaused = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Saves the pending lookup item, the info dialog fields and scroll, the spinner and refresh
     * flags, and the title text, all read back by onCreate.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (null != pendingItem) {
            outState.putParcelable("GettingTrackInfo", pendingItem);
        }

        outState.putString("LastBad7Html", lastBadUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // The scroll is taken from the live dialog only when it is showing; otherwise no value is
        // saved and onCreate uses 0.
        if (showingTrackInfo && null != trackInfoView) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (null != scrollView) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }

        }

        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        // Saved under the key that onCreate reads back into progressPending.
        outState.putBoolean("StartProgressWhenActionReady", progressPending);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Saving here lets restoreListScroll return to the same row after the list is rebuilt.
        saveListState();

        activityPaused = false;
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        LinearLayout contentAd = (LinearLayout) findViewById(R.id.contentAdLayout);
        AdLoader.loadAd(Audio555898.this, contentAd);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Saves an expandable list unless the manager is busy, cancels the cache task, unbinds from
     * the service and unregisters the receivers.
     */
    @Override
    public void onStop() {
        super.onStop();

        if (playlistExpandable) {
            if (!Audio555898_PlaylistManager.isSavingOrExpanding(this)) {
                savePlaylist();
            }
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // A bind still in progress is also undone, since bindService already registered the
        // connection.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (null != audioServiceReceiver) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (null != ringtoneReceiver) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (null != playlistReceiver) {
            broadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        // The pause blink stops with the screen; onServiceConnected starts it again.
        stopBlinking();
        // These views are looked up again after a restart, as the layout may differ.
        trackTitleView = null;
        seekBar = null;
        stopProgress();
    }

    /**
     * The lookup is cancelled and the service reference dropped before the superclass tears the
     * activity down.
     */
    @Override
    public void onDestroy() {
        if (null != pendingTask) {
            pendingTask.cancel(true);
            pendingTask = null;
        }
        pendingItem = null;
        audioService = null;

        super.onDestroy();
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }
}
