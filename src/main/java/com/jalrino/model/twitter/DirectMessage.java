/*
 * Models a direct message between the current account and one other user, built from a JSON
 * response or restored from a Parcel. parseList turns a response string into a list by calling
 * fromJson on each array element, and turns an error-object body into an ApiException. fromJson
 * sets the outbox flag from which id keys are present. The getOtherParty accessors then read the
 * target fields for outbox messages and the sender fields otherwise, so outbox must be right
 * before they are used. writeToParcel and the Parcel constructor share one field order, after the
 * superclass's own data.
 */
package com.jalrino.model.twitter;

import android.os.Parcel;
import android.os.Parcelable;

import com.solronex.helper.UCLogger;
import com.jalrino.util.io.FileNameUtil;
import com.jalrino.util.io.JsonUtil;
import com.jalrino.net.api.net.ApiConfig;
import com.jalrino.net.api.net.ApiException;
import com.jalrino.ui.StringUrlSpan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DirectMessage extends CommunicationEntity implements Parcelable {
    private static final String TAG = "DirectMessage";

    public static final String VND_ITEM_TYPE = "vnd.android.cursor.item/vnd.bridavik.directmessage";
    public static final String VND_DIR_TYPE = "vnd.android.cursor.dir/vnd.bridavik.directmessage";

    public static final int TYPE_INBOX = 0x1;
    public static final int TYPE_OUTBOX = 0x2;

    public static final String TARGET_USER_ID = "target_user_id";
    public static final String TARGET_SCREEN_NAME = "target_screenname";
    public static final String TARGET_USER_NAME = "target_username";
    public static final String TARGET_AVATAR = "target_avatar";
    public static final String IS_OUTBOX = "is_outbox";

    /**
     * Two groups of names reuse the constants above, so these keys match the keys used elsewhere:
     * the target names and the outbox name.
     */
    public static final String[] COLUMNS = new String[]{"id",
                                                        "sender_id",
                                                        "message",
                                                        "created_at",
                                                        "user_name",
                                                        "user_screenname",
                                                        "user_avatar",
                                                        "account",
                                                        "type",
                                                        "readflag",
                                                        TARGET_USER_ID,
                                                        TARGET_SCREEN_NAME,
                                                        TARGET_USER_NAME,
                                                        TARGET_AVATAR,
                                                        IS_OUTBOX,
                                                        "spans"};
    
    /**
     * When true, the other party is described by the target fields below. When false, the other
     * party is the sender, held in the inherited userName, userScreenName, avatarUrl and userId.
     */
    public boolean outbox;
    public String targetScreenName;
    public long targetUserId;
    public String targetUserName;
    public String targetAvatar;
    
    /**
     * Returns a raw List of DirectMessage. Null, blank, whitespace-only or literal "null" input
     * yields Collections.emptyList(), which throws on add. An element that fails fromJson is
     * logged and skipped, so the list can be shorter than the array.
     */
    public static List parseList(String result, long accountId) {
        List messages;
        
        if (result != null && !result.trim().equals("") && !result.trim().equals("null")) {
            try {
                messages = new ArrayList();
                JSONArray jsonResults = new JSONArray(result);
                DirectMessage message = null; 
                for (int i = 0; i < jsonResults.length(); i++) {
                    try {
                    message = DirectMessage.fromJson(jsonResults.getJSONObject(i));
                    // Every parsed message has its id replaced by the accountId argument.
                    message.id = accountId;
                    messages.add(message);
                    } catch (JSONException e) {
                        UCLogger.i(TAG, "JsonException in getMessages "+e.toString());
                    }
                }    
            } catch (JSONException e) {
                try {
                    JSONObject json = new JSONObject(result);
                    if (json.has("errors")) {
                        throw new ApiException(json.getJSONArray("errors").getJSONObject(0).getString("message"));
                    } else if (json.has("error")) {
                        throw new ApiException(json.getString("error"));
                    }
                } catch (JSONException e2) {
                    throw new ApiException("Twitter error");
                }

                try {
                    JSONObject json = new JSONObject(result);
                    if (json.has("error")) {
                        throw new ApiException(json.getString("error"));
                    } 
                } catch (JSONException e3) {
                    throw new ApiException("Twitter error");
                }
                
                // Only reached for an object body that has neither "errors" nor "error". The
                // original parse exception is wrapped.
                throw new ApiException(e);
            } 
        } else {
            messages = Collections.emptyList();
        } 

        return messages;
    }

    /**
     * Picks the display name when useName is true, else the screen name, from the other party's
     * fields. If the picked value is null, it falls back to that party's display name, which may
     * itself be null. Example: an inbox message with useName false, userScreenName null and
     * userName "Bob" returns "Bob".
     */
    public String getOtherPartyName(boolean useName) {
        String name;
        if (outbox) {
            if (useName) {
                name = targetUserName;
            } else {
                name = targetScreenName;
            }
        } else {
            if (useName) {
                name = userName;
            } else {
                name = userScreenName;
            }
        }
        
        if (name == null) {
            if (outbox) {
                name = targetUserName;
            } else {
                name = userName;
            }
        }
        return name;
    }

    /**
     * These four accessors all use the same rule: the target field for outbox messages and the
     * sender field otherwise.
     */
    public String getOtherPartyName() {
        return outbox ? targetUserName : userName;
    }

    public String getOtherPartyScreenName() {
        return outbox ? targetScreenName : userScreenName;
    }

    public String getOtherPartyAvatar() {
        return outbox ? targetAvatar : avatarUrl;
    }
    
    public long getOtherPartyId() {
        return outbox ? targetUserId : userId;
    }
    
    /**
     * accountId is stored in the inherited id field and senderId in userId. messageId, sortOrder
     * and spans go to the superclass.
     */
    public DirectMessage(long messageId, StringUrlSpan spans, long sortOrder, String userName, String userScreenName,
            String avatar, long senderId, int accountId, boolean deleted, boolean outbox, String targetScreenName, long targetUserId, String targetUserName, String targetAvatar) {
        super(messageId, sortOrder, spans);
        this.userName = userName;
        this.userScreenName = userScreenName;
        this.avatarUrl = avatar;
        this.userId = senderId;
        this.id = accountId;
        this.deleted = deleted;
        this.outbox = outbox;
        this.targetScreenName = targetScreenName;
        this.targetUserId = targetUserId;
        this.targetUserName = targetUserName;
        this.targetAvatar = targetAvatar;
    }

    @Override
    public long getSortOrder() {
        return sortOrder;
    }
    
    @Override
    public long getMessageId() {
        return messageId;
    }
    
    @Override
    public String getSpansText() {
        // Calls toString on spans, so this throws if spans is null.
        return spans.toString();
    }
    
    @Override
    public String toString() {
        // Pairs the sender's screen name with the target's display name. Any unset part prints as
        // "null".
        return "from: "+userScreenName + " to: "+targetUserName+" : "+spans;
    }
    
    /**
     * Builds a cache file name from the screen name, "_", the encoded userId, and the avatar
     * URL's extension from its last dot. For example, "bob", 42 and ".../a.png" give "bob_" +
     * encode("42") + ".png". avatarUrl must be non-null and contain a dot, or substring throws.
     */
    @Override
    public String getEscapedScreenName() {
        return userScreenName + "_" + FileNameUtil.encode(String.valueOf(userId)) 
        + avatarUrl.substring(avatarUrl.lastIndexOf('.'));
    }
    
    /**
     * Joins the other party's display name, "_", the encoded userId (the sender's id in both
     * directions) and the extension of the other party's avatar URL from its last dot. Example: an
     * outbox message with targetUserName "Ann", userId 7 and targetAvatar ".../p.jpg" gives "Ann_"
     * + encode("7") + ".jpg". The avatar must be non-null and contain a dot.
     */
    public String getOtherPartyCacheName(boolean isLowRes) {
        return getOtherPartyName()+"_"+FileNameUtil.encode(String.valueOf(userId))+getOtherPartyAvatar().substring(getOtherPartyAvatar().lastIndexOf('.'));
    }
    
    // PARCELABLE
    
    public static final Parcelable.Creator<DirectMessage> CREATOR = new DirectMessageCreator();

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Booleans are written as the ints 1 and 0. targetAvatar goes before targetUserName, and the
     * Parcel constructor must read in exactly this order.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(userName);
        dest.writeString(userScreenName);
        dest.writeString(avatarUrl);
        dest.writeLong(userId);
        dest.writeLong(id);
        dest.writeInt(deleted ? 1: 0);
        dest.writeString(targetScreenName);
        dest.writeLong(targetUserId);
        dest.writeString(targetAvatar);
        dest.writeString(targetUserName);
        dest.writeInt( outbox ? 1 : 0);
    }

    /**
     * Reads fields in writeToParcel's order. Any int other than 1 reads back as false.
     */
    protected DirectMessage(Parcel in) {
        super(in);
        userName = in.readString();
        userScreenName = in.readString();
        avatarUrl = in.readString();
        userId = in.readLong();
        id = in.readLong();
        deleted = (in.readInt() == 1) ? true: false;
        targetScreenName = in.readString();
        targetUserId= in.readLong();
        targetAvatar= in.readString();
        targetUserName = in.readString();
        outbox = (in.readInt() == 1) ? true: false;
    }
    
    /**
     * The sort order is the creation time in milliseconds, parsed from "created_at" with the
     * Date(String) constructor. The account id comes from ApiConfig.currentAccount, which must be
     * non-null here.
     */
    public static final DirectMessage fromJson(JSONObject dObj) throws JSONException {
        long id = dObj.getLong("id");
        String text = parseText(dObj);
        Date created = new Date(JsonUtil.getString("created_at", dObj));
        
        long sort_order = created.getTime();
        long targetUserId = -1;
        long sentId = -1;
        int accountId = ApiConfig.currentAccount.getAccountId();
        boolean outbox = false;
        
        // A "recipient_id" key marks the message as outbox. A "sender_id" key then resets outbox
        // to false, so outbox stays true only when recipient_id is present and sender_id is
        // absent. Example: {"recipient_id":5,...} gives outbox true, targetUserId 5 and sentId -1.
        if (dObj.has("recipient_id")) {
            targetUserId = dObj.optLong("recipient_id", -1);
            outbox = true;
        }

        if (dObj.has("sender_id")) {
            sentId = dObj.optLong("sender_id", -1);
            outbox = false;
        }
        
        // A "sender" object is preferred over "user". If one is present, its "id" replaces any
        // sentId taken from sender_id, and a missing id becomes -1.
        JSONObject obj = null;
        if (dObj.has("sender")) {
            obj = dObj.getJSONObject("sender");
        } else if (dObj.has("user")) {
            obj = dObj.getJSONObject("user");
        }

        String user_name = null;
        String user_screen_name = null;
        String profile_image_url = null;
        if (obj != null) {
            user_name = optString(obj, "name", null);
            user_screen_name = optString(obj, "screen_name", null);
            sentId = optLong(obj, "id", -1L);
            profile_image_url = optString(obj, "profile_image_url", null);
        }

        String targetScreenName = null;
        String targetUserName = null;
        String targetProfile_image = null;
        // The recipient object supplies only the target's names and avatar. targetUserId comes
        // only from recipient_id.
        if (dObj.has("recipient")) {
            JSONObject targetObj = dObj.getJSONObject("recipient");
            targetUserName = optString(targetObj, "name", null);
            targetScreenName = optString(targetObj, "screen_name", null);
            targetProfile_image = optString(targetObj, "profile_image_url", null);
        }
        
        StringUrlSpan spans = new StringUrlSpan(text, null);
        
        // Messages built from JSON are never marked deleted.
        DirectMessage msg = new DirectMessage(id, spans, sort_order, user_name, user_screen_name, profile_image_url, sentId, accountId, false, outbox,
                targetScreenName, targetUserId, targetUserName, targetProfile_image);
        
        return msg;
    }

    static final class DirectMessageCreator implements Parcelable.Creator<DirectMessage> {
        @Override
        public DirectMessage createFromParcel(Parcel in) {
            return new DirectMessage(in);
        }

        @Override
        public DirectMessage[] newArray(int size) {
            return new DirectMessage[size];
        }
    }
}
