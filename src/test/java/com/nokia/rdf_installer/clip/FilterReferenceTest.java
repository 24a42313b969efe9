/*
 * Tests FilterReference, a set of column values gathered from a table's clipped data files. The
 * table must be marked clipped first. The values of the named columns from every listed file,
 * plain or gzipped, then go into one set. Sets are combined by difference and by a conditional
 * union.
 */
package com.nokia.rdf_installer.clip;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.TreeSet;

import org.apache.commons.io.FileUtils;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.nokia.rdf_installer.Table;

class FilterReferenceTest {
	@TempDir
	File temp;

	@Test
	void collectsColumnValuesOfClippedFilesAndCombinesSets() throws Exception {
		Table links = new Table("RDF_LINK", false);
		links.addColumn("LINK_ID NUMBER(10) NOT NULL");
		links.addColumn("REF_NODE_ID NUMBER(10) NOT NULL");
		links.addColumn("NONREF_NODE_ID NUMBER(10) NOT NULL");
		// The table is refused before any file is read.
		assertEquals("Unable to create a filter reference file on unclipped table RDF_LINK", assertThrows(Exception.class,
				() -> new FilterReference("nodes", links, new String[] { "REF_NODE_ID" })).getMessage());

		links.clipping_isClipped = true;
		File plain = new File(temp, "rdf_link.txt");
		FileUtils.writeStringToFile(plain, "20\t1003\t1004\n", StandardCharsets.UTF_8);
		links.getControlFile("corerdf").clipping_clippedDatafiles.add(plain.getAbsolutePath());
		links.getControlFile("corerdf").clipping_clippedDatafiles
				.add(new File("src/test/resources/rdf_a/corerdf/rdf_link.txt.gz").getAbsolutePath());
		// Values of both columns from both files form one set: 1003 and 1004 from the plain file,
		// 1 to 3 from the sample.
		FilterReference linkNodes = new FilterReference("link nodes", links, new String[] { "REF_NODE_ID", "NONREF_NODE_ID" });
		assertEquals(Set.of("1", "2", "3", "1003", "1004"), new TreeSet<>(linkNodes.filter));

		FilterReference knownNodes = new FilterReference("known nodes", new String[] { "1", "2", "3", "4" });
		// nonMatchingRecords keeps the values missing from its argument: 1003 and 1004 are not
		// among 1 to 4.
		assertEquals(Set.of("1003", "1004"), linkNodes.nonMatchingRecords(knownNodes).filter);
		// Afterwards the set holds 1 to 5, with 3 still there once.
		knownNodes.addRecordsConditionally(new FilterReference("more", new String[] { "3", "5" }), linkNodes);
		assertEquals(Set.of("1", "2", "3", "4", "5"), knownNodes.filter);
	}
}
