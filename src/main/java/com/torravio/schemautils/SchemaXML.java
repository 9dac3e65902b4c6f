/*
 * Turns the XML written by FetchSchema back into a Schema. The parse overloads turn a string, URI
 * or stream into a DOM Document through ParserGeneral, and all of them end in parse(Document).
 * That method builds one Table per element child of the root and one Field per campo element
 * inside each table. Element names are matched ignoring case, and unknown or empty elements are
 * skipped, so the model keeps its defaults for them.
 */
package com.torravio.schemautils;

import com.torravio.serializador.xml.ExcepcionParser;
import com.torravio.serializador.xml.ParserGeneral;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class SchemaXML {

  public static Schema parseString(String contenido) throws ExcepcionParser {
    return parse(ParserGeneral.parseStringDoc(contenido));
  }

  public static Schema parse(String uri) throws ExcepcionParser,
      FileNotFoundException {
    return parse(ParserGeneral.parseDoc(uri));
  }

  public static Schema parse(InputStream is) throws ExcepcionParser {
    return parse(ParserGeneral.parse(is));
  }

  public static Schema parse(Document doc) throws ExcepcionParser {
    // A document with no root element is rejected instead of yielding an empty schema.
    if (doc.getDocumentElement() == null)
      throw new ExcepcionParser("Error al intentar obtener el Document de los campos consutables");
    return generarDocumento(doc.getDocumentElement());
  }

  private static Schema generarDocumento(Element node) {
    Schema schema = new Schema();
    NodeList children = node.getChildNodes();
    if (children != null) {
      for (int i = 0; i < children.getLength(); i++) {
        // Text nodes such as indentation whitespace are skipped; every element under the root is
        // read as a table, whatever its name.
        if (children.item(i).getNodeType() == Node.ELEMENT_NODE) {
          schema.addTable(generarTabla(children.item(i)));
        }
      }
    }
    return schema;
  }

  private static Table generarTabla(Node node) {
    Table table = new Table();
    NodeList attrs = node.getChildNodes();
    for (int i = 0; i < attrs.getLength(); i++) {
      // An empty element has no first child and is ignored; only the first child's value is read.
      if (attrs.item(i).getNodeType() == Node.ELEMENT_NODE && attrs.item(i).getFirstChild()!=null) {
        if (attrs.item(i).getNodeName().equalsIgnoreCase("tnum")) {
          table.setCode(attrs.item(i).getFirstChild().getNodeValue());
        } else if (attrs.item(i).getNodeName().equalsIgnoreCase("tnom")) {
          table.setName(attrs.item(i).getFirstChild().getNodeValue());
        } else if (attrs.item(i).getNodeName().equalsIgnoreCase("tdes")) {
          table.setDescription(attrs.item(i).getFirstChild().getNodeValue());
        } else if (attrs.item(i).getNodeName().equalsIgnoreCase("campo")) {
          table.addField(generarCampo(attrs.item(i)));
        }
      }
    }
    return table;
  }

  private static Field generarCampo(Node node) {
    Field field = new Field();
    NodeList attrs = node.getChildNodes();
    for (int i = 0; i < attrs.getLength(); i++) {
      if (attrs.item(i).getNodeType() == Node.ELEMENT_NODE && attrs.item(i).getFirstChild()!=null) {
        if (attrs.item(i).getNodeName().equalsIgnoreCase("cnum")) {
          field.setCode(attrs.item(i).getFirstChild().getNodeValue());
        } else if (attrs.item(i).getNodeName().equalsIgnoreCase("cnom")) {
          field.setName(attrs.item(i).getFirstChild().getNodeValue());
        } else if (attrs.item(i).getNodeName().equalsIgnoreCase("cdes")) {
          field.setDescription(attrs.item(i).getFirstChild().getNodeValue());
        } else if (attrs.item(i).getNodeName().equalsIgnoreCase("prim")) {
          // prim and mand are true only when the trimmed text is 1; any other text gives false.
          field.setPrimaryKey(StringUtils.trimToEmpty(attrs.item(i).getFirstChild()
              .getNodeValue()).equals("1"));
        } else if (attrs.item(i).getNodeName().equalsIgnoreCase("tipd")) {
          field.setType(attrs.item(i).getFirstChild().getNodeValue());
        } else if (attrs.item(i).getNodeName().equalsIgnoreCase("mand")) {
          field.setRequired(StringUtils.trimToEmpty(attrs.item(i).getFirstChild().getNodeValue()).equals("1"));
        } else if (attrs.item(i).getNodeName().equalsIgnoreCase("defv")) {
          field.setDefaultValue(attrs.item(i).getFirstChild().getNodeValue());
        } else if (attrs.item(i).getNodeName().equalsIgnoreCase("tpad")) {
          // tpad and hija are split on a literal comma, matching the join in FetchSchema, and the
          // parts are added to the field's existing collections.
          field.getParentTables().addAll(Arrays.asList(attrs.item(i).getFirstChild().getNodeValue().split(Pattern.quote(","))));
        } else if (attrs.item(i).getNodeName().equalsIgnoreCase("hija")) {
          field.getChildTables().addAll(Arrays.asList(attrs.item(i).getFirstChild().getNodeValue().split(Pattern.quote(","))));
        }
      }
    }
    return field;
  }

}
