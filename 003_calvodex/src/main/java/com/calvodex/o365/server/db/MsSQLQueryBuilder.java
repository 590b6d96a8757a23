/*
 * Builds SQL Server query strings and drives the bcp command-line tool for bulk export and import.
 * Each copy method loads connection settings through setDBProps and assembles a cmd /c command
 * line naming the database, server, authentication, terminators and an error file beside the data
 * file. It then hands that command to executeCommand, which reads bcp's output to decide success.
 * getSelectQuery numbers rows with ROW_NUMBER() so that a Range can page them with RN BETWEEN, and
 * getSelectQueryWithoutRange builds the unpaged form.
 */
package com.calvodex.o365.server.db;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SortColumn;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MsSQLQueryBuilder extends DBBaseQueryBuilder implements DBQueryBuilder {

	private static Logger logger = Logger.getLogger("O365Logger");
	
	/**
	 * Success is judged from standard output alone. The last line mentioning "rows copied" decides
	 * the result, and a line starting with "0 rows copied" sets it false. For example, output
	 * ending "1000 rows copied." gives true, while output with no such line gives false. The exit
	 * code is never consulted.
	 */
	public static boolean executeCommand(String command) throws Exception {
		boolean val = false;
		// escape redirection characters for cmd
		command =command.replace(">","\"^>\"" );
		command =command.replace("<","\"^<\"");
		// Runtime.exec(String) splits the command on whitespace into tokens, and cmd receives
		// everything after the first token as its arguments.
		Process p = Runtime.getRuntime().exec(command);
		BufferedReader bufReader = new BufferedReader(
				new InputStreamReader(p.getInputStream()));
		String line = null;
		try {
			while ((line = bufReader.readLine()) != null) {
				if(line.trim().toUpperCase().startsWith("0 rows copied".toUpperCase())) {
					val = false;
				} else if(line.toUpperCase().contains("rows copied".toUpperCase())) {
					val = true;
				}
			}
		} finally {
			bufReader.close();
			p.getErrorStream().close();
			p.getOutputStream().close();
		}
		p.waitFor();
		return val;
	}

	@Override
	public boolean copySelectToFile(String selectQuery, String filePath, String fieldTerminator, String lineTerminator, String encloseString) {
		boolean isSuccess = false;
		try {
			String backupQuery = null;
			setDBProps();
			File file = new File(filePath);
			int firstIndex = selectQuery.indexOf(" FROM ");
			int lastIndex = selectQuery.lastIndexOf(" FROM ");
			if(firstIndex != lastIndex) {
				throw new Exception("Contains multiple from clause in query");
			}
			int fromIndex = firstIndex >= 0 ? firstIndex + 1 : selectQuery.indexOf("FROM ");
			String firstPart =  selectQuery.substring(0, fromIndex + 5);
			// fromIndex points at the F of FROM, so adding 5 skips "FROM ". For example, "SELECT a
			// FROM T1 WHERE x=1" with dbName db becomes "SELECT a FROM db.dbo.T1 WHERE x=1".
			String secondPart = selectQuery.substring(fromIndex + 5);
			
			backupQuery = firstPart + dbName + ".dbo." + secondPart;
		
			// The queryout mode runs the query and writes its result set to filePath.
			backupQuery = "cmd /c \"\"" + bcpDir+"\\\\bcp.exe\"  \"" + backupQuery + "\" queryout \"" +filePath +  "\" -S " + dbHost;
			// When an instance name is set, the server is addressed as host\instance and the port
			// is ignored. Otherwise it is host,port, or the host alone when no port is set.
			if(dbInstance != null && !dbInstance.equals("")) {
				backupQuery = backupQuery + "\\" + dbInstance;
			} else {
				if(dbPort != null && !dbPort.equals("")) {
					backupQuery = backupQuery + "," + dbPort;
				}
			}
			// -T uses a Windows trusted connection, while the other branch passes the SQL login
			// with -U and -P.
			if(isWinAuth) {
				backupQuery = backupQuery + " -T ";
			} else {
				backupQuery = backupQuery + " -U "+ dbUser + " -P \"" + dbPassword + "\"";
			}
			// A null terminator falls back to the default separators shown here, so readers of the
			// file must expect them.
			if(fieldTerminator == null) {
				fieldTerminator = "|**|";
			}
			if(lineTerminator == null) {
				lineTerminator = "|**|**|\\n";
			}
			// -w writes Unicode character data, -E keeps identity values, -q sets quoted
			// identifiers, and -e writes rejected rows to error.txt in the data file's directory.
			// The closing quote pairs with the "" that follows cmd /c.
			backupQuery = backupQuery + " -t \"" + fieldTerminator +"\" -r \"" + lineTerminator + "\" -w -E -q -e \"" + file.getParent()+"\\error.txt\"" +  "\"";
			isSuccess = executeCommand(backupQuery);
		} catch (Exception ex) {
			logger.log(Level.INFO,ex.getMessage(),ex);
		}
		return isSuccess;
	}

	@Override
	public boolean copyTableToFile(String tableName, List<String> columns, String filePath, String fieldTerminator, String lineTerminator, String encloseString) {
		boolean isSuccess = false;
		try {
			String backupQuery = null;
			setDBProps();
			File file = new File(filePath);
			backupQuery = "SELECT ";
			for(int i =0; i < columns.size(); i++) {
				backupQuery = backupQuery + columns.get(i);			
				if(i+1 != columns.size()){
					backupQuery = backupQuery + ",";	
				}
			}
			backupQuery = backupQuery + " FROM " + dbName + ".dbo." +tableName ;
		
			backupQuery = "cmd /c \"\"" + bcpDir+"\\\\bcp.exe\"  \"" + backupQuery + "\" queryout \"" +filePath +  "\" -S " + dbHost;
			if(dbInstance != null && !dbInstance.equals("")) {
				backupQuery = backupQuery + "\\" + dbInstance;
			} else {
				if(dbPort != null && !dbPort.equals("")) {
					backupQuery = backupQuery + "," + dbPort;
				}
			}
			if(isWinAuth) {
				backupQuery = backupQuery + " -T ";
			} else {
				backupQuery = backupQuery + " -U "+ dbUser + " -P \"" + dbPassword + "\"";
			}
			if(fieldTerminator == null) {
				fieldTerminator = "|**|";
			}
			if(lineTerminator == null) {
				lineTerminator = "|**|**|\\n";
			}
			backupQuery = backupQuery + " -t \"" + fieldTerminator +"\" -r \"" + lineTerminator + "\" -w -E -q -e \"" + file.getParent()+"\\error.txt\"" +  "\"";
			isSuccess = executeCommand(backupQuery);
		} catch (Exception ex) {
			logger.log(Level.INFO,ex.getMessage(),ex);
		}
		return isSuccess;
	}
	
	@Override
	public boolean copyFileToTable(String tableName, List<String> columns, String filePath,String fieldTerminator, String lineTerminator, String encloseString) {
		boolean isSuccess = false;
		try {
			String backupQuery = null;
			setDBProps();
			File file = new File(filePath);
			backupQuery = dbName + ".dbo." +tableName ;
		
			// The in mode loads the file straight into the qualified table. Success is still
			// judged by the "rows copied" output of executeCommand.
			backupQuery = "cmd /c \"\"" + bcpDir+"\\\\bcp.exe\"  \"" + backupQuery + "\" in \"" +filePath +  "\" -S " + dbHost;
			if(dbInstance != null && !dbInstance.equals("")) {
				backupQuery = backupQuery + "\\" + dbInstance;
			} else {
				if(dbPort != null && !dbPort.equals("")) {
					backupQuery = backupQuery + "," + dbPort;
				}
			}
			if(isWinAuth) {
				backupQuery = backupQuery + " -T ";
			} else {
				backupQuery = backupQuery + " -U "+ dbUser + " -P \"" + dbPassword + "\"";
			}
			
			if(fieldTerminator == null) {
				fieldTerminator = "|**|";
			}
			if(lineTerminator == null) {
				lineTerminator = "|**|**|\\n";
			}
			backupQuery = backupQuery + " -t \"" + fieldTerminator +"\" -r \"" + lineTerminator + "\" -w -E -q -e \"" + file.getParent()+"\\error.txt\"" +  "\"";
			isSuccess = executeCommand(backupQuery);
		} catch (Exception ex) {
			logger.log(Level.INFO,ex.getMessage(),ex);
		}
		return isSuccess;
	}
	
	@Override
	public boolean backupTable() {
		return false;
	}

	@Override
	public boolean renameForeignkey(String tableName, String oldName, String newName) {
		return false;
	}

	@Override
	public boolean renameUniqueKey(String tableName, String oldName, String newName) {
		return false;
	}

	@Override
	public boolean renameIndexKey(String tableName, String oldName, String newName) {
		return false;
	}

	@Override
	public String getSelectSQL(String table, List<String> columns, String whereClause) {
		return null;
	}

	@Override
	public String getUnionQuery(String firstQuery, String secondQuery, boolean unionAll) {
		// UNION ALL keeps duplicate rows, whereas the UNION branch removes them.
		if(unionAll) {
			return firstQuery + " UNION ALL " + secondQuery;
		}
		return firstQuery + " UNION  " + secondQuery;
	}
	
	@Override
	public String setUnionRange(String query, int startPage, int numOfRows) {
		try {
			// Paging is delegated to the SQL generator, and on QueryConstructionException the
			// unchanged query is returned.
			query = DBUtil.getSqlGenerator().formSelectSQLWithRange(query, new Range(startPage, numOfRows));
		} catch (QueryConstructionException e) {
			logger.log(Level.INFO,e.getMessage(),e);
		}
		return query;
	}
	
	@Override
	public String getSelectQuery(DBQuery dbQuery) {
		StringBuilder selectClause = new StringBuilder(400);
		StringBuilder columnClause = new StringBuilder();
		StringBuilder groupByClause = new StringBuilder();
		StringBuilder query = new StringBuilder(500);
		List<SortColumn> sortcolumns = dbQuery.getSortColumns();
        // With no sort columns given, the first selected column is sorted ascending. getColumns()
        // must then be non-empty, or get(0) throws.
        if (sortcolumns == null || sortcolumns.size() < 1) {
            sortcolumns = new ArrayList<>();
            sortcolumns.add(new SortColumn(dbQuery.getColumns().get(0), true));
        }
        // Column aliases are double-quoted, and an empty column list selects everything with *.
        if (dbQuery.columns.size() > 0) {
			for(int i =0; i < dbQuery.columns.size(); i++) {
				Column column = dbQuery.columns.get(i);
				columnClause.append("\"");
				columnClause.append(column.getColumnAlias());
				columnClause.append("\"");
				if(i+1 != dbQuery.columns.size()){
					columnClause.append(",");
				}
			}
		} else {
			columnClause.append("*");
		}
		
		// This ORDER BY feeds ROW_NUMBER() OVER in the paged plain query, or is appended directly
		// to an unpaged plain query.
		StringBuilder orderByClause = new StringBuilder(100);
        orderByClause.append(" ORDER BY ");

        List<SortColumn> sortCols = sortcolumns;
        for (int i = 0; i < sortCols.size(); i++) {
            SortColumn sortColumn = sortCols.get(i);
            orderByClause.append("\"" + sortColumn.getColumnAlias() + "\"");
            if (sortColumn.isAscending()) {
                orderByClause.append(" ASC ");
            } else {
                orderByClause.append(" DESC  ");
            }
            if (i + 1 != sortCols.size()) {
                orderByClause.append(",");
            }
        }
       
        if(dbQuery.isGroupBy) {
			groupByClause.append(" GROUP BY ");
			for(int i =0; i < dbQuery.groupByColumns.size(); i++) {
				Column column = dbQuery.groupByColumns.get(i);
				groupByClause.append("\"");
				groupByClause.append(column.getColumnAlias());
				groupByClause.append("\"");
				if(i+1 != dbQuery.groupByColumns.size()){
					groupByClause.append(",");
				}
			}
		}
        // For a plain paged query, everything after the first uppercase "SELECT" is rewrapped as
        // derived table A, numbered, and wrapped again as B. For example, "SELECT x FROM T" sorted
        // by x with Range(1,10) yields SELECT "x" FROM (SELECT (ROW_NUMBER() OVER( ORDER BY "x"
        // ASC )) RN, "x" FROM (SELECT  x FROM T) A ) B  WHERE RN BETWEEN 1 AND 10 ORDER BY RN.
        if(!dbQuery.isGroupBy && !dbQuery.isUnionQuery) {
        	if(dbQuery.getRange() != null) {
	        	String queryTemp = dbQuery.getQuery();
	        	queryTemp = dbQuery.getQuery().substring(queryTemp.indexOf("SELECT") + 6);
        		query.append("SELECT ");
	        	query.append(columnClause);
	        	query.append(" FROM (SELECT (ROW_NUMBER() OVER(");
				query.append(orderByClause);
				query.append(")) RN, ");
				query.append(columnClause);
				query.append(" FROM (SELECT ");
				query.append(queryTemp);
				query.append(") A ");
        	
				query.append(") B ");
        	} else {
        		query.append(dbQuery.getQuery());
        		query.append(orderByClause);
        	}
        } else {
        	selectClause.append("SELECT ");
        	 // Group-by and union queries number rows by the first column, or by the primary key
        	 // when no columns are set. The requested sort order is applied only by the outer
        	 // ORDER BY added later.
        	 selectClause.append(" (ROW_NUMBER() OVER(ORDER BY \"");
             if (dbQuery.columns.size() > 0) {
             	selectClause.append(dbQuery.columns.get(0).getColumnAlias());
             } else {
             	selectClause.append(dbQuery.getPKColumn());
             }
             selectClause.append("\" ASC )) RN, ");
			if(dbQuery.isGroupBy) {
				selectClause.append("COUNT(*) as \"COUNT_COLUMN\",");
			} 
			selectClause.append(columnClause);
			selectClause.append(" FROM (");
			selectClause.append(dbQuery.query);
			selectClause.append(") ");
			// baseTable serves as the alias of the derived table built from dbQuery.query.
			selectClause.append(dbQuery.baseTable);
			selectClause.append(" ");
			if(dbQuery.isGroupBy) {
				selectClause.append(groupByClause);
			}
        	 query.append(" SELECT * FROM (");
        	 query.append(selectClause.toString());
        	 query.append(" ) B ");
        }
		// The upper bound is start - 1 + count, so start 21 with 10 rows gives RN BETWEEN 21 AND
		// 30. A start below 1 uses the count itself, so 0 and 10 give 0 AND 10. A count of zero or
		// less gives Long.MAX_VALUE, which leaves no upper bound.
		if(dbQuery.getRange() != null) {
			query.append(" WHERE RN BETWEEN ");
			int startIndex = dbQuery.getRange().getStartIndex();
			int numberOfRows = dbQuery.getRange().getNumberOfObjects();
			query.append(startIndex);
			query.append(" AND ");
			if(numberOfRows > 0) {
				query.append(startIndex <1? numberOfRows : startIndex - 1 + numberOfRows);
			} else {
				query.append(Long.MAX_VALUE);
			}
			if(!dbQuery.isGroupBy && !dbQuery.isUnionQuery) {
				query.append(" ORDER BY RN");
			}
		}
		// Union and group-by results are always sorted here by the sort columns' aliases, whether
		// or not a range was applied.
		if(dbQuery.isUnionQuery || dbQuery.isGroupBy) {
			query.append(" ORDER BY ");
			for(int i = 0; i < sortcolumns.size();i++) {
				SortColumn sort = sortcolumns.get(i);
				query.append(" \"");
				query.append(sort.getColumn().getColumnAlias());
				query.append("\" ");
				if(sort.isAscending()) {
					query.append(" ASC ");
				} else {
					query.append(" DESC ");
				}
				if(i+1 != sortcolumns.size()) {
					query.append(",");
				}
			}
		}
		return query.toString();
	}
	
	@Override
	public String getSelectQueryWithoutRange(DBQuery dbQuery) {
		StringBuilder selectClause = new StringBuilder(400);
		StringBuilder columnClause = new StringBuilder();
		StringBuilder groupByClause = new StringBuilder(" GROUP BY ");
		StringBuilder query = new StringBuilder(500);
		List<SortColumn> sortcolumns = dbQuery.getSortColumns();
		if(sortcolumns == null || sortcolumns.size() < 1) {
			sortcolumns = new ArrayList<SortColumn>();
			sortcolumns.add(new SortColumn(dbQuery.getColumns().get(0), true));
		}
		for(int i =0; i < dbQuery.columns.size(); i++) {
			Column column = dbQuery.columns.get(i);
			columnClause.append("\"");
			columnClause.append(column.getColumnAlias());
			columnClause.append("\"");
			if(i+1 != dbQuery.columns.size()){
				columnClause.append(",");
			}
		}
	
		if(!dbQuery.isGroupBy && !dbQuery.isUnionQuery) {
        		query.append(dbQuery.getQuery());
        } else {
        	selectClause.append("SELECT ");
			if(dbQuery.isGroupBy) {
				// The GROUP BY copies the column list before COUNT(*) is appended, so the count is
				// not grouped. For example, columns a and b give SELECT "a","b",COUNT(*) as
				// "COUNT_COLUMN" FROM (q) base  GROUP BY "a","b".
				groupByClause.append(columnClause);
				columnClause.append(",");
				columnClause.append("COUNT(*) as \"COUNT_COLUMN\"");
			} 
			selectClause.append(columnClause);
			selectClause.append(" FROM (");
			selectClause.append(dbQuery.query);
			selectClause.append(") ");
			selectClause.append(dbQuery.baseTable);
			selectClause.append(" ");
			if(dbQuery.isGroupBy) {
				selectClause.append(groupByClause);
			}
        	 query.append(" SELECT * FROM (");
        	 query.append(selectClause.toString());
        	 query.append(" ) B ");
        }
		return query.toString();
	}
}
