package com.bridavik.helper.replies;

import android.text.Spannable;
import android.text.SpannableStringBuilder;
import android.text.style.URLSpan;

import com.jalrino.ui.StringUrlSpan;
import com.jalrino.model.twitter.MentionEntity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ReplyToExtractor {

    /**
     * Total length of the reply to user names, including one space after each.
     */
    public int replyToSize;

    /**
     * will contain all the users that are replieing to
     */
    private List<String> replyToUsers;

    /**
     * Will extract first screen names as reply to and return this text.
     */
    public CharSequence extract(CharSequence text) {
        return extract(text, null, null);
    }

    /**
     * Extracts the leading screen names as reply to users and returns the remaining text.
     * If the display text range is valid, the text from its start is returned.
     */
    public CharSequence extract(CharSequence text, DisplayTextRange range, ArrayList<MentionEntity> mentionEntities) {
        // replyToSize and replyToUsers are never reset, so calling extract again on the same
        // instance adds to the earlier results.
        String replyTo = "";

        int length = 0;
        CharSequence strippedString = text;
        HashMap<String, MentionEntity> mentionEntityHashMap = new HashMap<>();
        if (text != null) {
            length = text.length();

            if (mentionEntities != null) {
                for (MentionEntity entity : mentionEntities) {
                    mentionEntityHashMap.put("@" + entity.getScreenName(), entity);
                }
            }
            //we should only consider the display range
            int endIndex = range != null ? range.start : text.length();
            // Clamps the range start to the text length.
            if (text.length() < endIndex) {
                endIndex = text.length();
            }
            // A start of 0 or less means no range, and the whole text is scanned.
            String newText = range != null && range.start > 0 ? text.subSequence(0, endIndex).toString() : text.toString();
            length = text.length();
            // Splits on single spaces. Every leading token containing "@" anywhere counts as a
            // user, up to the first that does not. For "@a @b hi" this gives users [@a, @b] and
            // replyToSize 2 + 2 + 2 = 6.
            String[] split = newText.split(" ");
            if (split != null && split.length > 0) {
                for (String str : split) {
                    if (str.indexOf("@") != -1) {
                        if (replyToUsers == null) {
                            replyToUsers = new ArrayList<String>();
                        }
                        replyTo += str;
                        replyTo += " ";
                        MentionEntity entity = mentionEntityHashMap.get(str);
                        replyToUsers.add(str);
                        replyToSize += str.length();
                    } else {
                        break;
                    }
                }

                if (replyToUsers != null) {
                    replyToSize += replyToUsers.size();//one space after each user name

                    //return only the display text
                    if (range != null && range.start > 0) {
                        // With a range, everything before range.start is dropped, whatever was
                        // parsed.
                        return text.subSequence(range.start, length);
                    }

                    // When the text is only mentions, e.g. "@a @b", replyTo has one more trailing
                    // space than the text. Appending one lets the whole text match and leaves an
                    // empty result.
                    if (replyTo.length() > newText.length()) {
                        newText += " ";
                    }

                    try {
                        strippedString = newText.replaceFirst(Pattern.quote(replyTo), "");
                    } catch (Exception e) {
                        // This literal replace removes every occurrence, not only the first.
                        strippedString = newText.replace(replyTo, "");
                    }
                }
            }
        }
        // Without any leading "@" token and without a range, the original text comes back as
        // given.
        return range != null && range.start > 0 ? text.subSequence(range.start, length).toString() : strippedString;
    }

    /**
     * Returns list of parsed users (replying to only)
     */
    public List<String> getReplyToUsers() {
        return replyToUsers;
    }

    /**
     * Removes the leading reply to user spans from the text.
     */
    public static Spannable filterSpannable(Spannable replyTo, List<String> replyToUsers) {


        SpannableStringBuilder strBuilder = new SpannableStringBuilder(replyTo);

        List<String> existingUrls = new ArrayList<>();
        // Only StringUrlSpan text with a user list is filtered, and anything else is returned as
        // is.
        if (replyTo instanceof StringUrlSpan && replyToUsers != null) {

            StringUrlSpan stringUrlSpan = (StringUrlSpan) replyTo;
            List<URLSpan> arraySpans = null;

            if (replyToUsers != null) {
                URLSpan[] spans = replyTo.getSpans(0, replyTo.length(), URLSpan.class);
                boolean isFrontPlacement = false;
                for (URLSpan urlSpan : spans) {

                    if (urlSpan instanceof URLSpan && replyToUsers != null && replyToUsers.contains(urlSpan.getURL())) {
                        int spanStart = replyTo.getSpanStart(urlSpan);
                        // Once a matching span starts at index 0, later matches are collected
                        // wherever they sit. A first match elsewhere returns the input as is.
                        if (spanStart < 1) {
                            isFrontPlacement = true;
                        }
                        if (!isFrontPlacement) {
                            return replyTo;
                        } else {
                            //collect each reply span only once
                            if (arraySpans == null) {
                                arraySpans = new ArrayList<URLSpan>();
                            }
                            // Only each user's first span is collected, so later spans with the
                            // same URL stay.
                            if (!existingUrls.contains(urlSpan.getURL())) {
                                existingUrls.add(urlSpan.getURL());
                                arraySpans.add(urlSpan);
                            }
                        }
                    }
                }


                if (arraySpans != null) {
                    for (URLSpan sp : arraySpans) {
                        int start = strBuilder.getSpanStart(sp);
                        int count = sp.getURL().length();
                        strBuilder.removeSpan(sp);
                        // Removes as many characters as the URL is long, assuming the span text
                        // equals its URL. Earlier removals have already shifted the later span
                        // starts.
                        strBuilder.replace(start + 0, start + count - 0, "");
                    }

                    if (strBuilder.length() > 0) {
                        // Then drops one leading character, plus the spaces left between the names.
                        strBuilder.replace(0, 1, "");
                        int extra = 0;
                        while (extra < arraySpans.size() - 1 && extra < strBuilder.length() && strBuilder.charAt(extra) == ' ') {
                            extra++;
                        }
                        strBuilder.replace(0, extra, "");
                    }
                }
            }
            return strBuilder;
        } else {
            return replyTo;
        }
    }
}
