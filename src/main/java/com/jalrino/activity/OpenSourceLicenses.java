/*
 * Shows the open-source licenses layout in the app's theme, with the screen title taken from the
 * licenses string resource.
 */
package com.jalrino.activity;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import com.jalrino.BridavikApplication;
import com.jalrino.R;
import com.bridavik.helper.CrashAvoidanceHelper;

public class OpenSourceLicenses extends Activity {

    private int theme;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // setTheme comes before super.onCreate and setContentView so the layout is inflated with
        // the chosen theme.
        theme = BridavikApplication.fromActivity(this).getAppSettings().getThemeResId();
        setTheme(theme);

        super.onCreate(savedInstanceState);
        setContentView(R.layout.main_licenses);

        setTitle(CrashAvoidanceHelper.getString((Context)this,R.string.pref_source_licenses));
    }
}
