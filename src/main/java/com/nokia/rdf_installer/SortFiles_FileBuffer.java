/*
 * Wraps one sorted chunk file as a one-row lookahead reader for the k-way merge. The constructor
 * opens the file as UTF-8 and reads the first row. peek() shows the current row without consuming
 * it, and pop() returns it and reads the next. Integer primary-key columns are parsed to Long, so
 * rows compare the same way as in the chunk sort.
 */
package com.nokia.rdf_installer;

import java.io.BufferedReader;
import java.io.Closeable;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;

class SortFiles_FileBuffer implements Closeable
{
  public static int BUFFERSIZE = 2048;
  public BufferedReader fbr;
  public File originalfile;
  /**
   * Current parsed row; it is null whenever empty is true, so peek() yields null once the file is
   * exhausted.
   */
  private Object[] cache;
  private boolean empty;
  private String columnSeparator;
  private int[] primaryKeyPositions;
  private boolean[] primaryKeyColumnIsInteger;

  public SortFiles_FileBuffer(File f
  		, String columnSeparator
  		, int[] primaryKeyPositions
  		, boolean[] primaryKeyColumnIsInteger
  	) throws IOException
  {
    originalfile = f;
    this.columnSeparator = columnSeparator;
    this.primaryKeyPositions = primaryKeyPositions;
    this.primaryKeyColumnIsInteger = primaryKeyColumnIsInteger;
    fbr = new BufferedReader(new InputStreamReader(new FileInputStream(f), "UTF-8"), BUFFERSIZE);
    // Reading ahead here lets empty() report a zero-length chunk before the buffer is ever queued.
    readNextLineFromFile();
  }

  public boolean empty()
  {
    return empty;
  }

  private void readNextLineFromFile() throws IOException
  {
    try 
    {
      String line = fbr.readLine(); 
      if (line == null)
      {
        empty = true;
        cache = null;
      }
      else
      {
        // Limit -1 keeps trailing empty fields, so a row whose last columns are empty still has
        // one entry per column.
        String[] fields = line.split(columnSeparator, -1);
        Object[] columns = new Object[fields.length];
        for (int i=0; i<columns.length; i++) columns[i] = fields[i];
        for (int ip = 0; ip < primaryKeyPositions.length; ip++)
        {
          int i = primaryKeyPositions[ip];  
        	if (primaryKeyColumnIsInteger[ip]) // if this column is a primary key column and it has an integer value
          	columns[i] = Long.parseLong((String)columns[i]);
        }
        cache = columns;
        empty = false;
      }
    } catch (EOFException e)
    {
      empty = true;
      cache = null;
    }
  }

	@Override
	public void close() throws IOException {
		fbr.close();
	}

  public Object[] peek()
  {
    return ( empty()? null : cache );
  }

  public Object[] pop() throws IOException
  {
    Object[] answer = peek();  
    readNextLineFromFile(); // this could be until EOF, and thus 'empty'
    return answer;
  }
  
 

}
