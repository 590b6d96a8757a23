/*
 * Struts dispatch action for the device enrollment pages. The default dispatch puts the enrollment
 * URL and the stored MDM step into request attributes and forwards to "pmConfig". sendMailToUsers
 * turns a posted JSON array of user GUIDs plus a domain name into an enrollment mail request and
 * forwards to "success" with the handler's response. Both methods log and swallow failures, so the
 * forward is returned even when the attributes were not set.
 */
package com.calvodex.ads.fw.mobile.mobilemanager.enrollment;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.mobile.mobilemanager.profile.ios.IOSProfileConfigHandler;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringEscapeUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;

public class DeviceEnrollment extends DispatchAction {

	private static Logger logger = Logger.getLogger(DeviceEnrollment.class.getName());

	@Override
	public ActionForward unspecified(ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest request, HttpServletResponse response) throws Exception {
		try {
			int localPort = request.getLocalPort();
			if (localPort == -1) {
				localPort = 0;
			}
			// DeviceEnrollHandler builds the URL from the port the request arrived on; if this
			// lookup throws, the step attribute below is never set.
			request.setAttribute("URL", DeviceEnrollHandler.getUrl(request.getLocalPort()));
			request.setAttribute("selected_mdm_step", IOSProfileConfigHandler.getStepfromDB());
		} catch (Exception e) {
			logger.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
		}
		return actionMapping.findForward("pmConfig");
	}

	public ActionForward sendMailToUsers(ActionMapping actionMapping, ActionForm actionForm, HttpServletRequest request, HttpServletResponse response) throws Exception {
		try {
			ADSResourceBundle rb = I18N.getInstance().getBundle(request);
			// The parameter arrives HTML-escaped, so it is unescaped before JSON parsing:
			// [&quot;a1&quot;,&quot;b2&quot;] becomes ["a1","b2"] and yields the array
			// {"a1","b2"}. A missing or malformed value throws and is only logged.
			JSONArray jArr = new JSONArray(StringEscapeUtils.unescapeHtml(request.getParameter("userGUID")));
			String[] userGuids = new String[jArr.length()];
			for (int i = 0; i < jArr.length(); i++) {
				userGuids[i] = jArr.get(i).toString();
			}
			String domainName = request.getParameter("DOMAIN_NAME");
			request.setAttribute("RESPONSE", DeviceEnrollHandler.sendMailToUsers(userGuids, domainName, rb).toString());
		} catch (Exception e) {
			logger.log(Level.WARNING, Arrays.toString(e.getStackTrace()));
		}
		return actionMapping.findForward("success");
	}
}
