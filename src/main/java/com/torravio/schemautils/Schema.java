/*
 * Holds the tables parsed from schema.xml and links foreign-key fields to lookup tables that hold
 * their descriptions. get loads and consolidates the schema once and caches it, while getN caches
 * a separately loaded copy that is never consolidated. consolidate runs three passes in a fixed
 * order: fold each XID table into X and rewrite parent references, collect DescriptionKeys from
 * tables with a DESCRIPCION or NOMBRE column, then attach those keys to fields that have parent
 * tables. Keys into descriptionTables are cut at the first underscore before use.
 */
package com.torravio.schemautils;

import com.torravio.serializador.xml.ExcepcionParser;
import com.torravio.util.CaseInsensitiveMap;
import com.torravio.util.Debug;

import java.io.InputStream;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

public class Schema {
	
    
    private final Map<String, Table> tables = new CaseInsensitiveMap<>();
    /**
     * containsKey, get and put all pass the key through baseKey, so ABC_X and ABC share one entry.
     */
    private final transient Map<String, DescriptionKey> descriptionTables = 
        new CaseInsensitiveMap<DescriptionKey>() {
          @Override
          public boolean containsKey(Object key) {
            return super.containsKey(Schema.baseKey(key));
          }
          @Override
          public DescriptionKey get(Object key) {
            return super.get(Schema.baseKey(key));
          }
          @Override
          public DescriptionKey put(String key, DescriptionKey value) {
            return super.put(Schema.baseKey(key), value);
          }
    };
    
    public static Schema schema;
    
    public static Schema schemaN;
    
    /**
     * If loading fails the cache stays null, so a later call tries to load again.
     */
    public static Schema get() {
      if (schema == null) {
        schema = load();
        if (schema != null)
          schema.consolidate();
      }
      return schema;
    }
    
    /**
     * Carga el esquema sin consolidar.
     */
    public static Schema getN() {
      if (schemaN == null)
        schemaN = load();
      return schemaN;
    }
    
    public Field getField(String tableName, String fieldName) {
      Table table = getTables().get(tableName);
      if (table == null)
        return null;
      return table.getFields().get(fieldName);
    }
    
    /**
     * On a parse error, logs it and returns null.
     */
    private static Schema load() {
      InputStream is = Schema.class.getClassLoader().getResourceAsStream("com/torravio/schemautils/schema.xml");
      try {
        return SchemaXML.parse(is);
      } catch (ExcepcionParser e) {
        Debug.error(e);
        return null;
      }
    }
    
    @SuppressWarnings("unchecked")
    public static <T> T baseKey(T key) {
      if (key instanceof String) {
        String keyString = (String)key;
        if (keyString.contains("_"))
          key = (T)keyString.substring(0, keyString.indexOf('_'));
      }
      return key;
    }
    
    /**
     * The order matters: description keys must be built from merged tables whose parent names are
     * already rewritten, and findDescriptionTable reads the map that extractDescriptionTables
     * fills.
     */
    public void consolidate() {
      removeIDTables();
      extractDescriptionTables();
      findDescriptionTable();
    }

    private void removeIDTables() {
      // A table named XID is folded into X when X exists: its fields are added to X, and XID is
      // removed through the iterator so the loop can keep going.
      for (Iterator<Table> tables = getTables().values().iterator();tables.hasNext();) {
        Table table = tables.next();
        String noIdName = table.getName().replaceAll("ID$", "");
        if (table.getName().endsWith("ID") && getTables().containsKey(noIdName)) {
          Table noIdTable = getTables().get(noIdName);
          for (Field field : table.getFields().values())
            noIdTable.addField(field);
          tables.remove();
        }
      }
      for (Table table : getTables().values()) {
        table.getName().replaceAll("ID$", "");
        for (Field field : table.getFields().values()) {
          Collection<String> newTables = new LinkedList<>();
          // Each parent reference XID is replaced by X when X exists; a name matching no table,
          // with or without the suffix, is logged and dropped. Replacements wait in newTables
          // until after the loop so the collection is not changed while it is iterated.
          for (Iterator<String> parentTables = field.getParentTables().iterator();parentTables.hasNext();) {
            String parentTable = parentTables.next();
            String noIdParent = parentTable.replaceAll("ID$", "");
            if (getTables().containsKey(noIdParent)) {
              parentTables.remove();
              newTables.add(noIdParent);
            } else if (!getTables().containsKey(parentTable)) {
              Debug.error("Tabla padre no encontrada: " + parentTable);
              parentTables.remove();
            }
          }
          field.getParentTables().addAll(newTables);
        }
      }
    }

    private void extractDescriptionTables() {
      for (Table table : getTables().values()) {
        // Table names starting with V are skipped. fields gets what getPrimaryKeys returns, and
        // baseFields gets only the primary-key fields that have no parent tables.
        if (!table.getName().startsWith("V") && (table.getFields().containsKey("DESCRIPCION") || table.getFields().containsKey("NOMBRE"))) {
          DescriptionKey dk = new DescriptionKey();
          dk.setTable(table.getName());
          dk.getFields().addAll(table.getPrimaryKeys());
          for (Field field : table.getFields().values()) {
            if (field.getPrimaryKey() && field.getParentTables().isEmpty())
              dk.getBaseFields().add(field.getName());
            // When a table has both DESCRIPCION and NOMBRE, the one iterated last wins.
            if (field.getName().matches("(DESCRIPCION|NOMBRE)"))
              dk.setDescriptionField(field.getName());
          }
          // FHASTA is taken out of both lists so it is never used as a key column.
          dk.getFields().remove("FHASTA");
          dk.getBaseFields().remove("FHASTA");
          if (dk.getBaseFields().size() > 1)
            Debug.debug("Tabla con más de un campo principal: " + table.getName() + " => " + dk.getBaseFields());
          for (String name : dk.getBaseFields()) {
            if (descriptionTables.containsKey(name))
              Debug.debug("Dos tablas con el mismo campo principal: " + name + " => " + descriptionTables.get(name) + " Y " + dk);
            // Each base field maps to this key; a later table with the same base field is logged
            // and then replaces the earlier entry.
            descriptionTables.put(name, dk);
          }
        }
      }
    }
    
    private void findDescriptionTable() {
      for (Table table : getTables().values()) {
        for (Field field : table.getFields().values()) {
          // Only fields with parent tables are looked up. The lookup uses the field name cut at
          // its first underscore, so ABC_X finds the key registered for ABC.
          if (field.getParentTables().isEmpty())
            continue;
          String fieldName = field.getName();
          if (descriptionTables.containsKey(fieldName)) {
            DescriptionKey dk = descriptionTables.get(fieldName);
            field.setDescriptionKey(dk);
          } else {
            Debug.debug("No se encontró tabla de descripción para: " + table.getName() + "." + field.getName() + " en " + field.getParentTables());
          }
        }
      }
    }

    public void addTable(Table table) {
        tables.put(table.getName(), table);
    }

    public Table findTable(int code) {
        for (Table t : tables.values())
            if (Integer.parseInt(t.getCode()) == code)
                return t;
        return null;
    }

    public Map<String, Table> getTables() {
        return tables;
    }
}
