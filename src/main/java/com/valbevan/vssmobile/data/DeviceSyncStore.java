/*
 * Keeps each device's pushType in the push_type table, keyed by uuid. getPushType returns 1 for a
 * uuid with no row, and setPushType adds or replaces that uuid's row. getInstance opens the
 * database first.
 */
package com.valbevan.vssmobile.data;

import android.content.Context;

import java.util.List;

/** Per device: pushType 0 once registered for pushes, 1 until then. */
public class DeviceSyncStore {
	private DeviceSyncStore() {
	}

	public static DeviceSyncStore getInstance(Context context) {
		AppInitializer.initialize(context);
		return new DeviceSyncStore();
	}

	public int getPushType(String uuid) {
		List<String> types = AppInitializer.column("SELECT type FROM push_type WHERE uuid = ?", uuid);
		return types.isEmpty() ? 1 : Integer.parseInt(types.get(0));
	}

	public void setPushType(String uuid, int type) {
		AppInitializer.exec("INSERT OR REPLACE INTO push_type (uuid, type) VALUES (?, ?)", uuid, type);
	}
}
