package com.mivorio.dev842139.app998839;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One track of a playlist. Parcelled in intents and saved instance state; its uri is also the
 * key of the track in the audio cache.
 */
public class AudioItem implements Parcelable {

	/**
	 * The kind of a track, as given by the codes of the screens' *_track_types arrays. PLAYLIST
	 * (an .m3u or .pls list) and FEED (an RSS feed) entries are expandable: expansion puts the
	 * tracks they list in their place.
	 */
	public enum TrackType {
		/**
		 * Codes are written to parcels and matched case-insensitively after trimming, so renaming
		 * one changes how saved state reads back.
		 */
		ASSET("asset"), FILE("file"), STREAM("stream"), PLAYLIST("playlist"), FEED("feed");

		public final String code;

		TrackType(String code) {
			this.code = code;
		}

		/** A live stream has no end and no size; it is neither cached nor set as a ringtone. */
		public boolean isLiveStream() {
			return this == STREAM;
		}

		public boolean isExpandable() {
			return this == PLAYLIST || this == FEED;
		}

		/**
		 * The type of the given code; an unknown or missing code is FILE for a web uri and ASSET
		 * otherwise.
		 */
		public static TrackType fromCode(String code, String uri) {
			for (TrackType type : values()) {
				// A null code is compared as "", which no type has, so it falls through to the
				// uri-based default.
				if (type.code.equalsIgnoreCase(code == null ? "" : code.trim())) {
					return type;
				}
			}
			return isWebUri(uri) ? FILE : ASSET;
		}
	}

	public String title;
	public String artist;
	public String album;
	public String year;
	public String composer;
	public String uri;
	public String description;
	public TrackType type = TrackType.FILE;

	public AudioItem() {
	}

	public AudioItem(String uri, String title, String description, TrackType type) {
		this.uri = uri;
		this.title = title;
		this.description = description;
		this.type = type;
	}

	/** An item with no uri, which is the same as no other item. */
	public static AudioItem empty() {
		return new AudioItem();
	}

	static boolean isWebUri(String uri) {
		if (uri == null) {
			return false;
		}
		String lower = uri.toLowerCase(java.util.Locale.ROOT);
		return lower.startsWith("http://") || lower.startsWith("https://");
	}

	/** True for an http(s) uri, which the share text may show. */
	public boolean hasWebUri() {
		return isWebUri(uri);
	}

	/** A remote file (not a live stream) can be downloaded into the cache. */
	public boolean isDownloadable() {
		return type == TrackType.FILE && hasWebUri();
	}

	/** A bundled track, opened as playlist folder + "/" + uri. */
	public boolean isAsset() {
		return type == TrackType.ASSET;
	}

	/** Items are the same track when both have the same non-null uri. */
	public boolean isSameAs(AudioItem other) {
		// An item with a null uri matches nothing, not even itself, so two empty() items are never
		// the same.
		return other != null && uri != null && uri.equals(other.uri);
	}

	public static boolean areSame(AudioItem a, AudioItem b) {
		if (a == null || b == null) {
			// Two nulls count as the same; one null and one item do not.
			return a == b;
		}
		return a.isSameAs(b);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// The write order must match the read order in CREATOR field by field. The type goes last,
		// as its code.
		dest.writeString(title);
		dest.writeString(artist);
		dest.writeString(album);
		dest.writeString(year);
		dest.writeString(composer);
		dest.writeString(uri);
		dest.writeString(description);
		dest.writeString(type.code);
	}

	public static final Parcelable.Creator<AudioItem> CREATOR = new Parcelable.Creator<AudioItem>() {
		@Override
		public AudioItem createFromParcel(Parcel in) {
			AudioItem item = new AudioItem();
			item.title = in.readString();
			item.artist = in.readString();
			item.album = in.readString();
			item.year = in.readString();
			item.composer = in.readString();
			item.uri = in.readString();
			item.description = in.readString();
			// An unknown code falls back on the uri, as in fromCode.
			item.type = TrackType.fromCode(in.readString(), item.uri);
			return item;
		}

		@Override
		public AudioItem[] newArray(int size) {
			return new AudioItem[size];
		}
	};
}
