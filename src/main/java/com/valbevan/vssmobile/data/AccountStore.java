/*
 * Reads and writes the account table through AppInitializer, keyed by type. getInstance opens the
 * database first, so every method works on the returned object. saveAccount always writes type 1
 * and replaces any row already stored for it.
 */
package com.valbevan.vssmobile.data;

import android.content.Context;

import java.util.List;

/** The saved login: String[]{name, password} per account type (1 = the cloud account). */
public class AccountStore {
	private AccountStore() {
	}

	public static AccountStore getInstance(Context context) {
		AppInitializer.initialize(context);
		return new AccountStore();
	}

	public String[] getAccount(int type) {
		List<String[]> rows = AppInitializer.query("SELECT name, password FROM account WHERE type = ?", String.valueOf(type));
		// type is the primary key, so at most one row matches; null means no login is saved for
		// that type.
		return rows.isEmpty() ? null : rows.get(0);
	}

	public void saveAccount(String name, String password) {
		AppInitializer.exec("INSERT OR REPLACE INTO account (type, name, password) VALUES (1, ?, ?)", name, password);
	}

	public void deleteAccount(int type) {
		AppInitializer.exec("DELETE FROM account WHERE type = ?", type);
	}
}
