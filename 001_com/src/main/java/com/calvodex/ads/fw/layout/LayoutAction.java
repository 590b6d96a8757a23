package com.calvodex.ads.fw.layout;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;

import java.util.Arrays;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Struts base of the dashboard actions: a DispatchAction (methodToCall picks the method) that also
 * answers the layout requests every dashboard shares, the tabs of a layout and the containers of a
 * tab. Both write JSON to the response and return null, like the other client actions.
 */
public class LayoutAction extends DispatchAction {

    private static Logger out = Logger.getLogger("ADSLayoutLogger");

    /**
     * Containers of a tab, as LayoutBean.getTabContainerDetails gives them. The tab is the TAB_ID
     * parameter, else "tabId" of the JSON "params" parameter; with "fillComponentData" true the
     * data of each container's component is filled in from "params".
     */
    public String getTabContainers(HttpServletRequest request, HttpServletResponse response) {
        JSONObject result = new JSONObject();
        try {
            JSONObject params = getParams(request);
            Long tabId = request.getParameter("TAB_ID") != null ? Long.valueOf(request.getParameter("TAB_ID")) : params.getLong("tabId");
            boolean fillData = Boolean.parseBoolean(request.getParameter("fillComponentData")) && request.getParameter("params") != null;
            ADSResourceBundle rb = I18N.getInstance().getBundle(request);
            result = new LayoutBean(request).getTabContainerDetails(tabId, rb, fillData, request);
        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
        }
        writeResponse(response, result.toString());
        return null;
    }

    /**
     * Tabs of a layout in their order, each with TAB_NAME resolved through the request's bundle.
     * The layout is the LAYOUT_ID parameter, else "layoutId" of the JSON "params" parameter, else
     * the layout of the logged-in user.
     */
    public String getLayoutTabs(HttpServletRequest request, HttpServletResponse response) {
        JSONArray tabs = new JSONArray();
        try {
            JSONObject params = getParams(request);
            Long layoutId;
            if (request.getParameter("LAYOUT_ID") != null) {
                layoutId = Long.valueOf(request.getParameter("LAYOUT_ID"));
            } else if (params.has("layoutId")) {
                layoutId = params.getLong("layoutId");
            } else {
                layoutId = CustomizationHandler.getLoginUserLayoutId();
            }
            ADSResourceBundle rb = I18N.getInstance().getBundle(request);
            JSONObject tabModel = new Tabs().getDataModel(layoutId, rb);
            String[] keys = JSONObject.getNames(tabModel);
            if (keys != null) {
                Integer[] order = new Integer[keys.length];
                for (int i = 0; i < keys.length; i++) {
                    order[i] = Integer.valueOf(keys[i]);
                }
                Arrays.sort(order);
                for (Integer key : order) {
                    tabs.put(tabModel.getJSONObject(String.valueOf(key)));
                }
            }
        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
        }
        writeResponse(response, tabs.toString());
        return null;
    }

    private static JSONObject getParams(HttpServletRequest request) {
        String params = request.getParameter("params");
        return params != null ? new JSONObject(params) : new JSONObject();
    }

    private static void writeResponse(HttpServletResponse response, String text) {
        try {
            response.setContentType("text/html;charset=UTF-8");
            response.getWriter().write(text);
        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
        }
    }
}
