/*
 * Maps attribute type codes 1, 2, 64 and 65 to a data type name and to a handler type code; each
 * constant keeps its own code in typeId.
 */
package com.calvodex.rmp.constants;

public enum AttributeDataType {
												Boolean(1),
												Integer(2),
												String(64),
												Long(65) ;
											
												
												public int typeId ;
												
												
												
												AttributeDataType(Integer typeId){
													this.typeId = typeId ;
												}
												
												/**
												 * Inside this enum the names Integer, Long and
												 * String resolve to the constants, so codes 2, 64
												 * and 65 return "Integer", "String" and "Long"; code
												 * 1 returns "boolean" and any other code returns
												 * null.
												 */
												public static String getDataType(int typeId) {
														switch(typeId) {													
														case 1 : 
															return  "boolean" ;
														case 2 :
															return Integer.toString();
														case 65 :
															return Long.toString() ;
														case 64 :												
															return String.toString() ;
														default :
															return null;
														}
													
												}
													// Maps the LDAP attribute type to its data handler type code
													public static int getDataHandlerType(int typeId) {
														switch(typeId) {													
														case 1 : 
															return  6 ;
														case 2 :
															return 7;
														case 65 :
															return 10 ;
														case 64 :												
															return 3 ;
														default :
															// Codes with no case, such as 0, get the same value
															// as code 64.
															return 3 ;
														}
													
												}
													
													/**
													 * Holds one array from values() so callers can index
													 * it without building a new array on each call.
													 */
													public static AttributeDataType attrValues[] = values() ;
}
