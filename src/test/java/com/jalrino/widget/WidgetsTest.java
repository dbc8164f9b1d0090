/*
 * Builds each home-screen widget size through Robolectric's AppWidgetManager shadow and checks the
 * texts, counters and buttons it shows for a signed-in account on the test server. setUp gives
 * every test the same users: alice signed in, bob who mentions her, and carol whom she follows. It
 * also empties WidgetStore and Widget4X1's index, both of which outlive a single test. create
 * records each new widget's id in lastId, and later lookups through widgets.getViewFor read that
 * widget's current views after each click.
 */
package com.jalrino.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.ListView;
import android.widget.RemoteViewsService;
import android.widget.TextView;

import com.bridavik.dao.sqlite.AccountManager;
import com.bridavik.model.twitter.TwitterAccount;
import com.jalrino.BridavikMain;
import com.jalrino.R;
import com.jalrino.activity.SendTweet;
import com.jalrino.model.twitter.DirectMessage;
import com.jalrino.service.BackgroundService;
import com.jalrino.testsupport.TestSupport;
import com.jalrino.ui.StringUrlSpan;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.util.ReflectionHelpers;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Map;

import standin.StandInServer;
import standin.TwitterState;

/** The home-screen widgets, as the launcher creates them and the user taps them. */
@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

	private StandInServer server;
	/**
	 * Id of the widget made by the latest create call; a test copies it before it creates another
	 * widget.
	 */
	private int lastId;
	private Context context;
	/**
	 * Robolectric's shadow of the widget manager: it creates widgets from a provider class and a
	 * layout, and keeps each widget's current views by id.
	 */
	private ShadowAppWidgetManager widgets;
	private TwitterAccount alice;
	/** Mentions alice; she does not follow him. */
	private TwitterState.User bob;
	/** Followed by alice: her tweets make the home timeline, and she writes to alice. */
	private TwitterState.User carol;

	@Before
	public void setUp() {
		server = TestSupport.startServer();
		context = RuntimeEnvironment.getApplication();
		widgets = shadowOf(AppWidgetManager.getInstance(context));
		alice = TestSupport.signIn(server, "alice", "Alice");
		bob = server.twitter().addUser("bob", "Bob");
		carol = server.twitter().addUser("carol", "Carol");
		server.twitter().follow(alice.getUserId(), carol.id);
		alice.setNotificationSoundName("none");
		AccountManager.getInstance().updateAccount(alice);
		// the widgets' store lives as long as the process: start it empty
		WidgetStore store = WidgetStore.getInstance();
		// Each field is read by name and is either a Map or a Collection; both kinds are emptied
		// in place, so the store keeps its own objects.
		for (String field : new String[] {"tweets", "mentions", "directMessages", "modes", "clearStoreTimes"}) {
			Object value = ReflectionHelpers.getField(store, field);
			if (value instanceof Map) {
				((Map<?, ?>) value).clear();
			} else {
				((Collection<?>) value).clear();
			}
		}
		// The three counters are plain fields and are zeroed along with the lists.
		store.tweetCount = store.mentionCount = store.dmCount = 0;
		// currentIndex is static, so without this reset a 4x1 widget would start at the position
		// the previous test left behind.
		ReflectionHelpers.setStaticField(Widget4X1.class, "currentIndex", 0);
	}

	@After
	public void tearDown() {
		server.stop();
	}

	@Test
	public void eachSizeShowsTheLatestItemsOfTheAccount() {
		server.twitter().postTweet(carol.id, "Good morning", 0);
		server.twitter().postTweet(carol.id, "Sunny today", 0);
		server.twitter().postTweet(bob.id, "@alice coffee?", 0);

		// carol's two tweets count toward the home timeline because alice follows her; bob's tweet
		// is the one mention.
		View small = create(Widget2X1.class, R.layout.widget_post);
		assertEquals("2", text(small, R.id.tweetcount));
		assertEquals("1", text(small, R.id.mentioncount));

		assertEquals("@alice", text(create(Widget3X1.class, R.layout.widget_3x1), R.id.widget_account_label));

		// The 4x1 widget opens on the newest tweet, and its right button steps to the next older
		// one, from "Sunny today" to "Good morning".
		assertEquals("Sunny today", text(create(Widget4X1.class, R.layout.widget_4x1_new), R.id.TextTouitText));
		widgets.getViewFor(lastId).findViewById(R.id.ImageButtonRight).performClick();
		TestSupport.idle();
		assertEquals("Good morning", text(widgets.getViewFor(lastId), R.id.TextTouitText));

		// The four list sizes share one layout, and each opens in mentions mode.
		for (Class<? extends AppWidgetProvider> size : new Class[] {Widget4X2.class, Widget4X3.class, Widget4X4.class,
				WidgetKeyGuard.class}) {
			View list = create(size, R.layout.widget_4x2_new);
			assertEquals("@alice", text(list, R.id.widget_account_label));
			assertEquals(context.getString(R.string.general_mentions), text(list, R.id.widget_mode_label));
		}
	}

	@Test
	public void theNextButtonOfASecondFourByOneWidgetTurnsThatWidget() {
		server.twitter().postTweet(carol.id, "first", 0);
		server.twitter().postTweet(carol.id, "second", 0);
		server.twitter().postTweet(carol.id, "third", 0);
		// With three tweets, newest first, the first widget shows "third" and a second one shows
		// "second". Pressing next on the second moves only that widget on, to "first".
		View one = create(Widget4X1.class, R.layout.widget_4x1_new);
		assertEquals("third", text(one, R.id.TextTouitText));
		int oneId = lastId;
		assertEquals("second", text(create(Widget4X1.class, R.layout.widget_4x1_new), R.id.TextTouitText));

		widgets.getViewFor(lastId).findViewById(R.id.ImageButtonRight).performClick();
		TestSupport.idle();
		assertEquals("first", text(widgets.getViewFor(lastId), R.id.TextTouitText));
		assertEquals("third", text(widgets.getViewFor(oneId), R.id.TextTouitText));
	}

	@Test
	public void theListScrollsThroughTheChosenKindAndTheButtonsOpenTheApp() {
		// Twenty-five tweets are more than one page, so the list holds only the newest PAGE_SIZE
		// of them.
		for (int i = 1; i <= 25; i++) {
			server.twitter().postTweet(carol.id, "tweet " + i, 0);
		}
		View widget = create(Widget4X4.class, R.layout.widget_4x2_new);
		int id = lastId;

		// The timeline button switches the widget from its default mentions mode to the home
		// timeline.
		widget.findViewById(R.id.ButtonTimeline).performClick();
		TestSupport.idle();
		assertEquals(context.getString(R.string.general_timeline), text(widgets.getViewFor(id), R.id.widget_mode_label));
		List<String> rows = rows(id);
		assertEquals(BaseWidget.PAGE_SIZE, rows.size());
		// Rows run newest first: row 0 is "tweet 25" and the last row is "tweet 6".
		assertEquals("tweet 25", rows.get(0));
		assertEquals("tweet 6", rows.get(BaseWidget.PAGE_SIZE - 1));

		// nextActivity pops the most recently started intent, so each click is checked before the
		// next one.
		widgets.getViewFor(id).findViewById(R.id.ButtonNewTweet).performClick();
		assertEquals(SendTweet.class.getName(), nextActivity());
		widgets.getViewFor(id).findViewById(R.id.ButtonLogo).performClick();
		assertEquals(BridavikMain.class.getName(), nextActivity());
		create(Widget3X1.class, R.layout.widget_3x1).findViewById(R.id.ButtonMentions).performClick();
		assertEquals(BridavikMain.class.getName(), nextActivity());
	}

	@Test
	public void theCountersFollowARefresh() throws Exception {
		create(Widget3X1.class, R.layout.widget_3x1);
		refresh(); // the first check marks what is there as seen
		// A mention from bob and a direct message from carol arrive between the two refreshes, so
		// each counter reads 1.
		server.twitter().postTweet(bob.id, "@alice are you in?", 0);
		server.twitter().sendMessage(carol.id, alice.getUserId(), "Call me", 0);
		refresh();

		View counters = widgets.getViewFor(lastId);
		assertEquals("1", text(counters, R.id.mentioncount));
		assertEquals("1", text(counters, R.id.dmscount));
		// The direct-message counter must be shown as well as set.
		assertEquals(View.VISIBLE, counters.findViewById(R.id.dmscount).getVisibility());
	}

	@Test
	public void aLinkInAMessageThatNoAppOpensClosesTheMenu() {
		DirectMessage message = new DirectMessage(1, new StringUrlSpan("See http://example.com/a", "4;24;http://example.com/a"), 1,
				"Carol", "carol", null, carol.id, alice.getAccountId(), false, false, "alice", alice.getUserId(), "Alice", null);
		Intent open = WidgetsContextMenu.createIntent(context).putExtra("EXTRA_MESSAGE", message)
				.putExtra(WidgetsContextMenu.MODE_EXTRA, ContextMenuMode.DM);
		WidgetsContextMenu menu = Robolectric.buildActivity(WidgetsContextMenu.class, open).setup().get();
		// With checkActivities(true), Robolectric throws ActivityNotFoundException when no
		// activity resolves an intent, so opening the link fails as it would with no app to handle
		// it.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);

		ListView list = menu.getListView();
		// The link is the third menu entry, at index 2.
		assertEquals("http://example.com/a", list.getAdapter().getItem(2));
		list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
		// Even though the start failed, the menu must finish rather than stay open.
		assertTrue(menu.isFinishing());
	}

	private View create(Class<? extends AppWidgetProvider> provider, int layout) {
		// createWidget runs the provider's update for the new id, and idling lets posted work
		// finish before the views are read.
		int id = widgets.createWidget(provider, layout);
		lastId = id;
		TestSupport.idle();
		return widgets.getViewFor(id);
	}

	/** The texts of the scrolling list's rows, as the widget's list service gives them. */
	private List<String> rows(int widgetId) {
		// A new service is built on each call; its factory picks the widget's list by the
		// "appWidgetId" extra.
		WidgetScrollService service = Robolectric.buildService(WidgetScrollService.class).create().get();
		RemoteViewsService.RemoteViewsFactory factory = service.onGetViewFactory(
				new Intent(context, WidgetScrollService.class).putExtra("appWidgetId", widgetId));
		// onDataSetChanged loads the rows, so getCount is read only after it.
		factory.onDataSetChanged();
		List<String> texts = new ArrayList<String>();
		for (int i = 0; i < factory.getCount(); i++) {
			// apply inflates each RemoteViews into a real view so that its text can be read.
			texts.add(text(factory.getViewAt(i).apply(context, null), R.id.TextTouitText));
		}
		return texts;
	}

	/** Runs the background refresh as its alarm does and waits for it. */
	private void refresh() throws InterruptedException {
		// create starts the service's work on a thread named "BackgroundService", which is then
		// joined for up to 60 seconds. If no thread has that name, nothing is waited for.
		Robolectric.buildService(BackgroundService.class, new Intent(context, BackgroundService.class)).create();
		for (Thread thread : Thread.getAllStackTraces().keySet()) {
			if (thread.getName().equals("BackgroundService")) {
				thread.join(60000);
			}
		}
		// Work that the service posts back runs on the main looper here.
		TestSupport.idle();
	}

	private String nextActivity() {
		return shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getComponent().getClassName();
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}
}
