package com.privavik.pulse2.common.util;

import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

/**
 * Properties whose entries come out in key order, so that {@link #store} writes them sorted.
 */
public class SortedProperties extends Properties {

	private static final long serialVersionUID = 1L;

	/**
	 * A sorted snapshot; store walks this set.
	 */
	@Override
	public Set<Map.Entry<Object, Object>> entrySet() {
		// A TreeMap needs keys that compare with each other; a non-String key next to String keys
		// throws ClassCastException.
		TreeMap<Object, Object> sorted = new TreeMap<Object, Object>();
		for (Map.Entry<Object, Object> entry : super.entrySet()) {
			sorted.put(entry.getKey(), entry.getValue());
		}
		// A copy taken at call time: later changes to the properties do not show in it.
		return sorted.entrySet();
	}
}
