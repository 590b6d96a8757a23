/*
 * Servlet filter that prepares each request: it sets the encoding and records usage. In integrated
 * mode it also turns the single sign-on cookie into a thread credential and delegation object
 * before passing the request on. In integrated mode, requests under the RestAPI/WC prefixes that
 * carry no valid credential get a 401 and never reach the chain. The finally block clears both
 * thread-bound values, so nothing set here carries over to the next request on the same thread.
 */
package com.calvodex.o365.client.filter;

import com.adventnet.authentication.Credential;
import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.i18n.I18NUtil;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.metrack.METrackHandler;

import java.util.logging.Logger;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public class O365Filter implements Filter {
	private static Logger out = Logger.getLogger("O365Logger");
	private FilterConfig filterConfig = null;


	@Override
	public void init(FilterConfig filterconfig) {
		this.filterConfig = filterconfig;
	}

	@Override
	public void destroy() {
	}

	@Override
	public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse,FilterChain filterchain) throws ServletException
	{
		try {
			ProductHandler.setProductEncoding(servletRequest,servletResponse);
			METrackHandler.getInstance().trackUsage(servletRequest);
			if(ProductHandler.isIntegratedProduct)
			{
				HttpServletRequest hreq = (HttpServletRequest) servletRequest;
				Credential credential = APIAuthorization.getCredentialFromSSOToken(hreq);   
		        if (credential != null && !credential.isEmpty())
		        {
		        	HDTAuthObject authObject = com.calvodex.o365.server.delegation.HDTAuthObject.getHDTAuthObject(credential.getUserId());
					// A session already exists at this point, since getCredentialFromSSOToken
					// returns null without one.
					HttpSession httpSession = hreq.getSession(true);
					// The locale is recomputed only when the session object is new or belongs to
					// another user; otherwise this method does not set defaultLocale on the
					// freshly fetched object.
					if(httpSession.getAttribute("HDT_AUTH_OBJECT")== null || !((HDTAuthObject)httpSession.getAttribute("HDT_AUTH_OBJECT")).getUserId().equals(credential.getUserId())) //NO OUTPUTENCODING
					{
						httpSession.setAttribute("HDT_AUTH_OBJECT", authObject);
						String localeName = null;
						Long localeId = I18NUtil.getLocaleId(credential.getUserId());
						if(localeId != null)
						{
							if(localeId == 1L)
							{
								authObject.defaultLocale = hreq.getLocale().toString().equalsIgnoreCase("ja") ? I18NUtil.getLocale("ja_JP") : I18NUtil.getLocale("en_US"); //NO I18N
							}
							else
							{
								authObject.defaultLocale = I18NUtil.getLocale(localeId); 
							}
						}
						else
						{
							String prodLocale = I18NUtil.getProductLocale().toString();

							if (prodLocale.equalsIgnoreCase("--_--") && hreq.getLocale().toString().equalsIgnoreCase("ja") || prodLocale.equalsIgnoreCase("ja_JP")) 
							{
								localeName = "ja_JP"; //NO I18N
							}
							authObject.defaultLocale = I18NUtil.getLocale(localeName);
						}
					}
					// Both values stay bound for the rest of the chain and are cleared in finally.
					AuthUtil.setUserCredential(credential);
			        httpSession.setAttribute("AAA_SYSTEM_SETTINGS", new JSONObject().put("USER_LOCALE", authObject.defaultLocale));
					HDTAuthHandler.setAuthObject(authObject);
				}
				else
				{
					// Only these two URI prefixes are rejected; any other path without a
					// credential continues down the chain.
					if(hreq.getRequestURI().startsWith("/RestAPI/WC") ||hreq.getRequestURI().startsWith("/o365/RestAPI/WC"))
					{
						((HttpServletResponse)servletResponse).sendError(401, "Unauthenticated");
						return;
					}
				}
			}
			
			filterchain.doFilter(servletRequest,servletResponse);
		} 
		catch (Exception e)
		{
			// Every failure, including failures from later filters in the chain, has its stack
			// trace printed and is wrapped as a ServletException.
			e.printStackTrace();
			throw new ServletException(e);
		}
		finally 
		{
			AuthUtil.flushCredentials();
			HDTAuthHandler.flushAuthObject();
		}
	}

}
