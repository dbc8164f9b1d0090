package com.jalrino.testsupport;

import com.jalrino.BridavikApplication;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * The app's Application, started as in a fresh process: Robolectric builds a new Application for
 * every test inside one JVM, so the process-wide singletons the app keeps in static fields are
 * cleared before onCreate runs.
 */
public class TestApplication extends BridavikApplication {

	/** Class name, then the static fields to clear ("name=true" sets a boolean to true). */
	private static final String[][] STATICS = {
		{"com.jalrino.BridavikApplication", "appSettings", "avatarCache", "instance", "imageCache", "active=true"},
		{"com.bridavik.dao.sqlite.AccountManager", "instance", "mAccounts", "mActiveAccount"},
		{"com.bridavik.dao.sqlite.TwitterApiPlus", "instance"},
		{"com.bridavik.dao.sqlite.TimelineStateManager", "instance"},
		{"com.bridavik.net.NetworkManager", "instance"},
		{"com.jalrino.net.api.net.ApiConfig", "currentAccount"},
	};

	@Override
	public void onCreate() {
		for (String[] entry : STATICS) {
			for (int i = 1; i < entry.length; i++) {
				clear(entry[0], entry[i]);
			}
		}
		clearInstanceField("com.jalrino.data.account.DataStore", "database");
		super.onCreate();
	}

	private static void clear(String className, String spec) {
		String[] nameValue = spec.split("=");
		try {
			Field field = Class.forName(className).getDeclaredField(nameValue[0]);
			field.setAccessible(true);
			Object value = nameValue.length > 1 ? Boolean.valueOf(nameValue[1]) : null;
			if (value == null && field.getType().isPrimitive()) {
				value = field.getType() == boolean.class ? Boolean.FALSE : Integer.valueOf(0);
			}
			field.set(null, value);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(className + "." + spec, e);
		}
	}

	private static void clearInstanceField(String className, String fieldName) {
		try {
			Class<?> type = Class.forName(className);
			Object instance = type.getMethod("getInstance").invoke(null);
			Field field = type.getDeclaredField(fieldName);
			field.setAccessible(true);
			if (!Modifier.isStatic(field.getModifiers())) {
				field.set(instance, null);
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(className + "." + fieldName, e);
		}
	}
}
