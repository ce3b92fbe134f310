// Stand-in for the MOGA controller SDK's Controller (the controller is a device; its events reach the listener directly).
package com.bda.controller;

import android.content.Context;
import android.os.Handler;

public class Controller {

	private static Controller instance;

	private ControllerListener listener;

	public static synchronized Controller getInstance(Context context) {
		if (instance == null)
			instance = new Controller();
		return instance;
	}

	public boolean init() {
		return true;
	}

	public void setListener(ControllerListener listener, Handler handler) {
		this.listener = listener;
	}

	public void onPause() {
	}

	public void onResume() {
	}

	public void exit() {
		listener = null;
	}
}
