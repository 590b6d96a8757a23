/*
 * Converts between time representations: tick counts from 1601 into epoch milliseconds,
 * minute-of-day values and dates into display strings, and loose key/value date parts into a
 * Calendar. generateParsedTime and handleDateTime share one parsing loop driven by
 * dateAndTimeKeys. That loop takes each recognised key out of the caller's map and passes month
 * names, colon-suffixed hours and numeric zone offsets to getMonth, trimTrailingSemicolan and
 * getTimeZoneString. handleDateTime writes its result back as TIME, which formatDateTime can
 * re-render in DATE_PATTERN, and the rest build JSON lists of time zones and stored date-time
 * formats.
 */
package com.calvodex.ads.fw.util;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

public class TimeUtil {

	private static final Logger LOGGER = Logger.getLogger("ADSLogger");

	private static final String DATE_PATTERN = "yyyy-MM-dd HH:mm:ss"; 
	private static SimpleDateFormat sdf = null;
	private static String dateFormat = "MMM dd,yyyy hh:mm:ss a";
	private static String date = "MMM dd,yyyy";
	private static String time = "hh:mm:ss a";

	private static final Long DAY_IN_HUNDRED_NANO_SECONDS=86400l*10000000l;

	private static final Long HOUR_IN_HUNDRED_NANO_SECONDS=3600l*10000000l;

	private static final Long MINUTE_IN_HUNDRED_NANO_SECONDS=60l*10000000l;

	private static final Long HUNDRED_NANO_SECONDS=10000000l;

	private static final Long DAY_IN_SECONDS=86400l;

	private static final Long HOUR_IN_SECONDS=3600l;

	private static final Long MINUTE_IN_SECONDS=60l;

	/**
	 * am_pm precedes hour, so the parsing loops already know whether the hour is a 12-hour value
	 * when they reach it; minute and minute_with_space both set MINUTE, so if both are present the
	 * later one wins.
	 */
	public static String[] dateAndTimeKeys = {"day","month","year","am_pm","hour","minute","minute_with_space","seconds","milliseconds"};

	/**
	 * Dividing by 10000 turns 100-nanosecond units into milliseconds, and adding the negative
	 * epoch-millisecond value of 1601-01-01 00:00 GMT moves the count onto the Java epoch; an
	 * input of 10000 yields that 1601 instant plus 1 ms.
	 */
	public static Long getSystemTime(Long fileTime)
	{
		Long systemTime=(fileTime/10000);
		Calendar calendar=Calendar.getInstance();
		calendar.set(1601,0,1,0,0,0);
		calendar.set(Calendar.MILLISECOND,0);
		// The zone is switched to GMT before getTimeInMillis, so the 1601 fields are read as GMT
		// midnight rather than local midnight.
		calendar.setTimeZone(TimeZone.getTimeZone("GMT"));
		Long millis=calendar.getTimeInMillis();				
		systemTime=systemTime+millis;
		return systemTime;
	}

	public static String getSimpleDateFormat(Date date) throws Exception
	{
		SimpleDateFormat sdf = new SimpleDateFormat(dateFormat );
		return sdf.format(date);
	}

	/**
	 * Treats minutes as minutes since midnight on today's date, so 810 gives hour 13 and minute
	 * 30, formatted as 01:30 PM; seconds are not reset and come from the current clock.
	 */
	public static String getHour(Long minutes) throws Exception
	{
		SimpleDateFormat sdf = new SimpleDateFormat(time );
		Date date=new Date();
		date.setHours(minutes.intValue()/60);
		date.setMinutes(minutes.intValue()%60);
		return sdf.format(date);
	}
	/**
	 * Chooses the daylight-saving variant of the long name if the zone is in daylight time right
	 * now; on any failure it logs and returns an empty string.
	 */
	public static String getTimeZoneName(String timeZone, Locale locale) {
		String timeZoneName = "";
		try {
			TimeZone tz = null;
			tz = TimeZone.getTimeZone(timeZone);
			timeZoneName = tz.getDisplayName(tz.inDaylightTime(new Date()), TimeZone.LONG, locale);
		} catch (Exception e) {
			LOGGER.log(Level.INFO, "", e);
		}
		return timeZoneName;
	}

	/**
	 * Removes the timezone key and every key in dateAndTimeKeys from the map, so the caller's map
	 * is mutated. Absent parts keep the current time's values in the chosen zone, or in the JVM
	 * default zone if there is no timezone key, and an unparsable number throws
	 * NumberFormatException.
	 */
	public static long generateParsedTime(Map<?, ?> map)
	{
		String timezone=(String)map.remove("timezone");
		timezone=timezone!=null?getTimeZoneString(timezone.trim()):null;
		Calendar c=timezone!=null?Calendar.getInstance(TimeZone.getTimeZone(timezone)):Calendar.getInstance();
		int size=dateAndTimeKeys.length;
		boolean ampmExists=false;
		for(int i=0;i<size;i++)
		{
			String keyName=dateAndTimeKeys[i];
			String keyValue=(String)map.remove(keyName);
			if("day".equals(keyName) && keyValue!=null) //Day
			{
				c.set(Calendar.DAY_OF_MONTH,Integer.parseInt(keyValue));
			}
			else if("month".equals(keyName) && keyValue!=null) //Month
			{
				c.set(Calendar.MONTH,getMonth(keyValue));
			}
			else if("year".equals(keyName) && keyValue!=null) //Year
			{
				// Two-character years are placed in the 2000s, so 07 becomes 2007.
				keyValue=(keyValue.length()==2)?("20"+keyValue.trim()) : keyValue.trim();
				c.set(Calendar.YEAR,Integer.parseInt(keyValue));
			}
			else if("am_pm".equals(keyName) && keyValue!=null) //AM PM
			{
				ampmExists=true;
				c.set(Calendar.AM_PM,"am".equalsIgnoreCase(keyValue.trim())?Calendar.AM:Calendar.PM);
			}
			else if("hour".equals(keyName) && keyValue!=null) //Hour
			{
				keyValue=trimTrailingSemicolan(keyValue);
				int hour=Integer.parseInt(keyValue);
				// Calendar.HOUR runs 0-11, so 12 is stored as 0: 12 with pm gives noon and 12 with
				// am gives midnight. Without am_pm the value goes to HOUR_OF_DAY as a 24-hour
				// value.
				hour=(ampmExists && hour == 12 )?0:hour;
				c.set(ampmExists?Calendar.HOUR:Calendar.HOUR_OF_DAY,hour);
			}
			else if(("minute".equals(keyName) || "minute_with_space".equals(keyName)) && keyValue!=null) //minute 
			{
				c.set(Calendar.MINUTE,Integer.parseInt(keyValue.trim()));
			}
			else if("seconds".equals(keyName) && keyValue!=null) //seconds
			{
				c.set(Calendar.SECOND,Integer.parseInt(keyValue.trim()));
			}
			else if("milliseconds".equals(keyName) && keyValue!=null) //miliseconds
			{
				c.set(Calendar.MILLISECOND,Integer.parseInt(keyValue.trim()));
			}
		}
		return c.getTimeInMillis();
	}

	/**
	 * Drops a colon only when the first colon is the last character and not the first: after
	 * trimming, 10: becomes 10, while 10:30 and : come back unchanged.
	 */
	public static String trimTrailingSemicolan(String keyValue){
		keyValue=keyValue.trim();
		LOGGER.log(Level.FINE,"TimeUtil.trimTrailingSemicolan() ....  KeyValue is "+keyValue);
		int indexOfSemiColan=keyValue.indexOf(":");
		LOGGER.log(Level.FINE,"TimeUtil ... indexOfSemicolan is "+indexOfSemiColan+" length of keyValue is :::::::::::: "+keyValue.length());
		keyValue=((indexOfSemiColan>0) && (keyValue.length() == indexOfSemiColan+1))?keyValue.substring(0,indexOfSemiColan):keyValue;
		LOGGER.log(Level.FINE,"TimeUtil.trimTrailingSemicolan() ....  KeyValue is "+keyValue);
		return keyValue;
	}

	/**
	 * Numeric input is 1-based and Calendar months are 0-based, so 3 gives 2. Exactly three
	 * letters parse as an English abbreviation and longer text as a full English name. An empty
	 * string throws from charAt, and an unparsable name throws IllegalArgumentException after the
	 * stack trace is printed.
	 */
	public static int getMonth(String keyValue){
		keyValue=keyValue.trim();
		int length=keyValue.length();
		if(Character.isDigit(keyValue.charAt(0)))
			return (Integer.parseInt(keyValue)-1);

		String monthPattern=(length==3)?"MMM":"MMMM";
		SimpleDateFormat simpleDateFormat=new SimpleDateFormat(monthPattern,Locale.ENGLISH);
		try
		{
			Date date =simpleDateFormat.parse(keyValue);
			Calendar calendar=Calendar.getInstance();
			calendar.setTime(date);
			return calendar.get(Calendar.MONTH);
		}
		catch(Exception exp)
		{
			exp.printStackTrace();
		}
		throw new IllegalArgumentException("Unparseable month: " + keyValue);
	}

	/**
	 * Values that do not start with a letter are treated as offsets and prefixed with GMT, so
	 * -0800 becomes GMT-0800; an empty string throws from charAt.
	 */
	public static String getTimeZoneString(String timeZone)
	{
		char firstChar=timeZone.charAt(0);
		if(!Character.isLetter(firstChar))
			return "GMT"+timeZone;
		return timeZone;	
	}

	/**
	 * Runs the same parsing loop as generateParsedTime over attributeList. It then stores the
	 * result, formatted with datePattern, under TIME and removes the date and time keys, changing
	 * the list in place.
	 */
	public static void handleDateTime(String datePattern,Hashtable attributeList)
	{
		long start=System.currentTimeMillis();
		String timezone=(String)attributeList.remove("timezone");
		timezone=timezone!=null?getTimeZoneString(timezone.trim()):timezone;
		Calendar c=timezone!=null?Calendar.getInstance(TimeZone.getTimeZone(timezone)):Calendar.getInstance();
		int size=dateAndTimeKeys.length;
		boolean ampmExists=false;
		for(int i=0;i<size;i++)
		{
			String keyName=dateAndTimeKeys[i];
			String keyValue=(String)attributeList.remove(keyName);
			if("day".equals(keyName) && keyValue!=null) //Day
			{
				c.set(Calendar.DAY_OF_MONTH,Integer.parseInt(keyValue));
			}
			else if("month".equals(keyName) && keyValue!=null) //Month
			{
				c.set(Calendar.MONTH,getMonth(keyValue));
			}
			else if("year".equals(keyName) && keyValue!=null) //Year
			{
				keyValue=(keyValue.length()==2)?("20"+keyValue.trim()) : keyValue.trim();
				c.set(Calendar.YEAR,Integer.parseInt(keyValue));
			}
			else if("am_pm".equals(keyName) && keyValue!=null) //AM PM
			{
				ampmExists=true;
				c.set(Calendar.AM_PM,"am".equalsIgnoreCase(keyValue.trim())?Calendar.AM:Calendar.PM);
			}
			else if("hour".equals(keyName) && keyValue!=null) //Hour
			{
				keyValue=trimTrailingSemicolan(keyValue);
				int hour=Integer.parseInt(keyValue);
				hour=(ampmExists && hour == 12 )?0:hour;
				c.set(ampmExists?Calendar.HOUR:Calendar.HOUR_OF_DAY,hour);
			}
			else if(("minute".equals(keyName) || "minute_with_space".equals(keyName)) && keyValue!=null) //minute 
			{
				c.set(Calendar.MINUTE,Integer.parseInt(keyValue.trim()));
			}
			else if("seconds".equals(keyName) && keyValue!=null) //seconds
			{
				c.set(Calendar.SECOND,Integer.parseInt(keyValue.trim()));
			}
			else if("milliseconds".equals(keyName) && keyValue!=null) //miliseconds
			{
				c.set(Calendar.MILLISECOND,Integer.parseInt(keyValue.trim()));
			}
		}
		SimpleDateFormat sdf=new SimpleDateFormat(datePattern);
		String formattedTime=sdf.format(c.getTime());
		attributeList.put("TIME",formattedTime);
		LOGGER.log(Level.FINER," Formatted Date Time is :::::::::::: "+formattedTime);
		long end=System.currentTimeMillis();
		attributeList.remove("date");
		attributeList.remove("time");
		LOGGER.log(Level.FINE,"TimeTaken to convert is ::::::::::: "+ (end-start));
	}

	/**
	 * Re-renders TIME from the pattern under DATE_TIME_PATTERN into DATE_PATTERN. That key is
	 * removed before parsing, so after a failure it is gone while TIME keeps its old value.
	 */
	static void formatDateTime(Hashtable data)
	{
		try{
			String dateTimeString = (String)data.get("TIME");
			String pattern = (String)data.remove("DATE_TIME_PATTERN");
			SimpleDateFormat df = new SimpleDateFormat(pattern);
			Date d = df.parse(dateTimeString);
			df=new SimpleDateFormat(DATE_PATTERN);
			String formattedTime =  df.format(d);
			data.put("TIME", formattedTime);
		}
		catch(Exception exp)
		{
			exp.printStackTrace();
		}
	}

	/**
	 * Digits are returned as given with no shift; names parse as English three-letter or full day
	 * names and yield Calendar.DAY_OF_WEEK, from 1 for Sunday to 7 for Saturday, or -1 if parsing
	 * fails.
	 */
	private static int getWeekDay(String keyValue){
		if(Character.isDigit(keyValue.charAt(0)))
			return (Integer.parseInt(keyValue));
		int dayOfWeek=-1;	
		String dayPattern=(keyValue.length()==3)?"EEE":"EEEE";
		SimpleDateFormat simpleDateFormat=new SimpleDateFormat(dayPattern,Locale.ENGLISH);
		try
		{
			Date date =simpleDateFormat.parse(keyValue);
			Calendar calendar=Calendar.getInstance();
			calendar.setTime(date);
			dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK);
		}
		catch(Exception exp)
		{
			exp.printStackTrace();
		}
		return dayOfWeek;
	}

	/**
	 * Null criteria reads every row of ADSDateTimeFormat; an empty table gives an empty array, and
	 * persistence errors propagate.
	 */
	public static JSONArray getDateTimeFormats() throws Exception
	{
		JSONArray dateTimeSettings= new JSONArray();
		try
		{

			DataObject dataObject = CommonUtil.getPersistence().get("ADSDateTimeFormat",(Criteria)null);
			if(!dataObject.isEmpty())
			{
				Iterator it = dataObject.getRows("ADSDateTimeFormat");
				JSONObject formatList = null;
				Row row = null;
				while(it.hasNext())
				{
					row = (Row)it.next();  
					formatList = new JSONObject(); 
					formatList.put("UNIQUE_ID", row.get("UNIQUE_ID"));
					formatList.put("SERVER_VALUE", row.get("SERVER_VALUE"));
					formatList.put("CLIENT_VALUE", row.get("SERVER_VALUE"));
					dateTimeSettings.put(formatList);
				}
			}
		}
		catch(Exception e)
		{
			throw e;
		}
		return dateTimeSettings;
	}
	public static JSONArray getAvailableTimeZones(Locale locale) {
		JSONArray timeZoneArray = new JSONArray();
		Date date = new Date();
		String tzName = "";
		String[] timeZoneIds = TimeZone.getAvailableIDs();
		JSONObject timeZoneList = null;
		TimeZone tz = null;
		int rawOffset = 0, hour = 0, minute = 0;
		try {
			for (int i = 0; i < timeZoneIds.length; i++) {
				timeZoneList = new JSONObject();
				tz = TimeZone.getTimeZone(timeZoneIds[i]);
				tzName = tz.getDisplayName(tz.inDaylightTime(date), TimeZone.LONG, locale);
				// The raw offset excludes daylight saving. For 19800000 ms, hour is 5 and minute
				// is 330 % 60 = 30, giving (GMT+5:30); -12600000 gives hour -3 and minute 30. An
				// exception stops the loop and returns the entries built so far.
				rawOffset = tz.getRawOffset();
				hour = rawOffset / (60 * 60 * 1000);
				minute = Math.abs(rawOffset / (60 * 1000)) % 60;
				timeZoneList.put("SERVER_VALUE", timeZoneIds[i]);
				timeZoneList.put("CLIENT_VALUE", "(GMT" + String.format("%+d:%02d", hour, minute) + ") " + tzName + "(" + timeZoneIds[i] + ")");
				timeZoneArray.put(timeZoneList);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return timeZoneArray;
	}
}
