/*
 * Checks that Schema.get() caches and consolidates, while getN() keeps the raw schema from the
 * test schema.xml. It also covers lookups by name and number, and the length and number format
 * Field derives from a type string.
 */
package com.torravio.schemautils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import org.junit.Test;

/**
 * Schema.get() y getN() sobre el schema.xml del class path de pruebas.
 */
public class SchemaTest {

	@Test
	public void getConsolidaLasTablasIdYLasClavesDeDescripcion() {
		Schema schema = Schema.get();
		// The second call must return the cached instance, not parse the file again.
		assertSame(schema, Schema.get());
		// After consolidation only the two main tables remain, in sorted order; the CUENTAID table
		// that getN keeps is gone.
		assertEquals(Arrays.asList("CUENTA", "MOVIMIENTO"), Arrays.asList(schema.getTables().keySet().toArray()));

		// Lower-case names find upper-case entries because table and field maps ignore case.
		Table cuenta = schema.getTables().get("cuenta");
		assertEquals("NUMERO", cuenta.getFields().get("numero").getName());
		assertTrue(cuenta.getFields().get("CCUENTA").getParentTables().isEmpty());

		// In getN this field points to cuentaid; after consolidation its parent is CUENTA and it
		// gains a description key built from CCUENTA and DESCRIPCION.
		Field destino = schema.getField("MOVIMIENTO", "CCUENTA_DESTINO");
		assertEquals(Collections.singletonList("CUENTA"), Arrays.asList(destino.getParentTables().toArray()));
		assertTrue(schema.getField("MOVIMIENTO", "CSUCURSAL").getParentTables().isEmpty());
		assertNull(schema.getField("MOVIMIENTO", "CSUCURSAL").getDescriptionKey());

		DescriptionKey dk = destino.getDescriptionKey();
		assertEquals("CUENTA", dk.getTable());
		assertEquals(Collections.singletonList("CCUENTA"), dk.getFields());
		assertEquals(Collections.singletonList("CCUENTA"), dk.getBaseFields());
		assertEquals("DESCRIPCION", dk.getDescriptionField());
	}

	@Test
	public void getNNoConsolida() {
		Schema schema = Schema.getN();
		assertTrue(schema.getTables().containsKey("CUENTAID"));
		// The parent is stored as written, "cuentaid", and is still found because the set ignores
		// case.
		assertTrue(schema.getField("MOVIMIENTO", "CCUENTA_DESTINO").getParentTables().contains("cuentaid"));
		assertTrue(schema.getField("MOVIMIENTO", "CSUCURSAL").getParentTables().contains("SUCURSAL"));
		assertNull(schema.getField("MOVIMIENTO", "CCUENTA_DESTINO").getDescriptionKey());
	}

	@Test
	public void busquedasPorNombreYCodigo() {
		Schema schema = Schema.getN();
		assertNull(schema.getField("SUCURSAL", "CSUCURSAL"));
		assertNull(schema.getField("MOVIMIENTO", "NADA"));
		assertEquals("CUENTAID", schema.findTable(13).getName());
		// An unknown table number yields null rather than an exception, and so does an unknown
		// field number below.
		assertNull(schema.findTable(99));
		Table movimiento = schema.findTable(20);
		assertEquals("MONTO", movimiento.findField(4).getName());
		assertNull(movimiento.findField(9));
	}

	@Test
	public void longitudYFormatoSegunElTipo() {
		Field field = new Field();
		field.setType("VARCHAR2(40)");
		assertEquals(40, field.getLength());
		field.setType("NUMBER(10)");
		assertEquals(10, field.getLength());
		assertEquals("0", field.getNumberFormat());
		field.setType("NUMBER(12,2)");
		assertEquals(15, field.getLength());
		assertEquals("0.00", field.getNumberFormat());
		field.setType("DATE");
		assertEquals(20, field.getLength());
		field.setType("NUMBER");
		assertEquals("", field.getTipoDatoExtra());
	}
}
