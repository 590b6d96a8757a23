/*
 * Builds a JSON version stamp (build number, current time, product name) and decides whether a
 * backup's stamp may be restored onto this install. isCompatible calls getCurrentVersion for its
 * own side, then compares build numbers and, when both stamps carry one, database names.
 */
package com.calvodex.rmp.ha;

import com.adventnet.mfw.VersionHandler;
import com.adventnet.tools.prevalent.ConsoleOut;
import com.calvodex.ads.fw.util.CommonUtil;

import java.util.Properties;

import org.json.JSONObject;

public class HAVersionHandler implements VersionHandler {

	/**
	 * Returns text such as {"versionNo":6100,"backupTime":...,"productName":...}. A missing or
	 * non-numeric build number throws inside the try, which prints it and returns null.
	 */
	public String getCurrentVersion() {
		String versionProperties = null;
		try {
			JSONObject result = new JSONObject();
			Properties productDetails = CommonUtil.getProductDetails();
			result.put("versionNo", Long.parseLong(productDetails.getProperty("product.build_number").toString()));
			result.put("backupTime", System.currentTimeMillis());
			result.put("productName", productDetails.getProperty("product.name"));
			versionProperties = result.toString();
		} catch (Exception excep) {
			excep.printStackTrace();
		}
		return versionProperties;
	}

	/**
	 * Takes the stamp stored with a backup and returns false, with a console message, at the first
	 * mismatch.
	 */
	public boolean isCompatible(String buildNumberZip) {
		String buildNumberConf = getCurrentVersion();
		String dbNameConf="",dbNameZip="";
		try {
			JSONObject buildNoConfFile = new JSONObject(buildNumberConf);
			// The value is read as written, number or text, and compared as text. If this
			// throws, buildNumberConf still holds the whole JSON text and the build check compares
			// that text instead.
			buildNumberConf = String.valueOf(buildNoConfFile.get("versionNo"));
			dbNameConf = buildNoConfFile.has("dbName") ? buildNoConfFile.getString("dbName") : null;
			JSONObject buildNoZip = new JSONObject(buildNumberZip);
			buildNumberZip = String.valueOf(buildNoZip.get("versionNo"));
			dbNameZip = buildNoZip.has("dbName") ? buildNoZip.getString("dbName") : null;
		}

		catch (Exception e) {
			e.printStackTrace();
		}
		// A null current stamp makes the parse above throw before any reassignment, so this check
		// is skipped.
		if (buildNumberConf != null && !buildNumberConf.equalsIgnoreCase(buildNumberZip)) {
			ConsoleOut.println("\n Cannot restore backup.\n Expected build number: " + buildNumberConf
					+ "\tBuild Number found in backup: " + buildNumberZip);
			return false;
		}
		// Names are compared only when both stamps carry dbName; if parsing failed at the first
		// line, both still hold the initial empty text and match.
		if(dbNameConf != null && dbNameZip != null && !dbNameConf.equalsIgnoreCase(dbNameZip))
		{
			ConsoleOut.println("\n Cannot restore backup.\n Expected Database: " + dbNameConf
					+ "\tDatabase found in backup: " + dbNameZip);
			return false;
		}
		return true;
	}

	/**
	 * A non-numeric build number throws NumberFormatException to the caller.
	 */
	public long getCurrentBuildNumber() {

		return Long.parseLong(CommonUtil.getBuildNumber());
	}
}
