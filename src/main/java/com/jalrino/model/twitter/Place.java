/*
 * Models a geographic place read from JSON. Its nested attributes and bounding box are parsed from
 * the JSON text of their sub-objects. parsePlaces accepts either a bare array of places or an
 * object whose "result" holds a "places" array, and builds one Place per element; a parse failure
 * there becomes an ApiException. Equality and hashing cover all nine fields, and writeToParcel and
 * the Parcel constructor share one field order.
 */
package com.jalrino.model.twitter;

import android.os.Parcel;
import android.os.Parcelable;

import com.solronex.helper.UCLogger;
import com.jalrino.net.api.net.ApiException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Place extends BaseEntity {
    private static final String TAG = "Place";
    public static final Parcelable.Creator<Place> CREATOR = new PlaceCreator();
    private PlaceAttributes attributes;
    private BoundingBox boundingBox;
    private String country;
    private String countryCode;
    private String fullName;
    private String id;        
    private String name;		
    private String placeType;
    private String url;

    /**
     * getString on an object value returns its JSON text, which is handed to the nested parsers. A
     * missing key passes null, which PlaceAttributes.fromJson turns into null attributes.
     */
    public Place(JSONObject dObj) throws JSONException {
        String s = null;
        
        if (dObj.has("attributes")) {
            s = dObj.getString("attributes");
        }
        
        this.attributes = PlaceAttributes.fromJson(s);
        if (dObj.has("bounding_box")) {
            s = dObj.getString("bounding_box");
        } else {
            // The reset is needed because s may still hold the attributes text, which would
            // otherwise be parsed as a bounding box.
            s = null;
        }
        
        this.boundingBox = BoundingBox.parseJson(s);
        this.country = getOptionalString("country", dObj);
        this.countryCode = getOptionalString("country_code", dObj);
        this.fullName = getOptionalString("full_name", dObj);
        this.id = getOptionalString("id", dObj);
        this.name = getOptionalString("name", dObj);
        this.placeType = getOptionalString("place_type", dObj);
        this.url = getOptionalString("url", dObj);
    }

    public PlaceAttributes getAttributes() {
        return this.attributes;
    }

    public void setAttributes(PlaceAttributes attributes) {
        this.attributes = attributes;
    }

	public BoundingBox getBoundingBox() {
		return this.boundingBox;
	}

	public void setBoundingBox(BoundingBox boundingBox) {
		this.boundingBox = boundingBox;
	}

	public String getCountry() {
		return this.country;
	}

	public void setCountry(String country) {
		this.country = country;
	}

	public String getCountryCode() {
	    return this.countryCode;
	}

	public void setCountryCode(String countryCode) {
		this.countryCode = countryCode;
	}
	
	public String getFullName() {
		return this.fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}
	
	public String getId() {
		return this.id;
	}

	public void setId(String id) {
		this.id = id;
	}
	
	public String getName() {
		return this.name;
	}

	public void setName(String name) {
		this.name = name;
	}
	
	public String getPlaceType() {
		return this.placeType;
	}

	public void setPlaceType(String placeType) {
		this.placeType = placeType;
	}	
	
	public String getUrl() {
		return this.url;
	}

	public void setUrl(String url) {
		this.url = url;
	}

    /**
     * Returns a raw List of Place. Null or blank input gives an immutable empty list. An object
     * without a "result" key gives one too.
     */
    public static List parsePlaces(String result) {
        List list;
        if (result != null && !result.trim().equals("")) {
            
            try {
                list = new ArrayList();
                
                // Check whether this is an object wrapping the places or an array of places.
                JSONArray jsonResults = null;
                try {
                    // The "{" test runs on untrimmed text, so input with leading whitespace takes
                    // the array branch.
                    if (result.startsWith("{")) {
                        UCLogger.i(TAG, "Creating JSONObject");
                        JSONObject jsonObject = new JSONObject(result);
                        if (jsonObject.has("result")) {
                            jsonResults = jsonObject.getJSONObject("result").getJSONArray("places");;
                        }
                    } else {
                        UCLogger.i(TAG, "Creating JSONOArray instead of JSONObject");
                        jsonResults = new JSONArray(result);
                    }
                } catch (JSONException je) {
                    je.printStackTrace();
                    jsonResults = new JSONArray(result);
                }
                
                // jsonResults is null only when an object body lacked "result".
                if (jsonResults == null) {
                    list = Collections.emptyList();
                } else {
                    // A single element that fails to parse aborts the whole call with an
                    // ApiException, rather than being skipped.
                    for (int i = 0; i < jsonResults.length(); ++i) {
                        JSONObject dObj = jsonResults.getJSONObject(i);
                        Place pPlace = new Place(dObj);
                        list.add(pPlace);
                    }
                }
            } catch (JSONException e) {
                throw new ApiException(e);
            } 
        } else {
            list = Collections.emptyList();
        }

        return list;
    }

    /**
     * The same instance is equal, and any non-Place, null included, is not. Otherwise all nine
     * fields must match, with null equal only to null. Attributes and bounding box are compared by
     * their own equals.
     */
    @Override
    public boolean equals(Object obj) {
        boolean retValue = true;
        if(this != obj) {
            if (!(obj instanceof Place)) {
                retValue = false;
            } else {
                final Place p = (Place)obj;
                if (((this.attributes == null) ? p.attributes == null : this.attributes.equals(p.attributes)) 
                    && ((this.boundingBox == null) ? p.boundingBox == null : this.boundingBox.equals(p.boundingBox)) 
                    && ((this.country == null) ? p.country == null : this.country.equals(p.country)) 
                    && ((this.countryCode == null) ? p.countryCode == null : this.countryCode.equals(p.countryCode)) 
                    && ((this.fullName == null) ? p.fullName == null : this.fullName.equals(p.fullName))
                    && ((this.id == null) ? p.id == null : this.id.equals(p.id)) 
                    && ((this.name == null) ? p.name == null : this.name.equals(p.name))  
                    && ((this.placeType == null) ? p.placeType == null : this.placeType.equals(p.placeType)) 
                    && ((this.url == null) ? p.url == null : this.url.equals(p.url))) {
                    retValue = true;
                } else {
                    retValue = false;
                }
            }
        }
        return retValue;
    }

    @Override
    public int hashCode() {
        // Combines the same nine fields as equals with a multiplier of 31, using 0 for null, so
        // equal places hash alike as far as the nested types' hashCode agrees with their equals.
        int hashCode = ((this.attributes == null) ? 0 : this.attributes.hashCode());
        hashCode = 31 * hashCode + ((this.boundingBox == null) ? 0 : this.boundingBox.hashCode());
        hashCode = 31 * hashCode + ((this.country == null) ? 0 : this.country.hashCode());
        hashCode = 31 * hashCode + ((this.countryCode == null) ? 0 : this.countryCode.hashCode());
        hashCode = 31 * hashCode + ((this.fullName == null) ? 0 : this.fullName.hashCode());
        hashCode = 31 * hashCode + ((this.id == null) ? 0 : this.id.hashCode());
        hashCode = 31 * hashCode + ((this.name == null) ? 0 : this.name.hashCode());
        hashCode = 31 * hashCode + ((this.placeType == null) ? 0 : this.placeType.hashCode());
        hashCode = 31 * hashCode + ((this.url == null) ? 0 : this.url.hashCode());
        return hashCode;
    }

    /**
     * Nested objects are read with their own class loaders. The order must match writeToParcel.
     */
    private Place(Parcel in) {
        this.attributes = (PlaceAttributes)in.readParcelable(PlaceAttributes.class.getClassLoader());
        this.boundingBox = (BoundingBox)in.readParcelable(BoundingBox.class.getClassLoader());
        this.country = in.readString();
        this.countryCode = in.readString();
        this.fullName = in.readString();
        this.id = in.readString();
        this.name = in.readString();
        this.placeType = in.readString();
        this.url = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeParcelable(this.attributes, 0);
        dest.writeParcelable(this.boundingBox, 0);
        dest.writeString(this.country);
        dest.writeString(this.countryCode);
        dest.writeString(this.fullName);
        dest.writeString(this.id);
        dest.writeString(this.name);
        dest.writeString(this.placeType);
        dest.writeString(this.url);
    }

    @Override
    public String toString() {
        // Returns fullName, which may be null.
        return this.fullName;
    }

    static final class PlaceCreator implements Parcelable.Creator<Place> {
        @Override
        public Place createFromParcel(Parcel in) {
            return new Place(in);
        }

        @Override
        public Place[] newArray(int size) {
            return new Place[size];
        }
    }
}
