/*
 * Represents a link inside tweet text: the short url, its display form and its expanded form, plus
 * the start and end indices inherited from TweetEntity. It converts to and from JSON objects with
 * the keys url, display_url and expanded_url and a two-element indices array. It round-trips
 * through a Parcel after the base fields. fromJson and fromJsonString return null on bad input,
 * while fromJsonPreferExpanded throws and may replace url with the expanded address.
 */
package com.jalrino.model.twitter;

import android.os.Parcel;
import android.os.Parcelable;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class UrlEntity extends TweetEntity {
    private String url;
    private String displayUrl;
    private String expandedUrl;

    /**
     * containsKnownDomain matches these as plain substrings, not as parsed host names.
     */
    private static String[] DOMAINS = new String[]{"youtube.com","facebook.com","instagr.am"};

    /**
     * Used only by the factory methods, which fill every field directly.
     */
    private UrlEntity() {
    }

    public UrlEntity(String url, String displayUrl, String extendedUrl, int begin, int end) {
        super(begin, end);
        this.url = url;
        this.displayUrl = displayUrl;
        this.expandedUrl = extendedUrl;
    }

    /**
     * Reads the base start and end first, then the three strings in the order writeToParcel writes
     * them.
     */
    public UrlEntity(Parcel in) {
        super(in);

        this.url = in.readString();
        this.displayUrl = in.readString();
        this.expandedUrl = in.readString();
    }

    /**
     * Returns null both when the text is not a JSON object and when fromJson rejects it.
     */
    public static UrlEntity fromJsonString(String json) {
        UrlEntity urlEntity = null;

        try {
            urlEntity = fromJson(new JSONObject(json));
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return urlEntity;
    }

    /**
     * Every key is required. A single missing key, or an indices array with fewer than two
     * entries, discards the partly filled object and returns null. The first index becomes start
     * and the second becomes end.
     */
    public static UrlEntity fromJson(JSONObject json) {
        UrlEntity urlEntity;
        try {
            urlEntity = new UrlEntity();
            urlEntity.url = json.getString("url");
            urlEntity.displayUrl = json.getString("display_url");
            urlEntity.expandedUrl = json.getString("expanded_url");

            JSONArray indices = json.getJSONArray("indices");
            urlEntity.start = indices.getInt(0);
            urlEntity.end = indices.getInt(1);
        } catch (JSONException e) {
            e.printStackTrace();
            urlEntity = null;
        }

        return urlEntity;
    }

    /**
     * Produces the same key layout that fromJson reads, so fromJson(toJson()) rebuilds the same
     * field values. A put failure is only printed, and the partly built object is returned.
     */
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        try {
            json.put("url", this.url);
            json.put("display_url", this.displayUrl);
            json.put("expanded_url", this.expandedUrl);

            JSONArray indices = new JSONArray();
            indices.put(this.start);
            indices.put(this.end);

            json.put("indices", indices);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return json;
    }

    public String toJsonString() {
        return toJson().toString();
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDisplayUrl() {
        return displayUrl;
    }

    public void setDisplayUrl(String displayUrl) {
        this.displayUrl = displayUrl;
    }

    public String getExpandedUrl() {
        return expandedUrl;
    }

    public void setExpandedUrl(String expandedUrl) {
        this.expandedUrl = expandedUrl;
    }

    public int getStart() {
        return super.getStart();
    }

    public void setStart(int start) {
        super.setStart(start);
    }

    public int getEnd() {
        return super.getEnd();
    }

    public void setEnd(int end) {
        super.setEnd(end);
    }

    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(this.url);
        dest.writeString(this.displayUrl);
        dest.writeString(this.expandedUrl);
    }

    public static UrlEntity fromJsonPreferExpanded(JSONObject json) throws JSONException {
        UrlEntity urlEntity = new UrlEntity();
        
        urlEntity.expandedUrl = json.getString("expanded_url");

        if (containsKnownDomain(urlEntity.expandedUrl)) {
            urlEntity.url = json.getString("expanded_url");
        } else {
            urlEntity.url = json.getString("url");
        }
        
        urlEntity.displayUrl = json.getString("display_url");

        JSONArray indices = json.getJSONArray("indices");
        urlEntity.start = indices.getInt(0);
        urlEntity.end = indices.getInt(1);
        
        return urlEntity;
    }
    
    /**
     * Returns true on the first listed domain found anywhere in the string, including in path or
     * query text.
     */
    private static boolean containsKnownDomain(String url){
        
        for (String domain : DOMAINS){
            if (url.contains(domain)){
                return true;
            }
        }
        return false;
    }

    public static final Parcelable.Creator<UrlEntity> CREATOR = new UrlEntityCreator();

    static final class UrlEntityCreator implements Parcelable.Creator<UrlEntity> {
        @Override
        public UrlEntity createFromParcel(Parcel in) {
            return new UrlEntity(in);
        }

        @Override
        public UrlEntity[] newArray(int size) {
            return new UrlEntity[size];
        }
    }
}
