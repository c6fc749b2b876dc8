/*
 * Reads and empties the geo and click tables. The record methods return the raw string rows in
 * SELECT order. clear runs one DELETE per table, with no transaction around the two.
 */
package com.valbevan.vssmobile.data;

import android.content.Context;

import java.util.List;

/** Usage statistics: geo rows {time, latitude, longitude} and click rows {time, item}. */
public class StatsStore {
	private StatsStore() {
	}

	public static StatsStore getInstance(Context context) {
		AppInitializer.initialize(context);
		return new StatsStore();
	}

	public List<String[]> getGeoRecords() {
		return AppInitializer.query("SELECT time, latitude, longitude FROM geo");
	}

	public List<String[]> getClickRecords() {
		return AppInitializer.query("SELECT time, item FROM click");
	}

	public void clear() {
		AppInitializer.exec("DELETE FROM geo");
		AppInitializer.exec("DELETE FROM click");
	}
}
