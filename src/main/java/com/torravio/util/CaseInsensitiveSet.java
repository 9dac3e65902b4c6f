package com.torravio.util;

import java.util.TreeSet;

/**
 * A set of names whose membership ignores case.
 */
public class CaseInsensitiveSet extends TreeSet<String> {

	public CaseInsensitiveSet() {
		super(String.CASE_INSENSITIVE_ORDER);
	}
}
