// Stand-in for Google Play games services' Quests API over the quests the host seeds.
package com.google.android.gms.games.quest;

import android.content.Intent;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;

import java.util.LinkedHashMap;
import java.util.Map;

public class Quests {

	public static class LoadQuestsResult extends Result<QuestBuffer> {
		LoadQuestsResult(Status status, QuestBuffer quests) {
			super(status, quests);
		}

		public QuestBuffer getQuests() {
			return data;
		}
	}

	private static final Map<String, Quest> quests = new LinkedHashMap<String, Quest>();
	private static QuestUpdateListener listener;

	/** Seeds the game's quests (replacing those seeded before). */
	public static void seed(Quest... list) {
		quests.clear();
		for (Quest q : list)
			quests.put(q.getQuestId(), q);
	}

	/** Counts an event towards the accepted quests; a milestone reached completes its quest and tells the listener. */
	public static void progress(String eventId, long amount) {
		for (final Quest q : quests.values()) {
			Milestone m = q.milestone;
			if (q.state == Quest.STATE_ACCEPTED && m.eventId.equals(eventId)) {
				m.progress = Math.min(m.getTargetProgress(), m.progress + amount);
				if (m.progress == m.getTargetProgress()) {
					m.state = Milestone.STATE_COMPLETED_NOT_CLAIMED;
					q.state = Quest.STATE_COMPLETED;
					if (listener != null)
						new Handler(Looper.getMainLooper()).post(() -> listener.onQuestCompleted(q));
				}
			}
		}
	}

	/** The quests whose state is one of the selectors. */
	public PendingResult<LoadQuestsResult> load(GoogleApiClient client, int[] questSelectors, int sortOrder, boolean forceReload) {
		// sortOrder and forceReload are ignored, so quests come in seeding order; Play games
		// services sorts by sortOrder and can bypass its cache.
		Games.API.check(client);
		QuestBuffer buffer = new QuestBuffer();
		for (Quest q : quests.values())
			for (int selector : questSelectors)
				if (q.state == selector)
					buffer.add(q);
		return new PendingResult<LoadQuestsResult>(new LoadQuestsResult(Games.status(), buffer));
	}

	public void accept(GoogleApiClient client, String questId) {
		Games.API.check(client);
		Quest q = quests.get(questId);
		if (q != null && q.state == Quest.STATE_OPEN)
			q.state = Quest.STATE_ACCEPTED;
	}

	public void claim(GoogleApiClient client, String questId, String milestoneId) {
		Games.API.check(client);
		Quest q = quests.get(questId);
		if (q != null && q.milestone.getMilestoneId().equals(milestoneId) && q.milestone.state == Milestone.STATE_COMPLETED_NOT_CLAIMED)
			q.milestone.state = Milestone.STATE_CLAIMED;
	}

	public Intent getQuestsIntent(GoogleApiClient client, int[] questSelectors) {
		return Games.intent(client, "SHOW_QUESTS").putExtra("com.google.android.gms.games.QUEST_SELECTORS", questSelectors);
	}

	public void registerQuestUpdateListener(GoogleApiClient client, QuestUpdateListener listener) {
		Games.API.check(client);
		Quests.listener = listener;
	}
}
