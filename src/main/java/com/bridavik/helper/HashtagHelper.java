/*
 * Collects the hashtag tokens from the text of each tweet, in tweet order, keeping duplicates.
 */
package com.bridavik.helper;

import com.jalrino.model.twitter.Tweet;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HashtagHelper {
    /**
     * A match begins at '#' and stops before a space, period or comma, so "#go, team" gives "#go";
     * other characters, including newlines, stay in the tag.
     */
    public static final Pattern HASHTAG_MATCHER = Pattern.compile("(#[^ \\.,]*)");

    public static ArrayList<String> extractHashtagsFromTimeline(ArrayList<Tweet> tl) {
        ArrayList<String> tags = new ArrayList<String>();
        Matcher hashtagMatcher;

        for (Tweet t : tl) {
            hashtagMatcher = HASHTAG_MATCHER.matcher(t.getText());
            // skip a lone "#" but keep looking for further hashtags
            while (hashtagMatcher.find()) {
                if (hashtagMatcher.group().trim().length() > 1) {
                    tags.add(hashtagMatcher.group());
                }
            }
        }
        return tags;
    }
}
