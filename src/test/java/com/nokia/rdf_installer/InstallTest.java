/*
 * Runs whole installs of rdf_a into PostgreSQL, MariaDB and SQLite, then checks rows, constraints
 * and indexes by querying the database. Most tests go through TestDatabases.install, which makes a
 * Map from the URL and calls RDFInstaller.installRDF. Two tests make the Map themselves to pass
 * directory paths exactly as given. Server tests start from a freshly dropped and created
 * database, and SQLite tests from a new file in the temp directory.
 */
package com.nokia.rdf_installer;

import static com.nokia.rdf_installer.TestDatabases.*;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTimeoutPreemptively;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.List;

import org.apache.commons.io.FileUtils;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.navteq.rdf_psf_lite.Map;

class InstallTest {
	@TempDir
	File temp;

	@Test
	void installsIntoPostgreSQL() throws Throwable {
		String url = freshPostgres("rdf_test_install");
		install(url, "postgres", "rdf_a", temp);

		assertEquals(List.of("10|1|3|100|100|1000|1000|N|N", "11|1|2|100|100|1000|1000|N|Y"),
				rows(url, "postgres", "select * from rdf_link order by link_id"));
		// rows turns a NULL column into the text null.
		assertEquals(List.of("11|4|null"), rows(url, "postgres", "select * from rdf_nav_link where link_id = 11"));
		// PostgreSQL folds the unquoted names to lower case; contype c, f and p are check,
		// foreign-key and primary-key constraints.
		assertEquals(List.of("ck_rdf_link_bridge|c", "fk_rdf_link_nonref_node|f", "fk_rdf_link_ref_node|f", "pk_rdf_link|p"),
				rows(url, "postgres", "select conname, contype from pg_constraint where conrelid = 'rdf_link'::regclass order by 1"));
		// The primary key brings its own index besides the two CREATE INDEX statements of the
		// scripts.
		assertEquals(List.of("nx_rdf_link_nonref_node", "nx_rdf_link_ref_node", "pk_rdf_link"),
				rows(url, "postgres", "select indexname from pg_indexes where tablename = 'rdf_link' order by 1"));
	}

	@Test
	void installsIntoMariaDB() throws Throwable {
		String url = freshMariaDb("rdf_test_install");
		install(url, "root", "", "rdf_a", temp, false, false, false, false, false, false);

		String db = MY + "rdf_test_install";
		assertEquals(List.of("1", "2", "3"), rows(db, "root", "select NODE_ID from RDF_NODE order by 1"));
		// On MariaDB the schema is the database, and names keep their upper case.
		assertEquals(List.of("FK_RDF_LINK_NONREF_NODE", "FK_RDF_LINK_REF_NODE"), rows(db, "root",
				"select CONSTRAINT_NAME from information_schema.REFERENTIAL_CONSTRAINTS where CONSTRAINT_SCHEMA = 'rdf_test_install' and TABLE_NAME = 'RDF_LINK' order by 1"));
	}

	@Test
	void installsIntoSQLite() throws Throwable {
		String url = "jdbc:sqlite:" + new File(temp, "rdf.db").getAbsolutePath();
		// SQLite needs no user or password.
		install(url, null, "rdf_a", new File(temp, "work"));

		assertEquals(List.of("10|3|1", "11|4|null"), rows(url, null, "select * from RDF_NAV_LINK order by 1"));
		// SQLite keeps the CREATE TABLE text in sqlite_master, so the foreign key is looked for in
		// that text.
		assertTrue(rows(url, null, "select sql from sqlite_master where name = 'RDF_LINK'").get(0)
				.contains("FOREIGN KEY (REF_NODE_ID) REFERENCES RDF_NODE (NODE_ID)"));
	}

	@Test
	void installsTablesThatReferenceThemselvesOrEachOther() throws Throwable {
		File rdf = new File(temp, "rdf");
		FileUtils.copyDirectory(new File(sample("rdf_a")), rdf);
		// The trailing true appends, so the constraints file keeps its statements and gains a
		// self-reference and a pair of tables that reference each other.
		FileUtils.writeStringToFile(new File(rdf, "oracle/bin/sql/create_rdf_constraints.sql"),
				"ALTER TABLE RDF_CONDITION_DIVIDER ADD CONSTRAINT FK_RDF_COND_DIVIDER_SELF FOREIGN KEY (CONDITION_ID) REFERENCES RDF_CONDITION_DIVIDER (CONDITION_ID);\n"
						+ "ALTER TABLE ADAS_NODE ADD CONSTRAINT FK_ADAS_NODE_SLOPE FOREIGN KEY (NODE_ID) REFERENCES ADAS_NODE_SLOPE (NODE_ID);\n"
						+ "ALTER TABLE ADAS_NODE_SLOPE ADD CONSTRAINT FK_ADAS_NODE_SLOPE_NODE FOREIGN KEY (NODE_ID) REFERENCES ADAS_NODE (NODE_ID);\n",
				StandardCharsets.UTF_8, true);
		String url = "jdbc:sqlite:" + new File(temp, "rdf.db").getAbsolutePath();
		Map map = new Map(url, null, null, false, true);
		// The preemptive timeout turns an endless loop over the cyclic references into a failure
		// after one minute instead of a hang.
		assertTimeoutPreemptively(Duration.ofMinutes(1), () -> RDFInstaller.installRDF(map, LOG, rdf.getPath(),
				new File(temp, "work").getPath(), false, false, false, false, false, false));
		assertTrue(rows(url, null, "select sql from sqlite_master where name = 'ADAS_NODE'").get(0)
				.contains("REFERENCES ADAS_NODE_SLOPE"));
	}

	@Test
	void rerunLoadsNothingAndRestartFromScratchInstallsAgain() throws Throwable {
		String url = freshPostgres("rdf_test_rerun");
		install(url, "postgres", "rdf_a", temp);
		// Emptying one table after the first install shows whether the second install loads
		// anything.
		execute(url, "postgres", "delete from rdf_nav_link");

		install(url, "postgres", "rdf_a", temp);
		assertEquals(List.of("0"), rows(url, "postgres", "select count(*) from rdf_nav_link"));

		// The sixth argument, restart, is true here, so both rows of rdf_nav_link are loaded
		// again.
		install(url, "postgres", null, "rdf_a", temp, true, false, false, false, false, false);
		assertEquals(List.of("2"), rows(url, "postgres", "select count(*) from rdf_nav_link"));
		Map map = new Map(url, "postgres", null, false, true);
		// The install status records the data set's absolute path after FILES EXECUTED.
		assertTrue(map.installStatusContains("FILES EXECUTED " + sample("rdf_a")));
	}

	@Test
	void relativeDataSetDirectoryKeepsSortedFilesInTempDir() throws Throwable {
		String url = freshMariaDb("rdf_test_relative");
		File work = new File(temp, "work");
		Map map = new Map(url, "root", "", false, true);
		// The data set is given relative to the working directory with a trailing slash, yet the
		// sorted file must land in the temp dir under the module's name.
		RDFInstaller.installRDF(map, LOG, "src/test/resources/rdf_a/", work.getPath(), false, false, false, false,
				false, false);
		assertTrue(new File(work, "corerdf/rdf_node.SORTED.txt").exists());
		assertEquals(List.of("3"), rows(MY + "rdf_test_relative", "root", "select count(*) from RDF_NODE"));
	}
}
