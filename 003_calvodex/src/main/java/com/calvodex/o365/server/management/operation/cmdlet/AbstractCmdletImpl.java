/*
 * Turns a cmdlet template string with %name% placeholders, plus a JSON object of inputs, into a
 * finished PowerShell command line. It also checks those inputs against availability and value
 * rules, and folds execution output and native errors into a result table. constructCmdlet picks
 * one of two builders: a template-substitution builder, or a default builder that can also gather
 * unplaced parameters into %params%. Both builders walk getParameterList() first, then fill in
 * macro-only parameters and turn any leftover placeholder into $null. Both also record in the
 * caller's Hashtable which attributes were set.
 */
package com.calvodex.o365.server.management.operation.cmdlet;

import com.google.common.base.Optional;
import com.calvodex.o365.server.common.PowerShellUtil;
import com.calvodex.o365.server.db.ColumnDataType;
import com.calvodex.o365.server.management.operation.OperationInterfaceImpl;
import com.calvodex.o365.server.management.operation.Parameter;
import com.calvodex.o365.server.powershell.NativeException;
import com.calvodex.o365.server.powershell.O365SessionHandler;
import com.calvodex.o365.server.rules.Condition;
import com.calvodex.o365.server.rules.Rule;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.regex.Matcher;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class AbstractCmdletImpl extends OperationInterfaceImpl implements CmdletInterface{
    
    /**
     * Template text for the command; placeholders are matched against lower-cased parameter names,
     * so they must be written in lower case to be found.
     */
    protected String cmdlet;
    /**
     * Kept for callers through the getter and setter; none of the command building below reads it.
     */
    protected O365SessionHandler.SessionInfo sessionInfo;

    /**
     * Package-private, so only classes in this package can build one.
     */
    AbstractCmdletImpl(Long operationId,String cmdlet, O365SessionHandler.SessionInfo sessionInfo) {
        super(operationId);
        this.cmdlet = cmdlet;
        this.sessionInfo = sessionInfo;
    }

    @Override
    public String getCmdlet() {
        return cmdlet;
    }

    @Override
    public O365SessionHandler.SessionInfo getSessionInfo() {
        return sessionInfo;
    }

    
    @Override
    public void setCmdlet(String cmdlet) {
        this.cmdlet = cmdlet;
    }

    @Override
    public void setSessionInfo(O365SessionHandler.SessionInfo sessionInfo) {
        this.sessionInfo = sessionInfo;
    }
    
    @Override
    public String[] getOutputParamsAsArray() {
        List<String> outputParamsList= getOutputParams();
        return outputParamsList != null ? outputParamsList.toArray(new String[outputParamsList.size()]) : new String[0];
    }
    
    @Override
    public Hashtable executeOperation(JSONObject inputObj) throws Exception {
        return new Hashtable();
    }
    
    @Override
    public void validate(JSONObject inputsForValidation) throws Exception {
        List<Parameter> parameters = getParameterList();
        
        for(Parameter parameter:parameters){
            if(inputsForValidation.has(parameter.getName())){
            inputsForValidation.put(parameter.getCmdletParamName(), inputsForValidation.get(parameter.getName()));
            }
        }
        
        // A failing availability rule throws at once, with a JSON array holding the message key
        // followed by the rule itself.
        if(getAvailabilityRule()!=null && !getAvailabilityRule().validate(inputsForValidation)){
            throw new Exception(new JSONArray().put("o365.mgmt.error_msg.error.mandatory_attib_missing").put(getAvailabilityRule()).toString());
        }
        
        // Stays null until a condition fails, so a null value means every checked field passed.
        JSONArray paramVsError = null;
        Rule valueRule = getValueRule();
        if(valueRule!=null)
        {
            JSONArray err;
            for (Condition c : valueRule.getConditions()) {
                String field = c.getField();
                // Conditions whose field is absent are skipped, and every failing condition is
                // collected before one exception is thrown; for example, two bad fields yield
                // [["a","msg"],["b","o365.mgmt.error_msg.error.incorrect_value"]].
                if(inputsForValidation.has(field) && !c.validate(inputsForValidation.get(field)))
                {

                    paramVsError=paramVsError==null?new JSONArray():paramVsError;
                    err = new JSONArray();
                    err.put(c.getField());
                    err.put(c.getErrorMsg()==null?"o365.mgmt.error_msg.error.incorrect_value":c.getErrorMsg());
                    paramVsError.put(err);
                }
            }
        }
        
        if(paramVsError!=null)
        {
            throw new Exception(paramVsError.toString());
        }
    }
    
    @Override
    public void updateResult(Hashtable partial,NativeException nativeException, Hashtable result) {
        boolean error=false;        
        if(partial!=null){
            result.putAll(partial);
        }
        // STATUS_MSG is set only when an exception object is passed; with null it is left as the
        // partial output had it, and IS_ERROR stays false.
        if(nativeException!=null){
            JSONObject errorJSON=nativeException.getFirstErrorMessage();            
            if(errorJSON!=null){
                error=true;
                result.put("STATUS_MSG",errorJSON.optString("NATIVE_ERROR_MESSAGE","o365.mgmt.common.failure"));
            }
            else
            {
                result.put("STATUS_MSG", "o365.mgmt.common.success");
            }            
        }                
        // IS_ERROR is true only when the native exception carried a first error message;
        // ERROR_TYPE is always 0 here.
        result.put("IS_ERROR", error);
        result.put("ERROR_TYPE", 0);
    }
    
    @Override
    public String constructCmdlet(JSONObject inputObj, Hashtable hashTable) throws Exception {
        String cmdlet=null;
        if(containsMacro())
        {
            cmdlet=getMacroReplacedCmdlet(inputObj, hashTable);
        }
        else
        {
            cmdlet=getDefaultMethodCmdlet(inputObj, hashTable);
        }
        
        // Collects the non-blank default values of the parameters; any that are also output
        // parameters are copied into hashTable. For example, a parameter "type" with default
        // "User" listed as an output puts type=User into the table.
        JSONObject inputs = new JSONObject();
        List<Parameter> parameters = getParameterList();
        for(Parameter parameter:parameters){
            if(StringUtils.isNotBlank(parameter.getDefaultValue())){
                inputs.put(parameter.getName(),parameter.getDefaultValue());
                }
        }
        List<String> outputParams = getOutputParams();
        if(outputParams!=null){
            for(String outParam:outputParams){
                if(inputs.has(outParam)){
                    hashTable.put(outParam,inputs.get(outParam));
                }
            }
        }
        
        return cmdlet;
        
    }
    
    /**
     * Builds the command by putting each value into its own %name% placeholder when the template
     * has one, and otherwise appending "-name value" pairs into %params%. Any exception is logged
     * and rethrown as a RuntimeException.
     */
    private String getDefaultMethodCmdlet(JSONObject attribsVsInput,Hashtable hashTable) {
        String cmdlet = getCmdlet();
        try {
            // For anything other than a create, Identity fills %identity% as a double-quoted
            // string. PowerShell's escape character is the backtick, so backticks are doubled
            // first; otherwise the backticks added for quotes and $ would be escaped again. For
            // example, a"b$c becomes "a`"b`$c".
            if(!CREATE.equals(getOperationType()) && attribsVsInput.has("Identity"))
            {
                cmdlet= cmdlet.contains("%identity%")?cmdlet.replace("%identity%", "\""+attribsVsInput.optString("Identity").replace("`", "``").replace("\"", "`\"").replace("$", "`$")+"\""):cmdlet;
            }
            List<Parameter> macroParams = new ArrayList<>();
            List<Parameter> parameterList=getParameterList();
            boolean identityParamAppended = false;
            List<String> attributesModified = new ArrayList<>();
            StringBuilder params = new StringBuilder();
            String passwordStringToReplace=null;
            // Macro-only parameters are set aside and filled after this loop, once MACRO_STRING
            // values have been written back into the inputs.
            for (Parameter parameter : parameterList) {
                if(parameter.isMacroReplacementOnly())
                {
                    macroParams.add(parameter);
                    continue;
                }
                StringBuilder valueToReplace = new StringBuilder();
                boolean paramUsed=false;
                boolean isIdentity = parameter.isIdentity();
                String cmdletParamName = parameter.getCmdletParamName().toLowerCase();
                // Once one identity parameter has taken a non-blank value, later identity
                // parameters are skipped. A cmdlet parameter name of "-" or an ignored flag also
                // skips the parameter.
                if ((identityParamAppended && isIdentity) || cmdletParamName.equalsIgnoreCase("-") || parameter.isIgnored()) {
                    continue;
                }

                String paramName = parameter.getName();
                String stringToAppend = attribsVsInput.optString(paramName);

                // When the input counts as a null string, the parameter's default value is used
                // instead.
                if (PowerShellUtil.isNullString(stringToAppend)) {
                    stringToAppend = parameter.getDefaultValue();
                }
                
                if (isIdentity && StringUtils.isNotBlank(stringToAppend)) {
                    identityParamAppended = true;
                }
                // A value that counts as a PowerShell null is not emitted, unless the parameter is
                // nullable.
                if(!PowerShellUtil.isPowerShellNullString(stringToAppend))
                {
                    paramUsed=true;
                // A missing data type is treated as NCHAR, which falls to the default case and
                // emits the raw value.
                ColumnDataType type = Optional.fromNullable(parameter.getDataType()).or(ColumnDataType.NCHAR);
                if (parameter.isCloseWithQuotes()) {
                    stringToAppend = stringToAppend.replace("`", "``");
                    stringToAppend = stringToAppend.replace("\"", "`\"");
                    stringToAppend = stringToAppend.replace("$", "`$");
                    valueToReplace.append(" \"").append(stringToAppend).append("\" ");
                    // The quoted password fragment is remembered so that the log line can mask it.
                    if(type == ColumnDataType.PASSWORD)
                    {
                        passwordStringToReplace="-"+cmdletParamName+" "+"\""+stringToAppend+"\"";
                    }
                } else {
                    switch (type) {
                        case BOOLEAN:
                        case INVERTED_BOOLEAN:
                            valueToReplace.append(" ").append(PowerShellUtil.getPowerShellValueForDBValue(type, stringToAppend)).append(" ");
                            break;
                        case MACRO_STRING:
                            // MACRO_STRING fills its placeholder directly and leaves
                            // valueToReplace empty. The expanded value is stored back into the
                            // inputs, where the later macro-only pass can read it.
                            stringToAppend = PowerShellUtil.getMacrosReplaced(stringToAppend, attribsVsInput);
                            cmdlet =  cmdlet.replace("%" + cmdletParamName + "%","\""+stringToAppend.replace("`", "``").replace("\"", "`\"").replace("$", "`$")+"\"");
                            attribsVsInput.put(paramName, stringToAppend);
                            break;
                        case PASSWORD:
                            stringToAppend = stringToAppend.replace("`", "``");
                            stringToAppend = stringToAppend.replace("\"", "`\"");
                            stringToAppend = stringToAppend.replace("$", "`$");
                            valueToReplace.append(" ").append(stringToAppend).append(" ");
                            passwordStringToReplace="-"+cmdletParamName+" "+stringToAppend;
                            break;
                        default:
                            valueToReplace.append(" ").append(stringToAppend).append(" ");
                    }
                }
                }
                else if(parameter.isNullable())
                {
                    // Nullable parameters send an explicit empty string for EMPTY_STRING_ALLOWED,
                    // and $null for every other type.
                    paramUsed=true;
                    if(parameter.getDataType() == ColumnDataType.EMPTY_STRING_ALLOWED){
                        valueToReplace.append(" \"\"");
                    }else{
                        valueToReplace.append(" $null ");
                    }
                }

                // If the template names this parameter, it is substituted in place. With nothing
                // to insert, a bare placeholder becomes $null, but a "-name %name%" pair is
                // removed so that the flag is not sent with no value.
                if (cmdlet.contains("%"+cmdletParamName+"%")) {
                    if (valueToReplace.length() > 0) {
                        cmdlet = cmdlet.replace("%"+cmdletParamName+"%", valueToReplace.toString());
                    } else {
                        if (!cmdlet.contains("-" + cmdletParamName + " ")) {
                            cmdlet = cmdlet.replace("%"+cmdletParamName+"%", " $null ");
                        } else {
                            cmdlet = cmdlet.replace("%"+cmdletParamName+"%", "");
                            cmdlet = cmdlet.replace("-" + cmdletParamName+" ", "");
                        }

                    }
                } 
                
                else if (valueToReplace.length() > 0 && (parameter.getDataType() == null || parameter.getDataType().getColumnDataType() != ColumnDataType.MACRO_STRING.getColumnDataType())) {
                    // Without its own placeholder, the value joins %params%; for example,
                    // displayname=Bob adds " -displayname Bob ". MACRO_STRING values are never
                    // added, since they were already placed.
                    params.append(" -").append(cmdletParamName);
                    params.append(valueToReplace.toString());
                }
                // ATTRIBUTES lists, by their cased names, the non-identity parameters that were
                // emitted and are marked for the summary view.
                if(!parameter.isIdentity() && paramUsed &&parameter.isIncludeInSummaryView() )
                {
                    attributesModified.add(parameter.getNameWithCase());
                }
            }
            for(Parameter parameter:macroParams)
            {
                String cmdletParamName = parameter.getCmdletParamName().toLowerCase();
                String paramName = parameter.getName();
                // Macro-only values are quoted and escaped when closeWithQuotes is set. The
                // parameter's own lower-cased name is tried first as a placeholder, then its
                // cmdlet parameter name.
                String valueToReplace = parameter.isCloseWithQuotes() ? "\"" + attribsVsInput.optString(paramName).replace("`", "``").replace("\"", "`\"").replace("$", "`$") + "\"" : attribsVsInput.optString(paramName);
                if(cmdlet.contains("%" + paramName.toLowerCase() + "%"))
                {
                    cmdlet = cmdlet.replace("%" + paramName.toLowerCase() + "%", valueToReplace);
                }
                else if(cmdlet.contains("%" + cmdletParamName.toLowerCase() + "%"))
                {
                    cmdlet = cmdlet.replace("%" + cmdletParamName.toLowerCase() + "%", valueToReplace);
                }
            }
            hashTable.put("ATTRIBUTES", attributesModified);
            // Every unplaced parameter is collected into this single %params% slot.
            cmdlet = cmdlet.replace("%params%", params.toString());
            // any placeholder still left becomes $null
            cmdlet = cmdlet.replaceAll("%([^\\s]+)%", Matcher.quoteReplacement("$null"));
            // The password fragment is replaced with "-password ********" in the log only when the
            // same text appears in the final command; the returned command is not changed.
            LOGGER.log(Level.INFO, "Cmdlet ::" + (StringUtils.isNotBlank(passwordStringToReplace)?cmdlet.replace(passwordStringToReplace, "-password ********"):cmdlet));
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            throw new RuntimeException(e.getMessage(), e);
        }
        return cmdlet;
    }
    /**
     * Unlike the default builder, this path only substitutes into placeholders the template
     * already has; it never adds new flags. It also handles date-range and permission types.
     */
    private String getMacroReplacedCmdlet(JSONObject attribsVsInput, Hashtable hashTable) {
        String cmdlet = getCmdlet();
        try {
            List<String> attributesModified = new ArrayList<>();
            String passwordStringToReplace=null;
            List<Parameter> macroParams = new ArrayList<>();
            List<Parameter> parameterList = getParameterList();
            for (Parameter parameter : parameterList) {
                if (parameter.isMacroReplacementOnly()) {
                    macroParams.add(parameter);
                    continue;
                }
                boolean paramUsed=false;
                String paramName = parameter.getName();
                String valueToReplace = attribsVsInput.optString(paramName);
                String cmdletParamName = parameter.getCmdletParamName().toLowerCase();
                // The fallback and NCHAR defaulting match the default builder.
                if (PowerShellUtil.isNullString(valueToReplace)) {
                    valueToReplace = parameter.getDefaultValue();
                }
                ColumnDataType type = Optional.fromNullable(parameter.getDataType()).or(ColumnDataType.NCHAR);
                // Date types skip this null branch even for a null-like value, so
                // getReplacedDateRangeCmdlet always gets to handle their placeholders.
                if (PowerShellUtil.isPowerShellNullString(valueToReplace) && (type != ColumnDataType.DATE_RANGE && type != ColumnDataType.FUTURE_DATE && type != ColumnDataType.GMT_DATE_FUTURE)) {
                    if (!parameter.isIdentity()) {
                        // For a null-like value: if the template has "-name ", a nullable
                        // parameter gets $null, and otherwise the flag and its placeholder are
                        // removed. A bare placeholder becomes $null. Identity parameters are left
                        // untouched here.
                        if (cmdlet.contains("-" +cmdletParamName + " ")) {
                            if(parameter.isNullable()) {
                                paramUsed = true;
                                cmdlet = cmdlet.replace("%"+cmdletParamName+"%", "$null");
                            }
                            else {
                                cmdlet = cmdlet.replace("%"+cmdletParamName+"%", "");
                                cmdlet = cmdlet.replace("-" + cmdletParamName+" ", "");
                            }
                        } else if (cmdlet.contains("%"+cmdletParamName+"%")) {
                            cmdlet = cmdlet.replace("%"+cmdletParamName+"%", "$null");
                        }
                    }
                } else {
                    // Any value reaching this branch counts as used for ATTRIBUTES, including the
                    // date types.
                    paramUsed = true;
                    // boolean, macro, password and date values are fully substituted here and skip the generic replacement below
                    boolean replacedInSwitch = false;
                    // Boolean values are converted by getPowerShellValueForDBValue and are never
                    // quoted, even when closeWithQuotes is set.
                    switch (type) {
                        case BOOLEAN:
                            cmdlet = cmdlet.replace("%"+cmdletParamName+"%", PowerShellUtil.getPowerShellValueForDBValue(type, valueToReplace));
                            replacedInSwitch = true;
                            break;
                        case MACRO_STRING:
                            valueToReplace = PowerShellUtil.getMacrosReplaced(valueToReplace, attribsVsInput);
                            cmdlet = cmdlet.replace("%" + cmdletParamName + "%", "\"" + valueToReplace.replace("`", "``").replace("\"", "`\"").replace("$", "`$") + "\"");
                            attribsVsInput.put(paramName, valueToReplace);
                            replacedInSwitch = true;
                            break;
                        case PASSWORD:
                            if(parameter.isCloseWithQuotes()){
                            valueToReplace = valueToReplace.replace("`", "``");
                            valueToReplace = valueToReplace.replace("\"", "`\"");
                            valueToReplace = valueToReplace.replace("$", "`$");
                            cmdlet = cmdlet.replace("%"+cmdletParamName+"%", "\""+valueToReplace+"\"");
                            }else{
                                cmdlet = cmdlet.replace("%"+cmdletParamName+"%", valueToReplace);
                            }
                            // The masked fragment must match the exact text put into the command,
                            // so it is quoted only when the value was quoted.
                            passwordStringToReplace="-"+cmdletParamName+" "+(parameter.isCloseWithQuotes()?"\""+valueToReplace+"\"":valueToReplace);
                            replacedInSwitch = true;
                            break;
                        case DATE_RANGE:
                        case GMT_DATE_FUTURE:
                        case FUTURE_DATE:
                            // A non-blank date value is reduced to its first two comma-separated
                            // parts; for example, "a,b,c" becomes "a,b".
                            String modifiedValue = valueToReplace;
                            if (StringUtils.isNotBlank(valueToReplace)) {
                                String[] array = modifiedValue.split(",");
                                modifiedValue = array[0] + "," + array[1];
                            }
                            cmdlet = PowerShellUtil.getReplacedDateRangeCmdlet(cmdlet, cmdletParamName, modifiedValue);
                            replacedInSwitch = true;
                            break;
                        // Permission values are always quoted and escaped, whatever the
                        // closeWithQuotes setting.
                        case PERMISSION_SELECTION:
                            valueToReplace = valueToReplace.replace("`", "``");
                            valueToReplace = valueToReplace.replace("\"", "`\"");
                            valueToReplace = valueToReplace.replace("$", "`$");
                            cmdlet = cmdlet.replace("%" + cmdletParamName + "%", "\"" + valueToReplace + "\"");
                            break;
                        default:
                            break;
                    }
                    // Types not substituted in the switch fall through to this generic step, which
                    // quotes and escapes the value only when closeWithQuotes is set.
                    if (!replacedInSwitch) {
                        if (parameter.isCloseWithQuotes()) {
                            valueToReplace = valueToReplace.replace("`", "``");
                            valueToReplace = valueToReplace.replace("\"", "`\"");
                            valueToReplace = valueToReplace.replace("$", "`$");
                            cmdlet = cmdlet.replace("%" + cmdletParamName + "%", "\"" + valueToReplace + "\"");
                        } else {
                            cmdlet = cmdlet.replace("%" + cmdletParamName + "%", valueToReplace);
                        }
                    }
                }
                if(!parameter.isIdentity() && paramUsed && parameter.isIncludeInSummaryView()) {
                    attributesModified.add(parameter.getNameWithCase());
                }
            }
            // This pass runs after the main loop, so it sees values that MACRO_STRING expansion
            // stored back into the inputs.
            for(Parameter parameter:macroParams)
            {
                String cmdletParamName = parameter.getCmdletParamName().toLowerCase();
                String paramName = parameter.getName();
                String valueToReplace = parameter.isCloseWithQuotes() ? "\"" + attribsVsInput.optString(paramName).replace("`", "``").replace("\"", "`\"").replace("$", "`$") + "\"" : attribsVsInput.optString(paramName);
                if(cmdlet.contains("%" + paramName.toLowerCase() + "%"))
                {
                    cmdlet = cmdlet.replace("%" + paramName.toLowerCase() + "%", valueToReplace);
                }
                else if(cmdlet.contains("%" + cmdletParamName.toLowerCase() + "%"))
                {
                    cmdlet = cmdlet.replace("%" + cmdletParamName.toLowerCase() + "%", valueToReplace);
                }
            }
            // Leftover placeholders such as %foo% become $null. quoteReplacement is needed because
            // a bare $ in a replacement string would be read as a group reference.
            hashTable.put("ATTRIBUTES", attributesModified);
            // any placeholder still left becomes $null
            cmdlet = cmdlet.replaceAll("%([^\\s]+)%", Matcher.quoteReplacement("$null"));
            // Masked logging as in the default builder.
            LOGGER.log(Level.INFO, "Cmdlet ::" + (StringUtils.isNotBlank(passwordStringToReplace)?cmdlet.replace(passwordStringToReplace, "-password ********"):cmdlet));
        } catch (Exception e) {
            // Any failure in either builder is logged, then rethrown unchecked with the same
            // message.
            LOGGER.log(Level.SEVERE, e.getMessage(), e);
            throw new RuntimeException(e.getMessage(), e);
        }
        return cmdlet;
    }
    
    
    
}
