/*
 * Builds an XML description of a table schema and writes it to a stream, with all the work done in
 * the constructor. A database root holds one schema element, which gets one table element per
 * table. Each table element holds its columns, then its keys, then its foreign keys. The document
 * is pretty-printed to the given stream, and the writer is then flushed and closed.
 * decodeColumnDataType turns each column's integer type code into the text stored in the type
 * attribute.
 */
package com.nokia.rdf_installer;

import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Map;

import org.dom4j.Document;
import org.dom4j.DocumentHelper;
import org.dom4j.Element;
import org.dom4j.io.OutputFormat;
import org.dom4j.io.XMLWriter;

public class WriteDbSchemaAsXML {
    private static final String TAG_SIZE = "size";
    private static final String TAG_PRECISION = "precision";
    private static final String TAG_REF_TABLE = "ref_table";
    private static final String TAG_COL_REF = "colRef";
    private static final String TAG_INDEX = "index";
    private static final String TAG_UNIQUE = "unique";
    private static final String TAG_PRIMARY_KEY = "primary_key";
    private static final String TAG_NULLABLE = "nullable";
    private static final String TAG_TYPE = "type";
    private static final String TAG_COLUMN = "column";
    private static final String TAG_SCHEMA = "schema";
    private static final String TAG_DATABASE = "database";
    private static final String TAG_NAME = "name";
    private static final String TAG_TABLE = "table";

    /**
     * Every table and column needs a non-null name for sorting, and every column needs a non-null
     * size, because size is converted with toString.
     */
    public WriteDbSchemaAsXML(Map<String, Table> tables, OutputStream createOut) throws IOException {
        Document document = DocumentHelper.createDocument();
        Element rootElm = document.addElement(TAG_DATABASE);
        Element schemaElm = rootElm.addElement(TAG_SCHEMA);

        // Tables are copied and sorted by name so the output order does not depend on the map's
        // iteration order. String.compareTo is case-sensitive, so "Zeta" sorts before "alpha".
        ArrayList<Table> sorted = new ArrayList<>(tables.values().size());
        sorted.addAll(tables.values());
        Collections.sort(sorted, new Comparator<Table>() {
            @Override
            public int compare(Table o1, Table o2) {
                return o1.name.compareTo(o2.name);
            }
        });

        for (Table tab : sorted) {
            // TABLE ELM
            Element tabElm = schemaElm.addElement(TAG_TABLE);
            tabElm.addAttribute(TAG_NAME, tab.name);

            // Sorting a copy leaves tab.columns in its own order for other users of the table.
            ArrayList<Column> columns_sorted = new ArrayList<>(tab.columns.size());
            columns_sorted.addAll(tab.columns);
            Collections.sort(columns_sorted, new Comparator<Column>() {
                @Override
                public int compare(Column o1, Column o2) {
                    return o1.name.compareTo(o2.name);
                }
            });

            for (Column col : columns_sorted) {
                // COLUMN ELM
                Element colElm = tabElm.addElement(TAG_COLUMN);
                colElm.addAttribute(TAG_NAME, col.name);
                colElm.addAttribute(TAG_TYPE, decodeColumnDataType(col.type));
                colElm.addAttribute(TAG_SIZE, col.size.toString());
                // precision is turned into text with String.valueOf, while size is an object
                // turned into text with toString.
                colElm.addAttribute(TAG_PRECISION, String.valueOf(col.precision));
                colElm.addAttribute(TAG_NULLABLE, String.valueOf(col.isNullable()));
            }

            // Keys and foreign keys keep the order of their lists; only tables and columns are
            // sorted.
            for (Table.Key key : tab.keys) {
                // A primary key gives primary_key and a unique key a unique index. Every other type
                // gives a non-unique index.
                boolean isPK = key.type == Table.Key.PRIMARY;
                Element keyElm;
                if (isPK) {
                    // PK ELM
                    keyElm = tabElm.addElement(TAG_PRIMARY_KEY);
                    keyElm.addAttribute(TAG_NAME, key.keyName);
                } else {
                    // INDEX ELM
                    keyElm = tabElm.addElement(TAG_INDEX);
                    keyElm.addAttribute(TAG_NAME, key.keyName);
                    // The unique attribute is "true" only for UNIQUE; for any type other than
                    // PRIMARY or UNIQUE it is "false".
                    keyElm.addAttribute(TAG_UNIQUE, String.valueOf(key.type == Table.Key.UNIQUE));
                }
                for (String colRef : key.keyColumns) {
                    Element colRefElm = keyElm.addElement(TAG_COL_REF);
                    colRefElm.addAttribute(TAG_NAME, colRef);
                }
            }

            for (Table.ForeignKey fk : tab.foreignKeys) {
                // FK ELM
                Element fkElm = tabElm.addElement("foreign_key");
                fkElm.addAttribute(TAG_NAME, fk.fKeyName);
                fkElm.addAttribute(TAG_REF_TABLE, fk.referencedTable);
                // Columns are paired by position, and the loop runs to the size of
                // referencedColumns, so fKeyColumns needs at least that many entries. For example,
                // fKeyColumns [A,B] and referencedColumns [X,Y] give column name=A colRef=X, then
                // name=B colRef=Y.
                for(int colSeq = 0; colSeq < fk.referencedColumns.size(); colSeq++){
                    // FK:COLUMN ELM
                    Element colPair = fkElm.addElement(TAG_COLUMN);
                    colPair.addAttribute(TAG_NAME, fk.fKeyColumns.get(colSeq));
                    colPair.addAttribute(TAG_COL_REF, fk.referencedColumns.get(colSeq));
                }
            }
        }

        // The pretty-print format adds newlines and indentation between elements.
        XMLWriter writer = new XMLWriter(createOut, OutputFormat.createPrettyPrint());
        writer.write( document );
        writer.flush();
        writer.close();
    }


    /**
     * Codes 1 to 6 and 9 each map to a fixed name; 7, 8 and any other value give "UNKNOWN". For
     * example, 4 gives "DECIMAL".
     */
    private static String decodeColumnDataType(int columnType) {
        switch (columnType) {
            case 1:
                return "CHAR";
            case 2:
                return "VARCHAR";
            case 3:
                return "INT";
            case 4:
                return "DECIMAL";
            case 5:
                return "BLOB";
            case 6:
                return "CLOB";
            case 9:
                return "SDO";
            default:
                return "UNKNOWN";
        }
    }
}
