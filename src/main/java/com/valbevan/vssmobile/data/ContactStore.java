/*
 * load replaces contacts with the name of every contact row; contacts is null until load runs.
 */
package com.valbevan.vssmobile.data;

import java.util.List;

/** Contacts, read at launch. */
public class ContactStore {
	public static List<String> contacts;

	public static void load() {
		contacts = AppInitializer.column("SELECT name FROM contact");
	}
}
