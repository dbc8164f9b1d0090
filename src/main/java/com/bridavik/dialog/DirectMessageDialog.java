/*
 * Shows an options menu for one direct message, built on BaseDialog: onPrepare fills the menu and
 * onItemSelected acts on the chosen entry. The entries are show profile (left out for the
 * account's own messages), delete and share. Delete runs on an AsyncTask that removes the message
 * from the server and then the local cache. It then updates any adapter given through
 * setMessagesAdapter on the UI thread and reports the outcome through the interaction listener.
 */
package com.bridavik.dialog;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;
import android.widget.ListAdapter;
import android.widget.Toast;

import com.jalrino.BridavikApplication;
import com.bridavik.R;
import com.bridavik.dao.sqlite.TwitterApiPlus;
import com.bridavik.fragments.echofragments.DirectMessageFragment;
import com.bridavik.helper.ActivityHelper;
import com.bridavik.helper.CrashAvoidanceHelper;
import com.jalrino.model.twitter.CommunicationEntity;
import com.jalrino.model.twitter.DirectMessage;
import com.bridavik.net.legacytasks.base.UIInteractionListener;
import com.jalrino.ui.StringUrlSpan;
import com.bridavik.ui.adapter.MessageAdapter;
import com.bridavik.ui.adapter.MessageThreadsAdapter;
import android.os.AsyncTask;

import java.util.ArrayList;
import java.util.List;

public class DirectMessageDialog extends BaseDialog {

    private static final String TAG = "DirectMessageDialog";

    /**
     * Cached API taken from the application. It is used for the own-account check, the server
     * delete and the local cache delete.
     */
    private TwitterApiPlus twApiPlus;
    
    private DirectMessage currentMessage;

    /**
     * Optional list to update after a delete; when null, that step is skipped.
     */
    private ListAdapter adapter;

    public void setMessagesAdapter(ListAdapter adapter2) {
		this.adapter = adapter2;
	}
    
    /**
     * The cached API comes from the application, which must be an BridavikApplication.
     */
    public DirectMessageDialog(final Activity activity, final DirectMessage message, final UIInteractionListener listener) {
		super(activity, listener);
		
		currentMessage = message;
		interactionListener = listener;

        twApiPlus = ((BridavikApplication)this.activity.getApplication()).getCachedApi();
	}

    /* (non-Javadoc)
	 * @see com.bridavik.dialog.BaseDialog#show()
	 */
	@Override
	public void show() {
		super.show();
		setTitle(R.string.dialogtitle_tweet_options);
	}
	
	/* (non-Javadoc)
	 * @see com.bridavik.dialog.BaseDialog#onItemSelected(com.bridavik.dialog.BaseDialog.ContextMenuItem)
	 */
	@Override
	protected void onItemSelected(ContextMenuItem item) {
		// Each choice closes the menu before it acts.
		dismiss();
		
		switch (item.getKey()) {
        case R.string.general_show_profile:
            if (currentMessage == null) {
                return;
            }
            Log.i(TAG, "show profile clicked : " + currentMessage.userScreenName);

            // A profile opens only when the message's account id is positive. Otherwise a toast is shown.
            if (currentMessage.id > 0) {
                    ActivityHelper.showProfile(getContext(), currentMessage.userScreenName, currentMessage.id);
            } else {
                Toast.makeText(getContext(), "Cant't find account", Toast.LENGTH_SHORT).show();
            }

            break;
        case R.string.general_delete:
        	// onPreExecute shows a loading bar, and doInBackground deletes on the server and then
        	// from the cache. An exception from either call is returned instead of thrown, so a
        	// failed server delete also skips the cache delete. onPostExecute passes the outcome
        	// to onDeleteResult.
        	new AsyncTask<DirectMessage, Integer, Exception>() {

                @Override
                protected Exception doInBackground(DirectMessage... params) {
                    try {
                        twApiPlus.getTwitterApi().destroyDirectMessage(params[0].getMessageId());
                        twApiPlus.deleteMessage(params[0].getMessageId());

                        if (adapter != null) {
                            // The lists the screen shows change on the UI thread only.
                            activity.runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
							// Thread lists hold message objects, so the current message is removed
							// by equality. A MessageAdapter is instead searched by messageId, and
							// the loop stops right after the first match is removed.
							if (adapter instanceof MessageThreadsAdapter) {
								((MessageThreadsAdapter) adapter)
										.getMessages().remove(currentMessage);
								((MessageThreadsAdapter) adapter).refresh();
							} else if (adapter instanceof MessageAdapter) {
								MessageAdapter realAdapter = (MessageAdapter) adapter;
								for (CommunicationEntity ce : realAdapter
										.getTweets()) {
									DirectMessage dm = (DirectMessage) ce;
									if (dm.messageId == currentMessage.messageId) {
										realAdapter.getTweets().remove(dm);
										realAdapter.refresh();
										interactionListener.redrawTimeline();
										break;
									}
								}
							}
                                }
                            });
						}

                    } catch (Exception ex) {
                    	ex.printStackTrace();
                        return ex;
                    }

                    return null;
                }

                @Override
                protected void onPreExecute() {
                    interactionListener.showLoadingBar(R.string.info_deleting, null);
                };

                @Override
                protected void onPostExecute(Exception result) {
                   onDeleteResult(result);
                }

                // On success it shows a confirmation, updates the timeline and broadcasts
                // DIRECT_MESSAGE_CHANGED. On any exception it shows a "Network error" toast
                // instead.
                protected void onDeleteResult(Exception result) {
                    super.onPostExecute(result);
                    dismiss();
                    interactionListener.hideLoadingBar();
                    if (result == null) {
                    	interactionListener.showMessage(R.string.info_message_deleted, null);
                        interactionListener.updateTimeline();
                        activity.sendBroadcast(new Intent(DirectMessageFragment.DIRECT_MESSAGE_CHANGED));
                    } else {
                        Toast.makeText(activity, "Network error", Toast.LENGTH_SHORT).show();
                    }
                }

            }.execute(currentMessage);

			break;
		// Both share keys open the same chooser. EXTRA_TEXT holds "@screenname:", the message text
		// and a closing line. The extra keys carry the flattened display text, message id, name,
		// screen name and avatar URL.
		case R.string.dialog_button_share_dm:
		case R.string.dialog_button_share:
			if (currentMessage != null) {
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.putExtra(Intent.EXTRA_SUBJECT, getContext().getText(R.string.dialog_button_share_title));
				intent.putExtra(Intent.EXTRA_TEXT, "@" + currentMessage.userScreenName + ":\n\n" + currentMessage.getSpansText() + "\n\n"
						+ getContext().getText(R.string.dialog_button_share_text1));
				intent.putExtra("direct_message", unpackMediaUrls(currentMessage.getDisplayText()));
				intent.putExtra("direct_message_id", currentMessage.getMessageId());
				intent.putExtra("name", currentMessage.userName);
				intent.putExtra("screenname", currentMessage.userScreenName);
				intent.putExtra("avatar", currentMessage.avatarUrl);
				intent.setType("text/plain");
				getContext().startActivity(Intent.createChooser(intent, null));
			}
			break;
		default:
			super.onItemSelected(item);
			break;
		}
	}
	
	
	/**
	 * Returns the display text after StringUrlSpan.flattenUrls.
	 */
	private String unpackMediaUrls(StringUrlSpan spannableString) 
	{
		return (StringUrlSpan.flattenUrls(spannableString));
	}
	
	/* (non-Javadoc)
	 * @see com.bridavik.dialog.BaseDialog#onPrepare()
	 */
	@Override
	protected void onPrepare() {
		super.onPrepare();
		// Show profile is offered only when the message's screen name differs, by a case-sensitive
		// comparison, from the signed-in account's username. Delete and share are always added.
		ArrayList<ContextMenuItem> list = new ArrayList<ContextMenuItem>();
		
		// here profile
		if (!twApiPlus.getTwitterApi().getAccount().getUsername().equals(currentMessage.userScreenName)) {
			list.add(new ContextMenuItem(R.string.general_show_profile, CrashAvoidanceHelper.getString(getContext(), R.string.general_show_profile)));
	    }
		list.add(new ContextMenuItem(R.string.general_delete, CrashAvoidanceHelper.getString(getContext(), R.string.general_delete)));
		list.add(new ContextMenuItem(R.string.dialog_button_share_dm, CrashAvoidanceHelper.getString(getContext(), R.string.dialog_button_share_dm)));
		
        // Hands the built entries to BaseDialog, which displays them and routes taps to
        // onItemSelected.
        addItems(list);
	}
}
