/*
 * Runs the product's startup and shutdown work as a service whose create and destroy hooks do
 * nothing. start() hands most startup tasks to separate background threads: Redis and IP data,
 * audit defaults, usage tracking, license checks, system logging, archive migration, monitoring,
 * the alert mailer, domain and app-status updates, and duplicate-report cleanup. It then
 * initialises Elastic Search on the calling thread. The threads share no state here and run in no
 * fixed order relative to each other; only steps inside one thread are ordered. stop() releases
 * credentials, tracking, the mailer, Redis, Elastic Search and schedules, one after another.
 */
package com.calvodex.o365.server.service;

import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.mfw.service.Service;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.PersistenceInitializer;
import com.calvodex.ads.fw.license.LicenseManager;
import com.calvodex.ads.fw.onpremise.elasticsearch.ESHandler;
import com.calvodex.ads.fw.roboupdate.RoboUpdateUtil;
import com.calvodex.ads.fw.util.BonitasUpload;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.ManageLicenseHandler;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.alert.AlertMailer;
import com.calvodex.o365.server.archive.ArchiveUtil;
import com.calvodex.o365.server.archive.DataArchiver;
import com.calvodex.o365.server.audit.AuditHandler;
import com.calvodex.o365.server.authentication.account.RoleHandler;
import com.calvodex.o365.server.db.DataHandler;
import com.calvodex.o365.server.ip.IPInfoProvider;
import com.calvodex.o365.server.license.LicenseHandler;
import com.calvodex.o365.server.metrack.METrackConfig;
import com.calvodex.o365.server.monitoring.handler.MonitorHandler;
import com.calvodex.o365.server.msrestapi.MSRestAPIHandler;
import com.calvodex.o365.server.powershell.O365CredentialProvider;
import com.calvodex.o365.server.powershell.PSNativeHandler;
import com.calvodex.o365.server.redis.RedisManager;
import com.calvodex.o365.server.reports.handler.ReportHandler;
import com.calvodex.o365.server.scheduler.ScheduleHandler;
import com.me.tools.zcutil.METrack;
import com.sun.management.OperatingSystemMXBean;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Contains the properties and behaviour of service
 */
public class O365Service implements Service {

    /**
     * Single logger used by every method here, including code that runs on the background threads.
     */
    private static Logger out = Logger.getLogger("O365Logger");

    /**
     * Runs the Windows wmic command and returns the first output line that contains "windows" in
     * any case. Returns null when no line matches or the command fails; a failure is logged at
     * INFO.
     */
    private static String getOSName() {
        String OSName = null;
        String temp = null;
        try {
            Process p1 = Runtime.getRuntime().exec("wmic OS get Caption");
            // Nothing is written to the child process, so its input stream is closed at once.
            p1.getOutputStream().close();
            BufferedReader in = null;
            try {
                in = new BufferedReader(new InputStreamReader(p1.getInputStream()));
                while ((temp = in.readLine()) != null) {
                    // Skips the "Caption" header and blank lines, which do not contain "windows".
                    if (temp.toLowerCase().indexOf("windows") == -1) {
                        continue;
                    }
                    OSName = temp;
                    break;
                }
            } finally {
                // The finally block closes the reader and the error stream and destroys the
                // process, even when reading throws.
                if (in != null) {
                    in.close();
                }
                p1.getErrorStream().close();
                p1.destroy();
            }
        } catch (Exception e) {
            out.log(Level.INFO, e.getMessage(), e);
        }
        return OSName;
    } //End getOSName()

    /**
     * Logs core count, JVM memory, space on each file system root, physical RAM, the two
     * architectures and the OS name. Sizes are formatted with DataHandler.getUICustomizedSize. Any
     * exception silently abandons the remaining lines.
     */
    private static void logSystemInfo() {
        try {
            out.info("Available processors (cores): " + Runtime.getRuntime().availableProcessors());
            out.info("Free memory : " + DataHandler.getUICustomizedSize(Runtime.getRuntime().freeMemory()));

            out.info("Total memory available to JVM (bytes): " + DataHandler.getUICustomizedSize(Runtime.getRuntime().totalMemory()));

            long maxMemory = Runtime.getRuntime().maxMemory();
            // Runtime.maxMemory reports Long.MAX_VALUE when the JVM has no limit, so that case is
            // printed as "no limit".
            out.info("Maximum memory (bytes): " + (maxMemory == Long.MAX_VALUE ? "no limit" : DataHandler.getUICustomizedSize(maxMemory)));

            File[] roots = File.listRoots();
            for (File root : roots) {
                out.info("File system root     : " + root.getAbsolutePath());
                out.info("Total space (bytes)  : " + DataHandler.getUICustomizedSize(root.getTotalSpace()));
                out.info("Free space (bytes)   : " + DataHandler.getUICustomizedSize(root.getFreeSpace()));
                out.info("Usable space (bytes) : " + DataHandler.getUICustomizedSize(root.getUsableSpace()));
                out.info("\n");
            }


            // The com.sun.management interface is needed for the physical memory sizes. If the
            // platform bean is not of that type, the cast throws and logging stops in the catch.
            OperatingSystemMXBean os = (OperatingSystemMXBean)
                    ManagementFactory.getOperatingSystemMXBean();
            long physicalMemorySize = os.getTotalPhysicalMemorySize();
            out.info("RAM size  :" + DataHandler.getUICustomizedSize(physicalMemorySize));

            long freePhysicalMemory = os.getFreePhysicalMemorySize();
            out.info("Free ram size :" + DataHandler.getUICustomizedSize(freePhysicalMemory));
            out.info("\n");

            out.info("System Architecture   : " + PSNativeHandler.getSystemArchitecture());
            out.info("Product Architecture  : " + CommonUtil.getBuildArchitecture());
            // getOSName may return null, which is then logged as the text "null".
            out.info("Operating System (OS) : " + getOSName());
            out.info("\n");
        } catch (Exception e) {
        }
    } //End logSystemInfo()

    /**
     * Builds a thread that reads the admin default password. If that password is not "admin", the
     * thread changes the admin, operator, helpdesk and hrassociate passwords from "admin" to it in
     * the application domain. The thread is started only on a cold start. The first failing call
     * skips the remaining changes and logs one INFO line.
     */
    public void awsHandling() {
    	Thread thread = new Thread() {
    		public void run() {
    			try {
					String defaultPassword = RoleHandler.getAdminDefaultPassword();
					// If the default is already "admin", the accounts already match it and nothing
					// is changed.
					if(!"admin".equals(defaultPassword)) {
						String serviceName = "System";
						AuthUtil.changePassword("admin", serviceName, "admin", defaultPassword , CommonUtil.getApplicationDomainName());
						AuthUtil.changePassword("operator", serviceName, "admin", defaultPassword , CommonUtil.getApplicationDomainName());
						AuthUtil.changePassword("helpdesk", serviceName, "admin", defaultPassword , CommonUtil.getApplicationDomainName());
						AuthUtil.changePassword("hrassociate", serviceName, "admin", defaultPassword , CommonUtil.getApplicationDomainName());
					}
				} catch (Exception e) {
					out.log(Level.INFO, "Unable to change password as AWS Instance ID.");
				}
    		}
    	};
    	if(PersistenceInitializer.isColdStart()) {
    		thread.start();
    	}
    } //End awsHandling()
    
    @Override
    public void create(DataObject d) {
    }

    @Override
    public void start() {
        try {
            // Redis and IP data work runs only when the build architecture contains no "32". Audit
            // enabling runs in every case, even after a Redis failure.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    if (!ProductHandler.BUILD_ARCHITECTURE.contains("32")) {//No I18N
                        try {
                                RedisManager.startServer();
                                IPInfoProvider.checkForLatestData(false);
                        } catch (final Exception e) {
                            out.log(Level.INFO, "O365Service:Redis server start:", e);
                        }
                    }
                    AuditHandler.enableAuditByDefault(false);
                }
            }).start();
            // Steps on this thread run in order. An exception at any step outside the inner try,
            // for example in license lookup or date parsing, skips every later step, including
            // logSystemInfo.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    try {
                    	awsHandling();

                        // Usage tracking, failed-upgrade log scheduling and PowerShell module
                        // checks happen only for the standalone product.
                        if (!ProductHandler.isIntegratedProduct)//No I18N
                        {
                            out.log(Level.INFO, "METrack started");//No I18N
                            String homeDir = ProductHandler.INSTALL_LOCATION;
                            // The conf path is built with a backslash, a Windows path separator.
                            String confDir = homeDir + "\\conf"; //No I18N
                            METrack me = new METrack(confDir, homeDir, "mickeylite", null, null, true, METrackConfig.getProxySettings(), CommonUtil.getProductName());
                            // METrack runs on its own thread, so this startup thread carries on
                            // without waiting for it.
                            Thread metrack = new Thread(me);
                            metrack.start();

                            String productName = CommonUtil.getProductName();
                            // Schedules METrack's uploader only when the last upgrade failed and
                            // logs for that failed BUILD_NO have not been uploaded yet.
                            if (RoboUpdateUtil.isPreviousUpgradeFailed(productName)) {
                                JSONObject failedDetails = RoboUpdateUtil.getFailedUpdateDetails(productName);
                                if (failedDetails.has("BUILD_NO") && !BonitasUpload.isLogsUploaded(failedDetails.getLong("BUILD_NO"))) {//No I18N
                                    METrack.ZCScheduler(METrackConfig.getProxySettings());
                                }
                            }

                            PSNativeHandler.checkAndInstallMSOnlineModule();
                            PSNativeHandler.checkAndInstallAzureADModule();
                        }
                        // Inner try, so a failure to read the customer ID does not stop the
                        // license handling below.
                        try {
                            out.info("METrack customer ID : " + METrack.getCustomerID());
                        } catch (Exception e) {
                            out.info("Exception while getting METrack customer ID");
                        }

                        JSONObject licenseDetails = LicenseManager.getLicenseDetails();

                        String licenseCode = licenseDetails.getString("LICENSE_TYPE_CODE");

                        // License type "F" syncs technicians and tenants against the tenant
                        // license count. All other types go through the Exchange Reporter Plus
                        // expiry handling.
                        if (licenseCode.equalsIgnoreCase("F")) {
                            ManageLicenseHandler.manageTechnicians();
                            ManageLicenseHandler.manageTenants(LicenseHandler.getTenantLicenseCount());

                        }else{
                            SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy");
                            // The product id is turned into a string and parsed back to a long for
                            // each parameter lookup.
                            String productId = CommonUtil.getProductId().toString();
                            String expiryDate = CommonUtil.getProductParamValue(Long.parseLong(productId), "LICENSE_EXPIRY_DATE");
                            String isAllow = CommonUtil.getProductParamValue(Long.parseLong(productId), "ALLOW_ALL_SERVICES");

                            String licenseName = licenseDetails.getString("PRODUCT_NAME");
                            if (licenseName.contains("Exchange Reporter Plus")) {
                                // Handled only while ALLOW_ALL_SERVICES is unset or "true". Once
                                // it is stored as "false", this block is never entered again, so
                                // the flag stays false.
                                if(isAllow == null || isAllow.equalsIgnoreCase("true")){
                                    // With no stored expiry, the license name and expiry date are
                                    // recorded. A "never" expiry becomes today plus one calendar
                                    // year, written in the same "MMM dd, yyyy" pattern that is
                                    // later parsed back.
                                    if(expiryDate == null){
                                        CommonUtil.setProductParamValue(productId,"LICENSE_NAME",licenseName);
                                        if (licenseDetails.has("EXPIRY_DATE")) {
                                            expiryDate = licenseDetails.getString("EXPIRY_DATE");
                                            if (expiryDate.equalsIgnoreCase("never")) {
                                                Calendar calendar = Calendar.getInstance();
                                                calendar.setTime(new Date());
                                                calendar.add(Calendar.YEAR, 1);

                                                expiryDate = sdf.format(calendar.getTime());
                                            }
                                            CommonUtil.setProductParamValue(productId, "LICENSE_EXPIRY_DATE", expiryDate);
                                        }
                                    }else{
                                        // A stored expiry parses to midnight at the start of that
                                        // day, so any moment after that midnight sets the flag to
                                        // "false". A ParseException falls to the outer catch.
                                        Date newExpiryDate = sdf.parse(expiryDate);
                                        Date today = new Date();
                                        if(today.after(newExpiryDate)){
                                            CommonUtil.setProductParamValue(productId,"ALLOW_ALL_SERVICES","false");
                                        }else{
                                            CommonUtil.setProductParamValue(productId,"ALLOW_ALL_SERVICES","true");
                                        }
                                    }
                                }
                            }
                        }

                        // Reached only if every earlier step on this thread succeeded.
                        logSystemInfo();

                    } catch (Exception e) {
                        out.log(Level.INFO,e.getMessage(), e);
                    }
                }
            }).start();

            // An integrated product leaves the JVM-wide default handler untouched.
            if (!ProductHandler.isIntegratedProduct) //No I18N
            {
                UncaughtExceptionImpl exceptionHandler = new UncaughtExceptionImpl();
                out.info("Setting UncaughtException Handler...");
                // The handler applies to every thread with no handler of its own, including the
                // threads started here.
                Thread.setDefaultUncaughtExceptionHandler(exceptionHandler);
            }

            // Migration finishes before archive tables are validated, because both run in order on
            // one thread.
            new Thread(new Runnable() {
                @Override
                public void run() {
                    ArchiveUtil.migrateData();
                    DataArchiver.getInstance().validateArchiveTables();
                }
            }).start();

            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The fully qualified name is used because the imported LicenseManager is a
                    // different class. Monitoring is enabled on the standalone product, or when
                    // the license maps a MONITORING module.
                    if (!ProductHandler.isIntegratedProduct || com.calvodex.o365.server.license.LicenseManager.getInstance().moduleVsService.containsKey("MONITORING")) {
                        MonitorHandler.enableMonitorByDefault(false);
                    }
                }
            }).start();

            new Thread(new Runnable() {
                @Override
                public void run() {
                    new AlertMailer().start();
                }
            }).start();

            new Thread(new Runnable() {
                @Override
                public void run() {
                    Office365Handler.updateDomains();
                }
            }).start();

            new Thread(new Runnable() {
                @Override
                public void run() {
                    // Proxy system properties are applied first on this thread, before the app
                    // status check runs.
                    ProductHandler.setProxySystemProperties(null);
                    MSRestAPIHandler.checkAndUpdateAppStatus();
                }
            }).start();

            new Thread(new Runnable() {
                @Override
                public void run() {
                    ReportHandler.handlingToRemoveDuplicates();
                }
            }).start();

            // Elastic Search starts on the calling thread, so start() returns only after this
            // call, while the other threads may still be running.
            out.log(Level.INFO, "Going to Start Elastic Search");
            ProductHandler.initElasticSearch();

        } catch (Exception ex) {
            // Catches failures from thread creation and Elastic Search startup only; exceptions
            // inside the threads are handled there.
            out.log(Level.INFO, ex.getMessage(), ex);
        }
    } //End start()


    @Override
    public void stop() {
        // Steps run in sequence with no try, so an exception in an early step skips every later
        // one.
        out.log(Level.INFO,"METrack stopped");//No I18N
        O365CredentialProvider.deleteAllCredentials();
        METrack.shutdown(METrackConfig.getProxySettings());

        AlertMailer.stopMailer();

        // Uses the same architecture check as start(), so Redis is stopped only on builds where it
        // was started.
        if (!ProductHandler.BUILD_ARCHITECTURE.contains("32")) //No I18N
        {
            RedisManager.stopServer();
        }
        if (ProductHandler.isESEnabled) {
            // Elastic Search is stopped only when ProductHandler reports it as enabled.
            ESHandler.stopElasticsearch(true);
        }
        ScheduleHandler.shutdownSchedules();
    } //End stop()


    @Override
    public void destroy() {
    }

} //End O365Service
