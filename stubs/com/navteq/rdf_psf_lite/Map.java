// Stand-in for the outside library com.navteq.rdf_psf_lite, which can't be had: a small working
// replacement on plain JDBC, written from its callers in this program.
package com.navteq.rdf_psf_lite;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;
import org.postgresql.PGConnection;

/**
 * A database connection of one of the kinds 1 Oracle, 2 MySQL/MariaDB, 3 MS SQL, 4 SQLite,
 * 5 PostgreSQL, with the table metadata and the install status kept in the database.
 */
public class Map {
	private static final String INSTALL_STATUS_TABLE = "RDFPL_INSTALL_STATUS";
	private static final Pattern NUMBER_WITH_DIGITS = Pattern.compile("(?i)\\bnumber\\s*\\(\\s*(\\d+)\\s*\\)");
	private static final Pattern BARE_NUMBER = Pattern.compile("(?i)\\bnumber\\b(?!\\s*\\()");

	private final Logger log = Logger.getLogger(Map.class);
	private final String jdbcUrl;
	private final String user;
	private final String password;
	private final int dbType;
	private final Connection connection;
	private List<DatabaseTable> tables = new ArrayList<DatabaseTable>();
	private boolean installStatusTableChecked = false;

	public Map(String jdbcUrl, String user, String password, boolean readTables, boolean autoCommit) throws SQLException {
		this.jdbcUrl = jdbcUrl;
		this.user = user;
		this.password = password;
		this.dbType = typeOf(jdbcUrl);
		connection = connect(jdbcUrl, user, password);
		connection.setAutoCommit(autoCommit);
		if (readTables)
			readTablesAndForeignKeys();
	}

	private static Connection connect(String url, String user, String password) throws SQLException {
		url = url.replace("jdbc:mariadb:", "jdbc:mysql:");
		return user == null ? DriverManager.getConnection(url) : DriverManager.getConnection(url, user, password);
	}

	private static int typeOf(String jdbcUrl) {
		if (jdbcUrl.startsWith("jdbc:oracle:"))
			return 1;
		if (jdbcUrl.startsWith("jdbc:mysql:") || jdbcUrl.startsWith("jdbc:mariadb:"))
			return 2;
		if (jdbcUrl.startsWith("jdbc:sqlserver:"))
			return 3;
		if (jdbcUrl.startsWith("jdbc:sqlite:"))
			return 4;
		if (jdbcUrl.startsWith("jdbc:postgresql:"))
			return 5;
		throw new IllegalArgumentException("Unsupported JDBC URL " + jdbcUrl);
	}

	public static String getDbTypeName(int dbType) {
		switch (dbType) {
			case 1:
				return "oracle";
			case 2:
				return "mysql";
			case 3:
				return "mssql";
			case 4:
				return "sqlite";
			case 5:
				return "postgresql";
			default:
				return "unknown";
		}
	}

	/**
	 * The "host:port" part of the URL: after "//" (after "@" for Oracle), up to the first '/',
	 * ';' or '?'.
	 */
	private static String serverPart(String url) {
		String s = url.contains("@") ? url.substring(url.indexOf('@') + 1) : url;
		if (s.contains("//"))
			s = s.substring(s.indexOf("//") + 2);
		Matcher m = Pattern.compile("^([^/;?]*)").matcher(s);
		m.find();
		return m.group(1);
	}

	private static String hostOf(String url) {
		if (typeOf(url) == 4)
			return "localhost";
		String server = serverPart(url);
		return server.contains(":") ? server.substring(0, server.indexOf(':')) : server;
	}

	private static int portOf(String url) {
		int type = typeOf(url);
		String server = serverPart(url);
		if (type != 4 && server.contains(":")) {
			Matcher m = Pattern.compile(":(\\d+)").matcher(server);
			if (m.find())
				return Integer.parseInt(m.group(1));
		}
		return new int[] { 0, 1521, 3306, 1433, 0, 5432 }[type];
	}

	/**
	 * The database named in the URL's path (PostgreSQL, MySQL), its databaseName property (MS
	 * SQL) or file (SQLite).
	 */
	private static String databaseOf(String url) {
		int type = typeOf(url);
		if (type == 4)
			return url.substring("jdbc:sqlite:".length());
		if (type == 3) {
			Matcher m = Pattern.compile("(?i);databaseName=([^;]*)").matcher(url);
			return m.find() ? m.group(1) : null;
		}
		Matcher m = Pattern.compile("//[^/]*/([^?;]*)").matcher(url);
		return m.find() ? m.group(1) : null;
	}

	public static void createDatabase(String jdbcUrl, String adminUser, String adminPass, String dbName, String user,
			String pass, String defTabSpace, String tmpTabSpace, Logger log) throws SQLException {
		int type = typeOf(jdbcUrl);
		String server = "//" + hostOf(jdbcUrl) + ":" + portOf(jdbcUrl);
		if (type == 4) {
			log.info("SQLite: no database to create, the file is made on connecting");
		} else if (type == 5) {
			try (Connection c = connect("jdbc:postgresql:" + server + "/postgres", adminUser, adminPass);
					Statement st = c.createStatement()) {
				PGConnection pg = c.unwrap(PGConnection.class);
				if (user != null) {
					st.executeUpdate("CREATE USER " + pg.escapeIdentifier(user)
							+ (pass != null ? " WITH PASSWORD '" + pg.escapeLiteral(pass) + "'" : ""));
					log.info("Created user " + user);
				}
				st.executeUpdate("CREATE DATABASE " + pg.escapeIdentifier(dbName)
						+ (user != null ? " OWNER " + pg.escapeIdentifier(user) : ""));
			}
			log.info("Created database " + dbName);
		} else if (type == 2) {
			try (Connection c = connect("jdbc:mysql:" + server + "/", adminUser, adminPass);
					Statement st = c.createStatement()) {
				String db = "`" + dbName.replace("`", "``") + "`";
				st.executeUpdate("CREATE DATABASE " + db);
				log.info("Created database " + dbName);
				if (user != null) {
					try (PreparedStatement p = c.prepareStatement("CREATE USER ?@'%'" + (pass != null ? " IDENTIFIED BY ?" : ""))) {
						p.setString(1, user);
						if (pass != null)
							p.setString(2, pass);
						p.executeUpdate();
					}
					try (PreparedStatement p = c.prepareStatement("GRANT ALL PRIVILEGES ON " + db + ".* TO ?@'%'")) {
						p.setString(1, user);
						p.executeUpdate();
					}
					log.info("Created user " + user + " with all privileges on " + dbName);
				}
			}
		} else if (type == 3) {
			try (Connection c = connect(jdbcUrl.replaceAll("(?i);databaseName=[^;]*", ""), adminUser, adminPass);
					Statement st = c.createStatement()) {
				String db = st.enquoteIdentifier(dbName, true);
				st.executeUpdate("CREATE DATABASE " + db);
				log.info("Created database " + dbName);
				if (user != null) {
					String u = st.enquoteIdentifier(user, true);
					st.executeUpdate("CREATE LOGIN " + u + " WITH PASSWORD = " + st.enquoteLiteral(pass == null ? "" : pass));
					st.executeUpdate("USE " + db);
					st.executeUpdate("CREATE USER " + u + " FOR LOGIN " + u);
					st.executeUpdate("ALTER ROLE db_owner ADD MEMBER " + u);
					st.executeUpdate("ALTER SERVER ROLE bulkadmin ADD MEMBER " + u); // BULK INSERT takes it
					log.info("Created login and user " + user + " owning " + dbName);
				}
			}
		} else if (user != null) { // Oracle: the user is the schema
			try (Connection c = connect(jdbcUrl, adminUser, adminPass); Statement st = c.createStatement()) {
				String u = st.enquoteIdentifier(user.toUpperCase(), false);
				st.executeUpdate("CREATE USER " + u + " IDENTIFIED BY " + st.enquoteIdentifier(pass == null ? "" : pass, true)
						+ " DEFAULT TABLESPACE " + st.enquoteIdentifier(defTabSpace == null ? "USERS" : defTabSpace, false)
						+ " TEMPORARY TABLESPACE " + st.enquoteIdentifier(tmpTabSpace == null ? "TEMP" : tmpTabSpace, false));
				st.executeUpdate("GRANT CONNECT, RESOURCE, CREATE VIEW, CREATE TABLE, UNLIMITED TABLESPACE TO " + u);
			}
			log.info("Created Oracle user " + user);
		}
	}

	public int getDatabaseType() {
		return dbType;
	}

	public String getDatabaseSchemaName() {
		return dbType == 1 ? (user == null ? null : user.toUpperCase()) : databaseOf(jdbcUrl);
	}

	public String getDatabaseServerName() {
		return hostOf(jdbcUrl);
	}

	public int getDatabasePort() {
		return portOf(jdbcUrl);
	}

	public String getDatabaseUsername() {
		return user;
	}

	public String getDatabasePassword() {
		return password;
	}

	public String getDatabaseJdbcUrl() {
		return jdbcUrl;
	}

	public String getPostgresSearchPath() {
		if (dbType != 5)
			return null;
		Matcher m = Pattern.compile("[?&]currentSchema=([^&]*)").matcher(jdbcUrl);
		return m.find() ? m.group(1) : null;
	}

	public Connection getDatabaseConnection() {
		return connection;
	}

	public void commit() throws SQLException {
		if (!connection.getAutoCommit())
			connection.commit();
	}

	/**
	 * Oracle's column types in the SQL of the callers, written for the connected kind.
	 */
	private String translate(String sql) {
		if (dbType == 1)
			return sql;
		Matcher m = NUMBER_WITH_DIGITS.matcher(sql);
		StringBuffer sb = new StringBuffer();
		while (m.find())
			m.appendReplacement(sb, Integer.parseInt(m.group(1)) < 10 ? "INTEGER" : "BIGINT");
		m.appendTail(sb);
		return BARE_NUMBER.matcher(sb.toString()).replaceAll("NUMERIC");
	}

	public int sqlUpdate(String sql) throws SQLException {
		sql = translate(sql);
		log.debug("Executing " + sql);
		try (Statement st = connection.createStatement()) {
			st.execute(sql);
			return st.getUpdateCount();
		}
	}

	public void sqlUpdateIgnoreErrors(String sql) {
		try {
			Savepoint savepoint = connection.getAutoCommit() ? null : connection.setSavepoint();
			try {
				sqlUpdate(sql);
			} catch (SQLException e) {
				log.debug("[Ignoring error " + e.getMessage() + "]");
				if (savepoint != null)
					connection.rollback(savepoint);
			}
		} catch (SQLException e) {
			log.warn("[Ignoring error " + e.getMessage() + "]");
		}
	}

	public PreparedStatement prepareForAnyDB(String sql) throws SQLException {
		return connection.prepareStatement(translate(sql));
	}

	public String sqlSelectSingleRowSingleColumnQuery(String sql) throws SQLException {
		try (Statement st = connection.createStatement(); ResultSet rs = st.executeQuery(translate(sql))) {
			return rs.next() ? rs.getString(1) : null;
		}
	}

	private void checkInstallStatusTable() throws SQLException {
		if (!installStatusTableChecked && !tableExists(INSTALL_STATUS_TABLE)) {
			sqlUpdate("create table " + INSTALL_STATUS_TABLE + " (STATUS_TEXT varchar(2000))");
			commit();
		}
		installStatusTableChecked = true;
	}

	private void installStatusUpdate(String sql, String status) throws SQLException {
		checkInstallStatusTable();
		try (PreparedStatement p = connection.prepareStatement(sql)) {
			if (status != null)
				p.setString(1, status);
			p.executeUpdate();
		}
		commit();
	}

	public boolean installStatusContains(String status) throws SQLException {
		checkInstallStatusTable();
		try (PreparedStatement p = connection.prepareStatement("select 1 from " + INSTALL_STATUS_TABLE + " where STATUS_TEXT = ?")) {
			p.setString(1, status);
			try (ResultSet rs = p.executeQuery()) {
				return rs.next();
			}
		}
	}

	public void setInstallStatus(String status) throws SQLException {
		installStatusUpdate("insert into " + INSTALL_STATUS_TABLE + " (STATUS_TEXT) values (?)", status);
	}

	public void deleteFromInstallStatus(String status) throws SQLException {
		installStatusUpdate("delete from " + INSTALL_STATUS_TABLE + " where STATUS_TEXT = ?", status);
	}

	public void clearInstallationStatus() throws SQLException {
		installStatusUpdate("delete from " + INSTALL_STATUS_TABLE, null);
	}

	private String metadataSchema() throws SQLException {
		if (dbType == 5)
			return getPostgresSearchPath() != null ? getPostgresSearchPath() : "public";
		if (dbType == 1)
			return getDatabaseSchemaName();
		return dbType == 3 ? connection.getSchema() : null;
	}

	/**
	 * The names of the schema's tables as the database stores them.
	 */
	private List<String> tableNames() throws SQLException {
		List<String> names = new ArrayList<String>();
		try (ResultSet rs = connection.getMetaData().getTables(connection.getCatalog(), metadataSchema(), "%",
				new String[] { "TABLE" })) {
			while (rs.next())
				names.add(rs.getString("TABLE_NAME"));
		}
		return names;
	}

	public void readTablesAndForeignKeys() throws SQLException {
		DatabaseMetaData md = connection.getMetaData();
		String catalog = connection.getCatalog(), schema = metadataSchema();
		HashMap<String, DatabaseTable> byName = new HashMap<String, DatabaseTable>();
		tables = new ArrayList<DatabaseTable>();
		List<String> names = tableNames();
		for (String name : names) {
			DatabaseTable t = new DatabaseTable();
			t.tableName = name.toUpperCase();
			try (ResultSet rs = md.getColumns(catalog, schema, name, "%")) {
				while (rs.next()) {
					if (!rs.getString("TABLE_NAME").equals(name))
						continue;
					DatabaseTableColumn c = new DatabaseTableColumn();
					c.name = rs.getString("COLUMN_NAME").toUpperCase();
					int sqlType = rs.getInt("DATA_TYPE");
					c.numeric = sqlType == Types.NUMERIC || sqlType == Types.DECIMAL || sqlType == Types.INTEGER
							|| sqlType == Types.BIGINT || sqlType == Types.SMALLINT || sqlType == Types.TINYINT
							|| sqlType == Types.DOUBLE || sqlType == Types.FLOAT || sqlType == Types.REAL;
					t.columns.add(c);
				}
			}
			try (ResultSet rs = md.getPrimaryKeys(catalog, schema, name)) {
				while (rs.next())
					if (rs.getString("TABLE_NAME").equals(name))
						column(t, rs.getString("COLUMN_NAME")).partOfPrimaryKey = true;
			}
			tables.add(t);
			byName.put(name, t);
		}
		for (String name : names) {
			DatabaseTable source = byName.get(name);
			HashMap<String, List<String[]>> keys = new HashMap<String, List<String[]>>();
			try (ResultSet rs = md.getImportedKeys(catalog, schema, name)) {
				while (rs.next()) {
					String keyName = rs.getString("PKTABLE_NAME") + "/" + rs.getString("FK_NAME");
					keys.computeIfAbsent(keyName, k -> new ArrayList<String[]>()).add(new String[] {
							rs.getString("PKTABLE_NAME"), rs.getString("FKCOLUMN_NAME"), rs.getString("PKCOLUMN_NAME"),
							rs.getString("KEY_SEQ") });
				}
			}
			for (List<String[]> pairs : keys.values()) {
				DatabaseTable target = byName.get(pairs.get(0)[0]);
				if (target == null)
					continue;
				pairs.sort((a, b) -> Integer.parseInt(a[3]) - Integer.parseInt(b[3]));
				ForeignKey fk = new ForeignKey();
				fk.sourceTable = source;
				fk.targetTable = target;
				fk.fKeyColumns = new DatabaseTableColumn[pairs.size()];
				fk.keyColumns = new DatabaseTableColumn[pairs.size()];
				for (int i = 0; i < pairs.size(); i++) {
					fk.fKeyColumns[i] = column(source, pairs.get(i)[1]);
					fk.keyColumns[i] = column(target, pairs.get(i)[2]);
				}
				source.outgoingForeignKeys.add(fk);
				target.incomingForeignKeys.add(fk);
			}
		}
	}

	private static DatabaseTableColumn column(DatabaseTable t, String name) {
		for (DatabaseTableColumn c : t.columns)
			if (c.name.equalsIgnoreCase(name))
				return c;
		throw new IllegalStateException("Column " + name + " not found in " + t.tableName);
	}

	public List<DatabaseTable> getDatabaseTables() {
		return tables;
	}

	public DatabaseTable getDatabaseTable(String name) {
		for (DatabaseTable t : tables)
			if (t.tableName.equalsIgnoreCase(name))
				return t;
		return null;
	}

	public boolean tableExists(String name) throws SQLException {
		for (String n : tableNames())
			if (n.equalsIgnoreCase(name))
				return true;
		return false;
	}

	public void analyzeTable(String name) throws SQLException {
		if (dbType == 1)
			sqlUpdate("ANALYZE TABLE " + name + " COMPUTE STATISTICS");
		else if (dbType == 2)
			sqlUpdate("ANALYZE TABLE " + name);
		else if (dbType == 3)
			sqlUpdate("UPDATE STATISTICS " + name);
		else
			sqlUpdate("ANALYZE " + name);
	}

	/**
	 * Drops the tables whose names start with prefix. A table that a remaining one still points to
	 * is tried again after the others.
	 */
	public void dropAllTablesWithPrefix(String prefix) throws SQLException {
		List<String> toDrop = new ArrayList<String>();
		for (String n : tableNames())
			if (n.toUpperCase().startsWith(prefix.toUpperCase()))
				toDrop.add(n);
		String cascade = dbType == 5 ? " CASCADE" : (dbType == 1 ? " CASCADE CONSTRAINTS" : "");
		SQLException lastError = null;
		while (!toDrop.isEmpty()) {
			boolean dropped = false;
			for (String n : new ArrayList<String>(toDrop)) {
				try {
					sqlUpdate("DROP TABLE " + n + cascade);
					toDrop.remove(n);
					dropped = true;
				} catch (SQLException e) {
					lastError = e;
				}
			}
			if (!dropped)
				throw lastError;
		}
		commit();
		tables.removeIf(t -> t.tableName.toUpperCase().startsWith(prefix.toUpperCase()));
	}
}
