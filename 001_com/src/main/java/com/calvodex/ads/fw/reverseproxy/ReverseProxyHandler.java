/*
 * Stores reverse proxy configs in ADSReverseProxyConfig and their product mappings in
 * ADSReverseProxyConfigVSProduct, validates them, and starts or stops the matching proxy servers
 * through ReverseProxyProvider. IS_CONTEXT_BASED separates two kinds of config: context-based ones
 * map products under a CONTEXT, and port-based ones are read as carrying one product each. Saves
 * follow a fixed order. Validation first stops the affected servers so their ports read as free,
 * then the rows are replaced, then the remote IP valve is switched on if any enabled config
 * exists. Reads join each config to product details and fill in a host, port and protocol, either
 * from this instance's own settings or from ADSProductDetails. Any start the provider rejects sets
 * IS_ENABLED to false, so the stored flag is false afterwards for a server that did not start.
 */
package com.calvodex.ads.fw.reverseproxy;

import com.adventnet.db.persistence.metadata.util.MetaDataUtil;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceUtil;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.iprestriction.IPRestrictionHandler;
import com.calvodex.ads.fw.ssl.SSLHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.startup.util.StartupUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Every member is static and the class holds no state beyond the logger, so all shared state lives
 * in the two persisted tables and in ReverseProxyProvider.
 */
public class ReverseProxyHandler implements ReverseProxyConstants {

    private static Logger logger = Logger.getLogger("ADSLogger");

    /**
     * Saves one config with its product mappings and returns STATUS and STATUS_MESSAGE, where the
     * message is a resource key. A failed validation result is returned as it is, with DATA when a
     * port is busy. Any exception is turned into the save_error status rather than propagated,
     * including one thrown while reading the validation result.
     */
    public static JSONObject saveConfig(JSONObject reverseProxyConfig) throws Exception {

        JSONObject saveStatus = new JSONObject();

        try {

            // validateConfig stops the running server for CONFIG_ID before probing the port, so a
            // config that keeps its own port is not rejected as already in use.
            JSONObject validReason = validateConfig(reverseProxyConfig);

            if (!validReason.getString("STATUS").equalsIgnoreCase("SUCCESS")) {

                // Validation already stopped this server, so it is restarted here only if its
                // stored config is still enabled. This leaves a rejected edit with the previous
                // running state.
                if (reverseProxyConfig.has("CONFIG_ID")) {
                    startServer(reverseProxyConfig.getString("CONFIG_ID"), true);
                }

                return validReason;
            }

            // An existing config is replaced rather than updated: its row is deleted here and a
            // fresh row is built from the JSON below.
            if (reverseProxyConfig.has("CONFIG_ID")) {
                Criteria criteria1 = new Criteria(Column.getColumn("ADSReverseProxyConfig", "CONFIG_ID"), reverseProxyConfig.getString("CONFIG_ID"), QueryConstants.EQUAL);
                CommonUtil.getPersistence().delete(criteria1);
            }

            DataObject dataObject = new WritableDataObject();

            Row configRow = new Row("ADSReverseProxyConfig");

            List<String> colNames = configRow.getColumns();

            // Only JSON keys that equal a column name are copied, so other keys such as
            // PRODUCT_CONFIG are ignored. Each string is converted to the column's declared type;
            // for example "9090" becomes a number for a numeric PORT column.
            for (String colName : colNames) {
                if (reverseProxyConfig.has(colName)) {
                    configRow.set(colName, MetaDataUtil.convert(reverseProxyConfig.getString(colName), configRow.getColumnType(colName)));
                }
            }

            dataObject.addRow(configRow);

            // PRODUCT_CONFIG must be present. Otherwise getJSONArray throws and the caller
            // receives the save_error status.
            JSONArray productConfigs = reverseProxyConfig.getJSONArray("PRODUCT_CONFIG");

            for (int i = 0; i < productConfigs.length(); i++) {
                JSONObject newProductConfig = productConfigs.getJSONObject(i);
                Row productConfigRow = new Row("ADSReverseProxyConfigVSProduct");
                colNames = productConfigRow.getColumns();

                for (String colName : colNames) {
                    if (newProductConfig.has(colName)) {
                        productConfigRow.set(colName, MetaDataUtil.convert(newProductConfig.getString(colName), productConfigRow.getColumnType(colName)));
                    }
                }

                // Each mapping row takes the CONFIG_ID held by the config row, so the child rows
                // point at this parent whatever CONFIG_ID the product JSON carries.
                productConfigRow.set("CONFIG_ID", configRow.get("CONFIG_ID"));
                dataObject.addRow(productConfigRow);
            }

            // Parent and child rows go to persistence together in one update call.
            CommonUtil.getPersistence().update(dataObject);

            // Runs after the update so the check for enabled configs sees the rows just saved.
            enableRemoteIPValve();

            saveStatus.put("STATUS", "SUCCESS");
            saveStatus.put("STATUS_MESSAGE", "ads.admin.reverseproxy.saved_successfully");

        } catch (Exception ex) {
            saveStatus.put("STATUS", "ERROR");
            saveStatus.put("STATUS_MESSAGE", "ads.admin.reverseproxy.save_error");
        }

        return saveStatus;
    }

    /**
     * Replaces the whole set of port-based configs with the given array and returns the same
     * STATUS shape as saveConfig. A validation failure is returned as it is, and any exception
     * becomes save_error.
     */
    public static JSONObject savePortBasedConfig(JSONArray newConfigs) throws Exception {

        JSONObject saveStatus = new JSONObject();

        try {

            JSONObject validReason = validateConfigArray(newConfigs);

            if (!validReason.getString("STATUS").equalsIgnoreCase("SUCCESS")) {
                // validateConfigArray has already stopped every port-based server, so they are
                // restarted from the stored, unchanged configs before the error is returned.
                startPortBasedServers();
                return validReason;
            }

            // Every port-based config is removed, not only those in the array, so a config left
            // out of newConfigs is dropped from storage.
            Criteria criteria1 = new Criteria(Column.getColumn("ADSReverseProxyConfig", "IS_CONTEXT_BASED"), false, QueryConstants.EQUAL);
            CommonUtil.getPersistence().delete(criteria1);

            DataObject dataObject = new WritableDataObject();

            for (int i = 0; i < newConfigs.length(); i++) {

                JSONObject newConfig = newConfigs.getJSONObject(i);

                Row configRow = new Row("ADSReverseProxyConfig");

                List<String> colNames = configRow.getColumns();

                for (String colName : colNames) {
                    if (newConfig.has(colName)) {
                        // get().toString() accepts numbers and booleans as well as strings. For
                        // example a PORT of 9090 becomes "9090" before it is converted to the
                        // column type.
                        configRow.set(colName, MetaDataUtil.convert(newConfig.get(colName).toString(), configRow.getColumnType(colName)));
                    }
                }

                dataObject.addRow(configRow);

                JSONArray productConfigs = newConfig.getJSONArray("PRODUCT_CONFIG");

                for (int j = 0; j < productConfigs.length(); j++) {
                    JSONObject newProductConfig = productConfigs.getJSONObject(j);
                    Row productConfigRow = new Row("ADSReverseProxyConfigVSProduct");
                    colNames = productConfigRow.getColumns();

                    for (String colName : colNames) {
                        if (newProductConfig.has(colName)) {
                            productConfigRow.set(colName, MetaDataUtil.convert(newProductConfig.get(colName).toString(), productConfigRow.getColumnType(colName)));
                        }
                    }

                    productConfigRow.set("CONFIG_ID", configRow.get("CONFIG_ID"));
                    dataObject.addRow(productConfigRow);
                }
            }

            CommonUtil.getPersistence().update(dataObject);

            enableRemoteIPValve();

            saveStatus.put("STATUS", "SUCCESS");
            saveStatus.put("STATUS_MESSAGE", "ads.admin.reverseproxy.saved_successfully");

        } catch (Exception ex) {
            saveStatus.put("STATUS", "ERROR");
            saveStatus.put("STATUS_MESSAGE", "ads.admin.reverseproxy.save_error");
        }

        return saveStatus;
    }

    /**
     * Enabling Remote IP Valve when ReverseProxy is enabled
     */
    private static void enableRemoteIPValve() {
        // The check covers any enabled config of either kind, not only the one just saved.
        if (isReverseProxyConfigured()) {
            IPRestrictionHandler.enableRemoteIPValve();
        }
    }

    /**
     * Writes IS_ENABLED first and then acts on the server, so the stored flag changes even if the
     * stop or start that follows fails. On enabling, a start the provider rejects makes
     * startServer call back into this method with false. That nested call writes false and stops,
     * and it cannot recurse further because the false path never starts anything. The provider's
     * STATUS_MESSAGE is then passed back.
     */
    public static JSONObject setEnabled(String configID, boolean enableState) throws Exception {

        JSONObject response = new JSONObject();

        try {
            UpdateQueryImpl updateQuery = new UpdateQueryImpl("ADSReverseProxyConfig");
            updateQuery.setUpdateColumn("IS_ENABLED", enableState);
            updateQuery.setCriteria(new Criteria(Column.getColumn("ADSReverseProxyConfig", "CONFIG_ID"), configID, QueryConstants.EQUAL));
            CommonUtil.getPersistence().update(updateQuery);

            if (!enableState) {
                ReverseProxyProvider.stop(configID);
                response.put("STATUS", "SUCCESS");
                response.put("STATUS_MESSAGE", "ads.admin.reverseproxy.disabled_successfully");
            } else {
                JSONObject stateStatus = startServer(configID);

                if (stateStatus.getString("STATUS").equalsIgnoreCase("SUCCESS")) {
                    response.put("STATUS", "SUCCESS");
                    response.put("STATUS_MESSAGE", "ads.admin.reverseproxy.enabled_successfully");
                } else {
                    response.put("STATUS", "ERROR");
                    response.put("STATUS_MESSAGE", stateStatus.getString("STATUS_MESSAGE"));
                }
            }

        } catch (Exception ex) {
            response.put("STATUS", "ERROR");
            response.put("STATUS_MESSAGE", "ads.admin.reverseproxy.save_error");
        }

        return response;
    }

    /**
     * Returns only the first context-based config found, under CONFIG, and ignores any others.
     * PRODUCTS lists integrated products not yet mapped into it. On an exception the stack trace
     * is printed and the partly filled object is returned.
     */
    public static JSONObject getContextBasedConfig() {

        JSONObject contextBasedConfig = new JSONObject();

        try {

            JSONArray reverseProxyConfig = getAllConfig(null, true);

            // The ids gathered here are excluded from PRODUCTS, so a product appears either in the
            // config or in the candidate list, never in both.
            List<String> configAddedProducts = new ArrayList<>();

            if (reverseProxyConfig.length() > 0) {

                JSONObject configDetails = reverseProxyConfig.getJSONObject(0);
                //Only the host of this instance is returned.
                configDetails.put("HOST",StartupUtil.getProductDetails("HOST", null));

                contextBasedConfig.put("CONFIG", configDetails);

                JSONArray currentProductConfig = configDetails.getJSONArray("PRODUCT_CONFIG");

                for (int i = 0; i < currentProductConfig.length(); i++) {
                    JSONObject singleProductConfig = currentProductConfig.getJSONObject(i);
                    configAddedProducts.add(singleProductConfig.get("PRODUCT_ID").toString());
                }

            } else {
                // With no saved config, CONFIG holds only HOST. Every integrated product is
                // offered, because an empty exclusion list adds no filter.
                JSONObject config = new JSONObject();
                //Only the host of this instance is returned.
                config.put("HOST",StartupUtil.getProductDetails("HOST", null));

                contextBasedConfig.put("CONFIG", config);
            }

            JSONArray integratedProducts = getIntegratedProducts(configAddedProducts);
            contextBasedConfig.put("PRODUCTS", integratedProducts);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return contextBasedConfig;
    }

    /**
     * Returns every port-based config under CONFIG, the products used by none of them under
     * PRODUCTS, and this instance's HOST. Errors are logged and the partly built object is
     * returned.
     */
    public static JSONObject getPortBasedConfig() {

        JSONObject config = new JSONObject();

        try {

            JSONArray portBasedConfig = getAllConfig(null, false);
            List<String> configuredProducts = new ArrayList<>();

            for (int i = 0; i < portBasedConfig.length(); i++) {
                JSONObject singleConfig = portBasedConfig.getJSONObject(i);
                JSONArray productConfig = singleConfig.getJSONArray("PRODUCT_CONFIG");
                // Only the first mapping of each config is read, matching one product per
                // port-based config. getAllConfig omits configs with no mappings, so index 0
                // always exists here.
                JSONObject singleProductConfig = productConfig.getJSONObject(0);
                configuredProducts.add(singleProductConfig.get("PRODUCT_ID").toString());
            }

            config.put("CONFIG", portBasedConfig);
            JSONArray integratedProducts = getIntegratedProducts(configuredProducts);
            config.put("PRODUCTS", integratedProducts);
            config.put("HOST",StartupUtil.getProductDetails("HOST", null));
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception in ReverseProxyHandler.getPortBasedConfig()" + ex.getMessage());
        }

        return config;
    }

    /**
     * Loads configs with their mappings, each as a JSON object with a PRODUCT_CONFIG array.
     * configId filters by id and isForContextBasedConfig filters by kind, and null for either
     * means no filter on it. When both are non-null only the kind filter applies, because it
     * replaces the first criteria. Mappings whose product has no target are skipped, and a config
     * left with no mappings is omitted. Exceptions are logged and the array built so far is
     * returned.
     */
    public static JSONArray getAllConfig(String configId, Boolean isForContextBasedConfig) {

        JSONArray everyConfig = new JSONArray();

        try {
            Criteria config_criteria = null;

            if (configId != null) {
                config_criteria = new Criteria(Column.getColumn("ADSReverseProxyConfigVSProduct", "CONFIG_ID"), configId, QueryConstants.EQUAL);
            }

            if (isForContextBasedConfig != null) {
                config_criteria = new Criteria(Column.getColumn("ADSReverseProxyConfig", "IS_CONTEXT_BASED"), isForContextBasedConfig, QueryConstants.EQUAL);
            }

            List<String> tableNames = new ArrayList<>();
            tableNames.add("ADSReverseProxyConfig");
            tableNames.add("ADSReverseProxyConfigVSProduct");

            // Both tables are read with one criteria. The mappings of each config are then picked
            // out of this same DataObject by CONFIG_ID.
            DataObject productConfigs = CommonUtil.getPersistence().get(tableNames, config_criteria);
            Iterator<Row> configs = productConfigs.getRows("ADSReverseProxyConfig");
            JSONObject singleConfig;
            JSONArray productConfig;

            while (configs.hasNext()) {

                Row row = configs.next();
                List<String> colNames = row.getColumns();

                singleConfig = new JSONObject();

                // Each column of the config row becomes a JSON key of the same name.
                for (String colName : colNames) {
                    singleConfig.put(colName, row.get(colName));
                }

                productConfig = new JSONArray();

                Criteria config_id_criteria = new Criteria(Column.getColumn("ADSReverseProxyConfigVSProduct", "CONFIG_ID"), singleConfig.getString("CONFIG_ID"), QueryConstants.EQUAL);
                Iterator<Row> rows = productConfigs.getRows("ADSReverseProxyConfigVSProduct", config_id_criteria);

                while (rows.hasNext()) {
                    Row currentRow = rows.next();
                    List<String> currentRowColNames = currentRow.getColumns();
                    JSONObject singleProductConfig = new JSONObject();

                    for (String colName : currentRowColNames) {
                        singleProductConfig.put(colName, currentRow.get(colName));
                    }

                    // The names and TAG_NAME come from the ADS product record, so a mapping row
                    // need not store them.
                    JSONObject adsProduct = CommonUtil.getADSProductDetails("PRODUCT_ID", singleProductConfig.get("PRODUCT_ID").toString());

                    singleProductConfig.put("PRODUCT_NAME", adsProduct.get("PRODUCT_NAME"));
                    singleProductConfig.put("DISPLAY_NAME", adsProduct.get("DISPLAY_NAME"));
                    singleProductConfig.put("TAG_NAME", adsProduct.get("TAG_NAME"));

                    // The local product's target comes from this instance's SSL settings and
                    // product_detail.conf instead of ADSProductDetails.
                    if (singleProductConfig.getLong("PRODUCT_ID") == CommonUtil.getProductId().longValue()) {
                        populateLocalProductDetails(singleProductConfig);
                        productConfig.put(singleProductConfig);
                    } else {
                        // Other products need a details row. Without one the mapping is dropped
                        // and does not appear in PRODUCT_CONFIG.
                        Criteria product_id_criteria = new Criteria(Column.getColumn("ADSProductDetails", "PRODUCT_ID"), singleProductConfig.get("PRODUCT_ID"), QueryConstants.EQUAL);
                        List<String> tables = new ArrayList<>();
                        tables.add("ADSProducts");
                        tables.add("ADSProductDetails");
                        DataObject DO = CommonUtil.getPersistence().get(tables, product_id_criteria);

                        if (!DO.isEmpty()) {
                            Row singleProductRow = DO.getRow("ADSProductDetails");
                            singleProductConfig.put("HOST", singleProductRow.get("HOST"));
                            singleProductConfig.put("PORT", singleProductRow.get("PORT"));
                            singleProductConfig.put("PROTOCOL", singleProductRow.get("PROTOCOL"));
                            productConfig.put(singleProductConfig);
                        }
                    }
                }

                if (productConfig.length() > 0) {
                    singleConfig.put("PRODUCT_CONFIG", productConfig);
                    everyConfig.put(singleConfig);
                }
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception in ReverseProxyHandler.getAllConfig()" + ex.getMessage());
        }

        return everyConfig;
    }

    /**
     * Lists known products except the given ids, each with PRODUCT_ID, names, TAG_NAME and a HOST,
     * PORT and PROTOCOL target resolved as in getAllConfig. An empty list means no exclusion, so
     * every product is considered. A null list throws inside the try, which is logged, and an
     * empty array comes back.
     */
    public static JSONArray getIntegratedProducts(List<String> excludeThisProductList) {

        JSONArray integratedProducts = new JSONArray();

        try {
            Criteria unSelectedProductsCriteria = null;

            if (!excludeThisProductList.isEmpty()) {
                unSelectedProductsCriteria = new Criteria(Column.getColumn("ADSProducts", "PRODUCT_ID"), excludeThisProductList.toArray(), QueryConstants.NOT_IN);
            }

            List<String> tableNames = new ArrayList<>();
            tableNames.add("ADSProducts");
            tableNames.add("ADSProductDetails");

            DataObject integratedProductsDO = CommonUtil.getPersistence().get(tableNames, Arrays.asList(new String[]{"ADSProductDetails"}), unSelectedProductsCriteria);
            Iterator<Row> integratedproductRows = integratedProductsDO.getRows("ADSProducts");

            while (integratedproductRows.hasNext()) {
                Row indexRow = integratedproductRows.next();

                JSONObject singleProduct = new JSONObject();
                singleProduct.put("PRODUCT_ID", indexRow.get("PRODUCT_ID"));
                singleProduct.put("PRODUCT_NAME", indexRow.get("PRODUCT_NAME"));
                singleProduct.put("DISPLAY_NAME", indexRow.get("DISPLAY_NAME"));
                singleProduct.put("TAG_NAME", indexRow.get("TAG_NAME"));

                if (singleProduct.getLong("PRODUCT_ID") == CommonUtil.getProductId().longValue()) {
                    populateLocalProductDetails(singleProduct);
                    integratedProducts.put(singleProduct);
                } else {
                    Criteria single_Mapped_Product = new Criteria(Column.getColumn("ADSProductDetails", "PRODUCT_ID"), indexRow.get("PRODUCT_ID"), QueryConstants.EQUAL);
                    // The details row is looked up in the DataObject already loaded above. A
                    // non-local product without one is left out of the result.
                    Row singleProductRow = integratedProductsDO.getRow("ADSProductDetails", single_Mapped_Product);

                    if (singleProductRow != null) {
                        singleProduct.put("HOST", singleProductRow.get("HOST"));
                        singleProduct.put("PORT", singleProductRow.get("PORT"));
                        singleProduct.put("PROTOCOL", singleProductRow.get("PROTOCOL"));

                        integratedProducts.put(singleProduct);
                    }
                }
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception in ReverseProxyHandler.getIntegratedProducts()" + ex.getMessage());
        }
        return integratedProducts;
    }

    /**
     * Returns the first config matching the id. It returns null when nothing matches or when the
     * config has no resolvable products, because getAllConfig omits such configs.
     */
    public static JSONObject getConfig(String configId) throws Exception {
        JSONArray configDetails = getAllConfig(configId, null);

        if (configDetails.length() > 0) {
            return configDetails.getJSONObject(0);
        }

        return null;
    }

    /**
     * Starts the config whatever its IS_ENABLED value.
     */
    public static JSONObject startServer(String configId) throws Exception {
        JSONObject saveParams = getConfig(configId);
        return startServer(saveParams);
    }

    /**
     * With checkEnabledValue true, a disabled config is not started and null is returned. With
     * false, the config is always started. A null result carries no STATUS, so callers have to
     * check for null before reading it.
     */
    public static JSONObject startServer(String configId, boolean checkEnabledValue) throws Exception {

        JSONObject saveParams = getConfig(configId);

        if (checkEnabledValue && saveParams.getBoolean("IS_ENABLED")) {
            return startServer(saveParams);
        } else if (!checkEnabledValue) {
            return startServer(saveParams);
        }

        return null;
    }

    /**
     * Starts every enabled config of both kinds and runs full validation first, which also stops
     * any running instance and probes the port. A config that fails validation is disabled instead
     * of started. An exception ends the loop, so later configs stay unstarted, and the exception
     * is logged.
     */
    public static void startAllEnabledServers() {

        try {
            JSONArray allConfig = getAllConfig(null, null);

            for (int i = 0; i < allConfig.length(); i++) {
                JSONObject singleConfig = allConfig.getJSONObject(i);

                // Disabled configs skip validation entirely, so they are neither stopped nor
                // port-checked here.
                if (singleConfig.getBoolean("IS_ENABLED")) {
                    JSONObject validationResponse = validateConfig(singleConfig);
                    if (validationResponse.getString("STATUS").equalsIgnoreCase("SUCCESS")) {
                        startServer(singleConfig);
                    } else {
                        setEnabled(singleConfig.getString("CONFIG_ID"), false);
                    }
                }
            }

        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception in ReverseProxyHandler.startAllEnabledServers():", ex);
        }
    }

    /**
     * Starts enabled port-based configs without validation. STATUS reflects only exceptions: a
     * start the provider rejects still yields SUCCESS, since the private startServer has already
     * disabled that config.
     */
    public static JSONObject startPortBasedServers() throws Exception {
        JSONObject response = new JSONObject();
        try {
            JSONArray allPortBasedConfig = getAllConfig(null, false);

            for (int i = 0; i < allPortBasedConfig.length(); i++) {
                JSONObject singleConfig = allPortBasedConfig.getJSONObject(i);

                if (singleConfig.getBoolean("IS_ENABLED")) {
                    startServer(singleConfig);
                }
            }

            response.put("STATUS", "SUCCESS");
            response.put("STATUS_MESSAGE", "ads.admin.reverseproxy.enabled_successfully");
        } catch (Exception ex) {
            response.put("STATUS", "ERROR");
            response.put("STATUS_MESSAGE", "ads.admin.reverseproxy.start_server_error");
        }
        return response;
    }

    /**
     * Stops every port-based config, enabled or not. On error STATUS_MESSAGE is the exception text
     * rather than a resource key.
     */
    public static JSONObject stopPortBasedServers() throws Exception {
        JSONObject response = new JSONObject();
        try {
            JSONArray allPortBasedConfig = getAllConfig(null, false);

            for (int i = 0; i < allPortBasedConfig.length(); i++) {
                JSONObject singleConfig = allPortBasedConfig.getJSONObject(i);
                stopServer(singleConfig.getString("CONFIG_ID"));
            }
            response.put("STATUS", "SUCCESS");
            response.put("STATUS_MESSAGE", "ads.admin.reverseproxy.disabled_successfully");
        } catch (Exception ex) {
            response.put("STATUS", "ERROR");
            response.put("STATUS_MESSAGE", ex.getMessage());
        }
        return response;
    }

    /**
     * All starts reach the provider through here. Any STATUS other than exactly "SUCCESS"
     * (compared case-sensitively, unlike the other checks) disables the stored config. CONFIG_ID
     * is read with toString so both numeric and string ids work.
     */
    private static JSONObject startServer(JSONObject config) throws Exception {
        JSONObject reason = ReverseProxyProvider.start(config);

        if (!reason.getString("STATUS").equals("SUCCESS")) {
            setEnabled(config.get("CONFIG_ID").toString(), false);
        }

        return reason;
    }

    public static void stopServer(JSONObject config) throws Exception {
        stopServer(config.getString("CONFIG_ID"));
    }

    public static void stopServer(String configID) throws Exception {
        ReverseProxyProvider.stop(configID);
    }

    /**
     * Fills HOST, PORT and PROTOCOL for this instance. HOST comes from conf/product_detail.conf
     * under the server.home system property, and port and protocol follow the SSL state. For
     * example, IS_SSL_ENABLED true with HTTPS_PORT 8443 gives PORT 8443 and PROTOCOL "HTTPS",
     * while a missing or false flag gives HTTP_PORT and "HTTP". Failures are logged and leave the
     * object partly filled.
     */
    private static void populateLocalProductDetails(JSONObject singleProductConfig) {

        try {
            JSONObject connectionDetails = SSLHandler.getConnectionDetails();

            String confFile = System.getProperty("server.home") + File.separator + "conf" + File.separator + "product_detail.conf";
            Properties pd_conf_props = StartupUtil.getProperties(confFile);

            singleProductConfig.put("HOST", pd_conf_props.get("HOST"));

            if (connectionDetails.has("IS_SSL_ENABLED") && connectionDetails.getBoolean("IS_SSL_ENABLED")) {
                singleProductConfig.put("PORT", connectionDetails.get("HTTPS_PORT"));
                singleProductConfig.put("PROTOCOL", "HTTPS");
            } else {
                singleProductConfig.put("PORT", connectionDetails.get("HTTP_PORT"));
                singleProductConfig.put("PROTOCOL", "HTTP");
            }
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception in ReverseProxyHandler.populateLocalProductDetails()" + ex.getMessage());
        }

    }

    /**
     * Returns STATUS "SUCCESS" or "ERROR" with a resource key. It checks in order that the port is
     * free and that an HTTP proxy does not front an enabled HTTPS product, and disabled configs
     * skip both checks. As a side effect it stops the config's running server before the port
     * check. If anything throws, the result has no STATUS key, so callers reading it with
     * getString throw in turn.
     */
    private static JSONObject validateConfig(JSONObject inputConfig) {

        JSONObject validationReason = new JSONObject();

        try {
            if (inputConfig.has("CONFIG_ID")) {
                stopServer(inputConfig.getString("CONFIG_ID"));
            }

            // The port is probed on localhost only. DATA carries the busy port, for example
            // [9090].
            if (inputConfig.getBoolean("IS_ENABLED") && !PersistenceUtil.isPortFree(inputConfig.getInt("PORT"), "localhost")) {
                validationReason.put("STATUS", "ERROR");
                validationReason.put("STATUS_MESSAGE", "ads.admin.reverseproxy.port_already_in_use");

                JSONArray errorDetails = new JSONArray();
                errorDetails.put(inputConfig.get("PORT"));
                validationReason.put("DATA", errorDetails);

                return validationReason;
            }

            // For example, PROTOCOL "http" with a product {IS_ENABLED: true, PROTOCOL: "HTTPS"}
            // fails with protocol_mismatch_https_required. A product without IS_ENABLED passes,
            // and so does any product behind an "https" proxy.
            if (inputConfig.getBoolean("IS_ENABLED") && inputConfig.getString("PROTOCOL").equalsIgnoreCase("http")) {
                JSONArray currentProductConfig = inputConfig.getJSONArray("PRODUCT_CONFIG");

                for (int i = 0; i < currentProductConfig.length(); i++) {
                    JSONObject indexProductConfig = currentProductConfig.getJSONObject(i);

                    if (indexProductConfig.has("IS_ENABLED") && indexProductConfig.getBoolean("IS_ENABLED") && indexProductConfig.getString("PROTOCOL").equalsIgnoreCase("https")) {
                        validationReason.put("STATUS", "ERROR");
                        validationReason.put("STATUS_MESSAGE", "ads.admin.reverseproxy.protocol_mismatch_https_required");

                        return validationReason;
                    }
                }
            }

            validationReason.put("STATUS", "SUCCESS");
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception in ReverseProxyHandler.validateConfig()" + ex.getMessage());
        }

        return validationReason;
    }

    /**
     * Checks each enabled config's port in array order and returns at the first busy one. DATA
     * holds the port, plus the first product's DISPLAY_NAME for a port-based entry, as in [9090,
     * name]. Every port-based server is left stopped whatever the outcome.
     */
    private static JSONObject validateConfigArray(JSONArray inputConfigs) {

        JSONObject validationReasons = new JSONObject();

        try {
            //Stopping the running port based servers, so that their own ports are free for the port check below
            stopPortBasedServers();

            for (int i = 0; i < inputConfigs.length(); i++) {
                JSONObject inputConfig = inputConfigs.getJSONObject(i);

                if (inputConfig.getBoolean("IS_ENABLED") && !PersistenceUtil.isPortFree(inputConfig.getInt("PORT"), "localhost")) {
                    validationReasons.put("STATUS", "ERROR");
                    JSONArray errorDetails = new JSONArray();
                    if (inputConfig.has("IS_CONTEXT_BASED") && inputConfig.getBoolean("IS_CONTEXT_BASED")) {
                        validationReasons.put("STATUS_MESSAGE", "ads.admin.reverseproxy.port_already_in_use");
                        errorDetails.put(inputConfig.get("PORT"));
                    } else {
                        validationReasons.put("STATUS_MESSAGE", "ads.admin.reverseproxy.port_already_in_use_for_product");
                        errorDetails.put(inputConfig.get("PORT"));
                        // A port-based entry needs a PRODUCT_CONFIG whose first item has
                        // DISPLAY_NAME. Otherwise this throws, and the result carries no STATUS.
                        JSONObject productConfigDetails = inputConfig.getJSONArray("PRODUCT_CONFIG").getJSONObject(0);
                        errorDetails.put(productConfigDetails.getString("DISPLAY_NAME"));
                    }

                    validationReasons.put("DATA", errorDetails);

                    return validationReasons;
                }
            }

            validationReasons.put("STATUS", "SUCCESS");
        } catch (Exception ex) {
            logger.log(Level.INFO, "Exception in ReverseProxyHandler.validateConfigArray()" + ex.getMessage());
        }

        return validationReasons;
    }

    /**
     * Detaches a product from every config that maps it. A context mapping is removed from the
     * running proxy and its row deleted, while the config stays. A mapping without context marks a
     * port-based config, which is stopped and deleted as a whole. The method always returns true,
     * even when an exception ended the loop part way.
     */
    public static boolean removeProduct(String productId) {
        try{
        Criteria pCriteria = new Criteria(Column.getColumn("ADSReverseProxyConfigVSProduct", "PRODUCT_ID"), productId, QueryConstants.EQUAL);
        DataObject dO = CommonUtil.getPersistence().get("ADSReverseProxyConfigVSProduct", pCriteria);
        Iterator<Row> rows = dO.getRows("ADSReverseProxyConfigVSProduct");
        while(rows.hasNext()){
            Row row = rows.next();
             String configId = row.get("CONFIG_ID").toString();
             String context = (String)row.get("CONTEXT");
             if(context != null && !context.isEmpty()){
                 ReverseProxyProvider.removeProductContext(configId, context);
                 CommonUtil.getPersistence().delete(row);
             }
             else{
                 stopServer(configId);
                 CommonUtil.getPersistence().delete(new Criteria(Column.getColumn("ADSReverseProxyConfig", "CONFIG_ID"), configId, QueryConstants.EQUAL));
             }
            
        }
        
        } catch(Exception e){
            logger.log(Level.INFO, "Exception in ReverseProxyHandler.removeProduct()"+e);
        }
          
        return true;
    }
    /**
     * Pushes a product's changed target from ADSProductDetails to every config that maps it. A
     * context mapping is updated on the running proxy, unless an HTTP proxy would front an HTTPS
     * target. In that case the context is removed and the mapping row is stored as disabled. The
     * method always returns true, even after an exception.
     */
    public static boolean updateProduct(String productId){
        try{
        Criteria pCriteria = new Criteria(Column.getColumn("ADSReverseProxyConfigVSProduct", "PRODUCT_ID"), productId, QueryConstants.EQUAL);
        // Both tables are loaded through a criteria on the mapping's PRODUCT_ID, so each mapping's
        // config row is found in this same DataObject just below.
        DataObject dO = CommonUtil.getPersistence().get(Arrays.asList(new String[]{"ADSReverseProxyConfig", "ADSReverseProxyConfigVSProduct"}), pCriteria);
        Iterator<Row> rows = dO.getRows("ADSReverseProxyConfigVSProduct");
        while(rows.hasNext()){
            Row row = rows.next();
            String configId = row.get("CONFIG_ID").toString();
            Row configRow = dO.getRow("ADSReverseProxyConfig", new Criteria(Column.getColumn("ADSReverseProxyConfig", "CONFIG_ID"), configId, QueryConstants.EQUAL));
            String serverProtocol = configRow.get("PROTOCOL").toString();
            String context = (String)row.get("CONTEXT");
            JSONObject pdMap = new JSONObject();
            Row pdRow = CommonUtil.getPersistence().get("ADSProductDetails", new Criteria(Column.getColumn("ADSProductDetails", "PRODUCT_ID"), row.get("PRODUCT_ID"), QueryConstants.EQUAL))
                    .getFirstRow("ADSProductDetails");
            // Without a details row pdMap stays empty, and the getString("PROTOCOL") below throws,
            // which ends the loop through the catch.
            if(pdRow != null){
                pdMap.put("HOST", pdRow.get("HOST"));
                pdMap.put("PORT", pdRow.get("PORT"));
                pdMap.put("PROTOCOL", pdRow.get("PROTOCOL"));
            }
            if(context != null && !context.isEmpty()){
                 if(serverProtocol.equalsIgnoreCase("http") && pdMap.getString("PROTOCOL").equalsIgnoreCase("https")){
                    ReverseProxyProvider.removeProductContext(configId, context);
                    // Only the mapping row is disabled; the config's own IS_ENABLED is left
                    // unchanged.
                    row.set("IS_ENABLED", false);
                     dO.updateRow(row);
                     CommonUtil.getPersistence().update(dO);
                 }
                 else{
                    ReverseProxyProvider.updateProductContext(configId, context, pdMap);
                }
            }
            else{
                // For a port-based config the same mismatch disables the whole config. Otherwise
                // the server is restarted, if the config is enabled, so that it picks up the new target.
                if(serverProtocol.equalsIgnoreCase("http") && pdMap.getString("PROTOCOL").equalsIgnoreCase("https")){
                    setEnabled(configId, false);
                 }
                else{
                    stopServer(configId);
                    startServer(configId, true);
                }
            }
            
        }
        
        } catch(Exception e){
            logger.log(Level.INFO, "Exception in ReverseProxyHandler.removeProduct()"+e);
        }
        return true;
    }

    /**
     * True when any config, enabled or not, uses this protocol and port. The protocol is
     * upper-cased before comparison, so a stored value matches only if it is upper case. A null
     * protocol throws inside the try and yields false, as does any other error.
     */
    public static boolean isReverseProxyConfigured(String protocol,int port) {
        try{
        Criteria addCriteria = new Criteria(Column.getColumn("ADSReverseProxyConfig", "PROTOCOL"), protocol.toUpperCase(), QueryConstants.EQUAL);
        addCriteria=addCriteria.and(new Criteria(Column.getColumn("ADSReverseProxyConfig", "PORT"), port, QueryConstants.EQUAL));
        DataObject dO = CommonUtil.getPersistence().get("ADSReverseProxyConfig", addCriteria);
        return !dO.isEmpty();
        }catch (Exception e)
        {
         logger.log(Level.INFO,"Exception in ReverseProxyHandler.isReverseProxyConfigured()"+e);
         return false;
        }
    }

    /**
     * True when at least one enabled config of either kind exists. Errors yield false.
     */
    public static boolean isReverseProxyConfigured() {
        try{
        Criteria addCriteria = new Criteria(Column.getColumn("ADSReverseProxyConfig", "IS_ENABLED"), true, QueryConstants.EQUAL);
        DataObject dO = CommonUtil.getPersistence().get("ADSReverseProxyConfig", addCriteria);
        return !dO.isEmpty();
        }catch (Exception e)
        {
         logger.log(Level.INFO,"Exception in ReverseProxyHandler.isReverseProxyConfigured()"+e);
         return false;
        }
    }

    /**
     * True when an enabled config maps product pId, using a criteria that spans both tables read
     * together. Errors yield false.
     */
    public static boolean isReverseProxyConfigured(String pId) {
        try{
        Criteria addCriteria = new Criteria(Column.getColumn("ADSReverseProxyConfig", "IS_ENABLED"), true, QueryConstants.EQUAL);
        addCriteria=addCriteria.and(Column.getColumn("ADSReverseProxyConfigVSProduct", "PRODUCT_ID"),pId,QueryConstants.EQUAL);
        DataObject dO = CommonUtil.getPersistence().get(Arrays.asList(new String[]{"ADSReverseProxyConfig", "ADSReverseProxyConfigVSProduct"}),addCriteria);
        return !dO.isEmpty();
        }catch (Exception e)
        {
         logger.log(Level.INFO,"Exception in ReverseProxyHandler.isReverseProxyConfigured()"+e);
         return false;
        }
    }
}
