/*
 * Stand-in for the crash-reporting SDK (HockeyApp-style, repackaged under com.bridavik.net) that
 * the app registers with at start; an outside service, not rebuilt. Only the members the app calls.
 */
package com.bridavik.net.hockeyapp.android;

/** Asked by the crash manager what to do with crash reports left by an earlier run. */
public abstract class CrashManagerListener {

	/** True sends the reports found without asking the user. */
	public Boolean onCrashesFound() {
		return false;
	}
}
