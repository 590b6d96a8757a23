/*
 * Reads and writes one template field's value, stored either as a plain VALUE string or, when
 * dataTableName is set, as child rows in that table linked by FIELD_VALUES_ID. getValue joins the
 * child rows into a JSON array of "type:address" strings with an optional ";phone-context="
 * suffix, and saveValue parses that format back into child rows. Both work only on the DataObject
 * passed in and log exceptions instead of throwing them.
 */
package com.calvodex.o365.server.templates.components;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.util.Iterator;
import java.util.logging.Level;

import org.json.JSONArray;

public class AddressModifyComponent extends ReportPopupComponent 
{
	@Override
	public String getValue(DataObject valueDO)
	{
		try
		{
			// The row must match both the value map id and the component id; with no match the
			// method falls through to this.value.
			Row row=valueDO.getRow("ADSTemplateFieldValues", 
											new Criteria(Column.getColumn("ADSTemplateFieldValues", "FIELD_VALUE_MAP_ID"), this.valueMapId, 0)
												.and(new Criteria(Column.getColumn("ADSTemplateFieldValues", "TEMPLATE_COMP_UNIQUE_ID"), this.fieldGroupId, 0)));
			if(row != null)
			{
				Long filedValId=(Long) row.get("FIELD_VALUES_ID");
				if(this.dataTableName != null)
				{
					Iterator<Row> dataRows=valueDO.getRows(this.dataTableName, new Criteria(Column.getColumn(this.dataTableName,"FIELD_VALUES_ID"), filedValId, 0));
					JSONArray values= new JSONArray();
					while(dataRows.hasNext())
					{
						Row valueRow=dataRows.next();
						// Example: ADDRESS_TYPE tel, ADDRESS 123 and PHONE_CONTEXT x give
						// "tel:123;phone-context=x"; a null type or address is written as the text
						// null.
						String value="";
						value+=valueRow.get("ADDRESS_TYPE")+":";
						value+=valueRow.get("ADDRESS");
						if(valueRow.get("PHONE_CONTEXT") != null)
						{
							value+=";phone-context="+valueRow.get("PHONE_CONTEXT");
						}
						values.put(value);
					}					
					return values.toString();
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
			// Unlike getValue, this lookup matches only the component id, so an existing row is
			// reused whatever its value map id, and its VALUE is cleared in both branches.
			Row row=valueDO.getRow("ADSTemplateFieldValues", new Criteria(Column.getColumn("ADSTemplateFieldValues", "TEMPLATE_COMP_UNIQUE_ID"), this.fieldGroupId, 0));
			if(row != null)
			{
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
			Object fieldValId=row.get("FIELD_VALUES_ID");
			JSONArray valueArray = new JSONArray(value);
			if(this.dataTableName != null)
			{
				for(int i=0;i<valueArray.length();i++)
				{
					// "tel:123;phone-context=x" gives the context "x" after the last ";phone-context=",
					// and the part before it splits at the first ':' into [tel, 123].
					String entry=valueArray.getString(i);
					int ctxIdx=entry.lastIndexOf(";phone-context=");
					// An entry with no ':' yields one element, so reading valueObj[1] throws and
					// null is returned after logging, while rows added for earlier entries stay in
					// valueDO.
					String[] valueObj=(ctxIdx >= 0 ? entry.substring(0, ctxIdx) : entry).split(":", 2);
					Row valueRow=new Row(this.dataTableName);	
					valueRow.set("FIELD_VALUES_ID", fieldValId);
					valueRow.set("ADDRESS_TYPE", valueObj[0]);
					valueRow.set("ADDRESS", valueObj[1]);
					// The phone context is stored only when the suffix is present.
					if(ctxIdx >= 0)
					{
						valueRow.set("PHONE_CONTEXT", entry.substring(ctxIdx + ";phone-context=".length()));
					}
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
