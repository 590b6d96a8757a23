/*
 * Builds PostgreSQL statement text and, for the COPY helpers, runs it through DBUtil. The three
 * copy methods share one pattern: an optional column list from formColumnClause, a path passed
 * through escapeFilePath into a single-quoted literal, then CSV options with a default '|'
 * delimiter; each reports success only when the executor returns a non-null count other than -99.
 * getUnionQuery and setUnionRange build standalone union text. getSelectQuery either takes a
 * DBQuery's own query or wraps it in an outer SELECT, then appends ORDER BY and LIMIT/OFFSET.
 */
package com.calvodex.o365.server.db;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SortColumn;

import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

public class PostgresQueryBuilder  extends DBBaseQueryBuilder implements DBQueryBuilder {

    private static Logger logger = Logger.getLogger("O365Logger");

    /**
     * COPY with a parenthesised query exports that query's result set; PostgreSQL writes the file
     * on the database server's file system, not the caller's. This variant runs through
     * executeUpdateQuery, while the other two copy methods use executeQuery with TRUE.
     */
    @Override
    public boolean copySelectToFile(String selectQuery, String filePath, String fieldTerminator, String lineTerminator, String encloseString) {
        StringBuilder query = new StringBuilder();

        query.append("copy ");
        query.append(" (");
        query.append(selectQuery);
        query.append(") to '");
        query.append(escapeFilePath(filePath));
        query.append("'");

        // A null terminator falls back to '|', so callers may leave it out; the same default is
        // used on import, which keeps exported files loadable.
        if (fieldTerminator == null) {
            fieldTerminator = "|";
        }

        query.append(" WITH CSV DELIMITER '");
        query.append(fieldTerminator);
        // NULL '\N' keeps SQL nulls distinct from empty strings, and HEADER writes a column-name
        // row as the file's first line.
        query.append("'  ESCAPE '\\' NULL '\\N'  HEADER");

        Integer rows = DBUtil.executeUpdateQuery(query.toString());

        return rows != null && rows != -99;
    }

    @Override
    public boolean copyTableToFile(String tableName, List<String> columns, String filePath, String fieldTerminator, String lineTerminator, String encloseString) {

        StringBuilder query = new StringBuilder();

        query.append("copy ");
        query.append(tableName);

        // With no columns, every table column is copied in table order; an empty list counts as no
        // columns.
        if (columns != null && columns.size() > 0) {
            String columnClause = formColumnClause(columns);

            query.append(columnClause);
        }
        query.append(" to '");
        query.append(escapeFilePath(filePath));
        query.append("'");

        if (fieldTerminator == null) {
            fieldTerminator = "|";
        }

        query.append(" WITH CSV DELIMITER '");
        query.append(fieldTerminator);
        query.append("'  ESCAPE '\\' NULL '\\N'  HEADER");

        Integer rows = DBUtil.executeQuery(query.toString(), Boolean.TRUE);

        return rows != null && rows != -99;
    }

    @Override
    public boolean copyFileToTable(String tableName, List<String> columns, String filePath, String fieldTerminator, String lineTerminator, String encloseString) {

        StringBuilder query = new StringBuilder();
        query.append("copy ");
        query.append(tableName);

        // On import, the listed order must match the file's field order, because COPY maps fields
        // by position.
        if (columns != null && columns.size() > 0) {
            // syntax -> (COL1,COL2,..)
            String columnClause = formColumnClause(columns);
            query.append(columnClause);
        }
        query.append(" from ");
        query.append("'");
        query.append(escapeFilePath(filePath));
        query.append("'");


        if (fieldTerminator == null) {
            fieldTerminator = "|";
        }

        query.append(" WITH CSV DELIMITER '");
        query.append(fieldTerminator);
        query.append("'");
        query.append(" ESCAPE ");
        query.append("'\\'");
        query.append(" NULL '\\N' ");
        // HEADER on import makes COPY skip the file's first line, which matches the header row the
        // export methods write.
        query.append(" HEADER");

        Integer rowsCount = DBUtil.executeQuery(query.toString(), Boolean.TRUE);


        return rowsCount != null && rowsCount != -99;
    }

    @Override
    public boolean backupTable(){
        return false;
    }

    @Override
    public boolean renameForeignkey(String tableName, String oldName, String newName) {
        boolean isSuccess = false;

        try {
            // Both names are lower-cased and double-quoted because quoted identifiers are
            // case-sensitive in PostgreSQL, while unquoted ones are stored folded to lower case;
            // the table name goes in unquoted. Any exception is logged and the method returns
            // false.
            String query = "ALTER TABLE "+ tableName+ " RENAME CONSTRAINT \""+oldName.toLowerCase()+"\" TO \""+newName.toLowerCase()+"\";";

            isSuccess = DBUtil.executeQuery(query);
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }

        return isSuccess;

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

    /**
     * Each operand gets its own parentheses and the whole union another pair, so the result can be
     * nested or have LIMIT appended; UNION drops duplicate rows and UNION ALL keeps them. Example:
     * "((q1) UNION ALL (q2))".
     */
    @Override
    public String getUnionQuery(String firstQuery, String secondQuery, boolean unionAll) {
        StringBuilder sqlQuery = new StringBuilder();

        sqlQuery.append("(");
        if (unionAll) {
            sqlQuery.append("(");
            sqlQuery.append(firstQuery);
            sqlQuery.append(") UNION ALL (");
            sqlQuery.append(secondQuery);
            sqlQuery.append(")");
        } else {
            sqlQuery.append("(");
            sqlQuery.append(firstQuery);
            sqlQuery.append(") UNION (");
            sqlQuery.append(secondQuery);
            sqlQuery.append(")");

        }
        sqlQuery.append(")");

        return sqlQuery.toString();
    }

    @Override
    public String setUnionRange(String query, int startPage, int numOfRows) {
        StringBuilder sqlString = new StringBuilder();

        sqlString.append("(");
        sqlString.append(query);
        sqlString.append(")");

        // startPage is 1-based and the offset skips startPage-1 rows. Example: startPage 3 with
        // numOfRows 0 gives "(q) LIMIT ALL OFFSET 2"; startPage 1 with numOfRows 0 appends
        // nothing.
        if (startPage != 1 || numOfRows > 0) {
            sqlString.append(" LIMIT ");
            sqlString.append(numOfRows <= 0 ? "ALL" : String.valueOf(numOfRows));

            if (startPage > 1) {
                sqlString.append(" OFFSET ");
                sqlString.append(startPage - 1);
            }
        }

        return sqlString.toString();
    }

    /**
     * Joins the names with commas inside " (...)" with a leading space, so the result can follow a
     * table name directly. Example: [a, b] gives " (a,b)". Names are not quoted.
     */
    public String formColumnClause(List<String> columns) {
        StringBuilder selectClause = new StringBuilder();

        selectClause.append(" (");

        for (int i = 0; i < columns.size(); i++) {
            selectClause.append(columns.get(i));

            if (i + 1 < columns.size()) {
                selectClause.append(",");
            }
        }

        selectClause.append(")");

        return selectClause.toString();
    }

    public String escapeFilePath(String filePath){
        // Doubling each single quote keeps the path inside one SQL string literal, e.g.
        // /tmp/o'x.csv becomes /tmp/o''x.csv; the quote character has no special regex meaning
        // here.
        return filePath.replaceAll("'","''");
    }

    @Override
    public String getSelectQuery(DBQuery dbQuery) {

        StringBuilder selectClause = new StringBuilder(400);
        StringBuilder columnClause = new StringBuilder();
        StringBuilder groupByClause = new StringBuilder();
        StringBuilder query = new StringBuilder(500);

        List<SortColumn> sortcolumns = dbQuery.getSortColumns();
        // With no sort columns given, the first selected column is used with the flag true, so
        // paging always has an ORDER BY whenever any column is selected.
        if(sortcolumns == null || sortcolumns.size() < 1){
            sortcolumns = new ArrayList<>();
            if (dbQuery.getColumns().size() > 0) {
                sortcolumns.add(new SortColumn(dbQuery.getColumns().get(0), true));
            }
        }
        if(dbQuery.columns.size() > 0) {
            for (int i = 0; i < dbQuery.columns.size(); i++) {
                Column column = dbQuery.columns.get(i);
                // Columns are referenced by alias in double quotes because the outer SELECT reads
                // the inner query's output names, not base-table columns.
                columnClause.append("\"");
                columnClause.append(column.getColumnAlias());
                columnClause.append("\"");
                if(i+1 != dbQuery.columns.size()){
                    columnClause.append(",");
                }
            }
        }
        else {
            columnClause.append("*");
        }

        StringBuilder orderByClause = new StringBuilder(100);
        List<SortColumn> sortCols = sortcolumns;
        if (sortCols.size() > 0) {
            orderByClause.append(" ORDER BY ");
            for (int i = 0; i < sortCols.size(); i++) {
                SortColumn sortColumn = sortCols.get(i);
                orderByClause.append("\"");
                orderByClause.append(sortColumn.getColumnAlias());
                orderByClause.append("\"");
                if (sortColumn.isAscending()) {
                    orderByClause.append(" ASC ");
                } else {
                    orderByClause.append(" DESC  ");
                }
                if(i+1 != sortCols.size()) {
                    orderByClause.append(",");
                }
            }
        }

        // Assumes groupByColumns is populated whenever isGroupBy is set.
        if (dbQuery.isGroupBy) {
            groupByClause.append(" GROUP BY ");
            for (int i = 0; i < dbQuery.groupByColumns.size(); i++) {
                Column column = dbQuery.groupByColumns.get(i);
                groupByClause.append("\"");
                groupByClause.append(column.getColumnAlias());
                groupByClause.append("\"");
                if(i+1 != dbQuery.groupByColumns.size()){
                    groupByClause.append(",");
                }
            }
        }

        // Only plain queries are used as they are; grouped or union queries are wrapped as a
        // derived table named by baseTable. Example: columns a and b grouped by a give SELECT
        // COUNT(*) as "COUNT_COLUMN","a","b" FROM (inner) T  GROUP BY "a", and ORDER BY follows.
        if(!dbQuery.isGroupBy && !dbQuery.isUnionQuery) {
            query.append(dbQuery.getQuery());
        }
        else {
            selectClause.append("SELECT ");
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

            query.append(selectClause);
        }
        // ORDER BY goes after GROUP BY and before LIMIT/OFFSET, the order PostgreSQL requires.
        query.append(orderByClause);

        if (dbQuery.getRange() != null) {
            int startIndex = dbQuery.getRange().getStartIndex();
            int numOfRows = dbQuery.getRange().getNumberOfObjects();
            // Same paging rule as setUnionRange: start 11 with 10 rows gives LIMIT 10 OFFSET 10.
            if (startIndex != 1 || numOfRows > 0) {
                query.append(" LIMIT ");
                query.append(numOfRows <= 0 ? "ALL" : String.valueOf(numOfRows));

                if (startIndex > 1) {
                    query.append(" OFFSET ");
                    query.append(startIndex - 1);
                }
            }
        }
        return query.toString();
    }
}
