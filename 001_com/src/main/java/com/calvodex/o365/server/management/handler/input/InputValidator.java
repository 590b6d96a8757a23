/*
 * Checks one row of task input at a time against per-attribute rules loaded from the database for
 * the task's operations. The constructor takes the task id, name and operation ids from the input
 * handler and loads each attribute's data type, identity flag, mandatory flag, messages and
 * allowed values. It then clears the mandatory flag for any attribute already supplied through the
 * UI. validate walks a row's entries and stops at the first failure, returning a JSON object with
 * CAN_CONTINUE false and a localized ERROR; otherwise CAN_CONTINUE stays true. For user and
 * mailbox tasks with delegated domains, a user principal name must also fall in one of those
 * domains.
 */
package com.calvodex.o365.server.management.handler.input;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DataSet;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataAccessException;
import com.google.common.collect.MultimapBuilder;
import com.google.common.collect.SetMultimap;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.o365.server.db.DBUtil;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.management.ObjectType;
import com.calvodex.o365.server.management.TaskUtils;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

import rx.functions.Action1;

public class InputValidator {
    private final HashMap<String, ObjectType> attribVsDataType = new HashMap<>();
    /**
     * Holds an entry only for attributes without a default value, so an attribute with a default
     * is never treated as mandatory.
     */
    private final HashMap<String, Boolean> isMandatory = new HashMap<>();
    private final HashMap<String, String> msgIfNull = new HashMap<>();
    /**
     * Stores resource bundle keys, not text; validate resolves them through rb when it reports a
     * wrong value.
     */
    private final HashMap<String, String> msgIfWrong = new HashMap<>();
    private final ArrayList<String> identityAttribs = new ArrayList<>();
    /**
     * Maps each lowercased attribute name to its lowercased allowed values; an attribute with no
     * entries accepts any value.
     */
    SetMultimap<String, String> attributeVsFeasibleValues = MultimapBuilder.treeKeys().hashSetValues().build();
    ADSResourceBundle rb;
    private Long taskId;
    private String taskName;
    private Long[] operationIds;
    private Pattern emailPattern = Pattern.compile("^[_A-Za-z0-9-']+(\\.[_A-Za-z0-9-']+)*@[_A-Za-z0-9-']+(\\.[_A-Za-z0-9-']+)*(\\.[A-Za-z]{2,})$");
    private Pattern numberPattern = Pattern.compile("[0-9]+");
    /**
     * Stays null when the task details carry no DELEGATED_DOMAINS entry, which turns the domain
     * check off.
     */
    private HashSet<String> delegatedDomans = null;
    private String objectType;

    public InputValidator(AbstractInputHandler inputHandler, HashMap<String, String> uiInputs, JSONObject taskDetails) throws Exception {
        this(inputHandler, uiInputs, taskDetails, HDTAuthHandler.getDefaultADSResourceBundle());
    }

    public InputValidator(AbstractInputHandler inputHandler, HashMap<String, String> uiInputs, JSONObject taskDetails, ADSResourceBundle rb) throws Exception {
        this.rb = rb;
        this.taskId = inputHandler.props.getLong("TASK_ID");
        this.taskName = inputHandler.props.getString("TASK_NAME");
        // Only the map's keys are kept; the rules loaded below cover the inputs of every one of
        // these operations.
        this.operationIds = inputHandler.operationIdVsDataTable.keySet().toArray(new Long[inputHandler.operationIdVsDataTable.size()]);
        initAttributeDetails();

        for (Map.Entry<String, String> uiInput : uiInputs.entrySet()) {
            // An attribute given a value in the UI may be left blank in the row, so it stops
            // counting as mandatory.
            if (this.isMandatory.containsKey(uiInput.getKey())) {
                this.isMandatory.put(uiInput.getKey(), false);
            }
        }
        if (taskDetails.has("OBJECT_TYPE")) {
            objectType = taskDetails.getString("OBJECT_TYPE");
        }

        // opt yields null when the key is absent; a value of any other type fails this cast with
        // ClassCastException.
        delegatedDomans = (HashSet<String>) taskDetails.opt("DELEGATED_DOMAINS");
    }

    private void initAttributeDetails() throws DataAccessException {
        TaskUtils.getInputAttributesObservable(this.operationIds, null).subscribe(new Action1<DataSet>() {
            @Override
            public void call(DataSet inputArrtibsDataset) {
                try {
                    // The stored number is used as an index into ObjectType.values(), so it must
                    // match the enum's declaration order.
                    attribVsDataType.put(inputArrtibsDataset.getAsString("PARAMETER_NAME").toLowerCase(), ObjectType.values()[inputArrtibsDataset.getAsLong("ATTRIB_DATA_TYPE").intValue()]);
                    if (inputArrtibsDataset.getAsBoolean("IS_IDENTITY_ATTRIB")) {
                        identityAttribs.add(inputArrtibsDataset.getAsString("PARAMETER_NAME").toLowerCase());
                    }
                    if (inputArrtibsDataset.getAsString("DEFAULT_VALUE") == null) {
                        isMandatory.put(inputArrtibsDataset.getAsString("PARAMETER_NAME").toLowerCase(), inputArrtibsDataset.getAsBoolean("IS_MANDATORY"));
                    }
                    // Unlike msgIfWrong, this message is resolved through the bundle immediately.
                    msgIfNull.put(inputArrtibsDataset.getAsString("PARAMETER_NAME").toLowerCase(), rb.getString(inputArrtibsDataset.getAsString("MSG_IF_NULL")));
                    msgIfWrong.put(inputArrtibsDataset.getAsString("PARAMETER_NAME").toLowerCase(), inputArrtibsDataset.getAsString("MSG_IF_WRONG"));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        Connection connection = null;
        DataSet dataSet = null;
        try {
            RelationalAPI relationalAPI = RelationalAPI.getInstance();
            SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("O365MgmtOpsInputParamValues"));
            selectQuery.addJoin(new Join("O365MgmtOpsInputParamValues", "O365Parameters", new String[]{"PARAMETER_ID"}, new String[]{"PARAMETER_ID"}, 1));
            selectQuery.addJoin(new Join("O365MgmtOpsInputParamValues", "O365ParameterValues", new String[]{"PARAMETER_VALUE_ID"}, new String[]{"PARAMETER_VALUE_ID"}, 1));
            selectQuery.addSelectColumn(Column.getColumn("O365Parameters", "PARAMETER_NAME"));
            selectQuery.addSelectColumn(Column.getColumn("O365ParameterValues", "PARAMETER_VALUE"));
            selectQuery.setCriteria(new Criteria(Column.getColumn("O365MgmtOpsInputParamValues", "OPERATION_ID"), operationIds, 8));
            connection = relationalAPI.getConnection();
            dataSet = relationalAPI.executeQuery(selectQuery, connection);
            while (dataSet.next()) {
                // The set-valued multimap drops repeats, so a value listed under several
                // operations appears once.
                attributeVsFeasibleValues.put(dataSet.getAsString("PARAMETER_NAME").toLowerCase(), dataSet.getAsString("PARAMETER_VALUE").toLowerCase());
            }
        } catch (Exception e) {
            // A failed query leaves the allowed-value lists empty, and the ONE_FROM_MULTIPLE_VALS
            // check then accepts every value.
            e.printStackTrace();
        } finally {
            DBUtil.safeClose(connection, dataSet);
        }
    }

    /**
     * Entries are checked in the map's iteration order and the first failure ends the walk, so
     * each row reports at most one error.
     */
    public JSONObject validate(HashMap<String, String> input) throws JSONException {
        JSONObject validationResult = new JSONObject();
        validationResult.put("CAN_CONTINUE", true);
        if (this.attribVsDataType == null) {
            return validationResult;
        }
        Set<String> keys = input.keySet();
        for (String key : keys) {
            key = key.toLowerCase();
            String value = input.get(key);
            // Identity attributes are exempt from the empty check here even when flagged
            // mandatory.
            if ((value == null || value.trim().isEmpty()) && this.isMandatory.containsKey(key) && this.isMandatory.get(key) && !this.identityAttribs.contains(key)) {
                String error = null;
                // For a pick-list attribute the message lists the allowed values instead of saying
                // the field cannot be empty.
                if (attribVsDataType.containsKey(key.toLowerCase()) && attribVsDataType.get(key.toLowerCase()) == ObjectType.ONE_FROM_MULTIPLE_VALS) {
                    error = getFeasibleValueError(key.toLowerCase());
                } else {
                    error = String.format(this.rb.getString("o365.mgmt.error_msg.error.cant_be_empty"), key);
                }
                validationResult.put("ERROR", error);
                validationResult.put("CAN_CONTINUE", false);
                return validationResult;
            } else if (value == null || value.trim().isEmpty()) {
                continue;
            } else {
                value = value.trim();
                if (objectType != null && (objectType.equalsIgnoreCase("users") || objectType.equalsIgnoreCase("MAILBOXES") || objectType.equalsIgnoreCase("SHARED_MAILBOXES"))) {
                    if (delegatedDomans != null && delegatedDomans != null && !delegatedDomans.isEmpty()) {
                        if (key.equalsIgnoreCase("userprincipalname")) {
                            String domain = value.substring(value.indexOf("@") + 1, value.length()).toLowerCase();
                            if (!delegatedDomans.contains(domain)) {
                                validationResult.put("ERROR", this.rb.getString("o365.delegation.management_csv.unsupported_domain"));
                                validationResult.put("CAN_CONTINUE", false);
                                return validationResult;
                            }
                        }
                    }
                }

                if (attribVsDataType.containsKey(key.toLowerCase())) {
                    switch (attribVsDataType.get(key.toLowerCase())) {

                        case BOOLEAN:
                            // Only true, false, $true or $false are accepted, ignoring case.
                            if (!value.toLowerCase().equals("true") && !value.toLowerCase().equals("false") && !value.toLowerCase().equals("$true") && !value.toLowerCase().equals("$false")) {
                                validationResult.put("ERROR", String.format(this.rb.getString("o365.mgmt.error_msg.error.invalid_value_multi_value"), "true or false", key));
                                validationResult.put("CAN_CONTINUE", false);
                                return validationResult;
                            }
                            break;
                        case EMAIL:
                            Matcher matcher = this.emailPattern.matcher(value);
                            if (!matcher.matches()) {
                                validationResult.put("ERROR", this.rb.getString(msgIfWrong.get(key)));
                                validationResult.put("CAN_CONTINUE", false);
                                return validationResult;
                            }
                            break;
                        case LONG:
                            // matches requires the whole value to be digits, so -5, 1.0 and 1,000
                            // are rejected.
                            Matcher numberMatcher = this.numberPattern.matcher(value);
                            if (!numberMatcher.matches()) {
                                validationResult.put("ERROR", this.rb.getString(msgIfWrong.get(key)));
                                validationResult.put("CAN_CONTINUE", false);
                                return validationResult;
                            }
                            break;
                        case ONE_FROM_MULTIPLE_VALS:
                            // The comparison ignores case because both the stored values and the
                            // input are lowercased.
                            if (!this.attributeVsFeasibleValues.get(key).isEmpty() && !this.attributeVsFeasibleValues.get(key).contains(value.toLowerCase())) {
                                validationResult.put("ERROR", getFeasibleValueError(key));
                                validationResult.put("CAN_CONTINUE", false);
                                return validationResult;
                            }
                            break;
                        case EXCHANGE_MAILBOX_NAME:
                            // The limit applies to the trimmed value, so surrounding spaces do not
                            // count.
                            if (value.length() > 64) {
                                validationResult.put("ERROR", this.rb.getString(msgIfWrong.get(key)));
                                validationResult.put("CAN_CONTINUE", false);
                                return validationResult;
                            }
                            break;
                        case EXCHANGE_ALIAS:
                            // An alias has the same 64-character limit as a mailbox name and must
                            // not contain a space character.
                            if (value.length() > 64 || value.contains(" ")) {
                                validationResult.put("ERROR", this.rb.getString(this.msgIfWrong.get(key)));
                                validationResult.put("CAN_CONTINUE", false);
                                return validationResult;
                            }
                            break;
                    }
                }
            }
        }

        return validationResult;
    }

    /**
     * Joins the allowed values with commas and puts the bundle's "or" text before the last one;
     * when that text is "or", values a, b and c give a,b or c. A single value stands alone and an
     * empty set gives an empty string. The order follows the hash set, so it is not fixed.
     */
    private String getFeasibleValueError(String key) {
        String[] vals = attributeVsFeasibleValues.get(key).toArray(new String[]{});
        String among = "";
        for (int i = 0; i < vals.length; i++) {
            among += vals[i];
            if (i != vals.length - 1) {
                if (i == vals.length - 2) {
                    among += " " + this.rb.getString("o365.common.text.or") + " ";
                } else {
                    among += ",";
                }
            }
        }
        return String.format(this.rb.getString("o365.mgmt.error_msg.error.invalid_value_multi_value"), among, key);
    }
}
