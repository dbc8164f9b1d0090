/*
 * Base for the adapter bridges: subclasses create the adapter object, and parseJsonParams turns
 * adapter network data into a string map.
 */
package com.admarvel.android.ads.internal.mediation.generic;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class GenericAdapterBase {
    protected abstract Object createAdapterInstance();
    
    
    /**
     * Copies each top-level key with getString, which turns numbers and booleans into text;
     * malformed JSON throws JSONException.
     */
    Map<String,String> parseJsonParams(String customAdapterNetworkData)  throws JSONException{
        Map<String,String> map = new HashMap<String, String>();
        JSONObject mainObject = new JSONObject(customAdapterNetworkData);
        Iterator<String> i = mainObject.keys();
        
        while (i.hasNext()) {
            String key = i.next();
            map.put(key, mainObject.getString(key));
        }
        
        return map;
    }
}
