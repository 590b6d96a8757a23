/*
 * Holds a password policy as a JSON object, either loaded from the first row of the
 * ADSTemplatePasswordPolicy table or supplied by the caller. Its fields are exposed through typed
 * getters that fall back to 0, false or an empty string for missing keys. savePolicyDetails writes
 * the getter values back to that same first row, creating it when the table is empty, and
 * generatePassword passes them to PasswordGenerator. CASE_SENSITIVE_OPTION is stored as 1 for
 * lower, 2 for upper and any other number for mixed; getCaseOption and savePolicyDetails convert
 * between that number and the text.
 */
package com.calvodex.o365.server.admin;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.common.CommonConstants;
import com.calvodex.o365.server.common.PasswordGenerator;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/*
 * This class is to have password policy object
 * 
 */
public class PasswordPolicy {
	/**
	 * The no-argument constructor fills this from the table, while the JSON constructor stores the
	 * caller's object itself, whose keys must match the column names the getters read.
	 */
	JSONObject policy = null;
	private static Logger logger = CommonConstants.logger;

	public PasswordPolicy() {
		if (policy == null) {
			setPolicyDetails();
		}
	}
	public PasswordPolicy(JSONObject object) {
		policy = object;
	}
	public void setPolicyDetails() {
		try {
			// The policy is reset first, so an empty table or a failed read leaves an empty object
			// and every getter returns its default; putOpt skips null column values, which then
			// also read as defaults.
			policy = new JSONObject();
			DataObject dataObj = CommonUtil.getPersistenceLite().get("ADSTemplatePasswordPolicy",(Criteria)null);
			if (!dataObj.isEmpty()) {
				Row row = dataObj.getFirstRow("ADSTemplatePasswordPolicy");
				policy.putOpt("MINIMUM_PASSWORD_LENGTH", row.get("MINIMUM_PASSWORD_LENGTH"));
				policy.putOpt("MAXIMUM_PASSWORD_LENGTH", row.get("MAXIMUM_PASSWORD_LENGTH"));
				policy.putOpt("NO_OF_SPECIAL_CHARACTERS", row.get("NO_OF_SPECIAL_CHARACTERS"));
				policy.putOpt("NO_OF_NUMERALS", row.get("NO_OF_NUMERALS"));
				policy.putOpt("CASE_SENSITIVE_OPTION", row.get("CASE_SENSITIVE_OPTION"));
				policy.putOpt("EXCLUDE_TEXT", row.get("EXCLUDE_TEXT"));
				policy.putOpt("START_WITH_ALPHABET", row.get("START_WITH_ALPHABET"));
				policy.putOpt("USE_DICTIONARY_WORDS", row.get("USE_DICTIONARY_WORDS"));
			}						
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
	}

	/*
	 * This method is to save the password policy details
	 */
	public String savePolicyDetails(ADSResourceBundle rb) {
		String message = "";
		try {
			Criteria criteria = null;
			// A null criteria loads every row, and only the first is ever read or updated, so the
			// table is treated as holding a single policy.
			DataObject dataObj = CommonUtil.getPersistenceLite().get("ADSTemplatePasswordPolicy",criteria);
			Row row;
			if (dataObj.isEmpty()) {
				row = new Row("ADSTemplatePasswordPolicy");
			} else {            
				row = dataObj.getFirstRow("ADSTemplatePasswordPolicy");
			}
			row.set("MINIMUM_PASSWORD_LENGTH", getMinLength());
			row.set("MAXIMUM_PASSWORD_LENGTH", getMaxLength());
			row.set("NO_OF_SPECIAL_CHARACTERS", getNoOfSplChars());
			row.set("NO_OF_NUMERALS", getNoOfNumerals());
			// Converts the text back to its stored number: "lower" becomes 1, "upper" becomes 2
			// and anything else becomes 0, so a stored 3 reads as "mixed" and is saved as 0.
			String caseOption = getCaseOption();
			if(caseOption.equals("lower")) {
			    row.set("CASE_SENSITIVE_OPTION", 1);
			} else if(caseOption.equals("upper")) {
                row.set("CASE_SENSITIVE_OPTION", 2);
            } else {
                row.set("CASE_SENSITIVE_OPTION", 0);
            }
			row.set("EXCLUDE_TEXT", getExcludeText());
			row.set("START_WITH_ALPHABET", isStartWithLetter());
			row.set("USE_DICTIONARY_WORDS", isDictWords());
			if (dataObj.isEmpty()) {
				dataObj.addRow(row);
			} else {
				dataObj.updateRow(row);
			}                
			CommonUtil.getPersistenceLite().update(dataObj);
			message = rb.getString("o365.admin.pwd_policy.successfully_saved_policy");
		} catch (Exception e) {
			// Exceptions are not rethrown, so the caller can tell a failure only from the returned
			// message.
			message = rb.getString("o365.admin.pwd_policy.error_occured_while_saving_policy");
		}
		return message;
	}

	public Integer getMinLength() {
		return policy.optInt("MINIMUM_PASSWORD_LENGTH");
	}
	public Integer getMaxLength() {
		return policy.optInt("MAXIMUM_PASSWORD_LENGTH");
	}
	public Integer getNoOfSplChars() {
		return policy.optInt("NO_OF_SPECIAL_CHARACTERS");
	}
	public Integer getNoOfNumerals() {
		return policy.optInt("NO_OF_NUMERALS");
	}
	public String getCaseOption() {
	    switch(policy.optInt("CASE_SENSITIVE_OPTION"))
	    {
	        case 1:  return "lower";
            case 2: return "upper";
            default: return "mixed";
	    }
	}
	public String getExcludeText() {
		return policy.optString("EXCLUDE_TEXT");
	}
	public boolean isStartWithLetter() {
		return policy.optBoolean("START_WITH_ALPHABET"); 
	}
	public boolean isDictWords() {
		return policy.optBoolean("USE_DICTIONARY_WORDS");
	}

	/**
	 * Each policy value is read through its getter, so missing keys reach PasswordGenerator as 0,
	 * false, "mixed" or an empty string.
	 */
	public static String generatePassword(PasswordPolicy pwdPolicy, ADSResourceBundle rb) throws Exception {
		String pass = null;
		pass = PasswordGenerator.getInstance().generatePassword(pwdPolicy.getMinLength(), pwdPolicy.getMaxLength(), pwdPolicy.getNoOfSplChars(), 
				pwdPolicy.getNoOfNumerals(), pwdPolicy.isStartWithLetter(), pwdPolicy.isDictWords(), pwdPolicy.getCaseOption(), pwdPolicy.getExcludeText());
		return pass;
	}
	
	@Override
	public String  toString() {
		return policy.toString();
	}
}
