/*
 * Serves the reports pages: Struts dispatches each request by method name, and the methods read
 * request parameters, call static ReportsHandler methods and write JSON or text straight to the
 * response, mostly returning null so no forward follows. viewReport instead sets request
 * attributes and forwards to the reports view. The product list comes from
 * ReportsHandler.reportProducts, filtered by getProductsStatus to the REPORTS_ENABLED_PRODUCTS
 * array, and the tab-building methods pair each enabled product with the user's default tab. The
 * remove methods answer with the tab details as read back after the change.
 */
package com.calvodex.ads.fw.reports;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.api.RestAPIErrorHandlerImpl;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.i18n.I18NUtil;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

public class ReportsAction extends DispatchAction {
    Logger logger = Logger.getLogger("ADSLogger");

    /**
     * DispatchAction calls this when the request names no method; nothing is written to the
     * response.
     */
    public ActionForward unspecified(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws Exception {
        return mapping.findForward(null);
    }

    /**
     * Builds the main reports page data: PRODUCTS_STATUS, REPORTS_STATUS and REPORTS_DATA, the
     * list of tabs to show. A product tab enters REPORTS_DATA only if its default tab holds at
     * least one report and is marked selected, and custom tabs are then merged in by
     * getCustomTabDetails.
     */
    public ActionForward getReportDetails(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws Exception {

        JSONObject defaultData = new JSONObject();
        JSONObject reportDetails = new JSONObject();
        JSONArray dataDetails = new JSONArray();
        Long loginId = AuthUtil.getUserCredential().getLoginId();
        String locale = I18NUtil.getLocale(request).toString();
        
		JSONArray productsArray = new JSONArray(ReportsHandler.reportProducts);
        JSONObject productsStatus = ReportsHandler.getProductsStatus(productsArray, false);
        JSONArray reportsEnabledProducts = productsStatus.getJSONArray("REPORTS_ENABLED_PRODUCTS");
        reportDetails.put("PRODUCTS_STATUS", productsStatus);
        reportDetails.put("REPORTS_STATUS", ReportsHandler.populateReports(loginId,reportsEnabledProducts,locale));
		
        for (int i = 0; i < reportsEnabledProducts.length(); i++) {
            JSONObject productDetails = reportsEnabledProducts.getJSONObject(i);
            // The default tab is looked up for the current login by the product's display name,
            // not by its id.
            long tabId = ReportsHandler.getDefaultTabId(loginId, productDetails.getString("DISPLAY_NAME"));
            JSONArray reportsList = ReportsHandler.getAllReports(tabId);
            
            if (reportsList.length() > 0) 
            {
                JSONObject reportData = new JSONObject();
                JSONObject reportsListData = ReportsHandler.getReportsListDetails(loginId, tabId,productDetails.getLong("PRODUCT_ID"),locale);

                reportData.put("PRODUCT_ID",productDetails.get("PRODUCT_ID"));
                reportData.put("TAB_ID", tabId);
                reportData.put("PRODUCT_NAME",productDetails.getString("PRODUCT_NAME"));
   			    reportData.put("DISPLAY_NAME",productDetails.getString("DISPLAY_NAME"));
   			    reportData.put("NAME",productDetails.getString("DISPLAY_NAME"));
   			    reportData.put("LIST",reportsListData.get("LHS_MENU"));
                // REPORTS_LIST from the list details is used when present; otherwise the plain
                // report list fetched above for this tab is used.
                reportData.put("REPORTS_LIST",reportsListData.has("REPORTS_LIST") ? reportsListData.getJSONArray("REPORTS_LIST") : reportsList);
                reportData.put("URL",CommonUtil.getProductURL(productDetails.getLong("PRODUCT_ID")));
   						
   			    // reportData always holds several keys, so defaultData is set once, to the first
   			    // product that has reports, and is kept as the fallback even when that tab is not
   			    // selected.
   			    if(defaultData.length() == 0)
   			    	defaultData = reportData;
   			    if(ReportsHandler.isTabSelected(tabId))
   			    	dataDetails.put(reportData);
            }
        }
        // This page view passes false for the flag, while the editing views pass true to the same
        // handler method.
        Boolean showEmptyTab = false;
        dataDetails = ReportsHandler.getCustomTabDetails(loginId,dataDetails,showEmptyTab);
      //if no tab is selected, add at least the first product tab
        if(dataDetails.length() == 0 && defaultData.length() > 0){
        	 // When no selected product tab and no custom tab remain, the first product with
        	 // reports is marked through setTabDetails and shown, so the page is never empty while
        	 // some product has reports; if no product has reports, REPORTS_DATA stays an empty
        	 // array.
        	 ReportsHandler.setTabDetails(defaultData.getLong("PRODUCT_ID"),false,true);
        	 dataDetails.put(defaultData);
        }
        reportDetails.put("REPORTS_DATA", dataDetails);	
        response.getWriter().write(reportDetails.toString());
        
        return null;
    }

    /**
     * Lists every enabled product's default tab for the tab-editing screen, whether or not it
     * holds reports or is selected, with IS_SELECTED telling which are shown, then appends the
     * custom tabs.
     */
    public ActionForward getReportDetailsForModification(ActionMapping mapping, ActionForm form,
            HttpServletRequest request, HttpServletResponse response) throws Exception {

        JSONArray reportDetails = new JSONArray();
        Long loginId = AuthUtil.getUserCredential().getLoginId();
        JSONArray productsArray = new JSONArray(ReportsHandler.reportProducts);
        JSONObject productsStatus = ReportsHandler.getProductsStatus(productsArray, false);
        JSONArray reportsEnabledProducts = productsStatus.getJSONArray("REPORTS_ENABLED_PRODUCTS");

        for (int i = 0; i < reportsEnabledProducts.length(); i++) 
        {
            JSONObject productDetails = reportsEnabledProducts.getJSONObject(i);
            long tabId = ReportsHandler.getDefaultTabId(loginId, productDetails.getString("DISPLAY_NAME"));
            JSONObject reportData = new JSONObject();
            reportData.put("PRODUCT_ID", productDetails.get("PRODUCT_ID"));
            reportData.put("TAB_ID", tabId);
            reportData.put("PRODUCT_NAME", productDetails.getString("PRODUCT_NAME"));
            reportData.put("DISPLAY_NAME", productDetails.getString("DISPLAY_NAME"));
            reportData.put("NAME", productDetails.getString("DISPLAY_NAME"));
            JSONObject reports = ReportsHandler.getReportsForModification(loginId, productDetails.getLong("PRODUCT_ID"),tabId, I18NUtil.getLocale(request).toString());
            reportData.put("IS_SELECTED", ReportsHandler.isTabSelected(tabId));
            // Putting null removes the key in org.json, so LIST and ERROR_DATA appear only when
            // the handler returned them.
            reportData.put("LIST", reports.has("LIST") ? reports.getJSONArray("LIST") : null);
            reportData.put("ERROR_DATA",reports.has("ERROR_DATA") ? reports.getJSONObject("ERROR_DATA") : null);
            reportDetails.put(reportData);
        }
        Boolean showEmptyTab = true;
        reportDetails = ReportsHandler.getCustomTabDetails(loginId,reportDetails,showEmptyTab);
        response.getWriter().write(reportDetails.toString());
       
        return null;
    }

    /**
     * Renders a product's report index page through the reports forward, choosing one of three
     * request attributes from the content fetched for productId.
     */
    public ActionForward viewReport(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) 
    {
        // productId is parsed outside the try, so a missing or non-numeric value throws out of the
        // method instead of being logged.
        Long productId = Long.parseLong(request.getParameter("productId"));
		String hashChange = request.getParameter("hashChange");
        try 
        {
            String responseData = ReportsHandler.getProductIndexContent(productId);
            // Content containing ERROR_CODE is taken as an error object and parsed as JSON for the
            // errorData attribute.
            if(responseData != null && responseData.contains("ERROR_CODE"))
            {
            	JSONObject errorData = new JSONObject(responseData);
            	request.setAttribute("errorData",errorData);   
            }
            else if((responseData != null) && (responseData.trim().equals((new JSONObject()).toString())))//empty response: send the "00000003" error properties
            {
            	// Content that trims to the text of an empty JSONObject carries nothing to show,
            	// so the fixed error properties for code 00000003 are set as errorData instead.
            	request.setAttribute("errorData",new JSONObject((new RestAPIErrorHandlerImpl()).getErrorProperties("00000003").toString()));
            }
            else
            {
            	// With a hashChange parameter only the route is passed on and indexContent is left
            	// unset; without it, a null fetch result sets indexContent to null.
            	if(hashChange != null){
            		request.setAttribute("newRoute", hashChange);
            	}
            	else{
            		request.setAttribute("indexContent",responseData);   	
            	}
            }
        } 
        catch (Exception e) 
        {
            // On failure the forward below still happens, carrying whatever attributes were set
            // before the exception.
            logger.log(Level.SEVERE, e.getMessage(), e);
        }
        
        return mapping.findForward("reports");
    }

    public ActionForward saveReportsDetails(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) 
    {
         try
         {
        	Long loginId = AuthUtil.getUserCredential().getLoginId();
            // reportDetails must be JSON array text; a parse failure, like a handler failure, is
            // logged and answered with status 500.
            JSONArray reportsDetails = new JSONArray(request.getParameter("reportDetails"));
            response.getWriter().write(ReportsHandler.saveReportsDetails(loginId,reportsDetails).toString());  
         }
         catch (Exception e) 
         {
             logger.log(Level.SEVERE, e.getMessage(),e);
             response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
         }
       return null;
    }
    
    public ActionForward updateCustomView(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) throws Exception
    {
         try
         {
        	 Long loginId = AuthUtil.getUserCredential().getLoginId();
        	 JSONObject customViewDetails = new JSONObject(request.getParameter("customViewDetails"));
             response.getWriter().write(ReportsHandler.updateCustomView(loginId,customViewDetails));  
         }
         catch (Exception e) 
         {
             logger.log(Level.SEVERE, e.getMessage(),e);
             // Unlike the other methods here, the exception is rethrown after logging, which
             // leaves its handling to Struts.
             throw e;
         }
      return null;
    }

    public ActionForward getProductsList(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) 
    {
        try
        {
        	// Uses the same enabled-product filtering as getReportDetails; a failure is only
        	// logged and leaves the body empty.
        	JSONArray productsArray = new JSONArray(ReportsHandler.reportProducts);
        	JSONObject productsStatus = ReportsHandler.getProductsStatus(productsArray, false);
        	JSONArray reportsEnabledProducts = productsStatus.getJSONArray("REPORTS_ENABLED_PRODUCTS");
			CommonUtil.setResponseText(response, reportsEnabledProducts.toString());                  
        }
        catch (Exception e) 
        {
            logger.log(Level.SEVERE, e.getMessage(),e);
        }
        return null;
    }
    
    public ActionForward getCategoriesList(ActionMapping mapping, ActionForm form, HttpServletRequest request,
            HttpServletResponse response) 
    {
        try
        {
        	 Long loginId = AuthUtil.getUserCredential().getLoginId(); 
         	 CommonUtil.setResponseText(response, ReportsHandler.getSubCategoryDetails(loginId).toString());                  
        }
        catch (Exception e) 
        {
            logger.log(Level.SEVERE, e.getMessage(),e);
        }
        return null;
    }
    
    public ActionForward addReportsToCustomView(ActionMapping mapping, ActionForm form, HttpServletRequest request,
        HttpServletResponse response)
    {
        try
        {
            AuthUtil.getUserCredential().getLoginId();

            JSONArray reportsDetails = new JSONArray(request.getParameter("reportDetails"));

            Long tabId = Long.parseLong(request.getParameter("TAB_ID"));
            // CATEGORY_NAME and CATEGORY_ID are required: a missing one throws before anything is
            // saved, and the exception is only logged, with no body written.
            String categoryName = request.getParameter("CATEGORY_NAME").trim();
            Long categoryId = Long.parseLong(request.getParameter("CATEGORY_ID").trim());
            // An id already present in the tab is kept; otherwise a new top-level category is
            // created in the tab under the trimmed name, and the id returned by addCategoryToDB
            // replaces the requested one.
            if(ReportsHandler.isCategoryPresent(tabId, categoryId))
            {
                categoryId = Long.parseLong(request.getParameter("CATEGORY_ID").trim());
            }
            else
            {
                JSONObject catDetails = new JSONObject();
                catDetails.put("TAB_ID", tabId);
                catDetails.put("CATEGORY_NAME",categoryName);
                catDetails.put("PARENT_CATEGORY_ID",(Object) null);
                categoryId = ReportsHandler.addCategoryToDB(catDetails,tabId,null, categoryName);        
            }

            // The reports are saved under the category id settled above, and the handler's result
            // is written as the response.
            response.getWriter().write(ReportsHandler.saveCustomReportsDetails(reportsDetails,categoryId,tabId).toString());
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, "Exception in addReportsToCustomView",e);
        }
        return null;
    }
    
    public ActionForward addCategory(ActionMapping mapping, ActionForm form, HttpServletRequest request,
        HttpServletResponse response) 
    {
        AuthUtil.getUserCredential().getLoginId();
        // TAB_ID is parsed outside the try, so a bad value throws out of the method; CATEGORY_NAME
        // is passed here untrimmed, unlike in addReportsToCustomView.
        Long tabId = Long.parseLong(request.getParameter("TAB_ID"));
        try
        {
            JSONObject customViewDetails = new JSONObject();  
            customViewDetails.put("TAB_ID",tabId);
            customViewDetails.put("CATEGORY_NAME",request.getParameter("CATEGORY_NAME"));
            customViewDetails.put("PARENT_CATEGORY_ID",(Object) null);
            long categoryId = ReportsHandler.addCategoryToDB(customViewDetails,tabId,null,request.getParameter("CATEGORY_NAME"));   
            // The response body is just the new category id as text.
            CommonUtil.setResponseText(response, String.valueOf(categoryId));
        }
        catch (Exception e) 
        {
            logger.log(Level.SEVERE, e.getMessage(),e);
        }
        return null;
    }
    
    
    public ActionForward removeReport(ActionMapping mapping, ActionForm form, HttpServletRequest request,HttpServletResponse response) 
    {

        try
        {
            JSONObject reportDetails = new JSONObject(request.getParameter("reportDetails"));
            // The report is removed first, so the tab read back below, for the TAB_ID inside
            // reportDetails, already reflects the removal.
            ReportsHandler.removeReport(reportDetails);
            Long loginId = AuthUtil.getUserCredential().getLoginId();
            Boolean showEmptyTab = true;
            JSONArray dataDetails = new JSONArray();
            dataDetails = ReportsHandler.getCustomTabDetails(loginId,reportDetails.getLong("TAB_ID"),dataDetails,showEmptyTab);      
            CommonUtil.setResponseText(response,dataDetails.toString());  
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE,e.getMessage(),e);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
        return null;
    }
    
 public ActionForward removeCategory(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
    	
        try
        {
            JSONArray dataDetails = new JSONArray();
            long categoryId = Long.valueOf(request.getParameter("CATEGORY_ID"));
            long tabId = Long.valueOf(request.getParameter("TAB_ID"));
            Long loginId = AuthUtil.getUserCredential().getLoginId();
            // Removal comes before the read-back, so the returned tab details already lack the
            // category; a failure is only logged, with no error status set.
            ReportsHandler.removeCategory(categoryId,tabId);
            Boolean showEmptyTab = true;
            dataDetails = ReportsHandler.getCustomTabDetails(loginId,Long.valueOf(tabId),dataDetails,showEmptyTab);          
            CommonUtil.setResponseText(response,dataDetails.toString());
        }
        catch (Exception e)
        {
            logger.log(Level.SEVERE, e.getMessage(),e );
        }
 		return null;
     }
 
 
 public ActionForward removeCustomTab(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
     try
     {
     	// The bundle is fetched without the request, unlike the other localized replies here, and
     	// its delete message is the whole response.
     	ADSResourceBundle rb = I18N.getInstance().getBundle();
     	long tabId = Long.valueOf(request.getParameter("TAB_ID"));
     	ReportsHandler.removeCustomTab(tabId);
     	CommonUtil.setResponseText(response,rb.getString("ads.reports.alert.delete_message"));
     }
     catch (Exception e)
     {
    	  logger.log(Level.SEVERE, e.getMessage(),e );
     }
     return null;
   }
 
 
 public ActionForward getReportsForCustomization(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
	 
     try
     {
    	 Long loginId = AuthUtil.getUserCredential().getLoginId();
    	 long productId = Long.valueOf(request.getParameter("PRODUCT_ID"));
    	 long tabId = Long.valueOf(request.getParameter("TAB_ID"));
    	 // Returns one product's reports for one tab, localized with the request's locale.
    	 CommonUtil.setResponseText (response,ReportsHandler.getReportsForCustomization(loginId,productId,tabId,I18NUtil.getLocale(request).toString()).toString());
     }
     catch (Exception e)
     {
    	  logger.log(Level.SEVERE, e.getMessage(),e );
     }
     return null;
 }
 
 
 public ActionForward setTabsOrder(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
     try
     {
    	 // tabDetails must be JSON array text; success writes no body, and any failure answers
    	 // with status 500.
    	 JSONArray tabDetails = new JSONArray(request.getParameter("tabDetails"));
    	 ReportsHandler.setTabsOrder(tabDetails);
     }
     catch (Exception e)
     {
    	  logger.log(Level.SEVERE, e.getMessage(),e );
    	  response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
     }
     return null;
   }
}
