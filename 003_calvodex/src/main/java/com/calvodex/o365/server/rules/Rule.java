/*
 * Groups Conditions under a name and decides whether a record satisfies them, where the record is
 * a JSON object, a map or a database row. Each validate variant evaluates every condition, stores
 * the boolean under the condition's id, and passes that map with rulePattern to validateResultMap,
 * which parses the and/or expression with two stacks. Without a pattern, ids 1 to n are joined
 * with "and". rb must be set before error messages are collected, and ruleAction before execute.
 */
package com.calvodex.o365.server.rules;

import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.o365.server.db.ColumnDataType;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.Stack;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;

public class Rule
{
	private static Logger logger = Logger.getLogger("O365Logger");

	List<Condition> conditions = new ArrayList<>();
	String rulePattern = null;
	String ruleName = null;
	RuleAction ruleAction = null;
	String errorMsg;
	ADSResourceBundle rb;

	public Rule (String ruleName)
	{
		this.ruleName = ruleName;
	}

	// Evaluates a pattern such as "(1 and 2) or 3" using the results stored per condition id.
	public static boolean validateResultMap(HashMap resultMap, String pattern)
	{
		// Opening parentheses and operators go on one stack and condition results on the other;
		// each operator is applied to the top two values.
		Stack<Character> operator = new Stack<Character>();
		Stack<Boolean> values = new Stack<Boolean>();
		// The replacement is textual and whitespace is then dropped: "(1 and 2) or 3" becomes
		// "(1&2)|3".
		pattern = pattern.toLowerCase().replaceAll("and", "&");
		pattern = pattern.toLowerCase().replaceAll("or", "|");
		pattern = pattern.replaceAll("\\s", "");
		int length = pattern.length();
		HashMap<Integer, Integer> positions = new HashMap<Integer, Integer>();
		String regex = "[0-9]+";
		Pattern p = Pattern.compile(regex);
		Matcher m = p.matcher(pattern);
		int i=0;
		// Records where each run of digits starts and ends, so a multi-digit id such as 12 is read
		// whole at its first digit and its later digits are skipped.
		while(m.find())
		{
			positions.put(m.start(), m.end());
		}
		for(i=0;i<length;i++)
		{
			char c = pattern.charAt(i);
			if(c == '(')
			{
				operator.push(c);
			}
			else if(Character.isDigit(c))
			{
				if(positions.containsKey(i))
				{
					String str = pattern.substring(i,positions.get(i));
					// Ids are looked up as strings, so the resultMap keys must equal the digit
					// text in the pattern.
					values.push((Boolean)resultMap.get(str));
				}
			}
			else if(c == ')')
			{
				while(operator.peek() != '(')
				{
					// Pops until the matching '('; an empty value stack supplies false, since
					// Boolean.parseBoolean(null) is false.
					values.push(applyOperation(operator.pop(), values.empty() ? Boolean.parseBoolean(null) : values.pop(), values.empty() ? Boolean.parseBoolean(null) : values.pop()));
				}
				operator.pop();
			}
			else if(c == '&' || c == '|')
			{
				// hasPrecedence is true for any operator already on the stack, so & and | share
				// one rank and apply left to right: "1|2&3" is evaluated as (1|2)&3, and
				// parentheses are needed to group otherwise.
				while(!operator.empty() && hasPrecedence(c, operator.peek()))
				{
					values.push(applyOperation(operator.pop(), values.empty() ? Boolean.parseBoolean(null) : values.pop(), values.empty() ? Boolean.parseBoolean(null) : values.pop()));
				}
				operator.push(c);
			}
		}
		while(!operator.empty())
		{
			values.push(applyOperation(operator.pop(), values.empty() ? Boolean.parseBoolean(null) : values.pop(), values.empty() ? Boolean.parseBoolean(null) : values.pop()));
		}
		return values.pop();
	}

	private static boolean hasPrecedence(char op1, char op2)
	{
		if (op2 == '(' || op2 == ')')
		{
			return false;
		}
		return true;
	}

	/**
	 * b is the value popped first, the right operand; any character other than & or | throws.
	 */
	private static boolean applyOperation(char op, Boolean b, Boolean a)
	{
		if(op == '&')
		{
			return (a && b);
		}
		else if(op == '|')
		{
			return (a || b);
		}
		else
		{
			throw new UnsupportedOperationException("Invalid Criteria");
		}
	}

	public void addCondition(Condition c)
	{
		conditions.add(c);
	}

	public List<Condition> getConditions()
	{
		return conditions;
	}

	public void setConditions(List<Condition> conditions)
	{
		this.conditions = conditions;
	}

	/**
	 * Picks whenSuccess or whenFailure from the outcome of validate(obj); ruleAction must already
	 * be set.
	 */
	public void execute(JSONObject obj) throws JSONException
	{
		if (validate(obj))
		{
			ruleAction.whenSuccess();
		}
		else
		{
			ruleAction.whenFailure();
		}
	}

	/**
	 * Validates the JSONObject with the current rule partially.
	 * This is not a strict validation between the JSON Object and the current rule.
	 * Returns true if any of the one condition (of a field) has set as true.
	 */
	public boolean validatePartially(JSONObject obj) throws JSONException
	{
		boolean result = false;
		// rulePattern and dataType are ignored: each present field is stripped of HTML as text,
		// the loop stops at the first passing condition, and the result is false when no field is
		// present.
		for (Condition c : conditions)
		{
			String field = c.getField();
			if( !obj.has(field) )
			{
				continue;
			}
			Object fieldValue = obj.get(c.getField());
			fieldValue = Jsoup.parse(fieldValue.toString()).text();
			result = (result || c.validate(fieldValue));
			if(result)
			{
				break;
			}
		}
		return result;
	}

	public boolean validate(JSONObject obj) throws JSONException
	{
		return validate(obj, null);
	}

	public boolean validate(JSONObject obj, Set<String> errors) throws JSONException
	{
		HashMap<String, Boolean> resultMap = new HashMap<String, Boolean>();
		for (Condition c : conditions)
		{
			String field = c.getField();
			Object fieldValue = null;
			boolean result = false;
			// The field is looked up as given, then in lower case; when neither key exists the
			// condition counts as false and, with an errors set, still adds its message.
			if( !(obj.has(field) || obj.has(field.toLowerCase())) )
			{
				resultMap.put(c.getId(), result);
			}
			else
			{
				fieldValue = obj.has(field) ? obj.get(field) : obj.get(field.toLowerCase());
				if(ColumnDataType.HTML_STRING.equals(c.getDataType()))
				{
					fieldValue = Jsoup.parse(fieldValue.toString()).text();
				}
				else
				{
					fieldValue = fieldValue.toString();
				}
				// Every data type with a code at or above DATETIME is read as a UTC timestamp text
				// and compared in epoch milliseconds. When parsing fails, the condition counts
				// as false.
				if (c.getDataType().getColumnDataType() >= ColumnDataType.DATETIME.getColumnDataType())
				{
					try
					{
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
						sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
						Date d = sdf.parse((String) fieldValue);
						result = c.validate(d.getTime());
						resultMap.put(c.getId(), result);
					}
					catch(Exception e)
					{
						logger.log(Level.SEVERE, "", e);
						resultMap.put(c.getId(), false);
					}
				}
				else
				{
					result = c.validate(fieldValue);
					resultMap.put(c.getId(), result);
				}
			}
			if(errors != null && !result)
			{
				// The condition's errorMsg is used as a resource key, so rb must be set whenever
				// errors is non-null.
				errors.add(rb.getString(c.getErrorMsg()));
			}
		}
		String rule = rulePattern;
		if (rule == null)
		{
			// With no pattern, conditions are joined with "and" in id order 1 to n: three
			// conditions give "((1 and 2) and 3)", which assumes ids "1", "2" and "3".
			for (int i = 0, size = conditions.size(); i < size; i++)
			{
				if (i > 0)
				{
					rule = "(" + rule + " and " + (i + 1) + ")";
				}
				else
				{
					rule = "1";
				}
			}
		}
		return validateResultMap(resultMap, rule);
	}

	public boolean validate(Map<String, Object> obj, Set<String> errors)
	{
		HashMap<String, Boolean> resultMap = new HashMap<String, Boolean>();
		for (Condition c : conditions)
		{
			String field = c.getField();
			Object fieldValue = null;
			boolean result = false;
			// Unlike the JSON variant, only the exact key is checked, and a missing key records
			// false without adding an error.
			if(obj.containsKey(field))
			{
				fieldValue = obj.get(field);
				if(ColumnDataType.HTML_STRING.equals(c.getDataType()))
				{
					fieldValue = Jsoup.parse(fieldValue.toString()).text();
				}
				else
				{
					fieldValue = fieldValue.toString();
				}
				if (c.getDataType().getColumnDataType() >= ColumnDataType.DATETIME.getColumnDataType())
				{
					try
					{
						SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
						sdf.setTimeZone(TimeZone.getTimeZone("UTC"));
						Date d = sdf.parse((String) fieldValue);
						result = c.validate(d.getTime());
						resultMap.put(c.getId(), result);
					}
					catch(Exception e)
					{
						logger.log(Level.SEVERE, "", e);
						resultMap.put(c.getId(), false);
					}
				}
				else
				{
					result = c.validate(fieldValue);
					resultMap.put(c.getId(), result);
				}
				if(errors != null && !result)
				{
					// Without an errorMsg, the generic incorrect-value text formatted with the
					// field name is what gets looked up in rb.
					errors.add(rb.getString(c.getErrorMsg() == null ? String.format(rb.getString("o365.mgmt.error_msg.error.incorrect_value"),c.getField()) : c.getErrorMsg()));
				}
			}
			else
			{
				resultMap.put(c.getId(), result);
			}
		}
		String rule = rulePattern;
		if (rule == null)
		{
			for (int i = 0, size = conditions.size(); i < size; i++)
			{
				if (i > 0)
				{
					rule = "(" + rule + " and " + (i + 1) + ")";
				}
				else
				{
					rule = "1";
				}
			}
		}
		return validateResultMap(resultMap, rule);
	}

	/**
	 * Reads each condition's columnName from the row rather than its field, and ignores dataType,
	 * so every non-null value reaches Condition.validate as HTML-stripped text.
	 */
	public boolean validateRow(Row row)
	{
		HashMap<String, Boolean> resultMap = new HashMap<String, Boolean>();
		for (Condition c : conditions)
		{
			Object fieldValue = row.get(c.getColumnName());
			// A null column value counts as false, and every other value is stripped of HTML
			// before validation.
			if (fieldValue == null)
			{
				resultMap.put(c.getId(), false);
				continue;
			}
			fieldValue = Jsoup.parse(fieldValue.toString()).text();
			resultMap.put(c.getId(), c.validate(fieldValue));
		}
		String rule = rulePattern;
		if (rule == null)
		{
			for (int i = 0, size = conditions.size(); i < size; i++)
			{
				if (i > 0)
				{
					rule = "(" + rule + " and " + (i + 1) + ")";
				}
				else
				{
					rule = "1";
				}
			}
		}
		return validateResultMap(resultMap, rule);
	}

	public ADSResourceBundle getRb()
	{
		return rb;
	}

	public void setRb(ADSResourceBundle rb)
	{
		this.rb = rb;
	}

	public String getErrorMsg()
	{
		return errorMsg;
	}

	public void setErrorMsg(String errorMsg)
	{
		this.errorMsg = errorMsg;
	}

	public String getRulePattern()
	{
		return rulePattern;
	}

	public void setRulePattern(String pattern)
	{
		this.rulePattern = pattern;
	}

	public String getRuleName()
	{
		return ruleName;
	}

	public void setRuleName(String ruleName)
	{
		this.ruleName = ruleName;
	}

	public void setRuleAction(RuleAction ruleAction)
	{
		this.ruleAction = ruleAction;
	}

	@Override
	public String toString()
	{
		// Builds the same default pattern as the validate methods; with no pattern and no
		// conditions the result is null.
		String rule = rulePattern;
		if (rule == null)
		{
			for (int i = 0, size = conditions.size(); i < size; i++)
			{
				if (i > 0)
				{
					rule = "(" + rule + " and " + (i + 1) + ")";
				}
				else
				{
					rule = "1";
				}
			}
		}
		if (rule == null)
		{
			return rule;
		}
		Map<String, String> texts = new HashMap<String, String>();
		for (Condition condition : conditions)
		{
			texts.put(condition.id, condition.toString());
		}
		// Each run of digits is read as one id and replaced once, so substituted text is not
		// scanned again.
		Matcher m = Pattern.compile("[0-9]+").matcher(rule);
		StringBuffer sb = new StringBuffer();
		while (m.find())
		{
			String text = texts.get(m.group());
			m.appendReplacement(sb, Matcher.quoteReplacement(text != null ? text : m.group()));
		}
		m.appendTail(sb);
		return sb.toString();
	}

	public JSONObject toJSON() throws JSONException
	{
		// Nests each condition's JSON under CONDITIONS in list order; ruleAction and rb are not
		// written.
		JSONObject rule = new JSONObject();
		rule.put("RULE_PATTERN", this.rulePattern);
		rule.put("RULE_NAME",this.ruleName);
		rule.put("RULE_ERROR",this.errorMsg);
		JSONArray conditions = new JSONArray();
		for (Condition c : this.conditions)
		{
			JSONObject condition = c.toJSON();
			conditions.put(condition);
		}
		rule.put("CONDITIONS", conditions);
		return rule;
	}
}
