/*
 * Chooses the login screen's Struts forward: "demoLogin" when CommonUtil reports a demo setup,
 * otherwise "loginPage".
 */
package com.calvodex.o365.client.common;

import com.calvodex.ads.fw.util.CommonUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class LoginAction extends Action{
    @Override
    public ActionForward execute(ActionMapping mapping, ActionForm aform, HttpServletRequest request, HttpServletResponse response) throws Exception {
        // Both names must be forwards in this action's mapping, since findForward returns null for
        // an unknown name.
        String forward = CommonUtil.isDemo() ? "demoLogin" : "loginPage";
        return mapping.findForward(forward);
    }
}
