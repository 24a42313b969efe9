/*
 * Installs rdf_a with the WKT options into fresh databases and checks the type of the second
 * column of every wkt_ table through information_schema. On PostgreSQL the WKT flag gives
 * geography, adding the geometry flag gives geometry, and the string flag leaves text. On MariaDB
 * ST_AsText reads the stored value. One test checks that postgis_topology is added when postgis is
 * already installed.
 */
package com.nokia.rdf_installer;

import static com.nokia.rdf_installer.TestDatabases.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class WktTest {
	@TempDir
	File temp;

	/**
	 * udt_name gives PostgreSQL's name of the column type; position 2 is where the tests expect
	 * each table's shape column.
	 */
	private static final String WKT_TYPES = "select table_name || '.' || udt_name from information_schema.columns "
			+ "where table_name like 'wkt_%' and ordinal_position = 2 order by 1";

	/**
	 * Installs rdf_a into a fresh database with only the three WKT-related flags set as given;
	 * restart, sdo and merge stay false.
	 */
	private static String installWkt(String db, File temp, boolean wkt, boolean wktString, boolean geometry) throws Throwable {
		String url = freshPostgres(db);
		install(url, "postgres", null, "rdf_a", temp, false, false, wkt, wktString, false, geometry);
		return url;
	}

	@Test
	void wktTablesBecomeGeography() throws Throwable {
		String url = installWkt("rdf_test_wkt", temp, true, false, false);
		assertEquals(List.of("wkt_building.geography", "wkt_face.geography", "wkt_link.geography", "wkt_location.geography",
				"wkt_node.geography"), rows(url, "postgres", WKT_TYPES));
		// ".5" in the data file is mended while sorting
		assertEquals(List.of("1|POINT(13.4 52.5)", "2|POINT(13.41 0.5)"),
				rows(url, "postgres", "select node_id, ST_AsText(node) from wkt_node order by 1"));
		// The WKT link table keeps its own primary key and a foreign key.
		assertEquals(List.of("fk_wkt_link_link", "pk_wkt_link"), rows(url, "postgres",
				"select conname from pg_constraint where conrelid = 'wkt_link'::regclass order by 1"));
	}

	@Test
	void wktTablesBecomeGeometryOnRequest() throws Throwable {
		String url = installWkt("rdf_test_wkt_geom", temp, true, false, true);
		assertEquals(List.of("wkt_building.geometry", "wkt_face.geometry", "wkt_link.geometry", "wkt_location.geometry",
				"wkt_node.geometry"), rows(url, "postgres", WKT_TYPES));
		assertEquals(List.of("LINESTRING(13.4 52.5,13.42 52.52)"),
				rows(url, "postgres", "select ST_AsText(link) from wkt_link where link_id = 10"));
	}

	@Test
	void wktStringLeavesText() throws Throwable {
		String url = installWkt("rdf_test_wkt_text", temp, false, true, false);
		assertEquals(List.of("wkt_building.text", "wkt_face.text", "wkt_link.text", "wkt_location.text", "wkt_node.text"),
				rows(url, "postgres", WKT_TYPES));
		// In text mode the mended value is stored as plain text and read without ST_AsText.
		assertEquals(List.of("POINT(13.41 0.5)"), rows(url, "postgres", "select node from wkt_node where node_id = 2"));
	}

	@Test
	void wktInstallAddsTopologyWhenPostgisIsAlreadyThere() throws Throwable {
		String url = freshPostgres("rdf_test_wkt_postgis");
		execute(url, "postgres", "create extension postgis");
		install(url, "postgres", null, "rdf_a", temp, false, false, true, false, false, false);
		assertEquals(List.of("postgis", "postgis_topology"),
				rows(url, "postgres", "select extname from pg_extension where extname like 'postgis%' order by 1"));
	}

	@Test
	void wktTablesBecomeGeometryOnMariaDb() throws Throwable {
		String url = freshMariaDb("rdf_test_wkt");
		install(url, "root", "", "rdf_a", temp, false, false, true, false, false, false);
		// The check connects without MY_OPTIONS and uses upper-case names.
		assertEquals(List.of("2|POINT(13.41 0.5)"),
				rows(MY + "rdf_test_wkt", "root", "select NODE_ID, ST_AsText(NODE) from WKT_NODE where NODE_ID = 2"));
	}
}
