/*
 * Serves a GET request that renders one Group Policy preference setting, taken from current data
 * or from a backup, as a flat JSON list of items. The request picks the data source and the
 * setting; the stored XML is parsed to JSON, and display-name and value lookup tables are loaded
 * into static fields before getStructuredPreference walks the option tree and turns each leaf into
 * a labelled element. getPropertyJSON reads those static tables and the special-handling flags set
 * per element by singlePreferenceElement, so the load must come first and the state is cleared
 * after each request. getPreferenceSettingsCount reuses the parse and tree walk to count leaves
 * without building any output.
 */
package com.calvodex.rmp.ad.gpo.manager;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.I18NUtil;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.me.util.RowHelper;
import com.calvodex.rmp.ad.backup.BackupRetriever;
import com.calvodex.rmp.ad.gpo.constants.GpoAddRem;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.i18n.ResourceBundleMgr;
import com.calvodex.rmp.common.i18n.RmpResourceBundle;
import com.calvodex.rmp.constants.PreferenceSettingsConstants;
import com.calvodex.rmp.restore.Search;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.XML;

public class GpoPreferenceHandler extends HttpServlet {

    /**
     * Maps an XML attribute name to its localized display name; rebuilt by
     * initializePreferenceDataRow for each request and set back to null in doGet's finally block.
     */
    private static JSONObject preferenceDataObject = null;      
    /**
     * Maps an XML attribute name to a JSON object of STATUS_ID to localized value, so a raw
     * attribute value can be shown as text; shares the per-request lifecycle of
     * preferenceDataObject.
     */
    private static JSONObject preferenceDataValueObject = null;
    /**
     * Set by singlePreferenceElement for each leaf and read by getPropertyJSON to choose a
     * registered handler over generic property copying for that element's Properties.
     */
    private static boolean specialHandle = false;
    /**
     * Option name whose handler is looked up when specialHandle is true, and empty otherwise.
     */
    private static String specialHandlePreference = "";
    /**
     * Handler registry keyed by option name; filled just before use on a Properties object and set
     * back to null right after.
     */
    private static HashMap<String, SpecialPreferenceHandler> specialHandlePreferenceObject = null;    
    
    /**
     * Returns a fresh instance on each call, with no caching.
     */
    public static GpoPreferenceHandler getInstance() {
        return new GpoPreferenceHandler();
    }

    /**
     * Reads the JSON in the "req" parameter and always writes a JSON response, with backupData
     * holding the element list or an empty list on any failure.
     */
    @Override
    protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException {
        // All working state lives in static fields, so the class lock makes each request load,
        // read and clear those tables without another request replacing them midway.
        synchronized (GpoPreferenceHandler.class) {
        JSONObject response = new JSONObject();
        try {
            JSONObject reqParams = new JSONObject(req.getParameter("req"));
            // Echoes the caller's "each" value so the client can match the response to its
            // request.
            response.put("each", reqParams.get("each"));
            Long domainId = reqParams.getLong("domainId");
            String objectId = reqParams.getString("objectId");
            String backupId = reqParams.getString("backupId");
            int preferenceId = reqParams.getInt("preferenceId");
            // The stored preference data is keyed by "b" plus the numeric id, so preferenceId 5
            // reads key "b5".
            String attrId ="b"+preferenceId;
            String preferenceSettingName = PreferenceSettingsConstants.getPreferenceSettingName(preferenceId);
            JSONObject data;
            // A backupId of 0 means the live object; any other value reads that backup's
            // preferenceData. A non-numeric backupId throws here and ends in the empty-list
            // response.
            if(Integer.parseInt(backupId) == 0) {
                  // When no current row exists, getCurrentPreferenceData returns an empty object,
                  // so get(attrId) throws and the catch block sends an empty list.
                  data = new JSONObject(this.getCurrentPreferenceData(domainId, objectId).get(attrId).toString());
            }else {
              data = new JSONObject(Search.getBackupEntity(domainId, backupId, objectId, false).getJSONObject("preferenceData").get(attrId).toString());
            }
            JSONObject preferenceXMLString = data;
            // Element 0 of the result is the parsed XML and element 1 is the gpoAddRem value; only
            // element 0 is used here.
            JSONArray result = this.preferenceXMLHandler(preferenceXMLString);
            // The parsed XML has a single root keyed by the setting name, and its content is the
            // tree that gets walked.
            JSONObject insideObject = result.getJSONObject(0).getJSONObject(preferenceSettingName);
            String[] options = PreferenceSettingsConstants.getPreferenceSettings(preferenceId);
            // Must run before getStructuredPreference, because getPropertyJSON reads the lookup
            // tables this fills.
            this.initializePreferenceDataRow(preferenceSettingName);
            response.put("backupData", this.getStructuredPreference(insideObject, "", options));
            resp.setContentType("application/json;charset=utf-8");
            resp.getWriter().write(response.toString());
        } catch (Exception e) {
            LogWriter.general.info("GpoPreferenceHandler failed "+e);
            // Any failure in parsing, lookup or rendering lands here, and the client still gets
            // valid JSON with backupData as an empty list.
            try {
                response.put("backupData", new ArrayList());
            } catch (JSONException e1) {
                e1.printStackTrace();
            }
            resp.setContentType("application/json;charset=utf-8");
            resp.getWriter().write(response.toString());
        }finally {
            // Clearing the tables stops a later caller from reading one request's lookups,
            // including getPreferenceSettingsCount, which never loads them.
            preferenceDataObject = null;
            preferenceDataValueObject = null;
        }
        }
    }

    /**
     * Loads the display-name table for the given setting together with the "Common" rows, then
     * loads value labels for exactly those attributes. Failures are logged, and the tables keep
     * whatever was added before the error.
     */
    private void initializePreferenceDataRow(String preferenceSettingName) {
        try {
            ArrayList<String>xmlAttributes = new ArrayList<String>();
            preferenceDataObject = new JSONObject();
            // Display names here come from the US English bundle, while the special handlers use
            // the default locale.
            RmpResourceBundle resBundle = ResourceBundleMgr.getInstance().getResourceBundle(Locale.US);
            String tableName = "RMPGPOPreferenceDetails";
            SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
            query.addSelectColumn(Column.getColumn(tableName, "*"));
            Criteria criteria = new Criteria(Column.getColumn(tableName, "SETTING_TYPE"), preferenceSettingName, QueryConstants.EQUAL);
            // Selects rows whose SETTING_TYPE is the requested setting or "Common", so shared
            // attributes get labels for every setting type.
            query.setCriteria(criteria.or(new Criteria(Column.getColumn(tableName, "SETTING_TYPE"), "Common", QueryConstants.EQUAL)));
            DataObject dataObject = CommonUtil.getCachedPersistence().get(query);
            Iterator iterator = dataObject.getRows(tableName);
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                // When two rows share an XML_ATTRIBUTE, the later row's display name replaces the
                // earlier one.
                preferenceDataObject.put(String.valueOf(row.get("XML_ATTRIBUTE")), resBundle.getString(row.get("DISPLAY_NAME").toString()));
                // The collected attribute names scope the value query that follows.
                xmlAttributes.add((String) row.get("XML_ATTRIBUTE"));
            }
            this.initializePreferenceDataValues(xmlAttributes, preferenceSettingName, resBundle);
        } catch (Exception e) {
            LogWriter.general.severe("initializePreferenceDataRow failed "+e);
            e.printStackTrace();
        }
    }

    /**
     * Builds a nested table of attribute name to a map of STATUS_ID to localized STATUS_VALUE,
     * holding only attributes found by initializePreferenceDataRow.
     */
    private void initializePreferenceDataValues(ArrayList<String> xmlAttributes, String preferenceSettingName, RmpResourceBundle resBundle) {
        try {
            preferenceDataValueObject = new JSONObject();
            String tableName = "RMPGPOPreferenceData";
            SelectQuery query = new SelectQueryImpl(Table.getTable(tableName));
            query.addSelectColumn(Column.getColumn(tableName, "*"));
            Criteria criteria = new Criteria(Column.getColumn(tableName, "SETTING_TYPE"), "Common", QueryConstants.EQUAL);
            criteria = criteria.or(new Criteria(Column.getColumn(tableName, "SETTING_TYPE"), preferenceSettingName, QueryConstants.EQUAL));
            // The setting-type OR is grouped before the AND, so rows must match one of the two
            // types and also be in the collected attribute list.
            Criteria criteria2 = criteria.and(new Criteria(Column.getColumn(tableName, "XML_ATTRIBUTE"), xmlAttributes.toArray(), QueryConstants.IN));
            query.setCriteria(criteria2);
            DataObject dataObject = CommonUtil.getCachedPersistence().get(query);
            Iterator iterator = dataObject.getRows(tableName);
            while (iterator.hasNext()) {
                Row row = (Row) iterator.next();
                String xmlKey = row.get("XML_ATTRIBUTE").toString();
                // Several rows share one attribute, one row per status, so the existing map is
                // reused and each STATUS_ID is merged into it.
                JSONObject valuesMap = preferenceDataValueObject.has(xmlKey) ? preferenceDataValueObject.getJSONObject(xmlKey) : new JSONObject();
                valuesMap.put((String) row.get("STATUS_ID"), resBundle.getString(row.get("STATUS_VALUE").toString()));
                preferenceDataValueObject.put(xmlKey, valuesMap);
            }
        } catch (Exception e) {
            LogWriter.general.severe("initializePreferenceDataValues failed "+e);
            e.printStackTrace();
        }

    }

    /**
     * Walks the tree depth first, in the order of the options array, and returns a flat list of
     * leaf elements, each tagged with its path. Containers, meaning objects that hold any option
     * key, are recursed into and never emitted themselves. Errors are logged, and the partial list
     * is still returned.
     */
    private static ArrayList getStructuredPreference(JSONObject insideObject, String treePath, String[] options) {
        ArrayList<JSONObject> returnArray = new ArrayList<JSONObject>();
        try {
                for(String option: options) {
                    JSONObject json;
                    if(insideObject.has(option)) {
                        Object obj = insideObject.get(option);
                        if(obj instanceof JSONArray) {
                            for(int i = 0; i < ((JSONArray)obj).length(); i++) {
                                // An array element holding any option key is a nested container,
                                // so it is flattened recursively; otherwise it is emitted as one
                                // leaf under the current path.
                                if(checkKeyInOptions(((JSONArray)obj).getJSONObject(i),options)) {
                                    // treePath joins option names with a backslash, so a nesting
                                    // such as Drives then Drive yields "Drives\Drive". The
                                    // child path is built per container, so siblings keep the
                                    // parent path.
                                    String childPath = treePath+(treePath.equalsIgnoreCase("") ? option : "\\" + option);
                                    returnArray.addAll(getStructuredPreference(((JSONArray)obj).getJSONObject(i),childPath,options));
                                } else {
                                    returnArray.add(singlePreferenceElement(((JSONArray)obj).getJSONObject(i),treePath,option));
                                }
                            }
                        } else {
                            // A single child comes as a plain object instead of a one-element
                            // array, and it follows the same container-or-leaf rule.
                            json = (JSONObject) obj;
                            if(checkKeyInOptions(json,options)) {
                                String childPath = treePath+(treePath.equalsIgnoreCase("") ? option : "\\" + option);
                                returnArray.addAll(getStructuredPreference(json,childPath,options));
                            } else {
                                returnArray.add(singlePreferenceElement(json,treePath,option));
                            }
                        }
                    }
                }
        } catch (Exception e) {
            LogWriter.general.severe("getStructuredPreference exception "+e);
            e.printStackTrace();
        }
        return returnArray;
    }
    
    /**
     * Returns true as soon as the object has any key from options, which marks it as a container
     * rather than a leaf.
     */
    private static boolean checkKeyInOptions(JSONObject object, String[] options) {
        try {    
            for(String option: options) {
                if(object.has(option)) {
                    return true;
                }
            }
        } catch (Exception e) {
            LogWriter.general.severe("checkKeyinOptions exception "+e);
            e.printStackTrace();
        }
        return false;
    }
    
    /**
     * Builds one output element: name, action, path, a "general" bag for plain attributes, a
     * "properties" object, and Filters when present. Because the special-handling fields are set
     * here before getPropertyJSON runs, this element's Properties are rendered by the handler for
     * this option.
     */
    private static JSONObject singlePreferenceElement(JSONObject object, String treePath, String option) {
        JSONObject returnObject = new JSONObject();
        try {
            specialHandle = PreferenceSettingsConstants.isSpecialHandlingNeeded(option);
            specialHandlePreference = specialHandle ? option : "";
            // Uses the element's own "name" attribute when present; otherwise the option key
            // itself becomes the name.
            if(object.has("name")) {
                returnObject.put("name",object.get("name"));
            }else {
                returnObject.put("name",option);
            }
            // The action comes from Properties.action only when Properties is an object that has
            // that key; in every other case it is "N".
            returnObject.put("action",(object.has("Properties") && (object.get("Properties") instanceof JSONObject)) && object.getJSONObject("Properties").has("action") ? object.getJSONObject("Properties").get("action"):"N");
            returnObject.put("path",treePath);
            // Added before getPropertyJSON runs, so scalar attributes at this level go into
            // "general" instead of the element's top level.
            returnObject.put("general",new JSONObject());
            getPropertyJSON(object,returnObject, object.keys());
            if(object.has("Filters")) {
                // Only the presence of FilterRunOnce is tested, and any value adds the "Enabled"
                // line to general.
                if(object.getJSONObject("Filters").has("FilterRunOnce")) {
                    returnObject.getJSONObject("general").put("Apply Once and do not reapply","Enabled");
                }
                returnObject.put("Filters",PreferenceFilterHandler.getItemTargetingValues(object.getJSONObject("Filters")));
            }
        } catch (Exception e) {
            LogWriter.general.severe("getStructuredPreference exception "+e);
            e.printStackTrace();
        }
        return returnObject;
    }

    /**
     * Copies the keys of object into returnObject recursively, replacing keys and values with
     * localized labels where the tables have them. Properties objects become "properties", arrays
     * become lists of objects, nested objects keep their key, and scalars are relabelled. Any
     * exception stops the copy at that key, and the output keeps what was already written.
     */
    private static void getPropertyJSON(JSONObject object, JSONObject returnObject, Iterator keys) {
        try {
            while (keys.hasNext()) {
                String key = keys.next().toString();
                // Keys reported as excluded are left out of the output entirely.
                if(PreferenceSettingsConstants.checkGPPExcludeAttributess(key)) {
                    continue;
                }
                if (key.equalsIgnoreCase("Properties") && (object.get(key) instanceof JSONObject)) {
                    returnObject.put("properties",new JSONObject());
                    // The flag set by singlePreferenceElement is still set for nested levels, so a
                    // Properties object deeper in the same element is also sent to the handler.
                    if (specialHandle) {
                        specialHandlePreferenceObject = new HashMap<String, SpecialPreferenceHandler>();
                        initializeSpecialHandlerBlock();
                        // The registry is rebuilt for each Properties object, and the handler
                        // writes its labelled entries straight into the new "properties" object.
                        specialHandlePreferenceObject.get(specialHandlePreference).handleSpecialPreference(object.getJSONObject(key),returnObject.getJSONObject("properties"));
                        specialHandlePreferenceObject = null;
                    } else {
                        getPropertyJSON(object.getJSONObject(key), returnObject.getJSONObject("properties"), object.getJSONObject(key).keys());
                    }
 
                } else if (object.get(key) instanceof JSONArray) {
                    // The list starts with one empty object that the first array element fills;
                    // after each element another empty object is added, so two elements give
                    // [filled, filled, {}].
                    returnObject.put(key,new ArrayList());
                    ((ArrayList)returnObject.get(key)).add(new JSONObject());        

                    int length = ((ArrayList)returnObject.get(key)).size();
                    for (int arrayIndex = 0; arrayIndex < ((JSONArray) object.get(key)).length(); arrayIndex++) {        

                        // length - 1 always points at the newest empty object, and the recursion
                        // fills it in place from the element's keys.
                        getPropertyJSON(((JSONArray) object.get(key)).getJSONObject(arrayIndex),(JSONObject) ((ArrayList)returnObject.get(key)).get(length-1),((JSONArray) object.get(key)).getJSONObject(arrayIndex).keys());                        
                        ((ArrayList)returnObject.get(key)).add(new JSONObject());
                        
                        // The size is read again after each add, so the next element fills the
                        // object that was just added.
                        length = ((ArrayList)returnObject.get(key)).size();   
                    }
 
                } else if (object.get(key) instanceof JSONObject) {
                    returnObject.put(key,new JSONObject());
                    getPropertyJSON(object.getJSONObject(key), returnObject.getJSONObject(key), object.getJSONObject(key).keys());
                    
                } else {
                    // Only a level that has a "general" object, which singlePreferenceElement
                    // creates for each element, collects scalars there; nested levels put them
                    // directly on their own object.
                    if (returnObject.has("general")) {
                        // Key and value are translated on their own: with the display name "D" for
                        // key k and a value map {"1":"V"}, k=1 becomes general["D"]="V". Without a
                        // name the raw key is kept, and without a value entry the raw value is
                        // kept.
                        returnObject.getJSONObject("general").put(preferenceDataObject.has(key)?preferenceDataObject.get(key).toString():key,preferenceDataValueObject.has(key) && preferenceDataValueObject.getJSONObject(key).has(String.valueOf(object.get(key))) ? preferenceDataValueObject.getJSONObject(key).get(String.valueOf(object.get(key))) : object.get(key));
                    } else {
                        returnObject.put(preferenceDataObject.has(key)?preferenceDataObject.get(key).toString():key,preferenceDataValueObject.has(key) && preferenceDataValueObject.getJSONObject(key).has(String.valueOf(object.get(key))) ? preferenceDataValueObject.getJSONObject(key).get(String.valueOf(object.get(key))) : object.get(key));
                    }
                }
            } 
        } catch (Exception e) {
            LogWriter.general.severe("getPropertyJSON exception "+e);
            e.printStackTrace();
        }
    }

    /**
     * Returns the PREFERENCE_DATA object of the current entity, or an empty object when no row is
     * found or the read fails; only the ids are logged on failure.
     */
    private static JSONObject getCurrentPreferenceData(Long domainId, String currentinfoId) {
        try {
            RowHelper row = BackupRetriever.getCurrentEntity(domainId, currentinfoId);
            if(row != null) {
                return row.getJSONObject("PREFERENCE_DATA");
            }
        } catch (Exception e) {
            LogWriter.general.severe(String.format("GpoPreferenceHandler.getCurrentPreferenceData domainId:%1$s objectId:%2$s", domainId, currentinfoId));
        }
        return new JSONObject();
    }

    /**
     * Returns [parsed XML as JSON, gpoAddRem value]. If xmlData is missing or cannot be parsed the
     * array is empty, and if gpoAddRem is missing it holds only the parsed XML.
     */
    public static JSONArray preferenceXMLHandler(JSONObject preferenceXMLString) {
        JSONArray resultJSON = new JSONArray();
        try {
            String changeData = preferenceXMLString.getString("xmlData");
            JSONObject resultJSONObj = XML.toJSONObject(changeData);
            resultJSON.put(resultJSONObj);
            resultJSON.put(preferenceXMLString.get("gpoAddRem"));
        } catch (Exception e) {
            LogWriter.general.severe("GpoPreferenceHandler preferenceXMLHandler failed "+e);
            e.printStackTrace();
        }
        return resultJSON;
    }
    
    /**
     * Counts leaves with the same container-or-leaf rule as getStructuredPreference, without
     * building elements; a Drives object holding an array of two plain Drive objects counts 2.
     */
    private static int getTotalCount(JSONObject insideObject, String[] options) {
        int count = 0;
        try {
                for(String option: options) {
                    JSONObject json;
                    if(insideObject.has(option)) {
                        Object obj = insideObject.get(option);
                        if(obj instanceof JSONArray) {
                            for(int i = 0; i < ((JSONArray)obj).length(); i++) {
                                if(checkKeyInOptions(((JSONArray)obj).getJSONObject(i),options)) {
                                    count +=getTotalCount(((JSONArray)obj).getJSONObject(i),options);
                                } else {
                                    count++;
                                }
                            }
                        } else {
                            json = (JSONObject) obj;
                            if(checkKeyInOptions(json,options)) {
                                count +=getTotalCount(json,options);
                            } else {
                                count++;
                            }
                        }
                    }
                }
        } catch (Exception e) {
            LogWriter.general.severe("getTotalCount exception "+e);
            e.printStackTrace();
        }
        return count;
    }
    
    /**
     * Parses a stored preference and returns its leaf count, or 0 when it is marked as removed or
     * on any error. attributeId must be a decimal string, which is used as the numeric preference
     * id.
     */
    public static int getPreferenceSettingsCount(String preferenceString, String attributeId) {
        int count = 0;
        try {
            int attributeMask = Integer.parseInt(attributeId);
            JSONObject preferenceXMLString = new JSONObject(preferenceString);
            JSONArray result = preferenceXMLHandler(preferenceXMLString);
            JSONObject preferenceObject = result.getJSONObject(0).getJSONObject(
                    PreferenceSettingsConstants.getPreferenceSettingName(attributeMask));
            // Compared case-insensitively to the Rem constant, and a match returns 0 without
            // walking the tree.
            String preferenceAddOrRem = result.getString(1); 
            String[] allPreferenceSettigs = PreferenceSettingsConstants.getPreferenceSettings(attributeMask);
            if(preferenceAddOrRem.equalsIgnoreCase(GpoAddRem.Rem.toString())) {
                return count;
            } else {
                count =  getTotalCount(preferenceObject,allPreferenceSettigs);
            }
        } catch (Exception e) {
            LogWriter.general.severe("GpoPreferenceHandler getPreferenceSettingsCount exception "+e);
            e.printStackTrace();
        }
        return count;
    }
    
    /**
     * Registers a handler for each of the two folder-options setting names. Each reads integer
     * flags and string fields from the Properties object and writes localized labels, mostly with
     * the value "Enabled". A missing key makes getInt or getString throw, which the handler
     * catches and logs, leaving the entries already written in place.
     */
    private static void initializeSpecialHandlerBlock() {
        try {
            // Flags equal to 1 each add their own label; the four-flag chain below works the other
            // way round, adding a label for each flag that is 0.
            specialHandlePreferenceObject.put("GlobalFolderOptions", (object, returnObject) -> {
                try {
                    RmpResourceBundle resBundle = ResourceBundleMgr.getInstance().getBundle(I18NUtil.getDefaultLocale());
                    if (object.getInt("fullPath") == 1) {
                        returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_display_full_title_path"), "Enabled");
                    }
                    if (object.getInt("fullPathAddress") == 1) {
                        returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_display_full_address_path"), "Enabled");
                    }
                    if (object.getInt("friendlyTree") == 1) {
                        returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_display_folder_view"), "Enabled");
                    }
                    if (object.getInt("folderContentsInfoTip") == 1) {
                        returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_display_file_size"), "Enabled");
                    }
                    if (object.getInt("showInfoTip") == 1) {
                        returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_show_popup"), "Enabled");
                    }
                    if (object.getInt("disableThumbnailCache") == 1) {
                        returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_not_cache"), "Enabled");
                    }
                    if (object.getInt("persistBrowsers") == 1) {
                        returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_restore_pre_folder"), "Enabled");
                    }
                    // This label needs fullPathAddress to be 1 as well as webViewBarricade.
                    if (object.getInt("webViewBarricade") == 1 && object.getInt("fullPathAddress") == 1) {
                        returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_display_contents"), "Enabled");
                    }
                    if (object.getInt("separateProcess") == 1) {
                        returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_launch_folder"), "Enabled");
                    }
                    if (object.getInt("forceGuest") == 1) {
                        returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_use_simple_file"), "Enabled");
                    }
                    if (object.getInt("showCompColor") == 1) {
                        returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_show_encrypt_file"), "Enabled");
                    }
                    if (object.getInt("hideFileExt") == 1) {
                        returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_hide_extn"), "Enabled");
                    }
                    // The chain adds one label for each flag that is 0: noNetCrawling gives
                    // auto_search, showSuperHidden gives hide_protected_os_files, classicViewState
                    // gives remember_folder_view, showControlPanel gives show_control_panel. So
                    // 1,1,0,0 adds the first two, and all four at 1 match no branch and add
                    // nothing.
                    if ((((object.getInt("showControlPanel") == 1 && object.getInt("classicViewState") == 1) && object.getInt("showSuperHidden") == 1) && object.getInt("noNetCrawling") == 0)) {
                        returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_auto_search"), "Enabled");
                    } else if ((((object.getInt("showControlPanel") == 1 && object.getInt("classicViewState") == 1) && object.getInt("showSuperHidden") == 0) && object.getInt("noNetCrawling") == 1)) {
                        returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_hide_protected_os_files"), "Enabled");
                    } else if ((((object.getInt("showControlPanel") == 1 && object.getInt("classicViewState") == 0) && object.getInt("showSuperHidden") == 1) && object.getInt("noNetCrawling") == 1)) {
                        returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_remember_folder_view"), "Enabled");
                    } else if ((((object.getInt("showControlPanel") == 0 && object.getInt("classicViewState") == 1) && object.getInt("showSuperHidden") == 1) && object.getInt("noNetCrawling") == 1)) {
                        returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_show_control_panel"), "Enabled");
                    } else if ((((object.getInt("showControlPanel") == 1 && object.getInt("classicViewState") == 1) && object.getInt("showSuperHidden") == 0) && object.getInt("noNetCrawling") == 0)) {
                        returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_auto_search"), "Enabled");
                        returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_hide_protected_os_files"), "Enabled");
                    } else if ((((object.getInt("showControlPanel") == 1 && object.getInt("classicViewState") == 0) && object.getInt("showSuperHidden") == 1) && object.getInt("noNetCrawling") == 0)) {
                        returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_auto_search"), "Enabled");
                        returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_remember_folder_view"), "Enabled");
                    } else if ((((object.getInt("showControlPanel") == 0 && object.getInt("classicViewState") == 1) && object.getInt("showSuperHidden") == 1) && object.getInt("noNetCrawling") == 0)) {
                        returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_auto_search"), "Enabled");
                        returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_show_control_panel"), "Enabled");
                    } else if ((((object.getInt("showControlPanel") == 1 && object.getInt("classicViewState") == 0) && object.getInt("showSuperHidden") == 0) && object.getInt("noNetCrawling") == 1)) {
                        returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_hide_protected_os_files"), "Enabled");
                        returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_remember_folder_view"), "Enabled");
                    } else if ((((object.getInt("showControlPanel") == 0 && object.getInt("classicViewState") == 1) && object.getInt("showSuperHidden") == 0) && object.getInt("noNetCrawling") == 1)) {
                        returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_hide_protected_os_files"), "Enabled");
                        returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_show_control_panel"), "Enabled");
                    } else if ((((object.getInt("showControlPanel") == 0 && object.getInt("classicViewState") == 0) && object.getInt("showSuperHidden") == 1) && object.getInt("noNetCrawling") == 1)) {
                        returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_remember_folder_view"), "Enabled");
                        returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_show_control_panel"), "Enabled");
                    } else if ((((object.getInt("showControlPanel") == 1 && object.getInt("classicViewState") == 0) && object.getInt("showSuperHidden") == 0) && object.getInt("noNetCrawling") == 0)) {
                        returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_auto_search"), "Enabled");
                        returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_hide_protected_os_files"), "Enabled");
                        returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_remember_folder_view"), "Enabled");
                    } else if ((((object.getInt("showControlPanel") == 0 && object.getInt("classicViewState") == 1) && object.getInt("showSuperHidden") == 0) && object.getInt("noNetCrawling") == 0)) {
                        returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_auto_search"), "Enabled");
                        returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_hide_protected_os_files"), "Enabled");
                        returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_show_control_panel"), "Enabled");
                    } else if ((((object.getInt("showControlPanel") == 0 && object.getInt("classicViewState") == 0) && object.getInt("showSuperHidden") == 1) && object.getInt("noNetCrawling") == 0)) {
                        returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_auto_search"), "Enabled");
                        returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_remember_folder_view"), "Enabled");
                        returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_show_control_panel"), "Enabled");
                    } else if ((((object.getInt("showControlPanel") == 0 && object.getInt("classicViewState") == 0) && object.getInt("showSuperHidden") == 0) && object.getInt("noNetCrawling") == 1)) {
                        returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_hide_protected_os_files"), "Enabled");
                        returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_remember_folder_view"), "Enabled");
                        returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_show_control_panel"), "Enabled");
                    } else if ((((object.getInt("showControlPanel") == 0 && object.getInt("classicViewState") == 0) && object.getInt("showSuperHidden") == 0) && object.getInt("noNetCrawling") == 0)) {
                        returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_auto_search"), "Enabled");
                        returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_hide_protected_os_files"), "Enabled");
                        returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_remember_folder_view"), "Enabled");
                        returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_show_control_panel"), "Enabled");
                    }
                    // Only "SHOW", in any case, picks the show label; every other value, empty
                    // included, picks the do-not-show label.
                    if (object.getString("hidden").equalsIgnoreCase("SHOW")) {
                        returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_hidden_files_folders"), resBundle.getString("rmp.adAttr.gpp.folder_options_show_files_folders"));
                    } else {
                        returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_hidden_files_folders"), resBundle.getString("rmp.adAttr.gpp.folder_options_not_show_files_folders"));
                    }
                } catch (Exception e) {
                    LogWriter.general.severe("initializeSpecialHandlerBlock  GlobalFolderOptions exception "+e);
                    e.printStackTrace();
                }
            });
            // Follows the same pattern as the handler above, with its own flag set and label keys.
            specialHandlePreferenceObject.put("GlobalFolderOptionsVista", (object, returnObject) -> {
                try {
                    RmpResourceBundle resBundle = ResourceBundleMgr.getInstance().getBundle(I18NUtil.getDefaultLocale());
                    if (object.getInt("fullPath") == 1) {
                        returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_display_full_path_classic"), "Enabled");
                    }
                    if (object.getInt("useCheckBoxes") == 1) {
                        returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_use_checkbox"), "Enabled");
                    }
                    if (object.getInt("showPreviewHandlers") == 1) {
                        returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_show_pre_handlers"), "Enabled");
                    }
                    if (object.getInt("showInfoTip") == 1) {
                        returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_show_popup"), "Enabled");
                    }
                    if (object.getInt("separateProcess") == 1) {
                        returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_launch_folder"), "Enabled");
                    }
                    if (object.getInt("persistBrowsers") == 1) {
                        returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_restore_pre_folder"), "Enabled");
                    }
                    if (object.getInt("useSharingWizard") == 1) {
                        returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_use_share_wiz"), "Enabled");
                    }
                    if (object.getInt("alwaysShowIcons") == 1) {
                        returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_always_show_icon"), "Enabled");
                    }
                    if (object.getInt("displaySimpleFolders") == 1) {
                        returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_display_simple_folder"), "Enabled");
                    }
                    if (object.getInt("displayIconThumb") == 1) {
                        returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_display_file_icons"), "Enabled");
                    }
                    if (object.getInt("displayFileSize") == 1) {
                        returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_display_file_size"), "Enabled");
                    }
                    if (object.getInt("alwaysShowMenus") == 1) {
                        returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_always_show_menu"), "Enabled");
                    }
                    if (object.getInt("showCompColor") == 1) {
                        returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_show_encrypt_file"), "Enabled");
                    }
                    if (object.getInt("hideFileExt") == 1) {
                        returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_hide_extn"), "Enabled");
                    }
                    // Each flag at 0 adds one label: classicViewState gives remember_folder_view,
                    // showSuperHidden gives hide_protected_os_files, showDriveLetter gives
                    // show_drive_letters. So 1,0,0 adds the first two, and all three at 1 add
                    // nothing.
                    if ((object.getInt("showDriveLetter") == 1 && object.getInt("showSuperHidden") == 1) && object.getInt("classicViewState") == 0) {
                        returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_remember_folder_view"), "Enabled");
                    } else if ((object.getInt("showDriveLetter") == 1 && object.getInt("showSuperHidden") == 0) && object.getInt("classicViewState") == 1) {
                        returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_hide_protected_os_files"), "Enabled");
                    } else if ((object.getInt("showDriveLetter") == 0 && object.getInt("showSuperHidden") == 1) && object.getInt("classicViewState") == 1) {
                        returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_show_drive_letters"), "Enabled");
                    } else if ((object.getInt("showDriveLetter") == 1 && object.getInt("showSuperHidden") == 0) && object.getInt("classicViewState") == 0) {
                        returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_remember_folder_view"), "Enabled");
                        returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_hide_protected_os_files"), "Enabled");
                    } else if ((object.getInt("showDriveLetter") == 0 && object.getInt("showSuperHidden") == 1) && object.getInt("classicViewState") == 0) {
                        returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_remember_folder_view"), "Enabled");
                        returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_show_drive_letters"), "Enabled");
                    } else if ((object.getInt("showDriveLetter") == 0 && object.getInt("showSuperHidden") == 0) && object.getInt("classicViewState") == 1) {
                        returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_hide_protected_os_files"), "Enabled");
                        returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_show_drive_letters"), "Enabled");
                    } else if ((object.getInt("showDriveLetter") == 0 && object.getInt("showSuperHidden") == 0) && object.getInt("classicViewState") == 0) {
                        returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_remember_folder_view"), "Enabled");
                        returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_hide_protected_os_files"), "Enabled");
                        returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_show_drive_letters"), "Enabled");
                    }
                    if (object.getString("hidden").equalsIgnoreCase("SHOW")) {
                        returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_hidden_files_folders"), resBundle.getString("rmp.adAttr.gpp.folder_options_show_files_folders"));
                    } else {
                        returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_hidden_files_folders"), resBundle.getString("rmp.adAttr.gpp.folder_options_not_show_files_folders"));
                    }
                    // "AUTO", in any case, picks the auto-type-search label; any other value picks
                    // select-typed-item.
                    if (object.getString("listViewTyping").equalsIgnoreCase("AUTO")) {
                        returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_typing_list_view"), resBundle.getString("rmp.adAttr.gpp.folder_options_auto_type_search"));
                    } else {
                        returnObject.put(resBundle.getString("rmp.adAttr.gpp.folder_options_typing_list_view"), resBundle.getString("rmp.adAttr.gpp.folder_options_select_typed_item"));
                    }
                } catch (Exception e) {
                    LogWriter.general.severe("initializeSpecialHandlerBlock  GlobalFolderOptionsVista exception "+e);
                    e.printStackTrace();
                }
            });
        } catch (Exception e) {
            // Registering lambdas in the map does not call them, so this handler only catches
            // failures from building the map itself, such as the map being null when this runs.
            LogWriter.general.severe("getPropertyJSON exception "+e);
            e.printStackTrace();
        }
    }
}
