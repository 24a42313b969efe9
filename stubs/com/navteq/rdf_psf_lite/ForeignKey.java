// Stand-in for the outside library com.navteq.rdf_psf_lite, which can't be had: a small working
// replacement written from its callers in this program.
package com.navteq.rdf_psf_lite;

/**
 * A foreign key read from the database metadata; fKeyColumns[i] of sourceTable points to
 * keyColumns[i] of targetTable.
 */
public class ForeignKey {
	public DatabaseTable sourceTable;
	public DatabaseTable targetTable;
	public DatabaseTableColumn[] fKeyColumns;
	public DatabaseTableColumn[] keyColumns;
}
