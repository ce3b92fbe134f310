package com.calranor.crosspromotion;

/** A view owner that a CustomAnimator slides in and out. */
public interface AnimationSource {

	/** Alignment: 0 center, 1 top, 2 left, 3 bottom, 4 right. */
	int getAlignment();

	/**
	 * Called back by the animator once the reverse (hide) animation ends.
	 */
	void animationDidFinishReversed(boolean finished);
}
