package com.bridavik.helper;

import android.text.Spannable;
import android.text.method.LinkMovementMethod;
import android.text.style.URLSpan;
import android.view.View;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.TextView;

import com.bridavik.R;
import com.jalrino.ui.MyURLSpan;
import com.jalrino.ui.SpanClickListener;
import com.jalrino.ui.StringSpanInfo;
import com.jalrino.ui.UrlClickListener;

/**
 * Wires the parts of a timeline row to one listener: the row itself (tap and long tap), the
 * links in its text (mentions, hashtags, web links), the avatar, the media preview, the quoted
 * tweet and the reply header.
 */
public class TweetSubItemsDetector {

	/** What a tap on each part of a row asks for. */
	public interface OnItemClickListener {
		void mentionClicked(String mention);

		void hashtagClicked(String hashtag);

		void linkClicked(String link);

		void itemClicked(AdapterView<?> adapterView, View view, int position, long id);

		void longItemClick(AdapterView<?> adapterView, View view, int position, long id);

		void imageClicked(int position);

		void quotedItemClick(long tweetId);

		void profileClicked(int position);

		void avatarClicked(int position);

		void replyToClicked(int position);
	}

	private OnItemClickListener listener;

	public void setOnItemClickListener(OnItemClickListener listener) {
		this.listener = listener;
	}

	public OnItemClickListener getOnItemClickListener() {
		return listener;
	}

	/**
	 * Wires one row. The row's position is its adapter position; the quoted view carries the
	 * quoted tweet's id as its tag.
	 */
	public void detect(final View row, TextView textView, final View quotedView, Spannable text, final int position) {
		if (listener == null || row == null) {
			return;
		}
		View.OnClickListener rowClick = new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.itemClicked(adapterViewOf(row), row, position, itemIdOf(row, position));
			}
		};
		View.OnLongClickListener rowLongClick = new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				listener.longItemClick(adapterViewOf(row), row, position, itemIdOf(row, position));
				return true;
			}
		};
		row.setOnClickListener(rowClick);
		row.setOnLongClickListener(rowLongClick);

		if (textView != null) {
			textView.setOnClickListener(rowClick);
			textView.setOnLongClickListener(rowLongClick);
			if (text != null && wireLinks(text)) {
				textView.setMovementMethod(LinkMovementMethod.getInstance());
			}
		}
		if (quotedView != null) {
			quotedView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Object tag = quotedView.getTag();
					if (tag instanceof Long) {
						listener.quotedItemClick((Long) tag);
					}
				}
			});
		}
		setClick(row.findViewById(R.id.icon), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.avatarClicked(position);
				listener.profileClicked(position);
			}
		});
		setClick(row.findViewById(R.id.tweet_image_container), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.imageClicked(position);
			}
		});
		setClick(row.findViewById(R.id.reply_to), new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				listener.replyToClicked(position);
			}
		});
	}

	/** Points the text's link spans at the listener; true when the text has any. */
	private boolean wireLinks(Spannable text) {
		URLSpan[] spans = text.getSpans(0, text.length(), URLSpan.class);
		for (URLSpan span : spans) {
			if (span instanceof MyURLSpan) {
				((MyURLSpan) span).setClickListener(new UrlClickListener() {
					@Override
					public void onUrlClick(View view, String url) {
						dispatchLink(url);
					}
				});
			} else if (span instanceof StringSpanInfo) {
				((StringSpanInfo) span).setClickListener(new SpanClickListener() {
					@Override
					public void onSpanClick(View view, String url) {
						dispatchLink(url);
					}
				});
			}
		}
		return spans.length > 0;
	}

	/** "@name" is a mention, "#tag" a hashtag, anything else a web link. */
	void dispatchLink(String url) {
		if (url == null) {
			return;
		}
		String u = url.trim();
		if (u.startsWith("@")) {
			listener.mentionClicked(u);
		} else if (u.startsWith("#")) {
			listener.hashtagClicked(u);
		} else {
			listener.linkClicked(u);
		}
	}

	private static void setClick(View view, View.OnClickListener click) {
		if (view != null) {
			view.setOnClickListener(click);
		}
	}

	private static AdapterView<?> adapterViewOf(View row) {
		ViewParent parent = row.getParent();
		return parent instanceof AdapterView ? (AdapterView<?>) parent : null;
	}

	private static long itemIdOf(View row, int position) {
		AdapterView<?> parent = adapterViewOf(row);
		if (parent != null && parent.getAdapter() != null && position < parent.getAdapter().getCount()) {
			return parent.getAdapter().getItemId(position);
		}
		return position;
	}
}
