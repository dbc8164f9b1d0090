package com.jalrino.widget;

public class Widget4X3 extends BaseScrollableWidget  {

	@Override
	protected int getItemsPerPage() {
		return 3;
	}
	
	
}
