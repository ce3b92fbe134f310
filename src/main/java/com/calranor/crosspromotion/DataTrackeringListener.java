package com.calranor.crosspromotion;

import java.util.HashMap;

/** Receives the cross-promotion events for the game's analytics. */
public interface DataTrackeringListener {

	void onLogEvent(String event);

	/**
	 * Attributes carry extra details, such as URL for a link the player followed.
	 */
	void onLogEvent(String event, HashMap<String, String> attributes);
}
