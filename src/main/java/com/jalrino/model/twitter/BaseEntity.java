/*
 * Base for the JSON-backed location entities that travel through a Parcel. It supplies a helper
 * that turns an empty optional string into null.
 */
package com.jalrino.model.twitter;

import android.os.Build;
import android.os.Parcelable;

import org.json.JSONObject;

public abstract class BaseEntity implements Parcelable {

    private static final String TAG = "BaseEntity";

    /**
     * An empty result from optString becomes null. Otherwise a new String with the same characters
     * is returned, built from a char array below SDK 9.
     */
    protected static String getOptionalString(String field, JSONObject json) {
        String nullableString = json.optString(field);
        if ("".equals(nullableString)) {
            return null;
        }
        if (Build.VERSION.SDK_INT < 9) {
            return new String(nullableString.toCharArray());
        } else {
            return new String(nullableString);
        }
    }
}
