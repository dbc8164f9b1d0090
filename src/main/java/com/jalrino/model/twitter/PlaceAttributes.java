/*
 * Holds the optional address and contact fields of a place, each read from a JSON object by key
 * through getOptionalString. fromJson takes the raw JSON text that Place passes in and returns
 * null unless that text starts with "{" and parses. Equality and hashing cover the same nine
 * fields. The Parcel constructor reads back in writeToParcel's order.
 */
package com.jalrino.model.twitter;

import android.os.Parcel;

import com.solronex.helper.UCLogger;

import org.json.JSONException;
import org.json.JSONObject;

public class PlaceAttributes extends BaseEntity {

    private static final String TAG = "PlaceAttributes";
    private String streetAddress;
    private String locality;
    private String region;
    private String iso3;
    private String postalCode;
    private String phone;
    private String twitter;
    private String url;
    private String appId;

    /**
     * Each field maps to one key. appId is read from the key "app:id", which includes the colon.
     */
    public PlaceAttributes(JSONObject dObj) {
        this.streetAddress = getOptionalString("street_address", dObj);
        this.locality = getOptionalString("locality", dObj);
        this.region = getOptionalString("region", dObj);
        this.iso3 = getOptionalString("iso3", dObj);
        this.postalCode = getOptionalString("postal_code", dObj);
        this.phone = getOptionalString("phone", dObj);
        this.twitter = getOptionalString("twitter", dObj);
        this.url = getOptionalString("url", dObj);
        this.appId = getOptionalString("app:id", dObj);
    }

    public String getStreetAddress() {
        return this.streetAddress;
    }

    public void setStreetAddress(String streetAddress) {
        this.streetAddress = streetAddress;
    }

    public String getLocality() {
        return this.locality;
    }

    public void setLocality(String locality) {
        this.locality = locality;
    }

    public String getRegion() {
        return this.region;
    }

    public void setRegion(String region) {
        this.region = region;
    }

    public String getIso3() {
        return this.iso3;
    }

    public void setIso3(String iso3) {
        this.iso3 = iso3;
    }

    public String getPostalCode() {
        return this.postalCode;
    }

    public void setPostalCode(String postalCode) {
        this.postalCode = postalCode;
    }

    public String getPhone() {
        return this.phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public String getTwitter() {
        return this.twitter;
    }

    public void setTwitter(String twitter) {
        this.twitter = twitter;
    }

    public String getUrl() {
        return this.url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getAppId() {
        return this.appId;
    }

    public void setAppId(String appId) {
        this.appId = appId;
    }

    /**
     * Returns null for null or blank text. It also returns null for text not starting with "{",
     * which includes text with leading whitespace, since the test is not trimmed. A parse error is
     * printed and also gives null. Example: {"locality":"Paris"} gives attributes whose locality
     * is "Paris", with the other fields as getOptionalString returns them for absent keys.
     */
    public static PlaceAttributes fromJson(String result) {
        PlaceAttributes attr = null;
        if (result != null && !result.trim().equals("")) {
            JSONObject dObj = null;
            try {
                if (result.startsWith("{")) {
                    UCLogger.i(TAG, "Creating JSONObject");
                    dObj = new JSONObject(result);
                }
            } catch (JSONException je) {
                je.printStackTrace();
            }
            if (dObj != null) {
                attr = new PlaceAttributes(dObj);
            }
        }
        return attr;
    }

    /**
     * Compares the nine fields in a different order from hashCode but over the same set, so the
     * two stay consistent. null fails the instanceof test and returns false.
     */
    @Override
    public boolean equals(Object obj) {
        if (this != obj) {
            if (!(obj instanceof PlaceAttributes)) {
                return false;
            }
            final PlaceAttributes p = (PlaceAttributes)obj;
            if (((this.appId == null) ? p.appId == null : this.appId.equals(p.appId)) && ((this.iso3 == null) ? p.iso3 == null : this.iso3.equals(p.iso3)) && ((this.locality == null) ? p.locality == null : this.locality.equals(p.locality)) && ((this.phone == null) ? p.phone == null : this.phone.equals(p.phone)) && ((this.postalCode == null) ? p.postalCode == null : this.postalCode.equals(p.postalCode)) && ((this.region == null) ? p.region == null : this.region.equals(p.region)) && ((this.streetAddress == null) ? p.streetAddress == null : this.streetAddress.equals(p.streetAddress)) && ((this.twitter == null) ? p.twitter == null : this.twitter.equals(p.twitter)) && ((this.url == null) ? p.url == null : this.url.equals(p.url))) {
                return true;
            }
            return false;
        }
        return true;
    }

    @Override
    public int hashCode() {
        // Each field contributes with a multiplier of 31 and 0 for null, in declaration order.
        int hashCode = ((this.streetAddress == null) ? 0 : this.streetAddress.hashCode());
        hashCode = 31 * hashCode + ((this.locality == null) ? 0 : this.locality.hashCode());
        hashCode = 31 * hashCode + ((this.region == null) ? 0 : this.region.hashCode());
        hashCode = 31 * hashCode + ((this.iso3 == null) ? 0 : this.iso3.hashCode());
        hashCode = 31 * hashCode + ((this.postalCode == null) ? 0 : this.postalCode.hashCode());
        hashCode = 31 * hashCode + ((this.phone == null) ? 0 : this.phone.hashCode());
        hashCode = 31 * hashCode + ((this.twitter == null) ? 0 : this.twitter.hashCode());
        hashCode = 31 * hashCode + ((this.url == null) ? 0 : this.url.hashCode());
        hashCode = 31 * hashCode + ((this.appId == null) ? 0 : this.appId.hashCode());
        return hashCode;
    }

    /**
     * Reads strings in exactly the order writeToParcel writes them. Changing either side alone
     * would shift every later field.
     */
    private PlaceAttributes(Parcel in) {
        this.streetAddress = in.readString();
        this.locality = in.readString();
        this.region = in.readString();
        this.iso3 = in.readString();
        this.postalCode = in.readString();
        this.phone = in.readString();
        this.twitter = in.readString();
        this.url = in.readString();
        this.appId = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /**
     * Field order here defines the Parcel layout that the private constructor depends on.
     */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.streetAddress);
        dest.writeString(this.locality);
        dest.writeString(this.region);
        dest.writeString(this.iso3);
        dest.writeString(this.postalCode);
        dest.writeString(this.phone);
        dest.writeString(this.twitter);
        dest.writeString(this.url);
        dest.writeString(this.appId);
    }
}
