/*
 * Shows one promoted app at a time from three categories, and rearranges the three category
 * buttons once per calendar day. onCreate seeds default listings into the preferences on first use
 * and advances a stored day slot from 1 to 7. It uses that slot to pick which of three button
 * views carries each category icon, then either restores the saved category or clicks the first
 * button. Each showX method reads the stored index for its category and hands category and index
 * to showApp. showApp fills in the text and starts two image downloads, whose callbacks ignore
 * results for any app other than the one now shown. currentCategory and appIndex are the state
 * shared by openAppLink, the callbacks and onSaveInstanceState.
 */
package com.jalrino.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.StyleSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.jalrino.R;
import com.jalrino.net.ImageDownloader;
import com.bridavik.helper.BridavikPreferences;
import com.bridavik.net.api.AnalyticsHelper;
import com.jalrino.util.Theme2;
import com.jalrino.util.ThemeManager;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Map;

public class FeaturedAppsActivity extends BridavikBaseActivity {

	/**
	 * Category keys for the settings lookups and for categoryViewMaps. In this class only
	 * lifestyle, entertainment and travel are seeded and mapped to buttons.
	 */
	public static final int CATEGORY_LIFESTYLE = 1024;
	public static final int CATEGORY_ENTERTAINMENT = 1025;
	public static final int CATEGORY_TRAVEL = 1026;
	public static final int CATEGORY_EXTRA_1 = 1027;
	public static final int CATEGORY_EXTRA_2 = 1028;

	private static final String TAG4 = "FeaturedAppsActivity";

	private BridavikPreferences settings;
	private TextView appNameView;
	private TextView descriptionView;
	private TextView categoryLabel;
	/**
	 * Category and index of the app on screen. showApp and the showX methods write them, and
	 * openAppLink, the image callbacks and onSaveInstanceState read them.
	 */
	int currentCategory;
	int appIndex;
	ImageView iconView;
	ImageView screenshotView;
	private View clickArea;
	private Button downloadButton;

	private ImageView lifestyleIcon;
	private ImageView entertainmentIcon;
	private ImageView travelIcon;

	/**
	 * Maps a category key to a map from day slot (1..7) to the id of the view that hosts that
	 * category's icon. The maps use raw types, so every lookup casts.
	 */
	private Map categoryViewMaps = new HashMap();

	/**
	 * For every slot the three maps give three different ids, so each button gets exactly one
	 * category. For example, slot 1 puts lifestyle on category_1, travel on category_2 and
	 * entertainment on category_3, while slot 2 puts entertainment on category_1, travel on
	 * category_2 and lifestyle on category_3.
	 */
	private void initCategoryViews() {
		Map lifeStyleMap = new HashMap();

		lifeStyleMap.put(1, R.id.featured_category_1);
		lifeStyleMap.put(2, R.id.featured_category_3);
		lifeStyleMap.put(3, R.id.featured_category_2);
		lifeStyleMap.put(4, R.id.featured_category_3);
		lifeStyleMap.put(5, R.id.featured_category_2);
		lifeStyleMap.put(6, R.id.featured_category_1);
		lifeStyleMap.put(7, R.id.featured_category_2);

		Map travelMap = new HashMap();

		travelMap.put(1, R.id.featured_category_2);
		travelMap.put(2, R.id.featured_category_2);
		travelMap.put(3, R.id.featured_category_3);
		travelMap.put(4, R.id.featured_category_1);
		travelMap.put(5, R.id.featured_category_1);
		travelMap.put(6, R.id.featured_category_3);
		travelMap.put(7, R.id.featured_category_1);

		Map entertainmentMap = new HashMap();

		entertainmentMap.put(1, R.id.featured_category_3);
		entertainmentMap.put(2, R.id.featured_category_1);
		entertainmentMap.put(3, R.id.featured_category_1);
		entertainmentMap.put(4, R.id.featured_category_2);
		entertainmentMap.put(5, R.id.featured_category_3);
		entertainmentMap.put(6, R.id.featured_category_2);
		entertainmentMap.put(7, R.id.featured_category_3);

		this.categoryViewMaps.put(CATEGORY_LIFESTYLE, lifeStyleMap);
		this.categoryViewMaps.put(CATEGORY_TRAVEL, travelMap);
		this.categoryViewMaps.put(CATEGORY_ENTERTAINMENT, entertainmentMap);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		ThemeManager.setupActionBar(this.app, this, R.string.featured_apps, getSupportActionBar(), true);

		this.settings = this.app.getAppSettings();

		// This must run before the icon lookups below. They unbox the map entries and would throw
		// on a slot or category that has no entry.
		initCategoryViews();

		// The layout has to be set before any findViewById call below.
		setContentView(R.layout.main_featured);

		// Seeding runs before any showX call reads the listings, so the first display always finds
		// data.
		populateAppData();

		// theme

		Theme2 theme = ThemeManager.getCurrentTheme();
		// Only the name and description take the theme's text colour; the category label keeps the
		// layout's colour.
		this.appNameView = ((TextView) findViewById(R.id.featured_app_name));
		this.descriptionView = ((TextView) findViewById(R.id.featured_description));
		this.categoryLabel = ((TextView) findViewById(R.id.featured_in_category));
		this.appNameView.setTextColor(theme.getTextColor());
		this.descriptionView.setTextColor(theme.getTextColor());

		downloadButton = ((Button)findViewById(R.id.featured_download));
		iconView = ((ImageView) findViewById(R.id.featured_icon));
		screenshotView = ((ImageView) findViewById(R.id.featured_screenshot));

		// day slot 1..7, advanced once per calendar day; decides where each category icon goes
		int dayNum = settings.getFeaturedDay();

		// A stored slot below 1 is treated as first use. Slot 1 is stored together with the
		// current time, not midnight.
		if (dayNum < 1) {
			dayNum = 1;
			settings.setFeaturedDay(dayNum);
			settings.setFeaturedDayTime(System.currentTimeMillis());
		} else {
			// Both times are cut back to local midnight, so the comparison counts calendar days
			// rather than 24-hour spans.
			Calendar today = Calendar.getInstance();
			today.set(Calendar.HOUR_OF_DAY, 0);
			today.set(Calendar.MINUTE, 0);
			today.set(Calendar.SECOND, 0);
			today.set(Calendar.MILLISECOND, 0);

			Calendar lastViewed = Calendar.getInstance();
			lastViewed.setTimeInMillis(settings.getFeaturedDayTime());
			lastViewed.set(Calendar.HOUR_OF_DAY, 0);
			lastViewed.set(Calendar.MINUTE, 0);
			lastViewed.set(Calendar.SECOND, 0);
			lastViewed.set(Calendar.MILLISECOND, 0);
			// The slot advances by exactly one however many days have passed. For example, a last
			// visit on Monday in slot 3 and a new visit on Thursday give slot 4, not 6, and slot 7
			// wraps to 1. A second visit on the same day leaves both values unchanged, because the
			// two midnights are equal. After an advance, today's midnight is stored.
			if (today.after(lastViewed)) {
				if (dayNum < 7) {
					dayNum++;
				} else {
					dayNum = 1;
				}
				settings.setFeaturedDay(dayNum);
				settings.setFeaturedDayTime(today.getTimeInMillis());
			}
		}

		// The precondition is that dayNum lies in 1..7, the only keys the maps hold; any other
		// stored value would unbox null here.
		this.lifestyleIcon = ((ImageView) findViewById(((Integer) ((Map) this.categoryViewMaps.get(CATEGORY_LIFESTYLE))
				.get(dayNum)).intValue()));
		this.entertainmentIcon = ((ImageView) findViewById(((Integer) ((Map) this.categoryViewMaps
				.get(CATEGORY_ENTERTAINMENT)).get(dayNum)).intValue()));
		this.travelIcon = ((ImageView) findViewById(((Integer) ((Map) this.categoryViewMaps.get(CATEGORY_TRAVEL)).get(
				dayNum)).intValue()));
		this.lifestyleIcon.setImageResource(R.drawable.btn_category_lifestyle);
		this.entertainmentIcon.setImageResource(R.drawable.btn_category_entertainment);
		this.travelIcon.setImageResource(R.drawable.btn_category_travel);

		this.lifestyleIcon.setOnClickListener(new LifestyleClickListener(this));

		this.entertainmentIcon.setOnClickListener(new EntertainmentClickListener(this));

		this.travelIcon.setOnClickListener(new TravelClickListener(this));
		clickArea = findViewById(R.id.featured_apps_click_area);
		downloadButton.setOnClickListener(new DownloadClickListener(this));
		screenshotView.setOnClickListener(new ScreenshotClickListener(this));

		// A recreated activity restores the category saved in onSaveInstanceState, and a saved
		// value matching none of the three cases shows nothing. A fresh start instead clicks the
		// view at featured_category_1, which displays whichever category today's slot placed
		// there.
		if ((savedInstanceState != null) && (savedInstanceState.containsKey("current_category"))) {
			this.currentCategory = savedInstanceState.getInt("current_category");
			switch (this.currentCategory) {
			case CATEGORY_LIFESTYLE:
				showLifestyle();
				break;
			case CATEGORY_TRAVEL:
				showTravel();
				break;
			case CATEGORY_ENTERTAINMENT:
				showEntertainment();
				break;
			}
		} else {
			findViewById(R.id.featured_category_1).performClick();
		}

		AnalyticsHelper.getInstance().event("featured/open", AnalyticsHelper.asMap());
	}

	final void openAppLink(boolean screenshot) {
		AnalyticsHelper.getInstance().event(screenshot ? "featured/screenshot_clicked" : "featured/download_clicked",
				AnalyticsHelper.asMap());

		Intent intent = new Intent("android.intent.action.VIEW");
		String temp = this.settings.getFeaturedLink(this.currentCategory, this.appIndex);
		intent.setData(Uri.parse((temp.startsWith("http") ? "" : "market://details?id=") + temp));

		startActivity(intent);
	}

	final void showLifestyle() {
		// The stored index for this category is read and then passed back to saveFeaturedIndex,
		// which takes no category. showApp sets currentCategory and appIndex again, so the field
		// order in these methods does not matter.
		this.appIndex = this.settings.getFeaturedIndex(CATEGORY_LIFESTYLE);

		this.settings.saveFeaturedIndex(this.appIndex);
		this.currentCategory = CATEGORY_LIFESTYLE;

		// The label joins two resource strings, each upper-cased, with a space.
		this.categoryLabel.setText(getString(R.string.featured_apps_in_category).toUpperCase() + " "
				+ getString(R.string.featured_apps_lifestyle).toUpperCase());

		showApp(CATEGORY_LIFESTYLE, this.appIndex);
		// The view event fires on every display, including on restore and on the automatic first
		// click.
		AnalyticsHelper.getInstance().event("featured/lifestyle_viewed", null);
		return;
	}

	final void showEntertainment() {
		// Same steps as showLifestyle, with the entertainment key and label.
		this.currentCategory = CATEGORY_ENTERTAINMENT;
		this.appIndex = this.settings.getFeaturedIndex(CATEGORY_ENTERTAINMENT);

		this.settings.saveFeaturedIndex(this.appIndex);

		this.categoryLabel.setText(getString(R.string.featured_apps_in_category).toUpperCase() + " "
				+ getString(R.string.featured_apps_entertainment).toUpperCase());

		showApp(CATEGORY_ENTERTAINMENT, this.appIndex);
		AnalyticsHelper.getInstance().event("featured/entertainment_viewed", null);
		return;
	}

	final void showTravel() {
		// Same steps as showLifestyle, with the travel key and label.
		this.currentCategory = CATEGORY_TRAVEL;
		this.appIndex = this.settings.getFeaturedIndex(CATEGORY_TRAVEL);

		this.settings.saveFeaturedIndex(this.appIndex);

		this.categoryLabel.setText(getString(R.string.featured_apps_in_category).toUpperCase() + " "
				+ getString(R.string.featured_apps_travel).toUpperCase());

		showApp(CATEGORY_TRAVEL, this.appIndex);
		AnalyticsHelper.getInstance().event("featured/travel_viewed", null);
		return;
	}

	/**
	 * Both images are hidden and both spinners shown first, so images from the previous app never
	 * appear beside the new text; the download callbacks undo this.
	 */
	private void showApp(int category, int index) {
		this.iconView.setVisibility(View.GONE);
		this.screenshotView.setVisibility(View.GONE);
		findViewById(R.id.featured_icon_progress).setVisibility(View.VISIBLE);
		findViewById(R.id.featured_screenshot_progress).setVisibility(View.VISIBLE);

		this.currentCategory = category;
		this.appIndex = index;

		String appNameText = this.settings.getFeaturedName(category, index);
		String developerText = this.settings.getFeaturedDeveloper(category, index);
		// For example, name "Notes" and developer "Acme" give "Notes\nby Acme". Bold (style 1)
		// covers 0..5, and the 14dp size covers 5..13, which is the newline, "by " and the
		// developer.
		String appNameAndDeveloper = appNameText + "\n" + "by " + developerText;

		Spannable appNameLabel = new SpannableString(appNameAndDeveloper);
		int endOfAppname = appNameText.length();
		int endOfByText = endOfAppname + "\nby ".length();
		int endOfDeveloper = endOfByText + developerText.length();
		appNameLabel.setSpan(new StyleSpan(1), 0, endOfAppname, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
		appNameLabel.setSpan(new AbsoluteSizeSpan(14, true), endOfAppname, endOfDeveloper, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

		this.appNameView.setText(appNameLabel);

		this.descriptionView.setText(this.settings.getFeaturedDescription(category, index));
		// This frame is what stays visible if the screenshot download fails.
		this.screenshotView.setImageResource(android.R.drawable.picture_frame);

		// Each download gets a new callback. The user can switch categories before a download
		// ends, so each callback checks the URL against the app currently shown before touching
		// any view.
		ImageDownloader.download(this.settings.getFeaturedIconUrl(category, index), null, new IconLoadCallback(this));

		ImageDownloader
				.download(this.settings.getFeaturedScreenshotUrl(category, index), null, new ScreenshotLoadCallback(this));
	}

	/**
	 * Seeds three listings for each category. The description of lifestyle listing 1 serves as the
	 * marker: null, or at most one character, causes every field below to be written, and any
	 * other value leaves all stored listings untouched.
	 */
	private void populateAppData() {
		String nick = this.settings.getFeaturedDescription(FeaturedAppsActivity.CATEGORY_LIFESTYLE, 1);
		if (null == nick || nick.length() <= 1) {
			// Each listing is written as developer, name, description, icon URL, screenshot URL
			// and link, keyed by category and index 1..3.
			this.settings.setFeaturedDeveloper(FeaturedAppsActivity.CATEGORY_LIFESTYLE, 1, "Shopzilla, Inc.");
			this.settings.setFeaturedName(FeaturedAppsActivity.CATEGORY_LIFESTYLE, 1, "Beso Shopping");
			this.settings.setFeaturedDescription(FeaturedAppsActivity.CATEGORY_LIFESTYLE, 1,
					"Beso Shopping app delivers a real-time, personalized Shopping Feed for fashion lovers and avid shoppers. You'll find an intoxicating stream from well-known brands and retailers, mixed with up-and-coming designers and boutiques that you'll fall in love with.");
			// From API 11 (Honeycomb) a suffix is appended to each image URL, "=w300" for icons
			// and "=h900-rw" or "=h900" for screenshots; older releases get the bare URL.
			this.settings.setFeaturedIconUrl(FeaturedAppsActivity.CATEGORY_LIFESTYLE, 1,
					"https://lh6.ggpht.com/RN6GhXqQGgsdIj3yqgEZ21hJSvS11U2FDjRORiWCBuE0DyOzOr5a_EmuFW2225EC_-o" + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? "=w300" : ""));
			this.settings.setFeaturedScreenshotUrl(FeaturedAppsActivity.CATEGORY_LIFESTYLE, 1,
					"https://lh5.ggpht.com/GgqvwdL2a5xYoR5fZx_W47eSJz1d4eo8EVBQp2JwBj1rJk82dDtalMwskqmd5ZaDf_4" + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? "=h900-rw" : ""));
			// This is the only link that starts with "http", so openAppLink opens it as given. The
			// eight other links are package names and go to the store.
			this.settings.setFeaturedLink(FeaturedAppsActivity.CATEGORY_LIFESTYLE, 1, "http://hastrk1.com/serve?action=click&publisher_id=38198&site_id=34214&offer_id=259462&advertiser_sub_campaign=echofonandroid");
			this.settings.setFeaturedDeveloper(FeaturedAppsActivity.CATEGORY_LIFESTYLE, 2, "Urbandroid Team");
			this.settings.setFeaturedName(FeaturedAppsActivity.CATEGORY_LIFESTYLE, 2, "Sleep as Android");
			this.settings.setFeaturedDescription(FeaturedAppsActivity.CATEGORY_LIFESTYLE, 2,
					"Common alarm clocks ignore your sleep cycles, they wake you on schedule no matter your are currently in your deep sleep. Waking up from the deep sleep unpleasant, it makes you tired and it may negatively affect your productivity during the whole day. Sleep as Android is different. It tracks your sleep to find the optimal moment for your wake up. Waking up in light sleep is natural, gentle and it may only be compared to the experience of waking up without any alarm clock.");
			this.settings.setFeaturedIconUrl(FeaturedAppsActivity.CATEGORY_LIFESTYLE, 2,
					"https://lh3.ggpht.com/VrxBMEMmKxwPqZ61hYj1YUI4dhsTrpGpZriTZlRLqcXEAzDyGVHJTAasusYELEHmiIo" + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? "=w300" : ""));
			this.settings.setFeaturedScreenshotUrl(FeaturedAppsActivity.CATEGORY_LIFESTYLE, 2,
					"https://lh6.ggpht.com/jO9tTR-OBvgkv3ON8csjlC31hnJBnBpqeeBFx6onNA1IopPilLjhEsnUvLj03SAhokle" + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? "=h900" : ""));
			this.settings.setFeaturedLink(FeaturedAppsActivity.CATEGORY_LIFESTYLE, 2, "com.urbandroid.sleep");
			this.settings.setFeaturedDeveloper(FeaturedAppsActivity.CATEGORY_LIFESTYLE, 3, "Binnerup Consult");
			this.settings.setFeaturedName(FeaturedAppsActivity.CATEGORY_LIFESTYLE, 3, "My Movies Free");
			this.settings.setFeaturedDescription(FeaturedAppsActivity.CATEGORY_LIFESTYLE, 3,
					"My Movies for Android allows you to catalog your entire movie collection (maximum 50 titles in free version) from our high quality online data service containing data for more than 725,000 DVD, Blu-ray and HD DVD titles from various countries.");
			this.settings.setFeaturedIconUrl(FeaturedAppsActivity.CATEGORY_LIFESTYLE, 3,
					"https://lh5.ggpht.com/oI-ipdxaVs17sqAKzHv8MojImOnkL7Cdvkk7LKeoYL0V4bcfRpaSMwYai-7921hZsCv9" + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? "=w300" : ""));
			this.settings.setFeaturedScreenshotUrl(FeaturedAppsActivity.CATEGORY_LIFESTYLE, 3,
					"https://lh3.ggpht.com/RC7VutNXY3RHIaEoFqLaWTOxMHSCS-OnjqoLgKzvLOBSKkzE8uXxGt5T7-syeq0akQE" + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? "=h900-rw" : ""));
			this.settings.setFeaturedLink(FeaturedAppsActivity.CATEGORY_LIFESTYLE, 3, "dk.mymovies.mymoviesforandroidfree");
			this.settings.setFeaturedDeveloper(FeaturedAppsActivity.CATEGORY_TRAVEL, 1, "Mobiata");
			this.settings.setFeaturedName(FeaturedAppsActivity.CATEGORY_TRAVEL, 1, "FlightTrack Free");
			this.settings.setFeaturedDescription(FeaturedAppsActivity.CATEGORY_TRAVEL, 1,
					"NEW! Introducing a fully redesigned and FREE version of the best flight tracking app out there.");
			this.settings.setFeaturedIconUrl(FeaturedAppsActivity.CATEGORY_TRAVEL, 1,
					"https://lh5.ggpht.com/dpCJ2lAvmVnVeC-69SaphUMnp-F44culeZYGy1dZTACeyhEm5pnLVos7QmkL-MdtoUKB" + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? "=w300" : ""));
			this.settings.setFeaturedScreenshotUrl(FeaturedAppsActivity.CATEGORY_TRAVEL, 1,
					"https://lh3.ggpht.com/OP5s3uOVc5ybGjs1Lab1KXc6s41OdoAwzgvl42uNv5GnncRuqthv7aRGQmZyqg9BxCU" + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? "=h900-rw" : ""));
			this.settings.setFeaturedLink(FeaturedAppsActivity.CATEGORY_TRAVEL, 1, "com.mobiata.flighttrack.free");
			this.settings.setFeaturedDeveloper(FeaturedAppsActivity.CATEGORY_TRAVEL, 2, "CritterMap Software LLC");
			this.settings.setFeaturedName(FeaturedAppsActivity.CATEGORY_TRAVEL, 2, "BackCountry Nav DEMO:Topo Maps");
			this.settings.setFeaturedDescription(FeaturedAppsActivity.CATEGORY_TRAVEL, 2, "Use your Android as an offroad topo mapping GPS with the bestselling outdoor navigation app for Android! ");
			this.settings.setFeaturedIconUrl(FeaturedAppsActivity.CATEGORY_TRAVEL, 2,
					"https://lh6.ggpht.com/zlnyJvLnsFQhIgyZXJ0YlxGOb7wIOVrWDqlFppVqBta3d-utzuiV7PWu8LXhN0tTHA" + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? "=w300" : ""));
			this.settings.setFeaturedScreenshotUrl(FeaturedAppsActivity.CATEGORY_TRAVEL, 2,
					"https://lh5.ggpht.com/Ujqee1JGeCKcKyVyDXYdZOnnB1t8ALmYvPxUW4INnPRy0rs2_ObjDvv29-6_WRlwH6M" + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? "=h900-rw" : ""));
			this.settings.setFeaturedLink(FeaturedAppsActivity.CATEGORY_TRAVEL, 2, "com.crittermap.backcountrynavigator");
			this.settings.setFeaturedDeveloper(FeaturedAppsActivity.CATEGORY_TRAVEL, 3, "skobbler GmbH");
			this.settings.setFeaturedName(FeaturedAppsActivity.CATEGORY_TRAVEL, 3, "GPS Navigation & Maps - light");
			this.settings.setFeaturedDescription(FeaturedAppsActivity.CATEGORY_TRAVEL, 3, "Wherever you are. Maps as you need and want them. To do this the app uses the maps of the superb OpenStreetMap");
			this.settings.setFeaturedIconUrl(FeaturedAppsActivity.CATEGORY_TRAVEL, 3,
					"https://lh4.ggpht.com/KSmvW4ceAFRKvLkJlz0K-Xk6eYBQODhD4DlPtmERxbvp-uJfaeAMynLnnF-edzW1DHE" + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? "=w300" : ""));
			this.settings.setFeaturedScreenshotUrl(FeaturedAppsActivity.CATEGORY_TRAVEL, 3,
					"https://lh4.ggpht.com/rsbTTOjVAkY9sMf8fdhy7uyuXszHYu_rb2xqUmbEyKCiUwz6JXEKrlNg7nr5Zr7WWX0" + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? "=h900-rw" : ""));
			this.settings.setFeaturedLink(FeaturedAppsActivity.CATEGORY_TRAVEL, 3, "com.skobbler.forevermapngtrial");

			this.settings.setFeaturedDeveloper(FeaturedAppsActivity.CATEGORY_ENTERTAINMENT, 1, "Autodesk Inc.");
			this.settings.setFeaturedName(FeaturedAppsActivity.CATEGORY_ENTERTAINMENT, 1, "SketchBook Mobile Express");
			this.settings.setFeaturedDescription(FeaturedAppsActivity.CATEGORY_ENTERTAINMENT, 1,
					"Autodesk SketchBook Mobile Express is a professional-grade paint and drawing application designed for android devices with screen sizes of 7\" and under. SketchBook Mobile Express offers a dedicated set of sketching tools and delivers them through a streamlined and intuitive user interface.");
			this.settings.setFeaturedIconUrl(FeaturedAppsActivity.CATEGORY_ENTERTAINMENT, 1,
					"https://lh6.ggpht.com/TiTVwNQXJXoqlsbOx5eSOyBuuJIppBvr3RX86DShMkI9OjSyUzUw7iG4BepH4Z-tUpft" + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? "=w300" : ""));
			this.settings.setFeaturedScreenshotUrl(FeaturedAppsActivity.CATEGORY_ENTERTAINMENT, 1,
					"https://lh3.ggpht.com/egTxZucoyjAh27YKsSp8B4oQaRXorocArkZ7boV09QDV2prSPzvr5ppFZ_Q99unaI1c" + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? "=h900-rw" : ""));
			this.settings.setFeaturedLink(FeaturedAppsActivity.CATEGORY_ENTERTAINMENT, 1, "com.sketchbookexpress");
			this.settings.setFeaturedDeveloper(FeaturedAppsActivity.CATEGORY_ENTERTAINMENT, 2, "Morgan Reyes");
			this.settings.setFeaturedName(FeaturedAppsActivity.CATEGORY_ENTERTAINMENT, 2, "Scanner Radio");
			this.settings.setFeaturedDescription(FeaturedAppsActivity.CATEGORY_ENTERTAINMENT, 2,
					"Listen to live audio from over 4,100 police and fire scanners, weather radios, and amateur radio repeaters from around the world (primarily in the United States and Australia, with more being added daily) on your phone.");
			this.settings.setFeaturedIconUrl(FeaturedAppsActivity.CATEGORY_ENTERTAINMENT, 2,
					"https://lh6.ggpht.com/CNTsYux2EsaJgYxoIqCN8P7STO6h_KNIDSuJdwN2o2K-LPirEqxxIn9N--mZDFkXQQ" + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? "=w300" : ""));
			this.settings.setFeaturedScreenshotUrl(FeaturedAppsActivity.CATEGORY_ENTERTAINMENT, 2,
					"https://lh5.ggpht.com/1EHmIcKkDvXR0m6IS-zgDFk0g08Uqx-o4Xw3xhEQcpy7EZICqu6rxsSgXd6Mr2hfYj8" + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? "=h900-rw" : ""));
			this.settings.setFeaturedLink(FeaturedAppsActivity.CATEGORY_ENTERTAINMENT, 2, "com.scannerradio");
			this.settings.setFeaturedDeveloper(FeaturedAppsActivity.CATEGORY_ENTERTAINMENT, 3, "Elokence");
			this.settings.setFeaturedName(FeaturedAppsActivity.CATEGORY_ENTERTAINMENT, 3, "Akinator the Genie FREE");
			this.settings.setFeaturedDescription(FeaturedAppsActivity.CATEGORY_ENTERTAINMENT, 3,
					"Akinator can read your mind and tell you what character you are thinking about, just by asking a few questions. Think of a real or fictional character and Akinator will try to guess who it is. Will you dare challenge the Genie?");
			this.settings.setFeaturedIconUrl(FeaturedAppsActivity.CATEGORY_ENTERTAINMENT, 3,
					"https://lh4.ggpht.com/ZqeqVpm0nPVT5tHmnT5xreOWnDghhQWxnn07uHf4J86zW3LC1_KG2C55gycrbZv7dMA" + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? "=w300" : ""));
			this.settings.setFeaturedScreenshotUrl(FeaturedAppsActivity.CATEGORY_ENTERTAINMENT, 3,
					"https://lh3.ggpht.com/dmGh0Olt0UlFoudcOBcDUEpOk0n096JPZSEUFZ9zAot8QifiHJ_k1JvIXpU9RBu1duNr" + (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB ? "=h900-rw" : ""));
			this.settings.setFeaturedLink(FeaturedAppsActivity.CATEGORY_ENTERTAINMENT, 3, "com.digidust.elokence.akinator.freemium");
		}
	}

	@Override
	protected void onSaveInstanceState(Bundle outState) {
		super.onSaveInstanceState(outState);
		// Only the category is saved. On restore the showX method reads the index back from
		// settings.
		outState.putInt("current_category", this.currentCategory);
	}

	/** Shows the lifestyle app. */
	static final class LifestyleClickListener implements View.OnClickListener {
		private final FeaturedAppsActivity activity;

		LifestyleClickListener(FeaturedAppsActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.showLifestyle();
		}
	}

	/** Shows the entertainment app. */
	static final class EntertainmentClickListener implements View.OnClickListener {
		private final FeaturedAppsActivity activity;

		EntertainmentClickListener(FeaturedAppsActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.showEntertainment();
		}
	}

	/** Shows the travel app. */
	static final class TravelClickListener implements View.OnClickListener {
		private final FeaturedAppsActivity activity;

		TravelClickListener(FeaturedAppsActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.showTravel();
		}
	}

	/** Opens the shown app's store page. */
	static final class DownloadClickListener implements View.OnClickListener {
		private final FeaturedAppsActivity activity;

		DownloadClickListener(FeaturedAppsActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.openAppLink(false);
		}
	}

	/** A tap on the screenshot also opens the store page. */
	static final class ScreenshotClickListener implements View.OnClickListener {
		private final FeaturedAppsActivity activity;

		ScreenshotClickListener(FeaturedAppsActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.openAppLink(true);
		}
	}

	/** Puts the downloaded icon in place of its spinner; a failed download leaves the icon hidden. */
	static final class IconLoadCallback implements ImageDownloader.Callback {
		private final FeaturedAppsActivity activity;

		IconLoadCallback(FeaturedAppsActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onImageLoaded(String url, Bitmap bitmap) {
			// Ignores late results. The URL must equal the icon URL for the current category and
			// index, so a download started for a previously shown app has no effect.
			if (!url.equals(activity.settings.getFeaturedIconUrl(activity.currentCategory, activity.appIndex))) {
				return;
			}
			activity.iconView.setImageBitmap(bitmap);
			activity.iconView.setVisibility(View.VISIBLE);
			activity.findViewById(R.id.featured_icon_progress).setVisibility(View.GONE);
		}

		@Override
		public void onImageFailed(String url) {
			// On failure only the spinner is removed, and iconView stays hidden as showApp left
			// it.
			if (!url.equals(activity.settings.getFeaturedIconUrl(activity.currentCategory, activity.appIndex))) {
				return;
			}
			activity.findViewById(R.id.featured_icon_progress).setVisibility(View.GONE);
		}
	}

	/** Puts the downloaded screenshot in place of its spinner; on failure the placeholder frame shows. */
	static final class ScreenshotLoadCallback implements ImageDownloader.Callback {
		private final FeaturedAppsActivity activity;

		ScreenshotLoadCallback(FeaturedAppsActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onImageLoaded(String url, Bitmap bitmap) {
			// Same staleness check as the icon callback, against the screenshot URL.
			if (!url.equals(activity.settings.getFeaturedScreenshotUrl(activity.currentCategory, activity.appIndex))) {
				return;
			}
			activity.screenshotView.setImageBitmap(bitmap);
			activity.screenshotView.setVisibility(View.VISIBLE);
			activity.findViewById(R.id.featured_screenshot_progress).setVisibility(View.GONE);
		}

		@Override
		public void onImageFailed(String url) {
			if (!url.equals(activity.settings.getFeaturedScreenshotUrl(activity.currentCategory, activity.appIndex))) {
				return;
			}
			// Unlike the icon, a failed screenshot still makes its view visible, showing the frame
			// placeholder set in showApp.
			activity.screenshotView.setVisibility(View.VISIBLE);
			activity.findViewById(R.id.featured_screenshot_progress).setVisibility(View.GONE);
		}
	}
}
