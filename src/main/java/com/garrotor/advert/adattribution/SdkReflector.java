/*
 * Loads the SDK's AttributionProvider by calling a non-public static method of VerveAdSDK through
 * reflection. It returns null when the context is null or when any step of the lookup or call
 * throws, and callers treat null as "no stored settings" and skip their work.
 */
package com.garrotor.advert.adattribution;

import android.content.Context;
import android.support.annotation.Nullable;

import com.garrotor.advert.VerveAdSDK;
import com.garrotor.advert.data.AttributionProvider;

import java.lang.reflect.Method;

/**
 * Provides reflection-based access to the SDK's non-public accessor
 */
public class SdkReflector
{
    /**
     * Retrieves the SDK instance using the application context
     */
    @Nullable
    public static AttributionProvider loadSdkInstance(@Nullable final Context context){
        try {
            if (context != null) {
                Method getSdkInstance = VerveAdSDK.class.getDeclaredMethod("k", Context.class);
                getSdkInstance.setAccessible(true);
                return (AttributionProvider) getSdkInstance.invoke(null, context);
            }
            return null;
        } catch (final Exception ex) {
            return null;
        }
    }
}
