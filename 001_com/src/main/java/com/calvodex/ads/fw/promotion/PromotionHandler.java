/*
 * Picks a footer promotion for a user and records how users respond to it. getFooterPromotion
 * builds a filter string from the location's country, the product name, the license code and the
 * update email. It fetches matching records through CreatorAPIHandler and returns the first one
 * whose id is in neither the user's viewed nor closed audit rows from getAuditDetails. That
 * promotion's image is first saved under server.home/images, and getPromotionImage later reads it
 * back. addPromotionAudit writes the audit rows, and getPromotionAudit counts them per promotion
 * id; every public method logs exceptions and swallows them.
 */
package com.calvodex.ads.fw.promotion;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Persistence;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.api.CreatorAPIHandler;
import com.calvodex.ads.fw.iamapps.util.CountryUtil;
import com.calvodex.ads.fw.license.LicenseManager;
import com.calvodex.ads.fw.roboupdate.RoboUpdateUtil;
import com.calvodex.ads.fw.ssl.ADSURLConnection;
import com.calvodex.ads.fw.util.CommonUtil;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLConnection;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public class PromotionHandler implements PromotionConstants{
 
	/**
	 * Failures are logged at INFO with the exception message only, so callers see just a null,
	 * empty or unchanged result.
	 */
	private static Logger out = Logger.getLogger("ADSLogger");
	
	/**
	 * Returns null when the location has no countryName, when nothing matches, when every match
	 * was viewed or closed by userId, or when any step throws.
	 */
	public static JSONObject getFooterPromotion(Long userId){ 
		try 
		{
			JSONObject locationDetails = CountryUtil.getLocationDetails();
			if(locationDetails.has("countryName")) 
			{
				String country = locationDetails.getString("countryName");
				String mailId = RoboUpdateUtil.getEmail();
				String productName = CommonUtil.getProductName();
				// Only license code "R" counts as licensed; any other code, null included, maps to
				// "Leads".
				Boolean isLicensedUser = "R".equals(LicenseManager.getLicenseCode());
				String enabledFor = isLicensedUser ? "Customers" : "Leads";
				
				// Creator Criteria
				
				String countryCriteria = "COUNTRY==\"" + country + "\"";
				String productNameCriteria = "PRODUCT_NAME==\"" + productName + "\"";
				// A record matches if ENABLED_FOR is "ALL", the audience label chosen above, or
				// exactly the email from RoboUpdateUtil, so one record can target a single
				// address.
				String enabledForCriteria = "(ENABLED_FOR==\"ALL\" || ENABLED_FOR==\"" + enabledFor + "\" || ENABLED_FOR==\"" + mailId + "\")";
				// For a licensed user this yields PRODUCT_NAME=="P" && COUNTRY=="C" &&
				// (ENABLED_FOR=="ALL" || ENABLED_FOR=="Customers" || ENABLED_FOR=="m"), where P, C
				// and m are the product name, country and email.
				String creatorCriteria = productNameCriteria+" && "+countryCriteria+" && "+enabledForCriteria;		
				
				JSONObject creatorData = CreatorAPIHandler.getAllData(FOOTER_MODULE_NAME, FOOTER_VIEW_NAME, creatorCriteria);
				JSONArray promotionsArray = creatorData.getJSONArray(FORM_NAME);
				// An empty array falls through to the final return null.
				if(promotionsArray != null && promotionsArray.length() > 0)
				{	
					// Both lookups are keyed by promotion id string, so one viewed or closed audit
					// row is enough to keep that promotion from this user.
					JSONObject viewedData = getAuditDetails(userId, STATUS_VIEWED);
					JSONObject closedData = getAuditDetails(userId, STATUS_CLOSED);
					
					for(int i = 0 ; i < promotionsArray.length() ; i ++) 
					{
						JSONObject promotionData = promotionsArray.getJSONObject(i);
						// Records are tried in the order returned and the first unseen one wins;
						// storeImage runs first so the caller gets the local file name, or no
						// IMAGE_URL if the download failed.
						if(!viewedData.has(promotionData.getString(PROMOTION_ID)) && !closedData.has(promotionData.getString(PROMOTION_ID)))
						{
							storeImage(promotionData);
							return promotionData;
						}
					}
				}
			}
		}
		catch(Exception e) 
		{
			out.log(Level.INFO, "Exception in PromotionHandler.getFooterPromotion():" + e.getMessage());
		}
		
		return null;
		
	}
	
	/**
	 * Writes the string "-1" to the customers or leads view-count column, chosen by license code,
	 * for the record whose PROMOTION_ID equals the given id.
	 */
	public static void updateFooterViewCount(String promotionId) {
		
		try {
			// Only numeric ids may go into the Creator criteria
			if(promotionId == null || !promotionId.matches("\\d+"))
			{
				return;
			}
			// The id goes in unquoted, which the digits-only check above allows: "42" gives
			// PROMOTION_ID==42.
			String criteria = PROMOTION_ID + "==" + promotionId;
			
			Boolean isLicensedUser = "R".equals(LicenseManager.getLicenseCode());
			String columnName = isLicensedUser ? CUSTOMERS_VIEW_COUNT :LEADS_VIEW_COUNT;
			JSONObject params = new JSONObject();
			params.put(columnName, "-1");
			
			CreatorAPIHandler.updateData(FOOTER_MODULE_NAME, FORM_NAME, params, criteria);
		}
		catch(Exception e) 
		{
			out.log(Level.INFO, "Exception in PromotionHandler.updateFooterViewCount():" + e.getMessage());
		}
		
	}
	
	/**
	 * Mutates promotionData either way: on success IMAGE_URL becomes the stored file name, on any
	 * failure the key is cleared.
	 */
	private static void storeImage(JSONObject promotionData) 
	{
		String fileName = null;
		InputStream is = null;
		OutputStream os = null;
        try 
        {
        	String promotionId = promotionData.getString(PROMOTION_ID);
        	
      	 	String imageURL = promotionData.getString(IMAGE_URL);
      	 	
      	 	String extension = imageURL.substring(imageURL.lastIndexOf("."));
      	 	
			URLConnection con = ADSURLConnection.openADSURLConnection(promotionData.getString(IMAGE_URL));
     	
            is = con.getInputStream();
            // Id "42" with ".png" gives promotion_42.png; FileOutputStream overwrites any existing
            // file of that name.
            fileName = "promotion_"+promotionId+extension;
                         	
            File file = new File(System.getProperty("server.home"),"/images/" + fileName);
            os = new FileOutputStream(file);
            
            // Only length bytes are written each pass because the final read may fill just part of
            // the buffer.
            byte[] b = new byte[2048];
            int length;

            while ((length = is.read(b)) != -1) 
            {
                os.write(b, 0, length);
            }

            // Streams are closed here on success; the finally block closes them if an exception
            // occurs.
            is.close();
            os.close();
            // Set only after both streams closed without error, so the name points at a fully
            // written file.
            promotionData.put(IMAGE_URL, fileName);
        }
        catch (Exception e) 
        {
            try
			{
            	// The Object cast selects put(String, Object); with org.json a null value removes
            	// the key.
            	promotionData.put(IMAGE_URL, (Object) null);
			}
			catch (Exception e1) 
			{
				e1.printStackTrace();
			}
        	out.log(Level.INFO, "Exception in PromotionHandler.storeImage():" + e.getMessage());
        }
        finally
        {
            // closeQuietly ignores null and already-closed streams, so this is harmless after the
            // explicit closes.
            IOUtils.closeQuietly(is);
            IOUtils.closeQuietly(os);
        }
	}
	
	/**
	 * Resolves the given name under server.home/images, as stored by storeImage, and returns null
	 * if the file can't be read.
	 */
	public static byte[] getPromotionImage(String promotionImageURL) 
	{
		try 
		{
			String fileLocation = "/images/"+promotionImageURL;
		    File file = new File(System.getProperty("server.home"), fileLocation);
		    return FileUtils.readFileToByteArray(file);
		}
		catch(Exception e) 
		{
			out.log(Level.INFO, "Exception in PromotionHandler.getPromotionImage():" + e.getMessage());
		}
		
		return null;
	}
	
	/**
	 * Adds one row linking the user, the promotion, the current product id and a status such as
	 * STATUS_VIEWED or STATUS_CLOSED; getFooterPromotion then skips that promotion for the user. A
	 * non-numeric promotionId makes Long.parseLong throw, so nothing is written.
	 */
	public static void addPromotionAudit(Long userId, String promotionId, Long status) {
		
		try 
		{
			Persistence persistence = CommonUtil.getPersistence();
			DataObject dO = persistence.constructDataObject();
			Row row = new Row(PROMOTION_AUDIT_TABLE);
			
			row.set(USER_ID, userId);
			row.set(PROMOTION_ID, Long.parseLong(promotionId));
			row.set(PRODUCT_ID, CommonUtil.getProductId());
			row.set(STATUS_FLAG, status);
			
			dO.addRow(row);
			persistence.add(dO);
		}
		catch(Exception e) 
		{
			out.log(Level.INFO, "Exception in PromotionHandler.addPromotionAudit():" + e.getMessage());
		}
	}
	
	/**
	 * Filters by current product, user and status; if several rows share a promotion id, the last
	 * one iterated keeps the key.
	 */
	public static JSONObject getAuditDetails(Long userId, Long statusFlag) 
	{
		JSONObject result = new JSONObject();
		try 
		{
		    Criteria criteria = new Criteria(Column.getColumn(PROMOTION_AUDIT_TABLE, PRODUCT_ID), CommonUtil.getProductId(),0);
		    criteria = criteria.and(Column.getColumn(PROMOTION_AUDIT_TABLE, USER_ID),userId, 0);
		    criteria = criteria.and(Column.getColumn(PROMOTION_AUDIT_TABLE, STATUS_FLAG),statusFlag, 0);
		    
		    DataObject dO = CommonUtil.getPersistence().get(PROMOTION_AUDIT_TABLE,criteria);
		    Iterator iterator = dO.getRows(PROMOTION_AUDIT_TABLE);
			
			while(iterator.hasNext()) 
			{
				Row row = (Row)iterator.next();
				
				JSONObject auditEntry = new JSONObject();
				auditEntry.put(AUDIT_ID, row.get(AUDIT_ID));
				auditEntry.put(PROMOTION_ID, row.get(PROMOTION_ID));
				auditEntry.put(STATUS_FLAG, row.get(STATUS_FLAG));
				auditEntry.put(PRODUCT_ID, row.get(PRODUCT_ID));
				
				// toString makes a stored Long 42 become "42", matching
				// promotionData.getString(PROMOTION_ID) in getFooterPromotion.
				result.put(row.get(PROMOTION_ID).toString(), auditEntry);
			}
		}
		catch(Exception e) 
		{
			out.log(Level.INFO, "Exception in PromotionHandler.getViewedDetails():" + e.getMessage());
		}
		return result;
	}
	
	/**
	 * Shape is {"VIEWED_COUNT": {id: n}, "CLOSED_COUNT": {id: n}}; getPromotionAuditCount handles
	 * its own errors, so a failed count appears as an empty object.
	 */
	public static JSONObject getPromotionAudit() 
	{
		JSONObject result = new JSONObject();
		try 
		{
			result.put("VIEWED_COUNT", getPromotionAuditCount(STATUS_VIEWED));
			result.put("CLOSED_COUNT", getPromotionAuditCount(STATUS_CLOSED));
		}
		catch (Exception e) {
			out.log(Level.INFO, "Exception in PromotionHandler.getPromotionAudit():" + e.getMessage());
		}
		return result;
	}
	
	
	/**
	 * Counts rows per promotion id for the status across all users and products: rows for ids 7, 7
	 * and 9 give {"7":2,"9":1}, and no rows give {}.
	 */
	public static JSONObject getPromotionAuditCount(Long status){
		
		JSONObject result = new JSONObject();
		
		try 
		{
		    Criteria criteria = new Criteria(Column.getColumn(PROMOTION_AUDIT_TABLE, STATUS_FLAG), status,0);
		    
		    DataObject dO = CommonUtil.getPersistence().get(PROMOTION_AUDIT_TABLE,criteria);
		    Iterator iterator = dO.getRows(PROMOTION_AUDIT_TABLE);
			
			while(iterator.hasNext()) 
			{
				Row row = (Row)iterator.next();
					
				String promotionId = row.get(PROMOTION_ID).toString();
				
				if(result.has(promotionId)) 
				{
					result.put(promotionId,result.getInt(promotionId)+1);
				}
				else 
				{
					result.put(promotionId,1);
				}
				
				
			}
		}
		catch(Exception e) 
		{
			out.log(Level.INFO, "Exception in PromotionHandler.getPromotionAuditCount():" + e.getMessage());
		}
		
		return result;
	
	}
}
