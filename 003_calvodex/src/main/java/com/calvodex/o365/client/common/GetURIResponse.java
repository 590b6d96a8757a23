/*
 * Serves one of two kinds of request, chosen by the isResource parameter. In the first kind, it
 * reads a file under /webclient from the servlet context and writes it back Base64-encoded. In the
 * second kind, it looks up the named user and installs an authentication credential for that user.
 * It then either runs one of two compliance-data operations or forwards to the given url. The
 * forward uses a request wrapper, so parameters that are URL-safe Base64 reach the target already
 * decoded. Every failure is logged and answered with an error status rather than thrown.
 */
package com.calvodex.o365.client.common;

import com.adventnet.authentication.internal.WritableCredential;
import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.authentication.account.UserHandler;
import com.calvodex.o365.server.reports.handler.Log360ComplianceDataHandler;

import java.io.InputStream;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletRequestWrapper;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * execute writes the whole response itself and every path returns null, so Struts performs no
 * forward of its own after it.
 */
public class GetURIResponse extends Action{
    Logger logger = Logger.getLogger("O365Logger");

    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception 
    {
        try
        {   
            String url = request.getParameter("url");
            
            String isResource = request.getParameter("isResource");
            // Only a value that Boolean.parseBoolean reads as true, case ignored, takes the
            // resource branch; a missing or any other value falls through to the credential path.
            if(isResource != null && Boolean.parseBoolean(isResource))
            {
                // Both forms end under /webclient, e.g. "css/a.css" and "/css/a.css" both become
                // "/webclient/css/a.css".
                url = url.startsWith("/") ? "/webclient"+url : "/webclient/"+url;
                // Rejects any ".." path segment bounded by a slash, backslash or either end of the
                // string, e.g. "/webclient/../x" gives 400 before any resource is opened.
                if(url.matches(".*(^|[/\\\\])\\.\\.([/\\\\]|$).*"))
                {
                    response.sendError(HttpServletResponse.SC_BAD_REQUEST);
                    return null;
                }
                // getResourceAsStream yields null for a path that does not exist, and
                // try-with-resources closes the stream on every exit.
                try(InputStream in = request.getSession().getServletContext().getResourceAsStream(url))
                {
                    if(in == null)
                    {
                        logger.log(Level.WARNING,"Resource not found:"+url);
                        response.sendError(HttpServletResponse.SC_NOT_FOUND);
                        return null;
                    }
                    byte[] byteData = IOUtils.toByteArray(in);
                    // The whole resource is read into memory and written as Base64 text bytes,
                    // with no content type set here.
                    response.getOutputStream().write(Base64.encodeBase64(byteData)); 
                }
                catch(Exception e)
                {
                    // A read or write failure after the status was already committed only changes
                    // the status if nothing has been flushed yet.
                    logger.log(Level.SEVERE,"Error while returning resource:"+url,e);
                    response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                }
                return null;
            }
            String userName = request.getParameter("userName");
            String domainName = request.getParameter("domainName");
            String isProductUser = request.getParameter("isProductUser");
            // isProductUser must be present; without it equalsIgnoreCase throws, and the outer
            // catch answers 500.
            if(isProductUser.equalsIgnoreCase("true"))
            {
                domainName = CommonUtil.getApplicationDomainName();
            }
            // The lookup uses the possibly replaced domain, while the credential below always
            // carries the application domain.
            Long userId = UserHandler.getUserId(userName, domainName);
            WritableCredential cred = new WritableCredential();
            cred.setUserId(userId);
            cred.setLoginName(userName);
            cred.setHostName(request.getRemoteHost());
            cred.setDomainName(CommonUtil.getApplicationDomainName());
            // The credential is installed before the compliance operations or the forward run.
            AuthUtil.setUserCredential(AuthUtil.transform(cred));

            // Parameters sent as URL-safe Base64 are decoded transparently
            HttpServletRequestWrapper wrappedRequest = new HttpServletRequestWrapper(request)
            {
                @Override
                public String getParameter(String name)
                {
                    // The first value is taken from the parameter map; a name that is absent gives
                    // null.
                    String[] values = getParameterMap().get(name);
                    String value = (values != null) ? values[0] : null;
                    try
                    {
                        if(value != null)
                        {
                            String decodedValue = new String(Base64.decodeBase64(value),"UTF-8");
                            // The decoded text is accepted only if re-encoding it as URL-safe
                            // Base64 reproduces the sent value exactly; otherwise the value is
                            // returned as sent.
                            if(value.equals(Base64.encodeBase64URLSafeString(decodedValue.getBytes())))
                            {
                                value = decodedValue;
                            }
                        }
                    }
                    catch(Exception e)
                    {
                        // On a decode error the raw value is still returned.
                        logger.log(Level.INFO,"Error in GetURIResponse:getParameter:"+e);
                    }
                    return value;
                }
            };    

            // operation and both compliance handlers use the unwrapped request, so their
            // parameters are not Base64-decoded.
            String operation=request.getParameter("operation");
            if(operation!=null && operation.equalsIgnoreCase("getComplianceData"))
            {
                Log360ComplianceDataHandler.getResponseForLog360Request(request,response,userId);
                return null;
            }
            else if(operation!=null && operation.equalsIgnoreCase("exportComplianceData"))
            {
                Log360ComplianceDataHandler.exportData(request,response,userId);
                return null;
            }
            
            // Every occurrence of "/o365" is removed, e.g. "/o365/reports.do" becomes
            // "/reports.do"; a missing url throws here and ends in a 500.
            url = url.replace("/o365", "");
            request.getRequestDispatcher(url).forward(wrappedRequest, response);
        }
        catch(Exception ex)
        {
            // Any failure in the credential, operation or forward path is logged and turned into
            // status 500.
            logger.log(Level.SEVERE,"Error in GetURIResponse:execute:",ex);
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
        return null;
    }
}
