package com.jalrino.testsupport;

import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.bridavik.dao.sqlite.AccountManager;
import com.bridavik.fragments.echofragments.HomeTimelineFragment;
import com.bridavik.helper.BridavikPreferences;
import com.bridavik.model.twitter.TwitterAccount;
import com.jalrino.BridavikMain;
import com.jalrino.model.twitter.Tweet;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import standin.StandInServer;
import standin.TwitterState;

/**
 * What the tests share: the stand-in server on a loopback port with the app's server setting
 * pointed at it, and a signed-in account stored as sign-in stores it.
 */
public final class TestSupport {

	private TestSupport() {
	}

	/**
	 * Starts the stand-in server, points the app at it, and has AsyncTasks run where they are
	 * started (their results still wait for the main looper).
	 */
	public static StandInServer startServer() {
		StandInServer server = StandInServer.start();
		PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
				.putString(BridavikPreferences.KEY_SERVER_URL, server.getBaseUrl()).commit();
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
		return server;
	}

	/**
	 * Makes a user on the server and stores it as the active account, with the token the server
	 * issued, as RequestTokenActivity stores an account that signed in.
	 */
	public static TwitterAccount signIn(StandInServer server, String screenName, String name) {
		TwitterState.User user = server.twitter().addUser(screenName, name);
		String[] token = server.twitter().issueToken(user.id);
		TwitterAccount account = new TwitterAccount();
		account.setUsername(screenName);
		account.setUserId(user.id);
		account.setUserIdStr(String.valueOf(user.id));
		account.setUserFullName(name);
		account.setOAUTHCredentials(token[0], token[1]);
		AccountManager accounts = AccountManager.getInstance();
		for (TwitterAccount other : accounts.getAccounts()) {
			other.setCurrentlyActiveAccount(false);
		}
		account.setCurrentlyActiveAccount(true);
		accounts.addAccount(account);
		accounts.setAccountById(account.getAccountId());
		accounts.saveAccounts();
		idle();
		return account;
	}

	/** A touch drag on the view from its middle: twenty steps of dy pixels (up when negative), then idle. */
	public static void drag(View view, int dy) {
		long time = SystemClock.uptimeMillis();
		float x = view.getWidth() / 2f;
		float y = view.getHeight() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(time, time, MotionEvent.ACTION_DOWN, x, y, 0));
		for (int i = 1; i <= 20; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(time, time + i * 10, MotionEvent.ACTION_MOVE, x, y + i * dy, 0));
		}
		view.dispatchTouchEvent(MotionEvent.obtain(time, time + 210, MotionEvent.ACTION_UP, x, y + 20 * dy, 0));
		idle();
	}

	/** A long press on the row of the main screen's home tab that shows the tweet with that id. */
	public static void longPressHomeRow(BridavikMain main, long id) {
		ListView list = null;
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			list = f.getClass() == HomeTimelineFragment.class ? ((HomeTimelineFragment) f).getListView() : list;
		}
		for (int i = 0; i < list.getChildCount(); i++) {
			Object item = list.getItemAtPosition(list.getFirstVisiblePosition() + i);
			if (item instanceof Tweet && ((Tweet) item).id == id) {
				list.getChildAt(i).performLongClick();
			}
		}
		idle();
	}

	/** Runs what is waiting on the main looper. */
	public static void idle() {
		ShadowLooper.idleMainLooper();
	}
}
