package com.calvodex.o365.server.common;

import com.calvodex.o365.server.db.ColumnDataType;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class PowerShellUtil
 {
	
	public static boolean isPowerShellNullString(String powershellValue)
	{
		if (isNullString(powershellValue))
		{
			return true;
		}
		
		powershellValue = powershellValue.trim();
		return powershellValue.equalsIgnoreCase("$null") || powershellValue.equalsIgnoreCase("null");
	}

	public static boolean isNullString(String stringToCheck) {
		return stringToCheck == null || stringToCheck.equals("-") || stringToCheck.equals("n_a") || StringUtils.isBlank(stringToCheck);
	}
	
	public static boolean isPowerShellTrue(Object val)
	{
		return val != null && ("$true".equalsIgnoreCase(val.toString()) || "true".equalsIgnoreCase(val.toString()));
	}
	
	public static boolean isPowerShellFalse(String val)
	{
		return ("$false".equalsIgnoreCase(val)) || "false".equalsIgnoreCase(val);
	}
	/**
	 * Formats the DB Value as needed by powershell
	 * @param fieldValue DB Value
	 */
	public static String getPowerShellValueForDBValue(ColumnDataType dataType, String fieldValue)
	{
		// The markers "-" and "n_a" pass through unchanged; isNullString would otherwise turn them
		// into $null.
		if("-".equals(fieldValue) || "n_a".equals(fieldValue))
		{
			return fieldValue;
		}
		
		if(isNullString(fieldValue))
		{
			return "$null";
		}
		
		// Types that fail this check are returned without the escaping applied below.
		if (!ColumnDataType.isValidEnum(dataType.getColumnDataType()))
	    {
			return fieldValue;
	    }
		
		switch(dataType)
		{
			case INVERTED_BOOLEAN:
				// Inverted: anything not true, including "false" or unrecognised text, becomes
				// $true.
				if(!isPowerShellTrue(fieldValue))
				{
					return "$true";
				}
				return "$false";
			case BOOLEAN:
			case YES_OR_NO: 
			case ENABLED_OR_DISABLED_NA:
			case TRUE_OR_FALSE_NA:
			case PWD_POLICY_EXPIRY:
			case PWD_POLICY_STRONG_PWD:
				if(isPowerShellTrue(fieldValue))
				{
					return "$true";
				}
				return "$false";
			case NO_OF_DAYS:
				// Only the unlimited case returns here; other values fall through to the escaping
				// step.
				if(UIDataHandler.isUnlimitedValue(fieldValue))
				{
					return "Unlimited";
				}
				break;
			case SIZE_IN_MB: 
			case SIZE_IN_KB: 
			case SIZE_IN_BYTES:
				if(UIDataHandler.isUnlimitedValue(fieldValue))
				{
					return "Unlimited";
				}
				// Size values are emitted as plain numbers and skip the escaping below.
				return UIDataHandler.getLongOfObject(fieldValue).toString();
			default:
				break;
		}
		// Escape the characters ` " $ & ' ; # with the PowerShell escape character
		fieldValue = fieldValue.replace("`", "``").replace("\"", "`\"").replace("$", "`$").replace("&", "`&").replace("'", "`'").replace(";", "`;").replace("#", "`#");
		
		return fieldValue;
	}
	
	public static boolean isNumberArray(String strToCheck)
	{
		// Each piece only needs to start with a digit, so "12abc" counts as numeric.
		String[] commaSepVals = strToCheck.split(",");
		for(String commaSepVal : commaSepVals)
		{
			if(!commaSepVal.matches("[0-9].*"))
			{
				return false;
			}
		}
		return true;
	}
	/**
	 * Splits the cmdlet into <cmdletStart> %<paramName>:#<dateRangeParms>#% <cmdletEnd> and replaces
	 * the date range part with the given values, or removes it if the value is null
	 */
	public static String getReplacedDateRangeCmdlet(String cmdlet,String parameter,String value)
	{
		boolean isPowerShellNullValue =  isPowerShellNullString(value);
		
		// The parameter name goes into the regex unquoted, so any regex metacharacters in it are
		// read as pattern syntax.
		Pattern dateRangePattern = Pattern.compile("(?<cmdletStart>.*) (?<timePeriod>%(?<paramter>"+parameter+"):#(?<dateRangeParms>[a-zA-Z].*,[a-zA-Z].*)#%) (?<cmdletEnd>.*)");
		Matcher dateRangeMatcher = dateRangePattern.matcher(cmdlet);
		// Loops until no date-range block is left; each pass rebuilds the cmdlet and rescans it.
		while(dateRangeMatcher.matches())
		{
			String[] splitString = new String[] {dateRangeMatcher.group("cmdletStart"),dateRangeMatcher.group("timePeriod"),dateRangeMatcher.group("cmdletEnd")};
			if(isPowerShellNullValue)
			{
				// A null value drops the whole block, keeping only the text before and after it.
				cmdlet = splitString[0]+" "+splitString[2]+" ";
				dateRangeMatcher.reset(cmdlet);
				continue;
			}
			String middleString = "";
			String[] parms = dateRangeMatcher.group("dateRangeParms").split(",");
			String[] valuesArray = value.split(",");
			if(isNumberArray(value))
			{
				// Values pair with parameter names by position; a value beyond the last name
				// throws ArrayIndexOutOfBoundsException.
				for(int valItr = 0;valItr<valuesArray.length;valItr++)
				{
					if(!isPowerShellNullString(valuesArray[valItr]))
					{
						// Pure digits are inserted as milliseconds since 1970-01-01, e.g. 86400000
						// gives 1970-01-02.
						String milliseconds = valuesArray[valItr].matches("[0-9]+") ? valuesArray[valItr] : toPowerShellLiteral(valuesArray[valItr]);
						middleString +="-"+ parms[valItr]+ " " +"(Get-date((Get-Date -millisecond 0 -second 0 -minute 0 -hour 0 -day 1 -month 1 -year 1970).AddMilliseconds("+milliseconds+"))) ";
					}
				}
			}
			else
			{
				for(int valItr = 0;valItr<valuesArray.length;valItr++)
				{
					if(!isPowerShellNullString(valuesArray[valItr]))
					{
						middleString +="-"+ parms[valItr]+ " " +toPowerShellLiteral(valuesArray[valItr])+ " ";
					}
				}
			}
			cmdlet = splitString[0]+" "+middleString+splitString[2]+" ";
			dateRangeMatcher.reset(cmdlet);
		}
		return cmdlet;
		
	}

	/**
	 * Wraps the value in a single-quoted PowerShell string literal
	 */
	private static String toPowerShellLiteral(String value)
	{
		// Single quotes, including typographic ones, are doubled, so it's gives 'it''s'.
		return "'" + value.replaceAll("(['\u2018\u2019\u201A\u201B])", "$1$1") + "'";
	}
	 /**
	 * This method will return the value after replacing the macros in the given cmdlet pattern
	 * @param value -powershell cmdlet for an action
	 * @param inputObj - values to substitute for the macros
	 */
	public static String getMacrosReplaced(String value, JSONObject inputObj)
	{
		Iterator<String> keys = inputObj.keys();
		List<String> macroValues = new ArrayList<String>();
		while(keys.hasNext())
		{
			String key = keys.next();
			// Both the key as given and its lower-case form are replaced; values are inserted
			// literally once unresolved macros have been removed.
			String marker = macroMarker(macroValues.size());
			macroValues.add(inputObj.optString(key));
			value = value.replaceAll("%"+key+"%", Matcher.quoteReplacement(marker));
			value = value.replaceAll("%"+key.toLowerCase()+"%", Matcher.quoteReplacement(marker));
		}
		// Any macro still unresolved is removed, so missing keys become empty text.
		value = value.replaceAll("%([^\\s]+)%", Matcher.quoteReplacement(""));// To Remove the %Non-Available% Column value
		for(int valItr = 0;valItr<macroValues.size();valItr++)
		{
			value = value.replace(macroMarker(valItr), macroValues.get(valItr));
		}
		return value;
	}

	private static String macroMarker(int index)
	{
		return "\u0000 " + index + " \u0000";
	}
}
