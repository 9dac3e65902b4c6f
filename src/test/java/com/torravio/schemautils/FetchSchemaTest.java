/*
 * Runs FetchSchema end to end against an H2 TCP server loaded with stubs/oracle.sql, then reads
 * back the schema.xml it wrote and checks tables, codes, fields, keys, defaults and parent/child
 * links. The server lives in a fresh temp directory on a free port. The class-path schema.xml is
 * snapshotted first and restored in finally, so other tests that read it still see the original.
 */
package com.torravio.schemautils;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.torravio.util.Servicios;

import java.io.File;
import java.lang.reflect.Constructor;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;

import oracle.jdbc.driver.OracleDriver;

import org.h2.tools.RunScript;
import org.h2.tools.Server;
import org.junit.Test;

/**
 * FetchSchema contra el servidor TCP de H2 cargado con stubs/oracle.sql, unido como lo une main.
 */
public class FetchSchemaTest {

	@Test
	public void escribeElEsquemaDelCatalogo() throws Exception {
		int port;
		// Port 0 lets the OS choose a free port; the socket is closed so H2 can bind that same
		// number.
		try (ServerSocket socket = new ServerSocket(0)) {
			port = socket.getLocalPort();
		}
		Path base = Files.createTempDirectory("h2");
		// -ifNotExists lets the first remote connection create the torravio database under the
		// temp base directory.
		Server server = Server.createTcpServer("-tcpPort", String.valueOf(port), "-ifNotExists", "-baseDir", base.toString()).start();
		File schemaFile = new File(Servicios.getResource("com/torravio/schemautils/schema.xml"));
		// Kept because fetchSchema overwrites this file; the finally block writes these bytes back
		// even when an assertion fails.
		byte[] original = Files.readAllBytes(schemaFile.toPath());
		try {
			// The script is loaded through H2's own URL in Oracle mode, with the same user and
			// password the thin connection uses below.
			RunScript.execute("jdbc:h2:tcp://127.0.0.1:" + port + "/torravio;MODE=Oracle", "usuario_demo", "changeme",
					"stubs/oracle.sql", StandardCharsets.UTF_8, false);
			DriverManager.registerDriver(new OracleDriver());
			// The OracleDriver class in this document maps host:port:sid in this URL to the H2 TCP
			// database at the same host and port, here torravio; registering it lets DriverManager
			// find it.
			Connection conn = DriverManager.getConnection("jdbc:oracle:thin:@127.0.0.1:" + port + ":torravio", "usuario_demo", "changeme");
			// Reflection with setAccessible reaches the Connection constructor whatever its access
			// level.
			Constructor<FetchSchema> constructor = FetchSchema.class.getDeclaredConstructor(Connection.class);
			constructor.setAccessible(true);
			FetchSchema fs = constructor.newInstance(conn);
			fs.fetchSchema();
			fs.close();
			conn.close();

			// Parsing the same path that fetchSchema wrote checks the written file, not an
			// in-memory result.
			Schema schema = SchemaXML.parse(schemaFile.getPath());
			assertEquals(3, schema.getTables().size());
			assertEquals("001", schema.getTables().get("PAIS").getCode());
			assertEquals("Países", schema.getTables().get("PAIS").getDescription());
			Table cliente = schema.findTable(12);
			assertEquals("CLIENTE", cliente.getName());
			assertEquals(4, cliente.getFields().size());
			assertNull(cliente.getFields().get("FAX"));

			Field ccliente = cliente.findField(1);
			assertTrue(ccliente.getPrimaryKey());
			assertTrue(ccliente.getRequired());
			assertTrue(ccliente.getParentTables().contains("CLIENTEID"));
			Field cpais = schema.getField("CLIENTE", "CPAIS");
			assertFalse(cpais.getPrimaryKey());
			assertFalse(cpais.getRequired());
			assertTrue(cpais.getParentTables().contains("PAIS"));
			assertEquals("0", schema.getField("CLIENTE", "SALDO").getDefaultValue());
			assertEquals("NUMBER(12,2)", schema.getField("CLIENTE", "SALDO").getType());
			assertTrue(schema.getField("PAIS", "CPAIS").getChildTables().contains("CLIENTE"));
			assertTrue(schema.getField("CLIENTEID", "CCLIENTE").getChildTables().contains("CLIENTE"));
			assertTrue(schema.getField("CLIENTEID", "IDENTIFICACION").getParentTables().isEmpty());
		} finally {
			Files.write(schemaFile.toPath(), original);
			server.stop();
		}
	}
}
