package com.bridavik.model.twitter;

import java.util.ArrayList;
import java.util.Collection;

/**
 * An ordered list of Twitter lists and label rows.
 */
public class TwitterListArray extends ArrayList<TwitterList> {

	private static final long serialVersionUID = 1L;

	public TwitterListArray() {
	}

	public TwitterListArray(Collection<? extends TwitterList> lists) {
		super(lists);
	}
}
