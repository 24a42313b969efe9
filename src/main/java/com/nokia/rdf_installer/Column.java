package com.nokia.rdf_installer;

/**
 * A column of a table read from the RDF SQL scripts. Type codes are those of Table.addColumn.
 */
public class Column
{
  public String  name;
  public int     type;
  public Integer size;
  public int     precision;
  public boolean isPrimaryKey = false;
  private boolean nullable = true;

  public String getName()
  {
    return name;
  }

  public boolean isNullable()
  {
    return nullable;
  }

  public void setNullable(boolean nullable)
  {
    this.nullable = nullable;
  }
}
