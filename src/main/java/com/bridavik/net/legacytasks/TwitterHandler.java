/*
 * Static helpers that carry out tweet actions (report, delete, copy, share, retweet, favorite and
 * unfavorite) through the shared Twitter API singletons, then show the outcome in the UI. Network
 * calls run on a new Thread or an AsyncTask. Results come back through the ui* helpers, which all
 * end in invokeOnUI and post to the Activity's UI thread, so any path that reaches invokeOnUI
 * needs a non-null Activity. The UIInteractionListener, TweetAdapter and ActionListener arguments
 * are checked for null before use. State is shared through the static api, apiPlus and
 * accountManager fields, so an account switch made by one action is still in place for later
 * actions.
 */
package com.bridavik.net.legacytasks;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.ClipboardManager;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.TextUtils;
import android.text.format.DateFormat;
import android.text.style.StyleSpan;
import android.widget.Toast;

import com.jalrino.BridavikApplication;
import com.jalrino.BridavikMain;
import com.bridavik.R;
import com.jalrino.activity.FavoritesActivity;
import com.bridavik.dao.sqlite.AccountManager;
import com.bridavik.dao.sqlite.TwitterApiPlus;
import com.bridavik.dialog.DialogFactory;
import com.bridavik.fragments.twitterprofile.FavoriteFragment;
import com.bridavik.helper.ThemeHelper;
import com.jalrino.model.twitter.Tweet;
import com.bridavik.model.twitter.TwitterAccount;
import com.bridavik.net.api.twitter.TwitterApiWrapper;
import com.bridavik.net.legacytasks.base.UIInteractionListener;
import com.jalrino.ui.StringUrlSpan;
import com.bridavik.ui.adapter.TweetAdapter;
import android.os.AsyncTask;
import com.solronex.helper.UCLogger;
import com.jalrino.model.twitter.MediaUrlEntity;
import com.solronex.net.api.twitter.TwitterException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class TwitterHandler {

	final static String TAG = "TwitterHandler";
	private static final TwitterApiPlus apiPlus = TwitterApiPlus.getInstance();
	/**
	 * Read once when the class loads, so later changes to what apiPlus returns are not seen here.
	 * reTweet's setAccount on this shared instance affects every later call that goes through it.
	 */
	private static final TwitterApiWrapper api = apiPlus.getTwitterApi();
	/**
	 * deleteTweet switches the active account of this shared instance, and tweetRetweet later
	 * reads that active account.
	 */
	private static final AccountManager accountManager = AccountManager.getInstance();

	/**
	 * Sends the report on a new thread. On success the tweet is removed from the local store and
	 * the adapter, and a long toast confirms it. A TwitterException shows an error only when its
	 * text contains "Reporting failed."; other failures are only printed.
	 */
	public static void doReportSpam(final BridavikApplication application, final Activity activity, final Tweet tweet,
			final UIInteractionListener listener, final TweetAdapter adapter) {
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					api.reportTweet(tweet.userId);
					// Called on the worker thread; deleteCachedTweet posts the adapter change to
					// the UI thread itself.
					deleteCachedTweet(application, activity, tweet, listener, adapter);
					invokeOnUI(activity, null, new ShowToastRunnable(application, R.string.info_tweet_reported, false));
				} catch (TwitterException e1) {
					try {
						e1.printStackTrace();
						if (e1.toString().contains("Reporting failed."))
							uiShowError(activity, listener, R.string.alert_reporting_failed,
									R.string.alert_reporting_failed, null);
					} catch (Exception e) {
						uiShowError(activity, listener, R.string.dialogtitle_bridavik_error,
								R.string.alert_connection_failed_sentence, null);
					}
				} catch (Exception e1) {
					try {
						e1.printStackTrace();
					} catch (Exception e) {
						uiShowError(activity, listener, R.string.dialogtitle_bridavik_error,
								R.string.alert_connection_failed_sentence, null);
					}
				}
			}
		}).start();
	}

	/**
	 * Removes the tweet from the local store, then finds the first adapter row with the same id
	 * and posts its removal, plus a redraw, to the UI thread. The loop breaks right after posting,
	 * so the list is not changed while it is being iterated. With a null adapter only the store is
	 * changed; with a null activity the adapter is left as it is.
	 */
	public static void deleteCachedTweet(final BridavikApplication application, final Activity activity, final Tweet tweet,
			final UIInteractionListener listener, final TweetAdapter adapter) {
		apiPlus.deleteTweet(new Long(tweet.id));
		if (adapter != null) {
			for (final Tweet item : (List<Tweet>) (List) adapter.getTweets()) {
				// Matches by id, not by identity, so a different Tweet object for the same status
				// is still found.
				if (item.id == tweet.id) {
					if (activity != null)
						activity.runOnUiThread(new Runnable() {
							@Override
							public void run() {
								try {
									adapter.getTweets().remove(item);
									adapter.notifyDataSetChanged();
									uiRedrawTimeline(activity, listener);
								} catch (Exception e) {
									e.printStackTrace();
								}
							}

						});
					break;
				}
			}
		}
	}

	/**
	 * Deletes on the server in doInBackground and returns the caught exception, or null on
	 * success, so onPostExecute on the UI thread can pick the outcome. Null clears the cache and
	 * adapter, shows a message and broadcasts a profile change. Otherwise the text of the
	 * exception chooses the error dialog.
	 */
	public static void deleteTweet(final BridavikApplication application, final Activity activity, final Tweet tweet,
			final UIInteractionListener listener, final TweetAdapter adapter) {
		AsyncTask<Void, Void, Exception> task = new AsyncTask<Void, Void, Exception>() {

			@Override
			protected Exception doInBackground(Void... voids) {
				// Acts under the account that owns the tweet. If no account matches tweet.userId,
				// it falls back to the account stored in tweet.account, mapped to its order id.
				// Either way the shared active account changes.
				if (!accountManager.setAccountByUserId(tweet.userId)) {
					int indexOfAccountToUse = accountManager.getAccountOrderIdFromAccountId(tweet.account);
					accountManager.setAccountById(indexOfAccountToUse);
				}
				try {
					api.destroyTweet(tweet.id);
					return null;
				} catch (TwitterException e1) {
					try {
						e1.printStackTrace();
						return e1;
					} catch (Exception e) {
						e.printStackTrace();
						return e;
					}
				} catch (Exception e1) {
					try {
						e1.printStackTrace();
						return e1;
					} catch (Exception e) {
						e.printStackTrace();
						return e;
					}
				}
			}

			@Override
			protected void onPostExecute(Exception exception) {
				onDeleteFinished(exception);
			}

			protected void onDeleteFinished(Exception exception) {
				if (exception == null) {
					deleteCachedTweet(application, activity, tweet, listener, adapter);
					if (listener != null) {
						listener.showMessage(R.string.info_tweet_deleted, null);
						uiRedrawTimeline(activity, listener);
					}
					// Sent even when listener is null, so the broadcast goes out either way.
					broadcastProfileUpdate(application);
				} else {
					if (listener != null) {
						// This exact server text selects the can't-delete-others message, and any
						// other failure shows the generic connection error. With a null listener,
						// failures show nothing.
						if (exception.toString().contains("You may not delete another user's status."))
							uiShowError(activity, listener, R.string.dialogtitle_bridavik_error,
									R.string.alert_cant_delete_others_tweets, null);
						else
							uiShowError(activity, listener, R.string.dialogtitle_bridavik_error,
									R.string.alert_connection_failed_sentence, null);
					}
				}
			}
		};
		task.execute();
	}

	/**
	 * Shows a Toast directly, so it must run on a thread that can show one, normally the UI
	 * thread. A null tweet does nothing.
	 */
	public static void tweetCopyToClipBoard(Context context, Tweet tweet) {

		if (tweet == null) {
			return;
		}

		ClipboardManager clipboard = (ClipboardManager) context.getSystemService(Context.CLIPBOARD_SERVICE);
		clipboard.setText("@" + tweet.userScreenName + tweet.getText());
		Toast.makeText(context, context.getText(R.string.info_copiedtoclipboard), Toast.LENGTH_SHORT).show();
	}

	public static String getQuoteUrl(Tweet tweet) {
		String quoteURL = "";
		if (tweet.getQuotedId() > 0) {
			quoteURL = " https://twitter.com/" + tweet.getQuotedScreenName() + "/status/" + String.valueOf(tweet.getQuotedId());
		}

		return quoteURL;
	}

	/**
	 * Collects the display URLs of the tweet's media that the visible text does not already
	 * contain, each with a leading space and a NORMAL style span. A URL goes into foundMedia even
	 * when it is skipped, so repeats are dropped either way. For two entities both showing "x1",
	 * absent from the text, the result is " x1" once. Having no media gives "".
	 */
	public static CharSequence getPosibleMediaUrls(Tweet tweet, StringUrlSpan displayTextSpan) {
		MediaUrlEntity[] mediaEntities = tweet.getMediaUrls();
		List<String> foundMedia = new ArrayList<String>();
		CharSequence media = "";

		if (mediaEntities != null && mediaEntities.length > 0) {
			for (MediaUrlEntity mediaEntity : mediaEntities) {
				if (!foundMedia.contains(mediaEntity.getDisplayUrl()) && !displayTextSpan.toString().contains(mediaEntity.getDisplayUrl())) {
					Spannable outputSpn = new SpannableString(" " + mediaEntity.getDisplayUrl());
					int spnLength = outputSpn.length();

					StyleSpan unboldSpan = new StyleSpan(android.graphics.Typeface.NORMAL);
					outputSpn.setSpan(unboldSpan, 0, spnLength, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
					media = TextUtils.concat(media, outputSpn);
				}

				foundMedia.add(mediaEntity.getDisplayUrl());
			}
		}

		return media;
	}

	/**
	 * Opens a chooser for a plain-text ACTION_SEND. EXTRA_TEXT holds a header with the name, the
	 * screen name and the creation time, then the tweet text, then a closing line from resources.
	 * Separate extras carry the same text and the tweet's fields.
	 */
	public static void tweetShare(Context context, Tweet tweet, UIInteractionListener listener) {

		Intent sendIntent = new Intent(Intent.ACTION_SEND);
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.dialog_button_share_title));
		// Date(long) treats getSortOrder() (the time the tweet was made) as epoch milliseconds.
		Date date = new Date(tweet.getSortOrder());
		// The same spans that are flattened here are passed to the media check, so media URLs
		// already present in their string form are not appended a second time.
		String text = StringUrlSpan.flattenUrls(tweet.getSpans()) + getQuoteUrl(tweet) + getPosibleMediaUrls(tweet, tweet.getSpans());
		String share_text = tweet.userName + "(@" + tweet.userScreenName + ") tweeted at "
				+ DateFormat.format("yyyy-MM-dd kk:mm", date) + ":" + "\n" + text + "\n\n"
				+ context.getString(R.string.dialog_button_share_text1);
		sendIntent.putExtra(Intent.EXTRA_TEXT, share_text);
		sendIntent.putExtra("tweet", text);
		sendIntent.putExtra("tweet_id", tweet.id);
		sendIntent.putExtra("name", tweet.userName);
		sendIntent.putExtra("screenname", tweet.userScreenName);
		sendIntent.putExtra("avatar", tweet.avatarUrl);
		sendIntent.putExtra("latitude", tweet.latitude);
		sendIntent.putExtra("longitude", tweet.longitude);
		sendIntent.putExtra("uri", "http://twitter.com/" + tweet.userScreenName + "/statuses/" + tweet.getId());

		sendIntent.setType("text/plain");
		context.startActivity(Intent.createChooser(sendIntent, null));
	}

	/**
	 * Only shows the confirmation dialog, with the active account and the quote flag. A null tweet
	 * shows nothing.
	 */
	public static void tweetRetweet(final Activity activity, final Tweet tweet, final UIInteractionListener listener,
			boolean showQuoteOption) {
		if (tweet == null) {
			return;
		}
		DialogFactory.createRetweetAreYouSureDialog(activity, tweet, accountManager.getActiveAccount(),
				listener, showQuoteOption).show();
	}

	/**
	 * Shows the sending bar, then on a new thread sets the API account when one is given, checks
	 * the server rate limit, sends the retweet and marks it in the local store. On success the
	 * timeline is redrawn, and also refreshed if the preference asks for it. A long toast with the
	 * retweet sound follows. The reason code of a TwitterException chooses the error dialog.
	 */
	public static void reTweet(final BridavikApplication application, final Activity activity, final Tweet tweet,
			final TwitterAccount userAccount, final UIInteractionListener listener) {

		uiShowLoadingBar(activity, listener, R.string.info_sending, null);

		try {
			new Thread(new Runnable() {
				public void run() {

					try {
						if (userAccount != null) {
							api.setAccount(userAccount);
						}
						// do not send retweet when not enough credits left
						if (TwitterApiWrapper.server_rate_limit < 2 && TwitterApiWrapper.server_rate_limit > -1) {
							// Reached when the static server_rate_limit is 0 or 1; -1, or any
							// value of 2 or more, lets the send go ahead. The dialog is passed as
							// an extra runnable, so it appears after the bar is hidden.
							uiHideLoadingBar(activity, listener, new Runnable() {
								@Override
								public void run() {
									try {
										DialogFactory.createRateLimitDialog(activity).show();
									} catch (Exception e3) {
										e3.printStackTrace();
									}
								}
							});
							return;
						}

						UCLogger.i(TAG, "rate limit ok - starting send");

						try {
							api.sendReTweet(userAccount, tweet.id);
							// Successfully retweeted
							apiPlus.markAsRetweeted(tweet.id);
							// The preference is read on the worker thread. The refresh and the
							// redraw are both posted, refresh first.
							if (application.getPrefs().isUpdateAfterTweet())
								uiUpdateTimeline(activity, listener);
							uiRedrawTimeline(activity, listener, new ShowToastRunnable(application,
									R.string.info_retweet_sent, true));
						} catch (TwitterException exception) {
							// Show Error box when retweet was already or could
							// not be sent
							if (exception.getReason() == 8) {
								// Reason 8 shows the already-retweeted alert. Below, reason 10
								// shows the protected-tweet alert, and any other reason shows the
								// connection error.
								uiShowError(activity, listener, R.string.dialogtitle_bridavik_error,
										R.string.alert_retweet_already_sent, null);
							} else if (exception.getReason() == 10) {
								uiShowError(activity, listener, R.string.dialog_title_error,
										R.string.dialog_cant_retweet_protected_tweets, null);
							} else {
								uiShowError(activity, listener, R.string.dialog_title_error,
										R.string.alert_connection_failed_sentence, null);
							}
							UCLogger.i(TAG, "retweet throws twitterexception: " + exception.toString());
						}
					} catch (TwitterException exception) {
						UCLogger.i(TAG, "update message throws twitterexception: " + exception.toString());
						uiShowError(activity, listener, R.string.dialog_title_error,
								R.string.alert_connection_failed_sentence, null);
					}
				}
			}).start();
		} catch (TwitterException exception) {
			uiShowError(activity, listener, R.string.dialog_title_error, R.string.alert_connection_failed_sentence, null);
			UCLogger.i(TAG, "Twitter Exception while sending" + exception.toString());
		}

	}

	/**
	 * Posted as an extra runnable after a redraw. It shows a long toast from the given string
	 * resource and, when asked, plays the retweet sound, so it must run on the UI thread.
	 */
	private static class ShowToastRunnable implements Runnable {
		private boolean playTweetSound = false;
		private int stringResId;
		private BridavikApplication context;

		public ShowToastRunnable(BridavikApplication context, int stringId, boolean shouldPlaySound) {
			this.stringResId = stringId;
			this.context = context;
			this.playTweetSound = shouldPlaySound;
		}

		@Override
		public void run() {
			Toast.makeText(context, context.getString(stringResId), Toast.LENGTH_LONG).show();
			if (playTweetSound)
				ThemeHelper.playRetweetSound(context);
		}
	}

	/**
	 * Plays the favorite sound at once, before the request is sent, so it plays whether or not the
	 * request fails. makeFavoriteReal then shows a Toast directly, so this must be called on the
	 * UI thread.
	 */
	public static void makeFavorite(final BridavikApplication application, final Activity activity, final Tweet tweet,
			final UIInteractionListener listener, final TweetAdapter adapter, final ActionListener actionListener) {
		ThemeHelper.playFavoriteSound(activity);
		makeFavoriteReal(application, activity, tweet, listener, adapter, actionListener);
	}

	/**
	 * Sends the profile-changed broadcast action; a null context is ignored. It is called from
	 * both the UI thread and worker threads.
	 */
	public static void broadcastProfileUpdate(Context context) {
		if (context != null)
			context.sendBroadcast(new Intent("bridavik.broadcast.profile.infochanged"));
	}

	/**
	 * Removes the favorite on a worker thread under the active account, with toasts before and
	 * after the request. On a TwitterException, onError runs on the worker thread, then an error
	 * dialog is shown, with a rate-limit note when getRateLimitStatus() is below 1. The finally
	 * block always posts the redraw and then the runnable that calls onDone and, in a favorites
	 * view, removes the tweet from the adapter.
	 */
	public static void destroyFavorite(final BridavikApplication application, final Activity activity, final Tweet tweet,
			final UIInteractionListener listener, final TweetAdapter adapter, final ActionListener actionListener) {
		uiShowLoadingBar(activity, listener);

		new Thread(new Runnable() {
			public void run() {
				try {

					invokeOnUI(activity, null, new Runnable() {

						@Override
						public void run() {
							Toast.makeText(activity, activity.getString(R.string.info_removing_favorites), Toast.LENGTH_SHORT)
									.show();
						}
					});
					apiPlus.destroyFavorite(tweet.id, AccountManager.getInstance().getActiveAccount());
					// Set on the worker thread only after the server call returns, so the flag is
					// left unchanged if the request throws.
					tweet.favorited = false;

					invokeOnUI(activity, null, new Runnable() {

						@Override
						public void run() {
							Toast.makeText(activity, activity.getString(R.string.info_removed_favorites), Toast.LENGTH_SHORT)
									.show();
						}
					});
					broadcastProfileUpdate(activity);
				} catch (TwitterException e) {
					if (actionListener != null) {
						actionListener.onError(e);
					}
					e.printStackTrace();
					UCLogger.i("TwitterHandler", ": " + e.toString());
					try {
						String rateLimitMessage = null;
						// If the rate-limit lookup itself throws, the catch below handles it and
						// no error dialog is shown.
						boolean tooMuchRateLimit = api.getRateLimitStatus() < 1;
						if (tooMuchRateLimit) {
							rateLimitMessage = DialogFactory.getRateLimitMessage(activity);
						}
						uiShowError(activity, listener, R.string.dialog_title_error,
								R.string.alert_connection_failed_sentence, rateLimitMessage);
					} catch (Exception e2) {
						e2.printStackTrace();
					}
				} finally {
					// This overload takes a Runnable, not an ActionListener, so onDone is called
					// inside the runnable. It runs even when listener is null.
					uiRedrawTimeline(activity, listener, new Runnable() {
						@Override
						public void run() {
							if (actionListener != null)
								actionListener.onDone();

							try {
								// Removes the tweet only in a favorites view. An activity that is
								// neither FavoritesActivity nor BridavikMain makes the cast throw,
								// and the catch below logs it.
								if (adapter != null
										&& (activity instanceof FavoritesActivity || ((BridavikMain) activity).getCurrentFragment() instanceof FavoriteFragment)) {
									adapter.removeTweet(tweet);
									Toast.makeText(activity, activity.getString(R.string.info_removed_favorites),
											Toast.LENGTH_SHORT).show();
								}
							} catch (Exception e3) {
								UCLogger.e(TAG, "", e3);
							}
						}
					});
				}
			}
		}).start();
	}

	/**
	 * Shows the loading bar and a toast on the calling thread, so it must run on the UI thread,
	 * then creates the favorite on a worker thread. Success sets favorited, broadcasts the profile
	 * change and shows a toast. A TwitterException calls onError on the worker thread and shows an
	 * error with an optional rate-limit note.
	 */
	private static void makeFavoriteReal(final BridavikApplication application, final Activity activity, final Tweet tweet,
			final UIInteractionListener listener, final TweetAdapter adapter, final ActionListener actionListener) {
		uiShowLoadingBar(activity, listener);

		Toast.makeText(activity, activity.getString(R.string.info_adding_to_favorites), Toast.LENGTH_SHORT).show();
		new Thread(new Runnable() {
			public void run() {
				try {
					apiPlus.createFavorite(tweet.id, AccountManager.getInstance().getActiveAccount());
					tweet.favorited = true;
					broadcastProfileUpdate(activity);
					invokeOnUI(activity, null, new Runnable() {

						@Override
						public void run() {
							Toast.makeText(activity, activity.getString(R.string.info_added_to_favorites), Toast.LENGTH_SHORT)
									.show();
						}
					});

				} catch (TwitterException e) {
					if (actionListener != null) {
						actionListener.onError(e);
					}
					e.printStackTrace();
					UCLogger.i("BridavikMain", ": " + e.toString());
					try {
						String rateLimitMessage = null;
						boolean tooMuchRateLimit = api.getRateLimitStatus() < 1;
						if (tooMuchRateLimit) {
							rateLimitMessage = DialogFactory.getRateLimitMessage(activity);
						}
						uiShowError(activity, listener, R.string.dialog_title_error,
								R.string.alert_connection_failed_sentence, rateLimitMessage);
					} catch (Exception e2) {
						e2.printStackTrace();
					}
				} finally {
					// With an ActionListener, onDone runs only when listener is non-null.
					uiRedrawTimeline(activity, listener, actionListener);
				}
			}
		}).start();
	}

	/**
	 * Extra runnables run after the redraw, in order; a ShowToastRunnable, for example, shows its
	 * toast once the timeline has been redrawn.
	 */
	private static void uiRedrawTimeline(final Activity activity, final UIInteractionListener listener, Runnable...runnables) {
		uiRedrawTimeline(activity, listener, null, runnables);
	}

	/**
	 * Hides the bar, redraws and calls onDone in one UI runnable. With a null listener none of
	 * that runs, onDone included, but the extra runnables still run.
	 */
	private static void uiRedrawTimeline(final Activity activity, final UIInteractionListener listener, final ActionListener actionListener,
			Runnable... runnables) {
		invokeOnUI(activity, new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.hideLoadingBar();
					listener.redrawTimeline();
					if (actionListener != null)
						actionListener.onDone();
				}
			}
		}, runnables);
	}

	private static void uiUpdateTimeline(final Activity activity, final UIInteractionListener listener, Runnable... runnables) {
		invokeOnUI(activity, new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.hideLoadingBar();
					listener.updateTimeline();
				}
			}
		}, runnables);
	}

	/**
	 * titleId and title go to the listener unchanged; the short overload passes -1 and null.
	 */
	private static void uiShowLoadingBar(final Activity activity, final UIInteractionListener listener, final int titleId,
			final String title, Runnable... runnables) {
		invokeOnUI(activity, new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.showLoadingBar(titleId, title);
				}
			}
		}, runnables);
	}

	private static void uiShowLoadingBar(Activity activity, UIInteractionListener listener, Runnable... runnables) {
		uiShowLoadingBar(activity, listener, -1, null, new Runnable[0]);
	}

	private static void uiHideLoadingBar(final Activity activity, final UIInteractionListener listener, Runnable... runnables) {
		invokeOnUI(activity, new Runnable() {
			@Override
			public void run() {
				if (listener != null)
					listener.hideLoadingBar();
			}
		}, runnables);
	}

	/**
	 * Shows the dialog before hiding the bar. add_message is passed as the third argument and is
	 * either null or the rate-limit note.
	 */
	private static void uiShowError(final Activity activity, final UIInteractionListener listener, final int titleRes,
			final int messageRes, final String add_message, Runnable... runnables) {
		invokeOnUI(activity, new Runnable() {
			@Override
			public void run() {
				if (listener != null) {
					listener.showErrorDialog(titleRes, messageRes, add_message);
					listener.hideLoadingBar();
				}
			}
		}, runnables);
	}

	/**
	 * runOnUiThread runs at once when already on the UI thread and queues otherwise, so from a
	 * worker thread the main runnable runs before the extras, which keep their order. activity
	 * must be non-null; run may be null.
	 */
	private static void invokeOnUI(Activity activity, Runnable run, Runnable... runnables) {
		if (run != null)
			activity.runOnUiThread(run);
		for (Runnable r : runnables) {
			activity.runOnUiThread(r);
		}
	}

	/**
	 * onError is called on the worker thread that caught the error; onDone is posted to the UI
	 * thread.
	 */
	public static interface ActionListener {
		void onDone();

		void onError(Exception e);
	}
}
