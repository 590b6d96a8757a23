/*
 * Abstract base for report query builders, holding their shared DBQuery.
 */
package com.calvodex.o365.server.db.reportQuery;

import com.calvodex.o365.server.db.DBQuery;

public abstract class ReportQueryBuildImpl implements ReportQueryBuilder {
    protected DBQuery dbQuery = null;
}
