/*
 * Runs the audio playlist screen: a RecyclerView of tracks with play, pause, previous, next,
 * shuffle, repeat and a seek bar that drive a bound AudioService through start-service intents and
 * follow it through local broadcasts. The list is either built straight from resource arrays or
 * comes from Audio555922_PlaylistManager, which loads, expands and saves it as a JSON file and
 * answers with broadcasts; once a list is in hand it is shared with the service so both see one
 * current index. onStart binds the service and registers three receivers, and onStop saves the
 * list, unbinds and unregisters them, so broadcast-driven updates arrive only between those two
 * calls. Row context menus open a track-info dialog filled by background lookups, share a track,
 * manage cached downloads and set a track as ringtone, notification or alarm sound after the
 * write-settings and storage-permission steps, which carry the request across screens in
 * pendingRequestCode and pendingItemIndex.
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
 * refreshList hands this activity to PlaylistAdapter three times, as context and as the item-click
 * and context-menu listener, so row taps arrive in onItemClick and row menus are built in
 * onCreateItemContextMenu.
 */
public class Audio555922 extends MivorioActivity
        implements View.OnClickListener,
        PlaylistAdapter.ItemClickListener,
        PlaylistAdapter.ContextMenuListener {
    private static boolean hideStripe = true;
    /**
     * Static, so every instance of this screen and every recreation after rotation share one
     * helper; its only use here is isParentReachable.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    // Controls
    private ImageButton playButton;
    /**
     * playButton and pauseButton share one slot: updatePlayButtons shows one and hides the other,
     * pause while this screen's list is playing in the service and play otherwise. Both are looked
     * up lazily, so a null here only means not yet found.
     */
    private ImageButton pauseButton;
    /**
     * Set to null in onStop and looked up again by updateControls; progressUpdater and the
     * POSITION_CHANGED handler check it for null, so they stop touching the bar once the screen is
     * stopped.
     */
    private SeekBar seekBar;
    /**
     * Filled lazily by setCurrentTime; it is also the view the blinker hides and shows while
     * paused, and stopBlinking does nothing until it has been found.
     */
    private TextView currentTimeText;
    private TextView totalTimeText;
    /**
     * Cleared in onStop and in playTrack. A null value both makes setTrackTitle look the view up
     * again and tells updateControls to take the title from the service's now-playing text.
     */
    private TextView trackTitleText;

    /**
     * -1 means not yet read; onCreate fills it from DeviceAdConfig, and the share handlers pass it
     * to DeviceAdConfig.getAppName when they fall back to naming the app.
     */
    int accentColor = -1;

    // Audio service data
    private AudioService audioService;
    /**
     * Bound with BIND_AUTO_CREATE in onStart and, when still unbound, in playTrack. The platform
     * delivers these callbacks on the main thread, the same thread that reads every field they
     * write.
     */
    private ServiceConnection serviceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is cast to ServiceBinder and the service is read out of its
            // serviceReference; the steps below still test audioService for null before using it.
            audioService = (AudioService) ((ServiceBinder) service).serviceReference.get();
            // serviceBinding is left as it is; onStop unbinds when either flag is set and then
            // clears both, so a connection that arrived and one still pending are released the
            // same way.
            serviceBound = true;
            // Runs before the list is shared below, so isCurrentlyPlaying at this point still
            // compares the service's list with the screen's own instance.
            updateControls();

            // If audio service is paused, start current time text blinking
            if (audioService != null && isCurrentlyPlaying()
                    && audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                // Paused on this screen's list: the current time text starts blinking, matching
                // what the Paused state broadcast does in AudioServiceReceiver.
                if (blinker != null) {
                    blinker.start();
                }
            }

            // Runs only once both a local playlist and a bound service exist. An empty service
            // gets this screen's list from offset 0, not resuming. A service already on an equal
            // list keeps its instance, and the screen switches to that shared object so both sides
            // see the same current index and state. A service playing a different list is left
            // alone.
            if (playlist != null && audioService != null) {
                Playlist tempList = audioService.getPlaylist();
                if (tempList == null || tempList.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setContinuePlayback(false);
                } else {
                    if (playlist.isSameList(tempList)) {
                        playlist = tempList;
                        audioService.startPosition = 0;
                        audioService.setContinuePlayback(false);
                        // The adapter switches to the same shared instance too, or its rows would
                        // keep drawing the list object that was just replaced.
                        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(tempList);
                        }
                    }
                }
                // autoPlayTrack comes from the AutoPlayTrack intent extra. Example: launched with
                // 2, the connection plays track 2 and then sets autoPlayTrack to -1, so a rebind
                // after a later onStart does not start it again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    refreshPending = false;
                } else if (refreshPending) {
                    playTrack(0);
                    refreshPending = false;
                }
            }

            // getShuffleMode and getRepeatMode fall back to the list and then the service only
            // when no preference store is available; both indicators are redrawn here so they
            // match once the service is known.
            updateShuffleIndicator(getShuffleMode());
            updateRepeatIndicator(getRepeatMode());
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared; audioService keeps its last value until onDestroy sets it
            // to null.
            serviceBound = false;
        }
    };

    private boolean serviceBound = false;
    private boolean serviceBinding = false;

    // Track info
    private View trackInfoView;

    // Audio cache service data
    private AudioCacheService audioCacheService;
    /**
     * On connect the cache service first gets its current file and then merges this screen's own
     * cache file, in that order; on disconnect pendingCacheBinding is forgotten along with the
     * bound flag.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service)
        {
            audioCacheService = (AudioCacheService) ((ServiceBinder) service).serviceReference.get();
            cacheBound = true;
            audioCacheService.setCurrentFile("audio_cache.dat");
            audioCacheService.mergeCache("Audio555922_cache.dat");
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            pendingCacheBinding = null;
        }
    };

    private boolean cacheBound;
    private AudioCacheListenerSet pendingCacheBinding;
    /**
     * Cancelled with interruption in onStop and set to null there; a null value means no
     * reconciliation pass is running.
     */
    private CacheSyncTask cacheTask;

    // Ringtone settings
    private int pendingRequestCode = -1;
    /**
     * pendingRequestCode and pendingItemIndex carry a ringtone request (code 1, 2 or 3 and a
     * playlist index) across the write-settings screen and the storage permission prompt; -1 in
     * either means nothing is pending, and the dialogs and result callbacks reset both when the
     * flow ends.
     */
    private int pendingItemIndex = -1;

    // Stream player type
    private PlayerType streamType = PlayerType.STREAM;

    // Toasts
    private Toast toast = null;

    // Colors
    private int toolbarColor;
    /**
     * Both start equal and are replaced by applyTheme in onCreate; the active color tints the
     * transport buttons and texts, the inactive one tints the shuffle and repeat indicators while
     * their mode is off.
     */
    private int activeColor = 0xdfffffff;
    private int inactiveColor = 0xdfffffff;

    // Context menu options
    private boolean ringtoneEnabled = true;
    /**
     * ringtoneEnabled, notificationEnabled, alarmEnabled and shareEnabled gate both the entries
     * added to the row menu and their handling in onContextItemSelected, so turning one off
     * removes the entry and also ignores a selection of it.
     */
    private boolean notificationEnabled = true;
    private boolean alarmEnabled = true;
    private boolean shareEnabled = true;

    /**
     * Controls the toolbar share action: kept and forced into the bar when true, removed from the
     * menu when false.
     */
    private boolean shareMenuEnabled = true;

    // Broadcast and related state
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Each receiver field is null while unregistered; onStart creates and registers one only when
     * its field is null, and onStop unregisters and nulls it, which keeps registration and
     * unregistration paired.
     */
    private SetRingtoneReceiver setRingtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Obtained in onCreate, before onStart first registers receivers with it.
     */
    private LocalBroadcastManager localBroadcastManager;

    /**
     * Phase of the blink: each blinker tick shows the text when this is true and hides it
     * otherwise, then flips it.
     */
    private boolean blinkOn = false;
    /**
     * Created with the activity on the main thread, so the runnables posted by showTrackInfo and
     * the track-info error paths run there and may touch views and dialogs.
     */
    private final Handler handler = new Handler();
    /**
     * Read once in onCreate from the default display's rotation.
     */
    private int lastRotationIndex = -1;

    // Playlist and auto-play
    private Playlist playlist;
    /**
     * Track index to play once both a list and a bound service exist; -1 means none.
     * onServiceConnected and refreshList each consume it and reset it to -1.
     */
    private int autoPlayTrack = -1;

    // Metadata info
    boolean showingTrackInfo;
    /**
     * The six trackInfo text fields feed the track-info dialog: setTrackInfo or resetTrackInfo
     * fills them, onPrepareDialog(2) shows the non-empty ones, and they are saved and restored
     * with the instance state so a dialog rebuilt after rotation comes back filled.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Non-null while a track-info lookup is in progress; saved under GettingTrackInfo so onCreate
     * can restore it and onPrepareDialog(3) can start the lookup again.
     */
    AudioItem pendingTrackItem;
    /**
     * The running lookup task; cancelled in onDestroy and when the progress dialog is cancelled.
     */
    TrackInfoTask metadataTask;
    /**
     * Kept across recreation under the LastBad7Html key; differsFromLastUri compares a live-stream
     * address with it, and an equal address skips the network lookup.
     */
    volatile String lastBadUri;

    // State
    private boolean playlistExpandable;
    /**
     * When true, the next refresh with a bound service plays track 0; onCreate starts it as false.
     */
    private boolean refreshPending;
    /**
     * Set true by onRetainCustomNonConfigurationInstance and back to false in onPause.
     */
    private boolean retainingInstance;

    // List
    protected RecyclerView recyclerView;
    /**
     * Kept for saveScrollPosition and restoreScrollPosition, which read the first fully visible
     * row and scroll back to it.
     */
    protected LinearLayoutManager layoutManager;

    /**
     * The toolbar refresh item, held so an expand can be shown as a spinner action view; null
     * before the menu is built or when the item was removed.
     */
    private MenuItem refreshMenuItem;
    /**
     * startProgressWhenReady remembers a spinner request made before the menu existed, and
     * needRefreshAction keeps the refresh item in the menu; both are saved with the instance
     * state.
     */
    private boolean startProgressWhenReady;
    private boolean needRefreshAction;

    // Scroll state
    int trackInfoScrollY;

    // Toggles visibility of the current time text while paused
    private BlinkTimer blinker = new BlinkTimer(new Runnable() {
        // Does nothing until currentTimeText has been found, so ticks that arrive before
        // setCurrentTime ran leave the blink phase untouched.
        @Override
        public final void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    /**
     * Last title passed to setTrackTitle, recorded even when the view was missing; saved as
     * StatusText and compared with the no_track string to decide when the service's text may
     * replace or clear the title.
     */
    private String statusText;

    // Progress bar and time updater
    private Runnable progressUpdater = new Runnable() {
        // Posted on the seek bar one second ahead while the service is playing, and stops
        // rescheduling itself as soon as isPlaying is false; updateControls, including the call
        // made for the Playing state broadcast, starts it again.
        @Override
        public final void run() {
            if (audioService == null) {
                return;
            }
            if (seekBar == null) {
                return;
            }

            int seekPosition = audioService.getCurrentPosition();

            // -1 from getCurrentPosition is the no-position value; the time text then shows 0:00
            // instead of a formatted position.
            if (seekPosition != -1) {
                seekBar.setProgress(seekPosition);
                setCurrentTime(TimeFormat.format(seekPosition));
            } else {
                seekBar.setProgress(seekPosition);
                setCurrentTime("0:00");
            }

            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
    };

    /**
     * Gives audio_event; the literal is lowercased before the suffix is appended.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio555922_activity_title);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    // Parent activity support

    @Override
    public String[] getParentClassNamesArray() {
        // Parent screens this one can navigate up to, read from a string-array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    protected boolean isParentReachable() {
        // Delegates to the shared helper with the key material.
        return activityHelper.isReachable(this, "material");
    }

    @Override
    protected void onToolbarSwatchReady(int dominantColor, int textColor) {
        // -1 means the swatch found no dominant color; the controls bar then keeps its background,
        // but the text color is still applied below.
        if (dominantColor != -1) {
            toolbarColor = dominantColor;

            LinearLayout musicControls = (LinearLayout) findViewById(R.id.music_controls);
            if (musicControls != null) {
                musicControls.setBackgroundColor(toolbarColor);
            }
        }

        // A textColor of -1 makes applyTheme read the color from the toolbar theme instead.
        applyTheme(textColor);
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public void onDelayedAdLoad()
    {
        super.onDelayedAdLoad();

        // Load Ad
        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Obtained before onStart, which registers all three receivers with it.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio555922_activity_title);

        // The stub is inflated into the music controls layout; setInflatedId(View.NO_ID) makes the
        // inflated layout keep the id from its own layout file, which is what
        // findViewById(R.id.music_controls) later expects.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Lookups are guarded so fields already found keep their views; each button that exists
        // routes its clicks to onClick.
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

        ImageButton prevButton = (ImageButton) findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }

        ImageButton nextButton = (ImageButton) findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }

        ImageButton indicatorShuffle = (ImageButton) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }

        ImageButton indicatorRepeat = (ImageButton) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }

        // Set up RecyclerView
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that content changes do not change the list view's
        // own size, so the frequent notifyDataSetChanged calls do not make it resize itself.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        // Only the first read fills accentColor; -1 marks it unset.
        if (accentColor == -1) {
            accentColor = DeviceAdConfig.getAccentColor(this);
        }

        // Restore state
        boolean justRefresh = false;
        // justRefresh ends up true when the track-info dialog was showing or a lookup was in
        // progress. Example: rotating during a lookup restores pendingTrackItem, sets justRefresh,
        // and loadPlaylist below then gets a max age of 0, so the saved list is accepted whatever
        // its age.
        if (savedInstanceState != null) {
            justRefresh = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = justRefresh;
            lastBadUri = savedInstanceState.getString("LastBad7Html");
            // Dialogs opened with showDialog are restored by the platform, and onPrepareDialog(3)
            // then restarts the lookup from this restored item.
            pendingTrackItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                justRefresh = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            // The restored title is shown at once, before the service is bound.
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }

        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is absent, so a plain launch does not auto-play.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }

        // Each creation starts with refreshPending false, whatever state was saved.
        refreshPending = false;

        // While the playlist manager is idle, the list is either requested from it or built here
        // at once; while it is still loading or expanding, this screen starts no second request
        // and waits for its broadcasts instead.
        if (!Audio555922_PlaylistManager.isLoadingOrExpanding(this)) {
            // Expandable means the list goes through the manager service, which loads the saved
            // JSON file or expands the resource arrays, and which onStop asks to save it again.
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio555922_track_types, R.array.Audio555922_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // Example: a fresh launch passes DateUtils.DAY_IN_MILLIS, so a file saved more
                // than a day earlier comes back as PLAYLIST_NOT_LOADED and the receiver then
                // starts an expand; after recreation with track info open the max age is 0.
                loadPlaylist(!showingTrackInfo && !justRefresh ? DateUtils.DAY_IN_MILLIS : 0L);
            } else {
                // The static path builds the list synchronously from the files, titles,
                // descriptions and types arrays, with the same path and ownerClassName that
                // expandPlaylist uses, so both paths build lists with matching settings.
                Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
                expander.path = "Audio555922/playlist_4";
                // addTracks returns the builder, and its result replaces expander so the settings
                // below apply to the returned instance.
                expander = expander.addTracks(this, R.array.Audio555922_track_files, R.array.Audio555922_track_titles, R.array.Audio555922_track_descriptions, R.array.Audio555922_track_types);
                expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
                expander.shuffleMode = getShuffleMode();
                expander.repeatMode = getRepeatMode();
                expander.ownerClassName = this.getClass().getName();
                playlist = expander.build();
                // Runs before the service is bound, so audioService is still null and any
                // auto-play waits for onServiceConnected.
                refreshList();
            }
        } else {
            // On recreation the restored flags are kept; only a first creation recomputes them
            // here.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio555922_track_types, R.array.Audio555922_track_files);
                needRefreshAction = playlistExpandable;
            }
            // An expand already running shows the refresh spinner now, or at menu creation if the
            // menu does not exist yet.
            if (Audio555922_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }

        // Set app mute setting to media
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        AdLoader.loadAd(this, (LinearLayout) findViewById(R.id.contentAdLayout));

        // Cache rotation
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            lastRotationIndex = display.getRotation();
        }

        // -1 asks applyTheme to take its colors from the toolbar theme; onToolbarSwatchReady may
        // call it again later with a swatch color.
        applyTheme(-1);
    }

    /**
     * Sets activeColor from tintColor or, when tintColor is -1, from the toolbar theme's text
     * color, then derives inactiveColor from it through the theme; without a toolbar theme
     * attribute inactive equals active. Since -1 is also the int value of opaque white, a white
     * tint is treated as use-the-theme. Shuffle and repeat start in the inactive color; their
     * update methods recolor them per mode later.
     */
    private void applyTheme(int tintColor) {
        if (tintColor == -1) {
            // Find theme bar colors from current theme
            int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
            // 0 means the attribute is not defined in the current theme, and activeColor keeps its
            // previous value.
            if (toolbarTheme != 0) {
                activeColor = ThemeUtils.getTextColor(ThemeUtils.obtainTheme(this, toolbarTheme));
            }
        } else {
            activeColor = tintColor;
        }
        inactiveColor = activeColor;
        int toolbarTheme = ThemeUtils.getAttrResourceId(this, R.attr.toolbar_theme);
        if (toolbarTheme != 0) {
            // Inactive is computed from the theme and the chosen active color, so it follows a
            // swatch tint too.
            inactiveColor = ThemeUtils.getInactiveColor(ThemeUtils.obtainTheme(this, toolbarTheme), activeColor);
        }

        ImageView play = (ImageView) findViewById(R.id.play);
        if (play != null) {
            play.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(R.id.pause);
        if (pause != null) {
            pause.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        TextView title = (TextView) findViewById(R.id.track_title);
        if (title != null) {
            title.setTextColor(activeColor);
        }
        TextView current = (TextView) findViewById(R.id.time_current);
        if (current != null) {
            current.setTextColor(activeColor);
        }
        ImageView prev = (ImageView) findViewById(R.id.prev);
        if (prev != null) {
            prev.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(R.id.next);
        if (next != null) {
            next.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorShuffle = (ImageView) findViewById(R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView indicatorRepeat = (ImageView) findViewById(R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView total = (TextView) findViewById(R.id.time_total);
        if (total != null) {
            total.setTextColor(activeColor);
        }
    }

    @Override
    public void onClick(View view) {
        if (view != null) {
            int viewId = view.getId();
            if (viewId == R.id.play) {
                if (audioService != null) {
                    // Play hands this screen's list to the service even when the service was on
                    // another list, and asks it to start the list's current index. Example:
                    // current index 3 sends TRACK_INDEX 3; with no list the index sent is 0.
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    Intent service = new Intent(audioService.getPlayAction(), null,
                            this, audioService.getClass());
                    int trackIndex = playlist == null ? 0 : playlist.getCurrentIndex();
                    service.putExtra("com.mivorio.dev842139.app998839.extra.TRACK_INDEX", trackIndex);
                    service.putExtra("com.mivorio.dev842139.app998839.extra.PLAYER_TYPE", 0);

                    startService(service);

                    getEventName();
                    getActivityTitleForAnalytics();
                }
            } else if (viewId == R.id.pause) {
                // Pause and stop go to the service as start-service commands; nothing is sent
                // while it is unbound.
                if (audioService != null) {
                    Intent service = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(service);
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    Intent service = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(service);
                }
            } else if (viewId == R.id.prev) {
                // isCurrentlyPlaying is true whenever the service holds this list, paused or
                // stopped included, so the service moves the track; otherwise only the local
                // current index moves and the rows are redrawn to show it.
                if (isCurrentlyPlaying()) {
                    Intent service = new Intent(audioService.getPreviousAction(), null,
                            this, audioService.getClass());
                    startService(service);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.next) {
                if (isCurrentlyPlaying()) {
                    Intent service = new Intent(audioService.getNextAction(), null,
                            this, audioService.getClass());
                    startService(service);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.AdvanceReason.MANUAL);
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                }
            } else if (viewId == R.id.indicator_shuffle) {
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // Two-state toggle: SEQUENTIAL goes to SHUFFLE and any other mode back to
                // SEQUENTIAL, with a toast naming the new state.
                if (shuffleMode == Playlist.ShuffleMode.SEQUENTIAL) {
                    setShuffleMode(Playlist.ShuffleMode.SHUFFLE, getString(R.string.audio_shuffle_is_on));
                } else {
                    setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
                }
            } else if (viewId == R.id.indicator_repeat) {
                Playlist.RepeatMode repeatMode = getRepeatMode();
                // Cycles OFF, ONE_TRACK, ALL_TRACKS, then back to OFF, toasting each new mode.
                switch (repeatMode) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        break;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        break;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        break;
                    default:
                        break;
                }
            }
        }
    }

    private void updatePlayButtons(boolean isPlaying) {
        // Pause shows only when the service reports playing and holds this list. Example: the
        // service plays another list, so enabled is false and the play button stays visible.
        boolean enabled = isPlaying && isCurrentlyPlaying();

        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }
        if (playButton != null) {
            if (enabled) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (enabled) {
                pauseButton.setVisibility(View.VISIBLE);
            } else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    private boolean isCurrentlyPlaying() {
        // True whenever the bound service holds a list that isSameList matches with this screen's
        // list, whatever its playback state; callers use it to mean the service is on this list,
        // not that audio is sounding.
        return (audioService != null && playlist != null && playlist.isSameList(audioService.getPlaylist()));
    }

    @Override
    public void onStart() {
        super.onStart();

        // Read again on every start, so a changed preference applies after returning to the
        // screen.
        streamType = PodcastPreferences.getPlayerType(this);

        // Bind to the service if it exists
        if (!serviceBound && !serviceBinding) {
            // Set before bindService so a second onStart before the connection arrives does not
            // bind twice.
            serviceBinding = true;

            Intent bindIntent = new Intent("com.mivorio.dev842139.app998839.audio.action.START", null,
                    this, AudioService.class);
            bindIntent.putExtra("com.mivorio.dev842139.app998839.extra.PLAYER_TYPE", 0);
            // BIND_AUTO_CREATE creates the service if it is not running; the bind intent carries
            // the START action and player type 0.
            bindService(bindIntent, serviceConnection, Context.BIND_AUTO_CREATE);
        }

        // Register broadcast receivers
        if (audioServiceReceiver == null) {
            // Only the actions listed here reach AudioServiceReceiver, and only while it is
            // registered between onStart and onStop.
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app998839.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev842139.app998839.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev842139.app998839.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev842139.app998839.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev842139.app998839.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (setRingtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app998839.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev842139.app998839.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            setRingtoneReceiver = new SetRingtoneReceiver();
            if (setRingtoneReceiver != null) {
                localBroadcastManager.registerReceiver(setRingtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            // Playlist manager results: loaded, not loaded, saved, expanded and error.
            IntentFilter filter = new IntentFilter("com.mivorio.dev842139.app998839.Audio555922.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev842139.app998839.Audio555922.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev842139.app998839.Audio555922.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev842139.app998839.Audio555922.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev842139.app998839.Audio555922.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

        // Shows the idle state until the service connection arrives and calls updateControls
        // again.
        updateControls();
    }

    @Override
    public void onStop() {
        super.onStop();

        // Save playlist for next use
        if (playlistExpandable && !Audio555922_PlaylistManager.isSavingOrExpanding(this)) {
            // Saved only for lists handled by the manager and only while it is not already saving
            // or expanding; savePlaylist passes the list to the manager through a static setter.
            savePlaylist();
        }

        if (cacheTask != null) {
            cacheTask.cancel(true);
            cacheTask = null;
        }

        // Unbind from the service
        if (serviceBound || serviceBinding) {
            // Unbinding also covers a bind still pending, so the connection is released either
            // way; afterwards both flags are false and onStart may bind again.
            unbindService(serviceConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        // Unregister broadcast receivers
        if (audioServiceReceiver != null) {
            // Nulling each field lets onStart register a fresh receiver next time.
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (setRingtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
            setRingtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // The pause blink stops with the screen; onServiceConnected starts it again.
        stopBlinking();
        // Clean up
        trackTitleText = null;
        // With seekBar null, progressUpdater stops at its null check instead of rescheduling, and
        // the position broadcast is ignored until updateControls looks the bar up again.
        seekBar = null;

        // onStop hides the spinner and clears startProgressWhenReady even if an expand is still
        // running.
        hideRefreshAction();
    }

    @Override
    public void onDestroy() {
        // Order: cancel the lookup, forget its item, then forget the service, all before
        // super.onDestroy.
        if (metadataTask != null) {
            metadataTask.cancel(true);
            metadataTask = null;
        }
        pendingTrackItem = null;

        audioService = null;

        super.onDestroy();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Marks a configuration-change teardown; onPause sets it back to false.
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();

        // Returning to a stopped screen: an EXPANDED manager status starts a new expand, SAVED
        // reloads the file, and other statuses leave the current list alone.
        if (playlistExpandable) {
            AdLoader.refresh();
            PlaylistStatus status = Audio555922_PlaylistManager.getStatus(this);
            if (status == PlaylistStatus.EXPANDED) {
                expandPlaylist();
                return;
            }
            if (status == PlaylistStatus.SAVED) {
                // The same one-day limit used in onCreate.
                loadPlaylist(DateUtils.DAY_IN_MILLIS);
            }
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Stores the first fully visible row so refreshList can scroll back to it.
        saveScrollPosition();

        retainingInstance = false;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        // Pending track info request
        if (pendingTrackItem != null) {
            // Written only while a lookup runs; onCreate treats its presence as a reason to accept
            // a saved list of any age.
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }

        outState.putString("LastBad7Html", lastBadUri);

        // Currently showing track info
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Get scroll position for track info if it is currently displaying
        if (showingTrackInfo && trackInfoView != null) {
            // The scroll offset is read only while the dialog is showing; otherwise the key is
            // absent and onCreate restores 0.
            View view = trackInfoView.findViewById(R.id.scrollview);
            if (view != null) {
                trackInfoScrollY = view.getScrollY();

                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }

        // Keys match those read in onCreate; renaming one side alone loses that value on
        // recreation.
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);

        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Current screen state
        outState.putString("StatusText", statusText);
    }

    /**
     * Request codes 1, 2 and 3 come from the ringtone, notification and alarm menu groups and map
     * to ringtone types 1, 2 and 4. pendingItemIndex holds the playlist index.
     * The pending pair is cleared afterwards whatever the result.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // The codes are those passed to requestPermissions by setRingtoneWithPermission; any other
        // code goes to super.
        switch (requestCode) {
            case 1: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            }
            case 2: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            }
            case 3: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            }
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        // Reached for every code, including ones handled by super, so any permission result ends a
        // pending ringtone request.
        pendingRequestCode = -1;
        pendingItemIndex = -1;
    }

    /**
     * Rebuilds the controls from the service. With the service on this list and prepared: duration
     * as seek maximum, current and total time, the title from the service when none is shown, and
     * a progress tick while playing; unprepared, the bar sits at 0. Otherwise everything shows
     * idle: bar disabled at 0, play button, 0:00 twice, the no_track title, blinking stopped and
     * rows redrawn. Nothing happens while the layout has no seek bar.
     */
    private void updateControls() {
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isCurrentlyPlaying()) {
                seekBar.setEnabled(true);

                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // Takes the service's text only when no title is known yet or the title is the
                    // no_track placeholder, so a title or error message set by a broadcast stays.
                    if (trackTitleText == null || statusText == null ||
                            statusText.equals(getString(R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getCurrentPosition();
                    // -1 is the service's no-position value and shows as 0:00; the total time
                    // below treats -1 the same way.
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(TimeFormat.format(position));
                    } else {
                        seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                    int seekLength = audioService.getDuration();
                    if (seekLength != -1) {
                        setTotalTime(TimeFormat.format(seekLength));
                    } else {
                        setTotalTime("0:00");
                    }
                    // Schedules one progressUpdater tick a second ahead; the updater keeps
                    // rescheduling itself while playing.
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                } else {
                    seekBar.setProgress(0);
                }

                // A new listener is installed on each call. Only user drags act, so setProgress
                // from the updater never feeds back into seekTo, and the service is moved only
                // while it still holds this list.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isCurrentlyPlaying()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(TimeFormat.format(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public final void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });
                // updatePlayButtons combines this isPlaying value with isCurrentlyPlaying.
                updatePlayButtons(audioService.isPlaying());
            } else {
                seekBar.setEnabled(false);
                seekBar.setProgress(0);
                updatePlayButtons(false);
                setCurrentTime("0:00");
                setTotalTime("0:00");
                setTrackTitle(getString(R.string.no_track));
                stopBlinking();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }

    /**
     * Selects the icon for the mode and tints OFF with the inactive color, ONE_TRACK and
     * ALL_TRACKS with the active color. The colorPrimary filter set for ALL_TRACKS is replaced
     * right after by the active color, since colorApplied stays false.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView) findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int tintColor = -1;
            boolean colorApplied = false;
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    tintColor = Audio555922.this.inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    tintColor = Audio555922.this.activeColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getAttrColor(Audio555922.this, R.attr.colorPrimary));
                    tintColor = Audio555922.this.activeColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    // colorApplied means the filter has already been applied, so the
                    // shared tint step below is skipped.
                    colorApplied = true;
                    repeatIndicator.setColorFilter(Audio555922.this.inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
            if (!colorApplied) {
                repeatIndicator.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
            }
        }
    }

    private boolean canWriteSettings()
    {
        // Before Android M, WRITE_SETTINGS declared in the manifest needed no runtime grant, so
        // true is returned without a check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        } else {
            return true;
        }
    }

    private boolean hasPhoneService() {
        // A missing TelephonyManager counts as having a phone; PHONE_TYPE_NONE, as on devices
        // without telephony, hides the ringtone entry and blocks the ringtone type.
        TelephonyManager tm = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
        return tm == null || tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    private static boolean isExternalStorageMounted() {
        // MEDIA_MOUNTED means shared storage is present with read and write access.
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent result) {
        // 50: returning from the write settings screen
        if (requestCode == 50) {
            // The outcome is judged by canWriteSettings, not resultCode; with access granted the
            // stored request goes on to the storage permission step, and without it the pending
            // pair is dropped.
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemIndex != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingItemIndex);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemIndex = -1;
            }
        }

        super.onActivityResult(requestCode, resultCode, result);
    }

    private void showRefreshAction() {
        // With the menu built, the spinner replaces the refresh icon at once; without it,
        // startProgressWhenReady records the request and onCreateOptionsMenu shows the spinner
        // later. Example: an expand started in onCreate sets the flag, and menu creation then
        // swaps the icon and clears it.
        boolean needRefresh = true;
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
            needRefresh = false;
        }
        startProgressWhenReady = needRefresh;
    }

    private void hideRefreshAction() {
        // Restores the refresh icon and cancels any pending spinner request.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, null);
        }
        startProgressWhenReady = false;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        // Dialog 2 is the track-info view and dialog 3 the indeterminate lookup progress; each is
        // created once and refilled in onPrepareDialog until removed.
        switch (id) {
            case 2:
                // Stored so onPrepareDialog(2) can fill its views and onSaveInstanceState can read
                // the scroll offset.
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                dialog = new android.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int whichButton) {
                                // Closing the dialog either way ends the showing state, so a
                                // recreation does not reopen it.
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
                break;
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                dialog = progressDialog;
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling drops the task and item and removes dialog 3, so the next
                        // lookup builds a fresh one.
                        if (metadataTask != null) {
                            metadataTask.cancel(true);
                            metadataTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }
                });
                break;
            }
            default:
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // When sharing is on, the share item is forced into the toolbar with the share icon;
        // otherwise it is removed.
        if (shareMenuEnabled) {
            MenuItem shareActionItem = menu.findItem(R.id.share);
            if (shareActionItem != null) {
                shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }

            if (shareActionItem != null) {
                shareActionItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                shareActionItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }

        // Refresh stays only for lists that can be expanded; a spinner requested before the menu
        // existed is shown now.
        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }

        // Uses the superclass overload that takes the inflater, with false as its last argument.
        return super.onCreateOptionsMenu(inflater, menu, false);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Checks the submenu item matching the current mode each time the menu opens. Example:
        // repeat ONE_TRACK checks repeat_mode_single; any mode other than ONE_TRACK or ALL_TRACKS
        // checks repeat_mode_off.
        MenuItem shuffle = menu.findItem(R.id.shuffle_mode);
        if (shuffle != null) {
            SubMenu menuItems = shuffle.getSubMenu();
            if (menuItems != null) {
                Playlist.ShuffleMode shuffleMode = Audio555922.this.getShuffleMode();
                int itemId = shuffleMode == Playlist.ShuffleMode.SEQUENTIAL ? R.id.shuffle_mode_off : R.id.shuffle_mode_on;
                MenuItem shuffleItem = menuItems.findItem(itemId);
                if (shuffleItem != null) {
                    shuffleItem.setChecked(true);
                }
            }
        }
        MenuItem repeat = menu.findItem(R.id.repeat_mode);
        if (repeat != null) {
            SubMenu menuItems = repeat.getSubMenu();
            if (menuItems != null) {
                Playlist.RepeatMode repeatMode = Audio555922.this.getRepeatMode();
                int itemId = R.id.repeat_mode_off;
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem repeatItem = menuItems.findItem(itemId);
                if (repeatItem != null) {
                    repeatItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Event Handling for Individual menu item selected
     * Identify single menu item by it's id
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // Repeat entries do nothing without a list and pass null toast text, so no toast is
            // shown.
            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                }
                break;
            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                }
                break;
            case R.id.shuffle_mode_off:
                // Shuffle entries leave handled false, so super.onOptionsItemSelected still
                // receives them after the mode changes.
                setShuffleMode(Playlist.ShuffleMode.SEQUENTIAL, null);
                break;
            case R.id.shuffle_mode_on:
                setShuffleMode(Playlist.ShuffleMode.SHUFFLE, null);
                break;
            case R.id.refresh:
                handled = true;
                // The scroll position is saved first so refreshList can return to it when the
                // expanded list arrives.
                saveScrollPosition();
                expandPlaylist();

                getEventName();
                getActivityTitleForAnalytics();

                break;
            case R.id.stop:
                handled = true;
                if (audioService != null) {
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            case R.id.goto_current_track:
                handled = true;
                // Always answers with the no_current_track toast.
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;
            case R.id.share:
                handled = true;
                String message = "";
                // With a prepared service, the text is the listening_to line for its now-playing
                // text, followed by a space and the item's uri when it has a web address; an
                // unprepared service falls back to describeItem on the local current track, and an
                // empty message to the app name line.
                if (audioService != null && audioService.isPrepared()) {
                    String trackText = audioService.getNowPlayingText();
                    if (trackText != null && trackText.length() > 0 &&
                            !trackText.equals(getString(R.string.no_track))) {
                        message = getString(R.string.listening_to, trackText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.hasWebUri()) {
                        if (message.length() > 0) {
                            message = message + " ";
                        }
                        message = message + currentItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        message = describeItem(playlist.getCurrentItem());
                    }
                }
                if (message.length() == 0) {
                    message = getString(R.string.listening_to, DeviceAdConfig.getAppName(this, accentColor));
                }
                // Plain-text ACTION_SEND, started directly without a chooser.
                Intent intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, message);
                startActivity(intent);
                break;
            default:
                break;
        }

        return handled || super.onOptionsItemSelected(item);
    }

    private void saveScrollPosition() {
        if (layoutManager != null) {
            // NO_POSITION, as with an empty list or no fully visible row, is stored as 0.
            int itemIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (itemIndex == RecyclerView.NO_POSITION) {
                itemIndex = 0;
            }

            // getPreferences is private to this activity class and separate from the named store
            // of getAudioPreferences.
            SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", itemIndex);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    // commit writes synchronously on the calling thread.
                    editor.commit();
                }
            }
        }
    }

    private void restoreScrollPosition() {
        SharedPreferences preferences = getPreferences(Context.MODE_PRIVATE);
        if (preferences != null) {
            // Row 0 when nothing was saved.
            int listIndex = preferences.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu, int position) {
        // Group ids encode the action and item ids the playlist position; onContextItemSelected
        // reads them back. Example: the ringtone entry on row 5 is added as group 1, id 5.
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem item = playlist.getItem(position);
            if (item != null) {
                // Track info is offered only when the row has an item.
                menu.setHeaderTitle(item.title);
                menu.add(6, position, 0, R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry needs telephony; notification and alarm entries do not.
            if (ringtoneEnabled && hasPhoneService()) {
                menu.add(1, position, 0, R.string.audio_context_menu_ringtone);
            }
            if (notificationEnabled) {
                menu.add(2, position, 0, R.string.audio_context_menu_notification_sound);
            }
            if (alarmEnabled) {
                menu.add(3, position, 0, R.string.audio_context_menu_alarm_sound);
            }
            if (shareEnabled) {
                menu.add(4, position, 0, R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        boolean selected = true;
        int index = item.getItemId();
        // -1 is not a row position; such items go straight to super.
        if (index == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case 6:
                if (playlist != null) {
                    AudioItem itemToDisplay = playlist.getItem(index);
                    if (itemToDisplay != null) {
                        // Must be set before showDialog(3), since onPrepareDialog(3) reads it to
                        // choose and start the lookup and posts an error runnable when it is null.
                        pendingTrackItem = itemToDisplay;

                        // Metadata is fetched when the progress dialog is prepared
                        showDialog(3);
                    }
                }
                break;
            case 1:
                if (!ringtoneEnabled) {
                    break;
                }
                // The menu group doubles as the permission request code 1, 2 or 3; without
                // write-settings access the request first waits for the settings screen.
                if (canWriteSettings()) {
                    setRingtoneWithPermission(1, index);
                } else {
                    requestWriteSettings(1, index);
                }
                break;
            case 2:
                if (!notificationEnabled) {
                    break;
                }
                if (canWriteSettings()) {
                    setRingtoneWithPermission(2, index);
                } else {
                    requestWriteSettings(2, index);
                }
                break;
            case 3:
                if (!alarmEnabled) {
                    break;
                }
                if (canWriteSettings()) {
                    setRingtoneWithPermission(3, index);
                } else {
                    requestWriteSettings(3, index);
                }
                break;
            case 4:
                if (!shareEnabled) {
                    break;
                }
                {
                    Intent intent = null;
                    String message;

                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            // An empty description is replaced by the app name line.
                            message = describeItem(audioItem);
                            if (message.length() == 0) {
                                message = getString(R.string.listening_to, DeviceAdConfig.getAppName(this, accentColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, message);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                break;
            case 11:
                // Download, then play from cache
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    // Only downloadable items that are not live streams can be cached.
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Each PendingIntent gets its own request code from IdGenerator, since
                        // PendingIntents that differ only in extras would otherwise be treated as
                        // one and overwrite each other.
                        int pendingIntentId = IdGenerator.next();

                        Playlist cachedPlaylist = playlist;
                        String title = audioItem.title;
                        Intent intent = new Intent("com.mivorio.dev842139.app998839.audio.action.PLAY", null, this, AudioService.class);
                        intent.putExtra("com.mivorio.dev842139.app998839.extra.TRACK_INDEX", index);
                        intent.putExtra("com.mivorio.dev842139.app998839.extra.PLAYER_TYPE", 0);
                        // The play intent carries the playlist id, the manager prefix, an optional
                        // title and a pending load request for this screen's playlist file.
                        if (cachedPlaylist != null) {
                            intent.putExtra("com.mivorio.dev842139.app998839.extra.PLAYLIST_ID", cachedPlaylist.id);
                        }
                        intent.putExtra("com.mivorio.dev842139.app998839.extra.PLAYLIST_MANAGER_PREFIX", Audio555922_PlaylistManager.getPrefix());
                        if (title != null && !title.isEmpty()) {
                            intent.putExtra("com.mivorio.dev842139.app998839.extra.TITLE", title);
                        }
                        Intent loadIntent = Audio555922_PlaylistManager.createLoadIntent(this, "Audio555922_playlist.json");
                        intent.putExtra("com.mivorio.dev842139.app998839.extra.PLAYLIST_LOAD_INTENT",
                                PendingIntent.getService(this, IdGenerator.next(), loadIntent, 0));
                        PendingIntent pendingIntent = PendingIntent.getService(this, pendingIntentId, intent, 0);

                        if (pendingIntent != null) {
                            // A bound cache service is called directly; otherwise a DOWNLOAD start
                            // command carries the uri, AUTOPLAY true and the play PendingIntent.
                            if (audioCacheService != null) {
                                audioCacheService.download(audioItem.uri, false, true, pendingIntent);
                            } else {
                                String cacheUri = audioItem.uri;
                                intent = new Intent("com.mivorio.dev842139.app998839.AudioCache.action.DOWNLOAD", null,
                                        getApplicationContext(), AudioCacheService.class);
                                intent.putExtra("com.mivorio.dev842139.app998839.extra.FROM_URI", cacheUri);
                                intent.putExtra("com.mivorio.dev842139.app998839.extra.AUTOPLAY", true);
                                intent.putExtra("com.mivorio.dev842139.app998839.extra.AUTOPLAY_INTENT", pendingIntent);
                                startService(intent);
                            }

                            getEventName();
                            getActivityTitleForAnalytics();
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service,
                                    Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;
            case 12:
                // Download only
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null && audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                        // Same two routes as the download-and-play case, with AUTOPLAY false and
                        // no play intent.
                        if (audioCacheService != null) {
                            audioCacheService.downloadFile(audioItem.uri);
                        } else {
                            String cacheUri = audioItem.uri;
                            Intent service = new Intent("com.mivorio.dev842139.app998839.AudioCache.action.DOWNLOAD", null,
                                    getApplicationContext(), AudioCacheService.class);
                            service.putExtra("com.mivorio.dev842139.app998839.extra.FROM_URI", cacheUri);
                            service.putExtra("com.mivorio.dev842139.app998839.extra.AUTOPLAY", false);
                            startService(service);
                        }
                    }
                }
                break;
            case 13:
                // Stop download on selected file
                if (playlist != null && audioCacheService != null) {
                    // Cancelling needs the bound cache service; without it the selection does
                    // nothing.
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;
            case 14:
            case 15:
                // Groups 14 and 15 both start the row's track.
                playTrack(index);
                getEventName();
                getActivityTitleForAnalytics();
                break;
            case 16:
                // Pause and stop act only on the row that is the current track of the service's
                // list, and first reset startPosition and continue-playback.
                if (audioService != null && playlist != null
                        && playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setContinuePlayback(false);
                    Intent serviceIntent = new Intent(audioService.getPauseAction(), null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            case 17:
                if (audioService != null && playlist != null
                        && playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                    audioService.startPosition = 0;
                    audioService.setContinuePlayback(false);
                    Intent serviceIntent = new Intent(audioService.getStopAction(), null,
                            this, audioService.getClass());
                    startService(serviceIntent);
                }
                break;
            case 18:
                // Rewind the selected track to the start
                if (audioService != null && playlist != null) {
                    // For the service's current track the service seeks to 0 and the cached size
                    // is reset; for any other row only the cached size is reset, which needs the
                    // cache service. Rows are redrawn only when one of these happened.
                    boolean rewound = false;
                    if (playlist.isSameList(audioService.getPlaylist()) && playlist.isCurrentIndex(index)) {
                        audioService.startPosition = 0;
                        audioService.setContinuePlayback(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setItemSize(playlist.getUri(index), 0);
                        }
                        rewound = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setItemSize(playlist.getUri(index), 0);
                        rewound = true;
                    }
                    if (rewound) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;
            case 19:
                // Deletes through the bound cache service, or by a DELETE start command when it is
                // unbound.
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(index);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteCachedFile(audioItem.uri);
                        } else {
                            String cacheUri = audioItem.uri;
                            Intent intent = new Intent("com.mivorio.dev842139.app998839.AudioCache.action.DELETE", null,
                                    getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev842139.app998839.extra.FROM_URI", cacheUri);
                            startService(intent);
                        }
                    }
                }
                break;
            default:
                selected = super.onContextItemSelected(item);
                break;
        }

        return selected;
    }


    /**
     * Builds title (artist, album, year), leaving out empty parts and dropping the parentheses
     * when all three are empty, adds a space and the uri for web items, and uses the uri alone
     * when there is no title. Example: title Song, no artist, album LP gives Song (LP). The result
     * is always wrapped in the listening_to string, so a null item gives that string around an
     * empty text.
     */
    private String describeItem(AudioItem audioItem) {
        String trackText = "";

        if (audioItem != null) {
            String title = audioItem.title;
            if (title != null && title.length() > 0) {
                String artist = audioItem.artist;
                String album = audioItem.album;
                String year = audioItem.year;
                boolean haveArtist = artist != null && artist.length() > 0;
                boolean haveAlbum = album != null && album.length() > 0;
                boolean haveYear = year != null && year.length() > 0;
                if (haveArtist || haveAlbum || haveYear) {
                    trackText = title + " (";
                    if (haveArtist) {
                        trackText += artist;
                        if (haveAlbum) {
                            trackText += ", " + album;
                        }
                        if (haveYear) {
                            trackText += ", " + year;
                        }
                    } else {
                        if (haveAlbum) {
                            trackText += album;
                            if (haveYear) {
                                trackText += ", " + year;
                            }
                        } else if (haveYear) {
                            trackText += year;
                        }
                    }
                    trackText += ")";
                } else {
                    trackText = title;
                }
                if (audioItem.hasWebUri()) {
                    if (trackText.length() > 0) {
                        trackText += " ";
                    }
                    trackText += audioItem.uri;
                }
            } else {
                String fileUri = audioItem.uri;
                if (fileUri != null && fileUri.length() > 0) {
                    trackText = audioItem.uri;
                }
            }
        }

        trackText = getString(R.string.listening_to, trackText);

        return trackText;
    }

    /**
     * Ignores every broadcast while the service is not on this screen's list, so playback of
     * another list does not change these controls.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (!isCurrentlyPlaying()) {
                return;
            }

            if ("com.mivorio.dev842139.app998839.broadcast.STATE_CHANGED".equals(action)) {
                String state = intent.getStringExtra("com.mivorio.dev842139.app998839.extra.STATE");
                intent.getIntExtra("com.mivorio.dev842139.app998839.extra.PLAYER_TYPE", 0);
                // valueOf throws if the STATE extra is missing or names no PlaybackState.
                switch (AudioService.PlaybackState.valueOf(state)) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        // Preparing shows the pause button at once and resets the bar and time
                        // text.
                        updatePlayButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        updatePlayButtons(false);
                        stopBlinking();
                        // Stopped clears the title unless it is the no_track placeholder.
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // Playing rebuilds all controls, which also restarts the one-second
                        // progress tick.
                        updateControls();
                        updatePlayButtons(true);
                        stopBlinking();
                        break;
                    case Paused:
                        // Paused shows the play button and starts the time text blinking.
                        updatePlayButtons(false);
                        if (blinker != null) {
                            blinker.start();
                        }
                        break;
                    default:
                        break;
                }

                // Set selected track
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Rows are redrawn after every state change so the highlighted track follows the
                // service.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev842139.app998839.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The position extra defaults to 0 and is applied to both the bar and the time
                    // text.
                    int position = intent.getIntExtra("com.mivorio.dev842139.app998839.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    setCurrentTime(TimeFormat.format(position));
                }
            } else if ("com.mivorio.dev842139.app998839.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String displayText = intent.getStringExtra("com.mivorio.dev842139.app998839.extra.NOW_PLAYING_TEXT");
                // An empty text becomes no_track; a non-empty text while the service is stopped
                // and a real title is shown becomes blank, matching the Stopped handling.
                if (displayText == null || displayText.length() == 0) {
                    displayText = getString(R.string.no_track);
                } else {
                    if (audioService != null && audioService.getPlaybackState() == AudioService.PlaybackState.Stopped &&
                            statusText != null && !statusText.equals(getString(R.string.no_track))) {
                        displayText = "";
                    }
                }
                setTrackTitle(displayText);
            } else if ("com.mivorio.dev842139.app998839.broadcast.TRACK_CHANGED".equals(action)) {
                // no-op
            } else if ("com.mivorio.dev842139.app998839.broadcast.ERROR".equals(action)) {
                // Errors replace the title text; a missing message leaves it unchanged.
                String errorMessage = intent.getStringExtra("com.mivorio.dev842139.app998839.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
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

            if ("com.mivorio.dev842139.app998839.SetRingtoneService.RINGTONE_SET".equals(action)) {
                // no-op
            } else if ("com.mivorio.dev842139.app998839.SetRingtoneService.ERROR".equals(action)) {
                // no-op
            }
        }
    }

    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev842139.app998839.Audio555922.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playlistIsActive is computed before playlist is replaced: it is true when the
                // service is bound and holds no list or one that isSameList matches. && binds
                // tighter than ||. Example: a bound service with no list gives true; an unbound
                // service gives false.
                boolean playlistIsActive = true;
                if (audioService == null || audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameList(playlist)) {
                    playlistIsActive = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                // The manager hands the list over through a static getter; the current shuffle and
                // repeat modes are copied onto it.
                Playlist loadedPlaylist = Audio555922_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    // adoptPlaylist lines up the new list's current index with the service before
                    // the rows are rebuilt.
                    adoptPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // The loaded list is written back through savePlaylist.
                    savePlaylist();

                    if (playlistIsActive) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                    updateControls();

                    // If audio service is paused, start current time text blinking
                    if (audioService != null && isCurrentlyPlaying()) {
                        if (audioService.getPlaybackState() == AudioService.PlaybackState.Paused) {
                            if (blinker != null) {
                                blinker.start();
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev842139.app998839.Audio555922.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // A missing or too old file falls back to a fresh expand.
                expandPlaylist();
            } else if ("com.mivorio.dev842139.app998839.Audio555922.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean playlistIsActive = true;
                if (audioService == null || audioService.getPlaylist() != null &&
                        !audioService.getPlaylist().isSameList(playlist)) {
                    playlistIsActive = false;
                }
                Playlist.RepeatMode repeatMode = getRepeatMode();
                Playlist.ShuffleMode shuffleMode = getShuffleMode();
                Playlist expandedPlaylist = Audio555922_PlaylistManager.getCurrentPlaylist();
                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.shuffleMode = shuffleMode;

                    adoptPlaylist(playlist);
                    refreshList();
                    updateShuffleIndicator(getShuffleMode());
                    updateRepeatIndicator(getRepeatMode());

                    // Unlike the loaded case, no save follows here; the expand intent already set
                    // SAVE_AFTER_EXPANDING.
                    if (playlistIsActive) {
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }

                // The spinner is hidden whether or not a list arrived.
                hideRefreshAction();
            } else if ("com.mivorio.dev842139.app998839.Audio555922.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
                // no-op
            } else if ("com.mivorio.dev842139.app998839.Audio555922.PlaylistManager.broadcast.ERROR".equals(action)) {
                String stringStatus = intent.getStringExtra("com.mivorio.dev842139.app998839.PlaylistManager.extra.STATUS");
                if (stringStatus != null) {
                    // valueOf throws on an unknown status string; only ERROR_EXPANDING hides the
                    // spinner.
                    PlaylistStatus status = PlaylistStatus.valueOf(stringStatus);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        default:
                            break;
                    }
                }
            }
        }
    }

    private void updateShuffleIndicator(Playlist.ShuffleMode shuffleMode) {
        ImageView shuffleIndicator = (ImageView) findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            // SHUFFLE only recolors and keeps the current icon; SEQUENTIAL and any other mode
            // reset the icon and use the inactive color.
            switch (shuffleMode) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
                case SHUFFLE:
                    shuffleIndicator.setColorFilter(activeColor, PorterDuff.Mode.SRC_IN);
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    break;
            }
        }
    }

    private void requestWriteSettings(int requestCode, int index) {
        // Stored before the dialog so the settings screen's result can resume the same request.
        pendingRequestCode = requestCode;
        pendingItemIndex = index;

        showChoiceDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            // OK opens the system write-settings page for this package with
                            // request code 50, answered in onActivityResult; Cancel, any other
                            // button and dismissing the dialog all drop the pending request.
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent(Settings.ACTION_MANAGE_WRITE_SETTINGS);
                                intent.setData(Uri.parse("package:com.mivorio.dev842139.app998839"));
                                Audio555922.this.startActivityForResult(intent, 50);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                            default:
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                                break;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingItemIndex = -1;
                    }
                });
    }

    /**
     * The index is the playlist index of the chosen item. Without
     * storage permission, the request is either explained first or asked for directly under the
     * same request code, and onRequestPermissionsResult finishes it. With permission, the request
     * code is mapped to the ringtone type and applied at once.
     */
    private void setRingtoneWithPermission(int requestCode, int index) {
        // Stored first because the rationale dialog and onRequestPermissionsResult read the
        // fields, not these arguments.
        pendingRequestCode = requestCode;
        pendingItemIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) !=
                PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                showChoiceDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // Requests with the stored code, so
                                        // onRequestPermissionsResult can map it back to the
                                        // ringtone type.
                                        ActivityCompat.requestPermissions(Audio555922.this,
                                                new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                                pendingRequestCode);
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                    default:
                                        pendingRequestCode = -1;
                                        pendingItemIndex = -1;
                                        break;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                pendingRequestCode = -1;
                                pendingItemIndex = -1;
                            }
                        });
            } else {
                ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, requestCode);
            }
        } else {
            // Any code other than 1, 2 or 3 sets nothing but still clears the pending pair below.
            switch (requestCode) {
                case 1:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setRingtoneFromItem(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            pendingRequestCode = -1;
            pendingItemIndex = -1;
        }
    }

    private void setRingtoneFromItem(int index, int ringtoneType) {
        // Checks in order: storage mounted, a list, a valid index, not a live stream, and
        // telephony for the ringtone type; each failure shows its own toast.
        if (isExternalStorageMounted()) {
            if (playlist != null) {
                AudioItem audioItem = null;
                if (playlist.isValidIndex(index)) {
                    audioItem = playlist.getItem(index);
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        String message = getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(ringtoneType));
                        Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                    } else if (!hasPhoneService() && ringtoneType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                    } else {
                        // SetRingtoneService gets the item, the list folder and the ringtone type;
                        // its result comes back as a local broadcast to SetRingtoneReceiver.
                        Intent service = new Intent(this, SetRingtoneService.class);
                        service.putExtra("com.mivorio.dev842139.app998839.SetRingtoneService.AUDIO_ITEM", audioItem);
                        service.putExtra("com.mivorio.dev842139.app998839.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                        service.putExtra("com.mivorio.dev842139.app998839.SetRingtoneService.RINGTONE_TYPE", ringtoneType);

                        startService(service);
                    }
                } else {
                    Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                }
            } else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else {
            String message = getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(ringtoneType));
            Toast.makeText(this, message, Toast.LENGTH_LONG).show();
        }
    }

    private String getRingtoneTypeName(int ringtoneType) {
        int id;

        switch (ringtoneType) {
            case RingtoneManager.TYPE_RINGTONE:
                id = R.string.ringtone;
                break;
            case RingtoneManager.TYPE_NOTIFICATION:
                id = R.string.notification_sound;
                break;
            case RingtoneManager.TYPE_ALARM:
                id = R.string.alarm_sound;
                break;
            default:
                // Only the three RingtoneManager types used above have names; any other value
                // throws.
                throw new IllegalArgumentException("Invalid type: " + ringtoneType);
        }

        return getString(id);
    }

    private void showChoiceDialog(String message,
                                  DialogInterface.OnClickListener onClickListener,
                                  DialogInterface.OnCancelListener onCancelListener) {
        // One listener serves both buttons and tells them apart by which; dismissing goes to the
        // separate cancel listener.
        new android.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, onClickListener)
                .setNegativeButton(android.R.string.cancel, onClickListener)
                .setOnCancelListener(onCancelListener)
                .create()
                .show();
    }

    private Playlist.ShuffleMode getShuffleModePreference() {
        Playlist.ShuffleMode shuffleMode = null;

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            // The stored name falls back to SEQUENTIAL when absent; valueOf throws if it names no
            // constant. Null is returned only when no preference store is available.
            shuffleMode = Playlist.ShuffleMode.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.ShuffleMode.SEQUENTIAL.name()));
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getRepeatModePreference() {
        Playlist.RepeatMode repeatMode = null;

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            repeatMode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        }
        return repeatMode;
    }

    private SharedPreferences getAudioPreferences() {
        // A named store, the same for any code in the app that opens this name, and separate from
        // getPreferences in saveScrollPosition.
        return getSharedPreferences("com.mivorio.dev842139.app998839.AudioActivity", Context.MODE_PRIVATE);
    }

    private Playlist.ShuffleMode getShuffleMode() {
        // Preference first, then the local list, then the service, then SEQUENTIAL.
        Playlist.ShuffleMode shuffleMode = getShuffleModePreference();
        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.shuffleMode;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getShuffleMode();
                } else {
                    shuffleMode = Playlist.ShuffleMode.SEQUENTIAL;
                }
            }
        }
        return shuffleMode;
    }

    private Playlist.RepeatMode getRepeatMode() {
        // Same order as getShuffleMode, ending with OFF.
        Playlist.RepeatMode repeatMode = getRepeatModePreference();
        if (repeatMode == null) {
            if (playlist != null) {
                repeatMode = playlist.repeatMode;
            } else {
                if (audioService != null) {
                    repeatMode = audioService.getRepeatMode();
                } else {
                    repeatMode = Playlist.RepeatMode.OFF;
                }
            }
        }
        return repeatMode;
    }

    private void setCurrentTime(String timeText) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeText != null) {
            currentTimeText.setText(timeText);
        }
    }

    private void setTotalTime(String timeText) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeText != null) {
            totalTimeText.setText(timeText);
        }
    }

    private void setTrackTitle(String title) {
        // statusText is recorded even when the view is not found.
        statusText = title;
        if (trackTitleText == null) {
            trackTitleText = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleText != null) {
            trackTitleText.setText(title);
        }
    }

    private void setShuffleMode(Playlist.ShuffleMode shuffleMode, String toastText) {
        // Update lists and indicators, then shared preferences and notify user
        if (playlist != null) {
            // The local list takes the mode and is shuffled when SHUFFLE is chosen.
            playlist.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                playlist.shuffle();
            }
        }

        Playlist serviceList = null;
        if (audioService != null) {
            serviceList = audioService.getPlaylist();
        }
        if (serviceList != null) {
            serviceList.shuffleMode = shuffleMode;
            if (shuffleMode == Playlist.ShuffleMode.SHUFFLE) {
                // The service's list is shuffled only when its order differs from the local list.
                // Example: after onServiceConnected both refer to one object, so the local shuffle
                // above already changed it, the orders match, and it is not shuffled a second
                // time.
                if (playlist == null || !serviceList.hasSameOrder(playlist)) {
                    serviceList.shuffle();
                }
            }
        }

        updateShuffleIndicator(shuffleMode);

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                // Persisted under PLAYLIST_MODE, which getShuffleModePreference reads on every
                // later lookup.
                editor.putString("PLAYLIST_MODE", shuffleMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    private void setRepeatMode(Playlist.RepeatMode repeatMode, String toastText) {
        // Update service, then playlist, then indicator, then shared preferences and notify user
        if (audioService != null) {
            // The service gets the mode through its setter, the local list through its field;
            // REPEAT_MODE below is what later lookups read.
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }

        updateRepeatIndicator(repeatMode);

        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }

        if (toastText != null && toastText.length() > 0) {
            showToast(toastText);
        }
    }

    /**
     * True only for a non-null value that differs from lastBadUri; a null value never counts as
     * different.
     */
    private boolean differsFromLastUri(String uri) {
        boolean differs = false;

        if (uri != null && !uri.equals(lastBadUri)) {
            differs = true;
        }

        return differs;
    }

    private boolean cachedFileExists(String fileName) {
        // A missing cache service or an empty name gives false without touching storage.
        return audioCacheService != null && fileName != null && fileName.length() > 0
                && new File(audioCacheService.getCacheDirectory(), fileName).exists();
    }

    private void showToast(String toastText) {
        if (toastText != null && toastText.length() > 0) {
            // One Toast is reused and only its text changes, so quick toggles update the visible
            // message instead of queuing several.
            if (toast == null) {
                // Create toast
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(toastText);

                // Show toast
                toast.show();
            }
        }
    }

    /**
     * Hands newPlaylist to the service while keeping it on the track it plays. A service with no
     * list gets newPlaylist as it is. If its list differs from this screen's list and isSameList
     * rejects newPlaylist, the service keeps its own list. Otherwise the active index is the
     * service list's index when it still matches the playing item, or else the playing item's
     * position in newPlaylist, by item and then by uri; a valid index becomes current, and the
     * playback state is copied.
     */
    private void adoptPlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist serviceList = audioService.getPlaylist();
            if (serviceList != null) {
                final int UNKNOWN_INDEX = -1;
                Playlist.syncShared();
                if (!serviceList.isEqualTo(this.playlist)) {
                    if (!serviceList.isSameList(newPlaylist)) {
                        return;
                    }
                    int activeIndex = serviceList.getCurrentIndex();
                    // Example: the service list has no current index (-1) while the service plays
                    // item X, which sits at index 6 in newPlaylist; indexOf finds 6 and that
                    // becomes newPlaylist's current index. If neither search finds X, the index
                    // stays -1 and is not applied.
                    if (activeIndex == UNKNOWN_INDEX
                            || !AudioItem.areSame(serviceList.getItem(activeIndex), audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            activeIndex = newPlaylist.indexOf(playingItem);
                            if (activeIndex == UNKNOWN_INDEX) {
                                activeIndex = newPlaylist.indexOfUri(playingItem.uri);
                            }
                        } else {
                            activeIndex = UNKNOWN_INDEX;
                        }
                    }
                    if (newPlaylist.isValidIndex(activeIndex)) {
                        newPlaylist.setCurrentIndex(activeIndex);
                    }
                }
                newPlaylist.playbackState = audioService.getPlaybackState();
            }

            audioService.setPlaylist(newPlaylist);
            audioService.startPosition = 0;
        }
    }

    /**
     * Asks the playlist manager service to load the stored playlist file. A maxAgeMs of 0 lets a
     * saved file of any age be used; a larger value, such as DateUtils.DAY_IN_MILLIS, makes an older
     * file count as not loaded, which leads to an expand.
     */
    private void loadPlaylist(long maxAgeMs) {
        Intent intent = new Intent("com.mivorio.dev842139.app998839.Audio555922.PlaylistManager.action.LOAD", null,
                this, Audio555922_PlaylistManager.class);
        // The same file name is used by savePlaylist, expandPlaylist and the download play
        // intent's load request.
        intent.putExtra("com.mivorio.dev842139.app998839.PlaylistManager.extra.FILENAME", "Audio555922_playlist.json");
        intent.putExtra("com.mivorio.dev842139.app998839.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMs);
        startService(intent);
    }

    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev842139.app998839.Audio555922.PlaylistManager.action.SAVE", null,
                this, Audio555922_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev842139.app998839.PlaylistManager.extra.FILENAME", "Audio555922_playlist.json");
        // The intent carries only the file name; the list itself reaches the manager through this
        // static setter, which therefore runs before startService.
        Audio555922_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void expandPlaylist() {
        // Uses the application context for the intent and seeds the manager with a list built
        // without tracks, using the same path, modes and owner as onCreate's static branch; the
        // intent names the four resource arrays to expand from and asks for a save afterwards.
        Intent intent = new Intent("com.mivorio.dev842139.app998839.Audio555922.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio555922_PlaylistManager.class);
        Playlist.PlaylistExpander expander = new Playlist.PlaylistExpander(this);
        expander.path = "Audio555922/playlist_4";
        expander.expandMode = Playlist.ExpandMode.AUTOMATIC;
        expander.shuffleMode = getShuffleMode();
        expander.repeatMode = getRepeatMode();
        expander.ownerClassName = this.getClass().getName();
        Audio555922_PlaylistManager.setCurrentPlaylist(expander.build());
        intent.putExtra("com.mivorio.dev842139.app998839.PlaylistManager.extra.FILES_RES_ID", R.array.Audio555922_track_files);
        intent.putExtra("com.mivorio.dev842139.app998839.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio555922_track_titles);
        intent.putExtra("com.mivorio.dev842139.app998839.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio555922_track_descriptions);
        intent.putExtra("com.mivorio.dev842139.app998839.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio555922_track_types);
        intent.putExtra("com.mivorio.dev842139.app998839.PlaylistManager.extra.FILENAME", "Audio555922_playlist.json");

        intent.putExtra("com.mivorio.dev842139.app998839.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);

        startService(intent);

        // The spinner stays until PLAYLIST_EXPANDED, an ERROR_EXPANDING status or onStop hides it.
        showRefreshAction();
    }

    private void refreshList() {
        if (recyclerView == null) {
            return;
        }

        // The adapter is created once; later calls swap its list, then scroll back to the saved
        // row.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, R.layout.audio_list_row_audio555922));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }

        restoreScrollPosition();

        if (playlist != null) {
            // Auto-play needs both a list and a bound service; without the service,
            // onServiceConnected handles it later.
            if (audioService != null) {
                // Start/play first track
                if (autoPlayTrack >= 0) {
                    boolean differentPlaylist = !playlist.isSameList(audioService.getPlaylist());
                    // Plays when the service is stopped, or paused on a different list; && binds
                    // tighter than ||. Example: paused on this same list, nothing starts and
                    // autoPlayTrack is still cleared.
                    if (audioService.isStopped() || audioService.isPaused() && differentPlaylist) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else if (refreshPending) {
                    boolean differentPlaylist = !playlist.isSameList(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && differentPlaylist) {
                        playTrack(0);
                    }
                } else {
                    return;
                }
                refreshPending = false;
            }
        }
    }

    /**
     * Makes the given index current in the local playlist, sets the whole list on the service from
     * the start without resuming, and sends a play command for that index. Nothing is sent when
     * the adapter has no item at the index or the service is not yet bound.
     */
    private void playTrack(int index) {
        if (playlist != null) {
            playlist.setCurrentIndex(index);
        }
        // The adapter, not the list, decides whether the index holds a track; no adapter or no
        // item means no command is sent.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem track = null;
        if (adapter != null) {
            track = adapter.getItem(index);
        }
        if (track != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setContinuePlayback(false);

            Intent intent = new Intent(audioService.getPlayAction(), null, Audio555922.this,
                    audioService.getClass());
            intent.putExtra("com.mivorio.dev842139.app998839.extra.TRACK_INDEX", index);
            startService(intent);

            // Forces a new title view lookup and lets updateControls take the new now-playing
            // text.
            trackTitleText = null;

            // An unbound service is bound with the same play intent, and onServiceConnected then
            // refreshes the controls; a bound one is refreshed at once.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, serviceConnection, Context.BIND_AUTO_CREATE);
            } else {
                updateControls();
            }
        }
    }

    @Override
    public final void onItemClick(int index) {
        // Negative indices, such as NO_POSITION, are ignored.
        if (index < 0) {
            return;
        }

        playTrack(index);
        getEventName();
        getActivityTitleForAnalytics();
    }

    private void stopBlinking() {
        // Acts only once currentTimeText is known; it stops the blinker and leaves the text
        // visible whatever the blink phase was.
        if (blinker != null && currentTimeText != null) {
            blinker.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Live stream data turns the title into the track title and stream title separated by two line
     * breaks, and fills the server section with status, listener counts and bitrate. Without data
     * (null or PlaylistItem.empty()) only the item title is used. Artist, album and year are always
     * cleared, so those sections stay hidden in the dialog.
     */
    private void setTrackInfo(AudioItem item, PlaylistItem info) {
        String shoutcastText;
        // empty() is compared by reference, matching onPrepareDialog, which passes
        // PlaylistItem.empty() when it skips the lookup.
        if (info != null && info != PlaylistItem.empty()) {
            String separator = System.getProperty("line.separator");
            // Example: item title Radio and song title Tune give Radio, two line separators, then
            // Tune; an empty song title leaves Radio alone.
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? item.title + separator + separator + info.getSongTitle() : item.title;
            // A streamStatus other than 0 reads as online; each value line ends with the platform
            // line separator except the last, bitrate.
            shoutcastText = new StringBuilder()
                    .append(getString(info.streamStatus != 0
                            ? R.string.metadata_status_online
                            : R.string.metadata_status_offline)).append(separator)
                    .append(getString(R.string.metadata_current_listeners,
                            Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(separator)
                    .append(getString(R.string.metadata_peak_listeners,
                            Integer.valueOf(info.peakListeners))).append(separator)
                    .append(getString(R.string.metadata_max_listeners,
                            Integer.valueOf(info.maxListeners))).append(separator)
                    .append(getString(R.string.metadata_bitrate,
                            Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = item.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = item.description;
    }

    void showTrackInfo(final AudioItem item, final PlaylistItem info) {
        // The task fields are cleared at once; the dialog work is posted to the main-thread
        // handler, so views and dialogs change on the UI thread whatever thread calls this.
        metadataTask = null;
        pendingTrackItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Order matters: the progress dialog is removed, the fields filled and
                    // showingTrackInfo set before showDialog(2), because onPrepareDialog(2)
                    // returns early while showingTrackInfo is false.
                    removeDialog(3);
                    setTrackInfo(item, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    differsFromLastUri(item.uri);
                }
            });
        }
    }

    /**
     * Ends the lookup as showTrackInfo does and blanks the six track-info fields before the
     * track-info helpers fill them.
     */
    void resetTrackInfo() {
        metadataTask = null;
        pendingTrackItem = null;
        trackInfoTitle = "";
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoShoutcast = "";
        trackInfoDescription = "";
    }

    /**
     * A new item's info starts at the top; the views are filled by onPrepareDialog(2).
     */
    void resetDialogControls() {
        trackInfoScrollY = 0;
    }

    /**
     * Drops dialog 2 so that showDialog(2) builds it again from the new fields.
     */
    void removeTrackInfoDialog() {
        removeDialog(2);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        if (id == 2) {
            // Nothing is filled unless the dialog is meant to be showing and its view exists.
            if (!showingTrackInfo || trackInfoView == null) {
                return;
            }

            TextView title = (TextView) trackInfoView.findViewById(R.id.title_text);
            if (title != null) {
                String titleText = trackInfoTitle;
                // An empty or missing title shows the track_has_no_title text.
                if (titleText == null || titleText.length() == 0) {
                    titleText = getString(R.string.track_has_no_title);
                }
                title.setText(titleText);
            }

            View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
            View artistLine = trackInfoView.findViewById(R.id.artist_line);
            TextView artist = (TextView) trackInfoView.findViewById(R.id.artist_text);
            // Each section, heading, divider line and text, is shown with its value or hidden
            // together when the value is empty; artist, album and year stay hidden after
            // setTrackInfo.
            if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.VISIBLE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.VISIBLE);
                }
                if (artist != null) {
                    artist.setText(trackInfoArtist);
                    artist.setVisibility(View.VISIBLE);
                }
            } else {
                if (artistHeading != null) {
                    artistHeading.setVisibility(View.GONE);
                }
                if (artistLine != null) {
                    artistLine.setVisibility(View.GONE);
                }
                if (artist != null) {
                    artist.setVisibility(View.GONE);
                }
            }

            View albumHeading = trackInfoView.findViewById(R.id.album_heading);
            View albumLine = trackInfoView.findViewById(R.id.album_line);
            TextView album = (TextView) trackInfoView.findViewById(R.id.album_text);
            if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.VISIBLE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.VISIBLE);
                }
                if (album != null) {
                    album.setText(trackInfoAlbum);
                    album.setVisibility(View.VISIBLE);
                }
            } else {
                if (albumHeading != null) {
                    albumHeading.setVisibility(View.GONE);
                }
                if (albumLine != null) {
                    albumLine.setVisibility(View.GONE);
                }
                if (album != null) {
                    album.setVisibility(View.GONE);
                }
            }

            View yearHeading = trackInfoView.findViewById(R.id.year_heading);
            View yearLine = trackInfoView.findViewById(R.id.year_line);
            TextView year = (TextView) trackInfoView.findViewById(R.id.year_text);
            if (trackInfoYear != null && trackInfoYear.length() > 0) {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.VISIBLE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.VISIBLE);
                }
                if (year != null) {
                    year.setText(trackInfoYear);
                    year.setVisibility(View.VISIBLE);
                }
            } else {
                if (yearHeading != null) {
                    yearHeading.setVisibility(View.GONE);
                }
                if (yearLine != null) {
                    yearLine.setVisibility(View.GONE);
                }
                if (year != null) {
                    year.setVisibility(View.GONE);
                }
            }

            View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
            View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
            TextView shoutcast = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
            if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.VISIBLE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.VISIBLE);
                }
                if (shoutcast != null) {
                    shoutcast.setText(trackInfoShoutcast);
                    shoutcast.setVisibility(View.VISIBLE);
                }
            } else {
                if (shoutcastHeading != null) {
                    shoutcastHeading.setVisibility(View.GONE);
                }
                if (shoutcastLine != null) {
                    shoutcastLine.setVisibility(View.GONE);
                }
                if (shoutcast != null) {
                    shoutcast.setVisibility(View.GONE);
                }
            }

            View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
            View descriptionLine = trackInfoView.findViewById(R.id.description_line);
            TextView description = (TextView) trackInfoView.findViewById(R.id.description_text);
            if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.VISIBLE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.VISIBLE);
                }
                if (description != null) {
                    description.setText(trackInfoDescription);
                    description.setVisibility(View.VISIBLE);

                    // The saved offset is applied only when a description is shown, posted so it
                    // runs after the new text is laid out.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
            } else {
                if (descriptionHeading != null) {
                    descriptionHeading.setVisibility(View.GONE);
                }
                if (descriptionLine != null) {
                    descriptionLine.setVisibility(View.GONE);
                }
                if (description != null) {
                    description.setVisibility(View.GONE);
                }
            }
        } else if (id == 3) {
            // Chooses the lookup for the pending item: live streams query the stream unless its
            // address equals lastBadUri, assets read the packaged file, anything else is fetched
            // by uri; with no item an error runnable is posted.
            final AudioItem item = pendingTrackItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    if (differsFromLastUri(item.uri)) {
                        pendingTrackItem = item;
                        final LiveStreamInfoTask task = new LiveStreamInfoTask(new Audio555922_TrackInfoItemCallback(this, item));

                        metadataTask = task;
                        task.execute(item.uri);
                    } else {
                        // An address equal to lastBadUri skips the network and shows the dialog
                        // with no stream data.
                        showTrackInfo(item, PlaylistItem.empty());
                    }
                } else {
                    pendingTrackItem = item;
                    PlaylistDialogListener listener = new Audio555922_TrackInfoDialogListener(this, item);

                    if (item.isAsset()) {
                        final AssetTrackInfoTask loadTask = new AssetTrackInfoTask(listener);
                        metadataTask = loadTask;
                        try {
                            // A restored dialog may be prepared before the playlist is back.
                            String localPath = playlist != null ? playlist.folder : null;
                            String fileName = item.uri;
                            String path;
                            // Example: folder music and uri a.mp3 give music/a.mp3; an empty or
                            // missing folder uses a.mp3 alone.
                            if (localPath == null || "".equals(localPath)) {
                                path = fileName;
                            } else {
                                path = localPath + "/" + fileName;
                            }
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            loadTask.execute(afd);
                        } catch (IOException e) {
                            e.printStackTrace();
                            metadataTask = null;
                            pendingTrackItem = null;
                            if (handler != null) {
                                handler.post(new Audio555922_TrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        final RemoteTrackInfoTask task = new RemoteTrackInfoTask(listener);
                        metadataTask = task;
                        task.execute(item.uri);
                    }
                }
            } else {
                // No pending item means nothing to look up; the error runnable is posted instead.
                if (handler != null) {
                    handler.post(new Audio555922_TrackInfoErrorRunnable(this));
                }
            }
        }
    }

    // Reconciles cache states with the files on storage and the current playback state
    final class CacheSyncTask extends AsyncTask {
        /**
         * Must be set before execute; doInBackground reads the activity's list and services
         * through it from the background thread.
         */
        Audio555922 activity;

        /**
         * Walks every row until cancelled. Disk-flagged items lose the flag when storage is
         * unreadable or the file is gone; unflagged DOWNLOADED items get the flag when the file
         * exists, else fall back to NONE. With the service bound, QUEUED items start downloading
         * when allowed, PLAYING or STREAMING rows that are not the playing item become STOPPED,
         * and the playing row becomes STREAMING, PLAYING or PAUSED. Returns whether any status
         * changed.
         */
        @Override
        protected final Object doInBackground(Object[] params) {
            Playlist playlist = activity.playlist;
            boolean changed = false;
            if (playlist != null && activity.audioCacheService != null) {
                boolean storageReadable = ConnectivityChecker.isStorageReadable();
                boolean downloadAllowed = ConnectivityChecker.isDownloadAllowed();
                if (activity.audioService != null) {
                    boolean isActive = activity.playlist.isSameList(activity.audioService.getPlaylist());
                    // On another list the playing item is AudioItem.empty(), which every row is
                    // compared against.
                    AudioItem playingItem = isActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            boolean isPlayingItem = audioItem.isSameAs(playingItem);
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.diskCached) {
                                    if (!(storageReadable && activity.cachedFileExists(cacheItem.fileName))) {
                                        activity.audioCacheService.setItemFlag(uri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    if (storageReadable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                    changed = true;
                                }
                                CacheItem.CacheState state = cacheItem.state;
                                if (downloadAllowed && state == CacheItem.CacheState.QUEUED) {
                                    if (audioItem.isDownloadable() && !audioItem.type.isLiveStream()) {
                                        activity.audioCacheService.downloadFile(audioItem.uri);
                                    }
                                } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING)
                                        && (!isActive || !isPlayingItem)) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                            if (isActive && isPlayingItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PLAYING);
                                    }
                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without the service only file checks run; a disk-flagged item whose file
                    // exists, or an unflagged item that is not DOWNLOADED, is skipped with no
                    // change.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !isCancelled(); i++) {
                        AudioItem audioItem = activity.playlist.getItem(i);
                        if (audioItem != null) {
                            String uri = audioItem.uri;
                            if (activity.audioCacheService.hasItem(uri)) {
                                CacheItem cacheItem = activity.audioCacheService.getCacheItem(uri);
                                if (cacheItem.diskCached) {
                                    if (storageReadable && activity.cachedFileExists(cacheItem.fileName)) {
                                        continue;
                                    }
                                    activity.audioCacheService.setItemFlag(uri, false);
                                } else {
                                    if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                        continue;
                                    }
                                    if (storageReadable && activity.cachedFileExists(cacheItem.fileName)) {
                                        activity.audioCacheService.setItemFlag(uri, true);
                                    } else {
                                        activity.audioCacheService.setItemStatus(uri, CacheItem.CacheState.NONE);
                                    }
                                }
                                changed = true;
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        @Override
        protected final void onPostExecute(Object result) {
            // result is the Boolean from doInBackground; rows are redrawn only when something
            // changed and the task was not cancelled.
            Boolean changed = (Boolean) result;
            if (!isCancelled() && changed && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
