package com.garrotor.advert.model;

import com.garrotor.advert.delivery.AdvertisingInfo;

/**
 * The advertising id as attribution reports it to its callback.
 */
public class AttributionResult extends AdvertisingInfo {
}
