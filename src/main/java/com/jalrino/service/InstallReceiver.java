/*
 * Turns the install referrer broadcast into a key-value map and hands it to analytics; any
 * exception during parsing or tracking is printed and swallowed.
 */
package com.jalrino.service;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.bridavik.net.api.AnalyticsHelper;

import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;

public class InstallReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		try {
			String referrer = intent.getStringExtra("referrer");
			Map<String, String> parametersMap = new HashMap<String, String>();
			if (referrer != null){
				// Every "referrer=" is stripped before decoding, so
				// "utm_source%3Da%26utm_medium%3Db" yields {utm_source=a, utm_medium=b}; with no
				// referrer an empty map is still tracked.
				String referrerString = URLDecoder.decode(referrer.replace("referrer=", ""));
				String[] params = referrerString.split("&");
				for (String string : params) {
					String[] paramData = string.split("=");
					// A pair without a value is stored with an empty value. A
					// repeated key keeps its last value.
					parametersMap.put(paramData[0], paramData.length > 1 ? paramData[1] : "");
				}
			}
			AnalyticsHelper.getInstance().trackReferrer(parametersMap);
			
		} catch (Exception e) {
			e.printStackTrace();
		}
	}


	
}
