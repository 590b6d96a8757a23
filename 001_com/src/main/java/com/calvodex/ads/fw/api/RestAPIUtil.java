/*
 * Looks up product API definitions stored in the ADSProducts, ADSProductDetails, ADSProductAPIs
 * and ADSProductAPIParams tables, and sends HTTP requests to the URLs built from them. URL
 * builders put a base of protocol, host, port and optional context from the product details row in
 * front of the API path and an optional query pair. The connection helpers open links through
 * ADSURLConnection, write the request body and read the reply into a string or a JSON object.
 * Failures reach callers as Exceptions whose message is a short numeric code, so callers can tell
 * lookup, connect, handshake and other errors apart. Other methods read API rows into JSON,
 * register new APIs with their parameter lists, and build the URL-to-servlet map.
 */
package com.calvodex.ads.fw.api;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.ssl.ADSURLConnection;
import com.calvodex.ads.fw.util.CommonUtil;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.HttpURLConnection;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.net.ssl.SSLHandshakeException;

import org.apache.commons.codec.binary.Base64;
import org.apache.commons.io.IOUtils;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * All members are static and the only shared state is the logger, so callers need no instance and
 * no set-up order.
 */
public class RestAPIUtil implements RestAPIConstants {

  private static Logger out = Logger.getLogger("ADSLogger");

  /**
   * This method returns whether the parameters passed are authorized or
   * not for the product API. For the API mapped with the product, the
   * mandatory parameters are checked. If all the mandatory parameters are
   * passed, the value is returned as true. Else, an exception is thrown.
   *
   * @param apiId
   *            - <code>Long</code> value indicating the API id
   * @param params
   *            - <code>Properties</code> value indicating the map
   *            containing the parameters sent by the client
   * @return boolean - <code>true</code> - When the parameters passed by
   *         the client are authorized
   * @throws Exception
   *             when a mandatory parameter is missing
   */
  public static boolean isParameterAuthorized(Long apiId, Properties params) throws Exception {
    // Only mandatory parameter rows for this API are fetched, so optional parameters never affect
    // the outcome.
    Criteria c = new Criteria(Column.getColumn("ADSProductAPIParams", "API_ID"),
        apiId, QueryConstants.EQUAL);
    c = c.and(new Criteria(Column.getColumn("ADSProductAPIParams",
        "IS_MANDATORY"), Boolean.valueOf(true), QueryConstants.EQUAL));
    DataObject dO = CommonUtil.getPersistence().get("ADSProductAPIParams", c);
    // With no mandatory rows the loop is skipped and the method returns true; it never returns
    // false, since a missing name throws instead.
    if (!dO.isEmpty()) {
      Iterator<Row> it = dO.getRows("ADSProductAPIParams");
      while (it.hasNext()) {
        Row paramsRow = it.next();
        // Names are matched exactly against the request keys, and the first missing mandatory name
        // stops the check.
        if (!params.containsKey((String) paramsRow.get("PARAM_NAME"))) {
          throw new Exception("00000007");
        }
      }
    }
    return true;
  }

  /**
   * This method returns the API id for the given product id and API name.
   *
   * @param productId
   *            <code>Long</code> - indicating the id of the product
   * @param apiName
   *            <code>String</code> - indicating the name of the API
   * @return Long - <code>Long</code> - API id for the given product and
   *         API information.
   * @throws Exception
   */
  public static Long getAPIId(Long productId, String apiName) throws Exception {
    Long apiId = null;
    try {
      Criteria c = new Criteria(Column.getColumn("ADSProductAPIs", "PRODUCT_ID"),
          productId, QueryConstants.EQUAL);
      c = c.and(new Criteria(Column.getColumn("ADSProductAPIs", "API_NAME"), apiName,
          QueryConstants.EQUAL));
      DataObject dO = CommonUtil.getPersistence().get("ADSProductAPIs", c);
      // If no row matches, the row access fails inside the try and, like any other failure here,
      // is logged and turned into 00000006.
      Row apiRow = dO.getRow("ADSProductAPIs");
      apiId = (Long) apiRow.get("API_ID");
    }
    catch (Exception e) {
      out.log(Level.INFO, "Exception in getAPIId for PRODUCT_ID : " + productId
          + ", API_NAME : " + apiName + " message :" + e.getMessage());
      throw new Exception("00000006");
    }
    return apiId;
  }

  /**
   * This method returns the API URL for the given API id.
   *
   * @param apiId
   *            <code>Long</code> - indicating the id of the product API
   * @return String - <code>String</code> - the URL of the given API
   *         information.
   * @throws Exception
   */
  public static String getAPIURL(Long apiId) throws Exception {
    StringBuilder apiUrl = null;
    try {
      Criteria c = new Criteria(Column.getColumn("ADSProductAPIs", "API_ID"),
          apiId, QueryConstants.EQUAL);
      List<String> tableList = new ArrayList<String>();
      tableList.add("ADSProducts");
      tableList.add("ADSProductDetails");
      tableList.add("ADSProductAPIs");
      // The three tables are fetched together so that one DataObject holds the product details row
      // for the base URL and the API row for the path.
      DataObject dO = CommonUtil.getPersistence().get(tableList, c);
      apiUrl = getAPIURL(dO);
      Row apiRow = dO.getRow("ADSProductAPIs");
      apiUrl.append((String) apiRow.get("API_URL"));
      if (apiRow.get("MTCALL_NAME") != null) {
        apiUrl.append("?");
        apiUrl.append((String) apiRow.get("MTCALL_NAME"));
        apiUrl.append("=");
        apiUrl.append((String) apiRow.get("MTCALL_VALUE"));
      }
    }
    catch (Exception e) {
      // The cause is logged and then swapped for the lookup code 00000006, which also covers the
      // IllegalStateException from the base URL builder.
      out.log(Level.INFO, " ", e);
      throw new Exception("00000006");
    }
    return apiUrl.toString();
  }

  /**
   * This method returns the API URL for the specified product and API.
   *
   * @param productName
   *            <code>String</code> - indicating the name of the product
   * @param apiName
   *            <code>String</code> - indicating the name of the API
   * @return String - <code>String</code> - the URL of the specified API.
   * @throws Exception
   */
  public static String getAPIURL(String productName, String apiName) throws Exception {
    StringBuilder apiUrl = null;
    try {
      Criteria c = new Criteria(Column.getColumn("ADSProducts", "PRODUCT_NAME"), productName,
          QueryConstants.EQUAL);
      List<String> tableList = new ArrayList<String>();
      tableList.add("ADSProducts");
      tableList.add("ADSProductDetails");
      tableList.add("ADSProductAPIs");
      // The product is chosen by name here; the API row is then picked from the same DataObject by
      // name, so every API of the product is loaded first.
      DataObject dO = CommonUtil.getPersistence().get(tableList, c);
      apiUrl = getAPIURL(dO);
      c = new Criteria(Column.getColumn("ADSProductAPIs", "API_NAME"), apiName,
          QueryConstants.EQUAL);
      Row apiRow = dO.getRow("ADSProductAPIs", c);
      apiUrl.append((String) apiRow.get("API_URL"));
      if (apiRow.get("MTCALL_NAME") != null) {
        apiUrl.append("?");
        apiUrl.append((String) apiRow.get("MTCALL_NAME"));
        apiUrl.append("=");
        apiUrl.append((String) apiRow.get("MTCALL_VALUE"));
      }
    }
    catch (Exception e) {
      // Unlike the id-based overload, the cause is not logged; every failure, including a product
      // or API that is not found, becomes 00000006.
      throw new Exception("00000006");
    }
    return apiUrl.toString();
  }

  private static StringBuilder getAPIURL(DataObject dO) {
    StringBuilder apiUrl = new StringBuilder();
    try {
      Row productRow = dO.getRow("ADSProductDetails");
      apiUrl.append((String) productRow.get("PROTOCOL"));
      apiUrl.append("://");
      apiUrl.append((String) productRow.get("HOST"));
      apiUrl.append(":");
      apiUrl.append((Integer) productRow.get("PORT"));
      if (productRow.get("CONTEXT") != null) {
        apiUrl.append("/");
        apiUrl.append((String) productRow.get("CONTEXT"));
      }
    }
    catch (Exception e) {
      out.log(Level.INFO, " ", e);
      // Failures are wrapped unchecked so the public overloads can catch them and report their own
      // code.
      throw new IllegalStateException(e);
    }
    return apiUrl;
  }

  /**
   * The params string is written as the raw request body, so the caller must have it already
   * encoded; the reply is read through getString, which also closes the input.
   */
  public static String getConnectionResult(String url, String params) throws Exception {
    HttpURLConnection connection = null;
    OutputStreamWriter oSW = null;
    try {
      connection = ADSURLConnection.openADSURLConnection(url);
    }
    catch (Exception e) {
      // Any failure while opening the connection becomes 00000002, before any data is sent.
      throw new Exception("00000002");
    }
    try {
      oSW = new OutputStreamWriter(connection.getOutputStream());
      oSW.write(params);
      oSW.flush();
      return getString(connection.getInputStream());
    }
    catch (SSLHandshakeException ex) {
      out.log(Level.FINE, " ", ex);
      throw new Exception("00000012");
    }
    catch (IOException ex) {
      // Other I/O errors are logged and rethrown as they are, so callers see the original
      // exception rather than a code.
      out.log(Level.SEVERE, "", ex);
      throw ex;
    }
    catch (Exception e) {
      out.log(Level.FINE, " ", e);
      throw new Exception("00000011");
    }
    finally {
      // Only the writer is closed here; a close failure is logged and does not replace the result
      // or an exception already in flight.
      try {
        if (oSW != null) {
          oSW.close();
        }
      }
      catch (Exception e) {
        out.log(Level.INFO, " ", e);
      }
    }
  }

  /**
   * The Properties carry both the call options and the request fields: the method key picks GET or
   * POST, a header entry holds a nested Properties of request headers, rawPayLoad holds a literal
   * body, and any other key becomes a name=value field.
   */
  public static String getConnectionResult(String urlForConn, Properties params) throws Exception {
    OutputStreamWriter wr = null;
    BufferedReader rd = null;
    // A missing method defaults to get, and any other value, such as PUT, takes the POST path.
    boolean isPost = !(params.getProperty("method", "get").equalsIgnoreCase("get"));
    try {
      HttpURLConnection conn = null;
      StringBuilder paramsStr = new StringBuilder();
      String postData = "";
      Properties requestHeaders = new Properties();
      // Fields are added in the table's enumeration order, each with a leading &, so a=1 and b=2
      // give &a=1&b=2 or &b=2&a=1.
      for (Enumeration e = params.keys(); e.hasMoreElements();) {
        String key = (String) e.nextElement();
        if (key.equalsIgnoreCase("header")) {
          requestHeaders = (Properties) params.get(key);
          continue;
        }
        if (key.equalsIgnoreCase("rawPayLoad")) {
          postData = (String) params.get(key);
          continue;
        }
        // The pattern matches url or method in any case, so those option keys are kept out of the
        // field string.
        if (!key.matches("(?i)" + "|url" + "|method")) {
          paramsStr.append(("&" + key + "=" + params.get(key)));
        }
      }
      if (isPost) {
        out.log(Level.INFO, "Calling Post Method");
        try {
          conn = ADSURLConnection.openADSURLConnection(urlForConn);
        }
        catch (Exception e) {
          throw new Exception("00000002");
        }
      }
      else {
        out.log(Level.INFO, "Calling Get Method");
        URI uri = new URI(urlForConn.substring(0, urlForConn.indexOf(':')),
            urlForConn.substring(urlForConn.indexOf(':') + 1, urlForConn.length()) + "?"
                + paramsStr.toString(),
            null);
        URL url = uri.toURL();
        try {
          conn = ADSURLConnection.openADSURLGetConnection(url);
        }
        catch (Exception e) {
          throw new Exception("00000002");
        }
      }
      // Headers are set after the connection is opened and before any body is written or the
      // response code is read, since the request goes out at that point.
      for (Enumeration e = requestHeaders.keys(); e.hasMoreElements();) {
        String key = (String) e.nextElement();
        conn.setRequestProperty(key, requestHeaders.getProperty(key));
      }
      if (isPost) {
        wr = new OutputStreamWriter(conn.getOutputStream());
        // A non-empty rawPayLoad is sent as the body in place of the field string, so both are
        // never sent together.
        if (!("".equals(postData))) {
          wr.write(postData);
        }
        else {
          wr.write(paramsStr.toString());
        }
        wr.flush();
      }
      int responseCode = conn.getResponseCode();
      out.log(Level.INFO, "The Response Code  after Submittings the URL : " + responseCode);
      InputStream isr = null;
      // Only 2xx replies are read from the input stream; other codes read the error stream, or an
      // empty stream when there is none, so the caller gets the error body or an empty string
      // instead of an exception.
      if (responseCode >= 200 && responseCode < 300) {
        isr = conn.getInputStream();
      }
      else {
        isr = conn.getErrorStream();
        if (isr == null) {
          isr = new ByteArrayInputStream(new byte[0]);
        }
      }
      rd = new BufferedReader(new InputStreamReader(isr));
      StringBuilder result = new StringBuilder("");
      String line;
      // Line breaks are dropped, so a body of two lines a and b comes back as ab.
      while ((line = rd.readLine()) != null) {
        result.append(line);
      }
      String response = result.toString();
      out.log(Level.INFO, "The Response after Submittings the URL : " + response);
      return response;
    }
    catch (SSLHandshakeException ex) {
      out.log(Level.FINE, " ", ex);
      throw new Exception("00000012");
    }
    catch (IOException ex) {
      out.log(Level.SEVERE, "", ex);
      throw ex;
    }
    catch (Exception e) {
      out.log(Level.FINE, " ", e);
      throw new Exception("00000011");
    }
    finally {
      // The writer and the reader are closed separately so that a failure closing one still lets
      // the other be closed.
      if (wr != null) {
        try {
          wr.close();
        }
        catch (Exception e) {
          e.printStackTrace();
        }
      }
      if (rd != null) {
        try {
          rd.close();
        }
        catch (Exception e) {
          e.printStackTrace();
        }
      }
    }
  }

  /**
   * Reads the stream to its end with the platform default charset and joins the lines with no
   * separators; the stream is closed through the reader in every case.
   */
  public static String getString(InputStream is) throws Exception {
    BufferedReader br = null;
    StringBuilder response = new StringBuilder();
    try {
      br = new BufferedReader(new InputStreamReader(is));
      String str = null;
      while (((str = br.readLine()) != null)) {
        response.append(str);
      }
    }
    catch (Exception e) {
      // Only the message of the cause is kept, so the caller gets neither the original type nor
      // its stack trace.
      throw new Exception(e.getMessage());
    }
    finally {
      try {
        if (br != null) {
          br.close();
        }
      }
      catch (Exception e) {
        out.log(Level.INFO, " ", e);
      }
    }
    return response.toString();
  }

  /**
   * Finds the API of the running product, named by CommonUtil.getProductName, whose API_URL equals
   * the request path, and returns its columns as JSON, or null when no row matches.
   */
  public static JSONObject getAPIDetails(String requestURL, Properties params) throws Exception {
    JSONObject apiData = null;
    Criteria c = new Criteria(Column.getColumn("ADSProducts", "PRODUCT_NAME"),
        CommonUtil.getProductName(), QueryConstants.EQUAL);
    c = c.and(Column.getColumn("ADSProductAPIs", "API_URL"), requestURL, QueryConstants.EQUAL);
    List<String> tableList = new ArrayList<String>();
    tableList.add("ADSProducts");
    tableList.add("ADSProductAPIs");
    DataObject dO = CommonUtil.getPersistence().get(tableList, c);
    if (dO.isEmpty()) {
      return null;
    }
    // url is same for multiple api. So get api data based on parameters
    Iterator<Row> it = dO.getRows("ADSProductAPIs");
    while (it.hasNext()) {
      Row apiRow = it.next();
      String mtCallName = (String) apiRow.get("MTCALL_NAME");
      String mtCallValue = (String) apiRow.get("MTCALL_VALUE");
      // A row with no MTCALL_NAME accepts any request; otherwise the request must carry that name
      // with exactly the row's value, for example rows op=list and op=add with a request op=add
      // pick the second. The first row that passes wins.
      if (mtCallName == null || (mtCallValue != null && mtCallValue.equals(params.getProperty(mtCallName)))) {
        apiData = new JSONObject();
        List<String> columns = apiRow.getColumns();
        for (String column : columns) {
          apiData.put(column, apiRow.get(column));
        }
        break;
      }
    }
    return apiData;
  }

  /**
   * Returns the API row's columns plus an API_PARAMS array, or null when the API is not found or
   * any step fails, since errors are only logged.
   */
  public static JSONObject getAPIDetails(Long productId, String apiName) {
    JSONObject result = null;
    try {
      Criteria criteria = new Criteria(
          Column.getColumn("ADSProductAPIs", "PRODUCT_ID"), productId, QueryConstants.EQUAL);
      criteria = criteria.and(
          Column.getColumn("ADSProductAPIs", "API_NAME"), apiName, QueryConstants.EQUAL);

      DataObject dataObject = CommonUtil.getPersistence().get("ADSProductAPIs", criteria);
      if(!dataObject.isEmpty()) {
        result = new JSONObject();
        Row row = dataObject.getFirstRow("ADSProductAPIs");
        List<String> columnList = row.getColumns();
        for (String column : columnList) {
          result.put(column, row.get(column));
        }
        // API_ID is read back from the JSON built just above so the parameter list belongs to the
        // same row.
        result.put("API_PARAMS", getAPIParamDetails((Long)result.getLong("API_ID")));
      }
    }
    catch (Exception e) {
      out.log(Level.INFO, "", e);
    }
    return result;
  }

  /**
   * Same shape of result as the product and name lookup, but keyed by the API id alone.
   */
  public static JSONObject getAPIDetails(Long apiId) {
    JSONObject result = null;
    try {
      Criteria criteria = new Criteria(
          Column.getColumn("ADSProductAPIs", "API_ID"), apiId, QueryConstants.EQUAL);

      DataObject dataObject = CommonUtil.getPersistence().get("ADSProductAPIs", criteria);
      if(!dataObject.isEmpty()) {
        result = new JSONObject();
        Row row = dataObject.getFirstRow("ADSProductAPIs");
        List<String> columnList = row.getColumns();
        for (String column : columnList) {
          result.put(column, row.get(column));
        }
        result.put("API_PARAMS", getAPIParamDetails((Long)result.getLong("API_ID")));
      }
    }
    catch(Exception e) {
      out.log(Level.INFO, "", e);
    }
    return result;
  }

  /**
   * Returns one object per parameter row with PARAM_NAME and IS_MANDATORY; the array is empty both
   * when the API has no parameters and when the query fails.
   */
  public static JSONArray getAPIParamDetails(Long apiId) {
    JSONArray result = new JSONArray();
    try {
      Criteria criteria = new Criteria(
          Column.getColumn("ADSProductAPIParams", "API_ID"), apiId, QueryConstants.EQUAL);

      DataObject dataObject = CommonUtil.getPersistence().get("ADSProductAPIParams", criteria);
      if(!dataObject.isEmpty()) {
        Iterator rows = dataObject.getRows("ADSProductAPIParams");
        while(rows.hasNext()) {
          Row row = (Row) rows.next();
          JSONObject param = new JSONObject();
          param.put("PARAM_NAME", row.get("PARAM_NAME"));
          param.put("IS_MANDATORY", row.get("IS_MANDATORY"));
          result.put(param);
        }
      }
    }
    catch(Exception e) {
      out.log(Level.INFO, "", e);
    }
    return result;
  }

  /**
   * A failed query is logged and counts as not existing, so false does not always mean the API is
   * absent.
   */
  public static boolean checkApiExists(Long productId, String apiName) {
    boolean exist = false;
    try {
      Criteria criteria = new Criteria(
          Column.getColumn("ADSProductAPIs", "PRODUCT_ID"), productId, QueryConstants.EQUAL);
      criteria = criteria.and(
          Column.getColumn("ADSProductAPIs", "API_NAME"), apiName, QueryConstants.EQUAL);

      DataObject dataObject = CommonUtil.getPersistence().get("ADSProductAPIs", criteria);
      exist = !dataObject.isEmpty();
    }
    catch (Exception e) {
      out.log(Level.INFO, "", e);
    }
    return exist;
  }

  /**
   * Replaces the whole parameter list of an API: old rows are deleted in the loaded DataObject,
   * the new rows are added to it, and one update writes both changes.
   */
  private static void saveApiParams(Long apiId, JSONArray params) {
    try {
      DataObject dO;
      Criteria criteria = new Criteria(
          Column.getColumn("ADSProductAPIParams", "API_ID"), apiId, QueryConstants.EQUAL);
      dO = CommonUtil.getPersistence().get("ADSProductAPIParams", criteria);
      if(!dO.isEmpty()) {
        dO.deleteRows("ADSProductAPIParams", criteria);
      }
      // A null or empty array leaves the API with no parameter rows after the update.
      if(params != null && params.length() > 0) {
        for(int i = 0; i < params.length(); i++) {
          JSONObject apiParam = params.getJSONObject(i);
          Row row = new Row("ADSProductAPIParams");
          row.set("API_ID", apiId);
          row.set("PARAM_NAME", apiParam.getString("PARAM_NAME"));
          row.set("IS_MANDATORY", apiParam.getBoolean("IS_MANDATORY"));
          dO.addRow(row);
        }
      }
      CommonUtil.getPersistence().update(dO);
    }
    catch (Exception e) {
      out.log(Level.INFO, "", e);
      // Failures are rethrown unchecked so the caller knows the parameters were not stored.
      throw new IllegalStateException(e);
    }
  }

  /**
   * Registers an API for a product only when no API of that name exists for it, and returns true
   * only when it was added. The flags are passed straight to CommonUtil.getPersistence.
   */
  public static boolean addProductApis(JSONObject apiDetails, boolean... flags) throws Exception {
    boolean added = false;
    try {
      // Without PRODUCT_ID nothing is done and false is returned; API_NAME, API_URL,
      // IS_HS_REQUIRED and API_PARAMS are also required, as their getters throw when the key is
      // missing, while the MTCALL values are optional.
      if (apiDetails.has("PRODUCT_ID")) {
        String apiName = apiDetails.getString("API_NAME");
        String apiURL = apiDetails.getString("API_URL");
        Long productId = apiDetails.getLong("PRODUCT_ID");
        String mtCallName = apiDetails.has("MTCALL_NAME") ? apiDetails.getString("MTCALL_NAME") : null;
        String mtCallValue = apiDetails.has("MTCALL_VALUE") ? apiDetails.getString("MTCALL_VALUE") : null;
        boolean isHSRequired = apiDetails.getBoolean("IS_HS_REQUIRED");
        JSONArray apiParams = apiDetails.getJSONArray("API_PARAMS");
        if(!checkApiExists(productId, apiName)) {
          DataObject dataObject = new WritableDataObject();
          Row row = new Row("ADSProductAPIs");
          row.set("PRODUCT_ID", productId);
          row.set("API_NAME", apiName);
          row.set("API_URL", apiURL);
          row.set("MTCALL_NAME", mtCallName);
          row.set("MTCALL_VALUE", mtCallValue);
          row.set("IS_HS_REQUIRED", isHSRequired);
          dataObject.addRow(row);
          CommonUtil.getPersistence(flags).add(dataObject);
          // API_ID is never set on the row here, so it is read from the row only after the add
          // call.
          saveApiParams((Long)row.get("API_ID"), apiParams);
          added = true;
        }
      }
    }
    catch (Exception e) {
      // Every failure, including one from saving the parameters, is logged and leads to a false
      // result instead of an exception.
      out.log(Level.INFO, "", e);
    }
    return added;
  }
  /**
   * Works like the string-body getConnectionResult but with a read timeout, and returns a JSON
   * object whose data key holds the reply body in Base64, so binary content fits in JSON.
   */
  public static JSONObject getConnectionData (String url, String params, boolean includeHeaders, Integer readTimeOut) throws Exception {
    URLConnection connection = null;
    OutputStreamWriter oSW = null;
    JSONObject connectionData = new JSONObject();
    try {
      connection = ADSURLConnection.openADSURLConnection(url, readTimeOut);
    }
    catch (Exception e) {
      throw new Exception("00000002");
    }
    try {
      oSW = new OutputStreamWriter(connection.getOutputStream());
      oSW.write(params);
      oSW.flush();
      // Header names are lower-cased; a header with several values is stored as an array and one
      // with a single value as a string, and the entry with a null name is skipped.
      if (includeHeaders) {
        Map<String, List<String>> map = connection.getHeaderFields();
        JSONObject headers = new JSONObject();
        for (Map.Entry<String, List<String>> entry : map.entrySet()) {
          String key = entry.getKey();
          if(key != null) {
            key = key.toLowerCase();
            if (entry.getValue().size() > 1) {
              headers.put(key, entry.getValue());
            }
            else {
              headers.put(key, entry.getValue().get(0));
            }
          }
        }
        connectionData.put("headers", headers);
      }
      // The body is read as raw bytes and Base64-encoded, and try-with-resources closes the stream
      // even when encoding fails.
      try (InputStream is = connection.getInputStream()) {
        connectionData.put("data", Base64.encodeBase64String(IOUtils.toByteArray(is)));
      }
      return connectionData;
    }
    catch (SSLHandshakeException ex) {
      out.log(Level.FINE, " ", ex);
      throw new Exception("00000012");
    }
    catch (IOException ex) {
      out.log(Level.SEVERE, "", ex);
      throw ex;
    }
    catch (Exception e) {
      out.log(Level.FINE, " ", e);
      throw new Exception("00000011");
    }
    finally {
      try {
        if (oSW != null) {
          oSW.close();
        }
      }
      catch (Exception e) {
        out.log(Level.INFO, " ", e);
      }
    }
  }

  /**
   * Builds a map from API_URL to an object holding SERVLET_CLASS_NAME and MTCALL_VALUE, covering
   * only rows with a servlet class name.
   */
  public static JSONObject getServletAPIClass() throws Exception {
    JSONObject apiMapping = new JSONObject();
    try {
      Criteria c = null;
      DataObject dataObject = CommonUtil.getCachedPersistence().get("ADSProductAPIs", c);

      c = new Criteria(Column.getColumn("ADSProductAPIs", "SERVLET_CLASS_NAME"), null,
          QueryConstants.NOT_EQUAL);
      // A NOT_EQUAL test against null keeps only rows that have a servlet class name.
      dataObject = CommonUtil.getPersistence().get("ADSProductAPIs", c);
      Iterator<Row> it = dataObject.getRows("ADSProductAPIs");

      while(it.hasNext()) {
        Row row=it.next();
        String urlPath = (String) row.get("API_URL");
        String className = (String) row.get("SERVLET_CLASS_NAME");
        String methodName = (String) row.get("MTCALL_VALUE");
        JSONObject mappingInfo = new JSONObject();
        mappingInfo.put("SERVLET_CLASS_NAME", className);
        mappingInfo.put("MTCALL_VALUE", methodName);
        // When two rows share an API_URL, the later row replaces the earlier one in the map.
        apiMapping.put(urlPath, mappingInfo);
      }
      out.log(Level.INFO, " Servlet API map initialized in ServletAPIHandler");
    }
    catch (Exception ex) {
      // Errors are only logged, so the caller may get a partly filled or empty map rather than an
      // exception.
      out.log(Level.SEVERE, "Exception while initialing ServletAPI map", ex);
    }
    return apiMapping;
  }
}
