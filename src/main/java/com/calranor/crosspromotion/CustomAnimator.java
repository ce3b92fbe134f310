package com.calranor.crosspromotion;

import android.graphics.Point;
import android.widget.ImageView;

/** Animates the image of an AnimationSource when it is shown and hidden. */
public interface CustomAnimator {

	void startAnimationForSource(AnimationSource source, ImageView imageView, Point margin, int width, int height);

	void startReverseAnimationForSource(AnimationSource source, ImageView imageView, Point margin, int width, int height);

	/**
	 * Milliseconds: with 300, a hidden badge stays on screen for 299 ms and is gone at 300.
	 */
	void setDuration(long duration);

	long getDuration();

	boolean isAnimationRunning();
}
