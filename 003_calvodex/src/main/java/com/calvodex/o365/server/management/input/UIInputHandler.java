/*
 * Builds the parameter set for a management action from a stored value map or a template's default
 * field values. The constructor reads each field row once. It turns the row into a
 * PowerShell-ready value in a case-insensitive map, records a display value for audit logging, and
 * marks read-only parameters. It then derives full principal names from "upn" or "newUpn" plus
 * "Domain". The getters only expose what the constructor built. Two static helpers render lists
 * and string maps as PowerShell array and hashtable literals.
 */
package com.calvodex.o365.server.management.input;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.common.PowerShellUtil;
import com.calvodex.o365.server.common.UIDataHandler;
import com.calvodex.o365.server.db.ColumnDataType;
import com.calvodex.o365.server.templates.Template;
import com.calvodex.o365.server.templates.TemplateRules;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class UIInputHandler {

    public Long valueMapId = null;
    public Long templateId = null;
    /**
     * Case-insensitive ordering lets lookups such as "upn" and "Domain" match keys whatever their
     * case. A put with a differently cased name replaces the earlier entry instead of adding one.
     */
    private Map<String, String> uiInputs = new TreeMap<String, String>( String.CASE_INSENSITIVE_ORDER );
    private HashMap<String, String> auditLogParms = new HashMap<>();
    private HashSet<String> readonlyParams = new HashSet<>();
    private HashSet<String> allowedParams = new HashSet<>();
    private JSONArray defaultValues = new JSONArray();
    private JSONArray templateRules = null;
    private JSONArray uiElements = null;
    
    /**
     * A null userId falls back to the default admin id, which is used only to resolve display
     * values. When both ids are given, the value map supplies the fields and templateID is kept as
     * passed.
     */
    public UIInputHandler(Long valueMapId, Long templateID, Long userId) 
            throws Exception {
        
        this.templateId = templateID;
        if(userId == null) {
            userId = RoleHandler.getDefaultAdminUserId();
        }
        if(valueMapId != null) {
            this.valueMapId = valueMapId;
            this.uiElements = Template.getFieldValues(valueMapId);
        }
        else if(this.templateId != null ) {
            DataObject dobj = CommonUtil.getPersistenceLite().get(
                    "O365MgmtTemplates", new Criteria(Column.getColumn("O365MgmtTemplates", "TEMPLATE_ID"),
                            templateID, 0
                    ));
            if (!dobj.isEmpty()) {
                Row row = dobj.getFirstRow("O365MgmtTemplates");
                if (row != null) this.valueMapId = (Long) row.get("VALUE_MAP_ID");
            }
            this.uiElements = Template.getDefaultFieldValues(templateId);
            this.defaultValues = this.uiElements;
        }
        
        // This recovers the template from the value map row only when no template id was passed,
        // so the rules fetched next belong to the value map's template.
        if(this.templateId == null && valueMapId != null){
            DataObject dObj = CommonUtil.getPersistenceLite().get("ADSTemplateValueMap", new Criteria(Column.getColumn("ADSTemplateValueMap", "FIELD_VALUE_MAP_ID"), valueMapId, 0));
            if(!dObj.isEmpty()){
                
                this.templateId = (Long) dObj.getFirstRow("ADSTemplateValueMap").get("TEMPLATE_ID");
            }
        }
        // This has to follow the template lookup above, because that lookup may be what sets
        // templateId.
        templateRules = TemplateRules.getRulesArray(templateId, null);
        if(this.uiElements != null){
            int length = this.uiElements.length();
            for(int i = 0; i < length; i++){
                JSONObject field = this.uiElements.getJSONObject(i);
                String paramName = field.getString("PARAM_NAME");
                String paramValue = field.optString("VALUE");
                int paramDataType = field.getInt("DATA_TYPE");
                String paramDisplayName = field.optString("PARAM_DISPLAY_NAME");
                // Without a separate display value, the raw VALUE is used to resolve what the
                // audit log shows.
                String paramDisplayValue = null;
                if(field.has("PARAM_DISPLAY_VALUE")){
                    paramDisplayValue = field.getString("PARAM_DISPLAY_VALUE");
                }
                else{
                    paramDisplayValue = paramValue;
                }
                Object displayValue = UIDataHandler.getDisplayValueForDBValue(paramDataType, (paramDisplayValue), paramName, userId, true);
                // Audit entries are kept only for fields that have a resolved display value and a
                // non-blank display name and are not of password type, so password values never
                // reach the audit map.
                if(displayValue != null && ColumnDataType.getColumnDataType(paramDataType) != ColumnDataType.PASSWORD && StringUtils.isNotBlank(paramDisplayName)){
                    // Here VALUE holds a JSON array of objects with SERVER_VALUE and VALUE. Each
                    // object becomes its own audit key holding its raw VALUE, not the resolved
                    // display value.
                    if(ColumnDataType.getColumnDataType(paramDataType) == ColumnDataType.CUSTOM_ATTRIBUTES){
                        JSONArray customAttrs = new JSONArray(paramValue);
                        for(int itr=0; itr<customAttrs.length(); itr++){
                            JSONObject custAttr = customAttrs.getJSONObject(itr);
                            String text = custAttr.getString("SERVER_VALUE");
                            auditLogParms.put(text, custAttr.getString("VALUE"));
                        }
                    }
                    else{
                        // Blank values and the literal text "null" are left out of the audit log.
                        if(!StringUtils.isBlank(paramValue) && !"null".equals(paramValue)){
                            String text = field.getString("PARAM_NAME");
                            auditLogParms.put(text, displayValue.toString());
                        }
                    }
                }
                switch (ColumnDataType.getColumnDataType(paramDataType)){
                    
                    case CUSTOM_ATTRIBUTES:
                        JSONArray customAttrs = new JSONArray(paramValue);
                        int attrLength = customAttrs.length();
                        for(int itr=0; itr<attrLength; itr++){
                            JSONObject custAttr = customAttrs.getJSONObject(itr);
                            // Custom attributes overwrite any existing entry unconditionally, and
                            // the parent field's read-only flag applies to every attribute it
                            // expands into.
                            this.uiInputs.put( custAttr.getString("SERVER_VALUE"), custAttr.getString("VALUE") );
                            if(field.optBoolean("IS_READONLY")){
                                this.readonlyParams.add(custAttr.getString("SERVER_VALUE"));
                            }
                        }
                        break;
                    default:
                        // Plain fields are written only when the name is absent or currently holds
                        // "null" in any case. The first real value for a name therefore wins over
                        // later duplicates, unless a later custom attribute with the same name
                        // overwrites it.
                        if(!this.uiInputs.containsKey(paramName) || "null".equalsIgnoreCase(this.uiInputs.get(paramName))){
                            this.uiInputs.put(paramName, PowerShellUtil.getPowerShellValueForDBValue(ColumnDataType.getColumnDataType(paramDataType), paramValue));
                        }
                        if(field.optBoolean("IS_READONLY")){
                            this.readonlyParams.add(paramName);
                        }
                        break;
                }
            }
            
            if(this.uiInputs.containsKey("upn") && !PowerShellUtil.isPowerShellNullString(this.uiInputs.get("upn"))){
                if(this.uiInputs.containsKey("Domain")){
                    this.uiInputs.put("UserPrincipalName", this.uiInputs.get("upn")+"@"+this.uiInputs.get("Domain"));
                }
            }
            if(this.uiInputs.containsKey("newUpn") && !PowerShellUtil.isPowerShellNullString(this.uiInputs.get("newUpn"))){
                if(this.uiInputs.containsKey("Domain")){
                    this.uiInputs.put("NewUserPrincipalName", this.uiInputs.get("newUpn")+"@"+this.uiInputs.get("Domain"));
                }
            }
        }
    }
    
    public JSONArray getTemplateRules(){
        return templateRules;
    }
    
    public JSONArray getUIElements(){
        return uiElements;
    }

    public JSONArray getDefaultValues(){
        return defaultValues;
    }
    
    /**
     * The getters return the internal collections themselves, so a caller's changes also change
     * this instance's state.
     */
    public HashSet getReadOnlyParams(){
        return readonlyParams;
    }
    
    public Map getUIInputs(){
        return uiInputs ;
    }
    
    public HashMap getAuditLogParams(){
        return auditLogParms ;
    }
    
    /**
     * For example, the items a and it's give @('a','it''s'), and an empty list gives @().
     */
    public static String getArrayListString(ArrayList<String> listItems){
        StringBuilder result = new StringBuilder("@(");
        Iterator itr = listItems.iterator();
        while(itr.hasNext()){
            String val = (String)itr.next();
            result.append("'").append(escapeSingleQuoted(val)).append("'");
            if(itr.hasNext()) result.append(",");
        }
        result.append(")");
        return result.toString();
    }
    
    /**
     * Keys are always quoted, and PowerShell null strings become $null. Values starting with @{ or
     * @( are inserted unquoted so that output of these helpers can nest. For example, Name=Bob and
     * Tags=@('x') give @{'Name'='Bob';'Tags'=@('x')}. Entry order follows the map's iteration
     * order.
     */
    public static String getHashMapString(Map<String, String> map){
        StringBuilder result = new StringBuilder("@{");
        Iterator iterator = map.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, String> entry = (Map.Entry) iterator.next();
            result.append("'").append(escapeSingleQuoted(entry.getKey())).append("'=");
            String value = entry.getValue();
            if(!PowerShellUtil.isPowerShellNullString(value)){
                if (!value.startsWith("@{") && !value.startsWith("@(")) {
                    result.append("'").append(escapeSingleQuoted(value)).append("'");
                } else {
                    result.append(value);
                }
            }
            else{
                result.append("$null");
            }
            if(iterator.hasNext()) result.append(';');
        }
        return result.append("}").toString();
    }

    private static String escapeSingleQuoted(String value){
        if(value == null){
            return null;
        }
        // The class matches the ASCII apostrophe and four typographic single-quote variants, and
        // $0$0 writes each match twice. PowerShell also treats those variants as single-quote
        // delimiters, so doubling keeps each one literal inside the quoted string.
        return value.replaceAll("['\u2018\u2019\u201A\u201B]", "$0$0");
    }
}
