/*
 * Shared names for the promotion feature: Creator module, view, form and field names, the audit
 * table and its columns, and the audit status values.
 */
package com.calvodex.ads.fw.promotion;

public interface PromotionConstants {
	
	//Creator Details
	public String FOOTER_MODULE_NAME = "FOOTER_PROMOTION";
	public String FOOTER_VIEW_NAME = "Web_Notification_Report";
	public String FORM_NAME = "Web_Notification";
	public String CUSTOMERS_VIEW_COUNT = "CUSTOMERS_VIEW_COUNT";
	public String LEADS_VIEW_COUNT = "LEADS_VIEW_COUNT";
	public String IMAGE_URL = "IMAGE_URL";
	public String USER_ID = "USER_ID";
	
	//Details for database
	public String PROMOTION_AUDIT_TABLE = "ADSPromotionAudit";
	public String AUDIT_ID = "AUDIT_ID";
	public String PROMOTION_ID = "PROMOTION_ID";
	public String PRODUCT_ID = "PRODUCT_ID";
	public String STATUS_FLAG = "STATUS_FLAG";
	
	//Audit Status Type
	public Long STATUS_VIEWED = 1L;
	public Long STATUS_CLOSED = 2L;
	
}
