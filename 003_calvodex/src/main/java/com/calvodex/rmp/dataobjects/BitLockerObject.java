/*
 * Carries the identity of a bitlocker object: its GUID plus either its distinguished name or its
 * deleted state and last known parent. arraySerialize returns only the distinguished name.
 */
package com.calvodex.rmp.dataobjects;

import com.calvodex.rmp.util.GeneralUtil;

import java.util.ArrayList;
import java.util.Properties;

public class BitLockerObject {
	public String objectGuid;
	public String distinguishedName;
	public Boolean isDeleted;
	public String lastKnownParent;

	public BitLockerObject(String objectGuid, Properties prop) {
		this.objectGuid = objectGuid;
		this.distinguishedName = GeneralUtil.getADProperty(prop, "distinguishedName");
		this.isDeleted = false;
	}

	/**
	 * Always marks the object deleted and leaves distinguishedName null, so arraySerialize then
	 * returns a one-element list holding null.
	 */
	public BitLockerObject(String objectGuid, String lastKnownParent, Boolean isDeleted) {
		this.objectGuid = objectGuid;
		this.isDeleted = true;
		this.lastKnownParent = lastKnownParent;
	}

	public ArrayList<String> arraySerialize() {
		ArrayList<String> temp = new ArrayList<String>();
		temp.add(distinguishedName);
		return temp;
	}
}
