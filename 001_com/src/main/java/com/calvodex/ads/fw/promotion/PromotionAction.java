/*
 * Serves the footer promotion through Struts dispatch methods that write the response themselves
 * and return no forward. getFooterPromotion stores the promotion's local image name in the
 * session. getPromotionImage reads that name back, so it must run after getFooterPromotion in a
 * session. updatePromotionViewStatus audits a view or a close, and a close sets a session flag
 * that stops later lookups.
 */
package com.calvodex.ads.fw.promotion;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONObject;

public class PromotionAction extends DispatchAction implements PromotionConstants{
	
	static Logger logger = Logger.getLogger("ADSLogger");

	//Used for Footer Notification
	
	public ActionForward getFooterPromotion(ActionMapping mapping, ActionForm form,HttpServletRequest request,HttpServletResponse response) 
	{
		// Only updatePromotionViewStatus sets this flag; null means nothing has been closed in
		// this session yet.
		Boolean isPromotionClosed = (Boolean) request.getSession().getAttribute("FOOTER_PROMOTION_CLOSED");
		JSONObject responseJSON = new JSONObject();
		
		if(isPromotionClosed == null || isPromotionClosed == false) 
		{
			Long userId = AuthUtil.getUserCredential().getUserId();
			JSONObject footerPromotion = PromotionHandler.getFooterPromotion(userId);
			
			try 
			{
				// storeImage drops IMAGE_URL when the download fails, so such a promotion is
				// answered with an empty JSON object.
				if(footerPromotion != null && footerPromotion.has(IMAGE_URL)) 
				{
					request.getSession().setAttribute(IMAGE_URL, footerPromotion.getString(IMAGE_URL));
					responseJSON = footerPromotion;
				}
			}
			catch(Exception e) 
			{
				e.printStackTrace();
			}	
		}
		
		CommonUtil.setResponseJSON(response, responseJSON.toString());
		return null;
	}
	
	public ActionForward updatePromotionViewStatus(ActionMapping mapping, ActionForm form,HttpServletRequest request,HttpServletResponse response) 
	{
		String promotionId = request.getParameter("promotionId");
	    // A missing or non-numeric statusFlag makes parseLong throw before anything is recorded.
	    Long statusFlag = Long.parseLong(request.getParameter("statusFlag"));
	    Long userId = AuthUtil.getUserCredential().getUserId();
	    
	    if(statusFlag == PromotionConstants.STATUS_VIEWED) 
	    {
	    	PromotionHandler.updateFooterViewCount(promotionId);	
	    }
	    else 
	    {
	    	// Any status other than 1 (viewed), such as 2 (closed), hides the footer for the rest
	    	// of the session.
	    	request.getSession().setAttribute("FOOTER_PROMOTION_CLOSED", true);
	    }
	    
	    PromotionHandler.addPromotionAudit(userId, promotionId, statusFlag);
		return null;
	}
	
	public ActionForward getPromotionImage(ActionMapping mapping, ActionForm form,HttpServletRequest request,HttpServletResponse response) 
	{
		try 
		{
			String imageURL = (String) request.getSession().getAttribute(IMAGE_URL);
			IOUtils.write(PromotionHandler.getPromotionImage(imageURL),response.getOutputStream());
		}	   
		catch(Exception e) 
		{
			e.printStackTrace();
		}
			
		return null;
	}

}
