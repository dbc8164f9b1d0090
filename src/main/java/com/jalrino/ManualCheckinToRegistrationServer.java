package com.jalrino;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.widget.Button;

public class ManualCheckinToRegistrationServer
	extends Activity
{
	static final String TAG = "ManualCheckinToRegistrationServer";
	private int theme;

	@Override
	public void onCreate(Bundle savedInstance)
	{
		// Created on the main thread, so RegistrationTask can post UI updates through it.
		final Handler handler = new Handler();
		
		super.onCreate( savedInstance );
		BridavikApplication ea = BridavikApplication.fromActivity( this );
		
		theme = ea.getAppSettings().getThemeResId();
		// The theme must be set before setContentView() so the layout is inflated with it.
		this.setTheme( theme );
		
		
		setContentView( R.layout.main_clearcache );
		Button button = (Button) findViewById( R.id.cancel );
		button.setOnClickListener( new CancelClickListener( this ) );
		
		
		new Thread( new RegistrationTask( this, ea, handler ) ).start();

	}
	
}
