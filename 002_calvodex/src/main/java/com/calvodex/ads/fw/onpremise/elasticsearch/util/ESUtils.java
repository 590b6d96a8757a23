/*
 * Locates, configures and supervises a local Elasticsearch installation under the product home
 * given by the server.home system property. At class load the static fields resolve in textual
 * order: the bundling flag from product params, then the properties file and its values, then the
 * Elasticsearch folder, config folder and repository path, so each initializer may only read
 * fields declared above it. Path helpers read elasticsearch.yml with java.util.Properties,
 * normalize separators and resolve relative entries against the config folder. Setter helpers
 * rewrite the properties file and ask ESStarter to reload it, while the retry and reactor helpers
 * refresh the client or start the node when requests fail.
 */
package com.calvodex.ads.fw.onpremise.elasticsearch.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.onpremise.elasticsearch.ESConfiguration;
import com.calvodex.ads.fw.onpremise.elasticsearch.ESHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.security.ESSecurityUtil;
import com.calvodex.ads.fw.onpremise.elasticsearch.startup.ESStarter;
import com.calvodex.ads.fw.onpremise.elasticsearch.startup.ESStartupHandler;
import com.calvodex.ads.fw.onpremise.util.FileUtil;
import com.calvodex.ads.fw.util.CommonUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.RandomAccessFile;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.charset.StandardCharsets;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class ESUtils {

	/**
	 * Created before isBundled runs, since that initializer already logs through it.
	 */
	private static Logger logger =  Logger.getLogger("ESLogger");

	public static final String PRODUCT_FOLDER_PATH = System.getProperty("server.home");
	/**
	 * Computed once at class load; reloadVariables is the only place in this class that recomputes
	 * it.
	 */
	public static Boolean isBundled = isBundled();

	/**
	 * The custom properties file wins whenever it exists; otherwise the default file under
	 * server.home/elasticsearch/config is chosen without checking that it exists.
	 */
	public static String esPropertiesFilePath = new File(PRODUCT_FOLDER_PATH + File.separator + "elasticsearch" + File.separator + "config" + File.separator + "ADSFElasticSearch_custom.properties").exists() ? PRODUCT_FOLDER_PATH + File.separator + "elasticsearch" + File.separator + "config" + File.separator + "ADSFElasticSearch_custom.properties" : PRODUCT_FOLDER_PATH + File.separator + "elasticsearch" + File.separator + "config" + File.separator + "ADSFElasticSearch.properties";
	/**
	 * loadProperties returns an empty set when the file is absent, so every getESProperty call
	 * then yields null and the defaults below apply.
	 */
	public static Properties esProperties = loadProperties(esPropertiesFilePath);

	/**
	 * Needs isBundled and esProperties, which are declared above and therefore already set.
	 */
	public static String esFolderPath = getESFolderPath();
	public static String esConfigPath = esFolderPath + File.separator + "config";

	/**
	 * Read from the yml in esConfigPath, so it must stay below that field; reloadVariables leaves
	 * it unchanged.
	 */
	private static String esRepoPath = getProductSpecificEsRepoPath();

	public static String esActionFile = esFolderPath + File.separator + "bin" + File.separator + "elasticsearch";
	private static String masterNodeName = ESClusterUtil.getLocalhostNodeName();
	public static String esPidFile = esFolderPath +File.separator+"bin" + File.separator +"elasticsearch-pid.txt";
	public static final String DEFAULT_DATAINDEX_TYPE = getESProperty("index.default.type");

	private static String systemOS = System.getProperty("os.name").trim().toUpperCase(Locale.ENGLISH);

	private static boolean isWindows = systemOS.contains("WINDOWS");

	/**
	 * Each numeric setting below falls back to its default only when the key is absent; a present
	 * but non-numeric value throws during class initialization and leaves the class unusable.
	 */
	public static int timeoutInSeconds = getESProperty("connection.timeout_in_sec") != null ? Integer.parseInt(getESProperty("connection.timeout_in_sec")) : 30;

	public static int bulkIndexBuffer = getESProperty("bulkindex.buffer") != null ? Integer.parseInt(getESProperty("bulkindex.buffer")) : 20000;

	public static long bulkIndexSize = getESProperty("bulkindex.size") != null ? Long.parseLong(getESProperty("bulkindex.size")) : 64;

	public static int bulkIndexConcurrentRequests = getESProperty("bulkindex.concurrent_requests") != null ? Integer.parseInt(getESProperty("bulkindex.concurrent_requests")) : 0;

	public static long bulkIndexFlushInterval = getESProperty("bulkindex.flush_interval") != null ? Long.parseLong(getESProperty("bulkindex.flush_interval")) : 30;

	public static long bulkIndexBackoffDelay = getESProperty("bulkindex.backoff_delay") != null ? Long.parseLong(getESProperty("bulkindex.backoff_delay")) : 1;

	public static int bulkIndexBackOffRetry = getESProperty("bulkindex.backoff_retry") != null ? Integer.parseInt(getESProperty("bulkindex.backoff_retry")) : 3;

	/**
	 * Minutes converted to milliseconds: the default 2 gives 2 * 60 * 1000 = 120000.
	 */
	public static final long ES_SERVICE_WAITING = (getESProperty("service_start.waiting_in_mins") != null ? Integer.parseInt(getESProperty("service_start.waiting_in_mins")) : 2) * 60 * 1000;

	public static final int RETRY_COUNT = getESProperty("operation.retry_count") != null ? Integer.parseInt(getESProperty("operation.retry_count")) : 3;

	public static Boolean isBundled() {
		return isBundled(CommonUtil.getProductName());
	}

	/**
	 * Boolean.valueOf treats any text other than "true", ignoring case, as false, and a missing
	 * IS_BUNDLED parameter also gives false.
	 */
	public static Boolean isBundled(String productName) {
		Long productId = CommonUtil.getProductId(productName);
		String value = CommonUtil.getProductParamValue(productId, "IS_BUNDLED");
		logger.info("IS_BUNDLED for " + productName + " is " + value);
		if (value != null) {
			return Boolean.valueOf(value);
		}
		return false;
	}

	/**
	 * Bundled installs live one level deeper, in bundled.espath when set or in elasticsearch/ES,
	 * both relative to server.home; standalone installs use server.home/elasticsearch directly.
	 */
	public static String getESFolderPath() {
		String path;
		if (isBundled) {
			if(esProperties.getProperty("bundled.espath")!=null){
				path = PRODUCT_FOLDER_PATH + File.separator + esProperties.getProperty("bundled.espath");
			}else{
				path = PRODUCT_FOLDER_PATH + File.separator + "elasticsearch" + File.separator + "ES";
			}
		} else {
			path = PRODUCT_FOLDER_PATH + File.separator + "elasticsearch";
		}
		logger.info("Elasticsearch folfder path : " + path);
		return path;
	}

	/**
	 * Never returns null: a missing or unreadable file yields an empty Properties and only a log
	 * entry.
	 */
	public static Properties loadProperties(String fileName) {
		Properties properties = new Properties();
		File file = new File(fileName);
		try (FileInputStream fileStream = new FileInputStream(file)) {
			properties.load(fileStream);
		} catch (FileNotFoundException e) {
			logger.info("Load Properties : File not found - " + fileName);
		} catch (IOException ex) {
			logger.log(Level.INFO,"",ex);
		}
		return properties;
	}

	/**
	 * java.util.Properties accepts a colon as key separator, so a line "path.data: x" becomes key
	 * path.data with value x; nested YAML blocks or lists spread over several lines are not
	 * understood. Any read error gives an empty result.
	 */
	private static Properties readYamlFile(String filePath) {
		FileInputStream fileStream = null;
		Properties yamlProps = new Properties();
		try {
			fileStream = new FileInputStream(esConfigPath + File.separator + "elasticsearch.yml");
			yamlProps.load(fileStream);
			logger.fine("yamlMap:" + yamlProps);
		} catch (IOException e) {
			logger.log(Level.INFO, "Error While reading YML file", e);
		} finally {
			try {
				if (fileStream != null) {
					fileStream.close();
				}
			} catch (Exception e) {
				//do nothing
			}
		}
		return yamlProps;
	}

	/**
	 * Returns only the first entry of path.repo, canonicalized, or null when the key is absent.
	 * Example on Windows: path.repo: "backup/snap" loses its quotes, becomes backup\snap, and
	 * being relative resolves to the canonical form of esConfigPath\backup\snap.
	 */
	public static String getProductSpecificEsRepoPath() {
		String repoPath = null;
		Properties yamlProps = readYamlFile(esConfigPath + File.separator + "elasticsearch.yml");
		repoPath = yamlProps.getProperty("path.repo");
		if (repoPath == null) {
			logger.info("Repo path not mentioned. ");
			return null;
		}
		if (repoPath.startsWith("\"") && repoPath.endsWith("\"")) {
			repoPath = repoPath.substring(1, repoPath.length() - 1);
		}
		// Each replaceAll turns a slash or backslash into the platform separator; the backslash
		// put before the separator in the replacement makes it literal, since a bare backslash has
		// meaning in replacement text.
		repoPath = repoPath.replaceAll("\\[", "").replaceAll("\\]", "").replaceAll("\\\\", "\\" + File.separator).replaceAll("\\/", "\\" + File.separator);
		repoPath = repoPath.split(",")[0];
		logger.info("repoPath:" + repoPath);
		try {
			if (new File(repoPath).isAbsolute()) {
				repoPath = new File(repoPath).getCanonicalPath();
			} else {
				repoPath = new File(esConfigPath + File.separator +repoPath).getCanonicalPath();
			}
		} catch (Exception e) {
			// If canonicalizing fails, the raw path is tried alone, and if that fails too the
			// location is derived from the product's display name in the database, which may give
			// null.
			try {
				repoPath = new File(repoPath).getCanonicalPath();
				logger.info("Canonical Repo Path:" + repoPath);
			} catch (IOException ex) {
				logger.info("Canonical Repo Path not found :" + repoPath);
				repoPath = getProductBasedESLocation(CommonUtil.getProductName());
			}
		}
		return repoPath;
	}

	/**
	 * Unlike the repo and logs helpers, every comma-separated entry is kept, quotes are stripped
	 * per entry, and an entry that cannot be canonicalized is added as written rather than
	 * dropped. Example: path.data: [data1,data2] gives two paths, each under the config folder.
	 * Returns null when path.data is absent.
	 */
	public static ArrayList<String> getESDataPath() {
		ArrayList<String> dataPathResponse = new ArrayList<String>();
		Properties yamlProps = readYamlFile(esConfigPath + File.separator + "elasticsearch.yml");
		String dataPath = yamlProps.getProperty("path.data");
		String esPath;
		if (dataPath == null) {
			logger.info("Data path not mentioned. ");
			return null;
		}
		logger.info("path.data :" + dataPath);
		dataPath = dataPath.replaceAll("\\[", "").replaceAll("\\]", "").replaceAll("\\\\", "\\" + File.separator).replaceAll("\\/", "\\" + File.separator);

		String[] dataPaths = dataPath.split(",");
		for (int i = 0; i < dataPaths.length; i++) {
			dataPath = dataPaths[i];
			dataPath = dataPaths[i].replaceAll("\"", "");
			logger.info("dataPath " + i + ":" + dataPath);
			try {
				if (new File(dataPath).isAbsolute()) {
					esPath = new File(dataPath).getCanonicalPath();
				} else {
					esPath = new File(esConfigPath + File.separator + dataPath).getCanonicalPath();
				}
			} catch (Exception e) {
				logger.log(Level.INFO,"Error while fetching ES Data path :  ",e);
				esPath = dataPath;
			}
			logger.info("canonicalESPath " + i + " : " + esPath);
			dataPathResponse.add(esPath);
		}
		logger.fine("ES Data Path : " + dataPathResponse);
		return dataPathResponse;
	}

	/**
	 * Same normalization as the repo path and only the first entry is used, but any
	 * canonicalization failure returns null with no fallback.
	 */
	public static String getESLogsPath() {
		Properties yamlProps = readYamlFile(esConfigPath + File.separator+ "elasticsearch.yml");
		String logsPath = yamlProps.getProperty("path.logs");
		if (logsPath == null) {
			logger.info("Logs Path not found ");
			return null;
		}
		if (logsPath.startsWith("\"") && logsPath.endsWith("\"")) {
			logsPath = logsPath.substring(1, logsPath.length() - 1);
		}
		logsPath = logsPath.replaceAll("\\[", "").replaceAll("\\]", "").replaceAll("\\\\", "\\" + File.separator).replaceAll("\\/", "\\" + File.separator);
		logsPath = logsPath.split(",")[0];
		logger.info("logs path:" + logsPath);
		try {
			if (new File(logsPath).isAbsolute()) {
				logsPath = new File(logsPath).getCanonicalPath();
			} else {
				logsPath = new File(esConfigPath + File.separator +logsPath).getCanonicalPath();
			}
		} catch (IOException e) {
			logger.log(Level.INFO,"Error while fetching logs path : ",e);
			return null;
		}
		
		
		return logsPath;
	}

	/**
	 * Uses the first ADSProducts row matching productName and builds
	 * server.home/../DISPLAY_NAME/elasticsearch, a folder beside the product home; no row or a
	 * query error gives null.
	 */
	public static  String getProductBasedESLocation(String productName) {
		SelectQuery sq = new SelectQueryImpl((Table.getTable("ADSProducts")));
		sq.addSelectColumn(Column.getColumn(null, "*"));
		sq.setCriteria(new Criteria(Column.getColumn("ADSProducts", "PRODUCT_NAME"), productName,0));
		try {
			DataObject dataObj = CommonUtil.getPersistenceLite().get(sq);
			Iterator itr = dataObj.getRows("ADSProducts");
			if(itr.hasNext()) {
				Row row = (Row)itr.next();
				return (PRODUCT_FOLDER_PATH + File.separator + ".." + File.separator 
						+ row.get("DISPLAY_NAME") + File.separator+ "elasticsearch");
			}
		} catch (Exception e) {
			logger.log(Level.INFO,"Unable to getProductBasedESLocation :  ",e);
		}

		return null;
	}


	public static String getESProperty(String property) {
		return esProperties.getProperty(property);
	}

	public static String getRepoPath(){
		return esRepoPath;
	}

	/**
	 * A non-retryable failure calls checkElasticsearchServer, so classifying an exception may
	 * refresh the client and start the node as a side effect.
	 */
	public static boolean isRetryableException(Exception e){
		boolean isRetry = isRetryableException(e,0);
		if(!isRetry){
			checkElasticsearchServer();
		}
		return isRetry;
	}

	/**
	 * Walks the cause chain for at most four throwables, levels 0 to 3, and treats a message
	 * containing "timeout" or "Timeout" as retryable. Example: a wrapper whose cause reports "Read
	 * timeout" returns true at level 1.
	 */
	private static boolean isRetryableException(Throwable exception,int level){
		if(level>3){
			return false;
		}
		String message = exception.getMessage();
		if(message != null && (message.contains("timeout") || message.contains("Timeout"))){
			return true;
		}
		if(exception.getCause()!=null){
			return isRetryableException(exception.getCause(),level+1);
		}
		return false;

	}
	public static String getMasterNodeName() {
		return masterNodeName;
	}

	/**
	 * Initialized after esFolderPath because static fields run in textual order; setESPath later
	 * stores an absolute form.
	 */
	private static String esPath = esFolderPath;
	
	public static void setESPath(String esPath) {
		logger.info("setESPath:"+esPath);
		ESUtils.esPath = Paths.get(esPath).toFile().getAbsolutePath();
	}

	public static String getESPath() {
		return esPath;
	}
	
	/**
	 * Order matters: isBundled feeds getESFolderPath, which feeds every derived path and the
	 * certificate paths. The properties file path is now chosen under esConfigPath, while
	 * esProperties, esRepoPath and the numeric settings read at load keep their earlier values.
	 */
	public static void reloadVariables(){
		isBundled = isBundled();
		esFolderPath = getESFolderPath();
		esConfigPath = esFolderPath + File.separator + "config";
		esActionFile = esFolderPath + File.separator + "bin" + File.separator + "elasticsearch";
		esPropertiesFilePath = new File(esConfigPath + File.separator + "ADSFElasticSearch_custom.properties").exists() ? esConfigPath + File.separator + "ADSFElasticSearch_custom.properties" : esConfigPath + File.separator + "ADSFElasticSearch.properties";
		esPidFile = esFolderPath +File.separator+"bin" + File.separator +"elasticsearch-pid.txt";
		
		ESSecurityUtil.clientCertPath = esConfigPath + File.separator + "certificates" + File.separator + "client.pem";
		ESSecurityUtil.clientKeyPath = esConfigPath + File.separator + "certificates" + File.separator + "client.key";
		ESSecurityUtil.rootCACertPath = esConfigPath + File.separator + "certificates" + File.separator + "root_ca.pem";
		
		setESPath(esFolderPath);
	}
	
	/**
	 * Runs once per install: the IS_BUNDLED_DETAILS_LOADED parameter is written only after the
	 * rows are persisted, so a failure anywhere leaves it unset and a later call parses
	 * Bundled.xml again.
	 */
	public static void loadBundledProductDetails(){
		logger.info("Loading bundled product details");
		String isDetailsLoaded = CommonUtil.getProductParamValue(CommonUtil.getProductId(), "IS_BUNDLED_DETAILS_LOADED");
		if(Boolean.parseBoolean(isDetailsLoaded)){
			logger.info("Bundled product details already Loaded");
			return;
		}

		Map<String, Object> columnValues = new HashMap<String, Object>();
		try {
			DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
			// Do not resolve external entities or DTDs while parsing
			factory.setFeature("http://xml.org/sax/features/external-general-entities", false);
			factory.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
			factory.setFeature("http://apache.org/xml/features/nonvalidating/load-external-dtd", false);
			factory.setExpandEntityReferences(false);
			String fileName = PRODUCT_FOLDER_PATH + File.separator + "conf" + File.separator + "Bundled.xml";
			File portFile = new File(fileName);
			Document document = factory.newDocumentBuilder().parse(portFile);
			Element root = document.getDocumentElement();
			NodeList list = root.getElementsByTagName("ADSProductParams");
			Row row;
			DataObject dataObject = new WritableDataObject();
			// Each ADSProductParams element names a product by tag; tags that resolve to no
			// product id are skipped, and each match is marked bundled both in the row batch and
			// through setProductParamValue.
			for (int i = 0; i < list.getLength(); i++) {
				Node node = list.item(i);
				Element el = (Element) node;
				String productTag = el.getAttribute("PRODUCT_NAME");
				Long productID = CommonUtil.getProductIdByTagName(productTag);
				if(productID!=null){
					row = new Row("ADSProductParams");
					row.set("PRODUCT_ID", productID);
					row.set("PARAM_NAME","IS_BUNDLED");
					row.set("PARAM_VALUE","true");
					dataObject.addRow(row);
					logger.info("Bundled product details adding " + row.getValues());
					CommonUtil.setProductParamValue(productID.toString(), "IS_BUNDLED", "true");;
				}
			}

			row = new Row("ADSProductParams");
			row.set("PRODUCT_ID", CommonUtil.getProductId());
			row.set("PARAM_NAME","IS_BUNDLED_DETAILS_LOADED");
			row.set("PARAM_VALUE","true");
			dataObject.addRow(row);
			logger.info("Bundled product details adding " + columnValues.toString());

			// All IS_BUNDLED rows and the loaded flag are inserted in a single add call.
			CommonUtil.getPersistenceLite().add(dataObject);
			CommonUtil.setProductParamValue(CommonUtil.getProductId().toString(), "IS_BUNDLED_DETAILS_LOADED", "true");;


		} catch(Exception e){
			logger.log(Level.INFO,"Error while load loadBundledProductDetails : ",e);
		}
	}

	/**
	 * A value already saved as node.http.local.port wins; otherwise the port comes from
	 * elasticsearch.yml.
	 */
	public static int getHttpPort() {
		return (getESProperty("node.http.local.port") != null) ? Integer.parseInt(getESProperty("node.http.local.port")) : getESHttpPort();
	}

	/**
	 * Reads http.port from the yml and writes it into the properties file as node.http.local.port.
	 * A missing key gives 9200, which is saved too; an unreadable file or non-numeric port returns
	 * 9200 without saving.
	 */
	private static int getESHttpPort()  {
		int port = 9200;
		InputStream fileStream = null;
		try {
			Properties yamlProps = new Properties();
			fileStream = new FileInputStream(esConfigPath + File.separator +"elasticsearch.yml" );
			yamlProps.load(fileStream);
			port = yamlProps.getProperty("http.port")!=null ? Integer.parseInt(yamlProps.getProperty("http.port")) : 9200;
			saveHttpPortToFile(port);
		} catch (Exception ignored) {
			logger.log(Level.INFO,"Error while read http port from elasticsearch.yml");
		} finally {
			try {
				if(fileStream != null){
					fileStream.close();
				}
			} catch (Exception e) {
				logger.log(Level.INFO,"", e);
			}
		}
		return port ;
	}

	public static boolean isWindowsOS() {
		return isWindows;
	}


	/**
	 * Returns an empty string when the file cannot be read and null when it is read but lacks the
	 * key.
	 */
	public static String getPropertyValue(String filePath, String propertyName) {
		String value = "";
		Properties prop = new Properties();
		InputStream input = null;
		try {
			input = new FileInputStream(filePath);
			prop.load(input);
			value = prop.getProperty(propertyName);
		} catch (IOException ex) {
			logger.log(Level.WARNING,"", ex);
		} finally {
			if (input != null) {
				try {
					input.close();
				} catch (IOException e) {
					logger.log(Level.WARNING,"", e);
				}
			}
		}
		return value;
	}

	public static boolean saveHttpPortToFile(int httpPort) {
		return savePropertiesToFile(esPropertiesFilePath, "node.http.local.port", String.valueOf(httpPort));
	}

	/**
	 * Loads the file fresh rather than using esProperties, sets one key and stores the whole set;
	 * Properties.store drops existing comments and key order. The result is true in every case,
	 * since write failures are only logged by updateProperties.
	 */
	public static boolean savePropertiesToFile(String filepath,String property,String value) {
		Properties prop = ESUtils.loadProperties(filepath);
		prop.put(property, value);
		updateProperties(filepath,prop);
		ESStarter.reloadESProperties();
		return true;
	}

	public static void updateProperties(String filePath, Properties properties) {

		// FileOutputStream truncates the file at open, before store writes the new content.
		try (FileOutputStream fos = new FileOutputStream(filePath)) {
			properties.store(fos, "Properties file Updated");		} catch (IOException e) {
				logger.log(Level.INFO,"",e);
			}
	}

	/**
	 * Returns host:tcpPort, such as hostA:9300, only for an integrated, non-bundled node with a
	 * parent product; an empty string when the parent has no matching host row, and null otherwise
	 * or on a lookup error.
	 */
	public static String getUnicastHosts(boolean isBundled,ESConfiguration esconfig) {
		Object parentProductSeqNumber = null;
		Long parentProductId = null;
		try {
			parentProductSeqNumber = ESClusterUtil.getParentProductSeqNumber();
			if(parentProductSeqNumber == null){
				return null;
			}
		} catch (Exception e) {
			logger.log(Level.INFO,e.getMessage(),e);
		}

		if(esconfig.isIntegrated() && !isBundled){
			try {
				// The parent's sequence number locates its PRODUCT_ID, which together with the
				// current product name selects the host row.
				DataObject dObj = CommonUtil.getPersistenceLite().get("ADSProductDetails", new Criteria(Column.getColumn("ADSProductDetails","SEQUENCE_ID"),parentProductSeqNumber,0));
				parentProductId  = (Long) dObj.getFirstValue("ADSProductDetails", "PRODUCT_ID");
				String hostName = getHostNameFromADSProductDetails(parentProductId);
				return hostName.equals("") ? "" :  hostName+":"+esconfig.getTcpPort();
			} catch (Exception e) {
				logger.log(Level.INFO,e.getMessage(),e);
			}
		}else{
			return null;
		}
		return null;
	}

	/**
	 * Matches on both the current product name and the parent id; returns an empty string when no
	 * row exists or the query fails.
	 */
	private static String getHostNameFromADSProductDetails(long productId){
		Criteria crit =  new Criteria(Column.getColumn("ADSProductDetails", "INTEGRATED_PRODUCT_NAME"), CommonUtil.getProductName(), 0);
		crit = crit.and(new Criteria(Column.getColumn("ADSProductDetails", "PRODUCT_ID"), Long.valueOf(productId), 0));
		DataObject dO;
		try {
			dO = CommonUtil.getPersistenceLite().get("ADSProductDetails", crit);
			if(dO.isEmpty())
			{
				return "";
			}
			Row row  = dO.getRow("ADSProductDetails");
			return row.get("HOST").toString();
		} catch (Exception e) {
			logger.log(Level.INFO,"",e);
		}
		return "";
	}

	public static boolean saveHostNameToFile(String ip)  {
		return savePropertiesToFile(esPropertiesFilePath, "node.local.ip", ip);
	}

	public static boolean saveTcpPortToFile(int tcpPort) {
		return savePropertiesToFile(esPropertiesFilePath, "node.transport.local.port", String.valueOf(tcpPort));
	}

	public static boolean updateRestartAllowedValue(String value) {
		return savePropertiesToFile(esPropertiesFilePath, "allow_restart_on_ip_change", value);
	}

	public static boolean setSecurityEnableDisableToFile(Boolean enable){
		return savePropertiesToFile(esPropertiesFilePath,"node.security.enabled",String.valueOf(enable));
	}

	/**
	 * Bundled nodes share the fixed prefix int_; otherwise node.name from the properties is used,
	 * or null if absent.
	 */
	public static String getNodeNamePrefix(){
		if(isBundled)
			return  "int_";
		else
			return getESProperty("node.name");
	}

	/**
	 * Rewrites a text file in place under a file lock: each line that starts with a key is
	 * replaced in full by that key's value, other lines are kept, and keys not found add nothing.
	 * Example: key http.port mapped to "http.port: 9201" turns the line "http.port: 9200" into the
	 * new line. Returns false if no lock is obtained or any step throws.
	 */
	public static boolean editFile(String fileName, HashMap<String, String> valuesToBeUpdated) {
		FileLock lock = null;
		FileChannel channel = null;
		InputStream inputStream = null;
		BufferedReader bufferedReader = null;
		OutputStream outputStream = null;
		OutputStreamWriter outputStreamWriter = null;
		try {
			RandomAccessFile file = new RandomAccessFile(fileName, "rw");
			channel = file.getChannel();
			lock = FileUtil.getLockForFile(channel, fileName, false, true, 60000);

			// Without the lock nothing is read or written, so the file is left as it was.
			if (lock == null) {
				logger.severe("Failed to get lock on file. Not updating " + fileName);
				return false;
			}

			channel = channel.position(0);
			inputStream = Channels.newInputStream(channel);
			bufferedReader = new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8));
			// Presizes the buffer to the file size plus every replacement length to limit
			// reallocation.
			long capacity = channel.size();
			for (String searchText: valuesToBeUpdated.keySet()) {
				capacity += valuesToBeUpdated.get(searchText).length();
			}
			StringBuilder outputString = new StringBuilder( (int ) capacity);
			String line;
			while ((line = bufferedReader.readLine()) != null) {
				for (String searchText: valuesToBeUpdated.keySet()) {
					// Prefix matching means a key also hits longer keys that start with it, and
					// when several keys match, the first in HashMap iteration order wins.
					if (line.startsWith(searchText)) {
						line = valuesToBeUpdated.get(searchText);
						break;
					}
				}
				// Every line is rejoined with "\n", so CRLF endings become LF and the file always
				// ends with a newline.
				outputString.append(line).append("\n");
			}
			// Rewinding and truncating before writing keeps shorter output from leaving stale
			// bytes of the old content.
			channel = channel.position(0);
			file.setLength(0);
			outputStream = Channels.newOutputStream(channel);
			outputStreamWriter = new OutputStreamWriter(outputStream, StandardCharsets.UTF_8);
			outputStreamWriter.write(outputString.toString());
			outputStreamWriter.flush();
			return true;

		} catch (Exception e) {
			logger.severe("Edit failed for " + fileName + ": ");
			return false;
		} finally {
			// Lock release goes first so the file is unlocked before any of the stream closes run.
			if (channel != null && channel.isOpen()) {
				FileUtil.releaseLock(lock, channel, fileName);
			}
			if (inputStream != null ){
				try {
					inputStream.close();
				} catch (IOException e) {
					logger.log(Level.INFO,"Error While closing file connections : ", e);
				}
			}
			if(bufferedReader != null){
				try {
					bufferedReader.close();
				} catch (IOException e) {
					logger.log(Level.INFO,"Error While closing file connections : ", e);
				}
			}
			if(outputStream != null){
				try {
					outputStream.close();
				} catch (IOException e) {
					logger.log(Level.INFO,"Error While closing file connections : ", e);
				}
			}
			if(outputStreamWriter != null){
				try {
					outputStreamWriter.close();
				} catch (IOException e) {
					logger.log(Level.INFO,"Error While closing file connections : ", e);
				}
			}
		}
	}

	// Returns 0 when the host replies, 2 when the host is unknown, 1 otherwise
	public static int ping(String machine) {
		Runtime rt = Runtime.getRuntime();
		String pingCmd = "ping -c 1 " + machine;

		try {
			// Waits for ping to exit before reading, then reads only what is already buffered, up
			// to 65535 bytes; a reply is recognized by "ttl" in the lowercased output, and any
			// exception counts as 1.
			Process p = rt.exec(pingCmd);
			p.waitFor();

			InputStream i = p.getInputStream();
			byte[] b = new byte[65535];

			if (i.available() > 0) {
				i.read(b);
			}

			String r = new String(b);

			r = r.toLowerCase().trim();

			if (r.contains("ttl")) {
				return 0;
			} else if (!r.contains("could not find host")) {
				return 1;
			}
			return 2;
		} catch (Exception e) {
			return 1;
		}
	}

	/**
	 * Refreshes the client before checking liveness, so the check uses a new connection; a node
	 * found not running is started, and any failure is only logged.
	 */
	public static void checkElasticsearchServer() {
		try {
			ESStarter.refreshClientConnection();
			if (!ESStartupHandler.isESRunning()) {
				logger.info("Elassticsearch server is not alive. Going to start elasticsearch node...");
				ESHandler.startESNode();
			}
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Error while starting elasticsearch server ", e);
		}
	}
	/**
	 * Set at class load, so no refresh happens within the first 60 seconds after loading.
	 */
	private static long lastInitializedTime = System.currentTimeMillis();
	private static final Object LOCK = new Object();

	/**
	 * Only exceptions whose message reports a stopped I/O reactor are handled, and at most one
	 * refresh runs per 60 seconds across threads. Example: with the last refresh at time T, a
	 * failure at T+30s is ignored and one at T+70s refreshes and resets the time.
	 */
	public static void handleIOReactorStoppedException(Throwable exception) {
		if (exception != null && exception.getMessage() != null && exception.getMessage().contains("I/O reactor status: STOPPED")){
			synchronized (LOCK) {
				// Checking inside the lock makes threads that fail together trigger one refresh,
				// as later ones see the updated time.
				if (System.currentTimeMillis() - lastInitializedTime > 60000) {
					ESStarter.refreshClientConnection();
					lastInitializedTime = System.currentTimeMillis();
				}
			}
		}
	}
}
