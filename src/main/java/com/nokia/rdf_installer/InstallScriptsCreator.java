/*
 * Generates the SQL and shell scripts that drop, create, key, index and load a relational map
 * database from a directory of Oracle control files, for one of five database types selected by an
 * integer code (1 Oracle, 2 MySQL, 3 MS SQL, 4 SQLite, 5 PostgreSQL). All work runs in the
 * constructor. OraParser reads the control files into tables, indexes and extra SQL. Private
 * writers turn these into statement lists saved as install_script_1.sql (drop and create) and
 * install_script_6.sql (keys, foreign keys, indexes, checks, statistics). sortLoaderFiles then
 * merges each table's data files into one sorted file, and the loader writers read that result to
 * emit 03_create_rdf_load and 04_rdf_load; the shared fields (dbType, schema, credentials, merge,
 * constraintCount) must be set before any writer runs.
 */
package com.nokia.rdf_installer;

import com.navteq.rdf_psf_lite.Map;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

import org.apache.log4j.Logger;

public class InstallScriptsCreator {

	/**
	 * Values of targetOs; they decide between Windows "set"/"type"/%ERRORLEVEL% syntax and Unix
	 * "export"/"cat" syntax in the generated scripts.
	 */
	private static final byte	OS_WIN				= 1;
	private static final byte	OS_UNIX				= 2;

	private OraParser				oraParser;
	private String					rdfDir;
	private String					tempDir;
	private Logger					log;

	/**
	 * Copied from the parser; when true, only the plugin's tables are installed and SDO_ indexes
	 * are dropped unless SDO import is requested.
	 */
	boolean						installingTaPPlugin;
	private int						dbType;
	private String					jdbcUrl;
	private String					postgresSearchPath;
	private String					schema;
	private boolean					merge;
	private String					user;
	private String					password;
	private String					host;
	private int						port;
	/**
	 * Counter for generated constraint names in merge mode; it keeps growing across every table
	 * and key in one run, so the names are C0, C1, C2 and so on.
	 */
	private int						constraintCount	= 0;
	/**
	 * Taken from the os.name of the JVM running the generator, so the scripts target the machine
	 * they are created on.
	 */
	private int						targetOs				= System.getProperty("os.name").toLowerCase().contains("win")
			? OS_WIN : OS_UNIX;

	/**
	 * Reads the connection settings from the map, makes tempDir if needed, parses the control
	 * files and then writes every script in a fixed order. It throws if dbType is outside 1..5 or
	 * if no loader statement or command was produced.
	 */
	public InstallScriptsCreator(Map map, boolean merge, String rdfDir, String tempDir, boolean importSDO,
			boolean importWKT) throws Exception {
		this.merge = merge;
		this.rdfDir = rdfDir;
		this.tempDir = tempDir;
		schema = map.getDatabaseSchemaName();
		user = map.getDatabaseUsername();
		password = map.getDatabasePassword();
		host = map.getDatabaseServerName();
		port = map.getDatabasePort();
		dbType = map.getDatabaseType();
		jdbcUrl = map.getDatabaseJdbcUrl();
		postgresSearchPath = map.getPostgresSearchPath();
		log = Logger.getLogger(this.getClass());

		// mkdirs creates missing parent folders too, so a nested tempDir such as "/tmp/a/b" works
		// even when "/tmp/a" is absent.
		if (!new File(tempDir).exists()) {
			new File(tempDir).mkdirs();
		}

		// dbTypeStr and shellScriptExt are built into the output file names, so each database type
		// and OS gets its own script, e.g. "04_rdf_load.<type>.sh".
		String dbTypeStr = Map.getDbTypeName(map.getDatabaseType());
		String shellScriptExt = System.getProperty("os.name").toLowerCase().indexOf("win") >= 0 ? ".bat" : ".sh";

		// Get tables from oracle ctl files
		oraParser = new OraParser(rdfDir, log, importSDO, importWKT, merge);
		installingTaPPlugin = oraParser.installingTaPPlugin;

		// --------------------- Create the database -----------
		log.info("Creating installation script 1 (for " + (installingTaPPlugin ? "TaP plugin" : "full RDF") + ")");

		// Clean the tables
		List<String> stmts = new ArrayList<String>();
		// Drops come before creates in the same list, so running script 1 twice recreates the
		// schema from scratch instead of failing on existing tables.
		stmts.addAll(writeCleanTables(oraParser.tables));

		// Create db schema
		stmts.addAll(writeCreateTables(oraParser.tables));

		// Write install script 1
		String filePath = tempDir + "/install_script_1.sql";
		log.info("Writing installation script part 1 to " + filePath);
		// Both SQL scripts are written as ISO-8859-1, with each statement ended by ";" and a
		// newline.
		try (BufferedWriter os = new BufferedWriter(
				new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(filePath)), "ISO-8859-1"))) {
			for (String stmt : stmts) {
				os.write(stmt + ";\n");
			}
		}

		// Write sql files to execute
		filePath = tempDir + "/05_execute_additional_sql." + dbTypeStr + shellScriptExt;
		// The file is created even when writeSqlFilesToExecute returns at once (non-Oracle types
		// or nothing to run), leaving an empty script.
		try (FileOutputStream fout = new FileOutputStream(filePath)) {
			writeSqlFilesToExecute(oraParser.sqlToExecute, fout);
		}
		log.info(filePath + " created.");
		// The list is reused for script 6, so it must be emptied first or the drop and create
		// statements would run again.
		stmts.clear();

		// Keys and foreign keys are added after the load scripts (script 6 runs later), so the
		// bulk loads run into tables without constraints.
		stmts.addAll(writeCreateKeys(oraParser.tables));
		stmts.addAll(writeConstraintsFKs(oraParser.tables));

		// Oracle only: each spatial metadata row is deleted before its insert so that rerunning
		// the script does not fail on an existing entry.
		if (importSDO && installingTaPPlugin && dbType == 1) {
			stmts.add("delete from USER_SDO_GEOM_METADATA where TABLE_NAME = 'STL_SDO_JUNCTION'");
			stmts.add("insert into USER_SDO_GEOM_METADATA values('STL_SDO_JUNCTION', 'LOCATION', MDSYS.SDO_DIM_ARRAY(MDSYS.SDO_DIM_ELEMENT ('LON', -180.0, 180.0, 0.000005), MDSYS.SDO_DIM_ELEMENT ('LAT', -90.0, 90.0, 0.000005)), 8307)");
			stmts.add("delete from USER_SDO_GEOM_METADATA where TABLE_NAME = 'STL_SDO_LINK'");
			stmts.add("insert into USER_SDO_GEOM_METADATA values('STL_SDO_LINK'    , 'LINK'    , MDSYS.SDO_DIM_ARRAY(MDSYS.SDO_DIM_ELEMENT ('LON', -180.0, 180.0, 0.000005), MDSYS.SDO_DIM_ELEMENT ('LAT', -90.0, 90.0, 0.000005)), 8307)");
			stmts.add("commit");
		}

		stmts.addAll(writeIndexes(oraParser.indexes, installingTaPPlugin, importSDO));
		stmts.addAll(writeConstraints(oraParser.tables));
		stmts.addAll(writeAnalyze(oraParser.tables));

		// Write install script 6
		filePath = tempDir + "/install_script_6.sql";
		log.info("Writing installation script part 6 to " + filePath);
		try (BufferedWriter os = new BufferedWriter(
				new OutputStreamWriter(new BufferedOutputStream(new FileOutputStream(filePath)), "ISO-8859-1"))) {
			for (String stmt : stmts) {
				os.write(stmt + ";\n");
			}
		}

		// ----------- Sort and load the data files -----------
		sortLoaderFiles();

		// Set when any loader writer produced output; combined with |= so a later type cannot
		// clear it.
		boolean foundSomething = false;

		// Loaderfiles (for create_rdf_load)
		try (FileOutputStream fout = new FileOutputStream(tempDir + "/03_create_rdf_load." + dbTypeStr + ".sql")) {
			// Only MySQL and MS SQL get load statements as SQL; the other three types are loaded
			// by the shell script written below.
			switch (dbType) {
				case 2: // MySQL
					foundSomething |= writeLoaderSql_MySQL(oraParser.tables, fout);
					break;
				case 3: // MS SQL
					foundSomething |= writeLoaderSql_SQLServer(oraParser.tables, fout);
					break;
				case 1: // Oracle, SQLite and PostgreSQL only use batch files
				case 4:
				case 5:
					break;
				default:
					throw new Exception("Invalid db type " + dbType);
			}
		}

		// Loaderfiles (for rdf_load)
		try (FileOutputStream fout = new FileOutputStream(tempDir + "/04_rdf_load." + dbTypeStr + shellScriptExt)) {
			switch (dbType) {
				case 1: // Oracle
					foundSomething |= writeLoaderBatch_Oracle(oraParser.tables, fout);
					break;
				case 4: // SQLite
					foundSomething |= writeLoaderBatch_SQLite(oraParser.tables, fout);
					break;
				case 5: // PostgreSQL
					foundSomething |= writeLoaderBatch_PostgreSQL(oraParser.tables, fout);
					break;
				case 2: // No batch file for mysql (only SQL for mysql.)
				case 3: // No batch file for mssql (only SQL).
					break;
				default:
					throw new Exception("Invalid db type " + dbType);
			}
		}

		// Reached when the writer for the selected type produced nothing.
		if (!foundSomething) { // Couldn't find any rdf files to import
			throw new Exception("No Loaderfiles found in the given root directory. Please check your RDF file path.");
		}

		log.info("Done.");
	}

	/**
	 * For each table that has control files, gathers the data files of all its control files,
	 * sorts and combines them into one "<name>.SORTED.txt" under tempDir, and leaves that file as
	 * the only data file of the table's first control file. Throws IOException if a table has
	 * control files but none lists a data file.
	 */
	private void sortLoaderFiles() throws Exception {
		for (Table table : oraParser.tables.values()) {
			if (table.getControlFiles().size() == 0) {
				continue;
			}

			// Collect all loader files
			String sortedFilename = null; // The filename to use
			List<String> loaderFilesToSort = new ArrayList<>(); // The files to combine for sorted file
			for (ControlFile controlFile : table.getControlFiles().values()) {
				// Control files without data files add nothing to the sort and do not choose the
				// output name.
				if (controlFile.datafiles.size() == 0) {
					continue;
				}

				// Sort the loaderfiles...
				for (int k = 0; k < controlFile.datafiles.size(); k++) {
					String datafile = controlFile.datafiles.get(k);
					loaderFilesToSort.add(datafile);
					// The sorted name comes from the first data file found, so a table spread over
					// several modules is sorted into the first module's folder.
					if (sortedFilename == null) { // Only if first time here
						// Get the filename to use
						String strTmpFilePath = datafile;
						// Every data file path starts with the absolute rdfDir. The rest of the path is
						// re-rooted under tempDir, e.g. rdfDir "/rdf", tempDir "/tmp", data file
						// "/rdf/m1/RDF_LINK.txt.gz" gives "/tmp/m1/RDF_LINK.SORTED.txt".
						strTmpFilePath = strTmpFilePath.substring(new File(rdfDir).getAbsolutePath().length(), strTmpFilePath.length());
						strTmpFilePath = tempDir + strTmpFilePath;
						sortedFilename = strTmpFilePath.substring(0,
								strTmpFilePath.length()
										- (strTmpFilePath.toLowerCase().endsWith(".gz") ? ".txt.gz".length()
												: ".txt".length()))
								+ ".SORTED.txt";
					}
				}
			}
			// All of this table's control files had empty data lists.
			if (sortedFilename == null) {
				throw new IOException("Found no loaderfile for table " + table.name);
			}

			// Sort and combine files to loaderFilesToSort to sortedFilename
			if (new File(sortedFilename).exists()) {
				new File(sortedFilename).delete();
			}
			// SortFiles does the reading, sorting and writing inside its constructor; the call
			// blocks until the sorted file is complete.
			if (loaderFilesToSort.size() > 0) {
				log.info("Sorting loaderfiles for " + table.name + "... [" + new Date() + "]");
				// UTF-16LE for MS SQL matches the DATAFILETYPE = 'widechar' used by its BULK
				// INSERT. All other databases get UTF-8, and fields are tab separated.
				new SortFiles(log, loaderFilesToSort, tempDir, sortedFilename,
						dbType == 3 ? "UTF-16LE" : "UTF-8", table, "\t",
						dbType != 1);
				log.info("Sort finished at " + new Date());
			}

			// Only the first control file points to the sorted file, the others get no data files
			for (ControlFile loaderfile : table.getControlFiles().values()) {
				// Every control file loses its original list; after the loop only the first
				// control file has one entry, and the others are empty so the loaders skip them.
				loaderfile.datafiles.clear();

				if (sortedFilename != null) {
					loaderfile.datafiles.add(sortedFilename);
					sortedFilename = null; // No need to set it again, use to indicate first control file
				}
			}
		}
	}

	/**
	 * Builds DROP TABLE statements for every parsed table, preceded by USE <schema> on MS SQL or a
	 * search_path switch on PostgreSQL. Drop order puts referencing tables before the tables they
	 * reference.
	 */
	private List<String> writeCleanTables(java.util.Map<String, Table> tables) {
		List<String> stmts = new ArrayList<>();

		if (dbType == 3) { // MS SQL
			stmts.add("USE " + schema);
		} else if (dbType == 5 && postgresSearchPath != null
				&& postgresSearchPath.length() != 0) {
			stmts.add("set search_path to " + postgresSearchPath);
		}

		// Drop tables, referenced tables last
		List<Table> tablesToDrop = new ArrayList<Table>();
		// A working copy, so dropped tables can be removed without touching the caller's map.
		for (Table t : tables.values()) {
			tablesToDrop.add(t);
		}
		// Drops one table per pass: the first table no other remaining table has a foreign key to,
		// or the last one when each is referenced (tables that reference each other).
		// Referencing tables are therefore dropped before the tables they reference.
		while (!tablesToDrop.isEmpty()) {
			for (Table t : tablesToDrop) {
				boolean referencedByAnotherTable = false;
				for (Table other : tablesToDrop) {
					for (Table.ForeignKey otherFk : other.foreignKeys) {
						// A table's own foreign keys to itself are ignored by the other != t test,
						// so self references do not block its drop.
						referencedByAnotherTable |= other != t && otherFk.referencedTable.equalsIgnoreCase(t.name);
					}
				}
				// With A referencing B, the first pass drops A (nothing references it) and the
				// next pass drops B. For a cycle such as A to B to A, no table is free, so the
				// last list entry is dropped to end the loop.
				if (referencedByAnotherTable && t != tablesToDrop.get(tablesToDrop.size() - 1)) {
					continue;
				}

				// Oracle and MySQL add cascade clauses; SQLite and PostgreSQL add IF EXISTS so
				// dropping a missing table does not fail; MS SQL gets neither.
				String cascade = "", ifExists = "";
				if (dbType == 2) { // MySQL
					cascade = " CASCADE";
				} else if (dbType == 1) { // Oracle
					cascade = " CASCADE CONSTRAINTS";
				} else if (dbType == 4) { // SQLite
					ifExists = " IF EXISTS ";
				} else if (dbType == 5) { // PostgreSQL
					ifExists = " IF EXISTS ";
					cascade = " CASCADE";
				}
				stmts.add("DROP TABLE " + ifExists + t.dbTableName.toUpperCase() + cascade);
				// The break after the removal leaves the for loop right away, so the list is never
				// iterated after a change; the while loop then starts a fresh pass.
				tablesToDrop.remove(t);
				break;
			}
		}

		return stmts;
	}

	/**
	 * Builds one CREATE TABLE per parsed table, with column types from getColumnType and NOT NULL
	 * for non-nullable columns. Only SQLite gets primary and foreign keys inside the table
	 * definition; the other types receive them later in script 6.
	 */
	private List<String> writeCreateTables(java.util.Map<String, Table> tables) throws Exception {
		List<String> stmts = new ArrayList<>();

		if (dbType == 1) { // Oracle
			// Character semantics make sizes such as CHAR(10) count characters rather than bytes.
			stmts.add("alter session set NLS_LENGTH_SEMANTICS=CHAR");
		} else if (dbType == 3) { // MS SQL
			stmts.add("USE " + schema);
		} else if (dbType == 5 && postgresSearchPath != null
				&& postgresSearchPath.length() != 0) {
			stmts.add("set search_path to " + postgresSearchPath);
		}

		// Add tables
		for (Table t : tables.values()) {
			String s = "CREATE TABLE " + t.dbTableName.toUpperCase() + " (";
			for (int j = 0; j < t.columns.size(); j++) {
				Column c = t.columns.get(j);
				String quoteStart = "", quoteEnd = "";
				if (dbType == 2) { // MySQL
					quoteStart = "`";
					quoteEnd = "`";
				} else if (dbType == 3) { // mssql - quote reserved column names
					// Only these two column names are bracket-quoted on MS SQL; MySQL quotes every
					// column name with backticks.
					if (c.name.toUpperCase().equals("EXTERNAL") || c.name.toUpperCase().equals("EXIT")) {
						quoteStart = "[";
						quoteEnd = "]";
					}
				}
				// Example: a non-nullable CHAR column "iso" of size 3 becomes "ISO CHAR(3) NOT
				// NULL" on Oracle and "`ISO` CHAR(3) NOT NULL" on MySQL.
				s += quoteStart + c.name.toUpperCase() + quoteEnd + " "
						+ getColumnType(c.type, c.precision, c.size)
						+ (c.isNullable() ? "" : " NOT NULL");
				if (j < t.columns.size() - 1) {
					s += ",";
				}
			}

			// Only primary keys are inlined here; unique keys have no SQLite counterpart in this
			// code.
			if (dbType == 4) { // sqlite
				for (int i = 0; i < t.keys.size(); i++) {
					Table.Key k = t.keys.get(i);
					if (k == null || k.keyColumns.size() == 0 || k.type != Table.Key.PRIMARY) {
						continue;
					}
					s += ", PRIMARY KEY (";
					for (int j = 0; j < k.keyColumns.size(); j++) {
						s += (j == 0 ? "" : ",") + k.keyColumns.get(j).toUpperCase();
					}
					s += ")";
				}
				// Foreign keys
				for (int i = 0; t.foreignKeys != null && i < t.foreignKeys.size(); i++) {
					Table.ForeignKey fk = t.foreignKeys.get(i);
					s += ", FOREIGN KEY (";
					for (int j = 0; j < fk.fKeyColumns.size(); j++) {
						s += (j == 0 ? "" : ",") + fk.fKeyColumns.get(j).toUpperCase();
					}
					s += ") REFERENCES " + fk.referencedTable.toUpperCase() + " (";
					for (int j = 0; j < fk.referencedColumns.size(); j++) {
						s += (j == 0 ? "" : ",") + fk.referencedColumns.get(j).toUpperCase();
					}
					s += ")";
				}
			}

			s += ")";
			// pctfree 0 and fillfactor=100 leave no free space in data blocks or pages.
			if (dbType == 1) { // Oracle
				s += " pctfree 0";
			} else if (dbType == 5) { // PostgreSQL
				s += " WITH (fillfactor=100, OIDS=FALSE)";
			}
			stmts.add(s);
		}
		return stmts;
	}

	// Column types: 1 = CHAR, 2 = VARCHAR, 3 = INT, 4 = FLOAT, 5 = BLOB, 6 = CLOB, 9 = SDO_GEOMETRY
	private String getColumnType(int type, int precision, int size) throws Exception {
		// Type 2 has no Oracle case, so it falls into the default VARCHAR2, where size 0 becomes
		// VARCHAR2(100).
		if (dbType == 1) { // Oracle
			switch (type) {
				case 1:
					return "CHAR(" + size + ")";
				case 3:
					// Precision counts decimals: size 10 with precision 2 gives NUMBER(10,2), and
					// precision 0 gives NUMBER(10).
					if (precision > 0) {
						return "NUMBER(" + size + "," + precision + ")";
					} else {
						return "NUMBER(" + size + ")";
					}
				case 4:
					if (precision > 0) {
						return "DECIMAL(" + size + "," + precision + ")";
					} else {
						return "DOUBLE(" + size + ")";
					}
				case 5:
					return "BLOB" + (size > 0 ? "(" + size + ")" : "");
				case 6:
					return "CLOB" + (size > 0 ? "(" + size + ")" : "");
				case 9:
					return "MDSYS.SDO_GEOMETRY" + (size > 0 ? "(" + size + ")" : "");
				default:
					return "VARCHAR2(" + (size == 0 ? "100" : size) + ")";
			}
		} else if (dbType == 2) { // MySQL
			switch (type) {
				case 1:
					return "CHAR(" + size + ")";
				case 2:
					// Strings longer than 256 are stored as TEXT: size 300 gives TEXT(300) and
					// size 200 gives VARCHAR(200).
					if (size > 256) {
						return "TEXT(" + size + ")";
					} else {
						return "VARCHAR(" + size + ")";
					}
				case 3:
					if (precision > 0) {
						return "DECIMAL(" + size + "," + precision + ")";
					} else {
						// Integers of 10 or more digits may exceed a 32-bit range, so size 10
						// gives BIGINT and size 9 gives INTEGER; the same rule is used for MS SQL,
						// SQLite and PostgreSQL.
						if (size >= 10) {
							return "BIGINT";
						} else {
							return "INTEGER";
						}
					}
				case 4:
					return "FLOAT(" + size + ")";
				case 5:
				// Geometry (9) has no native type outside Oracle and is stored like a BLOB.
				case 9:
					return "BLOB" + (size > 0 ? "(" + size + ")" : "");
				case 6:
					return "TEXT" + (size > 0 ? "(" + size + ")" : "");
				default:
					return "TEXT(" + size + ")";
			}
		} else if (dbType == 3) { // MS SQL
			switch (type) {
				case 1:
					return "NCHAR(" + size + ")";
				case 2:
					// Strings longer than 4000 become TEXT without a length, so size 5000 gives
					// TEXT while 4000 gives NVARCHAR(4000).
					if (size > 4000) {
						return "TEXT";
					} else {
						return "NVARCHAR(" + size + ")";
					}
				case 3:
					if (precision > 0) {
						return "DECIMAL(" + size + "," + precision + ")";
					} else {
						if (size >= 10) {
							return "BIGINT";
						} else {
							return "INTEGER";
						}
					}
				case 4:
					return "FLOAT(" + size + ")";
				case 5:
				case 9:
					// Blob and geometry columns become a fixed 254-character Unicode string on MS
					// SQL, whatever their parsed size.
					return "NVARCHAR(254)";
				case 6:
					return "TEXT" + (size > 0 ? "(" + size + ")" : "");
				default:
					return "TEXT(" + size + ")";
			}
		} else if (dbType == 4) { // SQLite
			switch (type) {
				case 1:
					return "CHAR(" + size + ")";
				case 2:
					if (size > 256) {
						return "TEXT";
					} else {
						return "VARCHAR(" + size + ")";
					}
				case 3:
					if (precision > 0) {
						return "DECIMAL(" + size + "," + precision + ")";
					} else {
						if (size >= 10) {
							return "BIGINT";
						} else {
							return "INTEGER";
						}
					}
				case 4:
					return "FLOAT(" + size + ")";
				case 5:
				case 9:
					return "BYTEA" + (size > 0 ? "(" + size + ")" : "");
				case 6:
					return "TEXT" + (size > 0 ? "(" + size + ")" : "");
				default:
					return "TEXT(" + size + ")";
			}
		} else if (dbType == 5) { // PostgreSQL
			switch (type) {
				case 1:
					return "CHAR(" + size + ")";
				case 2:
					if (size > 256) {
						return "TEXT";
					} else {
						return "VARCHAR(" + size + ")";
					}
				case 3:
					if (precision > 0) {
						return "DECIMAL(" + size + "," + precision + ")";
					} else {
						if (size >= 10) {
							return "BIGINT";
						} else {
							return "INTEGER";
						}
					}
				case 4:
					return "FLOAT(" + size + ")";
				case 5:
				case 9:
					return "BYTEA" + (size > 0 ? "(" + size + ")" : "");
				case 6:
					return "TEXT" + (size > 0 ? "(" + size + ")" : "");
				default:
					return "TEXT(" + size + ")";
			}
		} else {
			throw new Exception("Invalid database type " + dbType);
		}
	}

	/**
	 * Builds ALTER TABLE statements for primary and unique keys of every table. SQLite returns an
	 * empty list because its keys were inlined at create time. PostgreSQL primary keys are
	 * followed by a CLUSTER on the new index.
	 */
	private List<String> writeCreateKeys(java.util.Map<String, Table> tables) {
		List<String> stmts = new ArrayList<String>();

		if (dbType == 4) { // sqlite - keys are part of CREATE TABLE
			return stmts;
		} else if (dbType == 5 && postgresSearchPath != null
				&& !postgresSearchPath.isEmpty()) {
			stmts.add("set search_path to " + postgresSearchPath);
		}
		if (dbType == 3) { // MS SQL
			stmts.add("USE " + schema);
		}

		for (Table table : tables.values()) {
			for (int i = 0; i < table.keys.size(); i++) {
				String sql = "";
				Table.Key key = table.keys.get(i);
				if (key == null || key.keyColumns.size() == 0) {
					continue;
				}
				// Key types other than primary and unique produce an empty type word in the
				// statement.
				String keyType = key.type == Table.Key.PRIMARY ? "PRIMARY KEY" : (key.type == Table.Key.UNIQUE ? "UNIQUE" : "");
				String constraintName = key.keyName;

				if (dbType == 2) { // MySQL
					sql += "ALTER TABLE `" + table.dbTableName.toUpperCase() + "` ADD " + keyType + " `" + key.keyName
							+ "` (";
				} else {
					// In merge mode the parsed key name is replaced by a counter-based name, so
					// each constraint created in the run gets a distinct name.
					if (merge) {
						constraintName = "C" + (constraintCount++);
					}
					sql += "ALTER TABLE  " + table.dbTableName.toUpperCase() + "  ADD CONSTRAINT "
							+ constraintName + " " + keyType + " (";
				}

				// The column quote is a backtick for MySQL and nothing for the other types.
				String q = (dbType == 2) ? "`" : ""; // MySQL uses ` instead of '
				for (int j = 0; j < key.keyColumns.size(); j++) {
					sql += " " + q + key.keyColumns.get(j).toUpperCase() + q
							+ (j < key.keyColumns.size() - 1 ? "," : "");
				}
				if (dbType == 5) { // PostgreSQL
					sql += ") with (fillfactor = 100)";
				} else {
					sql += ")";
				}
				stmts.add(sql);

				// Cluster the table using index created above - order of data will be same as index
				if (dbType == 5 && key.type == Table.Key.PRIMARY) {
					// A PostgreSQL primary key creates an index with the constraint's name, and
					// that name is used here to physically order the table rows by the key.
					stmts.add("CLUSTER " + table.dbTableName.toUpperCase() + " using " + constraintName);
				}
			}
		}

		if (dbType == 2) { // MySQL
			stmts.add("commit");
		}
		return stmts;
	}

	/**
	 * Builds ALTER TABLE ... FOREIGN KEY statements for all tables, with MySQL backtick quoting.
	 * SQLite returns an empty list because the foreign keys are already in its CREATE TABLE.
	 * PostgreSQL gets an ANALYZE per table and a closing commit.
	 */
	private List<String> writeConstraintsFKs(java.util.Map<String, Table> tables) {
		List<String> stmts = new ArrayList<String>();

		if (dbType == 4) { // sqlite - foreign keys are part of CREATE TABLE
			return stmts;
		} else if (dbType == 5 && postgresSearchPath != null
				&& !postgresSearchPath.isEmpty()) {
			stmts.add("set search_path to " + postgresSearchPath);
		}
		if (dbType == 3) { // MS SQL
			stmts.add("USE " + schema);
		}

		// Constraints
		for (Table table : tables.values()) {
			// Tables with a null or empty foreign key list add nothing, not even the PostgreSQL
			// ANALYZE.
			if (table.foreignKeys == null || table.foreignKeys.size() == 0) {
				continue;
			}
			for (int i = 0; i < table.foreignKeys.size(); i++) {
				Table.ForeignKey fk = table.foreignKeys.get(i);
				String sql = "";

				if (dbType == 2) { // MySQL
					sql += "ALTER TABLE `" + table.dbTableName.toUpperCase() + "` ADD FOREIGN KEY `" + fk.fKeyName + "` (";
				} else {
					sql += "ALTER TABLE  " + table.dbTableName.toUpperCase() + "  ADD CONSTRAINT   " + fk.fKeyName
							+ " FOREIGN KEY (";
				}

				String q = (dbType == 2) ? "`" : ""; // MySQL uses ` instead of '
				for (int j = 0; j < fk.fKeyColumns.size(); j++) {
					sql += " " + q + fk.fKeyColumns.get(j).toUpperCase() + q
							+ (j < fk.fKeyColumns.size() - 1 ? "," : "");
				}
				sql += ") REFERENCES " + q + fk.referencedTable.toUpperCase() + q + " (";
				for (int j = 0; j < fk.referencedColumns.size(); j++) {
					sql += " " + q + fk.referencedColumns.get(j).toUpperCase() + q
							+ (j < fk.referencedColumns.size() - 1 ? "," : "");
				}
				sql += ")";
				stmts.add(sql);
			}

			// Analyze the table after its foreign keys were added
			if (dbType == 5) { // PostgreSQL
				// The parsed table name is used here, not dbTableName as in the ALTER statements
				// above.
				stmts.add("ANALYZE " + table.name.toUpperCase());
			}
		}
		if (dbType == 5 || dbType == 2) {
			stmts.add("commit");
		}
		return stmts;
	}

	/**
	 * Adds CHECK constraints for Oracle, MS SQL and PostgreSQL; MySQL and SQLite get an empty
	 * list. The constraint named CK_LINE_COLOURKEY_NE_DASH is never added.
	 */
	private List<String> writeConstraints(java.util.Map<String, Table> tables) {
		List<String> stmts = new ArrayList<>();
		if (dbType == 2 /*MySQL*/ || dbType == 4 /*SQLITE*/) {
			return stmts;
		} else if (dbType == 5 && postgresSearchPath != null && !postgresSearchPath.isEmpty()) { // Postgres
			stmts.add("set search_path to " + postgresSearchPath);
		}
		if (dbType == 3) { // MS SQL
			stmts.add("USE " + schema);
		}

		// Constraints
		for (Table t : tables.values()) {
			if (t.constraints == null || t.constraints.isEmpty()) {
				continue;
			}
			for (Table.Constraint c : t.constraints) {
				if (c.constraintName.equalsIgnoreCase("CK_LINE_COLOURKEY_NE_DASH")) {
					continue;
				}
				if (dbType == 3) {
					// Use len and ltrim/rtrim instead of length and trim for mssql
					c.condition = c.condition.replace("length(trim(LANGUAGE_CODE))", "len(ltrim(rtrim(LANGUAGE_CODE)))");
				}
				stmts.add("ALTER TABLE " + t.dbTableName.toUpperCase() + " ADD CONSTRAINT " + c.constraintName + " CHECK ("
						+ c.condition + ")");
			}
		}
		if (dbType == 5 /* Postgres */) {
			stmts.add("commit");
		}

		return stmts;
	}

	/**
	 * One statistics statement per table, in the syntax of each type; MS SQL gets none.
	 */
	private List<String> writeAnalyze(java.util.Map<String, Table> tables) {
		List<String> stmts = new ArrayList<>();
		if (dbType == 3) { // MS SQL
			return stmts;
		}
		for (Table tab : tables.values()) {
			if (dbType == 1) { // Oracle
				stmts.add("ANALYZE TABLE " + tab.name.toUpperCase() + " ESTIMATE STATISTICS SAMPLE 1 PERCENT");
			} else if (dbType == 5 || dbType == 4) { // PostgreSQL, SQLite
				stmts.add("ANALYZE " + tab.name);
			} else if (dbType == 2) { // MySQL
				stmts.add("ANALYZE TABLE " + tab.name);
			}
		}
		return stmts;
	}

	/**
	 * Cleans the parsed CREATE INDEX statements for the target type. A trailing ";" is removed,
	 * because the caller appends one when writing.
	 */
	private List<String> writeIndexes(List<String> indexes, boolean installingTaPPlugin, boolean importSDO) {
		List<String> stmts = new ArrayList<>();

		for (String index : indexes) {
			index = index.trim();
			if (index.endsWith(";")) {
				index = index.substring(0, index.length() - 1);
			}
			// Oracle keeps the full statement and adds pctfree 0 unless it already has storage or
			// is a spatial index.
			if (dbType == 1) { // Oracle
				if (!index.toUpperCase().contains("PCTFREE") && !index.toUpperCase().contains("SPATIAL_INDEX")) {
					index += " pctfree 0";
				}
			} else {
				// Other types keep everything up to the first ")", which removes Oracle storage
				// clauses: "CREATE INDEX I ON T (A, B) TABLESPACE X" becomes "CREATE INDEX I ON T
				// (A, B)".
				index = index.substring(0, index.indexOf(')') + 1); // End at first )
			}
			// For a plugin install without SDO import, any index mentioning SDO_ is skipped, since
			// those geometry tables are not set up.
			if (installingTaPPlugin && !importSDO && index.toUpperCase().contains("SDO_")) {
				continue;
			}
			stmts.add(index);
		}
		return stmts;
	}

	/**
	 * Writes a USE line and then one BULK INSERT per data file, normally the single sorted file.
	 * Widechar data type and tab fields match the UTF-16LE, tab-separated output of the sort.
	 */
	private boolean writeLoaderSql_SQLServer(java.util.Map<String, Table> tables, OutputStream out) throws IOException {
		String sql = "USE " + schema + ";\n";
		for (Table table : tables.values()) {
			if (table.getControlFiles().isEmpty()) {
				log.info("No ctl file for table " + table.name + " found.");
				continue;
			}
			for (ControlFile loaderfile : table.getControlFiles().values()) {
				for (String dataFileName : loaderfile.datafiles) {
					sql += "BULK INSERT " + table.dbTableName + " FROM '" + dataFileName + "' "
							+ "WITH (FIRSTROW = 1, DATAFILETYPE = 'widechar', "
							+ "FIELDTERMINATOR = '\\t', ROWTERMINATOR = '\\n', TABLOCK);\n";
				}
			}
		}

		// The text is encoded with the platform default charset.
		out.write(sql.getBytes());

		return !sql.isEmpty();
	}

	/**
	 * Writes one LOAD DATA LOCAL INFILE statement per data file, in the charset and field
	 * terminator of its control file, and throws if a data file is still gzipped.
	 */
	private boolean writeLoaderSql_MySQL(java.util.Map<String, Table> tables, OutputStream out) throws Exception {
		String sql = "";
		for (Iterator<String> it = tables.keySet().iterator(); it.hasNext();) {
			String key = it.next();
			Table table = tables.get(key);
			if (table.getControlFiles().size() == 0) {
				log.info("No ctl file for table " + table.name + " found.");
				continue;
			}
			for (Iterator<String> it1 = table.getControlFiles().keySet().iterator(); it1.hasNext();) {
				ControlFile loaderfile = table.getControlFiles().get(it1.next());

				for (int k = 0; k < loaderfile.datafiles.size(); k++) {
					String datafile = loaderfile.datafiles.get(k);
					if (datafile.endsWith(".gz")) {
						throw new Exception("Loaderfile " + datafile + " has not been unzipped");
					}

					// Backslashes in Windows paths are doubled because MySQL string literals treat
					// a backslash as an escape.
					sql += "LOAD DATA LOCAL INFILE '" + datafile.replace("\\", "\\\\") + "' "
							+ "INTO TABLE `" + table.dbTableName + "` " + "CHARACTER SET " + loaderfile.loaderfileCharset
							+ " "
							+ "FIELDS TERMINATED BY '" + loaderfile.loaderfileTerminator + "' ESCAPED BY '' (";

					ArrayList<String> vars = new ArrayList<>();
					for (int j = 0; j < table.columns.size(); j++) {
						Column column = table.columns.get(j);
						String loadStr = "`" + column.name.toUpperCase() + "`";
						// A nullable column that is part of a foreign key is read into a user
						// variable, e.g. "@LINK_ID_VAR", and later set with NULLIF(@LINK_ID_VAR,
						// 0), so a loaded 0 becomes NULL and does not break the foreign key.
						if (column.isNullable()) { // Could be null - need to load as variable and
							// use nullif if foreign key column
							for (int i = 0; i < table.foreignKeys.size(); i++) {
								Table.ForeignKey fk = table.foreignKeys.get(i);
								// The contains check compares the column name exactly, with no
								// case folding.
								if (fk.fKeyColumns.contains(column.name)) {
									loadStr = "@" + column.name.toUpperCase() + "_VAR";
									vars.add(column.name.toUpperCase());
									break;
								}
							}
						}
						sql += " " + loadStr + (j < table.columns.size() - 1 ? "," : "") + "\n";
					}

					sql += ")\n";
					if (vars.size() > 0) {
						sql += "SET ";
					}
					for (int j = 0; j < vars.size(); j++) {
						sql += "`" + vars.get(j) + "` = NULLIF(@" + vars.get(j) + "_VAR, 0)"
								+ (j < vars.size() - 1 ? ", " : "");
					}

					sql += ";\n\n";
				}
			}
		}
		out.write(sql.getBytes());
		out.flush();
		return sql.length() > 0;
	}

	/**
	 * Copies each control file into tempDir with its INFILE lines replaced by the current data
	 * files, then writes one sqlldr command per control file. In merge mode the command uses a
	 * further copy that loads into the merge table.
	 */
	private boolean writeLoaderBatch_Oracle(java.util.Map<String, Table> tables, OutputStream out) throws IOException {
		// Sets the decimal separator to "." and the group separator to "," for the loader session.
		out.write(((targetOs == OS_WIN ? "set" : "export") + " NLS_NUMERIC_CHARACTERS=.,\n").getBytes());
		String sql = "";
		for (Iterator<String> it = tables.keySet().iterator(); it.hasNext();) {
			String key = it.next();
			Table table = tables.get(key);
			if (table.getControlFiles().size() == 0) {
				log.info("No ctl file for table " + table.name + " found.");
				continue;
			}
			for (Iterator<String> it1 = table.getControlFiles().keySet().iterator(); it1.hasNext();) {
				ControlFile loaderfile = table.getControlFiles().get(it1.next());
				if (loaderfile.datafiles.size() == 0) {
					log.info("No data file(s) for table " + table.name + " and module " + loaderfile.module + " found.");
					continue;
				}

				// The original control file must still exist on disk, because it is read line by
				// line to make the copy.
				if (loaderfile.filePathOfFirstControlFile == null
						|| !new File(loaderfile.filePathOfFirstControlFile).exists()) {
					log.info("No control file for table " + table.name + " and module " + loaderfile.module
							+ " found.");
					continue;
				}

				// Copy the ctl file to <tempDir>/<module>/, replacing the INFILE lines with the data files
				File newFile = new File(
						tempDir + "/" + loaderfile.module + "/" + new File(loaderfile.filePathOfFirstControlFile)
								.getName());
				if (!newFile.exists()) {
					log.info("Copying " + loaderfile.filePathOfFirstControlFile + " to " + newFile.getAbsolutePath());
				}
				if (!newFile.getParentFile().exists()) {
					newFile.getParentFile().mkdirs();
				}
				try (BufferedReader br = new BufferedReader(new FileReader(loaderfile.filePathOfFirstControlFile))) {
					try (BufferedWriter bw = new BufferedWriter(new FileWriter(newFile))) {
						String line;
						boolean insertsWritten = false;
						while ((line = br.readLine()) != null) {
							// The first INFILE line is replaced by one INFILE line per data file;
							// every later INFILE line is dropped.
							if (line.trim().startsWith("INFILE")) {
								if (!insertsWritten) {
									// Insert all data files
									for (int k = 0; k < loaderfile.datafiles.size(); k++) {
										bw.write("INFILE '" + loaderfile.datafiles.get(k) + "'\r\n");
									}
									insertsWritten = true;
								}
							} else {
								// Copied lines are written with CRLF endings on every OS.
								bw.write(line + "\r\n");
							}
						}
					}
				}

				// Point filePathOfFirstControlFile to the new control file
				loaderfile.filePathOfFirstControlFile = newFile.getAbsolutePath();

				String ctlFilename = loaderfile.filePathOfFirstControlFile;

				// Write a copy of the control file that loads into the merge table
				if (merge) {
					String ctlFilenameMerge = ctlFilename + "_MERGE";

					{ // Read in file into string buffer
						FileInputStream fi = new FileInputStream(ctlFilename);
						try {
							byte[] buf = new byte[50000];
							int nread = 0, n;
							// The file is read into a fixed buffer of 50000 bytes; reading stops
							// when the buffer is full or the file ends.
							while ((n = fi.read(buf, nread, buf.length - nread)) > 0) {
								nread += n;
							}

							// Parse into utf-8 string and replace table name with merge table name
							String sbuf = new String(buf, 0, nread, "UTF-8");

							// The text after the first "INTO TABLE " up to the next whitespace is
							// the table name, which is swapped for Table.getMergeTableName of it.
							int t1 = sbuf.indexOf("INTO TABLE ") + 11, t2 = t1;
							while (t2 < sbuf.length() && !Character.isWhitespace(sbuf.charAt(t2))) {
								t2++;
							}

							sbuf = sbuf.substring(0, t1) + Table.getMergeTableName(sbuf.substring(t1, t2)) + sbuf.substring(t2);

							// Write to new file...
							try (FileOutputStream fo = new FileOutputStream(ctlFilenameMerge)) {
								fo.write(sbuf.getBytes("UTF-8"));
							}
							ctlFilename = ctlFilenameMerge;
						} finally {
							fi.close();
						}
					}
				}

				// The text after the last ":" of the JDBC URL is used as the connect identifier,
				// e.g. "jdbc:oracle:thin:@host:1521:ORCL" gives "ORCL".
				String sid = jdbcUrl.substring(jdbcUrl.lastIndexOf(":") + 1);

				// The log and bad files are named after the control file used, so they are created
				// next to it.
				sql += "sqlldr userid=" + user + "/" + password + "@" + sid + " control='" + ctlFilename + "' "
						+ "silent=FEEDBACK "
						+ "log='" + ctlFilename + ".log' "
						+ "bad='" + ctlFilename + ".bad'\n";
			}
		}
		out.write(sql.getBytes());
		out.flush();
		return !sql.isEmpty();
	}

	/**
	 * Writes one psql \copy command per unzipped data file, with the password passed through
	 * PGPASSWORD so psql does not prompt. On Windows each command is followed by an exit on error.
	 */
	private boolean writeLoaderBatch_PostgreSQL(java.util.Map<String, Table> tables, OutputStream out) throws Exception {
		// Password
		if (password != null) {
			if (targetOs == OS_WIN) {
				out.write(("set PGPASSWORD=" + password + "\n").getBytes());
			} else {
				out.write(("export PGPASSWORD=" + password + "\n").getBytes());
			}
		}

		// The load code
		String cmds = "";
		for (Iterator<String> it = tables.keySet().iterator(); it.hasNext();) {
			String key = it.next();
			Table table = tables.get(key);
			if (table.getControlFiles().size() == 0) {
				log.info("No ctl file for table " + table.name + " found.");
				continue;
			}
			for (Iterator<String> it1 = table.getControlFiles().keySet().iterator(); it1.hasNext();) {
				ControlFile loaderfile = table.getControlFiles().get(it1.next());
				if (loaderfile.datafiles.size() == 0) {
					log.info(
							"No data file(s) for table " + table.dbTableName + " and module " + loaderfile.module + " found.");
					continue;
				}

				for (int k = 0; k < loaderfile.datafiles.size(); k++) {
					String datafile = loaderfile.datafiles.get(k);
					if (datafile.endsWith(".gz")) {
						throw new Exception("Loaderfile has not been unzipped: " + datafile);
					}

					// A path that starts with two backslashes gets a third one in front.
					if (datafile.startsWith("\\\\")) {
						datafile = "\\" + datafile;
					}

					// \copy is run by psql on the client side, so the data file is read from the
					// machine that runs the script.
					cmds += "psql -c \"\\copy ";

					// A non-empty search path is put before the table name as a schema prefix,
					// e.g. "public" gives "public.RDF_LINK".
					if (postgresSearchPath != null && postgresSearchPath.length() != 0) {
						cmds += postgresSearchPath + ".";
					}
					// Fields are split on tabs, an empty field is loaded as NULL, and CSV mode is
					// used with a quote character given as an escape.
					cmds += table.dbTableName + " FROM '" + datafile
							+ "' with delimiter E'\\t' NULL E'' QUOTE E'\\x1f' CSV\" ";
					// The schema value is passed in psql's database name position.
					cmds += "-h " + host + " -p " + port + " -U " + user + " " + schema + "\n";
					if (targetOs == OS_WIN) {
						cmds += "if %ERRORLEVEL% NEQ 0 exit %ERRORLEVEL%\n";
					}
				}
			}
		}
		out.write(cmds.getBytes());
		out.flush();
		return !cmds.isEmpty();
	}

	/**
	 * Writes, for each data file, echo lines that build a command file TMP.TXT in tempDir, and
	 * then pipes that file into sqlite3 on the database file of the JDBC URL. A missing or
	 * unreadable database file only produces a warning.
	 */
	private boolean writeLoaderBatch_SQLite(java.util.Map<String, Table> tables, OutputStream out) throws IOException {
		String cmds = "";
		// The file path is whatever follows "jdbc:sqlite:", e.g. "jdbc:sqlite:/c:/db/rdf.db" gives
		// "/c:/db/rdf.db".
		String dbFilePath = jdbcUrl.substring("jdbc:sqlite:".length());

		// Check on windows if there is a slash before (this is like - = "c:" -> "/c:") and
		// remove the slash.
		if (targetOs == OS_WIN && dbFilePath.startsWith("/")) {
			dbFilePath = dbFilePath.substring(1);
		}
		File dbFile = new File(dbFilePath);
		if (!dbFile.exists() || !dbFile.canRead()) {
			log.warn("Warning: Database file \"" + dbFilePath + "\" in jdbc-url \"" + jdbcUrl
					+ "\" does not exist or is not readable");
		}

		for (Iterator<String> it = tables.keySet().iterator(); it.hasNext();) {
			String key = it.next();
			Table table = tables.get(key);
			if (table.getControlFiles().isEmpty()) {
				continue;
			}

			for (ControlFile loaderfile : table.getControlFiles().values()) {
				if (loaderfile.datafiles.isEmpty()) {
					log.info("[No data file(s) for table " + table.name + " in module " + loaderfile.module
							+ " found]");
					continue;
				}

				for (String datafile : loaderfile.datafiles) {
					if (datafile.toLowerCase().endsWith(".gz")) {
						throw new IOException("Datafile " + datafile + " has not been unzipped");
					} else if (!datafile.toLowerCase().contains("sorted")) {
						throw new IOException("Datafile " + datafile + " has not been sorted");
					}

					// TMP.TXT is rebuilt from scratch for each data file: the first echo uses ">"
					// and the later ones append with ">>".
					String tmp_txt = new File(tempDir).getAbsolutePath() + "\\TMP.TXT";
					if (targetOs != OS_WIN) {
						tmp_txt = tmp_txt.replace("\\", "/");
					}
					if (targetOs == OS_WIN) {
						// Unix needs the inner quotes escaped so the tab separator reaches sqlite
						// as a quoted string.
						cmds += "echo .separator \"\t\" > " + tmp_txt + "\n";
					} else {
						cmds += "echo \".separator \\\"\t\\\"\" > " + tmp_txt + "\n";
					}

					// Speedup sqlite
					cmds += "echo PRAGMA cache_size = 300000; >> " + tmp_txt + "\n"
							+ "echo PRAGMA synchronous = 0; >> " + tmp_txt + "\n"
							+ "echo PRAGMA temp_store_directory = '" + tempDir.replace("\\", "\\\\") + "'; >> " + tmp_txt
							+ "\n"
							+ "echo .import \"" + datafile.replace("\\", "\\\\") + "\" " + table.dbTableName + " >> "
							+ tmp_txt + "\n";

					String windowsErrorCheck = (targetOs == OS_WIN) ? "IF %ERRORLEVEL% NEQ 0 exit %errorlevel%\n" : "";
					String unixQuote = targetOs == OS_WIN ? "" : "\"";
					// .import stores empty fields as empty strings, so nullable columns get an
					// UPDATE that turns '' into NULL, e.g. "A = case when A='' then NULL else A
					// end".
					String strUpdateCmd = "echo " + unixQuote + "update " + table.dbTableName + " set ";

					// Change empty values of nullable columns to NULL
					boolean bNullableTableFound = false;
					for (Column ptrOneColumn : table.columns) {
						if (ptrOneColumn.isNullable()) {
							if (bNullableTableFound) {
								strUpdateCmd += ", ";
							}
							strUpdateCmd += ptrOneColumn.getName() + " = case when " + ptrOneColumn.getName() + "='' then NULL else " + ptrOneColumn.getName() + " end";
							bNullableTableFound = true;
						}
					}
					strUpdateCmd += ";" + unixQuote + " >> " + tmp_txt + "\n";

					// RDF_LINK_GEOMETRY is copied through a temp table instead of being updated
					if (bNullableTableFound) {
						// For RDF_LINK_GEOMETRY the rows are copied to a temporary table with
						// Z_COORD converted, the original is emptied and refilled from it, and the
						// temporary table is dropped; only Z_COORD is converted on that path.
						if (table.name.equalsIgnoreCase("RDF_LINK_GEOMETRY")) {
							cmds += "echo " + unixQuote + "create table TEMP_RDF_LINK_GEOMETRY as select LINK_ID, SEQ_NUM, LAT, LON, case when Z_COORD='' then NULL else Z_COORD end as Z_COORD, ZLEVEL from RDF_LINK_GEOMETRY;" + unixQuote + " >> " + tmp_txt + "\n" + windowsErrorCheck;
							cmds += "echo " + unixQuote + "delete from RDF_LINK_GEOMETRY;" + unixQuote + " >> " + tmp_txt + "\n" + windowsErrorCheck;
							cmds += "echo " + unixQuote + "insert into RDF_LINK_GEOMETRY (LINK_ID, SEQ_NUM, LAT, LON, Z_COORD, ZLEVEL) select LINK_ID, SEQ_NUM, LAT, LON, Z_COORD, ZLEVEL from TEMP_RDF_LINK_GEOMETRY;" + unixQuote + " >> " + tmp_txt + "\n" + windowsErrorCheck;
							cmds += "echo " + unixQuote + "drop table TEMP_RDF_LINK_GEOMETRY;" + unixQuote + " >> " + tmp_txt + "\n";
						}
						else {
							cmds += strUpdateCmd;
						}
					}
					// Restore sync option
					cmds += "echo PRAGMA synchronous = 1; >> " + tmp_txt + "\n"
							+ (targetOs == OS_WIN ? "type" : "cat") + " " + tmp_txt + " | "
							+ ((targetOs == OS_WIN) ? "lib\\" : "") + "sqlite3 \"" + dbFilePath + "\"\n";
				}
			}
		}

		out.write(cmds.getBytes());
		return !cmds.isEmpty();
	}

	/**
	 * Oracle only: writes each SQL text to tempDir/sqlToExecute/<key> and adds one sqlplus line
	 * per file to out, using the same connect identifier rule as the sqlldr commands. Nothing is
	 * written when the map is empty.
	 */
	private void writeSqlFilesToExecute(java.util.Map<String, String> sqlToExecute, OutputStream out) throws Exception {
		if (dbType != 1) { // only implemented for oracle
			return;
		}
		else if (sqlToExecute.isEmpty()) {
			return;
		}

		out.write(((targetOs == OS_WIN ? "set" : "export") + " NLS_NUMERIC_CHARACTERS=.,\n").getBytes());
		File d = new File(tempDir + "/sqlToExecute");
		if (!d.exists()) {
			d.mkdirs();
		}
		for (String key : sqlToExecute.keySet()) {
			File f = new File(d.getAbsolutePath() + "/" + key);
			try (FileOutputStream fos = new FileOutputStream(f)) {
				// The SQL text is encoded with the platform default charset.
				fos.write(sqlToExecute.get(key).getBytes());
			}
			out.write(("sqlplus "
					+ user
					+ "/"
					+ password
					+ "@"
					+ jdbcUrl.substring(jdbcUrl.lastIndexOf(":") + 1)
					+ " @\"" + f.getAbsolutePath() + "\""
					+ "\n").getBytes());
		}
	}
}
