/*
 * Drives the main screen end to end against a local StandInServer. setUp starts a fresh server
 * with user bob, and most tests sign alice in following bob and seed tweets. They then launch
 * BridavikMain through Robolectric, idle it, and inspect the fragments, adapters and tab-bar views
 * it built. The helpers find a shown fragment by its exact class, render single adapter rows, and
 * pick tab items by index while skipping separators. tearDown stops the server, so no state
 * carries between tests.
 */
package com.jalrino;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.bridavik.fragments.adapter.MainScreenPager;
import com.bridavik.fragments.echofragments.HomeTimelineFragment;
import com.bridavik.fragments.echofragments.MentionsFragment;
import com.bridavik.fragments.twitterprofile.FavoriteFragment;
import com.bridavik.model.twitter.TwitterAccount;
import com.bridavik.ui.adapter.TweetAdapter;
import com.bridavik.ui.uberbar.SlideMenuSettings;
import com.bridavik.ui.uberbar.UberBarItem;
import com.jalrino.activity.BridavikAccounts;
import com.jalrino.activity.BridavikSettings20;
import com.jalrino.activity.BridavikSplash;
import com.jalrino.activity.SearchActivity;
import com.jalrino.activity.SendTweet;
import com.jalrino.fragments.base.TimelineGap;
import com.jalrino.model.twitter.Tweet;
import com.jalrino.testsupport.TestSupport;
import com.jalrino.ui.widgets.AccountDropdown;
import com.jalrino.ui.widgets.UserActionBarView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import standin.StandInServer;
import standin.TwitterState;

/** The main screen: splash without an account, the tabs, home and mentions timelines, accounts, menu. */
@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

	/**
	 * Created in setUp and stopped in tearDown, so each test gets its own server.
	 */
	private StandInServer server;
	/**
	 * Added to every server so timelines always have someone to post.
	 */
	private TwitterState.User bob;

	@Before
	public void setUp() {
		server = TestSupport.startServer();
		bob = server.twitter().addUser("bob", "Bob Builder");
	}

	@After
	public void tearDown() {
		server.stop();
	}

	/**
	 * Makes alice follow bob, so tweets bob posts reach her home timeline.
	 */
	private TwitterAccount signInAlice() {
		TwitterAccount alice = TestSupport.signIn(server, "alice", "Alice");
		server.twitter().follow(alice.getUserId(), bob.id);
		return alice;
	}

	/**
	 * setup() runs create, start and resume; the idle afterwards lets the initial timeline loads
	 * finish before any assertion.
	 */
	private BridavikMain start() {
		BridavikMain main = Robolectric.buildActivity(BridavikMain.class).setup().get();
		TestSupport.idle();
		return main;
	}

	/**
	 * Compares classes with ==, so a subclass of the requested type does not match. It fails the
	 * test when no such fragment is attached.
	 */
	private static <T extends Fragment> T fragment(BridavikMain main, Class<T> type) {
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			if (f.getClass() == type) {
				return type.cast(f);
			}
		}
		throw new AssertionError(type.getSimpleName() + " not shown");
	}

	/**
	 * Passing a null convertView forces a fresh row to be inflated. The throwaway LinearLayout
	 * only serves as the parent for layout params.
	 */
	private static String rowText(TweetAdapter adapter, int position, int viewId) {
		View row = adapter.getView(position, null, new LinearLayout(adapter.getContext()));
		return ((TextView) row.findViewById(viewId)).getText().toString();
	}

	@Test
	public void startWithoutAccountOpensSplash() {
		BridavikMain main = start();
		// No account is signed in, so the main screen hands off to the splash screen.
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(BridavikSplash.class.getName(), next.getComponent().getClassName());
		// the licence server's stand-in refuses this copy
		assertTrue(BridavikApplication.getApp().getAppSettings().isLicenseChecked());
		assertTrue(!BridavikApplication.getApp().getAppSettings().isLicensed());
	}

	@Test
	public void homeTabListsTheTimelineNewestFirstWithReplyHeaders() {
		TwitterAccount alice = signInAlice();
		TwitterState.Tweet first = server.twitter().postTweet(bob.id, "Building a shed", 0);
		server.twitter().postTweet(alice.getUserId(), "Nice shed @bob", first.id);
		// The third tweet replies to whichever tweet the server lists first.
		server.twitter().postTweet(bob.id, "@alice thanks, come over", server.twitter().tweets().get(0).id);

		BridavikMain main = start();
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		// Five pager pages, with the first titled "Timeline".
		assertEquals(5, pager.getAdapter().getCount());
		assertEquals("Timeline", ((com.bridavik.fragments.adapter.MainScreenPager) pager.getAdapter()).getTitle(0));

		TweetAdapter home = fragment(main, HomeTimelineFragment.class).getTweetAdapter();
		// Newest first: bob's reply to alice is at index 0 and his first tweet at index 2.
		assertEquals(3, home.getCount());
		assertEquals("@alice thanks, come over", ((Tweet) home.getItem(0)).getSpansText());
		assertEquals("Building a shed", ((Tweet) home.getItem(2)).getSpansText());
		assertTrue(rowText(home, 0, R.id.username).contains("Bob Builder"));
		assertTrue(rowText(home, 0, R.id.text).contains("thanks, come over"));
		// Idles so pending work settles before row 0 is rendered a second time; the fresh row must
		// then show its reply_to view, since this tweet is a reply.
		TestSupport.idle();
		View reply = home.getView(0, null, new LinearLayout(main)).findViewById(R.id.reply_to);
		assertEquals(View.VISIBLE, reply.getVisibility());
	}

	@Test
	public void pullingFetchesNewerOnTopAndOlderAtTheEnd() {
		TwitterAccount alice = signInAlice();
		// Fifty-five tweets, more than one load holds: the first load shows 50 of them.
		for (int i = 1; i <= 55; i++) {
			server.twitter().postTweet(bob.id, "tweet " + i, 0);
		}
		BridavikMain main = start();
		HomeTimelineFragment home = fragment(main, HomeTimelineFragment.class);
		assertEquals(50, home.getTweetAdapter().getCount());

		server.twitter().postTweet(bob.id, "breaking news", 0);
		// A positive drag pulls down for newer tweets, so the new tweet lands at index 0.
		TestSupport.drag(home.getPullToRefreshListView(), 60);
		assertEquals("breaking news", ((Tweet) home.getTweetAdapter().getItem(0)).getSpansText());

		// Scrolls to the last row first, so the upward drag (-60) loads older tweets. That gives
		// 51 + the 5 remaining = 56, with "tweet 1" last.
		home.getListView().setSelection(home.getListView().getCount() - 1);
		TestSupport.idle();
		TestSupport.drag(home.getPullToRefreshListView(), -60);
		TweetAdapter adapter = home.getTweetAdapter();
		assertEquals(56, adapter.getCount());
		assertEquals("tweet 1", ((Tweet) adapter.getItem(adapter.getCount() - 1)).getSpansText());
	}

	@Test
	public void aFullPageOfNewerTweetsShowsAGapRowThatATapFills() {
		signInAlice();
		// Five old tweets are loaded first. Then 60 new ones are posted, more than one refresh
		// fetches, so the refresh leaves a gap row between them.
		for (int i = 1; i <= 5; i++) {
			server.twitter().postTweet(bob.id, "old " + i, 0);
		}
		BridavikMain main = start();
		HomeTimelineFragment home = fragment(main, HomeTimelineFragment.class);
		for (int i = 1; i <= 60; i++) {
			server.twitter().postTweet(bob.id, "new " + i, 0);
		}
		TestSupport.drag(home.getPullToRefreshListView(), 60);
		ListView list = home.getListView();
		// the gap row below the 50 new rows (old rows of the same second as the new ones stay above it)
		int gap = 50;
		// Scans forward from position 50 until the gap row is found.
		while (!(list.getItemAtPosition(gap) instanceof TimelineGap)) {
			gap++;
		}

		list.setSelection(gap);
		TestSupport.idle();
		// Tapping the gap row fetches the tweets that were skipped, giving 5 old + 60 new = 65
		// rows.
		list.performItemClick(null, gap, 0);
		TestSupport.idle();
		assertEquals(65, home.getTweetAdapter().getCount());
	}

	@Test
	public void mentionsTabListsTweetsMentioningTheAccountAndCountsThemOnItsBadge() {
		signInAlice();
		TwitterState.User carol = server.twitter().addUser("carol", "Carol");
		// Only the first two tweets name @alice as a whole handle. "@alicefan" and an email
		// address containing "@alice" must not count, which leaves 2.
		server.twitter().postTweet(bob.id, "@alice in your timeline too", 0);
		server.twitter().postTweet(carol.id, "hello @alice", 0);
		server.twitter().postTweet(bob.id, "not for her", 0);
		server.twitter().postTweet(bob.id, "@alicefan thanks for the follow", 0);
		server.twitter().postTweet(bob.id, "write to bob@alice.example", 0);

		ActivityController<BridavikMain> screen = Robolectric.buildActivity(BridavikMain.class).setup();
		TestSupport.idle();
		screen.pause().resume(); // back on the main screen, its badges are read again
		TestSupport.idle();
		BridavikMain main = screen.get();
		TweetAdapter mentions = fragment(main, MentionsFragment.class).getTweetAdapter();
		assertEquals(2, mentions.getCount());
		// Newest first, so carol's tweet is at index 0.
		assertEquals("hello @alice", ((Tweet) mentions.getItem(0)).getSpansText());
		assertEquals("carol", ((Tweet) mentions.getItem(0)).getUserScreenName());
		MainScreenPager tabs = main.getTabAdapter();
		LinearLayout items = (LinearLayout) ((UserActionBarView) main.findViewById(R.id.user_action_bar)).getChildAt(1);
		// getPositionByTag gives the tab's position, which itemAt turns into the matching bar
		// item.
		LinearLayout mentionsItem = (LinearLayout) itemAt(items, tabs.getPositionByTag("TAB_MENTIONS"));
		// The label and the count are joined by one space, so the count shows as 2.
		assertEquals("Mentions 2", visibleText(mentionsItem));
		View count = mentionsItem.getChildAt(2);
		assertTrue("the count is laid out", count.getWidth() > 0);
		// on a phone-wide screen the label's text needs more than the item's width: it gives way
		int width = count.getWidth() + mentionsItem.getPaddingLeft() + mentionsItem.getPaddingRight() + 1;
		mentionsItem.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY), View.MeasureSpec.UNSPECIFIED);
		assertEquals(count.getWidth(), count.getMeasuredWidth());
		// Only the label is visible: the messages item shows no count.
		assertEquals("Messages", visibleText(itemAt(items, tabs.getPositionByTag("TAB_DIRECT_MESSAGES"))));
	}

	@Test
	public void tabsSwitchBySwipeAndTabBar() {
		signInAlice();
		BridavikMain main = start();
		ViewPager pager = (ViewPager) main.findViewById(R.id.pager);
		UserActionBarView bar = (UserActionBarView) main.findViewById(R.id.user_action_bar);

		// Switches the pager without animation; currentTabIndex must follow it.
		pager.setCurrentItem(1, false);
		TestSupport.idle();
		assertEquals(1, main.currentTabIndex);
		LinearLayout items = (LinearLayout) bar.getChildAt(1);
		// The new tab must be selected and the first tab no longer selected.
		assertTrue(firstItemsSelected(items, 1));

		View messagesItem = itemAt(items, 2);
		// Clicking bar item 2 must move the pager as well as the index.
		messagesItem.performClick();
		TestSupport.idle();
		assertEquals(2, pager.getCurrentItem());
		assertEquals(2, main.currentTabIndex);
	}

	/** The texts a tab item shows, in order. */
	private static String visibleText(View item) {
		StringBuilder text = new StringBuilder();
		for (int i = 0; i < ((LinearLayout) item).getChildCount(); i++) {
			View child = ((LinearLayout) item).getChildAt(i);
			if (child instanceof TextView && child.getVisibility() == View.VISIBLE) {
				// Visible TextView children are joined with single spaces. Hidden ones and views
				// that are not TextViews are skipped.
				text.append(text.length() > 0 ? " " : "").append(((TextView) child).getText());
			}
		}
		return text.toString();
	}

	/** The tab bar's items (separators left out). */
	private static View itemAt(LinearLayout items, int index) {
		// Counts only ActionBarItem children, so index refers to tabs alone. It fails when fewer
		// tabs exist.
		int seen = 0;
		for (int i = 0; i < items.getChildCount(); i++) {
			if (items.getChildAt(i) instanceof com.jalrino.ui.widgets.ActionBarItem) {
				if (seen++ == index) {
					return items.getChildAt(i);
				}
			}
		}
		throw new AssertionError("no tab item " + index);
	}

	private static boolean firstItemsSelected(LinearLayout items, int selected) {
		// Checks only the given item and item 0, not the other tabs.
		return itemAt(items, selected).isSelected() && !itemAt(items, 0).isSelected();
	}

	@Test
	public void choosingAnotherAccountReloadsTheTimeline() {
		// Dave is signed in first, following erin and having favourited her tweet. Alice is signed
		// in afterwards, and the home assertion below expects her timeline at launch.
		TwitterAccount dave = TestSupport.signIn(server, "dave", "Dave");
		TwitterState.User erin = server.twitter().addUser("erin", "Erin");
		server.twitter().follow(dave.getUserId(), erin.id);
		server.twitter().favorite(dave.getUserId(), server.twitter().postTweet(erin.id, "Erin was here", 0).id);
		TwitterAccount alice = signInAlice();
		server.twitter().postTweet(bob.id, "Bob was here", 0);
		// alice renamed herself elsewhere: her favourites can't be fetched by the stored name
		server.twitter().user(alice.getUserId()).screenName = "alice2";
		// Enables the favourites tab and saves the menu before launch, so a FavoriteFragment is
		// created.
		for (UberBarItem tab : BridavikApplication.getApp().getSlideMenuSettings()) {
			if (SlideMenuSettings.TAB_FAVORITES.equals(tab.getAppTag())) {
				tab.setEnabled(true);
			}
		}
		BridavikApplication.getApp().getSlideMenuSettings().save();

		BridavikMain main = start();
		HomeTimelineFragment home = fragment(main, HomeTimelineFragment.class);
		assertEquals("Bob was here", ((Tweet) home.getTweetAdapter().getItem(0)).getSpansText());
		FavoriteFragment favourites = fragment(main, FavoriteFragment.class);
		// Alice's favourites list stays empty.
		assertEquals(0, favourites.getTweetAdapter().getCount());

		AccountDropdown dropdown = main.getAccountDropdown();
		int daveRow = -1;
		// Leaves daveRow at -1 if no row matches; when several rows match, the last one wins.
		for (int i = 0; i < dropdown.getAdapter().getCount(); i++) {
			Object item = dropdown.getAdapter().getItem(i);
			if (item instanceof TwitterAccount && "dave".equals(((TwitterAccount) item).getUsername())) {
				daveRow = i;
			}
		}
		// Selecting dave makes him the active account. The same home and favourites fragments must
		// then reload with erin's tweet only.
		dropdown.performItemClick(null, daveRow, daveRow);
		TestSupport.idle();
		assertEquals("dave", com.bridavik.dao.sqlite.AccountManager.getInstance().getActiveAccount().getUsername());
		assertEquals(1, home.getTweetAdapter().getCount());
		assertEquals("Erin was here", ((Tweet) home.getTweetAdapter().getItem(0)).getSpansText());
		assertEquals("Erin was here", ((Tweet) favourites.getTweetAdapter().getItem(0)).getSpansText());
	}

	@Test
	public void optionsMenuOpensTheNamedScreens() {
		signInAlice();
		BridavikMain main = start();
		// Parallel arrays: menu item i must open screens[i].
		int[] items = {R.string.menu_settings, R.string.menu_accounts, R.string.menu_search, R.string.menu_new_tweet};
		Class<?>[] screens = {BridavikSettings20.class, BridavikAccounts.class, SearchActivity.class, SendTweet.class};
		for (int i = 0; i < items.length; i++) {
			assertTrue(shadowOf(main).clickMenuItem(items[i]));
			// getNextStartedActivity consumes the intent, so each pass sees only the screen its
			// own click started.
			Intent next = shadowOf(main).getNextStartedActivity();
			assertNotNull(next);
			assertEquals(screens[i].getName(), next.getComponent().getClassName());
		}
	}
}
