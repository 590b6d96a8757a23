/*
 * Builds a tree of template component groups and turns it into JSON for a layout.
 * constructChildren creates each child from a handler class name, copies this group's template,
 * account, value-map and resource-bundle context into it, initialises it and adds it to
 * childComponentGroups, which childrenToJSON later serialises. getValue reads the stored value for
 * this field from a DataObject, and toJSON swaps the raw label for a localised one. validate
 * compares two strings by comparator code.
 */
package com.calvodex.o365.server.templates.components;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.templates.TemplateComponentGroupsImpl;

import java.util.ArrayList;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LayoutComponentGroupsImpl extends TemplateComponentGroupsImpl
{
  Long accountId=null;
	public static final String BASE_PACKAGE = "com.calvodex.o365.server.management.components";

	public void setFieldId(Long fieldId) {
		fieldGroupId = fieldId;
	}

	public void constructChildren(DataObject compDefn,String compHandler, Long fieldGroupId) throws Exception {
		// The context setters run before init, so anything init reads from these fields is already
		// set on the child.
		LayoutComponentGroupsImpl child = getComponent(compHandler);
    child.setTemplateId(templateId);
    child.setAccountId(accountId);
    child.setValueMapId(valueMapId);
    child.setResourceBundler(rb);
    child.init(compDefn, fieldGroupId);
    childComponentGroups.add(child);
	}

	/**
	 * The handler class needs a public no-argument constructor and must extend this class, or the
	 * cast throws; reflection failures propagate to the caller.
	 */
	public static LayoutComponentGroupsImpl getComponent(String handlerClass) throws Exception {
		if(StringUtils.isNotBlank(handlerClass)) {
			return (LayoutComponentGroupsImpl) Class.forName(handlerClass).getConstructor().newInstance();
		}	else {
			return new LayoutComponentGroupsImpl();
		}
	}
  
  public void setAccountId(Long accountId)
  {
    this.accountId=accountId;
  }

	public void init(Long parentFieldGroupId, Long fieldGroupId) {
		// Records the parent id first, then delegates to the single-argument init.
		this.parentFieldGroupId = parentFieldGroupId;
		init(fieldGroupId);
	}

	public JSONArray childrenToJSON(ArrayList childComponentGroups) {

		JSONArray childGroups = new JSONArray();
		for(Object childFieldGroup: this.childComponentGroups) {
			childGroups.put(((LayoutComponentGroupsImpl)childFieldGroup).toJSON());
		}
		return childGroups;
	}

	public String getValue(DataObject valueDO) {
		try {
			// Finds this field's row by value-map id and component id, where comparator 0 means
			// equal. Without dataTableName the VALUE column is returned directly; otherwise
			// FIELD_VALUES_ID is followed into dataTableName. A missing row or a logged exception
			// falls back to the value field.
			Row row = valueDO.getRow("ADSTemplateFieldValues", new Criteria(Column.getColumn("ADSTemplateFieldValues", "FIELD_VALUE_MAP_ID"), valueMapId, 0).and(new Criteria(Column.getColumn("ADSTemplateFieldValues", "TEMPLATE_COMP_UNIQUE_ID"), fieldGroupId, 0)));
			if(row != null) {
				Long filedValId = (Long) row.get("FIELD_VALUES_ID");
				if(dataTableName == null) {
					return row.get("VALUE").toString();
				} else {
					Row valueRow = valueDO.getRow(dataTableName, new Criteria(Column.getColumn(dataTableName, "FIELD_VALUES_ID"), filedValId, 0));
					if (valueRow != null) {
						return valueRow.get("VALUE").toString();
					}
				}
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception :", e);
		}

		return value;
	}

	@Override
	public Object saveValue(DataObject valueDO, String value, String valueDisplayName) {
		try {
			// Failures are logged and turned into a null result instead of being thrown.
			return super.saveValue(valueDO, value, valueDisplayName);
		} catch (Exception e) {
			logger.log(Level.INFO, "Exception :", e);
			return null;
		}
	}
	
	@Override
	public JSONObject toJSON() {
		JSONObject result = super.toJSON();
		try {
			result.put("LABEL", getReplacedLabel());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return result;
	}

	private String getReplacedLabel() {
		// A blank label is returned unchanged.
		if(StringUtils.isBlank(label)) {
			return label;
		}

		// Only one placeholder is replaced, and the key must start with a lowercase letter or dot;
		// because the start group is greedy, "{{a}} and {{b}}" gives start "{{a}} and ", key "b",
		// end "". A label with no match is used as a bundle key, and any lookup exception returns
		// the raw label.
		Pattern pattern = Pattern.compile("(?<start>.*)\\{\\{(?<i18n>[a-z.].*)\\}\\}(?<end>.*)");
		Matcher matcher = pattern.matcher(label);

		try {
			if(matcher.matches()) {
				return matcher.group("start") + getI18nString(matcher.group("i18n")) + matcher.group("end");
			} else {
				return rb.getString(label);
			}
		} catch(Exception exp) {
			exp.printStackTrace();
			return label;
		}
	}

	public JSONObject getFormatDetails(JSONObject result) {
		return result;
	}

	// queryConst uses the query comparator codes (equal, not equal, in, not in, starts/ends with, contains, not contains)
	public boolean validate(String leftValue, int queryConst, String rightValue) {
		// Lower-casing makes every comparison case-insensitive; a null argument throws
		// NullPointerException.
		leftValue = leftValue.toLowerCase();
		rightValue = rightValue.toLowerCase();
		switch (queryConst) {
			case 0:
				return leftValue.equals(rightValue);

			case 1:
				return !leftValue.equals(rightValue);

			case 8:
			{
				// True when any comma-separated token matches on both sides, e.g. "a,b" vs "c,b";
				// tokens are not trimmed, so "a, b" yields " b".
				String[] left = leftValue.split(",");
				String[] right = rightValue.split(",");
				for (String str : left) {
					for (String rstr : right) {
						if (str.equalsIgnoreCase(rstr)) {
							return true;
						}
					}
				}
				return false;
			}
			case 9:
			{
				// Inverse of code 8: false as soon as any token is shared.
				String[] leftr = leftValue.split(",");
				String[] rightr = rightValue.split(",");
				for (String str : leftr) {
					for (String rstr : rightr) {
						if (str.equalsIgnoreCase(rstr)) {
							return false;
						}
					}
				}
				return true;
			}
			case 10:
				return leftValue.startsWith(rightValue);

			case 11:
				return leftValue.endsWith(rightValue);

			case 12:
				return leftValue.contains(rightValue);

			case 13:
				return !leftValue.contains(rightValue);

			// Unknown comparator codes never match.
			default:
				return false;
		}
	}

	boolean isEmptyValue() {
		return value == null || value.isEmpty();
	}
}
