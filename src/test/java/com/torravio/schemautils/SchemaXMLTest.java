/*
 * Parses one small isladoc from a string, a stream and a class-path file, and checks which
 * exception each kind of bad input raises.
 */
package com.torravio.schemautils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.torravio.serializador.xml.ExcepcionParser;

import java.io.ByteArrayInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;

public class SchemaXMLTest {

	/**
	 * Tag case is mixed (TNUM, tnom), tdes is empty, otro is unknown, and prim is padded: the test
	 * expects code "7", description "", primary key true, "si" not counted as required, and "A,B"
	 * as two child tables.
	 */
	private static final String XML = "<isladoc><tabla><TNUM>7</TNUM><tnom>PAIS</tnom><tdes/><otro>x</otro>"
			+ "<campo><cnum>1</cnum><cnom>CPAIS</cnom><prim> 1 </prim><mand>si</mand><defv/><hija>A,B</hija></campo>"
			+ "</tabla></isladoc>";

	private static void assertPais(Schema schema) {
		Table pais = schema.getTables().get("PAIS");
		assertEquals("7", pais.getCode());
		assertEquals("", pais.getDescription());
		Field cpais = pais.findField(1);
		assertTrue(cpais.getPrimaryKey());
		assertFalse(cpais.getRequired());
		assertEquals(2, cpais.getChildTables().size());
		// The primary key is looked up in lower case, so that set must ignore case.
		assertTrue(pais.getPrimaryKeys().contains("cpais"));
	}

	@Test
	public void parseDesdeRutaCadenaYFlujo() throws Exception {
		assertPais(SchemaXML.parseString(XML));
		assertPais(SchemaXML.parse(new ByteArrayInputStream(XML.getBytes(StandardCharsets.UTF_8))));
		String ruta = getClass().getClassLoader().getResource("com/torravio/schemautils/schema.xml").getPath();
		assertEquals(3, SchemaXML.parse(ruta).getTables().size());
	}

	@Test
	public void documentosInvalidos() throws Exception {
		try {
			SchemaXML.parseString("<isladoc><tabla>");
			fail();
		} catch (ExcepcionParser e) {
		}
		try {
			SchemaXML.parse((InputStream) null);
			fail();
		} catch (ExcepcionParser e) {
		}
		// A missing path must raise FileNotFoundException, not ExcepcionParser, as
		// ParserGeneral.parseDoc does.
		try {
			SchemaXML.parse("/no/existe/schema.xml");
			fail();
		} catch (FileNotFoundException e) {
		}
	}
}
