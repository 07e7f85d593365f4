package com.mivorio.dev842139.app998839;

import android.app.PendingIntent;
import android.app.Service;
import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev842139.app998839.Playlist.AdvanceReason;
import com.mivorio.dev842139.app998839.Playlist.RepeatMode;
import com.mivorio.dev842139.app998839.Playlist.ShuffleMode;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with the platform MediaPlayer: bundled tracks from the
 * playlist's asset folder, remote ones streamed. Screens bind to it, hand it their playlist and
 * send it start intents; it tells them what happens through local broadcasts. The playlist
 * managers reach it through the static hooks, from their worker threads and without binding.
 */
public class AudioService extends Service {

	/** Names are sent as the STATE extra and read back with valueOf. */
	public enum PlaybackState {
		Preparing, Playing, Paused, Stopped
	}

	private static final String P = "com.mivorio.dev842139.app998839.";
	private static final String ACTION_PLAY = P + "audio.action.PLAY";
	private static final String ACTION_PAUSE = P + "audio.action.PAUSE";
	private static final String ACTION_STOP = P + "audio.action.STOP";
	private static final String ACTION_PREVIOUS = P + "audio.action.PREVIOUS";
	private static final String ACTION_NEXT = P + "audio.action.NEXT";
	private static final String EXTRA_TRACK_INDEX = P + "extra.TRACK_INDEX";
	private static final String EXTRA_PLAYER_TYPE = P + "extra.PLAYER_TYPE";
	private static final String EXTRA_PLAYLIST_ID = P + "extra.PLAYLIST_ID";
	private static final String EXTRA_PLAYLIST_LOAD_INTENT = P + "extra.PLAYLIST_LOAD_INTENT";

	/** The running service, for the static hooks; null when none runs. */
	private static volatile AudioService instance;

	/** Offset in ms at which the next track starts, when playback continues; screens write 0. */
	public int startPosition;

	/** False: the next track starts from its beginning, whatever startPosition holds. */
	private boolean continuePlayback;

	/** The list the service plays from. */
	private Playlist playlist;

	/** Id of the list a deferred play waits for (it asked a manager to load it); null when none waits. */
	private String awaitedPlaylistId;

	/** Track the deferred play starts once its list is loaded. */
	private int awaitedTrackIndex = -1;

	/** True once the list held has been expanded again by its manager since it was handed over. */
	private boolean playlistStale;

	private RepeatMode repeatMode = RepeatMode.OFF;
	private PlaybackState state = PlaybackState.Stopped;
	private int playerType;
	private MediaPlayer player;
	private boolean prepared;
	private AudioItem currentItem;

	@Override
	public void onCreate() {
		super.onCreate();
		// Cleared in onDestroy only while it still points here, so a destroyed older instance
		// cannot clear a newer one.
		instance = this;
	}

	@Override
	public void onDestroy() {
		if (instance == this) {
			instance = null;
		}
		releasePlayer();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<AudioService>(this);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// A null intent is treated as no action.
		String action = intent != null ? intent.getAction() : null;
		if (ACTION_PLAY.equals(action)) {
			// Without the extra, the previous player type is kept.
			playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, playerType);
			// -1 means the current track, or the first one (see play).
			int index = intent.getIntExtra(EXTRA_TRACK_INDEX, -1);
			String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
			PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
			// The play is deferred only when both the id and the load intent are given and the
			// held list is missing, stale or another list. Otherwise the held list plays at once.
			if (playlistId != null && loadIntent != null
					&& (playlist == null || playlistStale || !playlistId.equals(playlist.id))) {
				// Deferred play: the list is loaded by its manager first, see onPlaylistLoaded.
				awaitedPlaylistId = playlistId;
				awaitedTrackIndex = index;
				try {
					loadIntent.send();
				} catch (PendingIntent.CanceledException e) {
					// A cancelled load intent drops the deferred play. Nothing plays and nothing
					// is broadcast.
					awaitedPlaylistId = null;
				}
			} else {
				// resume is true, so a paused track at the same index goes on.
				play(index, true);
			}
		} else if (ACTION_PAUSE.equals(action)) {
			if (state == PlaybackState.Playing && player != null) {
				player.pause();
				setState(PlaybackState.Paused);
			}
		} else if (ACTION_STOP.equals(action)) {
			stop();
		} else if (ACTION_PREVIOUS.equals(action)) {
			if (playlist != null) {
				playlist.previous();
				// With resume false, the player is rebuilt even when the index did not change.
				play(playlist.getCurrentIndex(), false);
			}
		} else if (ACTION_NEXT.equals(action)) {
			// When next reports no track, playback is left as it is.
			if (playlist != null && playlist.next(AdvanceReason.MANUAL)) {
				play(playlist.getCurrentIndex(), false);
			}
		}
		// The bind action (audio.action.START) needs nothing here.
		return START_NOT_STICKY;
	}

	public String getPlayAction() {
		return ACTION_PLAY;
	}

	public String getPauseAction() {
		return ACTION_PAUSE;
	}

	public String getStopAction() {
		return ACTION_STOP;
	}

	public String getPreviousAction() {
		return ACTION_PREVIOUS;
	}

	public String getNextAction() {
		return ACTION_NEXT;
	}

	public Playlist getPlaylist() {
		return playlist;
	}

	public void setPlaylist(Playlist playlist) {
		this.playlist = playlist;
		// A list handed over is no longer stale, and takes the service's current state.
		playlistStale = false;
		if (playlist != null) {
			playlist.playbackState = state;
		}
	}

	public void setContinuePlayback(boolean continuePlayback) {
		this.continuePlayback = continuePlayback;
	}

	public PlaybackState getPlaybackState() {
		return state;
	}

	public boolean isPlaying() {
		return state == PlaybackState.Playing;
	}

	public boolean isPaused() {
		return state == PlaybackState.Paused;
	}

	public boolean isStopped() {
		return state == PlaybackState.Stopped;
	}

	/** True while the current track comes from the network. */
	public boolean isStreaming() {
		return currentItem != null && !currentItem.isAsset() && state != PlaybackState.Stopped;
	}

	/** True when the current track's duration and position can be read. */
	public boolean isPrepared() {
		return prepared && player != null;
	}

	/** Position in ms, -1 when unknown. */
	public int getCurrentPosition() {
		return isPrepared() ? player.getCurrentPosition() : -1;
	}

	/** Duration in ms, -1 when unknown. */
	public int getDuration() {
		return isPrepared() ? player.getDuration() : -1;
	}

	/** The current track's title (its uri when untitled), or the no_track text when idle. */
	public String getNowPlayingText() {
		if (currentItem == null || state == PlaybackState.Stopped) {
			return getString(R.string.no_track);
		}
		return currentItem.title != null && currentItem.title.length() > 0 ? currentItem.title : currentItem.uri;
	}

	public AudioItem getCurrentItem() {
		return currentItem;
	}

	public void seekTo(int position) {
		if (isPrepared()) {
			player.seekTo(position);
			Intent intent = broadcast("POSITION_CHANGED");
			intent.putExtra(P + "extra.SEEK_POSITION", position);
			send(intent);
		}
	}

	public RepeatMode getRepeatMode() {
		// Without a playlist, the mode last set on the service is reported.
		return playlist != null ? playlist.repeatMode : repeatMode;
	}

	public void setRepeatMode(RepeatMode mode) {
		repeatMode = mode;
		if (playlist != null) {
			playlist.repeatMode = mode;
		}
	}

	public ShuffleMode getShuffleMode() {
		return playlist != null ? playlist.shuffleMode : ShuffleMode.SEQUENTIAL;
	}

	/**
	 * Plays the track at index (the current one, or the first, when index is negative). With
	 * resume, a track paused at that index goes on instead of starting over.
	 */
	private void play(int index, boolean resume) {
		if (playlist == null || playlist.size() == 0) {
			return;
		}
		if (index < 0) {
			// For example, a current index of -1 gives track 0.
			index = Math.max(playlist.getCurrentIndex(), 0);
		}
		AudioItem item = playlist.getItem(index);
		if (item == null) {
			return;
		}
		// Items are compared by identity, not isSameAs, so an equal item from a re-expanded list
		// starts over.
		if (resume && state == PlaybackState.Paused && item == currentItem && isPrepared()) {
			player.start();
			setState(PlaybackState.Playing);
			return;
		}
		playlist.setCurrentIndex(index);
		// The old player is released before the field is replaced, and the listeners below compare
		// mp with player, so late callbacks from it are ignored.
		releasePlayer();
		currentItem = item;
		player = new MediaPlayer();
		player.setAudioStreamType(AudioManager.STREAM_MUSIC);
		player.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
			@Override
			public void onPrepared(MediaPlayer mp) {
				if (mp != player) {
					return;
				}
				prepared = true;
				// startPosition applies only with continuePlayback. It is reset in any case, so it
				// affects one track at most.
				if (continuePlayback && startPosition > 0) {
					mp.seekTo(startPosition);
				}
				startPosition = 0;
				mp.start();
				setState(PlaybackState.Playing);
			}
		});
		player.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
			@Override
			public void onCompletion(MediaPlayer mp) {
				if (mp != player) {
					return;
				}
				if (playlist != null && playlist.next(AdvanceReason.TRACK_ENDED)) {
					play(playlist.getCurrentIndex(), false);
				} else {
					stop();
				}
			}
		});
		player.setOnErrorListener(new MediaPlayer.OnErrorListener() {
			@Override
			public boolean onError(MediaPlayer mp, int what, int extra) {
				// Returning true marks the error handled, so the platform does not also call
				// onCompletion for it.
				fail("Unable to play " + getNowPlayingText() + " (" + what + ")");
				return true;
			}
		});
		try {
			if (item.isAsset()) {
				// For example, folder "music" and uri "a.mp3" open "music/a.mp3". With no folder,
				// the uri is used as it is.
				String path = playlist.folder != null && playlist.folder.length() > 0
						? playlist.folder + "/" + item.uri : item.uri;
				// openFd only opens assets stored uncompressed. Others throw here and the track
				// fails to open.
				AssetFileDescriptor descriptor = getAssets().openFd(path);
				try {
					player.setDataSource(descriptor.getFileDescriptor(), descriptor.getStartOffset(),
							descriptor.getLength());
				} finally {
					// The player does not need the descriptor after setDataSource returns.
					descriptor.close();
				}
			} else {
				player.setDataSource(item.uri);
			}
		} catch (IOException | RuntimeException e) {
			fail("Unable to open " + item.uri);
			return;
		}
		// Screens hear of the new track and state before the asynchronous prepare ends in
		// onPrepared.
		setState(PlaybackState.Preparing);
		send(broadcast("TRACK_CHANGED"));
		Intent text = broadcast("NOW_PLAYING_TEXT_CHANGED");
		text.putExtra(P + "extra.NOW_PLAYING_TEXT", getNowPlayingText());
		send(text);
		player.prepareAsync();
	}

	private void stop() {
		releasePlayer();
		setState(PlaybackState.Stopped);
	}

	private void fail(String message) {
		// Stopping first makes the ERROR broadcast follow STATE_CHANGED Stopped.
		stop();
		Intent intent = broadcast("ERROR");
		intent.putExtra(P + "extra.ERROR_MESSAGE", message);
		send(intent);
	}

	private void releasePlayer() {
		if (player != null) {
			player.release();
			player = null;
		}
		prepared = false;
	}

	private void setState(PlaybackState newState) {
		state = newState;
		if (playlist != null) {
			playlist.playbackState = newState;
		}
		Intent intent = broadcast("STATE_CHANGED");
		intent.putExtra(P + "extra.STATE", newState.name());
		intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
		send(intent);
	}

	private static Intent broadcast(String name) {
		Intent intent = new Intent(P + "broadcast." + name);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		return intent;
	}

	private void send(Intent intent) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
	}

	/**
	 * Called by a playlist manager when it has loaded a list (null when it loaded nothing). Runs on
	 * the main thread: a deferred play that waits for this list's id adopts it and plays.
	 */
	public static void onPlaylistLoaded(final Playlist loaded) {
		// Managers call this from worker threads. Posting keeps every access to service fields on
		// the main thread.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AudioService service = instance;
				// A list that arrives when no play waits, or with another id, is ignored.
				if (service != null && loaded != null && loaded.id != null
						&& loaded.id.equals(service.awaitedPlaylistId)) {
					service.awaitedPlaylistId = null;
					service.setPlaylist(loaded);
					// resume is false, so the awaited track starts from the beginning.
					service.play(service.awaitedTrackIndex, false);
				}
			}
		});
	}

	/**
	 * Called by a playlist manager when it has expanded a list, with the list as it was before
	 * expanding. Runs on the main thread: if the service holds that list, it is marked stale.
	 */
	public static void onPlaylistExpanded(final Playlist source) {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				AudioService service = instance;
				if (service != null && service.playlist != null && service.playlist.isSameList(source)) {
					service.playlistStale = true;
				}
			}
		});
	}
}
