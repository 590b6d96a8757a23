/*
 * Declares the SQL-producing operations a database-specific builder must supply: copying tables to
 * and from files, renaming keys, and building select, union, insert and ordering statements as
 * strings. DBQuery gets an implementation from DBUtil.getQueryBuilder and hands itself to
 * getSelectQuery or getSelectQueryWithoutRange to render its final SQL. It uses getUnionQuery to
 * join statements and countUnionQuery to count their rows.
 */
package com.calvodex.o365.server.db;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.SortColumn;

import java.util.List;
import java.util.Map;

import org.json.JSONArray;

public interface DBQueryBuilder
{
	public boolean copySelectToFile(String tableName, String url, String delim, String wrapDelim, String timeFormat);
	public boolean copyTableToFile(String tableName, List<String> columns, String url, String delim, String wrapDelim, String timeFormat);
	public boolean copyFileToTable(String tableName, List<String> columns, String url, String delim, String wrapDelim, String timeFormat);
	public boolean backupTable();
	public boolean renameForeignkey(String tableName, String oldFkName, String newFkName);
	public boolean renameUniqueKey(String TableName, String oldUkName, String newUkName);
	public boolean renameIndexKey(String TableName, String oldIndexName, String newIndexName);
	public String getSelectSQL(String tableName, List<String> selectColumns, String OrderBy);
    /**
     * DBQuery.getCount passes the range-free SQL from getCountSQL here, so unions with meta tables
     * are counted as a whole.
     */
    public int countUnionQuery(String query);
    public String getUnionQuery(String query1, String query2, boolean isUnionAll);
    public String setUnionRange(String query, int startRange, int endRange);
    public String  getSelectSQL(Map<String, List<String>> selectColumns, Map<String, List<String>> groupByColumns, Map<String, String> sortColumns, Criteria criteria, SortColumn groupSort, GroupByClause groupByClause);
    public String  getSelectSQL(JSONArray request);
    public String insertIntoTable(String tableName, List<String> columns, String values);
    public String orderByColumn(String tableName, String column, boolean orderBy);
	/**
	 * DBQuery.getSelectSQL calls this after any meta-table unions are in its query text; range and
	 * sort are read from the DBQuery fields, not from that text.
	 */
	public String  getSelectQuery(DBQuery dbQuery) throws QueryConstructionException, Exception;
	public String getSelectQueryWithoutRange(DBQuery dbQuery) throws Exception;
}
