package com.jalrino.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;

import com.bridavik.dao.sqlite.AccountManager;
import com.bridavik.model.twitter.TwitterAccount;
import com.jalrino.BridavikApplication;
import com.jalrino.R;
import com.jalrino.ui.TimePreference;

import java.util.Calendar;

/**
 * The settings of one stored account, whose user id is the intent's action: which kinds of news
 * the background refresh checks, quiet hours, making it the active account, and removing it.
 */
public class AccountSettings extends PreferenceActivity {

	private TwitterAccount account;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		setTheme(BridavikApplication.fromActivity(this).getAppSettings().getThemeResId());
		super.onCreate(savedInstanceState);
		setTitle(R.string.account_settings_title);
		account = AccountManager.getInstance().getAccountByUserId(Long.parseLong(getIntent().getAction()));
		if (account == null) {
			finish();
			return;
		}
		PreferenceScreen screen = getPreferenceManager().createPreferenceScreen(this);
		setPreferenceScreen(screen);
		screen.addPreference(action(R.string.account_settings_use, R.string.account_settings_use_summary, new UseClickListener()));
		screen.addPreference(action(R.string.account_settings_remove, R.string.account_settings_remove_summary, new RemoveClickListener()));

		PreferenceCategory checks = new PreferenceCategory(this);
		checks.setTitle(R.string.account_settings_notifications);
		screen.addPreference(checks);
		checks.addPreference(check(R.string.account_settings_check_tweets, account.checkTweets(), Kind.TWEETS));
		checks.addPreference(check(R.string.account_settings_check_mentions, account.checkMentions(), Kind.MENTIONS));
		checks.addPreference(check(R.string.account_settings_check_dm, account.checkDm(), Kind.DM));
		checks.addPreference(check(R.string.account_settings_check_favs, account.checkFavs(), Kind.FAVS));
		checks.addPreference(check(R.string.account_settings_check_retweets, account.checkRetweets(), Kind.RETWEETS));
		checks.addPreference(check(R.string.account_settings_check_follows, account.checkFollows(), Kind.FOLLOWS));

		PreferenceCategory quiet = new PreferenceCategory(this);
		quiet.setTitle(R.string.account_settings_quiet);
		screen.addPreference(quiet);
		quiet.addPreference(check(R.string.account_settings_quiet, account.isQuietEnabled(), Kind.QUIET));
		quiet.addPreference(hour(R.string.account_settings_quiet_from, account.getQuietFrom(), true));
		quiet.addPreference(hour(R.string.account_settings_quiet_to, account.getQuietTo(), false));
	}

	private Preference action(int title, int summary, Preference.OnPreferenceClickListener listener) {
		Preference preference = new Preference(this);
		preference.setTitle(title);
		preference.setSummary(summary);
		preference.setOnPreferenceClickListener(listener);
		return preference;
	}

	private CheckBoxPreference check(int title, boolean checked, Kind kind) {
		CheckBoxPreference preference = new CheckBoxPreference(this);
		preference.setPersistent(false);
		preference.setTitle(title);
		preference.setChecked(checked);
		preference.setOnPreferenceChangeListener(new CheckChangeListener(kind));
		return preference;
	}

	private TimePreference hour(int title, int hour, final boolean from) {
		TimePreference preference = new TimePreference(this);
		preference.setPersistent(false);
		preference.setTitle(title);
		preference.setHour(hour);
		preference.setSummary(preference.getSummary());
		preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				Calendar time = Calendar.getInstance();
				time.setTimeInMillis((Long) newValue);
				if (from) {
					account.setQuietFrom(time.get(Calendar.HOUR_OF_DAY));
				} else {
					account.setQuietTo(time.get(Calendar.HOUR_OF_DAY));
				}
				AccountManager.getInstance().updateAccount(account);
				return true;
			}
		});
		return preference;
	}

	enum Kind { TWEETS, MENTIONS, DM, FAVS, RETWEETS, FOLLOWS, QUIET }

	/** Stores a changed check in the account. */
	final class CheckChangeListener implements Preference.OnPreferenceChangeListener {
		private final Kind kind;

		CheckChangeListener(Kind kind) {
			this.kind = kind;
		}

		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			boolean on = (Boolean) newValue;
			switch (kind) {
			case TWEETS: account.setCheckTweets(on); break;
			case MENTIONS: account.setCheckMentions(on); break;
			case DM: account.setCheckDm(on); break;
			case FAVS: account.setCheckFavs(on); break;
			case RETWEETS: account.setCheckRetweets(on); break;
			case FOLLOWS: account.setCheckFollows(on); break;
			default: account.setQuietEnabled(on); break;
			}
			AccountManager.getInstance().updateAccount(account);
			return true;
		}
	}

	/** Makes this account the active one and stores the choice. */
	final class UseClickListener implements Preference.OnPreferenceClickListener {
		@Override
		public boolean onPreferenceClick(Preference preference) {
			AccountManager accounts = AccountManager.getInstance();
			accounts.setActiveAccount(account);
			accounts.saveAccounts();
			sendBroadcast(new android.content.Intent(BridavikAccounts.NEED_REFRESH_ACCOUNTS_BROADCAST));
			finish();
			return true;
		}
	}

	/** Asks, then removes the account and its cached tweets. */
	final class RemoveClickListener implements Preference.OnPreferenceClickListener {
		@Override
		public boolean onPreferenceClick(Preference preference) {
			new AlertDialog.Builder(AccountSettings.this).setMessage(R.string.dialog_are_you_sure)
					.setTitle(R.string.account_settings_remove)
					.setPositiveButton(R.string.alert_dialog_n_yes, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							AccountManager accounts = AccountManager.getInstance();
							accounts.removeAccount(account);
							accounts.saveAccounts();
							sendBroadcast(new android.content.Intent(BridavikAccounts.NEED_REFRESH_ACCOUNTS_BROADCAST));
							finish();
						}
					})
					.setNegativeButton(R.string.alert_dialog_n_no, null).show();
			return true;
		}
	}
}
