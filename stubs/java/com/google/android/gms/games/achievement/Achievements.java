// Stand-in for Google Play games services' Achievements API over the achievements the host seeds.
package com.google.android.gms.games.achievement;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class Achievements {

	public static class LoadAchievementsResult extends Result<List<Achievement>> {
		LoadAchievementsResult(Status status, List<Achievement> achievements) {
			super(status, achievements);
		}

		public List<Achievement> getAchievements() {
			return data;
		}
	}

	private static final Map<String, Achievement> achievements = new LinkedHashMap<String, Achievement>();

	/** Seeds the game's achievements (replacing those seeded before). */
	public static void seed(Achievement... list) {
		achievements.clear();
		for (Achievement a : list)
			achievements.put(a.getAchievementId(), a);
	}

	/**
	 * forceReload is ignored here, unlike Play games services, where true makes the load fetch
	 * from the server instead of the local cache.
	 */
	public PendingResult<LoadAchievementsResult> load(GoogleApiClient client, boolean forceReload) {
		Games.API.check(client);
		List<Achievement> copies = new ArrayList<Achievement>();
		for (Achievement a : achievements.values())
			copies.add(new Achievement(a));
		return new PendingResult<LoadAchievementsResult>(new LoadAchievementsResult(Games.status(), copies));
	}

	public void unlock(GoogleApiClient client, String id) {
		Games.API.check(client);
		Achievement a = achievements.get(id);
		if (a != null)
			a.state = Achievement.STATE_UNLOCKED;
	}

	public void increment(GoogleApiClient client, String id, int numSteps) {
		Games.API.check(client);
		Achievement a = achievements.get(id);
		if (a != null && a.getType() == Achievement.TYPE_INCREMENTAL && numSteps > 0) {
			a.currentSteps = Math.min(a.getTotalSteps(), a.currentSteps + numSteps);
			if (a.currentSteps == a.getTotalSteps())
				a.state = Achievement.STATE_UNLOCKED;
		}
	}

	public Intent getAchievementsIntent(GoogleApiClient client) {
		return Games.intent(client, "VIEW_ACHIEVEMENTS");
	}
}
