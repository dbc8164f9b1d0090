/*
 * Shows a conversation of direct messages as chat bubbles, placing each row on the left or right
 * by comparing the sender and recipient ids. It reads the tweets list and helpers inherited from
 * TweetAdapter and builds rows with createViewHolder. Avatars load through the image fetcher when
 * one is set, or through the avatar helper otherwise. Tapping an avatar opens the profile whose
 * screen name was stored in the icon's tag during binding. refresh posts a data-change notice
 * through a Handler made in the constructor, so the notice runs on the looper of the thread that
 * built the adapter.
 */
package com.bridavik.ui.adapter;

import android.app.Activity;
import android.os.Handler;
import android.text.format.DateFormat;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.bridavik.R;
import com.bridavik.helper.ActivityHelper;
import com.bridavik.helper.AvatarLoadingHelper;
import com.bridavik.helper.ThemeHelper;
import com.jalrino.model.twitter.DirectMessage;
import com.jalrino.ui.widgets.ThumbViewWithArrow;
import com.solronex.helper.UCLogger;

import java.util.Date;
import java.util.List;

public class MessageAdapter extends TweetAdapter {

    private final String TAG = "MessageAdapter";
    private static final int VIEW_TYPE_LEFT = 0;
	private static final int VIEW_TYPE_RIGHT = 1;
	private Handler localHandler;
    

	public MessageAdapter(Activity activity, List messages) {
		super(activity, messages, -1);
		this.localHandler = new Handler();
	}

	public void refresh() {
		localHandler.post(new Runnable() {
			public void run() {
				MessageAdapter.this.notifyDataSetChanged();		
			}
		});
	}
	
    public int getCount() {
    	return tweets.size();
    }

    public Object getItem(int position) {
    	return tweets.get(position);
    }

    /**
     * Returns the message id rather than the position, and -1 for any position outside the list.
     */
    public long getItemId(int position) {
    	if(position >= 0 && position < getCount())
    		return ((DirectMessage) tweets.get(position)).getMessageId();
    	else
    		return -1;
    }

    @Override
    public int getItemViewType(int position) {
        DirectMessage msg = (DirectMessage) tweets.get(position);
        // The side depends only on comparing ids: userId 5 with targetUserId 9 gives the right
        // layout, while 9 with 5, or equal ids, give the left one.
        if(msg.targetUserId > msg.userId) {
        	return VIEW_TYPE_RIGHT;
        }
        else
        {
        	return VIEW_TYPE_LEFT;
        }
    }

    @Override
    public int getViewTypeCount() {
        // Two types let the ListView hand getView only rows inflated for the same side, which is
        // why a non-null convertView is reused without checking its layout.
        return 2;
    }

    @Override
    public View getView(int position, View convertView, final ViewGroup parent) {
        ViewHolder v;
        if (convertView == null) {
        	int itemViewType = getItemViewType(position);
        	switch (itemViewType) {
	            case VIEW_TYPE_LEFT:
	                convertView = LayoutInflater.from(activity).inflate(R.layout.list_item_direct_message, parent, false);
	                break;
	
	            case VIEW_TYPE_RIGHT:
	                convertView = LayoutInflater.from(activity).inflate(R.layout.list_item_direct_message_right, parent, false);
	                break;
        	}
        	v = createViewHolder(convertView);
        	// Colors the bubble arrow next to the profile image
        	
			((ThumbViewWithArrow) v.icon).setArrowColor(ThemeHelper.getAdditionalThemeParameters().getBackgroundColor());
			// The listener is set once per inflated row and reads the icon's tag at click time, so
			// it follows whichever message the row is later bound to.
			v.icon.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View view) {
					Log.i(TAG," User icon clicked");
					if(parent != null && view != null && view.getTag() != null){
						ActivityHelper.showProfile(parent.getContext(), view.getTag().toString());	
					}
				}
				
			});
            convertView.setTag(v);
        } else {
	        v = (ViewHolder) convertView.getTag();
        }

        DirectMessage tweet = (DirectMessage) tweets.get(position);

        if (tweet != null) {

            if (v.icon != null) {
                v.icon.setTag(tweet.userScreenName);
            }

            v.text.setText(tweet.getDisplayText());
            v.text.setTag(new Long(tweet.getMessageId()));
            
            // getSortOrder is taken as milliseconds since the epoch for the displayed date.
            Date date = new Date(tweet.getSortOrder());

            v.date.setText(DateFormat.format("MMM d, yyyy", date));

            if (imageFetcher != null) {
                UCLogger.d("DMAdapter", "Using ImageFetcher!");
        	    imageFetcher.loadImage(tweet.getUserAvatarForResolution(), biggerAvatarSize, v.icon);
            } else {
                AvatarLoadingHelper.loadProfileImage(this, v.icon, tweet.getAvatarHash(), tweet.getUserAvatarForResolution());
            }

            if (getTweetSubItemsDetector() != null) {
                getTweetSubItemsDetector().detect(convertView, v.text, null, tweet.getDisplayText(), position);
            }

            // Runs before the arrow check below, which reads the preview's visibility after this
            // call.
            bindMediaPreview(tweet, v, false, true);
            
            // With a visible preview the arrow position is "null"; otherwise left-type rows point
            // the arrow right and right-type rows point it left.
            if (v.imgPreview != null && v.imgPreview.getVisibility() == View.VISIBLE) {
            	((ThumbViewWithArrow) v.icon).setPosition("null");
            } else if (getItemViewType(position) == VIEW_TYPE_LEFT) {
                ((ThumbViewWithArrow) v.icon).setPosition("right");
            } else if (getItemViewType(position) == VIEW_TYPE_RIGHT) {
            	((ThumbViewWithArrow) v.icon).setPosition("left");
            }
        }
    return convertView;
    }
    
}
