/*
 * Serves an Office 365 dashboard over Struts: each public method reads request parameters, usually
 * a JSON string in "params" or "details", hands the work to DashboardHandler, Office365Handler,
 * AlertActionHandler or the layout helpers, and writes a JSON text back through
 * CommonUtil.setResponseText. loadComponent and loadContainers follow one path: take the account
 * id from params or fall back to the default account, resolve the user id from userName and
 * domainName, find the user's "o365" layout tab, then build containers through
 * DashboardHandler.getContainers. The graph, tile, export and embed methods each parse one
 * parameter and reply with a result or a small status object. Most methods catch every exception
 * and log it at INFO, so a failure usually ends in an empty or partial response rather than an
 * error page. No per-request state is kept in fields; only the static logger is shared.
 */
package com.calvodex.o365.client.dashboard;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.i18n.I18NUtil;
import com.calvodex.ads.fw.layout.Layout;
import com.calvodex.ads.fw.layout.LayoutAction;
import com.calvodex.ads.fw.layout.LayoutBean;
import com.calvodex.ads.fw.layout.customization.TabsHandler;
import com.calvodex.ads.fw.layout.customization.WidgetOptions;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.PersonalizeHandler;
import com.calvodex.o365.server.alert.AlertActionHandler;
import com.calvodex.o365.server.authentication.AuthConstants;
import com.calvodex.o365.server.authentication.account.UserHandler;
import com.calvodex.o365.server.cache.CacheUtil;
import com.calvodex.o365.server.common.CollectionUtil;
import com.calvodex.o365.server.dashboard.DashboardHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.delegation.HDTAuthObject;
import com.calvodex.o365.server.export.JRDesignUtil;
import com.calvodex.o365.server.graphs.GraphGenerator;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.FileUtils;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every public method has the Struts Action signature (mapping, form, request, response) and
 * writes its own reply to the response. Most return null or mapping.findForward(null), so the
 * servlet response, not a forward, carries the result.
 */
public class DashboardAction extends LayoutAction {

    /**
     * Shared by all methods; each caught exception is logged at INFO with its message and stack
     * trace.
     */
    private static Logger logger = Logger.getLogger("O365Logger");

    /**
     * Renders one dashboard widget for params.containerId. Error models and JSON graph models are
     * written to the response and the method returns null; any other model, and any exception,
     * falls through to the "unavailable" forward.
     */
    public ActionForward loadComponent(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        // Only reached as a forward when no JSON reply was written, including after any caught
        // exception.
        String forward = "unavailable";
        try {
            Long accId;
            boolean isRefresh = false;
            boolean isReportRunning = false;
            // "params" must hold a JSON object string. A missing or malformed value throws here,
            // and the request ends in the "unavailable" forward.
            JSONObject outerParams = new JSONObject(request.getParameter("params"));
            String locale = outerParams.has("locale") ? outerParams.getString("locale") : null;
            // With no locale key the default bundle is used. This bundle is only consumed later by
            // GraphGenerator.modifyGraphDetails.
            ADSResourceBundle rb = locale != null ? I18N.getInstance().getBundle(I18NUtil.getLocale(locale)) :  HDTAuthHandler.getDefaultADSResourceBundle();
            String userName = request.getParameter("userName");
            String domainFlatName = request.getParameter("domainName");
            String isProductUser = request.getParameter("isProductUser");
            // The check ignores case, so "TRUE" also selects the product's own authentication
            // domain. A null or any other value sends the raw domain name through
            // handleADDomainName.
            if ("true".equalsIgnoreCase(isProductUser)) {
                domainFlatName = AuthConstants.O365_AUTHENTICATION;
            } else {
                domainFlatName = UserHandler.handleADDomainName(domainFlatName);
            }
            // params.domainName is read as a numeric account id. If getLong or getAccountDetails
            // throws, the default account id is used instead. If the id parses but its details are
            // empty, accId becomes null and the no-account error follows.
            try {
                accId = outerParams.getLong("domainName");
                JSONObject accountDetails = Office365Handler.getAccountDetails(accId);
                if (accountDetails.length() == 0) {
                    accId = null;
                }
            } catch (Exception ex) {
                accId = Office365Handler.getDefaultAccountId();
            }
            String errorMsg = null;
            if (accId == null) {
                errorMsg = "ads.restapi.error.no_account_found";
            }
            // A failed user lookup overwrites any account error, so when both fail the client sees
            // only the no_user_found key.
            Long userId = null;
            try {
                userId = UserHandler.getUserId(userName, domainFlatName);
            } catch (Exception exp) {
                errorMsg = "ads.restapi.error.no_user_found";
            }
            // The message is an i18n key, not translated text. NAME "service-unavailable" with
            // IS_CUSTOM true is the error component model, and DOMAIN_NAME is left blank.
            if (errorMsg != null) {
                JSONObject componentModel = new JSONObject();
                JSONObject data = new JSONObject();
                data.put("COMPONENT_ERROR_MESSAGE", errorMsg);
                data.put("DOMAIN_NAME", "");
                data.put("PRODUCT_NAME", CommonUtil.getProductName());
                componentModel.put("NAME", "service-unavailable");
                componentModel.put("IS_CUSTOM", true);
                componentModel.put("DATA", data);
                CommonUtil.setResponseText(response, componentModel.toString());
                return null;
            }
            // Both flags stay false when their keys are absent. Together they decide below whether
            // a realtime second pass runs.
            if (outerParams.has("isRefreshed")) {
                isRefresh = outerParams.getBoolean("isRefreshed");
            }
            if(outerParams.has("IS_REPORT_RUNNING")) {
                isReportRunning = outerParams.getBoolean("IS_REPORT_RUNNING");
            }
            // The tab id comes from the ADSLayoutTabs row whose TAB_NAME is "o365" and whose
            // LAYOUT_ID matches the user's layout. TAB_ID is read from the first matching row and
            // parsed from its string form.
            JSONObject layoutDataModel = new Layout().getDataModel(userId, null);
            Long tabId = Long.parseLong(CommonUtil.getPersistence()
                    .get("ADSLayoutTabs", new Criteria(Column.getColumn("ADSLayoutTabs", "TAB_NAME"), "o365", QueryConstants.EQUAL).and(new Criteria(Column.getColumn("ADSLayoutTabs", "LAYOUT_ID"), layoutDataModel.getLong("LAYOUT_ID"), QueryConstants.EQUAL)))
                    .getFirstRow("ADSLayoutTabs")
                    .get("TAB_ID")
                    .toString());
            // A layout id of -1 makes setupDefaultDashboard run for the account before containers
            // are read. The id itself is not used further in this method.
            Long layoutId = DashboardHandler.getLayout(userId);
            if (layoutId == -1) {
                DashboardHandler.setupDefaultDashboard(accId);
            }
            JSONArray lhsContainers = DashboardHandler.getContainers(tabId, accId, userId, request);
            // containerId arrives as a string inside params. A non-numeric value throws and ends
            // in the "unavailable" forward.
            Long conId = Long.parseLong(outerParams.getString("containerId"));

            // Selects the container entry whose conId equals the requested id. A null or empty
            // match gets a no-component error model instead of a graph.
            JSONObject component = JSONUtil.getJSONObject(lhsContainers, "conId", conId);
            if (component == null || component.length() <= 0) {
                JSONObject componentModel = new JSONObject();
                JSONObject data = new JSONObject();
                data.put("COMPONENT_ERROR_MESSAGE", "ads.home.layout.container.component_no_comp_avail");
                data.put("DOMAIN_NAME", "");
                data.put("PRODUCT_NAME", CommonUtil.getProductName());
                componentModel.put("NAME", "service-unavailable");
                componentModel.put("IS_CUSTOM", true);
                componentModel.put("DATA", data);
                CommonUtil.setResponseText(response, componentModel.toString());
                return null;
            }
            // gId and accId are copied from the matched container entry, not from the request. The
            // servlet request object itself is stored under REQUEST for the data-model class.
            JSONObject params = new JSONObject();
            params.put("gId", component.get("gId"));
            params.put("accId", component.get("accId"));
            params.put("userId", userId);
            params.put("isRealtime", false);
            params.put("REQUEST", request);
            JSONObject componentModel = null;
            String callClass = component.getString("callClass");
            // The generator class is fixed; only the data-model class, callClass, varies per
            // component.
            String genClass = "com.calvodex.o365.server.graphs.GraphGenerator";
            // The first pass always runs non-realtime and receives the servlet request.
            JSONObject dataModel = DashboardHandler.getDataModel(callClass, request, params);
            componentModel = DashboardHandler.generateGraph(genClass, dataModel);
            // True only when the generated model has IS_REPORT_RUNNING set to true; a missing key
            // counts as false.
            boolean reportStatus = componentModel.has("IS_REPORT_RUNNING") && componentModel.getBoolean("IS_REPORT_RUNNING");
            // A realtime pass runs only when the client asked for a refresh, the client reported
            // no running report, and the first model also shows none. Example: isRefreshed true,
            // IS_REPORT_RUNNING absent and no flag in the model leads to regeneration with
            // isRealtime true. With isRefreshed false, the first model is kept.
            if(!isReportRunning && isRefresh && !reportStatus) {
                params.put("isRealtime", true);
                // This call passes a null request argument, while params still carries the request
                // under REQUEST.
                dataModel = DashboardHandler.getDataModel(callClass, null, params);
                componentModel = DashboardHandler.generateGraph(genClass, dataModel);
            }
            // Localizes the graph model with the bundle chosen from params.locale.
            componentModel = GraphGenerator.modifyGraphDetails(componentModel, rb);
            // Only a model whose responseType is "JSON", in any case, is written as text. Every
            // other model falls through to the forward.
            if (componentModel.has("responseType") && componentModel.getString("responseType").equalsIgnoreCase("JSON")) {
                CommonUtil.setResponseText(response, componentModel.toString());
                return null;
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);            
        }
        return mapping.findForward(forward);
    }
    
    /**
     * Builds the left-hand container list and account header for Ember clients. It always returns
     * null; a response is written only for an error or inside the isEmber branch.
     */
    public ActionForward loadContainers(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try {
            Long accId;
            String userName = request.getParameter("userName");
            String domainFlatName = request.getParameter("domainName");
            String isProductUser = request.getParameter("isProductUser");
            // params is parsed after the user parameters are read. A malformed value throws to the
            // outer catch, which leaves the response empty.
            JSONObject outerParams = new JSONObject(request.getParameter("params"));
            if ("true".equalsIgnoreCase(isProductUser)) {
                domainFlatName = AuthConstants.O365_AUTHENTICATION;
            } else {
                // The account and user resolution below repeats loadComponent's rules, including
                // the fallback to the default account.
                domainFlatName = UserHandler.handleADDomainName(domainFlatName);
            }
            try {
                accId = outerParams.getLong("domainName");
                JSONObject accountDetails = Office365Handler.getAccountDetails(accId);
                if (accountDetails.length() == 0) {
                    accId = null;
                }
            } catch (Exception ex) {
                accId = Office365Handler.getDefaultAccountId();
            }
            String errorMsg = null;
            if (accId == null) {
                errorMsg = "ads.restapi.error.no_account_found";
            }
            Long userId = null;
            try {
                userId = UserHandler.getUserId(userName, domainFlatName);
            } catch (Exception exp) {
                errorMsg = "ads.restapi.error.no_user_found";
            }
            // Reports through setContainerError, which uses container-level keys rather than the
            // component keys of loadComponent.
            if (errorMsg != null) {
                setContainerError(response, errorMsg);
                return null;
            }
            JSONObject layoutDataModel = new Layout().getDataModel(userId, null);
            Long tabId = Long.parseLong(CommonUtil.getPersistence()
                    .get("ADSLayoutTabs", new Criteria(Column.getColumn("ADSLayoutTabs", "TAB_NAME"), "o365", QueryConstants.EQUAL).and(new Criteria(Column.getColumn("ADSLayoutTabs", "LAYOUT_ID"), layoutDataModel.getLong("LAYOUT_ID"), QueryConstants.EQUAL)))
                    .getFirstRow("ADSLayoutTabs")
                    .get("TAB_ID")
                    .toString());
            outerParams.put("tabId", tabId);
            // Set on the request before that request is passed to getContainers and
            // getTabContainerDetails below.
            request.setAttribute("accId", accId);
            // Without isEmber set to true, nothing is written, and the method still returns null.
            if (outerParams.has("isEmber") && outerParams.getBoolean("isEmber")) {
                try {
                    String locale = outerParams.has("locale") ? outerParams.getString("locale") : null;
                    ADSResourceBundle rb = locale != null ? I18N.getInstance().getBundle(I18NUtil.getLocale(locale)) :  HDTAuthHandler.getDefaultADSResourceBundle();
                    LayoutBean layout = new LayoutBean();
                    // There are two sources. The o365 containers supply display names keyed by
                    // priId, and the layout bean supplies the container structure under DATA,
                    // which is walked as an array of arrays of container objects.
                    JSONArray o365LHSContainers = DashboardHandler.getContainers(tabId, accId, userId, request);
                    JSONObject adsLHSContainers = layout.getTabContainerDetails(tabId, rb, false, request);
                    JSONArray lhsContainersData = adsLHSContainers.getJSONArray("DATA");
                    for (int i = 0; i < lhsContainersData.length(); i++) {
                        // Each inner array has its own try. If one name lookup fails, the rest of
                        // that inner array keeps its layout-bean names, but the other inner arrays
                        // are still processed.
                        try {
                            JSONArray containers = lhsContainersData.getJSONArray(i);
                            for (int j = 0; j < containers.length(); j++) {
                                JSONObject containerData = containers.getJSONObject(j);
                                // A layout container is matched to an o365 container when its
                                // PRIORITY_ID equals that container's priId; the o365 dispName
                                // then replaces NAME.
                                String containerName = JSONUtil.getJSONObject(o365LHSContainers, "priId", containerData.getLong("PRIORITY_ID")).getString("dispName");
                                containerData.put("NAME", containerName);
                                // Every renamed container gets an empty MENUS array and
                                // IS_CUSTOMIZABLE false, overwriting what the layout bean
                                // supplied.
                                containerData.put("MENUS", new JSONArray());
                                containerData.put("IS_CUSTOMIZABLE", false);
                            }
                        } catch (Exception e) {
                            logger.log(Level.INFO, e.getMessage(), e);
                        }
                    }
                    // The header lists all accounts from getAccounts(), mapping O365_ACCOUNT_ID to
                    // SERVER_VALUE and O365_ACCOUNT to CLIENT_VALUE. A null result leaves
                    // domainList empty.
                    JSONArray accounts = Office365Handler.getAccounts();
                    JSONArray o365Accounts = new JSONArray();
                    JSONObject lhsHeader = new JSONObject();
                    JSONObject lhsHeaderData = new JSONObject();
                    if (accounts != null) {
                        for (int i=0; i<accounts.length(); i++) {
                            JSONObject accnt = accounts.getJSONObject(i);
                            JSONObject newAccnt = new JSONObject();
                            newAccnt.put("SERVER_VALUE", accnt.get("O365_ACCOUNT_ID"));
                            newAccnt.put("CLIENT_VALUE", accnt.get("O365_ACCOUNT"));
                            o365Accounts.put(newAccnt);
                        }
                    }
                    lhsHeaderData.put("domainList", o365Accounts);
                    // currentDomain is the resolved accId, which is the default account when
                    // params had no usable domainName.
                    lhsHeaderData.put("currentDomain", accId);
                    lhsHeaderData.put("label", rb.getString("o365.home.layout.header.select_account"));
                    lhsHeader.put("data", lhsHeaderData);
                    lhsHeader.put("component", "domain-selection");
                    adsLHSContainers.put("HEADER", lhsHeader);
                    // An empty DATA array is reported as no_widget_found instead of an empty
                    // layout.
                    if (adsLHSContainers.getJSONArray("DATA").length() <= 0) {
                        setContainerError(response, "ads.restapi.error.no_widget_found");
                        return null;
                    } else {
                        CommonUtil.setResponseText(response, adsLHSContainers.toString());
                        return null;
                    }
                } catch (Exception ex) {
                    // Errors in the Ember branch are logged, and the method returns null without
                    // writing a response.
                    logger.log(Level.INFO, ex.getMessage(), ex);
                }
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return null;
    }
    
    /**
     * Writes the container-level error model. It uses the ERROR_MESSAGE and CONTAINER_NAME keys,
     * while loadComponent's inline models use COMPONENT_ERROR_MESSAGE and NAME. errorMsg is an
     * i18n key.
     */
    private static void setContainerError(HttpServletResponse response, String errorMsg) throws Exception {
        JSONObject componentModel = new JSONObject();
        JSONObject data = new JSONObject();
        data.put("ERROR_MESSAGE", errorMsg);
        data.put("DOMAIN_NAME", "");
        data.put("PRODUCT_NAME", CommonUtil.getProductName());
        componentModel.put("CONTAINER_NAME", "service-unavailable");
        componentModel.put("IS_CUSTOM", true);
        componentModel.put("DATA", data);
        CommonUtil.setResponseText(response, componentModel.toString());
    }

    /**
     * Returns the whole dashboard in one JSON object: the user and layout ids, each tab with its
     * containers under Lhs, the RHS containers, and a TIME_PERIOD covering the last 30 days.
     */
    public ActionForward getDashboard(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try {
            JSONObject dbDetails = new JSONObject();
            // Both ids default to -1. accId stays -1 when the accId parameter is absent, and -1 is
            // passed on to the handlers as is.
            Long userId = -1L;
            long accId = -1L;
            if (request.getParameter("accId") != null) {
                accId = Long.parseLong(request.getParameter("accId"));
            }
            // The userId parameter is used only when there is no logged-in credential. Otherwise
            // the credential's user id wins, even if a userId parameter is also present.
            if(AuthUtil.getUserCredential() == null && request.getParameter("userId") != null) {
                userId = Long.parseLong(request.getParameter("userId"));
             }
             else {
                 userId = AuthUtil.getUserCredential().getUserId();
             }
            Long layoutId = DashboardHandler.getLayout(userId);
            // After setupDefaultDashboard the layout is read again, so the ids and tabs below
            // refer to the newly created dashboard.
            if (layoutId == -1) {
                DashboardHandler.setupDefaultDashboard(accId);
                layoutId = DashboardHandler.getLayout(userId);
            }
            dbDetails.put("UserId", userId);
            dbDetails.put("LayoutId", layoutId);
            JSONArray tabs = DashboardHandler.getTabs(layoutId);
            JSONArray dbTabs = new JSONArray();
            for (int i = 0; i < tabs.length(); i++) {
                JSONObject dbTab = new JSONObject();
                // Each tab's Id is read through toString and then parsed, so it works whether the
                // id is stored as a number or a string.
                JSONArray LHSContainers = DashboardHandler.getContainers(Long.parseLong(tabs.getJSONObject(i).get("Id").toString()), accId, userId, request);
                dbTab.put("Tab", tabs.getJSONObject(i));
                dbTab.put("Containers", LHSContainers);
                dbTabs.put(dbTab);
            }
            dbDetails.put("Lhs", dbTabs);
            JSONArray RHSContainers = DashboardHandler.getRHS(layoutId, request);
            dbDetails.put("Rhs", RHSContainers);
            JSONObject timePeriod=new JSONObject();
            // START_TIME is now minus 30 × 86,400,000 ms, that is 2,592,000,000 ms earlier. The
            // two currentTimeMillis calls are separate, so END_TIME can be a few milliseconds past
            // START_TIME plus 30 days.
            timePeriod.put("START_TIME",System.currentTimeMillis() - TimeUnit.DAYS.toMillis(30));
            timePeriod.put("END_TIME",System.currentTimeMillis());
            dbDetails.put("TIME_PERIOD",timePeriod);
            CommonUtil.setResponseText(response, dbDetails.toString());
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return mapping.findForward(null);
    }

    /**
     * Returns the accounts the current user may pick from, as CLIENT_VALUE and SERVER_VALUE pairs,
     * plus the preselected account id in selAcc.
     */
    public ActionForward getDashboardParams(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        JSONObject params = new JSONObject();
        try {
            HDTAuthObject authObject = HDTAuthHandler.getAuthObject();
            Long userId = AuthUtil.getUserCredential().getUserId();
            HashSet<Long> delegatedAccountIds = null;
            // Default admins keep delegatedAccountIds null and see every account. Other users get
            // the id set stored under "HOME" in accountVsTabs, or an empty set when that key is
            // absent.
            if (!authObject.isDefaultAdmin) {
                delegatedAccountIds = authObject.accountVsTabs.containsKey("HOME") ? (HashSet) authObject.accountVsTabs.get("HOME") : new HashSet<>();
            }
            // A set holding only -1 is treated like admin access and lists all accounts; anything
            // else goes through the filtered lookup. Example: {-1} lists all accounts, while {-1,
            // 5} and the empty set both use getAccounts(userId, ids).
            JSONArray accounts = delegatedAccountIds != null && delegatedAccountIds.size() == 1 && delegatedAccountIds.contains(-1L) ? Office365Handler.getAccounts() : Office365Handler.getAccounts(userId, delegatedAccountIds);
            JSONArray o365Accounts = new JSONArray();
            Long defId = Office365Handler.getDefaultAccountId();
            boolean isDefPresent = false;
            if (accounts != null) {
                for (int i=0; i<accounts.length(); i++) {
                    JSONObject accnt = accounts.getJSONObject(i);
                    JSONObject newAccnt = new JSONObject();
                    // The null check is needed because the == comparison unboxes defId.
                    if (defId != null && accnt.getLong("O365_ACCOUNT_ID") == defId) {
                            isDefPresent = true;
                    }
                    newAccnt.put("CLIENT_VALUE", accnt.get("O365_ACCOUNT"));
                    newAccnt.put("SERVER_VALUE", accnt.get("O365_ACCOUNT_ID"));
                    o365Accounts.put(newAccnt);
                }
            }
            params.put("accounts", o365Accounts);
            // The default account is preselected if it is among the listed accounts, otherwise the
            // first listed account. With no accounts, selAcc is omitted.
            if (isDefPresent) {
                params.put("selAcc", defId);
            }
            else if (accounts != null && accounts.length() > 0) {
                params.put("selAcc", accounts.getJSONObject(0).get("O365_ACCOUNT_ID"));
            }
            CommonUtil.setResponseText(response, params.toString());
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return mapping.findForward(null);
    }

    /**
     * Generates one graph from params and, if asked, stores the result in the dashboard cache and
     * reports the cache id as graphCacheId.
     */
    public ActionForward getGraph(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        JSONObject params = null;
        try {
            params = new JSONObject(request.getParameter("params"));
            // A missing accId or gId gives null, which only disables the cache update below.
            Long accId = params.has("accId") ? params.getLong("accId") : null;
            Long graphId = params.has("gId") ? params.getLong("gId") : null;
            // optBoolean yields false when UPDATE_CACHE is absent or not a boolean.
            Boolean isUpdate = params.optBoolean("UPDATE_CACHE");
            params.put("REQUEST", request);
            // Uses the user-scoped getGraph overload when someone is logged in, and the overload
            // without a user otherwise.
            JSONObject graph = AuthUtil.getUserCredential() != null ? DashboardHandler.getGraph(params, AuthUtil.getUserCredential().getUserId()) : DashboardHandler.getGraph(params);
            // The cache is written only when the account id is present and not -1, gId is present,
            // UPDATE_CACHE is true and the graph does not report IS_REPORT_RUNNING. Example: accId
            // 7, gId 3, UPDATE_CACHE true, with no running report, stores the graph.
            if (accId != null && accId != -1 && graphId != null && isUpdate && !graph.optBoolean("IS_REPORT_RUNNING")) {
                Long cacheId = DashboardHandler.updateCache(accId, graphId, graph.toString());
                graph.put("graphCacheId", cacheId);
            }
            CommonUtil.setResponseText(response, graph.toString());
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return mapping.findForward(null);

    }

    /**
     * Returns two widget lists for the logged-in user: GRAPH_LISTS built with IS_SUMMARY false and
     * SUMMARY_LISTS built with IS_SUMMARY true.
     */
    public ActionForward getGraphsList(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        JSONObject list = new JSONObject();
        try {
            Long userId = AuthUtil.getUserCredential().getUserId();
            JSONObject params = new JSONObject();
            params.put("IS_DISPLAY", true);
            params.put("IS_SUMMARY", false);
            list.put("GRAPH_LISTS", DashboardHandler.getGraphWidgetDisplayList(userId, params));
            // The same params object is changed after the first call, so the order of the two
            // calls decides which list gets which flag.
            params.put("IS_SUMMARY", true);
            list.put("SUMMARY_LISTS", DashboardHandler.getGraphWidgetDisplayList(userId, params));
            CommonUtil.setResponseText(response, list.toString());
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return mapping.findForward(null);

    }

    /**
     * accId is optional and passed as null when absent. On any exception nothing is written.
     */
    public ActionForward getTilesList(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        JSONArray list = null;
        try {
            Long userId = AuthUtil.getUserCredential().getUserId();
            Long accId = request.getParameter("accId") != null ? Long.parseLong(request.getParameter("accId")) : null;
            list = DashboardHandler.getTilesDisplayList(userId, accId);
            CommonUtil.setResponseText(response, list.toString());
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return mapping.findForward(null);

    }

    /**
     * Always returns the stats of the described tile as ADDED_TILE. Only when TILE_DETAILS
     * contains DONE_ADDING, whatever its value, is the tile saved and the refreshed tile list
     * returned as TILE_LISTS.
     */
    public ActionForward addTile(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try {
            Long userId = AuthUtil.getUserCredential().getUserId();
            JSONObject data = new JSONObject();
            JSONObject tileDetails = new JSONObject(request.getParameter("TILE_DETAILS"));
            if (tileDetails.has("DONE_ADDING")) {
                DashboardHandler.addTile(tileDetails);
                data.put("TILE_LISTS", DashboardHandler.getTilesDisplayList(userId, tileDetails.getLong("ACCOUNT_ID")));
            }
            // ACCOUNT_ID is required. GRAPH_MODEL_ID is optional and passed as null when absent.
            data.put("ADDED_TILE", DashboardHandler.getDashboardStats(tileDetails.getLong("ACCOUNT_ID"), userId, tileDetails.has("GRAPH_MODEL_ID") ? tileDetails.getLong("GRAPH_MODEL_ID") : null, request));
            CommonUtil.setResponseText(response, data.toString());
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return mapping.findForward(null);
    }

    /* adds a widget to dashboard */
    public ActionForward addGraph(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try {
            JSONObject gDetails = new JSONObject(request.getParameter("details"));
            ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
            JSONObject res = new JSONObject();
            // Names of 250 characters or more are refused with widget_name_too_long. Example: a
            // 249-character name is accepted, a 250-character name is not.
            if (gDetails.getString("name").length() < 250) {
                // period is optional and passed as a null Integer, and width defaults to 50 when
                // absent.
                long dashboard_graph_id = DashboardHandler.addGraph(gDetails.getLong("graph_id"), gDetails.has("period") ? gDetails.getInt("period") : null, gDetails.getString("name"), gDetails.has("width") ? gDetails.getLong("width") : 50);
                // A returned id of -1 is reported under eSTATUS, success under status. The id is
                // sent in both cases, and messages always come from the default bundle, not the
                // user's locale.
                if (dashboard_graph_id == -1) {
                    res.put("eSTATUS", rb.getString("o365.dashboard.unable_to_add_widget"));
                } else {
                    res.put("status", rb.getString("o365.sstatus.graph_added"));
                }
                res.put("dashboard_graph_id", dashboard_graph_id);
            } else {
                res.put("eSTATUS", rb.getString("o365.dashboard.widget_name_too_long"));
            }
            CommonUtil.setResponseText(response, res.toString());
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);

        }
        return mapping.findForward(null);
    }

    /**
     * refresh_period defaults to -1 when absent. The reply's id and refresh_period come from the
     * handler's result, not from the request.
     */
    public ActionForward exportDashboard(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try {
            JSONObject details = new JSONObject(request.getParameter("details"));
            JSONObject exportDetails = DashboardHandler.exportDashboard(details.getLong("account_id"),details.has("refresh_period") ? details.getLong("refresh_period") : -1L);
            JSONObject res=new JSONObject();
            res.put("status", 1);
            res.put("id", exportDetails.getLong("unique_id"));
            res.put("refresh_period", exportDetails.getLong("refresh_period"));
            CommonUtil.setResponseText(response, res.toString());
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return mapping.findForward(null);
    }

    /**
     * Has the same request and reply shape as exportDashboard, but creates an embed of the
     * recent-alerts view.
     */
    public ActionForward embedRecentAlerts(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try {
            JSONObject details = new JSONObject(request.getParameter("details"));
            JSONObject exportDetails = DashboardHandler.embedRecentAlerts(details.getLong("account_id"),details.has("refresh_period") ? details.getLong("refresh_period") : -1L);
            JSONObject res = new JSONObject();
            res.put("status", 1);
            res.put("id", exportDetails.getLong("unique_id"));
            res.put("refresh_period", exportDetails.getLong("refresh_period"));
            CommonUtil.setResponseText(response, res.toString());
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return mapping.findForward(null);
    }

    /**
     * export_id and refresh_period are both required. status 1 is written only if the update did
     * not throw; on failure nothing is written.
     */
    public ActionForward updateEmdedDashboardRefreshPeriod(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try {
            JSONObject details = new JSONObject(request.getParameter("details"));
            DashboardHandler.updateEmdedDashboardRefreshPeriod(details.getLong("export_id"), details.getLong("refresh_period"));
            JSONObject res = new JSONObject();
            res.put("status", 1);
            CommonUtil.setResponseText(response, res.toString());
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return mapping.findForward(null);
    }
    
    /**
     * Calls the same handler method as updateExportRefreshPeriod, not the dashboard variant used
     * above.
     */
    public ActionForward updateRecentAlertsRefreshPeriod(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try {
            JSONObject details = new JSONObject(request.getParameter("details"));
            DashboardHandler.updateEmbedWidgetRefreshPeriod(details.getLong("export_id"), details.getLong("refresh_period"));
            JSONObject res = new JSONObject();
            res.put("status", 1);
            CommonUtil.setResponseText(response, res.toString());
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return mapping.findForward(null);
    }
    
    /**
     * export_id is a plain request parameter, not JSON. A missing or non-numeric value throws, is
     * logged, and leaves the response empty.
     */
    public ActionForward getExportedDashboard(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try {
            Long export_id = Long.parseLong(request.getParameter("export_id"));
            JSONObject dashboard = DashboardHandler.getExportedDashboard(export_id);
            CommonUtil.setResponseText(response, dashboard.toString());
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return mapping.findForward(null);
    }

    /**
     * Same as getExportedDashboard, but for an exported recent-alerts view.
     */
    public ActionForward getExportedRecentAlerts(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try {
            Long export_id = Long.parseLong(request.getParameter("export_id"));
            JSONObject dashboard = DashboardHandler.getExportedRecentAlerts(export_id);
            CommonUtil.setResponseText(response, dashboard.toString());
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return mapping.findForward(null);
    }

    /**
     * The ids are put in as raw strings. org.json drops a key whose value is null, so an absent
     * parameter is simply missing from alertProps.
     */
    public ActionForward getRecentAlerts(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try {
            JSONObject alertProps = new JSONObject();
            alertProps.put("O365_ACCOUNT_ID", request.getParameter("O365_ACCOUNT_ID"));
            alertProps.put("USER_ID", request.getParameter("USER_ID"));
            // The handler's return value is ignored, and alertProps itself is serialized, so the
            // reply holds whatever getRecentAlerts added to it.
            AlertActionHandler.getRecentAlerts(alertProps);
            CommonUtil.setResponseText(response, alertProps.toString());
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return mapping.findForward(null);
    }
    /**
     * graph_id and account_id are required, refresh_period defaults to -1, and the export is tied
     * to the logged-in user's id.
     */
    public ActionForward exportGraph(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try {
            JSONObject gDetails = new JSONObject(request.getParameter("details").toString());
            JSONObject exportDetails = DashboardHandler.exportGraph(gDetails.getLong("graph_id"), gDetails.getLong("account_id"), gDetails.has("refresh_period") ? gDetails.getLong("refresh_period") : -1L, AuthUtil.getUserCredential().getUserId());
            JSONObject res = new JSONObject();
            res.put("status", 1);
            res.put("id", exportDetails.getLong("unique_id"));
            res.put("refresh_period", exportDetails.getLong("refresh_period"));
            CommonUtil.setResponseText(response, res.toString());
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return mapping.findForward(null);
    }
     /**
      * Updates an exported graph's refresh period through updateEmbedWidgetRefreshPeriod and
      * replies with status 1 on success.
      */
     public ActionForward updateExportRefreshPeriod(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try {
            JSONObject details = new JSONObject(request.getParameter("details").toString());
            DashboardHandler.updateEmbedWidgetRefreshPeriod(details.getLong("export_id"), details.getLong("refresh_period"));
            JSONObject res = new JSONObject();
            res.put("status", 1); 
            CommonUtil.setResponseText(response, res.toString());
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return mapping.findForward(null);
    }

    /**
     * Passes the servlet request to the handler along with the export id.
     */
    public ActionForward getExportedGraph(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try {
            Long export_id = Long.parseLong(request.getParameter("export_id"));
            JSONObject gcontainer = DashboardHandler.getExportedGraph(export_id, request);
            CommonUtil.setResponseText(response, gcontainer.toString());
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return mapping.findForward(null);
    }

    /* removes a widget from dashboard */
    public ActionForward removeGraph(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try {
            JSONObject gDetails = new JSONObject(request.getParameter("details"));
            // cId identifies the dashboard widget to remove. The success message comes from the
            // default bundle.
            DashboardHandler.removeGraph(gDetails.getLong("cId"));
            JSONObject res = new JSONObject();
            ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
            res.put("status", rb.getString("o365.sstatus.graph_removed"));
            CommonUtil.setResponseText(response, res.toString());
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return mapping.findForward(null);

    }

    /**
     * Without an accId parameter the reply is an empty JSON array. Otherwise it holds the stats
     * for the account and user, with no graph model filter.
     */
    public ActionForward getDashboardStats(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        JSONArray stats = null;
        try {
            if (request.getParameter("accId") == null) {
                stats = new JSONArray();
            } else {
                Long accId = Long.parseLong(request.getParameter("accId"));
                Long userId;
                // USER_ID is honored only when no one is logged in. A logged-in user's own id
                // always takes precedence.
                if(AuthUtil.getUserCredential() == null && request.getParameter("USER_ID") != null) {
                    userId = Long.parseLong(request.getParameter("USER_ID"));
                }
                else {
                    userId = AuthUtil.getUserCredential().getUserId();
                }
                stats = DashboardHandler.getDashboardStats(accId, userId, null, request);
            }
            CommonUtil.setResponseText(response, stats.toString());

        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return mapping.findForward(null);
    }

    /**
     * ALERT_DETAILS is parsed outside the try, so malformed JSON throws out of the method instead
     * of being logged.
     */
    public ActionForward getAlertDetail(ActionMapping mapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception {
        JSONObject alertDetails = new JSONObject(request.getParameter("ALERT_DETAILS"));
        try {
            // The logged-in user's id overwrites any USER_ID sent by the client.
            if (AuthUtil.getUserCredential() != null) {
                alertDetails.put("USER_ID", AuthUtil.getUserCredential().getUserId());
            }
            // With a USER_ID, details are localized with that user's locale bundle; otherwise the
            // overload without a bundle is used.
            if(alertDetails.has("USER_ID")) {
                AlertActionHandler.getAlertDetail(alertDetails, I18N.getInstance().getBundle(PersonalizeHandler.getLocaleForUser(alertDetails.getLong("USER_ID"), request)));
            }
            else {
                AlertActionHandler.getAlertDetail(alertDetails);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        // Written after the try, so alertDetails is returned even if the handler failed partway.
        CommonUtil.setResponseText(response, alertDetails.toString());
        return mapping.findForward(null);
    }

    /**
     * Converts posted SVG to an image file, optionally adds TITLE to it, streams it as an
     * attachment, and deletes the file afterwards. If no file was produced, nothing is written.
     */
    public ActionForward exportGraphAsImage(ActionMapping mapping, ActionForm actionform, HttpServletRequest request, HttpServletResponse response) throws Exception {
        String contentType = request.getContentType();
        String svg = request.getParameter("SVG");
        if (svg != null) {
            // When the content type declares UTF-8, the parameter is turned back into ISO-8859-1
            // bytes and decoded as UTF-8, which restores multi-byte characters read as Latin-1.
            // Otherwise it round-trips through the platform default charset.
            svg = (contentType != null && contentType.toLowerCase().contains("charset=utf-8")) ? new String(svg.getBytes("8859_1"), "UTF-8") : new String(svg.getBytes());
        }
        String file = JRDesignUtil.exportSVGAsImage(svg);
        if (file != null && new File(file).exists()) {
            File imageFile = new File(file);
            try {
                String title = request.getParameter("TITLE");
                if (title != null) {
                    // The title is always re-decoded from ISO-8859-1 to UTF-8, whatever the
                    // request's content type.
                    title = new String(title.getBytes("8859_1"), "UTF8");
                    JRDesignUtil.addTitleToImage(file, title);
                }
                response.setContentType("image/jpg");
                response.addHeader("Content-Disposition", "attachment; filename=" + imageFile.getName());
                FileUtils.copyFile(imageFile, response.getOutputStream());
            } finally {
                FileUtils.deleteQuietly(imageFile);
            }
        }
        return mapping.findForward(null);
    }

    /**
     * Lists the widgets of a module placeholder that are not in USED_WIDGETS, keyed by component
     * id. Only components that sit in a container of the user's default layout tab are included,
     * each with its component, container and option details.
     */
    public ActionForward getUnusedWidgetDetails(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try {
            JSONArray accounts = Office365Handler.getAccounts();
            ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
            // With a null account list the reply is the bare error key as plain text, not JSON.
            if (accounts != null) {
                JSONArray containersList = new JSONArray();
                JSONObject params = new JSONObject(request.getParameter("params"));
                // USED_WIDGETS is a JSON array encoded as a string inside params. Each entry is
                // mapped to a component id before the NOT_IN filter below.
                JSONArray usedWidgets = new JSONArray(params.getString("USED_WIDGETS"));
                Long[] usedWidgetsList = new Long[usedWidgets.length()];
                for(int i=0; i< usedWidgets.length(); i++){
                    usedWidgetsList[i]= WidgetOptions.getComponentId(usedWidgets.getLong(i));
                }
                LayoutBean layout = new LayoutBean();
                // The user id comes from params, not from the logged-in credential.
                JSONObject layoutDataModel = layout.getLayout(params.getLong("userId"), null);
                Long layoutId = layoutDataModel.getLong("LAYOUT_ID");
                Long tabId = TabsHandler.getDefaultTabId(layoutId);
                Long productId = CommonUtil.getProductId();
                JSONObject unUsedWidgets = new JSONObject();
                Criteria criteria = new Criteria(Column.getColumn("ADSTabVsContainer", "TAB_ID"), tabId, QueryConstants.EQUAL);
                DataObject dataObject = CommonUtil.getPersistence().get("ADSTabVsContainer", criteria);
                Iterator it = dataObject.getRows("ADSTabVsContainer", criteria);
                // For each container of the default tab, only the first ADSContainerVsComponent
                // row is read, so one component id per container enters containersList.
                while (it.hasNext()) {
                    Row s = (Row) it.next();
                    long conId = (Long) s.get("CONTAINER_ID");
                    Criteria cri = new Criteria(Column.getColumn("ADSContainerVsComponent", "CONTAINER_ID"), conId, QueryConstants.EQUAL);
                    DataObject dataObj = CommonUtil.getPersistence().get("ADSContainerVsComponent", cri);
                    Row row = dataObj.getFirstRow("ADSContainerVsComponent");
                    long comId = (Long) row.get("COMPONENT_ID");
                    containersList.put(comId);
                }

                // Selects components of the given MODULE_PLACEHOLDER whose COMPONENT_ID is not in
                // the used list.
                Criteria c = new Criteria(Column.getColumn("ADSModuleVsComponent", "MODULE_PLACEHOLDER"), params.getLong("MODULE_PLACEHOLDER"), QueryConstants.EQUAL);
                c = c.and(new Criteria(Column.getColumn("ADSModuleVsComponent", "COMPONENT_ID"), usedWidgetsList,QueryConstants.NOT_IN));
                DataObject dO = CommonUtil.getPersistence().get("ADSModuleVsComponent", c);
                Iterator i = dO.getRows("ADSModuleVsComponent", c);
                while (i.hasNext()) {
                    // Each row has its own try, so a failing component is logged and skipped while
                    // the others are still returned.
                    try {
                        Row r = (Row) i.next();
                        JSONObject widgetDetails = new JSONObject();
                        JSONObject componentDetails = new JSONObject();
                        componentDetails.put("COMPONENT_DISPLAY_NAME", rb.getString(String.valueOf(r.get("COMPONENT_DISPLAY_NAME"))));
                        Long cmpId = (Long) r.get("COMPONENT_ID");
                        componentDetails.put("COMPONENT_ID", cmpId);
                        componentDetails.put("PRODUCT_ID", productId);
                        Boolean isAvailable = false;
                        // A linear scan. getLong's primitive is boxed to Long, so equals compares
                        // values.
                        for (int j = 0; j < containersList.length(); j++) {
                            if (cmpId.equals(containersList.getLong(j))) {
                                isAvailable = true;
                                break;
                            }
                        }
                        if (isAvailable) {
                            // The component's container row is copied column by column.
                            // CONTAINER_NAME is translated through the default bundle, and every
                            // other column is copied as is.
                            long containerId = WidgetOptions.getContainerId(cmpId);
                            Criteria cri = new Criteria(Column.getColumn("ADSLayoutContainers", "CONTAINER_ID"), containerId, QueryConstants.EQUAL);
                            DataObject dataObj = CommonUtil.getPersistence().get("ADSLayoutContainers", cri);
                            Row row = dataObj.getFirstRow("ADSLayoutContainers");
                            JSONObject containerDetails = new JSONObject();
                            List<String> columns = row.getColumns();
                            for (String col : columns) {
                                if (!col.equals("CONTAINER_NAME")) {
                                    containerDetails.put(col, row.get(col));
                                } else {
                                    containerDetails.put(col, rb.getString((String) row.get(col)));
                                }
                            }
                            containerDetails.put("PRODUCT_ID", productId);
                            containerDetails.put("PRODUCT_NAME", CommonUtil.getProductName());
                            JSONObject conOptions = layout.getContainerOptions(containerId);
                            widgetDetails.put("COMPONENTDETAILS", componentDetails);
                            widgetDetails.put("CONTAINERDETAILS", containerDetails);
                            widgetDetails.put("CONTAINEROPTIONS", conOptions);
                            unUsedWidgets.put(String.valueOf(cmpId), widgetDetails);
                        }

                    } catch (Exception exp) {
                        logger.log(Level.INFO, exp.getMessage(), exp);
                    }
                }
                CommonUtil.setResponseText(response, unUsedWidgets.toString());
            } else {
                String data = "ads.restapi.error.no_account_found";
                CommonUtil.setResponseText(response, data);
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return null;
    }

    /**
     * Returns the account-selection header: all accounts, the default account as currentDomain,
     * PRODUCT_TYPE 3 and the tenant label. With a null account list it writes a container-style
     * error model without DOMAIN_NAME.
     */
    public ActionForward getHeaderDetails(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
        try {
            JSONArray accounts = Office365Handler.getAccounts();
            JSONArray o365Accounts = new JSONArray();
            Long accId = Office365Handler.getDefaultAccountId();
            JSONObject lhsHeader = new JSONObject();
            JSONObject lhsHeaderData = new JSONObject();
            ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
            if (accounts != null) {
                for (int i=0; i<accounts.length(); i++) {
                    JSONObject accnt = accounts.getJSONObject(i);
                    JSONObject newAccnt = new JSONObject();
                    newAccnt.put("SERVER_VALUE", accnt.get("O365_ACCOUNT_ID"));
                    newAccnt.put("CLIENT_VALUE", accnt.get("O365_ACCOUNT"));
                    o365Accounts.put(newAccnt);
                }
                lhsHeaderData.put("domainList", o365Accounts);
                lhsHeaderData.put("currentDomain", accId);
                lhsHeaderData.put("PRODUCT_TYPE",3l);
                lhsHeaderData.put("label", rb.getString("o365.home.layout.header.tenant_text"));
                lhsHeader.put("data", lhsHeaderData);
                lhsHeader.put("component", "domain-selection");
                CommonUtil.setResponseText(response, lhsHeader.toString());
            }
            else {
                JSONObject componentModel = new JSONObject();
                JSONObject data = new JSONObject();
                data.put("ERROR_MESSAGE", "ads.restapi.error.no_account_found");
                data.put("PRODUCT_NAME", CommonUtil.getProductName());
                componentModel.put("CONTAINER_NAME", "service-unavailable");
                componentModel.put("IS_CUSTOM", true);
                componentModel.put("DATA", data);
                CommonUtil.setResponseText(response, componentModel.toString());
            }
        } catch (Exception e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return null;
    }

   /**
    * Looks up the cache ids in params.cacheIds in the database cache. The entries found go under
    * CACHE_DATA, and ids with no entry are listed under INVALID_CACHES.
    */
   public ActionForward getDashboardCache(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) {
       JSONObject cacheData = new JSONObject();
       JSONArray invalidCaches = new JSONArray();
       try {
           JSONObject params = new JSONObject(request.getParameter("params"));
           JSONArray cacheIds = params.has("cacheIds") ? params.getJSONArray("cacheIds") : new JSONArray();
           List<Long> iList = CollectionUtil.getJSONToLongArray(cacheIds);
           // getAllPresent returns only the entries that exist. Example: cacheIds [4, 7] with only
           // 4 cached gives CACHE_DATA keyed by 4 and INVALID_CACHES [7].
           Map map = CacheUtil.getCacheProvider(CacheUtil.CacheType.DATABASE_CACHE).getAllPresent(iList);           
           for(Object val:iList){
              if(!map.containsKey(val)){
                  invalidCaches.put(val);
              } 
           }
           // Wrapping the map in a JSONObject turns its keys into strings.
           cacheData.put("CACHE_DATA", new JSONObject(map));
           cacheData.put("INVALID_CACHES", invalidCaches);
       } catch (Exception e) {
            logger.log(Level.INFO, "getDashboardCache:: " + e.getMessage(),e);
       }
       // Written outside the try, so the reply is sent even after an exception, possibly as an
       // empty object.
       CommonUtil.setResponseText(response, cacheData.toString());
       return mapping.findForward(null);
    }
}
