/*
 * Maps object kinds numbered 1 to 5 to LDAP filter strings; highValue takes the objId of the last
 * constant, OU's 5.
 */
package com.calvodex.rmp.constants;

public enum ObjectSearchFilter {
								
								 User(1),Computer(2),Contact(3),Group(4),OU(5) ;
								 
								 public int objId ;
								 
								 ObjectSearchFilter(Integer objId){
									 this.objId = objId ;
								 }
								 
								 public static int highValue = -1;
									static {
										ObjectSearchFilter changeTypes[] = ObjectSearchFilter.values();
										highValue = changeTypes[changeTypes.length - 1].objId;
									}
								 
								 
								 /**
								  * Ids 1 to 5 each return a "(cn=...)" filter, with 5 giving the
								  * container filter; any other id returns null, so callers must
								  * handle null.
								  */
								 public static String getSearchFilter(int objId) {
									 switch(objId) {
									 
									 case 1 :
										 return "(cn=user)" ;	
									 case 2 :
										 return "(cn=computer)" ;
									 case 3 :
										 return "(cn=contact)" ;
									 case 4 :
										 return "(cn=group)" ;
									 case 5:
										 return "(cn=container)" ;
									 default :
										 return null ;
								 }
								 }
								 
}
