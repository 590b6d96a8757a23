// Stand-in for the application framework's task engine ScheduleUtil (not served by any registry):
// computes when a schedule runs next from its Calendar row (time of day on chosen days) or its
// Periodic row (every N seconds, minutes, hours or days between a start and an end).
package com.adventnet.taskengine.util;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.taskengine.internal.TaskEngineStore;
import com.adventnet.taskengine.util.CalendarRowConfig.ScheduleType;

import java.sql.Timestamp;
import java.time.DayOfWeek;
import java.time.Instant;
import java.time.LocalDate;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class ScheduleUtil {

    private static final Logger LOGGER = Logger.getLogger(ScheduleUtil.class.getName());

    /** How far ahead a calendar schedule is searched for its next day (ten years). */
    private static final int MAX_DAYS_AHEAD = 3700;

    private ScheduleUtil() {
    }

    /**
     * The time (milliseconds) of the schedule's first run at or after fromTime (now when fromTime is
     * negative); with skipPastRuns the run is also not before now. The schedule's timing is the
     * Periodic or Calendar row in scheduleDO. -1 when the schedule does not run again.
     */
    public static long calculateNextScheduleTime(DataObject scheduleDO, long fromTime, boolean skipPastRuns) throws Exception {
        Map<String, Object> periodic = toMap(scheduleDO.getRow("Periodic"));
        Map<String, Object> calendar = toMap(scheduleDO.getRow("Calendar"));
        return calculateNextScheduleTime(calendar, periodic, fromTime, skipPastRuns);
    }

    /**
     * The same from the column values (upper-case names) of the Calendar and Periodic rows; the one
     * that is null is not used. -1 when the schedule does not run again.
     */
    public static long calculateNextScheduleTime(Map<String, Object> calendar, Map<String, Object> periodic, long fromTime, boolean skipPastRuns) {
        long now = System.currentTimeMillis();
        long base = fromTime < 0 ? now : fromTime;
        if (skipPastRuns && base < now) {
            base = now;
        }
        if (periodic != null) {
            return nextPeriodicTime(periodic, base);
        }
        if (calendar != null) {
            return nextCalendarTime(calendar, base);
        }
        return -1L;
    }

    private static long nextPeriodicTime(Map<String, Object> periodic, long base) {
        Long start = toMillis(periodic.get("START_DATE"));
        Long end = toMillis(periodic.get("END_DATE"));
        Object period = periodic.get("TIME_PERIOD");
        long periodMillis = period == null ? 0 : toNumber(period).longValue() * unitMillis(periodic.get("UNIT_OF_TIME"));
        if (start == null) {
            start = base;
        }
        long next;
        if (periodMillis <= 0) {
            next = start;
            if (next < base) {
                return -1L;
            }
        } else if (base <= start) {
            next = start;
        } else {
            long steps = (base - start + periodMillis - 1) / periodMillis;
            next = start + steps * periodMillis;
        }
        if (end != null && next > end && periodMillis > 0) {
            return -1L;
        }
        return next;
    }

    private static long unitMillis(Object unit) {
        String u = unit == null ? "Minutes" : unit.toString().trim().toLowerCase(Locale.ENGLISH);
        switch (u) {
            case "seconds":
            case "second":
                return 1000L;
            case "hours":
            case "hour":
            case "hourly":
                return 3600_000L;
            case "days":
            case "day":
            case "daily":
                return 86_400_000L;
            default:
                return 60_000L;
        }
    }

    private static long nextCalendarTime(Map<String, Object> calendar, long base) {
        Object typeValue = calendar.get("REPEAT_FREQUENCY");
        ScheduleType type;
        try {
            type = typeValue == null ? ScheduleType.NONE : ScheduleType.fromColumnValue(typeValue.toString());
        } catch (IllegalArgumentException e) {
            LOGGER.log(Level.WARNING, "Calendar schedule {0} has an unknown REPEAT_FREQUENCY {1}", new Object[] {calendar.get("SCHEDULE_ID"), typeValue});
            return -1L;
        }
        ZoneId zone = ZoneId.systemDefault();
        Long seconds = CalendarRowConfig.timeOfDayInSeconds(calendar.get("TIME_OF_DAY"), calendar.get("UNIT_OF_TIME"));
        LocalTime time = LocalTime.ofSecondOfDay(seconds == null ? 0 : Math.floorMod(seconds, 86_400L));
        Long startMillis = toMillis(calendar.get("START_DATE"));
        LocalDate startDay = startMillis == null ? null : Instant.ofEpochMilli(startMillis).atZone(zone).toLocalDate();
        LocalDate baseDay = Instant.ofEpochMilli(base).atZone(zone).toLocalDate();

        if (type == ScheduleType.NONE) {
            LocalDate day = startDay != null ? startDay : baseDay;
            long at = day.atTime(time).atZone(zone).toInstant().toEpochMilli();
            return at >= base ? at : -1L;
        }

        Object skipValue = calendar.get("SKIP_FREQUENCY");
        int skip = skipValue == null ? 1 : Math.max(1, toNumber(skipValue).intValue());
        LocalDate ref = startDay != null ? startDay : baseDay;
        int[] days = CalendarRowConfig.decodeDigits(calendar.get("DAY_OF_WEEK"));
        int[] weeks = CalendarRowConfig.decodeDigits(calendar.get("WEEK"));
        int[] dates = CalendarRowConfig.decodeDates(calendar.get("DATE_OF_MONTH"));
        Object monthValue = calendar.get("MONTH_OF_YEAR");
        int[] months = monthValue == null ? null : CalendarRowConfig.decodeMonthsMask(toNumber(monthValue).intValue());

        LocalDate day = startDay != null && startDay.isAfter(baseDay) ? startDay : baseDay;
        for (int i = 0; i < MAX_DAYS_AHEAD * skip; i++, day = day.plusDays(1)) {
            if (!matches(type, day, ref, skip, days, weeks, dates, months)) {
                continue;
            }
            long at = day.atTime(time).atZone(zone).toInstant().toEpochMilli();
            if (at >= base) {
                return at;
            }
        }
        return -1L;
    }

    private static boolean matches(ScheduleType type, LocalDate day, LocalDate ref, int skip, int[] days, int[] weeks, int[] dates, int[] months) {
        switch (type) {
            case DAILY:
                return ChronoUnit.DAYS.between(ref, day) % skip == 0;
            case WEEKLY: {
                int[] weekDays = days != null ? days : new int[] {calendarDay(ref.getDayOfWeek())};
                if (!contains(weekDays, calendarDay(day.getDayOfWeek()))) {
                    return false;
                }
                long weeksApart = ChronoUnit.WEEKS.between(weekStart(ref), weekStart(day));
                return weeksApart % skip == 0;
            }
            case MONTHLY: {
                long monthsApart = ChronoUnit.MONTHS.between(ref.withDayOfMonth(1), day.withDayOfMonth(1));
                if (monthsApart % skip != 0) {
                    return false;
                }
                if (months != null && !contains(months, day.getMonthValue() - 1)) {
                    return false;
                }
                return dayOfMonthMatches(day, ref, days, weeks, dates);
            }
            case YEARLY: {
                if ((day.getYear() - ref.getYear()) % skip != 0) {
                    return false;
                }
                int[] yearMonths = months != null ? months : new int[] {ref.getMonthValue() - 1};
                if (!contains(yearMonths, day.getMonthValue() - 1)) {
                    return false;
                }
                return dayOfMonthMatches(day, ref, days, weeks, dates);
            }
            default:
                return false;
        }
    }

    /**
     * A date past the end of a short month (31 in April) runs on its last day.
     */
    private static boolean dayOfMonthMatches(LocalDate day, LocalDate ref, int[] days, int[] weeks, int[] dates) {
        int lastDay = day.lengthOfMonth();
        if (dates != null) {
            for (int d : dates) {
                if (Math.min(d, lastDay) == day.getDayOfMonth()) {
                    return true;
                }
            }
            return false;
        }
        if (weeks != null) {
            int[] weekDays = days != null ? days : new int[] {calendarDay(ref.getDayOfWeek())};
            if (!contains(weekDays, calendarDay(day.getDayOfWeek()))) {
                return false;
            }
            int weekOfMonth = (day.getDayOfMonth() - 1) / 7 + 1;
            boolean last = day.getDayOfMonth() + 7 > lastDay;
            return contains(weeks, weekOfMonth) || (last && contains(weeks, 5));
        }
        return day.getDayOfMonth() == Math.min(ref.getDayOfMonth(), lastDay);
    }

    /** java.util.Calendar day of week: 1 = Sunday ... 7 = Saturday. */
    private static int calendarDay(DayOfWeek dayOfWeek) {
        return dayOfWeek.getValue() % 7 + 1;
    }

    private static LocalDate weekStart(LocalDate day) {
        return day.minusDays(calendarDay(day.getDayOfWeek()) - 1);
    }

    private static boolean contains(int[] values, int value) {
        for (int v : values) {
            if (v == value) {
                return true;
            }
        }
        return false;
    }

    /**
     * A time value of a row (Timestamp, Date, milliseconds or "yyyy-MM-dd HH:mm:ss" text) in
     * milliseconds, or null.
     */
    public static Long toMillis(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        String text = value.toString().trim();
        if (text.isEmpty()) {
            return null;
        }
        if (text.matches("-?\\d+")) {
            return Long.parseLong(text);
        }
        if (text.length() == 10) {
            text = text + " 00:00:00";
        }
        return Timestamp.valueOf(text).getTime();
    }

    /**
     * The row's value of the column, or null when the row (its table) has no such column.
     */
    static Object getIfPresent(Row row, String column) {
        List<String> columns = row.getColumns();
        if (columns == null) {
            return null;
        }
        for (String c : columns) {
            if (c.equalsIgnoreCase(column)) {
                return row.get(c);
            }
        }
        return null;
    }

    /**
     * Whether the database table has the column (both named as the code names them).
     */
    static boolean tableHasColumn(String table, String column) {
        return TaskEngineStore.getInstance().hasColumn(table, column);
    }

    private static Map<String, Object> toMap(Row row) {
        if (row == null) {
            return null;
        }
        Map<String, Object> values = new HashMap<>();
        for (String column : row.getColumns()) {
            values.put(column.toUpperCase(Locale.ENGLISH), row.get(column));
        }
        return values;
    }

    private static Number toNumber(Object value) {
        if (value instanceof Number) {
            return (Number) value;
        }
        return Long.valueOf(value.toString().trim());
    }
}
