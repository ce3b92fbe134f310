// Stand-in for a Google Play games quest milestone: an event count to reach, then a reward to claim.
package com.google.android.gms.games.quest;

public class Milestone {

	public static final int STATE_NOT_COMPLETED = 2;
	public static final int STATE_COMPLETED_NOT_CLAIMED = 3;
	public static final int STATE_CLAIMED = 4;

	private final String id;
	final String eventId;
	private final long target;
	long progress;
	int state = STATE_NOT_COMPLETED;

	public Milestone(String id, String eventId, long target) {
		this.id = id;
		this.eventId = eventId;
		this.target = target;
	}

	public String getMilestoneId() {
		return id;
	}

	public long getTargetProgress() {
		return target;
	}

	public int getState() {
		return state;
	}
}
