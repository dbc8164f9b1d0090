/*
 * Checks that Twitter API JSON becomes Tweet, User, DirectMessage and Place objects, and that a
 * Tweet and a Place come back unchanged through an Android Parcel. Before each test, setUp
 * registers a local account "alice" (user id 11) with AccountManager and sets it as
 * ApiConfig.currentAccount, so any parsing code that looks at the current account finds her. The
 * tweet test wraps a tweet by bob inside a retweet by carol and checks which fields come from
 * which of the two.
 */
package com.jalrino.model.twitter;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Parcel;
import android.text.style.URLSpan;

import com.bridavik.dao.sqlite.AccountManager;
import com.bridavik.model.twitter.TwitterAccount;
import com.jalrino.net.api.net.ApiConfig;
import com.jalrino.ui.StringSpanInfo;
import com.jalrino.ui.StringUrlSpan;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class TwitterJsonModelsTest {

	/**
	 * A user reused as tweet author and direct message sender; the asserts expect id 22 from
	 * getUserId, getId and getOtherPartyId.
	 */
	private static final String USER_BOB = "{\"id\":22,\"name\":\"Bob B\",\"screen_name\":\"bob\",\"protected\":false,"
			+ "\"verified\":true,\"description\":\"about bob\",\"followers_count\":5,\"friends_count\":7,"
			+ "\"profile_image_url\":\"https://pbs.twimg.com/profile_images/22/avatar_normal.png\"}";

	/**
	 * The account uses user id 11, which is the recipient_id of the direct message below.
	 */
	@Before
	public void setUp() {
		TwitterAccount account = new TwitterAccount();
		account.setUsername("alice");
		account.setUserId(11);
		account.setOAUTHCredentials("t", "s");
		account.setCurrentlyActiveAccount(true);
		AccountManager.getInstance().addAccount(account);
		ApiConfig.currentAccount = account;
	}

	@Test
	public void tweetJsonBecomesATweetThatSurvivesAParcel() throws Exception {
		// The retweeted tweet. Its text starts with an emoji, which is one code point but two
		// UTF-16 chars, and the entity indices count code points: "@alice" is 2..8, "#tag" 13..17,
		// the 14-char link 18..32. In the Java string "@alice" sits at 3..9, so the span check
		// below only passes if those indices are shifted past the surrogate pair.
		String original = "{\"id\":500,\"created_at\":\"Wed Aug 27 13:08:45 +0000 2008\",\"text\":\"\\ud83d\\ude00 @alice see #tag https://t.co/x\","
				+ "\"user\":" + USER_BOB + ",\"in_reply_to_status_id\":400,\"in_reply_to_user_id\":11,"
				+ "\"entities\":{\"user_mentions\":[{\"screen_name\":\"alice\",\"name\":\"Alice\",\"id\":11,\"indices\":[2,8]}],"
				+ "\"hashtags\":[{\"text\":\"tag\",\"indices\":[13,17]}],"
				+ "\"urls\":[{\"url\":\"https://t.co/x\",\"expanded_url\":\"https://example.com/page\",\"display_url\":\"example.com/page\",\"indices\":[18,32]}]}}";
		// The outer tweet, carol's retweet (user 33), carries the place and embeds the original as
		// retweeted_status.
		String json = "{\"id\":501,\"created_at\":\"Wed Aug 27 14:00:00 +0000 2008\",\"text\":\"RT @bob: ...\","
				+ "\"user\":{\"id\":33,\"name\":\"Carol\",\"screen_name\":\"carol\",\"profile_image_url\":\"c.png\"},"
				+ "\"place\":{\"full_name\":\"Berlin, Germany\"},\"retweeted_status\":" + original + "}";

		Tweet tweet = Tweet.fromJson(new JSONObject(json));

		// The tweet keeps its own id 501 and records 500 as the retweeted id, while
		// getUserScreenName and getUserId give the original author bob (22) and screenName keeps
		// the retweeter carol.
		assertEquals(501, tweet.getId());
		assertEquals(500, tweet.retweetedStatusId);
		assertEquals("bob", tweet.getUserScreenName());
		assertEquals("carol", tweet.screenName);
		assertEquals("Berlin, Germany", tweet.placeName);
		assertEquals(22, tweet.getUserId());
		StringUrlSpan text = tweet.getSpans();
		URLSpan[] spans = text.getUrlSpans();
		// One span for each entity, in text order: the mention, the hashtag, then the link.
		assertEquals(3, spans.length);
		assertEquals("@alice", text.subSequence(text.getSpanStart(spans[0]), text.getSpanEnd(spans[0])).toString());
		assertTrue(spans[2] instanceof StringSpanInfo);
		// The link span points at expanded_url, not the t.co address, and the display text
		// contains display_url.
		assertEquals("https://example.com/page", spans[2].getURL());
		assertTrue(tweet.getSpansText().contains("example.com/page"));

		Parcel parcel = Parcel.obtain();
		tweet.writeToParcel(parcel, 0);
		// Rewinds to the start of the written data; without it createFromParcel would read from
		// the end of the parcel.
		parcel.setDataPosition(0);
		Tweet copy = Tweet.CREATOR.createFromParcel(parcel);
		assertEquals(tweet.getId(), copy.getId());
		assertEquals(tweet.getSortOrder(), copy.getSortOrder());
		assertEquals(tweet.getUserScreenName(), copy.getUserScreenName());
		assertEquals(tweet.placeName, copy.placeName);
		// The spans are compared through their serialized form, which also covers their positions
		// and targets.
		assertEquals(tweet.getSpans().getSerializedSpans(), copy.getSpans().getSerializedSpans());
		assertEquals(tweet.getText(), copy.getText());
	}

	@Test
	public void usersMessagesAndPlacesAreRead() throws Exception {
		User user = new User(new JSONObject(USER_BOB));
		assertEquals(22, user.getId());
		assertEquals("bob", user.getScreenName());
		assertTrue(user.verified);
		assertEquals(5, user.followersCount);

		// The sender is bob (22) and the recipient is alice (11), the account set in setUp, so the
		// message counts as received and the other party is the sender.
		List<?> messages = DirectMessage.parseList("[{\"id\":900,\"created_at\":\"Wed Aug 27 13:08:45 +0000 2008\","
				+ "\"text\":\"hi there\",\"sender_id\":22,\"recipient_id\":11,\"sender\":" + USER_BOB + ","
				+ "\"recipient\":{\"name\":\"Alice\",\"screen_name\":\"alice\"}}]", 7);
		DirectMessage message = (DirectMessage) messages.get(0);
		assertFalse(message.outbox);
		assertEquals("bob", message.getOtherPartyScreenName());
		assertEquals(22, message.getOtherPartyId());
		assertEquals("hi there", message.getSpansText());

		// The place list sits under result.places; the bounding box holds one ring of four corner
		// points.
		List<?> places = Place.parsePlaces("{\"result\":{\"places\":[{\"id\":\"p1\",\"name\":\"Berlin\","
				+ "\"full_name\":\"Berlin, Germany\",\"country\":\"Germany\",\"country_code\":\"DE\",\"place_type\":\"city\","
				+ "\"bounding_box\":{\"type\":\"Polygon\",\"coordinates\":[[[13.08,52.33],[13.76,52.33],[13.76,52.67],[13.08,52.67]]]}}]}}");
		Place place = (Place) places.get(0);
		assertEquals("p1", place.getId());
		assertEquals("Berlin, Germany", place.getFullName());
		assertEquals(4, place.getBoundingBox().getCoordinates().getPoints().size());

		Parcel parcel = Parcel.obtain();
		place.writeToParcel(parcel, 0);
		parcel.setDataPosition(0);
		// The parcel copy must equal the parsed place as a whole, not just the fields checked
		// above.
		assertEquals(place, Place.CREATOR.createFromParcel(parcel));
	}
}
