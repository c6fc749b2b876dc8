/*
 * Counts and deletes preview records by type through AppInitializer.
 */
package com.valbevan.vssmobile.data;

/** The stored preview records: type 1 cloud, 0 local. */
public class RecordStore {
	public static void clearRecords(int type) {
		AppInitializer.exec("DELETE FROM record WHERE type = ?", type);
	}

	public static int getCloudCount() {
		return count(1);
	}

	public static int getLocalCount() {
		return count(0);
	}

	private static int count(int type) {
		// COUNT(*) always returns exactly one row, so get(0) exists even with no records; with no
		// cloud rows, getCloudCount returns 0.
		return Integer.parseInt(AppInitializer.column("SELECT COUNT(*) FROM record WHERE type = ?", String.valueOf(type)).get(0));
	}
}
