/*
 * Scheduled task that runs usage tracking for the integrated module under a separate properties
 * file, leaving the tracker's active file unchanged afterwards. The separate file is created once
 * from the active file, minus its ID entry. On each run the active file is backed up, replaced by
 * the separate file, the tracker is rebuilt, a customer is registered if new, and the scheduler
 * runs. Then the results are saved back, the backup is restored and the tracker is rebuilt again;
 * errors are only logged.
 */
package com.calvodex.o365.server.metrack;

import com.adventnet.taskengine.Task;
import com.adventnet.taskengine.TaskContext;
import com.adventnet.taskengine.TaskExecutionException;
import com.calvodex.ads.startup.util.FileUtil;
import com.calvodex.o365.server.admin.Office365Handler;
import com.calvodex.o365.server.admin.ProductHandler;
import com.me.tools.zcutil.METrack;
import com.me.tools.zcutil.ZCUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class IntegrationMETrackScheduler implements Task{

	private static final Logger LOGGER = Logger.getLogger("O365Logger");

	@Override
	public void executeTask(TaskContext taskcontext) throws TaskExecutionException {
		try{
			// Non-integrated products skip the run without logging anything.
			if(!ProductHandler.isIntegratedProduct){
				return;
			}
			if(Office365Handler.getAccountDetails().length()<=0){
				LOGGER.log(Level.INFO,"O365 module not configured.");
				return;
			}
			
			String actZFile = METrack.getConfDir()+File.separator+"ZohoCreator.properties";
			String tempZFile = METrack.getConfDir()+File.separator+"ZohoCreator__.properties";
			String intZFile = METrack.getConfDir()+File.separator+"ZohoCreator_o365.properties";
			// Created only on the first run, so later runs reuse whatever the tracker saved into
			// it.
			if(!new File(intZFile).exists()){
				FileUtil.copy(actZFile,intZFile);
				Properties cProp = new Properties();
    			FileInputStream fis = new FileInputStream(intZFile);
    			try{
    				cProp.load(fis);
    			}finally{
    				fis.close();
    			}
    			// Drops the ID entry so the copy does not carry over the active file's ID.
    			cProp.remove("ID");
    			FileOutputStream fos= null;
    			try{
    				fos = new FileOutputStream(new File(intZFile));
    				cProp.store(fos, null);
    			}catch (Exception exp){
    				LOGGER.log(Level.INFO, exp.getMessage(),exp);
    			}finally{
    				try{
    					if(fos!=null) fos.close();
    				}catch(Exception exp){
    					LOGGER.log(Level.INFO, "Exception while storeProperties: "+exp.toString(),exp);
    				}
    			}
			}
			// Swap in the integration's properties file for this run and restore the original afterwards
			FileUtil.copy(actZFile,tempZFile);
			FileUtil.copy(intZFile,actZFile);
			String homeDir = ProductHandler.INSTALL_LOCATION;
    		String confDir = homeDir+"\\conf";
			try{
			new METrack(confDir, homeDir, "mickeylite", null,null,true,METrackConfig.getProxySettings(),"CalvoDex Office365 Manager Plus");
			LOGGER.log(Level.INFO,"IntegrationMETrackScheduler --- ");
			
			ZCUtil zcu = METrack.getZCUtil();
			LOGGER.info("isNewCustomer:"+zcu.isNewCustomer());
			LOGGER.info("Customer ID:"+METrack.getCustomerID());
			// Registration uses the appname and dataform entries read from the swapped-in
			// configuration.
			if(zcu.isNewCustomer()){
				Properties confProp = zcu.getConfValue();
				Properties prop = zcu.getCustomerDetails();
				String cid = zcu.addNewCustomer(prop, confProp.getProperty("appname"), confProp.getProperty("dataform"), METrackConfig.getProxySettings());
				LOGGER.info("new cid:"+cid);
			}
			
			METrack.ZCScheduler();
			LOGGER.log(Level.INFO," --- IntegrationMETrackScheduler");
			}catch(Exception e){
				// Restores the active file and rebuilds the tracker before rethrowing; the outer
				// catch logs it, and the separate file keeps its earlier content.
				FileUtil.copy(tempZFile,actZFile);
				new METrack(confDir, homeDir, "mickeylite", null);
				throw e;
			}
			
			// This copy-back must come before the restore, otherwise changes the tracker wrote to
			// the active file during the run would be lost.
			FileUtil.copy(actZFile,intZFile);
			FileUtil.copy(tempZFile,actZFile);

			new METrack(confDir, homeDir, "mickeylite", null);
		}catch(Exception ex){
			LOGGER.log(Level.INFO,ex.getMessage(),ex);
		}
		
	}

	@Override
	public void stopTask() throws TaskExecutionException {
    	// Only logs; the run has no state to interrupt.
    	LOGGER.log(Level.INFO,"Stop Task IntegrationMETrackScheduler --- ");
	}
}
