package com.garrotor.advert.config;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.Locale;

/**
 * Whether the SDK collects and delivers, and where to. Delivery asked for by the server holds
 * only in the countries it lists (all when it lists none), checked again by update() when the
 * device's locale changes.
 */
public class DeliveryConfig {

    static final String DEFAULT_URL = "https://collect.garrotor.com/sdk/v1/events";

    private final JSONObject json;
    private boolean enabled;

    DeliveryConfig(JSONObject json) {
        this.json = json;
        update();
    }

    public boolean isEnabled() {
        return enabled;
    }

    public String getUrl() {
        return json.optString("url", DEFAULT_URL);
    }

    public void update() {
        JSONArray countries = json.optJSONArray("countries");
        boolean inCountry = countries == null || countries.length() == 0;
        String country = Locale.getDefault().getCountry();
        for (int i = 0; !inCountry && i < countries.length(); i++) {
            inCountry = country.equalsIgnoreCase(countries.optString(i));
        }
        enabled = json.optBoolean("enabled", false) && inCountry;
    }
}
