/*
 * Holds a list of table-column pairs and checks whether one with the same table and column is
 * already listed.
 */
package com.nokia.rdf_installer.merge;

import java.util.ArrayList;
import java.util.List;

public class MergeKeyUpdateGroup {

	public List<MergeKeyUpdateGroupElement> elements;

	public MergeKeyUpdateGroup() {
		elements = new ArrayList<MergeKeyUpdateGroupElement>();
	}

	public boolean containsSameElement(MergeKeyUpdateGroupElement newEl) {

		boolean containsSame = false;
		for (MergeKeyUpdateGroupElement el : elements) {
			// Matches by reference identity, not equals(), so equal but distinct table or column
			// objects don't count as the same.
			if (el.table == newEl.table && el.column == newEl.column) {
				containsSame = true;
				break;
			}
		}
		return containsSame;
	}
}
