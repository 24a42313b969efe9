package com.nokia.rdf_installer;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.PriorityQueue;
import java.util.zip.GZIPInputStream;

import org.apache.log4j.Logger;

/**
 * This class is to sort table dump files in memory on Primary Keys
 * 
 */
public class SortFiles {

	private Table m_ptrTable; // for Primary Key information
	private static final int MAX_CHUNK_SIZE = 500000;
	private String columnSeparator;

	Logger log;
	private String outputCharset;
	private boolean collapseSdoColumns;
	
  /**
   * Sorts every gzipped input file in chunks into temp files, then merges all chunks into the
   * single outputfile. All inputs share one chunk list, so the output is one sorted file holding
   * the rows of every input. At least one input file is needed: with none the merge queue gets
   * capacity 0, and PriorityQueue rejects that.
   */
  public SortFiles(Logger log,
		List<String> inputfiles,		  
		String tempDir, 
		String outputfile,
		String outputCharset,
		Table ptrTable,
		String columnSeparator,
		boolean collapseSdoColumns
		)
    throws Exception
  {
  	this.log = log;
  	this.outputCharset = outputCharset;
  	this.m_ptrTable = ptrTable;
  	this.columnSeparator = columnSeparator;
  	this.collapseSdoColumns = collapseSdoColumns;
  	
  	Comparator<Object[]> comparator = new Comparator<Object[]>()
    {
      @Override
      public int compare(Object[] r1, Object[] r2)
      {
      	// Compares only primary-key columns, in table column order. The first differing column
      	// decides. Integer keys hold Long values here, other keys are compared as String ignoring
      	// case.
      	for (int ci=0; ci<m_ptrTable.getPrimaryKeyColumnIndexes().length; ci++)
      	{
          int i = m_ptrTable.getPrimaryKeyColumnIndexes()[ci];
          long diff ;
        	if (m_ptrTable.getPrimaryKeyColumnsAreInteger()[ci])
             diff = ((Long)r1[i] - (Long)r2[i]);
        	else
          		diff = ((String)r1[i]).compareToIgnoreCase((String)r2[i]);
        	
         	// The long difference is reduced to -1 or 1 rather than being returned as an int.
         	if (diff != 0) 
						return (diff < 0 ? -1 : 1);
      	}
				return 0;
      }
    };    
    
  	ArrayList <File> fileList = new ArrayList<File>();
  	for (String inputfile:inputfiles)
  	{
  		// sort and create temporary files
  		log.debug("  sorting file " + inputfile + "...");
  		sortInBatch(new File(inputfile), tempDir, fileList, comparator);
  	}
  	java.lang.Runtime.getRuntime().gc(); 
		log.debug("  merging " + fileList.size() + " sorted chunk files... ["+new Date()+"]");
		
		// outputfile must contain the file.separator, which defaults to "\\" when the property is
		// unset. Without one, lastIndexOf gives -1 and substring throws.
		String strCreateDirectories = outputfile.substring(0, outputfile.lastIndexOf(System.getProperty("file.separator", "\\")));
		new File(strCreateDirectories).mkdirs();
		// merge temporary files into one
  	mergeSortedFiles(fileList, new File(outputfile), comparator); 
  }

  private void sortInBatch(File file, String tempDir, List<File> files, Comparator<Object[]> cmp) throws Exception
  {
  	if (!file.getName().toLowerCase().endsWith(".gz"))
  		throw new Exception("Expect gzipped files, not '" + file.getName() + "'");
    try (FileInputStream fis = new FileInputStream(file); BufferedReader fbr = new BufferedReader(new InputStreamReader(new GZIPInputStream(fis, 65536), "UTF-8")))
    {
      int chunkSize = MAX_CHUNK_SIZE;
      if (file.getName().toLowerCase().contains("wkt_") || file.getName().toLowerCase().contains("sdo_"))
      	chunkSize = chunkSize / 10;  // geometry files get smaller chunks
      List<Object[]> tmplist =  new ArrayList<Object[]>();
      boolean isWktTable = m_ptrTable.name.startsWith("WKT");
    	boolean isSdoTable = m_ptrTable.name.startsWith("SDO") || m_ptrTable.name.startsWith("STL_SDO");
      String line = "";
      // Each pass writes one chunk file. An empty input, or a line count that is an exact multiple
      // of chunkSize, ends with a pass that reads nothing and writes an empty chunk; the merge
      // skips empty chunks and deletes them.
      while (line != null) 
      {
        for (int n=0; n<chunkSize; n++)
        {
          line = fbr.readLine();
          if (line == null) break;
          if (isWktTable)
          {
            // Leading-dot numbers get a zero, e.g. "(.5" becomes "(0.5" and ",.25" becomes
            // ",0.25".
            line = line.replace("(.", "(0.");
            line = line.replace(",.", ",0.");
            line = line.replace(" .", " 0.");
            line = line.replace(columnSeparator + ".", columnSeparator + "0.");
          }
          // sort sdo tables on the composite keys (the first key in combination)
          if (isSdoTable && collapseSdoColumns)
          {
        	  // Keeps the first separator and turns all later ones into commas, leaving two
        	  // columns. With a tab separator, "7\t1\t2" becomes "7\t1,2".
        	  int i = line.indexOf(columnSeparator);
        	  line =  line.substring(0, i+1) + line.substring(i+1).replace(columnSeparator, ",");
          }
          // split reads columnSeparator as a regular expression. The -1 limit keeps trailing empty
          // fields, so rows keep their column count.
          String[] fields = line.split(columnSeparator, -1);
          Object[] columns = new Object[fields.length];
          for (int i=0; i<columns.length; i++) 
          	columns[i] = fields[i];
          for (int ip = 0; ip < m_ptrTable.getPrimaryKeyColumnIndexes().length; ip++)
          {
            int i = m_ptrTable.getPrimaryKeyColumnIndexes()[ip];  
          	if (m_ptrTable.getPrimaryKeyColumnsAreInteger()[ip]) 
            	try
            	{
          			// Parsing to Long gives numeric order, so "10" sorts after "9".
          			columns[i] = Long.parseLong((String)columns[i]);
            	}
          		catch (NumberFormatException e)
              {
                throw new Exception("Invalid primary key number in file '" + file.getAbsolutePath() + "', line '" + line + "', " + (i+1) + "th attribute: '" + columns[i] + "'", e);
              }
          }
          tmplist.add(columns);
        }
        // The chunk number is the running count over all input files, so temp names stay distinct
        // within one run.
        files.add(sortAndSave(tmplist, tempDir, cmp, files.size()));
        tmplist.clear();
      }
    }
  }

  private File sortAndSave(List<Object[]> tmplist, String tempDir, Comparator<Object[]> cmp, int chunkNr) throws IOException
  {
  	if ((chunkNr % 10) == 0)
  	{
  		log.debug("    sorting chunk #" + chunkNr + " of " + tmplist.size() + " records... ["+m_ptrTable.dbTableName+"]");  	
  	}
    Collections.sort(tmplist, cmp);  
    // deleteOnExit is a fallback. The merge deletes each chunk as soon as it is drained.
    File newtmpfile = new File(tempDir + "/" + "TEMP_SORT_" + chunkNr + ".tempsort");
    newtmpfile.deleteOnExit();
    try (BufferedWriter fbw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(newtmpfile), "UTF-8")))
    {
    	{
      	// Performance update: in memory write to sbuffer and only one file.Write
        StringBuffer sb = new StringBuffer(1000);
        for (Object[] r : tmplist) 
        {
          for (int i=0; i<r.length; i++)
          {
            if (i > 0) sb.append(columnSeparator);
            // Integer keys are written back from Long, so "007" comes out as "7".
            sb.append(r[i].toString());
          }
          sb.append('\n');
        }
      	fbw.write(sb.toString());
      }
    }
    return newtmpfile;
  }


  
  private int mergeSortedFiles(List<File> files, File outputfile, final Comparator<Object[]> cmp) throws IOException
  {
    // Buffers are ordered by their current head row, so poll always yields the smallest pending
    // row across all chunks.
    PriorityQueue<SortFiles_FileBuffer> pq = new PriorityQueue<SortFiles_FileBuffer>(files.size(), new Comparator<SortFiles_FileBuffer>()
      {
        @Override
        public int compare(SortFiles_FileBuffer i, SortFiles_FileBuffer j)
        {
          return cmp.compare(i.peek(), j.peek());
        }
      });
    for (File f : files) 
    {
      SortFiles_FileBuffer bfb = new SortFiles_FileBuffer(f, columnSeparator, m_ptrTable.getPrimaryKeyColumnIndexes(), m_ptrTable.getPrimaryKeyColumnsAreInteger()); // line-buffered
      // Empty buffers stay out of the queue, because their peek() is null and the comparator would
      // fail on it; they are closed and their chunk deleted at once.
      if (!bfb.empty())
        pq.add(bfb);
      else
      {
        bfb.close();
        f.delete();
      }
    }
    outputfile.getParentFile().mkdirs();
    // Rows go to outputfile + "___" first, so the final name only appears once the merge has
    // finished writing.
    File tempFile = new File(outputfile.getPath() + "___");
    int rowcounter = 0;
    try {
	    try (BufferedWriter fbw = new BufferedWriter(new OutputStreamWriter(new FileOutputStream(tempFile), outputCharset))) 
	    {
	      // A BOM is written only for UTF-16LE, and only if there is at least one row. UTF-16LE
	      // rows end in CRLF, all others in LF.
	      if (!pq.isEmpty() && outputCharset.equals("UTF-16LE")) // write a BOM for UTF-16LE output
	      	fbw.write("\uFEFF");
	      while (!pq.isEmpty())
	      {
	        SortFiles_FileBuffer bfb = pq.poll();
	        // The buffer is out of the queue while pop() changes its head row. Re-adding it
	        // afterwards keeps the heap order valid.
	        Object[] r = bfb.pop();
	        for (int i=0; i<r.length; i++)
	        {
	          fbw.write((i == 0 ? "" : columnSeparator) + r[i]);
	        }
	        // add new line character
	        fbw.write(outputCharset.equals("UTF-16LE") ? "\r\n" : "\n");
	        rowcounter++;
	        if (bfb.empty())
	        {
	        	bfb.fbr.close();
		        bfb.originalfile.delete();
	        }
	        else 
	        {
	          pq.add(bfb); // add it back
	        }
	        if( ( (rowcounter % 5000000) == 0) && log.isDebugEnabled())
	        	log.debug("    " + rowcounter + " records merged... ["+m_ptrTable.dbTableName+"]");
	      }
	      
	    }
    } finally
    {
      // Closes the readers of chunks still queued when an exception ends the merge.
      for (SortFiles_FileBuffer bfb : pq)
      	bfb.close();
    }
  	Files.move(tempFile.toPath(), outputfile.toPath(), StandardCopyOption.REPLACE_EXISTING); // move tempfile to final position
    return rowcounter;
  }

}
