/*
 * Makes sure a DID value is cached in memory and stored in the SystemParams table under RMP_DID.
 * insertDidToDb checks the static cache first, then the database, and a database hit also fills
 * the cache. Only if both are empty does it read the "did" property from a customer info file and
 * insert it as a new row. Failures at each step are logged and swallowed, leaving the cache empty.
 */
package com.calvodex.rmp.common;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.rmp.util.GeneralUtil;

import java.io.FileInputStream;
import java.io.InputStream;
import java.util.Properties;

public class DidHandler {
	/**
	 * Shared cache; the empty string means not yet known, and both getDid and insertDidToDb write
	 * it.
	 */
	public static String rmpDid = "";
	static String paramName = "RMP_DID";
	/**
	 * Relative path, resolved against the process working directory.
	 */
	public static String customerInfoFileName = "..\\blog\\customerInfo.txt";

	private static String getDid() {
		try {
			LogWriter.general.info("Reading Did from DB");
			Criteria criteria = new Criteria(
					Column.getColumn("SystemParams", "PARAM_NAME"), paramName,
					QueryConstants.EQUAL, false);
			DataObject dataObject = CommonUtil.getPersistence().get(
					"SystemParams", criteria);
			if (!dataObject.isEmpty()) {
				Row row = dataObject.getFirstRow("SystemParams");
				// Side effect: the static cache is overwritten here, so later insertDidToDb calls
				// skip the whole lookup.
				rmpDid = row.get("PARAM_VALUE").toString();
			}
		} catch (Exception e) {
			LogWriter.general.severe("Exception in getDid "+LogWriter.getStackTrace(e));
		}
		return rmpDid;
	}

	private static String getDidFromFile() {
		String rmpDid = "";
		try {
			// When integrated with ADMP the file is not read and the empty string is returned.
			if (!GeneralUtil.isRMPIntegratedToADMP()) {
				Properties prop = new Properties();
				InputStream input = new FileInputStream(customerInfoFileName);
				prop.load(input);
				rmpDid = prop.getProperty("did");
				rmpDid = (rmpDid == null) ? "" : rmpDid;
				input.close();
			}
		} catch (Exception e) {
			LogWriter.general.severe("Exception in getDidFromFile "+LogWriter.getStackTrace(e));
		}

		return rmpDid;
	}

	public static void insertDidToDb() {
		try {
			LogWriter.general.info("rmpDid " + rmpDid);
			// Short-circuit keeps getDid from running when the cache is already set.
			if (rmpDid.equals("") && getDid().equals("")) {
				String rmpDidFromFile = getDidFromFile();
				if (!rmpDidFromFile.equals("")) {
					LogWriter.general.info("Inserting DID into system params "
							+ rmpDid);
					Row row = new Row("SystemParams");
					row.set("PARAM_NAME", paramName);
					row.set("PARAM_VALUE", rmpDidFromFile);
					DataObject dataObject = new WritableDataObject();
					dataObject.addRow(row);
					CommonUtil.getPersistence().add(dataObject);
					rmpDid = rmpDidFromFile;
				}
			}
		} catch (Exception e) {
			LogWriter.general.severe("Exception in insertDid "+LogWriter.getStackTrace(e));
		}
	}
}
