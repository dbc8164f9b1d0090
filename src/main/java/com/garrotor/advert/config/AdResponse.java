/*
 * Carries the result of a config request. It implements both the failure and the success
 * interfaces, so one object type serves both listener callbacks, and AttributionManager casts
 * either one to this class.
 */
package com.garrotor.advert.config;

import android.text.TextUtils;

import com.garrotor.advert.ApiRequest;

public class AdResponse implements ApiRequest.Failure, ApiRequest.Success {
    private SdkConfig primaryConfig;
    private SdkConfig secondaryConfig;
    private String serverUrl;
    private String label;
    private String accountKey;
    /**
     * retryCount and sequenceIndex stay -1 until they are set.
     */
    private int retryCount = -1;
    private int sequenceIndex = -1;

    public SdkConfig getPrimaryConfig() {
        return primaryConfig;
    }

    public SdkConfig getSecondaryConfig() {
        return secondaryConfig;
    }

    public void setSecondaryConfig(SdkConfig config) {
        this.secondaryConfig = config;
    }

    String getServerUrl() {
        return serverUrl;
    }

    public int getRetryCount() {
        return retryCount;
    }

    public void setPrimaryConfig(SdkConfig configuration) {
        primaryConfig = configuration;
    }

    public void setAccountKey(String key) {
        accountKey = key;
    }

    public String getAccountKey() {
        return accountKey;
    }

    public void setServerUrl(String url) {
        serverUrl = url;
    }

    public  void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    void setSequenceIndex(int index) {
        this.sequenceIndex = index;
    }

    void setLabel(String label) {
        this.label = label;
    }

    public int getSequenceIndex() {
        return sequenceIndex;
    }

    /**
     * False for both a null and an empty URL.
     */
    public boolean hasServerUrl() {
        return !TextUtils.isEmpty(serverUrl);
    }
}
