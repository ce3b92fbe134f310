// Stand-in for a Google Play games leaderboard score: who made it, when, and its rank in a loaded list.
package com.google.android.gms.games.leaderboard;

import com.google.android.gms.games.Player;

public class LeaderboardScore {

	final Player holder;
	final long score;
	final long timestamp;
	private final long rank;

	LeaderboardScore(Player holder, long score, long timestamp, long rank) {
		this.holder = holder;
		this.score = score;
		this.timestamp = timestamp;
		this.rank = rank;
	}

	public Player getScoreHolder() {
		return holder;
	}

	public long getRawScore() {
		return score;
	}

	public long getRank() {
		return rank;
	}
}
