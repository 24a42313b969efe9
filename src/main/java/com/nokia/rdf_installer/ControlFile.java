/*
 * Holds loader settings for one module and table: charset, terminator, data file paths, clipped
 * data file paths, the first control file's path and an integer mode beside two mode constants.
 */
package com.nokia.rdf_installer;

import java.util.ArrayList;

public class ControlFile {
    public static final int MODE_INSERT = 1;
    public static final int MODE_APPEND = 2;

    public ControlFile(String module, Table table) {
        this.module = module;
        this.table = table;
    }

    public String filePathOfFirstControlFile;
    public String module;
    public Table table;
    String loaderfileCharset = null;
    String loaderfileTerminator = null;
    public ArrayList<String> datafiles = new ArrayList<>();
    public ArrayList<String> clipping_clippedDatafiles = new ArrayList<>();
    int mode;
}
