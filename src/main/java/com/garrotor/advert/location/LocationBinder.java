package com.garrotor.advert.location;

import android.content.Context;

/**
 * Takes over the planning of the next fetch while the SDK's location binder is active.
 */
interface LocationBinder {
    void onRequest(Context context, int delay);
}
