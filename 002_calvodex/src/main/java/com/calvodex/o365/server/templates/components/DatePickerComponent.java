/*
 * Saves and reads a date range for a template field. The range travels as "start,end" or
 * "start,end,period", held in one data table row linked to the header row by FIELD_VALUES_ID. When
 * reading back, any stored relative period is run through setRelativeTimePeriod before it is
 * appended.
 */
package com.calvodex.o365.server.templates.components;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.o365.server.util.CommonUtil;

import java.util.logging.Level;

import org.json.JSONObject;

public class DatePickerComponent extends AbstractComponent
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
				String value="";
				Long filedValId=(Long) row.get("FIELD_VALUES_ID");
				if(this.dataTableName != null)
				{
					Row valueRow=valueDO.getRow(this.dataTableName,
									new Criteria(Column.getColumn(this.dataTableName, "FIELD_VALUES_ID"), filedValId, 0));
					if(valueRow != null)
					{
						JSONObject dateObj=new JSONObject();
						dateObj.put("START_DATE", valueRow.get("START_DATE"));
						dateObj.put("END_DATE", valueRow.get("END_DATE"));
						dateObj.put("RELATIVE_TIME_PERIOD", valueRow.get("RELATIVE_PERIOD"));
						// For START_DATE 100 and END_DATE 200, this gives "100,200".
						value=dateObj.get("START_DATE").toString()+","+dateObj.get("END_DATE").toString();
						// A null RELATIVE_PERIOD also fails this equality check, so it still
						// enters the branch; only the literal "undefined" is skipped.
						if(!"undefined".equals(valueRow.get("RELATIVE_PERIOD")))
						{
							CommonUtil.setRelativeTimePeriod(dateObj);
							value=value+","+dateObj.get("RELATIVE_TIME_PERIOD");
						}
					}					
					// Returns an empty string when the header row exists but no data row does.
					return value;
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
			// the date row.
			Object fieldValId=super.saveValue(valueDO, null, null);
			if(this.dataTableName != null)
			{
				Row valueRow=new Row(this.dataTableName);	
				valueRow.set("FIELD_VALUES_ID", fieldValId);
				// For "100,200", START_DATE is 100 and END_DATE 200, with no period. A non-numeric
				// part makes parseLong throw, which is caught below and null is returned.
				String[] values=value.split(",");
				valueRow.set("START_DATE", Long.parseLong(values[0]));
				valueRow.set("END_DATE", Long.parseLong(values[1]));
				if(values.length > 2)
				{
					valueRow.set("RELATIVE_PERIOD", values[2]);
				}
				valueDO.addRow(valueRow);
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
