// Stand-in for Google Play games services' Events API over the events the host seeds; increments count towards quests.
package com.google.android.gms.games.event;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.quest.Quests;

import java.util.LinkedHashMap;
import java.util.Map;

public class Events {

	public static class LoadEventsResult extends Result<EventBuffer> {
		LoadEventsResult(Status status, EventBuffer events) {
			super(status, events);
		}

		public EventBuffer getEvents() {
			return data;
		}
	}

	private static final Map<String, Event> events = new LinkedHashMap<String, Event>();

	/** Seeds the game's events (replacing those seeded before). */
	public static void seed(Event... list) {
		events.clear();
		for (Event e : list)
			events.put(e.getEventId(), e);
	}

	public void increment(GoogleApiClient client, String eventId, int incrementAmount) {
		Games.API.check(client);
		Event e = events.get(eventId);
		if (e != null) {
			e.value += incrementAmount;
			Quests.progress(eventId, incrementAmount);
		}
	}

	/**
	 * forceReload is ignored here; in Play games services, true bypasses the local cache and loads
	 * from the server.
	 */
	public PendingResult<LoadEventsResult> load(GoogleApiClient client, boolean forceReload) {
		Games.API.check(client);
		EventBuffer buffer = new EventBuffer();
		buffer.addAll(events.values());
		return new PendingResult<LoadEventsResult>(new LoadEventsResult(Games.status(), buffer));
	}
}
