package com.nokia.rdf_installer;

import static com.nokia.rdf_installer.TestDatabases.*;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

class MergeTest {
	@TempDir
	File temp;

	private static List<String> q(String url, String sql) throws Exception {
		return rows(url, "postgres", sql);
	}

	@Test
	void mergesSecondDataSetIntoInstalledOne() throws Throwable {
		String url = freshPostgres("rdf_test_merge");
		install(url, "postgres", "rdf_a", new File(temp, "a"));
		install(url, "postgres", null, "rdf_b", new File(temp, "b"), false, false, false, false, true, false);

		// identical rows kept once, new rows appended, B's border node 1003 aligned to A's node 3
		assertEquals(List.of("1|N", "2|N", "3|Y", "1004|N"), q(url, "select node_id, is_aligned from rdf_node order by 1"));
		// the link in both parts takes the right-side ids from B; B's new link now starts at node 3
		assertEquals(List.of("10|1|3|100|100|1000|1000|N|N", "11|1|2|100|300|1000|3000|N|Y", "20|3|1004|300|300|null|3000|Y|N"),
				q(url, "select * from rdf_link order by 1"));
		// the identical row holding a NULL is kept once
		assertEquals(List.of("10|3|1", "11|4|null", "20|2|6"), q(url, "select * from rdf_nav_link order by 1"));
		for (String table : new String[] { "rdf_cf_node", "rdf_nav_strand", "rdf_lane_nav_strand", "rdf_condition_divider",
				"adas_node", "adas_node_slope", "adas_node_curvature" })
			assertEquals(List.of("3"), q(url, "select node_id from " + table + " where node_id > 1"), table);
		assertEquals(List.of("1|2", "3|1004"), q(url, "select ref_node_id, nonref_node_id from rdf_virtual_connection order by 1"));
		// the overlapping key 500 of B is shifted, with the divider pointing to it
		assertEquals(List.of("400|1", "500|1", "1000000600|7", "1000000700|2"), q(url, "select * from rdf_condition order by 1"));
		assertEquals(List.of("400|A", "1000000600|B"), q(url, "select condition_id, divider_type from rdf_condition_divider order by 1"));
		// RDF_CONDITION_TOLL, which B lacks, keeps the old key
		assertEquals(List.of("500|1"), q(url, "select * from rdf_condition_toll"));
		// NUM_LINKS added up for the place in both parts, kept for the places in one part
		assertEquals(List.of("100|7", "200|3", "300|4"), q(url, "select * from rdf_admin_hierarchy order by 1"));
		assertEquals(List.of("11|L|5", "11|R|7", "20|L|9"), q(url, "select * from adm_link_subregion order by 1, 2"));
		assertEquals(List.of("13|14|51.5|52.5|1|1"), q(url, "select * from rdf_layer_boundaries"));
		assertEquals(List.of("0"), q(url, "select count(*) from pg_tables where tablename like 'merge%' or tablename like 'tmp%'"));

		// a rerun merges nothing again
		install(url, "postgres", null, "rdf_b", new File(temp, "b"), false, false, false, false, true, false);
		assertEquals(List.of("4"), q(url, "select count(*) from rdf_node"));
	}

	@Test
	void mergeTableNamesKeepWithinThirtyCharacters() {
		assertEquals("MERGE_RDF_NODE", Table.getMergeTableName("RDF_NODE"));
		assertEquals("MERGE_XXTDP_LINK", Table.getMergeTableName("XTDP_LINK"));
		assertEquals("MERGE_DF_STATS_TABLE_ROW_COUNT", Table.getMergeTableName("RDF_STATS_TABLE_ROW_COUNT"));
		assertEquals("MERGE_X_VERY_LONG_TABLE_NAME_1", Table.getMergeTableName("XTDP_VERY_LONG_TABLE_NAME_1"));
	}
}
