/*
 * Slides the badge image along one axis with a TranslateAnimation whose offsets come from the
 * source's alignment and the badge size. The forward animation starts one badge width or height
 * away on the aligned side and ends at the layout position; the reverse one starts there and ends
 * off that side. Alignment 0 or any unknown value gives zero offsets, so nothing moves. duration
 * starts at 0 until setDuration is called.
 */
package com.calranor.crosspromotion;

import android.graphics.Point;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;

public class SlideInAnimator implements CustomAnimator {

	AnimationSource animationSource;
	long duration;
	@Override
	public void startAnimationForSource(AnimationSource source,
			ImageView imageView, Point margin, int width, int height) {
		
		animationSource = source;

		float startFromX = 0f;
		float endAtX    = 0f;

		float startFromY = 0f;
		float endAtY    = 0f;
		
		int alignment = source.getAlignment();
		
		// For example, alignment 2 (left) with width 300 moves the image from x = -300 to 0 pixels
		// relative to its layout position.
		switch (alignment) {
		case 1:
			//Slide in from top
			startFromY = -height;
			break;
		case 2:
			//Slide in from left
			startFromX = -width;
			break;
		case 3:
			//Slide in from bottom
			startFromY = height;
			break;
		case 4:
			//Slide in from right
			startFromX = width;
			break;
		default:
			break;
		}
		
		TranslateAnimation translateAnimator = new TranslateAnimation(startFromX, endAtX, startFromY, endAtY);

		translateAnimator.setDuration(duration);
		// Fill-after keeps the final offset once the animation ends, so a reversed badge stays off
		// its place until the caller removes it.
		translateAnimator.setFillAfter(true);		
		imageView.setAnimation(translateAnimator);
	}

	@Override
	public void startReverseAnimationForSource(AnimationSource source,
			ImageView imageView, Point margin, int width, int height) {
	
		animationSource = source;
		
		float startFromX = 0f;
		float endAtX    = 0f;

		float startFromY = 0f;
		float endAtY    = 0f;
		
		int alignment = source.getAlignment();
		
		switch (alignment) {
		case 1:
			//Slide out to top
			endAtY = -height;
			break;
		case 2:
			//Slide out to left
			endAtX = -width;
			break;
		case 3:
			//Slide out to bottom
			endAtY = height;
			break;
		case 4:
			//Slide out to right
			endAtX = width;
			break;
		default:
			break;
		}
		
		TranslateAnimation translateAnimator = new TranslateAnimation(startFromX, endAtX, startFromY, endAtY);
		translateAnimator.setDuration(duration);
		translateAnimator.setFillAfter(true);
		
		imageView.setAnimation(translateAnimator);

	}

	@Override
	public void setDuration(long duration) {
		this.duration = duration;
	}

	@Override
	public long getDuration() {
		return duration;
	}

	/**
	 * Always reports false, since no running state is tracked.
	 */
	@Override
	public boolean isAnimationRunning() {
		return false;
	}

}
