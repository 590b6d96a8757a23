/*
 * Names of the default rollback, restore, revert, revert-all and recycle workflows, and two
 * execution-order values, 1 and 2.
 */
package com.calvodex.rmp.constants;

public class WorkflowConstants {
    public static final String DEFAULT_ROLLBACK = "DEFAULT_ROLLBACK";
    public static final String DEFAULT_RESTORE = "DEFAULT_RESTORE";
    public static final String DEFAULT_REVERT = "DEFAULT_REVERT";
    public static final String DEFAULT_REVERT_ALL = "DEFAULT_REVERT_ALL";
    public static final String DEFAULT_RECYCLE = "DEFAULT_RECYCLE";

    public static final int DEFAULT_EXECUTION_ORDER = 1;
    public static final int EXECUTION_ORDER_TWO = 2;

}
