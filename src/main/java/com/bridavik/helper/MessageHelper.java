package com.bridavik.helper;

import com.jalrino.model.twitter.CommunicationEntity;

/** Reads the times of timeline items. */
public final class MessageHelper {

	private MessageHelper() {
	}

	/** When a tweet or message was written (ms); 0 for anything else. */
	public static long getCreatedAtTimeStamp(Object item) {
		if (item instanceof CommunicationEntity) {
			return ((CommunicationEntity) item).getSortOrder();
		}
		return 0;
	}
}
