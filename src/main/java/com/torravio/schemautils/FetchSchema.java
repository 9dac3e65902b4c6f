/*
 * Reads the queryable-field catalogue of an Oracle schema over JDBC and writes it out as an XML
 * document that SchemaXML can parse back into a Schema. main collects connection data through
 * dialogs and builds an instance whose constructor prepares four statements, then calls
 * fetchSchema and close. fetchSchema hands each table to processTables, each of its fields to
 * processFields, and each field's foreign-key neighbours to getParentTables and getChildTables,
 * all reusing the same prepared statements, so close must come only after fetchSchema ends. The
 * whole document is built in memory before anything is written to disk.
 */
package com.torravio.schemautils;

import com.torravio.util.Servicios;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.io.Writer;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.LinkedList;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.UIManager;

import oracle.jdbc.driver.OracleDriver;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringEscapeUtils;
import org.apache.commons.lang.StringUtils;

/**
 * Obtiene los campos consultables del esquema y los vuelca en un XML.
 */
public final class FetchSchema {

    /**
     * If the user cancels any dialog, getConnection yields null and main returns without output;
     * the statements are closed before the connection that owns them.
     */
    public static void main(String[] args) throws Exception {
      // Uses the platform look and feel for the input dialogs.
      UIManager.setLookAndFeel(UIManager.getSystemLookAndFeelClassName());
      Connection conn = getConnection();
      if (conn == null)
        return;
      FetchSchema fs = new FetchSchema(conn);
      fs.fetchSchema();
      fs.close();
      conn.close();
    }
    
    private static Connection getConnection() throws Exception {
      String conexion = "jdbc:oracle:thin:@";
      String usuario = "";
      String clave = "";
      
      String[] rotulos = new String[]{"Host Name", "JDBC_Port", "SID", "Username", "Password"};
      String[] valores = new String[]{"192.168.1.7", "1521", "torravio", "usuario_demo", "changeme"};
      
      for (int i = 0; i < rotulos.length; i++) {
        // The prompt shows the URL built so far, a trailing ' . . .' while host, port or SID are
        // still pending, and the user name once it has been entered.
        String valor = JOptionPane.showInputDialog(String.format("< %s > %s\n\nIngrese %s:",
            conexion + (i < 3 ? " . . ." : ""),
            !usuario.equals("") ? "\nUsername: " + usuario : "",
            rotulos[i]),
            valores[i]);
        // A cancelled dialog returns null, and the method then stops with null instead of
        // connecting with partial data.
        if(valor==null){
          System.out.println("Se ingreso un dato nulo o no válido, se suspende proceso.");
          return null;
        }
        // For i = 0..2 the value goes into the URL; the ':' is left out only at i == 2 so the SID
        // ends the URL.
        if (i < 3)
          conexion += valor + (i == 2 ? "" : ":");
        else if (i == 3)
          usuario = valor;
        else
          clave = valor;
      }
  
      System.out.print("Conectando < " + conexion + " > . . . ");
      try {
        DriverManager.registerDriver(new OracleDriver());
        return DriverManager.getConnection(conexion, usuario, clave);
      } catch (Exception e) {
        System.out.println("ERROR: La conexión falló");
        throw e;
      }
    }
    
    private static final String INDENT_1 = "\t";
    private static final String INDENT_2 = "\t\t";
    private static final String INDENT_3 = "\t\t\t";
    
    /**
     * Prepared once in the constructor and re-executed with new parameters for every table and
     * field.
     */
    private final PreparedStatement pstmtTablas;
    private final PreparedStatement pstmtCampos;
    private final PreparedStatement pstmtPadres;
    private final PreparedStatement pstmtHijas;
    
    private FetchSchema(Connection conn) throws SQLException {
      // Lists each base table once with its table comment; ctabla takes the field code left-padded
      // to eight digits and keeps the first five, e.g. 1204005 becomes 01204005, then 01204, then
      // the number 1204.
      pstmtTablas = conn.prepareStatement("select distinct tablabase, to_number(substr(lpad(ccampo, 8, '0'), 0, 5)) ctabla, comments from tcamposconsultablesid t join user_tab_comments c on c.table_name=t.tablabase order by tablabase");
      // Fields of one base table, restricted to rows whose fhasta equals a fixed far-future
      // timestamp, ordered by field code.
      pstmtCampos = conn.prepareStatement("select t.ccampo ccampo, campobase, tipodatobase, primarykey, mandatorio, valordefault, descripcion from tcamposconsultablesid tid join tcamposconsultables t on tid.ccampo = t.ccampo where tablabase=? " +
      		"  and fhasta = to_timestamp('2999-12-31','yyyy-mm-dd') order by ccampo");
      // Parent lookup: for the given table, follows each foreign-key constraint that includes the
      // given column to the referenced constraint and returns that constraint's table.
      pstmtPadres = conn.prepareStatement("select distinct p.table_name from user_constraints h, user_constraints p where h.table_name = upper(?) " +
      		"  and h.r_constraint_name = p.constraint_name " +
      		"  and h.r_owner = p.owner " +
      		"  and h.constraint_name in " +
      		"      (select constraint_name from user_cons_columns " +
      		"       where constraint_name = h.constraint_name " +
      		"         and column_name = ?)");
      // Child lookup, the reverse direction: returns tables whose foreign keys reference a
      // constraint of the given table that includes the given column.
      pstmtHijas = conn.prepareStatement("select distinct h.table_name from user_constraints p, user_constraints h where p.table_name = upper(?) " +
      		"  and p.constraint_name = h.r_constraint_name " +
      		"  and p.owner = h.r_owner " +
      		"  and p.constraint_name in " +
      		"      (select constraint_name from user_cons_columns " +
      		"       where constraint_name = p.constraint_name " +
      		"         and column_name = ?)");
    }
    
    public void close() throws SQLException {
      pstmtTablas.close();
      pstmtCampos.close();
      pstmtPadres.close();
      pstmtHijas.close();
    }

    /**
     * Collects the document in a StringWriter and opens the target file only after every table is
     * processed, so a SQL failure midway stops before the file is opened.
     */
    public void fetchSchema() throws Exception {
      Writer res = new StringWriter();
      res.append("<?xml version=\"1.0\" encoding=\"UTF-8\" ?>\n");
      res.append("<isladoc>\n");
      processTables(res);
      res.append("</isladoc>");
      res.close();
      // Writes to the path Servicios.getResource returns for schema.xml, the same resource name
      // that Schema.load reads from the classpath.
      String file = Servicios.getResource("com/torravio/schemautils/schema.xml");
      FileOutputStream fos = new FileOutputStream(file);
      IOUtils.write(res.toString(), fos, "UTF-8");
      fos.close();
      System.out.println("");
      System.out.println("Proceso terminado");
    }

    private void processTables(Writer res) throws SQLException, IOException {
      // Each table row becomes one tabla element: tnum is ctabla left-padded to three characters
      // (7 becomes 007), and tdes is the XML-escaped comment, or '.' when the comment is null or
      // empty.
      ResultSet rsetNombresTabla = pstmtTablas.executeQuery();
      int count = 0;
      while (rsetNombresTabla.next()) {
        String codigoTabla = rsetNombresTabla.getString("ctabla");
        String tablaBase = rsetNombresTabla.getString("tablabase");
        String descTabla = StringUtils.defaultIfEmpty(rsetNombresTabla.getString("comments"), ".");
        // count is pre-incremented, so the first table is reported as 1.
        System.out.println("Procesando tabla " + tablaBase + " ("+ ++count + ")...");

        res.append(INDENT_1 + "<tabla>\n");
        res.append(INDENT_2 + "<tnum>" + StringUtils.leftPad(codigoTabla, 3, '0') + "</tnum>\n");
        res.append(INDENT_2 + "<tnom>" + tablaBase + "</tnom>\n");
        res.append(INDENT_2 + "<tdes>" + StringEscapeUtils.escapeXml(descTabla)  + "</tdes>\n");
        processFields(tablaBase, res);
        res.append(INDENT_1 + "</tabla>\n");
      }
      rsetNombresTabla.close();
    }

    private void processFields(String tablaBase, Writer res) throws IOException, SQLException {
      // Runs while the table result set is still open, which works because the field, parent and
      // child queries each have their own statement.
      pstmtCampos.setString(1, tablaBase);
      ResultSet rsetCamposTabla = pstmtCampos.executeQuery();
      System.out.print("Procesando campos");
      while (rsetCamposTabla.next()) {
        System.out.print(".");
        String codigoCampo = rsetCamposTabla.getString("ccampo");
        String campoBase = rsetCamposTabla.getString("campobase");
        String tipoDato = rsetCamposTabla.getString("tipodatobase");
        String primaryKey = rsetCamposTabla.getString("primarykey");
        String mandatorio = rsetCamposTabla.getString("mandatorio");
        String defaultValue = rsetCamposTabla.getString("valordefault");
        String desCampo = rsetCamposTabla.getString("descripcion");
        // Each field costs two more queries, one for parent tables and one for child tables.
        List<String> padres = getParentTables(tablaBase, campoBase);
        List<String> hijas = getChildTables(tablaBase, campoBase);

        res.append(INDENT_2 + "<campo>\n");
        // cnum keeps only the last three characters of the field code, e.g. 1204005 gives 005.
        res.append(INDENT_3 + "<cnum>" + codigoCampo.substring(codigoCampo.length()-3) + "</cnum>\n");
        res.append(INDENT_3 + "<cnom>" + campoBase + "</cnom>\n");
        res.append(INDENT_3 + "<cdes>" + StringEscapeUtils.escapeXml(desCampo) + "</cdes>\n");
        res.append(INDENT_3 + "<tipd>" + tipoDato + "</tipd>\n");
        // Optional elements are written only when they carry information: prim and mand only for
        // '1', defv only when non-blank, tpad and hija only when non-empty and comma-joined; when
        // one is absent, SchemaXML leaves Field's defaults of false or empty.
        if ("1".equals(primaryKey))
          res.append(INDENT_3 + "<prim>" + primaryKey + "</prim>\n");
        if ("1".equals(mandatorio))
          res.append(INDENT_3 + "<mand>" + mandatorio + "</mand>\n");
        if (StringUtils.isNotBlank(defaultValue))
          res.append(INDENT_3 + "<defv>" + defaultValue + "</defv>\n");
        if (!padres.isEmpty())
          res.append(INDENT_3 + "<tpad>" + StringUtils.join(padres, ",") + "</tpad>\n");
        if (!hijas.isEmpty())
          res.append(INDENT_3 + "<hija>" + StringUtils.join(hijas, ",") + "</hija>\n");
        res.append(INDENT_2 + "</campo>\n");
      }
      System.out.print("\n");
      rsetCamposTabla.close();
    }

    private List<String> getChildTables(String tablaBase, String campoBase) throws SQLException {
      // Binds table and column in the order of the two placeholders; rows with an empty table name
      // are not added.
      pstmtHijas.setString(1, tablaBase);
      pstmtHijas.setString(2, campoBase);
      ResultSet rsetReferencias = pstmtHijas.executeQuery();
      List<String> hijas = new LinkedList<>();
      while (rsetReferencias.next()) {
        if (!rsetReferencias.getString("table_name").equals(""))
          hijas.add(rsetReferencias.getString("table_name"));
      }
      rsetReferencias.close();
      return hijas;
    }

    private List<String> getParentTables(String tablaBase, String campoBase) throws SQLException {
      pstmtPadres.setString(1, tablaBase);
      pstmtPadres.setString(2, campoBase);
      ResultSet rsetReferencias = pstmtPadres.executeQuery();
      List<String> padres = new LinkedList<>();
      while (rsetReferencias.next()) {
        if (!rsetReferencias.getString("table_name").equals(""))
          padres.add(rsetReferencias.getString("table_name"));
      }
      rsetReferencias.close();
      return padres;
    }

}
