/*
 * Static entry point for the SDK. A process-wide map from placement id to BannerBidManager holds
 * precached bids: the preCache methods create a manager on first use and ask an existing one for a
 * new bid on later calls. Targeting parameters and adapter views are then read from that same map,
 * and removeCacheAdPlacement resets a manager's bid fields while keeping its entry. The remaining
 * methods set up credentials and device info, switch logging, and request location permission.
 */
package solronex.com.solronex;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import solronex.com.solronex.core.AwsCredentials;
import solronex.com.solronex.core.AwsCredentialsProvider;
import solronex.com.solronex.core.DeviceInfo;
import solronex.com.solronex.bidding.BannerBidManager;
import solronex.com.solronex.log.Logger;

public class ClearBid {

    private final static String CLASS_TAG = "ClearBid";

    // Map of currently cached placements - String is the placement ID
    public static HashMap<String, BannerBidManager> CachedAdPlacements = new HashMap<String, BannerBidManager>();

    /**
     * The first call creates the manager; repeat calls for a known placement only request a fresh
     * bid and ignore the context.
     */
    public static void preCacheAdPlacement(Context context,String placementID) {
        if (CachedAdPlacements.containsKey(placementID)) {
            CachedAdPlacements.get(placementID).requestBid();
        } else {
            Logger.log(CLASS_TAG, "Precaching Ad");
            CachedAdPlacements.put(placementID, new BannerBidManager(context, placementID));
        }
    }

    /**
     * sizes reaches the manager only when this call creates it; for a cached placement it is
     * ignored.
     */
    public static void preCacheAdPlacement(Context context, String placementID, int[] sizes) {
        if (CachedAdPlacements.containsKey(placementID)) {
            CachedAdPlacements.get(placementID).requestBid();
        } else {
            Logger.log(CLASS_TAG, "Precaching Ad");
            CachedAdPlacements.put(placementID, new BannerBidManager(context, placementID, sizes));
        }
    }

    /**
     * Builds the manager with the interstitial flag set, but only the key is checked, so a
     * placement first cached as a banner keeps its banner manager.
     */
    public static void preCacheInterstitialPlacement(Context context,String placementID) {
        if (CachedAdPlacements.containsKey(placementID)) {
            CachedAdPlacements.get(placementID).requestBid();
        } else {
            Logger.log(CLASS_TAG, "Precaching Ad");
            CachedAdPlacements.put(placementID, new BannerBidManager(context, placementID, true));
        }
    }

    public static void preCacheInterstitialPlacement(Context context, String placementID, int[] sizes) {
        if (CachedAdPlacements.containsKey(placementID)) {
            CachedAdPlacements.get(placementID).requestBid();
        } else {
            Logger.log(CLASS_TAG, "Precaching Ad");
            CachedAdPlacements.put(placementID, new BannerBidManager(context, placementID, true, sizes));
        }
    }

    /**
     * Unknown ids are only logged. A known id keeps its entry with the response cleared, the bid
     * at 0.0 and an empty targeting map, so getTargetParamsAsString returns "" until that map is
     * filled again.
     */
    public static void removeCacheAdPlacement(String placementID) {
        if (!CachedAdPlacements.containsKey(placementID)) {
            Logger.log(CLASS_TAG, "Cannot remove - ad unit not found");
            return;
        }
        BannerBidManager ad = CachedAdPlacements.get(placementID);
        ad.bidResponse = null;
        ad.currentBid = 0.0;
        ad.targetingParams = new HashMap<String, Object>();
        return;
    }

    /**
     * Returns the manager's own targeting map, not a copy, so caller changes affect it; an unknown
     * placement gets a new empty map.
     */
    public static Map<String, Object> getTargetParams(String placementID) {
        Map<String, Object> targetingParams = new HashMap<String, Object>();

        // Lookup Currently Cached Placement
        if (CachedAdPlacements.containsKey(placementID) && CachedAdPlacements.get(placementID) != null) {
            targetingParams = CachedAdPlacements.get(placementID).targetingParams;
        }

        return targetingParams;
    }

    /**
     * Joins entries as key:value pairs separated by commas, in the map's iteration order:
     * {size:"300x250", bid:"1.20"} gives "size:300x250,bid:1.20" or the two pairs reversed.
     */
    public static String getTargetParamsAsString(String placementID) {
        if (CachedAdPlacements.containsKey(placementID) && CachedAdPlacements.get(placementID) != null) {
            Map<String, Object> targetingParams = CachedAdPlacements.get(placementID).targetingParams;
            if (targetingParams.size() == 0) return "";

            try {
                String paramsString = "";
                // Generate Targeting Params String
                for (String key : targetingParams.keySet()) {
                    // A value that is not a String throws ClassCastException, which the catch
                    // below turns into an empty result.
                    String value = (String)targetingParams.get(key);
                    paramsString += String.format(Locale.ENGLISH, "%s:%s,", key, value);
                }
                // Drops the trailing comma; the size check above ensures at least one pair was
                // written.
                paramsString = paramsString.substring(0, paramsString.length() - 1);
                return paramsString;
            } catch(Exception ex) {
                Logger.log(CLASS_TAG,ex.toString());
                return "";
            }
        }
        return "";
    }

    /**
     * Without a cached placement the adapter is still built, with a null manager, and a hint is
     * logged.
     */
    public static CBAdapterInterstitial getAdapterInterstitialView(Context context, String placementID, CBInterstitialListener listener) {
        // Lookup Currently Cached Placement
        if (CachedAdPlacements.containsKey(placementID)) {
            BannerBidManager placement = CachedAdPlacements.get(placementID);
            return new CBAdapterInterstitial(context, placementID, placement, listener);
        }
        Logger.log(CLASS_TAG, "Adapter Banner View NOT Found - Did you precache ad unit?");
        return new CBAdapterInterstitial(context, placementID, null, listener);
    }



    public static CBAdapterBannerView getAdapterBannerView(Context context, String placementID, CBListener listener) {
        // Lookup Currently Cached Placement
        if (CachedAdPlacements.containsKey(placementID)) {
            BannerBidManager placement = CachedAdPlacements.get(placementID);
            return new CBAdapterBannerView(context, placement, listener);
        }
        Logger.log(CLASS_TAG, "Adapter Banner View NOT Found - Did you precache ad unit?");
        return new CBAdapterBannerView(context, listener);
    }

    /**
     * The fallback uses the two-argument constructor, so contentUnit is passed on only when the
     * placement is cached.
     */
    public static CBAdapterBannerView getAdapterBannerView(Context context, String placementID, String contentUnit, CBListener listener) {
        // Lookup Currently Cached Placement
        if (CachedAdPlacements.containsKey(placementID)) {
            BannerBidManager placement = CachedAdPlacements.get(placementID);
            return new CBAdapterBannerView(context, placement, contentUnit, listener);
        }
        Logger.log(CLASS_TAG, "Adapter Banner View NOT Found - Did you precache ad unit?");
        return new CBAdapterBannerView(context, listener);
    }

    /**
     * Installs the credentials provider before initializing credentials with the application
     * context, then sets up device info with the API key.
     */
    public static void initializeClearBidSDK(Activity activity, String clearBidAPIKey, String clearBidSecretKey) {
        AwsCredentials.provider = new AwsCredentialsProvider(activity);
        AwsCredentials.initialize(activity.getApplicationContext(), clearBidAPIKey, clearBidSecretKey);
        DeviceInfo.getInstance().setup(activity,clearBidAPIKey);
    }

    /**
     * Flips the global Logger switch; direct Log.e calls, as in CBBannerView.loadCustomEvent, are
     * unaffected.
     */
    public static void DisableLogging() {
        Logger.enabled = false;
    }

    public static void EnableLogging() {
        Logger.enabled = true;
    }


    /**
     * Requests both fine and coarse location when either is not granted; the result returns to the
     * activity's onRequestPermissionsResult with request code 14.
     */
    public static void requestLocationPermission(Activity activity){

        // Check Permissions
        if (ContextCompat.checkSelfPermission(activity,
                Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED || ContextCompat.checkSelfPermission(activity,
                Manifest.permission.ACCESS_COARSE_LOCATION) != PackageManager.PERMISSION_GRANTED ) {

            // Request access
            ActivityCompat.requestPermissions(activity,
                    new String[]{Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION}, 14);

        }

    }
}
