/*
 * Builds PowerShell command text for Office 365 management from a template cmdlet and a map of
 * lower-cased attribute names to string values. A handler is configured through its public lists
 * and add methods, then build() fills the select-columns placeholder and may prefix a
 * shared-mailbox check; setCSVOptions optionally marks attributes as nullable or ignored.
 * getCmdletForInput then either appends "-name value" pairs to the template or replaces "%name%"
 * placeholders, using defaults, quoting and type rules. The static helpers format PowerShell
 * literals, escape quotes and interpret null and boolean strings.
 */
package com.calvodex.o365.server.management.handler;

import com.google.common.base.Optional;
import com.calvodex.o365.server.management.ObjectType;
import com.calvodex.o365.server.powershell.O365SessionHandler;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CmdletHandler {

    public static Logger logger = Logger.getLogger("O365TaskLogger");
    public String cmdlet;
    /**
     * Registered input names, lower-cased by addInputAttribute; in append mode parameters are
     * emitted in this list's order.
     */
    public ArrayList<String> inputAttribs = new ArrayList();
    public ArrayList<String> outputAttribs = new ArrayList();
    public ArrayList<String> mandatoryAttribs = new ArrayList();
    /**
     * Filled by setCSVOptions only when CLEAR_IF_EMPTY is set; a blank value for one of these
     * names becomes an explicit $null instead of being dropped.
     */
    public ArrayList<String> nullableAttributes = new ArrayList<>();
    /**
     * Names of CSV columns left unchecked; they are skipped in append mode and stripped or set to
     * $null in placeholder mode.
     */
    public ArrayList<String> ignoredAttributes = new ArrayList<>();
    public HashMap<String,String> defaultValueMap = new HashMap();
    /**
     * Names with no entry here are treated as PLAIN_TEXT when a value is rendered.
     */
    public HashMap<String,ObjectType> attributeVsDataType = new HashMap<String, ObjectType>();
    /**
     * Names whose values are wrapped in double quotes with PowerShell backtick escaping.
     */
    public ArrayList<String> closeWithQuotes = new ArrayList();
    public ArrayList<String> identityAttribs = new ArrayList();
    /**
     * Snapshot of outputAttribs taken by build(); later additions to the list are not reflected.
     */
    public String[] outputAttribsArray;
    public O365SessionHandler.SessionType sessionType;
    public String objectType;
    /**
     * Chooses the rendering mode in getCmdletForInput; it is unboxed there, so it must be set
     * before that call.
     */
    public Boolean isDefaultAppend;
    // CSV options
    private boolean clearIfEmpty = false;
    private boolean appendValues = true;

    /**
     * Renders a PowerShell array of single-quoted strings, e.g. ["a","it's"] gives @('a','it''s')
     * and an empty list gives @().
     */
    public static String getArrayListString(ArrayList<String> listItems){
        StringBuilder result = new StringBuilder("@(");
        Iterator<String> itr = listItems.iterator();

        while(itr.hasNext()) {

            String val = itr.next();
            result.append("\'").append(escapeSingleQuoted(val)).append("\'");

            if(itr.hasNext())
                result.append(",");
        }

        result.append(")");

        return result.toString();

    }

    /**
     * Renders a PowerShell hashtable in the map's iteration order, e.g. {a:"x", b:"@('y')", c:""}
     * gives @{'a'='x';'b'=@('y');'c'=$null}. Values already starting with @{ or @( are inserted
     * as-is, so nested arrays and tables stay literal.
     */
    public static String getHashMapString(Map<String, String> map) {

        StringBuilder result = new StringBuilder("@{");
        Iterator<Map.Entry<String, String>> iterator = map.entrySet().iterator();

        while(iterator.hasNext()) {

            Map.Entry<String, String> entry = iterator.next();

            result.append("\'").append(escapeSingleQuoted(entry.getKey())).append("\'").append("=");

            String value = entry.getValue();

            if(!CmdletHandler.isPowerShellNullString(value))
            {
               if(value.startsWith("@{") || value.startsWith("@(")){
                   result.append(value);
               } else {
                   result.append("\'").append(escapeSingleQuoted(value)).append("\'");
               }
            }
            else
                result.append("$null");

            if(iterator.hasNext())
                result.append(';');

        }

        return result.append("}").toString();

    }

    /**
     * Doubles the ASCII apostrophe and the curly single-quote characters, because PowerShell
     * treats each of them as a quote inside single-quoted strings and a doubled one as a literal;
     * "it's" becomes "it''s".
     */
    private static String escapeSingleQuoted(String value) {
        if (value == null)
            return null;
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            if (c == '\'' || c == '\u2018' || c == '\u2019' || c == '\u201A' || c == '\u201B')
                sb.append(c);
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Puts a backtick before backtick, $ and the straight and curly double quotes, so the value
     * cannot end the string or expand variables inside PowerShell double quotes; a"$b becomes
     * a`"`$b.
     */
    private static String escapeDoubleQuoted(String value) {
        if (value == null)
            return null;
        StringBuilder sb = new StringBuilder(value.length());
        for (char c : value.toCharArray()) {
            if (c == '`' || c == '"' || c == '$' || c == '\u201C' || c == '\u201D' || c == '\u201E')
                sb.append('`');
            sb.append(c);
        }
        return sb.toString();
    }

    /**
     * Expands tokens of the form " %name:#From,To#% " into real parameters. With value
     * "0,86400000" (each piece starting with a digit) the token becomes "-From
     * (Get-date(...AddMilliseconds(0))) -To (...) ", i.e. epoch milliseconds converted to dates;
     * other values are inserted raw. A null-like value removes the token. Each value pairs with
     * the parameter name at the same position, and null-like pieces are skipped.
     */
    public static String getReplacedDateRangeCmdlet(String cmdlet, String parameter, String value){

        boolean isPowerShellNullValue = CmdletHandler.isPowerShellNullString(value);

        // The token must have a space on each side, because the pattern has to match the whole
        // cmdlet string.
        Pattern dateRangePattern = Pattern.compile("(?<cmdletStart>.*) (?<timePeriod>%(?<paramter>"+parameter+"):#(?<dateRangeParms>[a-zA-Z].*,[a-zA-Z].*)#%) (?<cmdletEnd>.*)");
        Matcher dateRangeMatcher = dateRangePattern.matcher(cmdlet);

        String[] splitString;

        // Re-matches after every rewrite, so several tokens for the same parameter are each
        // expanded; the loop stops once no token remains.
        while (dateRangeMatcher.matches()) {

            splitString = new String[]{dateRangeMatcher.group("cmdletStart"),
                    dateRangeMatcher.group("timePeriod"),
                    dateRangeMatcher.group("cmdletEnd")
            };

            if(isPowerShellNullValue) {
                cmdlet = splitString[0] + " " + splitString[2] + " ";
                dateRangeMatcher.reset(cmdlet);
                continue;
            }

            String middleString = "";

            String[] parms = (dateRangeMatcher.group("dateRangeParms").split(","));
            String[] valuesArray = value.split(",");

            if(CmdletHandler.isNumberArray(value))
            {

                for (int valItr = 0; valItr < valuesArray.length; valItr++) {

                    if(!CmdletHandler.isPowerShellNullString(valuesArray[valItr]))
                        middleString += "-" + parms[valItr] + " (Get-date((Get-Date -day 1 -month 1 -year 1970).AddMilliseconds(" + valuesArray[valItr] + "))) ";

                }

            }
            else
            {

                for (int valItr = 0; valItr < valuesArray.length; valItr++) {
                    if(!CmdletHandler.isPowerShellNullString(valuesArray[valItr]))
                       middleString += "-" + parms[valItr] + " " + valuesArray[valItr] + " ";
                }

            }

            cmdlet = splitString[0] + " " + middleString + splitString[2] + " ";
            dateRangeMatcher.reset(cmdlet);

        }

        return cmdlet;
    }

    /**
     * Treats the value as numeric when every comma-separated piece begins with a digit; only the
     * first character is checked.
     */
    public static boolean isNumberArray(String strToCheck){

        String[] commaSepVals = strToCheck.split(",");

        for (String commaSepVal : commaSepVals) {
            if (!commaSepVal.matches("[0-9].*"))
                return false;
        }

        return true;
    }

    /**
     * True for null, empty or whitespace-only text, and for "$null" or "null" in any case,
     * ignoring surrounding spaces.
     */
    public static boolean isPowerShellNullString(String powershellValue){

        if(CmdletHandler.isNullString(powershellValue)) {
            return true;
        }

        powershellValue = powershellValue.trim();

        if(powershellValue.equalsIgnoreCase("$null") || powershellValue.equalsIgnoreCase("null"))
            return true;

        return false;
    }

    public static boolean isNullString(String stringToCheck) {
        return stringToCheck == null || stringToCheck.isEmpty() || stringToCheck.trim().isEmpty();
    }

    /**
     * True as soon as any element of the second collection is in the first; an empty second
     * collection gives false.
     */
    public static boolean containsAny(Collection<?> objectCollection, Collection<?> checkWithObjectCollection) {

        for(Object chk: checkWithObjectCollection){
            if(objectCollection.contains(chk))
                return true;
        }
        return false;
    }

    /**
     * Boolean values are returned as-is; strings count as true only when they equal "$true" or
     * "true" ignoring case, without trimming; anything else is false.
     */
    public static boolean isPowerShellTrue(Object val) {

        if (val != null) {
            if (val instanceof Boolean)
                return ((Boolean)val).booleanValue();
            else if (val instanceof String && !CmdletHandler.isNullString((String)val))
                return (((String) val).equalsIgnoreCase("$true") || ((String) val).equalsIgnoreCase("true"));
        }
        
        return false;
    }

    /**
     * Must run after cmdlet, objectType and the output attributes are set; objectType is
     * dereferenced, so it cannot be null here.
     */
    public CmdletHandler build(){
        this.outputAttribsArray = outputAttribs.toArray(new String[outputAttribs.size()]);
        if(!outputAttribs.isEmpty()) {
            String outputTemplate = "Select " + StringUtils.join(outputAttribs, ",");
            this.cmdlet = this.cmdlet.replace("%selectcolumns%", outputTemplate);
        }
        if(objectType.equalsIgnoreCase("SHARED_MAILBOXES")){
            // Looks the mailbox up and stops the script with an ObjectNotFound error when it is
            // missing or not a shared mailbox; getDefaultMethodCmdlet fills the %identity%
            // placeholder it contains.
            String prefix = "$mailbox = Get-Mailbox -Identity %identity%;if($mailbox -eq $null -or $mailbox.RecipientTypeDetails -ne 'SharedMailbox'){Write-Error \"user not found\" -ErrorId \"ObjectNotFound\"; break; };";
            this.cmdlet = prefix +cmdlet;
        }
        return this;
    }

    public void addInputAttribute(String attribute){
        this.inputAttribs.add(attribute.toLowerCase());
    }

    public void addOutputAttribute(String attribute){
        this.outputAttribs.add(attribute.toLowerCase());
    }

    public void addMandatoryAttribute(String attribute){
        this.mandatoryAttribs.add(attribute.toLowerCase());
    }

    public void addDefaultValue(String attribute, String value){
        this.defaultValueMap.put(attribute.toLowerCase(),value);
    }

    public void addIdentityAttribute(String attribute){
        this.identityAttribs.add(attribute.toLowerCase());
    }

    public void closeAttributeWithQuote(String attribute){
        this.closeWithQuotes.add(attribute.toLowerCase());
    }

    public void setAttributeDataType(String attribute, ObjectType objectType) {
        attributeVsDataType.put(attribute.toLowerCase(), objectType);
    }

    /**
     * Input keys are compared with the lower-cased registered names, so callers must use
     * lower-case keys. At least one identity attribute must be present in the input, otherwise
     * IllegalArgumentException is thrown.
     */
    public String getCmdletForInput(HashMap<String, String> attribsVsInput) {

        logger.log(Level.FINE,"getCmdletForInput ::"+attribsVsInput);
        logger.log(Level.FINE,"identity attribs::"+identityAttribs.toString());

        if (!CmdletHandler.containsAny(identityAttribs, attribsVsInput.keySet())) {
            throw new IllegalArgumentException("Input doesn't contain identity attribute");
        }

        if(isDefaultAppend)
            return getDefaultMethodCmdlet(attribsVsInput);
        else
            return getMacroReplacedCmdlet(attribsVsInput);

    }


    /**
     * Prepends a $appendcsvvalues assignment to the cmdlet even when csvOptions is null, using the
     * current appendValues (true unless set). Checked attributes become nullable only when
     * CLEAR_IF_EMPTY is true; unchecked ones become ignored.
     */
    public void setCSVOptions(JSONObject csvOptions) throws JSONException {

        if(csvOptions != null) {

            clearIfEmpty = csvOptions.getBoolean("CLEAR_IF_EMPTY");
            appendValues = csvOptions.getBoolean("APPEND_VALUES");
            JSONArray attributes = csvOptions.getJSONArray("CSV_ATTRIBUTES");

            for (int i = 0; i < attributes.length(); i++) {

                JSONObject attribute = attributes.getJSONObject(i);

                if (attribute.getBoolean("CHECKED")) {
                    if (clearIfEmpty)
                        nullableAttributes.add(attribute.getString("PARAMETER_NAME").toLowerCase());
                }
                else {
                    ignoredAttributes.add(attribute.getString("PARAMETER_NAME").toLowerCase());
                }
            }

        }

        this.cmdlet = "$appendcsvvalues =" + (appendValues ? "$true" : "$false")+";" + this.cmdlet ;
    }

    /**
     * Default-value substitutions are written back into the caller's map, so the map passed in is
     * changed.
     */
    private String getDefaultMethodCmdlet(HashMap<String, String> attribsVsInput) {

        String cmdlet = this.cmdlet;

        if (attribsVsInput.containsKey("identity")) {

            // Only the shared-mailbox template carries %identity%, the placeholder added by
            // build().
            if (objectType.equalsIgnoreCase("SHARED_MAILBOXES")) {
               cmdlet=  cmdlet.replace("%identity%", "\"" + escapeDoubleQuoted(attribsVsInput.get("identity")) + "\"");
            }

        }

        StringBuilder cmdletBuilder = new StringBuilder(cmdlet);

        for(String inputAttrib:inputAttribs){

            String stringToAppend = attribsVsInput.get(inputAttrib);
            // The mandatory check runs before the ignored check, so an ignored mandatory attribute
            // without a value and without a default still throws.
            if(CmdletHandler.isNullString(stringToAppend) && (!defaultValueMap.containsKey(inputAttrib) && this.mandatoryAttribs.contains(inputAttrib))) {
                throw new IllegalArgumentException("Mandatory field '"+inputAttrib+"' is missing");
            }
            if (ignoredAttributes.contains(inputAttrib)) continue;
            if(CmdletHandler.isNullString(stringToAppend)) {
                stringToAppend = defaultValueMap.get(inputAttrib);
                if(!CmdletHandler.isPowerShellNullString(stringToAppend))
                    attribsVsInput.put(inputAttrib, stringToAppend);
            }

            boolean closeWithQuote = closeWithQuotes.contains(inputAttrib);
            // Null-like values are dropped unless the name is nullable, in which case "-name
            // $null" is emitted.
            if(!CmdletHandler.isPowerShellNullString(stringToAppend)){

                cmdletBuilder.append(" -").append(inputAttrib);
                if(closeWithQuote)
                    cmdletBuilder.append(" \"").append(escapeDoubleQuoted(stringToAppend)).append("\" ");
                else {

                    ObjectType type = Optional.fromNullable(attributeVsDataType.get(inputAttrib)).or(ObjectType.PLAIN_TEXT);

                    switch (type) {
                        case BOOLEAN:
                            // UIDataHandler converts the stored boolean value to its PowerShell
                            // form.
                            cmdletBuilder.append(" ").append(UIDataHandler.getPowerShellValueForDBValue("BOOLEAN", stringToAppend)).append(" ");
                            break;
                        default:
                            cmdletBuilder.append(" ").append(stringToAppend).append(" ");
                            break;
                    }
                }
            }
            else if(nullableAttributes.contains(inputAttrib))
                cmdletBuilder.append(" -").append(inputAttrib).append(" $null ");

        }

        logger.log(Level.FINE,"Cmdlet ::"+cmdletBuilder.toString());
        return cmdletBuilder.toString();

    }

    /**
     * Walks every registered name plus every supplied key, in HashSet order. For "Set-X -identity
     * %identity% -office %office%" with no office value, no default and office not nullable, both
     * "%office%" and "-office " are removed; a quoted identity value jo"e becomes "jo`"e".
     */
    private String getMacroReplacedCmdlet(HashMap<String, String> attribsVsInput){

        String cmdlet = this.cmdlet;

        HashSet<String> availableAttributes = new HashSet<>(inputAttribs);
        availableAttributes.addAll( attribsVsInput.keySet());

        for(String inputAttrib : availableAttributes){

            String valueToReplace = attribsVsInput.get(inputAttrib);
            // Supplied keys that are not registered inputs are quoted unless they are the literals
            // $true or $false.
            boolean closeWithQuote = closeWithQuotes.contains(inputAttrib) || (!inputAttribs.contains(inputAttrib) && !isPowerShellBoolean(valueToReplace));
            if(CmdletHandler.isNullString(valueToReplace) && (!defaultValueMap.containsKey(inputAttrib) && this.mandatoryAttribs.contains(inputAttrib)))
                throw new IllegalArgumentException("Mandatory field '"+inputAttrib+"' is missing");

            if(CmdletHandler.isNullString(valueToReplace)) {
                valueToReplace = defaultValueMap.get(inputAttrib);
                if(!CmdletHandler.isPowerShellNullString(valueToReplace))
                    attribsVsInput.put(inputAttrib, valueToReplace);
            }

            ObjectType type = Optional.fromNullable(attributeVsDataType.get(inputAttrib)).or(ObjectType.PLAIN_TEXT);

            // Repeated on each pass; after the first pass no ignored placeholders remain, so later
            // passes change nothing. A placeholder that follows "=" (an assignment) becomes $null;
            // otherwise the placeholder and its "-name " flag are removed.
            for(String ignoredAttribute: ignoredAttributes){
                if (cmdlet.matches(".*=[ ]*%" + ignoredAttribute + "%.*")) {
                    cmdlet = cmdlet.replace("%" + ignoredAttribute + "%", "$null");
                } else {
                    cmdlet = cmdlet.replace("%" + ignoredAttribute + "%", "");
                    cmdlet = cmdlet.replace("-" + ignoredAttribute + " ", "");
                }
            }

            // DATE_RANGE values are left out of this branch so getReplacedDateRangeCmdlet can
            // remove their tokens itself.
            if(CmdletHandler.isPowerShellNullString(valueToReplace) && type != ObjectType.DATE_RANGE) {

                if (cmdlet.contains("-" + inputAttrib + " ")) {

                    if (nullableAttributes.contains(inputAttrib))
                        cmdlet = cmdlet.replace("%" + inputAttrib + "%", "$null");
                    else {
                        cmdlet = cmdlet.replace("%" + inputAttrib + "%", "");
                        cmdlet = cmdlet.replace("-" + inputAttrib + " ", "");
                    }

                } else
                    cmdlet = cmdlet.replace("%" + inputAttrib + "%", "$null");

                continue;
            }

            switch (type){
                case BOOLEAN:
                    cmdlet = cmdlet.replace("%" + inputAttrib + "%", UIDataHandler.getPowerShellValueForDBValue("BOOLEAN",valueToReplace));
                    break;
                case DATE_RANGE:
                    cmdlet = CmdletHandler.getReplacedDateRangeCmdlet(cmdlet, inputAttrib, valueToReplace);
                    break;
                default:
                    if(closeWithQuote)
                        cmdlet = cmdlet.replace("%" + inputAttrib + "%", "\"" + escapeDoubleQuoted(valueToReplace) + "\"");
                    else
                        cmdlet = cmdlet.replace("%" + inputAttrib + "%", valueToReplace);
                    break;
            }
        }

        logger.log(Level.FINE,"Cmdlet ::"+cmdlet);

        // Any leftover %word% placeholder becomes $null; quoteReplacement is needed because $ in a
        // replacement string would otherwise refer to a group.
        return cmdlet.replaceAll("%([^\\s]+)%", Matcher.quoteReplacement("$null"));

    }

    /**
     * Matches only the literals $true and $false, ignoring case; "true" without $ does not count.
     */
    private boolean isPowerShellBoolean(String valueToReplace) {

        return !StringUtils.isBlank(valueToReplace)  && (valueToReplace.equalsIgnoreCase("$true") || valueToReplace.equalsIgnoreCase("$false"));

    }

    /**
     * Lists only the cmdlet, input, output, mandatory, default and quoting fields, under the label
     * CmdletConstructor.
     */
    @Override
    public String toString() {
        return "CmdletConstructor{" +
                "cmdlet='" + cmdlet + '\'' +
                ", inputAttribs=" + inputAttribs.toString() +
                ", outputAttribs=" + outputAttribs +
                ", mandatoryAttribs=" + mandatoryAttribs +
                ", defaultValueMap=" + defaultValueMap +
                ", closeWithQuotes=" + closeWithQuotes +
                '}';
    }
}
