/*
 * Lists audio tracks and plays the tapped one through a bound AudioService. When the resource
 * arrays hold entries to expand, the list is built off-screen by the Audio555933_PlaylistManager
 * service, which answers with local broadcasts that PlaylistManagerReceiver handles; otherwise it
 * is built at once in onCreate. A long press offers Track info, which sets pendingTrackInfoItem
 * and shows progress dialog 3. onPrepareDialog(3) then starts a live-stream, asset or remote
 * lookup, whose result fills the trackInfo* fields and shows info dialog 2. Those fields, the
 * pending item and lastBadUri are saved in the instance state, so a recreated activity can show
 * the dialog again or restart the lookup.
 */
package com.mivorio.dev842139.app998839;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;

/**
 * Audio list screen: lists the playlist kept by Audio555933_PlaylistManager, plays a tapped track
 * through the bound AudioService and shows a track's info from its long-press menu. The lookup
 * results come back through TrackInfoItemCallback, TrackInfoDialogListener, TrackInfoRunnable and
 * TrackInfoErrorRunnable.
 */
public class Audio555933 extends MivorioActivity implements
        PlaylistAdapter.ItemClickListener, PlaylistAdapter.ContextMenuListener {
    /**
     * Static, so every instance shares it; only isParentReachable uses it, passing this activity
     * and the "material" key.
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
    /**
     * Set in onCreate before any playlist work; refreshPlaylistAdapter returns early while it is
     * null.
     */
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * Non-null only between onStart and onStop, so null also means the receiver is not registered.
     */
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * Null until onCreate builds the list or a LOADED or EXPANDED broadcast delivers one; after a
     * connection it may be the service's own instance rather than a copy.
     */
    private Playlist playlist;
    private LocalBroadcastManager localBroadcastManager;
    /**
     * serviceBound is set by the connection callback, serviceBinding when bindService is called;
     * onStart binds only when both are false and onStop unbinds when either is true, then clears
     * both.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Created with the activity, on the main thread, so lookup results posted here run on the UI
     * thread.
     */
    private final Handler handler = new Handler();
    /**
     * Inflated once in onCreateDialog(2) and reused by onPrepareDialog and onSaveInstanceState;
     * null until dialog 2 is first built.
     */
    private View trackInfoView;
    /**
     * These fields are package-private so the TrackInfo* helpers can fill them; all are written to
     * and read back from the saved state, and a missing key restores as null, or 0 for the scroll.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Set before showDialog(3), because onPrepareDialog(3) reads it to choose and start the
     * lookup; saved as a parcelable so a recreated activity starts the lookup again.
     */
    AudioItem pendingTrackInfoItem;
    /**
     * Held so the progress dialog's cancel listener and onDestroy can stop the running lookup;
     * cleared once a result is shown or fails.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Volatile, so a write from another thread is seen by the main thread's read in isNewUri; it
     * is also kept across recreation.
     */
    volatile String lastBadUri;
    /**
     * Worked out once in onCreate; it chooses between loading through the manager and building
     * directly, and whether onStop saves the list.
     */
    private boolean playlistExpandable;
    /**
     * Null before the first connection and after onDestroy; onServiceDisconnected does not clear
     * it.
     */
    private AudioService audioService;
    /**
     * True while dialog 2 is up; the OK button and cancel clear it, onPrepareDialog(2) fills the
     * views only while it is true, and onCreate uses it to ask for a fresh list.
     */
    boolean showingTrackInfo;
    /**
     * One connection serves both the bind in onStart and the bind in playTrackAt, so a single
     * unbindService in onStop releases either.
     */
    private ServiceConnection playerConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName name,
                                             IBinder service) {
            // The get() result can be null, which is why audioService is checked below.
            ServiceBinder binder = (ServiceBinder) service;
            audioService = (AudioService) binder.serviceReference.get();

            // Set even when the service reference is null, so onStart does not bind again and
            // onStop still unbinds.
            serviceBound = true;

            // A service already holding a non-empty list keeps it unless it is the same list as
            // this screen's, in which case the screen adopts the service's instance so both share
            // one current index; a null or empty service list is replaced by this screen's list.
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSameList(servicePlaylist)) {
                        playlist = servicePlaylist;
                        audioService.startPosition = 0;
                        audioService.setContinuePlayback(false);
                        // The adapter is rebound because the playlist reference just changed.
                        refreshPlaylistAdapter();
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.startPosition = 0;
                    audioService.setContinuePlayback(false);
                }
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName name) {
            // Only the bound flag is cleared; serviceBinding stays set, so onStart does not bind
            // again until onStop has unbound.
            serviceBound = false;
        }
    };

    /**
     * Asks the manager to load the saved JSON list, passing age as the maximum age in
     * milliseconds; onCreate passes one day, or 0 when a dialog or lookup is being restored. The
     * answer comes back as a LOADED or NOT_LOADED broadcast.
     */
    private void loadPlaylist(long age) {
        String action = "com.mivorio.dev842139.app998839.Audio555933.PlaylistManager.action.LOAD";
        Intent intent = new Intent(action, null, this,
                Audio555933_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev842139.app998839.PlaylistManager.extra.FILENAME",
                "Audio555933_playlist.json");
        intent.putExtra("com.mivorio.dev842139.app998839.PlaylistManager.extra.MAX_AGE_MILLISECS", age);
        startService(intent);
    }

    /**
     * Called when a live stream lookup finishes, or at once for a stream whose uri failed before;
     * the dialog work is posted to the main handler so it runs on the UI thread.
     */
    void showTrackInfo(final AudioItem item,
                       final PlaylistItem info) {
        // Cleared before posting, so a late cancel of dialog 3 finds no task and does nothing.
        trackInfoTask = null;
        pendingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Drops the progress dialog so the next lookup builds a new one.
                    removeDialog(3);
                    String shoutcastText;
                    // PlaylistItem.empty() is compared by reference: any non-null item other than
                    // that instance counts as stream data, while the empty instance passed for a
                    // known bad uri takes the title-only branch.
                    if ((info != null) && (info != PlaylistItem.empty())) {
                        String separator = System
                                .getProperty("line.separator");
                        // A song title is shown under the track title after a blank line, e.g.
                        // "Radio" and "Song" give "Radio", an empty line, then "Song".
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + separator
                                    + separator + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // A status of 0 reads as offline and any other value as online, followed
                        // by listener, peak, maximum and bitrate lines joined by the line
                        // separator.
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
                        // An empty text hides the stream section in onPrepareDialog(2).
                        shoutcastText = "";
                    }
                    trackInfoShoutcast = shoutcastText;
                    // A live stream has no tag data, so these three sections stay hidden.
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog(2) builds the dialog on its first use and calls
                    // onPrepareDialog(2) every time, which copies the fields into the views.
                    showDialog(2);
                }
            });
        }
    }

    /**
     * Ends the lookup and empties the six track info fields, before the TrackInfo* helpers fill
     * them.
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
     * New track info opens scrolled to the top; the views themselves are filled by
     * onPrepareDialog(2) during showDialog(2).
     */
    void resetDialogControls() {
        trackInfoScrollY = 0;
    }

    /**
     * Drops the info dialog, so the next showDialog(2) builds it again from the fields; nothing
     * happens when there is none.
     */
    void removeTrackInfoDialog() {
        removeDialog(2);
    }

    /**
     * True for any non-null uri that differs from lastBadUri; a null uri always gives false.
     */
    private boolean isNewUri(String uri) {
        // A null lastBadUri makes equals return false, so then any non-null uri counts as new.
        return ((uri != null) && (!uri.equals(lastBadUri)));
    }

    private void playTrackAt(int position) {
        if (playlist != null) {
            // The current index is set even when the tap is later ignored because no service is
            // connected.
            playlist.setCurrentIndex(position);
        }
        // The adapter is null until refreshPlaylistAdapter has run, so a tap can then find no
        // item.
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                .getAdapter();
        AudioItem ai = adapter != null ? adapter
                .getItem(position) : null;

        // A tap before the first connection plays nothing; audioService is only set in
        // onServiceConnected.
        if ((ai != null) && (audioService != null)) {
            // The service is handed this screen's list on every tap, even if it already holds it.
            audioService.setPlaylist(playlist);
            audioService.startPosition = 0;
            audioService.setContinuePlayback(false);

            // The intent uses the service's own play action and class, with the tapped position as
            // the track index; starting it, not only binding, lets playback outlast the binding.
            Intent serviceIntent = new Intent(audioService.getPlayAction(),
                    null, this, audioService.getClass());
            serviceIntent.putExtra("com.mivorio.dev842139.app998839.extra.TRACK_INDEX", position);
            startService(serviceIntent);

            // With audioService set, serviceBound is false only after onServiceDisconnected, so
            // this binds again with the same connection.
            if (!serviceBound) {
                serviceBinding = true;
                bindService(serviceIntent, playerConnection,
                        Context.BIND_AUTO_CREATE);
            }
        }
    }

    // /////////////////////////////////////////////////
    // ## Playlist
    // /////////////////////////////////////////////////

    private void expandPlaylist() {
        String action = "com.mivorio.dev842139.app998839.Audio555933.PlaylistManager.action.EXPAND";
        // The application context builds this intent, unlike loadPlaylist and savePlaylist, which
        // use the activity.
        Intent intent = new Intent(action, null, getApplicationContext(),
                Audio555933_PlaylistManager.class);
        Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(this);
        builder.path = "Audio555933/playlist_5";
        builder.expandMode = Playlist.ExpandMode.AUTOMATIC;
        builder.ownerClassName = getClass().getName();
        // The template list goes through the manager's static current-playlist slot, set before
        // startService, while the intent carries only the resource array ids, the file name and
        // the save flag.
        Audio555933_PlaylistManager.setCurrentPlaylist(builder.build());
        intent.putExtra("com.mivorio.dev842139.app998839.PlaylistManager.extra.FILES_RES_ID",
                R.array.Audio555933_track_files);
        intent.putExtra("com.mivorio.dev842139.app998839.PlaylistManager.extra.TITLES_RES_ID",
                R.array.Audio555933_track_titles);
        intent.putExtra("com.mivorio.dev842139.app998839.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                R.array.Audio555933_track_descriptions);
        intent.putExtra("com.mivorio.dev842139.app998839.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                R.array.Audio555933_track_types);
        intent.putExtra("com.mivorio.dev842139.app998839.PlaylistManager.extra.FILENAME",
                "Audio555933_playlist.json");
        intent.putExtra(
                "com.mivorio.dev842139.app998839.PlaylistManager.extra.SAVE_AFTER_EXPANDING",
                true);
        // The expanded list arrives as a PLAYLIST_EXPANDED broadcast and is saved to the same JSON
        // file.
        startService(intent);
    }

    private void refreshPlaylistAdapter() {
        if (recyclerView == null) {
            return;
        }
        // The first call creates the adapter, with this activity as context, click listener and
        // context menu listener; later calls only swap in the new list.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this,
                    this, playlist,
                    R.layout.audio_list_row_audio555933));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView
                    .getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
    }

    private void savePlaylist() {
        String action = "com.mivorio.dev842139.app998839.Audio555933.PlaylistManager.action.SAVE";
        Intent intent = new Intent(action, null, this,
                Audio555933_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev842139.app998839.PlaylistManager.extra.FILENAME",
                "Audio555933_playlist.json");
        // As in expandPlaylist, the list reaches the manager through its static slot, not the
        // intent.
        Audio555933_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Shows a track info section, its heading and separator when text is non-empty, and hides
     * all three otherwise.
     */
    private TextView showTrackInfoSection(int headingId, int lineId, int textId, String text) {
        View heading = trackInfoView.findViewById(headingId);
        View line = trackInfoView.findViewById(lineId);
        TextView textView = (TextView) trackInfoView.findViewById(textId);
        int visibility = ((text != null) && (text.length() > 0)) ? View.VISIBLE : View.GONE;
        if (heading != null) {
            heading.setVisibility(visibility);
        }
        if (line != null) {
            line.setVisibility(visibility);
        }
        if (textView != null) {
            if (visibility == View.VISIBLE) {
                textView.setText(text);
            }
            textView.setVisibility(visibility);
        }
        // Null also when the text view is missing; onPrepareDialog(2) uses the result to decide
        // whether to restore the scroll.
        return visibility == View.VISIBLE ? textView : null;
    }

    @Override
    public final void onItemClick(int position) {
        // A negative position is ignored.
        if (position < 0) {
            return;
        }
        playTrackAt(position);
    }

    @Override
    public final void onCreateItemContextMenu(ContextMenu menu,
                                              int position) {
        // Only a valid index with an item gets a menu; the item id carries the position so
        // onContextItemSelected can find the track again.
        if ((playlist != null) && (playlist.isValidIndex(position))) {
            AudioItem ai = playlist.getItem(position);
            if (ai != null) {
                menu.setHeaderTitle(ai.title);
                menu.add(6, position, 0,
                        R.string.audio_context_menu_track_info);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio555933_activity_title);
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
        // Parent activity class names come from the activity_000_classes resource array.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Reachability is checked by the shared helper with the "material" key.
        return parentChecker.isReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int id = item.getItemId();
        // The item id is the playlist position; group 6 is Track info.
        if ((id != -1) && (item.getGroupId() == 6)) {
            if (playlist != null) {
                AudioItem ai = playlist.getItem(id);
                if (ai != null) {
                    // The item must be stored before showDialog(3), since onPrepareDialog(3) reads
                    // it to start the lookup.
                    pendingTrackInfoItem = ai;
                    showDialog(3);
                }
            }
            // The Track info choice is consumed even when no list or item is found, and then
            // nothing opens.
            return true;
        }
        return super.onContextItemSelected(item);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Audio555933_activity_title);

        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // The recycler view and layout manager are set up before the playlist code, since
        // refreshPlaylistAdapter needs them.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        boolean restoreConfig = false;
        if (savedInstanceState != null) {
            // When the framework restores managed dialogs, onPrepareDialog runs again and finds
            // these restored fields and the pending item.
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            lastBadUri = savedInstanceState.getString("LastBad7Html");
            pendingTrackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackInfoItem != null) {
                restoreConfig = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
        }

        // Whether the list holds entries to expand depends on the resource arrays alone.
        playlistExpandable = Playlist.isExpandable(this, R.array.Audio555933_track_types,
                R.array.Audio555933_track_files);
        // While the manager is already loading or expanding, nothing starts here; its broadcast
        // delivers the list once the receiver is registered in onStart.
        if (!Audio555933_PlaylistManager.isLoadingOrExpanding(this)) {
            if (playlistExpandable) {
                // When a track info dialog or lookup is being restored the max age is 0.
                long age = (!showingTrackInfo) && (!restoreConfig) ? DateUtils.DAY_IN_MILLIS : 0;
                loadPlaylist(age);
            } else {
                // Without entries to expand, the list is built synchronously from the four
                // resource arrays and shown at once, with no manager round trip.
                Playlist.PlaylistExpander builder = new Playlist.PlaylistExpander(
                        this);
                builder.path = "Audio555933/playlist_5";
                Playlist.PlaylistExpander trackBuilder = builder.addTracks(this,
                        R.array.Audio555933_track_files, R.array.Audio555933_track_titles,
                        R.array.Audio555933_track_descriptions, R.array.Audio555933_track_types);
                trackBuilder.expandMode = Playlist.ExpandMode.AUTOMATIC;
                trackBuilder.ownerClassName = getClass().getName();
                playlist = trackBuilder.build();
                refreshPlaylistAdapter();
            }
        }

        LinearLayout content = (LinearLayout) findViewById(R.id.contentAdLayout);
        // An ad is loaded into the content layout.
        AdLoader.loadAd(this, content);
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch (id) {
            case 2: // track info
                // Inflated without a parent and kept in trackInfoView so onPrepareDialog and
                // onSaveInstanceState can reach its views.
                trackInfoView = LayoutInflater.from(this).inflate(
                        R.layout.audio_track_info, null);
                dialog = new android.app.AlertDialog.Builder(this)
                        .setTitle(R.string.audio_context_menu_track_info).setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dlg, int button) {
                                // Clearing the flag stops onPrepareDialog(2) from refilling the
                                // views and onSaveInstanceState from saving the scroll.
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
                pd.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dlg) {
                        // Cancelling only acts while a lookup runs; then the pending item is
                        // dropped too, so a recreated activity does not restart it, and
                        // removeDialog(3) discards the dialog.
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
                // Any other id goes to the superclass.
                dialog = super.onCreateDialog(id);
                break;
        }
        return dialog;
    }

    @Override
    public void onDestroy() {
        // A running lookup is stopped and the pending item and service reference are dropped with
        // the activity.
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            // The views are filled only while the dialog should show and its view exists.
            if ((showingTrackInfo) && (trackInfoView != null)) {
                TextView titleView = (TextView) trackInfoView
                        .findViewById(R.id.title_text);
                if (titleView != null) {
                    // A null or empty title is replaced by the no-title string.
                    titleView.setText(trackInfoTitle != null
                            && trackInfoTitle.length() > 0 ? trackInfoTitle
                            : getString(R.string.track_has_no_title));
                }
                showTrackInfoSection(R.id.artist_heading, R.id.artist_line,
                        R.id.artist_text, trackInfoArtist);
                showTrackInfoSection(R.id.album_heading, R.id.album_line,
                        R.id.album_text, trackInfoAlbum);
                showTrackInfoSection(R.id.year_heading, R.id.year_line,
                        R.id.year_text, trackInfoYear);
                showTrackInfoSection(R.id.shoutcast_heading, R.id.shoutcast_line,
                        R.id.shoutcast_text, trackInfoShoutcast);
                TextView descriptionView = showTrackInfoSection(R.id.description_heading,
                        R.id.description_line, R.id.description_text, trackInfoDescription);
                // The scroll is restored only when the description, the long section, is shown; it
                // is posted so it runs after the view has been laid out.
                if (descriptionView != null) {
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
            }
        } else if (id == 3) {
            // The pending item is read once into a final local for the branches and the posted
            // runnable below.
            final AudioItem item = pendingTrackInfoItem;
            if (item != null) {
                if (item.type.isLiveStream()) {
                    // A uri equal to lastBadUri is not fetched again; the dialog opens with empty
                    // stream data instead.
                    if (isNewUri(item.uri)) {
                        // The task is stored before it runs so a cancel can reach it.
                        LiveStreamInfoTask liveTask = new LiveStreamInfoTask(
                                new TrackInfoItemCallback(this, item));
                        trackInfoTask = liveTask;
                        liveTask.execute(new String[] { item.uri });
                    } else {
                        showTrackInfo(item, PlaylistItem.empty());
                    }
                } else {
                    // One listener serves both the asset and the remote lookup.
                    final PlaylistDialogListener trackInfoListener = new TrackInfoDialogListener(
                            this, item);
                    if (item.isAsset()) {
                        AssetTrackInfoTask assetTask = new AssetTrackInfoTask(trackInfoListener);
                        trackInfoTask = assetTask;
                        try {
                            String uri = item.uri;
                            // Asset paths are relative to the playlist folder when it is set; a
                            // restored dialog may be prepared before the playlist is back.
                            String folder = playlist != null ? playlist.folder : null;
                            // For example folder "music" and uri "a.mp3" give "music/a.mp3", while
                            // a null or empty folder leaves "a.mp3".
                            if ((folder != null) && (!"".equals(folder))) {
                                uri = folder + "/" + uri;
                            }
                            // openFd throws an IOException for a missing path, and for an asset
                            // stored compressed in the package.
                            AssetFileDescriptor assetDescriptor = getAssets()
                                    .openFd(uri);
                            assetTask.execute(new AssetFileDescriptor[] { assetDescriptor });
                        } catch (IOException e) {
                            // On failure the info dialog still opens, with the item's own title
                            // and description.
                            e.printStackTrace();
                            trackInfoTask = null;
                            pendingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new TrackInfoRunnable(this, item));
                            }
                        }
                    } else {
                        // A remote track is looked up from its uri as it stands, with no folder
                        // prefix.
                        RemoteTrackInfoTask remoteTask = new RemoteTrackInfoTask(trackInfoListener);
                        trackInfoTask = remoteTask;
                        remoteTask.execute(new String[] { item.uri });
                    }
                }
            } else if (handler != null) {
                // No item to look up: dialog 3 closes and a toast tells of the failure.
                handler.post(new TrackInfoErrorRunnable(this));
            }
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Without a pending item the key is absent and onCreate restores null.
        if (pendingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadUri);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if ((showingTrackInfo) && (trackInfoView != null)) {
            // The scroll is read from the live view only while the dialog shows; otherwise the key
            // is absent and restores as 0.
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
    }

    @Override
    public void onStart() {
        super.onStart();

        // Binding alone, with player type 0, creates the service if needed; playTrackAt starts it
        // as well.
        if ((!serviceBound) && (!serviceBinding)) {
            serviceBinding = true;

            Intent intent = new Intent("com.mivorio.dev842139.app998839.audio.action.START", null, this,
                    AudioService.class);

            intent.putExtra("com.mivorio.dev842139.app998839.extra.PLAYER_TYPE", 0);

            bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
        }
        // Registered in onStart and removed in onStop, so broadcasts sent while the screen is
        // stopped are not received here.
        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter(
                    "com.mivorio.dev842139.app998839.Audio555933.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev842139.app998839.Audio555933.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev842139.app998839.Audio555933.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev842139.app998839.Audio555933.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev842139.app998839.Audio555933.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            localBroadcastManager
                    .registerReceiver(playlistManagerReceiver, filter);
        }
    }

    @Override
    public void onStop() {
        super.onStop();
        // An expandable list is saved on every stop unless the manager is still saving or
        // expanding.
        if ((playlistExpandable) && (!Audio555933_PlaylistManager.isSavingOrExpanding(this))) {
            savePlaylist();
        }

        // Both flags are cleared so the next onStart binds again; audioService keeps its
        // reference.
        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager
                    .unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
    }

    @Override
    protected void setContentView() {
        // The screen's layout is audio_main.
        setContentView(com.mivorio.dev842139.app998839.R.layout.audio_main);
    }

    /**
     * Inner class, so it reads and replaces the activity's playlist and service fields directly.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev842139.app998839.Audio555933.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)
                    || "com.mivorio.dev842139.app998839.Audio555933.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                final Playlist pList = Audio555933_PlaylistManager.getCurrentPlaylist();
                if (pList != null) {
                    // The service takes the new list only when it holds this screen's list.
                    boolean samePlaylist = (audioService != null)
                            && (pList.isSameList(audioService.getPlaylist()));
                    // The screen adopts the new list whether or not the service holds the same
                    // one.
                    playlist = pList;
                    refreshPlaylistAdapter();

                    if (samePlaylist) {
                        // The track the service plays stays current in the new list.
                        AudioItem current = audioService.getCurrentItem();
                        if (current != null) {
                            // For example, if the service is playing the item with uri "b" and the
                            // new list holds "b" at index 2, the current index becomes 2.
                            playlist.setCurrentIndex(playlist.indexOfUri(current.uri));
                        }
                        audioService.setPlaylist(playlist);
                        audioService.startPosition = 0;
                    }
                }
            } else if ("com.mivorio.dev842139.app998839.Audio555933.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // With no saved list loaded, the list is expanded from the resource arrays and
                // arrives later as PLAYLIST_EXPANDED.
                expandPlaylist();
            }
            // PLAYLIST_SAVED and ERROR need nothing here: this screen has no refresh progress to
            // stop.
        }
    }
}
