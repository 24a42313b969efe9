/*
 * Installs the sample plugin on top of an installed rdf_a in PostgreSQL and checks its STL tables.
 * A plain install leaves out the plugin's WKT and SDO tables. A second install with restart and
 * the WKT flag adds geography columns. An install with the SDO flag fills the SDO table with its
 * geometry stored as bytes.
 */
package com.nokia.rdf_installer;

import static com.nokia.rdf_installer.TestDatabases.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class PluginTest {
	@TempDir
	File temp;

	@Test
	void installsPluginOnTopOfRdf() throws Throwable {
		String url = freshPostgres("rdf_test_plugin");
		install(url, "postgres", "rdf_a", new File(temp, "rdf"));
		install(url, "postgres", "plugin", new File(temp, "plugin"));

		assertEquals(List.of("10|1", "11|2"), rows(url, "postgres", "select * from stl_link order by 1"));
		assertEquals(List.of("fk_stl_link_junction"), rows(url, "postgres",
				"select conname from pg_constraint where conrelid = 'stl_link'::regclass and contype = 'f'"));
		// After a plain install no stl_wkt or stl_sdo table exists.
		assertEquals(List.of("0"), rows(url, "postgres",
				"select count(*) from pg_tables where tablename like 'stl_wkt%' or tablename like 'stl_sdo%'"));

		// Restart is set, so the plugin is loaded again, this time with the WKT flag.
		install(url, "postgres", null, "plugin", new File(temp, "wkt"), true, false, true, false, false, false);
		assertEquals(List.of("stl_wkt_junction.geography", "stl_wkt_link.geography"), rows(url, "postgres",
				"select table_name || '.' || udt_name from information_schema.columns "
						+ "where table_name like 'stl_wkt%' and ordinal_position = 2 order by 1"));
		assertEquals(List.of("POINT(13.42 52.52)"),
				rows(url, "postgres", "select ST_AsText(location) from stl_wkt_junction where junction_id = 2"));
		// rdf_node still holds the three nodes of rdf_a.
		assertEquals(List.of("3"), rows(url, "postgres", "select count(*) from rdf_node"));
	}

	@Test
	void installsPluginSdoTablesWithSdo() throws Throwable {
		String url = freshPostgres("rdf_test_plugin_sdo");
		install(url, "postgres", "rdf_a", new File(temp, "rdf"));
		install(url, "postgres", null, "plugin", new File(temp, "sdo"), false, true, false, false, false, false);
		// convert_from decodes the stored bytes as UTF-8 text.
		assertEquals(List.of("1|2001,8307,13.4,52.5", "2|2001,8307,13.42,52.52"), rows(url, "postgres",
				"select junction_id || '|' || convert_from(location, 'UTF8') from stl_sdo_junction order by 1"));
	}
}
