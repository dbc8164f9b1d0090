package com.jalrino.widget;

import android.app.ListActivity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Toast;

import com.bridavik.SingleDirectMessageActivity;
import com.bridavik.dao.sqlite.AccountManager;
import com.bridavik.dao.sqlite.TwitterApiPlus;
import com.bridavik.helper.ActivityHelper;
import com.bridavik.helper.CrashAvoidanceHelper;
import com.jalrino.R;
import com.solronex.helper.UCLogger;
import com.jalrino.model.twitter.CommunicationEntity;
import com.jalrino.model.twitter.Tweet;
import com.jalrino.ui.StringUrlSpan;
import com.jalrino.ui.TextPatterns;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;

public class WidgetsContextMenu extends ListActivity implements AdapterView.OnItemClickListener {
	
	public static final String TWEET_MENU_ACTION_EXTRA = "widget_tweet_menu_action";
	public static final String MODE_EXTRA = "widget_context_menu_mode";
	final private int openIndex = 0;
    final private int profileIndex = 1;
    final private int shareIndex = 2;
    final private int retweetIndex = 3;

	private static final String LOG_TAG = "WidgetsContextMenu";

	private String[] menuItems;
	private List links = new ArrayList();

	private ContextMenuMode mode;
	private long statusId;

	CommunicationEntity entity;
    private String tabName = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_LEFT_ICON);
		Intent intent = getIntent();
		if (intent != null) {
			if (intent.getExtras().getSerializable(MODE_EXTRA) == ContextMenuMode.TWEET) {
				mode = ContextMenuMode.TWEET;
				statusId = intent.getExtras().getLong("EXTRA_STATUS_ID");
				entity = (Tweet) intent.getExtras().get("EXTRA_TWEET");
			} else {
				mode = ContextMenuMode.DM;
				entity = (CommunicationEntity) intent.getExtras().get("EXTRA_MESSAGE");
			}

            tabName = intent.getExtras().getString("TabName");
		}
		// Collect the links of the text, adding a scheme where it is missing
		Matcher m = TextPatterns.URL_PATTERN.matcher(StringUrlSpan.serializeSpans(entity.spans));
		while (m.find()) {
            if (m.group().contains("://")) {
			    links.add(m.group());
            } else {
                links.add("http://" + m.group());
            }
        }
		menuItems = new String[mode == ContextMenuMode.TWEET? links.size() + 4 : links.size() + 2];
		menuItems[0] = CrashAvoidanceHelper.getString(this, R.string.widget_context_open);
        menuItems[1] = CrashAvoidanceHelper.getString(this, R.string.general_show_profile);

		if (mode == ContextMenuMode.TWEET) {
			menuItems[2] = CrashAvoidanceHelper.getString(this, R.string.dialog_button_share);
			menuItems[3] = CrashAvoidanceHelper.getString(this, R.string.dialog_retweet);
		}
		for (int i = 0; i < links.size(); i++) {
			menuItems[(mode == ContextMenuMode.TWEET? i + 3 + 1 : i + 1 + 1)] = (String) links.get(i);
		}
		setListAdapter(new ArrayAdapter(getApplicationContext(), android.R.layout.simple_list_item_1, menuItems));
		this.getWindow().setFeatureDrawableResource(Window.FEATURE_LEFT_ICON, R.drawable.appicon_ut);
		this.getListView().setOnItemClickListener(this);
	}
	
	public static Intent createIntent(Context context) {
		Intent i = new Intent(context, WidgetsContextMenu.class);
		i.setAction(Intent.ACTION_MAIN);
		i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
		
		return i;
	}

	private void shareTweet() {
		Intent shareIntent = new Intent(Intent.ACTION_SEND);
		shareIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, getText(R.string.dialog_button_share_title));

		shareIntent.putExtra(android.content.Intent.EXTRA_TEXT, "@" + entity.userScreenName + ":\n\n" + entity.getSpansText() + "\n\n" + getText(R.string.dialog_button_share_text1));

		shareIntent.setType("text/plain");
		this.startActivity(Intent.createChooser(shareIntent, null));
		finish();
	}

	private void startBackgroundTask() {
		Thread t = new Thread(new RetweetRunnable(this));
        t.start();
		
	}

	private void showProfile() {
		ActivityHelper.showProfile(this, entity.userScreenName);
        finish();
	}

    @Override
    public void onItemClick(android.widget.AdapterView parent, android.view.View view, int position, long id) {
		if (mode == ContextMenuMode.TWEET) {
			Intent i;
			switch (position) {
				case openIndex:
					ActivityHelper.openTweet(this, null, statusId, tabName);
					finish();
					break;
                case profileIndex:
                    showProfile();
                    break;
				case shareIndex:
					shareTweet();
					break;
				case retweetIndex:
					startBackgroundTask();
					break;
				default:
					i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse((String) links.get(position - 3 - 1)));
					try {
						startActivity(i);
					} catch (ActivityNotFoundException anfe) {
						UCLogger.e(LOG_TAG, "No way to open this link", anfe);
					}
					finish();
					break;
			}
		} else {
			Intent i;
			switch (position) {
				case openIndex:
					i = new Intent(this, SingleDirectMessageActivity.class);
					i.putExtra("EXTRA_MESSAGE", entity);
                    if (tabName != null) {
                        i.putExtra("TabName", tabName);
                    }
					startActivity(i);
					finish();
					break;
                case profileIndex:
                    showProfile();
                    break;
				default:
					i = new Intent(Intent.ACTION_VIEW);
					i.setData(Uri.parse((String) links.get(position - 1 - 1)));
					try {
						startActivity(i);
					} catch (ActivityNotFoundException anfe) {
						UCLogger.e(LOG_TAG, "No way to open this link", anfe);
					}
					finish();
			}
		}
	}

	/**
	 * Retweets the menu's tweet for the active account, then tells the user on the screen's thread
	 * and closes the menu.
	 */
	static class RetweetRunnable implements Runnable {
		private final WidgetsContextMenu menu;

		RetweetRunnable(WidgetsContextMenu menu) {
			this.menu = menu;
		}

		@Override
		public void run() {
			int message;
			try {
				TwitterApiPlus.getInstance().getTwitterApi().sendReTweet(AccountManager.getInstance().getActiveAccount(), menu.statusId);
				TwitterApiPlus.getInstance().markAsRetweeted(menu.statusId);
				message = R.string.info_retweet_sent;
			} catch (Exception e) {
				UCLogger.e(LOG_TAG, "retweet failed", e);
				message = R.string.alert_connection_failed;
			}
			final int shown = message;
			menu.runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.makeText(menu, shown, Toast.LENGTH_SHORT).show();
					menu.finish();
				}
			});
		}
	}
}
