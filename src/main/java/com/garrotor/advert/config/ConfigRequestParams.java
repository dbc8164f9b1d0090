package com.garrotor.advert.config;

/**
 * The keywords a configuration request sends to the SDK's config server.
 */
public class ConfigRequestParams {
    public String partnerKeyword;
    public String accountId;
}
