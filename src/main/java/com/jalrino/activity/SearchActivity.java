/*
 * Builds the search screen as a preference list under a search box placed in the action bar.
 * Typing a term swaps the nearby row for four search options, while the lower rows show saved
 * searches and trends that background tasks load. onCreate finds the XML preferences and wires the
 * listeners. Each onResume starts SavedSearchesTask, TrendsLoadTask and SuggestedSearchesTask, and
 * their onPostExecute steps rebuild their categories on the UI thread. The static nested listeners
 * and tasks hold the activity and share its fields: savedSearches, trendLocations, trendLocationId
 * and tweetResults. An error receiver is registered only between onStart and onStop.
 */
package com.jalrino.activity;

import android.Manifest;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.widget.AdapterView;
import android.widget.TextView;
import android.widget.Toast;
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
import com.bridavik.dao.sqlite.AccountManager;
import com.bridavik.dao.sqlite.TwitterApiPlus;
import com.bridavik.model.twitter.SavedSearch;
import com.bridavik.model.twitter.TwitterAccount;
import com.bridavik.net.NetworkManager;
import com.bridavik.net.api.twitter.TwitterApiWrapper;
import com.bridavik.ui.adapter.TrendingsAdapter;
import com.jalrino.model.twitter.SavedSearchCompat;
import com.jalrino.model.twitter.Suggestion;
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

public class SearchActivity extends SherlockPreferenceActivity {
	public static final String TWEETS_KEY = "search_tweets";
	/**
	 * NEARBY_KEY, PEOPLE_KEY and NEARBY_GENERAL_KEY are set as the intent action by startSearch.
	 * NEARBY_GENERAL_KEY always goes with an empty term.
	 */
	public static final String NEARBY_KEY = "search_nearby";
	public static final String PEOPLE_KEY = "search_people";
	public static final String NEARBY_GENERAL_KEY = "search_nearby_general";
	/**
	 * Extra name under which startSearch puts the trimmed term, or "" for the general nearby
	 * search.
	 */
	public static final String TERM_KEY = "search_term";
	public static final String HIDE_SAVE_KEY = "hide_save";
	
	private static final String TAG = "SearchActivity";
	
	/**
	 * Caps both the suggested rows and the trend rows shown before the "discover more" row.
	 */
	private static final int MAX_RESULTS = 3;
	
	BridavikApplication app;
	
	PreferenceScreen searchScreen;
	PreferenceCategory savedSearchesCategory;
	
	LargeTextPreferenceCategory trendsCategory;
	/**
	 * Raw list of SavedSearchCompat. SavedSearchesTask replaces its contents on the UI thread, and
	 * isSavedSearch reads it.
	 */
	List savedSearches = new ArrayList();
	/** Trends Support */
	List trendLocations = new ArrayList();
    /**
     * Every trend from the last successful load, in order. buildResultPreference and the "discover
     * more" row index into it.
     */
    List tweetResults = new ArrayList();

    /**
     * Location id for trends. It stays 1 only until onCreate reads the saved setting, and the
     * location picker changes it.
     */
    long trendLocationId = 1L;
    
    EditText searchEditText;
    
    private ImageButton searchButton;
    private int theme;
	private Preference nearbyPreference;
	private ErrorBroadcastReceiver errorReceiver;
	private Handler handler;

	SearchResultsAdapter resultsAdapter;
	/**
	 * The "discover more" row. A fresh one is built by each load that returns more than
	 * MAX_RESULTS trends.
	 */
	Preference trendsPreference;
	/**
	 * Row from the XML that TrendsLoadTask moves into the trends category while a load runs.
	 */
	Preference trendsLoadingPreference;
	
	
    @Override
	protected void onStart() {
		super.onStart();
		
		// The receiver is built once and reused on every later start. It needs the handler made in
		// onCreate.
		if (errorReceiver == null) {
			errorReceiver = new ErrorBroadcastReceiver(this, handler);
		}
		// Listens only for these two broadcast actions, and only while started. onStop unregisters
		// this same object.
		ErrorReceivers.register(this, errorReceiver, new String[] {"com.jalrino.networkerror", "com.jalrino.info"});
		
		
		// When opened with a screen name, runs the search for "@" plus that name at once and
		// closes, e.g. "jack" becomes "@jack". The saved flag is checked against whatever
		// savedSearches holds at this moment.
		if (getIntent() != null && getIntent().hasExtra("EXTRA_USER_SCREEN_NAME")) {
			String screenName = "@" + getIntent().getExtras().getString("EXTRA_USER_SCREEN_NAME");
			ActivityHelper.performSearch(this, screenName, isSavedSearch(screenName));
			this.finish();
		}
	}

	

	@Override
	protected void onStop() {
		super.onStop();
		
		// Pairs with the register call in onStart, so broadcasts stop reaching this screen once it
		// is no longer visible.
		ErrorReceivers.unregister(this, errorReceiver);
	}

	@Override
    protected void onCreate(Bundle savedInstanceState) {
		// Created first because the error receiver built in onStart is given this handler.
		handler = new Handler();
    	app = BridavikApplication.fromActivity(this);
    	
    	// The theme is applied before super.onCreate so the views created from here on use it.
    	theme = app.getAppSettings().getThemeResId();
        setTheme(theme);
        super.onCreate(savedInstanceState);
        
        // Keeps this screen from appearing above the lock screen or dismissing the keyguard.
        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        
        // Set on the whole list. The listener itself filters down to saved-search rows.
        getListView().setOnItemLongClickListener(new NearbyItemLongClickListener(this));
        
        // Must come before the findPreference calls below, which look up rows defined in this XML.
        addPreferencesFromResource(R.xml.main_search);
        
        // add the error bar when the content view is a FrameLayout
        View target = this.findViewById(android.R.id.content);
        // The error bar is inflated only when the content view is a FrameLayout, and it is
        // attached as that layout's last child.
        if (target instanceof FrameLayout) {
	        ViewGroup parent = (ViewGroup)target;
	        LayoutInflater.from(this).inflate(R.layout.partial_error_bar, parent, true);
        }
        
        searchScreen = (PreferenceScreen) findPreference("search_screen");
        
        // Inflated without a parent. It becomes the action bar's custom view at the end of this
        // method.
        View searchBox = LayoutInflater.from(this).inflate(R.layout.partial_searchbox, null);
        searchEditText = (EditText) searchBox.findViewById(R.id.search_edittext);
		
		searchButton = (ImageButton) searchBox.findViewById(R.id.search_btn);
		searchButton.setImageDrawable(ThemeManager.getInstance().getSearchDrawable());
		searchButton.setOnClickListener(new SearchButtonClickListener(this));
		
		searchEditText.setOnEditorActionListener(new SearchEditorActionListener2(this));
		searchEditText.addTextChangedListener(new SearchTextWatcher2(this));
		
		nearbyPreference = findPreference("nearby_tweets");
		nearbyPreference.setOnPreferenceClickListener(new NearbyClickListener(this));
		
		trendsLoadingPreference = findPreference("trends_loading");
		
		// Taken off the screen before the SuggestedSearchesTask below starts, so that task's
		// onPreExecute lookup finds nothing.
		Preference hiddenPreference = (PreferenceCategory) findPreference("suggested_cat");
		getPreferenceScreen().removePreference(hiddenPreference);
		savedSearchesCategory = (PreferenceCategory) findPreference("saved_searches_cat");
        
		trendsCategory = (LargeTextPreferenceCategory) findPreference("trends_cat");
		// Shows the default location name until a trends load retitles the category through
		// getTrendLocationName.
		trendsCategory.setTitle(CrashAvoidanceHelper.getString(this, R.string.menu_trends) + ": " + CrashAvoidanceHelper.getString(this, R.string.trending_default_location_name));
		trendsCategory.setClickListener(new TrendsClickListener(this));
		
        // The saved location replaces the default 1 before any trends load, since TrendsLoadTask
        // first runs from onResume.
        trendLocationId = app.getAppSettings().getTrendsLocationWoeid();
				
        new SuggestedSearchesTask(this).execute();
        

		// Puts the search box in place of the title and shows the up arrow that
		// onOptionsItemSelected handles.
		getSupportActionBar().setDisplayShowCustomEnabled(true);
		getSupportActionBar().setCustomView(searchBox);
		getSupportActionBar().setDisplayShowTitleEnabled(false);
		getSupportActionBar().setDisplayHomeAsUpEnabled(true);
	}
    
    
	@Override
	protected void onPause() {
		// After the base pause, hides the soft keyboard using the search box's window token.
		super.onPause();
		((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(searchEditText.getWindowToken(), 0);
	}



	@Override
	protected void onResume() {
		super.onResume();
		
		// Every resume reloads saved searches, trends and suggestions. The tasks are asynchronous,
		// so their results may arrive in any order.
		this.loadSavedSearches();
		this.loadSearchData();
		
		// Rebuilds the options for any text still in the box, e.g. "cats" kept after returning
		// from a result screen.
		this.updateSearchOptions(searchScreen, searchEditText.getText().toString().trim());
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
	    switch (item.getItemId()) {
	    case android.R.id.home:
	    	// Below Jelly Bean, up navigation goes through NavUtils, rebuilding a back stack when
	    	// this screen belongs to another task. On newer versions it starts the main activity
	    	// with NEW_TASK and CLEAR_TOP and finishes this one.
	    	if(Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN){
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
	            homeIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | 
	            		Intent.FLAG_ACTIVITY_CLEAR_TOP);
	            startActivity(homeIntent);
	            finish();
	            
	    	}
	    	break;
	    }
	    // Every item, including a handled home press, returns whatever the superclass reports.
	    return super.onOptionsItemSelected(item);
	}
	
	/**
	 * Matches the term against the loaded saved queries, ignoring case, e.g. "Android" matches a
	 * saved "android". Returns false while the list is still empty.
	 */
	private boolean isSavedSearch(String term){
		for(SavedSearchCompat savedSearch : (List<SavedSearchCompat>) savedSearches){
			if(savedSearch.getQuery().toString().equalsIgnoreCase(term)){
				return true;
			}
		}
		
		return false;
	}
	
	/**
	 * Also called after a saved search is deleted, so the list is rebuilt from the store.
	 */
	final void loadSavedSearches() {
		new SavedSearchesTask(this).execute();
	}
	
	/**
	 * Each call starts new tasks. Nothing here cancels tasks that are still running.
	 */
	private void loadSearchData() {
		new TrendsLoadTask(this).execute();
		new SuggestedSearchesTask(this).execute();
	}
	
	/**
	 * Falls back to the default name when the id is absent from trendLocations, e.g. before the
	 * locations have loaded.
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
	 * Requires i to be below tweetResults.size(). The row's title is the trend text, which
	 * ResultClickListener later uses as the search term.
	 */
	private Preference buildResultPreference(int i) {
		Preference result = new Preference(this);
		result.setLayoutResource(R.layout.partial_search_list_item);
		result.setTitle(((Tweet)tweetResults.get(i)).getText().toString());
		result.setOnPreferenceClickListener(new ResultClickListener(this));
		return result;
	}

	/**
	 * Builds the options category once, with four keyed rows at order 0. An empty term shows the
	 * nearby row and removes the category. A non-empty term hides the nearby row and titles each
	 * option with the term. Because the removed category is no longer a child of the screen, the
	 * next non-empty term finds nothing and creates it again.
	 */
	final void updateSearchOptions(PreferenceScreen screen, String term) {
		PreferenceCategory searchOptsCategory = (PreferenceCategory) screen.findPreference("search_opts_cat");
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
		
		// The term arrives trimmed, so text made only of spaces counts as empty here.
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
			
			// Each template is formatted with the term as its only argument.
			twitterOpt.setTitle(String.format(CrashAvoidanceHelper.getString(this, R.string.search_opt_tweets_template), term));
			nearbyOpt.setTitle(String.format(CrashAvoidanceHelper.getString(this, R.string.search_opt_nearby_template), term));
			peopleOpt.setTitle(String.format(CrashAvoidanceHelper.getString(this, R.string.search_opt_people_template), term));
			gotoOpt.setTitle(String.format(CrashAvoidanceHelper.getString(this, R.string.search_opt_goto_template), term));
			
			// These listeners read the term again through getTerm when clicked, not the term
			// formatted into the titles.
			peopleOpt.setOnPreferenceClickListener(new PeopleClickListener(this));
			gotoOpt.setOnPreferenceClickListener(new UserClickListener(this));
			nearbyOpt.setOnPreferenceClickListener(new NearbyOptionClickListener(this));
			twitterOpt.setOnPreferenceClickListener(new TweetsOptionClickListener(this));
		}		
	}

	/**
	 * Leading and trailing spaces are dropped, so "  cats " becomes "cats".
	 */
	private String getTerm() {
		return searchEditText.getText().toString().trim();
	}

	private void searchTweets(String term) {
		// An empty term does nothing. Otherwise ActivityHelper.performSearch gets the term and
		// whether it matches a saved search.
		if (term.length() > 0) {
			ActivityHelper.performSearch(this, term, isSavedSearch(term));
		}
	}

	/**
	 * The action tells the started activity which option launched it, and TERM_KEY carries the
	 * term.
	 */
	private void startSearch(Class<?> activity, String action, String term) {
		Intent intent = new Intent(this, activity);
		intent.setAction(action);
		intent.putExtra(TERM_KEY, term);
		startActivity(intent);
	}

	@Override
	public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
		// Any single grant is enough, e.g. coarse granted with fine denied still starts the
		// general nearby search.
		if (requestCode == NearbyClickListener.REQUEST_LOCATION) {
			for (int result : grantResults) {
				if (result == PackageManager.PERMISSION_GRANTED) {
					startSearch(SearchNearbyActivity.class, NEARBY_GENERAL_KEY, "");
					return;
				}
			}
			// Reached when nothing was granted, including an empty result array.
			Toast.makeText(this, R.string.permission_location_error, Toast.LENGTH_LONG).show();
		} else {
			super.onRequestPermissionsResult(requestCode, permissions, grantResults);
		}
	}

	/** Long press on a saved search asks to delete it (on Twitter and here). */
	private static class NearbyItemLongClickListener implements AdapterView.OnItemLongClickListener {
		private final SearchActivity activity;

		NearbyItemLongClickListener(SearchActivity activity) {
			this.activity = activity;
		}

		@Override
		public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
			// Compares the pressed adapter item by identity with each row of the saved searches
			// category. The |= keeps scanning, but any one match sets the flag.
			Object item = parent.getAdapter().getItem(position);
			boolean savedSearch = false;
			for (int i = 0; i < activity.savedSearchesCategory.getPreferenceCount(); i++) {
				savedSearch |= activity.savedSearchesCategory.getPreference(i) == item;
			}
			// Any other row returns false, so the long press is not consumed.
			if (!savedSearch) {
				return false;
			}
			// Saved-search rows are titled with their query in SavedSearchesTask, so the title is
			// the query to delete.
			final String query = ((Preference) item).getTitle().toString();
			new AlertDialog.Builder(activity)
					.setTitle(R.string.search_delete_saved_search)
					.setMessage(R.string.dialog_are_you_sure)
					.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							new AsyncTask<Void, Void, Boolean>() {
								@Override
								protected Boolean doInBackground(Void... params) {
									// Builds the SavedSearch from the store and the query. It
									// switches the API to the account that owns the search for the
									// delete, then restores the current account. When no owner is
									// found, the current account is used unchanged.
									TwitterApiPlus api = activity.app.getCachedApi();
									SavedSearch search = new SavedSearch(api.getDB(), query);
									TwitterAccount current = api.getAccount();
									TwitterAccount owner = AccountManager.getInstance().getAccountsByAccountId(search.getAccountId());
									if (owner != null) {
										api.getTwitterApi().setAccount(owner);
									}
									boolean deleted = search.delete(api.getDB(), api.getTwitterApi());
									if (owner != null) {
										api.getTwitterApi().setAccount(current);
									}
									return deleted;
								}

								@Override
								protected void onPostExecute(Boolean deleted) {
									// On success, reloads the saved searches so the deleted row
									// disappears. On failure, shows a toast.
									if (deleted) {
										activity.loadSavedSearches();
									} else {
										Toast.makeText(activity, R.string.savedsearch_failed_to_delete, Toast.LENGTH_LONG).show();
									}
								}
							}.execute();
						}
					})
					.setNegativeButton(android.R.string.no, null)
					.show();
			// Returning true consumes the long press for saved-search rows, whether or not the
			// dialog is confirmed.
			return true;
		}
	}

	/** Searches tweets for the typed term. */
	private static class SearchButtonClickListener implements View.OnClickListener {
		private final SearchActivity activity;

		SearchButtonClickListener(SearchActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			activity.searchTweets(activity.getTerm());
		}
	}

	/** The keyboard's search (or enter) key searches tweets for the typed term. */
	private static class SearchEditorActionListener2 implements TextView.OnEditorActionListener {
		private final SearchActivity activity;

		SearchEditorActionListener2(SearchActivity activity) {
			this.activity = activity;
		}

		@Override
		public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
			// Enter counts only on ACTION_DOWN, so one key press does not search twice. The event
			// can be null for IME actions, hence the null check.
			if (actionId == EditorInfo.IME_ACTION_SEARCH || actionId == EditorInfo.IME_ACTION_DONE
					|| (event != null && event.getKeyCode() == KeyEvent.KEYCODE_ENTER && event.getAction() == KeyEvent.ACTION_DOWN)) {
				activity.searchTweets(activity.getTerm());
				return true;
			}
			return false;
		}
	}

	/** Offers the search options for the text as it is typed. */
	private static class SearchTextWatcher2 implements TextWatcher {
		private final SearchActivity activity;

		SearchTextWatcher2(SearchActivity activity) {
			this.activity = activity;
		}

		@Override
		public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		}

		@Override
		public void onTextChanged(CharSequence s, int start, int before, int count) {
		}

		@Override
		public void afterTextChanged(Editable s) {
			// Runs on every edit, so the option titles follow each keystroke and clearing the box
			// brings the nearby row back.
			activity.updateSearchOptions(activity.searchScreen, s.toString().trim());
		}
	}

	/** Opens the tweets near the device, asking for the location permission first when needed. */
	private static class NearbyClickListener implements Preference.OnPreferenceClickListener {
		/**
		 * Request code that onRequestPermissionsResult matches to resume this action.
		 */
		static final int REQUEST_LOCATION = 100;
		private final SearchActivity activity;

		NearbyClickListener(SearchActivity activity) {
			this.activity = activity;
		}

		@Override
		public boolean onPreferenceClick(Preference preference) {
			// Asks for both permissions only when neither is held. Holding either one starts the
			// search at once.
			if (ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED
					&& ContextCompat.checkSelfPermission(activity, Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
				ActivityCompat.requestPermissions(activity, new String[] {Manifest.permission.ACCESS_COARSE_LOCATION,
						Manifest.permission.ACCESS_FINE_LOCATION}, REQUEST_LOCATION);
			} else {
				activity.startSearch(SearchNearbyActivity.class, NEARBY_GENERAL_KEY, "");
			}
			return true;
		}
	}

	/** Picks the place the trends are shown for. */
	private static class TrendsClickListener implements View.OnClickListener {
		private final SearchActivity activity;

		TrendsClickListener(SearchActivity activity) {
			this.activity = activity;
		}

		@Override
		public void onClick(View v) {
			// Shared with TrendsLoadTask. It is empty until the first load has fetched the
			// locations.
			final List<TrendingLocation> locations = (List<TrendingLocation>) activity.trendLocations;
			if (locations.isEmpty()) {
				Toast.makeText(activity, R.string.alert_trends_locations_loading, Toast.LENGTH_SHORT).show();
				return;
			}
			TrendingsAdapter adapter = new TrendingsAdapter(activity);
			adapter.setItems(locations);
			new AlertDialog.Builder(activity)
					.setTitle(R.string.trending_topics_select_location)
					.setAdapter(adapter, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// The adapter was given this same list, so the clicked position
							// indexes it directly.
							TrendingLocation location = locations.get(which);
							activity.trendLocationId = location.getWoeid();
							// Saved so the next onCreate starts from this location. The reload
							// then retitles the category.
							activity.app.getAppSettings().setTrendsLocationWoeid(location.getWoeid());
							activity.app.getAppSettings().setTrendsLocationName(location.getName());
							new TrendsLoadTask(activity).execute();
						}
					})
					.show();
		}
	}

	/**
	 * Fills the suggested category with the suggested-users categories; the screen takes that
	 * category off, so then there is nothing to fill.
	 */
	private static class SuggestedSearchesTask extends AsyncTask<Void, Void, List<Suggestion>> {
		private final SearchActivity activity;
		private PreferenceCategory category;

		SuggestedSearchesTask(SearchActivity activity) {
			this.activity = activity;
		}

		@Override
		protected void onPreExecute() {
			// Looked up on the UI thread before the background step. A null result makes the rest
			// of the task do nothing.
			category = (PreferenceCategory) activity.findPreference("suggested_cat");
		}

		@Override
		protected List<Suggestion> doInBackground(Void... params) {
			if (category == null) {
				return null;
			}
			try {
				return activity.app.getCachedApi().getTwitterApi().getSuggested();
			} catch (Exception e) {
				NetworkManager.broadcastError(null, e, activity);
				return null;
			}
		}

		@Override
		protected void onPostExecute(List<Suggestion> suggestions) {
			if (category == null || suggestions == null) {
				return;
			}
			category.removeAll();
			// Shows at most MAX_RESULTS suggestions, e.g. 3 rows out of 20.
			for (int i = 0; i < suggestions.size() && i < MAX_RESULTS; i++) {
				Preference preference = new Preference(activity);
				preference.setLayoutResource(R.layout.partial_search_list_item);
				preference.setTitle(suggestions.get(i).getName());
				preference.setOnPreferenceClickListener(new ResultClickListener(activity));
				category.addPreference(preference);
			}
		}
	}

	/** Loads the account's saved searches (from Twitter into the store) and lists them. */
	private static class SavedSearchesTask extends AsyncTask<Void, Void, List<SavedSearchCompat>> {
		private final SearchActivity activity;

		SavedSearchesTask(SearchActivity activity) {
			this.activity = activity;
		}

		@Override
		protected List<SavedSearchCompat> doInBackground(Void... params) {
			// Without an active account the result is null, and onPostExecute leaves the category
			// off the screen.
			TwitterAccount account = AccountManager.getInstance().getActiveAccount();
			if (account == null) {
				return null;
			}
			TwitterApiPlus api = activity.app.getCachedApi();
			try {
				api.getTwitterApi().setAccount(account);
				// Refreshes the store from Twitter. A failure is broadcast as an error, but the
				// stored searches for the account are still returned below.
				api.getAllSavedSearches();
			} catch (Exception e) {
				NetworkManager.broadcastError(null, e, activity);
			}
			return api.getSavedSearches(account.getAccountId());
		}

		@Override
		protected void onPostExecute(List<SavedSearchCompat> searches) {
			// Clears the list and removes the category first, so an empty or null result leaves no
			// header. The category is re-added only when there are rows.
			activity.savedSearches.clear();
			activity.savedSearchesCategory.removeAll();
			activity.getPreferenceScreen().removePreference(activity.savedSearchesCategory);
			if (searches == null || searches.isEmpty()) {
				return;
			}
			activity.savedSearches.addAll(searches);
			activity.getPreferenceScreen().addPreference(activity.savedSearchesCategory);
			for (SavedSearchCompat search : searches) {
				Preference preference = new Preference(activity);
				preference.setLayoutResource(R.layout.partial_search_list_item);
				preference.setTitle(search.getQuery().toString());
				preference.setOnPreferenceClickListener(new ResultClickListener(activity));
				activity.savedSearchesCategory.addPreference(preference);
			}
		}
	}

	/** Loads the trends of the chosen place and lists the first MAX_RESULTS, then "discover more". */
	private static class TrendsLoadTask extends AsyncTask<Void, Void, List<Tweet>> {
		private final SearchActivity activity;

		TrendsLoadTask(SearchActivity activity) {
			this.activity = activity;
		}

		@Override
		protected void onPreExecute() {
			// Replaces the old rows with the loading row until onPostExecute runs.
			activity.trendsCategory.removeAll();
			activity.trendsCategory.addPreference(activity.trendsLoadingPreference);
		}

		@Override
		protected List<Tweet> doInBackground(Void... params) {
			try {
				TwitterApiWrapper api = activity.app.getCachedApi().getTwitterApi();
				// Checked again under the lock, so two tasks that both saw an empty list add the
				// locations only once.
				if (activity.trendLocations.isEmpty()) {
					List<TrendingLocation> locations = api.getLocationsForTrends();
					synchronized (activity.trendLocations) {
						if (activity.trendLocations.isEmpty()) {
							activity.trendLocations.addAll(locations);
						}
					}
				}
				// Uses the location id as it stands when the background step runs.
				return api.getTrends(activity.trendLocationId);
			} catch (Exception e) {
				NetworkManager.broadcastError(null, e, activity);
				return null;
			}
		}

		@Override
		protected void onPostExecute(List<Tweet> trends) {
			// Removes the loading row and retitles the category with the current location name.
			activity.trendsCategory.removeAll();
			activity.trendsCategory.setTitle(CrashAvoidanceHelper.getString(activity, R.string.menu_trends) + ": "
					+ activity.getTrendLocationName(activity.trendLocationId));
			activity.tweetResults.clear();
			// After a failure, the category keeps only its title and tweetResults stays empty.
			if (trends == null) {
				return;
			}
			activity.tweetResults.addAll(trends);
			// With 10 trends, rows 0 to 2 are shown and then the "discover more" row. With exactly
			// 3, no extra row is added.
			for (int i = 0; i < trends.size() && i < MAX_RESULTS; i++) {
				activity.trendsCategory.addPreference(activity.buildResultPreference(i));
			}
			if (trends.size() > MAX_RESULTS) {
				activity.trendsPreference = new Preference(activity);
				activity.trendsPreference.setLayoutResource(R.layout.partial_search_list_item);
				activity.trendsPreference.setTitle(R.string.search_discover_trends);
				activity.trendsPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
					@Override
					public boolean onPreferenceClick(Preference preference) {
						// Swaps the "discover more" row for rows 3 and up of the current
						// tweetResults, e.g. seven more when ten were loaded.
						activity.trendsCategory.removePreference(preference);
						for (int i = MAX_RESULTS; i < activity.tweetResults.size(); i++) {
							activity.trendsCategory.addPreference(activity.buildResultPreference(i));
						}
						return true;
					}
				});
				activity.trendsCategory.addPreference(activity.trendsPreference);
			}
		}
	}

	/** Searches tweets for the tapped entry (a trend, a saved or a suggested search). */
	private static class ResultClickListener implements Preference.OnPreferenceClickListener {
		private final SearchActivity activity;

		ResultClickListener(SearchActivity activity) {
			this.activity = activity;
		}

		@Override
		public boolean onPreferenceClick(Preference preference) {
			// The row's title is the search term, whether it came from a trend, a saved search or
			// a suggestion.
			activity.searchTweets(preference.getTitle().toString());
			return true;
		}
	}

	/** Searches people for the typed term. */
	private static class PeopleClickListener implements Preference.OnPreferenceClickListener {
		private final SearchActivity activity;

		PeopleClickListener(SearchActivity activity) {
			this.activity = activity;
		}

		@Override
		public boolean onPreferenceClick(Preference preference) {
			// Uses the text in the box at click time.
			activity.startSearch(SearchPeopleActivity.class, PEOPLE_KEY, activity.getTerm());
			return true;
		}
	}

	/** Opens the profile of the typed screen name. */
	private static class UserClickListener implements Preference.OnPreferenceClickListener {
		private final SearchActivity activity;

		UserClickListener(SearchActivity activity) {
			this.activity = activity;
		}

		@Override
		public boolean onPreferenceClick(Preference preference) {
			// The typed term is passed to ActivityHelper.showProfile as the screen name.
			ActivityHelper.showProfile(activity, activity.getTerm());
			return true;
		}
	}

	/** Searches tweets near the device for the typed term. */
	private static class NearbyOptionClickListener implements Preference.OnPreferenceClickListener {
		private final SearchActivity activity;

		NearbyOptionClickListener(SearchActivity activity) {
			this.activity = activity;
		}

		@Override
		public boolean onPreferenceClick(Preference preference) {
			// Same term as the tweets option, but sent with the NEARBY_KEY action to the nearby
			// activity.
			activity.startSearch(SearchNearbyActivity.class, NEARBY_KEY, activity.getTerm());
			return true;
		}
	}

	/** Searches tweets for the typed term. */
	private static class TweetsOptionClickListener implements Preference.OnPreferenceClickListener {
		private final SearchActivity activity;

		TweetsOptionClickListener(SearchActivity activity) {
			this.activity = activity;
		}

		@Override
		public boolean onPreferenceClick(Preference preference) {
			activity.searchTweets(activity.getTerm());
			return true;
		}
	}
}
