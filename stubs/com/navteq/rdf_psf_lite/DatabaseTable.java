// Stand-in for the outside library com.navteq.rdf_psf_lite, which can't be had: a small working
// replacement written from its callers in this program.
package com.navteq.rdf_psf_lite;

import java.util.ArrayList;
import java.util.List;

/**
 * A table read from the database metadata, with its columns in table order and its foreign keys
 * in both directions.
 */
public class DatabaseTable {
	public String tableName;
	public List<DatabaseTableColumn> columns = new ArrayList<DatabaseTableColumn>();
	public List<ForeignKey> outgoingForeignKeys = new ArrayList<ForeignKey>();
	public List<ForeignKey> incomingForeignKeys = new ArrayList<ForeignKey>();

	/**
	 * True when the column is the table's whole primary key.
	 */
	public boolean columnIsCompleteKey(DatabaseTableColumn column) {
		if (!column.partOfPrimaryKey)
			return false;
		for (DatabaseTableColumn c : columns)
			if (c != column && c.partOfPrimaryKey)
				return false;
		return true;
	}

	public boolean columnIsPartOfOutgoingForeignKey(DatabaseTableColumn column) {
		for (ForeignKey fk : outgoingForeignKeys)
			for (DatabaseTableColumn c : fk.fKeyColumns)
				if (c == column)
					return true;
		return false;
	}
}
