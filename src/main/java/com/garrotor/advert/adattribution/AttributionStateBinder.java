/*
 * AppStateBinder subclass whose constructor passes null to its superclass.
 */
package com.garrotor.advert.adattribution;

public class AttributionStateBinder extends AppStateBinder {

    protected AttributionStateBinder() {
        super(null);
    }

}
