/*
 * Checks that Map.createDatabase, run as the server administrator, makes a database and a login
 * that owns it on PostgreSQL and on MariaDB. It then checks that an install run as that new login
 * loads the sample set rdf_a into the new database. Each test first drops the database and login
 * left by an earlier run, so the tests can be repeated against the local servers.
 */
package com.nokia.rdf_installer;

import static com.nokia.rdf_installer.TestDatabases.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.sql.SQLException;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.navteq.rdf_psf_lite.Map;

class CreateDatabaseTest {
	@TempDir
	File temp;

	@Test
	void createsPostgreSQLDatabaseAndUserThenInstallsAsThatUser() throws Throwable {
		// The database is dropped before the role because PostgreSQL refuses to drop a role that
		// still owns a database.
		execute(PG + "postgres", "postgres", "drop database if exists rdf_test_created", "drop role if exists rdf_test_user");
		String url = PG + "rdf_test_created";
		// createDatabase gets the URL of the database it is about to make, and the install that
		// follows reaches the new database through that same URL as the new user.
		Map.createDatabase(url, "postgres", null, "rdf_test_created", "rdf_test_user", "secret", null, null, LOG);
		install(url, "rdf_test_user", "secret", "rdf_a", temp, false, false, false, false, false, false);

		// Ownership is read from the pg_database catalog of the maintenance database; datdba holds
		// the owner's id, which pg_get_userbyid turns into a name.
		assertEquals(List.of("rdf_test_user"), rows(PG + "postgres", "postgres",
				"select pg_get_userbyid(datdba) from pg_database where datname = 'rdf_test_created'"));
		// One row pairs the owner of rdf_node with its row count; 3 is the number of nodes in
		// rdf_a, so the new user both made and filled the tables.
		assertEquals(List.of("rdf_test_user|3"), rows(url, "postgres",
				"select tableowner, (select count(*) from rdf_node) from pg_tables where tablename = 'rdf_node'"));
		// a database that exists ends in the database's own message
		SQLException e = assertThrows(SQLException.class, () -> Map.createDatabase(url, "postgres", null,
				"rdf_test_created", null, null, null, null, LOG));
		// 42P04 is PostgreSQL's SQLSTATE for a database that already exists.
		assertEquals("42P04", e.getSQLState());
	}

	@Test
	void createsMariaDbDatabaseAndUserThenInstallsAsThatUser() throws Throwable {
		// MariaDB users carry a host part; '%' matches any host, and the grant checked below uses
		// the same form.
		execute(MY, "root", "drop database if exists rdf_test_created", "drop user if exists 'rdf_test_user'@'%'");
		String url = MY + "rdf_test_created" + MY_OPTIONS;
		// The password holds an apostrophe, and the install below logs in with it, so the test
		// only passes if the password reaches the server intact.
		Map.createDatabase(url, "root", "", "rdf_test_created", "rdf_test_user", "it's secret", null, null, LOG);
		install(url, "rdf_test_user", "it's secret", "rdf_a", temp, false, false, false, false, false, false);

		// MY_OPTIONS goes only into the installer's URL; the checks connect without it.
		assertEquals(List.of("3"), rows(MY + "rdf_test_created", "root", "select count(*) from RDF_NODE"));
		// The first row of SHOW GRANTS is the user's global grant, so subList(1, 2) picks the
		// second row, the grant on the new database.
		assertEquals(List.of("GRANT ALL PRIVILEGES ON `rdf_test_created`.* TO `rdf_test_user`@`%`"),
				rows(MY, "root", "show grants for 'rdf_test_user'@'%'").subList(1, 2));
	}
}
