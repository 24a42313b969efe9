/*
 * Builds an in-memory model of an RDF Oracle schema and checks the loader files against it. The
 * constructor drives everything in a fixed order. It validates the root directory, then finds the
 * SQL scripts through the workflow XML under an oracle/bin style directory, through a plugin
 * installer batch script, or both. It parses each script, following @@ includes recursively, into
 * Table objects, index statements and raw scripts held in shared maps and lists. Only then does it
 * walk the loader files, because that scan looks up every .txt and .ctl file in the tables map and
 * throws on names it does not know. In merge mode, one counter numbers both renamed indexes and
 * renamed constraints.
 */
package com.nokia.rdf_installer;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.xml.sax.InputSource;

public class OraParser {
	
	/**
	 * Directory names accepted as module directories by scanLoaderFileData; the match against the
	 * directory name is exact and case-sensitive, and a .txt or .ctl file in any other directory
	 * aborts the scan with an exception.
	 */
	public static final String RDFMODULES[] = {"corerdf", "admin", "adm", "midpoint", "point_address", "adas", "traffic", "distance_markers", "voice", "vul", "vng", "ng", "wkt", "sdo", "sc", "rdf", "xtdpstandard", "truck", "transit"};

	/**
	 * Keyed by upper-case table name; tables dropped by the SDO filter in
	 * processCreateTableStatement are never stored, so later ALTER TABLE, DB_ADDPK/DB_ADDFK and
	 * loader lookups for them get null.
	 */
	public Map<String, Table> tables;
	/**
	 * Complete CREATE INDEX statements in the order they were parsed, already rewritten with IXM_
	 * names when merge is on.
	 */
	List<String> indexes;
	/**
	 * Maps a script's bare file name to its whole text with &1/&2 substituted; two scripts with
	 * the same name in different directories would overwrite each other.
	 */
	Map<String, String> sqlToExecute;
	/**
	 * Set when a plugin installer script is found; besides adding that script's SQL files, it lets
	 * a missing RDF_META table pass the loader scan with a warning.
	 */
	boolean installingTaPPlugin;
	/**
	 * Absolute paths of every script visited, including those later rejected by the filters, so
	 * repeated or circular @@ includes are read only once.
	 */
	private ArrayList<String> filesToScanDuplicateCheckList;
	
	private boolean merge;
	private Logger log;
	/**
	 * Incremented for every renamed index and every renamed constraint, so IXM_n and FKM_n numbers
	 * come from one sequence and never repeat within a parser.
	 */
	private int mergeIndexCounter = 0;
	private boolean importSDO;
	private boolean importWKT;
	/**
	 * Becomes true after the first qualifying xtdp script is skipped; later xtdp scripts are
	 * parsed normally.
	 */
	private boolean xtdpSqlScanned = false;
	
	/**
	 * 
	 * @param rootDir root directory, should contain either the entire RDF source or the plugin schema directory
	 * @param logger logger to use, a default one is created when null
	 * @param importSDO
	 * @param importWKT
	 * @param merge
	 * @throws Exception
	 */
	public OraParser(String rootDir, Logger logger, boolean importSDO, boolean importWKT, boolean merge) throws Exception {
		
		log = logger == null ? Logger.getLogger(OraParser.class) : logger;
		this.importSDO = importSDO;
		this.importWKT = importWKT;
		this.merge = merge;
		
		// Only existence is checked here; a plain file passes this test but then fails both
		// directory searches below, since each search returns null for a non-directory.
		if(rootDir == null || rootDir.isEmpty())
			throw new Exception("RDF source directory is null or empty string");
		else {
			File root = new File(rootDir);
			if(!root.exists())
				throw new Exception("RDF source directory doesn't exist");
		}
		
		boolean foundFullRdf = false;
		// Depth-first search; returns the first BIN subdirectory found under an ORACLE or
		// EXTENSION parent, or null.
		String rdfSqlRootDir = findOracleBinPath(new File(rootDir));
		if(rdfSqlRootDir != null) {
			foundFullRdf = true;
			log.info("Found RDF oracle/bin dir "+rdfSqlRootDir);
		}
		
		// Searched independently of the full RDF search, so a tree holding both yields both script
		// lists.
		String pluginSqlRootDir = findPluginInstallBatchScript(new File(rootDir));
		if(pluginSqlRootDir != null) {
			installingTaPPlugin = true;
			log.info("Found plugin dir "+pluginSqlRootDir);
		}
		
		if(!foundFullRdf && !installingTaPPlugin)
			throw new Exception("Couldn't find oracle/bin subdirectory or a plugin rdf_installer.bat under " + rootDir);
		
		// Collections are created only after discovery succeeds, because processSqlFile and
		// scanLoaderFileData write into them.
		tables = new HashMap<String, Table>();
		indexes = new ArrayList<String>();
		filesToScanDuplicateCheckList = new ArrayList<String>();
		sqlToExecute = new HashMap<String, String>();
		
		// Full RDF scripts run before plugin scripts; since the first CREATE TABLE for a name
		// wins, the full RDF definition takes precedence over a plugin one.
		if(foundFullRdf) {
			for(String sqlFile : collectSqlFilenamesFromWorkflow(rdfSqlRootDir))
				processSqlFile(new File(sqlFile));
		}
		if(installingTaPPlugin) {
			for(String sqlFile : collectSqlFilenamesFromPluginInstallBatchScript(pluginSqlRootDir))
				processSqlFile(new File(sqlFile));
		}
		
		// Starts from the root rather than the bin directory, so every module directory under the
		// whole tree is checked against the parsed tables.
		scanLoaderFileData(rootDir);
	}
	
	/**
	 * Walks entries in listFiles order, descending into a subdirectory as soon as it is met, and
	 * returns the first directory holding an rdf_installer.bat or rpt_installer.bat
	 * (case-insensitive). Directories whose path ends in BIN or contains MSSQL2005 are passed over
	 * and the search continues.
	 */
	private String findPluginInstallBatchScript(File dir) {
		if(!dir.isDirectory())
			return null;
		for(File f : dir.listFiles()) {
			if(f.isDirectory()) {
				String p = findPluginInstallBatchScript(f);
				if(p != null) {
					return p;
				}
			} else {
				if(f.getAbsolutePath().toUpperCase().endsWith("RDF_INSTALLER.BAT")
						|| f.getAbsolutePath().toUpperCase().endsWith("RPT_INSTALLER.BAT")) {
					// skip, reject
					if(dir.getAbsolutePath().toUpperCase().endsWith("BIN")) {}
					else if (dir.getAbsolutePath().toUpperCase().contains("MSSQL2005")) {}
					else {
						return dir.getAbsolutePath();
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Reads rdf_installer.bat, or rpt_installer.bat when the first is absent, and keeps each line
	 * starting with "sqlplus" that contains "@.\sql". The text after the '@' becomes a path under
	 * the root, e.g. "sqlplus u/p @.\sql\make.sql" gives root + "/./sql/make.sql" on Unix. With
	 * neither script present the list is empty.
	 */
	private static List<String> collectSqlFilenamesFromPluginInstallBatchScript(String rdfSqlRootDir) throws IOException {
		List<String> sqlFileNames = new ArrayList<String>();
		
		File file = new File(rdfSqlRootDir + File.separator + "rdf_installer.bat");
		if(!file.exists())
			file = new File(rdfSqlRootDir + File.separator + "rpt_installer.bat");
		if(file.exists()) {
			try (BufferedReader br = new BufferedReader(new FileReader(file))) {
				String line = "";
				while((line = br.readLine()) != null) {
					if(line.startsWith("sqlplus") && line.contains("@.\\sql")) {
						String relativePath = line.substring(line.indexOf("@.\\sql")+1);
						sqlFileNames.add(rdfSqlRootDir + File.separator + relativePath.replace("\\", File.separator));
					}
				}
			}
		}
		return sqlFileNames;
	}
	
	/**
	 * The SELECTION_CLIPPER test is on the parent directory, so no child of a directory whose path
	 * contains that text is examined or descended into. Otherwise a BIN child of an ORACLE or
	 * EXTENSION directory is returned at once, and any other subdirectory is searched recursively.
	 */
	private static String findOracleBinPath(File dir) {
		if(!dir.isDirectory())
			return null;
		for(File f : dir.listFiles()) {
			if(f.isDirectory()) {
				if(dir.getAbsolutePath().toUpperCase().indexOf("SELECTION_CLIPPER") < 0) {
					if(dir.getAbsolutePath().toUpperCase().endsWith("ORACLE") 
							&& f.getAbsolutePath().toUpperCase().endsWith("BIN")) {
						return f.getAbsolutePath();
					} else if (dir.getAbsolutePath().toUpperCase().endsWith("EXTENSION")
							&& f.getAbsolutePath().toUpperCase().endsWith("BIN")) {
						return f.getAbsolutePath();
					} else {
						String p = findOracleBinPath(f);
						if(p != null)
							return p;
					}
				}
			}
		}
		return null;
	}
	
	/**
	 * Reads etc/xml/RDFWorkflow.xml under the bin directory. Every Property element's Name/Value
	 * pair is substituted as ${Name} into the ParameterList of each SQLPlusProcess task. The first
	 * space-delimited token is then taken as a path relative to the bin directory, e.g.
	 * "${SQLDIR}/make.sql &1" with SQLDIR=sql gives "sql/make.sql". Files are returned in document
	 * order.
	 */
	private List<String> collectSqlFilenamesFromWorkflow(String rdfSqlRootDir) throws Exception {
		List<String> sqlFilesFound = new ArrayList<String>();

		try (InputStream is = new FileInputStream(rdfSqlRootDir + "/etc/xml/RDFWorkflow.xml")) {
			InputSource inputSource = new InputSource(is);
			SAXReader reader = new SAXReader();
			// do not resolve external entities
			reader.setFeature("http://xml.org/sax/features/external-general-entities", false);
			reader.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			reader.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			reader.setIgnoreComments(true);
			// Features are set before read, so no external entity or DTD is fetched while parsing
			// the workflow file.
			Document doc = reader.read(inputSource).getDocument();

			// collect properties
			HashMap<String, String> properties = new HashMap<String, String>();
			List<Element> propertyElements = doc.selectNodes("//Property[@Name]");
			for(int i=0; i<propertyElements.size(); i++) {
				Element elem = propertyElements.get(i);
				properties.put(elem.attributeValue("Name"), elem.attributeValue("Value"));
			}

			// loop tasks and collect sql file names
			List<Element> processElements = doc.selectNodes("//ProcessConfiguration[@ProcessClass='com.navtech.util.framework.SQLPlusProcess']");
			for(int i=0; i<processElements.size(); i++)	{
				Element elem = processElements.get(i);
				log.debug("Workflow task "+elem.attributeValue("Name"));
				String paramList = elem.attributeValue("ParameterList");
				// Each property is replaced once, in map iteration order, so a value that itself
				// contains a ${...} reference is expanded only if that key comes later.
				Iterator<String> it = properties.keySet().iterator();
				while(it.hasNext()) {
					String key = it.next();
					paramList = paramList.replace("${"+key+"}", properties.get(key));
				}
				String firstParam = paramList.substring(0, paramList.indexOf(" "));
				// FIXME don't hard code sql dir
				sqlFilesFound.add(rdfSqlRootDir + File.separator + firstParam);
			}
		}
		return sqlFilesFound;
	}

	/**
	 * Parses an sql script and the scripts it includes, collecting tables, constraints and indexes
	 * @param f
	 * @throws IOException 
	 */
	private void processSqlFile(File f) throws IOException {
		
		// The path is recorded before the filters below run, so a rejected file is also never
		// looked at again.
		if(filesToScanDuplicateCheckList.contains(f.getAbsolutePath())) {
			return;
		}
		filesToScanDuplicateCheckList.add(f.getAbsolutePath());
		
		// Extension tests are case-sensitive, so ".SQL" files are ignored.
		if(!f.getName().endsWith(".sql") && !f.getName().endsWith(".pkg"))
			return;
		// skip validators on generics
		if(f.getName().toLowerCase().contains("validat") && !f.getName().toLowerCase().endsWith("validate_rdfcore.sql"))
			return;
		// skip unit tests
		// FIXME may need to detect test tables and not fail, if they are installed by plugin asset
		if(f.getName().toLowerCase().contains("test"))
			return;
		// skip SC generic procedures and tables, scangenerics should handle them
		// also skip incompatible configuration constraints, ignore them for now
		// xSC_Create_ConfigConstraints.sql must be skipped because the error message recognition is not stable enough
		if(((f.getName().contains("SC") || f.getParentFile().getName().equals("sc") || f.getParent().contains("createSC"))
				&& (f.getName().equalsIgnoreCase("xCF_Create_Base.sql")
						|| f.getName().equalsIgnoreCase("CF_Create_Base_Package.sql")
						|| f.getName().equalsIgnoreCase("CF_Create_Procedures.sql")
						|| f.getName().equalsIgnoreCase("CF_Create_Procedures_DropTable.sql")
						|| f.getName().equalsIgnoreCase("xSC_Create_ConfigConstraints.sql")
			))) {
			return;
		}
		// skip sdo stuff when not importing sdo
		if(!importSDO && (f.getName().toLowerCase().contains("sdo") || f.getParent().contains("createSDO"))) {
			return;
		}
		// same for wkt
		if(!importWKT && (f.getName().toLowerCase().contains("wkt") || f.getParent().contains("createWKT"))) {
			return;
		}
		
		log.info("Reading "+f.getParentFile().getName()+"/"+f.getName()+"...");
		
		// These two scripts are not parsed for tables; their text is kept for execution with both
		// positional parameters set to OFF, lines ending in CRLF and a closing EXIT so sqlplus
		// terminates.
		if(importSDO && (f.getName().equals("do_user_sdo_geom.sql") || f.getName().equals("rdf_spatial.pkg"))) {
			try (BufferedReader br = new BufferedReader(new FileReader(f)) ) {
				// hack: 3d spatial present, load this one as a raw file
				StringBuffer sql = new StringBuffer();
				String line;
				while((line = br.readLine()) != null) {
					// substitute the script parameters
					line = line.replace("&2", "OFF");
					line = line.replace("&1", "OFF");
					sql.append(line).append("\r\n");
				}
				sql.append("EXIT;\r\n");
				sqlToExecute.put(f.getName(), sql.toString());
			}
			return;
		}
		
		if(!xtdpSqlScanned && f.getName() != null && f.getName().toLowerCase().startsWith("xtdp") && !f.getName().toLowerCase().equals("xtdp_standard_create_tables.sql")) 
		{
			// skip the first xtdp script other than the standard table creation script
			xtdpSqlScanned = true;
			return;
		}
		
		// The comment flag carries a block comment across lines; statement text is rebuilt only
		// for the recognised statement kinds, and all other lines are dropped.
		try (BufferedReader br = new BufferedReader(new FileReader(f))) {
			String line;
			boolean comment = false;
			String sqlParseString = ""; 
			while((line = br.readLine()) != null) {

				// Kill comments
				if(line.trim().startsWith("--") && !comment)
					continue;
				
				if(line.trim().contains("/*") && !comment) {
					comment = true;
					String orgLine = line;
					line = line.substring(0, line.indexOf("/*"));
					if(orgLine.contains("*/")) {
						comment = false;
						line += orgLine.substring(orgLine.indexOf("*/") + 2, orgLine.length());					
					}					
				}
				
				if(line.contains("*/") && comment){
					comment = false;
					line = line.substring(line.indexOf("*/") + 2);
				}	
				
				if(comment)
					continue;
				
				line = line.trim();
				// Two passes collapse a run of up to four spaces to one; tabs are left alone.
				line = line.replace("  ", " ").replace("  ", " ");
				
				// Subfiles
				if(line.startsWith("@@")) {
					String subFileName = line.trim().substring(2);
					// Strip & and number parameter from the filename
					subFileName = subFileName.replaceAll("&\\d", "").trim();					
					// See if psql or sqlplus has added the .sql
					if(subFileName.toLowerCase().endsWith(".sql;"))
						subFileName = subFileName.substring(0, subFileName.length()-1);
					
					File sf = new File(f.getParent()+File.separator+subFileName);
					if(!sf.exists() && new File(f.getParent()+File.separator+subFileName+".sql").exists()) {
						processSqlFile(new File(f.getParent()+File.separator+subFileName+".sql"));
					}
					else 						
						processSqlFile(sf);
					
					continue;									
				}
				
				// Create table
				if(line.toUpperCase().contains("CREATE TABLE")) {
					if(line.trim().endsWith(";")) {
						if(!line.toUpperCase().matches("CREATE TABLE [_A-Z]* AS .*"))
							processCreateTableStatement(line);
						continue;
					}
					sqlParseString = line;
					String subLine;
					while((subLine = br.readLine()) != null) {
						subLine = subLine.replaceAll("--.*$","");
						if(subLine.trim().equals(""))
							continue;
						sqlParseString += " " + subLine;
						if(subLine.trim().endsWith(";")) {
							if(!sqlParseString.toUpperCase().matches("CREATE TABLE [_A-Z]* AS .*"))
								processCreateTableStatement(sqlParseString);
							break;
						}
					}
					// End of file inside an unterminated statement stops reading this script
					// altogether.
					if(subLine == null)
						try { br.close(); return; } catch(IOException ioex) {log.warn("Problem occured when closing reader.", ioex); return;}
				}
				
				// ALTER TABLE
				if(line.toUpperCase().contains("ALTER TABLE")) {
					if(!line.trim().endsWith(";")) {
						sqlParseString = line;
						String subLine;
						while((subLine = br.readLine()) != null) {
							subLine = subLine.replaceAll("--.*$","");
							if(subLine.trim().equals(""))
								continue;
							sqlParseString += " " + subLine;
							if(subLine.trim().endsWith(";")) {
								processAlterTableStatement(sqlParseString);
								break;
							}
						}
						if(subLine == null)
							try { br.close(); return; } catch(IOException ioex) {log.warn("Problem occured when closing reader.", ioex); return;}
					} else {
						processAlterTableStatement(line);
					}
				}

				// CREATE INDEX
				if(line.toUpperCase().trim().startsWith("CREATE INDEX")) {
					if(!line.trim().endsWith(";")) {
						sqlParseString = line.trim();
						if(sqlParseString.trim().endsWith(";"))
							processCreateIndexStmt(sqlParseString);
						else {
							String subLine;
							while((subLine = br.readLine()) != null) {
								subLine = subLine.replaceAll("--.*$","");
								if(subLine.trim().equals(""))
									continue;
								sqlParseString += " " + subLine;
								if(subLine.trim().endsWith(";")) {
									processCreateIndexStmt(sqlParseString);
									break;
								}
							}
						}
					} else {
						processCreateIndexStmt(line);
					}
				}
				
				// constraint creation procedure call
				if(line.toUpperCase().trim().startsWith("CALL DB_ADDPK(") || line.toUpperCase().trim().startsWith("CALL DB_ADDFK(")) {
					sqlParseString = line.trim();
					if(sqlParseString.trim().endsWith(";"))
						processConstraintCreationProcedureCalls(sqlParseString);
					else {
						String subLine;
						while((subLine = br.readLine()) != null) {
							subLine = subLine.replaceAll("--.*$","");
							if(subLine.trim().equals(""))
								continue;
							sqlParseString += " " + subLine;
							if(subLine.trim().endsWith(";")) {
								processConstraintCreationProcedureCalls(sqlParseString);
								break;
							}
						}
					}
				}				
			} // while lines
		} // try
	}
	
	/**
	 * Whitespace is normalised and the keyword removed, and the table name is the upper-cased text
	 * before the first '('. For "create table t (a NUMBER(10,2), b CHAR(1));" the name is T; after
	 * " );" is stripped and "(10,2)" becomes "(10;2)", splitting on commas gives the two columns
	 * "A NUMBER(10;2)" and "B CHAR(1)".
	 */
	private void processCreateTableStatement(String sqlParseString) {
		
		sqlParseString = sqlParseString.replaceAll("(?m)[\\s]+", " "); 
		
		sqlParseString = sqlParseString.replace("  ", " ");
		sqlParseString = sqlParseString.replaceAll("(?i)create table", "");
		sqlParseString = sqlParseString.trim().toUpperCase();
		
		String name = sqlParseString.substring(0, sqlParseString.indexOf("(")).toUpperCase().trim();
		
		Table table = tables.get(name);
						
		// Only the first definition is kept; a later one just logs a warning.
		if(table == null) {
			table = new Table(name, merge);
			log.info("	"+table.name);

			// KILL CREATE TABLE x (
			sqlParseString = sqlParseString.replaceAll("^" + table.name + "\\s?\\(\\s?","");

			// KILL ");"
			sqlParseString = sqlParseString.replaceAll("\\s?\\);$","");

			// coordinates
			sqlParseString = sqlParseString.replaceAll("\\(([\\d]+),([\\d]+)\\)", "($1;$2)");
			// Precision commas are rewritten to ';' so the column split below does not cut a type
			// in two; only digit,digit pairs with these spacings are covered.
			sqlParseString = sqlParseString.replaceAll("\\(([\\d]+), ([\\d]+)\\)", "($1;$2)");
			sqlParseString = sqlParseString.replaceAll("\\(([\\d]+) , ([\\d]+)\\)", "($1;$2)");
			
			// split the table columns
			String columns[] = sqlParseString.split(",");
			for(int i=0; i<columns.length; i++)
				table.addColumn(columns[i].trim().toUpperCase());
			
			
			boolean bSkipTable = false;
			// skip tables with SDO geometry columns when not importing SDO
			if(!importSDO) {
				for(Column c:table.columns) {
					if(c.type == 9)
						bSkipTable = true;
				}			
			}
			
			// A skipped table never enters the map, so its loader files are handled as missing
			// tables in scanLoaderFileData.
			if(!bSkipTable) 
				tables.put(table.name, table);
		}
		else
			log.warn("Warning: Found multiple 'create table statements for the same table '"+table.name+"', taking first one");
		
	}
	
	/**
	 * Removes PARALLEL (DEGREE &n) and NOLOGGING and flattens tabs and line breaks. In merge mode
	 * the index name becomes IXM_n, and the table name after " ON ", ending at a space or '(', is
	 * mapped through Table.getMergeTableName. E.g. with the counter at 0, "CREATE INDEX NX_A ON
	 * T(A);" becomes "CREATE INDEX IXM_0 ON " + merge name of T + "(A);".
	 */
	private void processCreateIndexStmt(String sqlParseString) {
		sqlParseString = sqlParseString.replaceAll("PARALLEL \\(DEGREE \\&\\d\\)", "");
		sqlParseString = sqlParseString.replace("NOLOGGING", "").replace("	", " ").replace("\r", " ").replace("\n", " ").replace("  ", " ");
		
		
		if(merge) {
			int si, ei;
			// rename index
			for(si = sqlParseString.toUpperCase().indexOf("INDEX ")+6; si < sqlParseString.length() && Character.isWhitespace(sqlParseString.charAt(si)); si++) {}
			for(ei = si; ei < sqlParseString.length() && !Character.isWhitespace(sqlParseString.charAt(ei)); ei++) {}
			sqlParseString = sqlParseString.substring(0, si) + "IXM_" + (mergeIndexCounter++) + sqlParseString.substring(ei);
			// rename table part
			for(si = sqlParseString.toUpperCase().indexOf(" ON ")+4; si < sqlParseString.length() && Character.isWhitespace(sqlParseString.charAt(si)); si++) {}
			for(ei = si; ei < sqlParseString.length() && sqlParseString.charAt(ei) != ' ' && sqlParseString.charAt(ei) != '('; ei++) {}
			sqlParseString = sqlParseString.substring(0, si) + Table.getMergeTableName(sqlParseString.substring(si, ei)) + sqlParseString.substring(ei);
		}
		
		indexes.add(sqlParseString);		
	}
	
	/**
	 * The first token after "ALTER TABLE" is the table name. The statement is then classified by
	 * what it contains: PRIMARY KEY, then UNIQUE, then FOREIGN KEY, then CHECK, with the first
	 * match winning. Statements without " CONSTRAINT " are ignored.
	 */
	private void processAlterTableStatement(String sql) {
		
		sql = sql.replaceAll("(?m)[\\s]+", " ");
		sql = sql.replace("  ", " ");
		sql = sql.replaceAll("(?i)alter table", "").trim();
		
		String name = sql.substring(0, sql.indexOf(" ")).toUpperCase();
		
		Table table = tables.get(name);
		
		// This Table is never put into the map, so constraints recorded on it are not reachable
		// through tables.
		if(table == null) {
			// Previous table creation would already output warnings
			table = new Table(name, merge);
		}
		
		// ALTER TABLE PERSON ADD CONSTRAINT PERSON_PK PRIMARY KEY(ID_NUMBER);
		// ALTER TABLE pages
		//	ADD CONSTRAINT pages_fk0 FOREIGN KEY (viewed_by)
		//	REFERENCES people (number)
		//	ON DELETE NO ACTION
		//	ON UPDATE CASCADE;
		 
		sql = sql.substring(sql.indexOf(" ")).trim();
		
		// Alter table might contain something else besides constraint modifications
		if(!sql.toUpperCase().contains(" CONSTRAINT "))
			return;
		
		// Rewrite the statements with brakets at wrong places
		if(sql.toUpperCase().contains("ADD ( CONSTRAINT")) {
			// Flattens "ADD ( CONSTRAINT x ... (cols))" so the parenthesised-group regexes below
			// see a single closing bracket.
			sql = sql.replaceAll("ADD \\( CONSTRAINT", "ADD CONSTRAINT");
			sql = sql.replaceAll("\\)\\)", ")");
		}
		
		// "ADD CONSTRAINT PERSON_PK PRIMARY KEY(ID_NUMBER);" yields PERSON_PK. In merge mode every
		// kind of constraint, primary keys included, gets an FKM_n name instead.
		String constraintName = sql.toUpperCase().replaceAll("ADD CONSTRAINT ([^\\s]*) .*$", "$1");
		if(merge) {
			constraintName = "FKM_" + (mergeIndexCounter++);
		}
		
		if(sql.toUpperCase().contains("PRIMARY KEY")) {
			// Keeps the contents of the first parenthesised group, e.g. "ID_NUMBER".
			sql = sql.replaceAll("^[^\\(]*\\(([^\\)]*)\\).*$", "$1");
			table.createPrimaryKey(constraintName, sql);
		}
		else if(sql.toUpperCase().contains("UNIQUE")) { 
				sql = sql.replaceAll("^[^\\(]*\\(([^\\)]*)\\).*$", "$1");
				table.addUniqueKey(constraintName, sql);
		}
		else if(sql.toUpperCase().contains("FOREIGN KEY")) {
			
			//FOREIGN KEY (LB_CODE, COUNTRY_CODE)
			//REFERENCES LANGUAGE_BUNDLE(LB_CODE, COUNTRY_CODE)
			
			// skip the foreign key name
			sql = sql.substring(sql.indexOf("(")).trim();
			String columns = sql.replaceAll("^[^\\(]*\\(([^\\)]*)\\).*$", "$1");
			
			sql = sql.substring(sql.indexOf(")")+1).trim();
			// skip 'references'
			String referencedTable = sql.toUpperCase().replaceAll("^REFERENCES ([^\\s\\(]*).*$", "$1");
			if(merge) {
				referencedTable = Table.getMergeTableName(referencedTable);
			}
			
			// get rid of 'table_name('
			String referencedColumns = sql.replaceAll("^[^\\(]*\\(([^\\)]*)\\).*$", "$1");
						
			table.addForeignKey(constraintName, columns, referencedTable, referencedColumns);
		
		}
		else if(sql.toUpperCase().contains(" CHECK")) {
			// "ADD CONSTRAINT C1 CHECK (X > 0);" gives "X > 0);" after the first '('; dropping two
			// characters leaves "X > 0". Without the ';', only the final ')' is dropped.
			String condition = sql.substring(sql.indexOf('(') + 1).trim();
			if(condition.endsWith(";"))
				condition = condition.substring(0, condition.length()-2);
			else
				condition = condition.substring(0, condition.length()-1);
			table.addCheckConstraint(constraintName, condition);
		}
		else
			log.warn("Unrecognized ALTER TABLE: " + sql);
	}
	
	/**
	 * Returns false for an unrecognised call or a wrong argument count. Outer parentheses and
	 * quotes are stripped and the text is split on "','", so "CALL DB_ADDFK('T','FK1','R','C');"
	 * gives T, FK1, R, C. args[0] is the tables lookup key; a PK needs exactly three arguments and
	 * an FK four or five.
	 */
	private boolean processConstraintCreationProcedureCalls(String sqlParseString) {
		
		String call = null;
		if(sqlParseString.toUpperCase().trim().startsWith("CALL DB_ADDFK(")) {
			call = "DB_ADDFK";
		} else if(sqlParseString.toUpperCase().trim().startsWith("CALL DB_ADDPK(")) {
			call = "DB_ADDPK";
		} else
			return false;
		
		sqlParseString = sqlParseString.substring(sqlParseString.indexOf("(")+1);
		sqlParseString = sqlParseString.substring(0, sqlParseString.lastIndexOf(")"));
		sqlParseString = sqlParseString.replaceAll("'\\s*,\\s*'", "','");
		sqlParseString = sqlParseString.replaceAll("^'", "");
		sqlParseString = sqlParseString.replaceAll("'$", "");
		
		String args[] = new String[5];
		String readArgs[] = sqlParseString.split("','");
		
	    if(call.equals("DB_ADDPK")) {
	    	if(readArgs.length != 3 ) {
	    		log.warn("Invalid number of arguments for " + call + ": " + readArgs.length + ". Expected: 3.");
	    		return false;
	    	}
	    } else {
	    	if(readArgs.length < 4 ) {
	    		log.warn("Invalid number of arguments for " + call + ": " + readArgs.length + ". Expected: 4 or 5.");
	    		return false;
	    	}
	    	// With four FK arguments the referenced columns default to the local FK columns, e.g.
	    	// C for both sides.
	    	if(readArgs.length == 4)
	    		// add the default parameter
	    		args[4] = readArgs[3];
	    }
	    
	    // map args read to pre-allocated array
	    for(int i=0; i<readArgs.length; i++)
	    	args[i] = readArgs[i];
	    	
		// arg[0] schema
		// arg[1] pk name / fk name
		// arg[2] pk columns / referred table name
		// arg[3] fk columns
		// arg[4] referred columns
	    
		String name = args[0];
		Table table = tables.get(name);
		// As in processAlterTableStatement, an unknown table gets a detached Table that is not
		// stored, so the constraint is effectively dropped.
		if(table == null) {
			table = new Table(name, merge);
		}
		
		if(call.equals("DB_ADDPK")) {
			table.createPrimaryKey(args[1], args[2]);
		}
		else if(call.equals("DB_ADDFK")) {
			if(merge) {
				// handle pk name not in current connection
				args[1] = Table.getMergeTableName(args[1]);
				// handle table name not in current connection, this may exist in schemas not imported
				args[2] = Table.getMergeTableName(args[2]);
			}
			table.addForeignKey(args[1], args[3], args[2], args[4]);
		}
		return true;
	}

	
	/**
	 * Scans loaderfile, either from the dir itself or its subdirectories 
	 * @param loaderFileDirectory
	 * @throws Exception 
	 */
	private void scanLoaderFileData(String loaderFileDirectory) throws Exception {
		
		File dir = new File(loaderFileDirectory);
		if(!dir.exists() || !dir.isDirectory())
			throw new Exception("Loader file directory does not exist");

		if(dir.getName().toLowerCase().equals("transform"))
			return;
		
		// Scan the files from the directory
		File files[] = dir.listFiles();
		for(int f=0; f<files.length; f++) {

			if(files[f].isDirectory())
				scanLoaderFileData(files[f].getAbsolutePath());
			else {

				// skip the ready made content note and such
				String filename = files[f].getName().toLowerCase();
				if(	filename.equals("dvn.txt")
						|| filename.contains("patch-instructions")
						|| filename.equals("readme.txt")
						|| filename.equals("md5loaderfiles.txt")
						|| filename.equals("md5software.txt")
						|| filename.equals("sc_product_list.txt")
					)
					continue;

				// skip irrelevant, anything but .txt and .ctl
				if(!filename.endsWith(".txt") && !filename.contains(".txt.") && !filename.endsWith(".ctl"))
					continue;

				String module = null;
				// determine the module from the loading directory, make sure it is a valid one
				for(int i=0; i<RDFMODULES.length; i++)
					if(dir.getName().equals(RDFMODULES[i])) {
						module = RDFMODULES[i];
						break;
					}
				if(module == null) {
					String moduleNames = "";
					for(String n : RDFMODULES)
						moduleNames += (moduleNames.isEmpty() ? "" : ", ")+n;
					throw new Exception("Found a .txt or .ctl file (" + filename 
							+ ") in directory '" + dir.getName() + "' which is not an RDF module directory.\n"
							+ "RDF modules are "+moduleNames+".\n"
							+ "Please don't place any other files into RDF product directories.");
				}

				// read the data file name or control file directly
				String tableName = filename.toUpperCase().substring(0, files[f].getName().indexOf("."));

				// Skip dvd number indexes
				if(filename.toLowerCase().matches("wkt_[a-z]*\\d\\d\\d.ctl") || filename.toLowerCase().matches("sdo_[a-z]*\\d\\d\\d.ctl")) {
					tableName = tableName.substring(0, tableName.length()-3);
				} else if(filename.toLowerCase().matches("rdf_[a-z_]*\\d\\d\\d.ctl") || filename.toLowerCase().matches("adm_[a-z_]*\\d\\d\\d.ctl") || filename.toLowerCase().matches("adas_[a-z_]*\\d\\d\\d.ctl")) {
					tableName = tableName.substring(0, tableName.length()-3);
				}

				Table table = tables.get(tableName);
				// skip newcore DCT_STOPGROUP_NAME mismatch
				if(table == null && filename.contains("dct_stop_group_name")) {
					tableName = "DCT_STOPGROUP_NAME";
					table = tables.get(tableName);		
				}
				
				// Unknown tables are skipped for SDO/WKT when those imports are off and only
				// warned about for the listed names; any other name aborts the scan.
				if(table == null) {
					if(	(	(tableName.startsWith("SDO") || tableName.startsWith("STL_SDO"))
								&& !importSDO
							) || (
							(tableName.startsWith("WKT") || tableName.startsWith("STL_WKT"))
								&& !importWKT
							)
					) {
						// skip sdo tables when not importing them
						continue;	
					}
					// known tables that may be missing from the schema statements, only warn
					else if(tableName.equals("DCT_FEATURE_NAME")
							|| tableName.equals("DCT_FEATURE_NAME_TRANS")
							|| tableName.equals("DCT_VCE_FEATURE_NAME")
							|| tableName.equals("DCT_VCE_PHONETIC_TEXT")
							|| tableName.equals("DCT_STOP_GROUP_NAME") // newcore transtion
							|| tableName.equals("DCT_VCE_STOPGROUP_NAME")
							|| installingTaPPlugin && tableName.equals("RDF_META")) {
						log.warn("Warning: Table " + tableName + " not found in schema statements");
						continue;
					} else
						throw new Exception("Table " + tableName + " not found in schema statements");
				}

				// Excluding custom defined datafiles (like production.txt) which are not recognized as control files
				if(filename.endsWith(".txt") || filename.contains(".txt.")) {
					table.addDataFile(module, files[f].getAbsolutePath());
					continue;
				}

				// I assume here that ctl filename is equal to the file where the table schema is in
				File cf = new File(dir+File.separator+files[f].getName());
				if(!cf.exists())
					throw new Exception("Control file " + cf.getAbsolutePath() + " does not exist");

				log.info("Scan "+module+" . "+cf.getName());
				// The settings parsed below are stored on the control file object the table
				// returns for this module, and the path of the .ctl file is recorded on it.
				ControlFile controlFile = table.getControlFile(module);
				controlFile.filePathOfFirstControlFile = cf.getAbsolutePath();

				// Read the control file
				try (	BufferedReader br = new BufferedReader(new FileReader(cf))	) {
					String line;
					boolean columnMode = false;
					String columns = "";
					boolean terminatorCharLineRead = false;
					// Before the column list, the charset, the terminator (e.g. "FIELDS TERMINATED
					// BY '|'" gives "|") and the load mode are taken from matching lines, with
					// INSERT winning over APPEND on the same line. Column mode starts at the first
					// line containing '(' once the terminator line has been read, which can be
					// that very line. Lines are gathered until one ends with ')'.
					while( (line = br.readLine()) != null ) {

						// Just read the terminator char from line containing only the separator char
						if(!columnMode) {
							if(line.contains("CHARACTERSET"))
								controlFile.loaderfileCharset = line.replaceAll("^.*CHARACTERSET ([^\\s]*).*$", "$1");
							if(line.contains("FIELDS TERMINATED")) {
								controlFile.loaderfileTerminator = line.replaceAll("^.*FIELDS TERMINATED BY '([^']*)'.*$", "$1");
								terminatorCharLineRead = true;
							}
							if(line.contains("APPEND"))
								controlFile.mode = ControlFile.MODE_APPEND;
							if(line.contains("INSERT"))
								controlFile.mode = ControlFile.MODE_INSERT;
							if(terminatorCharLineRead && line.contains("("))
								columnMode = true;
						}

						if(columnMode) {
							columns += " "+line;
							if(line.endsWith(")")) {
								columnMode = false;
								processLoaderString(columns, controlFile);
							}
						}

					}
				}
			}
		}
	}
	
	/**
	 * Strips the outer parentheses, splits on commas and requires the count to equal the table's
	 * column count, except for RDF_FILE and SDO_/STL_SDO_/STL_WKT_ tables. Each entry's first
	 * token, with any surrounding quotes removed, must equal the name of the column at the same
	 * position. E.g. "(A, B DATE \"YYYY\")" yields A and B.
	 */
	private static void processLoaderString(String sqlString, ControlFile loaderfile) throws Exception {

		Table table = loaderfile.table;
		sqlString = sqlString.trim().replaceAll("^\\((.*)\\)$","$1");
		sqlString = sqlString.replace("  ", " ");
		sqlString = sqlString.trim();

		String columns[] = sqlString.split(",");

		// Skip checking the column count for RDF_FILE and the SDO and WKT tables
		if(columns.length != table.columns.size() && !table.name.equals("RDF_FILE") && !table.name.startsWith("SDO_") 
				&& !table.name.startsWith("STL_SDO_") && !table.name.startsWith("STL_WKT_"))	{
			throw new Exception("Table " + table.name + " has " + table.columns.size() + " columns, but loaderfile lists " + columns.length + " columns");
		}

		// Both bounds are checked, so for the exempt tables a shorter or longer list is compared
		// only up to the shorter length.
		for(int i=0; i<table.columns.size() && i<columns.length; i++) {
			// KILL TO_DATE( here
			String columnName = columns[i].trim();

			if(columnName.contains(" "))
				columnName = columnName.substring(0, columnName.indexOf(" "));
			if(columnName.contains("\t"))
				columnName = columnName.substring(0, columnName.indexOf("\t"));
			columnName = columnName.trim();
			// remove double quotes around column names
			if(columnName.startsWith("\"") && columnName.endsWith("\""))
				columnName = columnName.substring(1, columnName.length()-1);

			// Skip checking columns for RDF_FILE. We need dummy data for that, because we need the creation date (and UID_) at loading.
			if(!columnName.equals(table.columns.get(i).name) && !table.name.equals("RDF_FILE")) { 
				throw new Exception("Table " + table.name + "'s column definitions in control file don't fit with those in create statement:\n"
						+ "Control file: "      + columns[i].trim()
						+ "\nCreate table: " + table.columns.get(i).name);
			}
		}
		
	}
}
