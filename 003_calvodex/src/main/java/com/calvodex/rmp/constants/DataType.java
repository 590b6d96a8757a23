/*
 * Lists the kinds of value a datum can hold, from Integer to Object.
 */
package com.calvodex.rmp.constants;

public enum DataType {
                      Integer, Long, Boolean, String, Guid, JSONObject, Object 
                  }
