package com.calvodex.o365.server.query;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.db.DBColumn;
import com.calvodex.o365.server.profiles.ProfileQueryConstructor;
import com.calvodex.o365.server.query.db.DBQueryBuilder;
import com.calvodex.o365.server.query.db.DBQueryResult;
import com.calvodex.o365.server.rules.Operator;

import java.util.Date;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Builds ReportQuery objects for the database and the criteria of report filters, UI components
 * (time period, business hours) and paging.
 */
public class QueryUtil {

    private static Logger logger = Logger.getLogger("O365Logger");

    /** Column types from this value up hold dates (see ColumnDataType). */
    private static final long DATE_COLUMN_TYPE = 4000L;
    private static final long DAY_IN_MILLIS = 86400000L;

    public static ReportQuery getReportQuery() {
        return new ReportQuery(new DBQueryBuilder(), new DBQueryResult());
    }

    /**
     * A query on the report data store; only the database store is built here, so an
     * Elasticsearch query (isES) is refused.
     */
    public static ReportQuery getReportQuery(boolean isES) {
        if (isES) {
            throw new UnsupportedOperationException("No Elasticsearch query builder is available; report data is kept in the database");
        }
        return getReportQuery();
    }

    private static boolean isDateColumn(DBColumn column) {
        return column.getColumnDataType() != null && column.getColumnDataType().getColumnDataType() >= DATE_COLUMN_TYPE;
    }

    /**
     * Inside (or outside) the business hours of the user, on the given column.
     */
    public static Criteria getBusinessHoursCriteria(boolean isBusinessHours, DBColumn column, Long userId, boolean isES) {
        try {
            JSONObject details = new JSONObject();
            details.put("IS_BUSINESS_HOURS", isBusinessHours);
            details.put("USER_ID", userId);
            return ProfileQueryConstructor.getBusinessHoursCriteria(details, column);
        } catch (JSONException e) {
            logger.log(Level.INFO, e.getMessage(), e);
            return null;
        }
    }

    /**
     * The column between (or, with NOT_BETWEEN, outside) the two times, or after / before the
     * start time for the comparison operators. The times are UTC milliseconds; a column holding
     * milliseconds (isLongColumn) is compared with them as they are, a date column with the
     * database time. An equal start and end cover that whole day.
     */
    public static Criteria getDateCriteria(Column column, long startTime, long endTime, Operator operator, boolean isLongColumn, Long userId, boolean isES) {
        if (operator == null) {
            operator = Operator.BETWEEN;
        }
        if (startTime == endTime) {
            endTime = startTime + DAY_IN_MILLIS;
        }
        Object start = isLongColumn ? (Object) startTime : TimeZoneHandler.getDBTime(startTime);
        Object end = isLongColumn ? (Object) endTime : TimeZoneHandler.getDBTime(endTime);
        switch (operator) {
            case GREATER_THAN:
            case GREATER_EQUAL:
            case LESS_THAN:
            case LESS_EQUAL:
                return new Criteria(column, start, operator.getOperator(), false);
            case NOT_BETWEEN:
            case NOT_EQUAL:
                return new Criteria(column, new Object[]{start, end}, Operator.NOT_BETWEEN.getOperator(), false);
            default:
                return new Criteria(column, new Object[]{start, end}, Operator.BETWEEN.getOperator(), false);
        }
    }

    /**
     * The filters of a view (COLUMN_ID, QUERY_CONSTANT, FILTER_VALUE or DATE_TIME,
     * FILTER_CONDITION 0 for AND, else OR), joined left to right.
     */
    public static Criteria getFilterCriteria(JSONArray filters, Map<Long, DBColumn> columnIdMap, Long userId) {
        Criteria criteria = null;
        try {
            for (int i = 0; i < filters.length(); i++) {
                JSONObject filter = filters.getJSONObject(i);
                DBColumn column = columnIdMap.get(filter.getLong("COLUMN_ID"));
                if (column == null) {
                    continue;
                }
                int constant = filter.getInt("QUERY_CONSTANT");
                Object value = filter.opt("FILTER_VALUE");
                Criteria c;
                if (isDateColumn(column) || filter.has("DATE_TIME")) {
                    JSONObject date = filter.has("DATE_TIME") ? filter.getJSONObject("DATE_TIME") : new JSONObject().put("START_DATE", filter.optLong("START_DATE")).put("END_DATE", filter.optLong("END_DATE"));
                    Operator operator = constant == 1 || constant == 15 ? Operator.NOT_BETWEEN : Operator.getOperator(constant);
                    c = getDateCriteria(column, date.optLong("START_DATE"), date.optLong("END_DATE"), operator, false, userId, false);
                } else if (constant == Operator.IN.getOperator() || constant == Operator.NOT_IN.getOperator()) {
                    c = new Criteria(column, value == null ? new String[0] : value.toString().replace("[", "").replace("]", "").replace("\"", "").split(","), constant, false);
                } else if (constant == Operator.LIKE.getOperator() || constant == Operator.NOT_LIKE.getOperator()) {
                    c = new Criteria(column, "*" + value + "*", constant, false);
                } else if (constant == Operator.IS_EMPTY.getOperator() || constant == Operator.IS_NOT_EMPTY.getOperator()) {
                    boolean empty = constant == Operator.IS_EMPTY.getOperator();
                    c = new Criteria(column, new String[]{"", "-"}, empty ? Operator.IN.getOperator() : Operator.NOT_IN.getOperator(), false);
                    Criteria nullCrit = new Criteria(column, null, empty ? Operator.EQUAL.getOperator() : Operator.NOT_EQUAL.getOperator());
                    c = empty ? c.or(nullCrit) : c.and(nullCrit);
                } else {
                    c = new Criteria(column, value, constant, false);
                }
                if (criteria == null) {
                    criteria = c;
                } else if (filter.optInt("FILTER_CONDITION", 0) == 0) {
                    criteria = criteria.and(c);
                } else {
                    criteria = criteria.or(c);
                }
            }
        } catch (JSONException e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return criteria;
    }

    /**
     * The UI components of a report or profile (COLUMN_ID with START_TIME / END_TIME for a time
     * period, or BUSINESS_HOURS with BUSINESS_HOUR_ENABLED and IS_BUSINESS_HOURS), ANDed. A time
     * period defaults to the last 30 days up to tomorrow.
     */
    public static Criteria getComponentsCriteria(JSONArray components, Map<Long, DBColumn> columnIdMap, Long userId) {
        Criteria criteria = null;
        try {
            for (int i = 0; i < components.length(); i++) {
                JSONObject component = components.getJSONObject(i);
                DBColumn column = columnIdMap.get(component.optLong("COLUMN_ID"));
                if (column == null) {
                    continue;
                }
                Criteria c = null;
                if (component.optBoolean("BUSINESS_HOURS")) {
                    if (component.optBoolean("BUSINESS_HOUR_ENABLED")) {
                        c = getBusinessHoursCriteria(component.optBoolean("IS_BUSINESS_HOURS"), column, userId, false);
                    }
                } else if (isDateColumn(column)) {
                    long now = System.currentTimeMillis();
                    long start = component.optLong("START_TIME", (now / DAY_IN_MILLIS) * DAY_IN_MILLIS - 30 * DAY_IN_MILLIS);
                    long end = component.optLong("END_TIME", now + DAY_IN_MILLIS);
                    c = new Criteria(column, new Date[]{TimeZoneHandler.getDBTime(start), TimeZoneHandler.getDBTime(end)}, Operator.BETWEEN.getOperator());
                } else if (component.has("FILTER_VALUE")) {
                    c = new Criteria(column, component.get("FILTER_VALUE"), component.optInt("QUERY_CONSTANT", Operator.EQUAL.getOperator()), false);
                }
                if (c != null) {
                    criteria = criteria != null ? criteria.and(c) : c;
                }
            }
        } catch (JSONException e) {
            logger.log(Level.INFO, e.getMessage(), e);
        }
        return criteria;
    }

    /**
     * Pages the query by the navigation (PAGE from 1 and RECORDS_PER_PAGE, 25 by default); the
     * start index is 1-based, as Range takes it.
     */
    public static void setRange(JSONObject navigation, ReportQuery reportQuery) {
        int perPage = navigation.optInt("RECORDS_PER_PAGE", 25);
        int page = Math.max(1, navigation.optInt("PAGE", 1));
        reportQuery.page = page;
        reportQuery.setRange((page - 1) * perPage + 1, perPage);
    }
}
