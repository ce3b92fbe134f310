// Stand-in for a Google Play games event, seeded by the host; increments add to its count.
package com.google.android.gms.games.event;

public class Event {

	private final String id;
	private final String name;
	long value;

	public Event(String id, String name) {
		this.id = id;
		this.name = name;
	}

	public String getEventId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public long getValue() {
		return value;
	}
}
