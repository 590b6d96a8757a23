/*
 * Wraps a SELECT in nested ROWNUM queries so that only the rows in the requested window are
 * returned.
 */
package com.calvodex.ads.fw.db.adapter.oracle;

import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.Range;
import com.zoho.mickey.db.AbstractSQLModifier;

public class ADSOracleSQLModifier extends AbstractSQLModifier {

	public String getSQLForSelectWithRange(String sql, Range range)throws QueryConstructionException
	{
		if (sql == null) 
		{
			throw new QueryConstructionException("Incoming SQL String is null");
		} 
		else if (range == null)
		{
			throw new QueryConstructionException("Incoming Range Object is null");
		}

		int startIndex 	= range.getStartIndex();
		int numOfRows  	= range.getNumberOfObjects();

		StringBuilder buff = new StringBuilder();

		// Start 1 with zero rows means no window, so the SQL is returned unchanged.
		if(startIndex == 1 && numOfRows == 0)
		{
			return sql;
		}
		else
		{
			buff.append("SELECT * FROM (SELECT RANGE_QRY.*, ROWNUM r FROM (");
			buff.append(sql);
			buff.append(") RANGE_QRY ");
			if(numOfRows > 0)
			{
				// For start 11 and 10 rows, ROWNUM < 21 and r >= 11 keep rows 11 to 20; with zero
				// rows there is no upper bound.
				buff.append("WHERE ROWNUM < "+(startIndex+numOfRows));
			}
			buff.append(") WHERE r >= " + startIndex);
		}
		return buff.toString();
	}
}
