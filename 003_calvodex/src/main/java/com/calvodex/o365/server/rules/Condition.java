/*
 * Holds one test that compares a single field against a stored value using an Operator, and its
 * validate method switches on the operator to decide whether a given field value passes. Rule
 * builds lists of these conditions, reads the named field or column from each record, converts the
 * value, and combines the results by id with a pattern. dataType steers the empty checks here, and
 * in Rule it also decides HTML stripping and timestamp parsing. columnName is read by Rule's row
 * check, while tableName and the remaining state are only carried into toJSON.
 */
package com.calvodex.o365.server.rules;

import com.calvodex.o365.server.db.ColumnDataType;
import com.calvodex.o365.server.util.CommonUtil;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Condition
{

	private static Logger logger = Logger.getLogger("O365Logger");

	Operator operator = null;
	/**
	 * Its expected form depends on the operator: comma-separated text for IN and NOT_IN, JSON
	 * object text with START_DATE and END_DATE for the between checks, an ArrayList for the
	 * keyword operators, and integer text for numeric comparisons.
	 */
	Object value = null;
	String field = null;
	String id = null;
	/**
	 * Read by IS_EMPTY and IS_NOT_EMPTY here and by Rule for HTML stripping and timestamp parsing;
	 * it stays null until a setter runs.
	 */
	ColumnDataType dataType=null;
	String columnName = null;
	String tableName = null;
	boolean filterCondition=false;
	String errorMsg = null;
	private boolean isMultiValue = false;

	public Condition(String id, String field, Operator operator, Object value)
	{
		this.id = id;
		this.field = field;
		this.operator = operator;
		this.value = value;
	}
	/**
	 * The numeric code is translated through Operator.getOperator, a map lookup, so a code that no
	 * constant carries leaves operator null.
	 */
	public Condition(String id, String field, int operator, Object value)
	{
		this.id = id;
		this.field = field;
		this.errorMsg = errorMsg;
		try
		{
			this.operator = Operator.getOperator(operator);
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, "", e);
		}
		this.value = value;
	}
	public Condition(String id, String field, int operator, Object value, String errorMsg)
	{
		this.id = id;
		this.field = field;
		this.errorMsg = errorMsg;
		try
		{
			this.operator = Operator.getOperator(operator);
		}
		catch (Exception e)
		{
			logger.log(Level.SEVERE, "", e);
		}
		this.value = value;
	}

	public String getErrorMsg()
	{
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg)
	{
		this.errorMsg = errorMsg;
	}

	public Operator getOperator()
	{
		return operator;
	}

	public void setOperator(Operator operator)
	{
		this.operator = operator;
	}

	public Object getValue()
	{
		return value;
	}

	public void setValue(Object value)
	{
		this.value = value;
	}

	public String getField()
	{
		return field;
	}

	public void setField(String field)
	{
		this.field = field;
	}

	public String getId()
	{
		return id;
	}

	public void setId(String id)
	{
		this.id = id;
	}

	/**
	 * Any operator without a case here, such as NEXT, COUNT, MAX or AVG, returns false because
	 * isCorrectValue starts false. Parse and cast exceptions in the numeric, regex and keyword
	 * cases propagate to the caller; only the between checks and the JSON empty checks catch and
	 * log.
	 */
	public Boolean validate(Object fieldValue)
	{
		Boolean isCorrectValue = false;
        String regex = null;
        Pattern p = null;
        Matcher m = null;
        JSONObject jsondata = null;

		switch (operator)
		{
			case EQUAL:
				// Uses Object.equals, so the types must agree: the Long 5 does not equal the
				// String "5" that Rule passes for non-date fields.
				isCorrectValue = value.equals(fieldValue);
				break;
			case NOT_EQUAL:
				isCorrectValue = !value.equals(fieldValue);
				break;
			case LIKE:
                // The value is quoted into the pattern, so it is matched as literal text anywhere
                // in the field's text; a value "a.b" does not match "axb".
                regex = ".*" + Pattern.quote(String.valueOf(value)) + ".*";
			    p = Pattern.compile(regex);
			    m = p.matcher(fieldValue.toString());
                isCorrectValue = m.matches();
				break;
            case NOT_LIKE:
                regex = ".*" + Pattern.quote(String.valueOf(value)) + ".*";
                p = Pattern.compile(regex);
                m = p.matcher(fieldValue.toString());
                isCorrectValue = !m.matches();
                break;
			case GREATER_EQUAL:
				// Both sides are parsed as whole numbers: field "10" against value "7" gives 10 >=
				// 7, true, while text such as "7.5" throws NumberFormatException.
				isCorrectValue = (Long.valueOf(String.valueOf(fieldValue)) >= Long.valueOf(String.valueOf(value)));
				break;
			case GREATER_THAN:
				isCorrectValue = (Long.valueOf(String.valueOf(fieldValue)) > Long.valueOf(String.valueOf(value)));
				break;
			case LESS_EQUAL:
				isCorrectValue = (Long.valueOf(String.valueOf(fieldValue)) <= Long.valueOf(String.valueOf(value)));
				break;
			case LESS_THAN:
				isCorrectValue = (Long.valueOf(String.valueOf(fieldValue)) < Long.valueOf(String.valueOf(value)));
				break;
			case IN:
				String multiValues = value.toString();
				String r = String.valueOf(fieldValue);
				// Items match ignoring case but are not trimmed: value "a, b" splits into "a" and
				// " b", so a field "B" fails while " B" passes.
				String arr[] = multiValues.split(",");
				for (String s : arr)
				{
					if (s.equalsIgnoreCase(r))
					{
						isCorrectValue = true;
						break;
					}
				}
				break;
			case NOT_IN:
				multiValues = value.toString();
				String val = String.valueOf(fieldValue);
				arr = multiValues.split(",");
				// Starts true and turns false on the first item equal to the field, ignoring case.
				isCorrectValue = true;
				for (String s : arr)
				{
					if (s.equalsIgnoreCase(val))
					{
						isCorrectValue = false;
						break;
					}
				}
				break;
			case STARTS_WITH:
				isCorrectValue = fieldValue.toString().startsWith(value.toString());
				break;
			case ENDS_WITH:
				isCorrectValue = fieldValue.toString().endsWith(value.toString());
				break;
			case NOT_STARTS_WITH:
				isCorrectValue = !fieldValue.toString().startsWith(value.toString());
				break;
			case CONTAINS:
				// Both sides are lowercased, so this case gives the same result as
				// CONTAINS_IGNORE_CASE.
				isCorrectValue = fieldValue.toString().toLowerCase().contains(value.toString().toLowerCase());
				break;
			case NOT_CONTAINS:
				isCorrectValue = !fieldValue.toString().toLowerCase().contains(value.toString().toLowerCase());
				break;
			case BETWEEN:
				try
				{
					jsondata = new JSONObject(value.toString());
					// BETWEEN and NOT_BETWEEN both pass the data to setRelativeTimePeriod before
					// the bounds are read.
					CommonUtil.setRelativeTimePeriod(jsondata);
					// The cast requires a Long, which Rule supplies as epoch milliseconds for
					// date-typed fields.
					Long date = (Long) fieldValue;
					// optLong yields 0 for a missing key. Both bounds are exclusive: with
					// START_DATE 100 and END_DATE 200, a date of 150 passes, but 100 and 200 do
					// not.
					Long min = jsondata.optLong("START_DATE");
					Long max = jsondata.optLong("END_DATE");
					isCorrectValue = (min < date && date < max);
				}
				catch(Exception e)
				{
					logger.log(Level.SEVERE,"",e);
				}
				break;
			case NOT_BETWEEN:
				try
				{
					jsondata = new JSONObject(value.toString());
					CommonUtil.setRelativeTimePeriod(jsondata);
					Long date = (Long) fieldValue;
					Long min = jsondata.optLong("START_DATE");
					Long max = jsondata.optLong("END_DATE");
					// Exact complement of BETWEEN: with bounds 100 and 200, dates 100 and 250 pass
					// and 150 does not.
					isCorrectValue = (min >= date || date >= max);
				}
				catch(Exception e)
				{
					logger.log(Level.SEVERE,"",e);
				}
				break;
			case EQUALS_IGNORE_CASE:
				isCorrectValue = fieldValue.toString().equalsIgnoreCase(value.toString());
				break;
			case NOT_EQUALS_IGNORE_CASE:
				isCorrectValue = !fieldValue.toString().equalsIgnoreCase(value.toString());
				break;
			case CONTAINS_IGNORE_CASE:
				isCorrectValue = fieldValue.toString().toLowerCase().contains(value.toString().toLowerCase());
				break;
			case NOT_CONTAINS_IGNORE_CASE:
				isCorrectValue = !fieldValue.toString().toLowerCase().contains(value.toString().toLowerCase());
				break;
			case IS_EMPTY:
				// A JSON array or object field counts as empty when it is null or parses to no
				// elements; unparseable text is logged and leaves the result false.
				if(ColumnDataType.JSONArray.equals(dataType))
				{
					if(fieldValue != null)
					{
						try
						{
							isCorrectValue = new JSONArray(fieldValue.toString()).length() < 1;
						}
						catch(Exception e)
						{
							logger.log(Level.SEVERE, "", e);
						}
					}
					else
					{
						isCorrectValue = true;
					}
				}
				else if(ColumnDataType.JSONObject.equals(dataType))
				{
					if(fieldValue != null)
					{
						try
						{
							isCorrectValue = new JSONObject(fieldValue.toString()).length() < 1;
						}
						catch(Exception e)
						{
							logger.log(Level.SEVERE, "", e);
						}
					}
					else
					{
						isCorrectValue = true;
					}
				}
				else
				{
					// Any non-null type is tested through its toString.
					isCorrectValue = fieldValue == null || fieldValue.toString().isEmpty();
				}
				break;
			case IS_NOT_EMPTY:
				if(ColumnDataType.JSONArray.equals(dataType))
				{
					if(fieldValue != null)
					{
						try
						{
							isCorrectValue = new JSONArray(fieldValue.toString()).length() < 1;
						}
						catch(Exception e)
						{
							logger.log(Level.SEVERE, "", e);
						}
					}
					else
					{
						isCorrectValue = true;
					}
				}
				else if(ColumnDataType.JSONObject.equals(dataType))
				{
					if(fieldValue != null)
					{
						try
						{
							isCorrectValue = new JSONObject(fieldValue.toString()).length() < 1;
						}
						catch(Exception e)
						{
							logger.log(Level.SEVERE, "", e);
						}
					}
					else
					{
						isCorrectValue = true;
					}
				}
				else
				{
					isCorrectValue =  fieldValue == null || fieldValue.toString().isEmpty();
				}
				// The branches above compute emptiness just as IS_EMPTY does, and the answer is
				// then inverted, so unparseable JSON text, left false above, ends as true.
				isCorrectValue = !isCorrectValue;
				break;
			case REGEX_MATCH:
			case REGEX_CUSTOM:
				// The whole field text must match the pattern, not just a part of it, and the
				// pattern is compiled on every call.
				p = Pattern.compile(value.toString());
                m = p.matcher(fieldValue.toString());
                isCorrectValue = m.matches();
            	break;
            case REGEX_NOT_MATCH:
            	p = Pattern.compile(value.toString());
                m = p.matcher(fieldValue.toString());
                isCorrectValue = !m.matches();
            	break;
			case IN_KEYWORDS:
				// value must be an ArrayList; the field passes on the first keyword found as a
				// case-sensitive substring, and an empty list gives false.
				ArrayList<Object> keywords = (ArrayList<Object>) value;
            	String text = fieldValue.toString();
            	for(Object keyword : keywords)
            	{
            		if(text.contains(keyword.toString()))
            		{
            			isCorrectValue = true;
            			break;
            		}
            	}
				break;
			case NOT_IN_KEYWORDS:
            	keywords = (ArrayList<Object>) value;
            	text = fieldValue.toString();
            	// An empty keyword list leaves this true.
            	isCorrectValue = true;
            	for(Object keyword : keywords)
            	{
            		if(text.contains(keyword.toString()))
            		{
            			isCorrectValue = false;
            			break;
            		}
            	}
				break;
			case DEFAULT_TRUE:
				isCorrectValue = true;
				break;
			case DEFAULT_FALSE:
				isCorrectValue = false;
				break;
			case CHARS_LESS_EQUAL:
				// Counts the characters of the field text; a null field becomes "null", so against
				// value "5" it passes with length 4.
				isCorrectValue = (String.valueOf(fieldValue).length() <= Long.valueOf(String.valueOf(value)));
				break;
		}
		return isCorrectValue;
	}

	@Override
	public String toString()
	{
		String condition = null;
		// Uses the operator's enum constant name; Rule.toString substitutes this text for the
		// condition's id in the pattern.
		condition = "(" + this.field + " " + this.operator + " " + this.value + ")";
		return condition;
	}

	public boolean isMultiValue()
	{
		return isMultiValue;
	}

	public void setMultiValue(boolean multiValue)
	{
		isMultiValue = multiValue;
	}

	public String getColumnName()
	{
		return columnName;
	}

	public void setColumnName(String columnName)
	{
		this.columnName = columnName;
	}

	public String getTableName()
	{
		return tableName;
	}

	public void setTableName(String tableName)
	{
		this.tableName = tableName;
	}

	public ColumnDataType getDataType()
	{
		return dataType;
	}

	/**
	 * A null code falls back to NCHAR.
	 */
	public void setDataType(Integer datatype)
	{
		if (datatype != null)
		{
			this.dataType = ColumnDataType.getColumnDataType(datatype);
		}
		else
		{
			this.dataType = ColumnDataType.NCHAR;
		}
	}

	public void setDataType(ColumnDataType columnDataType)
	{
		this.dataType = columnDataType;
	}
	
	public void setFilterCondition(Boolean filterCon)
	{
		this.filterCondition = filterCon;
	}

	public boolean getFilterCondition()
	{
		return this.filterCondition;
	}

	/**
	 * Writes the state under upper-case keys; id and filterCondition are not included.
	 */
	public JSONObject toJSON() throws JSONException
	{
		JSONObject condition = new JSONObject();
		condition.put("OPERATOR", this.operator);
		condition.put("VALUE", this.value);
		condition.put("FIELD", this.field);
		condition.put("DATA_TYPE", this.dataType);
		condition.put("COLUMN_NAME", this.columnName);
		condition.put("TABLE_NAME", this.tableName);
		condition.put("CONDITION_ERROR", this.errorMsg);
		// Written from isMultiValue.
		condition.put("IS_MULTI_VALUE", this.isMultiValue);
		return condition;
	}
}
