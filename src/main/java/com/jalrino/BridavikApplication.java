/*
 * Holds the app-wide state. On process start it builds the shared preferences object, records the
 * screen density, and initializes the data, service, network, image, content and analytics
 * singletons in a fixed order; other code then reaches that state through the static instance.
 * Settings are read by several steps here, so they are created first, and the timeline store gets
 * its settings copied in from them. The image caches, theme manager, sound player and slide menu
 * settings are created on first request and then reused.
 */
package com.jalrino;

import android.app.Activity;

import com.jalrino.data.account.ContentManager;
import com.jalrino.data.account.DataStore;
import com.jalrino.data.account.ServiceManager;
import com.bridavik.dao.sqlite.TwitterApiPlus;
import com.bridavik.helper.BridavikPreferences;
import com.bridavik.net.api.AnalyticsHelper;
import com.bridavik.net.ImageCache2;
import com.bridavik.net.NetworkManager;
import com.bridavik.ui.themes.sound.SoundThemePlayer;
import com.bridavik.ui.uberbar.SlideMenuSettings;
import com.jalrino.net.cache.DiskCacheConfig;
import com.jalrino.net.cache.ImageCache;
import com.jalrino.ui.image.cache.AvatarCache;
import com.jalrino.util.ThemeManager;
import com.jalrino.util.DisplayMetricsHolder;

public class BridavikApplication extends android.app.Application 
{

	private static final String TAG = "BridavikApplication";
	 

	private static AvatarCache avatarCache ;

	// Settings class	
	private static BridavikPreferences appSettings = null;
	
	private static boolean	active = true;
	
	private static BridavikApplication instance;
	private static ImageCache imageCache = null;
	
	private ThemeManager themeManager = null;
	
	@Override
	public void onCreate() 
	{
		super.onCreate();
		
		// appSettings is static, so a settings object made earlier in the same process is kept. It
		// must exist before getTimelineManager and initAvatarCache below, which both read it.
		if (appSettings == null) {
			appSettings = new BridavikPreferences(this);
		}
		
		// Set before the managers are initialized, so getInstance returns this object from here
		// on; before onCreate runs it returns null.
		instance = this;
		
		DisplayMetricsHolder.density = getResources().getDisplayMetrics().density;
		
		DataStore.getInstance().init(this);

		ServiceManager.getInstance().init( this );
		
		NetworkManager.getInstance().init(this);
		
		ImageCache2.init(this);
		
		// Called for its side effect of copying the timeline settings from appSettings into the
		// DataStore singleton; the returned store is dropped.
		getTimelineManager();
		
		initAvatarCache();
		ContentManager.getInstance().init( this );
		AnalyticsHelper.getInstance().init(this);
		
	}
	
	public void initAvatarCache()
	{
		// Replaces any existing cache and is given the settings object current at this moment.
		avatarCache = new AvatarCache( this.getApplicationContext(), appSettings );
	}
	
	public AvatarCache getAvatarCache()
	{
		// Builds the cache when it is still null, for example if this is called before onCreate
		// reaches initAvatarCache.
		if (avatarCache == null)
		{
			initAvatarCache();
		}

		return avatarCache;
		
	}
	
	/**
	 * Swaps in a fresh settings object. Objects built from the old one, such as the sound player
	 * and the avatar cache, are not rebuilt here.
	 */
	public synchronized void resetAppSettings() {
		appSettings = new BridavikPreferences(this);
	}
	
	public synchronized BridavikPreferences getAppSettings() {		
		return appSettings;
	}

	public BridavikPreferences getPrefs() {
		return getAppSettings();
	}

	/**
	 * The Twitter client with its local store.
	 */
	public TwitterApiPlus getCachedApi() {
		return TwitterApiPlus.getInstance();
	}

	/** The local store (outbox, followers, hashtags ...); the same object as getCachedApi(). */
	public TwitterApiPlus getDatabase() {
		return getCachedApi();
	}

	/**
	 * Each call reapplies the current timeline settings, so after resetAppSettings the next call
	 * pushes the new values into the shared store.
	 */
	public synchronized DataStore getTimelineManager() {
		DataStore store = DataStore.getInstance();
		store.setTimelineSettings(appSettings.getTimelineSettings());
		return store;
	}
	
	public static BridavikApplication fromActivity(Activity activity) 
	{
		return (BridavikApplication) activity.getApplication();
	}

	public static BridavikApplication getInstance() {		
		return instance;
	}

	public static BridavikApplication getApp() {
		return instance;
	}

	/**
	 * @return the active
	 */
	public boolean isActive() {
		return active;
	}

	/**
	 * @param active the active to set
	 */
	public void setActive(boolean active) {
		// active is static, so the flag is shared by every caller, whichever instance sets it.
		BridavikApplication.active = active;
	}
	
	
	private SoundThemePlayer soundThemePlayer;
	private SlideMenuSettings slideMenuSettings;

	/** Plays the sounds of user actions; made on first use. */
	public synchronized SoundThemePlayer getSoundThemePlayer() {
		if (soundThemePlayer == null) {
			soundThemePlayer = new SoundThemePlayer(this, getAppSettings());
		}
		return soundThemePlayer;
	}

	/** The main screen's tabs, as stored in the database (ubconfig); made on first use. */
	public synchronized SlideMenuSettings getSlideMenuSettings() {
		if (slideMenuSettings == null) {
			slideMenuSettings = new SlideMenuSettings(this, this);
		}
		return slideMenuSettings;
	}

	public synchronized ThemeManager getThemeManager()
	{
		if (themeManager == null)
		{
			themeManager = new ThemeManager(getApplicationContext(), this);
		}
		
		return themeManager;
	}
	
	public synchronized ImageCache getImageCache()
	{
		// Built once and kept in a static field, so later calls return the same cache.
		if (imageCache == null)
		{
			DiskCacheConfig diskCacheConfig;
			// Disk cache named "imageCache", with 0.25 passed as its memory share.
			diskCacheConfig = new DiskCacheConfig(this, "imageCache");
			diskCacheConfig.setMemCacheSizePercent(this, (float)0.25);  
			imageCache = new ImageCache(diskCacheConfig);
		}
		
		return imageCache;
	}

}
