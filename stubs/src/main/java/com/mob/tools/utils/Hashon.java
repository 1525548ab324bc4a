/* Stand-in for the host framework (not the maker's code): JSON to maps and back, over org.json. */
package com.mob.tools.utils;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;

public class Hashon {
	/** Objects become HashMaps and arrays ArrayLists; null when the text is not a JSON object. */
	public HashMap<String, Object> fromJson(String json) {
		try {
			return toMap(new JSONObject(json));
		} catch (Throwable t) {
			return null;
		}
	}

	public String fromHashMap(HashMap<String, Object> map) {
		return new JSONObject(map).toString();
	}

	private static HashMap<String, Object> toMap(JSONObject o) throws Throwable {
		HashMap<String, Object> map = new HashMap<String, Object>();
		for (Iterator<String> keys = o.keys(); keys.hasNext(); ) {
			String key = keys.next();
			map.put(key, toValue(o.get(key)));
		}
		return map;
	}

	private static Object toValue(Object v) throws Throwable {
		if (v instanceof JSONObject) {
			return toMap((JSONObject) v);
		}
		if (v instanceof JSONArray) {
			JSONArray a = (JSONArray) v;
			ArrayList<Object> list = new ArrayList<Object>();
			for (int i = 0; i < a.length(); i++) {
				list.add(toValue(a.get(i)));
			}
			return list;
		}
		return v == JSONObject.NULL ? null : v;
	}
}
