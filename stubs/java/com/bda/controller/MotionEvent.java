// Stand-in for the MOGA controller SDK's motion event.
package com.bda.controller;

public class MotionEvent {

	public static final int AXIS_X = 0;
	public static final int AXIS_Y = 1;

	private final float x;
	private final float y;

	public MotionEvent(float x, float y) {
		this.x = x;
		this.y = y;
	}

	public float getAxisValue(int axis) {
		if (axis == AXIS_X)
			return x;
		if (axis == AXIS_Y)
			return y;
		return 0;
	}
}
