package com.jalrino.fragments.base;

import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.view.View;

/**
 * The older screens' list base: a list with an empty view and a progress indicator, loaded by a
 * lookup that subclasses start (startLookup) and stop (stopLoading).
 */
public abstract class BaseListFragment extends ListFragment {

	/** Shows or hides the loading progress of a list. */
	public interface ProgressIndicator {
		void setProgressVisible(boolean visible);
	}

	/** The view shown while the list has no rows. */
	protected View emptyView;

	private int page;
	private int listType;
	private boolean ready;

	private final ProgressIndicator progressIndicator = new ProgressIndicator() {
		@Override
		public void setProgressVisible(boolean visible) {
			if (getView() != null) {
				try {
					setListShownNoAnimation(!visible);
				} catch (IllegalStateException ownLayout) {
					// a layout of its own has no progress container
				}
			}
		}
	};

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		emptyView = view.findViewById(android.R.id.empty);
		if (emptyView == null) {
			setEmptyText("");
			emptyView = getListView().getEmptyView();
		}
		ready = true;
	}

	@Override
	public void onDestroyView() {
		ready = false;
		super.onDestroyView();
	}

	/** True while the list's view exists. */
	public boolean isReady() {
		return ready;
	}

	public ProgressIndicator getProgressIndicator() {
		return progressIndicator;
	}

	public void showProgress() {
		progressIndicator.setProgressVisible(true);
	}

	public void hideProgress() {
		progressIndicator.setProgressVisible(false);
	}

	/** Starts loading the list. */
	protected void startLookup() {
	}

	/** The loading has ended; the progress goes. */
	protected void stopLoading() {
		hideProgress();
	}

	/** Loads the list again. */
	public void reload() {
		startLookup();
	}

	/** The title of the list's screen. */
	public String getTitle() {
		return "";
	}

	/** The page of a paged list to show next (0 for the first). */
	public void setPage(int page) {
		this.page = page;
	}

	public int getPage() {
		return page;
	}

	/** What the list shows, for screens that show one of several kinds. */
	public void setListType(int listType) {
		this.listType = listType;
	}

	public int getListType() {
		return listType;
	}
}
