/*
 * Builds Microsoft SQL Server statements and bcp.exe command lines for the query layer. Each copy
 * method calls setDBProps, then puts the inherited connection fields (database name, bcp
 * directory, host, instance or port, and Windows or SQL login) into a cmd /c bcp command.
 * executeCommand runs that command and judges it by the tool's "rows copied" output.
 * getSelectQuery and getSelectQueryWithoutRange turn a DBQuery into SQL text; paging uses
 * ROW_NUMBER() with a WHERE RN BETWEEN filter. The copy methods print any failure and return false
 * instead of throwing.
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

public class MsSQLQueryBuilder extends DBBaseQueryBuilder implements
        DBQueryBuilder {

    /**
     * Runs a bcp command line and reports whether its output says that rows
     * were copied.
     */
    public static boolean executeCommand(String command) throws Exception {
        // Holds the verdict of the last stdout line that mentions rows copied, and stays false if
        // no such line appears.
        boolean val = false;
        // The angle brackets become quoted ^> and ^< so that cmd reads them as literal characters,
        // for example in a query comparing values, rather than as redirection.
        command = command.replace(">", "\"^>\"");
        command = command.replace("<", "\"^<\"");
        // Runtime.exec splits the string on whitespace, and the cmd /c prefix built by the callers
        // hands the rest of the line to the Windows shell. Only standard output is read below, and
        // an exec failure propagates to the caller.
        Process p = Runtime.getRuntime().exec(command);
        BufferedReader bufReader = new BufferedReader(new InputStreamReader(
                p.getInputStream()));
        String line = null;
        boolean b = true;
        try {
            while ((line = bufReader.readLine()) != null) {
                // Each line overrides the previous verdict, so the last match wins: "0 rows
                // copied." gives false and "15 rows copied." gives true. startsWith on the trimmed
                // line stops "10 rows copied" from counting as zero.
                if (line.trim().toUpperCase()
                        .startsWith("0 rows copied".toUpperCase())) {
                    val = false;
                } else if (line.toUpperCase().contains("rows copied".toUpperCase())) {
                    val = true;
                }
            }
        } finally {
            bufReader.close();
            p.getErrorStream().close();
            p.getOutputStream().close();
        }
        // The exit code is not consulted; only the parsed output decides the result.
        p.waitFor();
        return val;
    }

    @Override
    public boolean copySelectToFile(String selectQuery, String filePath,
            String fieldTerminator, String lineTerminator, String encloseString) {
        boolean isSuccess = false;
        try {
            String backupQuery = null;
            // Must run before the command string below reads the connection fields.
            setDBProps();
            File file = new File(filePath);
            // The match is case-sensitive and needs spaces around FROM. Two occurrences throw, and
            // the catch below turns that into a false result.
            int firstIndex = selectQuery.indexOf(" FROM ");
            int lastIndex = selectQuery.lastIndexOf(" FROM ");
            if (firstIndex != lastIndex) {
                throw new Exception("Contains multiple from clause in query");
            } else {
                // fromIndex points at the F of FROM, so fromIndex + 5 splits just after "FROM ".
                // Example: "SELECT a FROM T" gives firstIndex 8, fromIndex 9, firstPart "SELECT a
                // FROM " and secondPart "T", and the result is "SELECT a FROM mydb.dbo.T" when
                // dbName is mydb.
                int fromIndex = firstIndex >= 0 ? firstIndex + 1
                        : selectQuery.indexOf("FROM ");
                String firstPart = selectQuery.substring(0,
                        fromIndex + 5);
                String secondPart = selectQuery.substring(fromIndex + 5);
                backupQuery = firstPart + dbName + ".dbo." + secondPart;
                backupQuery = "cmd /c \"\"" + bcpDir + "\\\\bcp.exe\"  \""
                        + backupQuery + "\"" + " queryout \"" + filePath
                        + "\" -S " + dbHost;
                // A named instance takes precedence over a port, so the server becomes
                // host\instance, else host,port, else just host.
                if (dbInstance != null && !dbInstance.equals("")) {
                    backupQuery += "\\" + dbInstance;
                } else if (dbPort != null && !dbPort.equals("")) {
                    backupQuery += "," + dbPort;
                }

                // -T uses Windows integrated login; otherwise the user and the quoted password go
                // on the command line.
                if (isWinAuth) {
                    backupQuery += " -T ";
                } else {
                    backupQuery += " -U " + dbUser + " -P \"" + dbPassword
                            + "\"";
                }
                // Null terminators default to |**| between fields and |**|**| plus bcp's \n escape
                // between rows.
                if (fieldTerminator == null) {
                    fieldTerminator = "|**|";
                }

                if (lineTerminator == null) {
                    lineTerminator = "|**|**|\\n";
                }

                // -w writes Unicode character data, -E keeps identity values, -q sets quoted
                // identifiers and -e sends row errors to error.txt in the folder holding filePath.
                // The final quote closes the one opened after cmd /c.
                backupQuery += " -t \"" + fieldTerminator + "\"" + " -r \""
                        + lineTerminator + "\" -w -E -q -e \""
                        + file.getParent() + "\\error.txt\"" + "\"";

                isSuccess = executeCommand(backupQuery);
            }
        } catch (Exception ex) {
            // Any exception, including one from executeCommand, is printed, and the method returns
            // false.
            ex.printStackTrace();
        }
        return isSuccess;
    }

    @Override
    public boolean copyTableToFile(String tableName, List<String> columns,
            String filePath, String fieldTerminator, String lineTerminator,
            String encloseString) {
        boolean isSuccess = false;
        try {
            String backupQuery = null;
            setDBProps();
            File file = new File(filePath);
            // Joins the column names as given with commas between them; the rest of the command
            // matches copySelectToFile.
            backupQuery = "SELECT ";
            for (int i = 0; i < columns.size(); i++) {
                backupQuery += columns.get(i);
                if ((i + 1) != columns.size()) {
                    backupQuery += ",";
                }
            }
            backupQuery += " FROM " + dbName + ".dbo." + tableName;
            backupQuery = "cmd /c \"\"" + bcpDir + "\\\\bcp.exe\"  \""
                    + backupQuery + "\"" + " queryout \"" + filePath
                    + "\" -S " + dbHost;
            if (dbInstance != null && !dbInstance.equals("")) {
                backupQuery += "\\" + dbInstance;
            } else if (dbPort != null && !dbPort.equals("")) {
                backupQuery += "," + dbPort;
            }

            if (isWinAuth) {
                backupQuery += " -T ";
            } else {
                backupQuery += " -U " + dbUser + " -P \"" + dbPassword + "\"";
            }
            if (fieldTerminator == null) {
                fieldTerminator = "|**|";
            }

            if (lineTerminator == null) {
                lineTerminator = "|**|**|\\n";
            }

            backupQuery += " -t \"" + fieldTerminator + "\"" + " -r \""
                    + lineTerminator + "\" -w -E -q -e \"" + file.getParent()
                    + "\\error.txt\"" + "\"";
            isSuccess = executeCommand(backupQuery);

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return isSuccess;
    }

    @Override
    public boolean copyFileToTable(String tableName, List<String> columns,
            String filePath, String fieldTerminator, String lineTerminator,
            String encloseString) {
        boolean isSuccess = false;
        try {
            String backupQuery = null;
            setDBProps();
            File file = new File(filePath);
            // For import, bcp's target is the qualified table itself with the in direction. The
            // terminators must match those the file was written with.
            backupQuery = dbName + ".dbo." + tableName;
            backupQuery = "cmd /c \"\"" + bcpDir + "\\\\bcp.exe\"  \""
                    + backupQuery + "\"" + " in \"" + filePath + "\" -S "
                    + dbHost;
            if (dbInstance != null && !dbInstance.equals("")) {
                backupQuery += "\\" + dbInstance;
            } else if (dbPort != null && !dbPort.equals("")) {
                backupQuery += "," + dbPort;
            }

            if (isWinAuth) {
                backupQuery += " -T ";
            } else {
                backupQuery += " -U " + dbUser + " -P \"" + dbPassword + "\"";
            }
            if (fieldTerminator == null) {
                fieldTerminator = "|**|";
            }

            if (lineTerminator == null) {
                lineTerminator = "|**|**|\\n";
            }

            backupQuery += " -t \"" + fieldTerminator + "\"" + " -r \""
                    + lineTerminator + "\" -w -E -q -e \"" + file.getParent()
                    + "\\error.txt\"" + "\"";
            isSuccess = executeCommand(backupQuery);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return isSuccess;
    }

    /**
     * This method and the three rename methods return false without running any statement.
     */
    @Override
    public boolean backupTable() {
        return false;
    }

    @Override
    public boolean renameForeignkey(String tableName, String oldName,
            String newName) {
        String query = "EXEC SP_RENAME '" + oldName + "' TO '" + newName + "';";
        return false;
    }

    @Override
    public boolean renameUniqueKey(String tableName, String oldName,
            String newName) {
        return false;
    }

    @Override
    public boolean renameIndexKey(String tableName, String oldName,
            String newName) {
        return false;
    }

    @Override
    public String getSelectSQL(String table, List<String> columns,
            String whereClause) {
        return null;
    }

    @Override
    public String getUnionQuery(String firstQuery, String secondQuery,
            boolean unionAll) {
        // Plain concatenation without parentheses. UNION ALL keeps duplicate rows, while UNION
        // removes them.
        if (unionAll) {
            return firstQuery + " UNION ALL " + secondQuery;
        } else {
            return firstQuery + " UNION  " + secondQuery;
        }
    }

    @Override
    public String setUnionRange(String query, int startPage, int numOfRows) {
        try {
            // Paging is left to the shared SQL generator; if it cannot build the statement, the
            // error is printed and the query comes back without a range.
            return DBUtil.getSqlGenerator().formSelectSQLWithRange(query,
                    new Range(startPage, numOfRows));
        } catch (QueryConstructionException e) {
            e.printStackTrace();
            return query;
        }
    }

    @Override
    public String getSelectQuery(DBQuery dbQuery) {
        StringBuilder selectClause = new StringBuilder(400);
        StringBuilder columnClause = new StringBuilder();
        StringBuilder groupByClause = new StringBuilder();
        StringBuilder query = new StringBuilder(500);
        // With no sort given, the first selected column ascending becomes the default, since
        // ROW_NUMBER() OVER needs an ORDER BY. With no columns either, the get(0) call fails.
        List<SortColumn> sortcolumns = dbQuery.getSortColumns();
        if (sortcolumns == null || sortcolumns.size() < 1) {
            sortcolumns = new ArrayList<>();
            sortcolumns.add(new SortColumn((Column) dbQuery.getColumns().get(0), true));

        }
        if (dbQuery.columns.size() > 0) {
            for (int i = 0; i < dbQuery.columns.size(); i++) {
                Column column = dbQuery.columns.get(i);
                columnClause.append("\"");
                columnClause.append(column.getColumnAlias());
                columnClause.append("\"");
                if (i + 1 != dbQuery.columns.size()) {
                    columnClause.append(",");
                }
            }
        } else {
            columnClause.append("*");
        }
        StringBuilder orderByClause = new StringBuilder(100);

        // The inner ORDER BY names each sort column as "tableAlias"."columnName", which refers to
        // the original query's own tables.
        orderByClause.append(" ORDER BY ");
        List<SortColumn> sortCols = sortcolumns;
        for (int i = 0; i < sortCols.size(); i++) {
            SortColumn sortColumn = sortCols.get(i);
            orderByClause.append("\"" + sortColumn.getTableAlias()
                    + "\"" + "." + "\"" + sortColumn.getColumnName() + "\"");
            if (sortColumn.isAscending()) {
                orderByClause.append(" ASC ");
            } else {
                orderByClause.append(" DESC  ");
            }
            if ((i + 1) != sortCols.size()) {
                orderByClause.append(",");
            }
        }
        if (dbQuery.isGroupBy) {
            groupByClause.append(" GROUP BY ");
            for (int i = 0; i < dbQuery.groupByColumns.size(); i++) {
                Column column = dbQuery.groupByColumns.get(i);
                groupByClause.append("\"");
                groupByClause.append(column.getColumnAlias());
                groupByClause.append("\"");
                if ((i + 1) != dbQuery.groupByColumns.size()) {
                    groupByClause.append(",");
                }
            }
        }
        if(!dbQuery.isGroupBy && !dbQuery.isUnionQuery){
			
			if(dbQuery.getRange() != null){
				// wrap the query so that rows get a ROW_NUMBER to filter the range on
				String queryTemp=dbQuery.getQuery();
	            // Everything up to and including the first SELECT is dropped, so the original
	            // select list follows RN. Example: "SELECT T.a AS "a" FROM T" with range 11/10
	            // becomes SELECT "a" FROM (SELECT (ROW_NUMBER() OVER( ORDER BY "T"."a" ASC )) RN,
	            // T.a AS "a" FROM T) A  WHERE RN BETWEEN 11 AND 20 ORDER BY RN.
	            queryTemp=dbQuery.getQuery().substring(queryTemp.indexOf("SELECT")+6);
				query.append("SELECT ");
				query.append(columnClause);
				query.append(" FROM (SELECT (ROW_NUMBER() OVER(");
				query.append(orderByClause);
				query.append(")) RN, ");
				query.append(queryTemp);
				query.append(") A ");
			}else{
				query.append(dbQuery.getQuery());
				query.append(orderByClause);
			}
		}else{
			selectClause.append("SELECT ");
        // The wrapped form numbers rows by the first selected alias ascending, or by the primary
        // key column when no columns are selected, whatever the requested sort.
        selectClause.append(" (ROW_NUMBER() OVER(ORDER BY \"");
        if (dbQuery.columns.size() > 0) {
            selectClause.append(dbQuery.columns.get(0).getColumnAlias());
        } else {
            selectClause.append(dbQuery.getPKColumn());
        }
        selectClause.append("\" ASC )) RN, ");
        if (dbQuery.isGroupBy) {
            selectClause.append("COUNT(*) as \"COUNT_COLUMN\",");
        }
        selectClause.append(columnClause);
        selectClause.append(" FROM (");
        selectClause.append(dbQuery.query);
        selectClause.append(") ");
        selectClause.append(dbQuery.baseTable);
        selectClause.append(" ");
        if (dbQuery.isGroupBy) {
            selectClause.append(groupByClause);
        }

        // An outer SELECT wraps the numbered query as B because SQL Server cannot filter on a
        // window-function alias in the WHERE of the same SELECT.
        query.append(" SELECT * FROM (");
        query.append(selectClause.toString());
        query.append(" ) B ");
		}
        // Bounds are inclusive. The upper bound is start - 1 + count, or count alone when start is
        // below 1, and Long.MAX_VALUE when count is not positive. Start 21 with count 10 gives
        // BETWEEN 21 AND 30; start 0 with count 10 gives BETWEEN 0 AND 10.
        if (dbQuery.getRange() != null) {
            query.append(" WHERE RN BETWEEN ");
            int startIndex = dbQuery.getRange().getStartIndex();
            int numberOfRows = dbQuery.getRange().getNumberOfObjects();
            query.append(startIndex);
            query.append(" AND ");
            if (numberOfRows > 0) {
                query.append(startIndex < 1 ? numberOfRows : (startIndex - 1)
                        + numberOfRows);
            } else {
                query.append(Long.MAX_VALUE);
            }
            // Only the plain path orders by RN here; the wrapped paths get their ORDER BY below,
            // and adding both would produce two ORDER BY clauses.
            if (!dbQuery.isGroupBy && !dbQuery.isUnionQuery) {
                query.append(" ORDER BY RN");
            }
        }
        // The sort list used here includes the default sort built above.
        List<SortColumn> sortColumns = sortcolumns;
        
        // Wrapped union and group-by queries get an outer ORDER BY on column aliases, because
        // ROW_NUMBER order is not kept by the outer SELECT.
        if((dbQuery.isUnionQuery || dbQuery.isGroupBy) && sortColumns.size() > 0) {
            query.append(" ORDER BY ");

            for (int i = 0; i < sortColumns.size(); i++) {
                SortColumn sort = sortColumns.get(i);
                query.append(" ");
                query.append("\"");
                // The outer sort uses the column alias, because only aliases are visible outside
                // derived tables B and baseTable.
                query.append(sort.getColumn().getColumnAlias());
                query.append("\"");
                query.append(" ");
                if (sort.isAscending()) {
                    query.append(" ASC ");
                } else {
                    query.append(" DESC ");
                }
                
                if ((i + 1) != sortColumns.size()) {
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
        if (sortcolumns == null || sortcolumns.size() < 1) {
            sortcolumns = new ArrayList<>();
            sortcolumns.add(new SortColumn((Column) dbQuery.getColumns().get(0), true));

        }
        for (int i = 0; i < dbQuery.columns.size(); i++) {
            Column column = dbQuery.columns.get(i);
            columnClause.append("\"");
            columnClause.append(column.getColumnAlias());
            columnClause.append("\"");
            if ((i + 1) != dbQuery.columns.size()) {
                columnClause.append(",");
            }
        }

        if (dbQuery.isGroupBy || dbQuery.isUnionQuery) {

            selectClause.append("SELECT ");

            if (dbQuery.isGroupBy) {
                // The GROUP BY list is copied from the select list before COUNT(*) is appended, so
                // the aggregate never lands in the GROUP BY. Columns a and b give SELECT
                // "a","b",COUNT(*) as "COUNT_COLUMN" ... GROUP BY "a","b".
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
            if (dbQuery.isGroupBy) {
                selectClause.append(groupByClause);
            }

            // Wrapped as derived table B with no ROW_NUMBER and no ORDER BY, while plain queries
            // come back unchanged.
            query.append(" SELECT * FROM (");
            query.append(selectClause.toString());
            query.append(" ) B ");
        } else {
            query.append(dbQuery.getQuery());
        }
        return query.toString();
    }

}
