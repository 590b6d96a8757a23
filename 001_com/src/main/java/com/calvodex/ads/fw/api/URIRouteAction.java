/*
 * Forwards an incoming request's parameters to a product's REST endpoint through RestAPI and
 * relays the returned bytes to the client. Parameters are encoded and extended with the locale and
 * includeHeaders before the call. The returned headers then pick the output path: a download when
 * content-disposition is present, a resource, report or text body for non-action calls, or JSON
 * inspection for actions. Failures are logged, and an upstream 401 message becomes an HTTP 401.
 */
package com.calvodex.ads.fw.api;

import com.calvodex.ads.fw.i18n.I18NUtil;

import java.net.URLEncoder;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

public class URIRouteAction extends Action
{
    private static Logger out = Logger.getLogger("ADSLogger");
	/**
	 * Keys are matched as substrings anywhere in the request URL, so the first key in the JSON
	 * object's iteration order that matches sets the content type.
	 */
	private static JSONObject resourceContentTypeMap = new JSONObject();
	static{
		try{
			resourceContentTypeMap.put("png","image/png;charset=UTF-8");
			resourceContentTypeMap.put("gif","image/gif;charset=UTF-8");
			resourceContentTypeMap.put("jpg","image/jpg;charset=UTF-8");
			resourceContentTypeMap.put("css","text/css");
			resourceContentTypeMap.put(".js","text/javascript;charset=UTF-8");
			resourceContentTypeMap.put("woff","font/woff;charset=UTF-8");					
			resourceContentTypeMap.put("ttf","font/ttf;charset=UTF-8");					
			resourceContentTypeMap.put("eot","font/eot;charset=UTF-8");					
		}catch(Exception e){
			out.log(Level.INFO,"",e);
		}
	}
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
    {
    	try{
			String requestURL = (request.getParameter("url") != null)? request.getParameter("url"):request.getRequestURI();
			String locale = I18NUtil.getLocale(request).toString();
			// productId is required: a missing or non-numeric value throws here, and the outer
			// catch only logs it, leaving the response empty.
			Long productId = Long.parseLong(request.getParameter("productId"));
			boolean isResource= Boolean.parseBoolean(request.getParameter("isResource"));
			// Resource requests skip the login check, while every other request without a
			// principal gets the plain text "session expired".
			if(!isResource && request.getUserPrincipal() == null){
				response.setContentType("text/html");
				response.getWriter().write("session expired");
				return null;
			}
			String reportType = request.getParameter("reportType");
			String fileFormat = request.getParameter("FILE_FORMAT");
			boolean isAction = Boolean.valueOf(request.getParameter("isAction"));

			// FILE_FORMAT overrides reportType, and any non-null report type later makes the body
			// be written as raw bytes.
			if(fileFormat != null ){
				reportType = fileFormat;
			}
			Enumeration<String> reqParams  = request.getParameterNames();
			Properties params = new Properties();
			Integer readTimeout = null;
			while(reqParams.hasMoreElements()){
				String key = reqParams.nextElement();
				// Most values are sent as URL-safe Base64 and the three control keys are
				// URL-encoded, so "a b" becomes "YSBi" under key "name" but "a+b" under "url".
				if(!(key.equalsIgnoreCase("url") || key.equalsIgnoreCase("isResource") || key.equalsIgnoreCase("isAction"))){
					params.put(key,Base64.encodeBase64URLSafeString(request.getParameter(key).getBytes("UTF-8")));					
				}else{
					params.put(key,URLEncoder.encode(request.getParameter(key),"UTF-8"));					
				}		

				// The timeout is still forwarded as an encoded parameter, and an unparsable value
				// leaves readTimeout null for RestAPI.
				if(key.equals("SET_READ_TIMEOUT")){
					try{
						readTimeout = Integer.parseInt(request.getParameter(key));
					}catch(Exception ex){
						out.log(Level.INFO,"Exception while parsing readTimeout");
					}		
				}		
			}
			// Put after the loop so they overwrite any request parameter with the same name.
			params.put("locale",locale);
			params.put("includeHeaders", "true");
			RestAPI restAPI = new RestAPI(readTimeout);
			byte[] responseData = restAPI.getConnectionData(productId,"GET_URI_RESPONSE",params);
			JSONObject responseHeaders = restAPI.getResponseHeaders();
			if(responseHeaders.has("content-disposition")){
				response.setHeader("content-type",responseHeaders.getString("content-type"));
				String contentDisposition = responseHeaders.getString("content-disposition");
				// Rewriting inline to attachment makes the browser download the file, and the
				// early return skips every later branch.
				if(contentDisposition.contains("inline;")){
					contentDisposition = contentDisposition.replaceFirst("inline","attachment");
				}
				response.setHeader("content-disposition",contentDisposition);
				response.getOutputStream().write(responseData);
				return null;
			}
			if(!isAction){
				Iterator iterator = resourceContentTypeMap.keys();
				while(iterator.hasNext()){
					String resourceType = (String)iterator.next();
					if(requestURL.contains(resourceType)){
						response.setContentType(resourceContentTypeMap.getString(resourceType));		
						response.setHeader("Cache-Control", "max-age=86400");					
						break;
					}
				}
				// Order decides the body: reports are written raw, resources are Base64-decoded,
				// and otherwise the upstream content type replaces any type set from the URL
				// match.
				if(reportType != null){
					response.getOutputStream().write(responseData);					
				}
				else if(isResource){
					response.getOutputStream().write(Base64.decodeBase64(responseData));					
				}
				else{
					response.setContentType(responseHeaders.optString("content-type","text/plain"));				
					response.getWriter().println(new String(responseData,"UTF-8"));
				}
			}else{
				try{
					// For JSON objects, hashChange yields a 307 redirect to redirectLocation,
					// while an error key is only logged and nothing is written.
					if(responseHeaders.has("content-type") && responseHeaders.getString("content-type").contains("json")){
						String responseString = new String(responseData,"UTF-8");
						if(responseString.startsWith("{")){
							JSONObject resp = new JSONObject(responseString);
							if(resp.has("hashChange")){
								response.setStatus(HttpServletResponse.SC_TEMPORARY_REDIRECT);
								response.setHeader("Location",resp.getString("redirectLocation"));
								response.getOutputStream().write("redirecting...".getBytes());
							}
							else if(resp.has("error")){
								out.log(Level.INFO," Request failed for URL : "+requestURL+"with error : "+resp.getString("error"));
							}
							else{
								response.getWriter().println(responseString);
							}
						}else{
							response.getWriter().println(responseString);
						}
					}
					else{
						response.getWriter().println(new String(responseData,"UTF-8"));
					}
				}catch(Exception e){
					out.log(Level.INFO,"Exception while parsing response for url : "+requestURL);
					// Rethrown so the outer handler can still check for a 401.
					throw e;
				}
				return null;
			}
    	}catch(Exception e){
    		String errorMessage = e.getMessage();
    		// A 401 is detected only through the exception message text, so any other failure just
    		// ends in a log line.
    		if(errorMessage != null && errorMessage.contains("Server returned HTTP response code: 401")){
    			try{
    				response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
    			}catch(Exception e1){
    				out.log(Level.INFO,"Exception in URIRouteAction:sendError()::"+e.getMessage());
    			}
    		}
    		out.log(Level.INFO,"Exception in URIRouteAction:execute()::"+e.getMessage());
		}
        return null;
    }
}
