/*
 * Reads and writes nested values by dotted paths such as a.b[2].c. split turns the path into
 * segments. get walks those segments through maps, lists, arrays and bean properties using
 * getObject and getArrayObject. set walks the same segments through maps only, creates a
 * JSONObject or JSONArray for any missing step, and stores the final value converted by
 * JSONObject.toJSON. A step that cannot be resolved makes get return null and turns the rest of
 * set into a no-op.
 */
package com.obvedex.framework.util;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.commons.beanutils.PropertyUtils;

public abstract class MapUtils {

	/**
	 * A key that is present but maps to null counts as absent, since only the value returned by
	 * get is checked.
	 */
	public static boolean contains(@SuppressWarnings("rawtypes") Map map, String key) {
		Object obj = get(map, key);
		if (obj == null) {
			return false;
		} else {
			return true;
		}
	}

	public static Object get(@SuppressWarnings("rawtypes") Map map, String key) {
		if (StringUtils.isEmpty(key) || map == null) {
			return null;
		}

		Object obj = map;
		List<String> ks = split(key);
		for (int i = 0; i < ks.size(); i++) {
			String k = ks.get(i);
			// A bracket counts only after a non-empty name, so [0] on its own is used as a plain
			// key; a non-numeric index makes parseInt throw NumberFormatException.
			if (k.indexOf('[') > 0 && k.indexOf(']') > 0) {
				String rawKey = k.substring(0, k.indexOf('['));
				int end = k.indexOf(']');
				int start = k.indexOf('[');
				String sIndex = k.substring(start + 1, end);
				int index = -1;
				if (StringUtils.isEmpty(sIndex)) {
					return null;
				} else {
					index = Integer.parseInt(sIndex);
					if (index < 0) {
						return null;
					}
				}

				obj = getArrayObject(obj, rawKey, index);
			} else {
				obj = getObject(obj, k);
			}
		}

		return obj;
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	private static Object getObject(Object obj, String key) {
		if (obj == null || StringUtils.isEmpty(key)) {
			return null;
		}

		if (obj instanceof Map) {
			Map map = (Map) obj;
			if (map.containsKey(key)) {
				return map.get(key);
			} else {
				return null;
			}
		} else if (obj instanceof List) {
			// A list in the middle of a path is read through its first element only; for example,
			// items.name on a list of maps gives the first map's name.
			List list = (List) obj;
			if (list.size() > 0) {
				return getObject(list.get(0), key);
			} else {
				return null;
			}
		} else {
			try {
				// Any other object is treated as a bean; a missing property is printed and gives
				// null.
				return PropertyUtils.getProperty(obj, key);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}

		return null;
	}

	private static Object getArrayObject(Object obj, String key, int index) {
		if (obj == null || StringUtils.isEmpty(key)) {
			return null;
		}

		Object o = getObject(obj, key);

		if (o instanceof List) {
			List list = (List) o;

			// Lists are bounds-checked here, while arrays go straight to Array.get, which throws
			// for an out-of-range index.
			if (list.size() > 0 && list.size() > index) {
				return list.get(index);
			} else {
				return null;
			}
		} else if (o != null && o.getClass().isArray()) {
			return Array.get(o, index);
		} else {
			return null;
		}

	}

	@SuppressWarnings({ "rawtypes", "unchecked" })
	public static void set(@SuppressWarnings("rawtypes") Map map, String key, Object value) {
		if (StringUtils.isEmpty(key)) {
			return;
		}

		List<String> ks = split(key);
		Map currentMap = map;
		for (int i = 0; i < ks.size(); i++) {
			String k = ks.get(i);
			if (k.indexOf('[') > 0 && k.indexOf(']') > 0) {
				String rawKey = k.substring(0, k.indexOf('['));
				int end = k.indexOf(']');
				int start = k.indexOf('[');
				String sIndex = k.substring(start + 1, end);
				int index = -1;
				// An empty index, as in tags[], stays -1; it means append on the last segment, or
				// add a new element on an inner one.
				if (!StringUtils.isEmpty(sIndex)) {
					index = Integer.parseInt(sIndex);
				}

				// Each step returns the map to descend into; once a step returns null, every later
				// step also returns null.
				currentMap = setArray(currentMap, index, rawKey, value, i == ks.size() - 1);
			} else {
				currentMap = setObject(currentMap, k, value, i == ks.size() - 1);
			}
		}

		return;
	}

	private static Map setArray(@SuppressWarnings("rawtypes") Map currentMap, int index, String key, Object value, boolean setValue) {
		if (StringUtils.isEmpty(key) || currentMap == null) {
			return null;
		}

		if (setValue) {
			if (index < 0) {
				if (currentMap.containsKey(key)) {
					@SuppressWarnings("unchecked")
					List ja = (List) currentMap.get(key);
					ja.add(JSONObject.toJSON(value));
				} else {
					JSONArray ja = new JSONArray();
					ja.add(JSONObject.toJSON(value));
					currentMap.put(key, ja);
				}
			} else {
				@SuppressWarnings("unchecked")
				List ja = (List) currentMap.get(key);
				if (ja != null && ja.size() > index) {
					ja.set(index, JSONObject.toJSON(value));
				} else {
					return null;
				}
			}
		} else {
			// On an inner step, an existing list is entered at the index, or extended with a new
			// JSONObject for []. A missing list is created only for index 0 or [], so set(m,
			// "a[].b", 1) on an empty map yields {a:[{b:1}]}.
			if (currentMap.containsKey(key)) {
				@SuppressWarnings("unchecked")
				List ja = (List) currentMap.get(key);
				if (index < 0) {
					JSONObject jo = new JSONObject();
					ja.add(jo);
					currentMap = jo;
				} else {
					if (ja.size() > index) {
						currentMap = (Map) ja.get(index);
					} else {
						return null;
					}
				}
			} else if (index > 0) {
				return null;
			} else {
				JSONArray ja = new JSONArray();
				currentMap.put(key, ja);
				JSONObject jo = new JSONObject();
				ja.add(jo);
				currentMap = jo;
			}
		}

		return currentMap;
	}

	private static Map setObject(@SuppressWarnings("rawtypes") Map currentMap, String key, Object value, boolean setValue) {

		if (StringUtils.isEmpty(key) || currentMap == null) {
			return null;
		} else {
			if (setValue) {
				// On the last segment the value is stored and the same parent map is returned,
				// which the loop then ignores.
				currentMap.put(key, JSONObject.toJSON(value));
			} else {
				if (currentMap.containsKey(key)) {
					// An existing intermediate value is used as the next map, so it must be a Map.
					currentMap = (Map) getObject(currentMap, key);
				} else {
					JSONObject jo = new JSONObject();
					currentMap.put(key, jo);
					currentMap = jo;
				}

			}

			return currentMap;
		}
	}

	private static List<String> split(String str) {
		if (StringUtils.isEmpty(str)) {
			return null;
		}

		List<String> list = new ArrayList<String>();

		StringBuffer buffer = new StringBuffer();
		for (int i = 0; i < str.length(); i++) {
			char c = str.charAt(i);

			if (c == '.') {
				// Empty segments are dropped, so a..b splits to [a, b].
				if (buffer.length() > 0) {
					list.add(buffer.toString());
				}
				buffer = new StringBuffer();
			} else {
				buffer.append(c);
			}
		}

		if (buffer.length() > 0) {
			list.add(buffer.toString());
		}

		return list;
	}

}
