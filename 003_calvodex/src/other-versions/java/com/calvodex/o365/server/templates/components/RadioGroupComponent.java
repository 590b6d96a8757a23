/*
 * Builds the list of radio button options for a template component and sends it as RADIO_FIELDS in
 * its JSON. Both init variants fill the list right after the superclass init. An
 * enabled-or-disabled data type gets fixed $true and $false options; other types load options from
 * ADSTemplateCompDefaultValues rows for this component and parameter name, falling back to rows
 * with no component id, sorted by PRIORITY with CLIENT_VALUE translated through the resource
 * bundle.
 */
package com.calvodex.o365.server.templates.components;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.db.ColumnDataType;
import com.calvodex.o365.server.delegation.HDTAuthHandler;

import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RadioGroupComponent extends AbstractComponent
{
  private static Logger logger = Logger.getLogger("O365Logger");
  public JSONArray radioFields;
  
  @Override
  public void init(DataObject taskLayoutGroups, Long fieldGroupId)
  {
    super.init(taskLayoutGroups, fieldGroupId);
    // setRadioFields reads dataType, fieldGroupId and paramName, so it runs only after super.init.
    setRadioFields();
  }
  
  @Override
  public void init(Long layoutFieldId)
  {
    super.init(layoutFieldId);
    setRadioFields();
  }
  
  private void setRadioFields()
  {
    String SERVER_VALUE = "SERVER_VALUE";
    String CLIENT_VALUE = "CLIENT_VALUE";
    try
    {
      ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
      // Replaced on each call, so another init rebuilds the options instead of appending to them.
      this.radioFields = new JSONArray();
      // dataType is unboxed here, so a null value throws and is logged, leaving an empty list.
      if (ColumnDataType.getColumnDataType(this.dataType.intValue()) == ColumnDataType.ENABLED_OR_DISABLED)
      {
        this.radioFields.put(new JSONObject()
          .put(SERVER_VALUE, "$true")
          .put(CLIENT_VALUE, rb.getString("o365.input_fields.enable")));
        this.radioFields.put(new JSONObject()
          .put(SERVER_VALUE, "$false")
          .put(CLIENT_VALUE, rb.getString("o365.input_fields.disable")));
      }
      else
      {
        // Matches only rows bound to this component and its parameter name.
        Criteria criteria = new Criteria(Column.getColumn("ADSTemplateCompDefaultValues", "TEMPLATE_COMP_UNIQUE_ID"), this.fieldGroupId, 0).and(new Criteria(Column.getColumn("ADSTemplateCompDefaultValues", "PARAM_NAME"), this.paramName, 0));
        DataObject selectValuesDO = CommonUtil.getPersistenceLite().get("ADSTemplateCompDefaultValues", criteria);
        if (!selectValuesDO.isEmpty())
        {
          // Ascending PRIORITY fixes the order of the options in RADIO_FIELDS.
          selectValuesDO.sortRows("ADSTemplateCompDefaultValues", new SortColumn[] { new SortColumn("ADSTemplateCompDefaultValues", "PRIORITY", true) });
          Iterator<Row> rows = selectValuesDO.getRows("ADSTemplateCompDefaultValues");
          while (rows.hasNext())
          {
            Row row = (Row)rows.next();
            // SERVER_VALUE is copied as stored; CLIENT_VALUE is a bundle key resolved to display
            // text, and a failed lookup stops the loop with the options added so far.
            this.radioFields.put(new JSONObject()
              .put(SERVER_VALUE, row.get(SERVER_VALUE))
              .put(CLIENT_VALUE, rb.getString((String)row.get(CLIENT_VALUE))));
          }
        }
        else
        {
          // fall back to the default values not bound to a specific component
          criteria = new Criteria(Column.getColumn("ADSTemplateCompDefaultValues", "TEMPLATE_COMP_UNIQUE_ID"), null, 0)
            .and(new Criteria(Column.getColumn("ADSTemplateCompDefaultValues", "PARAM_NAME"), this.paramName, 0));
          selectValuesDO = CommonUtil.getPersistenceLite().get("ADSTemplateCompDefaultValues", criteria);
          // If neither query finds rows, RADIO_FIELDS is an empty array.
          if (!selectValuesDO.isEmpty())
          {
            selectValuesDO.sortRows("ADSTemplateCompDefaultValues", new SortColumn[] { new SortColumn("ADSTemplateCompDefaultValues", "PRIORITY", true) });
            Iterator<Row> rows = selectValuesDO.getRows("ADSTemplateCompDefaultValues");
            while (rows.hasNext())
            {
              Row row = (Row)rows.next();
              this.radioFields.put(new JSONObject()
                .put(SERVER_VALUE, row.get(SERVER_VALUE))
                .put(CLIENT_VALUE, rb.getString((String)row.get(CLIENT_VALUE))));
            }
          }
        }
      }
    }
    catch (Exception e)
    {
      logger.log(Level.INFO, e.getMessage(), e);
    }
  }
  
  @Override
  public String toString()
  {
    // Delegates to toJSON, so the string form includes RADIO_FIELDS.
    return toJSON().toString();
  }
  
  @Override
  public JSONObject toJSON()
  {
    JSONObject result = super.toJSON();
    try
    {
      result.put("RADIO_FIELDS", this.radioFields);
    }
    catch (JSONException e)
    {
      logger.log(Level.INFO, e.getMessage(), e);
    }
    return result;
  }
}
