/*
 * Lists one row per direct-message conversation of the active account, showing the other person's
 * avatar and name, a shortened text and a relative time. updateList loads every stored message in
 * the background. onPostExecute then rebuilds three shared structures on the UI thread: threadKeys
 * records each conversation seen, messages holds each conversation's row, and mResponses holds a
 * received reply per conversation. getView recomputes the same conversation key to look up the
 * reply, so the two key computations must stay identical. The listener, if given, is called after
 * the rebuilt list has been announced.
 */
package com.bridavik.ui.adapter;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Handler;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.bridavik.R;
import com.bridavik.dao.sqlite.AccountManager;
import com.bridavik.dao.sqlite.TwitterApiPlus;
import com.bridavik.helper.AvatarLoadingHelper;
import com.bridavik.helper.BaseThemeParameters;
import com.bridavik.helper.ThemeHelper;
import com.jalrino.model.twitter.DirectMessage;
import android.os.AsyncTask;
import com.solronex.helper.util.TimeFormatUtils;
import com.solronex.ui.widgets.TextViewCrashSafe;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class MessageThreadsAdapter extends TweetAdapter {
			
	ArrayList<DirectMessage> messages = new ArrayList<DirectMessage>();
    HashMap<String, String> threadKeys = new HashMap<String, String>(); 
	private Handler localHandler;
	private HashMap<String, DirectMessage> mResponses = new HashMap<String, DirectMessage>();
    
    public MessageThreadsAdapter(Activity activity, List messages) {
        super(activity, messages, -1);
        this.localHandler = new Handler();
    }

    
	/**
	 * Returns the live list, not a copy, so changes made through it affect the rows shown.
	 */
	public ArrayList<DirectMessage> getMessages() {
		return this.messages;
	}


	/**
	 * The Handler is built in the constructor, so the notice is posted to that thread's looper.
	 */
	public void refresh() {
		localHandler.post(new Runnable() {
			public void run() {
				notifyDataSetChanged();		
			}
		});
	}

    public int getCount() {
    	return messages.size();
    }

    public Object getItem(int position) {
    	return messages.get(position);
    }
    
    /**
     * Falls back to the position itself when the index is out of range.
     */
    public long getItemId(int position) {
    	try
    	{
    		return messages.get(position).getMessageId();
    	}
    	catch (IndexOutOfBoundsException e)
    	{
    		return position;
    	}
    }

    
    /**
     * Static, and holds its adapter in a final field, so the result is applied to the adapter that
     * started the task.
     */
    private static class UpdateListAsyncTask extends AsyncTask<Void, Void, List<DirectMessage>>
	{
		private final MessageThreadsAdapter mAdapter;
		private final UpdateListListener mListener;


		public UpdateListAsyncTask(MessageThreadsAdapter adapter, UpdateListListener listener)
		{
			mAdapter = adapter;
			mListener = listener;
		}
		
		@Override
		protected List<DirectMessage> doInBackground(Void... params)
		{
			if (mAdapter == null)
			{
				// throw this away because we are no longer attached to an adapter.
				return Collections.emptyList();
			}
			// Reads from the local database for the active account off the UI thread; the rebuild
			// happens in onPostExecute, on the UI thread.
			return TwitterApiPlus.getInstance().DBgetDirectMessages(AccountManager.getInstance().getActiveAccount());
		}

		@Override
		protected void onPostExecute(List<DirectMessage> result)
		{
			super.onPostExecute(result);
			if (mAdapter != null) {
				// All three structures are emptied first, so each run fully replaces the previous
				// threads rather than adding to them.
				mAdapter.threadKeys.clear();
                long accountUserId = AccountManager.getInstance().getActiveAccount().getUserId();
                mAdapter.messages.clear();
                mAdapter.mResponses.clear();
                for (DirectMessage msg : result) {
                    String key;
                    // The larger id goes first so that both directions of a conversation share one
                    // key: userId 42 with targetUserId 7, or 7 with 42, both give "427".
                    if (msg.userId > msg.targetUserId) {
                        key = ""+msg.userId+msg.targetUserId+"";
                    }
                    else {
                        key = ""+msg.targetUserId+msg.userId+"";
                    }
                    
                    // The first message of each conversation, in the order the database returns
                    // them, becomes its row; later ones are only checked as replies.
                    if(!mAdapter.threadKeys.containsKey(key)) {
                        mAdapter.threadKeys.put(key, key);
                        // A conversation whose other party is the account user gets its key
                        // recorded but no row, so its later messages are kept out of the list too.
                        if(msg.getOtherPartyId() != accountUserId) {
                        	mAdapter.messages.add(msg);
                        }
                    } else { // We already have a message added from this thread

                        // Remember the first message in this thread not sent by the account user
                        if (!msg.outbox && !mAdapter.mResponses.containsKey(key)) {
                            mAdapter.mResponses.put(key, msg);

                        }

                    }
                    
                }

                // Notifies before the listener runs, so the listener sees the rebuilt list.
                mAdapter.notifyDataSetChanged();
                
                if (mListener != null) {
                    mListener.onComplete(mAdapter);
                }
			}
		}

	}

    public interface UpdateListListener {
        void onComplete(MessageThreadsAdapter adapter);
    }
	
    /**
     * Does nothing without an active account that has credentials. Otherwise each call starts a
     * new task, and overlapping tasks each rebuild the lists in turn on the UI thread.
     */
    public void updateList(UpdateListListener listener)
	{
		if (AccountManager.getInstance().getActiveAccount() != null && AccountManager.getInstance().getActiveAccount().hasCredentials())
		{
			new UpdateListAsyncTask(this, listener).execute();
		}
	}

    @Override
    public int getItemViewType(int position) {
        return 0;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    
    @Override
	public boolean areAllItemsEnabled() {
    	return true;
    }
    
    @Override
	public boolean isEnabled(int position) {
    	// Every row accepts clicks.
    	return true; 
    }    

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
    	ViewHolder v;

    	if (convertView == null) {

    		// Rows use list_item_tweet. Colours and font sizes are applied only when a row is
    		// inflated, and its holder is then kept as the view's tag.
    		convertView = inflater.inflate(R.layout.list_item_tweet, null);
    		v = new ViewHolder();


    		v.text = (TextViewCrashSafe) convertView.findViewById(R.id.text);
            BaseThemeParameters params = ThemeHelper.getAdditionalThemeParameters();
            v.text.setLinkTextColor(params.getLinkColor());
    		v.text.setTextColor(tweetplaintextColor);
    		v.username = (TextView) convertView.findViewById(R.id.username);

    		v.username.setTextSize(TypedValue.COMPLEX_UNIT_DIP, tweetFontSize);
    		v.text.setTextSize(TypedValue.COMPLEX_UNIT_DIP, tweetFontSize);
    		v.date = (TextView) convertView.findViewById(R.id.date);
            v.date.setTextColor(params.getPrimaryColor());
    		v.date.setTextSize(TypedValue.COMPLEX_UNIT_DIP, displayNameFontSize);
    		v.mediaCount = (TextView) convertView.findViewById(R.id.media_count);
    		v.icon = (ImageView) convertView.findViewById(R.id.icon);
            v.imgPreview = (ImageView) convertView.findViewById(R.id.tweet_image);

    		View v3 = convertView.findViewById(R.id.main_holder);
    		RelativeLayout.LayoutParams params3 = (RelativeLayout.LayoutParams) v3.getLayoutParams();

    		// Lays the main block out to the left of the date so the two do not overlap.
    		params3.addRule(RelativeLayout.LEFT_OF, v.date.getId());
    		v3.setLayoutParams(params3);
    		

    		convertView.setTag(v);
    	} else {

    		v = (ViewHolder) convertView.getTag();
    	}

        DirectMessage msg = messages.get(position);

        // Shows the time elapsed since getSortOrder rather than a calendar date.
        v.date.setText(TimeFormatUtils.getCreatedAsDistance(msg.getSortOrder()));

        String key;

        if (msg.userId > msg.targetUserId) {
            key = ""+msg.userId+msg.targetUserId+"";
        }
        else {
            key = ""+msg.targetUserId+msg.userId+"";
        }

        // When a reply was recorded for the conversation, the row names that reply's sender;
        // otherwise it names the other party of the row's own message.
        if (mResponses.containsKey(key)) {
            DirectMessage response = mResponses.get(key);
            v.username.setText(buildUserNameSpannable(response.userName, response.userScreenName));
        } else {
            v.username.setText(buildUserNameSpannable(msg.getOtherPartyName(), msg.getOtherPartyScreenName()));
        }

        // Longer texts are cut to the limit minus 5 and get " ..." appended: a limit of 140 keeps
        // 135 characters, 139 in all. A limit under 5 would make subSequence throw.
        if (msg.getDisplayText().length() > prefs.getCharLimit()) {
            SpannableStringBuilder ssb = new SpannableStringBuilder(msg.getDisplayText().subSequence(0, prefs.getCharLimit() - 5));
            ssb.append(" ..."); // Truncate messages that are too long
            v.text.setText(ssb.toString());
        } else {
            v.text.setText(msg.getDisplayText());
        }

        // With a fetcher the other party's avatar URL is loaded directly; otherwise the helper
        // also receives a cache name for the other party.
        if (imageFetcher != null) {
        	imageFetcher.loadImage(msg.getOtherPartyAvatar(), v.icon);
        } else {
            AvatarLoadingHelper.loadProfileImage(this, v.icon, msg.getOtherPartyCacheName(true), msg.getOtherPartyAvatar());
        }

        bindMediaPreview(msg, v, false, false);

        // Recycled rows are reset to normal weight before sub-item detection runs.
        v.text.setTypeface(null, Typeface.NORMAL);

        if (getTweetSubItemsDetector() != null) {
            getTweetSubItemsDetector().detect(convertView, v.text, null, msg.getDisplayText(), position);
        }
        addSelectorIfNeeded(position, parent, convertView);    
        return convertView;
    }
    
    @Override
    protected Spannable buildUserNameSpannable(String name, String screenName) {
    	switch (nameType)
    	{
	    	case SCREENNAME_ONLY:
	    		if (screenName != null)
	    		{
	    			return getSpannable(screenName, null, userScreenNameColor, appHighlightColor, boldSpan);
	    		}
	    		return new SpannableString("");
	    		
	    	case NAME_ONLY:
	    		if (name != null)
	    		{
	    			return getSpannable(name, null, userScreenNameColor, appHighlightColor, boldSpan);
	    		}
	    		return new SpannableString("");
	    	
	    	case NAME_AND_SCREENNAME:
	    		// With a name, the screen name follows it with an "@"; without one, the screen
	    		// name leads and the null name is passed as the second part.
	    		if (name != null)
	    		{
	    			return getSpannable(name, "@" + screenName, userScreenNameColor, appHighlightColor, boldSpan);
	    		}else if (screenName != null){
	    			return getSpannable(screenName, name, userScreenNameColor, appHighlightColor, boldSpan);
	    		}
	
	    		return new SpannableString("");
	
	    	default: return new SpannableString("");
    	}
    }
}
