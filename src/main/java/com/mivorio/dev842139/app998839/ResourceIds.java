package com.mivorio.dev842139.app998839;

/** Resource ids that the views read by name. */
final class ResourceIds {

	private ResourceIds() {
	}

	static final class Styleable {
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;

		private Styleable() {
		}
	}
}
