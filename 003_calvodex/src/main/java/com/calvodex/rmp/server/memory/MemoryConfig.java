package com.calvodex.rmp.server.memory;

import com.calvodex.ads.startup.util.MemoryManagement;
import com.calvodex.rmp.util.FileUtil;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

public class MemoryConfig {
	private static Logger logger = Logger.getLogger("General");

	/**
	 * Checks whether memory configured in wrapper.conf is OK/Not.
	 * If not,it will change the memory allocation to OK.
	 **/
	public static void checkMemoryConfg() {
		// Runs whenever called and logs this message without checking why it was called.
		logger.log(Level.INFO, " Out of Memory Exception Occurs,going to increase java heap space");
		String productHome = System.getProperty("product.home");
		long ramSize = getSystemRamSizeinMB();
		logger.log(Level.INFO, "System RAM Size" + ramSize);
		long canBeSetMem = getNewSizeForRAM(ramSize);
		// Files are left untouched when the RAM size is 0, or when the configured maximum is
		// already within 50 MB of the target.
		if (!(ramSize == 0 || isAlreadySet(canBeSetMem))) {
			String memValueStr = new Long(canBeSetMem).toString();
			logger.log(Level.INFO, "memValueStr " + memValueStr);
			// FOR WRAPPER FILE
			String filePath = productHome + File.separator + "conf" + File.separator + "wrapper.conf";
			logger.log(Level.INFO, "filePath: " + filePath);
			String findStr = "wrapper.java.maxmemory";
			// The whole matching line in wrapper.conf becomes a plain MB number, for example
			// "wrapper.java.maxmemory = 2730".
			String replaceStr = "wrapper.java.maxmemory = "+memValueStr;
			changeMemConfg(filePath, findStr, replaceStr);
			filePath = productHome + File.separator + "bin" + File.separator + "run.bat";
			logger.log(Level.INFO, "filePath: " + filePath);
			findStr = "set JAVA_OPTS=%JAVA_OPTS% -Xmx";
			// The run.bat line instead takes the JVM form with an "m" suffix, for example
			// "-Xmx2730m".
			replaceStr = "set JAVA_OPTS=%JAVA_OPTS% -Xmx"+memValueStr+"m";
			changeMemConfg(filePath, findStr, replaceStr);

		} else {
			logger.log(Level.INFO, "Current Memory Settings are OK");
		}

	}

	/**
	 * Returns whether the need memory is resstricted in wrapper.conf.
	 * @param currMemSize value to be set in the conf file for allocating the maximum amount of memory for the java heap size.
	 */
	private static boolean isAlreadySet(long currMemSize) {
		boolean ret = false;
		logger.log(Level.INFO, "Checking current memory settings");
		String productHome = System.getProperty("product.home");
		String processFileStr = productHome + File.separator + "conf" + File.separator + "wrapper.conf";
		FileReader inputFileReader = null;
		try {
			File processFile;
			processFile = new File(processFileStr);
			inputFileReader = new FileReader(processFile);
			BufferedReader bufReader = new BufferedReader(inputFileReader);
			String confText ="";
			String containsStr = "wrapper.java.maxmemory";
			while (((confText = bufReader.readLine()) != null)) {
				if (confText.contains(containsStr)) {
					break;
				}
			}
			String confSizeStr = confText.substring(confText.indexOf('=') + 1).trim();
			long confSize = new Long(confSizeStr);
			logger.log(Level.INFO, "Max Memory set in wrapper.conf is " + confSize);
			long diff = currMemSize - confSize;
			// A negative difference also counts as set, so a configured value above the target is
			// never lowered.
			if (diff < 50) {  //No I18N
				ret = true;
			}
			bufReader.close();
		} catch (Exception ex) {
			ex.printStackTrace();
		} finally {
			try {
				if (inputFileReader != null) {
					inputFileReader.close();
				}
			}catch(Exception ex) {
				ex.printStackTrace();
			}
		}
		return ret;
	}
	/**
	 * Replaces the memory value configured in the file as per the minimum memory that has to be set
	 * @param processFileStr specify the file 
	 * @param containsStr finds the corresponding 'String' field in the file
	 * @param replaceStr replaces as this string
	 */
	private static void changeMemConfg(String processFileStr, String containsStr, String replaceStr) {
		boolean backUp = false;
		File processFile = new File(processFileStr);
		FileReader inputFileReader = null;
		String productHome = System.getProperty("SERVER_HOME");
		String backUpDirStr = productHome + File.separator + "backUp";
		File backUpDir = new File(backUpDirStr);
		if (!backUpDir.exists()) {
			backUpDir.mkdir();
		}
		if (FileUtil.isEveryThingOk(backUpDir) && FileUtil.isEveryThingOk(processFile)) {
			if (FileUtil.copy(processFileStr, backUpDirStr)) {
				backUp = true;
			}
		}
		if (backUp) {
			if (FileUtil.isEveryThingOk(processFile)) {
				try {
					inputFileReader = new FileReader(processFile);
					BufferedReader bfre = new BufferedReader(inputFileReader);
					String fileStr = null;
					String wholefile = "";
					while ((fileStr = bfre.readLine()) != null) {
						// Every line containing the search text is replaced in full, not just the
						// first one, and every line is written back ending in CRLF.
						if (fileStr.contains(containsStr)) {
							fileStr = replaceStr;
						}
						wholefile += fileStr + "\r\n";
					}
					bfre.close();
					inputFileReader.close();
					// The file is reopened for writing only after the reader is closed, because
					// the whole content is rebuilt in memory first.
					FileWriter outFileWriter = new FileWriter(processFile);
					outFileWriter.write(wholefile);
					outFileWriter.close();
					logger.log(Level.INFO, processFileStr + " is successfully updated : ");
				} catch (Exception ex) {
					ex.printStackTrace();
					logger.log(Level.INFO, "Restoring the backup file:");
					String source = backUpDirStr + File.separator + processFile.getName();
					String dest = processFile.getParent();
					if (FileUtil.copy(source, dest)) {
						logger.log(Level.INFO, "Sucessfully Restored");
					}
				} finally {
					try {
						if (inputFileReader != null) {
							inputFileReader.close();
						}
					} catch(Exception ex) {
						ex.printStackTrace();
					}
				}
			}
		}
	}
	
	/**
	 * Returns the minimum requirement of the memory to be set in the conf file for allocating the maximum amount of memory for the java heap size
	 * @param ramSize system memory in mb
	 * @return ram size needed 
	 */

	private static long getNewSizeForRAM(long ramSize) {
		long newSize ;
		newSize = ramSize / 3;
		String processorArch = getBuildProcessorArchitecture();
		if(processorArch !=null){
			if("32".equals(processorArch.trim()))
			{
				if(newSize > 1000){
					newSize = 1000;
				}
			}
			else if(!("64".equals(processorArch.trim())))
			{
				logger.log(Level.INFO, "SEVERE ERROR - Wrong value found in processor architecture from product.conf file ");
				newSize = 1000;
			}
		}
		else{
			logger.log(Level.INFO, " SEVERE ERROR - Processor Architecture can't be NULL in product.conf file ");
			newSize = 1000;
		}
		return newSize;
	}

	/**
	 * Returns the Build Processor Architecture
	 * @return product processor architecture value from product.conf file in build/conf directory
	 */
	public static String getBuildProcessorArchitecture() {
		return getBuildProcessorArchitecture(null);
	}

	/**
	 * Returns the Build Processor Architecture
	 * @return product processor architecture value from product.conf file in build/conf directory
	 */
	public static String getBuildProcessorArchitecture(String fileHome) {
		String processorArchitecture = null;
		try {
			if (fileHome == null) {
				// A null home defaults to the conf directory under SERVER_HOME.
				fileHome = System.getProperty("SERVER_HOME") + File.separator + "conf";
			}
			Properties installProp = new Properties();
			File installFile = new File(fileHome + File.separator + "product.conf");
			// Returns null when product.conf does not exist.
			if (installFile.exists()) {
				FileInputStream installIn = new FileInputStream(installFile);
				try {
					installProp.load(installIn);
				} finally {
					installIn.close();
				}
				processorArchitecture =  installProp.getProperty("product.processor_architecture");
				// A missing property is written back into product.conf as "32". Later reads
				// therefore return "32" without this branch.
				if (processorArchitecture == null) {
					installProp.setProperty("product.processor_architecture", "32"); //NO I18N
					FileOutputStream installOut = new FileOutputStream(installFile);
					try {
						installProp.store(installOut, null);
					} finally {
						installOut.close();
					}
					processorArchitecture = "32"; //NO I18N
					logger.log(Level.INFO, "Newly Added 'product.processor_architecture=32' property in 'product.conf' file.");
				}
			}
		} catch(Exception ex) {
			logger.log(Level.INFO, "Exception : " + ex);
		}
		return processorArchitecture;	
	}

	/**
	 * Returns the System Ram SIze
	 * @return the system ram in mb
	 */
	public static long getSystemRamSizeinMB() {
		logger.log(Level.INFO, "getSystemRAMSizeInBytes");
		long ramSize = MemoryManagement.getSystemRamSizeinMB();
		logger.log(Level.INFO, "GetSystemRAMSizeInBytes: " + ramSize);
		return ramSize;
	}

	public static void main(String[] args) {
		logger.log(Level.INFO, " Rewriting wrapper.conf...... ");
		checkMemoryConfg();
	}
}
