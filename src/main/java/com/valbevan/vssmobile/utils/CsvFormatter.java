/*
 * Builds CSV text for geolocation and click rows under fixed header lines; every line, header
 * included, ends with a newline and null cells become empty.
 */
package com.valbevan.vssmobile.utils;

import java.util.List;

/** Usage statistics rows as CSV, a header line first. */
public class CsvFormatter {
	public static String geoToCsv(List<String[]> rows) {
		return toCsv("time,latitude,longitude", rows);
	}

	public static String clicksToCsv(List<String[]> rows) {
		return toCsv("time,item", rows);
	}

	private static String toCsv(String header, List<String[]> rows) {
		StringBuilder sb = new StringBuilder(header).append('\n');
		for (String[] row : rows) {
			for (int i = 0; i < row.length; i++) {
				String cell = row[i] == null ? "" : row[i];
				// A cell with a comma, quote or newline is quoted with inner quotes doubled: a"b
				// becomes "a""b".
				if (cell.contains(",") || cell.contains("\"") || cell.contains("\n")) {
					cell = "\"" + cell.replace("\"", "\"\"") + "\"";
				}
				sb.append(i > 0 ? "," : "").append(cell);
			}
			sb.append('\n');
		}
		return sb.toString();
	}
}
