/*
 * Holds the schema of one table as parsed from its definition: its columns with type, size and
 * nullability, its primary and unique keys, foreign keys, check constraints, and a per-module
 * control file with its data files. createPrimaryKey flags matching entries already in columns as
 * primary and non-null, so columns must be added first. getPrimaryKeyColumnIndexes and
 * getPrimaryKeyColumnsAreInteger then derive key positions and numeric flags from those column
 * flags, and the sort code uses them to parse and compare rows. Clipping counts are summed per
 * module.
 */
package com.nokia.rdf_installer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.apache.log4j.Logger;

public class Table 
{
  public static final String MERGE_TABLE_PREFIX_REPLACE = "MERGE_";     // table name prefix in merge mode
  public String                  name;
  String                 dbTableName;
  public ArrayList<Column>        columns = new ArrayList<Column>();
  ArrayList<Key>           keys = new  ArrayList<Key>();  
  public ArrayList<ForeignKey> foreignKeys = new  ArrayList<ForeignKey>();
  ArrayList<Constraint> constraints = new  ArrayList<Constraint>();
  /**
   * Filled lazily by getControlFile, with one entry per module name.
   */
  private HashMap<String, ControlFile> controlFiles = new HashMap<String, ControlFile>();  // key of hashmap is rdf_module name
  public boolean clipping_isClipped = false;
  public HashMap<String, Long> clipping_count = new HashMap<String, Long>();  // count per rdf_module

  public Table(String name, boolean mergeMode)
  {
    this.name = name;
    // dbTableName is the name the table is created and loaded under. In merge mode it carries
    // the MERGE_ prefix.
    this.dbTableName = (mergeMode ? getMergeTableName(name) : name);
  }
  
  public class Key
  {
    static final int PRIMARY = 1;
    static final int UNIQUE = 2;
    int                type;
    String             keyName;
    ArrayList<String>  keyColumns = new ArrayList<String>();
  }
  
  public class Constraint 
  {
  	String constraintName;
  	String condition;
  }
  
  public class ForeignKey
  {
  	public String                fKeyName;
    public String                referencedTable;
    public ArrayList<String>  fKeyColumns = new ArrayList<String>();
    public ArrayList<String>  referencedColumns = new ArrayList<String>();
  }


  public String toString()
  {
    return name;
  }
  
  /**
   * Column names are trimmed and upper-cased, and matching against columns ignores case, so
   * 'link_id' flags a column named LINK_ID. Columns added after this call are not flagged.
   */
  public void createPrimaryKey(String name, String csvColumns)
  {
    Key primaryKey = new Key();
    primaryKey.keyName = name;
    primaryKey.type = Key.PRIMARY;
    String[] columns = csvColumns.split(",");
    for (int i=0; i<columns.length; i++)
    {
      String c = columns[i].trim().toUpperCase();
      primaryKey.keyColumns.add(c);
      // for each pk column, get primary key attribute
      for (Column col : this.columns)
        if (col.name.equalsIgnoreCase(c)) {col.isPrimaryKey = true; col.setNullable(false);}
    }
    // An earlier primary key is removed before the new one is added, so getPrimaryKey finds this
    // one.
    for (int i=0; i<this.keys.size(); i++)
    {
    	if (this.keys.get(i).type == Key.PRIMARY)
    		this.keys.remove(i);
    }
    
    this.keys.add(primaryKey);
  }

  /**
   * Unlike createPrimaryKey, this leaves the columns' primary-key and nullable flags unchanged.
   */
  public void addUniqueKey(String name, String csvColumns)
	{
	  Key key = new Key();
	  key.keyName = name;
	  key.type = Key.UNIQUE;
	  String[] columns = csvColumns.split(",");
	  for (int i=0; i<columns.length; i++)
	    key.keyColumns.add(columns[i].trim().toUpperCase());
	  this.keys.add(key);
	}
  
  /**
   * Returns the first key of type PRIMARY, or null when none was created.
   */
  public Key getPrimaryKey()
  {
    for (int i=0; i<keys.size(); i++)
    {
    	if (keys.get(i).type == Key.PRIMARY)
    		return(keys.get(i));
    }
    return null;
  }
  
	/**
   * Add constraint to table
   * 
   * @param name
   * @param condition
   */
  public void addCheckConstraint(String name, String condition)
  {
    Constraint c = new Constraint();
    c.constraintName = name;
    c.condition = condition;
    constraints.add(c);
  }


	/**
   * Add foreign key for child table in foreignKeys vector.
   * 
   * @param name
   * @param csvColumns
   * @param referencedTable
   * @param csvRefColumns
   */
  public void addForeignKey(
      String name, 
      String csvColumns,
      String referencedTable,
      String csvRefColumns
  )
  {
    ForeignKey fk = new ForeignKey();
  	fk.fKeyName = name;
    // get columns in referenced table
    String[] refColumns = csvRefColumns.split(",");
    for (int i=0; i<refColumns.length; i++)
      fk.referencedColumns.add(refColumns[i].trim());
    // get columns in referring table
    String[] columns = csvColumns.split(",");
    for (int i=0; i<columns.length; i++)
      fk.fKeyColumns.add(columns[i].trim());
    fk.referencedTable = referencedTable;
    foreignKeys.add(fk);
  }

	/**
	 * Parses one column definition such as 'name VARCHAR2(60 CHAR) NOT NULL'. The first word,
	 * upper-cased, is the name. The rest is checked for NOT NULL and then stripped of all
	 * whitespace before the size is read from the parentheses.
	 */
	public void addColumn(String sqlString) 
	{	
		Column col = new Column();
		int idxBlank = sqlString.trim().indexOf(" ");
		col.name = sqlString.trim().substring(0, (idxBlank==-1? sqlString.trim().length() : idxBlank)).toUpperCase().trim();

		idxBlank = sqlString.trim().indexOf(" ");
		sqlString = sqlString.trim().substring(idxBlank==-1? sqlString.trim().length() : idxBlank); // strip column name
		// Removing the null text, case-insensitively, in either branch keeps it out of the type
		// text matched below.
		if (sqlString.toUpperCase().contains("NOT NULL")) 
			{col.setNullable(false); sqlString = sqlString.replaceAll("(?i)NOT NULL", "");}
		else 
			{col.setNullable(true); sqlString = sqlString.replaceAll("(?i)null", "");} // nullable is the default if not specified
    if (this.name.equalsIgnoreCase("RDF_LINK") && col.name.toUpperCase().endsWith("_ADMIN_PLACE_ID")) // admin place columns in RDF_LINK are nullable
    	col.setNullable(true);
		// Now handling Oracle types 
		sqlString = sqlString.replaceAll("\\s", "");
		col.size = 0;
		// Trace for 'VARCHAR2(60CHAR)': the text in parentheses is '60CHAR'. Removing CHAR gives
		// size 60, and the type text becomes 'VARCHAR2', which starts with CHAR? no, with VARCHAR,
		// so type 2.
		if (sqlString.matches("^[^(]*\\([^\\)]+\\).*"))
		{
			String inParentesis = sqlString.replaceAll("[^\\(]*\\(([^\\)]*)\\).*", "$1");
			inParentesis = inParentesis.replace("CHAR", "").replace("BYTE", "").trim();
			
			// A ';' separates size and precision, so 'NUMBER(10;2)' gives size 10 and precision 2.
			// Without it precision is 0, which later makes a DEC/NUM column type 3 rather than 4.
			if (inParentesis.contains(";"))
			{
				col.size = Integer.parseInt(inParentesis.substring(0, inParentesis.indexOf(";")));
				col.precision = Integer.parseInt(inParentesis.substring(inParentesis.indexOf(";") + 1));
			}
			else
			{
				col.precision = 0;
				
				// A size that does not parse is only logged, and size stays 0.
				try
				{
					col.size = Integer.parseInt(inParentesis);
				} catch (NumberFormatException e)
				{
          Logger.getLogger(getClass()).error(sqlString + " in table name=" + this.name);
				}
			}
			sqlString = sqlString.substring(0, sqlString.indexOf("("));
		}		

		// type codes: 1 CHAR, 2 VARCHAR, 3 NUMBER/DOUBLE, 4 DECIMAL, 5 BLOB, 6 CLOB, 9 SDO_GEOMETRY, 0 undefined
		if (sqlString.toUpperCase().startsWith("CHAR"))
			col.type=1;
		else if (sqlString.toUpperCase().startsWith("VARCHAR"))
			col.type=2;
		else if (sqlString.toUpperCase().startsWith("DEC") || sqlString.toUpperCase().startsWith("NUM"))
		{
		  col.type = (col.precision==0 ? 3 : 4);
      // A DEC/NUM column with no size, or a size below 1, gets size 12.
      if (col.size==null || col.size<1)
        col.size=12;
		}
    else if (sqlString.toUpperCase().startsWith("DOUBLE") || sqlString.toUpperCase().startsWith("PRECISION") 
        || sqlString.toUpperCase().startsWith("REAL") || sqlString.toUpperCase().startsWith("FLOAT"))
      col.type=3;
		else if (sqlString.toUpperCase().startsWith("MDSYS.SDO_GEOMETRY") || sqlString.toUpperCase().startsWith("SDO_GEOMETRY"))
			col.type=9;
    else if (sqlString.toUpperCase().startsWith("BLOB"))
      col.type=5;
    else if (sqlString.toUpperCase().startsWith("CLOB"))
      col.type=6;
	  else
			col.type=0;

		columns.add(col);
	}

  public void addDataFile(String rdfModule, String datafilePath)
  {
  	this.getControlFile(rdfModule).datafiles.add(datafilePath);
  }
  
  /**
   * Creates and registers a ControlFile the first time a module name is seen, so addDataFile never
   * gets null.
   */
  public ControlFile getControlFile(String rdfModule)
  {
	  ControlFile loaderfile = controlFiles.get(rdfModule);
	  if (loaderfile == null)
	  {
		  loaderfile = new ControlFile(rdfModule, this);
		  controlFiles.put(rdfModule, loaderfile);
	  }
    return loaderfile;
  }
  public HashMap<String, ControlFile> getControlFiles()
  {
    return controlFiles;
  }  
  /**
   * Positions are indexes into columns in column order, not the order the names were given to
   * createPrimaryKey.
   */
  public int[] getPrimaryKeyColumnIndexes()
  {
  	List<Integer> cols = new ArrayList<Integer>();
		for (int i=0; i<columns.size(); i++)
		{
			Column c = columns.get(i);
			if (c.isPrimaryKey)
				cols.add(i);
		}
		int[] cols2 = new int[cols.size()];
		for (int i=0; i<cols2.length; i++) cols2[i] = cols.get(i);
		return(cols2);
  }
  
  /**
   * Parallel to getPrimaryKeyColumnIndexes: entry k tells whether the k-th key column has type 3
   * or 4.
   */
  public boolean[] getPrimaryKeyColumnsAreInteger()
  {
  	List<Boolean> cols = new ArrayList<Boolean>();
		for (int i=0; i<columns.size(); i++)
		{
			Column c = columns.get(i);
			if (c.isPrimaryKey)
				cols.add((c.type==3 || c.type==4) );
		}
		boolean[] cols2 = new boolean[cols.size()];
		for (int i=0; i<cols2.length; i++) cols2[i] = cols.get(i);
		return(cols2);
  }

  /**
   * Returns null when no name matches, whereas getColumnIndex throws.
   */
  public Column getColumn(String columnName)
  {
    for (Column c : columns)
    	if (c.getName().equalsIgnoreCase(columnName))
    		return c;
    return null;
  }

  public int getColumnIndex(String columnName) throws Exception
  {
    for (int i=0; i<columns.size(); i++)
    	if (columns.get(i).getName().equalsIgnoreCase(columnName))
    		return i;
    throw new Exception("Column '" + columnName + "' not defined in table " + name);
 }

  public int[] getColumnIndexes(String[] columnNames) throws Exception
  {
    int[] indexes = new int[columnNames.length];
    for (int c=0; c<columnNames.length; c++)
      indexes[c] = getColumnIndex(columnNames[c]);
    return indexes;
  }

  /**
   * Starts the module's total at cnt the first time, then adds cnt to it on later calls.
   */
  public void clipping_addToCount(String rdfModule, Long cnt)
  {
    if (!clipping_count.containsKey(rdfModule)) 
      clipping_count.put(rdfModule, cnt);
    else
      clipping_count.put(rdfModule, cnt + clipping_count.get(rdfModule));
  }

	/**
	 * Names are capped at 30 characters by cutting from the front. A 28-character name with prefix
	 * MERGE_ (6) gives oversize 28+6-30 = 4, so its first 4 characters are dropped and the result
	 * is 30 long. Names starting with XTDP, in any case, get MERGE_X instead.
	 */
	public static String getMergeTableName(String name) 
	{
		String prefix = name.toUpperCase().startsWith("XTDP")?"MERGE_X":"MERGE_";
		int oversize = name.length()+prefix.length() - 30;
		if (oversize <= 0)
		{
			return(prefix + name);
		}
		else
		{
			// cut the start of the name to keep it within 30 characters
			String n = name.substring(oversize);
			return(prefix + n );
		}
	}
}
