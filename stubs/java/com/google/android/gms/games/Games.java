// Stand-in for the Google Play games services entry point: its APIs, the status their answers carry and their UI intents.
package com.google.android.gms.games;

import android.content.Intent;

import com.google.android.gms.common.api.Api;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.event.Events;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.games.quest.Quests;

public final class Games {

	public static final Api API = new Api();
	public static final Players Players = new Players();
	public static final Achievements Achievements = new Achievements();
	public static final Leaderboards Leaderboards = new Leaderboards();
	public static final Events Events = new Events();
	public static final Quests Quests = new Quests();

	private static int statusCode = GamesStatusCodes.STATUS_OK;

	/** Sets the status code the service answers its loads with (STATUS_OK again for working answers). */
	public static void setStatusCode(int code) {
		statusCode = code;
	}

	public static Status status() {
		return new Status(statusCode);
	}

	/** An intent for one screen of the games UI, for a signed-in client. */
	public static Intent intent(GoogleApiClient client, String screen) {
		API.check(client);
		return new Intent("com.google.android.gms.games." + screen).setPackage("com.google.android.gms");
	}
}
