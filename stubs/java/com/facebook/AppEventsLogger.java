// Stand-in for the Facebook SDK 3 app events logger: records the events logged.
package com.facebook;

import android.content.Context;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class AppEventsLogger {

	/** One logged event; valueToSum and parameters are null when not given. */
	public static class Event {
		public final String name;
		public final Double valueToSum;
		public final Bundle parameters;

		Event(String name, Double valueToSum, Bundle parameters) {
			this.name = name;
			this.valueToSum = valueToSum;
			this.parameters = parameters;
		}
	}

	private static final List<Event> events = Collections.synchronizedList(new ArrayList<Event>());

	/**
	 * The context and applicationId are ignored and nothing is sent; the SDK sends events to
	 * Facebook for the app, while this stub only records them in a list.
	 */
	public static AppEventsLogger newLogger(Context context, String applicationId) {
		return new AppEventsLogger();
	}

	public static void activateApp(Context context) {
		events.add(new Event("fb_mobile_activate_app", null, null));
	}

	public void logEvent(String eventName) {
		events.add(new Event(eventName, null, null));
	}

	public void logEvent(String eventName, double valueToSum) {
		events.add(new Event(eventName, valueToSum, null));
	}

	public void logEvent(String eventName, Bundle parameters) {
		events.add(new Event(eventName, null, parameters));
	}

	public void logEvent(String eventName, double valueToSum, Bundle parameters) {
		events.add(new Event(eventName, valueToSum, parameters));
	}

	/** The events logged so far (host/test side). */
	public static List<Event> getEvents() {
		synchronized (events) {
			return new ArrayList<Event>(events);
		}
	}

	public static void clearEvents() {
		events.clear();
	}
}
