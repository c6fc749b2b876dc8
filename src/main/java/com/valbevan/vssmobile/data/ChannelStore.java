package com.valbevan.vssmobile.data;

import java.util.List;

/** Favourite channels, read at launch and after a login. */
public class ChannelStore {
	public static List<String> channels;

	public static void load() {
		channels = AppInitializer.column("SELECT name FROM channel");
	}
}
