/*
 * Bridges native game code to Google Play Games and Google+ through static methods: native code
 * calls in, each call goes to the API client of the shared MobilesdkGameHelper, and results flow
 * back through the native callback methods, mostly from asynchronous result callbacks. Initialize,
 * which Connect and AutoConnect run, creates that helper and must come before the calls that use
 * it; of those, only GetCurrentPlayer and GetCurrentPerson check for a missing helper. Once
 * sign-in succeeds, the listener registers for quest completions and fetches an OAuth2 token on a
 * background task before reporting the connection. The achievement loaders share one cache keyed
 * by achievement id, which is marked stale whenever an achievement is updated, and results of the
 * screens started here come back through onActivityResult.
 */
package ubisoft.mobile.mobileSDK.social.GameServices;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;

import com.buongiorno.wrapper.StartActivity;
import com.google.android.gms.auth.GoogleAuthException;
import com.google.android.gms.auth.GoogleAuthUtil;
import com.google.android.gms.auth.UserRecoverableAuthException;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.games.Games;
import com.google.android.gms.games.GamesStatusCodes;
import com.google.android.gms.games.Player;
import com.google.android.gms.games.achievement.Achievement;
import com.google.android.gms.games.achievement.Achievements;
import com.google.android.gms.games.event.EventBuffer;
import com.google.android.gms.games.event.Events;
import com.google.android.gms.games.leaderboard.LeaderboardScore;
import com.google.android.gms.games.leaderboard.LeaderboardVariant;
import com.google.android.gms.games.leaderboard.Leaderboards;
import com.google.android.gms.games.quest.Quest;
import com.google.android.gms.games.quest.QuestBuffer;
import com.google.android.gms.games.quest.QuestUpdateListener;
import com.google.android.gms.games.quest.Quests;
import com.google.android.gms.plus.People;
import com.google.android.gms.plus.Plus;
import com.google.android.gms.plus.PlusShare;
import com.google.android.gms.plus.model.people.Person;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;

import ubisoft.mobile.mobileSDK.Utils;

public class GameServicesUtils {
    // TAG
    private static final String TAG = "[MSDK GameServicesUtils]";

    // SIGNIN FLAGS
    public static final int CLIENT_PLUS     = 0x2;
    public static final int CLIENT_APPSTATE = 0x4;
    /**
     * 0x7 is 0x1 | CLIENT_PLUS | CLIENT_APPSTATE, so every flag bit is set.
     */
    public static final int CLIENT_ALL      = 0x7;
	// VARIABLES
    private static MobilesdkGameHelper m_Helper = null;
    /**
     * Only Initialize reads this flag, so EnableLogs must run before Connect or AutoConnect to
     * affect the helper they build.
     */
    private static boolean m_logsEnabled        = false;
    /**
     * The client mask is passed to the helper: 0x3 sets the lowest bit and CLIENT_PLUS but not
     * CLIENT_APPSTATE, and no method here changes it.
     */
    private static int m_RequestedClients       = 0x3;
    private static String[] m_AdditionalScopes;


    /**
     * The outcome is sent to native code as its ordinal: SUCCESS is 0 and FAIL is 1, so reordering
     * the constants changes the values native code receives.
     */
    enum ConnectionResult
	{
		MSDK_GAME_SERVICES_SUCCESS,
		MSDK_GAME_SERVICES_FAIL,
	}
	/**
	 * Holds loaded achievements keyed by id and is filled by all three loaders. Entries stay until
	 * a later successful load clears and refills the table; a failed load leaves the table as it
	 * was.
	 */
	static Hashtable<String, Achievement> AchievementBuffer = new Hashtable<String, Achievement>();
	// set once an achievement is updated: the buffered unlock and step states are then out of date until the next load
	static boolean AchievementBufferStale = false;

	// CPP CALLBACKS
	public native static void DeconnectionCallback();
	/**
	 * Implemented in native code. ConnectionCallback takes a ConnectionResult ordinal and a token
	 * that may be null even with SUCCESS, because GetOauth2Token returns null for the failures it
	 * catches.
	 */
	public native static void ConnectionCallback(int result, String oauth2token);
	public native static void AchievementInterfaceCallback(int etape);
	public native static void LeaderboardInterfaceCallback(int etape);
	/**
	 * The score list callbacks get 0 with the list on success; otherwise they get null with 1 for
	 * a network error, 2 when sign-in is required, 3 for status code 11 and 4 for anything else.
	 */
	public native static void ScoreListCallback(int iError, ArrayList<LeaderboardScore> scores);
	public native static void SurroundingScoresListCallback(int iError, ArrayList<LeaderboardScore> scores);
	/**
	 * callbackId is echoed back unchanged so native code can match the result to its submit
	 * request.
	 */
	public native static void SubmitScoreCallback(int callbackId, int iError);
	/**
	 * On failure FriendsCallback gets an empty list, not null.
	 */
	public native static void FriendsCallback(int iError, ArrayList<Person> friends);
	public native static void GameAchievementsCallback(int iError, ArrayList<Achievement> achievements);
	public native static void UserAchievementsCallback(int iError, ArrayList<Achievement> achievements);
	public native static void UpdateAchievementCallback(int iError);
	public native static void WallPostCallback(int error);
    /**
     * The event and quest list callbacks receive the library buffer itself on success, or null
     * with a negative code otherwise.
     */
    public native static void MsdkEventListCallBack(int iError, EventBuffer p_events);
    public native static void MsdkQuestCompletedCallBack(Quest p_quest);
    public native static void MsdkQuestCallBack(int iError, QuestBuffer p_quests);
	
	/**
	 * Builds a new helper on the current game activity with the stored client mask and log flag,
	 * then installs the listener that reports sign-in outcomes. Calling it again replaces the
	 * helper, so the old one and its sign-in state are no longer consulted.
	 */
	public static void Initialize()
	{
		Utils.Log(Utils.MSDK_LOG_VERBOSE, "Enter java GameServicesUtils.Initialize()");
		Activity current = Utils.GetGameActivity();

		m_Helper = new MobilesdkGameHelper(current, m_RequestedClients);
        m_Helper.enableDebugLog(m_logsEnabled);

		// A successful sign-in reaches ConnectionCallback only through this listener.
		m_Helper.setup(new MsdkGameHelperListener());
		Utils.Log(Utils.MSDK_LOG_VERBOSE, "Leave java GameServicesUtils.Initialize");
	}

	/***
     * Allow logs from game services Library
     */
    public static void EnableLogs(boolean enabled) {
        m_logsEnabled = enabled;
    }
	
	/**
	 * Forwards the activity stop to the helper, so Initialize must have run first.
	 */
	public static void onStop()
	{
		m_Helper.onStop();
	}

	/**
	 * Logs and returns null when no helper or API client exists; otherwise returns whatever the
	 * Games players API gives for the signed-in client.
	 */
	public static  Player GetCurrentPlayer()
	{
		Utils.Log(Utils.MSDK_LOG_DBG, "Enter java GameServicesUtils.GetCurrentPlayer()");
		Player player = null;
		if(m_Helper == null)
			Utils.Log(Utils.MSDK_LOG_ERR, "Java GameServicesUtils.GetCurrentPlayer: m_Helper == null");
		else
		{
			if(m_Helper.getApiClient() != null)
				player = Games.Players.getCurrentPlayer(m_Helper.getApiClient());
			else
				Utils.Log(Utils.MSDK_LOG_ERR, "Java GameServicesUtils.GetCurrentPlayer: m_Helper.getApiClient() == null");
		}

        if(player != null)
			Utils.Log(Utils.MSDK_LOG_DBG, "Leave java GameServicesUtils.GetCurrentPlayer: " + player.getPlayerId());
		else
			Utils.Log(Utils.MSDK_LOG_DBG, "Leave java GameServicesUtils.GetCurrentPlayer: null");

		return player;
	}
	
	/**
	 * Follows the same null rules as GetCurrentPlayer, but asks the Plus people API for the
	 * signed-in profile.
	 */
	public static  Person GetCurrentPerson()
	{
		Utils.Log(Utils.MSDK_LOG_DBG, "Enter java GameServicesUtils.GetCurrentPerson()");
		Person player = null;
		if(m_Helper == null)
			Utils.Log(Utils.MSDK_LOG_ERR, "Java GameServicesUtils.GetCurrentPerson: m_Helper == null");
		else
		{
			if(m_Helper.getApiClient() != null)
				player = Plus.PeopleApi.getCurrentPerson(m_Helper.getApiClient());
			else
				Utils.Log(Utils.MSDK_LOG_ERR, "Java GameServicesUtils.GetCurrentPerson: m_Helper.getApiClient() == null");
		}

        if(player != null)
			Utils.Log(Utils.MSDK_LOG_DBG, "Leave java GameServicesUtils.GetCurrentPerson: " + player.getId());
		else
			Utils.Log(Utils.MSDK_LOG_DBG, "Leave java GameServicesUtils.GetCurrentPerson: null");

		return player;
	}

	
	/**
	 * Loads the people visible to the user asynchronously and passes them to FriendsCallback with
	 * 0 on status OK or 1 otherwise. Only the first page is requested: the page token argument is
	 * null, and the next page token is only logged.
	 */
	public static void CallFriendsList()
	{
        Plus.PeopleApi.loadVisible(m_Helper.getApiClient(), null)
                .setResultCallback(new ResultCallback<People.LoadPeopleResult>() {
                    @Override
                    public void onResult(People.LoadPeopleResult peopleData) {
                        Utils.Log(Utils.MSDK_LOG_VERBOSE, "Enter onPeopleLoaded(" + peopleData.getStatus() + ", " + peopleData.getNextPageToken() + ")");
                        ArrayList<Person> array = new ArrayList<Person>();
                        Utils.Log(Utils.MSDK_LOG_VERBOSE, "------------- ");
                        if (peopleData.getStatus().getStatusCode() == GamesStatusCodes.STATUS_OK) {
                            for (Person p : peopleData.getPersonBuffer()) {
                                Utils.Log(Utils.MSDK_LOG_VERBOSE, "java: userid: " + p.getId());
                                Utils.Log(Utils.MSDK_LOG_VERBOSE, "java: birthday: " + p.getBirthday());
                                Utils.Log(Utils.MSDK_LOG_VERBOSE, "java: displayName: " + p.getDisplayName());
                                Utils.Log(Utils.MSDK_LOG_VERBOSE, "java: gender: " + p.getGender());
                                Utils.Log(Utils.MSDK_LOG_VERBOSE, "java: language: " + p.getLanguage());
                                Utils.Log(Utils.MSDK_LOG_VERBOSE, "java: nickname: " + p.getNickname());
                                Utils.Log(Utils.MSDK_LOG_VERBOSE, "java: +1Count: " + p.getPlusOneCount());
                                Utils.Log(Utils.MSDK_LOG_VERBOSE, "java: url: " + p.getUrl());
                                Utils.Log(Utils.MSDK_LOG_VERBOSE, "java: url image: " + (p.getImage() == null ? "null" : p.getImage().getUrl()));
                                Utils.Log(Utils.MSDK_LOG_VERBOSE, "------------- ");
                                array.add(p);
                            }
                        }
                        GameServicesUtils.FriendsCallback(peopleData.getStatus().getStatusCode() == GamesStatusCodes.STATUS_OK ? 0 : 1, array);
                    }
                });
	}
	
	/**
	  * Forwards completed quests to the native side
	*/
	private static class MsdkQuestUpdateListener implements QuestUpdateListener
	{
        @Override
        public void onQuestCompleted(Quest value)
        {
			Utils.LogT(TAG, Utils.MSDK_LOG_INFORMATION, "-> Java MsdkQuestUpdateListener.onQuestCompleted(...)");
			// The listener is registered in onSignInSucceeded, so completions are reported only
			// after a successful sign-in.
			MsdkQuestCompletedCallBack(value);
        }
	}
	
	/**
	 * Maps the load status to a code: 0 on success with the quest buffer, and -1 for canceled, -2
	 * for interrupted or -3 for any other failure, each with a null buffer.
	 */
	private static class MsdkQuestCallback implements ResultCallback<Quests.LoadQuestsResult>
	{
        @Override
        public void onResult(Quests.LoadQuestsResult result)
        {
			int iError = 0;
			Utils.LogT(TAG, Utils.MSDK_LOG_INFORMATION, "-> Java MsdkQuestCallback.onResult(...)");
			com.google.android.gms.common.api.Status android_status = result.getStatus();
			if (android_status.isSuccess())
			{
				MsdkQuestCallBack(iError, result.getQuests());
			}
			else if(android_status.isCanceled())
			{
				iError = -1;
				MsdkQuestCallBack(iError, null);
			}
			else if(android_status.isInterrupted())
			{
				iError = -2;
				MsdkQuestCallBack(iError, null);
			}
			else
			{
				iError = -3;
				MsdkQuestCallBack(iError, null);
			}
        }
	}
	
	/**
	 * Uses the same status-to-code mapping as MsdkQuestCallback and passes the event buffer on
	 * success.
	 */
	private static class MsdkEventCallback implements ResultCallback<Events.LoadEventsResult>
	{
        @Override
        public void onResult(Events.LoadEventsResult result)
        {
			int iError = 0;
			Utils.LogT(TAG, Utils.MSDK_LOG_INFORMATION, "-> Java MsdkEventCallback.onResult(...)");
			com.google.android.gms.common.api.Status android_status = result.getStatus();
			if (android_status.isSuccess())
			{
				MsdkEventListCallBack(iError, result.getEvents());
			}
			else if(android_status.isCanceled())
			{
				iError = -1;
				MsdkEventListCallBack(iError, null);
			}
			else if(android_status.isInterrupted())
			{
				iError = -2;
				MsdkEventListCallBack(iError, null);
			}
			else
			{
				iError = -3;
				MsdkEventListCallBack(iError, null);
			}
        }
	}
	
	/**
	  * Used to get available game achievements
	*/
	public static void CallGameAchievements()
	{
		try {
            // Reloads from the service when nothing is cached or an update has marked the cache
            // stale. Otherwise it answers from the cache before returning, so the callback runs
            // either during this call or later from the result callback.
            if (AchievementBuffer.isEmpty() || AchievementBufferStale) {
                // The false argument does not force a reload, so the library may still serve its
                // own cached copy.
                Games.Achievements.load(m_Helper.getApiClient(), false).setResultCallback(new ResultCallback<Achievements.LoadAchievementsResult>() {
                    @Override
                    public void onResult(Achievements.LoadAchievementsResult loadAchievementsResult) {
                        if (loadAchievementsResult.getStatus().getStatusCode() == GamesStatusCodes.STATUS_OK) {
                            // Clearing before refilling drops achievements the service no longer
                            // returns; the stale flag resets only on a successful load.
                            AchievementBuffer.clear();
                            AchievementBufferStale = false;
                            ArrayList<Achievement> array = new ArrayList<Achievement>();
                            for (Achievement ach : loadAchievementsResult.getAchievements()) {
                                AchievementBuffer.put(ach.getAchievementId(), ach);
                                Utils.Log(Utils.MSDK_LOG_DBG, "Game achievement id: " + ach.getAchievementId());
                                Utils.Log(Utils.MSDK_LOG_DBG, "     ach name : " + ach.getName());
                                Utils.Log(Utils.MSDK_LOG_DBG, "     ach type : " + ach.getType());
                                Utils.Log(Utils.MSDK_LOG_DBG, "     ach desc : " + ach.getDescription());
                                Utils.Log(Utils.MSDK_LOG_DBG, "     ach revealed uri : " + ach.getRevealedImageUri());
                                array.add(ach);
                            }

                            GameAchievementsCallback(0, array);
                        } else {
                            Utils.Log(Utils.MSDK_LOG_WARNING, "GameAchievements onAchievementsLoaded status code: " + loadAchievementsResult.getStatus().getStatusCode());
                            GameAchievementsCallback(1, null);
                        }
                    }
                });
            }
            else
            {
                // Hashtable order is unspecified, so the cached path may list achievements in a
                // different order from the one the service returned.
                ArrayList<Achievement> array = new ArrayList<Achievement>();
                for(Achievement ach : AchievementBuffer.values()) {
                    array.add(ach);
                }

                GameAchievementsCallback(0, array);
            }

        } catch (SecurityException e) {
			// A SecurityException is treated as a lost connection: the caller gets code 2 and
			// native code is told the session ended.
			Utils.LogT(TAG, Utils.MSDK_LOG_ERR, "CallUserAchievements SecurityException : " + e.getMessage());
			GameAchievementsCallback(2, null);
			DeconnectionCallback();
        } catch (Exception e) {
			Utils.LogT(TAG, Utils.MSDK_LOG_ERR, "CallUserAchievements Exception [" + e.getClass().getName() + "] : " + e.getMessage());
			// Any other exception reports 1 and leaves the connection state untouched.
			GameAchievementsCallback(1, null);
        }
	}
	
	/**
	  * Used to get the achievements the user has unlocked or progressed
	*/
	public static void CallUserAchievements()
	{
		try {
            // Follows the same cache rule as CallGameAchievements; both use the same buffer, so a
            // load by either one serves the other.
            if (AchievementBuffer.isEmpty() || AchievementBufferStale) {
                Games.Achievements.load(m_Helper.getApiClient(), false).setResultCallback(new ResultCallback<Achievements.LoadAchievementsResult>() {
                    @Override
                    public void onResult(Achievements.LoadAchievementsResult loadAchievementsResult) {
                        if (loadAchievementsResult.getStatus().getStatusCode() == GamesStatusCodes.STATUS_OK) {
                            AchievementBuffer.clear();
                            AchievementBufferStale = false;
                            ArrayList<Achievement> array = new ArrayList<Achievement>();

                            for (Achievement ach : loadAchievementsResult.getAchievements()) {
                                AchievementBuffer.put(ach.getAchievementId(), ach);

                                Utils.Log(Utils.MSDK_LOG_DBG, "Game achievement id: " + ach.getAchievementId());
                                Utils.Log(Utils.MSDK_LOG_DBG, "     ach name : " + ach.getName());
                                Utils.Log(Utils.MSDK_LOG_DBG, "     ach type : " + ach.getType());
                                Utils.Log(Utils.MSDK_LOG_DBG, "     ach desc : " + ach.getDescription());
                                Utils.Log(Utils.MSDK_LOG_DBG, "     ach revealed uri : " + ach.getRevealedImageUri());

                                // Keeps standard achievements that are unlocked and incremental
                                // ones with at least one step: an incremental achievement at 3 of
                                // 10 steps is included, one at 0 steps is not, and a standard one
                                // that is still locked is left out.
                                if ((ach.getType() == Achievement.TYPE_STANDARD && ach.getState() == Achievement.STATE_UNLOCKED)
                                    || (ach.getType() == Achievement.TYPE_INCREMENTAL && ach.getCurrentSteps() > 0)) {
                                    array.add(ach);
                                }
                            }

                            UserAchievementsCallback(0, array);
                        } else {
                            Utils.Log(Utils.MSDK_LOG_WARNING, "CallUserAchievements onAchievementsLoaded status code: " + loadAchievementsResult.getStatus().getStatusCode());
                            UserAchievementsCallback(1, null);
                        }
                    }
                });
            } else {
                ArrayList<Achievement> array = new ArrayList<Achievement>();
                for(Achievement ach : AchievementBuffer.values()) {
                    // This branch runs only when the cache is not stale, so these unlock and step
                    // states come from the last successful load, with no update made since.
                    if ((ach.getType() == Achievement.TYPE_STANDARD && ach.getState() == Achievement.STATE_UNLOCKED)
                        || (ach.getType() == Achievement.TYPE_INCREMENTAL && ach.getCurrentSteps() > 0)) {
                        array.add(ach);
                    }
                }

                UserAchievementsCallback(0, array);
            }
        } catch (SecurityException e) {
			Utils.LogT(TAG, Utils.MSDK_LOG_ERR, "CallUserAchievements SecurityException : " + e.getMessage());
			UserAchievementsCallback(2, null);
			DeconnectionCallback();
        } catch (Exception e) {
			Utils.LogT(TAG, Utils.MSDK_LOG_ERR, "CallUserAchievements Exception [" + e.getClass().getName() + "] : " + e.getMessage());
			UserAchievementsCallback(1, null);
        }
	}
	
	/**
	  * Unlocks a standard achievement or increments an incremental one by a percentage of its total steps
	*/
	private static void InternalUpdateAchievement(Achievement ach, int p_completion)
	{
		Utils.Log(Utils.MSDK_LOG_VERBOSE, "java enter InternalUpdateAchievement(" + ach.getAchievementId() + ", " + p_completion + ")");
		// The cache is marked stale before the request is sent, so the next game or user
		// achievement query reloads from the service instead of reporting the state from before
		// the update.
		AchievementBufferStale = true;

		if( ach.getType() == Achievement.TYPE_STANDARD)
		{
			// The unlock result is not awaited, so code 0 means only that the request was issued,
			// not that the service confirmed it.
			Games.Achievements.unlock(m_Helper.getApiClient(), ach.getAchievementId());
			UpdateAchievementCallback(0);
		}
		else
		{
			// Truncates toward zero: 200 total steps at 30 percent gives 60, and 3 total steps at
			// 50 percent gives 1.5, sent as 1. The steps are added to the current count, so
			// passing 30 twice adds 120 steps in all.
			int numSteps = (int) (ach.getTotalSteps() * (((float) p_completion) / 100.0f));

			Games.Achievements.increment(m_Helper.getApiClient(), ach.getAchievementId(), numSteps);
				
			UpdateAchievementCallback(0);
		}		
	}
	
	/**
	* used to validade an achievement
	*/
	public static void CallUpdateAchievement(final String p_achievementId, final int p_completion)
	{
		try {
            // Loads the list only when the cache is empty. A stale but non-empty cache is still
            // used for the lookup, which reads only the id, type and total steps.
            if (AchievementBuffer.size() == 0) {
                // We need first to load the achievement list
                Games.Achievements.load(m_Helper.getApiClient(), false).setResultCallback(new ResultCallback<Achievements.LoadAchievementsResult>() {
                    @Override
                    public void onResult(Achievements.LoadAchievementsResult loadAchievementsResult) {
                        if (loadAchievementsResult.getStatus().getStatusCode() == GamesStatusCodes.STATUS_OK) {
                            // This path leaves AchievementBufferStale as it was, but
                            // InternalUpdateAchievement sets the flag anyway.
                            AchievementBuffer.clear();
                            Achievement ach = null;
                            for (Achievement a : loadAchievementsResult.getAchievements()) {
                                AchievementBuffer.put(a.getAchievementId(), a);

                                if (a.getAchievementId().equals(p_achievementId))
                                    ach = a;
                            }

                            // Code 1 means the id is not among the loaded achievements; code 2
                            // means the load or the call failed.
                            if (ach != null)
                                InternalUpdateAchievement(ach, p_completion);
                            else
                                UpdateAchievementCallback(1);

                        } else {
                            Utils.Log(Utils.MSDK_LOG_WARNING, "CallUpdateAchievement onAchievementsLoaded status code: " + loadAchievementsResult.getStatus().getStatusCode());
                            UpdateAchievementCallback(2);
                        }
                    }
                });
            } else {
                Achievement ach = null;
                if (AchievementBuffer.containsKey(p_achievementId))
                    ach = AchievementBuffer.get(p_achievementId);

                if (ach != null)
                    InternalUpdateAchievement(ach, p_completion);
                else
                    UpdateAchievementCallback(1);
            }
        } catch (SecurityException e) {
			Utils.LogT(TAG, Utils.MSDK_LOG_ERR, "CallUpdateAchievement SecurityException : " + e.getMessage());
			UpdateAchievementCallback(2);
			DeconnectionCallback();
        } catch (Exception e) {
			Utils.LogT(TAG, Utils.MSDK_LOG_ERR, "CallUpdateAchievement Exception [" + e.getClass().getName() + "] : " + e.getMessage());
			UpdateAchievementCallback(2);
        }
	}
	
	/**
	  * Show the achievement Ui
	*/
	public static void ShowAchievementInterface()
	{
		try {
            // The screen is started for a result so that onActivityResult, on REQUEST_ACHIEVEMENT,
            // can send AchievementInterfaceCallback(0) when it closes.
            Intent intent = Games.Achievements.getAchievementsIntent(m_Helper.getApiClient());
            StartActivity.startActivityForResult(Utils.GetGameActivity(), intent, Utils.REQUEST_ACHIEVEMENT);
        } catch (SecurityException e) {
			Utils.LogT(TAG, Utils.MSDK_LOG_ERR, "Java ShowAchievementInterface SecurityException : " + e.getMessage());
			// A failure reports the same 0 as a normal close, so native code sees the interface as
			// finished either way.
			AchievementInterfaceCallback(0);
			DeconnectionCallback();
        } catch (Exception e) {
			Utils.LogT(TAG, Utils.MSDK_LOG_ERR, "Java ShowAchievementInterface Exception : " + e.getMessage());
			AchievementInterfaceCallback(0);
        }
	}
	
	/**
	  * Show The leaderboard Ui
	*/
	public static void ShowLeaderboardInterface(String p_boardId)
	{
		try {
            Intent intent = null;
            // A null id opens the list of all leaderboards; any other id opens that single board.
            if (p_boardId == null) {
                intent = Games.Leaderboards.getAllLeaderboardsIntent(m_Helper.getApiClient());
            } else {
                intent = Games.Leaderboards.getLeaderboardIntent(m_Helper.getApiClient(), p_boardId);
            }

            StartActivity.startActivityForResult(Utils.GetGameActivity(), intent, Utils.REQUEST_LEADERBOARD);
        } catch (SecurityException e) {
			// Unlike the achievement screen, failures here send no LeaderboardInterfaceCallback;
			// only the SecurityException case notifies native code, through DeconnectionCallback.
			Utils.LogT(TAG, Utils.MSDK_LOG_ERR, "ShowLeaderboardInterface SecurityException : " + e.getMessage());
			DeconnectionCallback();
        } catch (Exception e) {
			Utils.LogT(TAG, Utils.MSDK_LOG_ERR, "ShowLeaderboardInterface Exception [" + e.getClass().getName() + "] : " + e.getMessage());
        }
	}
	
	/**
	  * Submit score to leaderboard.
	*/
	public static void CallSubmitScore(String p_leaderboardID, String p_value, int callbackId)
	{
		try {
			// The score must parse as a long: "1500" submits 1500, while "15.5" or "abc" throws
			// NumberFormatException and reports 2.
			long score = Long.parseLong(p_value);
            // The submission result is not read, so code 0 means only that the request was issued;
            // code 1 covers SecurityException and any other exception.
            Games.Leaderboards.submitScore(m_Helper.getApiClient(), p_leaderboardID, score);
			SubmitScoreCallback(callbackId, 0);
			
		}catch(NumberFormatException e) {
			Utils.Log(Utils.MSDK_LOG_ERR, "java CallSubmitScore NumberFormatException error: " + e.getMessage());
			SubmitScoreCallback(callbackId, 2);
		}catch (SecurityException e) {
			Utils.LogT(TAG, Utils.MSDK_LOG_ERR, "CallSubmitScore SecurityException : " + e.getMessage());
			SubmitScoreCallback(callbackId, 1);
			DeconnectionCallback();
        }catch (Exception e) {
			Utils.LogT(TAG, Utils.MSDK_LOG_ERR, "CallSubmitScore Exception [" + e.getClass().getName() + "] : " + e.getMessage());
			SubmitScoreCallback(callbackId, 1);
        }
	}
	
	/**
	  * Used to get the top scores of a leaderboard
	*/
	public static void CallScoreList(String p_leaderboardID, int p_time, int p_scope)
	{
		Utils.Log(Utils.MSDK_LOG_VERBOSE, "Java enter CallScoreList("+ p_leaderboardID+ ", " + p_time + ", " + p_scope + ")");
				
		int androidTimeSpan = LeaderboardVariant.TIME_SPAN_ALL_TIME;
		
		// p_time 0 selects daily, 1 weekly and any other value all time, so 2 and -1 both give all
		// time; the initial assignment is always overwritten.
		if(p_time == 0)
			androidTimeSpan = LeaderboardVariant.TIME_SPAN_DAILY;
		else if(p_time == 1)
			androidTimeSpan = LeaderboardVariant.TIME_SPAN_WEEKLY;
		else
			androidTimeSpan = LeaderboardVariant.TIME_SPAN_ALL_TIME;
		
		int androidCollection = LeaderboardVariant.COLLECTION_SOCIAL;
		
		// p_scope 0 selects the public collection and any other value the social one.
		if(p_scope == 0)
			androidCollection = LeaderboardVariant.COLLECTION_PUBLIC;
		else
			androidCollection = LeaderboardVariant.COLLECTION_SOCIAL;
		
		// Requests at most 25 top entries; the result arrives later on the result callback below.
		Games.Leaderboards.loadTopScores( m_Helper.getApiClient(), p_leaderboardID,  
				androidTimeSpan, androidCollection, 25).setResultCallback(new ResultCallback<Leaderboards.LoadScoresResult>(){
			@Override
			public void onResult(Leaderboards.LoadScoresResult loadScoresResult)
			{
				Utils.Log(Utils.MSDK_LOG_INFORMATION, "Enter onLeaderboardScoresLoaded");
					
				if (loadScoresResult.getStatus().getStatusCode() == GamesStatusCodes.STATUS_OK)
				{
					ArrayList<LeaderboardScore> array = new ArrayList<LeaderboardScore>();
					Iterator<LeaderboardScore> its = loadScoresResult.getScores().iterator();
					
					while(its.hasNext())
					{
						LeaderboardScore lscore = its.next();
						Utils.Log(Utils.MSDK_LOG_VERBOSE, "Score retrieved : " + lscore.getRank() + " from: " + lscore.getScoreHolder().getDisplayName());
						
						array.add(lscore);
					}
					
					Utils.Log(Utils.MSDK_LOG_WARNING, "onLeaderboardScoresLoaded SUCCESS");		
					ScoreListCallback(0, array);
				}
				else if (loadScoresResult.getStatus().getStatusCode() == com.google.android.gms.common.ConnectionResult.NETWORK_ERROR)
				{
					Utils.Log(Utils.MSDK_LOG_WARNING, "onLeaderboardScoresLoaded NETWORK_ERROR");
					ScoreListCallback(1, null);
				}
				else if (loadScoresResult.getStatus().getStatusCode() == com.google.android.gms.common.ConnectionResult.SIGN_IN_REQUIRED)
				{
					Utils.Log(Utils.MSDK_LOG_WARNING, "onLeaderboardScoresLoaded SIGN_IN_REQUIRED");
					ScoreListCallback(2, null);
				}
                else if (loadScoresResult.getStatus().getStatusCode() == 11) // license check failed
                {
                    Utils.Log(Utils.MSDK_LOG_WARNING, "onLeaderboardScoresLoaded LICENSE_CHECK_FAILED");
                    ScoreListCallback(3, null);
                }
				else
				{
					Utils.Log(Utils.MSDK_LOG_WARNING, "onLeaderboardScoresLoaded unknown error");
					ScoreListCallback(4, null);
				}					

				Utils.Log(Utils.MSDK_LOG_INFORMATION, "Leave onLeaderboardScoresLoaded");
				
			}
		});			
	}
	
	/**
	  * Used to get the public scores around the current player
	*/
	public static void CallSurroundingScoresList(String p_leaderboardID, int p_time)
	{
		// Uses the same time span mapping as CallScoreList, but the collection is always public
		// and the 25 entries are centred on the current player.
		int androidTimeSpan = LeaderboardVariant.TIME_SPAN_ALL_TIME;
		
		if(p_time == 0)
			androidTimeSpan = LeaderboardVariant.TIME_SPAN_DAILY;
		else if(p_time == 1)
			androidTimeSpan = LeaderboardVariant.TIME_SPAN_WEEKLY;
		else
			androidTimeSpan = LeaderboardVariant.TIME_SPAN_ALL_TIME;
		
		Games.Leaderboards.loadPlayerCenteredScores(m_Helper.getApiClient(), p_leaderboardID,
				androidTimeSpan , LeaderboardVariant.COLLECTION_PUBLIC, 25).setResultCallback(new ResultCallback<Leaderboards.LoadScoresResult>(){
			@Override
			public void onResult(Leaderboards.LoadScoresResult LoadScoresResult) {
									
				if (LoadScoresResult.getStatus().getStatusCode() == GamesStatusCodes.STATUS_OK)
				{
					ArrayList<LeaderboardScore> array = new ArrayList<LeaderboardScore>();
					Iterator<LeaderboardScore> its = LoadScoresResult.getScores().iterator();
					
					while(its.hasNext())
					{
						LeaderboardScore lscore = its.next();
						Utils.Log(Utils.MSDK_LOG_VERBOSE, "Score retrieved : " + lscore.getRank() + " from: " + lscore.getScoreHolder().getDisplayName());
						
						array.add(lscore);
					}
					
					SurroundingScoresListCallback(0, array);
				}
				else if (LoadScoresResult.getStatus().getStatusCode() == com.google.android.gms.common.ConnectionResult.NETWORK_ERROR)
				{
					SurroundingScoresListCallback(1, null);
				}
				else if (LoadScoresResult.getStatus().getStatusCode() == com.google.android.gms.common.ConnectionResult.SIGN_IN_REQUIRED)
				{
					SurroundingScoresListCallback(2, null);
				}
                else if (LoadScoresResult.getStatus().getStatusCode() == 11) // license check failed
                {
                    SurroundingScoresListCallback(3, null);
                }
				else
				{
					SurroundingScoresListCallback(4, null);
				}
			}
		});	
	}
	
	/**
	 * Routes activity results: the three request codes handled locally come from screens started
	 * in this class, and every other code, REQUEST_QUEST included, goes to the helper.
	 */
	public static void onActivityResult(int requestCode, int responseCode, Intent intent)
	{
		if (requestCode == Utils.REQUEST_WALL_POST)
		{
			// The returned extras are only logged and do not change the reported result.
			if (intent != null)
			{
				Bundle extra = intent.getExtras();
				if (extra != null)
				{
					Utils.Log(Utils.MSDK_LOG_INFORMATION, "Intent Data:");
					Set<String> keys = extra.keySet();
			
					for (String key : keys)
					{
						Utils.Log(Utils.MSDK_LOG_INFORMATION, "["+key+"]: "+extra.get(key));
					}
				}
			}
			// RESULT_OK reports 0 and RESULT_CANCELED reports 1; any other response code sends no
			// WallPostCallback.
			if (responseCode == Activity.RESULT_OK)
				WallPostCallback(0);
			if (responseCode == Activity.RESULT_CANCELED)
				WallPostCallback(1);
		}
		else if (requestCode == Utils.REQUEST_ACHIEVEMENT)
		{
			Utils.LogT("MSDK", Utils.MSDK_LOG_DBG, "onActivityResult : call after display achievement interface");
			AchievementInterfaceCallback(0);
		}
		else if (requestCode == Utils.REQUEST_LEADERBOARD)
		{
			Utils.LogT("MSDK", Utils.MSDK_LOG_DBG, "onActivityResult : call after display leaderboard interface");
			LeaderboardInterfaceCallback(0);
		}
		else
		{
			// The helper handles these results, so Initialize must have run before one arrives.
			m_Helper.onActivityResult(requestCode, responseCode, intent);	
		}
	}

	public static void Connect()
	{
		try
		{
			// Initialize runs on every call, so each Connect starts a user-initiated sign-in on a
			// new helper. Success is reported later by the listener; only a synchronous exception
			// reports FAIL here.
			Initialize();
			m_Helper.beginUserInitiatedSignIn();
        }
		catch(Exception e)
		{
			Utils.Log(Utils.MSDK_LOG_ERR, "GameServicesUtils.Connect Exection : "+e.getMessage());
			ConnectionCallback(ConnectionResult.MSDK_GAME_SERVICES_FAIL.ordinal(),null);
		}
	}
	
	public static void AutoConnect()
	{
		Utils.LogT("Social", Utils.MSDK_LOG_VERBOSE, "-> AutoConnect");

        // Also builds a new helper on every call; the signed-in check that follows only logs.
        Initialize();

        if(m_Helper.isSignedIn())
            Utils.LogT("Social", Utils.MSDK_LOG_VERBOSE, "Already logged !!");
        else
            Utils.LogT("Social", Utils.MSDK_LOG_VERBOSE, "Not logged !!");

        try {
            // Hands the game activity to the helper's onStart; outcomes reach native code through
            // the listener, and an IllegalStateException thrown here reports FAIL directly.
            m_Helper.onStart(Utils.GetGameActivity());
        }
        catch(IllegalStateException e) {
            Utils.LogT("MSDK", Utils.MSDK_LOG_WARNING, "GameServices.AutoConnect IllegalStateException: " + e.getMessage());
            ConnectionCallback(ConnectionResult.MSDK_GAME_SERVICES_FAIL.ordinal(), null);
        }

        Utils.LogT("Social", Utils.MSDK_LOG_VERBOSE, "<- AutoConnect");
	}
	
	public static boolean IsConnected()
	{
		Utils.LogT(TAG, Utils.MSDK_LOG_VERBOSE, "Java GameServicesUtils.IsConnected()");
		// Reads the helper's sign-in state, so Initialize must have run first.
		boolean connected = m_Helper.isSignedIn();
		Utils.LogT(TAG, Utils.MSDK_LOG_VERBOSE, "Java GameServicesUtils.IsConnected: " + connected);
		return connected;
	}
	
	public static void LogOut()
	{
		// Errors are only logged, and no native callback is sent from here.
		try {
            m_Helper.signOut();
        } catch (SecurityException e) {
			Utils.LogT(TAG, Utils.MSDK_LOG_ERR, "LogOut SecurityException : " + e.getMessage());
        } catch (Exception e) {
			Utils.LogT(TAG, Utils.MSDK_LOG_ERR, "LogOut Exception [" + e.getClass().getName() + "] : " + e.getMessage());
        }
	}

	
	
	public static void OpenWall(String p_url)
	{
		try {
            Utils.Log(Utils.MSDK_LOG_VERBOSE, "Enter OpenWall(" + p_url + ")");
            // Opens p_url with whatever app handles ACTION_VIEW; failures are logged and never
            // reported to native code.
            Uri uri = Uri.parse(p_url);
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            StartActivity.startActivity(Utils.GetGameActivity(), goToMarket);
        } catch (SecurityException e) {
			Utils.LogT(TAG, Utils.MSDK_LOG_ERR, "OpenWall SecurityException : " + e.getMessage());
        } catch (Exception e) {
			Utils.LogT(TAG, Utils.MSDK_LOG_ERR, "OpenWall Exception [" + e.getClass().getName() + "] : " + e.getMessage());
        }
	}
	
	/**
	  * Used Post on wall content
	*/
	public static void PostWall(String message, String link, String imagePath)
	{
		Utils.Log(Utils.MSDK_LOG_VERBOSE, "Java Enter PostWall(" + message + ", " + link + ", " + imagePath + ")");
		// With no game activity it returns without calling WallPostCallback, so native code gets
		// no result.
		if(Utils.GetGameActivity() == null)
			return ;
		
        try {
            PlusShare.Builder share = new PlusShare.Builder(Utils.GetGameActivity());
            // The share starts as plain text; it gets an image stream below only when imagePath is
            // given.
            share.setType("text/plain");
            if (message != null) {
                share.setText(message);
            }

            if (link != null) {
                share.setContentUrl(Uri.parse(link));
            }

            if (imagePath != null) {
                // A path that is not already a content URI is copied into the media store, and the
                // URI that insertImage returns is shared. A missing file logs a warning and the
                // post goes on without an image.
                if (!imagePath.startsWith("content://")) {
                    File file = new File(imagePath);

                    try {
                        Uri uri = Uri.parse(MediaStore.Images.Media.insertImage(Utils.GetGameActivity().getContentResolver(), file.getAbsolutePath(), null, null));
                        share.setStream(uri);
                    } catch(FileNotFoundException e) {
                        Utils.Log(Utils.MSDK_LOG_WARNING, "Java PostWall can't create an image in the mediastore");
                    }
                } else {
                    share.setStream(Uri.parse(imagePath));
                }
            }

            Intent i = share.getIntent();
            try {
                // Started for a result so that onActivityResult, on REQUEST_WALL_POST, reports the
                // outcome; if no app can handle the share, 1 is reported at once.
                StartActivity.startActivityForResult(Utils.GetGameActivity(), i, Utils.REQUEST_WALL_POST);
            } catch(ActivityNotFoundException e) {
                Utils.Log(Utils.MSDK_LOG_ERR, "Java PostWall error: " + e.getMessage());
                WallPostCallback(1);
            }
        } catch (SecurityException e) {
			Utils.LogT(TAG, Utils.MSDK_LOG_ERR, "PostWall SecurityException : " + e.getMessage());
			// Every failure reports 1, the same value as a cancelled post; only SecurityException
			// also signals a disconnection.
			WallPostCallback(1);
			DeconnectionCallback();
        } catch (Exception e) {
			Utils.LogT(TAG, Utils.MSDK_LOG_ERR, "PostWall Exception [" + e.getClass().getName() + "] : " + e.getMessage());
			WallPostCallback(1);
        }
	}
	
	/**
	  * Used to increase  event
	*/
	public static void incrementEvent(String id, int amount)
	{
		Utils.LogT(TAG, Utils.MSDK_LOG_INFORMATION, "-> Java incrementQuestEvent(" + id + ", " + amount + ")");

        // The result is not read and no native callback follows.
        Games.Events.increment(m_Helper.getApiClient(), id, amount);
	}

	/**
	  * Used to query events from service
	*/
	public static void queryEventList(boolean forceReload)
	{
		MsdkEventCallback msdkEventCallback = new MsdkEventCallback();
        // forceReload is passed through to the library; the result arrives later on
        // MsdkEventCallback.
        Games.Events.load(m_Helper.getApiClient(), forceReload)
                .setResultCallback(msdkEventCallback);
	}

	/**
	  * Show the Quest Ui
	*/
	public static void showQuestInterface(int[] select)
	{
		Utils.LogT(TAG, Utils.MSDK_LOG_VERBOSE, "->showQuestInterface(" + Arrays.toString(select) + ")");
		
        // select is passed to the library unchanged. No branch of onActivityResult handles
        // REQUEST_QUEST, so the result of this screen is forwarded to the helper.
        Intent questsIntent = Games.Quests.getQuestsIntent(m_Helper.getApiClient(), select);
        StartActivity.startActivityForResult(Utils.GetGameActivity(), questsIntent, Utils.REQUEST_QUEST);
		Utils.LogT(TAG, Utils.MSDK_LOG_VERBOSE, "<-showQuestInterface()");
	}

	/**
	  * Used to query quests from service
	*/
	public static void queryQuest(int[] select, int sortOrder, boolean forceReload)
	{
		Utils.LogT(TAG, Utils.MSDK_LOG_VERBOSE, "->queryQuest(" + Arrays.toString(select) + ", " + sortOrder + ", " + forceReload + ")");
		MsdkQuestCallback msdkQuestCallback = new MsdkQuestCallback();
        // select, sortOrder and forceReload are passed through unchanged; results reach native
        // code through MsdkQuestCallback.
        PendingResult<Quests.LoadQuestsResult> loadQuestsResult = Games.Quests.load(m_Helper.getApiClient(),
                select, sortOrder, forceReload);
        loadQuestsResult.setResultCallback(msdkQuestCallback);
		Utils.LogT(TAG, Utils.MSDK_LOG_VERBOSE, "<-queryQuest");
	}
	
	/**
	* Used to Accept A quest
	*/
	public static void acceptQuest(String questId)
	{
		// The result of accept is not read, so native code hears nothing back.
		Games.Quests.accept(m_Helper.getApiClient(), questId);
	}
	
	/**
	* Used to claim the reward of a completed quest milestone
	*/
	public static void claimQuest(String questId, String milestoneId)
	{
		// The claim result is not read either, so nothing reports whether the milestone reward was
		// granted.
		Games.Quests.claim(m_Helper.getApiClient(), questId, milestoneId);
	}
	
	public static String GetOauth2Token()
	{
		// The account name of the signed-in client is the account the token is requested for.
		String email = Plus.AccountApi.getAccountName(m_Helper.getApiClient());
		Utils.Log(Utils.MSDK_LOG_INFORMATION, "GetOauth2Token email " + email);
		try {
			String scopes = "oauth2:https://www.googleapis.com/auth/plus.login";
			// getToken blocks until the token is obtained, so the sign-in path calls this from the
			// background task.
			String token = GoogleAuthUtil.getToken(Utils.GetGameActivity(), email, scopes);
			Utils.Log(Utils.MSDK_LOG_INFORMATION, "GetOauth2Token token " + (token != null ? "received" : "null"));
			return token;
		}
		catch(UserRecoverableAuthException e)
		{
			// let the user grant access again
			Utils.Log(Utils.MSDK_LOG_WARNING, "GetOauth2Token UserRecoverableAuthException " + e.getMessage());
			// Starts the activity the exception supplies so the user can grant access, then falls
			// through to return null; this call yields no token either way.
			StartActivity.startActivityForResult(Utils.GetGameActivity(), e.getIntent(), 5000);
		}
		catch(IOException e) {
			Utils.Log(Utils.MSDK_LOG_WARNING, "GetOauth2Token IOException " + e.getMessage());
			return null;
		}
		catch(GoogleAuthException e) {
			Utils.Log(Utils.MSDK_LOG_WARNING, "GetOauth2Token GoogleAuthException " + e.getMessage());
			return null;
		}

		return null;
	}

	/**
	 * Runs after sign-in on a background thread and reports SUCCESS with the token, which may be
	 * null. Only an exception that escapes the token fetch turns the result into FAIL.
	 */
	private static class GetOauthInBackground extends AsyncTask<String, Void, Void>
	{
		@Override
		protected Void doInBackground(String... params)
		{
			try{
				ConnectionCallback(ConnectionResult.MSDK_GAME_SERVICES_SUCCESS.ordinal(), GetOauth2Token());
			} catch(Exception e) {
				Utils.Log(Utils.MSDK_LOG_ERR, "GetOauthInBackground.doInBackground: " + e.getMessage());
				ConnectionCallback(ConnectionResult.MSDK_GAME_SERVICES_FAIL.ordinal(), null);
			}
			return null;
		}
	}

	/**
	 * Receives sign-in outcomes from the helper set up in Initialize. Failure reports FAIL at
	 * once, while success is reported only after the background token fetch completes.
	 */
	private static class MsdkGameHelperListener implements MobilesdkGameHelper.MobilesdkGameHelperListener
	{
		public void onSignInFailed()
		{
			Utils.Log(Utils.MSDK_LOG_WARNING, "MsdkGameHelperListener.onSignInFailed: " + ConnectionResult.MSDK_GAME_SERVICES_FAIL.ordinal());
			ConnectionCallback(ConnectionResult.MSDK_GAME_SERVICES_FAIL.ordinal(),null);
		}

		public void onSignInSucceeded()
		{
			Utils.Log(Utils.MSDK_LOG_INFORMATION, "MsdkGameHelperListener.onSignInSucceeded: " + ConnectionResult.MSDK_GAME_SERVICES_SUCCESS.ordinal());
            MsdkQuestUpdateListener msdkQuestUpdateListener = new MsdkQuestUpdateListener();
            // The quest listener is registered on the current API client at each successful
            // sign-in.
            Games.Quests.registerQuestUpdateListener(m_Helper.getApiClient(), msdkQuestUpdateListener);
            // execute returns at once; ConnectionCallback runs later on the background thread, not
            // on this one.
            new GetOauthInBackground().execute();
		}
	}
}
