package com.jalrino.util;

/** The app's two colour themes. */
public enum Theme {
	LIGHT, DARK
}
