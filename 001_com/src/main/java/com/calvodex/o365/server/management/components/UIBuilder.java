/*
 * Builds the JSON layout for a task and checks values submitted back from that layout.
 * getUIForTask loads the task's root component group, has a LayoutComponentGroupsImpl expand it
 * for the account, and attaches the task's layout rules from getLayoutConstrain.
 * resolveUIInputFields loads a submitted UI JSON into a group and takes its value map. It rejects
 * that map when no field has a usable value or the quota fields are out of order. Rejections are
 * exceptions whose message is a message-key string.
 */
package com.calvodex.o365.server.management.components;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.management.DBConstants;

import java.util.Iterator;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class UIBuilder implements LayoutConstants, DBConstants {

	public static String getUIForTask(JSONObject taskDetails) {
		try {
			Long taskId = taskDetails.getLong("TASK_ID");
			Long accountId = taskDetails.getLong("O365_ACCOUNT_ID");

			// Matches only this task's groups that have no parent group, so the query yields the
			// root of the layout tree.
			Criteria groupIdCriteria = new Criteria(Column.getColumn("O365LayoutComponentGroup", "TASK_ID"), taskId, 0).and(new Criteria(Column.getColumn("O365LayoutComponentGroup", "PARENT_GROUP_ID"), null, 0));
			DataObject fieldGroups = CommonUtil.getPersistence().get("O365LayoutComponentGroup", groupIdCriteria);
			if (fieldGroups.isEmpty()) {
				return null;
			}
			// If several root rows match, only the first is used.
			Row fieldGroupRow = fieldGroups.getFirstRow("O365LayoutComponentGroup");
			LayoutComponentGroups fieldGroup = new LayoutComponentGroupsImpl();
			fieldGroup.setAccountId(accountId);
			fieldGroup.init((Long) fieldGroupRow.get("COMPONENT_GROUP_ID"));
			JSONObject result = fieldGroup.toJSON();
			// When the task has no rules this is null, and org.json's put with a null value leaves
			// LAYOUT_CONSTRAINS out of the result.
			JSONArray constrain = getLayoutConstrain(taskId);
			result.put("LAYOUT_CONSTRAINS", constrain);
			return result.toString();
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	public static JSONArray resolveUIInputFields(JSONObject ui) throws Exception {
		Boolean inputValidation = false;
		LayoutComponentGroups fieldGroup = new LayoutComponentGroupsImpl();
		fieldGroup.init(ui);
		JSONArray result = fieldGroup.getValueMap();
		for (int i = 0; i < result.length(); i++) {
			JSONObject inputFiledValue = result.getJSONObject(i);
			String value = inputFiledValue.optString("PARM_VALUE", null);
			// One qualifying field is enough: a non-blank value with a non-blank display name, or
			// a value of "$true" or "enabled" in any case.
			if ((StringUtils.isNotBlank(value) && StringUtils.isNotBlank(inputFiledValue.optString("PARM_DISPLAY_NAME", null))) || (value.equalsIgnoreCase("$true")) || (value.equalsIgnoreCase("enabled"))) {
				inputValidation = true;
			}
			// Cross-check the quota limits against the prohibit-send quota
			if(inputFiledValue.getString("COMPONENT_NAME").equalsIgnoreCase("PROHIBIT_SEND_RECEIVE_QUOTA") || inputFiledValue.getString("COMPONENT_NAME").equalsIgnoreCase("ISSUE_WARNING_LIMIT")) {
				// Values are parsed as longs and must satisfy warning limit <= send quota <=
				// send-receive quota. For example, send quota 50 with send-receive 40 fails, and
				// warning 60 with send quota 50 fails.
				for (int j=0;j<result.length();j++) {
					JSONObject innerInputField = result.getJSONObject(j);
					String innerValue = innerInputField.optString("PARM_VALUE", null);
					if(innerInputField.getString("COMPONENT_NAME").equalsIgnoreCase("PROHIBIT_SEND_QUOTA") && StringUtils.isNotBlank(innerValue) && StringUtils.isNotBlank(value)){
						if((Long.parseLong(innerValue) > Long.parseLong(value)) && (inputFiledValue.getString("COMPONENT_NAME").equalsIgnoreCase("PROHIBIT_SEND_RECEIVE_QUOTA"))) {
							throw new Exception("o365.inputs.please_enter_valid_prohibit_quota");
						}else if((Long.parseLong(innerValue) < Long.parseLong(value)) && (inputFiledValue.getString("COMPONENT_NAME").equalsIgnoreCase("ISSUE_WARNING_LIMIT"))) {
							throw new Exception("o365.inputs.please_enter_valid_issue_war_quota");
						}
					}
				}
			}
		}
		if (inputValidation) {
			return result;
		} else {
			throw new Exception("o365.inputs.please_enter_valid_input");
		}
	}

	/**
	 * Copies five columns of each rule row for the task into a JSON object. Returns null when
	 * there are no rules and wraps any persistence failure in a RuntimeException.
	 */
	private static JSONArray getLayoutConstrain(Long taskId) {
		Criteria taskConstraintCriteria = new Criteria(Column.getColumn("O365LayoutComponentRules", "TASK_ID"), taskId, 0);
		try {
			DataObject constrains = CommonUtil.getPersistence().get("O365LayoutComponentRules", taskConstraintCriteria);
			if (constrains.isEmpty()) {
				return null;
			}
			JSONArray result = new JSONArray();
			Iterator<Row> rows = constrains.getRows("O365LayoutComponentRules");
			while (rows.hasNext()) {
				Row row = rows.next();
				JSONObject constrain = new JSONObject();
				constrain.put("TRIGGER_COMPONENT_GROUP_ID", row.get("TRIGGER_COMPONENT_GROUP_ID"));
				constrain.put("TARGET_COMPONENT_GROUP_ID", row.get("TARGET_COMPONENT_GROUP_ID"));
				constrain.put("ACTION", row.get("ACTION"));
				constrain.put("VALUE", row.get("VALUE"));
				constrain.put("CONDITION", row.get("CONDITION"));
				result.put(constrain);
			}
			return result;
		} catch (Exception e) {
			e.printStackTrace();
			throw new RuntimeException(e);
		}
	}

}
