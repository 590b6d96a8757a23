/*
 * Stores and serves per-user report tabs in three tables: ADSReportTabs holds tabs,
 * ADSReportCategories holds a category tree per tab linked by PARENT_CATEGORY_ID, and ADSReports
 * holds report entries per category. Product tabs are filled by fetching a product's report tree
 * over REST, then constructReportsList writes categories at once and collects report rows for
 * addReportsToDB. Custom tabs are created and renamed by updateCustomView and filled by
 * saveCustomReportsDetails. The read methods rebuild nested JSON menus from stored rows. All
 * methods are static, share the logger and reportProducts, and most log their exceptions and
 * return a default.
 */
package com.calvodex.ads.fw.reports;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.DeleteQuery;
import com.adventnet.ds.query.DeleteQueryImpl;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.api.RestAPIErrorHandlerImpl;
import com.calvodex.ads.fw.api.RestAPIUtil;
import com.calvodex.ads.fw.dbsync.DBSynchronizer;
import com.calvodex.ads.fw.i18n.I18N;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.version.VersionManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.codec.binary.Base64;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds no instance state; callers use the static methods, and ordering matters only inside
 * multi-step writers such as saveReportsDetails and populateReports.
 */
public class ReportsHandler {

    /**
     * A single shared logger named "ADSLogger"; every failure in this class is reported here
     * rather than thrown, except where a method declares throws Exception.
     */
    private static Logger             logger         = Logger.getLogger("ADSLogger");

    /**
     * Filled once when the class is loaded, by querying the database; nothing in this class
     * reloads it, so tabs added to the table later are not reflected until the class is loaded
     * again. isReportsEnabled, updateCustomView and the priority rule read it.
     */
    public static ArrayList<String> reportProducts = getReportProducts();

    /**
     * Returns the distinct TAB_NAME values of the ADSReportTabs rows matched by a LOGIN_ID
     * criterion built with a null value; order follows the row order returned. Any failure is
     * logged and yields whatever names were collected so far, possibly an empty list.
     */
    public static ArrayList<String> getReportProducts() {
        ArrayList<String> products = new ArrayList<String>();
        try {
            Criteria cri = new Criteria(new Column("ADSReportTabs",
                "LOGIN_ID"), null, 2);
            DataObject dataObject = CommonUtil.getPersistence().get(
                "ADSReportTabs", cri);
            Iterator it = dataObject.getRows("ADSReportTabs");
            while (it.hasNext()) {
                Row r = (Row) it.next();
                String tabName = (String) r.get("TAB_NAME");
                // Skips null names and keeps only the first copy of each name, so several rows
                // with the same TAB_NAME add one entry.
                if (tabName != null && !products.contains(tabName)) {
                    products.add(tabName);
                }
            }
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in getReportProducts", e);
        }
        return products;
    }

    /**
     * Decides whether the reports feature is on from the product list in reportProducts. An
     * integrated product returns true at once; otherwise the flag is set when any product reports
     * IS_ENABLED true, and then cleared again if more than one non-primary product is found among
     * the products joined to tabs.
     */
    public static boolean isReportsEnabled() {
        boolean isEnabled = false;
        try {
            // The loop stops at the first integrated product, so products after it are not checked
            // for IS_ENABLED.
            for(String productName : reportProducts) {
                if(CommonUtil.isProductIntegrated("DISPLAY_NAME", productName)) {
                    return true;
                }
                JSONObject productDetails = CommonUtil.getADSProductDetails("DISPLAY_NAME", productName);
                // A product whose details lack IS_ENABLED is treated as not enabled here, unlike
                // getProductsStatus, which treats a missing flag as enabled.
                if (productDetails.has("IS_ENABLED") && productDetails.getBoolean("IS_ENABLED")) {
                    isEnabled = true;
                }
            }
            if (isEnabled) {
                int optionalProduct = 0;
                ArrayList<String> optionalProducts = new ArrayList<String>();
                SelectQuery select = new SelectQueryImpl(new Table("ADSProducts"));
                select.addSelectColumn(Column.getColumn(null, "*"));
                // Joins each product to the tabs whose TAB_NAME equals the product's DISPLAY_NAME,
                // then restricts by IS_PRIMARY_PRODUCT and by the same LOGIN_ID criterion used in
                // getReportProducts.
                select.addJoin(new Join("ADSProducts", "ADSReportTabs", new String[]{"DISPLAY_NAME"}, new String[]{"TAB_NAME"}, 2));
                Criteria cri = new Criteria(Column.getColumn("ADSProducts","IS_PRIMARY_PRODUCT"), true, 2);
                cri = cri.and(new Criteria(new Column("ADSReportTabs","LOGIN_ID"), null, 2));
                select.setCriteria(cri);
                DataObject dataObject = CommonUtil.getPersistence().get(select);
                Iterator iterator = dataObject.getRows("ADSReportTabs");
                while (iterator.hasNext()) {
                    Row r = (Row) iterator.next();
                    String tabName = (String) r.get("TAB_NAME");
                    if (tabName != null) {
                        optionalProducts.add(tabName);
                    }
                }
                // Rechecks each joined tab name against the product details by name and counts
                // only those whose IS_PRIMARY_PRODUCT is present and false.
                for (String productName : optionalProducts) {
                    JSONObject productDetails = CommonUtil.getADSProductDetails(productName);
                    if (productDetails.has("IS_PRIMARY_PRODUCT") && !productDetails.getBoolean("IS_PRIMARY_PRODUCT")) {
                        optionalProduct++;
                    }
                }
                // Example: if two non-primary products are counted, optionalProduct is 2 and the
                // method returns false even though a product was enabled; with one, the earlier
                // true stands.
                if (optionalProduct > 1)
                    isEnabled = false;
            }
        }
        catch (Exception e) {
            logger.log(java.util.logging.Level.INFO,
                "Exception in ReportsHandler.isReportsEnabled:", e);
        }
        return isEnabled;
    }

    /**
     * Splits the given product display names into products whose reports can be fetched and
     * products whose reports cannot, returning both arrays under REPORTS_ENABLED_PRODUCTS and
     * NON_REPORTS_ENABLED_PRODUCTS. isReload limits the database resynchronisation to one attempt
     * per call chain.
     */
    public static JSONObject getProductsStatus(JSONArray products,
                                               Boolean isReload) {
        JSONObject status = new JSONObject();
        JSONArray reportsEnabledProducts = new JSONArray();
        JSONArray nonReportsEnabledProducts = new JSONArray();
        try {
            for (int i = 0; i < products.length(); i++) {
                String productDisplayName = products.getString(i);
                JSONObject productDetails = CommonUtil.getADSProductDetails(
                    "DISPLAY_NAME", productDisplayName);
                // Products are skipped entirely only when IS_ENABLED is present and false; a
                // missing flag counts as enabled.
                if (!productDetails.has("IS_ENABLED")
                    || productDetails.getBoolean("IS_ENABLED")) {
                    Long productId = productDetails.getLong("PRODUCT_ID");
                    Long supportedVersion = CommonUtil
                        .getSupportedVersion(productId);
                    productDetails.put("TAB_NAME",
                        productDetails.getString("DISPLAY_NAME"));
                    // PRIORITY_ID is the 1-based position in the input array, so the caller's
                    // order becomes the tab order; TAB_ID below uses the same value for products
                    // that are not yet reports-enabled.
                    productDetails.put("PRIORITY_ID", i + 1);
                    productDetails.put("SUPPORTED_VERSION", supportedVersion);
                    productDetails.put("DOWNLOAD_URL", CommonUtil
                        .getDownloadUrl(productDetails.getString("TAG_NAME")));
                    productDetails
                        .put("SERVICEPACK_URL", CommonUtil
                            .getServicePackUrl(productDetails
                                .getString("TAG_NAME")));
                    String productName = productDetails
                        .getString("PRODUCT_NAME");
                    // Products that are not integrated go straight to the non-enabled list with
                    // IS_INTEGRATED false; integrated ones are probed further.
                    if (CommonUtil.isProductIntegrated(productName)) {
                        productDetails.put("IS_INTEGRATED", true);
                        try {
                            //APIId is fetched to verify whether the product is Integrated or not
                            RestAPIUtil.getAPIId(productId, "GET_URI_RESPONSE");
                            reportsEnabledProducts.put(productDetails);
                        }
                        catch (Exception e) {
                            try {
                                JSONObject versionDetails = VersionManager
                                    .getProductVersion(productId);
                                I18N.getInstance()
                                    .getBundle();
                                // Example: BUILD_NUMBER 5000 with a supported version of 4800 and
                                // isReload false runs the synchronizer and restarts the whole
                                // classification with isReload true; in that second pass this
                                // branch cannot fire again, so the product lands in the
                                // non-enabled list if the probe still fails.
                                if (versionDetails.has("BUILD_NUMBER")) {
                                    if (versionDetails.getLong("BUILD_NUMBER") >= supportedVersion
                                        && !isReload) {
                                        logger.log(Level.INFO,
                                            "Calling Synchronizer for "
                                                + productName);
                                        new DBSynchronizer().synchronize(true);
                                        // The recursive result replaces everything built so far,
                                        // so entries added to the two arrays before this point are
                                        // discarded.
                                        return ReportsHandler.getProductsStatus(
                                            products, true);
                                    }
                                }
                            }
                            catch (Exception e1) {
                                logger.log(Level.INFO,
                                    "Exception in ReportsHandler finding version details:"
                                        + e1.getMessage());
                            }
                            productDetails.put("TAB_ID", i + 1);
                            nonReportsEnabledProducts.put(productDetails);
                            logger
                                .log(
                                    Level.INFO,
                                    "Exception in ReportsHandler.getProductStatus():"
                                        + e.getMessage());
                        }
                    } else {
                        productDetails.put("TAB_ID", i + 1);
                        productDetails.put("IS_INTEGRATED", false);
                        nonReportsEnabledProducts.put(productDetails);
                    }
                }
            }
            status.put("REPORTS_ENABLED_PRODUCTS", reportsEnabledProducts);
            status.put("NON_REPORTS_ENABLED_PRODUCTS", nonReportsEnabledProducts);
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in getProductStatus", e);
        }
        return status;
    }

    /**
     * Inserts a non-customizable, enabled tab row for the user and returns its TAB_ID, which is
     * read back from the row after the update has stored it; any failure returns 0.
     */
    public static Long addProductTabEntry(Long loginId, String tabName,
                                          Long priorityId) {
        Long tabId = 0L;
        try {
            // The whole ADSReportTabs table is loaded only to serve as the DataObject that carries
            // the new row to update.
            DataObject newTab = CommonUtil.getPersistence().get("ADSReportTabs",
                (Criteria) null);
            Row row = new Row("ADSReportTabs");
            row.set("LOGIN_ID", loginId);
            row.set("TAB_NAME", tabName);
            row.set("IS_CUSTOMIZABLE", false);
            row.set("IS_ENABLED", true);
            row.set("PRIORITY_ID", priorityId);
            newTab.addRow(row);
            CommonUtil.getPersistence().update(newTab);
            tabId = (Long) row.get("TAB_ID");
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in createNewView", e);
        }
        return tabId;
    }

    /**
     * Finds the tab id for a tab name, preferring the row owned by loginId; if that user has none,
     * falls back to the row with the smallest TAB_ID among all rows with that name. Returns 0 when
     * the lookup fails.
     */
    public static Long getDefaultTabId(Long loginId, String tabName) {
        Long tabId = 0L;
        try {
            Criteria criteria = new Criteria(new Column("ADSReportTabs",
                "TAB_NAME"), tabName, 0);
            Criteria criteria2 = criteria.and(new Criteria(new Column(
                "ADSReportTabs", "LOGIN_ID"), loginId, 0));
            DataObject dataObj = CommonUtil.getPersistence().get(
                "ADSReportTabs", criteria2);
            if (!dataObj.isEmpty()) {
                tabId = (Long) dataObj.getFirstValue("ADSReportTabs", "TAB_ID");
            }
            // The fallback query uses only the name criterion, so it may return another user's
            // tab; sorting by TAB_ID makes the first value deterministic.
            if (tabId == 0) {
                dataObj = CommonUtil.getPersistence().get("ADSReportTabs",
                    criteria);
                dataObj.sortRows("ADSReportTabs", new SortColumn[] { new SortColumn(
                    new Column("ADSReportTabs", "TAB_ID"), true) });
                tabId = (Long) dataObj.getFirstValue("ADSReportTabs", "TAB_ID");
            }
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in getDefaultTabId", e);
        }
        return tabId;
    }

    /**
     * Fills product tabs for a user: for each product object not yet having a tab for loginId, it
     * checks the product's API, fetches the report tree, creates the tab, and stores categories
     * and reports. Returns one status object per product processed; products that already had a
     * tab produce no entry.
     */
    public static JSONArray populateReports(Long loginId, JSONArray products,
                                            String locale) {
        JSONArray status = new JSONArray();
        for (int i = 0; i < products.length(); i++) {
            try {
                JSONObject product = products.getJSONObject(i);
                Long productId = product.getLong("PRODUCT_ID");
                String tabName = product.getString("TAB_NAME");
                Long priorityId = product.getLong("PRIORITY_ID");
                // Makes the method idempotent per user and tab name: a second call for a populated
                // product does nothing and adds no status.
                if (!ReportsHandler.isReportsPopulated(loginId, tabName)) {
                    JSONObject productStatus = new JSONObject();
                    productStatus.put("PRODUCT_NAME", product
                        .getString("PRODUCT_NAME"));
                    productStatus.put("DISPLAY_NAME", product
                        .getString("DISPLAY_NAME"));
                    try {
                        RestAPIUtil.getAPIId(productId,
                            "GET_URI_RESPONSE");
                        JSONArray reportsList = ReportsHandler
                            .getReportsListFromProduct(productId, locale);
                        // An empty or null report list is turned into an error carrying ERROR_CODE
                        // 00000008 so that it goes through the same error mapping as REST
                        // failures; the tab is not created in that case.
                        if (reportsList == null || reportsList.length() == 0) {
                            throw new Exception(new JSONObject().put(
                                "ERROR_CODE", "00000008").toString());
                        }
                        // The tab must exist before constructReportsList because categories are
                        // written with this tabId as they are discovered.
                        Long tabId = ReportsHandler.addProductTabEntry(loginId,
                            tabName, priorityId);
                        JSONArray toBeSavedList = new JSONArray();
                        // Starts at category 0 with no parent; saveAll marks every report without
                        // its own IS_SELECTED flag as selected, and saveNativeCategory makes the
                        // product's own category names become stored categories.
                        ReportsHandler.constructReportsList(reportsList,
                            toBeSavedList, 0L, null, productId, tabId, true,
                            true);
                        ReportsHandler.addReportsToDB(toBeSavedList, tabId);
                        productStatus.put("STATUS", "success");
                    }
                    catch (Exception e) {
                        // Expects the exception message to be a JSON object with ERROR_CODE, as
                        // produced by getReportsListFromProduct or the empty-list check; a message
                        // that is not JSON makes this throw into the outer catch, which logs it
                        // and adds no status for this product.
                        JSONObject errorMessage = new JSONObject(e.getMessage());
                        // Maps known error codes to message keys: 00000003 and 00000004 share one
                        // key, 00000008 and 00000006 get their own; other codes keep the message
                        // without STATUS_MESSAGE.
                        if (errorMessage.get("ERROR_CODE").equals("00000004") || errorMessage.get("ERROR_CODE").equals("00000003")) {
                            errorMessage.put("STATUS_MESSAGE", "ads.restapi.error.reports.no_user_found");
                        }
                        if (errorMessage.get("ERROR_CODE").equals("00000008")) {
                            errorMessage.put("STATUS_MESSAGE", "ads.restapi.error.reports.user_not_authorized");
                        }
                        if (errorMessage.get("ERROR_CODE").equals("00000006")) {
                            errorMessage.put("STATUS_MESSAGE", "ads.reports.viewreports.unsupported_version");
                        }
                        productStatus.put("STATUS", "failure");
                        productStatus.put("MESSAGE", errorMessage);
                        logger.log(Level.INFO,
                            "Exception in ReportsHandler.populateReports():"
                                + e.getMessage());
                    }
                    status.put(productStatus);
                }
            }
            catch (Exception e) {
                logger.log(Level.SEVERE, "Exception in populateReports", e);
            }
        }
        return status;
    }

    /**
     * Replaces all reports of a tab: first deletes every ADSReports row reachable from the tab
     * through its categories, then inserts one row per entry in reportData.
     */
    public static void addReportsToDB(JSONArray reportData, Long tabId) {
        try {
            Criteria criteria = new Criteria(new Column("ADSReportTabs",
                "TAB_ID"), tabId, 0);
            DeleteQuery deleteQuery = new DeleteQueryImpl("ADSReports");
            // The delete reaches reports through ADSReportCategories to ADSReportTabs because
            // reports carry only a CATEGORY_ID; reports whose category is no longer linked to the
            // tab are not removed by this query.
            deleteQuery.addJoin(new Join("ADSReports", "ADSReportCategories",
                new String[] { "CATEGORY_ID" },
                new String[] { "CATEGORY_ID" }, 2));
            deleteQuery.addJoin(new Join("ADSReportCategories", "ADSReportTabs",
                new String[] { "TAB_ID" }, new String[] { "TAB_ID" }, 2));
            deleteQuery.setCriteria(criteria);
            CommonUtil.getPersistence().delete(deleteQuery);
            for (int i = 0; i < reportData.length(); i++) {
                JSONObject report = reportData.getJSONObject(i);
                // Loads the whole ADSReports table for each entry only to have a DataObject to add
                // the row to; each update stores just the newly added row's insertion.
                DataObject dataObj = CommonUtil.getPersistence().get(
                    "ADSReports", (Criteria) null);
                Row row = new Row("ADSReports");
                List<String> columns = row.getColumns();
                // Copies only keys that match ADSReports columns, converting each value from its
                // string form to the column's type, so extra JSON keys are ignored and absent keys
                // leave the column unset.
                for (String column : columns) {
                    if (report.has(column)) {
                        row.set(column, MetaDataUtil.convert(String.valueOf(report
                            .get(column)), row.getColumnType(column)));
                    }
                }
                dataObj.addRow(row);
                // dataObj always holds the row just added, so this update runs for each entry.
                if (!dataObj.isEmpty()) {
                    CommonUtil.getPersistence().update(dataObj);
                }
            }
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in addReportsToDB", e);
        }
    }

    /**
     * Returns the CATEGORY_ID for a category with the given name under the given parent in the
     * tab, creating it when no such row exists. The lookup makes repeated saves of the same tree
     * reuse existing categories instead of adding duplicates. Returns 0 on failure.
     */
    public static Long addCategoryToDB(JSONObject categoryDetails, Long tabId,
                                       Long parentId, String categoryName) {
        try {
            Criteria criteria = new Criteria(new Column("ADSReportCategories",
                "TAB_ID"), tabId, 0);
            criteria = criteria.and(new Criteria(new Column(
                "ADSReportCategories", "PARENT_CATEGORY_ID"), parentId,
                0));
            criteria = criteria.and(new Criteria(new Column(
                "ADSReportCategories", "CATEGORY_NAME"), categoryName,
                0));
            DataObject dataObj = CommonUtil.getPersistence().get(
                "ADSReportCategories", criteria);
            if (!dataObj.isEmpty()) {
                Row r = dataObj.getFirstRow("ADSReportCategories");
                return Long.parseLong(String.valueOf(r.get("CATEGORY_ID")));
            }
            Row row = new Row("ADSReportCategories");
            List<String> columns = row.getColumns();
            // Copies matching JSON keys into the new row; because org.json drops a key when it is
            // put with a null value, a null parent leaves PARENT_CATEGORY_ID unset on the row.
            for (String column : columns) {
                if (categoryDetails.has(column)) {
                    if (column.equals("PARENT_CATEGORY_ID")
                        && categoryDetails.get(column) == null) {
                    } else {
                        row.set(column, MetaDataUtil.convert(String.valueOf(categoryDetails
                            .get(column)), row.getColumnType(column)));
                    }
                }
            }
            dataObj.addRow(row);
            // The generated CATEGORY_ID is read from the row after add, so the caller can use it
            // as the parent for nested categories.
            CommonUtil.getPersistence().add(dataObj);
            return Long.parseLong(String.valueOf(row.get("CATEGORY_ID")));
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in addCategoryToDB", e);
        }
        return 0L;
    }

    /**
     * Walks a nested report tree depth-first. Items with REPORT_ID become flat report objects
     * appended to toBeSavedReports under the current categoryId; items with LIST are categories,
     * optionally stored via addCategoryToDB, and then recursed into. Each item is handled in its
     * own try, so one bad item is logged and skipped while the rest continue.
     */
    private static void constructReportsList(JSONArray reportsList,
                                             JSONArray toBeSavedReports,
                                             Long categoryId, Long parentId,
                                             Long productId, Long tabId,
                                             boolean saveAll,
                                             boolean saveNativeCategory) {
        // One JSONObject is reused for every category written in this call; its keys are
        // overwritten each time, and a null parentId removes the parent key.
        JSONObject adscategories = new JSONObject();
        for (int i = 0; i < reportsList.length(); i++) {
            try {
                JSONObject reportData = reportsList.getJSONObject(i);
                if (reportData.has("REPORT_ID")) {
                    JSONObject reports = new JSONObject();
                    reports.put("REPORT_ID", reportData.get("REPORT_ID"));
                    reports.put("REPORT_NAME", reportData.get("NAME"));
                    // Product trees use ROUTE while stored or client data uses ROUTE_NAME; either
                    // is copied into ROUTE_NAME.
                    reports
                        .put("ROUTE_NAME", reportData.has("ROUTE") ? reportData
                            .get("ROUTE") : reportData.get("ROUTE_NAME"));
                    reports.put("CATEGORY_ID", categoryId);
                    // An explicit IS_SELECTED always wins; otherwise saveAll true marks the report
                    // selected, and saveAll false leaves the flag unset.
                    if (reportData.has("IS_SELECTED")) {
                        reports.put("IS_SELECTED", reportData
                            .get("IS_SELECTED"));
                    }
                    else if (saveAll) {
                        reports.put("IS_SELECTED", true);
                    }
                    // Reports keep their own PRODUCT_ID when given, which lets custom tabs mix
                    // reports from several products; otherwise the caller's productId is used, and
                    // a null one leaves the key absent.
                    if (reportData.has("PRODUCT_ID")) {
                        reports.put("PRODUCT_ID", reportData.get("PRODUCT_ID"));
                    }
                    else {
                        reports.put("PRODUCT_ID", productId);
                    }
                    if (reportData.has("MENU_ID")) {
                        reports.put("MENU_ID", reportData.get("MENU_ID"));
                    }
                    if (reportData.has("UNIQUE_ID")) {
                        reports.put("UNIQUE_ID", reportData.get("UNIQUE_ID"));
                    }
                    toBeSavedReports.put(reports);
                }
                else if (reportData.has("LIST")) {
                    // With saveNativeCategory false, nested categories are not stored and their
                    // reports are attached to the categoryId passed in, flattening the tree into
                    // one category.
                    if (saveNativeCategory) {
                        adscategories.put("CATEGORY_NAME", reportData
                            .getString("NAME"));
                        adscategories.put("PARENT_CATEGORY_ID", parentId);
                        adscategories.put("TAB_ID", tabId);
                        categoryId = addCategoryToDB(adscategories, tabId,
                            parentId, reportData.getString("NAME"));
                        // The new category becomes the parent for anything stored inside its LIST
                        // during the recursive call.
                        parentId = categoryId;
                    }
                    ReportsHandler.constructReportsList(reportData
                        .getJSONArray("LIST"), toBeSavedReports, categoryId,
                        parentId, productId, tabId, saveAll, saveNativeCategory);
                    // Resets parentId to the parent of the category just handled so the next
                    // sibling category is created at the same level. Example: for [A{LIST:[r1]},
                    // B{LIST:[r2]}] with parentId null, A is stored with id 5, r1 is saved under
                    // 5, parentId returns to null, and B is stored at the top level too.
                    parentId = getParentId(categoryId);
                }
            }
            catch (Exception e) {
                logger.log(Level.SEVERE, "Exception in constructReportsList", e);
            }
        }
    }

    /**
     * Returns the PARENT_CATEGORY_ID of a category, or null when the category is at the top level,
     * does not exist, or the lookup fails; callers use null as the signal to stop climbing the
     * tree.
     */
    public static Long getParentId(Long categoryId) {
        Long returnValue = null;
        try {
            Criteria criteria = new Criteria(new Column("ADSReportCategories",
                "CATEGORY_ID"), categoryId, 0);
            DataObject dataObj = CommonUtil.getPersistence().get(
                "ADSReportCategories", criteria);
            if (!dataObj.isEmpty()) {
                Row r = dataObj.getFirstRow("ADSReportCategories");
                returnValue = (Long) r.get("PARENT_CATEGORY_ID");
            }
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in getParentId", e);
        }
        return returnValue;
    }

    /**
     * Calls the product's GET_REPORTS_LIST REST API with the locale and parses the response as a
     * JSON array. On any failure it rethrows an Exception whose message is always a JSON object
     * string, so callers can parse it and read ERROR_CODE.
     */
    public static JSONArray getReportsListFromProduct(Long productId, String locale)
                                                                                    throws Exception {
        JSONArray result = new JSONArray();
        try {
            RestAPI restAPI = new RestAPI();
            Properties params = new Properties();
            params.put("locale", locale);
            restAPI.execute(productId, "GET_REPORTS_LIST", params);
            result = new JSONArray(restAPI.getResponseText());
        }
        catch (Exception e) {
            String errorMessage = e.getMessage();
            try {
                // A message that already parses as JSON is rethrown unchanged; only plain-text
                // messages are mapped below.
                new JSONObject(errorMessage);
            }
            catch (Exception e2) {
                // Plain-text messages are classified by substring, in this order: a refused
                // connection, an HTTP 403, the two product-side codes, then a failure to parse the
                // response as a JSONArray; anything else falls back to the same code as a refused
                // connection.
                if (errorMessage.contains("Connection refused")) {
                    errorMessage = new JSONObject(new RestAPIErrorHandlerImpl()
                        .getErrorProperties("00000011")).toString();
                }
                else if (errorMessage.contains("code: 403")) {
                    errorMessage = new JSONObject(new RestAPIErrorHandlerImpl()
                        .getErrorProperties("00000006")).toString();
                }
                else if (errorMessage.contains("00005003")) {
                    errorMessage = new JSONObject(new RestAPIErrorHandlerImpl()
                        .getErrorProperties("00000015")).toString();
                }
                else if (errorMessage.contains("00005004")) {
                    errorMessage = new JSONObject(new RestAPIErrorHandlerImpl()
                        .getErrorProperties("00000016")).toString();
                }
                else if (errorMessage.contains("JSONArray")) {
                    errorMessage = new JSONObject(new RestAPIErrorHandlerImpl()
                        .getErrorProperties("00000004")).toString();
                }
                else {
                    errorMessage = new JSONObject(new RestAPIErrorHandlerImpl()
                        .getErrorProperties("00000011")).toString();
                }
            }
            throw new Exception(errorMessage);
        }
        return result;
    }

    /**
     * Reports whether loginId already has a tab with this name, which populateReports uses as the
     * sign that the product's reports were already loaded. Returns false on failure, so a lookup
     * error leads to another populate attempt.
     */
    private static boolean isReportsPopulated(Long loginId, String tabName) {
        try {
            Criteria criteria = new Criteria(new Column("ADSReportTabs",
                "LOGIN_ID"), loginId, 0);
            criteria = criteria.and(new Criteria(new Column("ADSReportTabs",
                "TAB_NAME"), tabName, 0));
            DataObject dataObj = CommonUtil.getPersistence().get(
                "ADSReportTabs", criteria);
            return !dataObj.isEmpty();
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in isReportsPopulated", e);
        }
        return false;
    }

    /**
     * Returns every selected report in a tab as a JSON object with all ADSReports columns, ordered
     * by UNIQUE_ID. The tab, category and report tables are joined so that only reports reachable
     * through the tab's categories are found.
     */
    public static JSONArray getAllReports(Long tabId) {
        JSONArray result = new JSONArray();
        try {
            SelectQuery select = new SelectQueryImpl(new Table("ADSReportTabs"));
            select.addSelectColumn(Column.getColumn(null, "*"));
            select
                .addJoin(new Join("ADSReportTabs", "ADSReportCategories",
                    new String[] { "TAB_ID" }, new String[] { "TAB_ID" }, 2));
            select.addJoin(new Join("ADSReportCategories", "ADSReports",
                new String[] { "CATEGORY_ID" },
                new String[] { "CATEGORY_ID" }, 2));
            // The tab filter uses a different operator code than the equality filters elsewhere in
            // this class; the result is then read from the ADSReports rows only.
            Criteria cri = new Criteria(new Column("ADSReportTabs", "TAB_ID"), tabId, 2);
            select.setCriteria(cri);
            DataObject dataObject = CommonUtil.getPersistence().get(select);
            dataObject.sortRows("ADSReports", new SortColumn[] { new SortColumn(
                new Column("ADSReports", "UNIQUE_ID"), true) });
            Iterator iterator=dataObject.getRows("ADSReports");
            while (iterator.hasNext())
            {
           	 Row row1 = (Row)iterator.next();
           	List<String> columns=row1.getColumns();
           	  JSONObject rowData = new JSONObject();
           	  // IS_SELECTED is compared through its string form, so null or any value other than
           	  // true excludes the row.
           	  if(Boolean.parseBoolean(String.valueOf(row1.get("IS_SELECTED"))))
        	  {
           	  for (String column : columns) {
           		  rowData.put(column, row1.get(column));
           	  }
           	  result.put(rowData);
        	  }
			 }
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in getAllReports", e);
        }
        return result;
    }

    /**
     * Like getAllReports, but returns a map from report key to row data so that membership can be
     * tested in constant time. The key is "MENU_ID-REPORT_ID" when MENU_ID is set and REPORT_ID
     * alone otherwise; for example MENU_ID 7 and REPORT_ID 12 give "7-12". updateSelectedReports
     * builds the same key.
     */
    public static JSONObject getAllReportsAsJSONObject(Long loginId, Long tabId) {
    	JSONObject reports=new JSONObject();
    	try{
    		SelectQuery select = new SelectQueryImpl(new Table("ADSReportTabs"));
            select.addSelectColumn(Column.getColumn(null, "*"));
            select
                .addJoin(new Join("ADSReportTabs", "ADSReportCategories",
                    new String[] { "TAB_ID" }, new String[] { "TAB_ID" }, 2));
            select.addJoin(new Join("ADSReportCategories", "ADSReports",
                new String[] { "CATEGORY_ID" },
                new String[] { "CATEGORY_ID" }, 2));
            Criteria cri = new Criteria(new Column("ADSReportTabs", "TAB_ID"), tabId, 2);
            select.setCriteria(cri);
            DataObject dataObject = CommonUtil.getPersistence().get(select);
            dataObject.sortRows("ADSReports", new SortColumn[] { new SortColumn(
                new Column("ADSReports", "UNIQUE_ID"), true) });
            Iterator iterator=dataObject.getRows("ADSReports");
            while (iterator.hasNext())
            {
           	 Row row1 = (Row)iterator.next();
           	 if(Boolean.parseBoolean(String.valueOf(row1.get("IS_SELECTED")))) {
          	  List<String> columns = row1.getColumns();
            	  JSONObject rowData = new JSONObject();
            	  // Null column values are dropped by org.json's put, which is why
            	  // rowData.has(MENU_ID) tells whether the row had a menu.
            	  for (String column : columns) {
            		  rowData.put(column, row1.get(column));
            	  }
            	reports.put(rowData.has("MENU_ID") ? rowData.getString("MENU_ID") + "-" + rowData.getString("REPORT_ID") : rowData.getString("REPORT_ID"), rowData );
           	 }
			 }
    	}
		catch (Exception e) {
    		logger.log(Level.SEVERE, "getAllReportsAsJSONObject", e);
		}
    	return reports;
    }

    /**
     * Builds the nested left-hand menu from the tab's selected reports; loginId does not affect
     * the result.
     */
    public static JSONArray getAllReportsForLHSMenu(Long loginId, Long tabId) {
        JSONArray reportsList = ReportsHandler.getAllReports(tabId);
        return ReportsHandler.getLHSMenuFromReportsList(reportsList);
    }

    /**
     * Deletes the ADSReportTabs row with this TAB_ID; whether its categories and reports go too
     * depends on the persistence layer's handling of dependent rows.
     */
    public static void removeCustomTab(Long tabId) {
        try {
        	Criteria criteria = new Criteria(
        			new Column("ADSReportTabs", "TAB_ID"), tabId, 0);
            CommonUtil.getPersistence().delete(criteria);
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in removeView", e);
        }
    }

    /**
     * Deletes the current user's tab whose name equals the product's display name. The user comes
     * from the authenticated credential, not from a parameter.
     */
    public static void removeProductReportTab(Long productId) {
        try {
            String productName = CommonUtil.getProductDisplayName(productId);
            Long loginId = AuthUtil.getUserCredential().getLoginId();
            Criteria criteria = new Criteria(new Column("ADSReportTabs",
                "LOGIN_ID"), loginId, 0);
            criteria = criteria.and(new Criteria(new Column("ADSReportTabs",
                "TAB_NAME"), productName, 0));
            CommonUtil.getPersistence().delete(criteria);
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in removeUserTab", e);
        }
    }

    /**
     * Deletes every ADSReports row for the product across all tabs and users, then removes the
     * current user's tab for that product. Returns true only when both steps ran without an
     * exception; a failure is logged at INFO without the stack trace.
     */
    public static boolean deleteReports(Long productId) {
        boolean status = false;
        try {
            Criteria criteria = new Criteria(new Column("ADSReports", "PRODUCT_ID"), productId,
                0);
            CommonUtil.getPersistence().delete(criteria);
            ReportsHandler.removeProductReportTab(productId);
            status = true;
        }
        catch (Exception e) {
            logger.log(java.util.logging.Level.INFO,
                "Exception occurred while deleting reports data for product ID - >" + productId);
        }
        return status;
    }

    /**
     * Deletes the category only when it belongs to the given tab, so an id from another tab
     * matches nothing.
     */
    public static void removeCategory(Long categoryId, Long tabId) {
        JSONArray result = new JSONArray();
        try {
            Criteria criteria = new Criteria(
                new Column("ADSReportCategories", "CATEGORY_ID"),
                categoryId, 0);
            criteria = criteria.and(new Criteria(
                new Column("ADSReportCategories", "TAB_ID"), tabId,
                0));
            CommonUtil.getPersistence().delete(criteria);
            result.put(true);
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in removeCategory", e);
        }
    }

    /**
     * Returns the category's name, or an empty string when the lookup fails for any reason,
     * including a missing row.
     */
    public static String getCategoryName(Long categoryId) {
        String categoryName = "";
        try {
            Criteria criteria = new Criteria(
                new Column("ADSReportCategories", "CATEGORY_ID"),
                categoryId, 0);
            DataObject dataObject = CommonUtil.getPersistence().get(
                "ADSReportCategories", criteria);
            Row r = dataObject.getFirstRow("ADSReportCategories");
            categoryName = (String) r.get("CATEGORY_NAME");
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in getCategoryName", e);
        }
        return categoryName;
    }

    /**
     * Rebuilds a nested menu from a flat list of reports by climbing each report's category chain
     * with getParentId and getCategoryName. Each category becomes an object with NAME and LIST;
     * reportMap finds the node for a category by name and by name plus parent id, and mainCategory
     * records top-level names in first-seen order for the result.
     */
    private static JSONArray getLHSMenuFromReportsList(JSONArray reportsList) {
        JSONArray result = new JSONArray();
        JSONObject reportMap = new JSONObject();
        JSONObject list = new JSONObject();
        JSONArray mainCategory = new JSONArray();
        String parentCategory;
        try {
	            for (int i = 0; i < reportsList.length(); i++) {
	        	JSONObject childReport;
	                JSONObject report = reportsList.getJSONObject(i);
	        	childReport = report;
	                // Each report issues two database lookups per level of its category chain, so
	                // menu building costs grow with the number of reports times the tree depth.
	                Long categoryId = report.getLong("CATEGORY_ID");
	                Long parentId = getParentId(categoryId);
	                parentCategory = getCategoryName(categoryId);
	                // endcategory is true only on the first level of the climb, i.e. the report's
	                // own category, where the report itself must be added; newSubmenu records
	                // whether the current report created a new node that its parent still has to
	                // receive.
	                boolean endcategory = true;
	                boolean newSubmenu = true;
	                while (parentId != null) {
	                    // A category seen for the first time gets a new node holding the current
	                    // child, and that node becomes the child to attach one level up. Example:
	                    // report r in "Users" (parent 3, named "Accounts", top level) creates node
	                    // Users with [r], then the climb reaches Accounts, which is created as a
	                    // top-level node holding Users.
	                    if (!reportMap.has(parentCategory + parentId)) {
	                	list = new JSONObject();
	                	list.put("NAME", parentCategory);
	                	list.put("LIST", new JSONArray());
	                        reportMap.put(parentCategory, list);
	                        reportMap.put(parentCategory + parentId, list);
	                        reportMap.getJSONObject(parentCategory).getJSONArray("LIST").put(childReport);
	                        childReport = list;
	                	newSubmenu = true;
	                    }
	                    else  {
	                	// For a known category, a report is added on its own level, and a nested
	                	// node is added on higher levels; a second report in "Users" is appended
	                	// to Users and newSubmenu turns false so Accounts does not receive Users
	                	// twice.
	                	if(endcategory || childReport.has("LIST")) {
	                	    reportMap.getJSONObject(parentCategory).getJSONArray("LIST").put(childReport);
	                        }
	                	newSubmenu = false;
	        	    }
	                    categoryId = parentId;
	                    parentId = getParentId(categoryId);
	                    // TODO: Develop logic to avoid Cyclic Recursion
	                    parentCategory = getCategoryName(categoryId);
	                    endcategory = false;
	        	}
	                // After the climb, parentCategory names the top-level category; a new one is
	                // registered in mainCategory so it appears in the result exactly once.
	                if (!reportMap.has(parentCategory)) {
	                    list = new JSONObject();
	                    list.put("NAME", parentCategory);
                	    list.put("LIST", new JSONArray());
                	    reportMap.put(parentCategory, list);
	                    mainCategory.put(parentCategory);
	                    reportMap.getJSONObject(parentCategory).getJSONArray("LIST").put(childReport);
	                }
	                else if (newSubmenu) {
	                    reportMap.getJSONObject(parentCategory).getJSONArray("LIST").put(childReport);
	                }
	            }
	            for(int i = 0; i < mainCategory.length(); i++) {
	                result.put(reportMap.getJSONObject(mainCategory.getString(i)));
	            }
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in getLHSMenuFromReportsList", e);
        }
        return result;
    }

    /**
     * Saves edited tabs sent by the client: for each tab entry it applies a rename, renames
     * changed categories, updates the tab's enabled flag, then deletes the tab's categories and
     * rebuilds categories and reports from the entry's LIST. After all entries, the customization
     * counter is incremented. Returns true on success and false after logging a failure; entries
     * processed before the failure stay saved.
     */
    public static Boolean saveReportsDetails(Long loginId, JSONArray reportsDetails)
                                                                                    throws Exception {
        try {
            for (int i = 0; i < reportsDetails.length(); i++) {
                JSONObject reportsData = reportsDetails.getJSONObject(i);
                Long tabId = reportsData.getLong("TAB_ID");
                boolean customTab = false;
                Long productId = 0L;
                if (reportsData.has("PRODUCT_ID")) {
            	productId = reportsData.getLong("PRODUCT_ID");
                }
                if (reportsData.has("IS_CUSTOM_TAB")) {
                    customTab = reportsData.getBoolean("IS_CUSTOM_TAB");
                }
                if (reportsData.has("TAB_NAME_UPDATED")) {
                    ReportsHandler.updateCustomView(loginId, reportsData);
                }
                if (reportsData.has("LIST")) {
                    // Category renames run before removeCategories, so they act on the rows that
                    // are about to be replaced.
                    ReportsHandler.checkForUpdate(loginId, tabId, reportsData.getJSONArray("LIST"));
                    // IS_SELECTED is required when LIST is present; getBoolean throws on a missing
                    // key, which aborts the remaining entries.
                    ReportsHandler.setTabDetails(tabId, customTab, reportsData
                        .getBoolean("IS_SELECTED"));
                    JSONArray toBeSavedData = new JSONArray();
                    // Categories must be cleared before constructReportsList, otherwise
                    // addCategoryToDB would find and reuse the old rows instead of creating the
                    // edited tree.
                    ReportsHandler.removeCategories(tabId);
                    ReportsHandler.constructReportsList(reportsData.getJSONArray("LIST"),
                        toBeSavedData, 0L, null, productId, tabId, false, true);
                    ReportsHandler.addReportsToDB(toBeSavedData, tabId);
                }
            }
            updateAudit();
            return true;
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in saveReportsDetails", e);
        }
        return false;
    }

    /**
     * Counts customization saves in a single-row table: the first call inserts a row with count 1,
     * later calls read the count and store it plus one, for example 4 becomes 5. Only the first
     * row returned is used.
     */
    public static void updateAudit() {
        try {
            DataObject dataObj = CommonUtil.getPersistence().get(
                "ADSReportsCustomizationAudit", (Criteria) null);
            Row r = dataObj.getRow("ADSReportsCustomizationAudit");
            Long accessCount = 1L;
            if (r == null) {
                r = new Row("ADSReportsCustomizationAudit");
                r.set("CUSTOMIZE_ACTION_COUNT", accessCount);
                dataObj.addRow(r);
                CommonUtil.getPersistence().add(dataObj);
            }
            else {
                accessCount = (Long) r.get("CUSTOMIZE_ACTION_COUNT");
                accessCount++;
                r.set("CUSTOMIZE_ACTION_COUNT", accessCount);
                dataObj.updateRow(r);
                CommonUtil.getPersistence().update(dataObj);
            }
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in updateAudit", e);
        }
    }

    public static void removeCategories(Long tabId) {
        try {
            Criteria criteria = new Criteria(
                new Column("ADSReportCategories", "TAB_ID"), tabId,
                0);
            CommonUtil.getPersistence().delete(criteria);
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in removeCategories", e);
        }
    }
    
    /**
     * Renames categories whose entries are flagged CATEGORY_UPDATED; only the top level of the
     * list is examined, so flags on nested categories are ignored.
     */
    public static void checkForUpdate(Long loginId, Long tabId, JSONArray list) {
	try {
            for (int i = 0; i < list.length(); i++) {
                JSONObject category = list.getJSONObject(i);
                if (category.has("CATEGORY_UPDATED")) {
                    updateCategoryName(loginId, tabId, category);
                }
            }
	}
        catch(Exception e) {
            logger.log(Level.SEVERE, "Exception in checkForUpdate", e);
        }
    }

    /**
     * Fetches the product's index.html through the GET_URI_RESPONSE API as a resource and returns
     * it as text, decoding it first when the bytes pass the Base64 check. Returns null on any
     * failure.
     */
    public static String getProductIndexContent(Long productId) {
        String result = null;
        try {
            RestAPI restAPI = new RestAPI();
            Properties params = new Properties();
            params.put("url", "index.html");
            params.put("isResource", true);
            byte[] data = restAPI.getConnectionData(productId, "GET_URI_RESPONSE", params);
            // The bytes are turned into a String with the platform's default charset.
            result = new String(Base64.isBase64(data) ? Base64.decodeBase64(data) : data);
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in getProductIndexContent", e);
        }
        return result;
    }

    /**
     * Returns the product's full report tree for editing a tab, with IS_SELECTED set on reports
     * already selected in the tab and on categories containing them. The top-level IS_SELECTED
     * says whether the tab had any selected report. REST failures are returned under ERROR_DATA
     * instead of thrown.
     */
    public static JSONObject getReportsForModification(Long loginId, Long productId, Long tabId, String locale)
            throws Exception {
        JSONObject result = new JSONObject();
        try {
            JSONObject selectedReports = ReportsHandler.getAllReportsAsJSONObject(loginId, tabId);
            result.put("IS_SELECTED", selectedReports.length() > 0);
            JSONArray reportsList = getReportsListFromProduct(productId, locale);
            // When the tab has no selected reports, the product tree is returned as fetched,
            // without the IS_SELECTED, PRODUCT_ID and REPORT_NAME fields updateSelectedReports
            // would add.
            if (selectedReports.length() > 0) {
                ReportsHandler.updateSelectedReports(reportsList, selectedReports, productId);
            }
            result.put("LIST", reportsList);
        }
        catch (Exception e) {
            // The message is parsed as the JSON error produced by getReportsListFromProduct;
            // 00000004 and 00000006 get message keys, other codes are passed on as they are.
            JSONObject errorMessage = new JSONObject(e.getMessage());
            if (errorMessage.get("ERROR_CODE").equals("00000004")) {
                errorMessage.put("STATUS_MESSAGE", "ads.restapi.error.reports.no_user_found");
            }
            else if (errorMessage.get("ERROR_CODE").equals("00000006")) {
                errorMessage.put("STATUS_MESSAGE", "ads.reports.viewreports.unsupported_version");
            }
            result.put("ERROR_DATA", errorMessage);
        }
        return result;
    }

    /**
     * Returns a tab's selected reports under REPORTS_LIST and their nested menu under LHS_MENU; a
     * tab with no selected reports yields an empty object. The productId and locale are not used.
     */
    public static JSONObject getReportsListDetails(Long loginId, Long tabId, Long productId, String locale)
            throws Exception {
        JSONObject result = new JSONObject();
        JSONArray selectedReports = new JSONArray();
        JSONArray lhsMenuList = null;
        try {
            selectedReports = ReportsHandler.getAllReports(tabId);
            if (selectedReports.length() > 0) {
                result.put("REPORTS_LIST", selectedReports);
	            result.put("LHS_MENU", ReportsHandler.getLHSMenuFromReportsList(selectedReports));
            }
        }
        catch (Exception e) {
            // The fallback rebuilds only the menu, through the same getAllReports query as the
            // main path.
            lhsMenuList = ReportsHandler.getAllReportsForLHSMenu(loginId, tabId);
            result.put("LHS_MENU", lhsMenuList);
        }
        return result;
    }

    /**
     * Walks a product report tree in place, setting IS_SELECTED on every item: a report is
     * selected when its key is in selectedList, and a category is selected when any descendant
     * report is. Returns true if anything in reportsList was selected. Each item also gets
     * PRODUCT_ID, REPORT_NAME and, when it has ROUTE, ROUTE_NAME.
     */
    private static boolean updateSelectedReports(JSONArray reportsList, JSONObject selectedList,
            Long productId) {
        boolean returnValue = false;
        for (int i = 0; i < reportsList.length(); i++) {
            try {
                JSONObject reportData = reportsList.getJSONObject(i);
                // The flag is cleared first, so a reused tree never keeps a selection from an
                // earlier call.
                reportData.put("IS_SELECTED", false);
                reportData.put("PRODUCT_ID", productId);
                reportData.put("REPORT_NAME", reportData.get("NAME"));
                if (reportData.has("ROUTE")) {
                    reportData.put("ROUTE_NAME", reportData.get("ROUTE"));
                }
                if (reportData.has("REPORT_ID")) {
                    // Builds the same key format as getAllReportsAsJSONObject; for example MENU_ID
                    // 7 and REPORT_ID 12 look up "7-12".
                    if (selectedList.has(reportData.has("MENU_ID") ? reportData.getString("MENU_ID") + "-" + reportData.getString("REPORT_ID") : reportData.getString("REPORT_ID"))) {
                        reportData.put("IS_SELECTED", true);
                        returnValue = true;
                    }
                }
                else if (reportData.has("LIST")) {
                    // A category item with a selected descendant is marked, and the result
                    // propagates up so parents are marked too.
                    if (ReportsHandler.updateSelectedReports(reportData.getJSONArray("LIST"),
                            selectedList, productId)) {
                        reportData.put("IS_SELECTED", true);
                        returnValue = true;
                    }
                }
            }
            catch (Exception e) {
                logger.log(Level.SEVERE, "Exception in updateSelectedReports", e);
            }
        }
        return returnValue;
    }

    /**
     * Creates a custom tab or renames an existing one. Returns "-1" when the name clashes with a
     * product tab name (ignoring case) or with another tab of this user, the new TAB_ID as text
     * when a tab was created, and "0" after a rename or any failure.
     */
    public static String updateCustomView(Long loginId, JSONObject details) {
        String id = "0";
        try {
            String tabName = details.has("NAME") ? details.getString("NAME")
                : details.getString("TAB_NAME");
            // Names are cut to 50 characters before any comparison, so two long names that differ
            // only after the 50th character clash.
            if (tabName.length() > 50) {
                tabName = tabName.substring(0, 50);
            }
            for(String defaultProduct : reportProducts) {
                if(defaultProduct.equalsIgnoreCase(tabName)) {
                    return "-1";
                }
            }
            Criteria criteria = new Criteria(new Column("ADSReportTabs",
                "TAB_NAME"), tabName, 0, false);
            criteria = criteria.and(new Criteria(new Column("ADSReportTabs",
                "LOGIN_ID"), loginId, 0));
            DataObject tabObject = CommonUtil.getPersistence().get(
                "ADSReportTabs", criteria);
            if (!tabObject.isEmpty()) {
                return "-1";
            }
            // With TAB_ID present the tab with that id is renamed; without it a new customizable,
            // enabled tab is added for the user.
            if (details.has("TAB_ID")) {
                Criteria criteria2 = new Criteria(new Column("ADSReportTabs",
                    "TAB_ID"), details.getString("TAB_ID"),
                    0);
                DataObject dataObj = CommonUtil.getPersistence().get(
                    "ADSReportTabs", criteria2);
                Row updatedRow = dataObj.getFirstRow("ADSReportTabs");
                updatedRow.set("TAB_NAME", tabName);
                dataObj.updateRow(updatedRow);
                CommonUtil.getPersistence().update(dataObj);
            }
            else {
                DataObject newTabObject = new WritableDataObject();
                Row row = new Row("ADSReportTabs");
                row.set("TAB_NAME", tabName);
                row.set("IS_CUSTOMIZABLE", true);
                row.set("IS_ENABLED", true);
                row.set("LOGIN_ID", loginId);
                // New custom tabs go after the user's highest priority, but never into the range
                // reserved by the product count. Example: with 3 product tabs and a highest
                // priority of 2, priority 3 is not above 3, so 100 is used; with a highest
                // priority of 100 the new tab gets 101.
                Long priority = ReportsHandler.getMaxPriorityId() + 1;
                if (priority <= reportProducts.size()) {
                    priority = 100L;
                }
                row.set("PRIORITY_ID", priority);
                newTabObject.addRow(row);
                CommonUtil.getPersistence().add(newTabObject);
                id = String.valueOf(row.get("TAB_ID"));
            }
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in updateCustomView", e);
        }
        return id;
    }

    /**
     * Returns the highest PRIORITY_ID among the current user's tabs, or 0 when the user has none
     * or the lookup fails. The user comes from the authenticated credential, so loginId passed to
     * updateCustomView is not used here.
     */
    public static Long getMaxPriorityId() {
        Long priority = 0L;
        try {
            Long loginId = AuthUtil.getUserCredential().getLoginId();
            Criteria criteria = new Criteria(new Column("ADSReportTabs",
                "LOGIN_ID"), loginId, 0);
            DataObject dataObject = CommonUtil.getPersistence().get(
                "ADSReportTabs", criteria);
            Iterator it = dataObject.getRows("ADSReportTabs");
            while (it.hasNext()) {
                Row r = (Row) it.next();
                Long priorityValue = Long
                    .parseLong(String.valueOf(r.get("PRIORITY_ID")));
                if (priorityValue > priority) {
                    priority = priorityValue;
                }
            }
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in getMaxPriorityId", e);
        }
        return priority;
    }

    /**
     * Renames one category of a tab, identified by SUB_CATEGORY_ID. Returns "-1" when the tab
     * already has a category with the new name, "success" after the rename, and null on failure.
     * The name is cut to 50 characters before the duplicate check.
     */
    public static String updateCategoryName(Long loginId, Long tabId,
                                            JSONObject categoryDetails) {
        String result = null;
        try {
            String categoryName = categoryDetails.getString("NAME");
            if (categoryName.length() > 50) {
                categoryName = categoryName.substring(0, 50);
            }
	    Criteria cri = new Criteria(new Column("ADSReportCategories",
                "TAB_ID"), tabId, 0);
            Criteria criteria = cri.and(new Criteria(new Column("ADSReportCategories",
                "CATEGORY_NAME"), categoryName, 0));
            DataObject dataObject = CommonUtil.getPersistence().get("ADSReportCategories", criteria);
            if (!dataObject.isEmpty()) {
                result = "-1";
            }
            else {
                // The id lookup reuses the tab criterion, so an id belonging to another tab
                // matches nothing and the rename fails.
                criteria = cri.and(new Criteria(
                    new Column("ADSReportCategories", "CATEGORY_ID"), Long
                        .valueOf(categoryDetails.getLong("SUB_CATEGORY_ID")),
                    0));
                dataObject = CommonUtil.getPersistence().get(
                    "ADSReportCategories", criteria);
                Row rr = dataObject.getFirstRow("ADSReportCategories");
                rr.set("CATEGORY_NAME", categoryName);
                dataObject.updateRow(rr);
                CommonUtil.getPersistence().update(dataObject);
                result = "success";
            }
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in updateCategoryName", e);
        }
        return result;
    }

    /**
     * Lists the categories of all of this user's customizable tabs as NAME and CATEGORY_ID pairs,
     * each name once. Tabs are read in database order and each tab's categories are sorted by
     * name, so when a name repeats across tabs the id from the first tab read is returned.
     */
    public static JSONArray getSubCategoryDetails(Long loginId) {
        Set<String> categories = new HashSet<String>();
        JSONArray dataDetails = new JSONArray();
        try {
            Criteria criteria = new Criteria(new Column("ADSReportTabs",
                "IS_CUSTOMIZABLE"), true, 0);
            criteria = criteria.and(new Criteria(new Column("ADSReportTabs",
                "LOGIN_ID"), loginId, 0));
            DataObject dataObj = CommonUtil.getPersistence().get(
                "ADSReportTabs", criteria);
            Iterator i = dataObj.getRows("ADSReportTabs");
            while (i.hasNext()) {
                Row row = (Row) i.next();
                criteria = new Criteria(new Column("ADSReportCategories",
                    "TAB_ID"), row.get("TAB_ID"), 0);
                DataObject dataObject = CommonUtil.getPersistence().get(
                    "ADSReportCategories", criteria);
                dataObject
                    .sortRows("ADSReportCategories",
                        new SortColumn[] { new SortColumn(new Column(
                            "ADSReportCategories", "CATEGORY_NAME"), true,
                            true) });
                Iterator it2 = dataObject.getRows("ADSReportCategories");
                while (it2.hasNext()) {
                    Row row2 = (Row) it2.next();
                    if (!categories.contains(String.valueOf(row2
                        .get("CATEGORY_NAME")))) {
                        categories.add((String) row2.get("CATEGORY_NAME"));
                        JSONObject viewDetails = new JSONObject();
                        viewDetails.put("CATEGORY_ID", (Long) row2
                            .get("CATEGORY_ID"));
                        viewDetails.put("NAME", row2.get("CATEGORY_NAME"));
                        dataDetails.put(viewDetails);
                    }
                }
            }
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in getSubCategoryDetails", e);
        }
        return dataDetails;
    }

    /**
     * Returns true only when the category exists and belongs to the given tab; false when it does
     * not or the lookup fails.
     */
    public static boolean isCategoryPresent(Long tabId, Long categoryId) {
        try {
            Criteria criteria = new Criteria(new Column(
                "ADSReportCategories", "CATEGORY_ID"), categoryId, 0);
            criteria = criteria.and(new Criteria(new Column(
                "ADSReportCategories", "TAB_ID"), tabId, 0));
            DataObject dataObj = CommonUtil.getPersistence().get(
                "ADSReportCategories", criteria);
            if (dataObj.isEmpty()) {
                return false;
            }
            return true;
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in isCategoryPresent", e);
        }
        return false;
    }
    
    /**
     * Convenience form that passes a null tabId, which makes the main overload describe all of the
     * user's custom tabs.
     */
    public static JSONArray getCustomTabDetails(Long loginId, JSONArray dataDetails, Boolean showEmptyTab) {
        return getCustomTabDetails(loginId, null, dataDetails, showEmptyTab);
    }

    /**
     * Appends descriptions of custom tabs to dataDetails and returns that same array. A null tabId
     * lists every customizable tab of loginId in PRIORITY_ID order; otherwise only the given tab
     * is described, without checking its owner.
     */
    public static JSONArray getCustomTabDetails(Long loginId, Long tabId, JSONArray dataDetails, Boolean showEmptyTab) {
    	try{
    		if(tabId == null) {
    	    Criteria criteria = new Criteria(new Column("ADSReportTabs", "IS_CUSTOMIZABLE"), true,
    		            0);
    		        criteria = criteria.and(new Criteria(new Column("ADSReportTabs", "LOGIN_ID"), loginId,
    		            0));
    		        DataObject dataObject = CommonUtil.getPersistence().get(
    		                "ADSReportTabs", criteria);
    		        dataObject.sortRows("ADSReportTabs",
    		                new SortColumn[] { new SortColumn(new Column("ADSReportTabs",
    		                    "PRIORITY_ID"), true) });
    		        Iterator iterator = dataObject.getRows("ADSReportTabs");
    		        while (iterator.hasNext()) {
    		            Row r = (Row) iterator.next();
    		            Long tabsId = (Long) r.get("TAB_ID");
    		            JSONObject tabDetails = new JSONObject();
    		            // IS_SELECTED reflects the tab's IS_ENABLED column, which setTabDetails
    		            // updates.
    		            tabDetails.put("IS_SELECTED", r.get("IS_ENABLED"));
    		            tabDetails.put("TAB_ID", tabsId);
    		            tabDetails.put("NAME", String.valueOf(r.get("TAB_NAME")));
    		            tabDetails.put("IS_CUSTOM_TAB", true);
    		            JSONArray reports = getAllReports(tabsId);
    		            JSONObject reportsList = getLHSCategoriesList(tabsId, showEmptyTab);
    		            // A tab without selected reports is marked IS_DISABLED and gets no LIST;
    		            // otherwise it carries both the category list and the flat report list.
    		            if (reports.length() == 0) {
    		                tabDetails.put("IS_DISABLED", true);
    		            } else {
    		                tabDetails.put("LIST", reportsList.getJSONArray("LIST"));
    		                tabDetails.put("REPORTS_LIST", reports);
    		            }
    		            // With showEmptyTab false, only enabled tabs that hold selected reports
    		            // are returned; with true, every tab is included.
    		            if (showEmptyTab || (reports.length() != 0 && tabDetails.getBoolean("IS_SELECTED"))) {
    		                dataDetails.put(tabDetails);
    		            }
    		        }
    		    }
    		    else {
    		        Criteria criteria2 = new Criteria(new Column("ADSReportTabs", "TAB_ID"), tabId,
    		            0);
    		        DataObject dataObject = CommonUtil.getPersistence().get(
    		                "ADSReportTabs", criteria2);
    		        // A missing tab makes r null, which throws and is logged; dataDetails is then
    		        // returned without an entry for it.
    		        Row r = dataObject.getFirstRow("ADSReportTabs");
    		        JSONObject tabDetails = new JSONObject();
    		        tabDetails.put("IS_SELECTED", r.get("IS_ENABLED"));
    		        tabDetails.put("TAB_ID", tabId);
    		        tabDetails.put("NAME", String.valueOf(r.get("TAB_NAME")));
    		        tabDetails.put("IS_CUSTOM_TAB", true);
    		        JSONArray reports = getAllReports(tabId);
    		        JSONObject reportsList = getLHSCategoriesList(tabId, showEmptyTab);
    		        if (reports.length() == 0) {
    		            tabDetails.put("IS_DISABLED", true);
    		        } else {
    		            tabDetails.put("LIST", reportsList.getJSONArray("LIST"));
    		            tabDetails.put("REPORTS_LIST", reports);
    		        }
    		        if (showEmptyTab || (reports.length() != 0 && tabDetails.getBoolean("IS_SELECTED"))) {
    		            dataDetails.put(tabDetails);
    		        }
    		    }
    		}
    		catch(Exception e){
    	    logger.log(Level.SEVERE, "Exception in getCustomTabDetails", e);
    	}
    	return dataDetails;
    }

    /**
     * Builds a tab's category list, sorted by CATEGORY_ID, each category carrying its reports from
     * getLHSReportsList. Categories with nothing to show are left out. The top-level IS_SELECTED
     * is true when any category in the tab has a selected report.
     */
    public static JSONObject getLHSCategoriesList(Long tabId, Boolean addEmptyTab) {
        JSONArray customReportsList = new JSONArray();
        JSONObject fullList = new JSONObject();
        Boolean isSelected = false;
        try {
            Criteria criteria = new Criteria(new Column(
                "ADSReportCategories", "TAB_ID"), tabId, 0);
            DataObject dataObject = CommonUtil.getPersistence().get(
                "ADSReportCategories", criteria);
            dataObject.sortRows("ADSReportCategories", new SortColumn[] { new SortColumn(
                new Column("ADSReportCategories", "CATEGORY_ID"), true) });
            if (!dataObject.isEmpty()) {
                Iterator iterator = dataObject.getRows("ADSReportCategories");
                while (iterator.hasNext()) {
                    JSONObject categoryDetails = new JSONObject();
                    Row row = (Row) iterator.next();
                    Long subCategoryId = (Long) row.get("CATEGORY_ID");
                    categoryDetails.put("SUB_CATEGORY_ID", subCategoryId);
                    categoryDetails.put("NAME", row.get("CATEGORY_NAME"));
                    JSONObject list = getLHSReportsList(subCategoryId, addEmptyTab);
                    categoryDetails.put("IS_SELECTED", list.getBoolean("IS_SELECTED"));
                    // The category list is not nested: every category of the tab appears at one
                    // level regardless of PARENT_CATEGORY_ID.
                    if (list.getJSONArray("LIST").length() != 0) {
                        categoryDetails.put("LIST", list.getJSONArray("LIST"));
                        customReportsList.put(categoryDetails);
                    }
                    // Once true, isSelected stays true; later categories cannot clear it.
                    if (!isSelected) {
                        isSelected = list.getBoolean("IS_SELECTED");
                    }
                }
            }
            fullList.put("LIST", customReportsList);
            fullList.put("IS_SELECTED", isSelected);
        }
        catch (Exception e) {
            logger.log(java.util.logging.Level.INFO,
                "Exception in ReportsHandler.getLHSCategoriesList():", e);
        }
        return fullList;
    }

    /**
     * Lists the reports of one category, sorted by UNIQUE_ID, with their display fields. With
     * addEmptyTab true every report is listed; otherwise only selected ones. IS_SELECTED is true
     * when any report in the category is selected.
     */
    public static JSONObject getLHSReportsList(Long categoryId, Boolean addEmptyTab) {
        JSONObject fullList = new JSONObject();
        JSONArray customReportsList = new JSONArray();
        Boolean isSelected = false;
        try {
            Criteria criteria = new Criteria(
                new Column("ADSReports", "CATEGORY_ID"), categoryId,
                0);
            DataObject dataObject = CommonUtil.getPersistence().get("ADSReports", criteria);
            dataObject.sortRows("ADSReports",
                new SortColumn[] { new SortColumn(new Column("ADSReports",
                    "UNIQUE_ID"), true) });
            if (!dataObject.isEmpty()) {
                Iterator iterator = dataObject.getRows("ADSReports");
                while (iterator.hasNext()) {
                    Row row = (Row) iterator.next();
                    // A report whose IS_SELECTED is null makes the cast unboxing throw when
                    // addEmptyTab is false, which ends the loop and leaves the result without its
                    // keys.
                    if (addEmptyTab || (Boolean) row.get("IS_SELECTED")) {
                        JSONObject reportDetails = new JSONObject();
                        reportDetails.put("IS_SELECTED", (Boolean) row
                            .get("IS_SELECTED"));
                        reportDetails.put("NAME", row.get("REPORT_NAME"));
                        reportDetails
                            .put("PRODUCT_ID", (Long) row.get("PRODUCT_ID"));
                        reportDetails
                            .put("ROUTE_NAME", row.get("ROUTE_NAME"));
                        reportDetails.put("REPORT_ID", (Long) row
                            .get("REPORT_ID"));
                        reportDetails.put("MENU_ID", (Long) row
                            .get("MENU_ID"));
                        reportDetails.put("REPORT_NAME", row
                            .get("REPORT_NAME"));
                        customReportsList.put(reportDetails);
                    }
                    if (!isSelected) {
                        isSelected = (Boolean) row.get("IS_SELECTED");
                    }
                }
            }
            fullList.put("LIST", customReportsList);
            fullList.put("IS_SELECTED", isSelected);
        }
        catch (Exception e) {
            logger.log(java.util.logging.Level.INFO,
                "Exception in ReportsHandler.getLHSReportsList():", e);
        }
        return fullList;
    }

    /**
     * Adds reports chosen by the user to one category of a custom tab and returns the refreshed
     * description of that tab. Reports are flattened into the given category without storing their
     * own categories, duplicates are skipped, and every new row is stored as selected.
     */
    public static JSONArray saveCustomReportsDetails(JSONArray reportsDetails,
                                                     Long categoryId, Long tabId)
                                                                                 throws Exception {
        JSONArray reportsList = new JSONArray();
        try {
            JSONArray toBeSavedData = new JSONArray();
            // productId is null, so each report keeps only the PRODUCT_ID it brings; getLong below
            // throws for a report without one, which aborts the save and returns an empty array.
            constructReportsList(reportsDetails, toBeSavedData, categoryId, 0L, null,
                tabId, false, false);
            DataObject dataObj = CommonUtil.getPersistence().get(
                "ADSReports", (Criteria) null);
            for (int i = 0; i < toBeSavedData.length(); i++) {
                JSONObject report = toBeSavedData.getJSONObject(i);
                Criteria cri = new Criteria(new Column("ADSReports",
                    "CATEGORY_ID"), Long.valueOf(report
                    .getLong("CATEGORY_ID")), 0);
                cri = cri.and(new Criteria(new Column("ADSReports",
                    "REPORT_ID"), Long.valueOf(report.getLong("REPORT_ID")),
                    0));
                cri = cri.and(new Criteria(new Column("ADSReports",
                    "PRODUCT_ID"), Long.valueOf(report
                    .getLong("PRODUCT_ID")), 0));
                // The duplicate check includes MENU_ID only when the report has one, so a report
                // without a menu matches an existing row with the same category, report and
                // product whatever that row's menu is.
                if (report.has("MENU_ID")) {
                    cri = cri.and(new Criteria(new Column("ADSReports",
                        "MENU_ID"), Long.valueOf(report
                        .getLong("MENU_ID")), 0));
                }
                DataObject dataObject = CommonUtil.getPersistence().get(
                    "ADSReports", cri);
                if (dataObject.isEmpty()) {
                    Row row = new Row("ADSReports");
                    row.set("CATEGORY_ID", report.getLong("CATEGORY_ID"));
                    row.set("PRODUCT_ID", report.getLong("PRODUCT_ID"));
                    row.set("REPORT_ID", report.getLong("REPORT_ID"));
                    row.set("IS_SELECTED", true);
                    if (report.has("MENU_ID")) {
                        row.set("MENU_ID", report.getLong("MENU_ID"));
                    }
                    row.set("REPORT_NAME", report.getString("REPORT_NAME"));
                    row.set("ROUTE_NAME", report.getString("ROUTE_NAME"));
                    dataObj.addRow(row);
                }
            }
            // New rows are collected in one DataObject and written with a single update after the
            // loop.
            if (!dataObj.isEmpty()) {
                CommonUtil.getPersistence().update(dataObj);
            }
            Long loginId = AuthUtil.getUserCredential().getLoginId();
            Boolean addEmptyTab = true;
            // addEmptyTab true returns the tab even when it is disabled or holds no selected
            // reports, so the client can show the result of the save.
            reportsList = getCustomTabDetails(loginId, tabId, reportsList, addEmptyTab);
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in saveCustomReportsDetails", e);
        }
        return reportsList;
    }

    /**
     * Returns the name stored with any ADSReports row carrying this REPORT_ID, whichever category
     * or tab it is in; null when no row matches or the lookup fails.
     */
    public static String getReportName(Long reportId) {
        try {
            Criteria criteria = new Criteria(new Column("ADSReports",
                "REPORT_ID"), reportId, 0);
            DataObject dataObj = CommonUtil.getPersistence().get(
                "ADSReports", criteria);
            if (dataObj.isEmpty()) {
                return null;
            }
            return (String) dataObj.getRow("ADSReports")
                .get("REPORT_NAME");
        }
        catch (Exception e) {
            logger.log(java.util.logging.Level.INFO,
                "Exception in getReportName", e);
        }
        return null;
    }

    /**
     * Returns the product's reports prepared for adding to a custom tab: the tree is fetched,
     * every item is marked unselected, and customReportsList regroups it into at most two levels
     * of flat report lists. REST failures come back under ERROR_DATA.
     */
    public static JSONObject getReportsForCustomization(Long loginId, Long productId, Long tabId, String locale)
            throws Exception {
        JSONObject result = new JSONObject();
        JSONObject selectedReports = new JSONObject();
        JSONArray updatedList = new JSONArray();
        try {
            JSONArray list  = getReportsListFromProduct(productId, locale);
            // The selection map is empty, so this call only clears IS_SELECTED and adds PRODUCT_ID
            // and the name fields; nothing is selected.
            updateSelectedReports(list, selectedReports, productId);
            updatedList = customReportsList(list, updatedList);
            result.put("LIST", updatedList);
        }
        catch (Exception e) {
            JSONObject errorMessage = new JSONObject(e.getMessage());
            if (errorMessage.get("ERROR_CODE").equals("00000004")) {
                errorMessage.put("STATUS_MESSAGE", "ads.restapi.error.reports.no_user_found");
            }
            else if (errorMessage.get("ERROR_CODE").equals("00000006")) {
                errorMessage.put("STATUS_MESSAGE", "ads.reports.viewreports.unsupported_version");
            }
            result.put("ERROR_DATA", errorMessage);
        }
        return result;
    }

	/**
	 * Reshapes each top-level category of a product tree for the customization view. Depth is
	 * judged from the first child and its first child only: when that grandchild is itself a
	 * category, each sub-category becomes its own entry via getNextLevelReportsList; otherwise the
	 * whole category is flattened into one report list. Top-level items without LIST are dropped.
	 */
	private static JSONArray customReportsList(JSONArray reportsList, JSONArray updatedList) {
        try {
            for(int i = 0; i < reportsList.length(); i++) {
                JSONObject reportsData = reportsList.getJSONObject(i);
                if(reportsData.has("LIST")) {
                    JSONArray firstLevelList = reportsData.getJSONArray("LIST");
                    JSONObject firstLevelData = firstLevelList.getJSONObject(0);
                    if(firstLevelData.has("LIST")) {
                        JSONArray secondLevelList = firstLevelData.getJSONArray("LIST");
                        JSONObject secondLevelData = secondLevelList.getJSONObject(0);
                        if(secondLevelData.has("LIST")) {
                            updatedList = getNextLevelReportsList(firstLevelList, updatedList, reportsData.getString("NAME"));
                        }
                        else {
                            JSONArray updatedReportsList = new JSONArray();
                            getReportsAsSingleList(reportsData.getJSONArray("LIST"), updatedReportsList);
                            reportsData.put("LIST", updatedReportsList);
                            // LHS_NAME and RHS_NAME are the category name with every character
                            // outside a-z, A-Z and 0-9 removed; for example "User Reports (AD)"
                            // gives "LHSUserReportsAD" and "RHSUserReportsAD".
                            reportsData.put("LHS_NAME", "LHS" + reportsData.getString("NAME").replaceAll("[^a-zA-Z0-9]", ""));
                            reportsData.put("RHS_NAME", "RHS" + reportsData.getString("NAME").replaceAll("[^a-zA-Z0-9]", ""));
                            // Categories whose flattened list is empty are left out of the result.
                            if(updatedReportsList.length()>0){
                        	updatedList.put(reportsData);
                    	}
                        }
                    }
                    else {
                        JSONArray updatedReportsList = new JSONArray();
                        getReportsAsSingleList(reportsData.getJSONArray("LIST"), updatedReportsList);
                        reportsData.put("LIST", updatedReportsList);
                        reportsData.put("LHS_NAME", "LHS" + reportsData.getString("NAME").replaceAll("[^a-zA-Z0-9]", ""));
                        reportsData.put("RHS_NAME", "RHS" + reportsData.getString("NAME").replaceAll("[^a-zA-Z0-9]", ""));
                        if(updatedReportsList.length()>0){
		            updatedList.put(reportsData);
            		}
                    }
        	}
            }
    }
    	catch(Exception e) {
            logger.log(Level.SEVERE, "Exception in customReportList", e);
        }
        return updatedList;
    }

    /**
     * Turns each sub-category of a deep category into a separate entry with its reports flattened.
     * Names are prefixed with the parent, and the position j keeps element names distinct; for
     * example parent "Audit Logs" and sub-category "Logon" at j 1 give NAME "Audit Logs~Logon" and
     * LHS_NAME "LHSAuditLogs1". Sub-items without LIST are skipped.
     */
    private static JSONArray getNextLevelReportsList(JSONArray reportsList,
                                                     JSONArray updatedList, String parentName) {
        try {
            for (int j = 0; j < reportsList.length(); j++) {
                JSONObject reportData = reportsList.getJSONObject(j);
                if (reportData.has("LIST")) {
                    JSONArray updatedReportsList = new JSONArray();
                    getReportsAsSingleList(reportData.getJSONArray("LIST"), updatedReportsList);
                    reportData.put("LIST", updatedReportsList);
                    reportData.put("LHS_NAME", "LHS" + parentName.replaceAll("[^a-zA-Z0-9]", "") + j);
                    reportData.put("RHS_NAME", "RHS" + parentName.replaceAll("[^a-zA-Z0-9]", "") + j);
                    reportData.put("NAME", parentName + "~" + reportData.getString("NAME"));
                    if (updatedReportsList.length() > 0) {
                        updatedList.put(reportData);
                    }
                }
            }
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in getSecondLevelReportsList", e);
        }
        return updatedList;
    }

    /**
     * Appends every report found at any depth under reportsList to updatedList as a flat entry,
     * depth-first, copying ROUTE as ROUTE and resetting IS_SELECTED to false. Reports whose source
     * IS_SELECTED is true are left out.
     */
    private static void getReportsAsSingleList(JSONArray reportsList, JSONArray updatedList) {
        for (int i = 0; i < reportsList.length(); i++) {
            try {
                JSONObject reportData = reportsList.getJSONObject(i);
                if (reportData.has("REPORT_ID")) {
                    JSONObject resultEntry = new JSONObject();
                    resultEntry.put("REPORT_ID", reportData.get("REPORT_ID"));
                    resultEntry.put("NAME", reportData.get("NAME"));
                    resultEntry.put("ROUTE", reportData.get("ROUTE"));
                    resultEntry.put("IS_SELECTED", false);
                    if (reportData.has("PRODUCT_ID")) {
                        resultEntry.put("PRODUCT_ID", reportData.get("PRODUCT_ID"));
                    }
                    if (reportData.has("MENU_ID")) {
                        resultEntry.put("MENU_ID", reportData.get("MENU_ID"));
                    }
                    // getBoolean throws when IS_SELECTED is missing, and that item is then skipped
                    // after logging; trees passed in through getReportsForCustomization always
                    // carry the flag.
                    if(!reportData.getBoolean("IS_SELECTED")) {
                        updatedList.put(resultEntry);
                    }
                }
                else if (reportData.has("LIST")) {
                    getReportsAsSingleList(reportData.getJSONArray("LIST"), updatedList);
                }
            }
            catch (Exception e) {
                logger.log(Level.SEVERE, "Exception in getReportsAsSingleList", e);
            }
        }
    }

    /**
     * Stores a new PRIORITY_ID for each listed tab. One try covers the loop, so a failure on one
     * tab leaves the earlier tabs updated and the later ones unchanged.
     */
    public static void setTabsOrder(JSONArray tabList) {
        try {
            for (int i = 0; i < tabList.length(); i++) {
                JSONObject currentTabDetails = tabList.getJSONObject(i);
                Criteria criteria = new Criteria(new Column("ADSReportTabs",
                    "TAB_ID"), Long.valueOf(currentTabDetails
                    .getLong("TAB_ID")), 0);
                DataObject dataObj = CommonUtil.getPersistence().get(
                    "ADSReportTabs", criteria);
                Row r = dataObj.getFirstRow("ADSReportTabs");
                r.set("PRIORITY_ID", currentTabDetails.getLong("PRIORITY_ID"));
                dataObj.updateRow(r);
                CommonUtil.getPersistence().update(dataObj);
            }
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "setTabsOrder", e);
        }
    }

    /**
     * Sets IS_ENABLED on the tab matching both TAB_ID and the IS_CUSTOMIZABLE flag; when none
     * matches, a new row with that TAB_ID, the flag and the enabled value is added.
     */
    public static void setTabDetails(Long tabId,
                                     Boolean isCustomTab,
                                     Boolean isSelectValue) {
        try {
            Criteria criteria = new Criteria(new Column("ADSReportTabs",
                "TAB_ID"), tabId, 0);
            criteria = criteria.and(Column.getColumn("ADSReportTabs",
                "IS_CUSTOMIZABLE"), isCustomTab, 0);
            DataObject dataObj = CommonUtil.getPersistence().get(
                "ADSReportTabs", criteria);
            if (!dataObj.isEmpty()) {
                Row r = dataObj.getFirstRow("ADSReportTabs");
                r.set("IS_ENABLED", isSelectValue);
                dataObj.updateRow(r);
                // Updates go through getPersistenceLite while inserts use getPersistence.
                CommonUtil.getPersistenceLite().update(dataObj);
            }
            else {
                Row row = new Row("ADSReportTabs");
                row.set("TAB_ID", tabId);
                row.set("IS_CUSTOMIZABLE", isCustomTab);
                row.set("IS_ENABLED", isSelectValue);
                dataObj.addRow(row);
                CommonUtil.getPersistence().add(dataObj);
            }
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in setTabDetails", e);
        }
    }

    /**
     * Returns the tab's IS_ENABLED value; a missing tab or a failed lookup returns true.
     */
    public static Boolean isTabSelected(Long tabId) {
        Boolean returnVal = true;
        try {
            Criteria criteria = new Criteria(
                new Column("ADSReportTabs", "TAB_ID"),
                tabId, 0);
            DataObject dataObj = CommonUtil.getPersistence().get(
                "ADSReportTabs", criteria);
            if (!dataObj.isEmpty()) {
                Row r = dataObj.getFirstRow("ADSReportTabs");
                returnVal = (Boolean) r.get("IS_ENABLED");
            }
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in isTabSelected", e);
        }
        return returnVal;
    }

    /**
     * Deletes the report rows matching CATEGORY_ID and REPORT_ID from the given details. TAB_ID
     * must also be present, since getLong throws on a missing key and the delete is then skipped.
     */
    public static void removeReport(JSONObject reportDetails) {
        try {
            Long loginId = AuthUtil.getUserCredential().getLoginId();
            Long tabId = Long.valueOf(reportDetails.getLong("TAB_ID"));
            Criteria criteria = new Criteria(new Column("ADSReports",
                "CATEGORY_ID"), Long.valueOf(reportDetails
                .getLong("CATEGORY_ID")), 0);
            criteria = criteria.and(new Criteria(new Column("ADSReports",
                "REPORT_ID"), Long.valueOf(reportDetails.getLong("REPORT_ID")),
                0));
            CommonUtil.getPersistence().delete(criteria);
        }
        catch (Exception e) {
            logger.log(Level.SEVERE, "Exception in  removeReport", e);
        }
    }

}
