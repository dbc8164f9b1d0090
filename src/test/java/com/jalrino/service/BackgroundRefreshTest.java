package com.jalrino.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.bridavik.dao.sqlite.AccountManager;
import com.bridavik.dao.sqlite.TwitterApiPlus;
import com.bridavik.helper.BridavikSyncAPI;
import com.bridavik.model.twitter.TwitterAccount;
import com.bridavik.net.api.twitter.TwitterApiWrapper;
import com.jalrino.BridavikMain;
import com.jalrino.R;
import com.jalrino.fragments.base.TimelineState;
import com.jalrino.model.twitter.DirectMessage;
import com.jalrino.model.twitter.Tweet;
import com.jalrino.net.sync.SyncPointTask;
import com.jalrino.testsupport.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowLog;

import java.net.ServerSocket;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import standin.StandInServer;
import standin.TwitterState;

/**
 * The background refresh as the alarm starts it: what it stores, how it notifies, and its retries.
 */
@RunWith(RobolectricTestRunner.class)
public class BackgroundRefreshTest {

	private StandInServer server;
	private Context context;
	private TwitterAccount alice;
	/** Mentions alice; she does not follow him. */
	private TwitterState.User bob;
	/** Followed by alice: her tweets make the home timeline, and she writes to alice. */
	private TwitterState.User carol;

	@Before
	public void setUp() {
		server = TestSupport.startServer();
		context = RuntimeEnvironment.getApplication();
		alice = TestSupport.signIn(server, "alice", "Alice");
		bob = server.twitter().addUser("bob", "Bob");
		carol = server.twitter().addUser("carol", "Carol");
		server.twitter().follow(alice.getUserId(), carol.id);
		alice.setCheckTweets(true);
		alice.setNotificationSoundName("vibrate");
		// Saves the settings changed on the alice object so the service reads them.
		AccountManager.getInstance().updateAccount(alice);
		TwitterApiWrapper.server_rate_limit = -1;
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void alarmStoresNewItemsAndNotifiesOfThem() throws Exception {
		// With dave signed in too, bob's "@dave" tweet must land in dave's mention cache, while
		// alice stays the active account.
		TwitterAccount dave = TestSupport.signIn(server, "dave", "Dave");
		AccountManager.getInstance().setActiveAccount(alice);
		AccountManager.getInstance().saveAccounts();
		// The boot broadcast schedules the alarm. The test takes the intent that alarm would fire
		// and runs the refresh with it, so both runs follow the real alarm path.
		context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
		TestSupport.idle();
		ShadowAlarmManager.ScheduledAlarm alarm = shadowOf((AlarmManager) context.getSystemService(Context.ALARM_SERVICE))
				.getNextScheduledAlarm();
		Intent fired = shadowOf(alarm.operation).getSavedIntent();
		runRefresh(fired); // the first check only marks what is there as seen

		// New since the first run: two home timeline tweets by carol, a mention of alice, a direct
		// message to alice, and a mention of dave.
		server.twitter().postTweet(carol.id, "Lunch at noon", 0);
		server.twitter().postTweet(carol.id, "Back at two", 0);
		server.twitter().postTweet(bob.id, "@alice did you see this?", 0);
		server.twitter().sendMessage(carol.id, alice.getUserId(), "The plan is on", 0);
		server.twitter().postTweet(bob.id, "@dave and you?", 0);
		runRefresh(fired);

		assertEquals("@dave and you?", TwitterApiPlus.getInstance().getCachedTweets(dave, TwitterApiPlus.TYPE_MENTION, 10).get(0).getSpansText());
		assertEquals(alice.getUserId(), AccountManager.getInstance().getActiveAccount().getUserId());

		assertEquals("The plan is on", TwitterApiPlus.getInstance().DBgetDirectMessages(alice).get(0).getSpansText());
		assertEquals("@alice did you see this?",
				TwitterApiPlus.getInstance().getCachedTweets(alice, TwitterApiPlus.TYPE_MENTION, 10).get(0).getSpansText());
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		// With summaries on, each kind has one notification posted under a string resource id;
		// here each holds a single item, whose text is the ticker.
		assertEquals("The plan is on", shadowOf(nm).getNotification(R.string.info_new_directs).tickerText);
		assertEquals("@alice did you see this?", shadowOf(nm).getNotification(R.string.info_new_mentions).tickerText);
		Notification tweets = shadowOf(nm).getNotification(R.string.info_new_tweets);
		// Both of carol's tweets count in one notification, shown as number 2 and in the layout's
		// tweet_count view.
		assertEquals(2, tweets.number);
		assertEquals("2", text(tweets, R.id.tweet_count));

		// Tapping the direct message notification opens BridavikMain on the direct messages tab,
		// with carol as the sender.
		shadowOf(nm).getNotification(R.string.info_new_directs).contentIntent.send();
		Intent opened = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
		assertEquals(BridavikMain.class.getName(), opened.getComponent().getClassName());
		assertEquals("TAB_DIRECT_MESSAGES", opened.getStringExtra("TabName"));
		assertEquals("carol", opened.getStringExtra("twidroid.sender_name"));
	}

	@Test
	public void oneNotificationPerItemWhenNoSummaryIsWanted() throws Exception {
		preferences().putBoolean("summary_notification", false).commit();
		// This first run sets the baseline, so only the two mentions posted after it are new.
		runRefresh(new Intent(context, BackgroundService.class));
		server.twitter().postTweet(bob.id, "@alice one", 0);
		server.twitter().postTweet(bob.id, "@alice two", 0);
		runRefresh(new Intent(context, BackgroundService.class));

		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Tweet> mentions = TwitterApiPlus.getInstance().getCachedTweets(alice, TwitterApiPlus.TYPE_MENTION, 10);
		assertEquals(2, mentions.size());
		for (Tweet mention : mentions) {
			// With summaries off, each mention is posted under its own message id cast to int,
			// showing its own text.
			assertEquals(mention.getSpansText(), text(shadowOf(nm).getNotification((int) mention.getMessageId()), R.id.text));
		}
		assertNull(shadowOf(nm).getNotification(R.string.info_new_mentions));
	}

	@Test
	public void quietHoursHoldNotificationsBack() throws Exception {
		int hour = Calendar.getInstance().get(Calendar.HOUR_OF_DAY);
		alice.setQuietEnabled(true);
		// The quiet window starts at the current hour, so both runs fall inside it.
		alice.setQuietFrom(hour);
		alice.setQuietTo(hour + 1);
		AccountManager.getInstance().updateAccount(alice);
		runRefresh(new Intent(context, BackgroundService.class));
		server.twitter().postTweet(bob.id, "@alice psst", 0);
		runRefresh(new Intent(context, BackgroundService.class));

		// The mention is still stored; only its notification is held back.
		assertEquals("@alice psst",
				TwitterApiPlus.getInstance().getCachedTweets(alice, TwitterApiPlus.TYPE_MENTION, 10).get(0).getSpansText());
		NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		assertTrue(shadowOf(nm).getAllNotifications().isEmpty());
	}

	@Test
	public void aFailedFetchIsTriedAgain() throws Exception {
		// Only direct messages are checked, so every retry line comes from checkForNewMessages.
		onlyCheckMessages();
		server.twitter().sendMessage(carol.id, alice.getUserId(), "Still there?", 0);
		// Opens and closes a socket on port 0 to get a free port with nothing listening on it, so
		// the first fetch is refused.
		ServerSocket closed = new ServerSocket(0);
		closed.close();
		preferences().putString("server_url", "http://127.0.0.1:" + closed.getLocalPort()).commit();
		BackgroundService service = Robolectric.buildService(BackgroundService.class).get();
		// The worker runs on a test thread, so the test can restore the server URL while the
		// service is retrying.
		Thread worker = new Thread(service.worker);
		worker.start();
		// Once the retry is logged, the real URL goes back so the next attempt succeeds. The final
		// assert checks that only one retry line was written before the message was stored.
		waitForLog("Retry::checkForNewMessages 4");
		preferences().putString("server_url", server.getBaseUrl()).commit();
		// The 60-second cap keeps a stuck worker from hanging the test; the asserts then fail
		// instead.
		worker.join(60000);

		List<DirectMessage> stored = TwitterApiPlus.getInstance().DBgetDirectMessages(alice);
		assertEquals("Still there?", stored.get(0).getSpansText());
		assertEquals(1, countLogs("Retry::checkForNewMessages"));
	}

	@Test
	public void anExhaustedRateLimitStopsTheRetries() throws Exception {
		onlyCheckMessages();
		// With no requests left, the service logs one retry and one rate-limit line, gives up, and
		// stores nothing.
		server.twitter().setRateLimitRemaining(0);
		Thread worker = new Thread(Robolectric.buildService(BackgroundService.class).get().worker);
		worker.start();
		worker.join(60000);

		assertEquals(1, countLogs("Retry::checkForNewMessages"));
		assertEquals(1, countLogs("rate limit!!"));
		assertTrue(TwitterApiPlus.getInstance().DBgetDirectMessages(alice).isEmpty());
	}

	@Test
	public void aFailedTimelineFetchReadsTheSyncPointFromTheSyncService() throws Exception {
		// Only tweets are checked. The sync point saved for alice on the sync service (message
		// 4242, timestamp 5000) is what the failed timeline fetch must bring into the local
		// timeline state.
		alice.setCheckMentions(false);
		alice.setCheckDm(false);
		AccountManager.getInstance().updateAccount(alice);
		Map<String, Object> leftOnAnotherDevice = new HashMap<String, Object>();
		leftOnAnotherDevice.put("sync_message_id", 4242L);
		leftOnAnotherDevice.put("sync_timestamp", 5000L);
		BridavikSyncAPI.doSaveSettingsToBridavikSyncService(alice, leftOnAnotherDevice);
		server.twitter().setRateLimitRemaining(0);
		Thread worker = new Thread(Robolectric.buildService(BackgroundService.class).get().worker);
		worker.start();
		worker.join(60000);
		// Runs work the worker posted to the main looper before the timeline state is read.
		TestSupport.idle();

		assertEquals(1, countLogs("Retry::checkForNewTweets"));
		TimelineState point = TwitterApiPlus.getInstance().getTimelineState(SyncPointTask.TIMELINE, alice.getAccountId());
		assertEquals(4242L, point.getMessageId());
		assertEquals(5000L, point.getTimestamp());
	}

	private void onlyCheckMessages() {
		alice.setCheckTweets(false);
		alice.setCheckMentions(false);
		AccountManager.getInstance().updateAccount(alice);
	}

	/** Starts the service as the alarm does and waits for its worker thread to end. */
	public static void runRefresh(Intent intent) throws InterruptedException {
		// The loop joins every live thread named "BackgroundService" for up to 60 seconds each; if
		// none is found, it joins nothing.
		Robolectric.buildService(BackgroundService.class, intent).create();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().equals("BackgroundService")) {
				thread.join(60000);
			}
		}
		TestSupport.idle();
	}

	private SharedPreferences.Editor preferences() {
		// Returns an editor; each caller commits its own change.
		return PreferenceManager.getDefaultSharedPreferences(context).edit();
	}

	/** The text a notification's own layout shows in the view. */
	private String text(Notification notification, int viewId) {
		// Fails with a clear assert if the notification is missing, rather than a null pointer
		// below.
		assertNotNull(notification);
		// Inflates the notification's RemoteViews to read the text shown in the given view.
		return ((TextView) notification.contentView.apply(context, null).findViewById(viewId)).getText().toString();
	}

	/**
	 * Matches on a prefix, so a line with a trailing count or detail still counts.
	 */
	private static int countLogs(String start) {
		int count = 0;
		for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(BackgroundService.TAG)) {
			if (item.msg.startsWith(start)) {
				count++;
			}
		}
		return count;
	}

	private static void waitForLog(String message) throws InterruptedException {
		// Polls every 50 ms up to 200 times, about 10 seconds, then requires exactly one matching
		// line.
		for (int i = 0; i < 200 && countLogs(message) == 0; i++) {
			Thread.sleep(50);
		}
		assertEquals(1, countLogs(message));
	}
}
