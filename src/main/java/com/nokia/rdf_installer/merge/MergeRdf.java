/*
 * Merges a second map part, held in merge copies of the installed tables
 * (Table.getMergeTableName), into those installed tables, all within one constructor run. The
 * constructor switches off constraints or triggers according to the database type. It then
 * reconciles rows that need combining (admin NUM_LINKS, links, admin subregions, coincident
 * navigable nodes), records merge rows that duplicate installed rows, and shifts overlapping
 * single-column keys together with every column linked to them by foreign keys. After that it
 * appends each merge table in foreign-key order, using TMPDEL_ tables to leave out the recorded
 * duplicates, and finally rebuilds the layer bounds, drops the merge tables and switches the
 * checks back on. getOrCreateMergeKeyUpdateGroup fills mergeKeyUpdateGroups during the scan for
 * overlapping keys, and the key shift reads that list afterwards, so keys are always moved before
 * any row is appended.
 */
package com.nokia.rdf_installer.merge;

import com.navteq.rdf_psf_lite.DatabaseTable;
import com.navteq.rdf_psf_lite.DatabaseTableColumn;
import com.navteq.rdf_psf_lite.ForeignKey;
import com.navteq.rdf_psf_lite.Map;
import com.nokia.rdf_installer.Table;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.log4j.Logger;

/**
 * All the work happens in the constructor, and the instance only keeps the key groups and the
 * index counter that the constructor steps share.
 */
public class MergeRdf
{

	/**
	 * Each group lists the table and column pairs that must move by one common offset, so that a
	 * shifted primary key and every foreign key column that refers to it keep matching values.
	 */
	private List<MergeKeyUpdateGroup> mergeKeyUpdateGroups = new ArrayList<MergeKeyUpdateGroup>();
	/**
	 * Numbers the TMPDEL unique indexes TMPDEL_I0, TMPDEL_I1, and so on, so that each delete table
	 * created in one run gets an index name of its own.
	 */
	private int tempDelCount = 0;

	/**
	 * The connection must already hold the installed tables and their merge copies. Each later
	 * step relies on the earlier ones, for example the append reads the TMPDEL tables and the
	 * shifted keys.
	 */
	public MergeRdf(final Logger log, final Map map) throws Exception
	{
		// From here on every statement commits by itself, except in the link and subregion blocks,
		// which switch auto-commit off for a while and then restore it.
		map.getDatabaseConnection().setAutoCommit(true);

		// disable foreign key constraints
		if (map.getDatabaseType() == 1)
		{
			// The alter statements are only collected while the cursor is open and are run after
			// it closes, so the constraint dictionary is not changed while it is still being read.
			final List<String> fKeysDisableSqls = new ArrayList<String>();
			// Foreign keys (type 'R') are disabled before primary keys, so that no enabled foreign
			// key still refers to a primary key when that key is disabled.
			try (PreparedStatement fKeysDisableQuery = map.prepareForAnyDB("select table_name, constraint_name from " +
					"user_constraints where owner = '" + map.getDatabaseUsername() +
					"' and constraint_type = 'R' and status = 'ENABLED' and not table_name like 'BIN$%'");
				 ResultSet rs = fKeysDisableQuery.executeQuery())
			{
				while (rs.next())
					fKeysDisableSqls.add("alter table " + rs.getString(1) + " disable constraint " + rs.getString(2));
			}

			for (final String sql : fKeysDisableSqls)
				map.sqlUpdate(sql);

			// disable primary key constraints
			fKeysDisableSqls.clear();
			// RDF_PL_ tables are not in this list and keep their primary keys, while the re-enable
			// query later picks up every disabled primary key regardless of prefix.
			try (PreparedStatement pKeysDisableQuery = map.prepareForAnyDB("select table_name, constraint_name from " +
					"user_constraints where owner = '" + map.getDatabaseUsername() +
					"' and constraint_type = 'P' and status = 'ENABLED' " +
					"  and (not table_name like 'BIN$%') and (not table_name like 'RDFPL_%')");
				 ResultSet rs = pKeysDisableQuery.executeQuery())
			{
				while (rs.next())
					fKeysDisableSqls.add("alter table " + rs.getString(1) + " disable constraint " + rs.getString(2));
			}

			for (final String sql : fKeysDisableSqls)
				map.sqlUpdate(sql);
		}
		// disable foreign key constraints MS SQL
		else if (map.getDatabaseType() == 3)
		{
			// This also covers the merge copies, because getDatabaseTables is not filtered by
			// prefix here.
			for (final DatabaseTable t : map.getDatabaseTables())
				map.sqlUpdate("ALTER TABLE " + t.tableName + " NOCHECK CONSTRAINT all");
		}
		// disable triggers
		else if (map.getDatabaseType() == 5)
		{
			// As in the branch above, the merge copies have their triggers switched off as well.
			for (final DatabaseTable t : map.getDatabaseTables())
				map.sqlUpdate("ALTER TABLE " + t.tableName + " DISABLE TRIGGER all");
		}

		// For admin places present in both parts, the new NUM_LINKS is kept aside and the new
		// hierarchy row is dropped, so the old row survives the append. The update after the append
		// adds the saved value to the old one.
		if (map.tableExists(Table.getMergeTableName("RDF_ADMIN_HIERARCHY")))
		{
			// re-calculate NUM_LINKS if RDF_ADMIN_HIERARCHY was changed in the new map set
			map.sqlUpdateIgnoreErrors("drop table TEMP_ADMIN_NUM_LINKS");
			// The primary key on ADMIN_PLACE_ID holds one saved NUM_LINKS per admin place that
			// exists in both parts.
			map.sqlUpdate("create table TEMP_ADMIN_NUM_LINKS(ADMIN_PLACE_ID number primary key, NUM_LINKS number)");
			map.sqlUpdate("insert into TEMP_ADMIN_NUM_LINKS (ADMIN_PLACE_ID, NUM_LINKS) select n.ADMIN_PLACE_ID, n.NUM_LINKS from " +
					Table.getMergeTableName("RDF_ADMIN_HIERARCHY") + " n join RDF_ADMIN_HIERARCHY o on n.ADMIN_PLACE_ID = o.ADMIN_PLACE_ID");
			map.commit();
			// Errors are ignored because the table and the delete below still work without this
			// index, which only speeds up the lookups.
			map.sqlUpdateIgnoreErrors("create unique index I_TEMP_ADMIN_NUM_LINKS on TEMP_ADMIN_NUM_LINKS(ADMIN_PLACE_ID)");

			map.analyzeTable("TEMP_ADMIN_NUM_LINKS");

			// After this delete the merge hierarchy holds only places that are new, so the append
			// cannot produce a second row for a shared place.
			map.sqlUpdate("delete from " + Table.getMergeTableName("RDF_ADMIN_HIERARCHY") +
					" where exists ( " +
					" select 1 from TEMP_ADMIN_NUM_LINKS t " +
					" where t.ADMIN_PLACE_ID = " + Table.getMergeTableName("RDF_ADMIN_HIERARCHY") + ".ADMIN_PLACE_ID)");

			map.commit();
		}

		// resolve conflicts in link table (postal code and admin place id..);
		if (map.tableExists(Table.getMergeTableName("RDF_LINK")))
		{
			// The table is dropped first so that a run repeated after a failure starts from an
			// empty TEMP_LINK1.
			map.sqlUpdateIgnoreErrors("drop table TEMP_LINK1");
			// One row per LINK_ID present in both parts; the _1 columns hold the old values and
			// the _2 columns hold the new ones.
			map.sqlUpdate("create table TEMP_LINK1(LINK_ID number, REF_NODE_ID number, NONREF_NODE_ID number, " +
					"LEFT_ADMIN_PLACE_ID_1 number, LEFT_ADMIN_PLACE_ID_2 number, " +
					"                        RIGHT_ADMIN_PLACE_ID_1 number, RIGHT_ADMIN_PLACE_ID_2 number, " +
					"LEFT_POSTAL_AREA_ID_1 number, LEFT_POSTAL_AREA_ID_2 number, " +
					"                        RIGHT_POSTAL_AREA_ID_1 number, RIGHT_POSTAL_AREA_ID_2 number, " +
					"BRIDGE char(1), TUNNEL char(1))");
			// The combined row takes the node ids, BRIDGE and TUNNEL from the old link. Example:
			// old link 5 has left admin 10 and right admin 11, and new link 5 has left 20 and
			// right 21; the reinsert below writes left 10 and right 21. The postal areas are
			// chosen the same way.
			map.sqlUpdate("insert into TEMP_LINK1 (LINK_ID, REF_NODE_ID, NONREF_NODE_ID, LEFT_ADMIN_PLACE_ID_1, LEFT_ADMIN_PLACE_ID_2, " +
					"RIGHT_ADMIN_PLACE_ID_1, " +
					"                        RIGHT_ADMIN_PLACE_ID_2, LEFT_POSTAL_AREA_ID_1, LEFT_POSTAL_AREA_ID_2, " +
					"RIGHT_POSTAL_AREA_ID_1, RIGHT_POSTAL_AREA_ID_2, BRIDGE, TUNNEL) " +
					"select o.LINK_ID, o.REF_NODE_ID, o.NONREF_NODE_ID, o.LEFT_ADMIN_PLACE_ID as LEFT_ADMIN_PLACE_ID_1, " +
					"n.LEFT_ADMIN_PLACE_ID as LEFT_ADMIN_PLACE_ID_2, " +
					"       o.RIGHT_ADMIN_PLACE_ID as RIGHT_ADMIN_PLACE_ID_1, " +
					"n.RIGHT_ADMIN_PLACE_ID as RIGHT_ADMIN_PLACE_ID_2, " +
					"       o.LEFT_POSTAL_AREA_ID as LEFT_POSTAL_AREA_ID_1, " +
					"n.LEFT_POSTAL_AREA_ID as LEFT_POSTAL_AREA_ID_2, " +
					"       o.RIGHT_POSTAL_AREA_ID as RIGHT_POSTAL_AREA_ID_1, " +
					"n.RIGHT_POSTAL_AREA_ID as RIGHT_POSTAL_AREA_ID_2, o.BRIDGE, o.TUNNEL " +
					"from RDF_LINK o join " + Table.getMergeTableName("RDF_LINK") + " n on o.LINK_ID = n.LINK_ID");
			map.commit();
			map.sqlUpdateIgnoreErrors("create unique index I_TEMP_LINK1 on TEMP_LINK1(LINK_ID)");

			map.analyzeTable("TEMP_LINK1");

			// set auto-commit to off for the whole block of deletes and inserts
			final boolean saveAutoCommit = map.getDatabaseConnection().getAutoCommit();
			// Without a single transaction, a failure between the delete and the insert would
			// leave the overlapping links missing from RDF_LINK.
			map.getDatabaseConnection().setAutoCommit(false);

			// Remove obsolete data from the map table
			map.sqlUpdate("delete from RDF_LINK where exists (  select 1 from TEMP_LINK1 t where t.LINK_ID = RDF_LINK.LINK_ID)");

			// Remove the overlapping links from the merge table and insert the combined records
			map.sqlUpdate("delete from " + Table.getMergeTableName("RDF_LINK") + " where exists ( " +
					" select 1 from TEMP_LINK1 t where t.LINK_ID = " + Table.getMergeTableName("RDF_LINK") + ".LINK_ID)");
			// Only these nine columns are written to the combined links.
			map.sqlUpdate("insert into RDF_LINK (LINK_ID, REF_NODE_ID, NONREF_NODE_ID, LEFT_ADMIN_PLACE_ID, RIGHT_ADMIN_PLACE_ID, " +
					"       LEFT_POSTAL_AREA_ID, RIGHT_POSTAL_AREA_ID, BRIDGE, TUNNEL) " +
					"select LINK_ID, REF_NODE_ID, NONREF_NODE_ID, LEFT_ADMIN_PLACE_ID_1, RIGHT_ADMIN_PLACE_ID_2, " +
					"       LEFT_POSTAL_AREA_ID_1, RIGHT_POSTAL_AREA_ID_2, BRIDGE, TUNNEL from TEMP_LINK1");

			// commit and restore old auto-commit setting
			map.commit();
			// The commit must come before the restore; switching auto-commit back on while the
			// transaction is still open would leave the open transaction to how the driver handles
			// it.
			map.getDatabaseConnection().setAutoCommit(saveAutoCommit);

			map.sqlUpdateIgnoreErrors("drop table TEMP_LINK1");
		}

		// admin subregions

		final String newSubRegionTableName = Table.getMergeTableName("ADM_LINK_SUBREGION");
		if (map.tableExists(newSubRegionTableName))
		{
			map.sqlUpdateIgnoreErrors("drop table TEMP_LINK2");
			// The unique index below makes LINK_ID and SIDE one key for each subregion record.
			map.sqlUpdate("create table TEMP_LINK2(LINK_ID number, SIDE char(1), ADMIN_SUBREGION_ID number)");
			// On side L the smaller subregion id is kept and on side R the larger. Example: old 7
			// and new 9 give 7 on L and 9 on R. Equal ids, or a null on either side, make the
			// comparison false, so the new id is used.
			map.sqlUpdate("insert into TEMP_LINK2 " +
					"(LINK_ID, SIDE, ADMIN_SUBREGION_ID) " +
					"select o.LINK_ID, o.SIDE, " +
					"case when (o.SIDE = 'L' and o.ADMIN_SUBREGION_ID < n.ADMIN_SUBREGION_ID) " +
					"                                 or (o.SIDE = 'R' and o.ADMIN_SUBREGION_ID > n.ADMIN_SUBREGION_ID) then o.ADMIN_SUBREGION_ID " +
					"                               else n.ADMIN_SUBREGION_ID end as ADMIN_SUBREGION_ID " +
					"from ADM_LINK_SUBREGION o join " + newSubRegionTableName + " n " +
					"on o.LINK_ID = n.LINK_ID and o.SIDE = n.SIDE");
			map.commit();
			map.sqlUpdateIgnoreErrors("create unique index I_TEMP_LINK2 on TEMP_LINK2(LINK_ID, SIDE)");

			map.analyzeTable("TEMP_LINK2");

			// set auto-commit to off for the whole block of deletes and inserts
			final boolean saveAutoCommit = map.getDatabaseConnection().getAutoCommit();
			// As with the links, the two deletes and the reinsert run as one transaction.
			map.getDatabaseConnection().setAutoCommit(false);

			// Remove obsolete data from the map table
			map.sqlUpdate("delete from ADM_LINK_SUBREGION where exists ( " +
					" select 1 from TEMP_LINK2 t where t.LINK_ID = ADM_LINK_SUBREGION.LINK_ID" +
					" and t.SIDE = ADM_LINK_SUBREGION.SIDE)");

			// Remove the overlapping records from the merge table and insert the combined records
			map.sqlUpdate("delete from " + newSubRegionTableName + " where exists ( " +
					" select 1 from TEMP_LINK2 t where t.LINK_ID = " + newSubRegionTableName + ".LINK_ID" +
					" and t.SIDE = " + newSubRegionTableName + ".SIDE)");
			map.sqlUpdate("insert into ADM_LINK_SUBREGION (LINK_ID, SIDE, ADMIN_SUBREGION_ID) " +
					"select LINK_ID, SIDE, ADMIN_SUBREGION_ID from TEMP_LINK2");

			// commit and restore old auto-commit setting
			map.commit();
			map.getDatabaseConnection().setAutoCommit(saveAutoCommit);

			map.sqlUpdateIgnoreErrors("drop table TEMP_LINK2");
		}

		// resolve issues with navigable border nodes
		if (map.tableExists(Table.getMergeTableName("RDF_NODE")))
		{
			// Search and replace for non-aligned navigable border nodes.
			// If there is now a topologically different node on the same spot in the merge RDF_NODE table, the navigability and connectivity of the map might be broken

			map.sqlUpdateIgnoreErrors("drop index TMP_I_MERGE1");
			// Dropping first lets the create statements succeed when indexes remain from an
			// earlier run.
			map.sqlUpdateIgnoreErrors("drop index TMP_I_MERGE2");
			// The unique LINK_ID indexes speed up the join in nodeFromNavigableLink, which runs
			// twice for every node pair that shares a position.
			map.sqlUpdate("create unique index TMP_I_MERGE1 on " +
					"                             RDF_NAV_LINK       (LINK_ID)");
			map.sqlUpdate("create unique index TMP_I_MERGE2 on " + Table.getMergeTableName("RDF_NAV_LINK") + " (LINK_ID)");

			map.analyzeTable("RDF_NAV_LINK");
			map.analyzeTable(Table.getMergeTableName("RDF_NAV_LINK"));

			// get all nodes in the old part that sit on top of another node in the new part
			final List<Integer> replaceNodeId = new ArrayList<Integer>();
			// Pairs an old node with a new node that has the same lat, lon and zlevel but a
			// different id.
			try (PreparedStatement findPositionMatch = map.prepareForAnyDB("select n1.node_id, n2.node_id from " +
					"RDF_NODE n1 join " + Table.getMergeTableName("RDF_NODE") + " n2 " +
					"on n1.lat = n2.lat and n1.lon = n2.lon and n1.zlevel = n2.zlevel and n1.node_id <> n2.node_id");
				 ResultSet rs = findPositionMatch.executeQuery())
			{
				while (rs.next())
				{
					final int n1 = rs.getInt(1);
					final int n2 = rs.getInt(2);
					// are they navigable routing nodes?
					if (!nodeFromNavigableLink(map, n1, false) || !nodeFromNavigableLink(map, n2, true))
						continue;
					// The list is flat: an even index holds the old id n1 and the next index holds
					// the new id n2.
					replaceNodeId.add(n1);
					replaceNodeId.add(n2);
				}
			}

			// The indexes are only needed for the lookups above and are removed before any row
			// changes.
			map.sqlUpdate("drop index TMP_I_MERGE1");
			map.sqlUpdate("drop index TMP_I_MERGE2");

			// For example, with n1 = 100 and n2 = 200, every merge row that refers to node 200 is
			// rewritten to 100, so the new part's links end on the old node.
			for (int n = 0; n < replaceNodeId.size(); n += 2)
			{
				final int n1 = replaceNodeId.get(n);
				final int n2 = replaceNodeId.get(n + 1);

				log.warn("Navigable Border nodes " + n1 + " and " + n2 + " are not aligned. Aligning them...");

				// align start and end nodes of all links
				map.sqlUpdate("update " + Table.getMergeTableName("RDF_LINK") + " set    REF_NODE_ID = " + n1 +
						" where    REF_NODE_ID = " + n2);
				// Each link end is updated separately, because one link may use n2 as its ref
				// node, its nonref node, or both.
				map.sqlUpdate("update " + Table.getMergeTableName("RDF_LINK") + " set NONREF_NODE_ID = " + n1 +
						" where NONREF_NODE_ID = " + n2);

				// align start and end nodes of virtual connections
				map.sqlUpdate("update " + Table.getMergeTableName("RDF_VIRTUAL_CONNECTION") + " set    REF_NODE_ID = " + n1 +
						" where    REF_NODE_ID = " + n2);
				map.sqlUpdate("update " + Table.getMergeTableName("RDF_VIRTUAL_CONNECTION") + " set NONREF_NODE_ID = " + n1 +
						" where NONREF_NODE_ID = " + n2);

				// align the nodes in RDF_CF_NODE
				map.sqlUpdate("update " + Table.getMergeTableName("RDF_CF_NODE") + " set        NODE_ID = " + n1 +
						" where        NODE_ID = " + n2);

				// align nodes in the Navigation Strands - if any
				map.sqlUpdate("update " + Table.getMergeTableName("RDF_NAV_STRAND") + " set        NODE_ID = " + n1 +
						" where        NODE_ID = " + n2);

				// align nodes in the Lane Navigation Strands - if any
				map.sqlUpdate("update " + Table.getMergeTableName("RDF_LANE_NAV_STRAND") + " set        NODE_ID = " + n1 +
						" where        NODE_ID = " + n2);

				// align nodes in the Condition Dividers - if any
				map.sqlUpdate("update " + Table.getMergeTableName("RDF_CONDITION_DIVIDER") + " set        NODE_ID = " + n1 +
						" where        NODE_ID = " + n2);

				// align the nodes under sdo_* tables
				if (map.tableExists(Table.getMergeTableName("SDO_NODE")))
					map.sqlUpdate("update " + Table.getMergeTableName("SDO_NODE") + " set        NODE_ID = " + n1 +
							" where        NODE_ID = " + n2);

				// SDO_NODE and WKT_NODE are checked for existence first, while the RDF_ and ADAS_
				// merge tables are updated without a check.
				if (map.tableExists(Table.getMergeTableName("WKT_NODE")))
					map.sqlUpdate("update " + Table.getMergeTableName("WKT_NODE") + " set        NODE_ID = " + n1 +
							" where        NODE_ID = " + n2);

				// align the nodes under ADAS tables
				map.sqlUpdate("update " + Table.getMergeTableName("ADAS_NODE") + " set        NODE_ID = " + n1 +
						" where        NODE_ID = " + n2);

				map.sqlUpdate("update " + Table.getMergeTableName("ADAS_NODE_SLOPE") + " set        NODE_ID = " + n1 +
						" where        NODE_ID = " + n2);

				map.sqlUpdate("update " + Table.getMergeTableName("ADAS_NODE_CURVATURE") + " set        NODE_ID = " + n1 +
						" where        NODE_ID = " + n2);

				// get rid of one of the nodes and update the other to indicate that it has been aligned
				map.sqlUpdate("update " + Table.getMergeTableName("RDF_NODE") + " set        NODE_ID = " + n1 +
						", IS_ALIGNED = 'Y' where NODE_ID = " + n2);
				// After this the merge node row carries the old id and both rows carry IS_ALIGNED
				// 'Y', so the duplicate steps below can drop the new copy when its remaining
				// columns match the old row.
				map.sqlUpdate("update RDF_NODE set                              IS_ALIGNED = 'Y' where NODE_ID = " + n1);
			}

			map.commit();
		}

		// delete records from the merge tables that are identical to existing records
		for (final DatabaseTable tExist : map.getDatabaseTables())
		{
			// Merge copies are skipped as sources, so each installed table is paired with its own
			// merge copy only.
			if (tExist.tableName.startsWith("MERGE_"))
				continue;
			final DatabaseTable tNew = map.getDatabaseTable(Table.getMergeTableName(tExist.tableName));
			if (tNew == null)
				continue;
			final String newName = tNew.tableName;
			log.info("Deleting duplicates (without null values) from table " + newName);
			// Finds out whether the merge table declares any primary key column; the loop stops at
			// the first one it finds.
			boolean hasKey = false;
			for (int i = 0; !hasKey && i < tNew.columns.size(); i++)
				hasKey |= tNew.columns.get(i).partOfPrimaryKey;
			// A table without a key gets every column marked as key. This changes the shared tNew
			// metadata, so the key select, the TMPDEL table and the append filter later all use
			// the whole row as the key.
			if (!hasKey)
			{
				for (int i = 0; i < tNew.columns.size(); i++)
					tNew.columns.get(i).partOfPrimaryKey = true;
			}
			// SQL equality is never true when a value is null, so rows containing nulls survive
			// this delete and are handled by the null-aware comparison in the next loop.
			String deleteSql = "delete from " + newName + " where exists (select 1 from " +
					tExist.tableName + " o where ";
			for (int i = 0; i < tNew.columns.size(); i++)
			{
				// skip the FILE_OBJECT column of RDF_FILE
				if (tExist.tableName.equalsIgnoreCase("RDF_FILE") && tExist.columns.get(i).name.equalsIgnoreCase("FILE_OBJECT"))
					continue;
				// Example with columns A and B: delete from M where exists (select 1 from T o
				// where M.A=o.A and M.B=o.B).
				deleteSql += (i == 0 ? "" : " and ") + newName + "." + tNew.columns.get(i).name +
						"=o." + tNew.columns.get(i).name;
			}
			deleteSql += ")";

			map.sqlUpdate(deleteSql);

			map.commit();
		}

		// find identical records and overlapping keys for each table that exists in both, the old and the new merge part
		final java.util.Map<DatabaseTable, List<String[]>> duplicateRecordsWithNulls = new HashMap<DatabaseTable, List<String[]>>();
		// Counts all recorded duplicates across tables; it drives the heap warning and the
		// progress log.
		int numDuplicateRecordsWithNulls = 0;
		// When set, every RDF_META or TR_ table is left out of the append, because a key overlap
		// on a multi-column key cannot be shifted.
		boolean skipRdfMetaMerges = false;
		boolean skipTrafficMerges = false;

		for (final DatabaseTable tExist : map.getDatabaseTables())
		{
			if (tExist.tableName.startsWith("MERGE_"))
				continue;
			final DatabaseTable tNew = map.getDatabaseTable(Table.getMergeTableName(tExist.tableName));
			if (tNew == null)
				continue;

			boolean duplicatesFoundInTable = false;
			log.info("Searching identical records and overlapping keys in table " + tNew.tableName);

			// Builds the key columns first, then an old/new pair for each other column, joined on
			// the key. Example: key LINK_ID and a column NAME at index 2 give select
			// o.LINK_ID,o.NAME as o2,n.NAME as n2 from T o inner join M n on o.LINK_ID =
			// n.LINK_ID.
			String selectSql = "select ";

			boolean first = true;
			for (int i = 0; i < tNew.columns.size(); i++)
			{
				final DatabaseTableColumn c = tNew.columns.get(i);

				// skip the FILE_OBJECT column of RDF_FILE
				if ((tExist.tableName.equalsIgnoreCase("RDF_FILE") && c.name.equalsIgnoreCase("FILE_OBJECT")))
					continue;

				if (!c.partOfPrimaryKey)
					continue;

				selectSql += (first ? "" : ",") + "o." + tNew.columns.get(i).name;

				first = false;
			}

			// These columns must be appended in the same order that the reading loop below uses
			// with rn, or old and new values would be paired with the wrong columns.
			for (int i = 0; i < tNew.columns.size(); i++)
			{
				final DatabaseTableColumn c = tNew.columns.get(i);

				// skip the FILE_OBJECT column of RDF_FILE
				if ((tExist.tableName.equalsIgnoreCase("RDF_FILE") && c.name.equalsIgnoreCase("FILE_OBJECT")))
					continue;

				if (c.partOfPrimaryKey)
					continue;

				selectSql += ",o." + tNew.columns.get(i).name + " as o" + i + "," + "n." +
						tNew.columns.get(i).name + " as n" + i;
			}
			selectSql += " from " + tExist.tableName + " o inner join " + tNew.tableName + " n on ";
			first = true;
			for (int i = 0; i < tNew.columns.size(); i++)
			{
				final DatabaseTableColumn c = tNew.columns.get(i);

				// skip the FILE_OBJECT column of RDF_FILE
				if ((tExist.tableName.equalsIgnoreCase("RDF_FILE") && c.name.equalsIgnoreCase("FILE_OBJECT")))
					continue;

				if (!c.partOfPrimaryKey)
					continue;

				selectSql += (first ? "" : " and ") + "o." + c.name + " = n." + c.name;
				first = false;
			}

			// remember a key that overlaps -> error!
			MergeKeyUpdateGroup mergeKeyUpdateGroup = null;
			try (PreparedStatement select = map.prepareForAnyDB(selectSql);
				 ResultSet rs = select.executeQuery())
			{
				while (rs.next())
				{
					final List<String> keyValues = new ArrayList<String>();
					// rn walks the result columns in select order: first the key values, then an
					// old value and a new value for each non-key column.
					int rn = 1;

					for (int i = 0; i < tNew.columns.size(); i++)
					{
						final DatabaseTableColumn c = tNew.columns.get(i);
						// skip the FILE_OBJECT column of RDF_FILE
						if ((tExist.tableName.equalsIgnoreCase("RDF_FILE") && c.name.equalsIgnoreCase("FILE_OBJECT")))
							continue;
						if (!c.partOfPrimaryKey)
							continue;
						keyValues.add(rs.getString(rn++));
					}

					final List<String> oldValues = new ArrayList<String>();
					final List<String> newValues = new ArrayList<String>();
					String diffs = "";
					boolean identical = true;

					// Outgoing foreign key changes are not considered problems.
					boolean onlyForeignKeyValuesDiffer = true;

					for (int i = 0; i < tNew.columns.size(); i++)
					{
						final DatabaseTableColumn c = tNew.columns.get(i);
						if (c.partOfPrimaryKey)
							continue;

						// skip the FILE_OBJECT column of RDF_FILE
						if ((tExist.tableName.equalsIgnoreCase("RDF_FILE") && c.name.equalsIgnoreCase("FILE_OBJECT")))
							continue;

						final String oldValue = rs.getString(rn++);
						oldValues.add(oldValue);
						final String newValue = rs.getString(rn++);
						newValues.add(newValue);
						// Nulls are compared explicitly, so two nulls count as equal, which the
						// SQL delete above could not detect.
						if (oldValue == null && newValue != null)
						{
							identical = false;
							diffs += " | " + c.name + " null <> " + newValue;
							// onlyForeignKeyValuesDiffer stays true only while every differing
							// column belongs to an outgoing foreign key; a row with no differences
							// also keeps it true.
							onlyForeignKeyValuesDiffer &= tNew.columnIsPartOfOutgoingForeignKey(c);
						}
						else if (oldValue != null && newValue == null)
						{
							identical = false;
							diffs += " | " + c.name + " " + oldValue + " <> null";
							onlyForeignKeyValuesDiffer &= tNew.columnIsPartOfOutgoingForeignKey(c);
						}
						else if (oldValue != null && newValue != null && !oldValue.equals(newValue))
						{
							identical = false;
							diffs += " | " + c.name + " " + oldValue + " <> " + newValue;
							onlyForeignKeyValuesDiffer &= tNew.columnIsPartOfOutgoingForeignKey(c);
						}
					}

					// For the tables named in this and the next three checks, a difference is
					// logged and the row is treated as identical. Its key then goes into a TMPDEL
					// table, so the old row stays and the new one is not appended.
					if (!identical && !onlyForeignKeyValuesDiffer && tExist.tableName.equals("RDF_LINK_GEOMETRY"))
					{
						log.warn("Warning: Link geometry differences on link " + keyValues.get(0) + " shapeSeqNr " + keyValues.get(1) + ": " +
								diffs + ". Using old value.");
						identical = true;
					}

					// Applies only when the diff text contains that one chain name.
					if (!identical && !onlyForeignKeyValuesDiffer && tExist.tableName.equals("RDF_CHAIN_NAME") && diffs.contains("Livrarias Curtitiba"))
					{
						log.warn("Warning: Chain name " + keyValues.get(0) + " spelled differently: " + diffs +
								". Using old value.");

						identical = true;
					}

					if (!identical && !onlyForeignKeyValuesDiffer && tExist.tableName.equals("VCE_CHAIN_NAME") && (diffs.contains("| PREFERRED Y <> N") || diffs.contains("| PREFERRED N <> Y")))
					{
						log.warn("Warning: Chain name voice entry " + keyValues.get(0) + "... has different 'preferred' values: " +
								diffs + ". Using old value.");

						identical = true;
					}

					if (!identical && onlyForeignKeyValuesDiffer && tExist.tableName.equals("RDF_ADMIN_PLACE") && diffs.contains("DST_ID"))
					{
						log.warn("Warning: DST_ID differences on admin place " + keyValues.get(0) + ": " +
								diffs + ". Using old value. We assume that the DST_IDs point to RDF_ADMIN_DST records with same content.");

						identical = true;
					}

					// The key values are copied into an array and grouped per merge table; they
					// are kept in memory until the TMPDEL tables are filled.
					if (identical)
					{
						List<String[]> keyValsList = duplicateRecordsWithNulls.get(tNew);
						if (keyValsList == null)
						{
							keyValsList = new ArrayList<String[]>();
							duplicateRecordsWithNulls.put(tNew, keyValsList);
						}
						final String[] keyValuesArray = new String[keyValues.size()];
						for (int k = 0; k < keyValuesArray.length; k++)
							keyValuesArray[k] = keyValues.get(k);

						keyValsList.add(keyValuesArray);
						numDuplicateRecordsWithNulls++;

						if (!duplicatesFoundInTable)
						{
							duplicatesFoundInTable = true;
							log.info("Found duplicate records (with existing map) in table " + tNew.tableName + ".");
						}

						// The warning repeats at every full million of recorded duplicates.
						if (numDuplicateRecordsWithNulls % 1000000 == 0)
						{
							log.warn("WARNING: Found " + numDuplicateRecordsWithNulls + " so far. Working on table " + tExist.tableName + ".\n" +
									"  This can happen if you re-run the merge process after big tables where already merged. You might need to increase the heap size.");
						}
					}

					// Only the first real overlap in a table leads to a key group; later rows skip
					// this because mergeKeyUpdateGroup is already set. Rows that differ only in
					// outgoing foreign key columns are neither recorded nor shifted.
					if (!identical && !onlyForeignKeyValuesDiffer && mergeKeyUpdateGroup == null)
					{
						log.info("Found overlapping key values in table " + tNew.tableName + "(" + keyValues.get(0) + "): " + diffs);
						// Only single-column keys can be shifted. For RDF_META and TR_ tables this
						// sets the skip flag and goes on to the next row; for any other table the
						// merge stops with an exception.
						if (keyValues.size() > 1)
						{
							if (tExist.tableName.startsWith("RDF_META"))
							{
								log.warn("Non-permanent keys with multiple attributes not supported - ignoring this for RDF_META% tables (ignoring the new tables)");
								skipRdfMetaMerges = true;
								continue;
							}
							else if (tExist.tableName.startsWith("TR_"))
							{
								log.warn("Non-permanent keys with multiple attributes not supported - ignoring this for TR_% tables (ignoring the new tables)");
								skipTrafficMerges = true;
								continue;
							}
							else
								throw new Exception("Non-permanent keys with multiple attributes not supported");
						}
						mergeKeyUpdateGroup = getOrCreateMergeKeyUpdateGroup(tExist);
					}
				}
			}
		}

		// update keys where required
		for (final MergeKeyUpdateGroup g : mergeKeyUpdateGroups)
		{
			// These start at the opposite extremes so that the first value found replaces them.
			long minNewValue = Long.MAX_VALUE;
			long maxNewValue = Long.MIN_VALUE;
			long maxOldValue = Long.MIN_VALUE;

			for (final MergeKeyUpdateGroupElement element : g.elements)
			{
				// a table of the installed part without a merge table has no new keys
				String queryResult = map.getDatabaseTable(Table.getMergeTableName(element.table.tableName)) == null ? null
						: map.sqlSelectSingleRowSingleColumnQuery("select min(" +
						element.column.name + ") from " + Table.getMergeTableName(element.table.tableName));
				if (queryResult != null)
					minNewValue = Math.min(minNewValue, Long.parseLong(queryResult));
				// The new maximum is only queried when the minimum was not null; an empty merge
				// table gives null for both.
				queryResult = queryResult == null ? null : map.sqlSelectSingleRowSingleColumnQuery("select max(" +
						element.column.name + ") from " + Table.getMergeTableName(element.table.tableName));
				if (queryResult != null)
					maxNewValue = Math.max(maxNewValue, Long.parseLong(queryResult));
				queryResult = map.sqlSelectSingleRowSingleColumnQuery("select max(" +
						element.column.name + ") from " + element.table.tableName);
				if (queryResult != null)
					maxOldValue = Math.max(maxOldValue, Long.parseLong(queryResult));
			}

			// Example: old max 5000, new max 800 and new min 100 give 5000 - 100 + 1000000000 =
			// 1000004900, which moves the new minimum to 1000005000, above every old and new key.
			final long offset = Math.max(maxOldValue, maxNewValue) - minNewValue + 1000000000;

			for (final MergeKeyUpdateGroupElement element : g.elements)
			{
				final DatabaseTable table = map.getDatabaseTable(Table.getMergeTableName(element.table.tableName));
				if (table == null)
					continue;

				// Every merge table in the group moves by the same offset, so a foreign key value
				// and the key it refers to still match; installed tables are never changed here.
				map.sqlUpdate("update " + table.tableName + " set " + element.column.name + " = " + element.column.name + " + " + offset);

				map.commit();
			}
		}

		// Insert delete records into delete tables
		int insertedCount = 1;

		// Auto-commit is off so that the batches below commit only when the code calls commit.
		map.getDatabaseConnection().setAutoCommit(false);

		for (final java.util.Map.Entry<DatabaseTable, List<String[]>> entry : duplicateRecordsWithNulls.entrySet())
		{
			final DatabaseTable tNew = entry.getKey();

			// create delete tables
			String sql;

			// The delete table name drops the first seven characters of the merge table name. The
			// append below must derive exactly the same name.
			final String deleteTableName = "TMPDEL_" + tNew.tableName.substring(7);
			map.sqlUpdateIgnoreErrors("drop table " + deleteTableName);
			sql = "create table " + deleteTableName + "(";
			boolean first = true;
			for (int ci = 0; ci < tNew.columns.size(); ci++)
			{
				final DatabaseTableColumn c = tNew.columns.get(ci);
				if (c.partOfPrimaryKey)
				{
					// Numeric key columns get a number column and all other key columns get
					// varchar(4000).
					sql += (first ? "" : ",") + c.name + " " + (c.isNumeric() ? "number" : "varchar(4000)");
					first = false;
				}
			}
			sql += ")";

			// create table
			map.sqlUpdate(sql);

			// fill table
			sql = "insert into " + deleteTableName + "(";
			first = true;
			for (int ci = 0; ci < tNew.columns.size(); ci++)
			{
				final DatabaseTableColumn c = tNew.columns.get(ci);

				if (c.partOfPrimaryKey)
				{
					sql += (first ? "" : ",") + c.name;
					first = false;
				}
			}
			sql += ") values (";

			first = true;
			final List<Boolean> keyAttrNumeric = new ArrayList<Boolean>();
			for (int ci = 0; ci < tNew.columns.size(); ci++)
			{
				final DatabaseTableColumn c = tNew.columns.get(ci);
				if (c.partOfPrimaryKey)
				{
					sql += (first ? "" : ",") + "?";
					first = false;

					keyAttrNumeric.add(c.isNumeric());
				}
			}
			sql += ")";

			try (PreparedStatement insert = map.prepareForAnyDB(sql))
			{
				final List<String[]> keyValueSets = entry.getValue();
				for (final String[] keyValues : keyValueSets)
				{
					for (int k = 0; k < keyValues.length; k++)
					{
						// For database type 5 the numeric keys are bound as int; every other case
						// binds the key text as a string.
						if (map.getDatabaseType() == 5 && keyAttrNumeric.get(k))
							insert.setInt(k + 1, Integer.parseInt(keyValues[k]));
						else
							insert.setString(k + 1, keyValues[k]);
					}
					insert.addBatch();
					// The counter spans all tables and starts at 1, so a flush happens at the
					// 10000th added row overall, and at every further 10000, even in the middle of
					// a table. Rows still waiting are sent by the executeBatch after the loop.
					if ((insertedCount++) % 10000 == 0)
					{
						insert.executeBatch();
						map.commit();
					}
					if (insertedCount % 100000 == 0)
						log.info(insertedCount + " of " + numDuplicateRecordsWithNulls + " to-be-deleted records inserted");
				}
				insert.executeBatch();
			}
			map.commit();

			// no unique index for the _META_TRANS delete table
			if (!deleteTableName.toUpperCase().endsWith("_META_TRANS"))
			{
				// _META_TRANS delete tables get no unique index; all other delete tables get a
				// unique index over their key columns.
				final String indexName = "TMPDEL_I" + (tempDelCount++);
				map.sqlUpdateIgnoreErrors("drop index " + indexName);
				first = true;
				sql = "create unique index " + indexName + " on " + deleteTableName + "(";
				for (int ci = 0; ci < tNew.columns.size(); ci++)
				{
					final DatabaseTableColumn c = tNew.columns.get(ci);

					if (c.partOfPrimaryKey)
					{
						sql += (first ? "" : ",") + c.name;
						first = false;
					}
				}
				sql += ")";

				// create index
				map.sqlUpdate(sql);
			}

			// Statistics are gathered for the delete table so that the NOT EXISTS lookup in the
			// append can use them.
			map.analyzeTable(deleteTableName);
		}
		map.commit();
		map.getDatabaseConnection().setAutoCommit(true);

		map.commit();

		// Append new data
		final List<DatabaseTable> tablesToBeAppended = new ArrayList<DatabaseTable>();
		// Lists every installed table that has a merge copy, except the RDF_META and TR_ groups
		// that were flagged for skipping.
		for (final DatabaseTable tExist : map.getDatabaseTables())
		{
			if (tExist.tableName.startsWith("MERGE_"))
				continue;

			if (skipRdfMetaMerges && tExist.tableName.startsWith("RDF_META"))
				continue;

			if (skipTrafficMerges && tExist.tableName.startsWith("TR_"))
				continue;

			final DatabaseTable tNew = map.getDatabaseTable(Table.getMergeTableName(tExist.tableName));
			if (tNew == null)
				continue;

			tablesToBeAppended.add(tExist);
		}

		// Each pass appends the first listed table whose outgoing foreign key targets have all
		// been appended already, then starts the scan again. Example: if A refers to B, B is
		// appended before A. If a pass finds no such table, the exception below ends the merge.
		while (!tablesToBeAppended.isEmpty())
		{
			boolean anyTableFound = false;
			for (int index = 0; index < tablesToBeAppended.size(); index++)
			{
				final DatabaseTable tExist = tablesToBeAppended.get(index);
				final DatabaseTable tNew = map.getDatabaseTable(Table.getMergeTableName(tExist.tableName));

				// check that none of the tables that tNew points to is still waiting to be appended
				boolean ok = true;
				// A foreign key that points back to its own table does not block it; any other
				// target that is still in the list does.
				for (final ForeignKey fk : tNew.outgoingForeignKeys)
					ok &= (fk.targetTable == tNew || !tablesToBeAppended.contains(fk.targetTable));
				if (!ok)
					continue;

				log.info("Appending data from " + tNew.tableName + " into " + tExist.tableName);

				// append data into table
				String sql;

				final String deleteTableName = "TMPDEL_" + tNew.tableName.substring(7);

				String cols = "";
				for (int ci = 0; ci < tNew.columns.size(); ci++)
					cols += (cols.isEmpty() ? "" : ",") + tNew.columns.get(ci).name;

				// Example: insert into T (A,B) select A,B from M. When duplicates were recorded
				// for M this becomes ... from M n where not exists (select 1 from TMPDEL_x d where
				// n.A = d.A).
				sql = "insert into " + tExist.tableName + " (" + cols + ") select " + cols + " from " + tNew.tableName;
				if (duplicateRecordsWithNulls.containsKey(tNew))
				{
					sql += " n where not exists ( select 1 from " + deleteTableName + " d where ";
					boolean first = true;
					for (int ci = 0; ci < tNew.columns.size(); ci++)
					{
						final DatabaseTableColumn c = tNew.columns.get(ci);
						if (c.partOfPrimaryKey)
						{
							sql += (first ? "" : " and ") + "n." + c.name + " = d." + c.name;
							first = false;
						}
					}
					sql += ")";
				}

				map.sqlUpdate(sql);
				map.commit();
				// The table is removed by index, then break restarts the scan from the front,
				// because removing an entry shifts the indexes of the ones after it.
				tablesToBeAppended.remove(index);
				if (duplicateRecordsWithNulls.containsKey(tNew))
					map.sqlUpdateIgnoreErrors("drop table " + deleteTableName);
				anyTableFound = true;
				break;
			}

			if (!anyTableFound)
				throw new Exception("Couldn't find a table to append the merge records, all tables point to tables that are not yet merged");
		}

		// Example: old NUM_LINKS 120 plus new 30 gives 150 for an admin place present in both
		// parts. Places in only one part are not in TEMP_ADMIN_NUM_LINKS and keep their NUM_LINKS.
		if (map.tableExists("TEMP_ADMIN_NUM_LINKS"))
		{
			// Now, add NUM_LINKS from new map to old NUM_LINKS map, for the places in both parts
			map.sqlUpdate("update RDF_ADMIN_HIERARCHY set NUM_LINKS = NUM_LINKS " +
					"+ (select sum(NUM_LINKS) from TEMP_ADMIN_NUM_LINKS h2 " +
					"where RDF_ADMIN_HIERARCHY.ADMIN_PLACE_ID = h2.ADMIN_PLACE_ID) " +
					"where ADMIN_PLACE_ID in (select ADMIN_PLACE_ID from TEMP_ADMIN_NUM_LINKS)");
			map.commit();

			// The table is dropped only after the sum above, because the update reads it.
			map.sqlUpdate("drop table TEMP_ADMIN_NUM_LINKS");
		}

		// An aggregate query without group by returns one row even for an empty table; its nulls
		// come back from getDouble as 0. So this default is used only if no row comes back at all.
		double[] bbox = new double[]{-180, 180, -90, 90};
		try (PreparedStatement getBox = map.prepareForAnyDB("select min(MIN_X) as min_x, " +
				"max(MAX_X) as max_x, min(MIN_Y) as min_y, max(MAX_Y) as max_y " +
				"from RDF_LAYER_BOUNDARIES");
			 ResultSet rs = getBox.executeQuery())
		{
			if (rs.next())
				bbox = new double[]{rs.getDouble(1), rs.getDouble(2), rs.getDouble(3), rs.getDouble(4)};
		}
		// RDF_LAYER_BOUNDARIES
		map.sqlUpdate("delete from RDF_LAYER_BOUNDARIES");
		// One row replaces the old bounds; width and height follow from it. Example: MIN_X -10 and
		// MAX_X 30 give WIDTH 40.
		map.sqlUpdate("insert into RDF_LAYER_BOUNDARIES (MIN_X,MAX_X,MIN_Y,MAX_Y,WIDTH,HEIGHT) values (" +
				bbox[0] + "," + bbox[1] + "," + bbox[2] + "," + bbox[3] + "," + (bbox[1] - bbox[0]) + "," +
				(bbox[3] - bbox[2]) + ")");
		map.commit();

		// The merge tables can only be dropped here, after the append and the NUM_LINKS update
		// have read them.
		map.dropAllTablesWithPrefix("MERGE_");

		// re-enable constraints
		if (map.getDatabaseType() == 1)
		{
			// Collects every table whose constraint was touched, including those whose enable
			// failed, so that each one is analyzed at the end.
			final Set<String> modifiedTables = new HashSet<String>();

			// re-enable primary key constraints
			String primaryKeyErrors = "";
			// Primary keys are enabled before foreign keys, because a foreign key needs its
			// referenced key enabled. Errors are collected so that every constraint is tried
			// before the merge fails.
			try (PreparedStatement pKeysEnableQuery = map.prepareForAnyDB("select table_name, constraint_name from " +
					"user_constraints where owner = '" + map.getDatabaseUsername() +
					"' and constraint_type = 'P' and status = 'DISABLED' and not table_name like 'BIN$%'");
				 ResultSet rs = pKeysEnableQuery.executeQuery())
			{
				while (rs.next())
				{
					final String stmt = "alter table " + rs.getString(1) + " enable constraint " + rs.getString(2);
					try
					{
						map.sqlUpdate(stmt);
					}
					catch (final Exception ex)
					{
						primaryKeyErrors += stmt + "\n" + ex.getMessage() + "\n";
					}
					modifiedTables.add(rs.getString(1));
				}
			}
			if (!primaryKeyErrors.isEmpty())
				throw new Exception("Error(s) creating primary keys:\n" + primaryKeyErrors);

			// re-enable foreign key constraints
			String foreignKeyErrors = "";
			// The foreign key errors are reported only after all primary keys have been enabled
			// without error, since the exception above ends the run first.
			try (PreparedStatement fKeysEnableQuery = map.prepareForAnyDB("select table_name, constraint_name from " +
					"user_constraints where owner = '" + map.getDatabaseUsername() +
					"' and constraint_type = 'R' and status = 'DISABLED' and not table_name like 'BIN$%'");
				 ResultSet rs = fKeysEnableQuery.executeQuery())
			{
				while (rs.next())
				{
					final String stmt = "alter table " + rs.getString(1) + " enable constraint " + rs.getString(2);
					try
					{
						map.sqlUpdate(stmt);
					}
					catch (final Exception ex)
					{
						foreignKeyErrors += stmt + "\n" + ex.getMessage() + "\n";
					}
					modifiedTables.add(rs.getString(1));
				}
			}
			if (!foreignKeyErrors.isEmpty())
				throw new Exception("Error(s) creating foreign keys:\n" + foreignKeyErrors);

			for (final String tableName : modifiedTables)
				map.analyzeTable(tableName);
		}
		// re-enable foreign key constraints MS SQL
		else if (map.getDatabaseType() == 3)
		{
			// Tables whose names start with TEMP or TMP are left without constraint checks being
			// turned back on.
			for (final DatabaseTable t : map.getDatabaseTables())
				if (!t.tableName.toUpperCase().startsWith("TEMP") && !t.tableName.toUpperCase().startsWith("TMP"))
				{
					map.sqlUpdate("ALTER TABLE " + t.tableName + " WITH CHECK CHECK CONSTRAINT all");
				}
		}
		// re-enable triggers
		else if (map.getDatabaseType() == 5)
		{
			for (final DatabaseTable t : map.getDatabaseTables())
				if (!t.tableName.toUpperCase().startsWith("TEMP") && !t.tableName.toUpperCase().startsWith("TMP"))
				{
					map.sqlUpdate("ALTER TABLE " + t.tableName + " ENABLE TRIGGER all");
				}
		}

		// This ends with auto-commit on, whatever state the earlier blocks left.
		map.getDatabaseConnection().setAutoCommit(true);
		map.commit();
	}

	/**
	 * Returns true when some link of the chosen part has nodeId as its ref or nonref node and also
	 * appears in that part's RDF_NAV_LINK; newTable picks the merge copies instead of the
	 * installed tables.
	 */
	private static boolean nodeFromNavigableLink(final Map map, final int nodeId, final boolean newTable) throws SQLException
	{
		final String rdfLink = newTable ? Table.getMergeTableName("RDF_LINK") : "RDF_LINK";
		final String navLink = newTable ? Table.getMergeTableName("RDF_NAV_LINK") : "RDF_NAV_LINK";

		try (PreparedStatement query = map.prepareForAnyDB("select 1 from " + rdfLink + " l join " + navLink + " n on l.link_id = n.link_id " +
				"where l.ref_node_id = ? or l.nonref_node_id = ?"))
		{
			query.setInt(1, nodeId);
			query.setInt(2, nodeId);
			try (ResultSet rs = query.executeQuery())
			{
				// One row is enough to answer, so only the first result is checked.
				return rs.next();
			}
		}
	}

	/**
	 * Uses the first primary key column of tExist and returns the group that already holds that
	 * table and column. Otherwise it builds a new group by following foreign keys, breadth first,
	 * from that column to every column that must move with it. The group is added to
	 * mergeKeyUpdateGroups before it is returned.
	 */
	private MergeKeyUpdateGroup getOrCreateMergeKeyUpdateGroup(final DatabaseTable tExist)
	{
		// find key column
		DatabaseTableColumn keyColumn = null;
		// If tExist has no primary key column, keyColumn stays null and the group is built around
		// a null column.
		for (final DatabaseTableColumn c : tExist.columns)
			if (c.partOfPrimaryKey)
			{
				keyColumn = c;
				break;
			}

		// is key already in a merge group?
		for (final MergeKeyUpdateGroup g : mergeKeyUpdateGroups)
			for (int elementIndex = 0; elementIndex < g.elements.size(); elementIndex++)
				if (g.elements.get(elementIndex).table == tExist && g.elements.get(elementIndex).column == keyColumn)
					return g;

		// add key to a new group
		final MergeKeyUpdateGroup g = new MergeKeyUpdateGroup();
		MergeKeyUpdateGroupElement element = new MergeKeyUpdateGroupElement(tExist, keyColumn);
		g.elements.add(element);

		// now, also find all dependent tables, that may get updated when the key is changed
		final List<MergeKeyUpdateGroupElement> toFollow = new ArrayList<MergeKeyUpdateGroupElement>();
		toFollow.add(element);
		// containsSameElement keeps any pair from being added twice, so the walk stops once no new
		// table and column pair can be reached.
		while (!toFollow.isEmpty())
		{
			element = toFollow.remove(0);

			// if we updated the complete primary key, then we also need to update all tables whose foreign keys point to it
			if (element.table.columnIsCompleteKey(element.column))
			{
				for (final ForeignKey fk : element.table.incomingForeignKeys)
				{
					// Example: if table B has a foreign key to A's complete key, B's first foreign
					// key column joins the group; if that column is itself B's complete key, the
					// tables that point to B follow in turn.
					final MergeKeyUpdateGroupElement candidate = new MergeKeyUpdateGroupElement(fk.sourceTable, fk.fKeyColumns[0]);
					if (!g.containsSameElement(candidate))
					{
						g.elements.add(candidate);
						toFollow.add(candidate);
					}
				}
			}

			// if we updated a table's foreign key column, we also need to update the target
			for (final ForeignKey fk : element.table.outgoingForeignKeys)
				if ((fk.fKeyColumns.length == 1) && (fk.fKeyColumns[0] == element.column))
				{
					// Only single-column foreign keys on the shifted column are followed to their
					// targets; the target's first key column joins the group.
					final MergeKeyUpdateGroupElement candidate = new MergeKeyUpdateGroupElement(fk.targetTable, fk.keyColumns[0]);
					if (!g.containsSameElement(candidate))
					{
						g.elements.add(candidate);
						toFollow.add(candidate);
					}
				}
		}
		mergeKeyUpdateGroups.add(g);
		return g;
	}

}
