package com.garrotor.advert.data;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Stand-in for the ad SDK's settings store (an outside ad service that is not rebuilt), handed out
 * by VerveAdSDK. Every setting lives in one preferences file of the SDK.
 */
public class AttributionProvider {

    static SharedPreferences prefs(Context context) {
        return context.getApplicationContext().getSharedPreferences("verve_sdk_data", Context.MODE_PRIVATE);
    }

    public AttributionData getAttributionData(Context context) {
        return new AttributionData(prefs(context));
    }

    public LocationState getLocationState(Context context) {
        return new LocationState(prefs(context));
    }

    public AccountSettings getAccountSettings(Context context) {
        return new AccountSettings(prefs(context).getString("account_id", null));
    }

    public PartnerSettings getPartnerSettings(Context context) {
        return new PartnerSettings(prefs(context).getString("partner_keyword", null));
    }

    public DeviceSettings getDeviceSettings(Context context) {
        return new DeviceSettings(prefs(context).getString("advertising_id", "0"));
    }

    public static class AccountSettings {
        private final String accountId;

        AccountSettings(String accountId) {
            this.accountId = accountId;
        }

        public String getAccountId() {
            return accountId;
        }

        public Editor edit(Context context) {
            return new Editor(prefs(context).edit());
        }

        public static class Editor {
            private final SharedPreferences.Editor editor;

            Editor(SharedPreferences.Editor editor) {
                this.editor = editor;
            }

            public Editor setAccountId(String accountId) {
                editor.putString("account_id", accountId);
                return this;
            }

            public void save() {
                editor.apply();
            }
        }
    }

    public static class PartnerSettings {
        private final String partnerKeyword;

        PartnerSettings(String partnerKeyword) {
            this.partnerKeyword = partnerKeyword;
        }

        public String getPartnerKeyword() {
            return partnerKeyword;
        }

        public Editor edit(Context context) {
            return new Editor(prefs(context).edit());
        }

        public static class Editor {
            private final SharedPreferences.Editor editor;

            Editor(SharedPreferences.Editor editor) {
                this.editor = editor;
            }

            public Editor setPartnerKeyword(String keyword) {
                editor.putString("partner_keyword", keyword);
                return this;
            }

            public void save() {
                editor.apply();
            }
        }
    }

    public static class DeviceSettings {
        private final String advertisingId;

        DeviceSettings(String advertisingId) {
            this.advertisingId = advertisingId;
        }

        public String getAdvertisingId() {
            return advertisingId;
        }
    }
}
