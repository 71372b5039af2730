package com.ixdevo.Platnumz;

/**
 * Attribute arrays that the app's custom views read, as aapt generates them in R.
 */
final class ViewResources {
	static final class Styleable {
		/** Indices: 0 flags, 1 heightRatio, 2 parentId, 3 widthRatio. */
		static final int[] AspectRatioImageView = R.styleable.AspectRatioImageView;
	}
}
