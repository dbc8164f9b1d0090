/*
 * Holds text with link spans and converts it to and from a flat string form so it can travel in a
 * Parcel. writeToParcel stores the plain text plus the serializeSpans output. The constructor
 * rebuilds MyURLSpan or StringSpanInfo spans from that form, and StringUrlSpanCreator reads the
 * two strings back in the same order. fromSpannable and flattenUrls rewrite each span's covered
 * text, toDisplayString expands links inline, and decodeEntities replaces HTML entities in a
 * builder.
 */
package com.jalrino.ui;

import android.os.Parcel;
import android.os.Parcelable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.style.URLSpan;

import com.jalrino.util.HtmlEntities;

import java.util.Arrays;

// this class may only be used for SpannableString that itself does't have spans images etc while span.write
public class StringUrlSpan extends SpannableString implements Parcelable {

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		//toString to avoid any styling
		dest.writeString(toString());
		dest.writeString(getSerializedSpans());
	}

	public static final Parcelable.Creator<StringUrlSpan> CREATOR = new StringUrlSpanCreator();
	
	public String toDisplayString(){
		String string = toString();
		if (!TextUtils.isEmpty(string)){
			StringBuilder sb = new StringBuilder();
			URLSpan[] spans = getUrlSpans();
			if (spans.length != 0 ) {
				// Layout is [0, start0, end0, start1, end1, ..., length]. Each pair (indices[i],
				// indices[i+1]) for even i is a stretch of plain text, and a replacement follows
				// every stretch except the last.
				int indices[] = new int[2 + 2 * spans.length];
				String[] replacements = new String[spans.length];
				indices[0] = 0;
				int i = 1;
				for(int j = 0; j< spans.length; j++){
					int start = getSpanStart(spans[j]);
					int end = getSpanEnd(spans[j]);
					// A span not attached to this text stops the expansion and returns the raw
					// string.
					if (start == -1 || end == -1 ) {
						return string;
					} else {
						indices[i] = start;
						i++;
						indices[i] = end;
						i++;
						if (spans[j] instanceof StringSpanInfo){
							// A titled span becomes "title (url)"; otherwise the URL replaces the
							// covered text.
							if (((StringSpanInfo)spans[j]).title != null && 
									!((StringSpanInfo)spans[j]).title.equals(spans[j].getURL()) ) {
								String string2 = ((StringSpanInfo)spans[j]).title + " (" + spans[j].getURL() + ")";
								replacements[j] = string2;
							} else {
								replacements[j] =  spans[j].getURL();
							}
						} else {
							replacements[j] =  spans[j].getURL();
						}
					}
				}
				indices[indices.length - 1] = string.length();

				if (indices.length == 2) {
					//no tags or url edit string
					return string;
				} else {
					int j = 0;
					for (i = 0; i < indices.length; i = i + 2) {
						sb.append(string.substring(indices[i], indices[i+1]));
						if (j < replacements.length){
							sb.append(replacements[j]);
							j++;
						}
					}
					string = sb.toString();
				}
			} 
		}
		return string;
	}
	
	/**
	 * spanData uses the serializeSpans format: entries are separated by "¶", and each is
	 * "start;end;url" or "start;end;title;url". Empty or null data leaves the text without spans.
	 */
	public StringUrlSpan(CharSequence text, String spanData) {
		super(text);
		if (!TextUtils.isEmpty(spanData)) {
			String flatSpans[] = spanData.split("¶");
			for (int i = 0; i < flatSpans.length; i++) {
				String flatSpan[] = flatSpans[i].split(";");
				int start = Integer.valueOf(flatSpan[0]);
				int end = Integer.valueOf(flatSpan[1]);
				
				CharSequence seq = text.subSequence(start, end);
				// Three fields give a MyURLSpan when the covered text equals the URL, and
				// otherwise a StringSpanInfo holding that text. Four fields give a StringSpanInfo
				// with its title, and entries with other field counts are skipped.
				if (flatSpan.length == 3) {
					if (seq.equals(flatSpan[2])) {
						setSpan(new MyURLSpan(flatSpan[2]), start, end, 0);
					} else {
						setSpan(new StringSpanInfo(flatSpan[2],seq), start, end, 0);
					}
					
				} else if (flatSpan.length == 4) {
					setSpan(new StringSpanInfo(flatSpan[3], seq, flatSpan[2]), start, end, 0);
				}
			}
		}
	}

	public String getSerializedSpans() {
		return serializeSpans(this);
	}

	public static String serializeSpans(Spannable st) {
		URLSpan[] spans = st.getSpans(0, st.length(), URLSpan.class);
		if (spans.length == 0) {
			return "";
		} else {
			StringBuilder sb = new StringBuilder();
			for(int i = 0; i < spans.length; i++){
				if (sb.length() != 0) {
					sb.append("¶");
				}
				sb.append(st.getSpanStart(spans[i]));
				sb.append(';');
				sb.append(st.getSpanEnd(spans[i]));
				sb.append(';');
				// The title is written only when it differs from the URL, so a span over 0..5 with
				// URL u and title t serializes to "0;5;t;u", and without a distinct title to
				// "0;5;u".
				if (spans[i] instanceof StringSpanInfo && ((StringSpanInfo)spans[i]).title != null && !((StringSpanInfo)spans[i]).title.equals(spans[i].getURL())) {
					sb.append(((StringSpanInfo)spans[i]).title);
					sb.append(';');
				}
				sb.append(spans[i].getURL());
			}
			return sb.toString();
		}
	}

	/** The link spans of the whole text (as getUrlSpans). */
	public URLSpan[] getSpans() {
		return getUrlSpans();
	}

	public URLSpan[] getUrlSpans() {
		return this.getSpans(0, this.length(), URLSpan.class);
	}
	
	public static StringUrlSpan fromSpannable(Spannable spannable){
		SpannableStringBuilder sb = new SpannableStringBuilder();
		
		String body = spannable.toString();
		
		URLSpan[] spans = spannable.getSpans(0, spannable.length(), URLSpan.class);
		// Sorting by start lets the loop copy the plain text between spans moving forward from
		// lastIndex.
		Arrays.sort(spans, new SpanComparator(spannable));

		int lastIndex = 0;
		for (int i = 0; i < spans.length; i++) {
			final int spanStart = spannable.getSpanStart(spans[i]);
			final int spanEnd = spannable.getSpanEnd(spans[i]);
			if (spanStart > lastIndex) {
				sb.append(body.substring(lastIndex, spanStart));
			}
			
			CharSequence text = null;
            if (spans[i] instanceof StringSpanInfo) {
                StringSpanInfo spanInfo = (StringSpanInfo) spans[i];
                text = spanInfo.text;
            } else {
				text = spans[i].getURL();
            }
            int startSpan = sb.length();
            sb.append(text);
            sb.setSpan(spans[i], startSpan, text.length() + startSpan, 0);
			lastIndex = spanEnd;
		}
		sb.append(body.substring(lastIndex, body.length()));
		// Null span data skips parsing; the spans already set on the builder are copied by the
		// SpannableString constructor.
		return new StringUrlSpan(sb, null);
	}
	
	public static String flattenUrls(StringUrlSpan spannable){		
		SpannableStringBuilder sb = new SpannableStringBuilder();
		
		String body = spannable.toString();

		URLSpan[] spans = spannable.getUrlSpans();
		Arrays.sort(spans, new SpanComparator(spannable));
		
		int lastIndex = 0;
		for (int i = 0; i < spans.length; i++) {
			final int spanStart = spannable.getSpanStart(spans[i]);
			final int spanEnd = spannable.getSpanEnd(spans[i]);
			if (spanStart > lastIndex) {
				sb.append(body.substring(lastIndex, spanStart));
			}
			CharSequence text = null;
            // Unlike fromSpannable, every span's text becomes its URL, and only the plain string
            // is returned.
            if (spans[i] instanceof StringSpanInfo) {
                StringSpanInfo spanInfo = (StringSpanInfo) spans[i];
                text = spanInfo.getURL();
            } else {
				text = spans[i].getURL();
            }
            int startSpan = sb.length();
            sb.append(text);
            sb.setSpan(spans[i], startSpan, text.length() + startSpan, 0);
            lastIndex = spanEnd;
		}
		sb.append(body.substring(lastIndex, body.length()));
        return sb.toString();
	}
	

    public static SpannableStringBuilder decodeEntities(SpannableStringBuilder sb) {
		int index = 0;

		int amp = -1;
		int semi = -1;
		String pattern = null;
		
		// Each pass finds the next '&' and the first ';' after it. If either is missing the scan
		// stops, so an '&' with no later ';' ends decoding of everything after it, and unknown
		// entities are left in place.
		while (index < sb.length()) {
			amp = sb.toString().indexOf("&", index);
			if (-1 == amp) {
				break;
			} else {
				semi = sb.toString().indexOf(";", amp);
				if (-1 == semi) {
					break;
				} else {
					pattern = sb.toString().substring(amp, semi + 1);
					String replacement = HtmlEntities.entities.get(pattern);
					if (replacement != null) {
						sb.replace(amp, semi + 1, replacement);
					}
					// The scan resumes one past the '&'. So if "&amp;" maps to "&", then
					// "&amp;lt;" becomes "&lt;" and is not decoded again.
					index = amp + 1;
					continue;
				}
			}
		}
		return sb;

	}

	/** Reads what writeToParcel wrote: the text, then its serialized spans. */
	static final class StringUrlSpanCreator implements Parcelable.Creator<StringUrlSpan> {
		@Override
		public StringUrlSpan createFromParcel(Parcel in) {
			String text = in.readString();
			return new StringUrlSpan(text, in.readString());
		}

		@Override
		public StringUrlSpan[] newArray(int size) {
			return new StringUrlSpan[size];
		}
	}

	/** Orders spans by where they start in the text. */
	static final class SpanComparator implements java.util.Comparator<URLSpan> {
		private final Spanned text;

		SpanComparator(Spanned text) {
			this.text = text;
		}

		@Override
		public int compare(URLSpan a, URLSpan b) {
			return text.getSpanStart(a) - text.getSpanStart(b);
		}
	}
}
