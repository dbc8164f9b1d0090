/*
 * A screen that checks the device in for push messages again in the background and then closes
 * itself. onCreate themes the screen, wires the cancel button and starts a RegistrationTask
 * thread. The task registers or records the registration id, then posts a toast and finish back to
 * the main thread through a Handler.
 */
package com.jalrino;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import com.bridavik.dao.sqlite.AccountManager;
import com.google.android.gcm.GCMRegistrar;
import com.jalrino.util.GcmRegistrationStore;

public class ManualCheckinToRegistrationServer
	extends Activity
{
	static final String TAG = "ManualCheckinToRegistrationServer";
	private int theme;

	@Override
	public void onCreate(Bundle savedInstance)
	{
		// Created in onCreate on the main thread, so runnables posted from the worker thread run
		// there, where Toast and finish belong.
		final Handler handler = new Handler();
		
		super.onCreate( savedInstance );
		BridavikApplication ea = BridavikApplication.fromActivity( this );
		
		// The theme is applied before setContentView, so the layout is inflated with it.
		theme = ea.getAppSettings().getThemeResId();
		this.setTheme( theme );
		
		
		setContentView( R.layout.main_clearcache );
		Button button = (Button) findViewById( R.id.cancel );
		button.setOnClickListener( new CancelClickListener( this ) );
		
		
		new Thread( new RegistrationTask( this, ea, handler ) ).start();

	}
	
	/** Leaves the screen. */
	static class CancelClickListener implements View.OnClickListener
	{
		private final Activity activity;

		CancelClickListener(Activity activity)
		{
			this.activity = activity;
		}

		@Override
		public void onClick(View v)
		{
			activity.finish();
		}
	}

	/**
	 * Checks the device in with the app's push server again: with a registration id the accounts
	 * are registered with it (on this thread); without one the push service is asked for an id,
	 * whose arrival registers them. Then the screen reports it and closes.
	 */
	static class RegistrationTask implements Runnable
	{
		private final ManualCheckinToRegistrationServer activity;
		private final BridavikApplication application;
		private final Handler handler;

		RegistrationTask(ManualCheckinToRegistrationServer activity, BridavikApplication application, Handler handler)
		{
			this.activity = activity;
			this.application = application;
			this.handler = handler;
		}

		@Override
		public void run()
		{
			// With no active account, nothing is registered and the failure message is shown.
			boolean signedIn = AccountManager.getInstance().getActiveAccount() != null;
			if (signedIn)
			{
				String registrationId = GCMRegistrar.getRegistrationId(application);
				// GCMRegistrar returns an empty string when the device has no id. register then
				// starts an asynchronous request whose result reaches
				// GCMIntentService.onRegistered.
				if (registrationId.length() == 0)
				{
					GCMRegistrar.register(application, "YOUR_GCM_SENDER_ID");
				}
				else
				{
					GcmRegistrationStore.saveRegistrationId(application, registrationId);
				}
			}
			// Read right away, so after a fresh register call it reflects the flag as it stands
			// now, before the new id arrives.
			final int message = signedIn && GCMRegistrar.isRegisteredOnServer(application)
					? R.string.gcm_registered : R.string.gcm_checkin_failed;
			handler.post(new Runnable()
			{
				@Override
				public void run()
				{
					Toast.makeText(activity, message, Toast.LENGTH_SHORT).show();
					// The screen closes after the toast, whichever message was shown; Cancel may
					// already have closed it.
					activity.finish();
				}
			});
		}
	}

}
