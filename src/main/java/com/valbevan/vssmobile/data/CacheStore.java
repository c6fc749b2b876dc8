package com.valbevan.vssmobile.data;

import java.util.List;

/** Cached entries, read at launch. */
public class CacheStore {
	public static List<String> entries;

	public static void load() {
		entries = AppInitializer.column("SELECT name FROM cache");
	}
}
