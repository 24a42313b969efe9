package com.nokia.rdf_installer.clip;

import com.nokia.rdf_installer.ControlFile;
import com.nokia.rdf_installer.Table;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.HashSet;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;

import org.apache.log4j.Logger;

public final class FilterReference {
    /**
     * These are initial-capacity hints for the HashSet; 16384 is used whenever no size is passed.
     */
    public static int FILTER_REF_DEFAULT_INIT_SIZE = 16384;
    public static int FILTER_REF_SMALL_INDEX_INIT_SIZE = 8192;
    public static int FILTER_REF_MEDIUM_INDEX_INIT_SIZE = 32768;
    public static int FILTER_REF_LARGE_INDEX_INIT_SIZE = 65536;
    public static int FILTER_REF_HUGE_INDEX_INIT_SIZE = 131072;

    /**
     * This field is public and callers read it directly. Constructors that take initSize replace
     * the default set that this initializer creates.
     */
    public HashSet<String> filter = new HashSet<>(FILTER_REF_DEFAULT_INIT_SIZE);
    public String name;

    public FilterReference(String name) {
        this.name = name;
    }

    public FilterReference(String name, int initSize) {
        this.name = name;
        filter = new HashSet<>(initSize);
    }

    /**
     * Allowed only on a clipped table. Every clipped data file of every control file is read, each
     * line is split on tabs, and the value at each requested column position is added. With limit
     * -1, trailing empty fields are kept: "7\tabc\t" with indexes {0,2} adds "7" and "". A line
     * with too few fields throws ArrayIndexOutOfBoundsException.
     */
    public FilterReference(String name, Table table, String[] referenceColumns) throws Exception {
        this.name = name;
        if (!table.clipping_isClipped)
            throw new Exception("Unable to create a filter reference file on unclipped table " + table.name);

        Logger.getLogger(getClass()).info("Creating reference list " + name + " from " + table.name + "." + join(referenceColumns, ","));
        for (ControlFile lf : table.getControlFiles().values()) {
            int[] indexes = table.getColumnIndexes(referenceColumns);
            for (String df : lf.clipping_clippedDatafiles) {
                try (FileInputStream fis = new FileInputStream(df);
                        BufferedReader br = new BufferedReader(new InputStreamReader(df.endsWith(".gz") ? new GZIPInputStream(fis) : fis, Filter.UTF8))) {
                    String line;
                    // The tab pattern is compiled once per file, not once per line.
                    Pattern p = Pattern.compile("\t");
                    while ((line = br.readLine()) != null) {
                        String[] ids = p.split(line, -1);
                        for (int i = 0; i < indexes.length; i++) {
                            this.filter.add(ids[indexes[i]]);
                        }
                    }
                }
            }
        }
        Logger.getLogger(getClass()).info("Created reference list " + name + ", it contains " + getLength() + " values");
    }

    /**
     * Behaves like the constructor above, but with the given initial capacity and a timed log
     * line.
     */
    public FilterReference(String name, Table table, String[] referenceColumns, int initSize) throws Exception {
        this.name = name;
        this.filter = new HashSet<>(initSize);
        long start = System.currentTimeMillis();

        if (!table.clipping_isClipped)
            throw new Exception("Unable to create a filter reference file on unclipped table " + table.name);

        Logger.getLogger(getClass()).info("Creating reference list " + name + " from " + table.name + "." + join(referenceColumns, ","));
        for (ControlFile lf : table.getControlFiles().values()) {
            int[] indexes = table.getColumnIndexes(referenceColumns);
            for (String df : lf.clipping_clippedDatafiles) {
                try (FileInputStream fis = new FileInputStream(df);
                     BufferedReader br = new BufferedReader(new InputStreamReader(df.endsWith(".gz") ? new GZIPInputStream(fis) : fis, Filter.UTF8))) {
                    String line;
                    Pattern p = Pattern.compile("\t");
                    while ((line = br.readLine()) != null) {
                        String[] ids = p.split(line, -1);
                        for (int i = 0; i < indexes.length; i++) {
                            this.filter.add(ids[indexes[i]]);
                        }
                    }
                }
            }
        }
        long end = System.currentTimeMillis();
        // Integer division of milliseconds by 60000 rounds down: 59000 ms logs 0 min and 90000 ms
        // logs 1 min.
        Logger.getLogger(getClass()).info("Created reference list " + name + ", it contains " + getLength() + " values, "+((end-start) / 60000)+" min");
    }

    /**
     * Duplicate records collapse into one entry, so getLength can be smaller than records.length.
     */
    public FilterReference(String name, String[] records) {
        this.name = name;
        for (String r : records)
            this.filter.add(r);
    }
    public FilterReference(String name, String[] records, int initSize) {
        this.name = name;
        this.filter = new HashSet<>(initSize);

        for (String r : records)
            this.filter.add(r);
    }

    public FilterReference(String name, HashSet<String> records) {
        this.name = name;
        for (String r : records)
            this.filter.add(r);
        Logger.getLogger(getClass()).info("Added " + this.filter.size() + " values to ref " + name);
    }

    public FilterReference(String name, HashSet<String> records, int initSize) {
        this.name = name;
        this.filter = new HashSet<>(initSize);

        for (String r : records)
            this.filter.add(r);
        Logger.getLogger(getClass()).info("Added " + this.filter.size() + " values to ref " + name);
    }

    /**
     * The log reports records.length, not the growth of the set: adding ["a","a"] logs 2 though at
     * most one value is new.
     */
    public void addRecords(String[] records) {
        for (String r : records)
            this.filter.add(r);
        Logger.getLogger(getClass()).info("Added " + records.length + " values to ref " + name);
    }

    public void addRecords(FilterReference addRefs) {
        for (String r : addRefs.filter)
            this.filter.add(r);
        Logger.getLogger(getClass()).info("Added " + addRefs.getLength() + " values to ref " + name);
    }

    /**
     * Adds each value of addRefs that is missing from condRefs. The counter counts every value
     * that passes this test, even one already present here.
     */
    public void addRecordsConditionally(FilterReference addRefs, FilterReference condRefs) {
        int numRefsAdded = 0;

        for (String r : addRefs.filter) {
            if (!condRefs.filter.contains(r)) {
                this.filter.add(r);
                numRefsAdded++;
            }
        }
        Logger.getLogger(getClass()).info("Added " + numRefsAdded + " values to ref " + name);
    }

    public void deleteRecords(String[] records) {
        for (String r : records)
            this.filter.remove(r);
        Logger.getLogger(getClass()).info("Removed " + records.length + " values from index");
    }

    public void deleteRecords(FilterReference ref) {
        for (String r : ref.filter)
            this.filter.remove(r);
        Logger.getLogger(getClass()).info("Removed " + ref.getLength() + " values from index");
    }
    /**
     * Builds a new set of the values here that are not in ref; neither this set nor ref changes.
     */
    public FilterReference nonMatchingRecords(FilterReference ref) {
        FilterReference nonMatchingRefs = new FilterReference("Values from "+name+" that are not in "+ref.name);
        for (String r : this.filter)
            if (!ref.filter.contains(r)) nonMatchingRefs.addRecord(r);
        Logger.getLogger(getClass()).info("Ref contains "+ nonMatchingRefs.filter.size() +" values that are not in ref " + ref.name);
        return nonMatchingRefs;
    }

    /**
     * Unlike the table constructors, this does not require a clipped table. The count in the log
     * is the real growth of the set, taken from getLength before and after.
     */
    public void addRecords(Table table, String[] referenceColumns) throws Exception {
        String refName = join(referenceColumns, ",");
        long prevCnt = getLength();

        Logger.getLogger(getClass()).info("Adding to reference list from " + table.name + "." + refName);
        for (ControlFile lf : table.getControlFiles().values()) {
            int[] indexes = table.getColumnIndexes(referenceColumns);
            for (String df : lf.clipping_clippedDatafiles) {
                try {
                    readFromFile(df, indexes);
                } catch (EOFException e) {
                    Logger.getLogger(getClass()).warn("File seems to be empty: "+df);
                }
            }
        }
        Logger.getLogger(getClass()).info("Added " + (getLength() - prevCnt) + " values to ref " + this.name);
    }

    /**
     * Parses the file the same way as the table constructors and adds to the existing set without
     * clearing it.
     */
    public void readFromFile(String filename, int[] columnIds) throws IOException {
        try (FileInputStream fis = new FileInputStream(filename);
                BufferedReader br = new BufferedReader(new InputStreamReader(filename.endsWith(".gz") ? new GZIPInputStream(fis) : fis, Filter.UTF8))) {
            String line;
            Pattern p = Pattern.compile("\t");
            while ((line = br.readLine()) != null) {
                String[] ids = p.split(line, -1);
                for (int i = 0; i < columnIds.length; i++) {
                    this.filter.add(ids[columnIds[i]]);
                }
            }
        }
    }

    public boolean contains(String id) {
        return this.filter.contains(id);
    }

    public long getLength() {
        return this.filter.size();
    }

    public void addRecord(String key) {
        this.filter.add(key);
    }

    /**
     * Returns "" for null. A separator goes before each element once the result is non-empty:
     * ["a","b"] gives "a,b", but ["","b"] gives "b".
     */
    private static String join(String[] strings, String separator) {
        if (strings == null) return "";
        String r = "";
        for (String s : strings) {
            r += (r.isEmpty() ? "" : separator) + s;
        }
        return r;
    }
}
