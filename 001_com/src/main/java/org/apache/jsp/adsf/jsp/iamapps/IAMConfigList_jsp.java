/*
 * Renders the configuration list page for one IAM application. It reads the app properties, host
 * map, policies and status flags that an earlier handler put on the request, plus the APP_ID and
 * APP_NAME parameters, and writes HTML with a status banner, header buttons and a table holding
 * one row per host. For the "ad" application it first walks every host and stores a comma-joined
 * list of linked policy names under "policyString", which the table rows read later. Three tooltip
 * helpers borrow message tags from a pool that _jspInit creates and _jspDestroy releases. Failures
 * while rendering fall into a single Throwable handler.
 */
package org.apache.jsp.adsf.jsp.iamapps;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.util.StrUtil;

import java.text.MessageFormat;
import java.util.Iterator;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public final class IAMConfigList_jsp extends org.apache.jasper.runtime.HttpJspBase
    implements org.apache.jasper.runtime.JspSourceDependent,
                 org.apache.jasper.runtime.JspSourceImports {

  /**
   * Shared by every instance; it hands out and takes back the PageContext used for each request.
   */
  private static final javax.servlet.jsp.JspFactory _jspxFactory =
          javax.servlet.jsp.JspFactory.getDefaultFactory();

  /**
   * Lists the three fragment files this page includes, so the container can track changes to them;
   * filled once in the static block and returned as is by getDependants.
   */
  private static java.util.Map<java.lang.String,java.lang.Long> _jspx_dependants;

  static {
    _jspx_dependants = new java.util.HashMap<java.lang.String,java.lang.Long>(3);
    _jspx_dependants.put("/adsf/jsp/common/jspf/TagLibImports.jspf", Long.valueOf(1545308221000L));
    _jspx_dependants.put("/adsf/jsp/common/components/DialogBox.jspf", Long.valueOf(1545308221000L));
    _jspx_dependants.put("/adsf/jsp/common/jspf/JQueryImports.jspf", Long.valueOf(1545308221000L));
  }

  /**
   * Package and class import sets reported through getPackageImports and getClassImports; both are
   * filled once at class load and never changed afterwards.
   */
  private static final java.util.Set<java.lang.String> _jspx_imports_packages;

  private static final java.util.Set<java.lang.String> _jspx_imports_classes;

  static {
    _jspx_imports_packages = new java.util.HashSet<java.lang.String>();
    _jspx_imports_packages.add("javax.servlet");
    _jspx_imports_packages.add("com.calvodex.ads.fw.i18n");
    _jspx_imports_packages.add("org.json");
    _jspx_imports_packages.add("javax.servlet.jsp");
    _jspx_imports_packages.add("javax.servlet.http");
    _jspx_imports_classes = new java.util.HashSet<java.lang.String>();
    _jspx_imports_classes.add("java.util.Iterator");
    _jspx_imports_classes.add("java.text.MessageFormat");
    _jspx_imports_classes.add("com.calvodex.ads.fw.iamapps.IAMConstants");
    _jspx_imports_classes.add("com.calvodex.ads.fw.util.StrUtil");
  }

  /**
   * Pool of fmt:message tag handlers; it is created in _jspInit, borrowed and returned by the
   * three tooltip helpers, and released in _jspDestroy.
   */
  private org.apache.jasper.runtime.TagHandlerPool _005fjspx_005ftagPool_005ffmt_005fmessage_0026_005fkey_005fnobody;

  /**
   * Both fields are volatile so the double-checked lazy initialisation in the two getters below
   * publishes a fully built object to other request threads.
   */
  private volatile javax.el.ExpressionFactory _el_expressionfactory;
  private volatile org.apache.tomcat.InstanceManager _jsp_instancemanager;

  public java.util.Map<java.lang.String,java.lang.Long> getDependants() {
    return _jspx_dependants;
  }

  public java.util.Set<java.lang.String> getPackageImports() {
    return _jspx_imports_packages;
  }

  public java.util.Set<java.lang.String> getClassImports() {
    return _jspx_imports_classes;
  }

  /**
   * Checks twice, once without the lock and once inside synchronized(this), so concurrent first
   * callers create the factory only once and later calls skip the lock.
   */
  public javax.el.ExpressionFactory _jsp_getExpressionFactory() {
    if (_el_expressionfactory == null) {
      synchronized (this) {
        if (_el_expressionfactory == null) {
          _el_expressionfactory = _jspxFactory.getJspApplicationContext(getServletConfig().getServletContext()).getExpressionFactory();
        }
      }
    }
    return _el_expressionfactory;
  }

  /**
   * Uses the same double-checked pattern as _jsp_getExpressionFactory, here for the instance
   * manager taken from the servlet config.
   */
  public org.apache.tomcat.InstanceManager _jsp_getInstanceManager() {
    if (_jsp_instancemanager == null) {
      synchronized (this) {
        if (_jsp_instancemanager == null) {
          _jsp_instancemanager = org.apache.jasper.runtime.InstanceManagerFactory.getInstanceManager(getServletConfig());
        }
      }
    }
    return _jsp_instancemanager;
  }

  public void _jspInit() {
    _005fjspx_005ftagPool_005ffmt_005fmessage_0026_005fkey_005fnobody = org.apache.jasper.runtime.TagHandlerPool.getTagHandlerPool(getServletConfig());
  }

  public void _jspDestroy() {
    _005fjspx_005ftagPool_005ffmt_005fmessage_0026_005fkey_005fnobody.release();
  }

  private static String jsEscape(String s) {
    if (s == null) {
      return null;
    }
    StringBuilder sb = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || c == '.' || c == '-' || c == '_') {
        sb.append(c);
      } else {
        sb.append(String.format("\\u%04x", (int) c));
      }
    }
    return sb.toString();
  }

  /**
   * Escapes the five HTML-special characters for attribute or text context, so "a<b" becomes
   * "a&lt;b". Null returns null.
   */
  private static String htmlEscape(String s) {
    if (s == null) {
      return null;
    }
    StringBuilder sb = new StringBuilder(s.length());
    for (int i = 0; i < s.length(); i++) {
      char c = s.charAt(i);
      switch (c) {
        // '&' is handled as its own case here, and no replacement is ever re-scanned, so "&lt;" in
        // the input becomes "&amp;lt;" and is not double-decoded.
        case '&': sb.append("&amp;"); break;
        case '<': sb.append("&lt;"); break;
        case '>': sb.append("&gt;"); break;
        case '"': sb.append("&quot;"); break;
        case '\'': sb.append("&#39;"); break;
        default: sb.append(c);
      }
    }
    return sb.toString();
  }

  public void _jspService(javax.servlet.http.HttpServletRequest request, javax.servlet.http.HttpServletResponse response)
        throws java.io.IOException, javax.servlet.ServletException {

    final java.lang.String _jspx_method = request.getMethod();
    // Any method other than GET, POST or HEAD gets a 405 response, except when the request is an
    // ERROR dispatch, so an error page can still render whatever the original method was.
    if (!"GET".equals(_jspx_method) && !"POST".equals(_jspx_method) && !"HEAD".equals(_jspx_method) && javax.servlet.DispatcherType.ERROR != request.getDispatcherType()) {
      response.sendError(HttpServletResponse.SC_METHOD_NOT_ALLOWED, "JSPs only permit GET POST or HEAD");
      return;
    }

    javax.servlet.jsp.PageContext pageContext = null;
    javax.servlet.http.HttpSession session = null;
    final javax.servlet.ServletContext application;
    final javax.servlet.ServletConfig config;
    javax.servlet.jsp.JspWriter out = null;
    final java.lang.Object page = this;
    javax.servlet.jsp.JspWriter _jspx_out = null;
    javax.servlet.jsp.PageContext _jspx_page_context = null;


    try {
      response.setContentType("text/html");
      // Asks for a page context with a session, an 8192-char buffer and autoflush. The buffer is
      // what lets the catch block clear partial output when nothing has been committed yet.
      pageContext = _jspxFactory.getPageContext(this, request, response,
      			null, true, 8192, true);
      _jspx_page_context = pageContext;
      application = pageContext.getServletContext();
      config = pageContext.getServletConfig();
      session = pageContext.getSession();
      out = pageContext.getOut();
      _jspx_out = out;

      out.write("\n\n");
      out.write("<html>\n\n");
      out.write("  \n\n\n");
      out.write("\n\n\n\n\n");
      out.write("<script language=\"JavaScript\" src=\"adsf/js/common/jquery/jquery-1.8.1.min.js\" type=\"text/javascript\"></script>\n<script language=\"JavaScript\" src=\"adsf/js/common/jquery/jquery-ui-1.10.0.custom.js\" type=\"text/javascript\"></script>\n<script type=\"text/javascript\">\nvar adsjQuery = jQuery.noConflict();\n</script>");
      out.write("\n\n  \n\n\n\n\n\n\n\n");
      out.write("  \n");

  // APP_PROPS must be present, because appDetails is dereferenced without a check when the header
  // title is written.
  JSONObject appDetails = (JSONObject)request.getAttribute("APP_PROPS");
  ADSResourceBundle rb = I18N.getInstance().getBundle(request);
  String appId = request.getParameter("APP_ID");
  String appName = request.getParameter("APP_NAME");
  request.getParameter("APP_TITLE");

  JSONObject hosts 					= null;
  JSONArray policies				= null;
  boolean isADProvider		  = false;
  hosts = request.getAttribute("HOSTS")!=null ? (JSONObject)request.getAttribute("HOSTS") : null;
  // A missing IS_CUSTOM_APP attribute counts as false; the flag decides whether the edit and
  // delete buttons appear and whether an empty host list shows the "no app configured" panel.
  Boolean isCustomApp = request.getAttribute("IS_CUSTOM_APP")!=null ? (Boolean)request.getAttribute("IS_CUSTOM_APP") : false;
  
  // The policy pre-pass runs only when APP_NAME equals "ad" in any case, and only when both HOSTS
  // and POLICIES are set.
  if( "ad".equalsIgnoreCase(request.getParameter("APP_NAME"))) {
	  
	  isADProvider = true;
	  policies = (JSONArray)request.getAttribute("POLICIES");	  
	  if( hosts!=null && policies!= null) {
		  // Set assigned policies to each host
          for(Iterator<?> keys = hosts.keys();keys.hasNext();) {

              String key = (String)keys.next();
              JSONObject hostDetails = (JSONObject)hosts.get(key);
              // Each host's "policies" array holds policy IDs. Its values and POLICY_ID are cast
              // to Long, so an entry stored as any other type throws ClassCastException and ends
              // the page through the catch block.
              JSONArray policyArray = (JSONArray)hostDetails.get("policies");
              String assignAllPolicies = (String)hostDetails.get("ASSIGN_ALL_POLICIES");
              long tempPolicyId;
              // "-" marks that no name has been found yet. The first matching name replaces it,
              // and later matches are appended after a comma.
              String policyString = "-";
              // Compares every assigned ID with every policy. Host IDs [3,7] against policies
              // {3:"A"} and {7:"B"} give "A,B". An ID with no matching policy is skipped, and a
              // policy listed twice under one ID adds its name twice.
              for( int i=0; i<policyArray.length(); i++ ) {
            	  for(int j=0; j<policies.length(); j++) {
            		  JSONObject policyObject = (JSONObject)policies.get(j);
            		  tempPolicyId = (Long)policyObject.get("POLICY_ID");
            		  if( tempPolicyId == ((Long)policyArray.get(i)).longValue()) {
            			  if(policyString.equals("-")) {
            				  policyString = (String)policyObject.get("POLICY_NAME");
            			  } else {
            				  policyString = policyString + "," + (String)policyObject.get("POLICY_NAME");
            			  }
            		  }
                  }
              }
              // With no names found, an ASSIGN_ALL_POLICIES value of "true" (any case) picks the
              // all-policies text and anything else picks the no-policies text. A host with
              // matched names keeps them either way.
              if("true".equalsIgnoreCase(assignAllPolicies) && policyString.equals("-")) {
            	  policyString = rb.getString("ads.nonad.pwdsync.all_policies_linked");
              }else if(policyString.equals("-")) {
            	  policyString = rb.getString("ads.nonad.pwdsync.no_policies_linked");
              }
              // Writes into the host object held in the request attribute, so the table loop below
              // reads the value through host.optString("policyString").
              hostDetails.put("policyString", policyString);
          } 		  		  
	  }
  }
  
    // An empty object stands in for a missing HOSTS attribute, so the later key loops and the
    // hosts.length() check run without null checks.
    if(hosts == null) {
	    hosts = new JSONObject();
    }

  // IAM url
  String url = "IAMAction.do?selectedTab=configuration&selectedTile=IAMApps&APP_ID="+request.getParameter("APP_ID")+"&APP_NAME="+request.getParameter("APP_NAME"); //No i18n
  // Stores the list URL in the session, where it outlives this request. The page context was
  // requested with a session, so session is not null here.
  session.setAttribute("URL",url);

      out.write("\n<head>\n  ");
      out.write("  \n  <link rel=\"stylesheet\" type=\"text/css\" href=\"styles/adsf/flat/Style.css\">\n  ");
      out.write("  \n\t<script type=\"text/javascript\" src=\"adsf/js/common/components/icheck.min.js\"></script>\n\t<script type=\"text/javascript\" src=\"adsf/js/common/components/jquery.mCustomScrollbar.concat.min.js\"></script>\n\t<script type=\"text/javascript\" src=\"adsf/js/common/AjaxAPI.js\"></script>\n\t<script type=\"text/javascript\" src=\"adsf/js/iamapps/AppsHandler.js\"></script>\n\t<script type=\"text/javascript\" src=\"adsf/js/iamapps/IAMApps.js\"></script>\n  \n\n\n  \n  <script language=\"javascript\">\n  adsjQuery(function(){\n    adsjQuery(\"#selectall\").click(function(){ //No I18N\n      adsjQuery(\".chk\").attr(\"checked\",this.checked);});//No I18N\n      adsjQuery(\".chk\").click(function(){//No I18N\n        if(adsjQuery(\".chk\").length==adsjQuery(\".chk:checked\").length){//No I18N\n          adsjQuery(\"#selectall\").attr(\"checked\",\"checked\");//No I18N\n          }\n          else\n          {\n            adsjQuery(\"#selectall\").removeAttr(\"checked\");//No I18N\n          }\n        });     \n      });\n\tvar appId = '");
      // appId sits between single quotes in the script block, which is why it uses jsEscape and
      // not htmlEscape.
      out.print(jsEscape(appId));
      out.write("';\n\tvar appName = '");
      out.print(StrUtil.encodeURIComponent(appName));
      out.write("';\n\tvar disabledHostList=[];\n  </script>\n  \n</head>\n\n<body>\n\n");
      out.write("  \n\n<script type=\"text/javascript\" src=\"adsf/js/common/AjaxAPI.js\"></script>\n\n<script type=\"text/javascript\" src=\"adsf/js/common/components/DialogBox.js\"></script>\n\n");
      out.write("\n<div class=\"adsfntFamily adsfntSize adsgrayfont\" id=\"MsgBox\" style=\"display:none\">\n\t<div class=\"adspopUpTopBand adspadding5\" onmousedown=\"DialogBox.captureDialog();\" onmouseup=\"DialogBox.releaseDialog();\">\n\t\t<div class=\"adsflRight adspopupDivClose\" id=\"closeDiv\" onclick=\"DialogBox.close('MsgBox')\"></div>\n\t\t<div class=\"adsclearAll\"></div>\n\t</div>\n\t<div class=\"adsmargin10\">\n\t\t<div class=\"adsinlineAndBlock adsflLeft adspadding5\">\n\t\t\t<div id=\"MsgIcon\"></div>\n\t\t</div>\n\t\t<div class=\"adsinlineAndBlock adsflLeft adsValignTop\"  style=\"width:275px;\">\n\t\t\t<span class=\"adsfontSize12 adsblackFnt adsblockElement\">\n\t\t\t\t<strong id=\"MsgHead\"></strong>\n\t\t\t</span>\n\t\t\t<span class=\"adsblockElement adsfontSize11\" style=\"padding:10px 0\">\n\t\t\t\t<p id=\"MsgContent\"></p>\n\t\t\t</span>\n\t\t\t<span class=\"adsblockElement\">\n\t\t\t\t<span id=\"MsgButtons\" class=\"adsflLeft adsblockElement\"></span>\n\t\t\t</span>\n\t\t</div>\n\t\t<div class=\"adsclearAll\"></div>\n\t</div>\n</div>\n<div id=\"POPUP_BOX\" class=\"adsSmallPopupDivWithoutWidth adsfntFamily adsfontSize11 adsgrayFont\" style=\"display:none;width:450px;\">\n");
      out.write("\t<div id=\"DRAG\" class=\"adspopUpTopBand adspadding5\">\n\t\t<b><span id=\"POPUP_HEAD\"></span></b>\n\t\t<div class=\"adsflRight adspopupDivClose\" id=\"closeConfirm\" onclick=\"DialogBox.close('POPUP_BOX');\"></div>\n\t\t<div class=\"adsclearAll\"></div>\n\t</div>\n\t<div class=\"adspadding10\" style=\"font-weight:100px;\" id=\"POPUP_CONTENT\">\n\t\t");
      out.write("\n\t</div>\n</div>\n");
      out.write("\n\n<form id=\"hostList\" method=\"post\" name=\"hostList\">\n  <input type=\"hidden\" name=\"APP_CONFIG_IDS\" id=\"APP_CONFIG_IDS\"/>\n  <input type=\"hidden\" name=\"APP_ID\" id=\"APP_ID\" value=\"");
      // These hidden fields carry APP_ID and APP_NAME back when the client script submits the
      // hostList form. They sit inside double-quoted attributes, so htmlEscape is used.
      out.print(htmlEscape(request.getParameter("APP_ID")));
      out.write("\"/>\n  <input type=\"hidden\" name=\"APP_NAME\" id=\"APP_NAME\" value=\"");
      out.print(htmlEscape(request.getParameter("APP_NAME")));
      out.write("\"/>\n  <input type=\"hidden\" name=\"STATUS\" id=\"STATUS\"/>\n</form>\n<div class=\"fwIAMParentHolder\" id=\"IAMContent\">\n<!-- Status Message Starts -->\n\n    ");
  // sSTATUS takes precedence. Only when it is absent and eSTATUS is set does the banner switch to
  // "Failure" and show the eSTATUS message.
  if(request.getAttribute("sSTATUS")!=null || request.getAttribute("eSTATUS")!=null) {
       String status = "sucess";
       String msg    = "sSTATUS";
       if(request.getAttribute("sSTATUS")==null) {
       status ="Failure";
       msg = "eSTATUS";
       }

      out.write("\n    <center>\n      <table width=\"80%\" cellspacing=\"0\" cellpadding=\"0\" border=\"0\" align=\"center\" id=\"statusTable\" style=\"border-collapse:separate;\" class=\"");
      // The CSS class is built by appending "Msg" or "Icon" to status, giving "sucessMsg" or
      // "FailureMsg", so the status strings must match the stylesheet class names exactly.
      out.print(status);
      out.write("Msg fntSize fntFamily\">\n        <tbody><tr>\n          <td width=\"20\"><div class=\"");
      out.print(status);
      out.write("Icon\"></div></td>\n          <td align=\"center\">&nbsp;&nbsp;");
      // The attribute holds a resource bundle key, and getString turns it into the displayed text.
      out.print(rb.getString((String)request.getAttribute(msg)));
      out.write("</td>\n          <td align=\"right\"><div onclick=\"hideStatus()\" class=\"divCloseBtn\"></div></td>\n        </tr></tbody>\n      </table>\n    </center>\n    ");
  // Clears the message once it has been shown, so a later include or forward within the same
  // request does not show it again.
  request.setAttribute(msg, null);
  }
      out.write("\n\n<!-- Status Message Ends -->\n  <div class=\"fwIAMHeader clearfix\">\n    <div class=\"fwIAMHeader-logo fl\"> </div>\n    <div class=\"fwIAMHeader-title fl\">\n      <h1>");
      // DISPLAY_NAME is looked up as a bundle key; a missing value falls back to the empty string
      // before the lookup.
      out.print(StrUtil.encodeURIComponent(rb.getString( appDetails.optString("DISPLAY_NAME", "") )));
      out.write(" <span class=\"adscommon-textcolor\">");
      out.print(rb.getString("ads.iamapps.title.configuration"));
      out.write("</span></h1>\n      <p>");
      out.print(rb.getString("ads.iamapps.title.integrate_components"));
      out.write("</p>\n    </div>\n\t\t<button class=\"headerright-back-btn\" onclick=\"goBack()\" ><i></i>");
      out.print(rb.getString("ads.iamapps.title.back_to_list"));
      out.write("</button>\n\t\t");
      // Only custom apps get the delete and edit buttons. The APP_ID passed to their handlers is
      // jsEscaped because it sits inside a single-quoted JavaScript argument.
      if (isCustomApp) {
        out.write("<button class=\"headerright-delete-btn\" onclick=\"deleteCustomApp('");
        out.print(jsEscape(request.getParameter("APP_ID")));
        out.write("')\"><i></i>");
        out.print(rb.getString("ads.iamapps.title.delete"));
        out.write("</button>\n\t\t<button class=\"headerright-edit-btn\" onclick=\"editCustomApp('");
        out.print(jsEscape(request.getParameter("APP_ID")));
        out.write("')\"><i></i>");
        out.print(rb.getString("ads.iamapps.title.edit"));
        out.write("</button>");
      }
      out.write("\n  </div>\n  <div class=\"content no-border\">\n  \n  \n    <div class=\"fwIAMField-report\">\n      <div class=\"clearfix\" style=\"height:30px; margin-bottom:10px;\">\n\t  \n\t  ");
 
			String module = null;
			boolean isAddNewSystem = true;
			// Reads MODULES from every host with get, so a host without MODULES throws
			// JSONException and the page ends in the catch block.
			for(Iterator<?> keys = hosts.keys();keys.hasNext();) {
              String key = (String)keys.next();
              JSONObject hostDetails = (JSONObject)hosts.get(key);
              module = (String)hostDetails.get("MODULES");
				if(module.equals("SSO")){
					isAddNewSystem = false;
				}
          	}
			
			isAddNewSystem = true;
			
			// throws NumberFormatException for a non-numeric APP_ID
			Long.valueOf(appId);
			
			if(isAddNewSystem && hosts != null){
			
      out.write("\n\t\n        <div class=\"fr\">\n          <button class=\"fwIAMAddButton adscommon-bgcolor\" type=\"button\" onclick=\"javascript:loadNewConfig('");
      out.print(jsEscape(url));
      out.write("&methodToCall=add&TYPE=Ajax')\"><span class=\"fwIAMPlusIconImg fl\"></span>");
      out.print(rb.getString("ads.iamapps.title.add_new_system"));
      out.write(" </button>\n        </div>\n\t");
}
      out.write("\n\t\n\t");
// The manage menu and table appear when there is at least one host or the app is not custom. A
// custom app with no hosts gets the centred "no app configured" panel instead.
if( hosts.length()!=0 || !isCustomApp ) {
      out.write("\n\t\t");
      out.write("\n      <!-- Manage snippet starts here -->\n        <div class=\"fl list-drop\" id=\"MANAGE_LIST\" onclick=\"toggleListMenu()\">\n          <div class=\"droppingdownManage fwIAMField-attrib\">\n            <label class=\"fl showSelected-t\" style=\"cursor:pointer;\">");
      out.print(rb.getString("ads.iamapps.title.manage"));
      out.write("</label>\n            <span class=\"drop-icon-all fr\"></span>\n          </div>\n          <div id=\"CONFIG_LIST_MENU\" class=\"fwConfigListMenu\">\n            <ul>\n              <li class=\"changeStatusBtn\" id=\"changeStatusBtn1\" onclick=\"manageConfigList('enable')\">");
      out.print(rb.getString("ads.iamapps.title.enable"));
      out.write("</li>\n              <li class=\"changeStatusBtn\" id=\"changeStatusBtn2\" onclick=\"manageConfigList('disable')\">");
      out.print(rb.getString("ads.iamapps.title.disable"));
      out.write("</li>\n              <li onclick=\"manageConfigList('delete')\">");
      out.print(rb.getString("ads.iamapps.title.delete"));
      out.write("</li>\n            </ul>\n          </div>\n        </div>\n\t\t");
      out.write("\n      <!-- Manage snippet ends here -->\n\t");
      out.write("\n      </div>\n      <div class=\"fwIAMField-fwTableList\">\n        <table border=\"1\" class=\"fwTableList\">\n          <tbody>\n            <tr class=\"adscommon-bgcolor\">\n              <th><input type=\"checkbox\" id=\"selectall\"></th>\n              <th>");
      out.print(rb.getString("ads.iamapps.config.list.actions"));
      out.write("</th>\n              ");
 // For the AD provider the system column becomes the domain name column, and further on the
 // username column becomes the associated policies column, so header and row cells stay aligned.
 if(!isADProvider) {
      out.write("\n              <th>");
      out.print(rb.getString("ads.iamapps.config.list.system"));
      out.write("</th>\n              ");
 } else {
      out.write("\n\t\t\t  <th>");
      out.print(rb.getString("ads.nonad.pwdsync.text_domain_name"));
      out.write("</th>\n\t\t\t  ");
 } 
      out.write("\n\t\t\t  <th>");
      out.print(rb.getString("ads.iamapps.config.list.desc"));
      out.write("</th>\n              ");
 if(!isADProvider) {
      out.write("\n\t\t\t  <th>");
      out.print(rb.getString("ads.iamapps.config.list.username"));
      out.write("</th>\n              ");
 } else {
      out.write("\n\t\t\t  <th>");
      out.print(rb.getString("ads.admin.policies.policy_config.associate_policies"));
      out.write("</th>\n\t\t\t  ");
 } 
      out.write("\n            </tr>\n        ");


  Iterator it=hosts.keys();

  while(it.hasNext()) {
    // Each key of the hosts map is an app config ID. It is written into element IDs, checkbox
    // values and the change-status, edit and delete calls of the row.
    String appConfigId = it.next().toString();
    JSONObject host = hosts.getJSONObject(appConfigId);
    // opt returns null for a missing USER_NAME, and a null or empty user name is shown as "-".
    // DESCRIPTION and HOST_NAME are read with get and getString, which throw JSONException when
    // the key is missing.
    String userName = (String)host.opt("USER_NAME");
    userName = userName !=null && userName.length()!=0 ? userName : "-";
    String desc   = StrUtil.encodeURIComponent((String)host.get("DESCRIPTION"));
	String hostName = StrUtil.encodeURIComponent(host.getString("HOST_NAME"));
	Boolean showChangeStatus = true;
	
	// An EDIT_CONFIG value of exactly "true" marks the row as not changeable. The checkbox then
	// gets the "disabled" class, and the status icon is dimmed with a not-allowed cursor.
	if (host.has("EDIT_CONFIG") && host.getString("EDIT_CONFIG").equals("true"))
	{
		showChangeStatus = false;
	}
	
	Boolean noPolicyMapped = host.optBoolean("NO_POLICY_MAPPED", false);
	// The 50-character limit is measured on the encoded string. A 60-character encoded name keeps
	// its first 50 characters plus "...", 53 in all, and an empty name shows "-".
	if( hostName.length()>50 ) {
		hostName = hostName.substring(0,50) +"...";
	}else if( hostName.length()==0 ) {
		hostName = "-";
	}
    if( desc.length()>50 ) {
      desc = desc.substring(0,50) +"...";
    }else if( desc.length()==0 ) {
      desc = "-";
    }
    
      out.write("\n                <tr id=\"row");
      out.print(appConfigId);
      out.write("\">\n                  <td><input type=\"checkbox\" class=\"chk ");
      if (!showChangeStatus){
      out.write("disabled");
      }
      out.write("\" name=\"config_list\" value=\"");
      out.print(appConfigId);
      out.write("\" /></td>\n                  <td><table>\n                      <tr>\n                        <td><div id=\"icon");
      out.print(appConfigId);
      out.write('"');
      out.write(' ');
 if (!showChangeStatus){
      out.write("style=\"cursor:not-allowed; opacity:.5;\""); 
      }
      out.write(' ');
 // The status icon gets changeStatus when a policy is mapped and the row is changeable, and the
 // no-policy alert whenever NO_POLICY_MAPPED is true. A mapped but unchangeable row gets no
 // onclick at all.
 if(!noPolicyMapped && showChangeStatus) { 
      out.write("onclick='changeStatus(");
      out.print(appConfigId);
      out.write(")'");
 } else if(noPolicyMapped) {
      out.write("onclick='showNoPolicyMappedAlert()'");
} 
      out.write(" name=\"STATUS\" class='");
      // IS_ENABLED must be present and Boolean. A missing key throws JSONException, and any other
      // type throws ClassCastException.
      out.print(((Boolean) host.get("IS_ENABLED")).booleanValue() ? "fwEnableIcon" : "fwDisableIcon");
      out.write(" cursor' title=\"");
      // Each tooltip helper returns true only when its tag asks to skip the rest of the page, and
      // in that case the service method returns at once without writing the closing markup.
      if (_jspx_meth_fmt_005fmessage_005f0(_jspx_page_context))
        return;
      out.write("\"></div></td>\n                        <td><div onclick=\"goTo('");
      out.print(jsEscape(url));
      out.write("&methodToCall=edit&APP_CONFIG_ID=");
      out.print(appConfigId);
      out.write("')\" class=\"report-ico-edit cursor\" title=\"");
      if (_jspx_meth_fmt_005fmessage_005f1(_jspx_page_context))
        return;
      out.write("\"></div></td>\n                        <td><div onclick='deleteConfigDialog(\"");
      // The confirmation text is a bundle string placed directly inside double quotes, within an
      // onclick attribute delimited by single quotes.
      out.print(rb.getString("ads.config.admin_tools.pwd_sync.confirm_delete_single"));
      out.write("\",\"");
      out.print(jsEscape(url));
      out.write("&methodToCall=delete&APP_CONFIG_ID=");
      out.print(appConfigId);
      out.write("\")' class=\"report-ico-delete cursor\" title=\"");
      if (_jspx_meth_fmt_005fmessage_005f2(_jspx_page_context))
        return;
      out.write("\"></div></td>\n                      </tr>\n                    </table></td>\n                  <td>");
      out.print(hostName);
      out.write("</td>\n                  <td>");
      out.print(desc);
      out.write("</td>\n\t\t\t\t");
 if(!isADProvider) {
			  
      out.write("\t\t\t\t  \n                  <td>");
      out.print(StrUtil.encodeURIComponent(userName));
      out.write("</td>\n              ");
 } else { 
 // Only filled in by the AD pre-pass. If HOSTS is set but POLICIES is missing, this shows "-".
 String availablePolicies = host.optString("policyString", "-");
                // The cell shows at most 50 characters plus "..." while its title attribute
                // carries the full list. An 80-character list shows 53 characters and the full
                // text on hover.
                String avaliablePoliciesDisplay = availablePolicies;
                if( avaliablePoliciesDisplay.length()>50 ) {
                  avaliablePoliciesDisplay = avaliablePoliciesDisplay.substring(0,50) +"...";
                }
                   
      out.write("\n                  <td title=\"");
      out.print(StrUtil.encodeURIComponent(availablePolicies));
      out.write('"');
      out.write('>');
      out.print(StrUtil.encodeURIComponent(avaliablePoliciesDisplay));
      out.write("</td>\n\t\t\t  ");
 } 
      out.write("\n                </tr>\n              ");
 } 
      out.write("\n          </tbody>\n        </table>\n      </div>\n\t\t");
 } else { 
      out.write("\n\t\t<div style=\"clear: both\"></div>\n\t\t<div class=\"\" style=\"text-align: center; margin-top:12px; padding: 20px; border: 1px solid #eaeaea;\">\n\t\t\t <table align=\"center\" border=\"0\" cellspacing=\"0\" cellpadding=\"0\" style=\"margin: 0 auto;\">\n\t\t\t\t<tbody>\n\t\t\t\t\t<tr class=\"fntFamily fntSize margin0\">\n\t\t\t\t\t\t<td>\n\t\t\t\t\t\t\t<div class=\"flRight\">\n\t\t\t\t\t\t\t\t<div class=\"common-bgcolor flLeft gusIconBg\"><span class=\"blockElement gusIcon\">&nbsp;</span></div>\n\t\t\t\t\t\t\t</div>\n\t\t\t\t\t\t</td>\n\t\t\t\t\t\t<td>\n\t\t\t\t\t\t\t<div class=\"normalFont flLeft fntFamily fntSize\" style=\"line-height:35px;\">\n\t\t\t\t\t\t\t");
 // Fills the bundle pattern with the HTML-escaped appId as argument 0 and appName as argument 1.
 // The formatted result is then used as a key in another bundle lookup before it is printed.
 String noAppConfiguredMsg = MessageFormat.format(rb.getString("ads.iamapps.custom.saml.no_app_configured"),htmlEscape(appId),htmlEscape(appName)); 
      out.write("\n\t\t\t\t\t\t\t");
      out.print(rb.getString(noAppConfiguredMsg));
      out.write("</div>\n\t\t\t\t\t\t</td>\n\t\t\t\t\t</tr>\n\t\t\t\t</tbody>\n\t\t\t</table>\n\t\t</div>\n\t\t");
 } 
      out.write("\n    </div>\n  </div>\n</div>\n\n\n</body>\n</html>\n");
    } catch( java.lang.Throwable t ) {
      // SkipPageException is ignored because it only means rendering stopped on purpose. For
      // anything else, buffered output is flushed if the response is already committed and
      // discarded if not, then the error goes to the page context's handler, or is wrapped in
      // ServletException when no page context was created.
      if( !(t instanceof javax.servlet.jsp.SkipPageException)) {
        out = _jspx_out;
        if( out != null && out.getBufferSize() != 0 )
          try {
            if( response.isCommitted() ) {
              out.flush();
            }else {
              out.clearBuffer();
            }
          }
        catch( java.io.IOException e ) {}
        if( _jspx_page_context != null ) {
          _jspx_page_context.handlePageException( t );
          return;
        }else {
          throw new ServletException( t );
        }
      }
    } finally {
      // Runs on every exit path, including the early returns from the tooltip helpers, so the page
      // context always goes back to the factory.
      _jspxFactory.releasePageContext( _jspx_page_context );
    }
  }

  /**
   * Writes the status tooltip text. The tag is borrowed from the pool and always returned in
   * finally, even when doEndTag throws, so the pool never loses a handler.
   */
  private boolean _jspx_meth_fmt_005fmessage_005f0(javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    final javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
  
    org.apache.taglibs.standard.tag.rt.fmt.MessageTag messagetag =
    		(org.apache.taglibs.standard.tag.rt.fmt.MessageTag)_005fjspx_005ftagPool_005ffmt_005fmessage_0026_005fkey_005fnobody.get(org.apache.taglibs.standard.tag.rt.fmt.MessageTag.class);
    try {
      messagetag.setPageContext(_jspx_page_context);
      messagetag.setParent(null);
      messagetag.setKey("ads.config.admin_tools.pwd_sync.status_tooltip");
      messagetag.doStartTag();
      if (messagetag.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
        return true;
      }
    } finally {
      _005fjspx_005ftagPool_005ffmt_005fmessage_0026_005fkey_005fnobody.reuse(messagetag);
    }
    return false;
  }

  /**
   * Same borrow, set key, run and return sequence as the status helper, here for the edit icon
   * tooltip.
   */
  private boolean _jspx_meth_fmt_005fmessage_005f1(javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    final javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
  
    org.apache.taglibs.standard.tag.rt.fmt.MessageTag messagetag =
    		(org.apache.taglibs.standard.tag.rt.fmt.MessageTag)_005fjspx_005ftagPool_005ffmt_005fmessage_0026_005fkey_005fnobody.get(org.apache.taglibs.standard.tag.rt.fmt.MessageTag.class);
    try {
      messagetag.setPageContext(_jspx_page_context);
      messagetag.setParent(null);
      messagetag.setKey("ads.config.admin_tools.pwd_sync.edit_tooltip");
      messagetag.doStartTag();
      if (messagetag.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
        return true;
      }
    } finally {
      _005fjspx_005ftagPool_005ffmt_005fmessage_0026_005fkey_005fnobody.reuse(messagetag);
    }
    return false;
  }

  /**
   * Same sequence again for the delete icon tooltip; a true result tells the caller to stop
   * rendering the page.
   */
  private boolean _jspx_meth_fmt_005fmessage_005f2(javax.servlet.jsp.PageContext _jspx_page_context)
          throws java.lang.Throwable {
    javax.servlet.jsp.PageContext pageContext = _jspx_page_context;
    final javax.servlet.jsp.JspWriter out = _jspx_page_context.getOut();
  
    org.apache.taglibs.standard.tag.rt.fmt.MessageTag messagetag =
    		(org.apache.taglibs.standard.tag.rt.fmt.MessageTag)_005fjspx_005ftagPool_005ffmt_005fmessage_0026_005fkey_005fnobody.get(org.apache.taglibs.standard.tag.rt.fmt.MessageTag.class);
    try {
      messagetag.setPageContext(_jspx_page_context);
      messagetag.setParent(null);
      messagetag.setKey("ads.config.admin_tools.pwd_sync.delete_tooltip");
      messagetag.doStartTag();
      if (messagetag.doEndTag() == javax.servlet.jsp.tagext.Tag.SKIP_PAGE) {
        return true;
      }
    } finally {
      _005fjspx_005ftagPool_005ffmt_005fmessage_0026_005fkey_005fnobody.reuse(messagetag);
    }
    return false;
  }
}
