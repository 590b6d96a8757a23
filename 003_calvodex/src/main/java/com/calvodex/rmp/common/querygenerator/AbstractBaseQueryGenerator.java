/*
 * Builds and runs bulk-load SQL for backup work. dumpData runs one statement, and dumpPostgresData
 * streams rows into PostgreSQL through COPY. getUpdateQuery writes an UPDATE ... FROM statement
 * that merges a temp table into a target table. Each runner takes its own connection from
 * RelationalAPI and closes it in finally, and failures are logged and returned as false or null
 * instead of thrown.
 */
package com.calvodex.rmp.common.querygenerator;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.db.persistence.metadata.ColumnDefinition;
import com.adventnet.db.persistence.metadata.TableDefinition;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.db.dbutil.DBUtil;
import com.zoho.cp.LogicalConnection;

import java.io.Reader;
import java.sql.Connection;
import java.sql.Statement;
import java.util.List;
import java.util.regex.Pattern;

import org.postgresql.copy.CopyManager;
import org.postgresql.core.BaseConnection;

public abstract class AbstractBaseQueryGenerator implements QueryGenerator{

	public Boolean dumpData(String query){

		RelationalAPI relApi = RelationalAPI.getInstance();
		Connection conn = null;
		Statement stmt = null;

		try{
			conn = relApi.getConnection();
			stmt = conn.createStatement();
			// executeUpdate returns the affected row count, which is only logged; a count of zero
			// still returns true.
			int recordCount = stmt.executeUpdate(query);
			LogWriter.backup.info("BaseQueryGen.dumpData " + query + " >> "+recordCount);
			return true;

		} catch (Exception e) {
			LogWriter.backup.info("BaseQueryGen.dumpData " + query);
			e.printStackTrace();
			return false;
		}
		finally
		{
			DBUtil.closeStmtAndConnection(stmt, conn);
		}
	}
	
	public Boolean dumpPostgresData(String query, Reader input){

        RelationalAPI relApi = RelationalAPI.getInstance();
        Connection conn = null;
        Statement stmt = null;

        try{
            conn = relApi.getConnection();
            // The pooled connection must be a LogicalConnection wrapping a PostgreSQL
            // BaseConnection, because CopyManager needs the driver's own connection; any other
            // type throws ClassCastException and the method returns false.
            BaseConnection pgcon = (BaseConnection) ((LogicalConnection)conn).getPhysicalConnection();

            CopyManager mgr = new CopyManager(pgcon);
            // copyIn expects a COPY ... FROM STDIN statement and reads the Reader through to its
            // end; the Reader is not closed here.
            long recordCount = mgr.copyIn(query, input);
            LogWriter.backup.info("BaseQueryGen.dumpPostgresData " + query + " >> "+recordCount);
            return true;

        } catch (Exception e) {
            LogWriter.backup.info("BaseQueryGen.dumpPostgresData " + query);
            e.printStackTrace();
            return false;
        }
        finally
        {
            DBUtil.closeStmtAndConnection(stmt, conn);
        }
    }
	
	public String getUpdateQuery(String targetTableName,String tempTableName, List<String> columns, String criteriaField, String objectClass){

		try
		{
			TableDefinition tableDef =MetaDataUtil.getTableDefinitionByName(tempTableName);
			StringBuilder stringbuild = new StringBuilder();
			stringbuild.append("UPDATE " + targetTableName+" SET ");
			for (int i=0;i<columns.size();i++){

				// Columns named inside criteriaField are only matched on, never updated; a name
				// counts only where it stands whole, not inside another name in the criteria.
				if(!Pattern.compile("(?<![A-Za-z0-9_])" + Pattern.quote(columns.get(i)) + "(?![A-Za-z0-9_])").matcher(criteriaField).find()){
					ColumnDefinition colDef = tableDef.getColumnDefinitionByName(columns.get(i));
					String dataType = colDef.getDataType();

					// Take the temp table's value only when it is set; otherwise keep the target's value
					stringbuild.append(getDBSpecificColumnName(columns.get(i)) + "=");
					stringbuild.append("CASE WHEN ");
					stringbuild.append(tempTableName+".");
					// For BIGINT and INTEGER a negative temp value counts as unset, so temp -1
					// keeps the target value while 0 or 5 overwrites it; other types use NULL as
					// unset.
					if(dataType.equalsIgnoreCase("BIGINT")||dataType.equalsIgnoreCase("INTEGER"))
						stringbuild.append(getDBSpecificColumnName(columns.get(i))+">=0 THEN ");
					else
						stringbuild.append(getDBSpecificColumnName(columns.get(i))+" IS NOT NULL THEN ");

					stringbuild.append(tempTableName+".");
					stringbuild.append(getDBSpecificColumnName(columns.get(i))+" ELSE ");

					stringbuild.append(targetTableName+".");
					stringbuild.append(getDBSpecificColumnName(columns.get(i))+" END,");
				}
			}

			// Turns the comma after the last CASE into a space; if every column was skipped there
			// is no comma, lastIndexOf gives -1, replace throws, and the catch returns null.
			stringbuild.replace(stringbuild.lastIndexOf(","),stringbuild.length()," ");

			stringbuild.append(" FROM " + tempTableName);

			stringbuild.append(" WHERE ");
			// criteriaField goes in as raw SQL and supplies the join condition between the two
			// tables.
			stringbuild.append(criteriaField);
			
			if(objectClass!=null)
				stringbuild.append(" AND " + tempTableName+".OBJECT_CLASS = '"+objectClass.replace("'", "''")+"'");


			return stringbuild.toString();
		}
		catch(Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}


	/**
	 * Returns the name unchanged; subclasses can override this to give each database its own
	 * column naming.
	 */
	public String getDBSpecificColumnName(String columnName)
	{
		return columnName;
	}
}
