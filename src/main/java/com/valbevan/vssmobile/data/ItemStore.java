/*
 * Stores DeviceEntry rows keyed by kind, owner and id. listItems returns one kind and owner's
 * entries with their ids and parsed status. saveItem replaces a row with the same key, so saving
 * one id twice leaves a single row with the latest status. Both methods expect the database to be
 * open already.
 */
package com.valbevan.vssmobile.data;

import com.valbevan.vssmobile.model.DeviceEntry;

import java.util.ArrayList;
import java.util.List;

/** Stored items by kind and owner, each with a status. */
public class ItemStore {
	public static List<DeviceEntry> listItems(int kind, int owner) {
		List<DeviceEntry> items = new ArrayList<DeviceEntry>();
		for (String[] r : AppInitializer.query("SELECT id, status FROM item WHERE kind = ? AND owner = ?",
				String.valueOf(kind), String.valueOf(owner))) {
			DeviceEntry e = new DeviceEntry();
			e.setId(r[0]);
			e.setStatus(Integer.parseInt(r[1]));
			items.add(e);
		}
		return items;
	}

	public static void saveItem(int kind, DeviceEntry e, int owner) {
		AppInitializer.exec("INSERT OR REPLACE INTO item (kind, owner, id, status) VALUES (?, ?, ?, ?)", kind, owner, e.getId(), e.getStatus());
	}
}
