/*
 * Builds PostgreSQL statements for the query layer: COPY commands between tables or queries and
 * CSV files, constraint renames, UNION text and paged SELECTs. The copy methods assemble a COPY
 * statement, using formColumnClause for an optional column list and escapeFilePath for the quoted
 * path. They run it through DBUtil and count a null result or -99 as failure. getSelectQuery wraps
 * grouped and union queries as a derived table, appends ORDER BY and pages with LIMIT and OFFSET
 * the same way setUnionRange does.
 */
package com.calvodex.o365.server.db;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.SortColumn;

import java.util.ArrayList;
import java.util.List;

public class PostgresQueryBuilder extends DBBaseQueryBuilder implements DBQueryBuilder {

    @Override
    public boolean copySelectToFile(String selectQuery, String filePath, String fieldTerminator, String lineTerminator, String encloseString) {
        // Produces copy (query) to 'path' WITH CSV DELIMITER '|' ESCAPE '\' NULL '\N' HEADER, with
        // | used when no delimiter is given. COPY to a file name writes on the database server's
        // file system, and HEADER adds a first row of column names.
        StringBuilder query = new StringBuilder();
        query.append("copy ");
        query.append(" (");
        query.append(selectQuery);
        query.append(") to '");
        query.append(escapeFilePath(filePath));
        query.append("'");
        if(fieldTerminator == null) {
            fieldTerminator ="|";
        }
        query.append(" WITH CSV DELIMITER '");
        query.append(fieldTerminator);
        query.append("'  ESCAPE '\\' NULL '\\N'  HEADER");
        Integer rows = DBUtil.executeUpdateQuery(query.toString());
        return (rows != null && rows != -99);
    }

    @Override
    public boolean copyTableToFile(String tableName, List<String> columns, String filePath, String fieldTerminator, String lineTerminator, String encloseString) {
        StringBuilder query = new StringBuilder();
        query.append("copy ");
        query.append(tableName);
        // The optional list comes out as " (a,b)" and limits and orders the columns written; a
        // null or empty list copies every column.
        if(columns != null && columns.size() > 0) {
            String columnClause = formColumnClause(columns);
            query.append(columnClause);
        }
        query.append(" to '");
        query.append(escapeFilePath(filePath));
        query.append("'");
        if (fieldTerminator == null) {
            fieldTerminator ="|";
        }
        query.append(" WITH CSV DELIMITER '");
        query.append(fieldTerminator);
        query.append("'  ESCAPE '\\' NULL '\\N'  HEADER");
        Integer rows = DBUtil.executeQuery(query.toString(),true);
        return (rows != null && rows != -99);
    }

    @Override
    public boolean copyFileToTable(String tableName, List<String> columns, String filePath, String fieldTerminator, String lineTerminator, String encloseString) {
        StringBuilder query = new StringBuilder();
        query.append("copy ");
        query.append(tableName);
        if(columns != null && columns.size() > 0) {
            String columnClause = formColumnClause(columns);
            query.append(columnClause);
        }
        // Import uses the same CSV options as the exports, so HEADER skips the file's first line
        // and \N fields load as NULL. The delimiter must match the one the file was written with.
        query.append(" from ");
        query.append("'");
        query.append(escapeFilePath(filePath));
        query.append("'");
        if(fieldTerminator == null) {
            fieldTerminator ="|";
        }
        query.append(" WITH CSV DELIMITER '");
        query.append(fieldTerminator);
        query.append("'");
        query.append(" ESCAPE ");
        query.append("'\\'");
        query.append(" NULL '\\N' ");
        query.append(" HEADER");
        Integer rowsCount = DBUtil.executeQuery(query.toString(),true);
        return rowsCount != null && rowsCount != -99;
    }

    @Override
    public boolean backupTable() {
        return false;
    }

    @Override
    public boolean renameForeignkey(String tableName, String oldName, String newName) {
        boolean isSuccess = false;
        try {
            // Both constraint names are lowercased and double-quoted to match PostgreSQL's folding
            // of unquoted identifiers to lower case; the table name is used as given. Any
            // exception is printed and false returned.
            String query = "ALTER TABLE " + tableName + " RENAME CONSTRAINT \"" + oldName.toLowerCase() + "\" TO \"" + newName.toLowerCase() + "\";";
            isSuccess = DBUtil.executeQuery(query);
        } catch (Exception e) {
            e.printStackTrace();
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

    @Override
    public String getUnionQuery(String firstQuery, String secondQuery, boolean unionAll) {
        // Each side is parenthesised and the whole union wrapped once more, e.g. ((q1) UNION ALL
        // (q2)), so the result can take LIMIT and OFFSET in setUnionRange or sit inside a larger
        // statement.
        StringBuilder sqlQuery=new StringBuilder();
        sqlQuery.append("(");
        if(unionAll)
        {
        sqlQuery.append("(");
        sqlQuery.append(firstQuery);
        sqlQuery.append(") UNION ALL (");
        sqlQuery.append(secondQuery);
        sqlQuery.append(")");
        }
        else
        {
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
        // startPage acts as a 1-based row position, and OFFSET is startPage - 1. Start 1 with no
        // positive row count adds nothing; start 21 with 10 rows gives (q) LIMIT 10 OFFSET 20;
        // start 5 with 0 rows gives LIMIT ALL OFFSET 4.
        if(startPage != 1 || numOfRows > 0){
            sqlString.append(" LIMIT ");
            sqlString.append((numOfRows <= 0) ? "ALL" : String.valueOf(numOfRows));
            if(startPage > 1){
                sqlString.append(" OFFSET ");
                sqlString.append(startPage - 1);
            }
        }
        return sqlString.toString();
    }

    /**
     * Produces " (a,b,c)" with a leading space so it can follow the table name directly; names are
     * not quoted.
     */
    public String formColumnClause(List<String> columns) {
        StringBuilder selectClause = new StringBuilder();
        selectClause.append(" (");
        for(int i=0; i<columns.size(); i++) {
            selectClause.append(columns.get(i));
            if(i+1 < columns.size()) {
                selectClause.append(",");
            }
        }
        selectClause.append(")");
        return selectClause.toString();
    }

    public String escapeFilePath(String filePath){
        // Doubles each single quote so the path fits inside a SQL string literal, e.g. a'b.csv
        // becomes a''b.csv.
        return filePath.replaceAll("\'", "''");
    }

    @Override
    public String getSelectQuery(DBQuery dbQuery) {
        StringBuilder selectClause = new StringBuilder(400);
        StringBuilder columnClause = new StringBuilder();
        StringBuilder groupByClause = new StringBuilder();
        StringBuilder query = new StringBuilder(500);
        List<SortColumn> sortcolumns = dbQuery.getSortColumns();
        // With no columns, no default sort is added here, so the ORDER BY below is left out.
        if(sortcolumns == null || sortcolumns.size() < 1){
            sortcolumns = new ArrayList<>();
            if (dbQuery.getColumns().size() > 0) {
                sortcolumns.add(new SortColumn((Column) dbQuery.getColumns().get(0),true));
            }

        }
        if (dbQuery.columns.size() > 0) {
            for (int i = 0; i < dbQuery.columns.size(); i++) {
                Column column = dbQuery.columns.get(i);
                columnClause.append("\"");
                columnClause.append(column.getColumnAlias());
                columnClause.append("\"");
                if ((i + 1) != dbQuery.columns.size()) {
                    columnClause.append(",");
                }
            }
        } else {
            columnClause.append("*");
        }
        StringBuilder orderByClause = new StringBuilder(100);
        List<SortColumn> sortCols = sortcolumns;
        if (sortCols.size() > 0) {
            orderByClause.append(" ORDER BY ");
            for (int i = 0; i < sortCols.size(); i++) {
                SortColumn sortColumn = sortCols.get(i);
                // Sort columns are named only by their quoted column alias, without a table alias.
                orderByClause.append("\"");
                orderByClause.append(sortColumn.getColumnAlias());
                orderByClause.append("\"");
                if (sortColumn.isAscending()) {
                    orderByClause.append(" ASC ");
                } else {
                    orderByClause.append(" DESC  ");
                }
                if ((i + 1) != sortCols.size()) {
                    orderByClause.append(",");
                }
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
        // Grouped and union queries become SELECT [COUNT(*) as "COUNT_COLUMN",] cols FROM (query)
        // baseTable [GROUP BY ...]. Plain queries are used as they are, and the ORDER BY is
        // appended in both cases.
        if (dbQuery.isGroupBy || dbQuery.isUnionQuery) {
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
        else{
            query.append(dbQuery.getQuery());
        }
        query.append(orderByClause);
        // Same paging rule as setUnionRange: start 21 with count 10 gives LIMIT 10 OFFSET 20, and
        // start 1 with count 0 adds no limit.
        if (dbQuery.getRange() != null) {
            int startIndex = dbQuery.getRange().getStartIndex();
            int numOfRows = dbQuery.getRange().getNumberOfObjects();
            if(startIndex != 1 || numOfRows > 0){
                query.append(" LIMIT ");
                query.append((numOfRows <= 0) ? "ALL" : String.valueOf(numOfRows));
                if(startIndex > 1){
                    query.append(" OFFSET ");
                    query.append(startIndex - 1);
                }
            }
        }
        return query.toString();
    }
}
