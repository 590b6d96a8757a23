/*
 * Lifecycle hooks that the service framework calls to bring the product up and down. start
 * launches usage tracking and Elasticsearch each on its own background thread, so it returns
 * without waiting for either. stop shuts Elasticsearch down when it is available, and it closes
 * tracking and the Exchange PowerShell runspaces only when the product runs standalone. destroy
 * and create only log.
 */
package com.calvodex.rmp.service;

import com.adventnet.mfw.service.Service;
import com.adventnet.persistence.DataObject;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.RMPCommonUtil;
import com.calvodex.rmp.es.ESUtil;
import com.calvodex.rmp.jni.ExchangeManagedNative;
import com.calvodex.rmp.util.GeneralUtil;
import com.me.tools.zcutil.METrack;

import java.io.File;
import java.util.logging.Logger;

/**
 * Initilial start and stop required operation of RecoveryManager Plus.
 */
public class RMPService implements Service{

	private static final Logger logger = Logger.getLogger(RMPService.class.getName());

	public void start() {
            try {
                    logger.info("Starting RecoveryManager Plus ...");
                    String homeDir = System.getProperty("server.home");
                    String confDir = homeDir+File.separator+"conf";
                    // The tracker is built from the server.home directory and its conf
                    // subdirectory.
                    METrack me = new METrack(confDir,homeDir,"mickeylite",null);
                    Thread metrack = new Thread(me);
                    metrack.start();
                    // Elasticsearch errors are caught and logged inside this thread, because the
                    // outer catch cannot see exceptions raised after the thread starts.
                    new Thread() {
                        @Override
                        public void run() {
                            try {
                                ESUtil.startElasticsearch();
                            }
                            catch(Exception ex) {
                                logger.severe("Exception while starting elasticsearch from RMPService ex : "+LogWriter.getStackTrace(ex));
                            }
                        }
                    }.start();
            }
            catch(Exception e){
                e.printStackTrace();
            }
	}

	public void stop() throws Exception{
		logger.info("Stopping RecoveryMagaer Plus ...");
		if(RMPCommonUtil.isElasticSearchAvailable()){
			logger.info("Stopping Elastic search ...");
			ESUtil.stopElasticsearch();
		}
		// When integrated with ADMP, tracking and the Exchange runspaces are left running, so only
		// Elasticsearch is stopped.
		if(!GeneralUtil.isRMPIntegratedToADMP()){
			logger.info("Stopping METRACK...");
			METrack.shutdown();
			logger.info("Stopping Exchange Runspace ...");
			ExchangeManagedNative.closeExchangePowerShellRunspaces();
		}
	}

	public void destroy() throws Exception {
		logger.info("Destroying RecoveryMagaer Plus ...");
	}

	public void create(DataObject dobj) throws Exception {
		logger.info("Creating RecoveryMagaer Plus ...");
	}
}
