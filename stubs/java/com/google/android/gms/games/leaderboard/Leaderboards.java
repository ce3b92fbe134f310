// Stand-in for Google Play games services' Leaderboards API over the scores the host seeds and the player submits.
package com.google.android.gms.games.leaderboard;

import android.content.Intent;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.Result;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.Player;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Leaderboards {

	public static class LoadScoresResult extends Result<List<LeaderboardScore>> {
		LoadScoresResult(Status status, List<LeaderboardScore> scores) {
			super(status, scores);
		}

		public List<LeaderboardScore> getScores() {
			return data;
		}
	}

	private static final long DAY = 24 * 3600 * 1000L;
	private static final Map<String, List<LeaderboardScore>> boards = new HashMap<String, List<LeaderboardScore>>();

	/** Seeds a score a player made on a leaderboard at a time (ms since the epoch). */
	public static void seed(String leaderboardId, Player holder, long score, long timestamp) {
		board(leaderboardId).add(new LeaderboardScore(holder, score, timestamp, 0));
	}

	private static List<LeaderboardScore> board(String leaderboardId) {
		if (!boards.containsKey(leaderboardId))
			boards.put(leaderboardId, new ArrayList<LeaderboardScore>());
		return boards.get(leaderboardId);
	}

	public Intent getAllLeaderboardsIntent(GoogleApiClient client) {
		return Games.intent(client, "VIEW_LEADERBOARDS");
	}

	public Intent getLeaderboardIntent(GoogleApiClient client, String leaderboardId) {
		return Games.intent(client, "VIEW_LEADERBOARD_SCORES").putExtra("com.google.android.gms.games.LEADERBOARD_ID", leaderboardId);
	}

	public void submitScore(GoogleApiClient client, String leaderboardId, long score) {
		board(leaderboardId).add(new LeaderboardScore(Games.Players.getCurrentPlayer(client), score, System.currentTimeMillis(), 0));
	}

	/**
	 * maxResults is not checked here, while Play games services requires it to be between 1 and
	 * 25.
	 */
	public PendingResult<LoadScoresResult> loadTopScores(GoogleApiClient client, String leaderboardId, int span, int collection, int maxResults) {
		return load(client, leaderboardId, span, collection, maxResults, false);
	}

	public PendingResult<LoadScoresResult> loadPlayerCenteredScores(GoogleApiClient client, String leaderboardId, int span, int collection, int maxResults) {
		return load(client, leaderboardId, span, collection, maxResults, true);
	}

	/** Each player's best score in the time span and collection, ranked; the page holds the top or the player's neighbours. */
	private PendingResult<LoadScoresResult> load(GoogleApiClient client, String leaderboardId, int span, int collection, int maxResults, boolean centered) {
		List<Player> circle = Games.Players.circle(client);
		Player me = Games.Players.getCurrentPlayer(client);
		// Daily and weekly spans are rolling windows of the last 24 hours and 7 days here, while
		// Play games services resets them at fixed times.
		long since = span == LeaderboardVariant.TIME_SPAN_DAILY ? System.currentTimeMillis() - DAY
				: span == LeaderboardVariant.TIME_SPAN_WEEKLY ? System.currentTimeMillis() - 7 * DAY : Long.MIN_VALUE;
		Map<Player, LeaderboardScore> best = new HashMap<Player, LeaderboardScore>();
		for (LeaderboardScore s : board(leaderboardId))
			if (s.timestamp >= since && (collection == LeaderboardVariant.COLLECTION_PUBLIC || circle.contains(s.holder))
					&& (!best.containsKey(s.holder) || best.get(s.holder).score < s.score))
				best.put(s.holder, s);
		List<LeaderboardScore> ranked = new ArrayList<LeaderboardScore>(best.values());
		// Higher scores always rank first here, unlike Play games services, where a leaderboard
		// can rank lower scores first.
		ranked.sort((a, b) -> Long.compare(b.score, a.score));
		int from = 0;
		for (int i = 0; centered && i < ranked.size(); i++)
			if (ranked.get(i).holder == me)
				from = Math.max(0, i - maxResults / 2);
		List<LeaderboardScore> page = new ArrayList<LeaderboardScore>();
		for (int i = from; i < Math.min(ranked.size(), from + maxResults); i++)
			page.add(new LeaderboardScore(ranked.get(i).holder, ranked.get(i).score, ranked.get(i).timestamp, i + 1));
		return new PendingResult<LoadScoresResult>(new LoadScoresResult(Games.status(), page));
	}
}
