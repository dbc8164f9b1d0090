/*
 * A single point read from a two-element JSON number array: the first element is the longitude,
 * the second the latitude, and both are null when the array has any other length. parse turns a
 * JSON text into a Coordinate or null. equals and hashCode compare both values through
 * Double.equals.
 */
package com.jalrino.model.twitter;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalrino.net.api.net.ApiException;

import org.json.JSONArray;
import org.json.JSONException;

public class Coordinate extends BaseEntity {

    private static final String TAG = "Coordinate";

    public static final Parcelable.Creator<Coordinate> CREATOR = new Parcelable.Creator<Coordinate>() {
        @Override
        public Coordinate createFromParcel(Parcel in) {
            return new Coordinate(in);
        }

        @Override
        public Coordinate[] newArray(int size) {
            return new Coordinate[size];
        }
    };

    /**
     * Boxed so that a point without values can hold null.
     */
    private Double longitude;
    private Double latitude;

    public Double getLongitude() {
        return longitude;
    }

    public void setLongitude(Double longitude) {
        this.longitude = longitude;
    }

    public Double getLatitude() {
        return latitude;
    }

    public void setLatitude(Double latitude) {
        this.latitude = latitude;
    }

    public static Coordinate parse(String jsonString) {
        Coordinate coordinate = null;
        if (jsonString != null) {
            // Returns null for null, for the text "null" and for blank input. Text not starting
            // with "[" also gives null without an error, including text with leading spaces.
            if (!jsonString.equals("null") && !jsonString.trim().equals("")) {
                try {
                    if (jsonString.startsWith("[")) {
                        JSONArray json = new JSONArray(jsonString);
                        coordinate = new Coordinate(json);
                    }
                } catch (JSONException jsonException) {
                    // A malformed array is rethrown as ApiException, unchecked since parse
                    // declares no exception.
                    throw new ApiException(jsonException);
                }
            }
        }
        return coordinate;
    }

    public Coordinate(JSONArray json) throws JSONException {
        // For example, [13.4, 52.5] gives longitude 13.4 and latitude 52.5, while [1,2,3] leaves
        // both null. getDouble throws JSONException for an element that cannot be read as a
        // number.
        if (json.length() == 2) {
            longitude = json.getDouble(0);
            latitude = json.getDouble(1);
        }
    }

    private Coordinate(Parcel in) {
        // Reads in the order writeToParcel writes: longitude, then latitude.
        longitude = (Double) in.readValue(Double.class.getClassLoader());
        latitude = (Double) in.readValue(Double.class.getClassLoader());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof Coordinate)) {
            return false;
        }

        Coordinate that = (Coordinate) o;

        // Double.equals treats NaN as equal to NaN and 0.0 as different from -0.0, which matches
        // Double.hashCode.
        if (longitude != null ? !longitude.equals(that.longitude) : that.longitude != null) {
            return false;
        }
        if (latitude != null ? !latitude.equals(that.latitude) : that.latitude != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = longitude != null ? longitude.hashCode() : 0;
        result = 31 * result + (latitude != null ? latitude.hashCode() : 0);
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Values are written boxed so nulls are kept. A coordinate built from an array without two
        // elements has nulls here.
        dest.writeValue(longitude);
        dest.writeValue(latitude);
    }
}
