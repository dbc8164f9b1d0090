/*
 * A list of Coordinate points. It is parsed from the first inner array of a nested JSON array,
 * such as the "coordinates" text BoundingBox passes in. The points travel through a Parcel as a
 * list of Coordinate objects, and equality is order-sensitive list equality of the points.
 */
package com.jalrino.model.twitter;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalrino.net.api.net.ApiException;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public class Coordinates extends BaseEntity {

    private static final String TAG = "Coordinates";

    public static final Parcelable.Creator<Coordinates> CREATOR = new Parcelable.Creator<Coordinates>() {
        @Override
        public Coordinates createFromParcel(Parcel in) {
            return new Coordinates(in);
        }

        @Override
        public Coordinates[] newArray(int size) {
            return new Coordinates[size];
        }
    };

    /**
     * Holds Coordinate objects. It stays null only when the constructor is given a null array.
     */
    private List points;

    public List getPoints() {
        return points;
    }

    public void setPoints(List pPoints) {
        points = pPoints;
    }

    public static Coordinates parse(String jsonString) {
        Coordinates coordinates = null;
        if (jsonString != null) {
            if (!jsonString.equals("null") && !jsonString.trim().equals("")) {
                try {
                    // Text not starting with "[" gives null without an error.
                    if (jsonString.startsWith("[")) {
                        JSONArray json = new JSONArray(jsonString);
                        // Keeps only the first inner array. For example, [[[1,2],[3,4]]] becomes
                        // [[1,2],[3,4]], which is two points. "[]" has no element 0 and ends in
                        // ApiException.
                        json = json.getJSONArray(0);
                        coordinates = new Coordinates(json);
                    }
                } catch (JSONException jsonException) {
                    throw new ApiException(jsonException);
                }
            }
        }
        return coordinates;
    }

    public Coordinates(JSONArray pArray) throws JSONException {
        if (pArray != null) {
            points = new ArrayList();
            for (int i = 0; i < pArray.length(); i++) {
                // Every element must itself be an array, or JSONException is thrown. An element of
                // the wrong length still adds a point, with null values.
                Coordinate point = new Coordinate(pArray.getJSONArray(i));
                if (point != null) {
                    points.add(point);
                }
            }
        }
    }

    @SuppressWarnings("unchecked")
    private Coordinates(Parcel in) {
        points = new ArrayList();
        // The Coordinate class loader is needed to rebuild the list's elements.
        in.readList(points, Coordinate.class.getClassLoader());
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }

        if (!(o instanceof Coordinates)) {
            return false;
        }

        Coordinates that = (Coordinates) o;

        // Compares element by element, in order.
        if (points != null ? !points.equals(that.points) : that.points != null) {
            return false;
        }

        return true;
    }

    @Override
    public int hashCode() {
        int result = points != null ? points.hashCode() : 0;
        return result;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Each point is written as a Parcelable Coordinate, and the Parcel constructor reads them
        // back in the same order.
        dest.writeList(points);
    }
}
