/*
 * Servlet filter that, on every request, pins the JSTL localization context to the en-US resource
 * bundle and sets a UTF-8 charset before passing the request on. When the session's isSet flag is
 * true, it clears the flag. If the request is also for /clientSync and its referer points at this
 * server over http or https, it redirects back to that referer instead of continuing the chain.
 * Errors are logged and rethrown.
 */
package com.calvodex.rmp.common;

import com.calvodex.rmp.common.i18n.ResourceBundleMgr;
import com.calvodex.rmp.common.i18n.RmpResourceBundle;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.Locale;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.jsp.jstl.core.Config;
import javax.servlet.jsp.jstl.fmt.LocalizationContext;

public class ProductSettings implements Filter{
	public void init(FilterConfig filterconfig){}
	public void destroy(){}
	
	public void doFilter(ServletRequest servletrequest, ServletResponse servletresponse, FilterChain filterchain )throws IOException, ServletException
	{
		try
		{	
			HttpServletRequest request = (HttpServletRequest)servletrequest;
			request.getSession().getServletContext();
			HttpSession session = request.getSession();
			// The locale is fixed, so the language the client asks for has no effect on the bundle
			// chosen.
			Locale currentlocale = new Locale("en", "US");			
			RmpResourceBundle rbundle = ResourceBundleMgr.getInstance().getBundle(currentlocale);
			LocalizationContext lContext = new LocalizationContext(rbundle, currentlocale);
			Config.set(servletrequest, javax.servlet.jsp.jstl.core.Config.FMT_LOCALIZATION_CONTEXT, lContext);
			
			
			Boolean isNewSession = (Boolean)session.getAttribute("isSet");
			servletresponse.setContentType("null;charset=utf-8");
			if ((isNewSession != null)&&(isNewSession.booleanValue())){
				// The flag is cleared before the path check, so each setting of the flag allows at
				// most one redirect, even when no redirect happens.
				session.setAttribute("isSet",false);
				String path = request.getServletPath();
				String referer = request.getHeader("referer");
				// The referer comes from the client, so the redirect goes only to a URL whose host
				// matches this server's name.
				if((path!=null) && (path.equals("/clientSync")) && isSameHost(request, referer)){
					HttpServletResponse response = (HttpServletResponse) servletresponse;
					response.sendRedirect(referer); 
					return;
				}
			} 
			filterchain.doFilter(servletrequest,servletresponse);	
		}
		catch(Exception ex)
		{
			ex.printStackTrace();
			LogWriter.general.info("ProductSettings : "+((HttpServletRequest)servletrequest).getServletPath()+ex);
			// Rethrowing after logging lets the container still see and handle the failure.
			throw ex;
		}
	}

	private static boolean isSameHost(HttpServletRequest request, String url)
	{
		if (url == null) {
			return false;
		}
		try {
			URI uri = new URI(url);
			String scheme = uri.getScheme();
			// Only the scheme and host are compared, so the port and path are ignored; a relative
			// referer has a null scheme and host and is rejected.
			return scheme != null && (scheme.equalsIgnoreCase("http") || scheme.equalsIgnoreCase("https"))
					&& uri.getHost() != null && uri.getHost().equalsIgnoreCase(request.getServerName());
		} catch (URISyntaxException e) {
			return false;
		}
	}
}
