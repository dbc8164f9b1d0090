/*
 * Reports impression and click events for an ad request as JSON records. Both public methods go
 * through sendEvent. sendEvent builds one payload with device identifiers and a timestamp. It
 * hands the payload, as a one-element list, to a KinesisPostRequest for the hb-events stream,
 * along with the caller's app id and key.
 */
package solronex.com.solronex.bidding;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

import solronex.com.solronex.core.DeviceInfo;
import solronex.com.solronex.log.Logger;
import solronex.com.solronex.network.request.KinesisPostRequest;

public class EventTracker {

    private static void sendEvent(String eventType, String adUnitId, String requestId, String appId, String appKey) {
        // Bail if no request id
        if (requestId == null || requestId.isEmpty()) {
            Logger.log("CBDebugKinesis", "Empty request id.");
            return;
        }
        try {
            DeviceInfo device = DeviceInfo.getInstance();
            JSONObject jsonPayload = new JSONObject();
            jsonPayload.put("type", eventType);
            jsonPayload.put("ad_unit_id", adUnitId); // placement id
            jsonPayload.put("os", "Android");
            jsonPayload.put("request_id", requestId);
            jsonPayload.put("idfa", device.getAdvertisingId());
            // Whole seconds since the epoch, so 12345678 ms becomes 12345.
            jsonPayload.put("time", System.currentTimeMillis() / 1000);
            jsonPayload.put("bundle_id", device.getBundleId()); // Android apps call this the application id
            String payload = jsonPayload.toString();
            Logger.log("CBDebugKinesis", payload);
            // Package payload in a list
            List<String> payloadList = new ArrayList<>();
            payloadList.add(payload);
            // Post the payload
            new KinesisPostRequest("hb-events", payloadList, appId, appKey) {
                @Override
                public void onResult(String result) {
                    Logger.log("CBDebugKinesis", result);
                }
            };
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static void trackImpression(String placementID, String requestId, String appId, String appKey) {
        sendEvent("impression", placementID, requestId, appId, appKey);
    }

    public static void trackClick(String placementID, String requestId, String appId, String appKey) {
        sendEvent("click", placementID, requestId, appId, appKey);
    }

}
