/*
 * Base for items shown in message lists. It holds ids, sender fields, the text with its links
 * (spans) and a sortOrder, and compareTo orders items by sortOrder, largest first. Only messageId,
 * sortOrder and spans travel through a Parcel. Static helpers read optional JSON fields, pick the
 * first non-empty string and test whether a screen name belongs to an account known to
 * AccountManager. The big-avatar choice is a static flag shared by every instance.
 */
package com.jalrino.model.twitter;

import android.os.Build;
import android.os.Parcel;
import android.os.Parcelable;
import android.text.TextUtils;

import com.jalrino.util.io.FileNameUtil;
import com.bridavik.dao.sqlite.AccountManager;
import com.bridavik.model.twitter.TwitterAccount;
import com.jalrino.ui.StringUrlSpan;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class CommunicationEntity implements Parcelable, Comparable {

    /**
     * Static, so setting it affects every item at once. getBigAvatarUrl and
     * getUserAvatarForResolution read it.
     */
    public static boolean useBigAvatars = false;

    public static final int KIND_TIMELINE = 0;
    public static final int KIND_MENTION = 1;
    public static final int KIND_DIRECT_MESSAGE = 2;
    public static final int KIND_RETWEETS_OF_ME = 3;

    public static final String KEY_ID = "id";
    public static final String KEY_SENDER_ID = "sender_id";
    public static final String KEY_MESSAGE = "message";
    public static final String KEY_CREATED_AT = "created_at";
    public static final String KEY_USER_NAME = "user_name";
    public static final String KEY_USER_SCREENNAME = "user_screenname";
    public static final String KEY_USER_AVATAR = "user_avatar";
    public static final String KEY_ACCOUNT = "account";
    public static final String KEY_TYPE = "type";
    public static final String KEY_READFLAG = "readflag";
    public static final String KEY_DELETED = "deleted";
    public static final String KEY_SPANS = "spans";

    public long id;
    public long messageId;
    public String userName;
    public String userScreenName;
    public String avatarUrl;
    public long userId;
    public StringUrlSpan spans;
    public boolean deleted = false;
    /**
     * Drives compareTo. Larger values sort first.
     */
    public long sortOrder;

    @Override
    public int compareTo(Object another) {
        // Throws ClassCastException for any other type. It returns 0 for equal sortOrder even when
        // equals is false, so a sorted set or map would keep only one of two such items.
        CommunicationEntity tweet = (CommunicationEntity) another;
        return this.compareSortOrder(tweet);
    }

    public CommunicationEntity(long messageId, long sortOrder, StringUrlSpan spans) {
        this.sortOrder = sortOrder;
        this.messageId = messageId;
        this.spans = spans;
    }

    /**
     * Only messageId, sortOrder and spans are restored, in that order. id, names, avatar, userId
     * and deleted come back at their defaults.
     */
    protected CommunicationEntity(Parcel in) {
        messageId = in.readLong();
        sortOrder = in.readLong();
        spans = in.readParcelable(StringUrlSpan.class.getClassLoader());
    }

    public String getUserName() {
        return userName;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public String getUserScreenName() {
        return userScreenName;
    }

    public void setUserScreenName(String screenName) {
        this.userScreenName = screenName;
    }

    public String getBigAvatarUrl() {
        if (useBigAvatars) {
            // For example, ".../a_normal.png" becomes ".../a_bigger.png". Addresses without
            // "_normal." come back unchanged.
            return avatarUrl != null ? avatarUrl.replace("_normal.", "_bigger.") : avatarUrl;
        } else {
            return avatarUrl;
        }
    }

    public String getAvatarUrl() {
        return avatarUrl;
    }

    public void setAvatarUrl(String avatarUrl) {
        this.avatarUrl = avatarUrl;
    }

    public long getUserId() {
        return userId;
    }

    public void setUserId(long userId) {
        this.userId = userId;
    }

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public boolean isDeleted() {
        return this.deleted;
    }

    public void setDeleted(boolean deleted) {
        this.deleted = deleted;
    }


    public long getSortOrder() {
        return sortOrder;
    }


    public long getMessageId() {
        return messageId;
    }

    public String getSpansText() {
        // spans must not be null here, or this throws NullPointerException.
        return spans.toString();
    }


    /** True once the item was seen in a timeline (tweetcache readflag). */
    public boolean isRead = false;

    /** The pictures and videos attached; none here, kinds with media override it. */
    public com.solronex.model.twitter.MediaEntity[] getMediaEntities() {
        return new com.solronex.model.twitter.MediaEntity[0];
    }

    /** The avatar in the size for the network: the bigger one on fast networks. */
    public String getUserAvatarForResolution() {
        // Gives the same result as getBigAvatarUrl in both cases, since that method checks the
        // same flag.
        return useBigAvatars ? getBigAvatarUrl() : getAvatarUrl();
    }

    /** A key for the avatar in the image caches: the hash of its address. */
    public String getAvatarHash() {
        // A null address gives an empty key. Otherwise the key is the hex of String.hashCode, for
        // example "a" hashes to 97 and gives "61". Negative hashes become eight hex digits.
        return avatarUrl == null ? "" : Integer.toHexString(avatarUrl.hashCode());
    }

    /** The text as shown, with its links. */
    public StringUrlSpan getDisplayText() {
        return getSpans();
    }

    public StringUrlSpan getSpans() {
        return spans;
    }

    public int compareSortOrder(CommunicationEntity that) {
        // Worked example: sortOrder 5 against 3 returns -1, so 5 sorts first. Comparing with > and
        // == avoids the overflow a subtraction of longs could cause.
        if (this.sortOrder > that.sortOrder) {
            return -1;
        } else if (this.sortOrder == that.sortOrder) {
            return 0;
        } else {
            return 1;
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Must keep the order the Parcel constructor reads.
        dest.writeLong(messageId);
        dest.writeLong(sortOrder);
        dest.writeParcelable(spans, 0);
    }

    @Override
    public int hashCode() {
        // Folds each long by XOR-ing its high and low halves and uses 1231 and 1237 for the
        // boolean. It covers the same fields as equals and leaves out isRead.
        final int prime = 31;
        int result = 1;
        result = prime * result + (int) (id ^ (id >>> 32));
        result = prime * result + (int) (sortOrder ^ (sortOrder >>> 32));
        result = prime * result + (int) (messageId ^ (messageId >>> 32));
        result = prime * result + (deleted ? 1231 : 1237);
        result = prime * result + (int) (userId ^ (userId >>> 32));
        result = prime * result + ((spans == null) ? 0 : spans.hashCode());
        result = prime * result + ((avatarUrl == null) ? 0 : avatarUrl.hashCode());
        result = prime * result + ((userName == null) ? 0 : userName.hashCode());
        result = prime * result + ((userScreenName == null) ? 0 : userScreenName.hashCode());
        return result;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        // Compares exact classes, so two different subclasses with the same field values are never
        // equal.
        if (getClass() != obj.getClass())
            return false;
        CommunicationEntity other = (CommunicationEntity) obj;
        if (id != other.id)
            return false;
        if (sortOrder != other.sortOrder)
            return false;
        if (messageId != other.messageId)
            return false;
        if (deleted != other.deleted)
            return false;
        if (userId != other.userId)
            return false;
        if (spans == null) {
            if (other.spans != null)
                return false;
        } else if (!spans.equals(other.spans))
            return false;
        if (avatarUrl == null) {
            if (other.avatarUrl != null)
                return false;
        } else if (!avatarUrl.equals(other.avatarUrl))
            return false;
        if (userName == null) {
            if (other.userName != null)
                return false;
        } else if (!userName.equals(other.userName))
            return false;
        if (userScreenName == null) {
            if (other.userScreenName != null)
                return false;
        } else if (!userScreenName.equals(other.userScreenName))
            return false;
        return true;
    }

    /**
     * Returns the default when json is null, or when the name is missing, JSON null or empty. For
     * example, {"a":""} with default "x" returns "x". Below SDK 9 the value is copied through a
     * char array.
     */
    public static final String optString(JSONObject json, String name, final String defaultValue) throws JSONException {

        String returnStr = defaultValue;
        if (json != null) {

            if (json.has(name) && !json.isNull(name)) {

                String tmpString = json.getString(name);

                if (android.os.Build.VERSION.SDK_INT < 9) {
                    if (!TextUtils.isEmpty(tmpString)) {
                        returnStr = new String(tmpString.toCharArray());
                    }
                } else {
                    if (!TextUtils.isEmpty(tmpString)) {
                        returnStr = tmpString;
                    }
                }
            }
        }
        return returnStr;
    }

    public static final long optLong(final JSONObject json, final String name, final long defaultValue) throws JSONException{
        // Gives the default for a null object, a missing name or JSON null. getLong throws
        // JSONException when the value cannot be read as a number.
        return json != null ? json.has(name) && !json.isNull(name) ? json.getLong(name) : defaultValue : defaultValue;
    }

    public static final String firstNonEmpty(final String valueA, final String valueB,
                                             final String defaultValue) {

        // Returns valueA if non-empty, else valueB if non-empty, else the default. For example,
        // ("", "bob", "x") gives "bob".
        String returnValue = defaultValue;
        if (android.os.Build.VERSION.SDK_INT < 9) {
            if (TextUtils.isEmpty(valueA)) {
                if (!TextUtils.isEmpty(valueB)) {
                    returnValue = new String(valueB.toCharArray());
                }
            } else {
                returnValue = new String(valueA.toCharArray());
            }

        } else {
            if (TextUtils.isEmpty(valueA)) {
                if (!TextUtils.isEmpty(valueB)) {
                    returnValue = new String(valueB);
                }
            } else {
                returnValue = new String(valueA);
            }
        }

        return returnValue;
    }

    public static final String parseText(final JSONObject pObj) throws JSONException {

        // A missing or empty "text" gives "", never null. Tweets asked for with
        // tweet_mode=extended carry their text as "full_text".
        String text = CommunicationEntity.optString(pObj, pObj.has("full_text") ? "full_text" : "text", "");

        return text;
    }

    public String getEscapedScreenName() {

        // String.valueOf turns a null screen name into the text "null" before escaping.
        return FileNameUtil.escape(String.valueOf(userScreenName));

    }

    public void setSpans(StringUrlSpan spans) {
        this.spans = spans;
    }

    public static boolean matchesUserName(String screenName, boolean checkAllAccounts) {


        // An active account is required even when checkAllAccounts is true. Without one, the
        // result is false.
        AccountManager accountManager = AccountManager.getInstance();
        TwitterAccount account = accountManager.getActiveAccount();

        if (screenName == null) {
            return false;
        }

        if (account == null) {
            return false;
        }

        // Removes one leading '@', so "@Bob" is compared as "Bob".
        if (screenName.length() > 0 && screenName.charAt(0) == '@') {
            screenName = screenName.substring(1);
        }

        if (checkAllAccounts) {
            for (Object item : accountManager.getAccounts()) {

                // Account names here are compared as stored, case-insensitively, with no '@'
                // removed.
                String accountScreenName = ((TwitterAccount) item).getUsername();
                if (accountScreenName.equalsIgnoreCase(screenName)) {
                    return true;
                }
            }

        } else {

            String accountName = account.getUsername();

            // The active account's name loses one leading '@' before the case-insensitive
            // comparison.
            if (accountName.length() > 0 && accountName.charAt(0) == '@') {
                accountName = accountName.substring(1);
            }

            if (screenName.equalsIgnoreCase(accountName)) {
                return true;
            }
        }

        return false;
    }
}
