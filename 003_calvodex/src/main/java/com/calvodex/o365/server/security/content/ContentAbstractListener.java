/*
 * Maps incoming JSON records onto database table rows and hands them to a shared DBQueue, as a
 * thread that a REST data feed calls back. setProps must run first: it stores the profile's audit
 * properties, registers each table in TABLE_DETAILS with its column attributes, types and key
 * column, and lowercases the first letter of every attribute name. updateData then turns each
 * record into one row per registered table, keyed by an id from getUniqueId. getQueueProps
 * packages the table details and a generation id for the queue. run only sleeps.
 */
package com.calvodex.o365.server.security.content;

import com.adventnet.persistence.Row;
import com.calvodex.o365.server.db.ColumnDataType;
import com.calvodex.o365.server.db.DBQueue;
import com.calvodex.o365.server.db.DBTable;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.db.DataHandler;
import com.calvodex.o365.server.profiles.handler.ProfileHandler;
import com.calvodex.o365.server.restapi.RestAPIDataListener;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.digest.DigestUtils;
import org.json.JSONObject;

@SuppressWarnings({"rawtypes"})
public abstract class ContentAbstractListener extends Thread implements RestAPIDataListener
{
    // Static, so one counter is shared by all instances and threads; it grows by one per record
    // passed to updateData, not per table row.
    public static int countIds = 0;

    protected static Logger logger = Logger.getLogger("O365Logger");
    protected DBQueue queue = null;
    JSONObject auditProps = null;
    // Set by getQueueProps; it falls back to the current time when the props carry no
    // AUDIT_GENERATION_ID.
    Long generationId = null;

    private Hashtable tableRowMap;
    private Hashtable idMap;

    // Fills auditProps and queue, which getQueueProps and updateData read, so it must come before
    // them. A missing PROFILE_ID throws to the caller, while any error inside the table loop is
    // only logged and leaves the remaining tables unregistered.
    public void setProps(JSONObject props) throws Exception
    {
        auditProps = props;
        queue = DBQueue.getInstance();
        // Called with auditProps before TABLE_DETAILS is read from it.
        ProfileHandler.getColumnAttributeMap(auditProps.getLong("PROFILE_ID"), auditProps);
        try
        {
            JSONObject tables = auditProps.getJSONObject("TABLE_DETAILS");
            Iterator<String> it = tables.keys();
            while (it.hasNext())
            {
                String tableName = it.next();
                DBTable table = queue.registerTable(tableName);
                JSONObject tableDetails = tables.getJSONObject(tableName);
                JSONObject tableColumnDetails = tableDetails.getJSONObject("COLUMN_DETAILS");
                JSONObject columnTypeDetails = tableDetails.getJSONObject("COLUMN_TYPE_DETAILS");
                Iterator<String> columnDetails = tableColumnDetails.keys();
                while (columnDetails.hasNext())
                {
                    String column = columnDetails.next();
                    String attrib = tableColumnDetails.getString(column);
                    // Lowercases only the leading character so the column maps to the camel-case
                    // key used in records: "FromAddress" becomes "fromAddress". An empty attribute
                    // string throws here and ends the loop through the catch below.
                    attrib = attrib.replaceFirst(attrib.substring(0, 1), attrib.substring(0, 1).toLowerCase());
                    table.setColumnAttribute(column, attrib);
                    table.setColumnType(column, ColumnDataType.getColumnDataType(columnTypeDetails.getInt(column)));
                }

                // The list is changed in place inside auditProps, so getUniqueId later reads the
                // lowercased names from the same object.
                ArrayList<String> uniqueColumns = (ArrayList) tableDetails.get("UNIQUE_ATTRIBUTES");
                for (int j = 0; j < uniqueColumns.size(); j++)
                {
                    String attrib = uniqueColumns.get(j);
                    attrib = attrib.replaceFirst(attrib.substring(0, 1), attrib.substring(0, 1).toLowerCase());
                    uniqueColumns.set(j, attrib);
                }
                table.setPkColumn(tableDetails.getString("KEY_COLUMN"));
                DBUtil.createTableIfMissing(tableName);
            }
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "",e);
        }
    }

    public void onError()
    {
    }

    public void onComplete()
    {
    }

    @SuppressWarnings("unchecked")
	public Hashtable getQueueProps()
    {
        Hashtable tableProps = new Hashtable<>();
        try
        {
            // Example: with no AUDIT_GENERATION_ID, the id is the millisecond time of this call,
            // and updateData does not use it.
            generationId = auditProps.optLong("AUDIT_GENERATION_ID", System.currentTimeMillis());
            tableProps.put("GENERATION_ID", generationId);
            tableProps.put("TABLE_DETAILS", auditProps.getJSONObject("TABLE_DETAILS"));
            tableProps.put("AUDIT_PROPS", auditProps);
            // optLong yields 0 when REPORT_PROFILE_ID is absent, giving a thread name of
            // "Profile:0".
            this.setName("Profile:" + auditProps.optLong("REPORT_PROFILE_ID"));
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "",e);
        }
        return tableProps;
    }

    @Override
    public void updateData(JSONObject data)
    {
        updateData(data, false);
    }

    public void updateData(JSONObject data, boolean isPartial)
    {
        try
        {
            tableRowMap = new Hashtable<>();
            idMap = new Hashtable<>();
            JSONObject tableDetails = auditProps.getJSONObject("TABLE_DETAILS");
            Iterator<String> it = tableDetails.keys();
            while (it.hasNext())
            {
                String key = it.next();
                DBTable table = queue.getRegisteredTable(key);
                JSONObject tables = tableDetails.getJSONObject(key);
                // The id comes from the table's own UNIQUE_ATTRIBUTES, so one record can get a
                // different id in each table.
                Object id = getUniqueId(data, tables, table.getPkColumn());
                Hashtable<String, Integer> schemaMap = table.getSchema();
                Set<String> keys = schemaMap.keySet();
                Object list[] = new Object[keys.size()];
                Row r = new Row(table.getTableName());
                Hashtable<String, String> attributeMap = table.getAttributeMap();
                Hashtable<String, ColumnDataType> type = table.getColumnTypeMap();
                for (String column : keys)
                {
                    // The schema gives each column's slot in the value array, so the array order
                    // follows the table's schema rather than the iteration order of the keys.
                    int integer = schemaMap.get(column);
                    String attrib = attributeMap.get(column);
                    if (data.has(attrib))
                    {
                        // The input record is modified: DATA_TYPE is overwritten for each column
                        // just before DataHandler reads the record to convert that attribute's
                        // value.
                        data.put("DATA_TYPE", r.getColumnType(column));
                        Object dbValue = new DataHandler().getDBCustomizedValues(attrib, type.get(column), data);
                        list[integer] = dbValue;

                    }
                    else
                    {
                        // Columns whose attribute is absent from the record get the DBTable.EMPTY
                        // marker instead of null.
                        list[integer] = DBTable.EMPTY;
                    }
                }
                // Overwrites whatever the loop put in the key column's slot with the computed id,
                // which may be a hash.
                list[schemaMap.get(table.getPkColumn())] = id;
                DBTable.DBTableRow dbTableRow = new DBTable.DBTableRow(id, list, isPartial);
                queue.addTableRow(table, dbTableRow, id);
            }
            countIds++;
            if(countIds%1000==0)
            {
            	logger.info("Count:"+countIds);
            }
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "",e);
        }
    }

    // Picks the row id by the number of unique attributes. With several, it concatenates their
    // values and hashes them, so ["id","folder"] with values "a1" and "inbox" gives
    // sha256Hex("a1inbox"). A single attribute is hashed when the key column is HASH_ID and used
    // raw otherwise. With none, it reads the record key named for KEY_COLUMN in COLUMN_DETAILS.
    // Any lookup failure, such as a missing attribute in the record, is logged and null is
    // returned.
    private Object getUniqueId(JSONObject dataObject, JSONObject tableColumns, String pkColumn)
    {
        Object value = null;
        try
        {
            ArrayList<String> uniqueAttribs = (ArrayList) tableColumns.get("UNIQUE_ATTRIBUTES");
            if (uniqueAttribs.size() > 1)
            {
                StringBuilder id = new StringBuilder();
                for (String attrib : uniqueAttribs)
                {
                    id.append(dataObject.get(attrib).toString());
                }
                value = DigestUtils.sha256Hex(id.toString());
            }
            else if (pkColumn.equalsIgnoreCase("HASH_ID"))
            {
                // With an empty unique list and a HASH_ID key, get(0) throws, so the result is
                // null.
                value = DigestUtils.sha256Hex(dataObject.get(uniqueAttribs.get(0)).toString());
            }
            else if (uniqueAttribs.size() > 0)
            {
                value = dataObject.get(uniqueAttribs.get(0));
            }
            else
            {
                value = dataObject.get(tableColumns.getJSONObject("COLUMN_DETAILS").getString((tableColumns.getString("KEY_COLUMN"))));
            }
        }
        catch (Exception e)
        {
        	logger.log(Level.SEVERE, "",e);
        }
        return value;
    }

    @Override
    public void run()
    {
        try
        {
            // Keeps the thread alive for 50 seconds and then lets run end; an interrupt only cuts
            // the wait short and is logged.
            sleep(50000);
        }
        catch (InterruptedException e)
        {
           logger.log(Level.SEVERE, "",e);
        }
    }
}
