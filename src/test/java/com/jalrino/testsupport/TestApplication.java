package com.jalrino.testsupport;

import com.bridavik.dao.sqlite.TwitterApiPlus;
import com.jalrino.BridavikApplication;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

/**
 * The app's Application, started as in a fresh process: Robolectric builds a new Application for
 * every test inside one JVM, so the process-wide singletons the app keeps in static fields are
 * cleared before onCreate runs.
 */
public class TestApplication extends BridavikApplication {

	/** Class name, then the static fields to clear ("name=value" sets a value instead). */
	private static final String[][] STATICS = {
		{"com.jalrino.BridavikApplication", "appSettings", "avatarCache", "instance", "imageCache", "active=true"},
		{"com.bridavik.dao.sqlite.AccountManager", "mAccounts", "mActiveAccount"},
		{"com.bridavik.net.api.twitter.TwitterApiWrapper", "server_rate_limit=-1", "server_rate_max=-1", "server_rate_reset"},
		{"com.bridavik.dao.sqlite.TimelineStateManager", "instance"},
		{"com.bridavik.net.NetworkManager", "instance"},
		{"com.jalrino.net.api.net.ApiConfig", "currentAccount"},
		{"android.support.v4.content.LocalBroadcastManager", "mInstance"}, // no receivers of an earlier test's screens
	};

	@Override
	public void onCreate() {
		TwitterApiPlus.getInstance().getTwitterApi().setAccount(null);
		for (String[] entry : STATICS) {
			for (int i = 1; i < entry.length; i++) {
				clear(entry[0], entry[i]);
			}
		}
		clearInstanceField("com.jalrino.data.account.DataStore", "database");
		super.onCreate();
		reinitAccountStore();
	}

	/**
	 * The account store stays one object for the whole run (classes such as TwitterHandler keep it
	 * in a final field), so it is only made to read this test's database again.
	 */
	private static void reinitAccountStore() {
		try {
			Class<?> type = Class.forName("com.bridavik.dao.sqlite.AccountManager");
			Field instance = type.getDeclaredField("instance");
			instance.setAccessible(true);
			if (instance.get(null) != null) {
				java.lang.reflect.Method init = type.getDeclaredMethod("init");
				init.setAccessible(true);
				init.invoke(instance.get(null));
			}
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void clear(String className, String spec) {
		String[] nameValue = spec.split("=");
		try {
			Field field = Class.forName(className).getDeclaredField(nameValue[0]);
			field.setAccessible(true);
			Class<?> type = field.getType();
			String text = nameValue.length > 1 ? nameValue[1] : (type.isPrimitive() ? (type == boolean.class ? "false" : "0") : null);
			Object value = text == null ? null : type == boolean.class ? (Object) Boolean.valueOf(text)
					: type == long.class ? (Object) Long.valueOf(text) : (Object) Integer.valueOf(text);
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
