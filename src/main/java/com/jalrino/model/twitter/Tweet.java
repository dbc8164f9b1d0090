/*
 * Models one tweet and moves it between the Twitter API's JSON, an Android Parcel, and the column
 * names and cursor content types declared for storing it. fromJson reads one status object and
 * passes the values to the long constructor. It then fills the entity arrays through parseEntities
 * and builds the link-marked text with buildSpans. parseStatuses and parseTweetList run fromJson
 * over a whole response and turn parse failures into ApiException. writeToParcel and the Parcel
 * constructor must keep the same field order, and TweetCreator ties that constructor to the
 * CREATOR lookup. The remaining helpers read the stored fields or scan raw text for hashtags and
 * reply names.
 */
package com.jalrino.model.twitter;

import android.os.Parcel;
import android.os.Parcelable;
import android.provider.BaseColumns;
import android.text.SpannableStringBuilder;
import android.util.Log;

import com.jalrino.data.account.DataStore;
import com.jalrino.util.io.FileNameUtil;
import com.jalrino.util.io.HtmlUtil;
import com.jalrino.util.io.JsonUtil;
import com.jalrino.net.api.net.ApiConfig;
import com.jalrino.net.api.net.ApiException;
import com.jalrino.net.parser.MentionPatternParser;
import com.jalrino.net.parser.UrlPatternParser;
import com.jalrino.ui.MyURLSpan;
import com.jalrino.ui.StringSpanInfo;
import com.jalrino.ui.StringUrlSpan;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Tweet extends CommunicationEntity implements Parcelable, BaseColumns {
    /**
     * Shared zero-length defaults keep the four entity arrays non-null until parseEntities or a
     * setter replaces them. parseEntities always assigns a new array and never writes into these
     * instances.
     */
    public static final UrlEntity[] EMPTY_URLS = new UrlEntity[0];
    public static final MediaUrlEntity[] EMPTY_MEDIA_URLS = new MediaUrlEntity[0];
    public static final HashtagEntity[] EMPTY_HASHTAGS = new HashtagEntity[0];
    public static final MentionEntity[] EMPTY_MENTIONS = new MentionEntity[0];
    /**
     * Android cursor MIME types for a set of tweets (dir) and for a single tweet (item).
     */
    public static final String CONTENT_TYPE_DIR = "vnd.android.cursor.dir/vnd.bridavik.tweet";
    public static final String CONTENT_TYPE_ITEM = "vnd.android.cursor.item/vnd.bridavik.tweet";

    public static final String COLUMN_TSOURCE = "tsource";
    public static final String COLUMN_PURGE = "purge";
    public static final String COLUMN_PREVIEW_URL = "preview_url";
    public static final String COLUMN_FAVORITE = "favorite";
    public static final String COLUMN_TARGET_USER_ID = "target_user_id";
    public static final String COLUMN_TARGET_SCREENNAME = "target_screenname";
    public static final String COLUMN_TARGET_USERNAME = "target_username";
    public static final String COLUMN_IN_REPLY_TO_STATUS_ID = "in_reply_to_status_id";
    public static final String COLUMN_IS_PUBLIC = "is_public";
    public static final String COLUMN_VERIFIED = "verified";
    public static final String COLUMN_RETWEET_COUNT = "retweet_count";
    public static final String COLUMN_LATITUDE = "latitude";
    public static final String COLUMN_LONGITUDE = "longitude";
    public static final String COLUMN_RETWEETED_STATUS_ID = "retweeted_status_id";
    public static final String COLUMN_RETWEETED_USERNAME = "retweeted_username";
    public static final String COLUMN_LOCATION_NAME = "location_name";
    public static final String COLUMN_RETWEETED_SCREENNAME = "retweeted_screenname";

    /**
     * Column projection for tweet rows. It mixes literal names with the COLUMN_ constants above,
     * so the position of each name in this array is the order a cursor built from it will expose.
     */
    public static final String[] COLUMNS = new String[] {
        "id", "sender_id", "message", "created_at", "user_name", "user_screenname",
        "user_avatar", "account", "type", "deleted", COLUMN_TSOURCE, COLUMN_PURGE,
        COLUMN_PREVIEW_URL, "readflag", COLUMN_FAVORITE, COLUMN_TARGET_USER_ID, COLUMN_TARGET_SCREENNAME,
        COLUMN_TARGET_USERNAME, COLUMN_IN_REPLY_TO_STATUS_ID, COLUMN_IS_PUBLIC, COLUMN_VERIFIED, COLUMN_RETWEET_COUNT,
        COLUMN_LATITUDE, COLUMN_LONGITUDE, COLUMN_RETWEETED_STATUS_ID, COLUMN_RETWEETED_USERNAME, COLUMN_LOCATION_NAME,
        "spans", COLUMN_RETWEETED_SCREENNAME
    };

    /**
     * Neither constant is assigned to state anywhere in this class. The -1 default differs from
     * both, and only the Parcel constructor changes it.
     */
    public static final int STATE_FIRST = 1;
    public static final int STATE_SECOND = 2;

    private static final String LOG_TAG = "com.uberbocial.Tweet";
    /**
     * Android finds this field by its name to rebuild a Tweet from a Parcel.
     */
    public static final Parcelable.Creator<Tweet> CREATOR = new TweetCreator();
    /**
     * Used when the JSON has no "source" value or "source" is null.
     */
    static final String DEFAULT_SOURCE = "web";
    public int account;

    public String description;
    public boolean favorited = false;
    public long inReplyToStatusId;
    public long inReplyToUserId;
    public String inReplyToScreenName;
    public boolean isReplyToSelf = false;
    public boolean isPublic = true;

    /** location coordinates associated with tweet, 0,0 if no coordinate associated */
    public double latitude;
    public double longitude;
    public String placeName;

    /** the total number of retweets of this tweet */
    public long retweetCount = 0L;
    /**
     * -1 means the tweet is not a retweet. fromJson keeps -1 unless a retweeted_status object is
     * present.
     */
    public long retweetedStatusId = -1L;
    /**
     * For fromJson results this holds the outer poster's display name, so it equals the author
     * name when the tweet is not a retweet.
     */
    public String retweeterName = "null";

    /**
     * The entities found in the tweet text.
     */
    UrlEntity[] urls = EMPTY_URLS;
    MediaUrlEntity[] mediaUrls = EMPTY_MEDIA_URLS;
    HashtagEntity[] hashtags = EMPTY_HASHTAGS;
    MentionEntity[] mentions = EMPTY_MENTIONS;

    /**
     * The @username of the user who posted the status (the retweeter for retweets)
     */
    public String screenName = "null";

    /**
     * The source of the tweet.
     */
    public String source;
    /**
     * Compared in equals and hashCode, so two otherwise identical tweets in different states are
     * unequal.
     */
    public int state = -1;

    public User user;

    public boolean verified;

    /**
     * Carried through the Parcel and compared in equals. Nothing in this class fills it.
     */
    public String spanData;

    /** The tweet this one quotes: its id (0 when none), text and author. */
    public long quotedId;
    public String quotedText;
    public String quotedUserName;
    public String quotedScreenName;
    /** The quoted tweet's first picture (its URL) and how many media it has. */
    public String quotedPicture;
    public int quotedMediaCount;

    /**
     * Positional constructor that fromJson fills in a fixed order: author name and screen name
     * first, then the outer poster's name as retweeterName and the outer screen name as
     * screenName. isReplyToSelf must be worked out by the caller. The int retweetCount widens to
     * the long field.
     */
    public Tweet(final long id, final long userId, final StringUrlSpan t, final long time, final boolean isPublic,
            final String source, final boolean favorited, final String username, String userScreenName,
            final String avatarUrl, final String inReplyToScreenName, final int account, final boolean deleted,
            final long retweetedStatusId, final String retweeterName, final double latitude, final double longitude,
            final long inReplyToStatusId, final boolean isReplyToSelf, final boolean verified,
            final int retweetCount, final String locationName, final String screenName) {
        super(id, time, t);
        this.id = id;
        this.source = DEFAULT_SOURCE;
        this.source = source;
        this.favorited = favorited;
        this.userId = userId;
        this.isPublic = isPublic;
        this.retweetedStatusId = retweetedStatusId;
        this.retweeterName = retweeterName;
        userName = username;
        this.userScreenName = userScreenName;
        this.avatarUrl = avatarUrl;
        this.inReplyToScreenName = inReplyToScreenName;
        this.account = account;
        this.deleted = deleted;
        this.latitude = latitude;
        this.longitude = longitude;
        this.inReplyToStatusId = inReplyToStatusId;
        placeName = locationName;
        this.isReplyToSelf = isReplyToSelf;
        this.verified = verified;
        this.retweetCount = retweetCount;
        this.screenName = screenName;
    }

    /**
     * Reads values in exactly the order writeToParcel writes them, starting with the two longs and
     * span that super.writeToParcel puts first. Adding or moving a field on one side without the
     * other shifts every later read.
     */
    protected Tweet(final Parcel in) {
        super(in.readLong(), in.readLong(), (StringUrlSpan)in.readParcelable(StringUrlSpan.class.getClassLoader()));

        inReplyToUserId = in.readLong();
        inReplyToStatusId = in.readLong();
        userName = in.readString();
        userScreenName = in.readString();
        avatarUrl = in.readString();
        source = in.readString();
        favorited = in.readInt() > 0;
        userId = in.readLong();
        inReplyToScreenName = in.readString();
        latitude = in.readDouble();
        longitude = in.readDouble();
        retweetedStatusId = in.readLong();
        retweeterName = in.readString();
        retweetCount = in.readLong();
        account = in.readInt();
        deleted = in.readInt() > 0;
        isPublic = in.readInt() > 0;
        state = in.readInt();
        spanData = in.readString();
        isReplyToSelf = in.readInt() > 0;
        description = in.readString();
        user = in.readParcelable(User.class.getClassLoader());
        verified = in.readInt() > 0;
        placeName = in.readString();
        // createTypedArray returns null when a null array was written, so the entity arrays can be
        // null after a round trip. The null checks in buildSpans and getMediaEntities cover that
        // case.
        urls = in.createTypedArray(UrlEntity.CREATOR);
        mediaUrls = in.createTypedArray(MediaUrlEntity.CREATOR);
        hashtags = in.createTypedArray(HashtagEntity.CREATOR);
        mentions = in.createTypedArray(MentionEntity.CREATOR);
        screenName = in.readString();
        // The id read last overwrites whatever the super constructor set from the first long.
        id = in.readLong();
        quotedId = in.readLong();
        quotedText = in.readString();
        quotedUserName = in.readString();
        quotedScreenName = in.readString();
        quotedPicture = in.readString();
        quotedMediaCount = in.readInt();
    }

    /**
     * Builds a Tweet from one status object. Values come from the outer object, then from its
     * "user" object, then, for a retweet, from "retweeted_status". Missing optional keys fall back
     * to -1, 0, "" or "null". Entities, spans, quoted data and extended media are attached after
     * construction, in that order.
     */
    public static Tweet fromJson(JSONObject json) throws JSONException {
        long id = json.getLong("id");
        String createdAt = JsonUtil.getString("created_at", json);
        // Date(String) throws IllegalArgumentException on text it cannot parse. That is not a
        // JSONException, so the per-item catch in parseTweetList does not skip such a tweet. The
        // parsed milliseconds are shifted by ApiConfig.timeOffset.
        long tweetTime = new Date(createdAt).getTime() - ApiConfig.timeOffset;
        String text = parseText(json);

        // Grab the source element from the json object.
        String source;

        // The "source" element may be missing, so be sure to check for nulls
        if (json.isNull("source")) {
            source = DEFAULT_SOURCE;
        } else {
            // remove the surrounding <a href=""></a> attributes
            source = HtmlUtil.unescapeHtml(JsonUtil.getString("source", json), 0).replaceAll("\\<.*?>", "");
        }

        // The free-text "location" is only a fallback. A place with a full_name replaces it below.
        String location = json.has("location") && !json.isNull("location") ? json.getString("location") : null;

        double latitude = 0;
        double longitude = 0;
        // get coordinates if available
        if (json.has("geo") && !json.isNull("geo")) {
            JSONArray coordinates = json.getJSONObject("geo").getJSONArray("coordinates");
            // Coordinates are used only when exactly two numbers are present, read as latitude
            // then longitude. Otherwise both stay 0, which hasCoordinates reports as no position.
            if (coordinates.length() == 2) {
                latitude = coordinates.getDouble(0);
                longitude = coordinates.getDouble(1);
            }
        }

        if (json.has("place") && !json.isNull("place") && json.getJSONObject("place").has("full_name")) {
            location = json.getJSONObject("place").getString("full_name");
        }

        // optLong and optInt give 0 when the key is missing, so a tweet with no reply target gets
        // inReplyToUserId 0 and retweetCount 0.
        long inReplyToUserId = json.optLong("in_reply_to_user_id");

        int retweetCount = json.optInt("retweet_count");
        long userId;
        String userName;
        String userScreenName;
        String avatarUrl = "";
        String userDescription = "";
        boolean userVerified = false;
        boolean userIsPublic;

        userId = -1;
        userName = "";
        userScreenName = "";
        // Search-result payloads carry the poster in flat from_user fields. Display name and
        // screen name both take from_user because that shape has only one name.
        if (json.has("from_user_id")) {
            userName = userScreenName = optString(json, "from_user", null);
            userId = json.optLong("from_user_id", -1);
            avatarUrl = optString(json, "profile_image_url", null);
            userDescription = optString(json, "description", "");
            userVerified = json.optBoolean("verified");
        }

        // A "user" object, when present, overrides every value taken from the flat fields. Without
        // it the tweet is treated as not public.
        JSONObject userObject = json.optJSONObject("user");
        if (userObject != null) {
            userId = optLong(userObject, "id", -1);
            userName = optString(userObject, "name", null);
            userScreenName = optString(userObject, "screen_name", null);
            avatarUrl = optString(userObject, "profile_image_url", null);
            userDescription = optString(userObject, "description", "");
            // A missing "protected" flag reads as false, so the user counts as public.
            userIsPublic = !userObject.optBoolean("protected");
            userVerified = userObject.optBoolean("verified");
        } else {
            userIsPublic = false;
        }

        long retweetedStatusId = -1;
        String authorScreenName;
        String authorName;

        JSONObject retweetedStatusObject = json.optJSONObject("retweeted_status");
        // For a retweet, the author's id, names, avatar and text come from the retweeted status,
        // each falling back to the outer value when empty. The outer poster survives only as the
        // retweeterName and screenName arguments below.
        if (retweetedStatusObject != null) {
            retweetedStatusId = retweetedStatusObject.getLong("id");

            JSONObject retweetedUserObject = retweetedStatusObject.getJSONObject("user");
            // The author id always comes from the retweeted user, falling back to -1 rather than
            // to the outer poster's id.
            userId = retweetedUserObject.optLong("id", -1);
            authorScreenName = firstNonEmpty(retweetedUserObject.getString("screen_name"), userScreenName, null);
            authorName = firstNonEmpty(retweetedUserObject.getString("name"), userName, null);
            avatarUrl = firstNonEmpty(retweetedUserObject.getString("profile_image_url"), avatarUrl, null);
            text = firstNonEmpty(parseText(retweetedStatusObject), text, "");
        } else {
            authorScreenName = userScreenName;
            authorName = userName;
        }

        long inReplyToStatusId = optLong(json, "in_reply_to_status_id", -1);
        // A missing reply target gives the four-character string "null", not a Java null, matching
        // the retweeterName and screenName defaults.
        String inReplyToScreenName = optString(json, "in_reply_to_screen_name", "null");
        boolean favorited = json.optBoolean("favorited");
        // The account is the one currently active in ApiConfig. parseTweetList overwrites it with
        // its account argument afterwards.
        int account = ApiConfig.currentAccount.getAccountId();
        
        // for retweets, we should be looking at the entities from the contained retweeted_status object rather than the outer object
        // if retweetedStatusObject is not null then we know its a retweet
        JSONObject entities = null;
        if (retweetedStatusObject != null) {
            entities = retweetedStatusObject.optJSONObject("entities");
        } else {
            entities = json.optJSONObject("entities");
        }

        StringUrlSpan span = new StringUrlSpan(text, null);
        // userName and userScreenName here are still the outer poster's values. They become the
        // retweeterName and screenName, while the author fields show the retweeted user.
        Tweet t = new Tweet(id, userId, span, tweetTime, userIsPublic, source, favorited, authorName,
                authorScreenName, avatarUrl, inReplyToScreenName, account, false, retweetedStatusId, userName,
                latitude, longitude, inReplyToStatusId, inReplyToUserId == ApiConfig.currentAccount.getUserId(),
                userVerified, retweetCount, location, userScreenName);
        // These two values are set after construction because the constructor has no parameter for
        // them.
        t.inReplyToUserId = inReplyToUserId;
        t.description = userDescription;

        if (entities != null) {
            parseEntities(t, entities);
        }

        // The quoted tweet of a retweet is the one its original quotes.
        JSONObject quoted = (retweetedStatusObject != null ? retweetedStatusObject : json).optJSONObject("quoted_status");
        if (quoted != null) {
            // getLong throws JSONException when the quoted object has no id. In parseTweetList
            // that drops only this tweet; in parseStatuses it fails the whole response.
            t.quotedId = quoted.getLong("id");
            t.quotedText = parseText(quoted);
            JSONObject quotedUser = quoted.optJSONObject("user");
            if (quotedUser != null) {
                t.quotedUserName = optString(quotedUser, "name", null);
                t.quotedScreenName = optString(quotedUser, "screen_name", null);
            }
            // Prefers extended_entities, which can list more than one media item, so
            // quotedMediaCount counts all of them when that key exists.
            JSONObject quotedEntities = quoted.has("extended_entities") ? quoted.optJSONObject("extended_entities")
                    : quoted.optJSONObject("entities");
            JSONArray quotedMedia = quotedEntities == null ? null : quotedEntities.optJSONArray("media");
            if (quotedMedia != null && quotedMedia.length() > 0) {
                t.quotedMediaCount = quotedMedia.length();
                JSONObject first = quotedMedia.getJSONObject(0);
                // Prefers media_url_https, then media_url, then null. The fallback lookup runs
                // even when the first key is present.
                t.quotedPicture = optString(first, "media_url_https", optString(first, "media_url", null));
            }
        }

        // Spans are built before extended_entities is read, so mediaUrls here still holds the
        // entities list. Moving this line below the second parseEntities call would place a span
        // for every media item over the text.
        t.spans = buildSpans(text, t.mentions, t.hashtags, t.urls, t.mediaUrls);
        // entities holds the first photo only (its link spans the text once); all of them are in extended_entities
        JSONObject extendedEntities = (retweetedStatusObject != null ? retweetedStatusObject : json).optJSONObject("extended_entities");
        if (extendedEntities != null) {
            // parseEntities replaces only arrays whose key exists and is non-empty. A block
            // listing only media therefore replaces mediaUrls and keeps the urls, hashtags and
            // mentions read earlier.
            parseEntities(t, extendedEntities);
        }

        return t;
    }

    /**
     * Parses a search response whose tweets sit under a "statuses" key. A null or blank input
     * gives the immutable empty list, so callers cannot add to it. Any JSONException, even from
     * one bad item, fails the whole call with an ApiException carrying the raw response.
     */
    public static List parseStatuses(String result) {
        List result_list;
        if (result == null || result.trim().equals("")) {
            result_list = Collections.emptyList();
        } else {
            try {
                result_list = new ArrayList();
                JSONArray json = new JSONObject(result).getJSONArray("statuses");
                for (int i = 0; i < json.length(); i++) {
                    JSONObject json_object = json.getJSONObject(i);
                    Tweet tweet = fromJson(json_object);
                    // The search payload's from_user_name replaces the display name that fromJson
                    // chose.
                    if (json_object.has("from_user_name")) {
                        tweet.userName = json_object.getString("from_user_name");
                    }
                    // isNull is also true for a missing key, so getString runs only when
                    // "location" holds a value, and only when fromJson found no place name.
                    if (!tweet.hasPlaceName() && !json_object.isNull("location")) {
                        tweet.placeName = json_object.getString("location");
                    }
                    // Stripping again is harmless for a source fromJson already cleaned, because
                    // text without tags passes through unchanged.
                    tweet.source = HtmlUtil.unescapeHtml(tweet.source, 0).replaceAll("\\<.*?>", "");
                    // Search results are marked public whatever the user's protected flag said.
                    tweet.isPublic = true;
                    result_list.add(tweet);
                }
            } catch (JSONException je) {
                je.printStackTrace();
                throw new ApiException(result);
            }
        }
        return result_list;
    }

    public static List parseTweets(String result, int account) {
        return parseTweetList(result, account, false);
    }

    /**
     * Parses a JSON array of tweets for the given account. A blank body or the literal text "null"
     * gives an immutable empty list. An item that throws JSONException is logged and skipped, and
     * the rest are kept.
     */
    public static List parseTweetList(String result, int account, boolean addMatchedSpans) {
        List tweet_list;
        if (result.trim().equals("") || result.trim().equals("null")) {
            tweet_list = Collections.emptyList();
        } else {
            try {
                tweet_list = new ArrayList();

                JSONArray json = new JSONArray(result);
                for (int i = 0; i < json.length(); i++) {
                    try {
                        JSONObject json_object = json.getJSONObject(i);
                        Tweet tweet = fromJson(json_object);
                        tweet.account = account;
                        // addMatchedSpans runs after fromJson has built the spans, so its parsers
                        // add to that span set.
                        if (addMatchedSpans) {
                            // Add Matched Mentions and Urls with Span data
                            addMatchedSpans(tweet);
                        }
                        tweet_list.add(tweet);
                    } catch (JSONException e) {
                        Log.d(LOG_TAG, "JsonException in getTweets " + e.toString());
                    }
                }
            } catch (JSONException je) {
                // Reached when the body is not a JSON array. If the body is not a JSON object
                // either, the next line throws JSONException and the call ends with "Twitter
                // error". The text checks below run only for an object that has neither an
                // "errors" nor an "error" key.
                try {
                    JSONObject json = new JSONObject(result);
                    if (json.has("errors")) {
                        // Only the first entry of the errors array supplies the message.
                        json = json.getJSONArray("errors").getJSONObject(0);
                        // An exception thrown inside this handler is not caught by the sibling
                        // catch (Exception e) below, so ApiException leaves the method unchanged.
                        throw new ApiException(json.getString("message"));
                    }
                } catch (JSONException err) {
                    throw new ApiException("Twitter error");
                }
                try {
                    // check for Twitter error message
                    JSONObject json = new JSONObject(result);
                    if (json.has("error")) {
                        throw new ApiException(json.getString("error"));
                    }
                } catch (JSONException err) {
                    throw new ApiException("Twitter error");
                }
                if (je.toString().contains("Twitter is over capacity.")) {
                    throw new ApiException("Twitter is over capacity.");
                }
                if (je.toString().contains("503 Service Temporarily Unavailable")) {
                    throw new ApiException(ApiConfig.currentAccount.getUsername() + ": 503 Service Temporarily Unavailable");
                }
                if (je.toString().contains("Sorry, you are not authorized to see this status")) {
                    throw new ApiException("Sorry, you are not authorized to see this status", 6);
                }
                if (je.toString().contains("Rate limit exceeded.")) {
                    throw new ApiException(
                            "Rate limit exceeded. Clients may not make more than 350 requests per hour.");
                }
                throw new ApiException(je);
            } catch (Exception e) {
                throw new ApiException(e);
            }
        }
        return tweet_list;
    }

    /**
     * Each pattern is run once against the current span text, and the matching parser is built
     * only when at least one match exists. URLs are added before mentions, so the mention parser
     * works on the spans the URL pass returned.
     */
    private static void addMatchedSpans(Tweet t) {
        final Pattern urlPattern = UrlPatternParser.PATTERN;
        final Pattern atUserPattern = MentionPatternParser.PATTERN;

        Matcher urlMatcher = urlPattern.matcher(t.getSpansText());
        if (urlMatcher.find()) {
            UrlPatternParser urlParser = new UrlPatternParser();
            t.setSpans(urlParser.addSpans(t.getSpans()));
        }

        Matcher atUserMatcher = atUserPattern.matcher(t.getSpansText());
        if (atUserMatcher.find()) {
            MentionPatternParser atUserParser = new MentionPatternParser();
            t.setSpans(atUserParser.addSpans(t.getSpans()));
        }

    }

    public String getText() {
        // Returns "" rather than failing when spans was never set.
        return spans != null ? spans.toDisplayString() : "";
    }

    /**
     * Builds a file name from the screen name, the escaped user id and an extension taken from
     * avatarUrl.
     */
    @Override
    public String getEscapedScreenName() {
        String extension = "";
        // check length of extension to make sure its only an image type and not
        // part of the url
        if (avatarUrl.indexOf(".") != -1 && avatarUrl.substring(avatarUrl.lastIndexOf('.')).length() <= 4) {
            extension = avatarUrl.substring(avatarUrl.lastIndexOf('.'));
        } else {
            extension = ".jpg";
        }

        // The name combines userScreenName with the escaped userId value.
        return userScreenName + "_" + FileNameUtil.escape(String.valueOf(userId)) + extension;
    }

    @Override
    public String toString() {
        // Delegates to the span object directly. getText is the variant that handles a null spans.
        return spans.toString();
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + account;
        result = prime * result + (description == null ? 0 : description.hashCode());
        result = prime * result + (favorited ? 1231 : 1237);
        result = prime * result + state;
        result = prime * result + (int)(inReplyToStatusId ^ (inReplyToStatusId >>> 32));
        result = prime * result + (int)(inReplyToUserId ^ (inReplyToUserId >>> 32));
        result = prime * result + (isReplyToSelf ? 1231 : 1237);
        result = prime * result + (isPublic ? 1231 : 1237);
        long temp;
        // Hashing the bit pattern matches equals, which compares doubles by doubleToLongBits.
        temp = Double.doubleToLongBits(latitude);
        result = prime * result + (int)(temp ^ (temp >>> 32));
        temp = Double.doubleToLongBits(longitude);
        result = prime * result + (int)(temp ^ (temp >>> 32));
        result = prime * result + (inReplyToScreenName == null ? 0 : inReplyToScreenName.hashCode());
        result = prime * result + (int)(retweetCount ^ (retweetCount >>> 32));
        result = prime * result + (int)(retweetedStatusId ^ (retweetedStatusId >>> 32));
        result = prime * result + (retweeterName == null ? 0 : retweeterName.hashCode());
        result = prime * result + (screenName == null ? 0 : screenName.hashCode());
        result = prime * result + (source == null ? 0 : source.hashCode());
        result = prime * result + (spanData == null ? 0 : spanData.hashCode());
        result = prime * result + (user == null ? 0 : user.hashCode());
        result = prime * result + (verified ? 1231 : 1237);
        return result;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        }
        if (!super.equals(obj)) {
            return false;
        }
        // An exact class match makes an instance of a subclass unequal to a plain Tweet.
        if (getClass() != obj.getClass()) {
            return false;
        }
        final Tweet other = (Tweet)obj;
        if (account != other.account) {
            return false;
        }
        if (description == null) {
            if (other.description != null) {
                return false;
            }
        } else if (!description.equals(other.description)) {
            return false;
        }
        if (favorited != other.favorited) {
            return false;
        }
        if (state != other.state) {
            return false;
        }
        if (inReplyToStatusId != other.inReplyToStatusId) {
            return false;
        }
        if (inReplyToUserId != other.inReplyToUserId) {
            return false;
        }
        if (isReplyToSelf != other.isReplyToSelf) {
            return false;
        }
        if (isPublic != other.isPublic) {
            return false;
        }
        // Comparing bits treats NaN as equal to NaN, and 0.0 as different from -0.0, unlike ==.
        if (Double.doubleToLongBits(latitude) != Double.doubleToLongBits(other.latitude)) {
            return false;
        }
        if (Double.doubleToLongBits(longitude) != Double.doubleToLongBits(other.longitude)) {
            return false;
        }
        if (inReplyToScreenName == null) {
            if (other.inReplyToScreenName != null) {
                return false;
            }
        } else if (!inReplyToScreenName.equals(other.inReplyToScreenName)) {
            return false;
        }
        if (retweetCount != other.retweetCount) {
            return false;
        }
        if (retweetedStatusId != other.retweetedStatusId) {
            return false;
        }
        if (retweeterName == null) {
            if (other.retweeterName != null) {
                return false;
            }
        } else if (!retweeterName.equals(other.retweeterName)) {
            return false;
        }
        if (screenName == null) {
            if (other.screenName != null) {
                return false;
            }
        } else if (!screenName.equals(other.screenName)) {
            return false;
        }
        if (source == null) {
            if (other.source != null) {
                return false;
            }
        } else if (!source.equals(other.source)) {
            return false;
        }
        if (spanData == null) {
            if (other.spanData != null) {
                return false;
            }
        } else if (!spanData.equals(other.spanData)) {
            return false;
        }
        if (user == null) {
            if (other.user != null) {
                return false;
            }
        } else if (!user.equals(other.user)) {
            return false;
        }
        if (verified != other.verified) {
            return false;
        }
        return true;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeLong(inReplyToUserId);
        dest.writeLong(inReplyToStatusId);
        dest.writeString(userName);
        dest.writeString(userScreenName);
        dest.writeString(avatarUrl);
        dest.writeString(source);
        dest.writeInt(favorited ? 1 : 0);
        dest.writeLong(userId);
        dest.writeString(inReplyToScreenName);
        dest.writeDouble(latitude);
        dest.writeDouble(longitude);
        dest.writeLong(retweetedStatusId);
        dest.writeString(retweeterName);
        dest.writeLong(retweetCount);
        dest.writeInt(account);
        dest.writeInt(deleted ? 1 : 0);
        dest.writeInt(isPublic ? 1 : 0);
        dest.writeInt(state);
        dest.writeString(spanData);
        dest.writeInt(isReplyToSelf ? 1 : 0);
        dest.writeString(description);
        dest.writeParcelable(user, 0);
        dest.writeInt(verified ? 1 : 0);
        dest.writeString(placeName);
        dest.writeTypedArray(urls, 0);
        dest.writeTypedArray(mediaUrls, 0);
        dest.writeTypedArray(hashtags, 0);
        dest.writeTypedArray(mentions, 0);
        dest.writeString(screenName);
        dest.writeLong(id);
        dest.writeLong(quotedId);
        dest.writeString(quotedText);
        dest.writeString(quotedUserName);
        dest.writeString(quotedScreenName);
        dest.writeString(quotedPicture);
        dest.writeInt(quotedMediaCount);
    }

    private static StringUrlSpan buildSpans(final String text, MentionEntity[] mentions, HashtagEntity[] hashtags,
            UrlEntity[] urls, MediaUrlEntity[] mediaUrls) {
        try {
            SpannableStringBuilder t = new SpannableStringBuilder(text);

            if (mentions != null) {
                for (MentionEntity mention : mentions) {
                    final int start = mention.getStart();
                    final int end = mention.getEnd();
                    final int cpstart = text.codePointCount(0, start);
                    // Mention spans carry "@" plus the screen name and hashtag spans "#" plus the
                    // tag text, not the matched text itself.
                    t.setSpan(new MyURLSpan("@" + mention.getScreenName()), start + (start - cpstart), end
                            + (start - cpstart), 0);
                }
            }

            if (hashtags != null) {
                for (HashtagEntity hash : hashtags) {
                    final int start = hash.getStart();
                    final int end = hash.getEnd();
                    final int cpstart = text.codePointCount(0, start);
                    t.setSpan(new MyURLSpan("#" + hash.getText()), start + (start - cpstart), end + (start - cpstart), 0);
                }
            }

            if (urls != null) {
                for (UrlEntity url : urls) {
                    final int start = url.getStart();
                    final int end = url.getEnd();
                    final int cpstart = text.codePointCount(0, start);
                    // Plain URL spans use the expanded URL; media spans below use the media URL in
                    // that position. Both keep the display URL and the short URL.
                    t.setSpan(new StringSpanInfo(url.getExpandedUrl(), url.getDisplayUrl(), url.getUrl()), start
                            + (start - cpstart), end + (start - cpstart), 0);
                }
            }
            if (mediaUrls != null) {
                for (MediaUrlEntity mediaUrl : mediaUrls) {
                    final int start = mediaUrl.getStart();
                    final int end = mediaUrl.getEnd();
                    final int cpstart = text.codePointCount(0, start);
                    t.setSpan(
                            new StringSpanInfo(mediaUrl.getMediaUrl(), mediaUrl.getDisplayUrl(), mediaUrl.getUrl()),
                            start + (start - cpstart), end + (start - cpstart), 0);
                }
            }
            // Entities are decoded only after all spans are placed, because the offsets refer to
            // the text before decoding.
            return StringUrlSpan.fromSpannable(StringUrlSpan.decodeEntities(t));
        } catch (IndexOutOfBoundsException ioobe) {
            StringBuilder b = new StringBuilder();
            b.append("failed with entities in ").append(text).append(" ").append(ioobe.getMessage()).append("\n");
            if (mentions != null) {
                for (int i = 0; i < mentions.length; i++) {
                    MentionEntity mention = mentions[i];
                    b.append(mention);
                }
            }
            if (hashtags != null) {
                for (int i = 0; i < hashtags.length; i++) {
                    HashtagEntity hash = hashtags[i];
                    b.append(hash);
                }
            }
            if (urls != null) {
                for (int i = 0; i < urls.length; i++) {
                    UrlEntity url = urls[i];
                    b.append(url);
                }
            }

            if (mediaUrls != null) {
                for (int i = 0; i < mediaUrls.length; i++) {
                    MediaUrlEntity mediaUrl = mediaUrls[i];
                    b.append(mediaUrl);
                }
            }
            throw new IndexOutOfBoundsException(b.toString());
        }
    }

    /**
     * Fills the tweet's entity arrays from one entities object. An array is replaced only when its
     * key exists and holds at least one item, so a missing or empty list leaves the earlier value.
     * Any malformed item throws JSONException to the caller.
     */
    private static void parseEntities(Tweet tweet, JSONObject entities) throws JSONException {
        if (entities.has("urls")) {
            JSONArray array = entities.getJSONArray("urls");
            int len = array.length();
            if (len > 0) {
                tweet.urls = new UrlEntity[len];
                for (int i = 0; i < len; i++) {
                    // URL entities are read with the expanded-preferring factory. parseUrlEntities
                    // uses plain fromJson instead.
                    tweet.urls[i] = UrlEntity.fromJsonPreferExpanded(array.getJSONObject(i));
                }
            }
        }
        if (entities.has("hashtags")) {
            JSONArray array = entities.getJSONArray("hashtags");
            int len = array.length();
            if (len > 0) {
                tweet.hashtags = new HashtagEntity[len];
                for (int i = 0; i < len; i++) {
                    tweet.hashtags[i] = HashtagEntity.fromJson(array.getJSONObject(i));
                }
            }
        }
        if (entities.has("user_mentions")) {
            JSONArray array = entities.getJSONArray("user_mentions");
            int len = array.length();
            if (len > 0) {
                tweet.mentions = new MentionEntity[len];
                for (int i = 0; i < len; i++) {
                    tweet.mentions[i] = MentionEntity.fromJson(array.getJSONObject(i));
                }
            }
        }
        if (entities.has("media")) {
            JSONArray array = entities.getJSONArray("media");
            int len = array.length();
            if (len > 0) {
                tweet.mediaUrls = new MediaUrlEntity[len];
                for (int i = 0; i < len; i++) {
                    tweet.mediaUrls[i] = MediaUrlEntity.fromJson(array.getJSONObject(i));
                }
            }
        }
    }

    /**
     * Returns a new list with one UrlEntity per "urls" item, or an empty list when the key is
     * missing.
     */
    private static ArrayList parseUrlEntities(JSONObject entities) throws JSONException {
        ArrayList entityList = new ArrayList();

        // Check to see if twitter "urls" element exists
        if (entities.has("urls")) {
            // Create the json array to hold all of the url data
            JSONArray urls = entities.getJSONArray("urls");
            for (int i = 0; i < urls.length(); i++) {
                entityList.add(UrlEntity.fromJson(urls.getJSONObject(i)));
            }
        }

        return entityList;
    }

    /**
     * For each object under key that has non-null values for both name and "url", replaces every
     * literal occurrence of the url value with the name value. String.replace is not regex-based.
     * Replacements run in array order, so a later one also sees text inserted by an earlier one. A
     * missing key returns the text unchanged.
     */
    public static final String replaceUrlsInText(JSONObject entities, String key, String text, String name)
        throws JSONException {

        String returnText = text;

        // Return the text unchanged if there is no such element
        JSONArray urls = entities.optJSONArray(key);

        if (urls != null) {
            // Loop through all urls in urls list
            for (int i = 0; i < urls.length(); i++) {
                // Extract JSONObject from jsonarray
                JSONObject url_obj = urls.getJSONObject(i);

                if (!url_obj.isNull(name) && !url_obj.isNull("url")) {
                    returnText = returnText.replace(url_obj.getString("url"), url_obj.getString(name));
                }
            }
        }

        return returnText;
    }

    public boolean hasCoordinates() {
        // A real position at exactly 0,0 also reports false, matching the field rule that 0,0
        // means no coordinate.
        return latitude != 0 || longitude != 0;
    }

    public boolean hasPlaceName() {
        return placeName != null && placeName.length() > 0;
    }

    /** The media of the tweet, from its media URL entities. */
    @Override
    public com.solronex.model.twitter.MediaEntity[] getMediaEntities() {
        MediaUrlEntity[] media = getMediaUrls();
        if (media == null) {
            return new com.solronex.model.twitter.MediaEntity[0];
        }
        com.solronex.model.twitter.MediaEntity[] result = new com.solronex.model.twitter.MediaEntity[media.length];
        for (int i = 0; i < media.length; i++) {
            int type = com.solronex.model.twitter.MediaEntity.typeOf(media[i].getType());
            result[i] = type == com.solronex.model.twitter.MediaEntity.TYPE_PHOTO
                    ? new com.solronex.model.twitter.MediaEntity(media[i].getMediaUrl(), media[i].getExpandedUrl(), type)
                    : new com.solronex.model.twitter.VideoEntity(media[i].getMediaUrl(), media[i].getExpandedUrl(), type,
                            media[i].getExpandedUrl());
        }
        return result;
    }

    /** The quoted tweet's text with its links, where it was kept; null otherwise. */
    public CharSequence getQuotedSpan() {
        return null;
    }

    public long getQuotedId() {
        return quotedId;
    }

    public String getQuotedText() {
        return quotedText;
    }

    public String getQuotedUserName() {
        return quotedUserName;
    }

    public String getQuotedScreenName() {
        return quotedScreenName;
    }

    public String getQuotedPicture() {
        return quotedPicture;
    }

    public int getQuotedMediaCount() {
        return quotedMediaCount;
    }

    public UrlEntity[] getUrls() {
        return urls;
    }

    public void setUrls(UrlEntity[] urls) {
        this.urls = urls;
    }

    public MediaUrlEntity[] getMediaUrls() {
        return mediaUrls;
    }

    public void setMediaUrls(MediaUrlEntity[] mediaUrls) {
        this.mediaUrls = mediaUrls;
    }

    public HashtagEntity[] getHashtags() {
        return hashtags;
    }

    public void setHashtags(HashtagEntity[] hashtags) {
        this.hashtags = hashtags;
    }

    public MentionEntity[] getMentions() {
        return mentions;
    }

    public void setMentions(MentionEntity[] mentions) {
        this.mentions = mentions;
    }

    /**
     * Collects tags matched by DataStore.HASHTAG_PATTERN, joined by single spaces. Duplicates are
     * checked case-sensitively, and tags for which matchesUserName(tag, true) is true are left
     * out.
     */
    public static String extractHashtags(String envTags) {

        StringBuilder tags = new StringBuilder();
        ArrayList tagsList = new ArrayList();
        Pattern p = DataStore.HASHTAG_PATTERN;
        Matcher m = p.matcher(envTags);
        // The length test is part of the loop condition, so the first match whose trimmed text is
        // one char or shorter ends the scan, and later tags are not collected.
        while (m.find() && m.group().trim().length() > 1) {

            String previewTag = m.group().trim();
            if (!tagsList.contains(previewTag) && !matchesUserName(previewTag, true)) {
                if (tags.length() > 0)
                    tags.append(' ');

                tags.append(previewTag);
                tagsList.add(previewTag);
            }
        }
        return tags.toString();
    }

    /**
     * The @names in the text, each once and without the user's own accounts, joined by spaces
     * (the start of a reply to everyone in the conversation); "" when there are none.
     */
    public static String getReplyUsernames(String text) {
        StringBuilder names = new StringBuilder();
        ArrayList<String> seen = new ArrayList<String>();
        // A null text is scanned as "", giving "".
        Matcher m = DataStore.SCREEN_NAME_PATTERN.matcher(text == null ? "" : text);
        while (m.find()) {
            String name = m.group();
            // Duplicates are found by lowercase form, while the first spelling is the one kept.
            // For matches "Bob" then "bob", only "Bob" is appended.
            if (!seen.contains(name.toLowerCase()) && !matchesUserName(name, true)) {
                if (names.length() > 0)
                    names.append(' ');
                names.append(name);
                seen.add(name.toLowerCase());
            }
        }
        return names.toString();
    }

    /**
     * Rebuilds a tweet through the Parcel constructor and makes typed arrays for Parcel array
     * reads.
     */
    static final class TweetCreator implements Parcelable.Creator<Tweet> {
        @Override
        public Tweet createFromParcel(Parcel in) {
            return new Tweet(in);
        }

        @Override
        public Tweet[] newArray(int size) {
            return new Tweet[size];
        }
    }
}
