package com.mivorio.dev842139.app998839;

/** Stand-in for the ad service's configuration: the sizes an ad slot may ask for. */
public final class AdConfig {

	private AdConfig() {
	}

	public enum AdSize {
		STANDARD
	}
}
