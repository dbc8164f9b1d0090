package solronex.com.solronex.core;

import android.app.Activity;

/**
 * Stand-in for the bid SDK's device description (part of an outside ad service that is not
 * rebuilt): the app's package name once set up; it reads no advertising id ("").
 */
public final class DeviceInfo {

    private static final DeviceInfo INSTANCE = new DeviceInfo();
    private String bundleId = "";

    private DeviceInfo() {
    }

    public static DeviceInfo getInstance() {
        return INSTANCE;
    }

    public void setup(Activity activity, String apiKey) {
        bundleId = activity.getPackageName();
    }

    public String getAdvertisingId() {
        return "";
    }

    public String getBundleId() {
        return bundleId;
    }
}
