/*
 * Declares a test on one text record, the column ids it reads, and two pairs of int mode
 * constants.
 */
package com.nokia.rdf_installer.clip;

public interface Condition {

    public final static int COMPARE_CHECK_TRUE = 1;
    public final static int COMPARE_CHECK_FALSE = 2;

    public final static int COMPARE_OR = 1;
    public final static int COMPARE_AND = 2;

    public int[] getColumnIds();

    public boolean check(String record);

}
