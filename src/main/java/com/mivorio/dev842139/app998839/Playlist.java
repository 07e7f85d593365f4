package com.mivorio.dev842139.app998839;

import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.util.Xml;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

/**
 * The tracks of a screen with their play order, current track and modes. Built by a
 * {@link PlaylistExpander}, saved and read back by a {@link PlaylistLoader}; handed between the
 * screens, the managers and the audio service through static holders, never parcelled.
 */
public class Playlist {

	public enum ShuffleMode {
		SEQUENTIAL, SHUFFLE
	}

	public enum RepeatMode {
		OFF, ONE_TRACK, ALL_TRACKS
	}

	public enum ExpandMode {
		AUTOMATIC
	}

	/** Why the player moves on: the user asked (MANUAL) or the track came to its end. */
	public enum AdvanceReason {
		MANUAL, TRACK_ENDED
	}

	private static final String TAG = "Playlist";

	public String id;
	public String name;
	/** Asset folder of the bundled tracks, e.g. "Audio555897/playlist_1". */
	public String folder;
	public String ownerClassName;
	public String description;
	public String author;
	public String artist;
	public String album;
	public String year;
	public String genre;
	public String link;
	public String imageUrl;
	public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
	public RepeatMode repeatMode = RepeatMode.OFF;
	public AudioService.PlaybackState playbackState = AudioService.PlaybackState.Stopped;
	/** Time (ms) the track list was built or expanded. */
	public long timestamp;

	/**
	 * items and order always have the same size, and order is a permutation of 0..size-1.
	 */
	private final List<AudioItem> items = new ArrayList<AudioItem>();
	/** Play order: indexes into items, in the order shuffle() made (natural order until then). */
	private final List<Integer> order = new ArrayList<Integer>();
	/**
	 * Either -1 or an index into items; it is never a play position.
	 */
	private int currentIndex = -1;

	void add(AudioItem item) {
		// A new item joins order at its own index even when shuffled, so it plays last until
		// shuffle() runs again.
		order.add(items.size());
		items.add(item);
	}

	public int size() {
		return items.size();
	}

	/** The item at index, or null for a bad index. */
	public AudioItem getItem(int index) {
		return isValidIndex(index) ? items.get(index) : null;
	}

	public boolean isValidIndex(int index) {
		return index >= 0 && index < items.size();
	}

	/** Index of the current item, -1 when there is none. */
	public int getCurrentIndex() {
		return currentIndex;
	}

	/** A bad index leaves no current item. */
	public void setCurrentIndex(int index) {
		// For example, 5 on a 3-item list gives -1, not the last item.
		currentIndex = isValidIndex(index) ? index : -1;
	}

	public boolean isCurrentIndex(int index) {
		return isValidIndex(index) && index == currentIndex;
	}

	public AudioItem getCurrentItem() {
		return getItem(currentIndex);
	}

	/** Index of this very item object, -1 when absent; see indexOfUri for a copy of an item. */
	public int indexOf(AudioItem item) {
		for (int i = 0; i < items.size(); i++) {
			// Compares identity, not equals, so two items with the same uri are told apart.
			if (items.get(i) == item) {
				return i;
			}
		}
		return -1;
	}

	/** Index of the first item with this uri, -1 when absent. */
	public int indexOfUri(String uri) {
		if (uri != null) {
			for (int i = 0; i < items.size(); i++) {
				if (uri.equals(items.get(i).uri)) {
					return i;
				}
			}
		}
		return -1;
	}

	/** The uri (cache key) of the item at index, null for a bad index. */
	public String getUri(int index) {
		AudioItem item = getItem(index);
		return item == null ? null : item.uri;
	}

	/** The play order in use: the shuffled order in SHUFFLE mode, else the list order. */
	private int playPosition(int index) {
		// In SEQUENTIAL mode the shuffled order is kept but ignored, so switching back to SHUFFLE
		// resumes it. indexOf is a linear scan.
		return shuffleMode == ShuffleMode.SHUFFLE ? order.indexOf(index) : index;
	}

	private int atPlayPosition(int position) {
		return shuffleMode == ShuffleMode.SHUFFLE ? order.get(position) : position;
	}

	/**
	 * Moves to the next item in play order. A track that ended under ONE_TRACK plays again; past
	 * the last item ALL_TRACKS starts over. Returns false (and stays) at the end with no repeat,
	 * or when the list is empty.
	 */
	public boolean next(AdvanceReason reason) {
		if (items.isEmpty()) {
			return false;
		}
		if (currentIndex == -1) {
			// With no current item, play starts at position 0: the first item, or order[0] when
			// shuffled.
			currentIndex = atPlayPosition(0);
			return true;
		}
		// Only a track that ended repeats; a MANUAL next still moves on under ONE_TRACK.
		if (repeatMode == RepeatMode.ONE_TRACK && reason == AdvanceReason.TRACK_ENDED) {
			return true;
		}
		// With order [2,0,1] and current 0, the position is 1 + 1 = 2, so current becomes order[2]
		// = 1.
		int position = playPosition(currentIndex) + 1;
		if (position >= items.size()) {
			if (repeatMode != RepeatMode.ALL_TRACKS) {
				// currentIndex stays on the last item.
				return false;
			}
			position = 0;
		}
		currentIndex = atPlayPosition(position);
		return true;
	}

	/** Moves to the previous item in play order; before the first, ALL_TRACKS goes to the last. */
	public void previous() {
		if (items.isEmpty()) {
			return;
		}
		// With no current item, the first item in play order is selected.
		int position = currentIndex == -1 ? 0 : playPosition(currentIndex) - 1;
		if (position < 0) {
			// Without ALL_TRACKS, previous from the first item stays on it.
			position = repeatMode == RepeatMode.ALL_TRACKS ? items.size() - 1 : 0;
		}
		currentIndex = atPlayPosition(position);
	}

	/** Makes a new random play order that starts with the current item (which stays current). */
	public void shuffle() {
		// All indexes are shuffled, then the current one is moved to the front so next() goes on
		// from the track playing.
		Collections.shuffle(order);
		if (currentIndex != -1) {
			// Integer.valueOf makes this remove(Object), not remove(int index).
			order.remove(Integer.valueOf(currentIndex));
			order.add(0, currentIndex);
		}
	}

	/** True when the other list plays the same tracks (by uri) in the same order. */
	public boolean hasSameOrder(Playlist other) {
		if (other == null || other.size() != size()) {
			return false;
		}
		// Each list is walked in its own order array, whatever its shuffleMode; two null uris
		// match.
		for (int i = 0; i < order.size(); i++) {
			String uri = items.get(order.get(i)).uri;
			String otherUri = other.items.get(other.order.get(i)).uri;
			if (uri == null ? otherUri != null : !uri.equals(otherUri)) {
				return false;
			}
		}
		return true;
	}

	/** The same list (maybe another build or load of it): the same non-null id. */
	public boolean isSameList(Playlist other) {
		// Two lists with null ids are never the same list.
		return other != null && id != null && id.equals(other.id);
	}

	/** The same instance. */
	public boolean isEqualTo(Object other) {
		return this == other;
	}

	/** Called before the screens compare their list with the service's; nothing is shared to sync. */
	public static void syncShared() {
	}

	/** True when any entry of the screen's arrays is a list or feed to expand. */
	public static boolean isExpandable(Context context, int typesRes, int filesRes) {
		Resources res = context.getResources();
		String[] types = res.getStringArray(typesRes);
		String[] files = res.getStringArray(filesRes);
		// types drives the loop; a missing file entry is passed as null.
		for (int i = 0; i < types.length; i++) {
			if (AudioItem.TrackType.fromCode(types[i], i < files.length ? files[i] : null).isExpandable()) {
				return true;
			}
		}
		return false;
	}

	/** The whole stream as UTF-8 text, without a byte order mark; closes the stream. */
	static String readAll(InputStream in) throws IOException {
		StringBuilder text = new StringBuilder();
		try {
			Reader reader = new InputStreamReader(in, StandardCharsets.UTF_8);
			char[] buffer = new char[4096];
			int count;
			while ((count = reader.read(buffer)) > 0) {
				text.append(buffer, 0, count);
			}
		} finally {
			// Closes the stream even when decoding fails.
			in.close();
		}
		// A UTF-8 byte order mark decodes to U+FEFF; it is dropped so "[playlist]" and JSON are
		// read from the first char.
		if (text.length() > 0 && text.charAt(0) == '\uFEFF') {
			text.deleteCharAt(0);
		}
		return text.toString();
	}

	/**
	 * Builds a Playlist from the four parallel arrays of a screen (files, titles, descriptions,
	 * track types). Entries of an expandable type (an .m3u/.pls list or an RSS feed, bundled
	 * under the playlist's asset folder or at an http(s) uri) are fetched and replaced by the
	 * tracks they list; that runs on the managers' worker threads and can be cancelled from
	 * another thread.
	 */
	public static class PlaylistExpander {
		public String path;
		public ExpandMode expandMode = ExpandMode.AUTOMATIC;
		public ShuffleMode shuffleMode = ShuffleMode.SEQUENTIAL;
		public RepeatMode repeatMode = RepeatMode.OFF;
		public String ownerClassName;
		public String description;
		public String author;
		public String artist;
		public String album;
		public String year;
		public String genre;
		public String link;
		public String imageUrl;

		private final Context context;
		private final String id;
		private final String name;
		private final List<String[]> entries = new ArrayList<String[]>();
		/**
		 * Volatile because build() runs on a worker thread while other threads check state and
		 * call cancel().
		 */
		private volatile PlaylistLoader.LoaderState state = PlaylistLoader.LoaderState.PENDING;
		private volatile boolean cancelled;

		/** For a screen, which sets path ("AudioNNN/playlist_K"), the list's id and folder. */
		public PlaylistExpander(Context context) {
			// The application context is kept, so a long build does not hold on to the screen.
			this.context = context.getApplicationContext();
			this.id = null;
			this.name = null;
		}

		/** For a manager, rebuilding the list with this id (also its asset folder) and name. */
		public PlaylistExpander(String id, String name) {
			// No context here; fetch then falls back to MivorioApplication.getContext() for
			// assets.
			this.context = null;
			this.id = id;
			this.name = name;
		}

		public PlaylistExpander addTracks(Context context, int filesRes, int titlesRes, int descriptionsRes, int typesRes) {
			Resources res = context.getResources();
			return addTracks(res.getStringArray(filesRes), res.getStringArray(titlesRes),
					res.getStringArray(descriptionsRes), res.getStringArray(typesRes));
		}

		public PlaylistExpander addTracks(String[] files, String[] titles, String[] descriptions, String[] types) {
			for (int i = 0; i < files.length; i++) {
				// files sets the count; shorter titles, descriptions or types arrays give null for
				// the missing entries.
				entries.add(new String[] { files[i], at(titles, i), at(descriptions, i), at(types, i) });
			}
			return this;
		}

		private static String at(String[] values, int i) {
			return values != null && i < values.length ? values[i] : null;
		}

		public boolean isPending() {
			return state == PlaylistLoader.LoaderState.PENDING && !cancelled;
		}

		public boolean isRunning() {
			return state == PlaylistLoader.LoaderState.RUNNING && !cancelled;
		}

		public boolean isCancelled() {
			return cancelled;
		}

		/** Stops a build under way at its next entry; build() then returns null. */
		public void cancel() {
			cancelled = true;
		}

		/**
		 * The playlist, with expandable entries replaced by their tracks. Null when cancelled, or
		 * when there was something to expand and no track came of it; an entry that cannot be
		 * fetched or read is left out.
		 */
		public Playlist build() {
			state = PlaylistLoader.LoaderState.RUNNING;
			Playlist playlist = new Playlist();
			// path wins over the constructor's id; folder is always the same as id.
			playlist.id = path != null ? path : id;
			playlist.folder = playlist.id;
			playlist.name = name;
			playlist.ownerClassName = ownerClassName;
			playlist.description = description;
			playlist.author = author;
			playlist.artist = artist;
			playlist.album = album;
			playlist.year = year;
			playlist.genre = genre;
			playlist.link = link;
			playlist.imageUrl = imageUrl;
			playlist.shuffleMode = shuffleMode;
			playlist.repeatMode = repeatMode;
			boolean expanded = false;
			for (String[] entry : entries) {
				// Checked once per entry, so a fetch already under way finishes or times out
				// first.
				if (cancelled) {
					break;
				}
				AudioItem.TrackType type = AudioItem.TrackType.fromCode(entry[3], entry[0]);
				if (!type.isExpandable()) {
					// A plain entry keeps the screen's title and description.
					playlist.add(new AudioItem(entry[0], entry[1], entry[2], type));
					continue;
				}
				expanded = true;
				try {
					String text = fetch(entry[0], playlist.folder);
					List<AudioItem> tracks = type == AudioItem.TrackType.FEED ? parseFeed(text)
							: parseList(text, entry[0], entry[2]);
					for (AudioItem track : tracks) {
						playlist.add(track);
					}
				} catch (IOException e) {
					Log.w(TAG, "cannot expand " + entry[0], e);
				}
			}
			// DONE even when cancelled or about to return null, so isRunning is false from here
			// on.
			state = PlaylistLoader.LoaderState.DONE;
			// A list made only of plain entries may come back empty; null comes only from
			// cancelling or from expansion that gave nothing.
			if (cancelled || (expanded && playlist.size() == 0)) {
				return null;
			}
			// Shuffled after all tracks are in, since add() appends in natural order. currentIndex
			// is -1 here, so the whole order is random.
			if (playlist.shuffleMode == ShuffleMode.SHUFFLE) {
				playlist.shuffle();
			}
			playlist.timestamp = System.currentTimeMillis();
			return playlist;
		}

		/** Reads a web uri, or a bundled asset under the playlist folder. */
		private String fetch(String location, String folder) throws IOException {
			if (AudioItem.isWebUri(location)) {
				HttpURLConnection connection = (HttpURLConnection) new URL(location).openConnection();
				// 15 s to connect and 30 s between reads; a stalled server fails as an
				// IOException.
				connection.setConnectTimeout(15000);
				connection.setReadTimeout(30000);
				try {
					int code = connection.getResponseCode();
					// HttpURLConnection does not follow a redirect between http and https, so such
					// a redirect arrives here as a 3xx and fails.
					if (code != HttpURLConnection.HTTP_OK) {
						throw new IOException("HTTP " + code + " for " + location);
					}
					return readAll(connection.getInputStream());
				} finally {
					connection.disconnect();
				}
			}
			Context assets = context != null ? context : MivorioApplication.getContext();
			if (assets == null) {
				throw new IOException("no context to open asset " + location);
			}
			// For example, folder "Audio555897/playlist_1" and "list.m3u" open
			// "Audio555897/playlist_1/list.m3u".
			return readAll(assets.getAssets().open(folder + "/" + location));
		}

		/**
		 * Tracks of an .m3u or .pls list. Entries resolve against the list: a web list's relative
		 * entries against its uri, a bundled list's against its folder. A length of -1 marks a
		 * live stream.
		 */
		private List<AudioItem> parseList(String text, String location, String entryDescription) throws IOException {
			List<AudioItem> tracks = new ArrayList<AudioItem>();
			// Handles CRLF, CR and LF line endings.
			String[] lines = text.split("\r\n|\r|\n");
			boolean pls = false;
			for (String line : lines) {
				if (line.trim().length() > 0) {
					// Only the first non-blank line decides: "[playlist]" means .pls, anything
					// else .m3u.
					pls = line.trim().equalsIgnoreCase("[playlist]");
					break;
				}
			}
			if (pls) {
				// TreeMap sorts by entry number, so File10 follows File9 whatever the line order.
				Map<Integer, String[]> numbered = new TreeMap<Integer, String[]>();
				for (String line : lines) {
					int equals = line.indexOf('=');
					if (equals < 0) {
						continue;
					}
					// Locale.ROOT lowercases "FILE1" to "file1" under every locale, Turkish
					// included.
					String key = line.substring(0, equals).trim().toLowerCase(java.util.Locale.ROOT);
					String value = line.substring(equals + 1).trim();
					// File1=, Title1= and Length1= fill slots 0, 1 and 2 of entry 1.
					int field = key.startsWith("file") ? 0 : key.startsWith("title") ? 1 : key.startsWith("length") ? 2 : -1;
					if (field < 0) {
						continue;
					}
					try {
						// "file12" gives 12 and "length3" gives 3; a key such as "filex" throws
						// and is skipped.
						int number = Integer.parseInt(key.substring(field == 0 ? 4 : field == 1 ? 5 : 6));
						if (!numbered.containsKey(number)) {
							numbered.put(number, new String[3]);
						}
						// A later line with the same key and number overwrites the earlier value.
						numbered.get(number)[field] = value;
					} catch (NumberFormatException e) {
						// Not a numbered entry (e.g. NumberOfEntries).
					}
				}
				for (String[] values : numbered.values()) {
					// An entry with a title or length but no File is dropped.
					if (values[0] != null && values[0].length() > 0) {
						// A negative length marks a live stream; a missing or unreadable length
						// counts as 0, a file.
						tracks.add(track(location, values[0], values[1], length(values[2]) < 0, entryDescription));
					}
				}
				return tracks;
			}
			String title = null;
			boolean live = false;
			for (String line : lines) {
				line = line.trim();
				if (line.startsWith("#EXTINF:")) {
					String info = line.substring(8);
					int comma = info.indexOf(',');
					// "#EXTINF:123,Artist - Song" gives duration 123 and title "Artist - Song";
					// attributes after the number are cut at the first space.
					String duration = (comma < 0 ? info : info.substring(0, comma)).trim();
					int space = duration.indexOf(' ');
					live = length(space < 0 ? duration : duration.substring(0, space)) < 0;
					title = comma < 0 ? null : info.substring(comma + 1).trim();
				} else if (line.length() > 0 && !line.startsWith("#")) {
					tracks.add(track(location, line, title, live, entryDescription));
					// EXTINF applies only to the next uri line, so it is reset here.
					title = null;
					live = false;
				}
			}
			return tracks;
		}

		private static int length(String value) {
			try {
				// Parsed as a double so "12.5" works. The cast truncates, so -0.5 becomes 0 and is
				// not live.
				return value == null ? 0 : (int) Double.parseDouble(value.trim());
			} catch (NumberFormatException e) {
				return 0;
			}
		}

		private static AudioItem track(String location, String entry, String title, boolean live, String description)
				throws IOException {
			AudioItem.TrackType type = live ? AudioItem.TrackType.STREAM : AudioItem.TrackType.FILE;
			String uri;
			if (entry.contains("://")) {
				uri = entry;
			} else if (AudioItem.isWebUri(location)) {
				uri = new URL(new URL(location), entry).toString();
			} else {
				int slash = location.lastIndexOf('/');
				// For example, "sub/list.m3u" with "a.mp3" gives "sub/a.mp3".
				uri = (slash < 0 ? "" : location.substring(0, slash + 1)) + entry;
				type = AudioItem.TrackType.ASSET;
			}
			if (title == null || title.length() == 0) {
				title = entry.substring(entry.lastIndexOf('/') + 1);
			}
			return new AudioItem(uri, title, description, type);
		}

		/** Tracks of an RSS feed: one per item with an enclosure. */
		private List<AudioItem> parseFeed(String text) throws IOException {
			List<AudioItem> tracks = new ArrayList<AudioItem>();
			try {
				XmlPullParser parser = Xml.newPullParser();
				parser.setInput(new StringReader(text));
				AudioItem item = null;
				// Stops early when cancelled; the tracks found so far are returned, and build()
				// then returns null.
				for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT && !cancelled; event = parser.next()) {
					String tag = parser.getName();
					if (event == XmlPullParser.START_TAG) {
						if ("item".equals(tag)) {
							// A new <item> drops an unfinished one.
							item = new AudioItem(null, null, null, AudioItem.TrackType.FILE);
						} else if (item != null && "title".equals(tag)) {
							item.title = parser.nextText().trim();
						} else if (item != null && "description".equals(tag)) {
							item.description = parser.nextText().trim();
						} else if (item != null && "enclosure".equals(tag)) {
							// Only the url is read; a later enclosure replaces an earlier one.
							item.uri = parser.getAttributeValue(null, "url");
						}
					} else if (event == XmlPullParser.END_TAG && "item".equals(tag)) {
						// An item without an enclosure url is skipped.
						if (item != null && item.uri != null && item.uri.length() > 0) {
							tracks.add(item);
						}
						item = null;
					}
				}
			} catch (XmlPullParserException e) {
				// Wrapped so that build's single IOException catch drops the feed.
				throw new IOException("bad feed: " + e.getMessage(), e);
			}
			return tracks;
		}
	}

	/**
	 * Saves a Playlist as JSON to a private file, with the time its track list was built, and
	 * opens and reads it back. The managers set state to CANCELLED from the main thread to stop
	 * an open under way.
	 */
	public static class PlaylistLoader {
		public enum LoaderState {
			PENDING, RUNNING, DONE, FAILED, CANCELLED
		}

		/**
		 * open() refuses a file of any other version.
		 */
		private static final int VERSION = 1;

		public volatile LoaderState state = LoaderState.PENDING;
		/** Time (ms) the opened or saved list was built. */
		public long timestamp;

		private final Playlist playlist;
		private JSONObject opened;

		/** For reading: open, then read. */
		public PlaylistLoader() {
			this.playlist = null;
		}

		/** For saving the given list. */
		public PlaylistLoader(Playlist playlist) {
			this.playlist = playlist;
		}

		public boolean isPending() {
			return state == LoaderState.PENDING;
		}

		public boolean isRunning() {
			return state == LoaderState.RUNNING;
		}

		public boolean isFailed() {
			return state == LoaderState.FAILED;
		}

		public boolean isCancelled() {
			return state == LoaderState.CANCELLED;
		}

		/**
		 * Opens and parses the file and sets timestamp. Throws FileNotFoundException when the file
		 * is absent, IOException when it cannot be read or parsed; returns early, CANCELLED, when
		 * cancelled.
		 */
		public void open(Context context, String filename) throws IOException {
			// Cancelled before starting: nothing is read and state stays CANCELLED.
			if (state == LoaderState.CANCELLED) {
				return;
			}
			state = LoaderState.RUNNING;
			try {
				String text = readAll(context.openFileInput(filename));
				// Checked again after the read, so a cancel during it skips parsing.
				if (state == LoaderState.CANCELLED) {
					return;
				}
				JSONObject root = new JSONObject(text);
				if (root.getInt("version") != VERSION) {
					throw new IOException("unknown playlist file version in " + filename);
				}
				// The root timestamp is read; the copy inside "playlist" is not.
				timestamp = root.getLong("timestamp");
				opened = root.getJSONObject("playlist");
			} catch (JSONException e) {
				state = LoaderState.FAILED;
				throw new IOException("bad playlist file " + filename, e);
			} catch (IOException e) {
				// A cancel that raced the failure keeps CANCELLED.
				if (state != LoaderState.CANCELLED) {
					state = LoaderState.FAILED;
				}
				throw e;
			}
			if (state != LoaderState.CANCELLED) {
				state = LoaderState.DONE;
			}
		}

		/** The list that open() parsed, with its timestamp; throws if there is none or it is bad. */
		public Playlist read(Context context) throws IOException {
			if (opened == null) {
				throw new IOException("no playlist file opened");
			}
			try {
				Playlist list = new Playlist();
				list.id = string(opened, "id");
				list.name = string(opened, "name");
				list.folder = string(opened, "folder");
				list.ownerClassName = string(opened, "ownerClassName");
				list.description = string(opened, "description");
				list.author = string(opened, "author");
				list.artist = string(opened, "artist");
				list.album = string(opened, "album");
				list.year = string(opened, "year");
				list.genre = string(opened, "genre");
				list.link = string(opened, "link");
				list.imageUrl = string(opened, "imageUrl");
				list.shuffleMode = ShuffleMode.valueOf(opened.getString("shuffleMode"));
				list.repeatMode = RepeatMode.valueOf(opened.getString("repeatMode"));
				list.playbackState = AudioService.PlaybackState.valueOf(opened.getString("playbackState"));
				JSONArray items = opened.getJSONArray("items");
				for (int i = 0; i < items.length(); i++) {
					JSONObject o = items.getJSONObject(i);
					AudioItem item = new AudioItem(string(o, "uri"), string(o, "title"), string(o, "description"),
							AudioItem.TrackType.fromCode(string(o, "type"), string(o, "uri")));
					item.artist = string(o, "artist");
					item.album = string(o, "album");
					item.year = string(o, "year");
					item.composer = string(o, "composer");
					list.add(item);
				}
				JSONArray order = opened.getJSONArray("order");
				List<Integer> saved = new ArrayList<Integer>();
				for (int i = 0; i < order.length(); i++) {
					saved.add(order.getInt(i));
				}
				// Same size and containing every index means a permutation, since a duplicate
				// would leave an index out; otherwise natural order is kept.
				if (saved.size() == list.size() && saved.containsAll(list.order)) {
					list.order.clear();
					list.order.addAll(saved);
				}
				// A saved index out of range becomes -1.
				list.setCurrentIndex(opened.getInt("currentIndex"));
				list.timestamp = timestamp;
				return list;
			} catch (JSONException | IllegalArgumentException e) {
				throw new IOException("bad playlist in file", e);
			}
		}

		private static String string(JSONObject o, String key) throws JSONException {
			// A JSON null and a missing key both read as null.
			return o.isNull(key) ? null : o.getString(key);
		}

		/**
		 * Writes the list to the file through a temporary file. The list's own timestamp is
		 * stored, not the time of saving, so re-saving does not make an old list fresh.
		 */
		public void save(Context context, String filename) throws IOException {
			if (playlist == null) {
				throw new IOException("no playlist to save");
			}
			state = LoaderState.RUNNING;
			try {
				JSONObject list = new JSONObject();
				// org.json's put with a null value leaves the key out, and string() reads that
				// back as null.
				list.put("id", playlist.id);
				list.put("name", playlist.name);
				list.put("folder", playlist.folder);
				list.put("ownerClassName", playlist.ownerClassName);
				list.put("description", playlist.description);
				list.put("author", playlist.author);
				list.put("artist", playlist.artist);
				list.put("album", playlist.album);
				list.put("year", playlist.year);
				list.put("genre", playlist.genre);
				list.put("link", playlist.link);
				list.put("imageUrl", playlist.imageUrl);
				list.put("shuffleMode", playlist.shuffleMode.name());
				list.put("repeatMode", playlist.repeatMode.name());
				list.put("playbackState", playlist.playbackState.name());
				list.put("timestamp", playlist.timestamp);
				list.put("currentIndex", playlist.currentIndex);
				list.put("order", new JSONArray(playlist.order));
				JSONArray items = new JSONArray();
				for (AudioItem item : playlist.items) {
					JSONObject o = new JSONObject();
					o.put("title", item.title);
					o.put("artist", item.artist);
					o.put("album", item.album);
					o.put("year", item.year);
					o.put("composer", item.composer);
					o.put("uri", item.uri);
					o.put("description", item.description);
					// Stored by its code and read back through fromCode together with the uri.
					o.put("type", item.type.code);
					items.put(o);
				}
				list.put("items", items);
				JSONObject root = new JSONObject();
				root.put("version", VERSION);
				root.put("timestamp", playlist.timestamp);
				root.put("playlist", list);

				// Written to a .tmp file and then renamed, so a crash mid-write leaves the
				// previous file whole.
				String tempName = filename + ".tmp";
				OutputStream out = context.openFileOutput(tempName, Context.MODE_PRIVATE);
				try {
					out.write(root.toString().getBytes(StandardCharsets.UTF_8));
				} finally {
					out.close();
				}
				File temp = new File(context.getFilesDir(), tempName);
				// On failure the temp file is removed and any previous file stays as it was.
				if (!temp.renameTo(new File(context.getFilesDir(), filename))) {
					temp.delete();
					throw new IOException("cannot rename " + tempName + " to " + filename);
				}
				// This is the list's build time, the same value open() would read back.
				timestamp = playlist.timestamp;
				state = LoaderState.DONE;
			} catch (JSONException e) {
				state = LoaderState.FAILED;
				throw new IOException("cannot write playlist " + filename, e);
			} catch (IOException e) {
				state = LoaderState.FAILED;
				throw e;
			}
		}
	}
}
