/*
 * Saves and reads a permission list for a template field. saveValue creates or resets this
 * component's ADSTemplateFieldValues row, then adds one row per permission to dataTableName,
 * linked by FIELD_VALUES_ID. getValue rebuilds the JSON {"PERMISSIONS_ARRAY":[{ALLOW_OR_DISALLOW,
 * PERMISSIONS, USERS}], "DISABLE_AUTOMAPPING":...} from those rows.
 */
package com.calvodex.o365.server.templates.components;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Iterator;
import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONObject;

public class AddRemovePermission extends ReportPopupComponent
{
	
	@Override
	public String getValue(DataObject valueDO)
	{
		try
		{
			// The header row must match both the value map id and this component's id. With no
			// match, the method falls through to the cached this.value.
			Row row=valueDO.getRow("ADSTemplateFieldValues", 
											new Criteria(Column.getColumn("ADSTemplateFieldValues", "FIELD_VALUE_MAP_ID"), this.valueMapId, 0)
												.and(new Criteria(Column.getColumn("ADSTemplateFieldValues", "TEMPLATE_COMP_UNIQUE_ID"), this.fieldGroupId, 0)));
			if(row != null)
			{
				Long filedValId=(Long) row.get("FIELD_VALUES_ID");
				if(this.dataTableName != null)
				{
					JSONObject valueObj=new JSONObject();
					Iterator<Row> dataRows=valueDO.getRows(this.dataTableName, 
							new Criteria(Column.getColumn(this.dataTableName, "FIELD_VALUES_ID"), filedValId, 0));
					JSONArray permissions=new JSONArray();
					while(dataRows.hasNext())
					{
						Row valueRow=dataRows.next();
						JSONObject permission=new JSONObject();	
						permission.put("ALLOW_OR_DISALLOW",valueRow.get("ALLOW_OR_DISALLOW"));
						permission.put("PERMISSIONS",valueRow.get("PERMISSIONS"));
						permission.put("USERS", valueRow.get("USERS"));
						permissions.put(permission);
						// The flag is stored on every permission row, so the object keeps the
						// value of the last row read. saveValue writes the same flag to all of
						// them.
						valueObj.put("DISABLE_AUTOMAPPING", valueRow.get("DISABLE_AUTOMAPPING"));
					}
					valueObj.put("PERMISSIONS_ARRAY", permissions);
					return valueObj.toString();
				}
				else
				{
					return row.get("VALUE").toString();
				}
			}
		}
		catch (Exception e)
		{
			logger.log(Level.INFO,"Exception :",e);
		}
		// Reached when no header row matched or any step threw.
		return this.value;
	}
	
	@Override
	public Object saveValue(DataObject valueDO,String value,String valueDisplayName)
	{
		try
		{
			// Unlike getValue, this lookup matches on the component id alone.
			Row row=valueDO.getRow("ADSTemplateFieldValues", new Criteria(Column.getColumn("ADSTemplateFieldValues", "TEMPLATE_COMP_UNIQUE_ID"), this.fieldGroupId, 0));
			if(row != null)
			{
				// VALUE is cleared because the permissions live in the data table rows.
				row.set("VALUE", null);
				valueDO.updateRow(row);
			}
			else
			{
				row=new Row("ADSTemplateFieldValues");	
				row.set("TEMPLATE_COMP_UNIQUE_ID", this.fieldGroupId);
				row.set("FIELD_VALUE_MAP_ID", this.valueMapId);
				row.set("VALUE", null);
				valueDO.addRow(row);
			}
			// Read after the row is added or updated, this id links every permission row to the
			// header row.
			Object fieldValId=row.get("FIELD_VALUES_ID");
			JSONObject valueObj=new JSONObject(value);
			if(this.dataTableName != null)
			{
				// If the array is missing, only the header row is saved.
				JSONArray permissions=valueObj.optJSONArray("PERMISSIONS_ARRAY");
				if(permissions != null)
				{
					for(int i=0;i<permissions.length();i++)
					{
						Row valueRow=new Row(this.dataTableName);	
						valueRow.set("DISABLE_AUTOMAPPING", valueObj.optBoolean("DISABLE_AUTOMAPPING"));
						valueRow.set("FIELD_VALUES_ID", fieldValId);
						JSONObject permission=permissions.getJSONObject(i);
						// getString throws when a key is missing. The exception is caught below
						// and the method returns null, but rows already added stay in valueDO.
						valueRow.set("ALLOW_OR_DISALLOW", permission.getString("ALLOW_OR_DISALLOW"));
						valueRow.set("PERMISSIONS", permission.getString("PERMISSIONS"));
						valueRow.set("USERS", permission.getString("USERS"));
						valueDO.addRow(valueRow);
					}
				}
			}
			return fieldValId;
		}
		catch (Exception e)
		{
			logger.log(Level.INFO,"Exception :",e);
		}
		return null;
	}
	


}
