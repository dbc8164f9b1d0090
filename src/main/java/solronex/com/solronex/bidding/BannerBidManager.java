package solronex.com.solronex.bidding;

import android.content.Context;

import java.util.HashMap;
import java.util.Iterator;

import org.json.JSONObject;

import solronex.com.solronex.log.Logger;
import solronex.com.solronex.network.request.AdRequest;

// Class that manages the current bid for the ad unit associated to a banner view
public class BannerBidManager {

    /**
     * The constructors assign every field before calling requestBid(), because the request reads
     * context, placementId, testMode and adSize.
     */
    private final Context context;
    public String bidResponse;
    public HashMap<String, Object> targetingParams = new HashMap<>();
    public String placementId = "test_ad_placement_id";
    public Boolean testMode = false;
    public double currentBid = 0;
    public int[] adSize;

    private final String logTag = "ClearBid";
    private final String priceKey = "um_price";
    private final String targetingKey = "targeting_parameters";

    public BannerBidManager(Context context, String placementId) {
        this(context, placementId, false);
    }

    public BannerBidManager(Context context, String placementId, boolean testMode) {
        this.placementId = placementId;
        this.context = context;
        this.testMode = testMode;
        // In this constructor adSize is left null and is passed to the request that way.
        requestBid();
    }

    public BannerBidManager(Context context, String placementId, int[] adSize) {
        this(context, placementId, false, adSize);
    }

    public BannerBidManager(Context context, String placementId, boolean testMode, int[] adSize) {
        this.placementId = placementId;
        this.context = context;
        this.testMode = testMode;
        this.adSize = adSize;
        requestBid();
    }

    /**
     * Returns 0 when targeting_parameters or um_price is missing or the price cannot be parsed.
     * For example, "um_price":"1.25" gives 1.25.
     */
    private double parseBidPrice(String response) {
        try {
            JSONObject jsonResponse = new JSONObject(response);
            // Bail if we have no targeting params
            if (!jsonResponse.has(targetingKey)) {
                return 0;
            }
            // Bail if we have no price in the targeting params
            JSONObject targetingJson = jsonResponse.getJSONObject(targetingKey);
            if (!targetingJson.has(priceKey)) {
                return 0;
            }
            // Return the price formatted as a double
            return Double.parseDouble(targetingJson.getString(priceKey));
        } catch (Exception e) {
            Logger.log(logTag, e.toString());
        }
        return 0;
    }

    private void parseTargetingParams() {
        try {
            // This reads the bidResponse field, so it must run after the field is assigned in
            // onResponse.
            JSONObject bidJson = new JSONObject(bidResponse);
            if (!bidJson.has(targetingKey)) {
                return;
            }
            JSONObject targetingJson = bidJson.getJSONObject(targetingKey);
            Iterator<String> keys = targetingJson.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                Object jsonObject = targetingJson.get(key);
                // Only handle elements which are not arrays or dicts
                if (jsonObject instanceof String) {
                    String value = targetingJson.getString(key);
                    targetingParams.put(key, value);
                }
            }
        } catch (Exception e) {
            Logger.log(logTag, e.toString());
        }
    }

    // Make an ad request and cache the response
    public void requestBid() {
        Logger.log(logTag, "fetchBannerAd");
        new AdRequest(context, placementId, testMode, adSize) {
            @Override
            public void onResponse(String response) {
                Logger.log(logTag, response);
                // Validate bid price
                if (bidResponse != null && parseBidPrice(response) < currentBid) {
                    Logger.log(logTag, "Rejecting a bid of " + parseBidPrice(response) + " because current bid is " + currentBid);
                    return;
                }
                // Cache ad response, bid price & targeting params
                currentBid = parseBidPrice(response);
                bidResponse = response;
                // targetingParams is cleared first, so only keys from the accepted bid remain.
                targetingParams.clear();
                parseTargetingParams();
            }
        };
    }
}
