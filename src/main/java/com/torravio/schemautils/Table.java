/*
 * Table keeps fields keyed by name and, as each field is added, records the names of its
 * primary-key fields; the text properties swap null for an empty string.
 */
package com.torravio.schemautils;

import com.torravio.util.CaseInsensitiveMap;
import com.torravio.util.CaseInsensitiveSet;

import java.util.Collection;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class Table {
	private final Map<String, Field> fields = new CaseInsensitiveMap();
	private final Collection<String> primaryKeys = new CaseInsensitiveSet();
	private String code = "";
	private String name = "";
	private String description = "";

	public Table() {
	}

	/**
	 * A field whose name matches an existing key replaces it, but a key name recorded earlier
	 * stays in primaryKeys.
	 */
	public final void addField(Field field) {
		this.fields.put(field.getName(), field);

		if (field.getPrimaryKey()) {
			this.primaryKeys.add(field.getName());
		}
	}

	/**
	 * Parses each field's code as an int, so a non-numeric code throws NumberFormatException;
	 * returns null when nothing matches.
	 */
	public final Field findField(int code) {
		for (Field field : getFields().values()) 
			if (Integer.parseInt(field.getCode()) == code)
				return field;
		return null;
	}

	public final Map<String, Field> getFields() {
		return this.fields;
	}

	public final Collection<String> getPrimaryKeys() {
		return this.primaryKeys;
	}

	/**
	 * The empty entry gives the combo box a blank choice; HashSet leaves the order undefined.
	 */
	public final String[] getPrimaryKeysAsArrayForComboBox() {
		Set<String> s = new HashSet<>();
		s.add("");
		s.addAll(this.primaryKeys);

		return s.toArray(new String[0]);
	}

	public void setName(String name) {
		this.name = (name == null ? "" : name);
	}

	public String getName() {
		return this.name;
	}

	public void setCode(String code) {
		this.code = (code == null ? "" : code);
	}

	public String getCode() {
		return this.code;
	}

	public void setDescription(String description) {
		this.description = (description == null ? "" : description);
	}

	public String getDescription() {
		return this.description;
	}
}
