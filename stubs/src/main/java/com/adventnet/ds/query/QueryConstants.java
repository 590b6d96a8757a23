// Stand-in for the application framework's QueryConstants (not served by any registry): the
// comparison operators of a Criteria, numbered as the code passes them as raw ints.
package com.adventnet.ds.query;

public class QueryConstants {

    public static final int EQUAL = 0;
    public static final int NOT_EQUAL = 1;
    /** Pattern match; "*" in the value stands for any run of characters, "?" for one. */
    public static final int LIKE = 2;
    public static final int NOT_LIKE = 3;
    public static final int GREATER_EQUAL = 4;
    public static final int GREATER_THAN = 5;
    public static final int LESS_EQUAL = 6;
    public static final int LESS_THAN = 7;
    public static final int IN = 8;
    public static final int NOT_IN = 9;
    public static final int STARTS_WITH = 10;
    public static final int ENDS_WITH = 11;
    public static final int CONTAINS = 12;
    public static final int NOT_CONTAINS = 13;
    public static final int BETWEEN = 14;
    public static final int NOT_BETWEEN = 15;

    protected QueryConstants() {
    }
}
