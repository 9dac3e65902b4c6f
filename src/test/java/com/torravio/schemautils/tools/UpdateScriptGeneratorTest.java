/*
 * Lays out versioned SQL inputs in a temp folder and runs UpdateScriptGenerator over a version
 * range. Inputs come as plain folders, zip or jar archives, a rar resource, or loose fenicios
 * files. Each test compares the single output file exactly: every input file is preceded by a
 * banner naming its version, files go in update, campos, cons order, and versions ascend. A folder
 * missing a required file must stop the run with an Error.
 */
package com.torravio.schemautils.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * UpdateScriptGenerator unido como lo une main: setInputFolder, setOutputFile, setChangeset y run.
 */
public class UpdateScriptGeneratorTest {

	@Rule
	public TemporaryFolder temp = new TemporaryFolder();

	/**
	 * Exact banner text the generator must write; banner("097") names torravio201067097.
	 */
	private static String banner(String version) {
		return "/*======================================*/\n/* COMPLETE SCRIPT FOR torravio201067" + version + " */\n"
				+ "/*======================================*/\n\n";
	}

	private static void escribir(File file, String contents) throws Exception {
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), contents.getBytes(StandardCharsets.UTF_8));
	}

	private void carpeta(String version) throws Exception {
		// Creates a folder version with all three files, each holding one line without a trailing
		// newline.
		File dir = new File(temp.getRoot(), "torravio201067" + version + "sinTS");
		escribir(new File(dir, "torravio201067" + version + "sinTS.sql"), "-- update " + version);
		escribir(new File(dir, "DatosCamposParcial201067" + version + ".sql"), "-- campos " + version);
		escribir(new File(dir, "DatosCodConsParcial201067" + version + ".sql"), "-- cons " + version);
	}

	/**
	 * Writes the three entries under the prefix ruta, where "" means the archive root, so entries
	 * must be found at any path depth.
	 */
	private void zip(String nombre, String version, String ruta) throws Exception {
		try (ZipOutputStream zos = new ZipOutputStream(new FileOutputStream(new File(temp.getRoot(), nombre)))) {
			for (String entry : new String[] {"torravio201067" + version + "sinTS.sql", "DatosCamposParcial201067" + version + ".sql",
					"DatosCodConsParcial201067" + version + ".sql"}) {
				zos.putNextEntry(new ZipEntry(ruta + entry));
				zos.write(("-- " + entry).getBytes(StandardCharsets.UTF_8));
			}
		}
	}

	private UpdateScriptGenerator generador(int desde, int hasta) {
		UpdateScriptGenerator usg = new UpdateScriptGenerator();
		usg.setInputFolder(temp.getRoot());
		// The output lives in the input folder itself, so the generator has to skip it when
		// scanning.
		usg.setOutputFile(new File(temp.getRoot(), UpdateScriptGenerator.OUTPUT_FILE_NAME));
		// Changeset parts "2", "01" and "067" plus a three-digit version, e.g. 97 becoming 097,
		// give the names used here; the range is inclusive at both ends.
		usg.setChangeset("2", "01", "067", desde, hasta);
		return usg;
	}

	private String salida() throws Exception {
		return new String(Files.readAllBytes(new File(temp.getRoot(), UpdateScriptGenerator.OUTPUT_FILE_NAME).toPath()), StandardCharsets.UTF_8);
	}

	@Test
	public void carpetasDeDosVersionesEnOrden() throws Exception {
		carpeta("097");
		carpeta("098");
		generador(97, 98).run();
		// Each file's text is followed by a newline in the output even though the inputs end
		// without one.
		assertEquals(banner("097") + "-- update 097\n" + banner("097") + "-- campos 097\n" + banner("097") + "-- cons 097\n"
				+ banner("098") + "-- update 098\n" + banner("098") + "-- campos 098\n" + banner("098") + "-- cons 098\n", salida());
	}

	@Test
	public void zipYJarConLosArchivosEnCualquierRuta() throws Exception {
		zip("torravio201067099sinTS.zip", "099", "sql/modelo/");
		// The .jar extension is read like a zip, here with entries at the root.
		zip("torravio201067100sinTS.jar", "100", "");
		generador(99, 100).run();
		assertEquals(banner("099") + "-- torravio201067099sinTS.sql\n-- DatosCamposParcial201067099.sql\n-- DatosCodConsParcial201067099.sql\n"
				+ banner("100") + "-- torravio201067100sinTS.sql\n-- DatosCamposParcial201067100.sql\n-- DatosCodConsParcial201067100.sql\n",
				salida());
	}

	@Test
	public void rarExtraidoConUnrar() throws Exception {
		try (InputStream rar = getClass().getResourceAsStream("torravio201067098sinTS.rar")) {
			Files.copy(rar, new File(temp.getRoot(), "torravio201067098sinTS.rar").toPath());
		}
		// A range of 98 to 98 selects exactly one version.
		generador(98, 98).run();
		assertEquals(banner("098") + "select 1 from dual;\n\n" + banner("098") + "insert campos;\n\n" + banner("098") + "insert cons;\n\n",
				salida());
	}

	@Test
	public void feniciosConVersionExtraYArchivosFaltantes() throws Exception {
		// With fenicios on and extra version "a", the test expects ActualizacionFenicios in place
		// of the update file and the banner to read 097a.
		escribir(new File(temp.getRoot(), "ActualizacionFenicios201067097a.sql"), "-- fenicios");
		escribir(new File(temp.getRoot(), "DatosCodConsParcial201067097a.sql"), "-- cons");
		UpdateScriptGenerator usg = generador(97, 97);
		usg.setFenicios(true);
		usg.setExtraVersion("a");
		usg.run();
		// DatosCamposParcial is absent here yet no Error is raised; the output simply has one
		// section fewer.
		assertEquals(banner("097a") + "-- fenicios\n" + banner("097a") + "-- cons\n", salida());
	}

	@Test
	public void carpetaSinUnArchivoDetieneElProceso() throws Exception {
		carpeta("097");
		new File(temp.getRoot(), "torravio201067097sinTS/DatosCamposParcial201067097.sql").delete();
		// In folder mode, the same missing file ends the run with an Error naming that file.
		Error error = assertThrows(Error.class, generador(97, 97)::run);
		assertEquals("No se encontro el archivo DatosCamposParcial201067097.sql", error.getMessage());
	}
}
