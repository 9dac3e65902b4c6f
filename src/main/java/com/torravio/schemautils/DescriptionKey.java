/*
 * Describes a lookup table that gives a readable value for a key: its table name, key columns, key
 * columns with no parent table, and description column. Schema.extractDescriptionTables fills both
 * lists through the live getters, and toString leaves out the base fields.
 */
package com.torravio.schemautils;

import java.util.LinkedList;
import java.util.List;

public class DescriptionKey {
	
	private String table;
	
	private final List<String> fields = new LinkedList<>();
	
	private final List<String> baseFields = new LinkedList<>();
	
	private String descriptionField;

	public String getTable() {
        return table;
    }

	public void setTable(String table) {
        this.table = table;
    }

	public List<String> getFields() {
        return fields;
    }

	public List<String> getBaseFields() {
        return baseFields;
    }

	public String getDescriptionField() {
        return descriptionField;
    }

	public void setDescriptionField(String descriptionField) {
        this.descriptionField = descriptionField;
    }

	@Override
	public String toString() {
		return "[ "
		    + "T:" + getTable() + ", "
		    + "F:" + getFields() + ", "
		    + "D:" + getDescriptionField()
		+ "]";
	}
}
