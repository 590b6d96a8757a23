package com.calvodex.o365.server.common;

import com.calvodex.o365.server.db.ColumnDataType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class PowerShellUtil {

    public static boolean isPowerShellBoolean(String valueToReplace) {
        return !StringUtils.isBlank(valueToReplace) && (valueToReplace.equalsIgnoreCase("$true") || valueToReplace.equalsIgnoreCase("$false"));
    }

    public static boolean isPowerShellNullString(String powershellValue) {
        if (isNullString(powershellValue)) {
            return true;
        }
        powershellValue = powershellValue.trim();
        return powershellValue.equalsIgnoreCase("$null") || powershellValue.equalsIgnoreCase("null");
    }

    public static boolean isNullString(String stringToCheck) {
        return stringToCheck == null || stringToCheck.isEmpty() || stringToCheck.trim().isEmpty() || stringToCheck.equalsIgnoreCase("-") || stringToCheck.equalsIgnoreCase("n_a");
    }

    public static boolean isPowerShellTrue(Object val) {
        if (val != null) {
            if (val instanceof Boolean) {
                return (Boolean) val;
            } else if (val instanceof String && !isNullString((String) val) && (((String) val).equalsIgnoreCase("$true") || ((String) val).equalsIgnoreCase("true"))) {
                return true;
            }
        }
        return false;
    }

    public static boolean isPowerShellFalse(Object val) {
        if (val != null) {
            if (val instanceof Boolean) {
                return !(Boolean) val;
            } else if (val instanceof String && !isNullString((String) val) && (((String) val).equalsIgnoreCase("$false") || ((String) val).equalsIgnoreCase("false"))) {
                return true;
            }
        }
        return false;
    }




    public static String getPowerShellValueForDBValue(ColumnDataType dataType,String fieldValue){

        // "-" and "n_a" are passed through unchanged
        if(fieldValue != null && (fieldValue.equalsIgnoreCase("-") || fieldValue.equalsIgnoreCase("n_a"))){
            return fieldValue;
        }

        if(isNullString(fieldValue)){
            return "$null";
        }

        if(!ColumnDataType.isValidEnum(dataType.getColumnDataType())){
            return fieldValue;
        }

        switch (dataType){
            case INVERTED_BOOLEAN:
                if(PowerShellUtil.isPowerShellTrue(fieldValue)){
                    return "$false";
                }
                return "$true";
            case BOOLEAN:
            case TRUE_OR_FALSE_NA:
            case YES_OR_NO:
            case ENABLED_OR_DISABLED_NA:
                if(PowerShellUtil.isPowerShellTrue(fieldValue)){
                    return "$true";
                }
                return "$false";
            case SIZE_IN_BYTES:
            case SIZE_IN_KB:
            case SIZE_IN_MB:
                if(UIDataHandler.isUnlimitedValue(fieldValue)){
                    return "Unlimited";
                }
                return UIDataHandler.getLongOfObject(fieldValue).toString();
            case NO_OF_DAYS:
                if(UIDataHandler.isUnlimitedValue(fieldValue)){
                    return "Unlimited";
                }
                return fieldValue ;
            default:
                return fieldValue;
        }
    }

    public static boolean isNumberArray(String strToCheck){

        String[] commaSepVals = strToCheck.split(",");
        for (String commaSepVal : commaSepVals) {
            if (!commaSepVal.matches("[0-9].*")) {
                return false;
            }
        }
        return true;
    }


    public static String getReplacedDateRangeCmdlet(String cmdlet, String parameter, String value) {

        boolean isPowerShellNullValue = isPowerShellNullString(value);

        Pattern dateRangePattern=Pattern.compile("(?<cmdletStart>.*) (?<timePeriod>%(?<paramter>"+parameter+"):#(?<dateRangeParms>[a-zA-Z].*,[a-zA-Z].*)#%) (?<cmdletEnd>.*)");
        Matcher dateRangeMatcher = dateRangePattern.matcher(cmdlet);
        while (dateRangeMatcher.matches()) {
            String[] splitString = new String[]{dateRangeMatcher.group("cmdletStart"),dateRangeMatcher.group("timePeriod"),dateRangeMatcher.group("cmdletEnd")};

            if (isPowerShellNullValue) {
                cmdlet = splitString[0] + " " + splitString[2] + " ";
                dateRangeMatcher.reset(cmdlet);
                continue;
            }

            String middleString="";
            String[] parms=dateRangeMatcher.group("dateRangeParms").split(",");
            String[] valuesArray=value.split(",");
            if (isNumberArray(value)) {
                // numeric values are epoch milliseconds
                for (int valItr = 0; valItr < valuesArray.length; valItr++) {
                    if(!isPowerShellNullString(valuesArray[valItr])) {
                    middleString=middleString+
                            "-"+parms[valItr]+" (Get-date((Get-Date -millisecond 0 -second 0 -minute 0 -hour 0 -day 1 -month 1 -year 1970)"
                            + ".AddMilliseconds("+valuesArray[valItr]+"))) ";
                    }
                }
            } else {
                for (int valItr = 0; valItr < valuesArray.length; valItr++) {
                    if(!isPowerShellNullString(valuesArray[valItr])) {
                    middleString = middleString + "-" + parms[valItr] + " " + valuesArray[valItr] + " ";
                }}
            }
            cmdlet = splitString[0] + " "+middleString + splitString[2] + " ";
            dateRangeMatcher.reset(cmdlet);
        }
        return cmdlet;
    }


    public static String getMacrosReplaced(String value,JSONObject inputObj){
        Iterator<String> keys = inputObj.keys();
        List<String> macroValues = new ArrayList<>();
        while (keys.hasNext()){
            String key = keys.next();
            // values go in as markers first, so a % in a value is not taken for a macro below
            String marker = macroMarker(macroValues.size());
            macroValues.add(inputObj.optString(key));
            value = value.replaceAll("%"+key+"%",Matcher.quoteReplacement(marker));
            value = value.replaceAll("%"+key.toLowerCase()+"%",Matcher.quoteReplacement(marker));
        }
        // drop any macros left without a value
        value = value.replaceAll("%([^\\s]+)%", Matcher.quoteReplacement(""));
        for (int valItr = 0; valItr < macroValues.size(); valItr++) {
            value = value.replace(macroMarker(valItr), macroValues.get(valItr));
        }
        return value;
    }

    private static String macroMarker(int index) {
        return "\u0000 " + index + " \u0000";
    }

}
