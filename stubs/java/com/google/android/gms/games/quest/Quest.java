// Stand-in for a Google Play games quest, seeded open by the host; accepting, progress and claiming change it.
package com.google.android.gms.games.quest;

public class Quest {

	public static final int STATE_OPEN = 2;
	public static final int STATE_ACCEPTED = 3;
	public static final int STATE_COMPLETED = 4;

	private final String id;
	private final String name;
	final Milestone milestone;
	int state = STATE_OPEN;

	public Quest(String id, String name, Milestone milestone) {
		this.id = id;
		this.name = name;
		this.milestone = milestone;
	}

	public String getQuestId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public int getState() {
		return state;
	}
}
