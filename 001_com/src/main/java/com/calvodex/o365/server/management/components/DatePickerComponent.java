/*
 * Converts the START_DATE and END_DATE picker values to UTC using the user's time zone and keeps
 * them in the inherited value as "start,end". getValueMap exposes that string as one parameter
 * entry.
 */
package com.calvodex.o365.server.management.components;

import java.util.logging.Level;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DatePickerComponent extends AbstractComponent{
    /**
     * -1 marks a date that was not supplied.
     */
    long startDate=-1;
    long endDate=-1;

    public void init(JSONObject layoutFieldConfig){

        // Must run first, because the conversions below read the userId it sets.
        super.init(layoutFieldConfig);
        try{
            if(layoutFieldConfig.has("START_DATE")){
                startDate=ComponentUtils.getUTCMillisFromDatePicker(userId,layoutFieldConfig.getLong("START_DATE"));
            }
            if(layoutFieldConfig.has("END_DATE")){
                endDate=ComponentUtils.getUTCMillisFromDatePicker(userId,layoutFieldConfig.getLong("END_DATE"));
            }
            if(startDate!=-1){
                value=startDate+"";
            }
            if(endDate!=-1){
                // Appends to whatever value holds at this point. With both dates converted to 1000
                // and 2000, value becomes "1000,2000".
                value=value+","+endDate;
            }
            logger.log(Level.FINE,"Date picker json"+layoutFieldConfig.toString());

        }catch(JSONException e){
            e.printStackTrace();
        }

    }

    /**
     * Prints the inherited JSON form rather than the value map.
     */
    public String toString(){
        return super.toJSON().toString();
    }

    /**
     * Returns a single entry holding the whole "start,end" value string, or null when the picker
     * is hidden or disabled.
     */
    public JSONArray getValueMap() throws JSONException{

        if(!isVisibleAndEnabled()){
            return null;
        }
        JSONArray result=new JSONArray();
        JSONObject object=new JSONObject();
        object.put("PARM_NAME",parmName);
        object.put("PARM_VALUE",value);
        object.put("COMPONENT_NAME",componentName);
        object.put("PARM_DISPLAY_NAME",parmDisplayName);
        object.put("COMPONENT_ID",componentId);
        object.put("DATA_TYPE",dataType);
        result.put(object);
        logger.log(Level.FINE,"Date picker"+result.toString());
        return result;
    }



}
