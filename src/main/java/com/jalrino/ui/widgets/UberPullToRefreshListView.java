/*
 * A PullToRefreshListView that lets the list scroll while refreshing, hides footer dividers and
 * shows header dividers. Pulling from the start and from the end can each be switched off: when a
 * flag is false, the matching isReadyForPull method reports false, so a pull cannot start in that
 * direction.
 */
package com.jalrino.ui.widgets;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

public class UberPullToRefreshListView extends PullToRefreshListView
{
	
	private boolean pullFromStartEnabled = true;

	private boolean pullFromEndEnabled = true;

	public UberPullToRefreshListView(Context context)
	{
		super(context);
		configureListView();
	}

	public UberPullToRefreshListView(Context context, AttributeSet attrs)
	{
		super(context,attrs);
		configureListView();
	}

	public UberPullToRefreshListView(Context context, Mode mode)
	{
		super(context, mode);
		configureListView();
	}
	
	private void configureListView()
	{
		this.setScrollingWhileRefreshingEnabled(true);
		this.getRefreshableView().setFooterDividersEnabled(false);
		this.getRefreshableView().setHeaderDividersEnabled(true);
	}
	
	public void setPullFromStartEnabled(boolean pullFromStartEnabled)
	{
		this.pullFromStartEnabled = pullFromStartEnabled;
	}
	
	public void setPullFromEndEnabled(boolean pullFromEndEnabled)
	{
		this.pullFromEndEnabled = pullFromEndEnabled;
	}
	
	@Override
	protected boolean isReadyForPullStart()
	{
		return pullFromStartEnabled && super.isReadyForPullStart();
	}

	@Override
	protected boolean isReadyForPullEnd()
	{
		return pullFromEndEnabled && super.isReadyForPullEnd();
	}

	/**
	 * Sets both directions at once.
	 */
	public void setPullEnabled(boolean pullEnabled)
	{
		pullFromStartEnabled = pullEnabled;
		pullFromEndEnabled = pullEnabled;
	}

	public void refreshListState(int listeningForUpdates)
	{
		this.onRefreshComplete();
		
	}
	
}
