package solronex.com.solronex.core;

import android.app.Activity;

/**
 * Stand-in for the bid SDK's cloud credential provider (part of an outside ad service that is not
 * rebuilt); it signs nothing.
 */
public class AwsCredentialsProvider {

    public AwsCredentialsProvider(Activity activity) {
    }
}
