package com.torravio.schemautils.tools;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.util.jar.JarInputStream;
import java.util.prefs.Preferences;
import java.util.zip.ZipEntry;

import javax.swing.JFileChooser;
import javax.swing.JLabel;
import javax.swing.JOptionPane;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class UpdateScriptGenerator {

	public String torravioUpdate = "";
	public String datosCamposParcial = "";
	public String datosContraintsParcial = "";
	public String changeset = ""; 

	/**
	 * setChangeset fills {0}-{2} and leaves {3} in place for applyChangeSet. For example, "2",
	 * "01", "067" give "201067{3}".
	 */
	public String changesetPattern = "{0}{1}{2}{3}";
	public String torravioUpdatePattern = "torravio{0}sinTS";
	public String datosCamposParcialPattern = "DatosCamposParcial{0}.sql";
	public String datosContraintsParcialPattern = "DatosCodConsParcial{0}.sql";

	public File outputFile = null;
	public File inputFolder = null;
	
	public Integer fromVersion = 0;
	public Integer toVersion = 0;
	
	private boolean fenicios = false;
	
	//Complemento de las extensiones de versiones
	private String extraVersion = "";
	
	public static Preferences preferences = Preferences.userNodeForPackage(UpdateScriptGenerator.class);
	public static final String PREF_UPDATES_FOLDER_NAME = "in";
	public static final String OUTPUT_FILE_NAME = "startUpdateTorravio.sql";
	public static final Logger LOGGER = Logger.getRootLogger();
	
	
	/**
	 * Metodo principal. Recorre todos los archivos de actualizacion en la carpeta (directorio) enviado.
	 * @param folder carpeta de la cual leer/generar los archivos de actualizacion
	 * @throws Exception
	 */
	public void readFolder(File folder) throws Exception{
		/*
		 * Validar todos los elementos de la carpeta input. solo se aceptaran carpetas con actualizaciones TorraVio, y
		 * archivos con extension zip, jar o rar
		 */
		for (File file : folder.listFiles()) {
			// In this mode the folder itself (the parent of its first entry) is read, and missing
			// files are skipped. An empty folder reads nothing.
			if(isFenicios()){
				readUpdateFiles(file.getParentFile());
				return;
			}
			//La carpeta debe llamarse igual que la actualizacion
			if (file.isDirectory() && file.getName().equals(torravioUpdate)){
				readUpdateFiles(file);
				return;
			}
			// Only the first matching entry, in listFiles order, is handled. A name starting with
			// torravioUpdate but not ending in zip, jar or rar ends the search with nothing read.
			if (file.getName().startsWith(torravioUpdate)){
				if (file.getName().endsWith(".zip") || file.getName().endsWith(".jar"))
					readUpdateZip(file);
				else if (file.getName().startsWith(torravioUpdate) && file.getName().endsWith("rar"))
					readUpdateRar(file);
				return;
			}
		}
	}
	
	/**
	 * Ejecuta el read sobre los archivos que componen una base actualizacion torravio, <i> actualmente 3 archivos </i>
	 * @param file
	 * @throws Exception
	 */
	private void readUpdateFiles(File file)throws Exception{
		// Only the main script gets ".sql" appended, because the other two names already end in
		// it.
		File torravioUpdateFile = new File(file.getAbsolutePath() + "/"+ torravioUpdate.concat(".sql"));
		File datosCamposParcialFile = new File(file.getAbsolutePath() + "/" + datosCamposParcial);
		File datosConstraintsParcialFile = new File(file.getAbsolutePath() + "/" + datosContraintsParcial);

		String contents;
		// A missing file throws Error, which the catch(Exception) blocks in run and readUpdateRar
		// do not catch.
		if(torravioUpdateFile.exists()){
			contents = new String(FileUtils.readFileToByteArray(torravioUpdateFile), "UTF-8");
			appendToOutputFile(contents, true);
		}else if(!isFenicios())
			throw new Error("No se encontro el archivo "+ torravioUpdate.concat(".sql"));
		
		if(datosCamposParcialFile.exists()){
			contents = new String(FileUtils.readFileToByteArray(datosCamposParcialFile), "UTF-8");
			appendToOutputFile(contents , true);
		}else if(!isFenicios())
			throw new Error("No se encontro el archivo " + datosCamposParcial);
		
		if(datosConstraintsParcialFile.exists()){
			contents = new String(FileUtils.readFileToByteArray(datosConstraintsParcialFile), "UTF-8");
			appendToOutputFile(contents , true);
		}else if(!isFenicios())
			throw new Error("No se encontro el archivo " + datosContraintsParcial);
	}
	
	/**
	 * Descomprime el archivo rar de torravio, para poder luego leerlo
	 * @param file
	 */
	private void readUpdateRar(File file) throws Exception{
		try{
			// Drops everything from the first dot, so "torravio201067097sinTS.rar" is extracted
			// into "torravio201067097sinTS".
			String folderName = file.getName().replaceAll("\\..*", "");
			String folderPath = file.getParent() + File.separator + folderName; 
			File folder = new File(file.getParent()  + File.separator + folderName);
			folder.mkdir();

			String[] extractCommand = {"unrar", "x", "-y", file.getAbsolutePath(), folderPath};
			Process p = Runtime.getRuntime().exec(extractCommand);
			p.waitFor();
			
			// A failed extraction is only reported. The folder is still read, so missing files
			// raise Error from readUpdateFiles.
			if(p.exitValue() != 0){
				System.out.println("ERROR AL DESCOMPRIMIR EL ARCHIVO:\n" + getMessage(p.getErrorStream()));
				System.out.println("SUGERENCIA: Intente mejor descomprimir todos los archivos de actualizacion en sus respectivas carpetas, y vuelva a ejecutar la herramienta");
			}
				
			//Leemos los archivos de la carpeta descomprimida
			this.readUpdateFiles(new File(folderPath));
		}catch(IOException ioe){
			LOGGER.error("Problemas al descomprimir un archivo rar",ioe);
			throw ioe;
		}catch(Exception ex){
			LOGGER.error("Problemas al leer la carpeta con las actualizaciones",ex);
			throw ex;
		}
	}
	/**
	 * Lines are joined with no separator between them.
	 */
	private String getMessage(InputStream is) throws IOException {
		BufferedReader br = new BufferedReader(new InputStreamReader(is));
		String line;
		String response = "";
		while ((line = br.readLine()) != null)
			response= response + line;
		return response;
	}

	/**
	 * Descomprime el archivo, lee sus archivos y los concatena al archivo de salida
	 * @param file archivo zip/jar para ser leido
	 */
	private void readUpdateZip(File file) throws Exception{
		try {
			String torravioUpdateEntry = null;
			String datosCamposParcialEntry = null;
			String datosConstraintsParcialEntry = null;

			JarInputStream jarInputStream = new JarInputStream(new FileInputStream(file));

			for (ZipEntry zipEntry = jarInputStream.getNextEntry(); zipEntry != null; zipEntry = jarInputStream.getNextEntry()) {
				if (!zipEntry.isDirectory()) {
					// Matching ignores the path inside the archive. Every entry is read fully,
					// even when its name matches nothing.
					String entryName = zipEntry.getName().substring(zipEntry.getName().lastIndexOf("/")+1);
					String contents = new String(IOUtils.toByteArray(jarInputStream), "UTF-8");

					if(torravioUpdate.concat(".sql").equals(entryName))
						torravioUpdateEntry = contents;
					if(datosCamposParcial.equals(entryName))
						datosCamposParcialEntry = contents;
					if(datosContraintsParcial.equals(entryName))
						datosConstraintsParcialEntry = contents;
				}

				// Nothing is appended unless all three entries are found, and only the first one
				// gets a banner.
				if(torravioUpdateEntry != null && datosCamposParcialEntry !=null && datosConstraintsParcialEntry != null){
					this.appendToOutputFile(torravioUpdateEntry, true);
					this.appendToOutputFile(datosCamposParcialEntry,false);
					this.appendToOutputFile(datosConstraintsParcialEntry,false);
					break;
				}
			}
			jarInputStream.close();
		}catch (Exception e) {
			LOGGER.error(e,e);
			throw e;
		}
	}

	/**
	 * Adiciona los valores del parametro supplied al final del archivo de salida.
	 * @param contents valores a agregar al final del archivo de salida
	 * @param newChangeSet true cuando es el inicio del bloque
	 */
	private void appendToOutputFile(String contents, boolean newChangeSet){
		try {
			// Opens in append mode, so run must empty the file first. Write errors are logged and
			// processing continues.
			FileWriter fw = new FileWriter(this.getOutputFile(), true);
			BufferedWriter bw = new BufferedWriter(fw);
			if(newChangeSet){
				bw.append("/*======================================*/");
				bw.newLine();
				bw.append("/* COMPLETE SCRIPT FOR torravio" + changeset + " */");
				bw.newLine();
				bw.append("/*======================================*/");
				bw.newLine();
				bw.newLine();
			}
			bw.append(contents);
			bw.newLine();
			bw.close();
			fw.close();
		} catch (Exception e) {
			LOGGER.error(e,e);
		}
	}
	
	/**
	 * This rewrites changesetPattern itself, so call it before run. A second call finds only {3}
	 * left and changes nothing.
	 */
	public void setChangeset(String instalacion, String release, String subRelease,Integer fromVersion, Integer toVersion){
		this.changesetPattern = MessageFormat.format(changesetPattern, instalacion, release, subRelease);
		this.setFromVersion(fromVersion);
		this.setToVersion(toVersion);
	}
	
	/**
	 * Determinar los nombre de los archivos a buscar, en base a la version
	 * @param version version de los archivos a concatenar
	 */
	private void applyChangeSet(Integer version){
		// Pads to three digits: 97 gives "097", so changeset becomes "201067097" and the update
		// file is "torravio201067097sinTS.sql". Values over 999 stay unpadded.
		String sVersion = StringUtils.leftPad(String.valueOf(version), 3, "0");
		//extraVersion es el complemento de la version (ej: a, b)
		sVersion = sVersion.concat(extraVersion);
		this.changeset = MessageFormat.format(changesetPattern, null, null, null, sVersion);
		this.torravioUpdate = MessageFormat.format(torravioUpdatePattern, changeset);
		this.datosCamposParcial = MessageFormat.format(datosCamposParcialPattern, changeset);
		this.datosContraintsParcial = MessageFormat.format(datosContraintsParcialPattern, changeset);
	}
	
	public void setOutputFile(File output){
		this.outputFile = output;
	}

	public void setInputFolder(File input) {
		this.inputFolder = input;
	}

	public File getOutputFile(){
		return outputFile;
	}

	public File getInputFolder(){
		return inputFolder;
	}

	public void setFromVersion(Integer fromVersion) {
		this.fromVersion = fromVersion;
	}
	
	public void setToVersion(Integer toVersion) {
		this.toVersion = toVersion;
	}

	public Integer getFromVersion() {
		return fromVersion;
	}

	public Integer getToVersion() {
		return toVersion;
	}
	
	public boolean isFenicios() {
		return fenicios;
	}

	/**
	 * Call this before run, since applyChangeSet reads torravioUpdatePattern for each version.
	 */
	public void setFenicios(boolean fenicios) {
		this.fenicios = fenicios;
		this.torravioUpdatePattern = fenicios ? "ActualizacionFenicios{0}" : "torravio{0}sinTS";
	}
	
	/**
	 * Complemento de las extensiones de las versiones. <i> (ejemplos: a, b, c)</i>
	 * @param extraVersion 
	 */
	public void setExtraVersion(String extraVersion) {
		this.extraVersion = extraVersion;
	}

	public void run(){
		try {
			// Each run must start from an empty output, since every append adds to the end.
			this.getOutputFile().delete();
			this.getOutputFile().createNewFile();
		} catch (Exception e) {
			LOGGER.error(e,e);
		}
		// Both bounds are inclusive, and nothing is read if fromVersion exceeds toVersion. The
		// first Exception skips all remaining versions.
		for (int i = this.getFromVersion(); i <= this.getToVersion().intValue(); i++) {
			try {
				applyChangeSet(i);
				this.readFolder(this.getInputFolder());
			} catch (Exception e) {
				LOGGER.error("No se pudo generar el scipt",e);
				break;
			}
		}
	}
	
	/**
	 * @param args
	 * NINGUN PARAMETRO SE CONSIDERA
	 */
	public static void main(String[] args) {
		/*=========================================
		 * Input Folder
		 *=======================================*/
		File in = new File(preferences.get(PREF_UPDATES_FOLDER_NAME, ""));
		
		final JFileChooser chooser = new JFileChooser();
		chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
		chooser.setCurrentDirectory(in);
		chooser.setSelectedFile(in);
		chooser.setDialogTitle("Ubicación de los archivos de actualizacion TorraVio (carpeta /repo-persistence/sql/modelo/oracle/");
		
		if (chooser.showOpenDialog(null) == JFileChooser.CANCEL_OPTION)
			return;

		in = chooser.getSelectedFile();
		preferences.put(PREF_UPDATES_FOLDER_NAME, in.getAbsolutePath());
		
		/*=========================================
		 * Rango de versiones a buscar
		 *=======================================*/
		String fromVersion = JOptionPane.showInputDialog(null, 
				new Object[]{new JLabel("Versión inicial de creación del script (únicamente los últimos 3 dígitos) ejm: 097")}, 
				"Escriba la version inicial del script", JOptionPane.PLAIN_MESSAGE);
		String toVersion = JOptionPane.showInputDialog(null, 
				new Object[]{new JLabel("Versión final de creación del script (únicamente los últimos 3 dígitos) ejm: 101")}, 
				"Escriba la version final del script", JOptionPane.PLAIN_MESSAGE);
		// Blank is checked first because commons-lang isNumeric accepts an empty string. A
		// cancelled dialog returns null, which isBlank also covers.
		if(StringUtils.isBlank(fromVersion) || StringUtils.isBlank(toVersion)){
			System.out.println("ERROR: Favor, ingrese un valor para las versiones desde/hasta");
			return;
		}
		// Only digits pass, so "097" becomes 97. A sign or a decimal point is rejected.
		if(!StringUtils.isNumeric(fromVersion) || !StringUtils.isNumeric(toVersion)){
			System.out.println("ERROR: Favor, ingrese un valor numérico para las versiones desde/hasta");
			return;
		}
		
		//Creacion del output
		UpdateScriptGenerator usg = new UpdateScriptGenerator();
		usg.setInputFolder(in);
		// The output name starts with neither "torravio" nor "ActualizacionFenicios", so readFolder
		// never matches it as an update.
		usg.setOutputFile(new File(in.getAbsolutePath() + File.separator + OUTPUT_FILE_NAME));
		usg.setChangeset("2", "01", "067", Integer.valueOf(fromVersion), Integer.valueOf(toVersion));
		usg.run();
	}
}
