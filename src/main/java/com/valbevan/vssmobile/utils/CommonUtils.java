/*
 * Static helpers that post to a Handler only when it is non-null, parse loosely typed values to
 * int, and read map values as strings.
 */
package com.valbevan.vssmobile.utils;

import android.os.Handler;
import android.os.Message;

import java.util.Map;

public class CommonUtils {
	public static void sendMessage(Handler handler, int what) {
		if (handler != null) {
			handler.sendEmptyMessage(what);
		}
	}

	public static void sendMessage(Handler handler, Message msg) {
		if (handler != null) {
			handler.sendMessage(msg);
		}
	}

	public static void sendEmptyMessage(Handler handler, int what) {
		sendMessage(handler, what);
	}

	/** An Integer, or numeric text, else the default. */
	public static int parseInt(Object value, int def) {
		if (value instanceof Integer) {
			return (Integer) value;
		}
		// String.valueOf turns null into "null", which fails parsing and yields def; " 42 " gives
		// 42, "4.2" gives def.
		try {
			return Integer.parseInt(String.valueOf(value).trim());
		} catch (NumberFormatException e) {
			return def;
		}
	}

	public static String getString(String key, Map<String, Object> map) {
		Object value = map.get(key);
		return value == null ? "" : value.toString();
	}
}
