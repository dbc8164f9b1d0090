/*
 * Parses a JSON API response into preview data: "image" from broadcast.image_url, "video" from
 * hls_url or else replay_url, and a name-to-value cookie map from the cookies array.
 */
package com.bridavik.fragments.preview.periscope;

import com.solronex.helper.util.JsonUtils;

import java.util.HashMap;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class VideoUrlFetcher {


    public VideoUrlFetcher() {

    }

    /**
     * Any exception while reading, including one for invalid JSON or a missing broadcast object,
     * is printed, and whatever map was built so far is returned. In those two cases that is null.
     */
    public HashMap<String, Object> fetch(String URLName) throws JSONException {

        HashMap<String, Object> objectHashMap = null;

        if (URLName != null) {
            try {
                JSONObject jsonObject = new JSONObject(URLName);
                if (jsonObject != null) {

                    String imageUrl = null;
                    String videoPath = null;

                    JSONObject broadcastObject = jsonObject.getJSONObject("broadcast");
                    if(broadcastObject != null) {
                        imageUrl = JsonUtils.jsonGet("image_url", broadcastObject);
                        if(imageUrl != null) {
                            objectHashMap = new HashMap<>();
                            objectHashMap.put("image", imageUrl);
                        }
                    }

                    // hls_url wins when both are present, and replay_url is read only when hls_url
                    // yields null. The map is created here if the image step did not create it.
                    videoPath = JsonUtils.jsonGet("hls_url", jsonObject);
                    if(videoPath != null) {
                        if (objectHashMap == null) objectHashMap = new HashMap<>();
                        objectHashMap.put("video", videoPath);
                    } else {
                        videoPath = JsonUtils.jsonGet("replay_url", jsonObject);
                        if(videoPath != null) {
                            if (objectHashMap == null) objectHashMap = new HashMap<>();
                            objectHashMap.put("video", videoPath);
                        }
                    }

                    if (jsonObject.has("cookies")) {
                        JSONArray jsonArray = jsonObject.getJSONArray("cookies");
                        if (jsonArray != null) {
                            handleCoockies(jsonArray, objectHashMap);
                        }
                    }
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return objectHashMap;
    }

    /**
     * Collects each element's Name and Value into one map, so a repeated name keeps its last
     * value. The same map object is stored under both "cookies" and "Digest", so changing one
     * changes the other.
     */
    private void handleCoockies(JSONArray arrayObject, HashMap<String, Object> output) throws JSONException {
        int nArrayLength = arrayObject.length();
        HashMap<String, Object> stringObjectHashMap = new HashMap<>();
        for (int i = 0; i < nArrayLength; ++i) {
            // The cast assumes every element is a JSON object; anything else throws
            // ClassCastException, which fetch catches.
            JSONObject currentKey = (JSONObject) arrayObject.get(i);
            if (currentKey != null) {
                String cookie_name = JsonUtils.jsonGet("Name", currentKey);
                String cookie_value = JsonUtils.jsonGet("Value", currentKey);

                stringObjectHashMap.put(cookie_name, cookie_value);
            }
        }

        if (stringObjectHashMap != null) {
            output.put("cookies", stringObjectHashMap);
            output.put("Digest", stringObjectHashMap);
        }
    }


}
