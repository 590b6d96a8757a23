/*
 * Serves a page layout as JSON assembled from layout, tab, container, menu, option and component
 * models, caching each model by id in a LayoutDataContainer kept in the HTTP session, or in a
 * private one when no request is given. Most getters follow one pattern: look the id up in the
 * matching map of the container, load the model on a miss, store the map back, and return the
 * entry, logging any failure and returning an empty object. getLayoutDetails builds the page: the
 * layout, the ordered tabs, left-hand container rows for one tab, and right-hand rows.
 * getContainerDataModel enriches container entries and packs them into rows whose widths total at
 * most 100. When component data is requested, populateData copies each container's priority-1
 * options into shared params, and getContainerData loads provider and generator classes by name.
 */
package com.calvodex.ads.fw.layout;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.i18n.I18NUtil;
import com.calvodex.ads.fw.layout.customization.TabsHandler;
import com.calvodex.ads.fw.taglib.LayoutTag;

import java.util.Arrays;
import java.util.Iterator;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * An instance built from a request shares its cache with every other instance built in the same
 * session, because all of them read the one session attribute.
 */
public class LayoutBean {

    private HttpSession session = null;
    /**
     * Failures are logged at INFO and the models returned by the getters at FINE.
     */
    static Logger out = Logger.getLogger("ADSLayoutLogger");
    /**
     * Holds one JSONObject per model kind, each keyed by an id string; the setters store the whole
     * map back.
     */
    LayoutDataContainer dataContainer = null;

    /**
     * The container is created on first use in a session and then read back, so this instance and
     * the session hold the same object.
     */
    public LayoutBean(HttpServletRequest request) {
        this.session = request.getSession();
        if (session.getAttribute("LayoutDataContainer") == null) {
            session.setAttribute("LayoutDataContainer", new LayoutDataContainer());
        }
        dataContainer = (LayoutDataContainer) session.getAttribute("LayoutDataContainer");
    }

    /**
     * Without a request the cache belongs to this instance alone and the session stays null, so
     * loaded models last only as long as the instance.
     */
    public LayoutBean() {
        dataContainer = new LayoutDataContainer();
    }

    /**
     * Drops the session cache, so the next bean built in this session starts empty and reloads
     * every model.
     */
    public void removeSession() {
        try {
            session.removeAttribute("LayoutDataContainer");
        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
        }
    }

    /**
     * The key joins the user id and the layout name with no separator; user 12 and layout "home"
     * give "12home". On a miss the model comes from Layout.getDataModel and the map is stored
     * back, which also covers a map that did not exist yet. On any exception the empty object is
     * returned.
     */
    public JSONObject getLayout(Long userId, String layoutName) {

        JSONObject layout = new JSONObject();

        try {
            JSONObject dataModel = dataContainer.layouts;
            if (dataModel == null || (!dataModel.has(userId.toString() + layoutName))) {
                if (dataModel == null) {
                    dataModel = new JSONObject();
                }
                dataModel.put(userId.toString() + layoutName, new Layout().getDataModel(userId, layoutName));
                dataContainer.setLayout(dataModel);
            }
            layout = dataModel.getJSONObject(userId.toString() + layoutName);
        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
        }
        out.log(Level.FINE, "Layout : " + layout.toString());
        return layout;
    }

    /**
     * Uses the same cache steps as getLayout, keyed by the layout id alone in the tabs map.
     */
    public JSONObject getTabs(Long layoutId) {

        JSONObject tabs = new JSONObject();

        try {

            JSONObject dataModel = dataContainer.tabs;
            if (dataModel == null || (!dataModel.has(layoutId.toString()))) {
                if (dataModel == null) {
                    dataModel = new JSONObject();
                }
                dataModel.put(layoutId.toString(), new Tabs().getDataModel(layoutId));
                dataContainer.setTab(dataModel);
            }
            tabs = dataModel.getJSONObject(layoutId.toString());
        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
        }
        out.log(Level.FINE, "Tabs : " + tabs.toString());
        return tabs;
    }

    /**
     * This localised variant skips the cache: it builds the tab model with the bundle on every
     * call and logs the result at INFO rather than FINE.
     */
    public JSONObject getTabs(Long layoutId, ADSResourceBundle rb) {

        JSONObject tabs = new JSONObject();

        try {

            tabs = new Tabs().getDataModel(layoutId, rb);
        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
        }
        out.log(Level.INFO, "Tabs : " + tabs.toString());
        return tabs;
    }

    /**
     * Cached per tab id. The returned object is the one held in the cache, so callers that change
     * it, as getContainerDataModel does, also change the cached copy.
     */
    public JSONObject getTabContainers(Long tabId) {

        JSONObject tabConainers = new JSONObject();

        try {
            JSONObject dataModel = dataContainer.tabContainers;
            if (dataModel == null || (!dataModel.has(tabId.toString()))) {
                if (dataModel == null) {
                    dataModel = new JSONObject();
                }
                dataModel.put(tabId.toString(), new TabContainers().getDataModel(tabId));
                dataContainer.setTabContainer(dataModel);
            }
            tabConainers = dataModel.getJSONObject(tabId.toString());
        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
        }
        out.log(Level.FINE, "TabConainers : " + tabConainers.toString());
        return tabConainers;
    }

    /**
     * Cached per container id, with the same load-on-miss steps as getLayout.
     */
    public JSONObject getContainer(Long conId) {

        JSONObject container = new JSONObject();

        try {
            JSONObject dataModel = dataContainer.containers;
            if (dataModel == null || (!dataModel.has(conId.toString()))) {
                if (dataModel == null) {
                    dataModel = new JSONObject();
                }
                dataModel.put(conId.toString(), new Container().getDataModel(conId));
                dataContainer.setContainer(dataModel);
            }
            container = dataModel.getJSONObject(conId.toString());
        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
        }
        out.log(Level.FINE, "Container : " + container.toString());
        return container;
    }

    /**
     * Cached per container id in its own map; getContainerDataModel turns the result into an
     * ordered array.
     */
    public JSONObject getContainerMenus(Long conId) {

        JSONObject containerMenus = new JSONObject();

        try {
            JSONObject dataModel = dataContainer.containerMenus;
            if (dataModel == null || (!dataModel.has(conId.toString()))) {
                if (dataModel == null) {
                    dataModel = new JSONObject();
                }
                dataModel.put(conId.toString(), new ContainerMenus().getDataModel(conId));
                dataContainer.setContainerMenus(dataModel);
            }
            containerMenus = dataModel.getJSONObject(conId.toString());
        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
        }
        out.log(Level.FINE, "ContainerMenus : " + containerMenus.toString());
        return containerMenus;
    }

    /**
     * Cached per container id; populateData later reads the DURATION and TYPE groups from this
     * model.
     */
    public JSONObject getContainerOptions(Long conId) {

        JSONObject containerOptions = new JSONObject();

        try {
            JSONObject dataModel = dataContainer.containerOptions;
            if (dataModel == null || (!dataModel.has(conId.toString()))) {
                if (dataModel == null) {
                    dataModel = new JSONObject();
                }
                dataModel.put(conId.toString(), new ContainerOptions().getDataModel(conId));
                dataContainer.setContainerOptions(dataModel);
            }
            containerOptions = dataModel.getJSONObject(conId.toString());
        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
        }
        out.log(Level.FINE, "ContainerOptions : " + containerOptions.toString());
        return containerOptions;
    }

    /**
     * Cached per container id; getContainerData reads the provider and generator class names from
     * this model.
     */
    public JSONObject getContainerComponent(Long conId) {

        JSONObject containerComponent = new JSONObject();

        try {
            JSONObject dataModel = dataContainer.containerComponent;
            if (dataModel == null || (!dataModel.has(conId.toString()))) {
                if (dataModel == null) {
                    dataModel = new JSONObject();
                }
                dataModel.put(conId.toString(), new ContainerComponent().getDataModel(conId));
                dataContainer.setContainerComponent(dataModel);
            }
            containerComponent = dataModel.getJSONObject(conId.toString());
        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
        }
        out.log(Level.FINE, "ContainerComponent : " + containerComponent.toString());
        return containerComponent;
    }

    /**
     * Prefers a tabId in the params of the layout tag with the given id and otherwise falls back
     * to the layout's first tab; returns null if either lookup throws.
     */
    public Long getTabId(Long layoutTagId, Long layoutId) {

        Long tabId = null;
        try {

            JSONObject params = LayoutTag.getLayoutTag(layoutTagId).getParams();
            tabId = params != null && params.has("tabId") ? params.getLong("tabId") : getFirstTabId(layoutId);
        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
        }
        return tabId;
    }

    /**
     * Takes the tab stored under key "1" in the cached tab model, so it relies on tabs being keyed
     * by position from 1. Returns null when that entry or its TAB_ID is missing.
     */
    public Long getFirstTabId(Long layoutId) {

        Long tabId = null;

        try {
            JSONObject tabDataModel = getTabs(layoutId);
            JSONObject tabProps = tabDataModel.getJSONObject("1");
            tabId = tabProps.getLong("TAB_ID");
        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
        }
        return tabId;
    }

    /**
     * Cached per layout id in the right-hand container map.
     */
    public JSONObject getRHSContainers(Long layoutId) {

        JSONObject containerDataModel = new JSONObject();

        try {
            JSONObject dataModel = dataContainer.rhsContainers;
            if (dataModel == null || (!dataModel.has(layoutId.toString()))) {
                if (dataModel == null) {
                    dataModel = new JSONObject();
                }
                dataModel.put(layoutId.toString(), new RHSContainers().getDataModel(layoutId));
                dataContainer.setRHSContainers(dataModel);
            }
            containerDataModel = dataModel.getJSONObject(layoutId.toString());
        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
        }
        out.log(Level.FINE, "RHSContainers : " + containerDataModel.toString());
        return containerDataModel;
    }

    /**
     * This shorthand skips component data, so it needs no request.
     */
    public JSONObject getLayoutDetails(String userId, String layoutName, ADSResourceBundle rb) {
        return getLayoutDetails(userId, layoutName, rb, false, null);
    }

    /**
     * Returns LAYOUT, TABS, LHSDATA and RHSDATA for a user's layout; with fillComponentData set,
     * each container on both sides also gets CONTAINER_DATA built from the request's params
     * parameter.
     */
    public JSONObject getLayoutDetails(String userId, String layoutName, ADSResourceBundle rb, Boolean fillComponentData, HttpServletRequest request) {

        JSONObject layoutDetails = new JSONObject();

        try {
            // The params are parsed first, so a missing or malformed params request parameter
            // fails the whole call before anything is built.
            JSONObject params = fillComponentData ? new JSONObject(request.getParameter("params")) : null;
            // The layout and the localised tabs are read through a fresh bean with its own cache,
            // while the container lookups below use this instance's cache.
            LayoutBean layout = new LayoutBean();
            JSONObject layoutDataModel = layout.getLayout(Long.parseLong(userId), layoutName);
            layoutDetails.put("LAYOUT", layoutDataModel);
            Long layoutId = layoutDataModel.getLong("LAYOUT_ID");
            // The left-hand side shows the tab that TabsHandler reports with the lowest priority,
            // not the first tab.
            Long tabId = TabsHandler.getTabIdWithLowestPriority(layoutId);
            JSONObject tabDetails = layout.getTabs(layoutId, rb);
            // The tabs become an array ordered by their numeric keys.
            layoutDetails.put("TABS", getOrderedJSONArray(tabDetails));
            layoutDetails.put("LHSDATA", getTabContainerDetails(tabId, rb, false, request));
            JSONObject rhsData = getRHSContainerDetails(layoutId, rb);
            layoutDetails.put("RHSDATA", rhsData);
            if (fillComponentData) {
                // Both sides share one params object that populateData changes, so a duration or
                // type found for a right-hand container stays set for later containers that have
                // no priority-1 value of their own.
                populateData(rhsData.getJSONArray("DATA"), params, request);
                populateData(layoutDetails.getJSONObject("LHSDATA").getJSONArray("DATA"), params, request);
            }

        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
            // Unlike the other getters, any failure here yields null instead of a partial object.
            return null;
        }
        return layoutDetails;
    }

    public JSONObject getTabContainerDetails(Long tabId, ADSResourceBundle rb) {
        return getTabContainerDetails(tabId, rb, false, null);
    }

    /**
     * Wraps the tab's container rows with flags; any failure after a put leaves a partial object
     * rather than null.
     */
    public JSONObject getTabContainerDetails(Long tabId, ADSResourceBundle rb, Boolean fillComponentData, HttpServletRequest request) {

        JSONObject tabContainers = new JSONObject();
        try {

            // IS_CUSTOM is the string "false", while IS_CUSTOMIZABLE below is a real boolean;
            // Boolean.parseBoolean gives false for null or for anything other than "true" in any
            // case.
            tabContainers.put("IS_CUSTOM", "false");
            tabContainers.put("DATA", getContainerDataModel(getTabContainers(tabId), rb));
            tabContainers.put("TAB_ID", tabId);
            tabContainers.put("IS_CUSTOMIZABLE", Boolean.parseBoolean(TabsHandler.getTabDetails(tabId, "IS_CUSTOMIZABLE")));
            if (fillComponentData) {
                JSONObject params = new JSONObject(request.getParameter("params"));
                populateData(tabContainers.getJSONArray("DATA"), params, request);
            }

        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
        }

        return tabContainers;
    }

    /**
     * Has the same shape as the tab details, minus TAB_ID and IS_CUSTOMIZABLE; on failure the
     * object may lack DATA.
     */
    public JSONObject getRHSContainerDetails(Long layoutId, ADSResourceBundle rb) {

        JSONObject rhsData = new JSONObject();
        try {
            rhsData.put("IS_CUSTOM", "false");
            rhsData.put("DATA", getContainerDataModel(getRHSContainers(layoutId), rb));
        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
        }
        return rhsData;
    }

    /**
     * Returns the values sorted by their keys read as integers, so keys "2", "10", "1" give the
     * values for 1, 2 and 10 in that order, where string order would put 10 before 2. A
     * non-numeric key throws before any value is added, so the array comes back empty.
     */
    private JSONArray getOrderedJSONArray(JSONObject jsonData) {

        JSONArray result = new JSONArray();
        try {
            if (jsonData != null && jsonData.length() != 0) {
                JSONArray keys = jsonData.names();
                int[] sortedKeys = new int[keys.length()];
                for (int i = 0; i < keys.length(); i++) {
                    sortedKeys[i] = keys.getInt(i);
                }

                Arrays.sort(sortedKeys);
                for (int i = 0; i < sortedKeys.length; i++) {
                    result.put(jsonData.getJSONObject(sortedKeys[i] + ""));
                }
            }
        } catch (Exception ex) {
            out.log(Level.INFO, " ", ex);
        }

        return result;
    }

    /**
     * Packs containers, in integer-key order, into rows whose WIDTH values total at most 100. For
     * example, widths 50, 30, 40, 60 give [[50, 30], [40, 60]], because adding 40 to the first row
     * would make 120.
     */
    private JSONArray getOrderedContainers(JSONObject containers) {

        JSONArray result = new JSONArray();
        try {
            if (containers != null) {
                int currentWidth = 0;
                JSONArray containerRow = new JSONArray();
                JSONArray keys = containers.names();
                int[] sortedKeys = new int[keys.length()];
                for (int i = 0; i < keys.length(); i++) {
                    sortedKeys[i] = keys.getInt(i);
                }

                Arrays.sort(sortedKeys);

                for (int i = 0; i < sortedKeys.length; i++) {

                    // WIDTH is a share of a row out of 100; getContainerDataModel sets it to 50
                    // when the model has none.
                    int width = containers.getJSONObject(sortedKeys[i] + "").getInt("WIDTH");

                    // A row closes only when the next container would push it past 100, so a row
                    // that totals exactly 100 can still take later containers of width 0.
                    if (currentWidth + width <= 100) {
                        containerRow.put(containers.getJSONObject(sortedKeys[i] + ""));
                        currentWidth += width;
                    } else {
                        result.put(containerRow);
                        currentWidth = width;
                        containerRow = new JSONArray();
                        containerRow.put(containers.getJSONObject(sortedKeys[i] + ""));
                    }

                }

                // The last row is never closed inside the loop, so it is added here.
                if (containerRow.length() != 0) {
                    result.put(containerRow);
                }
            }
        } catch (Exception e) {
            out.log(Level.INFO, " ", e);
        }
        return result;
    }

    /**
     * Enriches each entry of the given model in place with its options, menus and display
     * properties, then packs the entries into rows. Exceptions pass to the caller, whose catch
     * leaves DATA unset.
     */
    private JSONArray getContainerDataModel(JSONObject containerDataModel, ADSResourceBundle rb) throws Exception {

        for (Iterator iterator = containerDataModel.keys(); iterator.hasNext();) {
            String iden = (String) iterator.next();
            // The entries are the cached objects, so the keys added below stay in the session
            // cache and are rewritten on each call.
            JSONObject conDetails = (JSONObject) containerDataModel.get(iden);

            // Container information and other container related information

            Long conId = conDetails.getLong("CONTAINER_ID");
            JSONObject containerData = getContainer(conId);
            JSONObject conOptions = getContainerOptions(conId);
            JSONObject conMenus = getContainerMenus(conId);

            conDetails.put("OPTIONS", conOptions);
            conDetails.put("MENUS", getOrderedJSONArray(conMenus));

            // Container properties

            conDetails.put("NAME", rb.getString(containerData.getString("CONTAINER_NAME")));
            // Defaults apply when the container model lacks a field: width 50, height 0, and false
            // for the flags. A null ICON_STYLE removes that key, as org.json put does with a null
            // value.
            conDetails.put("WIDTH", containerData.has("WIDTH") ? containerData.getLong("WIDTH") : 50);
            conDetails.put("HEIGHT", containerData.has("HEIGHT") ? containerData.getLong("HEIGHT") : 0);
            conDetails.put("ICON_STYLE", containerData.has("ICON_STYLE") ? containerData.getString("ICON_STYLE") : null);
            conDetails.put("IS_CUSTOMIZABLE", containerData.has("IS_CUSTOMIZABLE") ? containerData.getBoolean("IS_CUSTOMIZABLE") : false);
            conDetails.put("SHOW_HEADER", containerData.has("SHOW_HEADER") ? containerData.getBoolean("SHOW_HEADER") : false);
            conDetails.put("IS_DEFAULT", containerData.has("IS_DEFAULT") ? containerData.getBoolean("IS_DEFAULT") : false);
        }

        // The entries come out ordered by their integer keys, not in iterator order.
        return getOrderedContainers(containerDataModel);
    }

    /**
     * Sets CONTAINER_DATA on each container in the given rows, passing the shared params to each
     * data provider after setting that container's id and option values.
     */
    private static void populateData(JSONArray data, JSONObject params, HttpServletRequest request) {

        // Maps each option group in a container's OPTIONS to the params key it sets: DURATION to
        // duration and TYPE to type.
        JSONObject optionMap = new JSONObject();
        try {
            optionMap.put("DURATION", "duration");
            optionMap.put("TYPE", "type");
            // IS_EMBER and the values below are written into the caller's params, which are also
            // what each data provider receives.
            params.put("IS_EMBER", true);
            for (int i = 0; i < data.length(); i++) {
                JSONArray rowData = data.getJSONArray(i);
                for (int j = 0; j < rowData.length(); j++) {
                    JSONObject containerData = rowData.getJSONObject(j);
                    // containerId is overwritten for every container, so each provider sees its
                    // own id.
                    params.put("containerId", containerData.get("CONTAINER_ID"));
                    if (containerData.has("OPTIONS")) {
                        JSONObject options = containerData.getJSONObject("OPTIONS");
                        for (int k = 0; k < optionMap.names().length(); k++) {
                            String key = optionMap.names().getString(k);
                            // Both groups must exist in OPTIONS. A missing group throws
                            // JSONException, which ends the whole pass, so containers not yet
                            // reached get no CONTAINER_DATA.
                            JSONObject option = options.getJSONObject(key);
                            JSONArray optionKeys = option.names();
                            for (int index = 0; optionKeys != null && index < optionKeys.length(); index++) {
                                JSONObject optionData = option.getJSONObject(optionKeys.getString(index));
                                // Only an entry with PRIORITY_ID 1 supplies a value, read from the
                                // field named like its group, such as the DURATION field of the
                                // priority-1 duration entry. If several entries have priority 1,
                                // the last one iterated wins.
                                if (optionData.getInt("PRIORITY_ID") == 1) {
                                    params.put(optionMap.getString(key), optionData.get(key));
                                }
                            }
                        }
                    }

                    //Populate data
                    containerData.put("CONTAINER_DATA", getContainerData(params, request));
                }

            }
        } catch (JSONException e) {
            out.log(Level.INFO, " ", e);
        }
    }

    /**
     * Builds one container's data through its configured provider and, when present, its
     * generator; any failure returns null.
     */
    private static JSONObject getContainerData(JSONObject params, HttpServletRequest request) {

        try {
            Long conId = Long.parseLong(params.getString("containerId"));

            // Without a layoutTagId param the tag with id 1 is used; it receives the current
            // params and is exposed to the provider as the layoutTag request attribute.
            Long layoutTagId = params.has("layoutTagId") ? params.getLong("layoutTagId") : 1l;
            LayoutTag layoutTag = LayoutTag.getLayoutTag(layoutTagId);
            layoutTag.setParams(params);
            request.setAttribute("layoutTag", layoutTag);
            // Component models come from this request's session cache, so each one is loaded once
            // per session.
            JSONObject containerComponent = new LayoutBean(request).getContainerComponent(conId);
            // A container with no component model gets no data; the null result removes
            // CONTAINER_DATA from the container.
            if (containerComponent.length() == 0) {
                return null;
            }
            String dataProvider = containerComponent.getString("DATA_PROVIDER_CLASS");
            if (containerComponent.has("COMPONENT_ID")) {
                params.put("componentId", containerComponent.getLong("COMPONENT_ID"));
            }
            // The provider class is named by the model and created with its no-argument
            // constructor; it must implement ComponentDataProvider.
            Class classToInvoke = Class.forName(dataProvider);
            ComponentDataProvider componentDataProvider = (ComponentDataProvider) classToInvoke.newInstance();
            JSONObject dataModel = componentDataProvider.getDataModel(request, params);
            // The raw provider data is returned when the provider reports no data or when no
            // generator is configured.
            if (!componentDataProvider.isDataAvailable() || !containerComponent.has("GENERATOR_CLASS")) {
                return dataModel;
            }

            try {
                String generator = containerComponent.getString("GENERATOR_CLASS");
                classToInvoke = Class.forName(generator);
                // A locale param selects the bundle; otherwise the bundle is resolved from the
                // request.
                ADSResourceBundle rb = params.has("locale") ? I18N.getInstance().getBundle(I18NUtil.getLocale(params.getString("locale"))) : I18N.getInstance().getBundle(request);
                ComponentGenerator componentGenerator = (ComponentGenerator) classToInvoke.newInstance();
                JSONObject componentModel = componentGenerator.generate(dataModel, rb);
                // Only generator output whose responseType is JSON, in any case, is returned.
                // Other output, and any generator failure, falls through to null, discarding the
                // provider data.
                if (componentModel.has("responseType") && componentModel.getString("responseType").equalsIgnoreCase("JSON")) {
                    return componentModel;
                }
            } catch (Exception ex) {
                out.log(Level.INFO, " ", ex);
            }

        } catch (Exception ex) {
            out.log(Level.INFO, " ", ex);
        }
        return null;
    }

}
