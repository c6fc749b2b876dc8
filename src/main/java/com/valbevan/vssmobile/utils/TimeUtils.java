package com.valbevan.vssmobile.utils;

public class TimeUtils {
	/** "HH:mm:ss" (or "H:m") to {h, m, s}; missing parts are 0. */
	public static int[] parseTime(String text) {
		int[] time = new int[3];
		String[] parts = text.trim().split(":");
		for (int i = 0; i < parts.length && i < 3; i++) {
			time[i] = Integer.parseInt(parts[i].trim());
		}
		return time;
	}

	public static String toUploadTime(String text) {
		int[] t = parseTime(text);
		return String.format("%02d:%02d:%02d", t[0], t[1], t[2]);
	}
}
