package com.jalrino.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.support.v4.app.NavUtils;
import android.support.v4.app.TaskStackBuilder;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;

import com.actionbarsherlock.app.SherlockPreferenceActivity;
import com.actionbarsherlock.view.MenuItem;
import com.jalrino.BridavikApplication;
import com.jalrino.BridavikMain;
import com.jalrino.R;
import com.jalrino.util.ThemeManager;
import com.jalrino.model.twitter.SavedSearchCompat;
import com.jalrino.model.twitter.Tweet;
import com.solronex.model.twitter.TrendingLocation;
import com.jalrino.net.ErrorReceivers;
import com.jalrino.service.ErrorBroadcastReceiver;
import com.jalrino.ui.adapters.SearchResultsAdapter;
import com.jalrino.ui.widgets.LargeTextPreferenceCategory;
import com.bridavik.helper.ActivityHelper;
import com.bridavik.helper.CrashAvoidanceHelper;

import java.util.ArrayList;
import java.util.List;

/**
 * Search hub built on a preference screen. It lists saved searches, trends and a nearby entry, and
 * replaces the nearby entry with per-term search options once text is typed.
 */
public class SearchActivity extends SherlockPreferenceActivity {
	public static final String TWEETS_KEY = "search_tweets";
	public static final String NEARBY_KEY = "search_nearby";
	public static final String PEOPLE_KEY = "search_people";
	public static final String NEARBY_GENERAL_KEY = "search_nearby_general";
	public static final String TERM_KEY = "search_term";
	public static final String HIDE_SAVE_KEY = "hide_save";
	
	private static final String TAG = "SearchActivity";
	
	private static final int MAX_RESULTS = 3;
	
	BridavikApplication app;
	
	PreferenceScreen searchScreen;
	PreferenceCategory savedSearchesCategory;
	
	LargeTextPreferenceCategory trendsCategory;
	List savedSearches = new ArrayList();
	/** Trends Support */
	List trendLocations = new ArrayList();
    List tweetResults = new ArrayList();

    long trendLocationId = 1L;
    
    EditText searchEditText;
    
    private ImageButton searchButton;
    private int theme;
	private Preference nearbyPreference;
	private ErrorBroadcastReceiver errorReceiver;
	private Handler handler;

	SearchResultsAdapter resultsAdapter;
	Preference trendsPreference;
	Preference trendsLoadingPreference;
	
	
    @Override
	protected void onStart() {
		super.onStart();
		
		// The receiver is created once and reused on every start, so onStop always unregisters the
		// same instance that was registered.
		if (errorReceiver == null) {
			errorReceiver = new ErrorBroadcastReceiver(this, handler);
		}
		ErrorReceivers.register(this, errorReceiver, new String[] {"com.jalrino.networkerror", "com.jalrino.info"});
		
		
		// When opened with a screen name, it immediately runs a search for "@name" and closes
		// itself, so the search screen is never shown. For example, "alice" becomes "@alice".
		if (getIntent() != null && getIntent().hasExtra("EXTRA_USER_SCREEN_NAME")) {
			String screenName = "@" + getIntent().getExtras().getString("EXTRA_USER_SCREEN_NAME");
			ActivityHelper.performSearch(this, screenName, isSavedSearch(screenName));
			this.finish();
		}
	}

	

	@Override
	protected void onStop() {
		super.onStop();
		
		// Pairs with the registration in onStart, so the receiver is only registered while the
		// activity is visible.
		ErrorReceivers.unregister(this, errorReceiver);
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		// The handler is created first because the error receiver built in onStart is given this
		// handler.
		handler = new Handler();
    	app = BridavikApplication.fromActivity(this);
    	
    	// The theme has to be applied before super.onCreate so the window and inflated views pick
    	// it up.
    	theme = app.getAppSettings().getThemeResId();
        setTheme(theme);
        super.onCreate(savedInstanceState);
        
        // Lets this screen appear above the lock screen and dismiss the keyguard.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        
        getListView().setOnItemLongClickListener(new NearbyItemLongClickListener(this));
        
        addPreferencesFromResource(R.xml.main_search);
        
        // add the error bar when the content view is a FrameLayout
        View target = this.findViewById(android.R.id.content);
        if (target instanceof FrameLayout) {
	        ViewGroup parent = (ViewGroup)target;
	        LayoutInflater.from(this).inflate(R.layout.partial_error_bar, parent, true);
        }
        
        searchScreen = (PreferenceScreen) findPreference("search_screen");
        
        // Inflated without a parent because the box becomes the action bar's custom view further
        // down.
        View searchBox = LayoutInflater.from(this).inflate(R.layout.partial_searchbox, null);
        searchEditText = (EditText) searchBox.findViewById(R.id.search_edittext);
		
		searchButton = (ImageButton) searchBox.findViewById(R.id.search_btn);
		searchButton.setImageDrawable(ThemeManager.getInstance().getSearchDrawable());
		searchButton.setOnClickListener(new SearchButtonClickListener(this));
		
		searchEditText.setOnEditorActionListener(new SearchEditorActionListener2(this));
		searchEditText.addTextChangedListener(new SearchTextWatcher2(this));
		
		nearbyPreference = (Preference) findPreference("nearby_tweets");
		nearbyPreference.setOnPreferenceClickListener(new NearbyClickListener(this));
		
		trendsLoadingPreference = (Preference) findPreference("trends_loading");
		
		// The suggested category is removed from the screen, although SuggestedSearchesTask still
		// runs.
		Preference hiddenPreference = (PreferenceCategory) findPreference("suggested_cat");
		getPreferenceScreen().removePreference(hiddenPreference);
		savedSearchesCategory = (PreferenceCategory) findPreference("saved_searches_cat");
        
		trendsCategory = (LargeTextPreferenceCategory) findPreference("trends_cat");
		// The title shows the default location name until a real trend location is known.
		trendsCategory.setTitle(CrashAvoidanceHelper.getString(this, R.string.menu_trends) + ": " + CrashAvoidanceHelper.getString(this, R.string.trending_default_location_name));
		trendsCategory.setClickListener(new TrendsClickListener(this));
		
        // Overrides the initial default of 1 with the location stored in settings.
        trendLocationId = app.getAppSettings().getTrendsLocationWoeid();
				
        new SuggestedSearchesTask(this).execute();
        

		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setCustomView(searchBox);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
    
    
	/**
	 * Hides the soft keyboard so it does not stay open after the activity leaves the foreground.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
	}



	@Override
	protected void onResume() {
		super.onResume();
		
		// Saved searches and trends are reloaded on every resume, so changes made on other screens
		// show up on return.
		this.loadSavedSearches();
		this.loadSearchData();
		
		// The text is trimmed, so whitespace-only input counts as empty and shows the nearby entry
		// instead of the options.
		this.updateSearchOptions(searchScreen, searchEditText.getText().toString().trim());
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    case android.R.id.home:
	    	// Below API 16, up navigation goes through NavUtils and rebuilds a back stack when
	    	// needed. From API 16 on, the main screen is launched directly.
	    	if(Build.VERSION.SDK_INT < 16){
		    	Intent upIntent = new Intent(this, BridavikMain.class);
			    if (NavUtils.shouldUpRecreateTask(this, upIntent)) {
			        // This activity is NOT part of this app's task, so create a new task
			        // when navigating up, with a synthesized back stack.
			        TaskStackBuilder.create(this)
			                // Add all of this activity's parents to the back stack
			                .addNextIntent(upIntent)
			                // Navigate up to the closest parent
			                .startActivities();
			        finish();
			    } else {
			        // This activity is part of this app's task, so simply
			        // navigate up to the logical parent activity.
			        NavUtils.navigateUpTo(this, upIntent);
			    }
	    	} else {
	    		// JellyBean and above
			    Intent homeIntent = new Intent(this, BridavikMain.class); 
	            // CLEAR_TOP brings an existing main screen to the front and removes the activities
	            // above it.
	            homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | 
	            		Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            startActivity(homeIntent);
	            finish();
	            
	    	}
	    	break;
	    }
	    // The superclass result is returned even after home has been handled here.
	    return super.onOptionsItemSelected(item);
	}
	
	private boolean isSavedSearch(String term){
		for(SavedSearchCompat savedSearch : (List<SavedSearchCompat>) savedSearches){
			if(savedSearch.getQuery().toString().equalsIgnoreCase(term)){
				return true;
			}
		}
		
		return false;
	}
	
	final void loadSavedSearches() {
		new SavedSearchesTask(this).execute();
	}
	
	private void loadSearchData() {
		new TrendsLoadTask(this).execute();
		new SuggestedSearchesTask(this).execute();
	}
	
	/**
	 * Returns the default location name when the id is not in trendLocations, for example before
	 * trends have loaded.
	 */
	private String getTrendLocationName(long location) {
		String name = CrashAvoidanceHelper.getString(this, R.string.trending_default_location_name);
		for(TrendingLocation trendLocation : (List<TrendingLocation>) trendLocations){
			if(trendLocation.getWoeid() == location){
				name = trendLocation.getName();
				break;
			}
		}
		
		return name;
	}
	
	/**
	 * i must be a valid index into tweetResults.
	 */
	private Preference buildResultPreference(int i) {
		Preference result = new Preference(this);
		result.setLayoutResource(R.layout.partial_search_list_item);
		result.setTitle(((Tweet)tweetResults.get(i)).getText().toString());
		result.setOnPreferenceClickListener(new ResultClickListener(this));
		return result;
	}

	/**
	 * Builds the options category on first use, with order 0 so it sits at the top. An empty term
	 * hides the category and shows nearby. Otherwise the four option titles are filled from their
	 * templates using the term.
	 */
	final void updateSearchOptions(PreferenceScreen screen, String term) {
		PreferenceCategory searchOptsCategory = (PreferenceCategory) screen.findPreference("search_opts_cat");
		// After an empty term removes the category from the screen, this lookup fails on the next
		// call and a fresh category is built.
		if(searchOptsCategory == null){
			searchOptsCategory = new PreferenceCategory(this);
			searchOptsCategory.setOrder(0);
			searchOptsCategory.setKey("search_opts_cat");
			screen.addPreference(searchOptsCategory);
			
			Preference tweetSearch = new Preference(this);
			tweetSearch.setKey("search_opt_tweets");
			Preference nearbySearch = new Preference(this);
			nearbySearch.setKey("search_opt_near");
			Preference peopleSearch = new Preference(this);
			peopleSearch.setKey("search_opt_people");
			Preference gotoSearch = new Preference(this);
			gotoSearch.setKey("search_opt_user");
			
			searchOptsCategory.addPreference(tweetSearch);
			searchOptsCategory.addPreference(nearbySearch);
			searchOptsCategory.addPreference(peopleSearch);
			searchOptsCategory.addPreference(gotoSearch);
		}
		
		if(term.length() == 0){
			screen.addPreference(nearbyPreference);
			screen.removePreference(searchOptsCategory);
			
		} else {
			Preference twitterOpt = searchOptsCategory.findPreference("search_opt_tweets");
			twitterOpt.setLayoutResource(R.layout.partial_search_list_item);
			
			Preference nearbyOpt = searchOptsCategory.findPreference("search_opt_near");
			nearbyOpt.setLayoutResource(R.layout.partial_search_list_item);
			
			Preference peopleOpt = searchOptsCategory.findPreference("search_opt_people");
			peopleOpt.setLayoutResource(R.layout.partial_search_list_item);
			
			Preference gotoOpt = searchOptsCategory.findPreference("search_opt_user");
			gotoOpt.setLayoutResource(R.layout.partial_search_list_item);
			
			screen.removePreference(nearbyPreference);
			
			// The term is the format argument of each template string.
			twitterOpt.setTitle(String.format(CrashAvoidanceHelper.getString(this, R.string.search_opt_tweets_template), term));
			nearbyOpt.setTitle(String.format(CrashAvoidanceHelper.getString(this, R.string.search_opt_nearby_template), term));
			peopleOpt.setTitle(String.format(CrashAvoidanceHelper.getString(this, R.string.search_opt_people_template), term));
			gotoOpt.setTitle(String.format(CrashAvoidanceHelper.getString(this, R.string.search_opt_goto_template), term));
			
			// Listeners are set again on every call with a non-empty term.
			peopleOpt.setOnPreferenceClickListener(new PeopleClickListener(this));
			gotoOpt.setOnPreferenceClickListener(new UserClickListener(this));
			nearbyOpt.setOnPreferenceClickListener(new NearbyOptionClickListener(this));
			twitterOpt.setOnPreferenceClickListener(new TweetsOptionClickListener(this));
		}		
	}
}
