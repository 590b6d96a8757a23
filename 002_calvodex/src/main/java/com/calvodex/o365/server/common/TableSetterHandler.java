package com.calvodex.o365.server.common;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.google.common.collect.BiMap;
import com.google.common.collect.HashBiMap;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class TableSetterHandler
{
    public static final String BASE_TABLE_NAME = "O365TableSetters";
    public static final String TABLE_COLUMNS = "O365TableSetterColumns";
    public static final String TABLE_CUSTOM_COLUMNS = "O365TableSetterUsersVsColumns";

    /**
     * Maps stored column property names to the names the UI uses; being a BiMap, one map serves
     * both directions of modifyColumnProperties.
     */
    private static BiMap<String, String> columnsDBPropsVsUIProps = null;
    private static Logger logger = Logger.getLogger("O365Logger");
    
    static
    {
        try
        {
            columnsDBPropsVsUIProps = HashBiMap.create();

            columnsDBPropsVsUIProps.put("IS_HIDDEN","HIDDEN");
            columnsDBPropsVsUIProps.put("IS_VISIBLE","VISIBLE");
            columnsDBPropsVsUIProps.put("IS_MANDATORY","MANDATORY");
            columnsDBPropsVsUIProps.put("SORT_TYPE", "SORT_ASC");
            columnsDBPropsVsUIProps.put("SORT_ENABLED", "SORT");
        }
        catch(Exception e)
        {
            logger.log(Level.SEVERE,"Exception while setting columnsDBPropsVsUIProps", e);
        }
    }

    /**
     * Method to get the TABLE_SETTER_ID from the given TABLE_NAME
     * @param table_setter_nm
     * @return Long table_setter_id
     * @throws Exception Thrown when table configuration is not found
     */
    public static long getTableIDFromName(String table_setter_nm) throws Exception
    {
        // Looks up the table setter by exact TABLE_SETTER_NAME match; an empty result throws
        // instead of returning a default id.
        DataObject table_data = CommonUtil.getPersistence().get(BASE_TABLE_NAME, new Criteria(Column.getColumn(BASE_TABLE_NAME, "TABLE_SETTER_NAME"), table_setter_nm, 0));
        
        if(table_data.isEmpty())
        {
            throw new Exception("Table configuration not found");
        }
        
        return (Long)table_data.getRow(BASE_TABLE_NAME).get("TABLE_SETTER_ID");
    }
    
    /**
     * Method to get the table details (export title and description) as JSONObject from the given table name
     * @see {@link #getExportDetails(java.lang.String, com.calvodex.ads.fw.i18n.ADSResourceBundle) }
     * @param tableName
     * @return JSONObject
     * @throws Exception 
     */
    public static JSONObject getExportDetails(String tableName) throws Exception
    {
        return getExportDetails(tableName, HDTAuthHandler.getDefaultADSResourceBundle());
    }
    
    /**
     * Method to get the table details (export title and description) as JSONObject from the given table name
     * @param tableName
     * @param adsResourceBundle
     * @return JSONObject
     * @throws Exception 
     */
    public static JSONObject getExportDetails(String tableName, ADSResourceBundle adsResourceBundle) throws Exception
    {
        DataObject TABLE_DO = CommonUtil.getPersistence().get(BASE_TABLE_NAME, new Criteria(Column.getColumn(BASE_TABLE_NAME,"TABLE_SETTER_NAME"), tableName, 0));
        // Takes the first matching row; an unknown table name produces no row at index 0 and this
        // call throws.
        JSONObject jsonObj = JSONUtil.getTableDataAsJSON(TABLE_DO, BASE_TABLE_NAME).getJSONObject(0);
        
        // DESCRIPTION and TITLE are stored as resource-bundle keys and replaced here with their
        // localized text.
        String desc = adsResourceBundle.getString((String)jsonObj.get("DESCRIPTION"));
        String export_nm = adsResourceBundle.getString((String)jsonObj.get("TITLE"));
        
        jsonObj.put("DESCRIPTION", desc);
        jsonObj.put("TITLE", export_nm);
        
        return jsonObj;
    }
    
    /**
     * Method to get the Columns Details from the table id and the user id
     * @see {@link #getUserColumnDetailsForTableId(java.lang.Long, java.lang.Long, boolean, boolean) }
     * @param tableID
     * @param userID
     * @param onlyVisibleColumns The flag to get columns only which are visible
     * @return The jsonArray containing all the information of the columns
     * @throws Exception 
     */
    public static JSONArray getUserColumnDetailsForTableId(Long tableID,Long userID,boolean onlyVisibleColumns) throws Exception
    {
        return getUserColumnDetailsForTableId(tableID, userID,onlyVisibleColumns, true);
    }

    /**
     * Method to get the Columns Details from the table id and the user id
     * @see {@link #getUserColumnDetailsForTableId(java.lang.Long, java.lang.Long, boolean, boolean, com.calvodex.ads.fw.i18n.ADSResourceBundle) }
     * @param tableID
     * @param userID
     * @param onlyVisibleColumns The flag to get columns only which are visible
     * @param removeHiddenColumns The flag to get columns only which are not hidden
     * @return The jsonArray containing all the information of the columns
     * @throws Exception 
     */
    public static JSONArray getUserColumnDetailsForTableId(Long tableID, Long userID, boolean onlyVisibleColumns, boolean removeHiddenColumns) throws Exception
    {
        return getUserColumnDetailsForTableId(tableID, userID, onlyVisibleColumns, removeHiddenColumns, HDTAuthHandler.getDefaultADSResourceBundle());
    }
    
    /**
     * Method to get the Columns Details from the table id and the user id
     * @param tableID
     * @param userID
     * @param onlyVisibleColumns The flag to get columns only which are visible
     * @param removeHiddenColumns The flag to get columns only which are not hidden
     * @param adsResourceBundle
     * @return The jsonArray containing all the information of the columns
     * @throws Exception 
     */
    public static JSONArray getUserColumnDetailsForTableId(Long tableID, Long userID, boolean onlyVisibleColumns, boolean removeHiddenColumns, ADSResourceBundle adsResourceBundle) throws Exception
    {
        JSONArray tableColumnsArr = new JSONArray();
        
        DataObject columnDO = CommonUtil.getPersistence().get(TABLE_COLUMNS, new Criteria(Column.getColumn(TABLE_COLUMNS, "TABLE_SETTER_ID"), tableID, 0));

        DataObject customColumnDO = CommonUtil.getPersistence().get(TABLE_CUSTOM_COLUMNS, new Criteria(Column.getColumn(TABLE_CUSTOM_COLUMNS, "TABLE_SETTER_ID"), tableID, 0).and(Column.getColumn(TABLE_CUSTOM_COLUMNS,"USER_ID"), userID, 0));

        // Both row sets are ordered by COLUMN_INDEX so the iterators below return columns in
        // display order.
        columnDO.sortRows(TABLE_COLUMNS, new SortColumn[]{new SortColumn(Column.getColumn(TABLE_COLUMNS, "COLUMN_INDEX"), true)});

        customColumnDO.sortRows(TABLE_CUSTOM_COLUMNS, new SortColumn[]{new SortColumn(Column.getColumn(TABLE_CUSTOM_COLUMNS, "COLUMN_INDEX"), true)});

        // With no default columns for this table the result is always an empty array, even if user
        // override rows exist.
        if (columnDO.size(TABLE_COLUMNS) > 0)
        {
            ArrayList<Long> columnIds = new ArrayList<Long>();

            // When hidden columns are to be removed, they are still placed first in the result and
            // their ids recorded, so the later passes skip them instead of dropping them entirely.
            if (removeHiddenColumns)
            {
                Criteria hiddenCol = new Criteria(Column.getColumn(TABLE_COLUMNS, "IS_HIDDEN"), removeHiddenColumns, 0);

                Iterator tableColIt = columnDO.getRows(TABLE_COLUMNS, hiddenCol);

                while (tableColIt.hasNext())
                {
                    JSONObject obj = new JSONObject();

                    Row row = (Row) tableColIt.next();

                    obj.put("TABLE_SETTER_ID", row.get("TABLE_SETTER_ID"));
                    obj.put("COLUMN_ID", row.get("COLUMN_ID"));
                    obj.put("TABLE_NAME", row.get("TABLE_NAME"));
                    obj.put("COLUMN_NAME", row.get("COLUMN_NAME"));
                    obj.put("COLUMN_DISPLAY_NAME", adsResourceBundle.getString((String) row.get("COLUMN_DISPLAY_NAME")));
                    obj.put("SORT_ENABLED", row.get("SORT_ENABLED"));
                    obj.put("IS_DEFAULT_SORT", row.get("IS_DEFAULT_SORT"));
                    obj.put("IS_PREVIEW", row.get("IS_PREVIEW"));
                    obj.put("IS_UNIQUE", row.get("IS_UNIQUE"));
                    obj.put("IS_VISIBLE", row.get("IS_VISIBLE"));
                    // A visible hidden column is marked not selectable, and an invisible one is
                    // marked selectable.
                    obj.put("SELECTABLE", ((Boolean) row.get("IS_VISIBLE") ? false : true));
                    obj.put("VISIBLE", row.get("IS_VISIBLE"));
                    obj.put("COLUMN_INDEX", row.get("COLUMN_INDEX"));
                    obj.put("IS_HIDDEN", row.get("IS_HIDDEN"));
                    obj.put("HIDDEN", row.get("IS_HIDDEN"));

                    tableColumnsArr.put(obj);

                    columnIds.add((Long) row.get("COLUMN_ID"));
                }
            }

            boolean isUserSorted;
            Iterator tableColIt;

            if (customColumnDO.size(TABLE_CUSTOM_COLUMNS) > 0)
            {
                // With per-user rows present, they drive order and visibility; ids already emitted
                // as hidden columns are excluded so they are not listed twice.
                Criteria customClmnCri = new Criteria(Column.getColumn(TABLE_CUSTOM_COLUMNS, "COLUMN_ID"), columnIds.toArray(), 9);

                isUserSorted = true;

                tableColIt = customColumnDO.getRows(TABLE_CUSTOM_COLUMNS, customClmnCri);
            }
            else
            {
                // Without per-user rows, the default table rows are used in COLUMN_INDEX order,
                // again skipping ids already emitted as hidden columns.
                Criteria nonCustomClmnCri = new Criteria(Column.getColumn(TABLE_COLUMNS, "COLUMN_ID"), columnIds.toArray(), 9);

                isUserSorted = false;

                tableColIt = columnDO.getRows(TABLE_COLUMNS, nonCustomClmnCri);
            }

            while (tableColIt.hasNext())
            {
                Row customColumn = (Row) tableColIt.next();

                JSONObject obj = new JSONObject();

                Long columnID = (Long) customColumn.get("COLUMN_ID");

                // Recording the id here is what keeps the trailing loop from emitting the same
                // column a second time from the default table.
                columnIds.add(columnID);

                obj.put("IS_VISIBLE", customColumn.get("IS_VISIBLE"));
                obj.put("VISIBLE", customColumn.get("IS_VISIBLE"));
                obj.put("COLUMN_INDEX", customColumn.get("COLUMN_INDEX"));

                Row mainColumn;

                // User rows carry only visibility, index and sort direction; every other property
                // is read from the matching default column row by COLUMN_ID.
                if (isUserSorted)
                {
                    // A null SORT_ASC means the user chose no sort for this column, so SORT_TYPE
                    // is left out; modifyColumnProperties relies on SORT_TYPE being absent to
                    // report the column as unsorted.
                    if (customColumn.get("SORT_ASC") != null)
                    {
                        obj.put("SORT_TYPE", customColumn.get("SORT_ASC"));
                        obj.put("SORTED_ASC", customColumn.get("SORT_ASC"));
                    }

                    Criteria columnCri = new Criteria(Column.getColumn(TABLE_COLUMNS, "COLUMN_ID"), columnID, 0);

                    mainColumn = columnDO.getRow(TABLE_COLUMNS, columnCri);
                }
                else
                {
                    mainColumn = customColumn;

                    // The default sort direction is descending when COLUMN_DATA_TYPE reads "12"
                    // and ascending for every other type.
                    if ((boolean) customColumn.get("IS_DEFAULT_SORT"))
                    {
                        obj.put("SORTED_ASC", !(customColumn.get("COLUMN_DATA_TYPE").toString().equalsIgnoreCase("12")));
                    }
                }

                obj.put("TABLE_SETTER_ID", mainColumn.get("TABLE_SETTER_ID"));
                obj.put("COLUMN_ID", mainColumn.get("COLUMN_ID"));
                obj.put("TABLE_NAME", mainColumn.get("TABLE_NAME"));
                obj.put("COLUMN_NAME", mainColumn.get("COLUMN_NAME"));
                obj.put("SORT_ENABLED", mainColumn.get("SORT_ENABLED"));
                obj.put("COLUMN_DISPLAY_NAME", adsResourceBundle.getString((String) mainColumn.get("COLUMN_DISPLAY_NAME")));
                obj.put("CLIENT_VALUE", adsResourceBundle.getString((String) mainColumn.get("COLUMN_DISPLAY_NAME")));
                obj.put("SERVER_VALUE", mainColumn.get("COLUMN_NAME"));
                obj.put("IS_HIDDEN", mainColumn.get("IS_HIDDEN"));
                obj.put("HIDDEN", mainColumn.get("IS_HIDDEN"));
                obj.put("SELECTABLE", !(boolean) mainColumn.get("IS_HIDDEN")); // if this is hidden, selectable field should be changed as false
                obj.put("IS_MANDATORY", mainColumn.get("IS_MANDATORY"));
                obj.put("IS_SEARCH_COLUMN", mainColumn.get("IS_SEARCH_COLUMN"));
                obj.put("COLUMN_DATA_TYPE", mainColumn.get("COLUMN_DATA_TYPE"));
                obj.put("COLUMN_TYPE", mainColumn.get("COLUMN_DATA_TYPE"));
                obj.put("IS_DEFAULT_SORT", mainColumn.get("IS_DEFAULT_SORT"));
                obj.put("IS_PREVIEW", mainColumn.get("IS_PREVIEW"));
                obj.put("IS_UNIQUE", mainColumn.get("IS_UNIQUE"));

                // A column passes when visibility is not required or it is visible, and when
                // hidden columns are kept or it is not hidden.
                Boolean isOnlyVisibleSatisfied = !onlyVisibleColumns || obj.getBoolean("IS_VISIBLE");
                Boolean isRemoveHiddenSatisfied = obj.getBoolean("IS_HIDDEN");

                if (isOnlyVisibleSatisfied && (!removeHiddenColumns || !isRemoveHiddenSatisfied))
                {
                    tableColumnsArr.put(obj);
                }
            }

            // columnIds now holds every column emitted so far plus every column id the user has an
            // override row for, so this picks up columns the user has never customised.
            Criteria notTableClmnCri = new Criteria(Column.getColumn(TABLE_COLUMNS, "COLUMN_ID"), columnIds.toArray(), 9);

            tableColIt = columnDO.getRows(TABLE_COLUMNS, notTableClmnCri);

            while (tableColIt.hasNext())
            {
                Row row = (Row) tableColIt.next();

                JSONObject obj = new JSONObject();

                obj.put("IS_VISIBLE", row.get("IS_VISIBLE"));
                obj.put("VISIBLE", row.get("IS_VISIBLE"));
                obj.put("COLUMN_INDEX", row.get("COLUMN_INDEX"));
                obj.put("TABLE_SETTER_ID", row.get("TABLE_SETTER_ID"));
                obj.put("COLUMN_ID", row.get("COLUMN_ID"));
                obj.put("TABLE_NAME", row.get("TABLE_NAME"));
                obj.put("COLUMN_NAME", row.get("COLUMN_NAME"));
                obj.put("SORT_ENABLED", row.get("SORT_ENABLED"));
                obj.put("IS_DEFAULT_SORT", row.get("IS_DEFAULT_SORT"));
                obj.put("IS_PREVIEW", row.get("IS_PREVIEW"));
                obj.put("IS_UNIQUE", row.get("IS_UNIQUE"));
                // A stored column whose id is not in columnIds (neither a user override nor
                // already emitted) is appended here with its defaults, so each column appears at
                // most once in the result.
                obj.put("COLUMN_DISPLAY_NAME", adsResourceBundle.getString((String) row.get("COLUMN_DISPLAY_NAME")));
                obj.put("CLIENT_VALUE", adsResourceBundle.getString((String) row.get("COLUMN_DISPLAY_NAME")));
                obj.put("SERVER_VALUE", row.get("COLUMN_NAME"));
                obj.put("IS_HIDDEN", row.get("IS_HIDDEN"));
                obj.put("HIDDEN", row.get("IS_HIDDEN"));
                obj.put("SELECTABLE", !(boolean) row.get("IS_HIDDEN")); // if this is hidden, selectable field should be changed as false
                obj.put("IS_MANDATORY", row.get("IS_MANDATORY"));
                obj.put("IS_SEARCH_COLUMN", row.get("IS_SEARCH_COLUMN"));
                obj.put("COLUMN_DATA_TYPE", row.get("COLUMN_DATA_TYPE"));
                obj.put("COLUMN_TYPE", row.get("COLUMN_DATA_TYPE"));
                obj.put("COLUMN_INDEX", row.get("COLUMN_INDEX"));

                Boolean isOnlyVisibleSatisfied = !onlyVisibleColumns || obj.getBoolean("IS_VISIBLE");
                Boolean isRemoveHiddenSatisfied = true;
                
                // This is true only when hidden columns are removed and this column is hidden, so
                // those columns are skipped in that mode.
                if (removeHiddenColumns && obj.getBoolean("IS_HIDDEN"))
                {
                    isRemoveHiddenSatisfied = false;
                }

                if (isOnlyVisibleSatisfied && isRemoveHiddenSatisfied)
                {
                    tableColumnsArr.put(obj);
                }
            }
        }
        return tableColumnsArr;
    }
    
    /**
     * Method to Save the Configuration of the Columns for table id and User id
     * @param userID
     * @param tableSetterID
     * @param jSONArray The array which consist the columns settings
     * @throws Exception 
     */
    public static void saveColumnConfigurationForUser(Long userID,Long tableSetterID,JSONArray jSONArray) throws Exception
    {
        DataObject customColumnDO = CommonUtil.getPersistence().get(TABLE_CUSTOM_COLUMNS, new Criteria(Column.getColumn(TABLE_CUSTOM_COLUMNS, "TABLE_SETTER_ID"), tableSetterID, 0).and(Column.getColumn(TABLE_CUSTOM_COLUMNS,"USER_ID"), userID, 0));
        // Rows are matched by COLUMN_ID: an existing user row is updated in place, otherwise a new
        // one is added, and everything is written in one update call at the end.
        for(int i=0;i<jSONArray.length();i++)
        {
            JSONObject obj = jSONArray.getJSONObject(i);
            Row row = null;
            if(!customColumnDO.isEmpty())
            {
                row = customColumnDO.getRow(TABLE_CUSTOM_COLUMNS,new Criteria(Column.getColumn(TABLE_CUSTOM_COLUMNS, "COLUMN_ID"), obj.getLong("COLUMN_ID"), 0));
            }
            
            if(row!=null)
            {
                //Update Row
                row.set("SORT_ASC", obj.has("SORT_TYPE")?obj.get("SORT_TYPE"):(Boolean) null);
                row.set("IS_VISIBLE", obj.getBoolean("IS_VISIBLE"));
                row.set("COLUMN_INDEX", obj.getLong("COLUMN_INDEX"));
                customColumnDO.updateRow(row);
            }
            else
            {
                //Add Row
                row = new Row(TABLE_CUSTOM_COLUMNS);

                row.set("SORT_ASC", obj.has("SORT_TYPE")?obj.get("SORT_TYPE"):(Boolean) null);
                row.set("IS_VISIBLE", obj.getBoolean("IS_VISIBLE"));
                row.set("COLUMN_INDEX", obj.getLong("COLUMN_INDEX"));
                row.set("USER_ID", userID);
                row.set("TABLE_SETTER_ID", tableSetterID);
                row.set("COLUMN_ID", obj.getLong("COLUMN_ID"));

                customColumnDO.addRow(row);
            }
        }
        CommonUtil.getPersistence().update(customColumnDO);
    }
    
    /**
     * Method to get Export columns for the given User id and Table name
     * @see {@link #getExportColumns(java.lang.String, java.lang.Long, com.calvodex.ads.fw.i18n.ADSResourceBundle) }
     * @param tableName
     * @param userID
     * @return The ArrayList containing the Columns information
     * @throws Exception 
     */
    public static ArrayList<Properties> getExportColumns(String tableName, Long userID) throws Exception
    {
        return getExportColumns(tableName, userID, HDTAuthHandler.getDefaultADSResourceBundle(userID));
    }
    
    /**
     * Method to get Export columns for the given User id and Table name
     * @param tableName
     * @param userID
     * @param adsResourceBundle
     * @return The ArrayList containing the Columns information
     * @throws Exception 
     */
    public static ArrayList<Properties> getExportColumns(String tableName, Long userID, ADSResourceBundle adsResourceBundle) throws Exception
    {
        ArrayList<Properties> exportColList = new ArrayList<Properties>();
        Long tableSetterID = getTableIDFromName(tableName);
        // Only visible columns are exported, with hidden columns handled by the default removal
        // flag of the three-argument overload.
        JSONArray columns = getUserColumnDetailsForTableId(tableSetterID, userID, true);
        for(int i = 0;i<columns.length();i++)
        {
            Properties properties = new Properties();
            properties.put("COLUMN_ID", columns.getJSONObject(i).getInt("COLUMN_ID"));
            properties.put("COLUMN_NAME", columns.getJSONObject(i).getString("COLUMN_NAME"));
            // The display name is passed through the bundle a second time here, on the value that
            // getUserColumnDetailsForTableId has already resolved.
            properties.put("COLUMN_DISPLAY_NAME", adsResourceBundle.getString(columns.getJSONObject(i).getString("COLUMN_DISPLAY_NAME")));
            exportColList.add(properties);
        }
        return exportColList;
    }

    /**
     * Method to modify the column properties for a particular column object
     * @param columnsArray The array which consist of column objects
     * @param modifyToDBProps The boolean operation used to switch between to and from DB Props
     * @throws Exception Thrown when the property of the column is not found
     */
    public static void modifyColumnProperties(JSONArray columnsArray,Boolean modifyToDBProps) throws Exception
    {
        // With modifyToDBProps true, the inverse map renames UI keys such as HIDDEN to IS_HIDDEN;
        // otherwise DB keys are renamed to UI keys.
        BiMap<String,String> propsMapper = (modifyToDBProps) ? columnsDBPropsVsUIProps.inverse() : columnsDBPropsVsUIProps;

        String dbKeyValue;

        for(int i=0;i<columnsArray.length();i++)
        {
            JSONObject columnObj = columnsArray.getJSONObject(i);

            // SORTED and IS_SORTED are set before the renaming loop, so they reflect whether
            // SORT_TYPE was present on input.
            columnObj.put("SORTED", columnObj.has("SORT_TYPE"));
            columnObj.put("IS_SORTED", columnObj.has("SORT_TYPE"));

            for(String key:propsMapper.keySet())
            {
                if(columnObj.has(key))
                {
                    dbKeyValue = propsMapper.get(key);

                    columnObj.put(dbKeyValue, columnObj.get(key));

                    // SORT_ENABLED is copied to SORT but kept as well, while every other mapped
                    // key is removed after copying.
                    if (!key.equalsIgnoreCase("SORT_ENABLED"))
                    {                        
                        columnObj.remove(key);
                    }
                }
            }
            
            // SELECTABLE is recomputed from VISIBLE after renaming and is false when VISIBLE is
            // absent or not a boolean.
            columnObj.put("SELECTABLE", columnObj.optBoolean("VISIBLE"));
        }
    }
}
