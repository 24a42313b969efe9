/*
 * Holds the shared state of a record filter: a Condition, a source path, an optional target path,
 * a compare mode and a result counter. This class only sets the counter to zero, and
 * getResultCount returns its current value. The static helpers open UTF-8 text readers and writers
 * on files. Both helpers add gzip compression when the file name ends with ".gz".
 */
package com.nokia.rdf_installer.clip;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

public abstract class Filter {
    /**
     * "UTF8" is a charset name that Java accepts for UTF-8 in InputStreamReader and
     * OutputStreamWriter.
     */
    public static final String UTF8 = "UTF8";

    protected final Condition condition;
    protected final String sourceFile;
    protected final String targetFile;
    protected int compareMode;
    protected long cnt;

    public Filter(Condition condition,
           String sourceFile,
           String targetFile,
           int compareMode) throws Exception {
        this.condition = condition;
        this.sourceFile = sourceFile;
        this.targetFile = targetFile;
        this.compareMode = compareMode;
        this.cnt = 0;
    }

    /**
     * With this constructor targetFile stays null.
     */
    public Filter(Condition condition,
           String sourceFile,
           int compareMode, int filterWriteMode) throws Exception {
        this.condition = condition;
        this.sourceFile = sourceFile;
        this.targetFile = null;
        this.compareMode = compareMode;
        this.cnt = 0;
    }

    /**
     * The ".gz" check is case-sensitive, so "data.GZ" is read as plain text.
     */
    protected static BufferedReader getReader(String fileName) throws IOException {
        InputStream fis = new FileInputStream(fileName);
        if (fileName.endsWith(".gz")) {
            // GZIPInputStream reads the gzip header in its constructor and throws IOException if
            // that fails. The file stream is closed before rethrowing so its handle is not left
            // open.
            try {
                fis = new GZIPInputStream(fis);
            } catch (IOException e) {
                fis.close();
                throw e;
            }
        }
        InputStreamReader isr = new InputStreamReader(fis,UTF8);
        BufferedReader br = new BufferedReader(isr);
        return br;
    }

    /**
     * Missing parent directories are created first. FileOutputStream then creates the file or
     * truncates an existing one.
     */
    protected static Writer getWriter(String fileName) throws IOException {
        File parentDir = new File(fileName).getParentFile();
        if(parentDir != null && !parentDir.exists() ) {
            parentDir.mkdirs();
        }

        OutputStream fos = new FileOutputStream(fileName);
        // The caller must close the returned writer; only then is buffered text written out and,
        // for ".gz", the gzip trailer finished.
        if (fileName.endsWith(".gz"))    fos = new GZIPOutputStream(fos);
        OutputStreamWriter osw = new OutputStreamWriter(fos,UTF8);
        BufferedWriter bw = new BufferedWriter(osw);
        return bw;
    }

    public long getResultCount() {
        return cnt;
    }

}
