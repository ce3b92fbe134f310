/*
 * Exercises GameServicesUtils under Robolectric against seeded game data and checks the callbacks
 * it sends to the native host. setUp launches the game activity, empties the achievement buffer,
 * resets the service status and seeds players. Most tests then sign in, call one entry point, and
 * read the arguments of the callback with await or the whole call log with NativeHost.calls.
 * Screens the code opens are read back by request code and closed by passing a result to
 * onActivityResult. The call log is static and keeps growing, so tests clear it before each step
 * whose calls they compare.
 */
package ubisoft.mobile.mobileSDK.social.GameServices;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;

import com.calranor.msdk.GoogleCustomActivity;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.Players;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.event.Event;
import com.google.android.gms.games.event.Events;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.games.quest.Milestone;
import com.google.android.gms.games.quest.Quest;
import com.google.android.gms.games.quest.Quests;
import com.google.android.gms.plus.People;
import com.google.android.gms.plus.model.people.Person;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import java.util.HashSet;
import java.util.List;

import msdk.host.HostExample;
import msdk.host.NativeHost;
import ubisoft.mobile.mobileSDK.Utils;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GameServicesTest {

	/**
	 * The account name under which setUp seeds the players and addAccount registers the Google
	 * account; tests that never register it stay signed out.
	 */
	private static final String ACCOUNT = "ann@example.com";
	/**
	 * setUp seeds ann and bob for the account, with ann first, and GetCurrentPlayer returns ann;
	 * cid is never seeded as a player and appears only as a leaderboard score holder.
	 */
	private final Player ann = new Player("p1", "Ann"), bob = new Player("p2", "Bob"), cid = new Player("p3", "Cid");
	private GoogleCustomActivity activity;

	@Before
	public void setUp() {
		HostExample.prepareDevice();
		activity = HostExample.launchGame(GoogleCustomActivity.class);
		// AchievementBuffer is a static field of GameServicesUtils, so it is emptied here and each
		// test starts with nothing buffered.
		GameServicesUtils.AchievementBuffer.clear();
		// The leaderboard test switches the stubbed service to failing codes, so every test starts
		// from success again.
		Games.setStatusCode(GamesStatusCodes.STATUS_OK);
		Players.seed(ACCOUNT, ann, bob);
	}

	/**
	 * Registers the account with the shadow AccountManager, which lets a later connect attempt
	 * succeed.
	 */
	private void addAccount() {
		shadowOf(AccountManager.get(activity)).addAccount(new Account(ACCOUNT, "com.google"));
	}

	/**
	 * Signs in with the account registered and fails the test unless ConnectionCallback reports 0.
	 * It then clears the log so the caller sees only its own calls.
	 */
	private void signIn() throws Exception {
		addAccount();
		GameServicesUtils.Connect();
		assertEquals(0, await("ConnectionCallback")[0]);
		NativeHost.clear();
	}

	/** Runs the main looper until the native host has received the method; its last call's arguments. */
	private Object[] await(String method) throws Exception {
		HostExample.awaitCall(method, 1);
		List<NativeHost.Call> calls = NativeHost.calls(method);
		return calls.get(calls.size() - 1).args;
	}

	private int nextRequest() {
		// Runs pending main-looper work first so that a screen it starts is already queued. Each
		// call takes one started intent off the queue, and -1 means no screen was opened.
		shadowOf(Looper.getMainLooper()).idle();
		ShadowActivity.IntentForResult started = shadowOf(activity).getNextStartedActivityForResult();
		return started == null ? -1 : started.requestCode;
	}

	@Test
	public void connectGivesTheAccountTokenAndLogOutSignsOut() throws Exception {
		addAccount();
		GameServicesUtils.Connect();
		Object[] connected = await("ConnectionCallback");
		assertEquals(0, connected[0]);
		assertNotNull(connected[1]);
		// The token sent with the connection must match what GetOauth2Token returns afterwards.
		assertEquals(GameServicesUtils.GetOauth2Token(), connected[1]);
		assertTrue(GameServicesUtils.IsConnected());
		GameServicesUtils.LogOut();
		assertFalse(GameServicesUtils.IsConnected());

		NativeHost.clear();
		// The account is still registered after LogOut, so AutoConnect signs in again.
		GameServicesUtils.AutoConnect();
		assertEquals(0, await("ConnectionCallback")[0]);
		assertTrue(GameServicesUtils.IsConnected());
	}

	@Test
	public void signInWithoutAccountShowsTheAccountScreenOnlyWhenTheUserAsks() throws Exception {
		GameServicesUtils.AutoConnect();
		// asList of the argument array compares both arguments at once: status 1 and a null token.
		assertEquals(asList(1, null), asList(await("ConnectionCallback")));
		// AutoConnect fails quietly and opens no account screen.
		assertEquals(-1, nextRequest());

		NativeHost.clear();
		GameServicesUtils.Connect();
		assertEquals(Utils.REQUEST_RESOLVE, nextRequest());
		// No callback yet: the outcome waits for the account screen's result.
		assertTrue(NativeHost.calls().isEmpty());
		GameServicesUtils.onActivityResult(Utils.REQUEST_RESOLVE, Activity.RESULT_CANCELED, null);
		assertEquals(asList(1, null), asList(await("ConnectionCallback")));

		NativeHost.clear();
		GameServicesUtils.Connect();
		assertEquals(Utils.REQUEST_RESOLVE, nextRequest());
		// The account appears while the screen is open, as if the user had picked one, so the
		// retry after RESULT_OK finds it.
		addAccount();
		GameServicesUtils.onActivityResult(Utils.REQUEST_RESOLVE, Activity.RESULT_OK, new Intent());
		assertEquals(0, await("ConnectionCallback")[0]);
		assertTrue(GameServicesUtils.IsConnected());

		// offline: no screen can resolve it
		GameServicesUtils.LogOut();
		shadowOf((ConnectivityManager) activity.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
		NativeHost.clear();
		// The account is still registered, so this failure without a screen comes from the missing
		// network alone.
		GameServicesUtils.Connect();
		assertEquals(asList(1, null), asList(await("ConnectionCallback")));
		assertEquals(-1, nextRequest());
	}

	@Test
	public void currentPlayerPersonAndFriends() throws Exception {
		Person me = new Person("g1", "Ann"), friend = new Person("g2", "Bob"), other = new Person("g3", "Cid");
		// The first seeded person is the user's own. The other two come back from CallFriendsList
		// in seeding order.
		People.seed(ACCOUNT, me, friend, other);
		signIn();
		assertSame(ann, GameServicesUtils.GetCurrentPlayer());
		assertSame(me, GameServicesUtils.GetCurrentPerson());
		GameServicesUtils.CallFriendsList();
		assertEquals(asList(0, asList(friend, other)), asList(await("FriendsCallback")));
	}

	@Test
	public void achievementsUpdateAndList() throws Exception {
		Achievement first = new Achievement("a1", "First", Achievement.TYPE_STANDARD, 0);
		Achievement second = new Achievement("a2", "Second", Achievement.TYPE_STANDARD, 0);
		Achievement steps = new Achievement("a3", "Ten", Achievement.TYPE_INCREMENTAL, 10);
		Achievements.seed(first, second, steps);
		signIn();
		GameServicesUtils.CallUpdateAchievement("a1", 100);
		assertEquals(0, await("UpdateAchievementCallback")[0]);
		GameServicesUtils.CallUpdateAchievement("a3", 50);
		GameServicesUtils.CallUpdateAchievement("unknown", 100);
		assertEquals("[UpdateAchievementCallback[0], UpdateAchievementCallback[0], UpdateAchievementCallback[1]]", NativeHost.calls().toString());
		assertEquals(Achievement.STATE_UNLOCKED, first.getState());
		// The value is a percentage of the steps: 50 percent of a3's 10 steps gives 5. The unknown
		// id above reported status 1.
		assertEquals(5, steps.getCurrentSteps());

		GameServicesUtils.CallUserAchievements();
		// Emptying the buffer between the two requests must not change what the second request
		// reports.
		GameServicesUtils.AchievementBuffer.clear();
		GameServicesUtils.CallUserAchievements();
		// Delivers any pending callbacks so that both requests are counted below.
		shadowOf(Looper.getMainLooper()).idle();
		// Only achievements with progress count as the user's: a1 (unlocked) and a3 (5 steps), not
		// the untouched a2. The sets ignore order.
		for (NativeHost.Call call : NativeHost.calls("UserAchievementsCallback"))
			assertEquals(new HashSet<Object>(asList(first, steps)), new HashSet<Object>((List<?>) call.args[1]));
		assertEquals(2, NativeHost.calls("UserAchievementsCallback").size());
		GameServicesUtils.CallGameAchievements();
		// The game's list holds every seeded achievement, whether touched or not.
		assertEquals(new HashSet<Object>(asList(first, second, steps)), new HashSet<Object>((List<?>) await("GameAchievementsCallback")[1]));

		GameServicesUtils.ShowAchievementInterface();
		assertEquals(Utils.REQUEST_ACHIEVEMENT, nextRequest());
		GameServicesUtils.onActivityResult(Utils.REQUEST_ACHIEVEMENT, Activity.RESULT_CANCELED, null);
		assertEquals(0, await("AchievementInterfaceCallback")[0]);
	}

	/**
	 * Formats the last call's score list as "name raw#rank" entries, then clears the log for the
	 * next request.
	 */
	private String scores(String method) throws Exception {
		StringBuilder text = new StringBuilder();
		for (Object s : (List<?>) await(method)[1])
			text.append(((LeaderboardScore) s).getScoreHolder().getDisplayName()).append(' ').append(((LeaderboardScore) s).getRawScore())
					.append('#').append(((LeaderboardScore) s).getRank()).append(' ');
		NativeHost.clear();
		return text.toString().trim();
	}

	@Test
	public void leaderboardsSubmitAndListScores() throws Exception {
		long now = System.currentTimeMillis(), day = 24 * 3600 * 1000L;
		// Bob's 500 is three days old and Cid's 900 is ten days old. Both players also score today
		// (Bob 300, Cid 100), so each time window picks a different best score.
		Leaderboards.seed("top", bob, 500, now - 3 * day);
		Leaderboards.seed("top", bob, 300, now);
		Leaderboards.seed("top", cid, 900, now - 10 * day);
		Leaderboards.seed("top", cid, 100, now);
		signIn();
		GameServicesUtils.CallSubmitScore("top", "200", 7);
		GameServicesUtils.CallSubmitScore("top", "abc", 8);
		// The third argument comes back first as a tag. Tag 7 succeeds, while the non-numeric
		// score "abc" under tag 8 gives status 2.
		assertEquals("[SubmitScoreCallback[7, 0], SubmitScoreCallback[8, 2]]", NativeHost.calls().toString());
		NativeHost.clear();

		GameServicesUtils.CallScoreList("top", 0, 0);
		// With (0, 0) the three- and ten-day-old scores drop out, leaving only the scores set now.
		assertEquals("Bob 300#1 Ann 200#2 Cid 100#3", scores("ScoreListCallback"));
		GameServicesUtils.CallScoreList("top", 1, 1);
		// With (1, 1) Bob's 500 from three days ago comes back, and the third argument of 1 leaves
		// out Cid, who is not among the players seeded for the account.
		assertEquals("Bob 500#1 Ann 200#2", scores("ScoreListCallback"));
		GameServicesUtils.CallScoreList("top", 2, 0);
		assertEquals("Cid 900#1 Bob 500#2 Ann 200#3", scores("ScoreListCallback"));

		for (int i = 0; i < 30; i++)
			Leaderboards.seed("top", new Player("x" + i, "X"), 1000 + i, now);
		GameServicesUtils.CallSurroundingScoresList("top", 2);
		String around = scores("SurroundingScoresListCallback");
		// Thirty scores from 1000 to 1029 rank above Cid, Bob and Ann, which puts Ann at 33. The
		// window runs from X 1009 at rank 21 (1029 - 1009 + 1) down to Ann, who is last.
		assertTrue(around, around.startsWith("X 1009#21 ") && around.endsWith(" X 1000#30 Cid 900#31 Bob 500#32 Ann 200#33"));

		// Each pair is a status code the stubbed service fails with and the status
		// ScoreListCallback must then report, always with a null list.
		int[][] statuses = { { 7, 1 }, { 4, 2 }, { 11, 3 }, { 8, 4 } };
		for (int[] status : statuses) {
			Games.setStatusCode(status[0]);
			GameServicesUtils.CallScoreList("top", 2, 0);
			assertEquals(asList(status[1], null), asList(await("ScoreListCallback")));
			NativeHost.clear();
		}

		GameServicesUtils.ShowLeaderboardInterface(null);
		assertEquals(Utils.REQUEST_LEADERBOARD, nextRequest());
		// Both calls open the screen with REQUEST_LEADERBOARD; only this one carries the id as an
		// extra.
		GameServicesUtils.ShowLeaderboardInterface("top");
		ShadowActivity.IntentForResult board = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Utils.REQUEST_LEADERBOARD, board.requestCode);
		assertEquals("top", board.intent.getStringExtra("com.google.android.gms.games.LEADERBOARD_ID"));
		GameServicesUtils.onActivityResult(Utils.REQUEST_LEADERBOARD, Activity.RESULT_CANCELED, null);
		assertEquals(0, await("LeaderboardInterfaceCallback")[0]);
	}

	@Test
	public void eventsCountTowardsAcceptedQuests() throws Exception {
		Event kills = new Event("e1", "Kills"), deaths = new Event("e2", "Deaths");
		Events.seed(kills, deaths);
		Milestone milestone = new Milestone("m1", "e1", 3);
		// q2 also counts e1 and needs only 1, but it is never accepted, so it never completes
		// below.
		Quest hunter = new Quest("q1", "Hunter", milestone), other = new Quest("q2", "Other", new Milestone("m2", "e1", 1));
		Quests.seed(hunter, other);
		signIn();
		GameServicesUtils.queryQuest(new int[] { Quest.STATE_OPEN }, 0, false);
		assertEquals(asList(0, asList(hunter, other)), asList(await("MsdkQuestCallBack")));

		GameServicesUtils.acceptQuest("q1");
		GameServicesUtils.incrementEvent("e1", 2);
		GameServicesUtils.claimQuest("q1", "m1");
		// After two of the three kills, claiming before completion leaves the milestone unclaimed.
		assertEquals(Milestone.STATE_NOT_COMPLETED, milestone.getState());
		GameServicesUtils.incrementEvent("e1", 1);
		assertSame(hunter, await("MsdkQuestCompletedCallBack")[0]);
		// There is one completion only, for the accepted quest q1.
		assertEquals(1, NativeHost.calls("MsdkQuestCompletedCallBack").size());
		GameServicesUtils.claimQuest("q1", "m1");
		assertEquals(Milestone.STATE_CLAIMED, milestone.getState());

		GameServicesUtils.queryEventList(true);
		List<?> events = (List<?>) await("MsdkEventListCallBack")[1];
		assertEquals(asList(kills, deaths), events);
		// The event keeps the total of both increments, 2 + 1.
		assertEquals(3, kills.getValue());
		NativeHost.clear();
		GameServicesUtils.queryQuest(new int[] { Quest.STATE_COMPLETED, Quest.STATE_ACCEPTED }, 0, true);
		// Only q1 is completed or accepted; q2 stays open.
		assertEquals(asList(0, asList(hunter)), asList(await("MsdkQuestCallBack")));

		GameServicesUtils.showQuestInterface(new int[] { Quest.STATE_OPEN });
		assertEquals(Utils.REQUEST_QUEST, nextRequest());
	}

	@Test
	public void postWallSharesAndOpenWallViews() throws Exception {
		// Sharing needs no sign-in, since this test never connects.
		GameServicesUtils.PostWall("New record", "http://game.example/", "content://media/external/images/media/7");
		ShadowActivity.IntentForResult share = shadowOf(activity).getNextStartedActivityForResult();
		assertEquals(Utils.REQUEST_WALL_POST, share.requestCode);
		assertEquals(Intent.ACTION_SEND, share.intent.getAction());
		assertEquals("New record", share.intent.getStringExtra(Intent.EXTRA_TEXT));
		assertEquals("content://media/external/images/media/7", share.intent.getParcelableExtra(Intent.EXTRA_STREAM).toString());
		// RESULT_OK reports 0 and a cancelled share reports 1, with one callback per result.
		GameServicesUtils.onActivityResult(Utils.REQUEST_WALL_POST, Activity.RESULT_OK, share.intent);
		GameServicesUtils.onActivityResult(Utils.REQUEST_WALL_POST, Activity.RESULT_CANCELED, null);
		assertEquals("[WallPostCallback[0], WallPostCallback[1]]", NativeHost.calls().toString());

		GameServicesUtils.OpenWall("http://game.example/wall");
		// OpenWall starts a plain view activity rather than one for result, so the test reads it
		// from the started-activity queue.
		Intent view = shadowOf(activity).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, view.getAction());
		assertEquals("http://game.example/wall", view.getDataString());
	}

	@Test
	public void callsWhileSignedOutReportTheErrorAndTheDisconnection() throws Exception {
		GameServicesUtils.AutoConnect();
		await("ConnectionCallback");
		NativeHost.clear();
		GameServicesUtils.CallGameAchievements();
		GameServicesUtils.CallSubmitScore("top", "5", 3);
		GameServicesUtils.ShowAchievementInterface();
		// Each call first reports its own failure and then sends DeconnectionCallback. The list
		// request gives 2 with no list, the score under tag 3 gives 1, and the achievement screen
		// still gives 0.
		assertEquals("[GameAchievementsCallback[2, null], DeconnectionCallback[], SubmitScoreCallback[3, 1], DeconnectionCallback[], "
				+ "AchievementInterfaceCallback[0], DeconnectionCallback[]]", NativeHost.calls().toString());
	}
}
