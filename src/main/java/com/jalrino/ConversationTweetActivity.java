/*
 * Shows one tweet and its conversation in a single fragment, fed from the launching intent. The
 * intent carries either a parcelled tweet, which is also put into the runtime cache, or a status
 * id to load after switching to the account that received it. Push notifications launch it with
 * these extras, and the tab name they carry is passed on when the user goes back to the main
 * screen.
 */
package com.jalrino;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;

import com.jalrino.activity.BridavikBaseActivity;
import com.bridavik.dao.sqlite.AccountManager;
import com.bridavik.fragments.ConversationTweetFragment;
import com.bridavik.misc.RuntimeCache;
import com.jalrino.model.twitter.Tweet;
import com.jalrino.util.ThemeManager;

public class ConversationTweetActivity extends BridavikBaseActivity {

	public static final String EXTRA_CAN_DM = "EXTRA_CAN_DM";
	public static final String EXTRA_CONVERSATION = "EXTRA_CONVERSATION";

	public static final String EXTRA_RECIPIENT_USER_ID = "EXTRA_RECIPIENT_USER_ID";

	public static final String EXTRA_STATUS_ID = "EXTRA_STATUS_ID";

	public static final String EXTRA_TWEET = "EXTRA_TWEET";

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fragment_single_fragmentview);

		// The title set by setupActionBar is overwritten below with the general tweet title
		// whenever the action bar exists.
		ThemeManager.setupActionBar(app, this, R.string.title_singletweetactivity, getSupportActionBar(), true);
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();

		if (this.getSupportActionBar() != null) {
			this.getSupportActionBar().setTitle(R.string.general_tweet);
		}

		// The fragment is committed before the intent is read; setCanDM and updateTweet are then
		// called on this same fragment object.
		ConversationTweetFragment conversationFragment = new ConversationTweetFragment();
		ft.replace(R.id.single_tweet_fragment, conversationFragment);
		ft.commit();

		Intent intent = getIntent();

		if (intent.hasExtra(EXTRA_CAN_DM)) {
			conversationFragment.setCanDM(intent.getBooleanExtra(EXTRA_CAN_DM, false));
		}

		if (intent.hasExtra(EXTRA_TWEET)) {
			Tweet tweet = (Tweet) intent.getParcelableExtra(EXTRA_TWEET);
			RuntimeCache.getInstance().addTweet(tweet);
			conversationFragment.updateTweet(tweet);
		} else // no tweet passed, load it by its status id
		{

			// Missing extras default to -1, and the > 0 test also skips 0, so the active account
			// changes only for a real user id.
			if (intent.hasExtra(EXTRA_RECIPIENT_USER_ID) && intent.getLongExtra(EXTRA_RECIPIENT_USER_ID, -1) > 0) {
				AccountManager.getInstance().setAccountByUserId(intent.getLongExtra(EXTRA_RECIPIENT_USER_ID, -1));
			}

			// Same guard: with neither a tweet nor a positive status id, the fragment is given no
			// tweet.
			if (intent.hasExtra(EXTRA_STATUS_ID) && intent.getLongExtra(EXTRA_STATUS_ID, -1) > 0) {
				conversationFragment.updateTweet(intent.getLongExtra(EXTRA_STATUS_ID, -1));
			}
		}
	}

	@Override
	protected Intent createMainIntent() {

		Intent mainIntent = super.createMainIntent();
		Intent startIntent = getIntent();
		// Carries the notification's tab, for example TAB_MENTIONS, into the main screen's intent
		// so it opens on that tab.
		if (startIntent.hasExtra("TabName")) {
			mainIntent.putExtra("TabName", startIntent.getStringExtra("TabName"));
		}
		return mainIntent;
	}
}
