/*
 * Starts the installer's main with the running java binary and class path, working in the temp
 * directory, and checks its combined output and the file it writes. With -jdbcurl XML no database
 * is used. The schema read from rdf_a goes into RDF_schema.xml in the working directory, which the
 * test reads with dom4j and XPath.
 */
package com.nokia.rdf_installer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.dom4j.Document;
import org.dom4j.Element;
import org.dom4j.io.SAXReader;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the program's main in a child JVM, as a user runs it.
 */
class RDFInstallerMainTest {
	@TempDir
	File temp;

	private String run(String... args) throws Exception {
		List<String> command = new ArrayList<>(List.of(System.getProperty("java.home") + "/bin/java", "-cp",
				System.getProperty("java.class.path"), RDFInstaller.class.getName()));
		command.addAll(List.of(args));
		// stderr is merged into stdout so one read takes both; reading to the end before waitFor
		// keeps a full pipe from blocking the child.
		Process p = new ProcessBuilder(command).directory(temp).redirectErrorStream(true).start();
		String output = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// Every run must exit with 0, usage errors included, and the output serves as the failure
		// message.
		assertEquals(0, p.waitFor(), output);
		return output;
	}

	/**
	 * Joins the element's attribute values in document order, separated by single spaces.
	 */
	private static String attributes(Element e) {
		String s = "";
		for (Object a : e.attributes())
			s += (s.isEmpty() ? "" : " ") + ((org.dom4j.Attribute) a).getValue();
		return s;
	}

	@Test
	void writesSchemaAsXml() throws Exception {
		String output = run("-jdbcurl", "XML", "-rdfdir", TestDatabases.sample("rdf_a"));
		File xml = new File(temp, "RDF_schema.xml");
		assertTrue(output.contains("Database schema written into " + xml.getAbsolutePath()), output);

		Document doc = new SAXReader().read(xml);
		// Without -wkt there are 17 tables; the run with -wkt below gives 22.
		assertEquals(17, doc.selectNodes("/database/schema/table").size());
		List<String> columns = new ArrayList<>();
		// The union yields MIN_X of RDF_LAYER_BOUNDARIES, then every RDF_LINK column, which come
		// out in alphabetical order; each entry reads name, type, size, precision and a flag.
		for (Object c : doc.selectNodes("//table[@name='RDF_LAYER_BOUNDARIES']/column[@name='MIN_X'] | //table[@name='RDF_LINK']/column"))
			columns.add(attributes((Element) c));
		assertEquals(List.of("MIN_X DECIMAL 10 5 false", "BRIDGE CHAR 1 0 false", "LEFT_ADMIN_PLACE_ID INT 10 0 true",
				"LEFT_POSTAL_AREA_ID INT 10 0 true", "LINK_ID INT 10 0 false", "NONREF_NODE_ID INT 10 0 false",
				"REF_NODE_ID INT 10 0 false", "RIGHT_ADMIN_PLACE_ID INT 10 0 true", "RIGHT_POSTAL_AREA_ID INT 10 0 true",
				"TUNNEL CHAR 1 0 false"), columns);
		assertEquals("CF_ID", doc.valueOf("//table[@name='RDF_CF_NODE']/primary_key[@name='PK_RDF_CF_NODE']/colRef[1]/@name"));
		// The index attributes give its name and true, followed by its two columns in order.
		assertEquals("UK_RDF_VIRTUAL_CONNECTION true REF_NODE_ID NONREF_NODE_ID",
				attributes((Element) doc.selectSingleNode("//table[@name='RDF_VIRTUAL_CONNECTION']/index")) + " "
						+ doc.valueOf("//table[@name='RDF_VIRTUAL_CONNECTION']/index/colRef[1]/@name") + " "
						+ doc.valueOf("//table[@name='RDF_VIRTUAL_CONNECTION']/index/colRef[2]/@name"));
		String fk = "//table[@name='RDF_LINK']/foreign_key[@name='FK_RDF_LINK_NONREF_NODE']";
		assertEquals("RDF_NODE NONREF_NODE_ID NODE_ID",
				doc.valueOf(fk + "/@ref_table") + " " + attributes((Element) doc.selectSingleNode(fk + "/column")));

		// The second run writes the same file again, now with the WKT tables.
		run("-jdbcurl", "XML", "-rdfdir", TestDatabases.sample("rdf_a"), "-wkt");
		assertEquals(22, new SAXReader().read(xml).selectNodes("/database/schema/table").size());
	}

	@Test
	void usageErrors() throws Exception {
		String output = run("-jdbcurl", "XML", "-verbose");
		assertTrue(output.contains("Invalid argument -verbose") && output.contains("Usage:"), output);
		output = run("-jdbcurl", "jdbc:postgresql://127.0.0.1:5432/rdf", "-rdfdir", TestDatabases.sample("rdf_a"));
		assertTrue(output.contains("Error: Arguments -jdbcUrl, -rdfDir and -tempDir are mandatory") && output.contains("Usage:"),
				output);
	}
}
