/*
 * Models a user profile parsed from JSON, either on its own, attached to a tweet, or in bulk
 * through parseList. parseList also records the paging cursor in the static nextCursor, which
 * getNextCursor reads back. Because nextCursor is static, every User instance and every parseList
 * caller share one value, and unparceling a User also overwrites it. The JSON constructors
 * tolerate missing or malformed keys by keeping defaults. The Parcel constructor mirrors
 * writeToParcel field by field, and equals and hashCode cover nearly every field, including the
 * selected flag and the attached tweet.
 */
package com.jalrino.model.twitter;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalrino.net.api.net.ApiException;
import com.solronex.helper.UCLogger;
import com.jalrino.util.io.FileNameUtil;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class User implements Parcelable {
    /**
     * Holds the raw text of follow_request_sent, which hasFollowRequestSent interprets; it is not
     * parceled.
     */
    private String followRequestSent;
    public boolean verified;
    /**
     * Set to 1 when the JSON value of following is true and to 0 otherwise; isFollowing tests for
     * 1.
     */
    public int followingState = 0;
    public long statusesCount = 0;
    public boolean geoEnabled = false;
    public boolean featured = false;

    private static final String TAG = "User"; 

    /**
     * A UI selection flag that takes part in equals and hashCode but is not parceled, so an
     * unparceled copy starts unselected.
     */
    private boolean selected;

    /**
     * Holds the cursor from the last object-form response that parseList parsed, or -1 when that
     * response had none; bare-array responses leave it unchanged.
     */
    static long nextCursor = -1;

    public String description;
    public long id;
    public String location;
    public String name;
    public String profileImageUrl;
    /** The profile banner picked for the screen width; set after loading, not from the user JSON. */
    public String profileBannerUrl;
    public boolean protectedUser;
    public String screenName;
    public String url = null;

    public String timezone;

    public long followersCount;
    public long friendsCount;
    public long listedCount;
    public long favouritesCount;

    /**
     * None of the constructors here set it from JSON, so it stays 0 unless assigned directly, yet
     * it is parceled and compared in equals.
     */
    public long createdTime;

    public Tweet tweet; 

    final static String[] ROLES = {"user", "sender", "recipient"}; 

    private String displayZone; 

    /**
     * Builds a user without JSON. Counts start at 0 and timezone at "", and url is stored as
     * given, with no null-to-empty conversion.
     */
    public User(long id, String name, String screenName, String location, String description,
            String profileImageUrl, String url, boolean isProtected, boolean verified){
        this.id = id; 
        this.name = name;
        this.screenName = screenName;
        this.location = location;
        this.description = description;
        this.profileImageUrl = profileImageUrl;
        this.url = url;
        this.protectedUser = isProtected;
        this.followersCount = 0;
        this.friendsCount = 0;
        this.listedCount = 0;
        this.favouritesCount = 0;
        this.timezone = "";
        this.verified = verified;
    }

    /**
     * Each key is read on its own, so one missing or mistyped key leaves its field at its default
     * instead of rejecting the user. Unlike the single-argument constructor, this one turns a
     * missing description into "" and attaches the given tweet.
     */
    public User(JSONObject o, Tweet tweet){
        try {
            this.id = o.getLong("id");
        } catch (Exception ignored) {}
        this.followRequestSent = optStringOrNull("follow_request_sent", o);
        this.name = optStringOrNull("name", o);
        this.screenName = optStringOrNull("screen_name", o);
        try { this.verified = o.getBoolean("verified"); } catch (Exception ignored) {} 
        this.tweet = tweet;
        this.location = optStringOrNull("location", o);
        try {
            String desc = optStringOrNull("description", o);
            // Treats both an absent description and the literal text "null" as empty.
            if (desc == null || desc.equals("null"))
                desc = "";
            this.description = desc;
        } catch (Exception e)
        {
            this.description = "";
        }
        try {
            if (o.has("display_zone"))
                this.displayZone = optStringOrNull("display_zone", o);
        } catch (Exception e)
        {
        }
        try {
            if (o.has("featured"))
                this.featured = o.getBoolean("featured");
        } catch (Exception e)
        {
            this.featured = false;
        }
        this.profileImageUrl = optStringOrNull("profile_image_url", o);
        try {
            this.url = optStringOrNull("url", o);
        } catch (Exception e) {
            this.url = null;
        }
        // A missing url, or one stored as the text "null", becomes "", so getUrl returns a
        // non-null value for users built here.
        if (url == null || url.toString().compareTo("null") == 0)
            url = ""; 
        try { 
            if (o.has("geo_enabled"))
                this.geoEnabled = o.getBoolean("geo_enabled");
        } catch (Exception e) { };

        // A missing or non-numeric count leaves the field at 0.
        try { this.statusesCount = o.getInt("statuses_count"); } catch (Exception e) { };
        try { this.protectedUser = o.getBoolean("protected"); } catch (Exception e) { };

        try { this.followersCount = o.getLong("followers_count"); } catch (Exception e) { };
        try { this.friendsCount = o.getLong("friends_count"); } catch (Exception e) { this.friendsCount = 0; };
        try { this.listedCount = o.getLong("listed_count"); } catch (Exception e) { this.listedCount = 0; };
        try { this.favouritesCount = o.getLong("favourites_count"); } catch (Exception e) { this.favouritesCount = 0; };
        // A following value of true maps to 1; false or absent maps to 0.
        try { this.followingState = o.getBoolean("following") ? 1 : 0; } catch (Exception e) { this.followingState = 0; };

        // An absent or empty timezone ends up null here, not "" as in the field-based constructor.
        this.timezone = optStringOrNull("timezone", o);
    }

    /**
     * Parses the same way as the two-argument constructor, with three differences: tweet stays
     * null, a failed verified read prints its stack trace, and a missing description stays null.
     * Only the literal text "null" is turned into "".
     */
    public User(JSONObject o) {
        try {
            this.id = o.getLong("id");
        } catch (Exception ignored) {}
        this.followRequestSent = optStringOrNull("follow_request_sent", o);
        this.name = optStringOrNull("name", o);
        this.screenName = optStringOrNull("screen_name", o);
        try { this.verified = o.getBoolean("verified"); } catch (JSONException e) { e.printStackTrace(); } 
        this.location = optStringOrNull("location", o);
        try {
            this.description = optStringOrNull("description", o);
            if (this.description != null && this.description.equals("null"))
                this.description = "";
        } catch (Exception e)
        {
            this.description = "";
        }
        try {
            if (o.has("display_zone"))
                this.displayZone = optStringOrNull("display_zone", o);
        } catch (Exception e)
        {
        }
        try {
            if (o.has("featured"))
                this.featured = o.getBoolean("featured");
        } catch (Exception e)
        {
            this.featured = false;
        }        
        this.profileImageUrl = optStringOrNull("profile_image_url", o);
        try {
            this.url = optStringOrNull("url",o);
        } catch(Exception e){ }


        if (this.url == null || this.url.toString().compareTo("null") == 0)
            this.url = ""; 
        try { 
            if (o.has("geo_enabled"))
                this.geoEnabled = o.getBoolean("geo_enabled");
        } catch (Exception e) { };

        try { this.statusesCount = o.getInt("statuses_count"); } catch (Exception e) { };
        try { this.protectedUser = o.getBoolean("protected"); } catch (Exception e) { };

        try { this.followersCount = o.getLong("followers_count"); } catch (Exception e) { };
        try { this.friendsCount = o.getLong("friends_count"); } catch (Exception e) { this.friendsCount = 0; };
        try { this.listedCount = o.getLong("listed_count"); } catch (Exception e) { this.listedCount = 0; };
        try { this.favouritesCount = o.getLong("favourites_count"); } catch (Exception e) { this.favouritesCount = 0; };
        try { this.followingState = o.getBoolean("following") ? 1 : 0; } catch (Exception e) { this.followingState = 0; };

        this.timezone = optStringOrNull("timezone", o);
    }

    public boolean isFollowing(){
        return this.followingState == 1;
    }  

    /**
     * Returns true only for the text true in any letter case; null, empty and all other values
     * give false.
     */
    public boolean hasFollowRequestSent(){
        return (this.followRequestSent != null && !this.followRequestSent.equals("") && this.followRequestSent.equalsIgnoreCase("true"));
    }  

    /**
     * Accepts either an object whose users key holds the array or a bare array. Blank text yields
     * an immutable empty list, and null text throws at trim. Example:
     * {"users":[...],"next_cursor":42} sets nextCursor to 42, the same object without next_cursor
     * sets it to -1, and "[...]" leaves it untouched. Each entry is built with no tweet.
     */
    public static List<User> parseList(String user) {  
        List<User> users = new ArrayList<User>();
        try {
            if (user.trim().equals("")) {
                return Collections.emptyList();
            }
            JSONArray jsonObject = null;
            try { 
                if (user.startsWith("{")) { 
                    UCLogger.d(TAG, "Creating JSONObject");
                    JSONObject o = new JSONObject(user); 
                    jsonObject = o.getJSONArray("users"); 
                    if (o.has("next_cursor"))
                        nextCursor = o.getLong("next_cursor"); 
                    else
                        nextCursor = -1;
                }
                else { 
                    UCLogger.d(TAG, "Creating JSONOArray instead of JSONObject");
                    jsonObject = new JSONArray(user);
                }
            } catch (JSONException e) {
                // If the object branch fails, the text is retried as an array. For text that
                // starts with '{', that retry also throws, and the outer catch turns the error
                // into ApiException.
                e.printStackTrace();
                jsonObject = new JSONArray(user);
            }
            for (int i = 0; i < jsonObject.length(); i++) {
                JSONObject o = jsonObject.getJSONObject(i);
                users.add(new User(o,null));         
            }
        } catch (JSONException e) {
            // Wraps the parse error in ApiException, so callers need not handle the checked
            // JSONException.
            throw new ApiException(e);
        }
        return users;
    }

    /**
     * Reflects whichever parseList call or unparceled User ran last, across all callers, so read
     * it right after the call it belongs to.
     */
    public static long getNextCursor(){ 
        return nextCursor; 
    }
    
    public String getAvatarFileName()
    {
    		if (profileImageUrl.substring(profileImageUrl.lastIndexOf('.')).length() > 4)
    		{
    			return screenName + "_" + FileNameUtil.encode(String.valueOf(id)) + ".jpg";
    		}
    		else
    		{
    			return screenName + "_" + FileNameUtil.encode(String.valueOf(id)) + profileImageUrl.substring(profileImageUrl.lastIndexOf('.'));
    		}
    		
    }

    public String getDescription() {
        return description;
    }

    public long getId() {
        return id;
    }

    public String getLocation() {
        return location;
    }

    public String getName() {
        return name;
    }

    public String getProfileImageUrl() {
        return profileImageUrl;
    }

    public String getScreenName() {
        return screenName;
    }

    public String getUrl() {
        return url;
    }

    public boolean isProtected() {
        return protectedUser;
    }

    public String toString() {
        return screenName;
    }

    public boolean isFeatured(){
        return featured; 
    }

    public String getDisplayZone(){
        return displayZone; 
    }

    public boolean isSelected() {
        return selected;
    }

    public void setSelected(boolean selected) {
        this.selected = selected;
    }

    /**
     * Longs are folded as (int)(v ^ (v >>> 32)), so an id of 4294967301 contributes 5 ^ 1 = 4;
     * booleans add 1231 or 1237. It uses the same fields as equals, so equal users hash alike.
     * Changing selected or any public field changes the hash while the user sits in a hash-based
     * collection.
     */
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((description == null) ? 0 : description.hashCode());
        result = prime * result + ((displayZone == null) ? 0 : displayZone.hashCode());
        result = prime * result + (int) (favouritesCount ^ (favouritesCount >>> 32));
        result = prime * result + (featured ? 1231 : 1237);
        result = prime * result + (int) (followersCount ^ (followersCount >>> 32));
        result = prime * result + followingState; 
        result = prime * result + (int) (friendsCount ^ (friendsCount >>> 32));
        result = prime * result + (int) (listedCount ^ (listedCount >>> 32));
        result = prime * result + (geoEnabled ? 1231 : 1237); 
        result = prime * result + (int) (id ^ (id >>> 32));
        result = prime * result + (int) (createdTime ^ (createdTime >>> 32));
        result = prime * result + (selected ? 1231 : 1237);
        result = prime * result + ((location == null) ? 0 : location.hashCode());
        result = prime * result + ((name == null) ? 0 : name.hashCode());
        result = prime * result + ((profileImageUrl == null) ? 0 : profileImageUrl.hashCode());
        result = prime * result + (protectedUser ? 1231 : 1237);
        result = prime * result + ((screenName == null) ? 0 : screenName.hashCode());
        result = prime * result + (int) (statusesCount ^ (statusesCount >>> 32));        
        result = prime * result + ((timezone == null) ? 0 : timezone.hashCode());
        result = prime * result + ((tweet == null) ? 0 : tweet.hashCode());
        result = prime * result + (verified ? 1231 : 1237);
        result = prime * result + ((url == null) ? 0 : url.hashCode());
        return result;
    }


    /**
     * Uses getClass, so an instance of a subclass never equals a plain User. Two nulls in a string
     * or tweet field count as equal.
     */
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        User other = (User) obj;
        if (description == null) {
            if (other.description != null)
                return false;
        } else if (!description.equals(other.description))
            return false;
        if (displayZone == null) {
            if (other.displayZone != null)
                return false;
        } else if (!displayZone.equals(other.displayZone))
            return false; 
        if (favouritesCount != other.favouritesCount)
            return false;
        if (featured != other.featured)
            return false;
        if (followersCount != other.followersCount)
            return false;
        if (followingState != other.followingState)
            return false;
        if (friendsCount != other.friendsCount)
            return false;
        if (listedCount != other.listedCount)
            return false;
        if (geoEnabled != other.geoEnabled)
            return false;
        if (id != other.id)
            return false;
        if (createdTime != other.createdTime)
            return false;
        if (selected != other.selected)
            return false;
        if (location == null) {
            if (other.location != null)
                return false;
        } else if (!location.equals(other.location))
            return false;
        if (name == null) {
            if (other.name != null)
                return false;
        } else if (!name.equals(other.name))
            return false;
        if (profileImageUrl == null) {
            if (other.profileImageUrl != null)
                return false;
        } else if (!profileImageUrl.equals(other.profileImageUrl))
            return false;
        if (protectedUser != other.protectedUser)
            return false;
        if (screenName == null) {
            if (other.screenName != null)
                return false;
        } else if (!screenName.equals(other.screenName))
            return false;
        if (statusesCount != other.statusesCount)
            return false;
        if (timezone == null) {
            if (other.timezone != null)
                return false;
        } else if (!timezone.equals(other.timezone))
            return false;
        if (tweet == null) {
            if (other.tweet != null)
                return false;
        } else if (!tweet.equals(other.tweet))
            return false;
        if (verified != other.verified)
            return false; 
        if (url == null) {
            if (other.url != null)
                return false;
        } else if (!url.equals(other.url))
            return false;
        return true;
    }

    /**
     * Turns both absent keys and empty values into null.
     */
    protected static String optStringOrNull(String key, JSONObject json) {
        String value = json.optString(key);
        if ("".equals(value)) {
            return null;
        }
        else {
            if (android.os.Build.VERSION.SDK_INT<9)
                return new String(value.toCharArray()); // copy via char array on OS <= 2.2
            else
                return new String(value);
        }
    }


    /**
     * The field order must match writeToParcel exactly, and booleans travel as ints where any
     * positive value means true. followRequestSent, selected and profileBannerUrl are not read, so
     * they come back as null or false. The tweet is read with the class loader of Tweet.
     */
    private User(Parcel in) {
        this.description = in.readString();
        this.id = in.readLong();
        this.location = in.readString();
        this.name = in.readString();
        this.profileImageUrl = in.readString();
        this.protectedUser = in.readInt() > 0;
        this.screenName = in.readString();
        this.url = in.readString();
        this.followingState = in.readInt(); 
        this.followersCount = in.readLong();
        this.friendsCount = in.readLong();
        this.listedCount = in.readLong();
        this.favouritesCount = in.readLong();
        this.statusesCount = in.readLong();
        this.timezone = in.readString();
        this.geoEnabled = in.readInt() > 0;
        this.createdTime = in.readLong();
        this.featured = in.readInt() > 0;
        this.tweet = in.readParcelable(Tweet.class.getClassLoader());
        this.displayZone = in.readString();
        // nextCursor is static, so this line assigns the cursor shared by every User, not a
        // per-user field.
        this.nextCursor = in.readLong(); 
        this.verified = in.readInt() > 0;
    }

    public static final Parcelable.Creator<User> CREATOR = new UserCreator();

    public int describeContents() {
        return 0;
    }

    /**
     * Writes the current static cursor alongside each user's fields; a null tweet is written
     * through writeParcelable and read back as null.
     */
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.description);
        dest.writeLong(this.id);
        dest.writeString(this.location);
        dest.writeString(this.name);
        dest.writeString(this.profileImageUrl);
        dest.writeInt(this.protectedUser ? 1 : 0);
        dest.writeString(this.screenName);
        dest.writeString(this.url);
        dest.writeInt(this.followingState);
        dest.writeLong(this.followersCount);
        dest.writeLong(this.friendsCount);
        dest.writeLong(this.listedCount);
        dest.writeLong(this.favouritesCount);
        dest.writeLong(this.statusesCount);
        dest.writeString(this.timezone);
        dest.writeInt(this.geoEnabled ? 1 : 0);
        dest.writeLong(this.createdTime);
        dest.writeInt(this.featured ? 1 : 0);
        dest.writeParcelable(this.tweet, 0);
        dest.writeString(this.displayZone);
        dest.writeLong(this.nextCursor);
        dest.writeInt(this.verified ? 1 : 0);
    }

    static final class UserCreator implements Parcelable.Creator<User> {
        @Override
        public User createFromParcel(Parcel in) {
            return new User(in);
        }

        @Override
        public User[] newArray(int size) {
            return new User[size];
        }
    }
}
