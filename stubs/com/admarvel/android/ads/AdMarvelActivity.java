package com.admarvel.android.ads;

import android.app.Activity;

/**
 * Stand-in for the AdMarvel SDK's full-screen ad activity (an outside ad service that is not
 * rebuilt); the stand-in never starts it.
 */
public class AdMarvelActivity extends Activity {
}
