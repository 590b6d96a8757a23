/*
 * Saves and reads custom attribute values for a template field. saveValue first saves the header
 * through the inherited logic, then adds one data table row per JSON entry. getValue maps the rows
 * back into a JSON array, where SERVER_VALUE is the attribute, CLIENT_VALUE its display name and
 * VALUE its value.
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

public class CustomAttributeComponent extends AbstractComponent
{
	@Override
	public String getValue(DataObject valueDO)
	{	
		try
		{
			// The header row must match both the value map id and this component's id, otherwise
			// the cached this.value is returned.
			Row row=valueDO.getRow("ADSTemplateFieldValues", 
											new Criteria(Column.getColumn("ADSTemplateFieldValues", "FIELD_VALUE_MAP_ID"), this.valueMapId, 0)
												.and(new Criteria(Column.getColumn("ADSTemplateFieldValues", "TEMPLATE_COMP_UNIQUE_ID"), this.fieldGroupId, 0)));
			if(row != null)
			{
				Long filedValId=(Long) row.get("FIELD_VALUES_ID");
				if(this.dataTableName != null)
				{
					
					JSONArray valueArray = new JSONArray();
					Iterator<Row> rows=valueDO.getRows(this.dataTableName, 
							new Criteria(Column.getColumn(this.dataTableName, "FIELD_VALUES_ID"), filedValId, 0));
					while(rows.hasNext())
					{
						JSONObject valueObj = new JSONObject();
						Row valueRow=rows.next();
						valueObj.put("SERVER_VALUE", valueRow.get("CUSTOM_ATTRIBUTE"));
						valueObj.put("CLIENT_VALUE", valueRow.get("DISPLAY_NAME"));
						valueObj.put("VALUE", valueRow.get("VALUE"));
						valueArray.put(valueObj);
					}
					// With no data rows this returns "[]".
					return valueArray.toString();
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
		return this.value;
	}
	
	@Override
	public Object saveValue(DataObject valueDO,String value,String valueDisplayName)
	{
		try
		{
			// The inherited save, called with no value or display name, returns the id that links
			// each attribute row.
			Object fieldValId=super.saveValue(valueDO, null, null);
			if(this.dataTableName != null)
			{
				// The value is parsed only when there is a data table; otherwise it is ignored.
				JSONArray valueArray=new JSONArray(value);
				for(int i=0;i<valueArray.length();i++)
				{
						JSONObject valueObj=valueArray.getJSONObject(i);
						Row valueRow=new Row(this.dataTableName);	
						// A missing key makes getString throw. The exception is caught below and
						// null is returned, but rows already added stay in valueDO.
						valueRow.set("VALUE", valueObj.getString("VALUE"));
						valueRow.set("CUSTOM_ATTRIBUTE", valueObj.getString("SERVER_VALUE"));
						valueRow.set("DISPLAY_NAME", valueObj.getString("CLIENT_VALUE"));
						valueRow.set("FIELD_VALUES_ID", fieldValId);
						valueDO.addRow(valueRow);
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
