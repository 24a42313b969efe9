/*
 * Pairs a database table with a column in a plain holder with public mutable fields; nothing is
 * checked, so either may be null.
 */
package com.nokia.rdf_installer.merge;

import com.navteq.rdf_psf_lite.DatabaseTable;
import com.navteq.rdf_psf_lite.DatabaseTableColumn;

public class MergeKeyUpdateGroupElement {

	public DatabaseTable table;
	public DatabaseTableColumn column;

	public MergeKeyUpdateGroupElement(DatabaseTable table, DatabaseTableColumn column) {
		this.table = table;
		this.column = column;
	}
}
