// Stand-in for the outside library com.navteq.rdf_psf_lite, which can't be had: a small working
// replacement written from its callers in this program.
package com.navteq.rdf_psf_lite;

/**
 * A column of a table read from the database metadata.
 */
public class DatabaseTableColumn {
	public String name;
	public boolean partOfPrimaryKey;
	boolean numeric;

	public boolean isNumeric() {
		return numeric;
	}
}
