/*
 * Handles Struts dispatch requests that report whether integrated companion products can be
 * reached and whether their connections suit the current page. Each handler gathers product
 * settings or request parameters and calls JumpToHandler to test connections or compare statuses.
 * It then writes JSON or a single word straight to the response through
 * CommonUtil.setResponseText, returning null or a null forward instead of rendering a page.
 * getServerStatus also inspects the target's certificate through TrustStoreUtil, with
 * certNameMatches handling wildcard names.
 */
package com.calvodex.ads.fw.util.jumpto;

import com.calvodex.ads.fw.appspane.AppsPaneAction;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.ssl.TrustStoreUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;

import java.net.URL;
import java.text.MessageFormat;
import java.util.Iterator;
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

public class JumpToAction extends DispatchAction
{
	private static boolean statusChanged = false;
	private Logger logger = Logger.getLogger("ADSLogger");
	/**
	 * Only entries carrying IS_INTEGRATED are returned; testConnection with false reports failure
	 * by throwing, which is what marks a product down. An exception outside the inner try, such as
	 * a missing URL or TARGET key, ends the loop, but the products collected so far are still
	 * written.
	 */
	public ActionForward checkServerAvailability(ActionMapping actionmapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response)
	{
		JSONObject connectionSettings = JumpToHandler.getProductSettingsWPC(request);
		JSONObject settings=null;
		JSONArray integratedProducts = new JSONArray();
		Iterator itr=null;
		String key=null,arrowClass=null,toolTipMsg=null;
		try
		{
			ADSResourceBundle i18n = I18N.getInstance().getBundle(request);
			itr=connectionSettings.keys();
			while(itr.hasNext())
			{
				key=(String)itr.next();
				settings=connectionSettings.getJSONObject(key);
				if(settings.has("IS_INTEGRATED")){
					try
					{
						JumpToHandler.testConnection(settings,false);
						arrowClass="adsServerUp";
						toolTipMsg=i18n.getString("ads.admin.integration_settings.server_up");
					}
					catch(Exception e)
					{
						arrowClass="adsServerDown";
						toolTipMsg=i18n.getString("ads.admin.integration_settings.server_down");
					}
					// The stored DISPLAY_NAME is used as a resource key and replaced by its
					// localized text.
					settings.put("DISPLAY_NAME",i18n.getString(settings.getString("DISPLAY_NAME")));
					settings.put("SERVER_STATUS",arrowClass);
					settings.put("TOOL_TIP",toolTipMsg);
					settings.put("LINK", settings.getString("URL"));
					settings.put("TARGET", settings.getString("TARGET"));
					integratedProducts.put(settings);
				}
			}
		}
		catch(Exception e)
		{	
			logger.log(Level.FINE," ", e);
		}
		CommonUtil.setResponseText(response,integratedProducts.toString());
		return null;
	}

	/**
	 * When PRODUCT_NAME names this product, the response is an empty object; a missing parameter
	 * throws a NullPointerException that is logged, and whatever was put so far is still written.
	 */
	public ActionForward getServerStatus(ActionMapping actionmapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response)
	{		
		Logger logger = Logger.getLogger("ADSLogger");
		JSONObject productStatus = new JSONObject();
		try
		{
			if(!request.getParameter("PRODUCT_NAME").equalsIgnoreCase(CommonUtil.getProductName()))
			{
				ADSResourceBundle i18n = I18N.getInstance().getBundle(request);
				if(!JumpToHandler.testConnection(request.getParameter("URL"))){
					productStatus.put("SERVER_STATUS","status-alert mini-status-alert status-alert-danger");				
					productStatus.put("SERVER_STATUS_ICON","fw-common-icon fw-icn-status-alert-danger");
					productStatus.put("SERVER_STATUS_MSG",i18n.getString("ads.home.layout.container.server_unable_to_service"));					
				}
				else
				{
					// Reachable targets start as warnings; the checks below only attach a message,
					// and if none applies the warning classes go out without SERVER_STATUS_MSG.
					productStatus.put("SERVER_STATUS","status-alert mini-status-alert status-alert-warning");				
					productStatus.put("SERVER_STATUS_ICON","fw-common-icon fw-icn-status-alert-warning");
					URL parent=new URL(request.getRequestURL().toString());
					URL child=new URL(request.getParameter("URL"));
					String parentHost=parent.getHost();
					String parentProtocol=parent.getProtocol();
					String childHost=child.getHost();
					String childProtocol=child.getProtocol();
					// An HTTPS page linking to HTTP is checked first. For HTTPS targets a
					// certificate name mismatch takes precedence over a host mismatch with this
					// page, which is skipped for wildcard certificates, and only then is a
					// certificate EXCEPTION key shown; each message fills {0} with the target URL.
					if(parentProtocol.equalsIgnoreCase("HTTPS") && childProtocol.equalsIgnoreCase("HTTP"))
					{
						productStatus.put("SERVER_STATUS_MSG",MessageFormat.format(i18n.getString("ads.admin.integration_settings.message.mismatch_protocol"),child.toString()));
					}
					else if(childProtocol.equalsIgnoreCase("HTTPS"))
					{
						JSONObject certDetails=TrustStoreUtil.getCertificateDetails(child.toString());
						String certHost=certDetails.getString("CN");
						if(!certNameMatches(certHost, childHost))
						{
							productStatus.put("SERVER_STATUS_MSG",MessageFormat.format(i18n.getString("ads.admin.integration_settings.message.mismatch_certificate_name"),child.toString()));
						}
						else if(!certHost.startsWith("*.") && !parentHost.equalsIgnoreCase(childHost))
						{
							productStatus.put("SERVER_STATUS_MSG",MessageFormat.format(i18n.getString("ads.admin.integration_settings.message.mismatch_server_name"),child.toString()));
						}
						else if(certDetails.has("EXCEPTION"))
						{
							productStatus.put("SERVER_STATUS_MSG",MessageFormat.format(i18n.getString(certDetails.getString("EXCEPTION")),child.toString()));
						}
					}
				}
			}
		}
		catch(Exception e)
		{
			logger.log(Level.INFO,"Exception in getServerStatus :" + e.getMessage());
		}
		CommonUtil.setResponseText(response,productStatus.toString());
		return null;
	}
	/**
	 * A plain name must equal the host, ignoring case, and a wildcard covers exactly one leading
	 * label. For *.example.com the suffix is .example.com (12 chars): app.example.com gives
	 * labelEnd 3 with its first dot at 3, so it matches. a.b.example.com fails because its first
	 * dot is at 1, and example.com fails because labelEnd is -1.
	 */
	private static boolean certNameMatches(String certHost, String childHost)
	{
		if(!certHost.startsWith("*."))
		{
			return certHost.equalsIgnoreCase(childHost);
		}
		String suffix = certHost.substring(1);
		int labelEnd = childHost.length() - suffix.length();
		return labelEnd > 0 && childHost.regionMatches(true, labelEnd, suffix, 0, suffix.length()) && childHost.indexOf('.') == labelEnd;
	}
	/**
	 * Writes success only when the URL is reported reachable; a false result or an exception both
	 * produce error.
	 */
	public ActionForward testConnection(ActionMapping actionmapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response)
	{
		String url = request.getParameter("URL");
		try
		{	
			if(JumpToHandler.testConnection(url))
			{
				CommonUtil.setResponseText(response,"success");
				return null;	
			}
		}
		catch(Exception e)
		{
			logger.log(Level.FINE," ", e);
		}
		CommonUtil.setResponseText(response,"error");
		return null;
	}
	/**
	 * On failure the stack trace is printed and no response text is written.
	 */
	public ActionForward getIntegratedProducts(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		JSONArray integratedProductsArray = null;
		try
		{
			integratedProductsArray = JSONUtil.sortJSONArray(JumpToHandler.getProductSettingsWOP(request));
			CommonUtil.setResponseText(response, integratedProductsArray.toString());
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return mapping.findForward(null);
	}
	public ActionForward pullConnectionResult(ActionMapping actionmapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response)
	{
		JSONObject clientStatus=null;
		JSONObject retObj=new JSONObject();
		try
		{
			clientStatus = JSONUtil.convertRequestToJSON(request);
			// mTCall is removed so that it is not among the values hasStatusChanged compares.
			clientStatus.remove("mTCall");
			retObj.put("STATUS_CHANGED", false);
			if(JumpToHandler.hasStatusChanged(clientStatus))
			{
				// Parsing a copy from toString yields a separate object, so adding STATUS_CHANGED
				// leaves the handler's data untouched; otherwise the reply is only STATUS_CHANGED
				// false.
				retObj = new JSONObject(JumpToHandler.getTestConnectionData().toString());
				retObj.put("STATUS_CHANGED", true);
			}
			CommonUtil.setResponseText(response, retObj.toString());
		}
		catch(Exception e)
		{
			logger.log(Level.FINE," ", e.getMessage());
		}
		return null;
	}

	/**
	 * Each integrated entry is tested against the URL built by CommonUtil.constructURL, with a
	 * limit of 2500, and marked up or down in place; any exception ends the loop and nothing is
	 * written.
	 */
	public ActionForward getIntegratedProductsStatus(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		JSONArray integratedProductsArray = null;
		try
		{
			integratedProductsArray = JSONUtil.sortJSONArray(JumpToHandler.getProductSettingsWOP(request));
			String arrowClass=null;
			JSONObject json =null;
			for(int i=0;i<integratedProductsArray.length();i++)
			{
				json=integratedProductsArray.getJSONObject(i);
				if(json.has("IS_INTEGRATED"))
				{
					arrowClass=JumpToHandler.testConnection(CommonUtil.constructURL(json).toString(), 2500) ? "up" : "down";
					json.put("SERVER_STATUS",arrowClass);
					json.put("TARGET", json.getString("TARGET"));
					integratedProductsArray.put(i, json);
				}
			}
			CommonUtil.setResponseText(response, integratedProductsArray.toString());
		}
		catch(Exception e)
		{
			e.printStackTrace();
		}
		return mapping.findForward(null);
	}
	/**
	 * Delegates to a new AppsPaneAction; a failure's stack trace is printed and the exception is
	 * rethrown to Struts.
	 */
	public ActionForward securityTokenValidator(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception
	{
		try
		{
			new AppsPaneAction().securityTokenValidator(mapping, form, request, response);
		}
		catch(Exception e)
		{
			e.printStackTrace();
			throw e;
		}
		return mapping.findForward(null);
	}
}
