/*
 * Lets later lookups reuse users and tweets without reloading them. Each getter unwraps the soft
 * reference. If the GC has cleared it, the getter removes the stale key and returns null, the same
 * result as a miss. clear empties both maps and then requests a collection.
 */
package com.bridavik.misc;

import android.util.Log;

import com.jalrino.model.twitter.Tweet;
import com.jalrino.model.twitter.User;

import java.lang.ref.SoftReference;
import java.util.HashMap;

/**
 * Process-wide cache of users by screen name and tweets by id. Soft references let the GC reclaim
 * entries under memory pressure. The maps are plain HashMaps, accessed only from synchronized methods.
 */
public class RuntimeCache {

	private static final String TAG = "RuntimeCache";
	
	/**
	 * Set on the first getInstance call; the static maps are allocated only by the private
	 * constructor, so they exist only after that call.
	 */
	private static RuntimeCache instance = null;
	
	private static HashMap<String, SoftReference<User>> userCache;
	private static HashMap<Long, SoftReference<Tweet>> tweetCache;
	
	private RuntimeCache() {
		userCache = new HashMap<String, SoftReference<User>>(); 
		tweetCache = new HashMap<Long, SoftReference<Tweet>>(); 
	}
	
	public static synchronized RuntimeCache getInstance() {
		if (instance == null) {
			instance = new RuntimeCache();
		}
		return instance;
	}
	
	public synchronized void addUser(User user) {
		if (user == null) {
			return;
		}
		
		Log.d(TAG, "adding user");
		// Keyed by screen name, so a later user with the same name replaces the earlier entry.
		userCache.put(user.screenName, new SoftReference<User>(user));
	}
	
	public synchronized User getUser(String screenName) {
		Log.d(TAG, "getUser " + screenName);
		Log.d(TAG, "in cache? " + userCache.containsKey(screenName));
		
		SoftReference<User> user = userCache.get(screenName);
		
		if (user == null) {
			return null;
		}
		
		User cachedUser = user.get();
		
		if (cachedUser == null) {
			Log.d(TAG, "Key exists, but value is null. User was deleted by GC.");
			// Removing the cleared entry stops the map from keeping keys whose values are gone.
			userCache.remove(screenName);
			return null;
		}
		else {
			return cachedUser;
		}
	}

	public synchronized void addTweet(Tweet tweet) {
		if (tweet == null) {
			return;
		}
		
		Log.d(TAG, "adding tweet");
		// The id is boxed to Long as the key, so a later tweet with the same id replaces the
		// entry.
		tweetCache.put(tweet.id, new SoftReference<Tweet>(tweet));
	}
	
	public synchronized Tweet getTweet(long id) {
		Log.d(TAG, "getTweet with id=" + id);
		Log.d(TAG, "in cache? " + tweetCache.containsKey(id));
		
		SoftReference<Tweet> tweet = tweetCache.get(id);
		
		if (tweet == null) {
			return null;
		}
		
		Tweet cachedTweet = tweet.get();
		
		if (cachedTweet == null) {
			Log.d(TAG, "Key exists, but value is null. Tweet was deleted by GC.");
			tweetCache.remove(id);
			return null;
		}
		else {
			return cachedTweet;
		}
	}
	
	public synchronized void clear() {
		userCache.clear();
		tweetCache.clear();
		// System.gc is only a request, and the runtime may ignore it.
		System.gc();
	}
	
}
