/*
 * A place's bounding box, parsed from JSON. The "coordinates" value is kept as a Coordinates list
 * of points and the "type" as a string. parseJson turns a JSON text into a BoundingBox or null.
 * The Parcel form writes the coordinates and then the type, and equality compares both.
 */
package com.jalrino.model.twitter;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalrino.net.api.net.ApiException;

import org.json.JSONException;
import org.json.JSONObject;

public class BoundingBox extends BaseEntity {

    private static final String TAG = "BoundingBox";

    private String type;
    private Coordinates coordinates;

    public Coordinates getCoordinates() {
        return coordinates;
    }

    public void setCoordinates(Coordinates coordinates) {
        this.coordinates = coordinates;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    /**
     * Returns null for null, for the text "null" and for blank input. Malformed JSON is rethrown
     * as ApiException, which is unchecked since no throws clause is declared.
     */
    public static BoundingBox parseJson(String jsonString) {

        BoundingBox boundingBox = null;
        if (jsonString != null) {
            if (!jsonString.equals("null") && !jsonString.trim().equals("")) {
                try {
                    JSONObject json = new JSONObject(jsonString);
                    boundingBox = new BoundingBox(json);
                } catch (JSONException jsonException) {
                    throw new ApiException(jsonException);
                }
            }

        }

        return boundingBox;
    }

    public BoundingBox(JSONObject json) throws JSONException {
        // getString gives the array's JSON text, which Coordinates.parse reads again. For example,
        // "coordinates":[[[1,2],[3,4]]] yields the two points (1,2) and (3,4). A missing key gives
        // null coordinates.
        String coordinatesStr = json.has("coordinates") ? json.getString("coordinates") : null;
        coordinates = Coordinates.parse(coordinatesStr);
        // A missing or empty "type" is stored as null.
        type = BaseEntity.getOptionalString("type", json);
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (!(o instanceof BoundingBox)) {
            return false;
        }

        BoundingBox that = (BoundingBox) o;

        // Null-safe comparison of both fields, in step with hashCode.
        if (coordinates != null ? !coordinates.equals(that.coordinates)
                : that.coordinates != null) {
            return false;
        }
        if (type != null ? !type.equals(that.type) : that.type != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = coordinates != null ? coordinates.hashCode() : 0;
        result = 31 * result + (type != null ? type.hashCode() : 0);
        return result;
    }

    /**
     * Reads in the same order writeToParcel writes: the coordinates, then the type.
     */
    private BoundingBox(Parcel in) {
        coordinates = in.readParcelable(Coordinates.class.getClassLoader());
        type = in.readString();
    }

    public static final Parcelable.Creator<BoundingBox> CREATOR =
            new Parcelable.Creator<BoundingBox>() {
                @Override
                public BoundingBox createFromParcel(Parcel in) {
                    return new BoundingBox(in);
                }

                @Override
                public BoundingBox[] newArray(int size) {
                    return new BoundingBox[size];
                }
            };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(coordinates, 0);
        dest.writeString(type);
    }


}
