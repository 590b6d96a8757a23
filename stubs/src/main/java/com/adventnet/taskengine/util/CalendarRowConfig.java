// Stand-in for the application framework's task engine CalendarRowConfig (not served by any
// registry): builds and reads the Calendar row of a schedule (run at a time of day on the days that
// the schedule type, days of week, dates, weeks of month and months pick).
package com.adventnet.taskengine.util;

import com.adventnet.persistence.Row;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

/**
 * How the Calendar columns hold the values (read back by ScheduleUtil and by the code itself):
 * <ul>
 * <li>REPEAT_FREQUENCY: "None" (one run), "Daily", "Weekly", "Monthly" or "Yearly";</li>
 * <li>TIME_OF_DAY with UNIT_OF_TIME "Hours", "Minutes" or "Seconds": the time of day counted in
 * that unit from midnight;</li>
 * <li>DAY_OF_WEEK: the days of week (1 = Sunday ... 7 = Saturday, as java.util.Calendar) as the
 * digits of one number in rising order, so one day is its own number and Monday plus Wednesday is
 * 24; -1 for none;</li>
 * <li>WEEK: the weeks of the month (1..5, 5 = the last one) as digits the same way; -1 for none;</li>
 * <li>DATE_OF_MONTH: one date as itself (1..31); several dates as minus the bit mask
 * (bit d-1 for date d); -1 for none;</li>
 * <li>MONTH_OF_YEAR: bit mask of the months (bit m for java.util.Calendar month m, 0 = January);
 * -1 for every month;</li>
 * <li>SKIP_FREQUENCY: run every N days, weeks, months or years counted from the start date;</li>
 * <li>START_DATE: midnight of the first day the schedule may run (where the table has it).</li>
 * </ul>
 */
public class CalendarRowConfig {

    public static final String TABLE = "Calendar";

    public enum ScheduleType {
        NONE("None"), DAILY("Daily"), WEEKLY("Weekly"), MONTHLY("Monthly"), YEARLY("Yearly");

        private final String columnValue;

        ScheduleType(String columnValue) {
            this.columnValue = columnValue;
        }

        public String getColumnValue() {
            return columnValue;
        }

        public static ScheduleType fromColumnValue(String value) {
            if (value != null) {
                for (ScheduleType type : values()) {
                    if (type.columnValue.equalsIgnoreCase(value.trim()) || type.name().equalsIgnoreCase(value.trim())) {
                        return type;
                    }
                }
            }
            throw new IllegalArgumentException("Unknown schedule type: " + value);
        }
    }

    /** A time of day. */
    public record Time1(int hours, int minutes, int seconds) {
    }

    private final Row row;

    private ScheduleType scheduleType = ScheduleType.DAILY;
    private int timeOfDaySeconds = 0;
    private int[] daysOfWeek;
    private int[] weeksOfMonth;
    private int[] dates;
    private int[] months;
    private Integer skipFrequency;
    private Calendar startDate;

    public CalendarRowConfig() {
        this.row = null;
    }

    /**
     * Works on the given Calendar row: its values are read in, and toCalendarRow writes into it.
     */
    public CalendarRowConfig(Row calendarRow) {
        this.row = calendarRow;
        if (calendarRow == null) {
            return;
        }
        Object type = calendarRow.get("REPEAT_FREQUENCY");
        if (type != null) {
            scheduleType = ScheduleType.fromColumnValue(type.toString());
        }
        Long seconds = timeOfDayInSeconds(calendarRow.get("TIME_OF_DAY"), calendarRow.get("UNIT_OF_TIME"));
        if (seconds != null) {
            timeOfDaySeconds = seconds.intValue();
        }
        daysOfWeek = decodeDigits(calendarRow.get("DAY_OF_WEEK"));
        weeksOfMonth = decodeDigits(calendarRow.get("WEEK"));
        dates = decodeDates(calendarRow.get("DATE_OF_MONTH"));
        Object monthMask = calendarRow.get("MONTH_OF_YEAR");
        months = monthMask == null ? null : decodeMonthsMask(toNumber(monthMask).intValue());
        Object skip = calendarRow.get("SKIP_FREQUENCY");
        skipFrequency = skip == null ? null : toNumber(skip).intValue();
        Object start = ScheduleUtil.getIfPresent(calendarRow, "START_DATE");
        Long startMillis = ScheduleUtil.toMillis(start);
        if (startMillis != null) {
            startDate = Calendar.getInstance();
            startDate.setTimeInMillis(startMillis);
        }
    }

    public void setScheduleType(String type) {
        this.scheduleType = ScheduleType.fromColumnValue(type);
    }

    public void setScheduleType(ScheduleType type) {
        this.scheduleType = type;
    }

    public void setExecutionTime(int hours, int minutes, int seconds) {
        this.timeOfDaySeconds = hours * 3600 + minutes * 60 + seconds;
    }

    public Time1 getExecutionTime() {
        return new Time1(timeOfDaySeconds / 3600, (timeOfDaySeconds % 3600) / 60, timeOfDaySeconds % 60);
    }

    public void setDaysOfWeek(int[] days) {
        this.daysOfWeek = days == null ? null : days.clone();
    }

    public void setWeeksOfMonth(int[] weeks) {
        this.weeksOfMonth = weeks == null ? null : weeks.clone();
    }

    public void setDates(int[] datesOfMonth) {
        this.dates = datesOfMonth == null ? null : datesOfMonth.clone();
    }

    /**
     * Months as java.util.Calendar numbers (0 = January).
     */
    public void setMonths(int[] monthsOfYear) {
        this.months = monthsOfYear == null ? null : monthsOfYear.clone();
    }

    public void setSkipFrequency(int skip) {
        this.skipFrequency = skip;
    }

    /**
     * The first day the schedule may run; month as java.util.Calendar (0 = January).
     */
    public void setStartDate(int dayOfMonth, int month, int year) {
        Calendar cal = Calendar.getInstance();
        cal.clear();
        cal.set(year, month, dayOfMonth);
        this.startDate = cal;
    }

    public void setStartDateForMonthlySchedule(int month, int year) {
        setStartDate(1, month, year);
    }

    public void setStartDateForYearlySchedule(int year) {
        setStartDate(1, Calendar.JANUARY, year);
    }

    /**
     * The Calendar row with this configuration (the row given to the constructor, or a new one).
     * Its SCHEDULE_ID is left for the caller to set.
     */
    public Row toCalendarRow() {
        Row target = row != null ? row : new Row(TABLE);
        target.set("REPEAT_FREQUENCY", scheduleType.getColumnValue());
        if (timeOfDaySeconds % 60 == 0) {
            target.set("TIME_OF_DAY", Long.valueOf(timeOfDaySeconds / 60));
            target.set("UNIT_OF_TIME", "Minutes");
        } else {
            target.set("TIME_OF_DAY", Long.valueOf(timeOfDaySeconds));
            target.set("UNIT_OF_TIME", "Seconds");
        }
        target.set("DAY_OF_WEEK", Integer.valueOf(encodeDigits(daysOfWeek, 1, 7)));
        target.set("WEEK", Long.valueOf(encodeDigits(weeksOfMonth, 1, 5)));
        target.set("DATE_OF_MONTH", Integer.valueOf(encodeDates(dates)));
        target.set("MONTH_OF_YEAR", Integer.valueOf(encodeMonths(months)));
        int skip = skipFrequency != null ? skipFrequency : (scheduleType == ScheduleType.NONE ? 0 : 1);
        target.set("SKIP_FREQUENCY", Integer.valueOf(skip));
        if (startDate != null && ScheduleUtil.tableHasColumn(TABLE, "START_DATE")) {
            target.set("START_DATE", new Timestamp(startDate.getTimeInMillis()));
        }
        return target;
    }

    /**
     * The days of week held in a DAY_OF_WEEK value, or null when it holds none.
     */
    public static int[] decodeDaysOfWeekMask(Integer value) {
        return decodeDigits(value);
    }

    /**
     * The months (0 = January) held in a MONTH_OF_YEAR value, or null when it does not restrict the
     * months.
     */
    public static int[] decodeMonthsMask(int mask) {
        if (mask <= 0) {
            return null;
        }
        List<Integer> list = new ArrayList<>();
        for (int m = 0; m < 12; m++) {
            if ((mask & (1 << m)) != 0) {
                list.add(m);
            }
        }
        return list.stream().mapToInt(Integer::intValue).toArray();
    }

    /**
     * The dates held in a DATE_OF_MONTH value, or null when it holds none.
     */
    static int[] decodeDates(Object value) {
        if (value == null) {
            return null;
        }
        int v = toNumber(value).intValue();
        if (v >= 1 && v <= 31) {
            return new int[] {v};
        }
        if (v < -1) {
            int mask = -v;
            List<Integer> list = new ArrayList<>();
            for (int d = 1; d <= 31; d++) {
                if ((mask & (1 << (d - 1))) != 0) {
                    list.add(d);
                }
            }
            return list.stream().mapToInt(Integer::intValue).toArray();
        }
        return null;
    }

    /**
     * The numbers held as digits in a DAY_OF_WEEK or WEEK value, or null when it holds none.
     */
    static int[] decodeDigits(Object value) {
        if (value == null) {
            return null;
        }
        long v = toNumber(value).longValue();
        if (v <= 0) {
            return null;
        }
        List<Integer> list = new ArrayList<>();
        for (char c : Long.toString(v).toCharArray()) {
            int digit = c - '0';
            if (digit > 0 && !list.contains(digit)) {
                list.add(digit);
            }
        }
        return list.stream().mapToInt(Integer::intValue).sorted().toArray();
    }

    /**
     * TIME_OF_DAY in seconds from midnight, read in its UNIT_OF_TIME (hours when the unit is not
     * given), or null when there is no time of day.
     */
    static Long timeOfDayInSeconds(Object timeOfDay, Object unit) {
        if (timeOfDay == null) {
            return null;
        }
        long value = toNumber(timeOfDay).longValue();
        String u = unit == null ? "Hours" : unit.toString();
        if (u.equalsIgnoreCase("Seconds")) {
            return value;
        }
        if (u.equalsIgnoreCase("Minutes")) {
            return value * 60;
        }
        return value * 3600;
    }

    private static int encodeDigits(int[] values, int min, int max) {
        if (values == null || values.length == 0) {
            return -1;
        }
        int[] sorted = Arrays.stream(values).filter(v -> v >= min && v <= max).distinct().sorted().toArray();
        if (sorted.length == 0) {
            return -1;
        }
        int result = 0;
        for (int v : sorted) {
            result = result * 10 + v;
        }
        return result;
    }

    private static int encodeDates(int[] values) {
        if (values == null) {
            return -1;
        }
        int[] valid = Arrays.stream(values).filter(v -> v >= 1 && v <= 31).distinct().toArray();
        if (valid.length == 0) {
            return -1;
        }
        if (valid.length == 1) {
            return valid[0];
        }
        int mask = 0;
        for (int d : valid) {
            mask |= 1 << (d - 1);
        }
        return -mask;
    }

    private static int encodeMonths(int[] values) {
        if (values == null || values.length == 0) {
            return -1;
        }
        int mask = 0;
        for (int m : values) {
            if (m >= 0 && m < 12) {
                mask |= 1 << m;
            }
        }
        return mask == 0 ? -1 : mask;
    }

    private static Number toNumber(Object value) {
        if (value instanceof Number) {
            return (Number) value;
        }
        return Long.valueOf(value.toString().trim());
    }
}
