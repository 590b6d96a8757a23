/*
 * Struts action that picks the login view: the demoLogin forward when the license is a demo one,
 * otherwise loginPage, both resolved through the mapping's forward definitions.
 */
package com.calvodex.rmp.common;

import com.calvodex.rmp.licensing.LicenseUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class LoginController extends Action {

    public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
    String forward = new String("loginPage");
    boolean isDemo = LicenseUtil.isDemo();
    if (isDemo) {
        forward = new String("demoLogin");
    }
    return mapping.findForward(forward);
    
   }
}
