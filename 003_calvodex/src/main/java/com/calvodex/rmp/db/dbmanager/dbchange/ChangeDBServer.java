/*
 * Reads, probes and rewrites the product's database settings for three server types keyed "mysql",
 * "postgres" and "mssql". A lazily built singleton loads database_params.conf once from the
 * server.home conf directory, and static getters read the driver, user name and URL back from that
 * snapshot. Other helpers build server-level JDBC URLs, open a test connection and map its failure
 * text to a message key, create a database, and check the bcp tool for SQL Server. To switch
 * servers, getUpdatedDBParams builds the new settings in memory, and updateDBConfigFile first
 * updates the persistence XML, then rewrites database_params.conf from them.
 */
package com.calvodex.rmp.db.dbmanager.dbchange;

import com.adventnet.db.migration.util.DBMigrationUtil;
import com.adventnet.persistence.ConfigurationParser;
import com.calvodex.rmp.db.dbutil.DBUtil;
import com.zoho.framework.utils.crypto.CryptoUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URI;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Properties;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.OutputKeys;
import javax.xml.transform.Transformer;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

public class ChangeDBServer {
    /**
     * Key/value pairs of database_params.conf as loaded at construction; nothing in this class
     * reloads them, so getters keep returning the first snapshot even after updateDBConfigFile
     * rewrites the file.
     */
    private Properties dbProps = new Properties();
    private static volatile ChangeDBServer cdbInstance = null;

    /**
     * The null check is repeated inside the lock and the field is volatile, so only one instance
     * is built and other threads see it fully constructed.
     */
    public static ChangeDBServer getInstance() {
        if (cdbInstance == null) {
            synchronized (ChangeDBServer.class) {
                if (cdbInstance == null) {
                    cdbInstance = new ChangeDBServer();
                }
            }
        }
        return cdbInstance;
    }

    /**
     * Private, so instances come only from getInstance; a failed load leaves dbProps empty because
     * loadDBProps prints and swallows the error.
     */
    private ChangeDBServer() {
        loadDBProps();
    }

    /**
     * Connects at server level (the URL from getConnectionURL names no database) and issues CREATE
     * DATABASE with the name quoted for the dialect.
     */
    public static String createDB(String stype, String server, String port, String dbName, boolean isWinAuthType, String user,
                                  String pword, String instanceName) throws Exception {


        String conUrl = getConnectionURL(stype, server, port, isWinAuthType, instanceName);
        // Returns executeQuery's text, either its success string or the exception message, so
        // callers compare strings instead of catching errors.
        return executeQuery(conUrl, user, pword, "create database " + quoteIdentifier(stype, dbName), isWinAuthType);

    }

    /**
     * Wraps the name in the dialect's identifier quotes and doubles any quote character inside it,
     * keeping it one identifier: mysql with a`b gives `a``b`, mssql with x]y gives [x]]y], and any
     * other type, postgres included, uses double quotes.
     */
    private static String quoteIdentifier(String stype, String name) {
        if ("mysql".equals(stype)) {
            return "`" + name.replace("`", "``") + "`";
        }
        if ("mssql".equals(stype)) {
            return "[" + name.replace("]", "]]") + "]";
        }
        return "\"" + name.replace("\"", "\"\"") + "\"";
    }

    /**
     * Derives the server type from the stored drivername: only the two listed MySQL and PostgreSQL
     * driver classes map to mysql and postgres; anything else, including the jtds driver, falls
     * back to mssql. A missing drivername throws NullPointerException on equals.
     */
    public static String getActiveDB() throws Exception {
        String dbName = "mssql";
        String driverName = getPropertyValue("drivername");
        if (driverName.equals("org.gjt.mm.mysql.Driver")) {
            dbName = "mysql";

        } else if (driverName.equals("org.postgresql.Driver")) {
            dbName = "postgres";
        }
        return dbName;


    }


    /**
     * Goes through getInstance, so the first call triggers the file load; a key absent from the
     * file yields null.
     */
    public static String getPropertyValue(String key) throws Exception {
        return getInstance().dbProps.getProperty(key);
    }

    private void loadDBProps() {
        FileInputStream fis = null;
        String dbfile = System.getProperty("server.home") + File.separator + "conf" + File.separator + "database_params.conf";
        try {
            fis = new FileInputStream(new File(dbfile));
            // Any load failure, including a missing file, is only printed, so later lookups return
            // null instead of failing here.
            dbProps.load(fis);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (fis != null) {
                    fis.close();
                }
            } catch (Exception ee) {
                ee.printStackTrace();
            }
        }
    }


    /**
     * This method returns true if the username property is not set for the product
     *
     * @return
     * @throws Exception
     */
    public static boolean isWinAuthType() throws Exception {
        String userName = ChangeDBServer.getPropertyValue("username");
        // Only a missing key counts; a username key present with an empty value still yields
        // false.
        if (userName == null) {
            return true;
        }
        return false;
    }

    /**
     * Splits the stored url into host, port and database, but only when selectedServer equals the
     * active type; otherwise the defaults localhost and empty strings are returned. INSTANCENAME
     * stays empty on every path.
     */
    public static HashMap getDBDetails(String selectedServer) throws Exception {
        // LinkedHashMap keeps the insertion order HOST, PORT, DATABASE, USERNAME, INSTANCENAME for
        // callers that iterate it.
        HashMap hash = new LinkedHashMap();
        String activeDB = getActiveDB();
        String connectionURL = getPropertyValue("url");
        String userName = getPropertyValue("username");
        String dbName = "";
        String dbServer = "localhost";
        String port = "";
        String instanceName = "";
        try {
            // && binds tighter than ||, so this reads as (active mysql and selected mysql) or
            // (active postgres and selected postgres).
            if ("mysql".equals(activeDB) && selectedServer.equals("mysql") || "postgres".equals(activeDB) && selectedServer.equals("postgres")) { // No I18N

                URI uri = new URI(connectionURL.substring(5)); //To get hierarchical URI, we discard URL prefix
                if (uri.getHost() == null || uri.getPort() == -1) {
                    throw new Exception("URI parsing fails.going to parse manually");
                }
                dbServer = uri.getHost();
                port = Integer.toString(uri.getPort());
                dbName = uri.getPath().substring(1);
            } else if ("mssql".equals(activeDB) && selectedServer.equals("mssql")) {  // No I18N

                URI uri = new URI(connectionURL.substring(10)); //To get hierarchical URI, we discard URL prefix
                if (uri.getHost() == null || uri.getPort() == -1) {
                    throw new Exception("URI parsing fails.going to parse manually");
                }
                dbServer = uri.getHost();
                port = Integer.toString(uri.getPort());
                dbName = uri.getPath().substring(1);

                if (dbName.contains(";")) {
                    dbName = dbName.substring(0, dbName.indexOf(";"));
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
            dbServer = connectionURL.substring(connectionURL.indexOf("://") + 3);
            dbName = dbServer.substring(dbServer.indexOf("/") + 1);

            // Unlike the URI branch above, here the semicolon cut applies only to mssql.
            if (dbName.contains(";") && "mssql".equals(activeDB)) {
                dbName = dbName.substring(0, dbName.indexOf(";"));
            }

            if (dbServer.indexOf(":") != -1) {
                port = dbServer.substring(dbServer.indexOf(":") + 1, dbServer.indexOf("/"));
                dbServer = dbServer.substring(0, dbServer.indexOf(":"));
            } else {
                dbServer = dbServer.substring(0, dbServer.indexOf("/"));
            }
        }

        hash.put("HOST", dbServer);
        hash.put("PORT", port);
        hash.put("DATABASE", dbName);
        hash.put("USERNAME", userName);
        hash.put("INSTANCENAME", instanceName);

        return hash;
    }

    public static String getConnectionURL(String stype, String server, String port, boolean isWinAuthType,
                                          String instanceName) throws Exception {
        String dbUrl = "";
        if ("mssql".equals(stype)) {
            if (instanceName != null && !instanceName.equals("")) {
                dbUrl = "jdbc:jtds:sqlserver://" + server + ";instance=" + instanceName;
            } else {
                if (port != null && !port.equals("")) {
                    dbUrl = "jdbc:jtds:sqlserver://" + server + ":" + port;
                }
            }

        }
        if ("mysql".equals(stype)) {
            dbUrl = "jdbc:mysql://" + server + ":" + port + "/";
        }
        if ("postgres".equals(stype)) {
            dbUrl = "jdbc:postgresql://" + server + ":" + port + "/";
        }
        return dbUrl;
    }

    /**
     * Opens one connection per call; with isWinAuthType it connects with the URL alone, without
     * user and password. A failure's message replaces the success text and is returned rather than
     * thrown.
     */
    public static String executeQuery(String conUrl, String user, String pword, String query,
                                      Boolean isWinAuthType) throws Exception {

        String message = "Successfully Executed !!!";
        Connection conn = null;
        Statement stmt = null;
        try {
            if (isWinAuthType) {
                conn = DriverManager.getConnection(conUrl);
            } else {
                conn = DriverManager.getConnection(conUrl, user, pword);
            }
            stmt = conn.createStatement();
            // executeUpdate suits DDL such as CREATE DATABASE; its row count is not used.
            stmt.executeUpdate(query);
        } catch (Exception e) {

            message = e.getMessage();
        } finally {
            // Runs whether or not the connection or statement was created, so either may be null
            // here.
            DBUtil.closeStmtAndConnection(stmt, conn);
        }
        return message;
    }

    /**
     * Returns "yes" when a connection opens, otherwise a message key or text picked from the
     * exception message. The URL is built as in getConnectionURL; Class.forName registers the jtds
     * and MySQL drivers first, while no driver class is loaded here for postgres.
     */
    public static String isDBServerRunning(String stype, String server, String port, boolean isWinAuthType, String user,
                                           String pword, String instanceName) throws Exception {
        String isRunning = "yes";
        String dbUrl = null;
        if ("mssql".equals(stype)) {
            if (instanceName != null && !instanceName.equals("")) {
                dbUrl = "jdbc:jtds:sqlserver://" + server + ";instance=" + instanceName;
            } else {
                if (port != null && !port.equals("")) {
                    dbUrl = "jdbc:jtds:sqlserver://" + server + ":" + port;
                }
            }

            Class.forName("net.sourceforge.jtds.jdbc.Driver");
        }
        if ("mysql".equals(stype)) {
            dbUrl = "jdbc:mysql://" + server + ":" + port + "/";
            Class.forName("org.gjt.mm.mysql.Driver");
        }

        if ("postgres".equals(stype)) {
            dbUrl = "jdbc:postgresql://" + server + ":" + port + "/";
        }

        Connection conn = null;

        try {
            if (isWinAuthType) {
                conn = DriverManager.getConnection(dbUrl);
            } else {
                conn = DriverManager.getConnection(dbUrl, user, pword);
            }
        } catch (Exception e) {

            // Matching is on driver message text; a null message throws NullPointerException.
            if (e.getMessage().indexOf("refused") != -1) {

                // "refused" is matched case-sensitively on the raw message, and maps to the SQL
                // Server key for mssql and to the MySQL key for every other type, postgres
                // included.
                if ("mssql".equals(stype)) {
                    isRunning = "rmp.changedb.alert.mssql_server_not_running_reasons";
                } else {
                    isRunning = "rmp.changedb.alert.mysql_server_not_running_reasons";
                }
            } else {
                // The remaining checks run in order on the lower-cased message and the first match
                // wins. The unknown-host case returns literal English text instead of a key, and
                // any other failure returns the raw driver message.
                if (e.getMessage().toLowerCase().indexOf("access denied") != -1) {
                    isRunning = "rmp.changedb.alert.access_denied_check_username_password";
                } else if (e.getMessage().toLowerCase().indexOf("port out of range") != -1) {
                    isRunning = "rmp.changedb.alert.invalid_port_number";
                } else if (e.getMessage().toLowerCase().indexOf("unknownhost") != -1) {
                    isRunning = "Unknown Host " + server + " : Please check the server name you have entered";
                } else {
                    isRunning = e.getMessage();
                }
            }

        } finally {
            DBUtil.closeConnection(conn);
        }
        return isRunning;
    }

    /**
     * Builds the full replacement for database_params.conf without touching disk;
     * updateDBConfigFile writes it. An unknown server leaves url, drivername, dbadapter and
     * sqlgenerator null, and setProperty then throws NullPointerException.
     */
    public static Properties getUpdatedDBParams(String server, String host, String port, String dbName,
                                                boolean isWinAuthType, String user, String pwd, String instanceName) throws Exception {

        Properties updatedDBConfig = new Properties();
        String connectionUrl = null;
        String driverName = null;
        String userName = user;
        String passWord = pwd;
        String dbAdapter = null;
        String sqlGenerator = null;
        String portNumber = port;
        String dbParamsFile = new StringBuilder(System.getProperty("SERVER_HOME")).append(File.separator).append("conf")
                .append(File.separator).append("database_params.conf").toString();
        String dbPersistenceConfFile = new StringBuilder(System.getProperty("SERVER_HOME")).append(File.separator)
                .append("conf").append(File.separator).append("product-config.xml").toString();
        if ("mysql".equals(server)) { // No
            // I18N

            connectionUrl = "jdbc:mysql://" + host + ":" + portNumber + "/" + dbName
                    + "?useUnicode=true&characterEncoding=UTF-8"; // No I18N
            driverName = "org.gjt.mm.mysql.Driver"; // No I18N
            dbAdapter = "com.adventnet.db.adapter.mysql.MysqlDBAdapter"; // No
            // I18N
            sqlGenerator = "com.adventnet.db.adapter.mysql.MysqlSQLGenerator"; // No
            // I18N
            if (pwd != null && !pwd.equals("")) {
                updatedDBConfig.setProperty("password", passWord);
            } // No I18N
            updatedDBConfig.setProperty("username", userName);
        } else if ("mssql".equals(server)) { // No I18N

            connectionUrl = "jdbc:jtds:sqlserver://" + host; // No I18N
            if (port != null && !port.equalsIgnoreCase("")) {
                connectionUrl = connectionUrl + ":" + port;
            } // No I18N
            connectionUrl = connectionUrl + "/" + dbName;
            if (instanceName != null && !instanceName.equals("")) {
                connectionUrl = connectionUrl + ";instance=" + instanceName;
            }

            driverName = "net.sourceforge.jtds.jdbc.Driver"; // No I18N
            dbAdapter = "com.adventnet.db.adapter.mssql.MssqlDBAdapter"; // No
            // I18N
            sqlGenerator = "com.adventnet.db.adapter.mssql.MssqlSQLGenerator"; // No
            // I18N
            if (!isWinAuthType) {
                updatedDBConfig.setProperty("password", CryptoUtil.encrypt(passWord, 2)); // No
                // I18N
                updatedDBConfig.setProperty("username", userName);
            }
            updatedDBConfig.setProperty("exceptionsorterclassname", "com.adventnet.db.adapter.mssql.MssqlExceptionSorter"); // No
            // I18N
        } else if ("postgres".equals(server)) { // No I18N
            // Same layout as mysql, with the postgres driver, adapter and exception sorter; the
            // password is stored as given and only when non-empty.
            connectionUrl = "jdbc:postgresql://" + host + ":" + portNumber + "/" + dbName
                    + "?useUnicode=true&characterEncoding=UTF-8"; // No I18N
            driverName = "org.postgresql.Driver"; // No I18N
            dbAdapter = "com.adventnet.db.adapter.postgres.PostgresDBAdapter"; // No
            // I18N
            sqlGenerator = "com.adventnet.db.adapter.postgres.PostgresSQLGenerator"; // No
            // I18N
            if (pwd != null && !pwd.equals("")) {
                updatedDBConfig.setProperty("password", passWord);
            } // No I18N
            updatedDBConfig.setProperty("username", userName);
            updatedDBConfig.setProperty("exceptionsorterclassname", "com.adventnet.db.adapter.postgres.PostgresExceptionSorter"); // No
            // I18N
        }

        // These fixed keys and the four chosen above are set for every server type.
        updatedDBConfig.setProperty("minsize", "1");
        updatedDBConfig.setProperty("maxsize", "20");
        updatedDBConfig.setProperty("transaction_isolation", "TRANSACTION_READ_COMMITTED");

        updatedDBConfig.setProperty("url", connectionUrl);
        updatedDBConfig.setProperty("drivername", driverName);
        updatedDBConfig.setProperty("dbadapter", dbAdapter);
        updatedDBConfig.setProperty("sqlgenerator", sqlGenerator);
        return updatedDBConfig;
    }

    /**
     * A non-null updatedDBConfig is written as given, and then server is used only to pick the
     * values in the XML update. The XML is updated before the params file is opened, so an XML
     * failure leaves the old database_params.conf untouched.
     */
    public void updateDBConfigFile(String server, String host, String port, String dbName, boolean isWinAuthType,
                                   String user, String pwd, Properties updatedDBConfig, String instanceName) throws Exception {

        if (updatedDBConfig == null) {
            updatedDBConfig = getUpdatedDBParams(server, host, port, dbName, isWinAuthType, user, pwd, instanceName);
        }
        String dbParamsFile = new StringBuilder(System.getProperty("SERVER_HOME")).append(File.separator).append("conf")
                .append(File.separator).append("database_params.conf").toString();
        String dbPersistenceConfFile = new StringBuilder(System.getProperty("SERVER_HOME")).append(File.separator)
                .append("conf").append(File.separator).append("Persistence").append(File.separator)
                .append("persistence-configurations.xml").toString();
        String dbProductConfFile = new StringBuilder(System.getProperty("SERVER_HOME")).append(File.separator).append("conf")
                .append(File.separator).append("product-config.xml").toString();
        updateXMLFile(server, dbPersistenceConfFile, dbProductConfFile);
        // FileOutputStream truncates the file. Keys come out in Hashtable enumeration order, not a
        // fixed order, and getBytes uses the platform default charset.
        OutputStream out = new FileOutputStream(dbParamsFile);
        Enumeration e = updatedDBConfig.keys();
        while (e.hasMoreElements()) {
            String key = (String) e.nextElement();
            // Properties.load trims the spaces around the = separator, so values read back without
            // them.
            String configLine = key + " = " + escapePropertyValue(updatedDBConfig.getProperty(key)) + "\n";
            byte[] buf = configLine.getBytes();
            out.write(buf);
        }
        out.close();
    }

    /**
     * Keeps values intact for Properties.load: backslashes are doubled so they are not read as
     * escapes, and a leading space, tab or form feed gets a backslash so load does not strip it. A
     * value C:\x becomes C:\\x, and " pw" becomes "\ pw".
     */
    private static String escapePropertyValue(String value) {
        String escaped = value.replace("\\", "\\\\");
        if (escaped.startsWith(" ") || escaped.startsWith("\t") || escaped.startsWith("\f")) {
            escaped = "\\" + escaped;
        }
        return escaped;
    }

    /**
     * Sets DBName and DSAdapter to the server type and StartDBServer to "false" for mssql, "true"
     * otherwise; the three other collections are passed empty.
     */
    private void updateXMLFile(String newDBServer, String persistenceConfigFile, String productConfigFile) throws Exception {
        String value = "true";
        if ("mssql".equals(newDBServer)) {
            value = "false";
        }
        ConfigurationParser parseConf = new ConfigurationParser(persistenceConfigFile);
        HashMap<String, String> configurations = new HashMap<String, String>();
        configurations.put("DBName", newDBServer);
        configurations.put("StartDBServer", value);
        configurations.put("DSAdapter", newDBServer);
        parseConf.writeExtendedPersistenceConfFile(configurations, new HashMap(), new HashMap(), new ArrayList());
    }

    /**
     * DOM variant of the same change: every configuration element whose name attribute is DBName,
     * StartDBServer or DSAdapter gets its value attribute replaced, others stay as they are, and
     * the whole document is serialized back over the same path with indentation.
     */
    private void updateXMLFile(String newDBServer, String serverdir) throws Exception {

        String value = "true";
        if ("mssql".equals(newDBServer)) {
            value = "false";
        }
        String xmlpath = serverdir;
        DocumentBuilderFactory docFactory = DocumentBuilderFactory.newInstance();
        DocumentBuilder docBuilder = docFactory.newDocumentBuilder();
        Document doc = docBuilder.parse(new FileInputStream(xmlpath));
        NodeList attributes = doc.getElementsByTagName("configuration");
        for (int i = 0; i < attributes.getLength(); i++) {
            Element ele = (Element) attributes.item(i);
            String attributeName = ele.getAttribute("name");
            if ("DBName".equals(attributeName)) {
                ele.setAttribute("value", newDBServer);
            }
            if ("StartDBServer".equals(attributeName)) {
                ele.setAttribute("value", value);
            }
            if ("DSAdapter".equals(attributeName)) {
                ele.setAttribute("value", newDBServer);
            }
        }

        Transformer transformer = TransformerFactory.newInstance().newTransformer();
        transformer.setOutputProperty(OutputKeys.INDENT, "yes");

        StreamResult result = new StreamResult(new File(xmlpath));
        DOMSource source = new DOMSource(doc);
        transformer.transform(source, result);
    }

    /**
     * Returns "BCP OK" or a message key. Both bcp.exe and bcp.rll must exist in server.home/bin
     * before bcp.exe -? is run through cmd; an exception is logged and leaves the result at BCP
     * OK.
     */
    public static String checkBCPFiles() {
        String bcpError = "BCP OK";
        String binDir = System.getProperty("server.home") + File.separator + "bin" + File.separator;
        File bcpexe = new File(binDir + "bcp.exe");
        File bcprll = new File(binDir + "bcp.rll");
        BufferedReader bReader = null;
        // Only the first output line is read; null there, meaning no standard output at all, maps
        // to the install_sql_native_client key.
        if (bcpexe.exists() && bcprll.exists()) {
            try {
                Process process = Runtime.getRuntime().exec("cmd /c bcp.exe -?");
                bReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

                String bcpOut = bReader.readLine();
                if (bcpOut == null) {
                    bcpError = "rmp.changedb.alert.install_sql_native_client";
                }
            } catch (Exception ex) {
                ex.printStackTrace();
                ChangeDBUtil.logger(ex.getMessage());
            } finally {
                if (bReader != null) {
                    try {
                        bReader.close();
                    } catch (Exception ee) {
                        ee.printStackTrace();
                    }
                }
            }
        } else {

            bcpError = "rmp.changedb.alert.copy_paste_bcp_files";

        }

        return bcpError;
    }

    /**
     * Passes the command as an argument array, so the query and credentials reach bcp as separate
     * arguments without shell parsing. Output goes to query.out in the working directory, -c
     * selects character mode, and -T is used for Windows auth, otherwise -U and -P.
     */
    private static String executeBCPQuery(String serverName, boolean isWinAuthType, String userName, String pwd,
                                          String query, String instanceName) {
        String output = "";
        ArrayList<String> commandToExecute = new ArrayList<String>();
        commandToExecute.add("bcp.exe");
        commandToExecute.add(query);
        commandToExecute.add("queryout");
        commandToExecute.add("query.out");
        commandToExecute.add("-S");
        // A named instance is given as server\instance; otherwise the server name alone is used.
        if (instanceName != null && !instanceName.equals("")) {
            commandToExecute.add(serverName + "\\" + instanceName);
        } else {
            commandToExecute.add(serverName);
        }
        commandToExecute.add("-c");
        if (isWinAuthType) {
            commandToExecute.add("-T");
        } else {
            commandToExecute.add("-U");
            commandToExecute.add(userName);
            commandToExecute.add("-P");
            commandToExecute.add(pwd);
        }
        BufferedReader bReader = null;
        try {
            Process process = Runtime.getRuntime().exec(commandToExecute.toArray(new String[0]));
            bReader = new BufferedReader(new InputStreamReader(process.getInputStream()));
            String line = "";
            // Lines are concatenated without separators; on an exception whatever was read so far,
            // possibly empty, is returned.
            while ((line = bReader.readLine()) != null) {
                output = output + line;
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (bReader != null) {
                try {
                    bReader.close();
                } catch (Exception ee) {
                    ee.printStackTrace();
                }
            }
        }
        return output;
    }

    /**
     * Probes SQL Server through bcp by exporting INFORMATION_SCHEMA.Tables.
     */
    public static String checkBCPQuery(String serverName, boolean isWinAuthType, String userName, String pwd,
                                       String instanceName) {

        String queryOut = executeBCPQuery(serverName, isWinAuthType, userName, pwd,
                "select * from INFORMATION_SCHEMA.Tables", instanceName);

        // Only the text "Named Pipes" in the output triggers the advice; any other output,
        // including other errors or nothing at all, yields BCP OK.
        return queryOut.indexOf("Named Pipes") != -1 ? "Please enable the option Using both TCP/IP and named pipes in Remote Connections.\n For more information click on OK"
                : "BCP OK";

    }

    public static HashMap getInbuildDBDetails() throws Exception {
        String activeDBName = getActiveDB();
        return getInbuildDBDetails(activeDBName);
    }

    /**
     * Describes the bundled database. A request for mssql (any case) is replaced by the bundled
     * type found on disk, while mysql is matched exactly, so "MySQL" or any other text gets the
     * PostgreSQL entries. PORT is stored as a Long here, whereas getDBDetails stores it as a
     * String.
     */
    public static HashMap getInbuildDBDetails(String dbServer) throws Exception {
        HashMap dbDetails = new HashMap();
        if (dbServer.equalsIgnoreCase("mssql")) {
            dbServer = getDBName();
        }
        if (dbServer.equals("mysql")) {
            dbDetails.put("DB_SERVER_TYPE", "MySQL Server");
            dbDetails.put("USERNAME", "root");
        } else {
            dbDetails.put("DB_SERVER_TYPE", "PostgreSQL Server");
            dbDetails.put("USERNAME", "postgres");
        }
        dbDetails.put("DB_SERVER_NAME", dbServer);
        dbDetails.put("DB_NAME", "rmp");
        dbDetails.put("HOST_NAME", "localhost");
        dbDetails.put("PORT", new Long(33310));
        ChangeDBUtil.logger(dbDetails.toString());
        return dbDetails;
    }

    /**
     * Picks mysql when a mysql directory exists under server.home, postgres otherwise.
     */
    private static String getDBName() {
        String dbName = "postgres";
        String dbHome = System.getProperty("server.home") + File.separator + "mysql";
        File file = new File(dbHome);
        if (file.exists()) {
            dbName = "mysql";
        }
        return dbName;
    }

    /**
     * Opens a connection to the migration destination and a statement, then closes both in
     * finally; failures are printed, not thrown.
     */
    public void postMigrationTasks() {
        Connection connection = null;
        Statement statement = null;
        try {
            connection = DBMigrationUtil.getDestConnection();
            statement = connection.createStatement();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            DBUtil.closeStmtAndConnection(statement, connection);

        }
    }


}
