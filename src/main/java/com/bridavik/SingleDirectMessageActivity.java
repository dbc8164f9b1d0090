package com.bridavik;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;

import com.actionbarsherlock.view.MenuItem;
import com.bridavik.fragments.SingleDirectMessageFragment;
import com.bridavik.ui.ChoosePhoto;
import com.jalrino.R;
import com.jalrino.activity.BridavikBaseActivity;
import com.jalrino.model.twitter.DirectMessage;

/**
 * One direct-message conversation on its own screen. The other person comes from EXTRA_MESSAGE
 * (a message of the conversation, from the messages list or a widget) or from
 * EXTRA_ACTION_SCREENNAME with, when known, EXTRA_USER_ID (a notification, "send direct
 * message"). EXTRA_CLOSE_AFTER_SEND_FLAG closes the screen after a message was sent.
 */
public class SingleDirectMessageActivity extends BridavikBaseActivity {

	public static final String EXTRA_MESSAGE = "EXTRA_MESSAGE";
	public static final String EXTRA_ACTION_SCREENNAME = "EXTRA_ACTION_SCREENNAME";
	public static final String EXTRA_USER_ID = "EXTRA_USER_ID";
	public static final String EXTRA_CLOSE_AFTER_SEND_FLAG = "EXTRA_CLOSE_AFTER_SEND_FLAG";
	/** Request code of the video recorder started by the conversation. */
	static final int REQUEST_RECORD_VIDEO = 84;

	private SingleDirectMessageFragment fragment;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_single_direct_message);

		Bundle args = conversationArguments(getIntent());
		String screenName = args.getString(SingleDirectMessageFragment.EXTRA_CONVERSATION_USER_SCREEN_NAME);
		if (getSupportActionBar() != null) {
			getSupportActionBar().setTitle(TextUtils.isEmpty(screenName) ? getString(R.string.general_directs) : "@" + screenName);
			getSupportActionBar().setDisplayHomeAsUpEnabled(true);
		}

		if (savedInstanceState != null) {
			fragment = (SingleDirectMessageFragment) getSupportFragmentManager().findFragmentById(R.id.fragment_container);
		}
		if (fragment == null) {
			fragment = SingleDirectMessageFragment.newInstance(args);
			getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
		}
		fragment.setCloseAfterSendFlag(getIntent().getBooleanExtra(EXTRA_CLOSE_AFTER_SEND_FLAG, false));
	}

	/** The fragment's arguments for the intent: the other person's screen name and id. */
	static Bundle conversationArguments(Intent intent) {
		Bundle args = new Bundle();
		DirectMessage message = intent.getParcelableExtra(EXTRA_MESSAGE);
		if (message != null) {
			args.putString(SingleDirectMessageFragment.EXTRA_CONVERSATION_USER_SCREEN_NAME, message.getOtherPartyScreenName());
			args.putLong(SingleDirectMessageFragment.EXTRA_CONVERSATION_USER_ID, message.getOtherPartyId());
		} else {
			args.putString(SingleDirectMessageFragment.EXTRA_CONVERSATION_USER_SCREEN_NAME, intent.getStringExtra(EXTRA_ACTION_SCREENNAME));
			args.putLong(SingleDirectMessageFragment.EXTRA_CONVERSATION_USER_ID, intent.getLongExtra(EXTRA_USER_ID, 0));
		}
		return args;
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		if (fragment == null || resultCode != RESULT_OK || data == null) {
			return;
		}
		if (requestCode == REQUEST_RECORD_VIDEO) {
			if (data.getData() != null) {
				fragment.addVideo(data.getData());
			}
		} else {
			ChoosePhoto.onActivityResult(this, requestCode, data, fragment);
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
			return true;
		}
		return super.onOptionsItemSelected(item);
	}
}
