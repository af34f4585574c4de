package com.adventnet.wms.common;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;

public class CommonUtil {

	public static boolean isEmpty(String s) {
		return s == null || s.trim().isEmpty();
	}

	public static boolean isEmpty(Collection<?> c) {
		return c == null || c.isEmpty();
	}

	public static boolean isEmpty(Map<?, ?> m) {
		return m == null || m.isEmpty();
	}

	/**
	 * Splits a comma-separated list into a new mutable list (empty for null), items trimmed, empty items skipped.
	 */
	public static ArrayList<String> getList(String delimited) {
		ArrayList<String> list = new ArrayList<String>();
		if (isEmpty(delimited)) {
			return list;
		}
		for (String item : delimited.split(",")) {
			if (!item.trim().isEmpty()) {
				list.add(item.trim());
			}
		}
		return list;
	}

	public static String getString(List<String> list) {
		return String.join(",", list);
	}

	/**
	 * Comma-separated items as the keys of a table; an item "k=v" gives key k and value v, otherwise the value is "".
	 */
	public static Hashtable<String, String> getHash(String delimited) {
		Hashtable<String, String> hash = new Hashtable<String, String>();
		for (String item : getList(delimited)) {
			int eq = item.indexOf('=');
			hash.put(eq < 0 ? item : item.substring(0, eq).trim(), eq < 0 ? "" : item.substring(eq + 1).trim());
		}
		return hash;
	}
}
