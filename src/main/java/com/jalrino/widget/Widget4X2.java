package com.jalrino.widget;

public class Widget4X2 extends BaseScrollableWidget {
    private static final String LOG_TAG = Widget4X2.class.getSimpleName();
	
	@Override
	protected int getItemsPerPage() {
		return 1;
	}

}
