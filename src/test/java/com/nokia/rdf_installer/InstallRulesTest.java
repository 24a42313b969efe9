/*
 * Exercises SortFiles, OraParser and Table.addColumn directly, with no database. Gzipped data
 * files are written into the JUnit temp directory, sorted into one output file, and read back line
 * by line or byte by byte. The OraParser tests copy a sample set, break one file at a time and
 * compare the message the constructor throws. Each break is undone before the next, so each
 * refusal checks a single rule.
 */
package com.nokia.rdf_installer;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.List;
import java.util.zip.GZIPOutputStream;

import org.apache.commons.io.FileUtils;
import org.apache.log4j.Logger;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The rules the install rests on: the data files' sort order, OraParser's refusals and the column
 * types read from CREATE TABLE.
 */
class InstallRulesTest {
	@TempDir
	File temp;

	/**
	 * Writes the text gzip-compressed in UTF-8 and returns its absolute path; closing the writer
	 * finishes the gzip stream, without which the file can't be read back.
	 */
	private String gz(String name, String content) throws Exception {
		File f = new File(temp, name);
		try (Writer w = new OutputStreamWriter(new GZIPOutputStream(new FileOutputStream(f)), StandardCharsets.UTF_8)) {
			w.write(content);
		}
		return f.getAbsolutePath();
	}

	/**
	 * Sorts the given files by the table's primary key into out/<table name>.SORTED.txt under the
	 * temp dir, with tab as separator; the charset sets the output encoding.
	 */
	private File sorted(Table table, String charset, String... files) throws Exception {
		File out = new File(temp, "out/" + table.name + ".SORTED.txt");
		new SortFiles(Logger.getLogger(getClass()), List.of(files), temp.getAbsolutePath(), out.getAbsolutePath(), charset,
				table, "\t", true);
		return out;
	}

	private List<String> sort(Table table, String... files) throws Exception {
		return Files.readAllLines(sorted(table, "UTF-8", files).toPath());
	}

	@Test
	void sortFilesOrdersIntegerKeysNumericallyAcrossChunksAndStringKeysIgnoringCase() throws Exception {
		// LINK_ID is NUMBER(10), so keys compare as numbers and rows of both files merge into one
		// order: 9 before 10 before 55 before 100, where a text sort would put 10 and 100 first.
		Table links = new Table("RDF_LINK", false);
		links.addColumn("LINK_ID NUMBER(10) NOT NULL");
		links.addColumn("NAME VARCHAR2(10)");
		links.createPrimaryKey("PK", "LINK_ID");
		assertEquals(List.of("2\tb", "9\ta", "10\tc", "55\t", "100\td"),
				sort(links, gz("a.txt.gz", "10\tc\n9\ta\n100\td\n"), gz("b.txt.gz", "55\t\n2\tb\n")));

		// Text keys compare without case: a and A tie on CODE and are ordered by SEQ, 1 before 2,
		// and C comes after b.
		Table names = new Table("RDF_NAME", false);
		names.addColumn("CODE VARCHAR2(10) NOT NULL");
		names.addColumn("SEQ NUMBER(3) NOT NULL");
		names.createPrimaryKey("PK", "CODE, SEQ");
		assertEquals(List.of("a\t1", "A\t2", "b\t1", "C\t1"), sort(names, gz("c.txt.gz", "b\t1\nC\t1\nA\t2\na\t1\n")));
	}

	@Test
	void sortFilesWritesTheMsSqlCharsetLittleEndianWithMarkAndCrlfRows() throws Exception {
		Table links = new Table("RDF_LINK", false);
		links.addColumn("LINK_ID NUMBER(10) NOT NULL");
		links.createPrimaryKey("PK", "LINK_ID");
		// FF FE is the UTF-16LE byte order mark; each ASCII character takes two bytes, low byte
		// first, and each row ends in CR LF, so two one-digit rows give 14 bytes.
		assertArrayEquals(new byte[] { (byte) 0xFF, (byte) 0xFE, '1', 0, '\r', 0, '\n', 0, '2', 0, '\r', 0, '\n', 0 },
				Files.readAllBytes(sorted(links, "UTF-16LE", gz("l.txt.gz", "2\n1\n")).toPath()));
	}

	private File copyOfSample() throws Exception {
		File copy = new File(temp, "rdf");
		FileUtils.copyDirectory(new File(TestDatabases.sample("rdf_a")), copy);
		return copy;
	}

	/**
	 * Expects the OraParser constructor to throw on the directory and returns the exception's
	 * message.
	 */
	private String refusal(File rdf) {
		return assertThrows(Exception.class, () -> new OraParser(rdf.getAbsolutePath(), null, false, false, false))
				.getMessage();
	}

	@Test
	void oraParserRefusesWhatIsNoRdf() throws Exception {
		File empty = new File(temp, "empty");
		empty.mkdirs();
		// An empty directory has neither oracle/bin nor a plugin script, so this check fails
		// first.
		assertTrue(refusal(empty).startsWith("Couldn't find oracle/bin subdirectory or a plugin rdf_installer.bat"));

		File rdf = copyOfSample();
		File stray = new File(rdf, "docs/notes.txt");
		FileUtils.writeStringToFile(stray, "notes", StandardCharsets.UTF_8);
		// One file in a directory that is no module fails the whole set; the file is deleted right
		// after so the later cases reach the control-file checks.
		assertTrue(refusal(rdf).contains("in directory 'docs' which is not an RDF module directory"));
		stray.delete();

		File ctl = new File(rdf, "corerdf/rdf_node.ctl");
		String columns = FileUtils.readFileToString(ctl, StandardCharsets.UTF_8);
		// columns keeps the untouched text, so each write starts from the original; swapping LAT
		// and LON keeps the count but breaks the order, while dropping ZLEVEL leaves 4 of 5
		// columns.
		FileUtils.writeStringToFile(ctl, columns.replace("LAT,\nLON,", "LON,\nLAT,"), StandardCharsets.UTF_8);
		assertTrue(refusal(rdf).startsWith("Table RDF_NODE's column definitions in control file don't fit"));
		FileUtils.writeStringToFile(ctl, columns.replace("ZLEVEL,\n", ""), StandardCharsets.UTF_8);
		assertEquals("Table RDF_NODE has 5 columns, but loaderfile lists 4 columns", refusal(rdf));

		// the count is not checked for SDO tables: a loader file that lists fewer columns is read
		File plugin = new File(temp, "plugin");
		FileUtils.copyDirectory(new File(TestDatabases.sample("plugin")), plugin);
		FileUtils.writeStringToFile(new File(plugin, "sdo/stl_sdo_junction.ctl"),
				"LOAD DATA\nINTO TABLE STL_SDO_JUNCTION\nFIELDS TERMINATED BY '\t'\n(JUNCTION_ID)\n", StandardCharsets.UTF_8);
		// The table is still read, and its control file is filed under sdo, the directory it sits
		// in.
		assertTrue(new OraParser(plugin.getAbsolutePath(), null, true, false, false).tables.get("STL_SDO_JUNCTION")
				.getControlFiles().containsKey("sdo"));
	}

	@Test
	void oraParserReadsKeysAndSkipsWktUnlessAsked() throws Exception {
		OraParser parser = new OraParser(TestDatabases.sample("rdf_a"), null, false, false, false);
		// With the last two arguments false, WKT_LINK is not read.
		assertFalse(parser.tables.containsKey("WKT_LINK"));
		Table link = parser.tables.get("RDF_LINK");
		assertEquals(List.of("LINK_ID"), link.getPrimaryKey().keyColumns);
		assertEquals("RDF_NODE", link.foreignKeys.get(1).referencedTable);
		assertEquals("BRIDGE IN ('Y', 'N')", link.constraints.get(0).condition);
		// indexes holds whole CREATE INDEX statements, matched here word for word, including the
		// space before the semicolon.
		assertTrue(parser.indexes.contains("CREATE INDEX NX_RDF_LINK_REF_NODE ON RDF_LINK (REF_NODE_ID) ;"));

		// With the last two arguments true, WKT_LINK is read under the MERGE_ prefix, as is the
		// table its first foreign key references, and that key's name starts with FKM_.
		OraParser merge = new OraParser(TestDatabases.sample("rdf_a"), null, false, true, true);
		Table wktLink = merge.tables.get("WKT_LINK");
		assertEquals("MERGE_WKT_LINK", wktLink.dbTableName);
		assertEquals("MERGE_RDF_LINK", wktLink.foreignKeys.get(0).referencedTable);
		assertTrue(wktLink.foreignKeys.get(0).fKeyName.startsWith("FKM_"));
	}

	/**
	 * The table name is passed on because addColumn depends on it, as the RDF_LINK case at the end
	 * shows.
	 */
	private Column column(String tableName, String definition) {
		Table t = new Table(tableName, false);
		t.addColumn(definition);
		return t.columns.get(0);
	}

	/**
	 * Compares type code, size, precision and nullability as one list, so a failure shows all
	 * four, labelled with the definition.
	 */
	private void assertColumn(String definition, int type, int size, int precision, boolean nullable) {
		Column c = column("T", definition);
		assertEquals(List.of(type, size, precision, nullable), List.of(c.type, c.size, c.precision, c.isNullable()), definition);
	}

	@Test
	void addColumnReadsOracleTypesAndSizes() {
		// Column names are upper-cased.
		assertEquals("NODE_ID", column("T", "node_id NUMBER(10) NOT NULL").name);
		// Type codes as asserted here: 3 integer NUMBER, 4 NUMBER with a scale, 2 VARCHAR2, 1
		// CHAR, 9 SDO_GEOMETRY, 5 BLOB, 6 CLOB, 0 DATE.
		assertColumn("NODE_ID NUMBER(10) NOT NULL", 3, 10, 0, false);
		// an indented column line
		assertColumn("\tNODE_ID NUMBER(10) NOT NULL", 3, 10, 0, false);
		// The scale follows a semicolon: NUMBER(10;5) gives size 10, precision 5 and type 4.
		assertColumn("MIN_X NUMBER(10;5)", 4, 10, 5, true);
		// A NUMBER with no size gets size 12 and stays an integer.
		assertColumn("COUNT NUMBER", 3, 12, 0, true);
		// The CHAR unit is dropped and the size is 30.
		assertColumn("NAME VARCHAR2(30 CHAR)", 2, 30, 0, true);
		assertColumn("FLAG CHAR(1) NULL", 1, 1, 0, true);
		assertColumn("SHAPE MDSYS.SDO_GEOMETRY", 9, 0, 0, true);
		assertColumn("DATA BLOB", 5, 0, 0, true);
		assertColumn("TEXT CLOB", 6, 0, 0, true);
		assertColumn("STAMP DATE", 0, 0, 0, true);
		// admin place columns of RDF_LINK stay nullable
		assertTrue(column("RDF_LINK", "LEFT_ADMIN_PLACE_ID NUMBER(10) NOT NULL").isNullable());
	}
}
