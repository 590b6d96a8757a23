/*
 * Extends the inherited cache table and column names with one more table name and two id column
 * names for dashboard graphs and accounts.
 */
package com.calvodex.o365.server.cache;

public class DashboardCacheConstants extends CacheConstants{

    public static final String O365_DASHBOARD_GRAPHS_VS_CACHE = "O365DashboardGraphsVsCache";
    public static final String DASHBOARD_GRAPH_ID = "DASHBOARD_GRAPH_ID";
    public static final String O365_ACCOUNT_ID = "O365_ACCOUNT_ID";

}
