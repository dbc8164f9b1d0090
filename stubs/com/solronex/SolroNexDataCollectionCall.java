/*
 * Stand-in for the ad SDK's data-collection consent call (GDPR), an outside service that is not
 * rebuilt: it keeps the last consent told to it in memory and always accepts. Only the member the
 * app calls, plus what tests read back.
 */
package com.solronex;

/** Tells the ad network whether the user allows data collection. */
public final class SolroNexDataCollectionCall {

	private static Boolean lastConsent;

	private SolroNexDataCollectionCall() {
	}

	/** Sends the user's choice; true when the network took it. */
	public static synchronized boolean sendDataCollectionConsent(boolean allowed) {
		lastConsent = allowed;
		return true;
	}

	/** The last choice sent, or null before any. */
	public static synchronized Boolean getLastConsent() {
		return lastConsent;
	}
}
