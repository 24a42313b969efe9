package com.nokia.rdf_installer;

import java.io.File;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

import com.navteq.rdf_psf_lite.Map;

/**
 * The local test servers (PostgreSQL 127.0.0.1:5432 as postgres with trust auth, MariaDB
 * 127.0.0.1:3306 as root without a password), fresh databases on them and the sample data sets.
 */
class TestDatabases {
	static final String PG = "jdbc:postgresql://127.0.0.1:5432/";
	static final String MY = "jdbc:mysql://127.0.0.1:3306/";
	static final String MY_OPTIONS = "?allowLoadLocalInfile=true";
	static final Logger LOG = Logger.getLogger("com.nokia.rdf_installer.test");

	static String sample(String name) {
		return new File("src/test/resources/" + name).getAbsolutePath();
	}

	/** Drops and creates a PostgreSQL database; returns its URL. */
	static String freshPostgres(String db) throws Exception {
		execute(PG + "postgres", "postgres", "drop database if exists " + db, "create database " + db);
		return PG + db;
	}

	/** Drops and creates a MariaDB database; returns its URL for the installer. */
	static String freshMariaDb(String db) throws Exception {
		execute(MY, "root", "drop database if exists " + db, "create database " + db);
		return MY + db + MY_OPTIONS;
	}

	static void execute(String url, String user, String... sqls) throws Exception {
		try (Connection c = DriverManager.getConnection(url, user, ""); Statement st = c.createStatement()) {
			for (String sql : sqls)
				st.execute(sql);
		}
	}

	/** The rows of a query, each as its columns joined by '|'. */
	static List<String> rows(String url, String user, String sql) throws Exception {
		List<String> rows = new ArrayList<>();
		try (Connection c = DriverManager.getConnection(url, user, ""); Statement st = c.createStatement();
				ResultSet rs = st.executeQuery(sql)) {
			while (rs.next()) {
				String row = "";
				for (int i = 1; i <= rs.getMetaData().getColumnCount(); i++)
					row += (i == 1 ? "" : "|") + rs.getString(i);
				rows.add(row);
			}
		}
		return rows;
	}

	/** Installs a data set as RDFInstaller.install does, through a Map made the same way. */
	static void install(String url, String user, String pass, String dataSet, File tempDir, boolean restart,
			boolean sdo, boolean wkt, boolean wktString, boolean merge, boolean geometry) throws Throwable {
		Map map = new Map(url, user, pass, false, true);
		try {
			RDFInstaller.installRDF(map, LOG, sample(dataSet), tempDir.getAbsolutePath(), restart, sdo, wkt,
					wktString, merge, geometry);
		} finally {
			map.getDatabaseConnection().close();
		}
	}

	static void install(String url, String user, String dataSet, File tempDir) throws Throwable {
		install(url, user, null, dataSet, tempDir, false, false, false, false, false, false);
	}
}
