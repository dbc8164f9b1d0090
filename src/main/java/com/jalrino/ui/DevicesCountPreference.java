/*
 * Shows a device count in a preference row. The count view is looked up each time the row is
 * bound. It is filled either from the provider set by setDevicesCountSource or directly through
 * setCount, and both do nothing until a view has been bound.
 */
package com.jalrino.ui;

import android.content.Context;
import android.preference.Preference;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import com.jalrino.R;
import com.jalrino.ui.widgets.DeviceCountProvider;

public class DevicesCountPreference extends Preference {

    private DeviceCountProvider devicesCountSource;

    private TextView countView;
    
    public DevicesCountPreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public DevicesCountPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DevicesCountPreference(Context context) {
        super(context);
    }
    
    public void setDevicesCountSource(DeviceCountProvider source){
        this.devicesCountSource = source;
    }

	@Override
    protected void onBindView(View view) {
   		super.onBindView(view);
   		countView = (TextView) view.findViewById(R.id.account_pref_adv_devices_count);
        updateCount();
    }
    
    /**
     * Needs both a bound view and a source; the count is read from the provider again on every
     * call.
     */
    public void updateCount(){
        if(countView != null && devicesCountSource != null){
            countView.setText(String.valueOf(devicesCountSource.getDevicesCount()));
        }
    }
    
    public void setCount(int count) {
    	if (countView != null) {
    		countView.setText(String.valueOf(count));
    	}
    }
}
