/*
 * Runs a local Elasticsearch node and hands out the REST clients that talk to it. On start it
 * either adopts a node already answering with cluster name RMP-CLUSTER, or writes free ports into
 * elasticsearch.yml, launches elasticsearch.bat with heap options kept in the SystemParams table,
 * waits for the node to answer and then builds the shared clients. Starts run under
 * ELASTICSEARCH_LOCK, and getRestClient and getRestHighLevelClient wait on that lock while the
 * starting flag is set. A failure listener on the shared clients restarts the node when a request
 * fails, or sends a one-time mail when the host address has changed. stopElasticsearch closes the
 * clients and kills the process whose pid the node wrote to a file.
 */
package com.calvodex.rmp.es;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.calvodex.ads.fw.i18n.I18NUtil;
import com.calvodex.ads.fw.mail.MailAction;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.FileUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.i18n.ResourceBundleMgr;
import com.calvodex.rmp.common.i18n.RmpResourceBundle;
import com.calvodex.rmp.es.cluster.ESClusterActions;
import com.calvodex.rmp.es.cluster.ESClusterHealthCheck;
import com.calvodex.rmp.util.GeneralUtil;
import com.calvodex.rmp.util.RmpPaths;
import com.sun.management.OperatingSystemMXBean;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Logger;

import org.apache.http.HttpHost;
import org.apache.http.client.config.RequestConfig;
import org.elasticsearch.action.main.MainResponse;
import org.elasticsearch.client.Node;
import org.elasticsearch.client.RestClient;
import org.elasticsearch.client.RestClientBuilder;
import org.elasticsearch.client.RestHighLevelClient;
import org.json.JSONObject;

import sun.management.ManagementFactoryHelper;

/**
 * All state here is static, so every caller in the process shares one node configuration, one pair
 * of clients and one pair of notification flags.
 */
public class ESUtil {

    /**
     * Host for every client built here. startElasticsearch replaces it with the local host address
     * unless integrated to ADMP, and checkElasticsearchSetup writes it into elasticsearch.yml as
     * network.host.
     */
    private static String hostName = "localhost";

    /**
     * isElasticsearchStarted accepts a node only if it reports this cluster name, so another
     * Elasticsearch on the same port is not taken for this one; it also names the log file that is
     * watched while waiting for a start.
     */
    private static final String CLUSTER_NAME = "RMP-CLUSTER";
    /**
     * Holds 9200 until checkElasticsearchSetup picks a free port or a start reads http.port from
     * elasticsearch.yml; every client built here connects to it.
     */
    private static int esHttpPort = 9200;
    /**
     * Changed only when checkElasticsearchSetup writes transport.tcp.port; a start compares it
     * with the tcp port read earlier to choose the cluster action.
     */
    private static int esTcpPort = 9300;
    /**
     * A non-null builder marks that shared clients exist, which initializeRestClients uses to
     * decide whether old clients must be closed; closeRestClients nulls all three fields.
     */
    private static RestClientBuilder restClientBuilder = null;
    private static RestHighLevelClient restHighLevelClient = null;
    private static RestClient restClient = null;

    /**
     * Starts as TRUE, so every caller of getRestClient or getRestHighLevelClient blocks in
     * checkForElasticsearchLock until the first start finishes (or fails) and calls notifyAll.
     */
    private static AtomicBoolean startingElasticsearch = new AtomicBoolean(Boolean.TRUE);
    /**
     * Set by stopElasticsearch and never cleared in this class, so isShutdownHookCalled stays true
     * once a stop has begun.
     */
    private static AtomicBoolean stoppingElasticsearch = new AtomicBoolean(Boolean.FALSE);
    /**
     * Set after an IP-change mail and cleared by getRestClient once the address matches again, so
     * each change produces one mail.
     */
    public static AtomicBoolean notifiedForIPChange = new AtomicBoolean(Boolean.FALSE); 
    /**
     * Set after a not-connected mail; this class never clears it, so it sends at most one such
     * mail.
     */
    public static AtomicBoolean notifiedForStatus = new AtomicBoolean(Boolean.FALSE); 
    /**
     * Monitor held for the whole of a start or a listener-driven restart, and the object that
     * client getters wait on.
     */
    private static final Object ELASTICSEARCH_LOCK = new Object();
    /**
     * Extra attempts the retry getters make after the first failure before falling back to the
     * shared client.
     */
    public static final int RETRY_COUNT = 3;
    /**
     * Seconds used for connect, socket and max retry timeouts of the shared clients; the retry
     * clients multiply it.
     */
    public static final int TIMEOUT_SECS = 60;
    /**
     * Pause in milliseconds before each retry client is built.
     */
    public static final int WAIT_TIME_MILLI_SECS = 10000;

    /**
     * Turned on when a wait gives up after 10 minutes, so the next launch keeps its process
     * output; turned off again once the node answers.
     */
    private static boolean writeLog = false;
    /**
     * Maximum heap in MB that getESJAVAOpts parsed from the options it used; it stays null until
     * the first launch.
     */
    private static Long localESHeapSize = null;

    private static Logger logger = LogWriter.elasticsearch;

    /**
     * Starts batchFileName in the directory path with commandToExecute as its arguments and
     * returns the running process without waiting, or null if anything throws. The batch path is
     * inserted at index 0, so the caller's list is changed by the call.
     */
    private static Process execute(String path, String batchFileName, ArrayList<String> commandToExecute, boolean writeLog) {
        try {
            commandToExecute.add(0, path + File.separator + batchFileName);

            ProcessBuilder pb = new ProcessBuilder(commandToExecute);
            pb.directory(new File(path));

            // If JAVA_HOME is not set, the File constructor throws, and the catch below returns
            // null without starting anything.
            pb.environment().put("JAVA_HOME", new File(System.getenv("JAVA_HOME")).getAbsolutePath());
            pb.environment().put("ES_HOME", RmpPaths.ES_PATH);
            pb.environment().put("ES_PATH_CONF", RmpPaths.ES_CONF_PATH);
            // Besides returning the options, getESJAVAOpts sets localESHeapSize and may store the
            // options in SystemParams as a side effect of every launch.
            pb.environment().put("ES_JAVA_OPTS", getESJAVAOpts());

            // When either flag is set, process output and errors are appended to
            // logs/log/<batchFileName>.txt, so output from earlier runs is kept. Otherwise they
            // are discarded, as no caller reads the returned process's streams.
            if (writeLog || ESUtil.writeLog) {
                // setting the error stream redirection
                File esLogsFolder = new File(RmpPaths.ES_LOGS_PATH);
                if (!esLogsFolder.exists()) {
                    esLogsFolder.mkdir();
                }
                File logfolder = new File(RmpPaths.ES_LOGS_PATH + File.separator + "log");
                if (!logfolder.exists()) {
                    logfolder.mkdir();
                }
                File errorFile = new File(RmpPaths.ES_LOGS_PATH + File.separator + "log" + File.separator + batchFileName + ".txt");
                // createNewFile does nothing when the file already exists, and appendTo then adds
                // to the end of it.
                errorFile.createNewFile();
                pb.redirectErrorStream(true);
                pb.redirectOutput(ProcessBuilder.Redirect.appendTo(errorFile));
            } else {
                pb.redirectErrorStream(true);
                pb.redirectOutput(ProcessBuilder.Redirect.DISCARD);
            }

            // start returns as soon as the batch file is running; readiness is checked separately
            // by waitForElasticsearchToGetStarted.
            Process p = pb.start();

            logger.info("ESUtil.execute: batch file executed");

            return p;
        } catch (Exception ex) {
            logger.severe("Exception in ESUtil.execute: " + LogWriter.getStackTrace(ex));
            return null;
        }
    }

    /**
     * Rewrites filePath, replacing every whole line that starts with searchText by injectedText,
     * through a temporary file that then takes the original's place. Returns true only if at least
     * one line matched and both the delete and the rename succeeded. Lines are read with readLine
     * and written back with "\n", so carriage returns in the original are dropped.
     */
    private static boolean editFile(String filePath, String searchText, String injectedText) {
        boolean isTextChanged = false;
        BufferedReader brd = null;
        BufferedWriter bwr = null;
        SimpleDateFormat sdf = new SimpleDateFormat("dd_MM_yyyy_HH_mm_ss");
        // The temp name carries the current time to the second, so two edits of the same file in
        // one second share a name; the delete below clears any leftover from an earlier run.
        String tempfilePath = filePath + "_" + sdf.format(new Date()) + ".temp";
        File tempfile = new File(tempfilePath);
        tempfile.delete();
        try {
            brd = new BufferedReader(new FileReader(filePath));
            bwr = new BufferedWriter(new FileWriter(tempfilePath));
            String str = null;
            while ((str = brd.readLine()) != null) {
                if (str.startsWith(searchText)) {
                    str = injectedText;
                    isTextChanged = true;
                }
                bwr.write(str + "\n");
            }
        } catch (Exception ex) {
            logger.severe("Exception in ESUtil.editFile: " + LogWriter.getStackTrace(ex));
        } finally {
            try {
				if (brd != null) {
					brd.close();
				}
            } catch (Exception ex) {
                logger.severe("Exception in ESUtil.editFile1: " + LogWriter.getStackTrace(ex));
            }
            try {
				if (bwr != null) {
					bwr.close();
				}
            } catch (Exception ex) {
                logger.severe("Exception in ESUtil.editFile2: " + LogWriter.getStackTrace(ex));
            }
        }
        // Even when nothing matched, the original is still replaced by the temp copy, whose
        // content is the same apart from line endings.
        if (!isTextChanged) {
            logger.severe("ESUtil.editFile: search text (" + searchText + ") not found in " + filePath);
        }

        File oldFile = new File(filePath);
        // File.renameTo onto an existing file depends on the platform, so the original is removed
        // first and the temp file is then renamed onto its name.
        if (!oldFile.delete()) {
            logger.severe("ESUtil.editFile: Could not delete the existing file - " + filePath);
            isTextChanged = false;
        }
        //Rename the new file to the filename the original file had.
        File newFile = new File(tempfilePath);
        if (!newFile.renameTo(oldFile)) {
            logger.severe("ESUtil.editFile: Could not rename temporary file - " + tempfilePath);
            isTextChanged = false;
        }
        return isTextChanged;

    }

    /**
     * Heap in MB: 1024 for a 32-bit process, otherwise one third of physical RAM raised to at
     * least 1024 and capped at defaultHeap. With 16 GB of RAM, 16384/3 = 5461 is capped to 2048;
     * with 2 GB, 2048/3 = 682 is raised to 1024. A defaultHeap below 1024 is returned as it
     * stands.
     */
    private static int getHeapSize(int defaultHeap) {
        int ram_to_assign = defaultHeap;

        if(GeneralUtil.is32BitProcess()) {
            return 1024;
        } else {
            // The com.sun.management view of the OS bean is needed for getTotalPhysicalMemorySize,
            // which reports bytes and is converted to MB below.
            OperatingSystemMXBean osb = (OperatingSystemMXBean) ManagementFactoryHelper.getOperatingSystemMXBean();
            double systemRAM_MB = (double) osb.getTotalPhysicalMemorySize()/1024.0/1024.0;
            ram_to_assign = (int)(systemRAM_MB/3);
            if(ram_to_assign < 1024) {
                ram_to_assign = 1024;
            }
            if(ram_to_assign > defaultHeap) {
                ram_to_assign = defaultHeap;
            }
        }
        return ram_to_assign;   
    }

    /**
     * Returns 1024 until getESJAVAOpts has run and parsed a heap size.
     */
    public static Long getLocalESHeapSize() {
        if(localESHeapSize == null) {
            return 1024l;
        } else {
            return localESHeapSize; 
        }
    }

    /**
     * Uses the options stored in SystemParams when a row exists; otherwise it sizes the heap with
     * getHeapSize(2048) and stores the result, so the first computed value is reused on later
     * starts. If the lookup or the sizing throws, "-Xms2048m -Xmx2048m" is used.
     */
    private static String getESJAVAOpts() {
        String esJavaOpts = "-Xms2048m -Xmx2048m";
        try {
            String fromSystemParams = getESJAVAOptsFromSystemParams();
            if (fromSystemParams != null) {
                esJavaOpts = fromSystemParams;
            } else {
                int ramToAssign = getHeapSize(2048);
                esJavaOpts = "-Xms"+ramToAssign+"m -Xmx"+ramToAssign+"m";
                setESJAVAOptsInSystemParams(esJavaOpts);
            }
        } catch (Exception ex) {
            logger.severe("Exception in ESUtil.getESJAVAOpts: " + LogWriter.getStackTrace(ex));
        }
        logger.info("ESUtil.getESJAVAOpts(): Using " + esJavaOpts);
        // Parses the -Xmx value: "-Xms1024m -Xmx2048m" splits on "m -Xmx" into "-Xms1024" and
        // "2048m", and dropping the last character gives 2048. A stored value in any other layout
        // throws here, and execute's catch then returns null without starting the node.
        localESHeapSize = Long.parseLong(esJavaOpts.split("m -Xmx")[1].substring(0,esJavaOpts.split("m -Xmx")[1].length() - 1));
        return esJavaOpts;
    }

    /**
     * Adds a new row rather than updating one; it is called only after
     * getESJAVAOptsFromSystemParams found no row.
     */
    private static void setESJAVAOptsInSystemParams(String esJavaOpts) {
        try {
            DataObject dataObject = CommonUtil.getPersistence().constructDataObject();
            Row SystemParamsRow = new Row("SystemParams");
            SystemParamsRow.set("PARAM_NAME", "ES_JAVA_OPTS");
            SystemParamsRow.set("PARAM_VALUE", esJavaOpts);
            dataObject.addRow(SystemParamsRow);
            CommonUtil.getPersistence().add(dataObject);
            logger.info("ESUtil.setESJAVAOptsInSystemParams(): ES_JAVA_OPTS="+esJavaOpts);
        } catch(Exception ex) {
            logger.severe("Exception in ESUtil.setESJAVAOptsInSystemParams("+esJavaOpts+"): " + LogWriter.getStackTrace(ex));
        }
    }

    /**
     * Returns PARAM_VALUE of the first ES_JAVA_OPTS row, or null when there is none or the query
     * throws; either null makes getESJAVAOpts compute and store the options.
     */
    private static String getESJAVAOptsFromSystemParams() {
        try {
            SelectQuery systemParamsQuery = new SelectQueryImpl(Table.getTable("SystemParams"));
            systemParamsQuery.addSelectColumn(Column.getColumn("SystemParams", "*"));

            Criteria paramsCriteria = new Criteria(Column.getColumn("SystemParams","PARAM_NAME"), "ES_JAVA_OPTS", QueryConstants.EQUAL);
            systemParamsQuery.setCriteria(paramsCriteria);

            DataObject dataObject = CommonUtil.getPersistence().get(systemParamsQuery);
            if(dataObject.isEmpty()) {
                return null; 
            } else {
                return dataObject.getFirstRow("SystemParams").get("PARAM_VALUE").toString();
            }
        } catch (Exception ex) {
            logger.severe("Exception in ESUtil.getESJAVAOptsFromSystemParams: " + LogWriter.getStackTrace(ex));
            return null;
        } 
    }
    /**
     * Returns the word after the first space on the first line of elasticsearch.yml that contains
     * matchString followed by ": ", or null when no line matches or reading fails. "http.port:
     * 9201" gives "9201". Because the match uses contains, "tcp.port" also finds
     * "transport.tcp.port: 9301", a commented line can match, and a value with spaces yields only
     * its first word.
     */
    private static String readConfFile(String matchString) {
        BufferedReader brd = null;
        String obtainedString = null;
        try {
            String filePath = RmpPaths.ES_CONF_PATH + File.separator + "elasticsearch.yml";
            brd = new BufferedReader(new FileReader(filePath));
            String str = null;
            while ((str = brd.readLine()) != null)   {
                if (str.contains(matchString+": ")) {
                    String[] rightOfText = str.split(" ");
                    obtainedString = rightOfText[1];
                    break;
                }
            }
        } catch (Exception ex) {
            logger.severe("Exception in ESUtil.findPortFromConfFile: " + LogWriter.getStackTrace(ex));
        } finally {
            try {
				if (brd != null) {
					brd.close();
				}
            } catch (Exception ex) {
                logger.severe("Exception in ESUtil.findPortFromConfFile1: " + LogWriter.getStackTrace(ex));
            }
        }
        return obtainedString;
    }

    /**
     * Performs the same lookup as readConfFile with the key fixed to network.host.
     */
    private static String findHostNameFromConfFile() {
        BufferedReader brd = null;
        String obtainedString = null;
        try {
            String filePath = RmpPaths.ES_CONF_PATH + File.separator + "elasticsearch.yml";
            brd = new BufferedReader(new FileReader(filePath));
            String str = null;
            while ((str = brd.readLine()) != null)   {
                if (str.contains("network.host: ")) {
                    String[] rightOfText = str.split(" ");
                    obtainedString = rightOfText[1];
                    break;
                }
            }
        } catch (Exception ex) {
            logger.severe("Exception in ESUtil.findPortFromConfFile: " + LogWriter.getStackTrace(ex));
        } finally {
            try {
				if (brd != null) {
					brd.close();
				}
            } catch (Exception ex) {
                logger.severe("Exception in ESUtil.findPortFromConfFile1: " + LogWriter.getStackTrace(ex));
            }
        }
        return obtainedString;
    }
    /**
     * Returns an empty string when the local host cannot be resolved, which checkForIPChange then
     * treats as a different address.
     */
    public static String getlocalHostAddress() {
        try {
            return InetAddress.getLocalHost().getHostAddress();
        } catch (UnknownHostException ex) {
            return "";
        }
    }

    /**
     * Writes network.host (skipped when integrated to ADMP), then the first free HTTP port in
     * 9200-9299 and the first free transport port in 9300-9399, into elasticsearch.yml. esHttpPort
     * and esTcpPort are updated only after their edit succeeds. Any failure is logged and gives
     * false, possibly after esHttpPort has already changed.
     */
    private static boolean checkElasticsearchSetup() {
        boolean configuredSettings = false;
        try {
            if(GeneralUtil.isRMPIntegratedToADMP() || editFile(RmpPaths.ES_CONF_PATH + File.separator + "elasticsearch.yml", "network.host: ", "network.host: " + hostName)) {
                int httpPort = 0;
                // With 9200 taken and 9201 free, the file gets "http.port: 9201"; the range stops
                // below 9300, the start of the transport range.
                for(int port = 9200; port < 9300; port++) {
                    if(GeneralUtil.checkPortAvailability(port)) {
                        httpPort = port;
                        break;
                    }
                }
                if(httpPort == 0) {
                    throw new Exception("No port available in the range 9200 - 9300");
                }
                if (editFile(RmpPaths.ES_CONF_PATH + File.separator + "elasticsearch.yml", "http.port: ", "http.port: " + httpPort)) {
                    esHttpPort = httpPort;
                    int tcpPort = 0;
                    for(int port = 9300; port < 9400; port++) {
                        if(GeneralUtil.checkPortAvailability(port)) {
                            tcpPort = port;
                            break;
                        }
                    }
                    if(tcpPort == 0) {
                        throw new Exception("No transport tcp port available in the range 9300 - 9400");
                    }
                    if (editFile(RmpPaths.ES_CONF_PATH + File.separator + "elasticsearch.yml", "transport.tcp.port: ", "transport.tcp.port: " + tcpPort)) {
                        esTcpPort = tcpPort;
                        configuredSettings = true;
                    } else {
                        throw new Exception("Unable to edit elasticsearch.yml file while editing transport.tcp.port: " + tcpPort);
                    }
                } else {
                    throw new Exception("Unable to edit elasticsearch.yml file");
                }
            } else {
                throw new Exception("Unable to edit elasticsearch.yml file while editing network.host: " + hostName);
            }

        } catch(Exception ex) {
            logger.severe("Exception in ESUtil.checkElasticsearchSetup: " + ex);
        }
        return configuredSettings;
    }

    /**
     * Holds ELASTICSEARCH_LOCK for the whole start. A node already answering on the configured
     * port is adopted; otherwise the ports are reconfigured, the node is launched and awaited, and
     * the clients are built. The finally block clears the starting flag and wakes waiting callers
     * on every path.
     */
    public static void startElasticsearch() throws Exception {
        synchronized (ELASTICSEARCH_LOCK) {
            try {
                // When integrated to ADMP, hostName keeps its "localhost" value.
                if(!GeneralUtil.isRMPIntegratedToADMP())  {
                    hostName = getlocalHostAddress();
                }
                // These values are read before checkElasticsearchSetup can rewrite the file, so
                // they describe the previous configuration and are compared with the new one
                // further down.
                Integer httpPort = Integer.parseInt(readConfFile("http.port"));
                Integer transportTcpPort = Integer.parseInt(readConfFile("tcp.port"));
                String esHostName =readConfFile("network.host");
                // A live node reporting RMP-CLUSTER on the configured port is reused as it is,
                // with no relaunch and no change to the file.
                if(httpPort != null && isElasticsearchStarted(httpPort)) {
                    esHttpPort = httpPort;
                    logger.info("Elasticsearch already running at http port: " + esHttpPort);
                    initializeRestClients();
                    startingElasticsearch.set(Boolean.FALSE);
                    ELASTICSEARCH_LOCK.notifyAll();
                } else {
                    // checkElasticsearchSetup may have written a new http.port, so the port is
                    // read again from the file before it is used.
                    if(checkElasticsearchSetup() || (httpPort = Integer.parseInt(readConfFile("http.port"))) != null) {
                        if((httpPort = Integer.parseInt(readConfFile("http.port"))) != null) {
                            esHttpPort = httpPort;
                        }
                        // The flag is set while the lock is held, so a failure listener that runs
                        // during the launch returns without starting a second node.
                        startingElasticsearch.set(Boolean.TRUE);
                        File plugins = new File(RmpPaths.ES_PATH + File.separator + "plugins");
                        if (!plugins.exists()) {
                            plugins.mkdir();
                        }
                        logger.info("Starting Elasticsearch...");
                        ArrayList<String> arguments = new ArrayList<>();
                        arguments.add("-Enode.name=RMP-NODE1");
                        arguments.add("-p"+"elasticsearch-pid.txt");
                        // The process handle is not kept; stopElasticsearch finds the node through
                        // the pid file named by the -p argument.
                        execute(RmpPaths.ES_BIN, "elasticsearch.bat", arguments, false);
                        // startCluster(false) runs when both the host and the transport port match
                        // the values read before setup, and restartCluster(true) runs when either
                        // has changed; Integer.equals of the boxed esTcpPort compares values.
                        if(hostName.equals(esHostName) && transportTcpPort.equals(esTcpPort)) {
                            ESClusterActions.startCluster(false);
                        } else {
                            ESClusterActions.restartCluster(true);
                        }
                        // The wait returns both on success and after logging a timeout, so the
                        // clients are built in either case.
                        waitForElasticsearchToGetStarted();
                        initializeRestClients();
                        startingElasticsearch.set(Boolean.FALSE);
                        ELASTICSEARCH_LOCK.notifyAll();
                    } else {
                        initializeRestClients();
                        startingElasticsearch.set(Boolean.FALSE);
                        ELASTICSEARCH_LOCK.notifyAll();
                    }
                }
            } finally {
                // A start that fails (an exception, or an Error of a missing library) still clears
                // the flag and wakes the waiting callers, so they do not wait forever.
                startingElasticsearch.set(Boolean.FALSE);
                ELASTICSEARCH_LOCK.notifyAll();
            }
        }
    }

    /**
     * Marks the stop, closes the bulk processor and then the shared clients, and kills the process
     * whose pid the node wrote to elasticsearch-pid.txt. A missing or null pid returns before the
     * kill and before stopCluster.
     */
    public static void stopElasticsearch() {
        try {
            stoppingElasticsearch.set(true);
            ESIndexer.closeBulkProcessor();
            closeRestClients();
            Long pid = null;
            if(!(new File(RmpPaths.ES_PATH + File.separator + "elasticsearch-pid.txt").exists())) {
                logger.severe("ESUtil.stopElasticsearch: pid unavailable");
                return;
            }
            String pidValue = FileUtil.getFileContent(RmpPaths.ES_PATH + File.separator + "elasticsearch-pid.txt", "");
            if(pidValue == null) {
                logger.severe("ESUtil.stopElasticsearch: pid unavailable");
                return;
            }
            // The file content must be a plain number; anything else throws here and is logged by
            // the catch.
            pid = Long.parseLong(pidValue);
            // taskkill /f forcibly ends the process on Windows; exec returns without waiting for
            // it to finish.
            Runtime.getRuntime().exec("taskkill /f /pid "+pid);
            logger.info("ESUtil.stopElasticsearch: Stop signal sent to Elasticsearch. pid: "+pid);
            ESClusterActions.stopCluster(false);
        } catch (Exception ex) {
            logger.severe("Exception in ESUtil.stopElasticsearch: " + LogWriter.getStackTrace(ex));
        }
    }

    /**
     * True only if a ping succeeds and the node reports cluster RMP-CLUSTER; any exception gives
     * false. The throwaway client is closed in the finally block.
     */
    private static boolean isElasticsearchStarted(int httpPort) {
        RestHighLevelClient restHighLevelClient = null;
        try {
            restHighLevelClient = new RestHighLevelClient(
                    RestClient.builder(new HttpHost(hostName, httpPort)));
            if (restHighLevelClient.ping()) {
                MainResponse info = restHighLevelClient.info();
                String clusterName = info.getClusterName().value();
                return clusterName.equals(CLUSTER_NAME);
            }
        } catch (Exception ex) {
        } finally {
            try {
                restHighLevelClient.close();
            } catch(Exception ex) {

            }
        }
        return false;
    }

    /**
     * Checks the port currently held in esHttpPort.
     */
    private static boolean isElasticsearchStarted() {
        return isElasticsearchStarted(esHttpPort);
    }

    /**
     * Checks the clock continuously and pings only when more than a second has passed since the
     * last ping, stopping once the node answers. After 2 minutes it gives up if the node's log
     * file is missing or was last modified before waiting began; after 10 minutes it sends the
     * not-connected notification and gives up. Giving up is logged, not thrown.
     */
    public static void waitForElasticsearchToGetStarted() {
        try {
            long started = System.currentTimeMillis();
            long lastPingedTime = System.currentTimeMillis();
            logger.info("Waiting for Elasticsearch to start...");
            while (true) {
                if (System.currentTimeMillis() - lastPingedTime > 1000) {
                    if (isElasticsearchStarted()) {
                        logger.info("Elasticsearch started at http port: " + esHttpPort);
                        writeLog = false;
                        break;
                    }
                    if(System.currentTimeMillis() - started > 120000) {
                        File file = new File(RmpPaths.ES_LOGS_PATH + File.separator+CLUSTER_NAME+".log");
                        Long lastModified = file.lastModified();
                        // With started at 1,000,000 and a log last modified at 995,000, 995,000 -
                        // 1,000,000 is negative, meaning the node has not written since waiting
                        // began; a lastModified of 0 does not trigger this branch.
                        if (!file.exists() || (lastModified.compareTo(0L) != 0 && lastModified - started < 0)) {
                            throw new Exception("The log file hasn't been created or modified in last 2 minutes...");
                        }
                    }
                    if ((System.currentTimeMillis() - started) > 600000) {
                        sendNotification(true);
                        throw new Exception("Waited for more than 10 minutes for Elasticsearch to start...");
                    }
                    lastPingedTime = System.currentTimeMillis();
                }
            }
        } catch (Exception ex) {
            logger.severe("Exception in ESUtil.waitForElasticsearchToGetStarted: " + ex);
            // Only the 10-minute timeout turns on output logging for the next launch.
            if (ex.getMessage().equalsIgnoreCase("Waited for more than 10 minutes for Elasticsearch to start...")) {
                writeLog = true;
            }
        }
    }

    /**
     * Blocks a caller while startingElasticsearch is true until a notifyAll on the lock. While a
     * start or restart holds the lock, callers already block at the synchronized entry; the wait
     * matters for callers that arrive before the first start takes the lock. It waits once and
     * does not check the flag again afterwards.
     */
    private static void checkForElasticsearchLock() {
        synchronized (ELASTICSEARCH_LOCK) {
            if (startingElasticsearch.get()) {
                logger.info("Elasticsearch operations locked...");
                try {
                    ELASTICSEARCH_LOCK.wait();
                } catch (Exception ex) {
                    logger.severe("Exception in ESUtil.checkForElasticsearchLock: " + LogWriter.getStackTrace(ex));
                }
                logger.info("Elasticsearch operations lock released...");
            }
        }
    }

    /**
     * Builds a new shared builder and both clients for hostName:esHttpPort, with 60-second
     * timeouts and the failure listener, and closes the previous pair only after the fields point
     * at the new ones.
     */
    private static void initializeRestClients() {
        logger.info("Initializing RestClients...");
        RestClient tempRestClient = null;
        RestHighLevelClient tempRestHighLevelClient = null;
        // Old clients are captured only when a builder exists, so after closeRestClients there is
        // nothing left to close.
        if(restClientBuilder != null) {
            tempRestClient = restClient;
            tempRestHighLevelClient = restHighLevelClient;
        }
        restClientBuilder = RestClient.builder(new HttpHost(hostName, esHttpPort))
                .setRequestConfigCallback(new RestClientBuilder.RequestConfigCallback() {
                    @Override
                    public RequestConfig.Builder customizeRequestConfig(RequestConfig.Builder requestConfigBuilder) {
                        return requestConfigBuilder.setConnectTimeout(ESUtil.TIMEOUT_SECS * 1000)
                                .setSocketTimeout(ESUtil.TIMEOUT_SECS * 1000);
                    }
                }).setMaxRetryTimeoutMillis(ESUtil.TIMEOUT_SECS * 1000)
        .setFailureListener(new ElasticsearchFailureListener());

        restClient = restClientBuilder.build();
        // The high-level client calls build on the same builder, so it owns a separate low-level
        // client rather than sharing restClient.
        restHighLevelClient = new RestHighLevelClient(restClientBuilder);
        if(tempRestClient != null) {
            // closeClient skips a client that is still the shared one; the new clients are already
            // assigned, so these old ones are closed.
            closeClient(tempRestClient);
            closeClient(tempRestHighLevelClient);
        }
    }

    /**
     * Each close has its own try, so a failure in one does not stop the other; the fields are
     * nulled even when close throws, and the null builder makes the next initializeRestClients
     * skip closing.
     */
    private static void closeRestClients() {
        try {
            if (restClient != null) {
                restClient.close();
            }
        } catch (Exception ex) {
            logger.severe("Exception in ESUtil.closeRestClients 1: " + LogWriter.getStackTrace(ex));
        } finally {
            restClient = null;
        }

        try {
            if (restHighLevelClient != null) {
                restHighLevelClient.close();
            }
        } catch (Exception ex) {
            logger.severe("Exception in ESUtil.closeRestClients 2: " + LogWriter.getStackTrace(ex));
        } finally {
            restHighLevelClient = null;
        }
        restClientBuilder = null;
    }

    /**
     * Waits out any start, sends the IP-change mail if the host address has changed, and returns
     * the shared client, which is null after stopElasticsearch or when no start has built one.
     */
    public static RestClient getRestClient() {
        checkForElasticsearchLock();
        if(checkForIPChange()) {
            sendNotification();
        } else {
            // When the IP is unchanged, the IP-change notification flag is cleared, so a later
            // change of the IP is notified again.
            notifiedForIPChange.set(Boolean.FALSE);
        }
        return restClient;
    }

    /**
     * Does not wait for a start in progress, so it can return null before the first start or after
     * a stop.
     */
    public static RestClient getRestClientWithNoLock() {
        return restClient;
    }

    public static boolean isShutdownHookCalled() {
        return stoppingElasticsearch.get();
    }

    /**
     * Starts the retry chain with the default pause and no retries made yet.
     */
    public static RestClient getRestClientForRetry(int retryCount, boolean newClient) {
        return getRestClientForRetry(retryCount, newClient, WAIT_TIME_MILLI_SECS, 0);
    }

    /**
     * With newClient, sleeps waitTime ms and builds a separate RestClient that the caller owns and
     * should release through closeClient; otherwise it returns the shared client. On an exception
     * it tries again with a new client up to RETRY_COUNT times, then sleeps and falls back to the
     * shared client.
     */
    static RestClient getRestClientForRetry(int retryCount, boolean newClient, int waitTime, int retriedCount) {
        try {
            if(newClient) {
                try {
                    Thread.sleep(waitTime);
                } catch(Exception ex) {
                    
                }
                // Timeout grows with the caller's retry count: (60 + 60 * 2) * 1000 = 180000 ms
                // for retryCount 2.
                int timeoutInMilliSec = (TIMEOUT_SECS+(TIMEOUT_SECS*(retryCount)))*1000;
                checkForElasticsearchLock();
                RestClientBuilder restClientBuilder = RestClient.builder(new HttpHost(hostName, esHttpPort))
                        .setRequestConfigCallback(new RestClientBuilder.RequestConfigCallback() {
                            @Override
                            public RequestConfig.Builder customizeRequestConfig(RequestConfig.Builder requestConfigBuilder) {
                                return requestConfigBuilder.setConnectTimeout(timeoutInMilliSec)
                                        .setSocketTimeout(timeoutInMilliSec);
                            }
                        }).setMaxRetryTimeoutMillis((timeoutInMilliSec));
                return restClientBuilder.build();
            } else {
                return getRestClient();
            }
        } catch (Exception ex) {
            // retriedCount runs from 0 to 3, so up to four attempts are made before the fallback.
            if(retriedCount < RETRY_COUNT) {
                logger.severe("Retrying to get RestClientForRetry");
                return getRestClientForRetry(retryCount, true, WAIT_TIME_MILLI_SECS, retriedCount+1);
            } else {
                try {
                    Thread.sleep(waitTime);
                } catch(Exception ex2) {}
                logger.severe("Unable to get RestClientForRetry. Returning restClient.");
                return getRestClient();
            }
        }
    }
    /**
     * Refuses to close the shared client so one caller cannot break it for everyone else; close
     * errors are only logged.
     */
    public static void closeClient(RestClient client) {
        if(client == restClient) {
            return;
        }
        try {
            client.close();
        } catch(Exception ex) {
            logger.severe("Exception in closeClient : "+LogWriter.getStackTrace(ex));
        }
    }

    /**
     * Same wait as getRestClient, but without the IP-change check.
     */
    public static RestHighLevelClient getRestHighLevelClient() {
        checkForElasticsearchLock();
        return restHighLevelClient;
    }

    public static RestHighLevelClient getRestHighLevelClientForRetry(int retryCount, boolean newClient) {
        return getRestHighLevelClientForRetry(retryCount, newClient, WAIT_TIME_MILLI_SECS, 0);
    }

    /**
     * Builds a high-level client on a new builder of its own, with the same scaled timeout, pauses
     * and retry limit as the RestClient variant.
     */
    private static RestHighLevelClient getRestHighLevelClientForRetry(int retryCount, boolean newClient, int waitTime, int retriedCount) {
        try {
            if(newClient) {
                try {
                    Thread.sleep(waitTime);
                } catch(Exception ex) {
                   
                }
                int timeoutInMilliSec = (TIMEOUT_SECS+(TIMEOUT_SECS*(retryCount)))*1000;
                checkForElasticsearchLock();
                RestClientBuilder restClientBuilder = RestClient.builder(new HttpHost(hostName, esHttpPort))
                        .setRequestConfigCallback(new RestClientBuilder.RequestConfigCallback() {
                            @Override
                            public RequestConfig.Builder customizeRequestConfig(RequestConfig.Builder requestConfigBuilder) {
                                return requestConfigBuilder.setConnectTimeout(timeoutInMilliSec)
                                        .setSocketTimeout(timeoutInMilliSec);
                            }
                        }).setMaxRetryTimeoutMillis((timeoutInMilliSec));
                return new RestHighLevelClient(restClientBuilder);
            } else {
                return getRestHighLevelClient();
            }
        } catch (Exception ex) {
            if(retriedCount < RETRY_COUNT) {
                logger.severe("Retrying to get RestHighLevelClientForRetry");
                return getRestHighLevelClientForRetry(retryCount, true, WAIT_TIME_MILLI_SECS, retriedCount+1);
            } else {
                try {
                    Thread.sleep(waitTime);
                } catch(Exception ex2) {}
                logger.severe("Unable to get RestHighLevelClientForRetry. Returning restHighLevelClient.");
                return getRestHighLevelClient();
            }
        }
    }
    /**
     * Refuses to close the shared high-level client; errors from close are ignored.
     */
    public static void closeClient(RestHighLevelClient restHighLevelClient) {
        if(restHighLevelClient == ESUtil.restHighLevelClient) {
            return;
        }
        try {
            restHighLevelClient.close();
        } catch(Exception ex) {
            
        }
    }
    /**
     * Starts at class load, so no reinitialisation from a stopped reactor happens within the first
     * minute after loading.
     */
    private static long lastInitializedTime = System.currentTimeMillis();
    /**
     * A monitor of its own, so reinitialisation here does not wait on a start that holds
     * ELASTICSEARCH_LOCK.
     */
    private static final Object LOCK = new Object();
    /**
     * Called by isRetryableException, so every retry check also repairs clients whose reactor has
     * stopped.
     */
    public static void handleIOReactorStoppedException(Throwable ex) {
        // Reinitializes the rest clients, at most once a minute, when their I/O reactor has stopped.
        if(ex != null && ex.getMessage() != null && ex.getMessage().contains("I/O reactor status: STOPPED")) {
            synchronized(LOCK) {
                if(System.currentTimeMillis() - lastInitializedTime > 60000) { //1 min
                    initializeRestClients();
                    lastInitializedTime = System.currentTimeMillis();
                }
            }
        }
    }

    /**
     * Any exception during the check gives false; a top-level exception with a null message throws
     * inside the walk and so gives false even if its cause mentions a timeout.
     */
    public static boolean isRetryableException(Throwable th) {
        try {
            handleIOReactorStoppedException(th);
            return isRetryableException(th, 0);
        } catch(Exception ex) {
            return false;
        }
    }
    
    /**
     * Walks the cause chain through levels 0 to 3 and returns true when a message contains
     * "timeout" or "Timeout". A wrapper whose cause says "30000 milliseconds timeout on
     * connection" is found at level 1 and gives true; a cause at level 4 is never examined.
     */
    public static boolean isRetryableException(Throwable th, int level) {
        if(level > 3) {
            return false;
        }
        if(th.getMessage().contains("timeout") || th.getMessage().contains("Timeout")) {
            return true;
        } else {
            if(th.getCause() != null) {
                return isRetryableException(th.getCause(), level+1);
            }
            return false;
        }
    }
    /**
     * Returns true only when the health check returns 0; any other value gives false, and the
     * initial 1 is always overwritten by one of the two calls.
     */
    public static boolean checkHealthAndStopRetrying(boolean retry, String ... indices) {
        int health = 1;
        if(retry) {
            health = ESIndexer.checkIndicesHealthWithRetry(indices);
        } else {
            health = ESIndexer.checkIndicesHealth(indices);
        }

        if(health == 0) {
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns true when the working directory's partition has less than 2 GiB free (2 * 1024 *
     * 1024 * 1024 = 2,147,483,648 bytes, computed as a long because of the final l). Otherwise it
     * sets read_only_allow_delete to false on every index and returns false; errors are logged and
     * return false.
     */
    public static boolean spaceCheck() {
        try {
            long freeSpace = (new File("./")).getFreeSpace();
            if(freeSpace < 2*1024*1024*1024l) {
                return true;
            }      
            ESIndexer.updateSettingsWithRetry("*", (new JSONObject()).put("index.blocks.read_only_allow_delete", "false"));
        } catch(Exception ex) {
            logger.severe("Exception in ESUtil.spaceCheck: " + LogWriter.getStackTrace(ex));
        }
        return false;
    }
    /**
     * True when hostName differs from the current local address and is not a loopback literal, so
     * a node configured on one address reports a change once the machine gets another; a
     * "localhost" host under ADMP never counts as changed.
     */
    public static boolean checkForIPChange() {
        try {
            if(!hostName.equalsIgnoreCase(getlocalHostAddress()) && !hostName.equalsIgnoreCase("127.0.0.1") && !hostName.equalsIgnoreCase("localhost")) {
                logger.info("IP used for elasticsearch and current IP are different");
                return true;
            }
        } catch (Exception ex) {
            logger.severe("Couldn't get the IP used for elasticserch");
        }
        return false;
    }
    
    public static int getlocalhostHttpPort() {
        return esHttpPort;
    }
    
    public static int getlocalhostTcpPort() {
        return esTcpPort;
    }
    /**
     * Invoked by the shared clients when a request to the node fails. Under the lock, it restarts
     * the node unless a start is already running, the node still answers, or the host address has
     * changed, in which case it only sends the IP-change mail.
     */
    private static class ElasticsearchFailureListener extends RestClient.FailureListener {
        @Override
        public void onFailure(Node node) {
            synchronized (ELASTICSEARCH_LOCK) {
                logger.severe("API called: ElasticsearchFailureListener.onFailure");
                if (startingElasticsearch.get()) {
                    return; //if someone else is already starting it
                }
                // A single failed request while the node still answers on esHttpPort does not
                // trigger a restart.
                if(ESUtil.isElasticsearchStarted()) {
                    return;
                }
                if(checkForIPChange()){
                    sendNotification();
                    return;
                } 
                logger.info("Restarting Elasticsearch...");
                Integer httpPort = Integer.parseInt(readConfFile("http.port"));
                Integer transportTcpPort = Integer.parseInt(readConfFile("tcp.port"));
                String esHostName =readConfFile("network.host");
                if(httpPort != null && isElasticsearchStarted(httpPort)) {
                    esHttpPort = httpPort;
                    logger.info("Elasticsearch already running at http port: " + esHttpPort);
                    initializeRestClients();
                    startingElasticsearch.set(Boolean.FALSE);
                    ELASTICSEARCH_LOCK.notifyAll();
                } else {
                    // Unlike startElasticsearch, the port is assigned without a second read of the
                    // file, so esHttpPort takes whatever httpPort holds at this point.
                    if (checkElasticsearchSetup() || (httpPort = Integer.parseInt(readConfFile("http.port"))) != null) {
                        esHttpPort = httpPort;
                        startingElasticsearch.set(Boolean.TRUE);
                        File plugins = new File(RmpPaths.ES_PATH + File.separator + "plugins");
                        if (!plugins.exists()) {
                            plugins.mkdir();
                        }
                        logger.info("Starting Elasticsearch...");
                        ArrayList<String> arguments = new ArrayList<String>();
                        arguments.add("-Enode.name=RMP-NODE1");
                        arguments.add("-p" + "elasticsearch-pid.txt");
                        execute(RmpPaths.ES_BIN, "elasticsearch.bat", arguments, false);
                        // Unlike startElasticsearch, an unchanged host and transport port trigger
                        // no cluster action here; only a change calls restartCluster(true).
                        if (!hostName.equals(esHostName) || !transportTcpPort.equals(esTcpPort)) {
                            ESClusterActions.restartCluster(true);
                        }
                        waitForElasticsearchToGetStarted();
                        initializeRestClients();
                        startingElasticsearch.set(Boolean.FALSE);
                        ELASTICSEARCH_LOCK.notifyAll();
                    } else {
                        initializeRestClients();
                        startingElasticsearch.set(Boolean.FALSE);
                        ELASTICSEARCH_LOCK.notifyAll();
                    }
                }
            }
        }
    }
    
    /**
     * Sends the IP-change notification.
     */
    public static void sendNotification() {
       sendNotification(false);
    }
    
    /**
     * Sends at most one mail per flag: notifiedForStatus guards the not-connected mail and
     * notifiedForIPChange guards the IP-change mail. It sets the health-check notification code
     * and the flag before calling sendMail, so a failure in sendMail itself still leaves the flag
     * set.
     */
    public static void sendNotification(boolean ESnotConnected) {
            if((ESnotConnected && !notifiedForStatus.get()) ||(!ESnotConnected && !notifiedForIPChange.get())) { 
                try {
                    logger.severe("Sending  notifications ");

                    String mailnodeDownSubject = "rmp.admin.dm.MAILNODEDOWNSUBJECT"; //No I18N
                    // Integrated installations use a different subject key from the same bundle.
                    if(GeneralUtil.isRMPIntegratedToADMP()) {
                        mailnodeDownSubject = "rmp.admin.dm.INTEGMAILNODEDOWNSUBJECT"; //No I18N
                    }
                    Long localeId = I18NUtil.getLocaleId(null);
                    Locale locale = I18NUtil.getLocale(localeId);
                    RmpResourceBundle resBundle = ResourceBundleMgr.getInstance().getBundle(locale);
                    JSONObject mailprops = new JSONObject();
                    mailprops.put("SUBJECT",resBundle.getString(mailnodeDownSubject)); //No I18N
                    if(ESnotConnected) {
                        ESClusterHealthCheck.setESNotification("ES_NOT_CONNECTED"); 
                        mailprops.put("MESSAGE", resBundle.getString("ads.notification_center.elasticsearch_not_connected")); // No I18N
                        notifiedForStatus.set(Boolean.TRUE);
                    } else {
                        ESClusterHealthCheck.setESNotification("ES_IP_CHANGED"); 
                        mailprops.put("MESSAGE", resBundle.getString("ads.notification_center.elasticsearch_ip_changed")); // No I18N
                        notifiedForIPChange.set(Boolean.TRUE);
                    }
                    MailAction.sendMail(mailprops);
                } catch (Exception e2) {
                    logger.severe("Failed to send notification " + e2.getMessage()); 
                } 
            }else {
                logger.severe("Already notified");
            }

    }
}
