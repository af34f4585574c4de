package com.adventnet.wms.common;

import com.adventnet.wms.common.service.callback.WMSServiceCBEvent;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * The JSON text form of WMS data: maps are written as objects and read back as Hashtables, collections as arrays
 * read back as ArrayLists, integers read back as Integer when they fit, else Long. Text that is not a JSON object,
 * array or string is given back as it is.
 */
public class HttpDataWraper {

	public static String getString(Object obj) {
		if (obj == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		write(sb, obj);
		return sb.toString();
	}

	private static void write(StringBuilder sb, Object obj) {
		if (obj instanceof WmsEvent) {
			obj = ((WmsEvent) obj).wrap();
		} else if (obj instanceof WMSServiceCBEvent) {
			obj = ((WMSServiceCBEvent) obj).wrap();
		}
		if (obj instanceof Map) {
			sb.append('{');
			String sep = "";
			for (Map.Entry<?, ?> entry : ((Map<?, ?>) obj).entrySet()) {
				sb.append(sep).append(JSONObject.quote(String.valueOf(entry.getKey()))).append(':');
				write(sb, entry.getValue());
				sep = ",";
			}
			sb.append('}');
		} else if (obj instanceof Collection) {
			sb.append('[');
			String sep = "";
			for (Object item : (Collection<?>) obj) {
				sb.append(sep);
				write(sb, item);
				sep = ",";
			}
			sb.append(']');
		} else if (obj == null || obj instanceof Number || obj instanceof Boolean) {
			sb.append(JSONObject.valueToString(obj));
		} else {
			sb.append(JSONObject.quote(obj.toString()));
		}
	}

	/**
	 * null for null or "", the decoded value for a JSON object, array or string, otherwise the text itself.
	 */
	public static Object getObject(String s) {
		if (s == null || s.isEmpty()) {
			return null;
		}
		String text = s.trim();
		if (text.isEmpty() || "{[\"".indexOf(text.charAt(0)) < 0) {
			return s;
		}
		try {
			JSONTokener tokener = new JSONTokener(text);
			Object value = tokener.nextValue();
			return tokener.nextClean() == 0 ? toJava(value) : s;
		} catch (JSONException e) {
			return s;
		}
	}

	private static Object toJava(Object value) {
		if (value instanceof JSONObject) {
			JSONObject json = (JSONObject) value;
			Hashtable<String, Object> table = new Hashtable<String, Object>();
			for (String key : json.keySet()) {
				Object item = toJava(json.opt(key));
				if (item != null) {
					table.put(key, item);
				}
			}
			return table;
		}
		if (value instanceof JSONArray) {
			ArrayList<Object> list = new ArrayList<Object>();
			for (Object item : (JSONArray) value) {
				list.add(toJava(item));
			}
			return list;
		}
		return value == JSONObject.NULL ? null : value;
	}

	@SuppressWarnings("unchecked")
	public static WMSServiceCBEvent getWMSServiceCBEvent(String s) {
		Hashtable<String, Object> fields = (Hashtable<String, Object>) getObject(s);
		return fields == null ? null : new WMSServiceCBEvent(fields);
	}
}
