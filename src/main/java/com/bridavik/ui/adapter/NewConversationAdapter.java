package com.bridavik.ui.adapter;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.bridavik.R;
import com.bridavik.fragments.base.DoFollowUnfollowListener;
import com.jalrino.model.twitter.CommunicationEntity;
import com.jalrino.model.twitter.Tweet;

import java.util.ArrayList;

/**
 * The rows of a conversation: the replies (newer) above the main tweet and the tweets it answers
 * (older) below it. The main tweet's row carries a follow button for its author while the
 * account does not follow them (friendship status 0 or 2, see setFollowing).
 */
public class NewConversationAdapter extends TweetAdapter {

	private static final int VIEW_TYPE_MAIN = 1;

	private final DoFollowUnfollowListener followListener;
	private final ListView listView;
	private long mainTweetId = -1;
	private int following = 0;

	public NewConversationAdapter(Activity activity, DoFollowUnfollowListener followListener, ListView listView) {
		super(activity, new ArrayList<Tweet>(), DEFAULT_LAST_MESSAGE_TIMESTAMP);
		this.followListener = followListener;
		this.listView = listView;
	}

	public void setMainTweetId(long id) {
		mainTweetId = id;
	}

	/** The list position of the main tweet (0 while it is not in the list). */
	public int getOwnTweetPosition() {
		for (int i = 0; i < tweets.size(); i++) {
			if (tweets.get(i).id == mainTweetId) {
				return i + listView.getHeaderViewsCount();
			}
		}
		return 0;
	}

	/** How the account and the main tweet's author stand (UserActionHelper's friendship status). */
	public void setFollowing(int following) {
		this.following = following;
		notifyDataSetChanged();
	}

	@Override
	public int getViewTypeCount() {
		return VIEW_TYPE_GAP + 1;
	}

	@Override
	public int getItemViewType(int position) {
		CommunicationEntity item = tweets.get(position);
		return item instanceof Tweet && item.id == mainTweetId ? VIEW_TYPE_MAIN : super.getItemViewType(position);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup viewGroup) {
		if (getItemViewType(position) != VIEW_TYPE_MAIN) {
			return super.getView(position, convertView, viewGroup);
		}
		View view = convertView;
		if (view == null) {
			view = inflater.inflate(R.layout.list_item_conversation_main, viewGroup, false);
			view.setTag(createViewHolder(view));
		}
		view = super.getView(position, view, viewGroup);
		final Tweet tweet = (Tweet) tweets.get(position);
		View followButton = view.findViewById(R.id.btnFollow);
		boolean canFollow = (following == 0 || following == 2) && !Tweet.matchesUserName(tweet.userScreenName, true);
		followButton.setVisibility(canFollow ? View.VISIBLE : View.GONE);
		followButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				followListener.follow(tweet.userScreenName);
			}
		});
		return view;
	}
}
