/*
 * Holds one column's metadata as read from the schema XML and derives display sizes from its
 * Oracle type text. SchemaXML.generarCampo fills it through the setters, which turn null into an
 * empty string. Schema.removeIDTables later rewrites the parent-table collection in place, and
 * Schema.findDescriptionTable attaches a DescriptionKey.
 */
package com.torravio.schemautils;

import com.torravio.util.CaseInsensitiveSet;

import java.util.Collection;

import org.apache.commons.lang.StringUtils;

public class Field {
	
	private String type = "";
    private boolean required = false;
	private boolean primaryKey = false;
	private DescriptionKey descriptionKey;
    private final Collection<String> childTables  = new CaseInsensitiveSet();
    private final Collection<String> parentTables = new CaseInsensitiveSet();
    private String defaultValue = "";
    private String code = "";
    private String name = "";
	private String description = "";
    
    public void setType(String tipo) {
        this.type = tipo == null ? "" : tipo;
    }

    public String getType() {
        return type;
    }

    /**
     * Width from the type text: VARCHAR2(40) gives 40, NUMBER(5) gives 5, NUMBER(10,2) gives 10 +
     * 2 + 1 = 13, and any other type gives 20. The bracketed part is cut off one character before
     * the end, so the type text must end in ')'; the checks use indexOf, so the prefix may appear
     * anywhere in the text.
     */
    public int getLength() {
      if (type.indexOf("VARCHAR2(") != -1)
        return Integer.parseInt(type.substring("VARCHAR2(".length(), type.length() - 1));
      if (type.indexOf("NUMBER(") != -1) {
        String sub = type.substring("NUMBER(".length(), type.length() - 1);
        if (sub.indexOf(",") == -1) 
          return Integer.parseInt(sub);
        return Integer.parseInt(sub.substring(0, sub.indexOf(",")))
           + Integer.parseInt(sub.substring(sub.indexOf(",") + 1)) + 1;
      }
      return 20;
    }
    
    /**
     * Gives one zero per decimal place: NUMBER(10,2) gives 0.00 and NUMBER(5) gives 0. It expects
     * a NUMBER(...) type, because it cuts that prefix length from whatever type text is set.
     */
    public String getNumberFormat() {
      String sub = type.substring("NUMBER(".length(), type.length() - 1);
      if (sub.indexOf(",") == -1)
        return "0";
      int dec = Integer.parseInt(sub.substring(sub.indexOf(",") + 1));
      return "0." + StringUtils.repeat("0", dec);
    }

    @Deprecated
    public String getTipoDato() {
        return this.type;
    }

    /**
     * Returns the scale together with its comma, e.g. NUMBER(10,2) gives ,2; any other type gives
     * an empty string.
     */
    @Deprecated
    public String getTipoDatoExtra() {
        if (type.indexOf("NUMBER(")!=-1) {
            String sub = type.substring("NUMBER(".length(),type.length()-1);
            if(sub.indexOf(",")!=-1){
                return sub.substring(sub.indexOf(","));
            }
        }
        return "";
    }

    public void setRequired(boolean mandatorio) {
        this.required = mandatorio;
    }

    public boolean getRequired() {
        return required;
    }

    public void setPrimaryKey(boolean llavePrimaria) {
        this.primaryKey = llavePrimaria;
    }

    public boolean getPrimaryKey() {
        return primaryKey;
    }
    
    public void setDescriptionKey(DescriptionKey descriptionKey) {
      this.descriptionKey = descriptionKey;
    }
    
    public DescriptionKey getDescriptionKey() {
      return descriptionKey;
    }

    public Collection<String> getChildTables() {
        return childTables;
    }

    public Collection<String> getParentTables() {
        return parentTables;
    }

    public void setDefaultValue(String valorPorDefecto) {
        // Trims the value, so a blank default is stored as an empty string.
        defaultValue = valorPorDefecto == null ? "" : valorPorDefecto.trim();
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public void setName(String name) {
        this.name = name == null ? "" : name;      
    }

    public String getName() {
        return name;
    }

    public void setCode(String code) {
        this.code = code == null ? "" : code;
    }

    public String getCode() {
        return code;
    }

    public void setDescription(String description) {
        this.description = description == null ? "" : description;
    }

    public String getDescription() {
        return description;
    }
}
