/*
 * An auto-complete text field for composing a short message, which counts the characters left
 * against a budget and shows that count in a TextView or menu item. Every URL counts as a fixed
 * short length. Each text change first re-sends the selection, which reports the token under the
 * cursor and gives a SuggestionAdapter the cursor position. It then tells listeners when an '@' or
 * '#' ends the text or when the text becomes empty, and then refreshes the counter. Picking a
 * suggestion goes through ItemClickHandler2, which replaces the current word and then calls the
 * caller's item listener.
 */
package com.jalrino.ui.widgets;

import android.content.Context;
import android.text.InputType;
import android.util.AttributeSet;
import android.util.Log;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnection;
import android.widget.AdapterView;
import android.widget.AutoCompleteTextView;
import android.widget.ListAdapter;
import android.widget.TextView;

import com.actionbarsherlock.view.MenuItem;
import com.jalrino.R;
import com.solronex.helper.UCLogger;
import com.bridavik.helper.BridavikPreferences;
import com.jalrino.util.MentionParser;
import com.jalrino.util.TokenRange;
import com.jalrino.ui.TextPatterns;
import com.jalrino.ui.adapters.SuggestionAdapter;

import java.util.regex.Matcher;

public class MyEditText extends AutoCompleteTextView {
	
	/**
	 * Length each URL counts as in remainingChars, whatever its real length; a 40-character link
	 * costs 22.
	 */
	public static final int SHORT_URL_LENGTH = 22;

	/**
	 * Characters taken off the budget (allowedLength) on top of the text itself.
	 */
	public int reservedLength;

	/** The most characters the text may have: 140 for a tweet. */
	private int allowedLength = 140;

	private OnATButtonListener atButtonListener = null;
	
	/**
	 * When true, the next dismissDropDown call is skipped once and the flag is cleared, so the
	 * popup stays open for that one call.
	 */
	boolean skipDismiss;
	
	BridavikPreferences composeHelper;
	
	/**
	 * Holds the caller's listener from setOnItemClickListener; ItemClickHandler2 calls it after
	 * replacing the word.
	 */
	AdapterView.OnItemClickListener itemClickListener;

	/**
	 * Counter target: updateCounter writes to a TextView or a MenuItem and ignores any other type.
	 */
	private Object counterView = null;
	
	/**
	 * When true, the localized "chars left" text is appended after the number in the counter.
	 */
	private boolean showCharsLeft = false;
	
	private MentionListener atListener = null;
	private HashtagListener hashListener = null;
	private ReplyResetListener replyResetListener = null;
	private SelectionListener selectionListener = null;
	
	PopupListener popupListener = null;
	
	/**
	 * When true, replaceText does nothing, which blocks the widget's own text replacement on a
	 * pick; replaceCurrentWord in ItemClickHandler2 still runs.
	 */
	private boolean replaceSuppressed;

	public void setReplaceSuppressed(boolean replaceSuppressed) {
		this.replaceSuppressed = replaceSuppressed;
	}

	public MyEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		
		composeHelper = new BridavikPreferences(context);
		
		// Goes through super because the override below only stores the listener, which keeps
		// ItemClickHandler2 as the widget's real item listener.
		installItemClickListener();
		disableAutoComplete();
	}
	
	public MyEditText(Context context, AttributeSet attrs){		
		super(context, attrs);
		
		composeHelper = new BridavikPreferences(context);
		
		installItemClickListener();
		disableAutoComplete();
	}
	
	public MyEditText(Context context){		
		super(context);
		
		composeHelper = new BridavikPreferences(context);
		
		installItemClickListener();
		disableAutoComplete();
	}
	
	/**
	 * Keeps the caller's listener aside instead of installing it, so the word replacement always
	 * happens before it is called.
	 */
	@Override
	public void setOnItemClickListener(AdapterView.OnItemClickListener l) {
		this.itemClickListener = l;
	}
	
	private void disableAutoComplete() {
        // Clears only the auto-complete flag bit and keeps the rest of the input type;
        // setRawInputType changes the type without reconfiguring the key listener.
        setRawInputType(getInputType() & ~InputType.TYPE_TEXT_FLAG_AUTO_COMPLETE);
    }
	
	@Override
	public void dismissDropDown() {
		if (skipDismiss == false) {
			super.dismissDropDown();
		} else {
			skipDismiss = false;
		}
	}
	
	private void installItemClickListener() {
		super.setOnItemClickListener(new ItemClickHandler2(this));
	}
	
	public void setPopupListener(PopupListener listener) {
		popupListener = listener;
	}
	
	public void setSelectionListener(SelectionListener listener) {
		selectionListener = listener;
	}
	
	public void setAtListener(MentionListener listener) {
		atListener = listener;
	}
	
	public void setHashListener(HashtagListener listener) {
		hashListener = listener;
	}
	
	public void setReplyResetListener(ReplyResetListener listener) {
		replyResetListener = listener;
	}

	public void setATKeyListener(OnATButtonListener listener) {
		atButtonListener = listener;
	}

	public void setAllowedLength(int allowedLength) {
		this.allowedLength = allowedLength;
	}
	
	@Override
	protected void onSelectionChanged(int selStart, int selEnd) {
		super.onSelectionChanged(selStart, selEnd);
		if (selectionListener != null) {
			selectionListener.onSelectionChanged(MentionParser.tokenAt(getText(), selStart));
		}
		if (getAdapter() instanceof SuggestionAdapter) {
			((SuggestionAdapter)getAdapter()).setCursorPosition(selStart);
		}
	}
	
	@Override
	public void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {
		super.onTextChanged(text, start, lengthBefore, lengthAfter);
		// Re-sends the current selection so the selection listener and the adapter see the cursor
		// after the edit.
		onSelectionChanged(getSelectionStart(), getSelectionEnd());
		try {
			
			// Only edits that grow the text are checked, and the test is on the last character of
			// the whole text, not on the inserted one. With text "hi @" after a keystroke, both
			// '@' listeners get "@".
			if (lengthAfter > lengthBefore) {
				if (text.length() > 0 && text.subSequence(text.length() - 1, text.length()).toString().equals("@")) {
					Log.i("MyEditText", "AT Char detected");
					if (atListener != null) {
						atListener.onAtDetected(text.subSequence(text.length() - 1, text.length()).toString());
					}
					if (atButtonListener != null) {
						atButtonListener.buttonPress(text.subSequence(text.length() - 1, text.length()).toString());
					}
				}
			}

			if (lengthAfter > lengthBefore) {
				if (text.length() > 0 && text.subSequence(text.length() - 1, text.length()).toString().equals("#")) {
					Log.i("MyEditText", "Hash detected");
					if (hashListener != null) {
						hashListener.onHashDetected(text.subSequence(text.length() - 1, text.length()).toString());
					}
				}
			}
			
			// Fires only when a shrinking edit leaves the text empty, for example deleting its
			// last character.
			if (lengthBefore > lengthAfter && text.length() == 0 && replyResetListener != null) {
				Log.i("TweetEntryField", "Reset reply status");
				replyResetListener.onReplyReset();
			}
			
			updateCounter();
			
		} catch (Exception e) {
		    UCLogger.e(e);
		}
	}
	
	@Override
	protected void replaceText(CharSequence text) {
		if (!replaceSuppressed)	super.replaceText(text);
	}
	
	/**
	 * Acts only while the popup shows, the text is non-empty and the adapter is a
	 * SuggestionAdapter with a filter. It re-runs filtering over the whole text and then notifies
	 * the adapter so the open list redraws.
	 */
	public synchronized void refreshSuggestions() {
		if (isPopupShowing()) {
			CharSequence content = getText();
			if (content != null) {
				int contentLength = content.length();
				if (contentLength > 0) {
					ListAdapter listAdapter = getAdapter();
					if (listAdapter != null && listAdapter instanceof SuggestionAdapter) {
						SuggestionAdapter adapter = (SuggestionAdapter) listAdapter;
						if (adapter.getFilter() != null) {
							try {
								performFiltering(content, content.charAt(contentLength - 1));
							} catch (Exception e) {
								e.printStackTrace();
							}
							adapter.notifyDataSetChanged();
						}
					}
				}
			}
		}
	}
	
	public void replaceCurrentWord(CharSequence text) {
		if (text != null) {
			TokenRange tokenRange = MentionParser.tokenAt(getText(), getSelectionStart());
			boolean atInput = tokenRange.character == null;
			boolean addWhitespace = atInput ? true : tokenRange.character.charValue() != ' ';
			String final_text = atInput || addWhitespace ? text + " " : text.toString();
			getText().replace(tokenRange.start, tokenRange.end, final_text);
			try {
				// without an added space, step over the space that already follows the word
				int pos = tokenRange.start + final_text.length() + ((atInput || addWhitespace) ? 0 : 1);
				setCursorPosition(pos);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
    }
	
	/**
	 * Example: with allowedLength 140, reservedLength 0 and 10 characters of plain text, the
	 * counter shows "130", or "130" plus the chars-left text when showCharsLeft is set.
	 */
	public void updateCounter() {
		Integer charsLeft = remainingChars();
		if (counterView != null) {
			// A value above allowedLength is possible only with a negative reservedLength, and then
			// the counter is left unchanged. Counter types other than TextView and MenuItem are
			// ignored.
			if (charsLeft <= allowedLength) { 
				if (counterView instanceof TextView) {
	        		((TextView)counterView).setText(charsLeft.toString() + (showCharsLeft == true ? (" " + getContext().getText(R.string.info_chars_left)) : ""));
	        	} else if (counterView instanceof MenuItem) {
	        		((MenuItem)counterView).setTitle(charsLeft.toString() + (showCharsLeft == true ? (" " + getContext().getText(R.string.info_chars_left)) : ""));
	        	}
			}
		}
	}
	
	/**
	 * Starts from the real length, and for each URL_PATTERN match adds SHORT_URL_LENGTH and
	 * subtracts the match length. A 30-character text holding one 25-character URL counts as
	 * 30+22-25=27. With allowedLength 140 and reservedLength 5 the result is 108. It goes negative
	 * once the text is over budget.
	 */
	private int remainingChars() {
		int actual_length = getText().toString().length();
		UCLogger.d("MyEditText", "real length = " + actual_length);
		Matcher m = TextPatterns.URL_PATTERN.matcher(getText().toString());
		if (m.find()) {
			// The first find only tests for any match, so reset restarts the scan and the loop
			// counts that first match too.
			m.reset();
			while (m.find()) {
				actual_length = actual_length + SHORT_URL_LENGTH;
				UCLogger.d("MyEditText", "Group = " + m.group());
				actual_length = actual_length - m.group().length();
			}
		}

		UCLogger.d("MyEditText", "Actual length = " + actual_length);
		return allowedLength - actual_length - reservedLength;
	}
	
	public void setCounterView(Object counter) {
		counterView = counter;
	}
	
	public void setShowCharsLeft(boolean show) {
		showCharsLeft = show;
	}
	
	public boolean isShowCharsLeft() {
		return showCharsLeft;
	}
	
	public void moveCursorToEnd() {
		setSelection(getText().length(), getText().length());
	}
	
	public void setCursorPosition(int pos) {
		setSelection(pos, pos);
	}
	
	@Override
	public InputConnection onCreateInputConnection (EditorInfo outAttrs) {
		InputConnection connection = super.onCreateInputConnection(outAttrs);
		if (composeHelper == null) {
			int optionIndex = EditorInfo.IME_MASK_ACTION & outAttrs.imeOptions;
		    if ((optionIndex & EditorInfo.IME_ACTION_SEND) != 0) {
		        outAttrs.imeOptions ^= optionIndex;
		        outAttrs.imeOptions |= EditorInfo.IME_ACTION_SEND;
		    }
		    if ((outAttrs.imeOptions & EditorInfo.IME_FLAG_NO_ENTER_ACTION) != 0) {
		        outAttrs.imeOptions &= ~EditorInfo.IME_FLAG_NO_ENTER_ACTION;
		    }
		}
	    return connection;
	}
	

	/** Told when an '@' is typed at the end of the text. */
	public interface MentionListener {
		void onAtDetected(String text);
	}

	/** Told when a '#' is typed at the end of the text. */
	public interface HashtagListener {
		void onHashDetected(String text);
	}

	/** Told when an edit empties the field. */
	public interface ReplyResetListener {
		void onReplyReset();
	}

	/** Told the word under the cursor whenever the selection or the text changes. */
	public interface SelectionListener {
		void onSelectionChanged(TokenRange token);
	}

	/** Told when an '@' is typed at the end of the text, with the '@'. */
	public interface OnATButtonListener {
		void buttonPress(String word);
	}

	/** Held for the suggestion popup of the field. */
	public interface PopupListener {
	}

	/**
	 * Puts a picked suggestion in place of the word under the cursor, then tells the listener set
	 * with setOnItemClickListener.
	 */
	static class ItemClickHandler2 implements AdapterView.OnItemClickListener {
		private final MyEditText editText;

		ItemClickHandler2(MyEditText editText) {
			this.editText = editText;
		}

		@Override
		public void onItemClick(AdapterView<?> parent, android.view.View view, int position, long id) {
			ListAdapter adapter = editText.getAdapter();
			// The bounds check means an out-of-range position replaces nothing, but the caller's
			// listener below is still called.
			if (adapter != null && position >= 0 && position < adapter.getCount()) {
				editText.replaceCurrentWord(editText.convertSelectionToString(adapter.getItem(position)));
			}
			if (editText.itemClickListener != null) {
				editText.itemClickListener.onItemClick(parent, view, position, id);
			}
		}
	}
}
