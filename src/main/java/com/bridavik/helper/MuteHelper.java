package com.bridavik.helper;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.EditText;

import com.bridavik.R;
import com.bridavik.dao.sqlite.AccountManager;
import com.bridavik.dao.sqlite.TwitterApiPlus;
import com.bridavik.fragments.echofragments.MutedFragment;
import com.bridavik.model.twitter.TwitterAccount;
import com.bridavik.net.api.AnalyticsHelper;

import java.util.HashMap;
import java.util.Map;

/**
 * Mutes and unmutes users, hashtags and clients for the active account (TwitterApiPlus keeps
 * them; the cached timelines leave out what they match) and reports each change to its listener
 * with the stored term, whose first character tells its kind ("@user", "#tag", "%client").
 */
public class MuteHelper {

	public enum MuteTermType {
		USER, HASHTAG, CLIENT
	}

	/** What became of a mute or unmute. */
	public interface MuteActionListener {
		void muted(String term, MuteTermType type);

		void unmuted(String term, MuteTermType type);

		void error();

		/** The user dismissed the dialog asking for a term. */
		void canceled();

		/** The user gave a term; the mute goes on. */
		void continued();
	}

	private final Activity activity;
	private final boolean reportContinued;
	private MuteActionListener listener;

	/**
	 * @param reportContinued true to call continued() when a change starts (for screens that show
	 *            progress meanwhile)
	 */
	public MuteHelper(Activity activity, boolean reportContinued) {
		this.activity = activity;
		this.reportContinued = reportContinued;
	}

	public void setListener(MuteActionListener listener) {
		this.listener = listener;
	}

	public boolean isUserMuted(String screenName, int accountId) {
		return TwitterApiPlus.getInstance().isTermMuted(accountId, TwitterApiPlus.userMuteTerm(screenName));
	}

	public boolean isClientMuted(String client, int accountId) {
		return TwitterApiPlus.getInstance().isTermMuted(accountId, TwitterApiPlus.clientMuteTerm(client));
	}

	/** Asks the user for the user, hashtag or client to mute, then mutes it. */
	public void mute(final MuteTermType type, final String origin) {
		final EditText input = new EditText(activity);
		new AlertDialog.Builder(activity).setTitle(R.string.menu_mute).setView(input)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						String term = input.getText().toString().trim();
						if (term.length() == 0) {
							if (listener != null) {
								listener.canceled();
							}
							return;
						}
						mute(term, type, origin);
					}
				}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						if (listener != null) {
							listener.canceled();
						}
					}
				}).setOnCancelListener(new DialogInterface.OnCancelListener() {
					@Override
					public void onCancel(DialogInterface dialog) {
						if (listener != null) {
							listener.canceled();
						}
					}
				}).show();
	}

	public void mute(String term, MuteTermType type, String origin) {
		change(term, type, origin, true);
	}

	public void unmute(String term, MuteTermType type, String origin) {
		change(term, type, origin, false);
	}

	private void change(String term, MuteTermType type, String origin, boolean mute) {
		TwitterAccount account = AccountManager.getInstance().getActiveAccount();
		if (term == null || account == null) {
			if (listener != null) {
				listener.error();
			}
			return;
		}
		if (reportContinued && listener != null) {
			listener.continued();
		}
		String stored = termFor(term, type);
		TwitterApiPlus api = TwitterApiPlus.getInstance();
		if (mute) {
			api.muteTerm(account.getAccountId(), stored, null);
		} else {
			api.unmuteTerm(account.getAccountId(), stored);
		}
		Map<String, String> params = new HashMap<String, String>();
		params.put("type", type.name().toLowerCase());
		params.put("origin", origin);
		AnalyticsHelper.getInstance().event(mute ? "mute" : "unmute", params);
		activity.sendBroadcast(new Intent(MutedFragment.MUTES_MODIFIED).setPackage(activity.getPackageName()));
		if (listener != null) {
			if (mute) {
				listener.muted(stored, type);
			} else {
				listener.unmuted(stored, type);
			}
		}
	}

	private static String termFor(String term, MuteTermType type) {
		switch (type) {
		case USER:
			return TwitterApiPlus.userMuteTerm(term);
		case CLIENT:
			return TwitterApiPlus.clientMuteTerm(term);
		default:
			return term.startsWith("#") ? term : "#" + term;
		}
	}
}
