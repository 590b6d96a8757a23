/*
 * Helper routines for an Elasticsearch cluster run by the product. They write node settings and
 * JVM option files from a NodeConfiguration, patch JAVA_HOME in launcher scripts, and read and
 * write rows in the ADSESClusterSettings table. They also decide whether a node's data could be
 * moved or replicated elsewhere. Removing data from a node sets replicas to zero, excludes the
 * node from allocation and polls shard counts until the node is empty, then restores replicas and
 * reloads the security configuration. Results are JSONObjects with STATUS and MESSAGE keys built
 * by responseBuilder, and the two temp-file writers are synchronized on the class.
 */
package com.calvodex.ads.fw.onpremise.elasticsearch.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceUtil;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.api.RestAPI;
import com.calvodex.ads.fw.api.RestAPIUtil;
import com.calvodex.ads.fw.onpremise.elasticsearch.ESConstants;
import com.calvodex.ads.fw.onpremise.elasticsearch.ESHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.cluster.ClusterConfigHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.node.BaseOSHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.node.NodeConfiguration;
import com.calvodex.ads.fw.onpremise.elasticsearch.node.NodeHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.security.ESSecurityHandler;
import com.calvodex.ads.fw.onpremise.elasticsearch.security.ESSecurityUtil;
import com.calvodex.ads.fw.onpremise.util.FileUtil;
import com.calvodex.ads.fw.service.util.ProductUniqueSeqGenerator;
import com.calvodex.ads.fw.util.CommonUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.nio.channels.Channels;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.FileUtils;
import org.elasticsearch.cluster.routing.RoutingNode;
import org.elasticsearch.cluster.routing.ShardRouting;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ESClusterUtil {
	/**
	 * Install root taken from the server.home system property; if the property is unset, string
	 * concatenation puts the text "null" at the start of every path built from it.
	 */
	public static final String PRODUCT_FOLDER_PATH = System.getProperty("server.home");
	private static Logger logger = Logger.getLogger("ESLogger");
	public static String esClusterPropertiesPath = PRODUCT_FOLDER_PATH + File.separator + "elasticsearch"
			+ File.separator + "config" + File.separator + "ADSFCluster.properties";
	/**
	 * Loaded once, when the class is initialised; an empty Properties stands in when the file is
	 * absent, so lookups such as getExcludeListFile then return null.
	 */
	private static Properties esClusterProperties = (new File(esClusterPropertiesPath)).exists() ? ESUtils
			.loadProperties(esClusterPropertiesPath) : new Properties();

	
	/**
	 * The configured prefix plus host name is lowercased, so "HOST1" and "host1" give the same
	 * node name.
	 */
	public static String getNodeNameByHostName(String hostName) {
		return (ESUtils.getNodeNamePrefix() + hostName).toLowerCase();
	}

	
	/**
	 * Reads PARAM_VALUE from the ADSProductParams row whose PARAM_NAME is PARENT_APP_SEQNO, and
	 * returns null when no such row exists.
	 */
	public static Object getParentProductSeqNumber() throws DataAccessException {
		Criteria crit = new Criteria(Column.getColumn("ADSProductParams", "PARAM_NAME"), "PARENT_APP_SEQNO", 0);
		DataObject dObj = CommonUtil.getPersistence().get("ADSProductParams", crit);
		if (!dObj.isEmpty()) {
			return dObj.getFirstValue("ADSProductParams", "PARAM_VALUE");
		}
		return null;
	}

	
	/**
	 * Uses the same text for both keys, so responseBuilder("Success") gives STATUS "Success" and
	 * MESSAGE "Success".
	 */
	public static JSONObject responseBuilder(String message) {
		return responseBuilder(message, message);
	}

	
	/**
	 * A JSONException on put is only logged, so the returned object may lack a key, but it is
	 * never null.
	 */
	public static JSONObject responseBuilder(String status, String message) {
		JSONObject obj = new JSONObject();
		try {
			obj.put("STATUS", status);
			obj.put("MESSAGE", message);
		} catch (JSONException e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
		return obj;
	}

	
	/**
	 * Returns the empty string when the local host cannot be resolved; callers build node names
	 * and unicast host entries from this value.
	 */
	public static String getLocalHostName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (UnknownHostException e) {
			logger.log(Level.INFO, "", e);
			return "";
		}
	}

	
	/**
	 * Passes the arguments to PersistenceUtil.isPortFree in port-then-host order.
	 */
	public static boolean isPortAvailable(String hostName, Integer port) {
		return PersistenceUtil.isPortFree(port, hostName);
	}

	/**
	 * When not bundled, tag names come from the product name. When bundled, every ADSProducts
	 * row's TAG_NAME is lowercased and joined with commas, so rows X and Y give "x,y". Any failure
	 * falls back to the raw product name.
	 */
	public static String getComponent() {
		String productName = CommonUtil.getProductName();
		if (!ESUtils.isBundled) {
			return getTagName(productName);
		} else {
			StringBuilder component = new StringBuilder();

			SelectQuery sq = new SelectQueryImpl(Table.getTable("ADSProducts"));
			// A null table with "*" selects all columns.
			sq.addSelectColumn(Column.getColumn(null, "*"));

			com.adventnet.persistence.Persistence per = null;
			try {
				per = CommonUtil.getPersistenceLite();
				com.adventnet.persistence.DataObject dO = per.get(sq);
				Iterator itr = dO.getRows("ADSProducts");
				while (itr.hasNext()) {
					Row row = (Row) itr.next();
					component.append(row.get("TAG_NAME").toString().toLowerCase());

					// The separator is added only between entries, so the result has no trailing
					// comma.
					if (itr.hasNext()) {
						component.append(",");
					}
				}
				logger.info("components are " + component);
			} catch (Exception e) {
				logger.log(Level.INFO, e.getMessage(), e);
				return productName;
			}
			return component.toString();
		}
	}

	/**
	 * Maps each comma-separated product name to its tag name through its product ID, lowercases it
	 * and joins the results with commas. Any lookup failure gives an empty result rather than a
	 * partial one.
	 */
	public static String getTagName(String productName) {
		if (productName.equals("")) {
			return "";
		}
		String abbreviation = "";
		try {
			String[] products = productName.split(",");
			for (String product : products) {
				abbreviation = abbreviation + CommonUtil.getProductTagName(CommonUtil.getProductId(product)).toLowerCase();
				abbreviation += ",";
			}
			// A string made only of commas splits into an empty array and leaves abbreviation
			// empty; this check keeps substring from running on it. In every other case it strips
			// the comma added after the last tag.
			if (products.length > 0) {
				abbreviation = abbreviation.substring(0, abbreviation.length() - 1);
			}
			return abbreviation;
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
			return "";
		}
	}


	
	/**
	 * Returns false when ADSProductDetails has no row for the parent sequence number. Otherwise it
	 * calls the parent product's PRODUCT_INTEGRATION_INFO REST API with action IS_INTEGRATED plus
	 * this product's name and sequence number, and reads the reply text as a boolean. Any
	 * exception gives false.
	 */
	public static boolean isIntegratedWithParentProduct() {

		Object parentProduct = null;

		try {

			parentProduct = getParentProductSeqNumber();
			Criteria crit = new Criteria(Column.getColumn("ADSProductDetails", "SEQUENCE_ID"), parentProduct, 0);
			DataObject dobj = CommonUtil.getPersistenceLite().get("ADSProductDetails", crit);
			if (dobj.isEmpty()) {
				return false;
			} else {
				Properties params = new Properties();

				params.setProperty("PRODUCT_NAME", CommonUtil.getProductName());
				params.setProperty("ACTION", "IS_INTEGRATED");
				params.setProperty("PRODUCT_SEQ_NO", ProductUniqueSeqGenerator.getCurrentSeqNumber());

				RestAPI api = new RestAPI();

				api.execute(RestAPIUtil.getAPIId((Long) dobj.getFirstValue("ADSProductDetails", "PRODUCT_ID"),
						"PRODUCT_INTEGRATION_INFO"), params);

				

				logger.info("Response from  Parent Product :" + api.getResponseText());

				// Boolean.parseBoolean is true only for "true" in any case, so any other reply
				// text counts as not integrated.
				return Boolean.parseBoolean(api.getResponseText());
			}
		} catch (Exception e) {
			logger.log(Level.INFO, "Error while checking productIntegration :  ", e);
			return false;
		}
	}

	
	/**
	 * Always edits in Windows mode, since the target is the sgadmin.bat script in the tools folder
	 * of the plugin named by searchguard.path.name.
	 */
	public static boolean editSGAdminFile(String javaHome) throws IOException {
		String fileName = ESUtils.esFolderPath + File.separator + "plugins" + File.separator + ESUtils.getESProperty("searchguard.path.name") + File.separator
				+ "tools" + File.separator + "sgadmin.bat";
		return editScriptFile(javaHome, fileName, "Windows");
	}

	
	/**
	 * Edits only on Windows and only when elasticsearch.in.bat exists; in every other case it
	 * reports true without touching any file.
	 */
	public static boolean editLocalElasticsearchScriptFile(String javahome) throws IOException {
		if (System.getProperty("os.name").contains("Windows")) {
			String fileName = ESUtils.esFolderPath + File.separator + "bin" + File.separator + "elasticsearch.in.bat";
			File tempFile = new File(fileName);
			if (tempFile.exists()) {
				return editScriptFile(javahome, fileName, "Windows");
			}
		}
		return true;
	}

	
	/**
	 * Reads the whole file into memory, replaces only the first matching JAVA_HOME line, then
	 * rewrites the file in place. An empty javaHome selects the jre folder relative to the script.
	 * Returns whether a line was replaced, and the file is rewritten even when none matched.
	 */
	public static boolean editScriptFile(String javaHome, String fileToEdit, String os) throws IOException {
		boolean flag = false;
		BufferedReader br = null;
		BufferedWriter bw = null;

		try {
			ArrayList<String> lines = new ArrayList<String>();

			br = new BufferedReader(new FileReader(fileToEdit));

			String line;
			while ((line = br.readLine()) != null) {
				
				if (os.contains("Windows")) {
					// flag stops matching after the first hit, so later JAVA_HOME lines stay as
					// they are.
					if (line.contains("SET JAVA_HOME=") && !flag) {
						if (javaHome.equals("")) {
							line = "SET JAVA_HOME=%~dp0..\\jre";
						} else {
							line = "SET JAVA_HOME=" + javaHome;
						}
						flag = true;
					}
				} else {
					// The whole line is replaced, so any text before JAVA_HOME=, such as an export
					// keyword, is dropped; editScriptFileForJavaHome keeps that prefix.
					if (line.contains("JAVA_HOME=") && !flag) {
						if (javaHome.equals("")) {
							line = "JAVA_HOME=$ES_HOME/../jre";
						} else {
							line = "JAVA_HOME=" + javaHome;
						}
						flag = true;
					}

				}

				lines.add(line);

			}

			// recreate the file
			bw = new BufferedWriter(new FileWriter(fileToEdit));
			// newLine writes the running platform's line separator, so the file's line endings
			// follow the OS this code runs on.
			for (String writeLine : lines) {
				bw.write(writeLine);
				bw.newLine();
				bw.flush();
			}

		} finally {

			// Reader and writer are closed in separate try blocks, so a failure closing one does
			// not skip the other.
			try {
				if (br != null) {
					br.close();
				}
			} catch (IOException e) {
				logger.log(Level.INFO, "", e);
			}

			try {
				if (bw != null) {
					bw.close();
				}
			} catch (IOException e) {
				logger.log(Level.INFO, "", e);
			}
		}

		return flag;
	}

	/**
	 * Writes CONFIG_TEMP_FILE_PATH in two parts: first every key from NODE_SETTINGS_FILE_PATH,
	 * then the cluster, discovery, role, path, network, port and attribute lines taken from prop.
	 * Returns false if the base settings fail or on an I/O error, and the temp file may then be
	 * left partly written.
	 */
	public static synchronized Boolean createESConfigFile(NodeConfiguration prop) {
		PrintWriter writer = null;

		try {
			try {
				// A leftover temp file is deleted first; a failure here is only logged, and the
				// PrintWriter below truncates the file anyway.
				File tempFile = new File(ESConstants.CONFIG_TEMP_FILE_PATH);
				if (tempFile.exists()) {
					org.apache.commons.io.FileUtils.forceDelete(tempFile);
				}
			} catch (Exception e1) {
				logger.log(Level.INFO, e1.getMessage(), e1);
			}

			writer = new PrintWriter(ESConstants.CONFIG_TEMP_FILE_PATH, "UTF-8");
			try {
				String fileName = ESConstants.NODE_SETTINGS_FILE_PATH;
				Properties allSettings = ESUtils.loadProperties(fileName);
				Set<Object> keys = allSettings.keySet();
				for (Object key : keys) {
					String settingName = (String) key;
					

					String value = allSettings.getProperty(settingName);
					// These two settings are written as a YAML list. The stored value is ignored,
					// and a single "- DN" item is taken from the node or host certificate instead.
					if (settingName.equalsIgnoreCase("searchguard.nodes_dn")) {
						writer.println(settingName + ": ");
						writer.println("- " + ESSecurityUtil.getNodeCertificateDN());
					} else if (settingName.equalsIgnoreCase("searchguard.authcz.admin_dn")) {
						writer.println(settingName + ": ");
						writer.println("- " + ESSecurityUtil.getHostCertificateDN());
					} else {
						// Double quotes are stripped from every other value, so a stored "abc" in
						// quotes is written as abc.
						writer.println(settingName + ": " + value.replace("\"", ""));
					}

				}
			} catch (Exception e) {
				logger.log(Level.SEVERE, " createESConfigFile Exception ", e);
				return false;
			}

			
			writer.println("cluster.name: " + ESUtils.getESProperty("node.transport.clustername"));
			writer.println("discovery.zen.ping.unicast.hosts: [" + getUnicastHosts(prop) + "]");
			writer.println("node.name: " + prop.getNodeName());
			writer.println("node.master: " + prop.getIsMaster());
			writer.println("node.data: " + prop.getIsData());
			writer.println("node.ingest: " + prop.getIsIngest());

			// On Windows the host name itself becomes network.host, and data and log paths are
			// relative. Elsewhere the name is resolved to an IP, and an unresolvable name throws
			// UnknownHostException, which is caught below as an IOException.
			if (prop.getOS().equalsIgnoreCase("Windows")) {
				writer.println("path.data: \"./../elasticsearch/data\"");
				writer.println("path.logs: \"./../elasticsearch/logs\"");
				writer.println("network.host: " + prop.getHostName());
			}

			else {

				writer.println("network.host: " + InetAddress.getByName(prop.getHostName()).getHostAddress());
			}

			// -1 marks an unset TCP port, and the transport.tcp.port line is then left out.
			if (prop.getTcpPort() != -1) {
				writer.println("transport.tcp.port: " + prop.getTcpPort());
			}

			writer.println("node.attr." + prop.getComponent() + ": " + "true");

			writer.println("node.attr.location: " + prop.getDirectory());

			writer.println("node.attr.hostname: " + prop.getHostName());

			writer.println("discovery.zen.minimum_master_nodes: 1");

			// Closing here flushes the output before true is returned; the close in finally then
			// has no further effect.
			writer.close();

			return true;

		} catch (IOException e) {

			logger.log(Level.SEVERE, e.getMessage(), e);
			return false;

		} finally {
			if (writer != null) {
				writer.close();
			}
		}
	}

	/**
	 * Builds a comma-separated list of quoted entries: first an optional remote entry whose port
	 * defaults to 9300 when it is -1, then the local host name with its stored TCP port if one is
	 * recorded. A remote R with no port and local host H stored with 9301 give "R:9300","H:9301".
	 */
	private static String getUnicastHosts(NodeConfiguration prop) {
		String unicastHosts = "";
		if (!prop.getRemoteProductIP().equalsIgnoreCase("")) {
			if (prop.getRemoteProductTcpPort() != -1) {
				unicastHosts = "\"" + prop.getRemoteProductIP() + ":" + prop.getRemoteProductTcpPort() + "\",";
			} else {
				unicastHosts = "\"" + prop.getRemoteProductIP() + ":" + "9300" + "\",";
			}
		}

		String localhostName = getLocalHostName();
		String localMachine = localhostName;

		int localhostTcpPort = getLocalHostTcpPort(getLocalhostNodeName());
		if (localhostTcpPort != -1) {
			localMachine = localhostName + ":" + localhostTcpPort;
		}

		unicastHosts = unicastHosts + "\"" + localMachine + "\"";

		return unicastHosts;
	}

	/**
	 * Returns the TCP_PORT of the ADSESNodeDetails row for this node name, or -1 when no row
	 * exists or the lookup fails.
	 */
	private static int getLocalHostTcpPort(String nodeName) {

		int port = -1;
		try {
			DataObject dObj = CommonUtil.getPersistenceLite()
					.get("ADSESNodeDetails",
							new Criteria(Column.getColumn("ADSESNodeDetails", "NODE_NAME"),
									nodeName, 0, false));

			if (dObj.isEmpty()) {
				return port;
			}

			Row row = dObj.getRow("ADSESNodeDetails");
			return (Integer) row.get("TCP_PORT");
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
			return port;
		}

	}

	public static String getLocalhostNodeName() {
		return getNodeNameByHostName(getLocalHostName()).toLowerCase();
	}

	/**
	 * Copies JVM_FILE_PATH into JVM_TEMP_FILE_PATH. It drops blank lines and lines starting with
	 * -server, and it sets -Xms and -Xmx to the heap size in MB. The heap size is multiplied by
	 * 1024, so 1.5 gives -Xms1536m and -Xmx1536m, and longValue drops any fractional MB.
	 */
	public static synchronized boolean createJVMOptionFile(NodeConfiguration prop) {
		BufferedReader reader = null;
		BufferedWriter writer = null;

		boolean isSuccess = true;

		String line;

		Float heapInMB = prop.getHeapSize() * 1024.0F;

		try {

			File tempFile = new File(ESConstants.JVM_TEMP_FILE_PATH);
			if (tempFile.exists()) {
				FileUtils.forceDelete(tempFile);
			} else {
				logger.info("file does not exist : " + ESConstants.JVM_TEMP_FILE_PATH);
			}
		} catch (Exception e1) {
			logger.log(Level.INFO, e1.getMessage(), e1);
		}

		try {

			reader = new BufferedReader(new FileReader(ESConstants.JVM_FILE_PATH));
			writer = new BufferedWriter(new FileWriter(ESConstants.JVM_TEMP_FILE_PATH));

			while ((line = reader.readLine()) != null) {

				// A heap size of zero or less keeps the original -Xms and -Xmx lines.
				if (heapInMB > 0) {
					if (line.startsWith("-Xms")) {
						line = "-Xms" + heapInMB.longValue() + "m";

					}
					if (line.startsWith("-Xmx")) {
						line = "-Xmx" + heapInMB.longValue() + "m";
					}
				}
				// Lines end in "\n" whatever the OS.
				if (!line.equalsIgnoreCase("") && !line.startsWith("-server")) {
					writer.write(line + "\n");
				}
			}

		} catch (Exception e1) {
			// A read or write failure makes the result false, and the temp file may then be partly
			// written.
			isSuccess = false;
			logger.log(Level.INFO, e1.getMessage(), e1);
		}

		finally {
			try {
				if (reader != null) {
					reader.close();
				}
			} catch (IOException ex) {
			}
			try {
				if (writer != null) {
					writer.close();
				}
			} catch (IOException ex) {
			}
		}

		return isSuccess;
	}

	public static String getExcludeListFile() {
		return esClusterProperties.getProperty("cluster.exclude_file_path");
	}

	/**
	 * Stops at the first failed check. A non-Success IP check is returned as it is, and a missing
	 * STATUS key is only logged and treated as a pass. A failed JRE check falls back to the
	 * product JRE check, and only when both fail is the node status set to 3 with the JRE error.
	 */
	public static org.json.JSONObject validateProperties(NodeConfiguration prop, BaseOSHandler esOSHandler)
			throws Exception {
		JSONObject response = esOSHandler.checkIPconfig(prop);
		try {
			if (!response.getString("STATUS").equalsIgnoreCase("Success")) {
				return response;
			}
		} catch (JSONException e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
		boolean isJRECompatible = esOSHandler.javaCompatibilityCheck(prop);
		if (!isJRECompatible) {
			boolean productJreCompatible = esOSHandler.checkProductJRECompatibility(prop);
			if (!productJreCompatible) {
				prop.updateStatus(3,
						ESConstants.ErrorCodes.JRE_NOT_COMPATIBLE.getError());
				return responseBuilder("Failed", ESConstants.ErrorCodes.JRE_NOT_COMPATIBLE.getError());
			}
		}
		return responseBuilder("Success");
	}

	/**
	 * Takes the text from 12 characters after the start of "java.home" (the 9-character key plus
	 * three more) up to 4 characters before "java.io.tmpdir". It then expands the short folder
	 * names Progra~1 and Progra~2. Any index error returns "".
	 */
	public static String getRemoteMachineJavaHome(String responseFromServer) {
		try {
			String javaHome = responseFromServer
					.substring(responseFromServer.indexOf("java.home") + 12, responseFromServer.indexOf("java.io.tmpdir") - 4).trim();
			if (javaHome.contains("Progra~1")) {
				javaHome = javaHome.replace("Progra~1", "Program Files");
			} else if (javaHome.contains("Progra~2")) {
				javaHome = javaHome.replace("Progra~2", "Program Files (x86)");
			}
			return javaHome;
		} catch (Exception e) {
			return "";
		}

	}

	/**
	 * Edits two scripts for the given OS one after the other; the second is edited only if a
	 * JAVA_HOME line was replaced in the first.
	 */
	public static boolean editElasticsearchScriptFile(String javaHome, String os) throws IOException {
		if (os.contains("Windows")) {
			String filename = ESUtils.getESPath() + File.separator + "bin" + File.separator + "WindowsActionHandler.bat";
			if (editScriptFileForJavaHome(javaHome, filename, os)) {
				filename = ESUtils.getESPath() + File.separator + "bin" + File.separator + "WindowsActionHandler.in.bat";
				return editScriptFileForJavaHome(javaHome, filename, os);
			} else {
				return false;
			}
		} else {
			String filename = ESUtils.getESPath() + File.separator + "bin" + File.separator + "LinuxActionHandler.sh";
			if (editScriptFileForJavaHome(javaHome, filename, os)) {
				filename = ESUtils.getESPath() + File.separator + "bin" + File.separator + "LinuxActionHandlerHelper.sh";
				return editScriptFileForJavaHome(javaHome, filename, os);
			} else {
				return false;
			}
		}

	}

	/**
	 * Locks the file through its channel, reads every line, replaces the first JAVA_HOME
	 * assignment, then truncates the file and writes the buffer back through the same channel. If
	 * no lock is obtained it closes the file and returns false without editing. On non-Windows it
	 * keeps everything up to the last '=' and replaces only the value, so "export JAVA_HOME=/old"
	 * becomes "export JAVA_HOME=/new".
	 */
	public static boolean editScriptFileForJavaHome(String javaHome, String oldFileName, String os)
			throws IOException {
		RandomAccessFile file = new RandomAccessFile(oldFileName, "rw");
		FileChannel channel = file.getChannel();
		
		FileLock lock = FileUtil.getLockForFile(channel, oldFileName);
		if (lock == null) {
			logger.severe("Failed to get the lock for file " + oldFileName);
			file.close();
			return false;
		}
		boolean flag = false;
		BufferedReader br = null;
		BufferedWriter bw = null;
		InputStream inputStream = Channels.newInputStream(channel);
		OutputStream outputStream = Channels.newOutputStream(channel);
		StringBuilder stringBuilder = new StringBuilder();

		try {
			br = new BufferedReader(new InputStreamReader(inputStream));
			bw = new BufferedWriter(new OutputStreamWriter(outputStream));

			String line;
			while ((line = br.readLine()) != null) {
				
				if (os.contains("Windows")) {
					if (line.contains("SET JAVA_HOME=") && !flag) {
						if (javaHome.equals("")) {
							line = "SET JAVA_HOME=%~dp0..\\jre";
						} else {
							line = "SET JAVA_HOME=" + javaHome;
						}
						flag = true;
					}
				} else {

					if (line.contains("JAVA_HOME=") && !flag) {
						if (javaHome.equals("")) {
							line = line.substring(0, line.lastIndexOf("=") + 1) + "$ES_HOME/../jre";
						} else {
							line = line.substring(0, line.lastIndexOf("=") + 1) + javaHome;
						}
						flag = true;
					}
				}

				stringBuilder.append(line + "\n");
			}
			// Reading leaves the channel at end of file, so position is reset to 0 and the length
			// truncated; otherwise shorter new content would leave old trailing bytes behind.
			channel.position(0);
			file.setLength(0);
			bw.write(stringBuilder.toString());
			bw.flush();
		} catch (Exception e) {
			throw e;
		} finally {
			// The lock is released before the streams are closed.
			FileUtil.releaseLock(lock, channel, oldFileName);
			try {
				bw.close();
				br.close();
			} catch (IOException e) {
				logger.log(Level.WARNING, "Error", e);
			}
		}

		return flag;
	}

	/**
	 * Deletion is allowed at once when the host's node never started successfully, or when the
	 * node is not in the live list and so has no size. Otherwise at least one other live node must
	 * be able to take the node's document size while staying under the disk watermark.
	 */
	public static JSONObject checkDeletePossible(String nodeName, String productName, Boolean isBundled,
			String hostName) {

		logger.info("Checking if Delete is Possible for " + productName + " " + nodeName);

		if (hostName != null) {
			NodeConfiguration properties = NodeHandler.getNodeProperties(hostName);
			if (!properties.isSuccessfulStart()) {
				return responseBuilder("Success");
			}
		}
		logger.info("Getting size details");
		JSONObject sizeDetails = getSizeOfData(nodeName, productName);
		if (sizeDetails == null) {
			logger.info("Delete possible");
			return responseBuilder("Success", ESConstants.ErrorCodes.SIZE_DETAILS_NOT_AVAILABLE.getError());
		}
		logger.info("Size details " + sizeDetails);

		if (!checkIfAnyServerCanStore(nodeName, sizeDetails)) {
			return responseBuilder("Failed", ESConstants.ErrorCodes.NOT_ENOUGH_SPACE_ANY_NODE.getError());
		}

		return responseBuilder("Success");
	}

	/**
	 * Returns {"TOTAL_SIZE": DOCUMENTS_SIZE} for the live node whose name matches ignoring case,
	 * or null when none matches or a JSON read fails.
	 */
	public static JSONObject getSizeOfData(String nodeName, String productName) {

		JSONArray liveNodeDetails = NodeHandler.getLiveNodeDetails();
		JSONObject sizeDetails = new JSONObject();
		JSONObject nodeDetails;
		try {
			for (int i = 0; i < liveNodeDetails.length(); i++) {
				nodeDetails = liveNodeDetails.getJSONObject(i);
				if (nodeName.equalsIgnoreCase(nodeDetails.getString("NODE_NAME"))) {
					sizeDetails.put("TOTAL_SIZE", nodeDetails.get("DOCUMENTS_SIZE"));
					return sizeDetails;
				}
			}

		} catch (JSONException e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
		return null;
	}

	/**
	 * Reverse-resolves the address. A dotted name whose first label is not a number is cut to that
	 * label, so srv.domain becomes srv. An undotted name is returned as it is. A dotted result
	 * starting with a number, and an unknown host, both return the input.
	 */
	public static String resolveHostName(String hostIP) {

		try {
			InetAddress address = InetAddress.getByName(hostIP);
			String hostAddress = address.getHostName();
			if (hostAddress.contains(".")) {
				try {
					Integer.parseInt(hostAddress.substring(0, hostAddress.indexOf(".")));
				} catch (Exception e) {
					hostAddress = hostAddress.substring(0, hostAddress.indexOf("."));
					return hostAddress;
				}
			} else {
				return hostAddress;
			}
		} catch (UnknownHostException e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}

		return hostIP;
	}

	/**
	 * Skips the node being removed and returns true at the first other live node for which
	 * checkIfServerCanStore succeeds; an entry with a JSON error is skipped.
	 */
	private static Boolean checkIfAnyServerCanStore(String nodeName, JSONObject sizeDetails) {

		JSONArray liveNodes = NodeHandler.getLiveNodeDetails();
		for (int i = 0; i < liveNodes.length(); i++) {
			try {
				if (liveNodes.getJSONObject(i).getString("NODE_NAME").equalsIgnoreCase(nodeName)) {
					continue;
				} else {
					if (checkIfServerCanStore(liveNodes.getJSONObject(i), sizeDetails).getString("STATUS")
							.equalsIgnoreCase("Success")) {
						return true;
					}
				}
			} catch (JSONException e) {
				logger.log(Level.INFO, e.getMessage(), e);
			}
		}
		return false;
	}

	/**
	 * Disk figures are multiplied by 1024 to match the document size, so projected use is (data +
	 * used*1024) / (total*1024) * 100. With total 100, available 40 and data 10240, used is 60 and
	 * the result is (10240+61440)/102400*100 = 70. On Success, MESSAGE carries this percentage as
	 * text. Returns null if a key is missing.
	 */
	public static JSONObject checkIfServerCanStore(JSONObject nodeDetails, JSONObject sizeDetails) {
		double totalSpace = 0;
		double usedSpace = 0;
		double freeSpace = 0;
		try {
			totalSpace = nodeDetails.getDouble("TOTAL");
			freeSpace = nodeDetails.getDouble("AVAILABLE");
			usedSpace = totalSpace - freeSpace;
			double dataToBeMoved = sizeDetails.getDouble("TOTAL_SIZE");
			double usedPercentage = ((dataToBeMoved + (usedSpace * 1024)) / (totalSpace * 1024)) * 100;
			// The cast truncates, so 79.9 is compared as 79, and use equal to the watermark fails.
			if ((int) usedPercentage < ClusterConfigHandler.getEsDiskWatermark()) {
				return responseBuilder("Success", String.valueOf(usedPercentage));
			} else {
				return responseBuilder("Failed");
			}
		} catch (JSONException e) {
			logger.log(Level.INFO, e.getMessage(), e);
			return null;
		}
	}

	/**
	 * Returns true at once if the node never started. Otherwise it sets replicas to 0, deletes the
	 * searchguard index, marks the node as removing data and excludes it from allocation, then
	 * polls every 20 seconds. Returns true only once the node holds no shards and no unassigned
	 * shards remain.
	 */
	public static boolean removeDataFromNode(String hostName, String nodeName, String productName) {

		Integer count = 0;
		boolean isFlushed = false;
		try {
			NodeConfiguration properties = NodeHandler.getNodeProperties(hostName);
			if (!properties.isSuccessfulStart()) {
				return true;
			}
			handleReplicaSetting(true);
			ESHandler.deleteIndex("searchguard");
			NodeConfiguration.updateStatusByNodename(nodeName,
					"ads.elasticsearch.node.loading_removingdatafromselectednode");
			ClusterConfigHandler.addNodeTobeExcluded(nodeName, false);
			ClusterConfigHandler.applyRoutingAllocationExcludeSetting();
			String nodeId = NodeHandler.getNodeIdMap().get(nodeName);

			Integer currentShards = ESHandler.getShardCount(nodeId);
			int previousShards = 0;
			if (currentShards != null) {
				previousShards = currentShards;
			}

			// A null node ID skips the loop. An unchanged shard count raises count and a changed
			// one resets it. After 3 unchanged polls, about 60 seconds, removal fails unless
			// shards are still relocating or delayed unassigned.
			while (!isFlushed && (nodeId != null)) {
				Thread.sleep(20000);
				currentShards = ESHandler.getShardCount(nodeId);
				isFlushed = (currentShards < 1);
				
				JSONObject shardDetails = ESHandler.getShardDetails();
				int relocatingShards = shardDetails.getInt("RELOCATING_SHARDS");
				int delayedUnassignedShards = shardDetails.getInt("DELAYED_UNASSIGNED_SHARDS");
				logger.severe("Number of shards:" + nodeName + ESHandler.getShardCount(nodeId));
				// When the node is empty and nothing is moving, continue returns to the loop test,
				// which then exits because isFlushed is true.
				if (isFlushed && (relocatingShards == 0) && (delayedUnassignedShards == 0)) {
					continue;
				} else if (currentShards.intValue() != previousShards) {
					previousShards = currentShards;
					count = 0;
				} else {
					count++;
				}

				if (count.equals(3)) {

					// These reads come from the same shardDetails snapshot taken in this round, so
					// they repeat the values read above.
					relocatingShards = shardDetails.getInt("RELOCATING_SHARDS");
					delayedUnassignedShards = shardDetails.getInt("DELAYED_UNASSIGNED_SHARDS");
					if (relocatingShards > 0 || delayedUnassignedShards > 0) {
						count = 0;
					} else {
						// Data Removal Failed
						NodeConfiguration.updateStatusByNodename(nodeName,
								ESConstants.ErrorCodes.ERROR_REMOVING_DATA.getError());
						return false;
					}
				}
			}

			// These details are read again after the relocation wait below, so the unassigned
			// check that follows uses the state from after that wait.
			JSONObject shardDetails = ESHandler.getShardDetails();
			if (shardDetails.getInt("RELOCATING_SHARDS") != 0) {
				do {
					Thread.sleep(20000);
				} while (ESHandler.getShardDetails().getInt("RELOCATING_SHARDS") != 0);
				shardDetails = ESHandler.getShardDetails();
			}
			logger.info("Shard details after removing: " + shardDetails);
			// UNASSIGNED_SHARDS is compared as text with "0", so any other value fails the
			// removal.
			if (!shardDetails.getString("UNASSIGNED_SHARDS").equalsIgnoreCase("0")) {
				return false;
			}

			return true;
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception in removeDataFromNode" + e.getMessage(), e);
		} finally {
			// Runs on every path out of the try, including the early return for a node that never
			// started, so replicas are restored and security configuration reloaded even then.
			handleReplicaSetting(false);
			ESSecurityHandler.loadConfiguration();
		}
		return false;
	}

	/**
	 * Applies the replica count stored in ADSESClusterSettings to all indices.
	 */
	private static void handleReplicaSetting(Boolean toRemove) {
		handleReplicaSetting(toRemove, "_all",
				getColumnValueFromDB("ADSESClusterSettings", "SETTING_NAME", "replica", "VALUE", 0));
	}

	/**
	 * Acts only when the stored replica count is above 0. Removal sets replicas to 0. Restoring
	 * sets the stored value and falls back to 0 through the three-argument updateSettings if that
	 * fails. The stored value must parse as an integer; a NumberFormatException is not caught
	 * here.
	 */
	private static void handleReplicaSetting(Boolean toRemove, String indexName, String replicaValue) {
		JSONObject response;
		try {
			if (Integer.parseInt(replicaValue) > 0) {
				if (toRemove) {

					ClusterConfigHandler.updateSettings(ClusterConfigHandler.replica, "0", indexName, false);
				} else {
					response = ClusterConfigHandler.updateSettings(ClusterConfigHandler.replica, replicaValue,
							indexName, false);
					if (!response.getString("STATUS").equals("Success")) {
						ClusterConfigHandler.updateSettings(ClusterConfigHandler.replica, "0", indexName);
					}
				}
			}
		} catch (JSONException e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}

	}

	/**
	 * Returns the requested column of the first matching row as a string, or "" when no row
	 * matches or the lookup fails; queryConstants is passed to Criteria as the comparison.
	 */
	public static String getColumnValueFromDB(String tableName, String columnName, String columnValue,
			String columnValueToGet, int queryConstants) {
		String response = "";
		DataObject dO;
		try {
			dO = CommonUtil.getPersistenceLite().get(tableName,
					new Criteria(Column.getColumn(tableName, columnName), columnValue, queryConstants));
			Iterator itr = dO.getRows(tableName);
			if (itr.hasNext()) {
				Row row = (Row) itr.next();
				response = row.get(columnValueToGet).toString();
			}
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
		return response;
	}

	public static JSONObject inactiveNodesCount() throws JSONException {
		return inactiveNodesCount(true);
	}

	/**
	 * When alertForNodeStatus is not "true", returns Success with the ALERT_NOT_ACTIVATED message.
	 * Otherwise it counts inactive nodes and returns the count as MESSAGE text.
	 */
	public static JSONObject inactiveNodesCount(Boolean checkNotified) throws JSONException {
		DataObject dataObj = null;
		String showAlert = getColumnValueFromDB("ADSESClusterSettings", "SETTING_NAME",
				"alertForNodeStatus", "VALUE", 0);
		if (!showAlert.equalsIgnoreCase("true")) {
			JSONObject toReturn = new JSONObject();
			toReturn.put("STATUS", "Success");
			toReturn.put("MESSAGE", ESConstants.ErrorCodes.ALERT_NOT_ACTIVATED.getError());
			return toReturn;

		}

		int inactivenodes = 0;
		try {
			dataObj = CommonUtil.getPersistenceLite().get("ADSESNodeDetails", new Criteria(
					Column.getColumn("ADSESNodeDetails", "STATUS"), "ads.elasticsearch.node.inactive",
					0));
			Iterator itr = dataObj.getRows("ADSESNodeDetails");
			while (itr.hasNext()) {
				Row row = (Row) itr.next();
				// With checkNotified, only nodes not yet notified are counted, and each one is
				// marked notified and saved. So two newly inactive nodes give "2" on one call and
				// "0" on the next. Without checkNotified, every inactive node is counted and
				// nothing is updated.
				if (!Boolean.parseBoolean(row.get("NOTIFIED_FOR_STATUS").toString()) && checkNotified) {
					inactivenodes = inactivenodes + 1;
					row.set("NOTIFIED_FOR_STATUS", "true");
					dataObj.updateRow(row);
					CommonUtil.getPersistenceLite().update(dataObj);
				} else if (!checkNotified) {
					inactivenodes = inactivenodes + 1;
				}
			}

			String response = String.valueOf(inactivenodes);
			return responseBuilder("Success", response);
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
			return responseBuilder("Failed", "Failed");
		}

	}

	public static boolean checkForIPChange() {
		String ipUsedForElasticsearch = ESUtils.getESProperty("node.local.ip");
		try {
			if (ipUsedForElasticsearch.equalsIgnoreCase(CommonUtil.getIPAddress("localhost"))
					|| ipUsedForElasticsearch.equalsIgnoreCase("127.0.0.1")) {
				return false;
			}

			if (ipUsedForElasticsearch.equals("")) {
				logger.info("Couldn't get the IP used for elasticserch");
				return false;
			} else {
				logger.info("IP used for elasticsearch and current IP are different");
				return true;
			}
		} catch (Exception e) {
			logger.info("Couldn't get the IP used for elasticserch");
			return false;
		}

	}

	/**
	 * Reads VALUE from ADSESClusterSettings by SETTING_NAME, returning "" when no row matches.
	 */
	public static String getSettingValue(String columnValuetoGet) {
		return getColumnValueFromDB("ADSESClusterSettings", "SETTING_NAME", columnValuetoGet, "VALUE",
				0);
	}

	/**
	 * A mismatch between active primary and total shards is only logged and does not block the
	 * check. The maps built from all node details feed checkReplicaPossible. A null node list
	 * gives null maps, and the resulting exception ends in a Failed response.
	 */
	public static JSONObject canReplicateData() {
		JSONObject shardDetails = ESHandler.getShardDetails();
		try {
			if (shardDetails == null
					|| shardDetails.getInt("ACTIVE_PRIMARY_SHARDS") != shardDetails.getInt("TOTAL_SHARDS")) {
				logger.severe("Shard Details before Replica Check " + shardDetails);
			}
			JSONArray liveNodes = ESHandler.getAllNodeDetails();
			HashMap<String, Long> esSizeDetails = getESSizeDetailsMap(liveNodes);
			HashMap<String, Long> diskSizeDetails = getDiskSizeDetailsMap(liveNodes);
			HashSet<String> liveNodesMap = getLiveNodesMap(liveNodes);
			return checkReplicaPossible(esSizeDetails, diskSizeDetails, liveNodesMap);
		} catch (Exception e) {
			logger.log(Level.INFO, e.getMessage(), e);
			return responseBuilder("Failed");
		}
	}

	/**
	 * Maps node name to DOCUMENTS_SIZE; an entry missing a key is skipped, and a null list returns
	 * null.
	 */
	public static HashMap<String, Long> getESSizeDetailsMap(JSONArray liveNodeDetails) {
		HashMap<String, Long> esSizeDetails = new HashMap<>();
		JSONObject nodeDetails;
		if (liveNodeDetails == null) {
			return null;
		}
		for (int i = 0; i < liveNodeDetails.length(); i++) {
			try {
				nodeDetails = liveNodeDetails.getJSONObject(i);
				esSizeDetails.put(nodeDetails.getString("NODE_NAME"),
						nodeDetails.getLong("DOCUMENTS_SIZE"));
			} catch (JSONException e) {
				logger.log(Level.INFO, e.getMessage(), e);
			}
		}
		return esSizeDetails;
	}

	/**
	 * Keys are the node name with _TOTAL or _AVAILABLE appended, so node n1 gives n1_TOTAL and
	 * n1_AVAILABLE.
	 */
	public static HashMap<String, Long> getDiskSizeDetailsMap(JSONArray liveNodeDetails) {
		HashMap<String, Long> diskSizeDetails = new HashMap<>();
		JSONObject nodeDetails;
		if (liveNodeDetails == null) {
			return null;
		}
		for (int i = 0; i < liveNodeDetails.length(); i++) {
			try {
				nodeDetails = liveNodeDetails.getJSONObject(i);
				diskSizeDetails.put(nodeDetails.getString("NODE_NAME") + "_TOTAL",
						nodeDetails.getLong("TOTAL"));
				diskSizeDetails.put(nodeDetails.getString("NODE_NAME") + "_AVAILABLE",
						nodeDetails.getLong("AVAILABLE"));
			} catch (JSONException e) {
				logger.log(Level.INFO, e.getMessage(), e);
			}
		}
		return diskSizeDetails;
	}

	/**
	 * Collects names of nodes whose STATUS is ads.elasticsearch.node.active, ignoring case.
	 */
	public static HashSet<String> getLiveNodesMap(JSONArray nodeDetails) {
		HashSet<String> liveNodesMap = new HashSet<>();
		JSONObject node;
		if (nodeDetails == null) {
			return null;
		}
		for (int i = 0; i < nodeDetails.length(); i++) {
			try {
				node = nodeDetails.getJSONObject(i);
				if (node.getString("STATUS").equalsIgnoreCase("ads.elasticsearch.node.active")) {
					liveNodesMap.add(node.getString("NODE_NAME"));
				}
			} catch (JSONException e) {
				logger.log(Level.INFO, e.getMessage(), e);
			}
		}
		return liveNodesMap;
	}

	/**
	 * Greedy simulation: for each active node in set order, a target is chosen and the node's
	 * document size divided by 1024 is subtracted from the target's available space, so later
	 * choices see less room. Integer division means 1500 takes 1 off. The first node with no
	 * target fails, with the tooltip key as both STATUS and MESSAGE.
	 */
	private static JSONObject checkReplicaPossible(HashMap<String, Long> esSizeDetails,
			HashMap<String, Long> diskSizeDetails, HashSet<String> availableNodes) {
		String server;
		for (String currentNode : availableNodes) {
			server = getServerToStore(currentNode, esSizeDetails, diskSizeDetails, availableNodes);
			if (server != null) {
				diskSizeDetails.put(server + "_AVAILABLE", diskSizeDetails.get(server + "_AVAILABLE")
						- (esSizeDetails.get(currentNode) / 1024));
			} else {
				logger.severe("Replica not possible. Reason No node able to store data of " + currentNode + " "
						+ esSizeDetails);
				return responseBuilder(
						"ads.admin.serchenginemgmt.display.tooltip.ReplicaSettingNotAllowed");
			}
		}
		logger.info("Replica possible");
		return responseBuilder("Success");
	}

	/**
	 * Among the other active nodes that pass checkIfServerCanStore, picks the one with the highest
	 * projected use, the tightest fit still under the watermark. The strict > keeps the first node
	 * seen on a tie. Returns null when no node qualifies.
	 */
	private static String getServerToStore(String currentNode, HashMap<String, Long> esSizeDetails,
			HashMap<String, Long> diskSizeDetails, HashSet<String> liveNodes) {
		JSONObject nodeDetails = new JSONObject();
		HashMap<String, Double> usedDiskMap = new HashMap<>();
		double maxUsedDiskSpace = 0;
		String nodeName = null;
		try {
			JSONObject sizeDetails = new JSONObject();
			sizeDetails.put("TOTAL_SIZE", esSizeDetails.get(currentNode));
			for (String node : liveNodes) {
				if (node.equalsIgnoreCase(currentNode)) {
					continue;
				}
				// One nodeDetails object is reused, and both keys are overwritten for each
				// candidate.
				nodeDetails.put("TOTAL", diskSizeDetails.get(node + "_TOTAL"));
				nodeDetails.put("AVAILABLE", diskSizeDetails.get(node + "_AVAILABLE"));
				JSONObject response = checkIfServerCanStore(nodeDetails, sizeDetails);
				if (response.getString("STATUS").equalsIgnoreCase("Success")) {
					// MESSAGE holds the projected percentage as text, which getDouble parses.
					usedDiskMap.put(node, response.getDouble("MESSAGE"));
				}
			}
			if (usedDiskMap.size() != 0) {
				for (String node : usedDiskMap.keySet()) {
					if (usedDiskMap.get(node) > maxUsedDiskSpace) {
						maxUsedDiskSpace = usedDiskMap.get(node);
						nodeName = node;
					}
				}
			}
		} catch (JSONException e) {
			logger.log(Level.INFO, e.getMessage(), e);
		}
		return nodeName;
	}

	/**
	 * Sets VALUE on the ADSESClusterSettings rows whose SETTING_NAME matches; any exception gives
	 * Failed with the exception message.
	 */
	public static JSONObject updateSettingInDB(String settingName, String value) {
		try {
			logger.info("Updating ES_SETTINGS " + settingName + " with " + value);
			UpdateQueryImpl updateQuery = new UpdateQueryImpl("ADSESClusterSettings");
			updateQuery.setCriteria(new Criteria(Column.getColumn("ADSESClusterSettings", "SETTING_NAME"),
					settingName, 0));
			updateQuery.setUpdateColumn("VALUE", value);
			CommonUtil.getPersistenceLite().update(updateQuery);
			return responseBuilder("Success");
		} catch (Exception e) {
			logger.log(Level.SEVERE, "Exception while updating the Setting in database", e);
			return responseBuilder("Failed", e.getMessage());
		}
	}

	/**
	 * Requires the index to be allocated to the master node and sets its replicas to 0; the result
	 * of the replica update is not checked. Returns true only if the require setting succeeded and
	 * every shard of the index is then found on the master.
	 */
	public static boolean moveIndexToMaster(String indexName) {
		JSONObject resp = ClusterConfigHandler.updateSettings(ClusterConfigHandler.indexRoutingAllocationRequire,
				ESUtils.getMasterNodeName(), indexName, false);
		ClusterConfigHandler.updateSettings(ClusterConfigHandler.replica, "0", indexName, false);
		try {
			if (resp.getString("STATUS").equalsIgnoreCase("Success")) {

				try {
					if (isIndexInMaster(indexName, ESUtils.getMasterNodeName())) {
						return true;
					} else {
						return false;
					}
				} catch (InterruptedException e) {
					logger.log(Level.INFO, e.getMessage(), e);
				}
			}
		} catch (Exception e) {
			return false;
		}
		return false;
	}

	/**
	 * Polls every 5 seconds while any shards in the cluster are relocating or delayed unassigned,
	 * reapplying the require setting each round, with no upper limit on the wait. It then walks
	 * the master's shards, counts those of this index and returns true as soon as the count
	 * reaches getShardCount(indexName).
	 */
	private static boolean isIndexInMaster(String indexName, String masternodeName)
			throws JSONException, InterruptedException {
		String nodeId = NodeHandler.getNodeIdMap().get(masternodeName);
		Iterator<ShardRouting> itr;
		ShardRouting obj;
		int countOfShards = 0;

		int relocatingShards = ESHandler.getShardDetails().getInt("RELOCATING_SHARDS");
		int delayedRelocatingShards = ESHandler.getShardDetails().getInt("DELAYED_UNASSIGNED_SHARDS");

		while ((relocatingShards != 0) || (delayedRelocatingShards != 0)) {
			ClusterConfigHandler.updateSettings(ClusterConfigHandler.indexRoutingAllocationRequire,
					ESUtils.getMasterNodeName(), indexName, false);
			Thread.sleep(5000); // keep trying every 5 seconds to allocate
			// shards to master, until moved to master
			logger.info("getShardsDetails " + ESHandler.getShardDetails());
			relocatingShards = ESHandler.getShardDetails().getInt("RELOCATING_SHARDS");
			delayedRelocatingShards = ESHandler.getShardDetails().getInt("DELAYED_UNASSIGNED_SHARDS");
		}
		RoutingNode node = ESHandler.getRoutingNode(nodeId);
		itr = node.iterator();
		int numberOfShards = ESHandler.getShardCount(indexName);
		while (itr.hasNext()) {
			obj = itr.next();
			if (obj.index().getName().equalsIgnoreCase(indexName)) {
				countOfShards++;
				logger.info("Shard UUID " + obj.getId());
			}
			if (countOfShards == numberOfShards) {
				logger.log(Level.INFO, "All shards present");
				return true;
			}
		}
		return false;
	}

}
