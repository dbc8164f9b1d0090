package com.jalrino.ui.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.jalrino.BridavikApplication;
import com.jalrino.model.twitter.User;
import com.jalrino.util.MentionParser;
import com.jalrino.util.TokenRange;

import java.util.Collections;
import java.util.List;

/**
 * Suggestions for the compose field from the local store: here the active account's friends and
 * followers. With tokenOnly, only the word under the cursor is looked up, and only when it starts
 * with the adapter's mark ('@'); otherwise the whole text is, its mark dropped.
 */
public class SuggestionAdapter extends BaseAdapter implements Filterable {

	static final int MAX_SUGGESTIONS = 20;

	protected final Context context;
	private final boolean tokenOnly;
	private List<?> items = Collections.emptyList();
	private volatile int cursorPosition = -1;
	private volatile boolean enabled = true;
	private boolean compact;
	private SuggestionListener listener;
	private Filter filter;

	public SuggestionAdapter(Context context, boolean tokenOnly) {
		this.context = context;
		this.tokenOnly = tokenOnly;
	}

	public void setListener(SuggestionListener listener) {
		this.listener = listener;
	}

	/** Where the cursor is in the text the next filtering gets. */
	public void setCursorPosition(int position) {
		cursorPosition = position;
	}

	/** Compact rows show only the completed text. */
	public void setCompact(boolean compact) {
		this.compact = compact;
	}

	/** A disabled adapter suggests nothing. */
	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	/** The mark a looked-up word begins with. */
	protected char getMark() {
		return '@';
	}

	/** The suggestions for a word given without its mark; called off the main thread. */
	protected List<?> lookup(String word) {
		BridavikApplication app = BridavikApplication.getApp();
		if (app == null) {
			return Collections.emptyList();
		}
		return app.getCachedApi().DBfindFollowers(word, MAX_SUGGESTIONS);
	}

	/** The text an item puts into the field. */
	public CharSequence getText(Object item) {
		return item instanceof User ? "@" + ((User) item).screenName : String.valueOf(item);
	}

	/** The word of the text to look up, without its mark, or null when there is none. */
	String wordOf(CharSequence text) {
		String word;
		if (tokenOnly) {
			int position = cursorPosition;
			if (position < 0 || position > text.length()) {
				position = text.length();
			}
			TokenRange token = MentionParser.tokenAt(text, position);
			word = text.subSequence(token.start, token.end).toString();
			if (word.length() == 0 || word.charAt(0) != getMark()) {
				return null;
			}
		} else {
			word = text.toString().trim();
		}
		return word.length() > 0 && word.charAt(0) == getMark() ? word.substring(1) : word;
	}

	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TextView view = (TextView) (convertView != null ? convertView
				: LayoutInflater.from(context).inflate(android.R.layout.simple_dropdown_item_1line, parent, false));
		Object item = getItem(position);
		CharSequence text = getText(item);
		if (!compact && item instanceof User && ((User) item).name != null) {
			text = text + " (" + ((User) item).name + ")";
		}
		view.setText(text);
		return view;
	}

	@Override
	public Filter getFilter() {
		if (filter == null) {
			filter = new Filter() {
				@Override
				protected FilterResults performFiltering(CharSequence constraint) {
					String word = constraint == null || !enabled ? null : wordOf(constraint);
					List<?> found = word == null ? Collections.emptyList() : lookup(word);
					FilterResults results = new FilterResults();
					results.values = found;
					results.count = found.size();
					return results;
				}

				@Override
				protected void publishResults(CharSequence constraint, FilterResults results) {
					items = results.values == null ? Collections.emptyList() : (List<?>) results.values;
					if (items.isEmpty()) {
						notifyDataSetInvalidated();
					} else {
						notifyDataSetChanged();
					}
					if (listener != null) {
						listener.onSuggestionsLoaded(items);
					}
				}

				@Override
				public CharSequence convertResultToString(Object resultValue) {
					return getText(resultValue);
				}
			};
		}
		return filter;
	}
}
