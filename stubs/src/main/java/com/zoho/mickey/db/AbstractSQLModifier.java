// Stand-in for the application framework's AbstractSQLModifier (not served by any registry): the place
// where a database adapter adjusts generated SQL for its database. The base form cuts a select to a
// range with the standard OFFSET/FETCH clauses, which PostgreSQL understands; adapters of other
// databases override it.
package com.zoho.mickey.db;

import com.adventnet.ds.query.QueryConstructionException;
import com.adventnet.ds.query.Range;

public abstract class AbstractSQLModifier {

    /**
     * The select limited to the range: the start index counts from 1, and 0 rows means no upper limit.
     */
    public String getSQLForSelectWithRange(String sql, Range range) throws QueryConstructionException {
        if (sql == null) {
            throw new QueryConstructionException("Incoming SQL String is null");
        }
        if (range == null) {
            throw new QueryConstructionException("Incoming Range Object is null");
        }
        StringBuilder buff = new StringBuilder(sql);
        if (range.getStartIndex() > 1) {
            buff.append(" OFFSET ").append(range.getStartIndex() - 1).append(" ROWS");
        }
        if (range.getNumberOfObjects() > 0) {
            buff.append(" FETCH FIRST ").append(range.getNumberOfObjects()).append(" ROWS ONLY");
        }
        return buff.toString();
    }
}
