/*
 * Caches the device table as one shared manager's list of DeviceInfo, read in seq order on the
 * first getDevices. Each write goes to the table and drops the cached list, so the next getDevices
 * reads the table again. load swaps in a new manager and reads at once. getInstance opens the
 * database, but current, load and getNextDeviceNumber assume it is already open.
 */
package com.valbevan.vssmobile.data;

import android.content.Context;

import com.valbevan.vssmobile.model.DeviceInfo;

import java.util.ArrayList;
import java.util.List;

/** The saved devices, read from the device table and kept in memory until clearCache. */
public class DeviceDataManager {
	private static DeviceDataManager current;
	private List<DeviceInfo> devices;

	public static DeviceDataManager getInstance(Context context) {
		AppInitializer.initialize(context);
		if (current == null) {
			current = new DeviceDataManager();
		}
		return current;
	}

	/** A fresh manager that reads the table again. */
	public static void load() {
		current = new DeviceDataManager();
		// Reads now rather than on first use, so current() has a filled list straight away.
		current.getDevices();
	}

	public static DeviceDataManager current() {
		return current;
	}

	public static int getNextDeviceNumber() {
		// One more than the number of saved devices: with three devices saved it returns 4.
		return current.getDevices().size() + 1;
	}

	/**
	 * Synchronized with the writers, so a reread cannot overlap a save that drops the list.
	 */
	public synchronized List<DeviceInfo> getDevices() {
		if (devices == null) {
			devices = new ArrayList<DeviceInfo>();
			for (String[] r : AppInitializer.query("SELECT uuid, name, password, user_name, device_type, channels, online, add_mode"
					+ " FROM device ORDER BY seq")) {
				DeviceInfo d = new DeviceInfo();
				d.setDeviceUuid(r[0]);
				d.setName(r[1]);
				d.setPassword(r[2]);
				d.setUserName(r[3]);
				d.setDeviceType(Integer.parseInt(r[4]));
				d.setChannelCount(r[5]);
				d.setOnlineState(r[6]);
				d.setAddMode(Integer.parseInt(r[7]));
				devices.add(d);
			}
		}
		return devices;
	}

	/** Adds the device, or replaces the saved one with the same uuid. */
	public synchronized void saveDevice(DeviceInfo d) {
		// The uuid is the primary key, so saving a known device replaces its row. COALESCE keeps
		// that device's seq and therefore its place in the list; a new uuid takes the current row
		// count, so with three rows it gets seq 3 and sorts last.
		AppInitializer.exec("INSERT OR REPLACE INTO device (uuid, name, password, user_name, device_type, channels, online, add_mode, seq)"
				+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?, COALESCE((SELECT seq FROM device WHERE uuid = ?), (SELECT COUNT(*) FROM device)))",
				d.getUuid(), d.getDeviceName(), d.getPassword(), d.getUserName(), d.getDeviceType(), d.getChannelCount(),
				d.getOnlineState(), d.getAddMode(), d.getUuid());
		// Dropping the cached list makes the next getDevices show this write.
		devices = null;
	}

	public synchronized void saveDevices(List<DeviceInfo> list) {
		// A null list saves nothing; each device is saved in list order, so new ones get seq
		// values in that order.
		if (list != null) {
			for (DeviceInfo d : list) {
				saveDevice(d);
			}
		}
	}

	public synchronized void clearCache() {
		devices = null;
	}
}
