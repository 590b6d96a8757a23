/*
 * Implements a service lifecycle in which start hands startup work to background threads, and stop
 * removes credentials and shuts down tracking and the alert mailer. The first thread does several
 * things for a non-integrated product: it starts METrack, may schedule a log upload after a failed
 * upgrade and installs PowerShell modules. It then applies license rules and finally logs host
 * details through logSystemInfo. Other threads run archive migration, audit and monitor defaults,
 * the alert mailer, a domain refresh and an app status check. None of these threads is joined, so
 * they finish in no fixed order; create and destroy do nothing.
 */
package com.calvodex.o365.server.service;

import com.adventnet.mfw.service.Service;
import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.license.LicenseManager;
import com.calvodex.ads.fw.roboupdate.RoboUpdateUtil;
import com.calvodex.ads.fw.util.BonitasUpload;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.o365.server.admin.ManageLicenseHandler;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.alert.AlertMailer;
import com.calvodex.o365.server.archive.ArchiveUtil;
import com.calvodex.o365.server.archive.DataArchiver;
import com.calvodex.o365.server.audit.AuditHandler;
import com.calvodex.o365.server.license.LicenseHandler;
import com.calvodex.o365.server.metrack.METrackConfig;
import com.calvodex.o365.server.monitoring.handler.MonitorHandler;
import com.calvodex.o365.server.msrestapi.MSRestAPIHandler;
import com.calvodex.o365.server.powershell.O365CredentialProvider;
import com.calvodex.o365.server.powershell.PSNativeHandler;
import com.calvodex.o365.server.reports.db.DataHandler;
import com.me.tools.zcutil.METrack;
import com.sun.management.OperatingSystemMXBean;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.management.ManagementFactory;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class O365Service implements Service{

	/**
	 * Shared by the static helpers and by every anonymous runnable started from start.
	 */
	private static Logger out = Logger.getLogger("O365Logger");
	
	/**
	 * Runs the WMI query "wmic OS get Caption" and returns the first output line that contains
	 * "windows" in any letter case. It returns null if no line matches or the process fails, and
	 * any exception is printed and swallowed.
	 */
	private static String getOSName(){
		String temp;
        String OSName = null;
        try {
            Process process = Runtime.getRuntime().exec("wmic OS get Caption");
            // Closing the child's standard input at once means it sees end of input and no pipe to
            // it stays open.
            process.getOutputStream().close();
            BufferedReader in = null;
            try {
                in = new BufferedReader(new InputStreamReader(process.getInputStream()));
                while ((temp = in.readLine()) != null) {
                    // Lines without "windows", such as any header or blank line, are skipped, and
                    // reading stops at the first match.
                    if (temp.toLowerCase().indexOf("windows") != -1) {
                        OSName = temp;
                        break;
                    }
                }
            } finally {
                // The finally block releases the reader, the error stream and the process whether
                // a match was found, none was found or reading threw.
                if (in != null) {
                    in.close();
                }
                process.getErrorStream().close();
                process.destroy();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return OSName;
	}
	
	/**
	 * Logs CPU count, JVM memory, each filesystem root, physical RAM, architectures and OS name.
	 * Any exception cuts the logging short at that point and is ignored, so it never fails
	 * startup.
	 */
	private static void logSystemInfo(){  
		try{
			out.info("Available processors (cores): "+Runtime.getRuntime().availableProcessors());
		    /* Free memory in JVM */  
		    out.info("Free memory : "  +DataHandler.getUICustomizedSize(Runtime.getRuntime().freeMemory()));  
		    /* Total memory in JVM */ 
		    out.info("Total memory available to JVM (bytes): " +DataHandler.getUICustomizedSize(Runtime.getRuntime().totalMemory()));
		    long maxMemory = Runtime.getRuntime().maxMemory();  
		    // maxMemory reports Long.MAX_VALUE when the JVM has no limit, so that value is shown
		    // as "no limit" instead of being formatted as a size.
		    out.info("Maximum memory (bytes): " +(maxMemory == Long.MAX_VALUE ? "no limit" : DataHandler.getUICustomizedSize(maxMemory)));
		    // Get a list of all filesystem roots on this system
		    File[] roots = File.listRoots();
		    for (File root : roots) {
		      out.info("File system root     : " + root.getAbsolutePath());
		      out.info("Total space (bytes)  : " + DataHandler.getUICustomizedSize(root.getTotalSpace()));
		      out.info("Free space (bytes)   : " + DataHandler.getUICustomizedSize(root.getFreeSpace()));
		      out.info("Usable space (bytes) : " + DataHandler.getUICustomizedSize(root.getUsableSpace()));
		      out.info("\n");
		    }
	        //ram size
		    OperatingSystemMXBean os = (OperatingSystemMXBean) ManagementFactory
		            .getOperatingSystemMXBean();
		    // The cast needs the com.sun.management form of the MXBean, which provides physical
		    // memory sizes; if it is absent, the ClassCastException ends logging through the catch
		    // below.
		    long physicalMemorySize = os.getTotalPhysicalMemorySize();
		    out.info("RAM size  :"+DataHandler.getUICustomizedSize(physicalMemorySize));
		  //freeram   
		    long freePhysicalMemory = os.getFreePhysicalMemorySize();
		    out.info("Free ram size :" +DataHandler.getUICustomizedSize(freePhysicalMemory));
		    out.info("\n");
		    
		    String systemArch = PSNativeHandler.getSystemArchitecture();
		    out.info("System Architecture   : "+systemArch);
		    Properties props = CommonUtil.getProductDetails();
		    JSONUtil.getJSONObject(props);    
		    String buildArch = CommonUtil.getBuildArchitecture();
		   
		    out.info("Product Architecture  : "+buildArch);
		    
		    // Called last because getOSName starts an external process.
		    String oSName = getOSName();
		    out.info("Operating System (OS) : "+oSName);
		    
		    out.info("\n");	 
	    }catch(Exception e){
	    	// ignored
	    }
	  }
	
	@Override
	public void create(DataObject paramDataObject){
	}
	
	@Override
	public void start()
	{
		// Only failures in creating or starting the threads reach this catch; errors inside each
		// thread are that thread's own concern.
		try
	    {
			
			// Steps run in a fixed order on this thread, and an exception at any step skips the
			// rest, including logSystemInfo.
			Thread thread = new Thread(new Runnable() {
				
				@Override
				public void run() {
					try{
						// meTrack                     
			            if(!ProductHandler.isIntegratedProduct){
			            	out.log(Level.INFO, "METrack started");
			            	String home_dir = ProductHandler.INSTALL_LOCATION;
			                // The path is built with a backslash separator, so it has Windows
			                // form.
			                String confDir = home_dir + "\\conf";
			                METrack me = new METrack(confDir, home_dir, "mickeylite",null, null, true, METrackConfig.getProxySettings(), CommonUtil.getProductName());
			                // METrack runs on its own thread so that it does not delay the license
			                // handling below.
			                Thread metrack = new Thread(me);
			                metrack.start();
			        		
			        		String productName = CommonUtil.getProductName();
							if(RoboUpdateUtil.isPreviousUpgradeFailed(productName))
							{
								JSONObject failedDetails = RoboUpdateUtil.getFailedUpdateDetails(productName
										);
								// The log upload is scheduled only when the failure details carry
								// BUILD_NO and logs for that build are not yet uploaded; without
								// BUILD_NO nothing is scheduled.
								if (failedDetails.has("BUILD_NO")
										&& !BonitasUpload.isLogsUploaded(failedDetails
												.getLong("BUILD_NO"))) {
									METrack.ZCScheduler(METrackConfig.getProxySettings());
								}
							}
							PSNativeHandler.checkAndInstallMSOnlineModule();
							PSNativeHandler.checkAndInstallAzureADModule();
			            }
			            
			            
		            	JSONObject licenseDetails = LicenseManager.getLicenseDetails();
		            	String licenseCode = licenseDetails.getString("LICENSE_TYPE_CODE");
						// Code "F" goes to the technician and tenant limits; every other code goes
						// to the expiry handling.
						if(licenseCode.equalsIgnoreCase("F")){
				
							ManageLicenseHandler.manageTechnicians();
			    			ManageLicenseHandler.manageTenants(LicenseHandler.getTenantLicenseCount());
						}else{
							SimpleDateFormat sdf = new SimpleDateFormat("MMM dd, yyyy");
							//ALLOW_ALL_SERVICES will be false if the license expired
							String productId = CommonUtil.getProductId().toString();
							String expDt = CommonUtil.getProductParamValue(Long.parseLong(productId), "LICENSE_EXPIRY_DATE");
							String isAllow = CommonUtil.getProductParamValue(Long.parseLong(productId), "ALLOW_ALL_SERVICES");
							String licenseName = licenseDetails.getString("PRODUCT_NAME");
							// Expiry tracking runs only when the license product name contains the
							// fixed string and ALLOW_ALL_SERVICES is absent or "true". Once it is
							// set to "false", later starts leave it unchanged.
							if(licenseName.contains("Exchange Reporter Plus") && ((isAllow == null) || isAllow.equalsIgnoreCase("true"))){
								// On the first run nothing is stored yet, so the license name and
								// the license's own expiry date are saved. "never" becomes today
								// plus one year in MMM dd, yyyy form, so that start one year later
								// treats it as expired.
								if(expDt == null){
									CommonUtil.setProductParamValue(productId, "LICENSE_NAME", licenseName);
									if(licenseDetails.has("EXPIRY_DATE")){
										expDt = licenseDetails.getString("EXPIRY_DATE");
										if(expDt.equalsIgnoreCase("never")){
											Calendar cal = Calendar.getInstance();
											cal.setTime(new Date());
									        cal.add(Calendar.YEAR, 1); //to get previous year add -1
									        Date nextYear = cal.getTime();
									        expDt = sdf.format(nextYear);
										}
										CommonUtil.setProductParamValue(productId, "LICENSE_EXPIRY_DATE", expDt);
									}
								}else{
									// The stored date parses to midnight at the start of that day,
									// so services are disabled from the expiry day itself. Text
									// not in the MMM dd, yyyy pattern throws ParseException, which
									// the outer catch prints.
									Date expDate = sdf.parse(expDt);
									Date now = new Date();
									if(now.after(expDate)){
										CommonUtil.setProductParamValue(productId, "ALLOW_ALL_SERVICES", "false");
									}else{
										CommonUtil.setProductParamValue(productId, "ALLOW_ALL_SERVICES", "true");
									}
								}
							}
			    			
						}
						logSystemInfo();	
					}catch(Exception er){
						er.printStackTrace();
					}
					
					
				}
			});
			thread.start(); 
			
			// The default handler is process-wide and covers any thread without its own handler,
			// including the threads started just before and after this line.
			if(!ProductHandler.isIntegratedProduct){
				UncaughtExceptionImpl uncaugtExImpl = new UncaughtExceptionImpl();
		        out.info("Setting UncaughtException Handler...");
		        Thread.setDefaultUncaughtExceptionHandler(uncaugtExImpl);
			}
	    
			// migrate data to archive tables
			Thread dataMigrateThread = new Thread(new Runnable() {
				
				@Override
				public void run() {
					// Migration comes before schema validation because both run in order on this
					// same thread.
					ArchiveUtil.migrateData();
    				
        			/**
        			 * Validate Archive Tables Schema if any
        			 */
        			DataArchiver.getInstance().validateArchiveTables();
				}
			});
			dataMigrateThread.start();
			
			Thread audit = new Thread(new Runnable() {
				
				@Override
				public void run() {
					AuditHandler.enableAuditByDefault(false);
				}
			});
			audit.start();
			
			Thread monitor = new Thread(new Runnable() {
				
				@Override
				public void run() {
					MonitorHandler.enableMonitorByDefault(false);
				}
			});
			
			monitor.start();
		
			// The mailer is started on its own thread, and stop ends it through the static
			// stopMailer.
			Thread alrt = new Thread(new Runnable() {
				
				@Override
				public void run() {
					AlertMailer alertMailer = new AlertMailer();
					alertMailer.start();
					
				}
			});
			alrt.start();
			     
			Thread domainsThread = new Thread(new Runnable() {
				
				@Override
				public void run() {
					Office365Handler.updateDomains();
				}
			});
			domainsThread.start();
			
			Thread retakeInfo = new Thread(new Runnable() {
				
				@Override
				public void run() {
					// Proxy system properties are set first on this thread, so the app status
					// check runs after them.
					ProductHandler.setProxySystemProperties(null);
					MSRestAPIHandler.checkAndUpdateAppStatus();
				}
			});
			retakeInfo.start();
	    }
	    catch (Exception ex)
	    {
	    	ex.printStackTrace();
	    }
	}

	@Override
	public void stop()
	{
		// stop runs these steps for integrated products too, even though METrack was started only
		// for non-integrated ones.
		out.log(Level.INFO, "METrack stopped");
		O365CredentialProvider.deleteAllCredentials();
		METrack.shutdown(METrackConfig.getProxySettings());
		AlertMailer.stopMailer();
	}
	
	@Override
	public void destroy() {
	}

}
