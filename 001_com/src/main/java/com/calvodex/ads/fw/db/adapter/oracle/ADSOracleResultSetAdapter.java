package com.calvodex.ads.fw.db.adapter.oracle;

import com.adventnet.db.adapter.ResultSetAdapter;

import java.sql.ResultSet;

/**
 * Result set adapter for Oracle result sets; the Oracle adapter marks it range-handled since
 * its SQL modifier already limits the rows with ROWNUM.
 */
public class ADSOracleResultSetAdapter extends ResultSetAdapter {

	public ADSOracleResultSetAdapter(ResultSet rs) {
		super(rs);
	}
}
