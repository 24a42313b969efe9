/*
 * Command-line entry point that parses flags and then either writes the parsed RDF schema as XML
 * or sets up log4j logging, optionally creates a database, and runs the installation. installRDF
 * keeps progress markers in the map's install status, one for executed scripts and one for
 * merging, both keyed by source directory. A rerun therefore skips finished steps unless
 * restartFromScratch removes those markers first. Any Throwable reaching main is printed and ends
 * the process with -1, while the other exits use code 0.
 */
package com.nokia.rdf_installer;

import com.navteq.rdf_psf_lite.Map;
import com.nokia.rdf_installer.merge.MergeRdf;

import java.io.File;
import java.io.FileOutputStream;

import org.apache.log4j.ConsoleAppender;
import org.apache.log4j.FileAppender;
import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.apache.log4j.PatternLayout;

public class RDFInstaller {

	public static void main(String[] args) {
		try {
			install(args);
		} catch (Throwable e) {
			// Ugly, but at this stage we don't know where the logging goes. Error message is
			// printed on console and error code is returned
			System.out.println("RDF installation failed: " + e.getMessage());
			e.printStackTrace();
			// The nonzero code lets a calling script detect the failure; an exception without a
			// message prints "null" after the prefix.
			System.exit(-1);
		}
	}

	private static void install(String[] args) throws Throwable {
		String jdbcUrl = null, user = null, pass = null, rdfDir = null, tempDir = null, createDbName = null;
		String adminUser = null, adminPass = null, defTabSpace = null, tmpTabSpace = null;
		boolean sdo = false, wktSpatial = false, wktString = false, restartFromScratch = false, createUser = false,
				merge = false, useWktGeomInsteadOfGeog = false;

		// Value flags read the next element through ++i, so a value flag given last throws
		// ArrayIndexOutOfBoundsException, which main reports as a failure; a repeated flag
		// overwrites the earlier value.
		for (int i = 0; i < args.length; i++) {
			if (args[i].equals("-jdbcurl")) {
				jdbcUrl = args[++i];
			} else if (args[i].equals("-user")) {
				user = args[++i];
			} else if (args[i].equals("-pass")) {
				pass = args[++i];
			} else if (args[i].equals("-rdfdir")) {
				rdfDir = args[++i];
			} else if (args[i].equals("-tempdir")) {
				tempDir = args[++i];
			} else if (args[i].equals("-sdo")) {
				sdo = true;
			} else if (args[i].equals("-wkt")) {
				// The two WKT flags exclude each other and the last one wins, e.g. "-wkt
				// -wktString" leaves only wktString true.
				wktSpatial = true;
				wktString = false;
			} else if (args[i].equals("-wktString")) {
				wktSpatial = false;
				wktString = true;
			} else if (args[i].equals("-restartfromscratch")) {
				restartFromScratch = true;
			} else if (args[i].equals("-merge")) {
				merge = true;
			} else if (args[i].equals("-createdb")) {
				createDbName = args[++i];
			} else if (args[i].equals("-createuser")) {
				createUser = true;
			} else if (args[i].equals("-adminuser")) {
				adminUser = args[++i];
			} else if (args[i].equals("-adminpass")) {
				adminPass = args[++i];
			} else if (args[i].equals("-deftabspace")) {
				defTabSpace = args[++i];
			} else if (args[i].equals("-tmptabspace")) {
				tmpTabSpace = args[++i];
			} else if (args[i].equals("-useWktGeomInsteadOfGeog")) {
				useWktGeomInsteadOfGeog = true;
			} else {
				// Unknown flags print usage and exit with code 0 rather than a failure code.
				System.out.println("\nInvalid argument " + args[i]);
				printUsage();
				System.exit(0);
			}
		}

		// hack: the jdbcurl is "XML" --> create the XML schema file and exit
		if (jdbcUrl != null && jdbcUrl.equalsIgnoreCase("XML") && rdfDir != null) {
			// Parses the RDF directory using only the sdo and -wkt flags; no database connection
			// or logging is set up on this path.
			OraParser oraParser = new OraParser(rdfDir, null, sdo, wktSpatial, false);
			File targetFile = new File("RDF_schema.xml");
			// try-with-resources closes the stream even if writing throws; the file goes into the
			// working directory.
			try (FileOutputStream fout = new FileOutputStream(targetFile)) {
				new WriteDbSchemaAsXML(oraParser.tables, fout);
			}
			System.out.println("\nDatabase schema written into " + targetFile.getAbsolutePath() + "\n");
			System.exit(0);
		}

		// Checked only after the XML branch, so XML mode needs just -jdbcurl XML and -rdfdir.
		if (jdbcUrl == null || rdfDir == null || tempDir == null) {
			System.out.println("Error: Arguments -jdbcUrl, -rdfDir and -tempDir are mandatory");
			printUsage();
			System.exit(0);
		}

		// Initialize logging service
		Logger.getRootLogger().setLevel(Level.WARN);
		Logger.getRootLogger().setAdditivity(true);
		// The package loggers keep the default additivity, so their DEBUG messages reach both the
		// console appender and the root's file appender, while other packages log only WARN and
		// above.
		Logger.getLogger("com.navteq").setLevel(Level.DEBUG);
		Logger.getLogger("com.nokia").setLevel(Level.DEBUG);

		PatternLayout logLayout = new PatternLayout("%d{yy-MM-dd HH:mm:ss}[%c{1}]%-5p: %m%n");
		ConsoleAppender consoleAppender = new ConsoleAppender(logLayout,
				"System.out");
		consoleAppender.setThreshold(Level.DEBUG);

		Logger.getLogger("com.navteq").addAppender(consoleAppender);
		Logger.getLogger("com.nokia").addAppender(consoleAppender);

		// The millisecond timestamp gives each run its own log file inside the temp directory.
		File logFileName = new File(tempDir + "/RDF_Installer_" + System.currentTimeMillis() + ".log");
		FileAppender fileApp = new FileAppender(logLayout, logFileName.getAbsolutePath(), true);
		fileApp.setAppend(true);
		fileApp.setEncoding("UTF-8");
		Logger.getRootLogger().addAppender(fileApp);
		System.out.println("logging to file: " + logFileName.getAbsolutePath());
		Logger log = Logger.getLogger(RDFInstaller.class);

		// Runs before the regular user connects; the user name is passed only with -createuser,
		// otherwise null.
		if (createDbName != null) {
			Map.createDatabase(jdbcUrl, adminUser, adminPass, createDbName, createUser ? user : null, pass, defTabSpace,
					tmpTabSpace, log);
		}

		// Invoke the installer itself
		Map map = new Map(jdbcUrl, user, pass, false, true);
		installRDF(map, log, rdfDir, tempDir, restartFromScratch, sdo, wktSpatial, wktString, merge,
				useWktGeomInsteadOfGeog);

		log.info("Installation finished");

		System.exit(0);
	}

	private static void printUsage() {
		System.out.println("\nUsage:\n" + "-jdbcurl <JDBC URL>            mandatory\n"
				+ "                               pass XML to write the schema into an XML file\n"
				+ "-user    <database user name>  optional, default=empty\n"
				+ "-pass    <database password>   optional, default=empty\n"
				+ "-rdfdir  <RDF root directory>  mandatory\n"
				+ "-tempdir <temporary directory> mandatory\n"
				+ "-sdo                           optional, default=don't load SDO tables\n"
				+ "-wkt                           optional, default=don't load WKT tables\n"
				+ "-wktString                     optional: load WKT columns as text fields, default=don't load WKT tables\n"
				+ "-restartfromscratch            optional, default=continue\n"
				+ "-merge                         optional, default=load a single RDF\n\n\n"
				+ "To create the database schema + user upfront, pass following:\n\n"
				+ "-createdb <db schema name>     mandatory (SQLServer/PostgreSQL/MySQL, \"\" for Oracle)\n"
				+ "-adminuser <admin user name>   mandatory\n"
				+ "-adminpass <admin password>    optional, default=empty\n"
				+ "-deftabspace <tab space name>  Oracle only, optional, default=USERS\n"
				+ "-tmptabspace <tab space name>  Oracle only, optional, default=TEMP\n"
				+ "-createuser                    optional, default doesn't create a user\n\n");
	}

	/**
	 * Runs up to two guarded steps, each at most once per source directory: creating and executing
	 * the SQL scripts, then, after reading tables and foreign keys, merging when merge is set.
	 */
	public static void installRDF(Map map, Logger log, String sourceDir, String tempDir, boolean restartFromScratch,
			boolean importSDO, boolean importWKTAsSpatial, boolean bImportWktAsString, boolean merge,
			boolean useWktGeomInsteadOfGeog) throws Throwable {

		// importWKTAsSpatial - loads the WKT tables in a column of type geometry(WKT
		// ordinate) or geography (GEO coordinates)ordinate data type
		// bImportWktAsString - loads the WKT tables in a text field

		log.info("Source dir             : " + sourceDir + "\n" + "Temp dir               : " + tempDir + "\n"
						+ "Import SDO             : " + importSDO + "\n" + "Import WKT Spatial     : " + importWKTAsSpatial + "\n"
						+ "Import WKT String      : " + bImportWktAsString + "\n" + "useWktGeomInsteadOfGeog: " + useWktGeomInsteadOfGeog
						+ "\n" + "merge                  : " + merge + "\n" + "DB schema              : "
						+ map.getDatabaseSchemaName() + "\n" + "restartFromScratch     : " + restartFromScratch);

		boolean anythingDone = false;

		// Both markers embed sourceDir, so each directory loaded in merge mode tracks its own
		// progress.
		String installStatusText = "FILES EXECUTED " + sourceDir;
		String mergeStatusText = "RDF MERGED " + sourceDir;

		// Delete the installation status
		if (restartFromScratch) {
			// In merge mode only this directory's two markers are deleted, so other merged inputs
			// keep their progress; otherwise the whole status is cleared.
			if (merge) {
				map.deleteFromInstallStatus(installStatusText);
				map.deleteFromInstallStatus(mergeStatusText);
			} else {
				map.clearInstallationStatus();
			}
		}

		// Stop silently if the SQL scripts were already executed
		if (map.installStatusContains(installStatusText)) {
			log.info(
					"RDF is already fully installed. Will not install again. Choose \"restartFromScratch\" to reinstall the RDF.");
		} else {
			// Convert RDF data to SQL scripts
			InstallScriptsCreator installScriptCreator = new InstallScriptsCreator(map, merge, sourceDir, tempDir,
					importSDO, importWKTAsSpatial || bImportWktAsString);
			// Executes the SQL scripts
			new InstallScriptsExecuter(map, tempDir, merge, importSDO, importWKTAsSpatial, bImportWktAsString,
					installScriptCreator.installingTaPPlugin, useWktGeomInsteadOfGeog);
			// Set only after both constructors return, so a failure leaves the marker unset and
			// the next run redoes this step.
			map.setInstallStatus(installStatusText);
			anythingDone = true;
		}

		// Runs on every call, including when installation was skipped, and before the merge step.
		map.readTablesAndForeignKeys();

		if (merge) {
			if (map.installStatusContains(mergeStatusText)) {
				log.info("Have already merged the RDF maps, skippig this step.");
			} else {
				new MergeRdf(log, map);
				map.setInstallStatus(mergeStatusText);
				anythingDone = true;
			}
		}

		// If we have installed something, the "COMPILED" status is reset
		if (anythingDone) {
			// The COMPILED marker is removed only when installation or merging actually ran, and
			// is left as it is when both were skipped.
			map.deleteFromInstallStatus("COMPILED");
		}
	}

}
