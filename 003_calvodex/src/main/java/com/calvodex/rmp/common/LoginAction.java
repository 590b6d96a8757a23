/*
 * Servlet that handles account actions chosen by the "type" request parameter. Logout invalidates
 * the session, CHANGE_PASS changes the logged-in user's password, and GET_DEFAULT_PASSWORD returns
 * the default credential while it is still in use. A SystemParams row named IS_DEFAULT_PASSWORD
 * tracks whether the default password is in place. checkIsDefaultPassword creates that row as true
 * when it is missing, and a successful change sets it to false both in the table and in AppData.
 * Responses are written through RMPCommonUtil.getResponseStream.
 */
package com.calvodex.rmp.common;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.util.RMPAuditHandler;

import java.io.IOException;
import java.net.URLDecoder;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginAction extends HttpServlet 
{

  protected void doGet(HttpServletRequest req, HttpServletResponse res)
  {
    try
    {
      // Any other type value falls through and writes no response body; exceptions are only
      // printed.
      if(req.getParameter("type").equals("LOGOUT"))
      {
        req.getSession().invalidate();
        res.getWriter().print(true);
      }
      else if(req.getParameter("type").equals("CHANGE_PASS"))
      {
        changeAppPassword(req, res);
      }
      else if(req.getParameter("type").equals("GET_DEFAULT_PASSWORD"))
      {
        getDefaultPassword(req, res);
      }
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
    }
  }
  protected void doPost(HttpServletRequest req, HttpServletResponse res) throws ServletException, IOException {
    doGet(req, res);
  }
  /**
   * Returns the stored flag text, or "true" after creating the row on first use; returns null if
   * the lookup or insert throws.
   */
  public static String checkIsDefaultPassword()
  {
    try
    {
      Criteria passCriteria = new Criteria(Column.getColumn("SystemParams","PARAM_NAME"), "IS_DEFAULT_PASSWORD", QueryConstants.EQUAL, false);
      DataObject dataObject =  CommonUtil.getPersistence().get("SystemParams",passCriteria);
      String isDefaultPassword = "";
      if(dataObject.isEmpty())
      {
       Row symParamRow = new Row("SystemParams");
       symParamRow.set("PARAM_NAME", "IS_DEFAULT_PASSWORD");
       // Seeded as true so a fresh install counts as still using the default password.
       symParamRow.set("PARAM_VALUE", true);
       dataObject.addRow(symParamRow);
       CommonUtil.getPersistence().add(dataObject);
       isDefaultPassword = "true";
      }
      else
      {
       Row row = dataObject.getFirstRow("SystemParams");
       String paramValue = (String)row.get("PARAM_VALUE");
       isDefaultPassword = paramValue;
      }
     return  isDefaultPassword;
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
    }
    return null;
  }
  
  private void changeAppPassword(HttpServletRequest req, HttpServletResponse res) throws IOException, JSONException {
    
    JSONObject jsonObj = new JSONObject();
    HttpSession ses = req.getSession();
    
    try
    {
      res.setContentType("application/json;charset=utf-8");
      // The req parameter is URL-decoded JSON that must carry oldPwd and newPwd; the session must
      // hold LOGIN_NAME and DOMAIN_NAME.
      JSONObject obj = new JSONObject(URLDecoder.decode(req.getParameter("req") , "utf-8"));
      AuthUtil.changePassword(ses.getAttribute("LOGIN_NAME").toString(), "System", obj.get("oldPwd").toString(), obj.get("newPwd").toString(), ses.getAttribute("DOMAIN_NAME").toString());
      
      // Mark IS_DEFAULT_PASSWORD in SystemParams as false
      Criteria passCriteria = new Criteria(Column.getColumn("SystemParams","PARAM_NAME"), "IS_DEFAULT_PASSWORD", QueryConstants.EQUAL, false);
      DataObject dataObject =  CommonUtil.getPersistence().get("SystemParams",passCriteria);
      // Expects the row created by checkIsDefaultPassword; the flag changes only after
      // changePassword returns without throwing, because any exception jumps to the catch.
      Row row = dataObject.getFirstRow("SystemParams");
      row.set("PARAM_VALUE", false);
      dataObject.updateRow(row);
      CommonUtil.getPersistence().update(dataObject);
      
      jsonObj.put("isSuccess", "true");
      AppData.isDefaultPassword =  "false";
      RMPAuditHandler.prepareSettingsAuditObject(ses.getAttribute("LOGIN_NAME").toString(), 49, "Default Account", "Success", null);
      res.getWriter().print(RMPCommonUtil.getResponseStream(jsonObj));
    }
    catch(Exception e)
    {
      e.printStackTrace();
      jsonObj.put("isSuccess", "false");
      // Password policy errors keep their message; anything else is reported as Unknown_Exception,
      // and that text also becomes the audit status.
      if(e.getClass().getName().equals("com.adventnet.authentication.PasswordException"))
      {
       jsonObj.put("errorMsg", e.getMessage());
      }
      else
      {
       jsonObj.put("errorMsg", "Unknown_Exception");
      }
      RMPAuditHandler.prepareSettingsAuditObject(ses.getAttribute("LOGIN_NAME").toString(), 49, "Default Account", jsonObj.getString("errorMsg"), null);
      res.getWriter().print(RMPCommonUtil.getResponseStream(jsonObj));
    }
  }
  
  private void getDefaultPassword(HttpServletRequest req, HttpServletResponse res) throws Exception {
    
    JSONObject jsonObj = new JSONObject();
    try
    {
      // Matches only while the flag row holds true, so after a password change the response is an
      // empty JSON object.
      Criteria passCriteria = new Criteria(Column.getColumn("SystemParams","PARAM_NAME"), "IS_DEFAULT_PASSWORD", QueryConstants.EQUAL);
               passCriteria = passCriteria.and(new Criteria(Column.getColumn("SystemParams","PARAM_VALUE"), true, QueryConstants.EQUAL));
      
      DataObject dataObject =  CommonUtil.getPersistence().get("SystemParams",passCriteria);
      if(!dataObject.isEmpty())
      {
        jsonObj.put("password", "admin");
      }
    }
    catch(Exception ex)
    {
      ex.printStackTrace();
    }
    // Written even after an exception, in which case the object is empty.
    res.getWriter().print(RMPCommonUtil.getResponseStream(jsonObj));
  }
}
