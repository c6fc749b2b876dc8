/*
 * Keeps a single AlarmSettings in the alarm_config row with id 1. load returns a fresh
 * AlarmSettings with its own defaults when that row is missing. save inserts the row or replaces
 * it. Both need AppInitializer.initialize to have run first, otherwise db() throws
 * IllegalStateException.
 */
package com.valbevan.vssmobile.data;

import com.valbevan.vssmobile.model.AlarmSettings;

import java.util.List;

/** The stored AlarmSettings (one row). */
public class AlarmConfigStore {
	public static AlarmSettings load() {
		AlarmSettings settings = new AlarmSettings();
		List<String[]> rows = AppInitializer.query("SELECT push_value, app_device_token, device_token, sleep_begin, sleep_end, state"
				+ " FROM alarm_config WHERE id = 1");
		if (!rows.isEmpty()) {
			String[] r = rows.get(0);
			// query returns every column as a string, so the integer columns are parsed here; r[0]
			// to r[5] follow the SELECT order.
			settings.setAlarmPushValue(Integer.parseInt(r[0]));
			settings.setAppDeviceToken(r[1]);
			settings.setDeviceToken(r[2]);
			settings.setSleepBeginTime(r[3]);
			settings.setSleepEndTime(r[4]);
			settings.setState(Integer.parseInt(r[5]));
		}
		return settings;
	}

	public static void save(AlarmSettings s) {
		AppInitializer.exec("INSERT OR REPLACE INTO alarm_config (id, push_value, app_device_token, device_token, sleep_begin, sleep_end, state)"
				+ " VALUES (1, ?, ?, ?, ?, ?, ?)", s.getAlarmPushValue(), s.getAppDeviceToken(), s.getDeviceToken(),
				s.getSleepBeginTime(), s.getSleepEndTime(), s.getState());
	}
}
