package com.jalrino.widget;

import android.content.Intent;
import android.widget.RemoteViewsService;

import com.jalrino.util.Theme2;

public class WidgetScrollService extends RemoteViewsService {

	Theme2 theme;
    protected static final String LOG_TAG = "BaseScrollableWidget";

	@Override
	public RemoteViewsFactory onGetViewFactory(Intent intent) {
		return new WidgetListViewFactory(this, this.getApplicationContext(), intent);
	}
	
	
}
