/*
 * Builds the settings screen for one stored account entirely in code and writes each change
 * straight into that account through AccountManager. The account is looked up from the intent's
 * action, parsed as a user id, and the screen finishes at once when no account matches. Every
 * preference is non-persistent, so the account record is the only store for these values. The
 * read-later part shares showConnected between the service list, the sign-in entry and the sign-in
 * callbacks, which keeps the "connected" summary in step with the service chosen.
 */
package com.jalrino.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.CheckBoxPreference;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.widget.Toast;

import com.bridavik.dao.sqlite.AccountManager;
import com.bridavik.dialog.DialogFactory;
import com.bridavik.helper.BridavikPreferences;
import com.bridavik.helper.ReadLaterHelper;
import com.bridavik.model.twitter.TwitterAccount;
import com.bridavik.net.api.InstapaperAPI;
import com.bridavik.net.api.PocketAPI;
import com.jalrino.BridavikApplication;
import com.jalrino.R;
import com.jalrino.ui.TimePreference;

import java.util.Calendar;

/**
 * The settings of one stored account, whose user id is the intent's action: which kinds of news
 * the background refresh checks, the notification sound, quiet hours, the read-later service and
 * its sign-in, making it the active account, and removing it.
 */
public class AccountSettings extends PreferenceActivity {

	private TwitterAccount account;

	@SuppressWarnings("deprecation")
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The theme must be set before super.onCreate so the views are created with it.
		setTheme(BridavikApplication.fromActivity(this).getAppSettings().getThemeResId());
		super.onCreate(savedInstanceState);
		setTitle(R.string.account_settings_title);
		// A missing or non-numeric action makes parseLong throw NumberFormatException.
		account = AccountManager.getInstance().getAccountByUserId(Long.parseLong(getIntent().getAction()));
		if (account == null) {
			// With no account the screen is never built, and every listener below relies on
			// account being non-null.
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
		checks.addPreference(sound());

		PreferenceCategory quiet = new PreferenceCategory(this);
		quiet.setTitle(R.string.account_settings_quiet);
		screen.addPreference(quiet);
		quiet.addPreference(check(R.string.account_settings_quiet, account.isQuietEnabled(), Kind.QUIET));
		quiet.addPreference(hour(R.string.account_settings_quiet_from, account.getQuietFrom(), true));
		quiet.addPreference(hour(R.string.account_settings_quiet_to, account.getQuietTo(), false));

		PreferenceCategory readLater = new PreferenceCategory(this);
		readLater.setTitle(R.string.account_settings_read_later);
		screen.addPreference(readLater);
		readLater.addPreference(readLaterService());
		// connectPref has to be assigned before showConnected runs, since that method writes its
		// summary.
		connectPref = action(R.string.account_settings_read_later_connect, R.string.account_settings_read_later_not_connected,
				new ConnectClickListener());
		readLater.addPreference(connectPref);
		showConnected();
	}

	/**
	 * Null until onCreate builds it, so showConnected must not run earlier.
	 */
	private Preference connectPref;

	/** The sound of the account's notifications ("none" for silence), stored in the account. */
	private ListPreference sound() {
		ListPreference preference = new ListPreference(this);
		// Not persistent: the value lives in the account record, not in the default shared
		// preferences.
		preference.setPersistent(false);
		preference.setTitle(R.string.account_settings_sound);
		preference.setDialogTitle(R.string.account_settings_sound);
		preference.setEntries(R.array.account_sound_entries);
		preference.setEntryValues(R.array.account_sound_values);
		preference.setValue(account.getNotificationSoundName());
		preference.setSummary(preference.getEntry());
		preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				ListPreference list = (ListPreference) preference;
				account.setNotificationSoundName((String) newValue);
				AccountManager.getInstance().updateAccount(account);
				// newValue is one of the entry values, so its index resolves to the matching label
				// for the summary.
				list.setSummary(list.getEntries()[list.findIndexOfValue((String) newValue)]);
				return true;
			}
		});
		return preference;
	}

	/** The account's read-later service (Instapaper or Pocket), stored in the account. */
	private ListPreference readLaterService() {
		ListPreference preference = new ListPreference(this);
		preference.setPersistent(false);
		preference.setTitle(R.string.account_settings_read_later);
		preference.setDialogTitle(R.string.account_settings_read_later);
		preference.setEntries(R.array.pref_read_later_entries);
		// Entries double as values, so the stored service string is the displayed name, and the
		// summary can show the raw value.
		preference.setEntryValues(R.array.pref_read_later_entries);
		preference.setValue(account.getReadLaterService());
		preference.setSummary(account.getReadLaterService());
		preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
			@Override
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				account.setReadLaterService((String) newValue);
				AccountManager.getInstance().updateAccount(account);
				preference.setSummary((String) newValue);
				// Sign-ins are kept per service, so changing the service can change the connected
				// state.
				showConnected();
				return true;
			}
		});
		return preference;
	}

	/** Says whether the account's read-later service has a stored sign-in. */
	final void showConnected() {
		ReadLaterHelper helper = new ReadLaterHelper(account);
		// Reflects only whether credentials are stored for the active service, not whether they
		// still work.
		connectPref.setSummary(helper.hasCredentials(helper.getActiveService()) ? R.string.account_settings_read_later_connected
				: R.string.account_settings_read_later_not_connected);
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
				// newValue is a time in milliseconds; only its hour of day in the local time zone
				// is kept, so 22:30 stores 22 and minutes are dropped.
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

	/**
	 * QUIET is handled by the default branch of CheckChangeListener.
	 */
	enum Kind { TWEETS, MENTIONS, DM, QUIET }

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
			default: account.setQuietEnabled(on); break;
			}
			// Each toggle is written to the store at once, with no batching on leaving the screen.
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
			// Saved before the broadcast so screens that reload accounts on it see the new active
			// one.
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
			// Removal runs only on the positive button; the negative button just dismisses the
			// dialog.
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

	/**
	 * Signs the account in to its read-later service: Pocket through its authorization page
	 * (PocketActivity), Instapaper with the address and password asked for here and checked with
	 * Instapaper. The sign-in is stored under the account's prefix (ReadLaterHelper).
	 */
	final class ConnectClickListener implements Preference.OnPreferenceClickListener {
		@Override
		public boolean onPreferenceClick(Preference preference) {
			ReadLaterHelper helper = new ReadLaterHelper(account);
			final SharedPreferences prefs = BridavikPreferences.getSharedPreferences(AccountSettings.this);
			// The sign-in callbacks may run on a worker thread, so the UI updates are posted to
			// the main thread.
			final ReadLaterHelper.OnServiceResultListener result = new ReadLaterHelper.OnServiceResultListener() {
				@Override
				public void onSuccess() {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showConnected();
						}
					});
				}

				@Override
				public void onFailed(final Exception e) {
					runOnUiThread(new Runnable() {
						@Override
						public void run() {
							showConnected();
							Toast.makeText(AccountSettings.this, e.getMessage(), Toast.LENGTH_LONG).show();
						}
					});
				}
			};
			// Compared case-insensitively; any service other than Pocket gets the Instapaper
			// credentials dialog.
			if (ReadLaterHelper.SERVICE_POCKET.equalsIgnoreCase(helper.getActiveService())) {
				PocketAPI.authorize(AccountSettings.this, prefs, result);
				return true;
			}
			DialogFactory.createCredentialsDialog(AccountSettings.this, ReadLaterHelper.SERVICE_INSTAPAPER,
					getString(R.string.general_email_address), prefs.getString(InstapaperAPI.prefInstapaperLogin(), null),
					prefs.getString(InstapaperAPI.prefInstapaperPassword(), null), new DialogFactory.CredentialsDialogResultListener() {
						@Override
						public void onSave(String login, String password) {
							// commit writes synchronously, so the verification thread reads the
							// new login and password from prefs.
							prefs.edit().putString(InstapaperAPI.prefInstapaperLogin(), login)
									.putString(InstapaperAPI.prefInstapaperPassword(), password).commit();
							// Verification talks to Instapaper, so it runs off the main thread.
							new Thread(new Runnable() {
								@Override
								public void run() {
									try {
										InstapaperAPI.verifyCredentials(prefs);
										result.onSuccess();
									} catch (Exception e) {
										// On failure only the password is dropped; the login stays
										// to pre-fill the dialog next time.
										prefs.edit().remove(InstapaperAPI.prefInstapaperPassword()).commit();
										result.onFailed(e);
									}
								}
							}).start();
						}

						@Override
						public void onCancel() {
						}
					}).show();
			return true;
		}
	}
}
