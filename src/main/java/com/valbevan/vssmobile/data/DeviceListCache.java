/*
 * getDevices creates and loads the manager when none exists yet, then returns a copy, so callers
 * can change the result without touching the cached list.
 */
package com.valbevan.vssmobile.data;

import com.valbevan.vssmobile.model.DeviceInfo;

import java.util.ArrayList;
import java.util.List;

/** A static view of the saved devices. */
public class DeviceListCache {
	public static List<DeviceInfo> getDevices() {
		if (DeviceDataManager.current() == null) {
			DeviceDataManager.load();
		}
		return new ArrayList<DeviceInfo>(DeviceDataManager.current().getDevices());
	}
}
