package com.calvodex.o365.server.db;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.GroupByClause;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.PersistenceInitializer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Logger;

import org.json.JSONArray;

public abstract class DBBaseQueryBuilder 
{

	public static Logger logger = Logger.getLogger("O365Logger");
	protected static String db = null;
	protected static String dbName = null;
	protected static String dbUser = null;
	protected static String dbPassword = null;
	protected static String dbPort = null;
	protected static String dbHost = null;
	protected static String bcpDir = null;
	protected static boolean isWinAuth = false;
	protected static String dbInstance = null;
	protected static String dbDomain = null;

	/**
	 * Reads the default database properties and parses host, port and database name
	 * out of the connection URL.
	 */
	public static void setDBProps(){
		Properties dbProps = PersistenceInitializer.getDefaultDBProps();
		db = DBUtil.getDBServer();
		dbUser = dbProps.getProperty("username");
		dbPassword = dbProps.getProperty("password");
		// A missing username is taken to mean Windows integrated authentication.
		if(dbUser == null){
			isWinAuth = true;
		}
		String connectionURL = dbProps.getProperty("url");
		if("mysql".equals(db) || "postgres".equals(db)){
			dbHost = connectionURL.substring(connectionURL.indexOf("://") + 3, connectionURL.lastIndexOf(":"));
			dbPort = connectionURL.substring( connectionURL.indexOf(dbHost) + dbHost.length() + 1, connectionURL.lastIndexOf("/") );
		    if("mysql".equals(db)){
		    	// The MySQL database name ends at "?", so the URL must carry a query string or
		    	// indexOf returns -1 and substring throws.
		    	dbName = connectionURL.substring( connectionURL.indexOf(dbPort) + dbPort.length() + 1, connectionURL.indexOf("?") );
		    } else{
		    	dbName = connectionURL.substring( connectionURL.indexOf(dbPort) + dbPort.length() + 1, connectionURL.length() );
		    }	    
		} else if("mssql".equals(db)){
			String []splitURL = connectionURL.split(";");
			// The host comes from the first ";" segment after "//". For example, "h:1433/d" yields
			// host "h", port "1433" and name "d". With no ":", the whole segment stays as the
			// host, and port and name keep their previous values.
			dbHost = splitURL[0].split("//")[1];
			if(dbHost.indexOf(":") != -1) {
				dbPort = dbHost.substring(dbHost.indexOf(":") + 1, dbHost.lastIndexOf("/"));
				dbName = dbHost.substring(dbHost.lastIndexOf("/") + 1);
				dbHost = dbHost.substring(0, dbHost.indexOf(":"));
		    }
		} 
		// Backslashes are doubled here, so the path is written for a context that unescapes them
		// once. With "C:\s" the result is "C:\\s\\bin".
		bcpDir = System.getProperty("server.dir").replace("\\", "\\\\") + "\\\\" + "bin";
	}
	
	/**
	 * Builds the union of each base table with its archive tables.
	 * 
	 * @param tables                 A map having base tables as keys and archive
	 *                               tables as values
	 * @param tableColumns           A map having base tables as keys and columns
	 *                               as values
	 * @param columnAlias            A map having table name and column as a
	 *                               string as key and the actual name to be used
	 *                               in the report as values
	 * @param criteria               A Criteria to figure out list of values to be
	 *                               shown in the table
	 * @param sortColumn             A SortColumn to fetch the ORDER by column and
	 *                               direction
	 * @return                       An empty string
	 */
	public String getSelectSQL(Map<String, List<String>> tables, Map<String, List<String>> tableColumns, Map<String, String> columnAlias,
			Criteria criteria, SortColumn sortColumn, GroupByClause groupByClause) {
		StringBuilder sql = new StringBuilder();
		for(String table : tables.keySet()) {
			List<String> archives = tables.get(table);
			sql.append(getUnionOfTables(table, archives));
		}
		return "";
	}
	
	/**
	 * @param tables                 JSONArray describing the tables to select from
	 * @return                       An empty string
	 */
	public String getSelectSQL(JSONArray tables) {
		return "";
	}
	
	/**
	 * Grouped and union queries wrap the inner query as a derived table aliased by the base table
	 * name. Outer columns and sort columns are referenced by their quoted aliases, so every column
	 * needs an alias that the inner query exposes.
	 */
	public String getSelectQuery(DBQuery dbQuery) throws Exception{
		StringBuilder queryBuilder = new StringBuilder(500);
		StringBuilder groupByClause = new StringBuilder(" GROUP BY ");
		StringBuilder columnClause = new StringBuilder(200);

		for(int i=0;i<dbQuery.columns.size();i++){
			Column column = dbQuery.columns.get(i);
			columnClause.append("\"");
			columnClause.append(column.getColumnAlias());
			columnClause.append("\"");
			
			if((i+1) != dbQuery.columns.size()){
				columnClause.append(",");
			}
		}
		
		if(dbQuery.isGroupBy || dbQuery.isUnionQuery){
			queryBuilder.append("SELECT ");
			Column countColumn = Column.getColumn(null, "*").count();
			countColumn.setColumnAlias("COUNT_COLUMN");
			ArrayList selectColumn = new ArrayList(dbQuery.columns);
			selectColumn.add(countColumn);
			
			if(dbQuery.isGroupBy) {
				// The GROUP BY list is copied before COUNT(*) is appended. That order keeps the
				// aggregate out of the grouping.
				groupByClause.append(columnClause);
				columnClause.append(",");
				columnClause.append("COUNT(*) as \"COUNT_COLUMN\"");
			}
			
			// A union query that is not grouped selects only the aliased columns, with no count.
			queryBuilder.append(columnClause);
			queryBuilder.append(" FROM (");
			queryBuilder.append(dbQuery.query);
			queryBuilder.append(") ");
			queryBuilder.append(dbQuery.baseTable);
			queryBuilder.append(" ");

			if(dbQuery.isGroupBy) {
				queryBuilder.append(groupByClause);
			}
		} else {
			queryBuilder.append(dbQuery.getQuery());
		}
		
		// Sort columns are cast to ArrayList, so getSortColumns must return that type.
		ArrayList<SortColumn> sortColumns =  (ArrayList) dbQuery.getSortColumns();
        if(sortColumns.size() > 0){
            queryBuilder.append(" ORDER BY ");
            for(int i=0; i < sortColumns.size(); i++ ){
                SortColumn sort = sortColumns.get(i);
                Column column = sort.getColumn();
                queryBuilder.append("\"");
                queryBuilder.append(column.getColumnAlias());
                queryBuilder.append("\"");
                if( sort.isAscending() ){
                    queryBuilder.append(" ASC ");
                }else{
                    queryBuilder.append(" DESC ");
                }
				if( ( i + 1) != sortColumns.size() ){
					queryBuilder.append(",");
				}
            }
        }
        
        if(dbQuery.getRange() != null) {
			int startIndex = dbQuery.getRange().getStartIndex();
	        int numOfRows = dbQuery.getRange().getNumberOfObjects();
	        
	        // The start index is 1-based. With start 21 and 10 rows the query gets "LIMIT 10
	        // OFFSET 20". A row count of 0 or less means no row limit ("LIMIT ALL", or the largest
	        // LIMIT value on MySQL, which has no ALL), and a start of 1 with no row
	        // count adds nothing. The LIMIT/OFFSET form follows PostgreSQL and MySQL syntax.
	        if (startIndex != 1 || numOfRows > 0) {
	            queryBuilder.append(" LIMIT ");
	            queryBuilder.append(numOfRows <= 0 ? ("mysql".equals(db) ? "18446744073709551615" : "ALL") : String.valueOf(numOfRows));
	            
	            if(startIndex > 1) {
	                queryBuilder.append(" OFFSET ");
	                queryBuilder.append(startIndex - 1);
	            }
	        }
        }
		return queryBuilder.toString();
	}
	
	/**
	 * This builds the same statement as getSelectQuery, but without ORDER BY or LIMIT.
	 */
	public String getSelectQueryWithoutRange(DBQuery dbQuery) throws Exception {
		StringBuilder queryBuilder = new StringBuilder(500);
		StringBuilder groupByClause = new StringBuilder(" GROUP BY ");
		StringBuilder columnClause = new StringBuilder(200);

		for(int i=0;i<dbQuery.columns.size();i++){
			Column column = dbQuery.columns.get(i);
			columnClause.append("\"");
			columnClause.append(column.getColumnAlias());
			columnClause.append("\"");
			
			if((i+1) != dbQuery.columns.size()){
				columnClause.append(",");
			}
		}
		
		if(dbQuery.isGroupBy || dbQuery.isUnionQuery){
			queryBuilder.append("SELECT ");
			Column countColumn = Column.getColumn(null, "*").count();
			countColumn.setColumnAlias("COUNT_COLUMN");
			ArrayList selectColumn = new ArrayList(dbQuery.columns);
			selectColumn.add(countColumn);
			
			if(dbQuery.isGroupBy) {
				groupByClause.append(columnClause);
				columnClause.append(",");
				columnClause.append("COUNT(*) as \"COUNT_COLUMN\"");
			}
			
			queryBuilder.append(columnClause);
			queryBuilder.append(" FROM (");
			queryBuilder.append(dbQuery.query);
			queryBuilder.append(") ");
			queryBuilder.append(dbQuery.baseTable);
			queryBuilder.append(" ");

			if(dbQuery.isGroupBy) {
				queryBuilder.append(groupByClause);
			}
		} else {
			queryBuilder.append(dbQuery.getQuery());
		}
		
		return queryBuilder.toString();
	}
	
	public String getUnionOfTables(String table, List<String> tablesToUnion) {
		StringBuilder sql = new StringBuilder();
		// A null or empty archive list yields an empty string, not a select on the base table
		// alone.
		if(tablesToUnion != null && tablesToUnion.size() > 0) {
			sql.append("select * from ");
			sql.append(table);
			sql.append(" ");
			for(String archiveTable : tablesToUnion) {
				sql.append(" union all ");
				sql.append("select * from ");
				sql.append(archiveTable);
			}
		}
		return sql.toString();
	}
	
	/**
	 * This method is used to order the query by a particular column
	 * 
	 * @param query        The SQL query string
	 * @param columnName   Name of the column by which the results are ordered
	 * @param isAsc        Whether to perform Asc or Desc on the column
	 * @return             returns the query with Order by clause
	 */
	public String orderByColumn(String query, String columnName, boolean isAsc) {
		StringBuilder sql = new StringBuilder(query);
		sql.append(" ORDER BY ");
		sql.append(columnName);
		if(isAsc) {
			sql.append(" ASC ");
		}else {
			sql.append(" DESC ");
		}
			
		return sql.toString();
	}

	/**
	 * This method is used to count the rows returned by the given query.
	 * 
	 * @param query      The SQL query string
	 * @return           returns the count for the select query
	 */
	public int countUnionQuery(String query) {
		// Most databases require an alias on a derived table, hence COUNT_TABLE.
		query = "select count(*) from ("+query+") as COUNT_TABLE;";
		return DBUtil.getCount(query);
	}
	public String insertIntoTable(String destTable,List<String> columns, String sourceQuery)
	{
		StringBuilder stringBuilder = new StringBuilder();
		stringBuilder.append("INSERT INTO ");
		stringBuilder.append(destTable);
		if(columns != null && columns.size() > 0)
		{
			stringBuilder.append(" (");
			for(int i = 0; i < columns.size(); i++)
			{
				stringBuilder.append(columns.get(i));
				if(i+1 < columns.size())
				{
					stringBuilder.append(",");
				}
			}
			stringBuilder.append(") ");
		}
		// The source query is always wrapped in parentheses, whether or not a column list is
		// given.
		stringBuilder.append(" (");
		stringBuilder.append(sourceQuery);
		stringBuilder.append(");");
		return stringBuilder.toString();
	}
	
}
