/*
 * Runs a Swing window where an operator moves the application to another database server (MSSQL,
 * MySQL or PostgreSQL), tests the connection and saves it. The constructor reads the built-in
 * database details and the message bundle, then initComponents builds an absolutely positioned
 * form and attaches the listeners. Choosing a server type clears the fields and calls callMSSQLUI
 * or callMYSQLUI, which show or hide the MSSQL-only controls and refill the fields from stored
 * settings. Test runs doCheckDBOperation, which validates the form and asks ChangeDBServer whether
 * the server answers. Save runs doSaveDBOperation, which repeats those checks and creates the
 * database; for MSSQL it may then migrate the tables, and it rewrites the config files and exits
 * the JVM. main refuses to start while a PPM data migration is pending, and reads a flag that
 * skips the MSSQL data copy.
 */
package com.calvodex.rmp.db.dbmanager.dbchange;

import com.adventnet.db.migration.util.DBMigrationUtil;
import com.adventnet.mfw.Starter;
import com.adventnet.mfw.logging.LoggerUtil;
import com.calvodex.rmp.common.i18n.CdbBundle;
import com.calvodex.rmp.common.i18n.ResourceBundleMgr;
import com.calvodex.rmp.db.dbutil.DBUtil;

import java.awt.Image;
import java.awt.Toolkit;
import java.io.File;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.PortUnreachableException;
import java.net.SocketTimeoutException;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Properties;

/**
 * A single frame: closing it, Cancel, a successful save, any failure during save and a failed
 * bulk-copy file check all end the JVM through System.exit(0).
 */
public class ChangeDBServerGUI extends javax.swing.JFrame {

    /**
     * Title for validation and warning dialogs. doSaveDBOperation overwrites it with the text
     * returned by createDB, so any dialog shown later with this title carries that text.
     */
    private static String alertTitle = "Change DataBase";
    /**
     * Built-in database details, read under keys such as DB_SERVER_TYPE, DB_SERVER_NAME,
     * HOST_NAME, PORT (held as a Long), DB_NAME and USERNAME.
     */
    private HashMap dbDetMap = null;
    /**
     * Static so that main can load it and show an alert before any frame has been built.
     */
    private static CdbBundle rBundle = null;
    /**
     * main clears it when the first argument is "false". Only the MSSQL save path reads it, to
     * decide whether tables are copied before the config is rewritten.
     */
    private static boolean migrateData = true;

    /**
     * Creates new form ChangeDBServerGUI
     */
    public ChangeDBServerGUI() throws Exception {
        // Must run before initComponents, which reads DB_SERVER_TYPE from this map to fill the
        // server-type list.
        dbDetMap = ChangeDBServer.getInbuildDBDetails();
        // Reassigned on each construction; main may already have loaded it for its early alert.
        rBundle = ResourceBundleMgr.getInstance().getCdbBundle(Locale.getDefault());
        initComponents();
    }

    /**
     * This method is called from within the constructor to initialize the form.
     */
    @SuppressWarnings("unchecked")
    private void initComponents() {

        serverTypeLabel = new javax.swing.JLabel();
        serverType = new javax.swing.JComboBox();
        sqlinstance = new javax.swing.JComboBox();
        sqlinstancelabel = new javax.swing.JLabel();
        addressLabel = new javax.swing.JLabel();
        serverAddress = new javax.swing.JTextField();
        port = new javax.swing.JTextField();
        authtypelabel = new javax.swing.JLabel();
        dblabel = new javax.swing.JLabel();
        portlabel = new javax.swing.JLabel();
        winauthtype = new javax.swing.JRadioButton();
        sqlauthtype = new javax.swing.JRadioButton();
        database = new javax.swing.JTextField();
        userLabel = new javax.swing.JLabel();
        userName = new javax.swing.JTextField();
        pwdlabel = new javax.swing.JLabel();
        password = new javax.swing.JPasswordField();
        cancelButton = new javax.swing.JButton();
        testButton = new javax.swing.JButton();
        saveButton = new javax.swing.JButton();

        // Closing the window ends the JVM, just as Cancel does.
        setDefaultCloseOperation(javax.swing.WindowConstants.EXIT_ON_CLOSE);

        jPanel1.setBorder(javax.swing.BorderFactory.createTitledBorder(rBundle.getString("rmp.changedb.text.database_setup_wizard")));

        serverTypeLabel.setText(rBundle.getString("rmp.changedb.text.server_type"));
        add(serverTypeLabel);
        serverTypeLabel.setBounds(40, 70, 100, 20);

        // The first entry is whatever the built-in details name as the server type, and MSSQL is
        // always offered second. DefaultComboBoxModel selects the first entry when it is built,
        // before any listener is attached.
        ArrayList serverTypeList = new ArrayList();
        serverTypeList.add(dbDetMap.get("DB_SERVER_TYPE"));
        serverTypeList.add("MSSQL Server");

        int size = serverTypeList.size();

        String[] serverTypeArr = new String[size];

        for (int i = 0; i < size; i++) {
            serverTypeArr[i] = (String) serverTypeList.get(i);
        }
        serverType.setModel(new javax.swing.DefaultComboBoxModel(serverTypeArr));
        add(serverType);
        serverType.setBounds(180, 70, 180, 24);

        // Runs on every selection, including the setSelectedItem call further down, because
        // JComboBox.setSelectedItem fires an action event. It empties every connection field, then
        // lets callMSSQLUI or callMYSQLUI lay out the form and reload the stored values.
        serverType.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                String stype = serverType.getSelectedItem().toString();
                try {
                    serverAddress.setText("");
                    port.setText("");
                    database.setText("");
                    userName.setText("");
                    password.setText("");
                    if ("MSSQL Server".equals(stype)) {
                        // MSSQL needs bulk-copy support on this machine. Any reply other than "BCP
                        // OK" is a bundle key naming the problem, and the tool ends after the
                        // warning.
                        String alertMsg = ChangeDBServer.checkBCPFiles();
                        if (!("BCP OK".equals(alertMsg))) {
                            ChangeDBUtil.logger(alertMsg);
                            javax.swing.JOptionPane.showMessageDialog(null, rBundle.getString(alertMsg), alertTitle, javax.swing.JOptionPane.WARNING_MESSAGE);
                            // When that key mentions the native client, a help page is opened
                            // through the Windows URL handler before the exit.
                            if (alertMsg.indexOf("install_sql_native_client") != -1) {
                                Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler http://www.vendor.example/help/migrating-mysql-to-mssql.html#Configuring_MS_SQLServer");
                                System.exit(0);
                            }
                            System.exit(0);
                        } else {
                            callMSSQLUI();
                        }
                    } else if (stype.equalsIgnoreCase("Mysql Server") || stype.equalsIgnoreCase("PostgreSQL Server")) {
                        callMYSQLUI();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

        // Holds the display label of the active database and also decides the vertical offsets
        // below. If getActiveDB throws, it stays "mssql", which fails the "MSSQL Server" checks,
        // so the non-MSSQL layout is used.
        String stype = "mssql";
        try {

            // Maps the stored short name to its combo label. The listener above is already
            // attached, so setSelectedItem fires it and loads that server's stored values. A label
            // that is not in the list leaves the selection and the fields unchanged.
            stype = ChangeDBServer.getActiveDB();
            if ("mysql".equals(stype)) {
                stype = "MySQL Server";
                sqlinstance.setVisible(false);
                sqlinstancelabel.setVisible(false);
            } else if ("mssql".equals(stype)) {
                stype = "MSSQL Server";
                sqlinstance.setVisible(true);
                sqlinstancelabel.setVisible(true);
            } else if (stype.equals("postgres")) {
                stype = "PostgreSQL Server";
                sqlinstance.setVisible(false);
                sqlinstancelabel.setVisible(false);
            }
            serverType.setSelectedItem(stype);

        } catch (Exception e) {
            e.printStackTrace();
        }

        addressLabel.setText(rBundle.getString("rmp.changedb.text.host_name"));
        add(addressLabel);
        addressLabel.setBounds(40, 120, 110, 15);

        // Runs after the selection above has filled the fields, so localhost is only a fallback
        // when no stored host was loaded.
        if (serverAddress.getText().equals("")) {
            serverAddress.setText("localhost");
        }

        add(serverAddress);
        serverAddress.setBounds(180, 120, 180, 19);
        // Leaving the host field while MSSQL is selected queries that host for its instances. This
        // blocks the event thread for up to the six-second socket timeout.
        serverAddress.addFocusListener(new java.awt.event.FocusAdapter() {

            @Override
            public void focusLost(java.awt.event.FocusEvent evt) {
                String stype = serverType.getSelectedItem().toString();
                if ("MSSQL Server".equals(stype)) {
                    // The new model selects its first instance, if there is one, and that entry's
                    // host and port are copied back. For "DBHOST;SQLEXPRESS;1433" the host becomes
                    // DBHOST and the port 1433. A two-part entry leaves the port unchanged.
                    sqlinstance.setModel(new javax.swing.DefaultComboBoxModel(getNamedInstance(serverAddress.getText())));
                    if (sqlinstance.getSelectedItem() != null) {
                        String instance_details = sqlinstance.getSelectedItem().toString();
                        String values[] = instance_details.split(";");
                        serverAddress.setText(values[0]);
                        if (values.length > 2) {
                            port.setText(values[2]);
                        }
                    }
                }
            }
        });

        add(portlabel);
        portlabel.setText(rBundle.getString("rmp.changedb.text.port"));
        portlabel.setBounds(40, 150, 110, 15);

        add(port);
        port.setBounds(180, 150, 180, 19);

        add(sqlinstancelabel);
        sqlinstancelabel.setText(rBundle.getString("rmp.changedb.text.select_mssql_server_instances"));
        sqlinstancelabel.setBounds(40, 180, 420, 24);

        add(sqlinstance);
        sqlinstance.setBounds(40, 210, 320, 24);
        // Choosing an instance copies its host into the address field and, when present, its port
        // into the port field. It uses the host;instance;port layout built by getNamedInstance.
        sqlinstance.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                String instance_details = sqlinstance.getSelectedItem().toString();
                String values[] = instance_details.split(";");
                serverAddress.setText(values[0]);
                if (values.length > 2) {
                    port.setText(values[2]);
                }
            }
        });

        // Vertical offset for the database and authentication rows. A value of 60 makes room for
        // the instance label and list at y 180 and 210 when MSSQL is active. With MSSQL, the
        // database row lands at 240, the auth label at 270 and the radio buttons at 300; otherwise
        // at 180, 210 and 240.
        int inc = 0;

        if ("MSSQL Server".equals(stype)) {
            inc = 60;
        }

        dblabel.setText(rBundle.getString("rmp.changedb.text.database_name"));
        add(dblabel);
        dblabel.setBounds(40, 180 + inc, 110, 15);

        database.setEditable(true);
        database.setText("");
        add(database);
        database.setBounds(180, 180 + inc, 180, 19);

        authtypelabel.setText(rBundle.getString("rmp.changedb.text.connect_using"));
        add(authtypelabel);
        authtypelabel.setBounds(40, 210 + inc, 110, 15);

        winauthtype.setText(rBundle.getString("rmp.changedb.text.windows_authentication"));
        add(winauthtype);
        winauthtype.setBounds(30, 240 + inc, 180, 25);

        sqlauthtype.setText(rBundle.getString("rmp.changedb.text.sql_server_authentication"));
        add(sqlauthtype);
        sqlauthtype.setBounds(200, 240 + inc, 200, 25);

        // The credential rows and buttons need a larger shift for MSSQL. An offset of 150 puts the
        // user name at 360, the password at 390 and the buttons at 420, the same positions
        // callMSSQLUI uses; otherwise they sit at 210, 240 and 270.
        if ("MSSQL Server".equals(stype)) {
            inc = 150;
        }

        // The two radio buttons share no ButtonGroup, so each listener clears the other itself.
        // Windows authentication hides and empties the credentials, and the user-name check in
        // validation then skips them.
        winauthtype.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {
                sqlauthtype.setSelected(false);
                userLabel.setVisible(false);
                userName.setVisible(false);
                pwdlabel.setVisible(false);
                password.setVisible(false);
                userName.setText("");
                password.setText("");

            }
        });
        // SQL authentication shows the credential fields and suggests "sa" only when the user name
        // is empty, leaving a typed name alone.
        sqlauthtype.addActionListener(new java.awt.event.ActionListener() {

            @Override
            public void actionPerformed(java.awt.event.ActionEvent evt) {

                winauthtype.setSelected(false);
                userLabel.setVisible(true);
                userName.setVisible(true);
                pwdlabel.setVisible(true);
                password.setVisible(true);
                if (userName.getText().equals("")) {
                    userName.setText("sa");
                    password.setText("");
                }

            }
        });
        userLabel.setText(rBundle.getString("rmp.changedb.text.username"));
        add(userLabel);
        userLabel.setBounds(40, 210 + inc, 110, 15);

        add(userName);
        userName.setBounds(180, 210 + inc, 180, 19);

        pwdlabel.setText(rBundle.getString("rmp.changedb.text.password"));
        add(pwdlabel);
        pwdlabel.setBounds(40, 240 + inc, 110, 15);

        add(password);
        password.setText("");
        password.setBounds(180, 240 + inc, 180, 19);

        cancelButton.setText(rBundle.getString("rmp.changedb.button.cancel"));
        add(cancelButton);
        cancelButton.setBounds(140, 270 + inc, 80, 25);
        // Ends the JVM with status 0 without saving anything.
        cancelButton.addMouseListener(new java.awt.event.MouseAdapter() {

            @Override
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                System.exit(0);
            }
        });

        testButton.setText(rBundle.getString("rmp.changedb.button.test_connection"));
        add(testButton);
        testButton.setBounds(230, 270 + inc, 130, 25);

        // Test reacts to mouse release and Save to a click. Both use mouse listeners, so
        // activating these buttons from the keyboard does not trigger them.
        testButton.addMouseListener(new java.awt.event.MouseAdapter() {

            @Override
            public void mouseReleased(java.awt.event.MouseEvent evt) {
                evt.getButton();
                doCheckDBOperation();
            }
        });

        saveButton.setText(rBundle.getString("rmp.changedb.button.save"));
        add(saveButton);
        saveButton.setBounds(50, 270 + inc, 80, 25);

        saveButton.addMouseListener(new java.awt.event.MouseAdapter() {

            @Override
            public void mouseClicked(java.awt.event.MouseEvent evt) {
                doSaveDBOperation();
            }
        });

        jPanel1.setBounds(0, 0, 360, 300);
        add(jPanel1);

        this.setTitle(rBundle.getString("rmp.changedb.window_title.db_configuration"));

        // Icon path is built from the server.home system property. Toolkit.getImage loads lazily,
        // so a missing file raises no error here.
        String meImg = System.getProperty("server.home") + File.separator + "images" + File.separator + "systray_enabled.png";
        Image image = Toolkit.getDefaultToolkit().getImage(meImg);
        this.setIconImage(image);

    }

    private boolean isNamedInstance(String serverName, boolean isWinAuthType, String instanceName, String userName, String password) {
        boolean isNamedInstance = false;
        String dbUrl = null;
        Connection conn = null;
        Statement stmt = null;
        ResultSet resultSet = null;
        try {
            // jTDS URL with the instance appended. With Windows authentication, no user name or
            // password is passed to the driver.
            dbUrl = "jdbc:jtds:sqlserver://" + serverName + ";instance=" + instanceName;
            Class.forName("net.sourceforge.jtds.jdbc.Driver");
            String instanceQuery = "SELECT @@SERVERNAME AS INSTANCE";
            if (isWinAuthType) {
                conn = DriverManager.getConnection(dbUrl);
            } else {
                conn = DriverManager.getConnection(dbUrl, userName, password);
            }

            stmt = conn.createStatement();
            resultSet = stmt.executeQuery(instanceQuery);
            String name = "";
            if (resultSet.next()) {
                name = resultSet.getString(1);
            }
            if (!(serverName.equalsIgnoreCase(name))) {
                isNamedInstance = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            try {
                if (resultSet != null) {
                    resultSet.close();
                }
            } catch (Exception se) {
                se.printStackTrace();
            }
            // Closes the statement and connection whether the query succeeded or not; the result
            // set is closed first, separately.
            DBUtil.closeStmtAndConnection(stmt, conn);
        }
        return isNamedInstance;
    }

    /**
     * Save flow: validates the form, checks that the server is reachable and creates the database.
     * For MSSQL it may then migrate tables, and it rewrites the config files and exits. A
     * validation failure or an unreachable server returns with the form still open.
     */
    private void doSaveDBOperation() {

        boolean validation = true;
        String stype = serverType.getSelectedItem().toString();
        String sname = serverAddress.getText();
        String sport = port.getText();
        String dBase = database.getText();
        String uname = userName.getText();
        String pwd = password.getText();

        // Short server type passed to ChangeDBServer: "mssql" for the MSSQL entry, otherwise the
        // built-in DB_SERVER_NAME. This local hides the combo field of the same name.
        String serverType = "MSSQL Server".equals(stype) ? "mssql" : (String) dbDetMap.get("DB_SERVER_NAME");

        boolean isWinAuthType = isWindowsAuthentication(stype);

        // Stays empty unless MSSQL is chosen and an instance is selected; doCheckDBOperation
        // starts it as null instead.
        String instanceName = "";
        if (serverType.equalsIgnoreCase("mssql")) {
            if (sqlinstance.getSelectedItem() != null) {
                String instanceDetails = sqlinstance.getSelectedItem().toString();
                instanceName = getInstanceName(instanceDetails);
            }
        }
        // Checks run in order, and only the first failure is reported: address, port, database,
        // then user name unless Windows authentication is on. The port is parsed only after those
        // pass, so "14a3" fails while "-1" passes.
        String err = null;
        if (sname.trim().equals("")) {
            err = rBundle.getString("rmp.changedb.alert.please_enter_server_address");
            validation = false;
        } else if (sport.trim().equals("")) {
            err = rBundle.getString("rmp.changedb.alert.please_enter_valid_server_port");
            validation = false;
        } else if (dBase.trim().equals("")) {
            err = rBundle.getString("rmp.changedb.alert.please_enter_database_name");
            validation = false;
        } else if (uname.trim().equals("") && !isWinAuthType) {
            err = rBundle.getString("rmp.changedb.alert.please_enter_username");
            validation = false;
        } else {
            try {
                Integer.parseInt(sport);
            } catch (Exception e) {
                err = rBundle.getString("rmp.changedb.alert.please_enter_valid_server_port");
                validation = false;
            }
        }
        if (validation) {
            try {
                ChangeDBServer cdb = ChangeDBServer.getInstance();
                // Returns "yes", or a bundle key saying why the server could not be reached; that
                // key is looked up and shown before returning.
                String running = ChangeDBServer.isDBServerRunning(serverType, sname, sport, isWinAuthType, uname, pwd, instanceName);
                if (!("yes".equals(running))) {
                    javax.swing.JOptionPane.showMessageDialog(null, rBundle.getString(running), rBundle.getString("rmp.changedb.text.alert"), javax.swing.JOptionPane.PLAIN_MESSAGE);
                    return;
                }
                if ("MSSQL Server".equalsIgnoreCase(stype)) {
                    // The text createDB returns decides the branch. If it mentions both Database
                    // and already exist, the user is asked for another name. Successfully Executed
                    // proceeds, and anything else is shown as it is.
                    alertTitle = ChangeDBServer.createDB("mssql", sname, sport, dBase, isWinAuthType, uname, pwd, instanceName);

                    if (alertTitle.indexOf("Database") != -1 && alertTitle.indexOf("already exist") != -1) {
                        Object[] options = {"OK", "Cancel"};
                        javax.swing.JOptionPane.showMessageDialog(null, rBundle.getString("rmp.changedb.alert.db_already_exist_give_different_name"), rBundle.getString("Alert"), javax.swing.JOptionPane.PLAIN_MESSAGE);

                    } else {
                        if (alertTitle.indexOf("Successfully Executed") != -1) {
                            // The instance is kept in the saved parameters only when the server
                            // reports a name different from the host; otherwise the parameters
                            // carry no instance.
                            if (!(isNamedInstance(sname, isWinAuthType, instanceName, uname, pwd))) {
                                instanceName = "";
                            }
                            Properties destDBParams = ChangeDBServer.getUpdatedDBParams("mssql", sname, sport, dBase, isWinAuthType, uname, pwd, instanceName);
                            ChangeDBUtil.logger("Before calling migration api...");

                            // Migration hides the window, loads the jars and the migration log,
                            // copies the tables into the new MSSQL database and runs the
                            // post-migration tasks. The config is rewritten only after these
                            // finish, because any Throwable jumps to the handler that exits.
                            if (migrateData) {
                                ChangeDBUtil.logger("\nStarting Migration..Please wait..");
                                setVisible(false);
                                Starter.LoadJars();
                                LoggerUtil.initLog("DB_Migration_mssql");
                                DBMigrationUtil.migrateTables("mssql", destDBParams);
                                ChangeDBUtil.logger("\nData Migration completed successfully");
                                cdb.postMigrationTasks();
                            }

                            ChangeDBUtil.logger("After migration...");
                            cdb.updateDBConfigFile("mssql", sname, sport, dBase, isWinAuthType, uname, pwd, destDBParams, instanceName);
                            ChangeDBUtil.logger("Conf files updated successfully...");
                            javax.swing.JOptionPane.showMessageDialog(null, rBundle.getString("rmp.changedb.alert.mssql_server_configured_successfully"), rBundle.getString("rmp.changedb.text.alert"), javax.swing.JOptionPane.PLAIN_MESSAGE);
                            ChangeDBUtil.logger("\nMSSQL Server configured successfully\n");
                            System.exit(0);

                        } else {
                            javax.swing.JOptionPane.showMessageDialog(null, alertTitle, rBundle.getString("rmp.changedb.text.alert"), javax.swing.JOptionPane.PLAIN_MESSAGE);
                        }
                    }

                } else if ("MySQL Server".equalsIgnoreCase(stype)) {
                    // For MySQL and PostgreSQL, authentication is always SQL and the instance is
                    // null. As for MSSQL, the config file is rewritten only when createDB reports
                    // "Successfully Executed"; otherwise its text is shown and nothing changes.
                    alertTitle = ChangeDBServer.createDB("mysql", sname, sport, dBase, false, uname, pwd, null);
                    // A reply without Successfully Executed is shown, and the method returns with
                    // nothing written.
                    if (alertTitle.indexOf("Successfully Executed") == -1) {
                        javax.swing.JOptionPane.showMessageDialog(null, alertTitle, rBundle.getString("rmp.changedb.text.alert"), javax.swing.JOptionPane.PLAIN_MESSAGE);
                        return;
                    }
                    cdb.updateDBConfigFile("mysql", sname, sport, dBase, false, uname, pwd, null, null);
                    javax.swing.JOptionPane.showMessageDialog(null, rBundle.getString("rmp.changedb.alert.mysql_server_configured_successfully"), rBundle.getString("rmp.changedb.text.alert"), javax.swing.JOptionPane.PLAIN_MESSAGE);
                    System.exit(0);
                } else if ("PostgreSQL Server".equalsIgnoreCase(stype)) {
                    alertTitle = ChangeDBServer.createDB("postgres", sname, sport, dBase, false, uname, pwd, null);
                    if (alertTitle.indexOf("Successfully Executed") == -1) {
                        javax.swing.JOptionPane.showMessageDialog(null, alertTitle, rBundle.getString("rmp.changedb.text.alert"), javax.swing.JOptionPane.PLAIN_MESSAGE);
                        return;
                    }
                    cdb.updateDBConfigFile("postgres", sname, sport, dBase, false, uname, pwd, null, null);
                    javax.swing.JOptionPane.showMessageDialog(null, rBundle.getString("rmp.changedb.alert.postgresql_server_configured_successfully"), rBundle.getString("rmp.changedb.text.alert"), javax.swing.JOptionPane.PLAIN_MESSAGE);
                    System.exit(0);
                }
            } catch (Throwable ex) {
                ex.printStackTrace();
                ChangeDBUtil.logger(ex.getMessage());
                ChangeDBUtil.logger("\nError occurred during data migration.Please contact Support.\n");
                System.exit(0);
            }
        } else {
            // Shows the first validation error; the form stays open for correction.
            javax.swing.JOptionPane.showMessageDialog(null, err, alertTitle, javax.swing.JOptionPane.ERROR_MESSAGE);
        }
    }

    /**
     * Test flow: the same validation as save, then a check with ChangeDBServer that the server
     * answers with these settings. Nothing is created or written.
     */
    private void doCheckDBOperation() {

        String stype = serverType.getSelectedItem().toString();

        String sname = serverAddress.getText();

        String sport = port.getText();
        String dBase = database.getText();
        String uname = userName.getText();
        String pwd = password.getText();
        String serverType = "MSSQL Server".equals(stype) ? "mssql" : (String) dbDetMap.get("DB_SERVER_NAME");
        boolean isWinAuthType = isWindowsAuthentication(stype);
        boolean validation = true;
        String err = null;
        // Null rather than empty when no instance is selected, unlike the save flow.
        String instanceName = null;
        if (serverType.equalsIgnoreCase("mssql")) {
            if (sqlinstance.getSelectedItem() != null) {
                String instanceDetails = sqlinstance.getSelectedItem().toString();
                instanceName = getInstanceName(instanceDetails);

            }
        }
        if (sname.trim().equals("")) {
            err = rBundle.getString("rmp.changedb.alert.please_enter_server_address");
            validation = false;
        } else if (sport.trim().equals("")) {
            err = rBundle.getString("rmp.changedb.alert.please_enter_valid_server_port");
            validation = false;
        } else if (dBase.trim().equals("")) {
            err = rBundle.getString("rmp.changedb.alert.please_enter_database_name");
            validation = false;
        } else if (uname.trim().equals("") && !isWinAuthType) {
            err = rBundle.getString("rmp.changedb.alert.please_enter_username");
            validation = false;
        } else {
            try {
                Integer.parseInt(sport);
            } catch (Exception e) {
                err = rBundle.getString("rmp.changedb.alert.please_enter_valid_server_port");
                validation = false;
            }
        }
        if (!validation) {
            javax.swing.JOptionPane.showMessageDialog(null, err, alertTitle, javax.swing.JOptionPane.ERROR_MESSAGE);

        } else {
            // If the check throws, this stays "no", which is then looked up as a bundle key for
            // the alert.
            String running = "no";
            try {
                running = ChangeDBServer.isDBServerRunning(serverType, sname, sport, isWinAuthType, uname, pwd, instanceName);
            } catch (Exception e) {
                e.printStackTrace();
            }
            if ("yes".equals(running)) {

                // For MSSQL, the bulk-copy check runs after the connection succeeds. Its warning,
                // if any, comes before the success message, which is shown in both cases.
                if ("MSSQL Server".equals(stype)) {
                    sqlServerValidation(sname, uname, pwd, isWinAuthType, instanceName);
                }

                javax.swing.JOptionPane.showMessageDialog(null, rBundle.getString("rmp.changedb.alert.connection_established_successfully"), rBundle.getString("rmp.changedb.text.alert"), javax.swing.JOptionPane.PLAIN_MESSAGE);
            } else {

                javax.swing.JOptionPane.showMessageDialog(null, rBundle.getString(running), rBundle.getString("rmp.changedb.text.alert"), javax.swing.JOptionPane.PLAIN_MESSAGE);
            }

        }

    }

    /**
     * checkBCPQuery returns "BCP OK" or a message that is shown as it is, not as a bundle key. On
     * failure, a help page is opened through the Windows URL handler; an error while launching it
     * is only printed.
     */
    private void sqlServerValidation(String sname, String uname, String pwd, boolean isWinAuthType, String instanceName) {
        String bcpMsg = ChangeDBServer.checkBCPQuery(sname, isWinAuthType, uname, pwd, instanceName);
        if (!("BCP OK".equals(bcpMsg))) {
            javax.swing.JOptionPane.showMessageDialog(null, bcpMsg, alertTitle, javax.swing.JOptionPane.WARNING_MESSAGE);
            try {
                Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler http://www.vendor.example/help/configuring_mssql_server.html");
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns instance entries in the form host;instance;port for the combo box. Each failure
     * shows its own dialog and still falls through to parsing, so the result may be empty.
     */
    private Object[] getNamedInstance(String hostName) {
        String msg = "";
        byte[] bytBuffer = new byte[1024];
        try {

            // ask the SQL Server Browser service on UDP 1434 for its instance list
            DatagramSocket datagramSocket = new DatagramSocket();
            // Six seconds; on timeout, a dialog names the host.
            datagramSocket.setSoTimeout(6000);

            java.net.InetAddress iadd = java.net.InetAddress.getByName(hostName);

            datagramSocket.connect(iadd, 1434);

            // One-byte request. The socket is connected, so only a reply from that host and port
            // is received.
            byte[] msg1 = {2};

            DatagramPacket datagramPacket = new DatagramPacket(msg1, msg1.length);

            datagramSocket.send(datagramPacket);

            DatagramPacket dpr = new DatagramPacket(bytBuffer, bytBuffer.length);

            // Reads up to 1024 bytes; a longer reply is cut off, and unused buffer bytes stay
            // zero.
            datagramSocket.receive(dpr);

        } catch (PortUnreachableException ure) {
            msg = rBundle.getString("rmp.changedb.alert.unable_to_fetch_sql_server_instances");
            msg += rBundle.getString("rmp.changedb.alert.sql_server_not_installed_in_given_host");
            msg += rBundle.getString("rmp.changedb.alert.firewall_blocks_port_1434");
            msg += rBundle.getString("rmp.changedb.alert.start_sql_server_browser_service");
            javax.swing.JOptionPane.showMessageDialog(null, msg, alertTitle, javax.swing.JOptionPane.PLAIN_MESSAGE);
        } catch (java.net.UnknownHostException uhe) {
            javax.swing.JOptionPane.showMessageDialog(null, rBundle.getString("rmp.changedb.alert.unknown_host") + hostName, alertTitle, javax.swing.JOptionPane.PLAIN_MESSAGE);
        } catch (SocketTimeoutException ste) {
            javax.swing.JOptionPane.showMessageDialog(null, rBundle.getString("rmp.changedb.alert.socket_timeout_while_fetching_instances_from_host") + hostName, alertTitle, javax.swing.JOptionPane.PLAIN_MESSAGE);
        } catch (Exception e) {
            e.printStackTrace();
        }
        // Decoded with the platform charset. The reply is split on ";;" into one record per
        // instance, and each record is split on ";" into name/value pairs read two at a time. A
        // record "ServerName;DBHOST;InstanceName;SQLEXPRESS;tcp;1433" becomes
        // "DBHOST;SQLEXPRESS;1433". Keys are matched by substring, and values are appended in
        // record order.
        String instances = new String(bytBuffer);
        String instance[] = instances.split(";;");
        int len = instance.length;
        java.util.Vector vector = new java.util.Vector();
        for (int i = 0; i < len; i++) {
            // Records that trim to nothing are skipped, which also drops the unused tail of the
            // buffer.
            if (!(instance[i].trim().equals(""))) {
                String temp[] = instance[i].split(";");
                int length = temp.length;
                String val = "";
                for (int j = 0; j < length; j = j + 2) {
                    if (temp[j].indexOf("ServerName") >= 0) {
                        val = val + temp[j + 1].trim();
                    } else if (temp[j].indexOf("InstanceName") >= 0) {
                        val = val + ";" + temp[j + 1].trim();
                    } else if (temp[j].indexOf("tcp") >= 0) {
                        val = val + ";" + temp[j + 1].trim();
                    }
                }
                vector.add(val);
            }
        }
        return vector.toArray();
    }

    /**
     * Only MSSQL can use Windows authentication; getSelectedObjects returns null unless the radio
     * button is selected.
     */
    private boolean isWindowsAuthentication(String stype) {
        boolean isWinAuthType = false;
        if ("MSSQL Server".equals(stype)) {
            Object[] authType = winauthtype.getSelectedObjects();
            if (authType != null) {
                isWinAuthType = true;
            }
        }
        return isWinAuthType;
    }

    /**
     * Returns the second ;-separated field. "DBHOST;SQLEXPRESS;1433" gives SQLEXPRESS, while
     * "DBHOST" or null gives an empty string.
     */
    public static String getInstanceName(String instanceDetails) {
        String instanceName = "";
        try {
            if (instanceDetails != null) {
                String instanceDetailsArray[] = (instanceDetails.split("\\;"));
                if (instanceDetailsArray.length > 1) {
                    instanceName = instanceDetailsArray[1];
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return instanceName;
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String args[]) throws Exception {
        // Refuses to open while ChangeDBUtil reports a pending PPM data migration. The bundle is
        // loaded here because no constructor has run yet.
        ChangeDBUtil.logger("Initiating Change DB . . .");
        if (ChangeDBUtil.hasPPMDataMigration()) {
            if (rBundle == null) {
                rBundle = ResourceBundleMgr.getInstance().getCdbBundle(Locale.getDefault());
            }
            javax.swing.JOptionPane.showMessageDialog(null, rBundle.getString("rmp.changedb.alert.cannot_change_db_cause_the_ppm_data_migration_yet_to_be_done."), alertTitle, javax.swing.JOptionPane.PLAIN_MESSAGE);
            return;
        }
        ChangeDBServerGUI obj = new ChangeDBServerGUI();
        // Only the first argument is read; "false", in any case, skips the table copy in the MSSQL
        // save.
        if (args.length > 0 && "false".equalsIgnoreCase(args[0])) {
            migrateData = false;
        }
        // Placed at 300,200 and sized 420 by 500, which fits the MSSQL layout whose buttons sit at
        // y 420.
        obj.setLocation(300, 200);
        obj.setSize(420, 500);
        obj.setVisible(true);
    }

    /**
     * Switches to the MySQL/PostgreSQL layout: hides the instance and authentication controls,
     * moves the rows up and fills the fields from the built-in details. The relative moves by 60
     * are followed by absolute bounds, so the final positions do not depend on the earlier layout.
     */
    public void callMYSQLUI() throws Exception {
        sqlinstance.setVisible(false);
        sqlinstancelabel.setVisible(false);
        authtypelabel.setVisible(false);
        winauthtype.setVisible(false);
        sqlauthtype.setVisible(false);

        database.setLocation((int) database.getLocation().getX(), (int) database.getLocation().getY() - 60);
        dblabel.setLocation((int) dblabel.getLocation().getX(), (int) dblabel.getLocation().getY() - 60);
        userLabel.setLocation((int) userLabel.getLocation().getX(), (int) userLabel.getLocation().getY() - 60);
        userName.setLocation((int) userName.getLocation().getX(), (int) userName.getLocation().getY() - 60);
        pwdlabel.setLocation((int) pwdlabel.getLocation().getX(), (int) pwdlabel.getLocation().getY() - 60);
        password.setLocation((int) password.getLocation().getX(), (int) password.getLocation().getY() - 60);

        saveButton.setLocation((int) saveButton.getLocation().getX(), (int) saveButton.getLocation().getY() - 60);
        cancelButton.setLocation((int) cancelButton.getLocation().getX(), ((int) cancelButton.getLocation().getY() - 60));
        testButton.setLocation((int) testButton.getLocation().getX(), ((int) testButton.getLocation().getY() - 60));

        serverType.setSelectedItem("MySQL Server");
        dblabel.setBounds(40, 180, 110, 15);
        database.setBounds(180, 180, 180, 19);
        userLabel.setBounds(40, 210, 110, 15);
        userName.setBounds(180, 210, 180, 19);
        pwdlabel.setBounds(40, 240, 110, 15);
        password.setBounds(180, 240, 180, 19);

        cancelButton.setBounds(140, 270, 80, 25);
        testButton.setBounds(230, 270, 130, 25);

        saveButton.setBounds(50, 270, 80, 25);
        serverAddress.setText((String) dbDetMap.get("HOST_NAME"));
        // PORT is stored as a Long in the built-in details and turned into text for the field.
        String portNo = ((Long) dbDetMap.get("PORT")).toString();
        port.setText(portNo);
        userLabel.setVisible(true);
        pwdlabel.setVisible(true);
        userName.setVisible(true);
        password.setVisible(true);
        database.setText((String) dbDetMap.get("DB_NAME"));
        userName.setText((String) dbDetMap.get("USERNAME"));
        password.setText("");
        portlabel.setVisible(true);
        port.setVisible(true);
        // When MSSQL is the active database, the built-in database name is blanked and the user
        // name is read from the map again.
        String stype = ChangeDBServer.getActiveDB();
        if (stype.equals("mssql")) {
            database.setText("");
            userName.setText((String) dbDetMap.get("USENAME"));
            password.setText("");
        }

    }

    /**
     * Switches to the MSSQL layout and fills it from the stored MSSQL settings. Stored SQL
     * authentication shows the credentials with the stored user name, or "sa" when MySQL or
     * PostgreSQL is active. Windows authentication hides and empties them. The relative moves are
     * again overridden by the absolute bounds that follow.
     */
    public void callMSSQLUI() throws Exception {
        HashMap hash = null;
        sqlinstance.setVisible(true);
        sqlinstancelabel.setVisible(true);
        authtypelabel.setVisible(true);
        winauthtype.setVisible(true);
        sqlauthtype.setVisible(true);

        authtypelabel.setLocation((int) authtypelabel.getLocation().getX(), (int) authtypelabel.getLocation().getY() + 60);
        winauthtype.setLocation((int) winauthtype.getLocation().getX(), (int) winauthtype.getLocation().getY() + 60);
        sqlauthtype.setLocation((int) sqlauthtype.getLocation().getX(), (int) sqlauthtype.getLocation().getY() + 60);

        dblabel.setLocation((int) dblabel.getLocation().getX(), (int) dblabel.getLocation().getY() + 60);
        database.setLocation((int) database.getLocation().getX(), (int) database.getLocation().getY() + 60);
        userLabel.setLocation((int) userLabel.getLocation().getX(), (int) userLabel.getLocation().getY() + 60);
        userName.setLocation((int) userName.getLocation().getX(), (int) userName.getLocation().getY() + 60);
        pwdlabel.setLocation((int) pwdlabel.getLocation().getX(), (int) pwdlabel.getLocation().getY() + 60);
        password.setLocation((int) password.getLocation().getX(), (int) password.getLocation().getY() + 60);

        saveButton.setLocation((int) saveButton.getLocation().getX(), (int) saveButton.getLocation().getY() + 60);
        cancelButton.setLocation((int) cancelButton.getLocation().getX(), ((int) cancelButton.getLocation().getY() + 60));
        testButton.setLocation((int) testButton.getLocation().getX(), ((int) testButton.getLocation().getY() + 60));

        dblabel.setBounds(40, 240, 110, 15);
        database.setBounds(180, 240, 180, 19);
        authtypelabel.setBounds(40, 270, 110, 15);
        winauthtype.setBounds(35, 300, 170, 15);
        sqlauthtype.setBounds(200, 300, 190, 15);
        userLabel.setBounds(40, 360, 110, 15);
        userName.setBounds(180, 360, 180, 19);
        pwdlabel.setBounds(40, 390, 110, 15);
        password.setBounds(180, 390, 180, 19);

        cancelButton.setBounds(140, 420, 80, 25);
        testButton.setBounds(230, 420, 130, 25);

        saveButton.setBounds(50, 420, 80, 25);
        // Stored MSSQL settings; PORT here is read as a String, unlike the Long in the built-in
        // details.
        hash = ChangeDBServer.getDBDetails("mssql");
        if (!(ChangeDBServer.isWinAuthType())) {
            winauthtype.setSelected(false);
            sqlauthtype.setSelected(true);
            userLabel.setVisible(true);
            userName.setVisible(true);
            pwdlabel.setVisible(true);
            password.setVisible(true);
            String stype = ChangeDBServer.getActiveDB();
            userName.setText((String) hash.get("USERNAME"));
            if (stype.equals("mysql") || stype.equals("postgres")) {
                userName.setText("sa");
                password.setText("");
            }
        } else {
            sqlauthtype.setSelected(false);
            winauthtype.setSelected(true);
            userLabel.setVisible(false);
            userName.setVisible(false);
            userName.setText("");
            pwdlabel.setVisible(false);
            password.setVisible(false);
            password.setText("");
        }

        serverAddress.setText((String) hash.get("HOST"));
        port.setText((String) hash.get("PORT"));
        database.setText((String) hash.get("DATABASE"));
        // The password is always cleared, whichever authentication was stored, so it must be typed
        // again before a test or save.
        password.setText("");
        port.setVisible(true);
        portlabel.setVisible(true);
    }

    /**
     * Form controls created in initComponents; the listeners and both layout methods read and
     * reposition them.
     */
    private javax.swing.JComboBox serverType;
    private javax.swing.JComboBox sqlinstance;
    private javax.swing.JLabel sqlinstancelabel;
    private javax.swing.JLabel serverTypeLabel;
    private javax.swing.JLabel addressLabel;
    private javax.swing.JLabel authtypelabel;
    private javax.swing.JLabel dblabel;
    private javax.swing.JLabel portlabel;
    private javax.swing.JLabel userLabel;
    private javax.swing.JLabel pwdlabel;
    private javax.swing.JPasswordField password;
    private javax.swing.JTextField serverAddress;
    private javax.swing.JTextField database;
    private javax.swing.JRadioButton winauthtype;
    private javax.swing.JRadioButton sqlauthtype;
    private javax.swing.JTextField userName;
    private javax.swing.JTextField port;
    private javax.swing.JButton cancelButton;
    private javax.swing.JButton testButton;
    private javax.swing.JButton saveButton;
    /**
     * Created at declaration rather than in initComponents, so it already exists when
     * initComponents sets its titled border.
     */
    private javax.swing.JPanel jPanel1 = new javax.swing.JPanel();
}
