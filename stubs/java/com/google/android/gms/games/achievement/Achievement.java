// Stand-in for a Google Play games achievement, seeded by the host; unlocks and increments change it, loads answer copies.
package com.google.android.gms.games.achievement;

import android.net.Uri;

public class Achievement {

	public static final int TYPE_STANDARD = 0;
	public static final int TYPE_INCREMENTAL = 1;
	public static final int STATE_UNLOCKED = 0;
	public static final int STATE_REVEALED = 1;

	private final String id;
	private final String name;
	private final int type;
	private final int totalSteps;
	int state = STATE_REVEALED;
	int currentSteps;
	public String description;
	public Uri revealedImageUri;

	public Achievement(String id, String name, int type, int totalSteps) {
		this.id = id;
		this.name = name;
		this.type = type;
		this.totalSteps = totalSteps;
	}

	/** The achievement as it is now: the service answers with such copies, which later unlocks do not change. */
	Achievement(Achievement a) {
		this(a.id, a.name, a.type, a.totalSteps);
		state = a.state;
		currentSteps = a.currentSteps;
		description = a.description;
		revealedImageUri = a.revealedImageUri;
	}

	/** The same achievement in the same state. */
	@Override
	public boolean equals(Object o) {
		return o instanceof Achievement && id.equals(((Achievement) o).id) && state == ((Achievement) o).state
				&& currentSteps == ((Achievement) o).currentSteps;
	}

	@Override
	public int hashCode() {
		return id.hashCode();
	}

	public String getAchievementId() {
		return id;
	}

	public String getName() {
		return name;
	}

	public String getDescription() {
		return description;
	}

	public Uri getRevealedImageUri() {
		return revealedImageUri;
	}

	public int getType() {
		return type;
	}

	public int getState() {
		return state;
	}

	public int getCurrentSteps() {
		return currentSteps;
	}

	public int getTotalSteps() {
		return totalSteps;
	}
}
