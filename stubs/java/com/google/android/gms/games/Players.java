// Stand-in for Google Play games services' Players API: the player of each Google account and the players in their circles.
package com.google.android.gms.games;

import com.google.android.gms.common.api.GoogleApiClient;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Players {

	private static final Map<String, List<Player>> circles = new HashMap<String, List<Player>>();

	/** Seeds the player of a Google account and the players in their circles. */
	public static void seed(String account, Player player, Player... friends) {
		List<Player> circle = new ArrayList<Player>(Arrays.asList(friends));
		circle.add(0, player);
		circles.put(account, circle);
	}

	public Player getCurrentPlayer(GoogleApiClient client) {
		List<Player> circle = circle(client);
		return circle.isEmpty() ? null : circle.get(0);
	}

	/** The signed-in player first, then the players in their circles. */
	public List<Player> circle(GoogleApiClient client) {
		List<Player> circle = circles.get(Games.API.check(client));
		return circle == null ? new ArrayList<Player>() : circle;
	}
}
