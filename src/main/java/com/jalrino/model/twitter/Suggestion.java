/*
 * Holds one suggestion entry made of a size, a name and a slug, built from a JSON object, from a
 * JSON array of objects through parseList, or from a Parcel. A missing or empty name or slug
 * becomes null. equals and hashCode compare all three fields, so two entries parsed from identical
 * JSON are equal. writeToParcel and the Parcel constructor must keep the same order: size, name,
 * slug.
 */
package com.jalrino.model.twitter;

import android.os.Parcel;
import android.os.Parcelable;

import com.jalrino.net.api.net.ApiException;
import com.solronex.helper.UCLogger;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Suggestion implements Parcelable {
    private static final String TAG = "Suggestion";

    private int size;
    private String name;
    private String slug;

    /**
     * Text that is blank after trimming, or that does not start with '[', yields an immutable
     * empty list; otherwise the result is a new mutable ArrayList. The '[' test runs on the
     * untrimmed text, so leading whitespace before the bracket also gives an empty list. A null
     * argument throws NullPointerException at trim. An element that is not a JSON object makes
     * getJSONObject throw, which reaches the caller as ApiException.
     */
    public static List<Suggestion> parseList(String json) {
        List<Suggestion> list = new ArrayList<Suggestion>();
        try {
            if (json.trim().equals("")) {
                return Collections.emptyList();
            }
            JSONArray jsonObject = null;
            try {
                if (!json.startsWith("[")) {
                    return Collections.emptyList();
                }
                UCLogger.d(TAG, "Creating JSONOArray instead of JSONObject");
                jsonObject = new JSONArray(json);
            } catch (JSONException e) {
                e.printStackTrace();
                jsonObject = new JSONArray(json);
            }
            for (int i = 0; i < jsonObject.length(); i++) {
                JSONObject s = jsonObject.getJSONObject(i);
                list.add(new Suggestion(s));         
            }
        } catch (JSONException e) {
            throw new ApiException(e);
        }
        return list;
    }

    public Suggestion(int size, String name, String slug) {
        this.size = size;
        this.name = name;
        this.slug = slug;
    }
    
    public Suggestion(JSONObject json) {
        // A missing or non-integer size leaves the field at 0 instead of rejecting the whole
        // object.
        try { this.size = json.getInt("size"); } catch (Exception e) { }
        this.name = optStringOrNull("name", json);
        this.slug = optStringOrNull("slug", json);
    }

    public int getSize() {
        return this.size;
    }

    public String getName() {
        return this.name;
    }

    public String getSlug() {
        return this.slug;
    }

    /**
     * optString gives "" for an absent key, and that is mapped to null, so callers cannot tell an
     * absent key from an empty value.
     */
    protected static String optStringOrNull(String key, JSONObject json) {
        String value = json.optString(key);
        if ("".equals(value)) {
            return null;
        }
        else {
            if (android.os.Build.VERSION.SDK_INT<9)
                return new String(value.toCharArray()); // copy via char array on OS <= 2.2
            else
                return new String(value);
        }
    }

    public boolean equals(Object o)
    {
        if (this == o)
            return true;
        if (!(o instanceof Suggestion))
            return false;
        Suggestion obj = (Suggestion) o;

        if (size != obj.size)
            return false;
        
        if (name == null) {
            if (obj.name != null)
                return false;
        } else if (!name.equals(obj.name))
            return false;

        if (slug == null) {
            if (obj.slug != null)
                return false;
        } else if (!slug.equals(obj.slug))
            return false;

        return true;
    }

    public int hashCode() {
        // Example: size 3 with a null name and a null slug gives 31 * (31 * 3 + 0) + 0 = 2883. A
        // null string adds 0, which matches equals, where two nulls count as equal.
        int hash = size;

        hash = 31 * hash + ((name != null) ? name.hashCode() : 0);
        hash = 31 * hash + ((slug != null) ? slug.hashCode() : 0);
        
        return hash;
    }

    /**
     * Reads the fields in the order writeToParcel writes them; changing one order without the
     * other shifts every later field.
     */
    private Suggestion(Parcel in) {
        this.size = in.readInt();
        this.name = in.readString();
        this.slug = in.readString();
    }

    public static final Parcelable.Creator<Suggestion> CREATOR = new SuggestionCreator();

    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(this.size);
        dest.writeString(this.name);
        dest.writeString(this.slug);
    }

    static final class SuggestionCreator implements Parcelable.Creator<Suggestion> {
        @Override
        public Suggestion createFromParcel(Parcel in) {
            return new Suggestion(in);
        }

        @Override
        public Suggestion[] newArray(int size) {
            return new Suggestion[size];
        }
    }
}
