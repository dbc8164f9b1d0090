package solronex.com.solronex.core;

import android.content.Context;

/**
 * Stand-in for the bid SDK's credential holder (part of an outside ad service that is not
 * rebuilt): keeps the publisher's API and secret keys in the SDK's preferences file, where the
 * banner view and the interstitial read them.
 */
public final class AwsCredentials {

    static final String PREFS = "com.cintric.android.preferences.6f7e03d978626872b2d0d23c54a6ecb4";

    public static AwsCredentialsProvider provider;

    private AwsCredentials() {
    }

    public static void initialize(Context context, String apiKey, String secretKey) {
        context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                .putString("com.cintric.API_KEY", apiKey)
                .putString("com.cintric.SECRET_KEY", secretKey)
                .apply();
    }
}
