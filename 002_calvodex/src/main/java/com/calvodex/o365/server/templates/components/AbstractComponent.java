/*
 * Base for template field components. After the inherited initialisation it loads the component's
 * data-source configurations, and toJSON adds the component's identity, handler, table and those
 * configurations to the inherited JSON, marking it with IS_COMPONENT.
 */
package com.calvodex.o365.server.templates.components;

import com.adventnet.persistence.DataObject;

import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractComponent extends LayoutComponentGroupsImpl
{	
	public String componentName;
	public String width;
	public String errorMessage;
	public String regex;
	public JSONArray reportDependency;
	
	@Override
	public void init(DataObject taskLayoutGroups, Long fieldGroupId)
	{
		// The inherited init runs first so fieldGroupId is set before it is used below.
		super.init(taskLayoutGroups, fieldGroupId);
		try
		{
			// The result is null when no data source is mapped, or if loading fails; toJSON's
			// putOpt then leaves REPORT_DEPENDENCY out.
			this.reportDependency = ComponentUtils.getDataSourceForComp(fieldGroupId);
		}
		catch(Exception e)
		{
			logger.log(Level.SEVERE, "AbstractComponent -> init()", e);
		}

	}
	
	@Override
	public JSONObject toJSON()
	{
		JSONObject result=super.toJSON();
		try 
		{
			// With org.json, put with a null value removes the key, so null fields simply leave
			// their keys absent.
			result.put("FIELD_ID",this.fieldGroupId);
			result.put("COMPONENT",this.emberComponent);
			result.put("COMPONENT_HANDLER",this.componentHandler);
			result.putOpt("REPORT_DEPENDENCY", this.reportDependency);
			result.put("DATA_TABLE_NAME",this.dataTableName);
			result.put("COMPONENT_NAME",this.componentName);
			result.putOpt("INPUT_FIELD_TYPE",this.inputFieldType);
			if(this.extendedProperties != null) {
				result.putOpt("EXTENDED_PROPERTIES",new JSONObject(this.extendedProperties));
			}
			result.put("IS_COMPONENT", true);
		}
		catch (JSONException e)
		{
			logger.log(Level.INFO,e.getMessage(),e);
		}
		return result;
	}

}
