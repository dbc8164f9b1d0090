/*
 * Passes GCM intents to GCMIntentService as the push client would, and checks the notifications it
 * posts: channel, text, tap and action intents, collapsing, and dropping repeats. setUp clears two
 * static maps so no earlier test's deliveries count. deliver starts the service, drains its own
 * looper and then the main one, and destroys it. mentionPush builds the payload: "t" is the
 * MENTION ordinal plus one, "full_msg" is the text shown, "r" is alice's user id and "g" is the
 * tweet id.
 */
package com.jalrino.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;

import com.bridavik.dao.sqlite.AccountManager;
import com.bridavik.helper.BridavikPreferences;
import com.bridavik.helper.NotificationHelper;
import com.bridavik.helper.notification.BaseNotificationHelper;
import com.bridavik.model.twitter.TwitterAccount;
import com.google.android.gcm.GCMRegistrar;
import com.jalrino.ConversationTweetActivity;
import com.jalrino.GCMIntentService;
import com.jalrino.activity.SendTweet;
import com.jalrino.testsupport.TestSupport;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.util.ReflectionHelpers;

import java.util.Map;

import standin.StandInServer;
import standin.TwitterState;

/** Push messages as the GCM stand-in delivers them, their notifications and the notification actions. */
@RunWith(RobolectricTestRunner.class)
public class PushTest {

	private StandInServer server;
	private Context context;
	private NotificationManager notifications;
	private TwitterAccount alice;
	private TwitterState.User bob;

	@Before
	public void setUp() {
		server = TestSupport.startServer();
		context = RuntimeEnvironment.getApplication();
		notifications = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
		alice = TestSupport.signIn(server, "alice", "Alice");
		bob = server.twitter().addUser("bob", "Bob");
		// the process-wide "shown lately" memories start empty, as in a new process
		((Map<?, ?>) ReflectionHelpers.getStaticField(GCMIntentService.class, "savedMessages")).clear();
		((Map<?, ?>) ReflectionHelpers.getStaticField(BaseNotificationHelper.class, "shownMessageTimes")).clear();
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void aPushedMentionShowsItsNotification() {
		TwitterState.Tweet mention = server.twitter().postTweet(bob.id, "@alice lunch?", 0);
		deliver(mentionPush(mention));

		// Without collapsing, the notification id is the tweet id cast to int.
		Notification shown = shadowOf(notifications).getNotification((int) mention.id);
		assertNotNull(shown);
		assertEquals("@bob: @alice lunch?", shown.extras.getString(Notification.EXTRA_TEXT));
		assertEquals("MENTION", shown.getChannelId());
		// Posting on the "MENTION" channel must also have created that channel.
		assertNotNull(notifications.getNotificationChannel("MENTION"));
	}

	@Test
	public void registrationStoresTheTokenAndTellsThePushServer() {
		GCMRegistrar.register(context, "sender");
		// The registration request is caught as the next started service and delivered to the push
		// service the same way as a message.
		deliver(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService());

		String registrationId = GCMRegistrar.getRegistrationId(context);
		AccountManager.getInstance().reloadAccounts();
		// The registration id must reach alice's stored account and the sync server, and
		// GCMRegistrar must record it as sent.
		assertEquals(registrationId, AccountManager.getInstance().getActiveAccount().getRegistrationToken());
		assertEquals(registrationId, server.sync().pushToken(alice.getUserId()));
		assertTrue(GCMRegistrar.isRegisteredOnServer(context));
	}

	@Test
	public void theNotificationOpensTheTweetAndItsActionsWork() throws Exception {
		TwitterState.Tweet mention = server.twitter().postTweet(bob.id, "@alice lunch?", 0);
		deliver(mentionPush(mention));
		Notification shown = shadowOf(notifications).getNotification((int) mention.id);

		// A tap opens the conversation for the tweet. The actions come in order: reply at 0,
		// retweet at 1, favorite at 2.
		Intent opened = sent(shown.contentIntent);
		assertEquals(ConversationTweetActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(mention.id, opened.getLongExtra("EXTRA_STATUS_ID", 0));

		Intent reply = sent(shown.actions[0].actionIntent);
		assertEquals(SendTweet.class.getName(), reply.getComponent().getClassName());
		assertEquals(mention.id, reply.getLongExtra("EXTRA_REPLY_STATUS_ID", 0));

		// The retweet and favorite actions start services, so the saved intent is run through
		// onHandleIntent directly and the service is then destroyed.
		Intent retweet = shadowOf(shown.actions[1].actionIntent).getSavedIntent();
		ServiceController<RetweetService> retweeter = Robolectric.buildService(RetweetService.class, retweet).create();
		retweeter.get().onHandleIntent(retweet);
		retweeter.destroy();
		assertNotNull(server.twitter().retweetBy(alice.getUserId(), mention.id));

		Intent favorite = shadowOf(shown.actions[2].actionIntent).getSavedIntent();
		ServiceController<FavoriteService> favoriter = Robolectric.buildService(FavoriteService.class, favorite).create();
		favoriter.get().onHandleIntent(favorite);
		favoriter.destroy();
		assertTrue(server.twitter().isFavorited(alice.getUserId(), mention.id));
	}

	@Test
	public void collapsedNotificationsShareOneSlotPerKindAndCount() {
		// With collapsing on, both mentions share the notification id MENTION.ordinal(), which
		// shows the latest text and a count of 2.
		BridavikPreferences.getMultiprocessSharedPrefs(context).edit().putBoolean("collapse_notifications", true).commit();
		deliver(mentionPush(server.twitter().postTweet(bob.id, "@alice one", 0)));
		deliver(mentionPush(server.twitter().postTweet(bob.id, "@alice two", 0)));

		assertEquals(1, shadowOf(notifications).size());
		Notification shown = shadowOf(notifications).getNotification(NotificationHelper.NOTIFICATION_TYPE.MENTION.ordinal());
		assertEquals("@bob: @alice two", shown.extras.getString(Notification.EXTRA_TEXT));
		assertEquals(2, shown.number);
	}

	@Test
	public void eachMessageHasItsOwnNotificationAndRepeatsAreDropped() {
		TwitterState.Tweet one = server.twitter().postTweet(bob.id, "@alice one", 0);
		deliver(mentionPush(one));
		// Moves the clock forward so the second delivery does not fall at the same time as the
		// first.
		SystemClock.sleep(1);
		deliver(mentionPush(server.twitter().postTweet(bob.id, "@alice two", 0)));
		assertEquals(2, shadowOf(notifications).size());
		Notification first = shadowOf(notifications).getNotification((int) one.id);
		// The first notification's reply action still points at its own tweet, so the second
		// delivery did not replace its intents.
		assertEquals(one.id, shadowOf(first.actions[0].actionIntent).getSavedIntent().getLongExtra("EXTRA_REPLY_STATUS_ID", 0));
		notifications.cancel((int) one.id);
		deliver(mentionPush(one)); // the push service sent it again

		// The cancelled notification is not shown again, so only the second one remains.
		assertEquals(1, shadowOf(notifications).size());
	}

	private Intent mentionPush(TwitterState.Tweet tweet) {
		return new Intent("com.google.android.c2dm.intent.RECEIVE")
				.putExtra("t", String.valueOf(NotificationHelper.NOTIFICATION_TYPE.MENTION.ordinal() + 1))
				.putExtra("full_msg", "@bob: " + tweet.text)
				.putExtra("r", String.valueOf(alice.getUserId()))
				.putExtra("g", String.valueOf(tweet.id));
	}

	/** Hands the intent to the app's push service, as the push client does, and waits for it. */
	private static void deliver(Intent intent) {
		// Starts the service with flags 0 and start id 1, as a real start command would.
		ServiceController<GCMIntentService> service = Robolectric.buildService(GCMIntentService.class, intent).create()
				.startCommand(0, 1);
		// The service's private mServiceLooper is idled so the intent is handled before the main
		// looper runs and the service is destroyed.
		shadowOf((Looper) ReflectionHelpers.getField(service.get(), "mServiceLooper")).idle();
		TestSupport.idle();
		service.destroy();
	}

	private static Intent sent(PendingIntent pendingIntent) throws PendingIntent.CanceledException {
		// Fires the PendingIntent and returns the activity intent it started.
		pendingIntent.send();
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
	}
}
