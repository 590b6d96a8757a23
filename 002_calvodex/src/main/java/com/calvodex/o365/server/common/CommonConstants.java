/*
 * Shared string constants for parameter, column, status and date-range names, a common logger, and
 * the ShareType enum. ShareType pairs each sharing mode with an integer code and a text key. A
 * static map built when the enum loads turns a stored integer back into its constant.
 */
package com.calvodex.o365.server.common;

import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Logger;

public class CommonConstants {
	/**
	 * Public, static and not final, so every class that reads CommonConstants.logger writes to the
	 * same logger named "O365Logger".
	 */
	public static Logger logger = Logger.getLogger("O365Logger");

	/**
	 * In this group each constant's value equals its own name, so the name and the string can be
	 * used interchangeably.
	 */
	public static final String SERVER_VALUE = "SERVER_VALUE";
	public static final String CLIENT_VALUE = "CLIENT_VALUE";
	public static final String DISPLAY_NAME = "DISPLAY_NAME";
	public static final String DESCRIPTION = "DESCRIPTION";
	public static final String COLUMN_NAME = "COLUMN_NAME";
	public static final String TABLE_NAME = "TABLE_NAME";
	/**
	 * Unlike the neighbouring constants, this value is a table name rather than a copy of the
	 * constant's name.
	 */
	public static final String ATTRIBUTES_TABLE = "O365AttributeDetails";

	// Dates
	public static final String TODAY = "TODAY";
	public static final String YESTERDAY = "YESTERDAY";
	public static final String LAST_7_DAYS = "LAST_7_DAYS";
	public static final String LAST_30_DAYS = "LAST_30_DAYS";
	public static final String THIS_MONTH = "THIS_MONTH";
	public static final String LAST_MONTH = "LAST_MONTH";

	public static final String TOMORROW = "TOMORROW";
	public static final String NEXT_7_DAYS = "NEXT_7_DAYS";
	public static final String NEXT_30_DAYS = "NEXT_30_DAYS";
	public static final String NEXT_MONTH = "NEXT_MONTH";

	// Params

	public static final String PARAM_NAME = "PARAM_NAME";
	public static final String PARAM_VALUE = "PARAM_VALUE";
	public static final String CREATED_BY = "CREATED_BY";
	public static final String USER_ID = "USER_ID";
	public static final String REPORT_NAME = "REPORT_NAME";
	public static final String SCHEDULE_ID = "SCHEDULE_ID";
	public static final String REPORT_ID = "REPORT_ID";
	public static final String START_TIME = "START_TIME";
	public static final String START_TIME_IN_MILLIS = "START_TIME_IN_MILLIS";
	public static final String END_TIME = "END_TIME";
	public static final String STATUS = "STATUS";
	public static final String COLUMN_ID = "COLUMN_ID";
	public static final String IS_VISIBLE = "IS_VISIBLE";
	public static final String IS_DEFAULT_SORT = "IS_DEFAULT_SORT";
	public static final String SORT_TYPE = "SORT_TYPE";
	public static final String DISABLE = "DISABLE";
	public static final String ENABLE = "ENABLE";
	public static final String DELETE = "DELETE";
	
	/**
	 * Each constant carries a numeric code, which getValue returns, and a text key such as
	 * "o365.common.text.none", which getKey returns.
	 */
	public enum ShareType{
		NONE(1,"o365.common.text.none"),
		ALL(2,"o365.common.text.all"),
		RESTRICTED(3,"o365.common.text.specific_technicians"); //No I18N
		
		/**
		 * Package-private and not final, so code in this package can reassign them on the shared
		 * enum constants.
		 */
		int value;
		String key;
		ShareType(int value, String key){
			this.value = value;
			this.key = key;
		}
		public int getValue(){
			return this.value;
		}
		public String getKey(){
			return this.key;
		}
		
		/**
		 * Declared before the static block, so the map already exists when the block fills it;
		 * declaring it after the block would leave it null there.
		 */
		private static final Map<Integer,ShareType> LOOKUP  = new HashMap<Integer,ShareType>();
	    
	    /**
	     * Only codes 1, 2 and 3 resolve: getShareType(3) returns RESTRICTED, while getShareType(4)
	     * returns null because the map has no entry for it.
	     */
	    public static ShareType getShareType(int value){
	    	return LOOKUP.get(value);
	    }
	   
	    static{
	         for(ShareType s : EnumSet.allOf(ShareType.class))
	              LOOKUP.put(s.getValue(), s);
	    }
	}
}
