// Stand-in for the Firebase Realtime Database client (not served here): a path into the sample
// export; a single-value read loads the export, walks the path and converts the node the way the
// real client hands values out (maps, lists, Long, Double, String, Boolean, null).
package com.google.firebase.database;

import android.os.Handler;
import android.os.Looper;

import com.m.vigoenbus.stubs.SampleData;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class DatabaseReference {

	private final List<String> path;

	DatabaseReference(List<String> path) {
		this.path = Collections.unmodifiableList(path);
	}

	public DatabaseReference child(String pathString) {
		List<String> childPath = new ArrayList<>(path);
		childPath.addAll(segments(pathString));
		return new DatabaseReference(childPath);
	}

	/**
	 * No local cache here: every read goes to the sample file.
	 */
	public void keepSynced(boolean keepSynced) {
	}

	/**
	 * Reads the node now and delivers it once on the main looper: onDataChange with the converted
	 * value (null for a missing node), or onCancelled when the file cannot be read or parsed.
	 */
	public void addListenerForSingleValueEvent(final ValueEventListener listener) {
		Runnable delivery;
		try {
			final DataSnapshot snapshot = new DataSnapshot(toValue(walk(SampleData.load())));
			delivery = () -> listener.onDataChange(snapshot);
		} catch (IOException | JSONException e) {
			final DatabaseError error = new DatabaseError("Sample data unavailable: " + e);
			delivery = () -> listener.onCancelled(error);
		}
		new Handler(Looper.getMainLooper()).post(delivery);
	}

	static List<String> segments(String pathString) {
		List<String> out = new ArrayList<>();
		if (pathString == null) {
			return out;
		}
		for (String segment : pathString.split("/")) {
			if (!segment.isEmpty()) {
				out.add(segment);
			}
		}
		return out;
	}

	private Object walk(JSONObject root) {
		Object node = root;
		for (String segment : path) {
			if (node instanceof JSONObject) {
				node = ((JSONObject) node).opt(segment);
			} else if (node instanceof JSONArray) {
				try {
					node = ((JSONArray) node).opt(Integer.parseInt(segment));
				} catch (NumberFormatException e) {
					return null;
				}
			} else {
				// A leaf or a missing node has no children.
				return null;
			}
		}
		return node;
	}

	private static Object toValue(Object node) {
		if (node == null || node == JSONObject.NULL) {
			return null;
		}
		if (node instanceof JSONObject) {
			JSONObject object = (JSONObject) node;
			Map<String, Object> map = new LinkedHashMap<>();
			Iterator<String> keys = object.keys();
			while (keys.hasNext()) {
				String key = keys.next();
				Object value = toValue(object.opt(key));
				// The database stores no nulls, so a null child is simply absent.
				if (value != null) {
					map.put(key, value);
				}
			}
			return map;
		}
		if (node instanceof JSONArray) {
			JSONArray array = (JSONArray) node;
			List<Object> list = new ArrayList<>(array.length());
			for (int i = 0; i < array.length(); i++) {
				list.add(toValue(array.opt(i)));
			}
			return list;
		}
		if (node instanceof Double || node instanceof Float || node instanceof BigDecimal) {
			return ((Number) node).doubleValue();
		}
		if (node instanceof Number) {
			return ((Number) node).longValue();
		}
		// String and Boolean pass through as they are.
		return node;
	}
}
