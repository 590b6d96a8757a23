/*
 * Shared static helpers for the server. They cover encryption of stored values, no-cache JSON
 * responses, an English country-name to ISO-code map, relative date ranges, HTTP fetching and
 * internet-connectivity probing, JSON and camel-case parsing, and file downloads confined to the
 * webapp directory. The class keeps only one piece of state: the country map, which is built once
 * and then shared by every caller. Connectivity probing is built on the URL fetcher, and downloads
 * use the path check to refuse files outside the install location.
 */
package com.calvodex.o365.server.util;

import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.security.CipherUtil;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.common.CommonConstants;
import com.calvodex.o365.server.delegation.HDTAuthHandler;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;
import java.util.logging.Level;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import net.minidev.json.parser.JSONParser;

import org.apache.commons.collections4.bidimap.DualTreeBidiMap;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class CommonUtil {
  /**
   * Host name for the DNS probe. Its resolved addresses are compared against the expected IPv4 and
   * IPv6 addresses read from the resource bundle.
   */
  private static final String DNSSERVER_CHECK_URL = "dns.msftncsi.com";
  private static final String CONNECTION_CHECK_URL = "http://www.msftconnecttest.com/connecttest.txt";;
  private static final String CONNECTION_CHECK_URL_V6 = "http://ipv6.msftconnecttest.com/connecttest.txt";
  /**
   * The exact body that both probe URLs must return for a probe to count as connected. The
   * comparison is case-sensitive and does not trim whitespace.
   */
  private static final String CHECK_RESPONSE_TEXT = "Microsoft Connect Test";
  private static final int CONNECTION_TIMEOUT = 5000, READ_TIMEOUT = 2000; /*Given in Milli Sec*/
  /**
   * Built lazily on first use by getIsoCodeToCountriesMap and never rebuilt afterwards.
   */
  private static DualTreeBidiMap<String, String> isoCodeToCountries = null;
  
  /** The text encrypted with the server's key (for settings stored in the database). */
  public static String encrypt(String plainText)
  {
    return CipherUtil.encrypt(plainText);
  }

  /** The text that encrypt gave cipherText for. */
  public static String decrypt(String cipherText)
  {
    return CipherUtil.decrypt(cipherText);
  }

  /**
   * Writes text as the response (JSON, UTF-8) with headers that keep browsers and proxies from
   * caching it.
   */
  public static void setNoCacheResponse(HttpServletResponse response, String text) throws IOException
  {
    response.setHeader("Cache-Control", "no-cache, no-store, must-revalidate");
    response.setHeader("Pragma", "no-cache");
    response.setDateHeader("Expires", 0);
    response.setContentType("application/json;charset=UTF-8");
    response.getWriter().print(text);
    response.getWriter().flush();
  }

  /**
   * The text with its HTML links (a elements) replaced by their inner text, e.g. for messages
   * that go into the audit log.
   */
  public static String removeHTMLLinks(String text)
  {
    return text == null ? null : text.replaceAll("(?is)<a\\b[^>]*>(.*?)</a>", "$1");
  }

  /**
   * Maps English country display names to ISO 3166 two-letter codes, and through the bidi inverse
   * maps codes back to names. Both sides compare case-insensitively, so "germany" and "de" both
   * match. The method is synchronized, so concurrent first calls build the map only once.
   */
  public static synchronized DualTreeBidiMap<String, String> getIsoCodeToCountriesMap()
  {
    if (isoCodeToCountries == null)
    {
      isoCodeToCountries = new DualTreeBidiMap<>(String.CASE_INSENSITIVE_ORDER, String.CASE_INSENSITIVE_ORDER);
      
      for (String iso : Locale.getISOCountries())
      {
        // Using an English locale makes the keys English names whatever the server's default
        // locale is.
        Locale l = new Locale("en", iso);
        isoCodeToCountries.put(l.getDisplayCountry(), iso);
      }
    }

    return isoCodeToCountries;
  }  
  
  public static void setRelativeTimePeriod(JSONObject dateObject) throws JSONException
  {
    setRelativeTimePeriod(dateObject, null);
  }

  /**
   * Does nothing unless the object has RELATIVE_TIME_PERIOD. Otherwise it writes START_DATE and
   * END_DATE as epoch milliseconds, bounded by the start of the first day and 23:59:59 of the last
   * day, in the given zone or the default zone when null. For example, on 15 Mar, LAST_7_DAYS
   * gives 8 Mar 00:00:00 to 15 Mar 23:59:59.
   */
  public static void setRelativeTimePeriod(JSONObject dateObject, TimeZone timeZone) throws JSONException
  {
    if (dateObject.has("RELATIVE_TIME_PERIOD"))
    {
      Calendar startDate = (timeZone == null) ? Calendar.getInstance() : Calendar.getInstance(timeZone);
      startDate.set(startDate.get(Calendar.YEAR), startDate.get(Calendar.MONTH), startDate.get(Calendar.DAY_OF_MONTH), 0, 0, 0);

      // The end is cloned from the already-truncated start, so both begin on the same calendar
      // day.
      Calendar endDate = (Calendar)startDate.clone();
      endDate.set(endDate.get(Calendar.YEAR), endDate.get(Calendar.MONTH), endDate.get(Calendar.DAY_OF_MONTH), 23, 59, 59);

      switch (dateObject.getString("RELATIVE_TIME_PERIOD"))
      {
        case "YESTERDAY":
          startDate.add(Calendar.DAY_OF_MONTH, -1);
          endDate.add(Calendar.DAY_OF_MONTH, -1);
          break;

          // Unrecognised period names fall through to TODAY's empty branch and produce today's
          // range.
          default:
          case "TODAY":
            break;

        case "TOMORROW":
          startDate.add(Calendar.DAY_OF_MONTH, 1);
          endDate.add(Calendar.DAY_OF_MONTH, 1);
          break;

        case "LAST_7_DAYS":
          startDate.add(Calendar.DAY_OF_MONTH, -7);
          break;
        case "NEXT_7_DAYS":
          endDate.add(Calendar.DAY_OF_MONTH, 7);
          break;

        case "LAST_30_DAYS":
          startDate.add(Calendar.DAY_OF_MONTH, -30);
          break;
        case "NEXT_30_DAYS":
          endDate.add(Calendar.DAY_OF_MONTH, 30);
          break;

        case "LAST_MONTH":
          // Moving back a month first clamps the day. For example, 31 Mar becomes 28 or 29 Feb,
          // and the next line then resets it to day 1.
          startDate.add(Calendar.MONTH, -1);
          startDate.set(Calendar.DAY_OF_MONTH, startDate.getActualMinimum(Calendar.DAY_OF_MONTH));
          endDate.add(Calendar.MONTH, -1);
          // The month length is taken from startDate, which has already moved to the same month as
          // endDate.
          endDate.set(Calendar.DAY_OF_MONTH, startDate.getActualMaximum(Calendar.DAY_OF_MONTH));
          break;
        case "THIS_MONTH":
          startDate.set(Calendar.DAY_OF_MONTH, startDate.getActualMinimum(Calendar.DAY_OF_MONTH));
          endDate.set(Calendar.DAY_OF_MONTH, startDate.getActualMaximum(Calendar.DAY_OF_MONTH));
          break;
        case "NEXT_MONTH":
          startDate.add(Calendar.MONTH, 1);
          startDate.set(Calendar.DAY_OF_MONTH, startDate.getActualMinimum(Calendar.DAY_OF_MONTH));
          endDate.add(Calendar.MONTH, 1);
          endDate.set(Calendar.DAY_OF_MONTH, startDate.getActualMaximum(Calendar.DAY_OF_MONTH));
          break;
      }

      dateObject.put("START_DATE", startDate.getTimeInMillis());
      dateObject.put("END_DATE", endDate.getTimeInMillis());
    }
  }
  /*
   * Method to get response from a URL
   */
  public static String getResponseFromURL(String urlString)
  {
    StringBuilder sb = new StringBuilder();
    URLConnection connection = null;
    InputStreamReader in = null;
    try 
    {
      URL url = new URL(urlString);
      connection = url.openConnection();

      if(connection != null)
      {
        connection.setConnectTimeout(CONNECTION_TIMEOUT);
        connection.setReadTimeout(READ_TIMEOUT);
      }
      if (connection != null && connection.getInputStream() != null) 
      {
        in = new InputStreamReader(connection.getInputStream());

        BufferedReader bufferedReader = new BufferedReader(in);

        if (bufferedReader != null)
        {
          int cp;
          while ((cp = bufferedReader.read()) != -1) 
          {
            sb.append((char) cp);
          }
          bufferedReader.close();
        }
        in.close();
      }
    } 
    catch (Exception e) 
    {
      throw new RuntimeException("Exception while calling URL "+ e.toString());
    } 
    finally
    {
      // This second close covers the path where reading threw before the explicit close.
      if (in != null)
      {
        try
        {
          in.close();
        }
        catch (IOException e)
        {
          // already closed or not closable
        }
      }
    }
    return sb.toString();
  }

  /**
   * Tries three probes in order and returns true on the first success. The probes are a DNS lookup
   * that must resolve to the bundle's expected address, then an IPv4 HTTP fetch, then an IPv6 HTTP
   * fetch. Failures in the first two are swallowed so the next probe still runs. Only the IPv6
   * result decides a false return.
   */
  public static boolean hasInternetConnection()
  {
    /*
     * NCSI TEST
     * API to check whether DNS server set to public domain or not
     */
    ADSResourceBundle rb=HDTAuthHandler.getDefaultADSResourceBundle();
    try{
        InetAddress[] addresses = InetAddress.getAllByName(DNSSERVER_CHECK_URL);
        for(InetAddress address : addresses){
        if(address instanceof Inet4Address && address.getHostAddress().equals(rb.getString("o365.check_connection.dns.ipv4")))
        {
          return true;
        }
        else if(address instanceof Inet6Address && address.getHostAddress().equals(rb.getString("o365.check_connection.dns.ipv6")))
        {
          return true;
        }
      }
    }
    catch (Exception e){
      //Exception when not connected to internet

    }
    try{
      String output=getResponseFromURL(CONNECTION_CHECK_URL);
      if(output.equals(CHECK_RESPONSE_TEXT))
      {
        return true;
      }
    } catch(Exception e)
    {
      //Exception when not connected to internet
    }
    //IPV6 TEST
    try{
      String output=getResponseFromURL(CONNECTION_CHECK_URL_V6);
      if(!output.equals(CHECK_RESPONSE_TEXT))
      {
        //NOT V6 Connected
        return false;
      }
      else {
        return true;
      }
    }
    catch (Exception e){
      //Exception when not connected to V6 internet
      return false;
    }
  }

  /**
   * Parses one attribute value into the model and records the key order. "2.name=x" stores name→x
   * and inserts "name" at position 2. "k=x" stores k→x and appends k. A value with no "=" is
   * stored under attrib. A non-numeric prefix before the dot throws NumberFormatException. An
   * index larger than keyOrder's size throws IndexOutOfBoundsException.
   */
  public static void updateTransformerModel(String attrib, String v, JSONObject model, ArrayList keyOrder) throws Exception {
    if (v.contains("=")) {
      String key = v.substring(0, v.indexOf("="));
      if (key.contains(".")) {
        int i = Integer.valueOf(key.substring(0, key.indexOf(".")));
        // A key like "2." that ends in a dot keeps its full text as the key.
        if (!key.endsWith(".")) {
          key = key.substring(key.indexOf(".") + 1);
        }
        keyOrder.add(i, key);
      } else {
        keyOrder.add(key);
      }
      model.put(key, v.substring(v.indexOf("=") + 1));
    } else {
      model.put(attrib, v);
      keyOrder.add(attrib);
    }
  }
  
  /**
   * Returns null instead of throwing when the text is neither a JSON array nor a JSON string whose
   * content is an array.
   */
  public static JSONArray parseToJSONArray(final String string)
  {
    try
    {
      return new JSONArray(string);
    }
    catch (JSONException je)
    {
      try
      {
        JSONParser parser = new JSONParser();
        // This fallback handles a quoted, escaped array such as "\"[1,2]\"": the parser unwraps
        // the string and the result is parsed again. If the parser returns a non-String, the cast
        // fails and the method returns null.
        return  new JSONArray((String)parser.parse(string));
      }
      catch (Exception pe)
      {
        return null;
      }
    }
  }
  
  /**
   * Only strings that start lowercase and follow strict camel case are split. For example,
   * ("firstName", true, " ") gives "First Name". Null, "FirstName" and "first_name" are returned
   * unchanged.
   */
  public static String splitAndJoinCamelCase(String string, boolean capitalize, String separator)
  {
    if (string==null || !string.matches("^[a-z]+([A-Z][a-z0-9]+)*"))
    {
      return string;
    }
    
    return StringUtils.join(StringUtils.splitByCharacterTypeCamelCase(capitalize?StringUtils.capitalize(string):string), separator);
  }
  
  /**
   * Streams the file named by the FILE_PATH parameter, resolved relative to the webapp directory.
   * The download is refused with a localised "file not found" exception when the file is missing
   * or its canonical path escapes that directory.
   */
  public static void downloadFile(HttpServletRequest request,HttpServletResponse response) throws Exception
  {
    ADSResourceBundle rb=HDTAuthHandler.getDefaultADSResourceBundle();
    String filePath=request.getParameter("FILE_PATH");
    String baseDir=String.valueOf(ProductHandler.INSTALL_LOCATION) + ProductHandler.getRelativeWebappDirectory();
    filePath=baseDir + filePath;
    File file=new File(filePath);
    if(file.exists() && isWithinDirectory(file, baseDir))
    {
      
      
      String encodedFilename;
        try
        {
          // URLEncoder turns spaces into "+", so they are replaced with %20 to keep spaces in the
          // file name browsers save.
          encodedFilename = URLEncoder.encode(file.getName(), "UTF-8").replace("+", "%20");
        }
        catch (Exception e)
        {
          encodedFilename = file.getName();
        }
      
      // The extension is taken after the last dot, and a path with no dot yields the whole path.
      // Extensions not listed here, and html, are sent without any content type or attachment
      // header set.
      switch(filePath.substring(filePath.lastIndexOf('.')+1))
      {
        case "pdf":
        {
          response.setContentType("application/pdf");
          response.setHeader("content-disposition", "attachment;filename=\"" + encodedFilename + "\"");
          break;
       }
        case "xls":
        {
          response.setContentType("application/xls");
          response.setHeader("content-disposition", "attachment;filename=\"" + encodedFilename + "\"");
          break;
        }
        case "csv":
        {
          response.setContentType("application/msexcel-comma");
          response.setHeader("content-disposition", "attachment;filename=\"" + encodedFilename + "\"");
          break;
         }
        case "zip" :
        {
          response.setContentType("application/zip");
          response.setHeader("content-disposition", "attachment;filename=\"" + encodedFilename + "\"");
          break;
         }
        case "html" :
        {
          break;
        }
      }
      Files.copy(Paths.get(filePath), response.getOutputStream());
    }
    else
    {
      CommonConstants.logger.log(Level.FINE, "TabElements::downloadFile File Not Found!");
      throw new Exception(rb.getString("o365.exception.file_not_found"));
    }

    }

  /**
   * Canonicalising resolves ".." segments and symlinks before the comparison. Path.startsWith
   * compares whole name elements, so /a/bc is not inside /a/b. An empty base falls back to the
   * working directory.
   */
  private static boolean isWithinDirectory(File file, String baseDir) throws IOException
  {
    Path base = new File(baseDir.isEmpty() ? "." : baseDir).getCanonicalFile().toPath();
    return file.getCanonicalFile().toPath().startsWith(base);
  }
}
