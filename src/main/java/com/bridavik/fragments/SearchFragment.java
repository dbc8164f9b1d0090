/*
 * Builds the search screen from a preference XML: saved searches, trending topics for a chosen
 * location, a nearby-tweets entry, and search options that follow the text in the host window's
 * search box. Three AsyncTasks load data off the main thread and rebuild the matching preference
 * categories in onPostExecute. They share the lists savedSearches, trendsLocations and trends with
 * the click handlers. onViewCreated must run before onResume, because it looks up the categories,
 * the search box and mNearby that later calls use. Long-pressing a saved search offers deletion
 * and sets suppressNextClick so that the click following it is ignored.
 */
package com.bridavik.fragments;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceCategory;
import android.preference.PreferenceScreen;
import android.support.v4.content.ContextCompat;
import android.support.v4.preference.PreferenceFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.jalrino.BridavikApplication;
import com.bridavik.R;
import com.jalrino.activity.SearchNearbyActivity;
import com.jalrino.activity.SearchPeopleActivity;
import com.bridavik.dao.sqlite.AccountManager;
import com.bridavik.dao.sqlite.TwitterApiPlus;
import com.bridavik.helper.ActivityHelper;
import com.bridavik.helper.CrashAvoidanceHelper;
import com.bridavik.model.twitter.SavedSearch;
import com.jalrino.model.twitter.SavedSearchCompat;
import com.jalrino.model.twitter.Tweet;
import com.bridavik.model.twitter.TwitterAccount;
import com.bridavik.net.NetworkManager;
import com.bridavik.ui.adapter.TrendingsAdapter;
import com.jalrino.ui.widgets.LargeTextPreferenceCategory;
import android.os.AsyncTask;
import com.solronex.model.twitter.TrendingLocation;

import java.util.ArrayList;
import java.util.List;

public class SearchFragment extends PreferenceFragment {

	/**
	 * Intent actions and the extra key read by the search activities. The nearby entry sends the
	 * general action with an empty term, while the typed-text options send the specific actions
	 * with the trimmed box text.
	 */
	public static final String SEARCH_ACTION_NEARBY_GENERAL = "search_nearby_general";
	public static final String SEARCH_ACTION_NEARBY = "search_nearby";
	public static final String SEARCH_ACTION_PEOPLE = "search_people";
	public static final String SEARCH_EXTRA_TERM = "search_term";

	/**
	 * Number of trends shown at first; the rest are added only when the discover row is clicked.
	 * With 10 trends, indices 0 to 2 show and 3 to 9 wait.
	 */
	private static final int DEFAULT_TRENDS_COUNT = 3;

	/**
	 * Replaced by UpdateSavedSearchesTask in the background and read by isSaved and
	 * applySavedSearches on the main thread.
	 */
	private List<SavedSearchCompat> savedSearches = new ArrayList<SavedSearchCompat>();
	/**
	 * Cleared and refilled in place by storeTrendLocations, so the location dialog and
	 * findTrendNameByWoeid read the same list object.
	 */
	private List<TrendingLocation> trendsLocations = new ArrayList<TrendingLocation>();
	/**
	 * Full trend list from the last successful fetch; showTrends and the discover row's click both
	 * index into it.
	 */
	private List<Tweet> trends = new ArrayList<Tweet>();
	
	private PreferenceScreen mPrefScreen;
	private PreferenceCategory mSavedCategory;
	private LargeTextPreferenceCategory mTrendsCategory;
	private Preference allTrends;
	/**
	 * Taken from the XML once and re-added each time a trends fetch starts, as a placeholder until
	 * results arrive.
	 */
	private Preference loadingPreference;
	
	private Preference mNearby;
	
	private EditText mSearchBox;
	private ImageButton mSearchBtn;
	
	BridavikApplication app;
	private TrendingsAdapter trendsAdapter;
	private long currentTrendsWoeid = 1L; // default worldwide
	
	/**
	 * Set by a long press on a saved search. Because the long-press listener returns false, a
	 * click may still follow, and the saved-search click paths clear this flag instead of
	 * searching.
	 */
	boolean suppressNextClick = false;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		app = BridavikApplication.getApp();
		super.onCreate(savedInstanceState);
		addPreferencesFromResource(R.xml.main_search);

	}

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 100: {
                    // Code 100 is the request made by the nearby entry. The error toast shows when
                    // the array has fewer than two entries or when both coarse and fine are
                    // denied. Example: [DENIED, GRANTED] opens the nearby screen, while [DENIED,
                    // DENIED] or an empty array from a cancelled request shows the toast.
                    if (grantResults.length < 2 || (grantResults[0] != PackageManager.PERMISSION_GRANTED && grantResults[1] != PackageManager.PERMISSION_GRANTED)) {
                        Toast.makeText(getActivity(), R.string.permission_location_error, Toast.LENGTH_LONG).show();
                    } else {
                        Intent intent = new Intent(getActivity(), SearchNearbyActivity.class);
                        intent.setAction(SearchFragment.SEARCH_ACTION_NEARBY_GENERAL);
                        intent.putExtra(SearchFragment.SEARCH_EXTRA_TERM, "");
                        startActivity(intent);
                    }

                return;
            }

            default:
                // Other request codes get the default handling.
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                return;
        }
    }
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// Only saved-search rows, marked by LongPressPreference, get the delete dialog; other rows
		// fall through with false.
		getListView().setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
				if (getListView().getAdapter().getItem(position) instanceof LongPressPreference) {
					suppressNextClick = true;
					final LongPressPreference pref = (LongPressPreference) getListView().getAdapter().getItem(position);
					AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
					builder.setTitle(R.string.search_delete_saved_search);
					builder.setMessage(R.string.dialog_are_you_sure);
					builder.setPositiveButton(CrashAvoidanceHelper.getString(getActivity(), android.R.string.ok), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							// Deletes by the row title, which is the saved search's display text.
							new DeleteSearchTask().execute(pref.getTitle().toString());
						}
					});
					builder.setNegativeButton(CrashAvoidanceHelper.getString(getActivity(), android.R.string.no), new DialogInterface.OnClickListener() {
						
						@Override
						public void onClick(DialogInterface dialog, int which) {
							
						}
					});
					builder.setIcon(R.drawable.appicon_ut);
					builder.create().show();					
				}
				return false;
			}			
		});
		
		// Setting this replaces the screen's own item-click dispatch, so rows that are not saved
		// searches are forwarded to PreferenceScreen.onItemClick to keep their preference click
		// listeners working.
		getListView().setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
				Object item = getListView().getAdapter().getItem(position);
				if (!(item instanceof LongPressPreference)) {
					getPreferenceScreen().onItemClick(parent, v, position, id);
					return;
				}
				// A click right after a long press on a saved search is swallowed once.
				if (suppressNextClick) {
					suppressNextClick = false;
					return;
				}
				LongPressPreference pref = (LongPressPreference) item;
				// Saved rows search by title with the third argument true.
				ActivityHelper.performSearch(getActivity(), pref.getTitle().toString(), true);
			}
			
		});
		
		mPrefScreen = (PreferenceScreen) findPreference("search_screen");
		// The search box is the host's action bar view (SearchActivity.getmSearchBox()); SearchActivity
		// is a preference activity, not a fragment host, so the box is looked up in the window.
		mSearchBox = (EditText) getActivity().findViewById(R.id.search_edittext);
		// Every text change rebuilds the option rows from the untrimmed text, so typing only a
		// space already shows them.
		mSearchBox.addTextChangedListener(new TextWatcher() {
					
					@Override
					public void onTextChanged(CharSequence s, int start, int before, int count) {
						constructSearchOptionsCategory(mPrefScreen, s.toString());				
					}
					
					@Override
					public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
					
					@Override
					public void afterTextChanged(Editable s) {}
				});
	
		mNearby = findPreference("nearby_tweets");
		mNearby.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
                // The nearby screen opens directly when either location permission is held. Only
                // when both are missing are both requested under code 100, and
                // onRequestPermissionsResult opens the screen from there.
                if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    requestPermissions(new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION}, 100);
                } else {
					Intent intent = new Intent(getActivity(), SearchNearbyActivity.class);
					intent.setAction(SearchFragment.SEARCH_ACTION_NEARBY_GENERAL);
					intent.putExtra(SearchFragment.SEARCH_EXTRA_TERM, "");
					startActivity(intent);
				}
				return false;
			}
		});
		
		loadingPreference = findPreference("trends_loading");

		PreferenceCategory suggestedCat = (PreferenceCategory) findPreference("suggested_cat");
		// The suggested category from the XML is removed at once and never shown.
		getPreferenceScreen().removePreference(suggestedCat);
		
		mSavedCategory = (PreferenceCategory) findPreference("saved_searches_cat");
		mTrendsCategory = (LargeTextPreferenceCategory) findPreference("trends_cat");	
		// Starts with the default location name; showTrends later replaces it with the name saved
		// in the prefs.
		mTrendsCategory.setTitle(CrashAvoidanceHelper.getString(getActivity(), R.string.menu_trends) + 
				": " + CrashAvoidanceHelper.getString(getActivity(), R.string.trending_default_location_name));
		mTrendsCategory.setClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// Locations come from GetAvalilableTrendsTask. Until that task stores a list with
				// more than one entry, the dialog cannot open and a toast is shown instead.
				if (trendsLocations == null || trendsLocations.size() == 0) {
					Toast.makeText(app, CrashAvoidanceHelper.getString(getActivity(), R.string.alert_trends_locations_loading), Toast.LENGTH_SHORT).show();
					return;
				}
				
				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
				builder.setTitle(R.string.trending_topics_select_location);
				
				// The adapter is normally made by storeTrendLocations. This line creates one if
				// the click comes first, and the adapter is pointed at the current list each time.
				if (trendsAdapter == null) trendsAdapter = new TrendingsAdapter(app);
				trendsAdapter.setItems(trendsLocations);
				
				builder.setAdapter(trendsAdapter, new DialogInterface.OnClickListener() {		

					@Override
					public void onClick(DialogInterface dialog, int which) {
						// selected new location, update trends
						long newWoeid = trendsLocations.get(which).getWoeid();
						mTrendsCategory.setTitle(getString(R.string.menu_trends) +
								": " + trendsLocations.get(which).getName());
						// Both the field and the prefs are updated: the field drives the next
						// fetch, and the saved name is what showTrends puts in the category title.
						currentTrendsWoeid = newWoeid;
						app.getPrefs().setTrendsLocationWoeid(newWoeid);
						app.getPrefs().setTrendsLocationName(trendsLocations.get(which).getName());
						
						new UpdateTrendsTask().execute();
						dialog.dismiss();
					}
				});
				builder.create().show();
			}
		});
		
		// The saved location is restored before the first fetch so that the trends match the last
		// choice; onResume fetches again afterwards.
		currentTrendsWoeid = app.getPrefs().getTrendsLocationWoeid();
		new UpdateTrendsTask().execute();
		
	}
		
	@Override
	public void onResume() {
		super.onResume();
		
		// Each resume reloads saved searches, trend locations and trends, so changes made
		// elsewhere show up when returning to this screen.
		updateSavedSearches();		
		updateTrends();
		
		// Passes trimmed text, so whitespace-only input counts as empty here and brings back the
		// nearby entry.
		constructSearchOptionsCategory(mPrefScreen, mSearchBox.getText().toString().trim());
	}	
	
	/**
	 * Case-insensitive match on display text, so "Android" counts as saved when "android" was
	 * stored. The result is the flag passed to performSearch.
	 */
	private boolean isSaved(String name) {
		for (SavedSearchCompat search : savedSearches) {
			if (search.getDisplayText().toString().equalsIgnoreCase(name)) return true;
		}
		return false;
	}
		

	private void updateSavedSearches() {
		new UpdateSavedSearchesTask().execute();
	}
	
	private void updateTrends() {
		new GetAvalilableTrendsTask().execute();
		new UpdateTrendsTask().execute();
	}
	
	/**
	 * Loads saved searches in doInBackground and rebuilds mSavedCategory in onPostExecute on the
	 * main thread.
	 */
	private class UpdateSavedSearchesTask extends AsyncTask<Void, Void, Boolean> {
		
		@Override
		protected Boolean doInBackground(Void... arg0) {
			return loadSavedSearches(arg0);
		}
		
		protected Boolean loadSavedSearches(Void... arg0 ) {
			try {
				BridavikApplication app = (BridavikApplication)getActivity().getApplication();
				app.getCachedApi().getAllSavedSearches();
				
				TwitterAccount account = AccountManager.getInstance().getActiveAccount();
				
				savedSearches = app.getCachedApi().getSavedSearches(account.getAccountId());
				// Success means at least one saved search; a null or empty list counts as failure,
				// so the category stays hidden.
				return (savedSearches != null && savedSearches.size() > 0);
			}catch( Exception he ) {
				// Any exception, including one from a missing active account, is reported through
				// NetworkManager, and the task returns false.
				NetworkManager.broadcastError(null, he, getActivity());
			}
			return false;
		}
		
		protected void applySavedSearches(Boolean success) {
				// The category is detached first and re-added only after a successful rebuild, so
				// having no saved searches means no header on screen.
				mPrefScreen.removePreference(mSavedCategory);
				if (success) {
					mSavedCategory.removeAll();
					try {
						for (SavedSearchCompat search : savedSearches) {
							final LongPressPreference newPreference = new LongPressPreference(getActivity());
							newPreference.setTitle(search.getDisplayText().toString());
							
							newPreference.setOnPreferenceClickListener(null); // clear any existing click listener
							newPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
								
								@Override
								public boolean onPreferenceClick(Preference preference) {
									if (suppressNextClick) {
										suppressNextClick = false;
										return false;
									}
									// This path checks suppressNextClick as well, covering clicks
									// that reach the preference itself.
									ActivityHelper.performSearch(getActivity(), newPreference.getTitle().toString(), true);
									return false;
								}
							});

							mSavedCategory.addPreference(newPreference);
							// Saved rows use the same list item layout as trend rows.
							newPreference.setLayoutResource(R.layout.partial_search_list_item);
						}			
						mPrefScreen.addPreference(mSavedCategory);
					}catch(NullPointerException npe) {}
				}
				
		}

		@Override
		protected void onPostExecute(Boolean arg0) {
			applySavedSearches(arg0);
		}
		
		
	}
	
	/**
	 * Fetches the locations that have trends; the result feeds the location dialog and the summary
	 * lookup.
	 */
	private class GetAvalilableTrendsTask extends AsyncTask<Void, Void, List<TrendingLocation>> {
		
		@Override
		protected List<TrendingLocation> doInBackground(Void... arg0) {
			return fetchTrendLocations(arg0);
		}
		
		protected List<TrendingLocation> fetchTrendLocations(Void... args) {
			try {
				List<TrendingLocation> trendsLocationsResponse = TwitterApiPlus.getInstance().getTwitterApi().getLocationsForTrends();
				return trendsLocationsResponse;
			
			} catch (Exception he) {
				// Errors are broadcast and turned into null, which storeTrendLocations ignores.
				NetworkManager.broadcastError(null, he, getActivity());
			}
			return null;
		}
		
		protected void storeTrendLocations(List<TrendingLocation> locations ) {
			// A null list or one with a single entry leaves the old locations in place.
			if (locations == null || locations.size() <= 1) return;
			
			trendsAdapter = new TrendingsAdapter(app);
			trendsLocations.clear();
			trendsLocations.addAll(locations);
			trendsAdapter.setItems(trendsLocations);

			String[] keys = new String[locations.size()];
			String[] values = new String[locations.size()];
			for (int i = 0; i < locations.size(); i++) {
				keys[i] = locations.get(i).getName();
				values[i] = Long.toString(locations.get(i).getWoeid());
			}
			
		}

		@Override
		protected void onPostExecute(List<TrendingLocation> result) {
			storeTrendLocations(result);
			
		}
	}
	
	/**
	 * Shows the loading row, fetches trends for currentTrendsWoeid in the background, then
	 * rebuilds mTrendsCategory with the first few trends and a discover row.
	 */
	private class UpdateTrendsTask extends AsyncTask<Void, Void, List<Tweet>> {
		
		@Override
		protected List<Tweet> doInBackground(Void... arg0) {
			return fetchTrends(arg0);
		}
		
		protected List<Tweet> fetchTrends(Void... args) {
			try {
				BridavikApplication app = (BridavikApplication)getActivity().getApplication();
				// Reads currentTrendsWoeid when the task runs, so a task started right after a
				// location choice uses the new location.
				List<Tweet> trendsResponse = app.getCachedApi().getTwitterApi().getTrends(currentTrendsWoeid);
				return trendsResponse;
					
			}catch( Exception he ) {
				NetworkManager.broadcastError(null, he, getActivity());
			}
			
			return null;
		}
		
		
		protected void showTrends(List<Tweet> trendsResponse) {
			
			// The fragment may have left its activity while the fetch ran; in that case nothing is
			// rebuilt.
			if (getActivity() == null) return;
			
			// Clears the loading row added in onPreExecute along with the old trend rows.
			mTrendsCategory.removeAll();
			
			if (mTrendsCategory.findPreference("trend_topic_location") == null) {
				// The summary falls back to the default location name if the locations list has
				// not arrived yet.
				mTrendsCategory.setSummary(findTrendNameByWoeid(currentTrendsWoeid));				
			}
			// On a null or empty response the old trends list is kept, but no trend rows are added
			// here; the discover row still appears and expands from the old list.
			if (trendsResponse != null && trendsResponse.size() > 0) {
				trends.clear();
				trends.addAll(trendsResponse);
				// Example: with 10 trends, rows for indices 0, 1 and 2 are added here.
				for (int i = 0; i < DEFAULT_TRENDS_COUNT && i < trends.size(); i++) {
					Preference newPreference = constructTrendPreference(i);
					if (newPreference != null) {
						mTrendsCategory.addPreference(newPreference);
					}
				}
			}
			
			try {
				allTrends = new Preference(getActivity());
			}catch (NullPointerException npe) {
				return;
			}
			
			allTrends.setLayoutResource(R.layout.partial_search_list_item);
			allTrends.setTitle(CrashAvoidanceHelper.getString(getActivity(), R.string.search_discover_trends));
			allTrends.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// The discover row removes itself and appends the remaining trends, from index
					// 3 onward, to the same category.
					mTrendsCategory.removePreference(allTrends);
					for (int i = DEFAULT_TRENDS_COUNT; i < trends.size(); i++) {
						try {
							mTrendsCategory.addPreference(constructTrendPreference(i));
						}catch (NullPointerException npe) {}
					}
					return false;
				}
			});
			// The title comes from the location name saved in prefs, not from currentTrendsWoeid.
			mTrendsCategory.setTitle(CrashAvoidanceHelper.getString(getActivity(), R.string.menu_trends) +
					": " + app.getPrefs().getTrendsLocationName());
			mTrendsCategory.addPreference(allTrends);
			
		}
		
		@Override 
		protected void onPreExecute() { 
			// Runs on the main thread before the fetch and replaces the category's rows with the
			// loading placeholder.
			mTrendsCategory.removeAll();
			mTrendsCategory.addPreference(loadingPreference);
		}

		@Override
		protected void onPostExecute(List<Tweet> result) {
			showTrends(result);
		}		
	}
	
	/**
	 * Linear lookup in the loaded locations. The default location name is returned when none
	 * matches or the list is still empty.
	 */
	private String findTrendNameByWoeid(long woeid) {
		for (TrendingLocation loc: trendsLocations) {
			if (loc.getWoeid() == woeid) return loc.getName();
		}
		return CrashAvoidanceHelper.getString(getActivity(), R.string.trending_default_location_name);
	}
	
	private Preference constructTrendPreference(final int position) throws NullPointerException {
		// Returns null when there are no trends or the entry at this position is null; showTrends
		// skips a null result.
		if (trends == null || trends.isEmpty() || trends.get(position) == null) {
			return null;
		}
		Preference newPreference = new Preference(getActivity());
		newPreference.setLayoutResource(R.layout.partial_search_list_item);
		newPreference.setTitle(trends.get(position).getDisplayText().toString());
		newPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
			
			@Override
			public boolean onPreferenceClick(Preference preference) {
				// Trend rows search by their title through the two-argument performSearch, without
				// the flag that saved rows pass.
				ActivityHelper.performSearch(getActivity(), preference.getTitle().toString());
				return false;
			}
		});
		return newPreference;
	}
	
	/**
	 * Keeps the four search-option rows in step with the typed text. The category is built lazily
	 * with order 0 and a zero-height layout, so its rows sit at the top with no visible header.
	 */
	private void constructSearchOptionsCategory(PreferenceScreen root, String text) {
		PreferenceCategory searchOptionsCategory = (PreferenceCategory) root.findPreference("search_opts_cat");
		if (searchOptionsCategory == null) {
			searchOptionsCategory = new PreferenceCategory(getActivity());
			searchOptionsCategory.setLayoutResource(R.layout.zero_height_view);
			searchOptionsCategory.setOrder(0);
			searchOptionsCategory.setKey("search_opts_cat");
			root.addPreference(searchOptionsCategory);
			
			Preference pref1 = new Preference(getActivity());
			pref1.setKey("search_opt_tweets");
			Preference pref2 = new Preference(getActivity());
			pref2.setKey("search_opt_near");
			Preference pref3 = new Preference(getActivity());
			pref3.setKey("search_opt_people");
			Preference pref4 = new Preference(getActivity());
			pref4.setKey("search_opt_user");
			
			searchOptionsCategory.addPreference(pref1);
			searchOptionsCategory.addPreference(pref2);
			searchOptionsCategory.addPreference(pref3);
			searchOptionsCategory.addPreference(pref4);
			
		}
		
		// Empty text shows the nearby entry instead of the options. Because the category is then
		// removed from root, the next non-empty call cannot find it and builds and adds a new one.
		if (text.length() == 0) {
			root.addPreference(mNearby);
			root.removePreference(searchOptionsCategory);
		}else {
			Preference pref1 = searchOptionsCategory.findPreference("search_opt_tweets");
			pref1.setLayoutResource(R.layout.partial_search_list_item);
			
			Preference pref2 = searchOptionsCategory.findPreference("search_opt_near");
			pref2.setLayoutResource(R.layout.partial_search_list_item);
			
			Preference pref3 = searchOptionsCategory.findPreference("search_opt_people");
			pref3.setLayoutResource(R.layout.partial_search_list_item);
			
			Preference pref4 = searchOptionsCategory.findPreference("search_opt_user");
			pref4.setLayoutResource(R.layout.partial_search_list_item);
			
			root.removePreference(mNearby);
			
			// String.format puts the typed text into each template, so all four titles are built
			// from the same word.
			pref1.setTitle(String.format(CrashAvoidanceHelper.getString(getActivity(), R.string.search_opt_tweets_template), text));
			pref2.setTitle(String.format(CrashAvoidanceHelper.getString(getActivity(), R.string.search_opt_nearby_template), text));
			pref3.setTitle(String.format(CrashAvoidanceHelper.getString(getActivity(), R.string.search_opt_people_template), text));
			pref4.setTitle(String.format(CrashAvoidanceHelper.getString(getActivity(), R.string.search_opt_goto_template), text));
			
			// The click handlers read the box again instead of using the text passed in, so they
			// act on the current trimmed value.
			pref3.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent intent = new Intent(getActivity(), SearchPeopleActivity.class);
					intent.setAction(SEARCH_ACTION_PEOPLE);
					intent.putExtra(SEARCH_EXTRA_TERM, mSearchBox.getText().toString().trim());
					startActivity(intent);
					return false;
				}
			});
			
			pref4.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				
				@Override
				public boolean onPreferenceClick(Preference preference) {
					ActivityHelper.showProfile(getActivity(), mSearchBox.getText().toString().trim());
					return false;
				}
			});
			
			pref2.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				
				@Override
				public boolean onPreferenceClick(Preference preference) {
					Intent intent = new Intent(getActivity(), SearchNearbyActivity.class);
					intent.setAction(SEARCH_ACTION_NEARBY);
					intent.putExtra(SEARCH_EXTRA_TERM, mSearchBox.getText().toString().trim());
					startActivity(intent);
					return false;
				}
			});
			
			pref1.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				
				@Override
				public boolean onPreferenceClick(Preference preference) {
					String query = mSearchBox.getText().toString().trim();
					// An empty trimmed query does nothing; otherwise isSaved decides the flag
					// passed to performSearch.
					if (query.length() > 0) {
						ActivityHelper.performSearch(getActivity(), query, isSaved(query));
					}
					return false;
				}
			});
		}
	}

	/**
	 * Same logic as the tweets option row: the trimmed box text is searched, and an empty query is
	 * ignored.
	 */
	private class SearchBtnClickListener implements View.OnClickListener {
		@Override
		public void onClick(View v) {
			String query = mSearchBox.getText().toString().trim();
			if (query.length() > 0) {
				ActivityHelper.performSearch(getActivity(), query, isSaved(query));
			}
		}		
	}
	
	/**
	 * Deletes one saved search by display text in the background, then either reloads the list or
	 * shows a failure toast.
	 */
	private class DeleteSearchTask extends AsyncTask<String,Void,Boolean> {
		
		@Override 
		protected void onPreExecute() {}

		@Override
		protected Boolean doInBackground(String... params) { 
			return deleteSearch(params);
		}

		@Override
		protected void onPostExecute(Boolean result) {
			onSearchDeleted(result);
		}

		
		protected Boolean deleteSearch(String... params)  {
			BridavikApplication app = (BridavikApplication) getActivity().getApplication();
			TwitterApiPlus twitterAccess = app.getCachedApi();
			// The SavedSearch is built from the local DB by its display text, which supplies the
			// owning account id.
			SavedSearch search = new SavedSearch(twitterAccess.getDB(), params[0]);
			
			TwitterAccount savedAccount = twitterAccess.getAccount();
			
			// The API is switched to the search's owner account for the delete and then set back
			// to the account it held before. If the owner is not found, the delete runs with the
			// current account.
			TwitterAccount currentAccount = AccountManager.getInstance().getAccountsByAccountId(search.getAccountId());
			if (currentAccount != null) {
				twitterAccess.getTwitterApi().setAccount(currentAccount);
			}
			boolean deleted = search.delete(twitterAccess.getDB(), twitterAccess.getTwitterApi());
			
			if (currentAccount != null) {
				twitterAccess.getTwitterApi().setAccount(savedAccount);
			}
			
			return deleted;
		}
		
		/**
		 * Success reloads saved searches from the API; failure shows a toast and leaves the list
		 * as it is.
		 */
		protected void onSearchDeleted(Boolean result) {
			if (result) {
				updateSavedSearches();
			}else {
				Toast.makeText(getActivity(), CrashAvoidanceHelper.getString(getActivity(), R.string.savedsearch_failed_to_delete), Toast.LENGTH_LONG).show();
			}
		}		
	}
	
	/**
	 * Marker type used only for saved-search rows, which is how the list listeners tell them apart
	 * from trend and option rows.
	 */
	private class LongPressPreference extends Preference {
		public LongPressPreference(Context context) {
			super(context);
		}
	}
}
