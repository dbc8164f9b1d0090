/*
 * Shows the error bar or the info bar of the activity it was built with when it receives the
 * com.jalrino.networkerror or com.jalrino.info action. Before showing, it sets the bar's bottom
 * margin. It then hands the text, the bar, the handler and the activity to ErrorNotifier. The text
 * is either a string extra or an error code turned into a string resource through ErrorTypes and
 * CrashAvoidanceHelper.
 */
package com.jalrino.service;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;

import com.jalrino.BridavikMain;
import com.jalrino.R;
import com.solronex.helper.UCLogger;
import com.jalrino.util.ErrorNotifier;
import com.bridavik.helper.CrashAvoidanceHelper;
import com.bridavik.net.ErrorTypes;

public class ErrorBroadcastReceiver extends BroadcastReceiver
{
	private final static String TAG = "ErrorBroadcastReceiver";

	private Activity activity;
	private Handler handler;
	
	private int defaultMargin;
	
	public void setDefaultMargin(int defaultMargin) {
		this.defaultMargin = defaultMargin;
	}
	
	/**
	 * Changes the margin only when the bar exists and has layout params; those params have to be
	 * margin params, or the cast throws.
	 */
	private void applyBottomMargin(View errorBar) {
		int margin = getBottomMargin(errorBar);
		if (errorBar != null) {
			ViewGroup.MarginLayoutParams params = (ViewGroup.MarginLayoutParams) errorBar.getLayoutParams();
			if (params != null) {
				params.bottomMargin = margin;
				errorBar.setLayoutParams(params);
			}
		}	
	}
	
	/**
	 * In BridavikMain, the margin is the user action bar item height so the bar sits above it. In
	 * other activities it is defaultMargin, which stays 0 until setDefaultMargin is called.
	 */
	private int getBottomMargin(View errorBar) {
		if (errorBar == null) return 0;
		if (activity != null && activity instanceof BridavikMain) {
			return activity.getResources().getDimensionPixelSize(R.dimen.user_ab_item_height);
		}
		else {
			return defaultMargin;
		}
	}

	public ErrorBroadcastReceiver(Activity activity, Handler h)
	{
		this.activity = activity;
		this.handler = h;
	}
	
	@Override
	public void onReceive(Context context, Intent intent)
	{
		String intentAction = intent.getAction();
		UCLogger.d(TAG, "Broadcast received: " + intentAction);
		
		if (intentAction != null)
		{
			if (intentAction.equals("com.jalrino.networkerror"))
			{
				
				// findViewById returns null when the activity's layout has no error bar, and the
				// margin step then does nothing.
				View errorBar = activity.findViewById(R.id.error_bar);
				applyBottomMargin(errorBar);
				
				// A ready-made string takes precedence; otherwise the NETWORK_ERROR code is used,
				// with -1 when it is absent.
				if (intent.hasExtra("NETWORK_ERROR_STRING")) {
					ErrorNotifier.show(intent.getStringExtra("NETWORK_ERROR_STRING"), errorBar, handler, activity);
				}
				else {
					ErrorNotifier.show(CrashAvoidanceHelper.getString(activity, ErrorTypes.getErrorDescription(intent.getIntExtra("NETWORK_ERROR", -1))), errorBar, handler, activity);
				}
	
				UCLogger.d(TAG, "Error has been shown!");
			}
			// Checked separately from the error action; info messages read only the NETWORK_ERROR
			// code.
			if (intentAction.equals("com.jalrino.info"))
			{
				
				View infoBar = activity.findViewById(R.id.info_bar);
				applyBottomMargin(infoBar);
				
				ErrorNotifier.show(CrashAvoidanceHelper.getString(activity, ErrorTypes.getErrorDescription(intent.getIntExtra("NETWORK_ERROR", -1))), infoBar, handler, activity);
	
			}
		}
	}
}
