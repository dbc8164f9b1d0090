/*
 * Builds and handles the options menu for one tweet. onPrepare adds ContextMenuItems keyed by
 * string resource ids according to the tweet's state, and onItemSelected dismisses the dialog and
 * dispatches on the same key to reply, retweet, Buffer, read-later, favourite, delete and other
 * actions, passing unknown keys to the base class. The tweet's links are collected once in the
 * constructor and the ReadLaterHelper is created lazily on first use. performedAction records
 * favourite, unfavourite or deletion so callers can react after the dialog closes.
 */
package com.bridavik.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.provider.Browser;
import android.text.style.URLSpan;
import android.widget.Toast;

import com.jalrino.BridavikApplication;
import com.bridavik.BridavikCustomization;
import com.bridavik.R;
import com.jalrino.ConversationTweetActivity;
import com.bridavik.dao.sqlite.AccountManager;
import com.bridavik.dao.sqlite.TwitterApiPlus;
import com.bridavik.helper.ActivityHelper;
import com.bridavik.helper.CrashAvoidanceHelper;
import com.bridavik.helper.BridavikPreferences;
import com.bridavik.helper.ReadLaterHelper;
import com.jalrino.model.twitter.Tweet;
import com.bridavik.model.twitter.TwitterAccount;
import com.bridavik.net.api.buffer.BufferAPI;
import com.bridavik.net.legacytasks.TwitterHandler;
import com.bridavik.net.legacytasks.base.UIInteractionListener;
import com.bridavik.ui.adapter.TweetAdapter;
import com.jalrino.model.twitter.MentionEntity;
import com.jalrino.ui.StringSpanInfo;

import java.util.ArrayList;
import java.util.regex.Matcher;

public class TweetDialog extends BaseDialog {
	// the action performed by this dialog, stored in performedAction
	public static final int PERFORMED_NONE = 12288;
	
	/**
	 * Offsets from PERFORMED_NONE give the distinct values 12289, 12290 and 12291.
	 */
	public static final int PERFORMED_FAVOURITE = PERFORMED_NONE + 0x1;
	public static final int PERFORMED_UNFAVOURITE = PERFORMED_NONE + 0x2;
	public static final int PERFORMED_ITEM_DELETION = PERFORMED_NONE + 0x3;

	
	/**
	 * Font size for the URL choice list; stays 12 when the application or its preferences are
	 * null.
	 */
	private int mReadLaterDialogFontSize = 12;
	
	
	/**
	 * Written by onItemSelected and FavListener when an action is started, not when it completes.
	 */
	public int performedAction = PERFORMED_NONE;

	private final static String TAG = "TweetDialog";
	
	private final Tweet mCurrentStatus;
	private final TwitterApiPlus mTwitterApiPlus;
	private final BridavikApplication mApplication;
	
	private TweetAdapter mAdapter;
	private ReadLaterHelper mReadLaterHelper;

	/**
	 * Null rather than empty when the tweet has no links, so every use tests for null first.
	 */
	final String readLaterUrls[];

	private final FavListener mFavListener;

	public TweetDialog(Activity context, Tweet status, UIInteractionListener i) {
		super(context, i);
		
		mCurrentStatus = status;
		readLaterUrls = linksOf(status);
	    
	    mApplication = (BridavikApplication) context.getApplication();
	    mTwitterApiPlus = mApplication.getCachedApi();
		
		mFavListener = new FavListener();
		
		if (mApplication != null && mApplication.getPrefs() != null) {
			mReadLaterDialogFontSize = mApplication.getPrefs().getFontSize();
		}
	}

	
	/**
	 * Created on first call; the active account is passed only when
	 * INDIVIDUAL_READ_LATER_PREFERENCE is true, otherwise the helper gets null.
	 */
	public ReadLaterHelper getReadLaterHelper() {
		if (mReadLaterHelper == null) {
			
			// default read later account for the used Twitter account
			final TwitterAccount account = AccountManager.getInstance().getActiveAccount();
		
			mReadLaterHelper = new ReadLaterHelper(
				BridavikCustomization.INDIVIDUAL_READ_LATER_PREFERENCE ? account : null);
			
			
		}
		
		return mReadLaterHelper;
	}

	/** The tweet's web links (its URL and media entities), or null when it has none. */
	private static String[] linksOf(Tweet status) {
		ArrayList<String> links = new ArrayList<String>();
		for (URLSpan span : status.getSpans().getSpans()) {
			// Only StringSpanInfo spans count, and repeated URLs are kept once in first-seen
			// order, so spans with URLs a, b, a give {a, b}.
			if (span instanceof StringSpanInfo && !links.contains(span.getURL())) {
				links.add(span.getURL());
			}
		}
		return links.isEmpty() ? null : links.toArray(new String[links.size()]);
	}

	public void setTweetAdapter(TweetAdapter adapter) {
		mAdapter = adapter;
	}

	
	private boolean isMyUserName(String username) {

		TwitterAccount account = AccountManager.getInstance().getActiveAccount();
		
		if (username != null && account != null) {
			
			String compareUsername = username.length() > 0 && username.charAt(0) == '@' ? username.substring(1) : username;
			String compareOwnUsername = account.getUsername();
			
			compareOwnUsername = compareOwnUsername.length() > 0 && compareOwnUsername.charAt(0) == '@' ? compareOwnUsername.substring(1) : compareOwnUsername; 

			if (compareUsername.equalsIgnoreCase(compareOwnUsername)) {
				return true;
			}
		}
		
		return false;
		
	}

	@Override
	protected void onItemSelected(ContextMenuItem item) {
		// The menu is closed first, so any follow-on dialog or activity opens on its own.
		dismiss();
		
		switch (item.getKey()) {
		
			case R.string.dialog_add_to_read_later:
				if (readLaterUrls != null) {
					
					
					final ReadLaterHelper.OnServiceResultListener listener = new ReadLaterHelper.OnServiceResultListener() {
					
						@Override
						public void onSuccess() {
							CrashAvoidanceHelper.showToast(getActivity(), R.string.dialog_add_to_read_later_success, Toast.LENGTH_LONG);
						}
						
						@Override
						public void onFailed(Exception e) {
							// The failure toast is shown only when an exception is supplied.
							if ( e != null) {
								CrashAvoidanceHelper.showToast(getActivity(), R.string.dialog_add_to_read_later_failed, Toast.LENGTH_LONG);
							}
						}
					};
					// -1 stands for the id when there is no current tweet.
					final long readLaterId = mCurrentStatus != null ? mCurrentStatus.getId() : -1;
					
					// A single link is sent straight to the read-later service; several links open
					// a choice list and the picked index selects the URL.
					if (readLaterUrls.length == 1) {
						
						getReadLaterHelper().addToReadLater(
							getContext(), readLaterId, readLaterUrls[0], listener);
					
						
					} else if (readLaterUrls != null && readLaterUrls.length > 0) {
						
						DialogInterface.OnClickListener onClick = new DialogInterface.OnClickListener() {

							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								
								// The index is bounds-checked against the links before use.
								if (readLaterUrls != null && which < readLaterUrls.length) {
									
									getReadLaterHelper().addToReadLater
										(getContext(), readLaterId, readLaterUrls[which], listener);
									
									
								}
							}
							
						};

						DialogFactory.createChoiceDialog(getContext(), 
							CrashAvoidanceHelper.getString(getContext(), R.string.pref_dialog_choose_url),
							readLaterUrls, mReadLaterDialogFontSize, onClick, null).show();
						
						
					}
				}
				
				
				break;
			case R.string.dialog_reply:
			
				if(mCurrentStatus==null) {
					return;
				}
				
				// Recipients start with the author unless the author is the active user, then add
				// each other matched handle once; if the matcher yields "@me", "@carol" and "@bob"
				// for author bob and active user me, the result is "@bob @carol" with startPos 4
				// and cursor 11.
				StringBuilder recipients = new StringBuilder();
				ArrayList<String> usersHandled = new ArrayList<String>();
				int startPos = -1;
				String userName = mCurrentStatus.userScreenName;
				
				if (!isMyUserName(userName)) {
					recipients.append("@" + userName);
					usersHandled.add("@" + userName);
					// startPos is the length of "@author", or stays -1 when the author is the
					// active user.
					startPos = userName.length() + 1;
				}
				
				Matcher m = TwitterApiPlus.USER_MATCHER.matcher(mCurrentStatus.getText());
				
				while (m.find()) {

					String myMatch = m.group();
					// A match of one character or less ends the whole scan, not just that match.
					if (myMatch.trim().length() <= 1) {
						break;
					}
					
					myMatch = myMatch.trim();
					
					// Duplicates are detected with case-sensitive equality on the trimmed handle,
					// so "@Bob" and "@bob" are both added.
					if (usersHandled.contains(myMatch)) continue;
					
					if (!isMyUserName(myMatch)) {
						
						if (recipients.length() > 0) recipients.append(' ');
						recipients.append(myMatch);
						usersHandled.add(myMatch);
					}
				}

				// if there is no other user to reply to, reply to the author
				if (recipients.length() < 1) {
					recipients.append("@" + mCurrentStatus.getUserScreenName());
				}

				// start right after the users
				int newCursorPos = recipients.toString().length(); 

				if (recipients.length() > 0) {
					
					MentionEntity[] mentions = mCurrentStatus.getMentions();

					String mentions_string = "";
					if (mentions != null && mentions.length > 0) {
				    StringBuilder sb = new StringBuilder();
				    for (MentionEntity param : mentions) {
				        if (sb.length() > 0) {
				            sb.append(",");
				        }
				        sb.append(param.getId());
				    }
						mentions_string = sb.toString();
					}
					
					// Opens the composer prefilled with the recipients, replying to this tweet's
					// id, with "@author: text" as context, the mentions, and the start and cursor
					// positions computed above.
					ActivityHelper.showTweetBox(getContext(), 
						recipients.toString(), mCurrentStatus.getUserScreenName(), mCurrentStatus.id,
						-1, -1, "@" + mCurrentStatus.userScreenName + ": " + mCurrentStatus.getText(), null, mentions, startPos, newCursorPos);
				} else {
					Toast.makeText(getContext(), R.string.dialog_no_users_to_reply,
							Toast.LENGTH_SHORT).show();
				}
				break;
			case R.string.dialog_retweet:
				TwitterHandler.tweetRetweet(getActivity(), mCurrentStatus, interactionListener, false);
				break;
			case R.string.menu_retweet_with_buffer:
				final BridavikPreferences prefs = mApplication.getPrefs();
				// Buffer disabled opens the Buffer dialog; enabled but without a cached profile
				// for the active account shows a not-linked toast naming that account; otherwise a
				// retweet is started with the Buffer flag set.
				if (prefs.isBufferEnabled()) {
					if (BufferAPI.getCachedBufferProfileForAccount(AccountManager.getInstance().getActiveAccount()) != null) {
						TwitterHandler.tweetRetweet(getActivity(), mCurrentStatus, interactionListener, true);
					} else {
						Toast.makeText(this.activity, this.activity.getResources().
								getString(R.string.buffer_account_not_linked, "@" + AccountManager.getInstance().getActiveAccount().getUsername()),
								Toast.LENGTH_SHORT).show();
					}
				} else {
					BufferAPI.showBufferDialog(this.activity);
				}
				break;
			case R.string.dialog_open_conversation: {
				final Intent intent = new Intent(this.getActivity(), ConversationTweetActivity.class);
				intent.putExtra("EXTRA_TWEET", mCurrentStatus);
				intent.putExtra("EXTRA_CONVERSATION", true);
				this.getActivity().startActivity(intent);
				break;
			}
			case R.string.menu_quote: {
				if(mCurrentStatus==null) {
					return;
				}
				ActivityHelper.showTweetBoxQuoted(getContext(), mCurrentStatus);
				break;
			}
			case R.string.dialog_removefav:
			case R.string.dialog_favorite:
				// Both favourite keys go through FavListener, which picks the request by key and
				// receives its completion callbacks.
				mFavListener.onClick(item.getKey());
				break;
			case R.string.general_delete:
				TwitterHandler.deleteTweet(mApplication, getActivity(), mCurrentStatus,
						interactionListener, mAdapter);
				// Deletion is recorded as soon as the request is started; report spam below
				// records the same value.
				performedAction = PERFORMED_ITEM_DELETION;
				break;
			case R.string.dialog_reportspam:
				DialogFactory.createReportSpamDialog(getActivity(),
						mCurrentStatus, interactionListener, mAdapter).show();
				performedAction = PERFORMED_ITEM_DELETION;
				break;
			case R.string.general_show_profile:
				if (mCurrentStatus != null) {
					ActivityHelper.showProfile(getContext(), mCurrentStatus.userScreenName,
							mCurrentStatus.account);
				}
				break;
			case R.string.general_send_direct_message:
				ActivityHelper.sendDirectMessage(getContext(), mCurrentStatus.userScreenName, -1L);
				break;
			case R.string.dialog_button_share:
				TwitterHandler.tweetShare(getContext(), mCurrentStatus, interactionListener);
				break;
			case R.string.dialog_copytoclipboard:
				TwitterHandler.tweetCopyToClipBoard(getContext(), mCurrentStatus);
				break;
			case R.string.dialog_button_showmap:

				// The map query is built from the tweet's latitude and longitude and opened as a
				// new task.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse("http://maps.google.com/maps?q="
						+ mCurrentStatus.latitude + "," + mCurrentStatus.longitude + " "));
				intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				intent.putExtra(Browser.EXTRA_APPLICATION_ID, getContext().getPackageName());
				getContext().startActivity(intent);
				
				break;
			default:

			super.onItemSelected(item);
		}
	}

	@Override
	protected void onPrepare() {
	
		addItem(new ContextMenuItem(R.string.general_show_profile, CrashAvoidanceHelper.getString(getContext(), R.string.general_show_profile)));
		addItem(new ContextMenuItem(R.string.dialog_reply, CrashAvoidanceHelper.getString(getContext(), R.string.dialog_reply)));

		// Read later is offered only when the tweet has links and the active service has stored
		// credentials; the label is formatted with the service name.
		if (readLaterUrls != null && readLaterUrls.length > 0) {
			
			String activeService = getReadLaterHelper().getActiveService();
			
			if (getReadLaterHelper().hasCredentials(activeService)) {
				
				String msg = String.format(CrashAvoidanceHelper.getString(getContext(), R.string.dialog_add_to_read_later), activeService);
			
				addItem(new ContextMenuItem(R.string.dialog_add_to_read_later, msg));
			}
		}
		
		// Quote, retweet and Buffer items are offered only for public tweets. Open conversation
		// also needs the tweet to be a reply (inReplyToStatusId > 0).
		if (mCurrentStatus.isPublic) {
			if (mCurrentStatus.inReplyToStatusId > 0) {
				addItem(new ContextMenuItem(R.string.dialog_open_conversation, CrashAvoidanceHelper.getString(getContext(), R.string.dialog_open_conversation)));
			}
			addItem(new ContextMenuItem(R.string.menu_quote, CrashAvoidanceHelper.getString(getContext(), R.string.menu_quote)));
			addItem(new ContextMenuItem(R.string.dialog_retweet, CrashAvoidanceHelper.getString(getContext(), R.string.dialog_retweet)));
			BridavikPreferences prefs = mApplication.getPrefs();
			// Buffer is hidden only when the hide-if-not-logged-in preference is set and Buffer is
			// disabled.
			if (!prefs.hideBufferIfnOtLoggedIn() || prefs.isBufferEnabled()) {
				addItem(new ContextMenuItem(R.string.menu_retweet_with_buffer, CrashAvoidanceHelper.getString(getContext(), R.string.menu_retweet_with_buffer)));
			}
		}

		if (mCurrentStatus.favorited) {
			addItem(new ContextMenuItem(R.string.dialog_removefav, CrashAvoidanceHelper.getString(getContext(), R.string.dialog_removefav)));
		} else {
			addItem(new ContextMenuItem(R.string.dialog_favorite, CrashAvoidanceHelper.getString(getContext(), R.string.dialog_favorite)));
		}

		// Delete is offered when the tweet's author id matches a signed-in account.
		for (TwitterAccount account : AccountManager.getInstance().getAccounts()) {
			if (account.getUserId() == mCurrentStatus.userId) {
				addItem(new ContextMenuItem(R.string.general_delete, CrashAvoidanceHelper.getString(getContext(), R.string.general_delete)));
			}
		}
		
		addItem(new ContextMenuItem(R.string.general_send_direct_message, CrashAvoidanceHelper.getString(getContext(), R.string.general_send_direct_message)));
		
		addItem(new ContextMenuItem(R.string.dialog_button_share, CrashAvoidanceHelper.getString(getContext(), R.string.dialog_button_share)));
		addItem(new ContextMenuItem(R.string.dialog_copytoclipboard, CrashAvoidanceHelper.getString(getContext(), R.string.dialog_copytoclipboard)));
		addItem(new ContextMenuItem(R.string.dialog_reportspam, CrashAvoidanceHelper.getString(getContext(), R.string.dialog_reportspam)));
	}

	@Override
	public void show() {
		super.show();
		// The title is set after super.show() has run.
		setTitle(getContext().getText(R.string.dialogtitle_tweet_options));
	}

	/**
	 * Starts a favourite or unfavourite request with itself as the ActionListener; onDone
	 * dismisses the dialog only when an adapter was set, and onError just records that an error
	 * happened.
	 */
	class FavListener implements TwitterHandler.ActionListener {
		
		private boolean mHasError;

		public void onClick(final int item) {
			// The dialog is made non-cancelable before the request starts.
			setCancelable(false);

			if (R.string.dialog_favorite == item) {
				// Favouriting passes a null adapter, while removing a favourite passes mAdapter.
				TwitterHandler.makeFavorite(mApplication, getActivity(), mCurrentStatus, interactionListener, null, this);
				performedAction = PERFORMED_FAVOURITE;
				
			} else if (R.string.dialog_removefav == item) {
				TwitterHandler.destroyFavorite(mApplication, getActivity(), mCurrentStatus,
						interactionListener, mAdapter, this);
				performedAction = PERFORMED_UNFAVOURITE;
			}
		}
		
		@Override
		public void onDone() {
				// Any exception thrown while dismissing is caught and printed, so completion never
				// fails.
				try {
					
					if (mAdapter != null) {
						
						dismiss();
					}
				} catch (Exception e) {
					e.printStackTrace();
				}
		}
		
		@Override
		public void onError(Exception e) {
			mHasError = true;
		}
		
	}
}
