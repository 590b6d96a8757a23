package com.calvodex.ads.fw.service.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.security.SecureRandom;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * The unique sequence number of this installation, which integrated products keep as the
 * SEQUENCE_ID of its ADSProductDetails row. It is made once (a random positive number) and kept
 * in ADSProductParams under PRODUCT_UNIQUE_SEQ_NO.
 */
public class ProductUniqueSeqGenerator {
	private static Logger out = Logger.getLogger("ADSLogger");
	private static final String TABLE_NAME = "ADSProductParams";
	private static final String PARAM_NAME = "PRODUCT_UNIQUE_SEQ_NO";
	private static String currentSeqNumber = null;

	public static synchronized String getCurrentSeqNumber() throws Exception {
		if (currentSeqNumber != null) {
			return currentSeqNumber;
		}
		Criteria criteria = new Criteria(Column.getColumn(TABLE_NAME, "PARAM_NAME"), PARAM_NAME, QueryConstants.EQUAL);
		DataObject dataObject = DataAccess.get(TABLE_NAME, criteria);
		if (!dataObject.isEmpty()) {
			currentSeqNumber = (String) dataObject.getFirstValue(TABLE_NAME, "PARAM_VALUE");
		} else {
			long seqNumber = new SecureRandom().nextLong() & Long.MAX_VALUE;
			Row row = new Row(TABLE_NAME);
			row.set("PARAM_NAME", PARAM_NAME);
			row.set("PARAM_VALUE", String.valueOf(seqNumber));
			dataObject.addRow(row);
			DataAccess.add(dataObject);
			currentSeqNumber = String.valueOf(seqNumber);
			out.log(Level.INFO, "Product sequence number created : " + currentSeqNumber);
		}
		return currentSeqNumber;
	}

	/**
	 * A new identifier, unique across installations, that is safe in a URL path (32 hex digits).
	 */
	public static String generateUniqueIdentifier() {
		return UUID.randomUUID().toString().replace("-", "");
	}
}
