package com.admarvel.android.ads.internal;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for an element of the AdMarvel SDK's ad XML (an outside ad service that is not
 * rebuilt): its attributes, its text, and its child elements by tag name.
 */
public class AdMarvelXMLElement {

    private final Map<String, String> attributes = new HashMap<>();
    private final Map<String, ArrayList<AdMarvelXMLElement>> children = new HashMap<>();
    private String data = "";

    public Map<String, String> getAttributes() {
        return attributes;
    }

    public Map<String, ArrayList<AdMarvelXMLElement>> getChildren() {
        return children;
    }

    public String getData() {
        return data;
    }

    void setData(String data) {
        this.data = data;
    }
}
