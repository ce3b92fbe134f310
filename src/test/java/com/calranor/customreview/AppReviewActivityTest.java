/*
 * Tests the custom review prompt by calling customAskForReview once per simulated launch and
 * pressing its buttons in the dialogs Robolectric records.
 */
package com.calranor.customreview;

import android.app.Activity;
import android.app.Dialog;
import android.view.ViewGroup;

import com.calranor.msdk.GoogleCustomActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import msdk.host.HostExample;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppReviewActivityTest {

	/**
	 * Indexes of the three buttons; press adds 2 because the buttons follow two other children in
	 * the content layout.
	 */
	private static final int YES = 0, LATER = 1, NEVER = 2;
	private Activity game;

	@Before
	public void setUp() {
		HostExample.prepareDevice();
		game = Robolectric.buildActivity(GoogleCustomActivity.class).setup().get();
		AppReviewActivity.instance().setActivity(game);
	}

	/** One game launch as the Unity script reports it; true when it brought up the prompt. */
	private static boolean launch(boolean amazon, int minLaunches, int daysBetweenPrompts) {
		// A launch counts as prompting only when the number of shown dialogs grew.
		int shown = ShadowDialog.getShownDialogs().size();
		AppReviewActivity.instance().customAskForReview(amazon, minLaunches, 0, daysBetweenPrompts, "Rate us",
				"Enjoying the game?", "", "", "", "com.calranor.game");
		return ShadowDialog.getShownDialogs().size() > shown;
	}

	private static void press(int button) {
		Dialog dialog = ShadowDialog.getLatestDialog();
		ViewGroup buttons = (ViewGroup) ((ViewGroup) dialog.findViewById(android.R.id.content)).getChildAt(0);
		// Each button is expected to dismiss the dialog.
		buttons.getChildAt(2 + button).performClick();
		assertFalse(dialog.isShowing());
	}

	@Test
	public void promptsAfterMinLaunchesAndYesOpensPlayOnce() {
		// With a minimum of two launches the first call only counts. After YES the store page
		// opens and no later launch prompts.
		assertFalse(launch(false, 2, 0));
		assertTrue(launch(false, 2, 0));
		press(YES);
		assertEquals("https://market.android.com/details?id=com.calranor.game",
				shadowOf(game).getNextStartedActivity().getDataString());
		assertFalse(launch(false, 2, 0));
	}

	@Test
	public void yesOpensAmazonStoreForAmazonFlag() {
		assertTrue(launch(true, 1, 0));
		press(YES);
		assertEquals("amzn://apps/android?p=com.calranor.game", shadowOf(game).getNextStartedActivity().getDataString());
	}

	@Test
	public void laterWaitsDaysBetweenPromptsAndNeverStopsThem() {
		assertTrue(launch(false, 1, 0));
		press(LATER);
		assertNull(shadowOf(game).getNextStartedActivity());
		// After LATER, a launch with zero days between prompts prompts again while a one-day gap
		// blocks the next one. NEVER then acts on the dialog from the last prompt and stops all
		// later prompts.
		assertTrue(launch(false, 1, 0));
		assertFalse(launch(false, 1, 1));
		press(NEVER);
		assertNull(shadowOf(game).getNextStartedActivity());
		assertFalse(launch(false, 1, 0));
	}
}
