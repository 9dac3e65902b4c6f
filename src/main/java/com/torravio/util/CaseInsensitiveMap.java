package com.torravio.util;

import java.util.TreeMap;

/**
 * A Map whose String keys ignore case; each key keeps the case it was first put with.
 */
public class CaseInsensitiveMap<V> extends TreeMap<String, V> {

	public CaseInsensitiveMap() {
		super(String.CASE_INSENSITIVE_ORDER);
	}
}
