package com.jalrino.ui.widgets;

/**
 * Gives the number of devices shown by a DevicesCountPreference.
 */
public interface DeviceCountProvider {

	int getDevicesCount();
}
