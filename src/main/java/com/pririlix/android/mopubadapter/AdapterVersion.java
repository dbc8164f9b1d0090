package com.pririlix.android.mopubadapter;

/**
 * Read by both adapters when logging the SDK initialization.
 */
public class AdapterVersion {
	// Adapter version logged when the AdMarvel SDK is initialized
	static String version = "3.3.2";
}
