/*
 * Holds a process-wide DBOperator in a volatile static field; getDBOperator returns null until
 * setDBOperator has been called.
 */
package com.torrotix.ds.persistence.database;

public class DBOperatorLookup {
    private static volatile DBOperator dbOperator;
    
    public static void setDBOperator(DBOperator operator) {
        dbOperator = operator;
    }
    
    public static DBOperator getDBOperator() {
        return dbOperator;
    }
    
    private DBOperatorLookup() {}
}
