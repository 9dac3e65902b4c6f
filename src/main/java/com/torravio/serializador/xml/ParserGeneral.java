/*
 * Turns XML text, a file path or an InputStream into a DOM Document. Each entry point wraps its
 * input as an InputSource and hands it to the private parse, which builds a new default
 * DocumentBuilder per call and rethrows any failure as ExcepcionParser.
 */
package com.torravio.serializador.xml;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.xml.sax.InputSource;

/**
 * Lee documentos DOM. Todo fallo, salvo un archivo inexistente en parseDoc, sale como
 * ExcepcionParser.
 */
public final class ParserGeneral {

	public static Document parseStringDoc(String contenido) throws ExcepcionParser {
		return parse(new InputSource(new StringReader(contenido)));
	}

	/**
	 * The FileInputStream is opened before parse's try block, so a missing file surfaces as
	 * FileNotFoundException rather than ExcepcionParser.
	 */
	public static Document parseDoc(String uri) throws ExcepcionParser, FileNotFoundException {
		return parse(new FileInputStream(uri));
	}

	public static Document parse(InputStream is) throws ExcepcionParser {
		// A null stream, as getResourceAsStream returns for an absent resource, becomes a readable
		// ExcepcionParser before it reaches the builder.
		if (is == null)
			throw new ExcepcionParser("No se encontró el documento");
		return parse(new InputSource(is));
	}

	private static Document parse(InputSource source) throws ExcepcionParser {
		try {
			return DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(source);
		} catch (Exception e) {
			throw new ExcepcionParser(e);
		}
	}
}
