/*
 * Carries filter and identity values between callers as a mutable bean: domain, date range, object
 * name, OU, type, ids and per-kind type codes. Dates get a midnight time suffix when they are
 * stored. The object type is kept as text but read back as an int. So for those fields, what a
 * setter receives and what the getter returns differ.
 */
package com.calvodex.rmp.common;

public class CommonDetails {
	private String domainName = null;
	private String fromDate = null;
	private String toDate = null;
	private String objName = null;
	private String ouName = null;
	private String objType = null;
	/**
	 * Stays 0 when the no-argument constructor is used and setDomainId is never called.
	 */
	private int domainId;
	private String backupId;
	private int index;
	private int changeId;
	private int computerType;
	private int contactsType;
	private int groupsType;
	private int usersType;
	private String objId = null;

	public CommonDetails() {

	}

	/**
	 * Both dates must be non-null, since concat is called on them; a value d is stored as d
	 * followed by " 00:00:00", so getFromDate never returns the raw input.
	 */
	public CommonDetails(String domainname, String fromdate, String todate,
			String objname, String ouname, String objtype, int domainid) {
		this.domainName = domainname;
		this.fromDate = fromdate.concat(" 00:00:00");
		this.toDate = todate.concat(" 00:00:00");
		this.objName = objname;
		this.ouName = ouname;
		this.objType = objtype;
		this.domainId = domainid;
	}

	public void setDomainName(String domainname) {
		this.domainName = domainname;
	}

	public String getDomainName() {
		return this.domainName;
	}

	public void setFromDate(String fromdate) {
		this.fromDate = fromdate.concat(" 00:00:00");
	}

	public String getFromDate() {
		return this.fromDate;
	}

	public void setToDate(String todate) {
		this.toDate = todate.concat(" 00:00:00");
	}

	public String getToDate() {
		return this.toDate;
	}

	public void setObjName(String objname) {
		this.objName = objname;
	}

	public String getObjName() {
		return this.objName;
	}

	public void setOuName(String ouname) {
		this.ouName = ouname;
	}

	public String getOuName() {
		return this.ouName;
	}

	public void setObjType(String objtype) {
		this.objType = objtype;
	}

	/**
	 * Parses the stored text on each call: "3" gives 3, while null or non-numeric text throws
	 * NumberFormatException.
	 */
	public int getObjType() {
		return Integer.parseInt(this.objType);
	}
	
	public void setDomainId(int domainid){
		this.domainId = domainid;
	}
	
	public int getDomainId(){
		return this.domainId;
	}
	
	public void setBackupId(String backupId){
		this.backupId = backupId;
	}
	
	public String getBackupId(){
		return this.backupId;
	}
	
	public void setIndex(int index){
		this.index = index;
	}
	
	public int getIndex(){
		return this.index;
	}

	public void setChangeId(int changeId) {
		this.changeId = changeId;
	}
	
	public int getChangeId() {
		return this.changeId;
	}
	
	public void setObjId(String objId) {
		this.objId = objId;
	}

	public String getObjId() {
		return this.objId;
	}
	
	 public void setComputerType(int val)
	    {
	        this.computerType = val;
	    }
	    
	    public int getComputerType()
	    {
	        return this.computerType;
	    }
	 
	// OBJ_TYPE_USERS
	public void setUsersType(int val) {

		this.usersType = val;
	}

	public int getUsersType() {

		return this.usersType;
	}

	// OBJ_TYPE_CONTACTS
	public void setContactsType(int val) {

		this.contactsType = val;
	}

	public int getContactsType() {

		return this.contactsType;
	}

	// OBJ_TYPE_GROUPS
	public void setGroupsType(int val) {

		this.groupsType = val;
	}

	public int getGroupsType() {

		return this.groupsType;
	}
	
	
}
