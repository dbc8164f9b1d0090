/*
 * Abstract base for search-result screens. onCreate first lets the subclass build its layout. It
 * then copies the search term, the mode (the intent's action) and an optional hide_save flag from
 * the launching intent into searchState, sets the action-bar title from the term, and registers an
 * error broadcast receiver. showError fades an error text view in, and a task posted on the shared
 * handler hides it again five seconds later.
 */
package com.jalrino.activity;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.widget.TextView;

import com.jalrino.R;
import com.bridavik.fragments.search.BaseSearchFragment;
import com.bridavik.helper.CrashAvoidanceHelper;
import com.jalrino.net.ErrorReceivers;
import com.jalrino.service.ErrorBroadcastReceiver;
import com.solronex.helper.UCLogger;

/**
 * Base screen for search results
 *
 */
public abstract class BaseSearchResultActivity extends BridavikBaseActivity {

	protected static final String TAG = "BaseSearchResultActivity";

	protected BaseSearchFragment searchState;
	private ErrorBroadcastReceiver errorReceiver2;

	protected abstract void initLayout();
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// initLayout runs before the intent is read. It must assign searchState, because the lines
		// below write into it straight away.
		initLayout();

		Intent intent = getIntent();

		if (intent.getAction() == null || !intent.hasExtra("search_term")) {
			finish();
		}

		searchState.mTerm = intent.getStringExtra("search_term");
		searchState.mMode = intent.getAction();
		if (intent.hasExtra("hide_save")) {
			searchState.hideSave = intent.getBooleanExtra("hide_save", false);
		}

		// The title is the general_search string followed by the term in quotes; for the term cats
		// that is the string, a space, then "cats". An empty or null term gives a blank title. Any
		// exception from the action bar is swallowed, so onCreate carries on without a title.
		try {
			this.getSupportActionBar().setDisplayHomeAsUpEnabled(true);
			this.getSupportActionBar().setHomeButtonEnabled(true);
			if (searchState.mTerm == null || searchState.mTerm.length() == 0) {
				getSupportActionBar().setTitle("");
			} else {
				getSupportActionBar().setTitle(CrashAvoidanceHelper.getString(BaseSearchResultActivity.this, R.string.general_search) + " \"" + searchState.mTerm + "\"");
			}
		} catch (Exception ex) {
		}

		// The receiver is made once per instance and reused if onCreate runs again on the same
		// object.
		if (errorReceiver2 == null) {
			errorReceiver2 = new ErrorBroadcastReceiver(this, handler);
		}
		ErrorReceivers.register(this, errorReceiver2, new String[] { "com.jalrino.networkerror", "com.jalrino.info" });
	}

	public void showError(String message, View errorView) {
		UCLogger.e(TAG, "Show error.");

		if (errorView == null) {
			UCLogger.e(TAG, "Error no error view component found");
			return;
		}

		((TextView) errorView).setText(message);

		errorView.setVisibility(View.VISIBLE);

		// Fades the view from fully transparent to opaque over 500 ms.
		AlphaAnimation anim = new AlphaAnimation(0.0f, 1.0f);
		anim.setDuration(500);
		errorView.setAnimation(anim);
		errorView.startAnimation(anim);

		// Posted on the handler that the base class creates in its onCreate, so the hide runs on
		// the UI thread about 5000 ms after the fade starts.
		handler.postDelayed(new DelayedHideTask(this, errorView), 5000);
	}

	/** Hides the error bar again. */
	private static class DelayedHideTask implements Runnable {
		private final BaseSearchResultActivity activity;
		private final View errorView;

		DelayedHideTask(BaseSearchResultActivity activity, View errorView) {
			this.activity = activity;
			this.errorView = errorView;
		}

		@Override
		public void run() {
			// If the screen is already closing by then, the view is left as it is.
			if (!activity.isFinishing()) {
				errorView.setVisibility(View.GONE);
			}
		}
	}
}
