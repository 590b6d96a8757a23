/*
 * Holds the Struts dispatch targets behind the product's support and feedback screens. They
 * compress the server logs and upload them with a user message, and return product details and the
 * home directory. They keep the rating-prompt and support-form prompt states as timestamps in the
 * product parameter store, and fetch a JSON feed from an outside address through the configured
 * proxy. They also convert update-history times to the user's time zone. The prompt methods share
 * that store. updateRating, askMeLater and supportFormAct write the *_LATER_TIME keys, and
 * isProductUsedEfficiently and getSupportFormsDetails read them back against the current time.
 * Most handlers catch and log failures at INFO and still return mapping.findForward(null).
 */
package com.calvodex.o365.client.common;

import com.adventnet.authentication.util.AuthUtil;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.ads.fw.license.LicenseManager;
import com.calvodex.ads.fw.proxy.ProxyHandler;
import com.calvodex.ads.fw.roboupdate.RoboUpdateHandler;
import com.calvodex.ads.fw.util.BonitasUpload;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.CompressLogFiles;
import com.calvodex.ads.fw.util.JSONUtil;
import com.calvodex.o365.server.common.TabHandler;
import com.calvodex.o365.server.common.TimeZoneHandler;
import com.calvodex.o365.server.delegation.HDTAuthHandler;
import com.calvodex.o365.server.scheduler.ScheduleHandler;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.net.UnknownHostException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import java.util.Base64;
import javax.net.ssl.HttpsURLConnection;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;
import org.apache.struts.actions.DispatchAction;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * DispatchAction routes each request to the public method whose name matches the dispatch
 * parameter configured in the Struts mapping.
 */
public class SupportAction extends DispatchAction{
	
    private static Logger logger = Logger.getLogger("O365Logger");
    /**
     * Recipient passed to every log-bundle upload in compressLogs.
     */
    private static String toAddress = "support@vendor.example";
    /**
     * Returns true only when the user has at least two schedulers or TabHandler reports efficient
     * use, and the rating prompt has not been deferred to a later time. For example, after
     * askMeLater stores now plus ten days, this stays false until that instant. Any exception,
     * such as a missing credential, yields false.
     */
    public static boolean isProductUsedEfficiently() {
        boolean isNeeded = false;
    	try
        {
            JSONObject productParams = CommonUtil.getProductParamValue(CommonUtil.getProductId());
            Long userId = AuthUtil.getUserCredential().getUserId();
            JSONArray noOfSchedulers = ScheduleHandler.getSchedulers(userId,null,null);
            if((noOfSchedulers != null && noOfSchedulers.length() >= 2) || TabHandler.isProductUsedEfficiently())
            {
            	// With no deferral stored, the prompt is due at once.
            	if(!productParams.has("PRODUCT_RATING_LATER_TIME")){
                    isNeeded = true;
                } else {
                    Long todayTime = System.currentTimeMillis();
                    Long productRatingLaterTime = Long.parseLong(productParams.getString("PRODUCT_RATING_LATER_TIME"));
                    isNeeded = todayTime >= productRatingLaterTime;
                }
            }
        } catch(Exception e){
            logger.log(Level.INFO,e.getMessage(),e);
        }
        return isNeeded;
    }

    /**
     * True when any value is found under the PRODUCT_RATING key, which updateRating writes.
     */
    public static boolean isRated() {
        return CommonUtil.getProductParamValue("PRODUCT_RATING") != null;
    }
    /**
     * Builds one option per ISO country code, pairing the name shown in the client's locale with
     * its English name. For example, under a German client locale "DE" gives CLIENT_VALUE
     * "Deutschland" and SERVER_VALUE "Germany". On a failure the options built so far are
     * returned, which may be an empty array.
     */
    public static JSONArray getAllCountries(){
        JSONArray countryOptions = new JSONArray();
        try{
            String [] countries = Locale.getISOCountries();
            Locale clientLocale = HDTAuthHandler.getAuthObject().defaultLocale;
            Locale serverLocale = new Locale("en");
            // Keyed by the client-locale name, so options come out in plain String order of that
            // name, and two codes with the same display name keep only the later one.
            TreeMap<String,String> countryList = new TreeMap<>();
            for (int i=0 ; i< countries.length ; i++){
                Locale countryLocale = new Locale("", countries[i]);
                String clientCountry=countryLocale.getDisplayCountry(clientLocale);
                String serverCountry=countryLocale.getDisplayCountry(serverLocale);
                countryList.put(clientCountry,serverCountry);
            }
            for(Map.Entry<String,String> entry : countryList.entrySet()){
                JSONObject option = new JSONObject();
                try {
                    option.put("CLIENT_VALUE",entry.getKey());
                    option.put("SERVER_VALUE",entry.getValue());
                    countryOptions.put(option);
                } catch (Exception e) {
                    logger.log(Level.INFO, e.getMessage(), e);
                }
                
            }
        } catch(Exception e){
            logger.log(Level.INFO,e.getMessage(),e);
        }
        
        return countryOptions;
    }
    /**
     * Zips the logs under the server home, uploads the archive with the user's message and a
     * CustomerId line, and answers with an sSTATUS or eSTATUS message from the resource bundle.
     */
    public ActionForward compressLogs(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response){
        ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
        JSONObject log = new JSONObject();
        boolean isGenerated = false;
        try
        {
            boolean uploaded = false;
	    String homeDir = System.getProperty("server.dir");
	    // Paths here are joined with backslashes.
	    String zipDir = homeDir + "\\logs\\archive";
            // compress returns the archive file name, or null when no archive was produced.
            String supportFile = CompressLogFiles.compress(homeDir, zipDir);
            String fromAddress = request.getParameter("FROM_ADDRESS");
            String userMessage = request.getParameter("MAIL_CONTENT");
            String cID = request.getParameter("METRACK_CID") != null ? request.getParameter("METRACK_CID"):"";
            userMessage = userMessage != null ? userMessage : "";
            // The message always ends with the customer id line, e.g. "Hello" becomes
            // "Hello\nCustomerId : 123\n", or an empty id when METRACK_CID is absent.
            userMessage+="\n"+ "CustomerId : "+cID+"\n";
            if(supportFile != null){
                isGenerated = true;
                // uploaded becomes true only if this call returns without throwing.
                BonitasUpload.uploadFilesToBonitas(fromAddress, toAddress, zipDir + "\\" +supportFile, userMessage,false);
                uploaded = true;
            }
            if(!isGenerated)
            {
                log.put("eSTATUS",rb.getString("o365.support.could_not_generate_zip"));
            }
            else if(!uploaded)
            {
                log.put("eSTATUS", rb.getString("o365.support.could_not_upload_zip"));
            }
            else
            {
                log.put("sSTATUS", rb.getString("o365.support.upload_succes"));
            }
        }
        catch (Exception e) {
            logger.log(Level.INFO,e.getMessage(),e);
            try {
                // isGenerated tells which step failed. If it is already true, the exception came
                // from the upload and the reply is "could not upload"; otherwise the zip step
                // failed.
                log.put("eSTATUS", rb.getString(isGenerated ? "o365.support.could_not_upload_zip" : "o365.support.could_not_generate_zip"));
            } catch (Exception ex) {
                logger.log(Level.INFO,ex.getMessage(),ex);
            }
        }
        CommonUtil.setResponseText(response,log.toString());
        return mapping.findForward(null);
    }
    
    /**
     * Converts the product Properties to a JSON object; on failure nothing is written to the
     * response.
     */
    public ActionForward getProductDetails(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response){
       try
       {
            Properties props = CommonUtil.getProductDetails();
            JSONObject productDetails = JSONUtil.getJSONObject(props);
            CommonUtil.setResponseText(response,productDetails.toString());
        }
        catch(Exception e)
        {
            logger.log(Level.INFO,e.getMessage(),e);
        }
        return mapping.findForward(null);
    }
    
    /**
     * Returns the server.dir system property under the key "home".
     */
    public ActionForward getHomeDirectory(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response){        
        JSONObject resp = new JSONObject();
        try
        {
            String homeDir = System.getProperty("server.dir");
            resp.put("home",homeDir);
            CommonUtil.setResponseText(response,resp.toString());
        }
        catch(Exception e)
        {
            logger.log(Level.INFO,e.getMessage(),e);
        }
        return mapping.findForward(null);
    }
    
    /**
     * Stores the submitted rating and removes any pending "ask later" time, then answers with a
     * thank-you message.
     */
    public ActionForward updateRating(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response){
        try {
            ADSResourceBundle rb = HDTAuthHandler.getDefaultADSResourceBundle();
            String rating = request.getParameter("PRODUCT_RATING");
            CommonUtil.setProductParamValue(CommonUtil.getProductId().toString(),"PRODUCT_RATING", rating);
            CommonUtil.removeProductParam(CommonUtil.getProductId(),"PRODUCT_RATING_LATER_TIME");
            JSONObject status = new JSONObject();
            status.put("sSTATUS",rb.getString("o365.footer.feedback.thank_you_for_feedback"));
            CommonUtil.setResponseText(response, status.toString());
        } catch (Exception e) {
            logger.log(Level.INFO,e.getMessage(),e);
        }
        return mapping.findForward(null);
    }
    
    /**
     * No response body is written; only the deferral is stored.
     */
    public ActionForward askMeLater(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response){
        try {
            // Ask for the rating again after 10 days
            Long time = System.currentTimeMillis()+(86400000L*10);
            CommonUtil.setProductParamValue(CommonUtil.getProductId().toString(),"PRODUCT_RATING_LATER_TIME", time.toString());
        } catch (Exception e) {
            logger.log(Level.INFO,e.getMessage(),e);
        }        
        return mapping.findForward(null);
    }
    
    private static boolean isAllowedFeedUrl(URL url) throws Exception {
        String protocol = url.getProtocol();
        if(!"http".equals(protocol) && !"https".equals(protocol)) {
            return false;
        }
        InetAddress[] addresses;
        try {
            addresses = InetAddress.getAllByName(url.getHost());
        } catch (UnknownHostException e) {
            // a name this machine cannot resolve is left to the configured proxy
            return true;
        }
        for(InetAddress addr : addresses) {
            if(addr.isLoopbackAddress() || addr.isSiteLocalAddress() || addr.isLinkLocalAddress() || addr.isAnyLocalAddress() || addr.isMulticastAddress()) {
                return false;
            }
        }
        return true;
    }

    /**
     * Fetches the address in the URL parameter and returns its body under FEEDS. A malformed,
     * refused or failing address leaves the reply as "{}".
     */
    public ActionForward loadFeeds(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response){
        URLConnection connection = null;
        BufferedReader br = null;
        JSONObject result = new JSONObject();
        try
        {
            String address = request.getParameter("URL");
            URL url = new URL(address);
            // The check runs before any connection is opened.
            if(!isAllowedFeedUrl(url)) {
                throw new Exception("Feed address not permitted");
            }
            JSONObject proxySettings = ProxyHandler.getProxySettings();
            String protocolType = url.getProtocol();
            if(proxySettings!=null && proxySettings.length()>0)
            {
                // The proxy host and port come from the stored settings; a non-numeric PORT throws
                // and ends the request with an empty result.
                Proxy proxy = new Proxy(Proxy.Type.HTTP,new InetSocketAddress((String) proxySettings.get("SERVER_NAME"), Integer.parseInt(proxySettings.get("PORT").toString())));
                if(protocolType.equals("http")){
                    connection = (HttpURLConnection) url.openConnection(proxy);
                } else {
                    connection = (HttpsURLConnection) url.openConnection(proxy);
                }
                if(proxySettings.has("USER_NAME")){
                    // The Basic credential is the UTF-8 bytes of "user:password" in standard
                    // Base64.
                    String encodedUserPwd = Base64.getEncoder().encodeToString(((String)proxySettings.get("USER_NAME")+":"+(String)proxySettings.get("PASSWORD")).getBytes("UTF-8"));
                    connection.setRequestProperty("Proxy-Authorization", "Basic " + encodedUserPwd);
                }
            }
            else
            {
                if(protocolType.equals("http")){
                    connection = (HttpURLConnection) url.openConnection();
                } else {
                    connection = (HttpsURLConnection) url.openConnection();
                }
            }
            ((HttpURLConnection) connection).setInstanceFollowRedirects(false);
            // With redirects switched off just above, a 3xx reply is not chased to another
            // address. The read timeout is 10 s and the connect timeout is 30 s.
            connection.setReadTimeout(10000);
            connection.setConnectTimeout(30000);
            br = new BufferedReader(new InputStreamReader(connection.getInputStream()));
            // Only the first line of the body is read, so the feed must be a single JSON object on
            // one line; anything else fails to parse and FEEDS is not set.
            result.put("FEEDS",new JSONObject(br.readLine()));
            br.close();
        }
        catch(Exception e)
        {
            logger.log(Level.INFO,e.getMessage(),e);
        }
        finally
        {
            try
            {
                // br is closed again here to cover the exception paths.
                if(br != null)
                {
                    br.close();
                }
            }
            catch (Exception e)
            {
                logger.log(Level.INFO," ",e);
            }
        }
        CommonUtil.setResponseText(response,result.toString());
        return mapping.findForward(null);
    }
    
    /**
     * Returns the flags the client uses to decide which support prompts to show. PRICE_QUOTE_SHOW
     * applies to every license. DEMO_REQUEST_SHOW applies only to code "T", and EXTEND_TRIAL_SHOW
     * only to code "F". A flag is suppressed while the current time is at or before its stored
     * *_LATER_TIME. If an exception occurs, the keys added so far are still sent.
     */
    public ActionForward getSupportFormsDetails(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response){
        JSONObject respObj = new JSONObject();
        try
        {
            Long prod_id = CommonUtil.getProductId();
            String product_id = prod_id.toString();
            JSONObject productParams = CommonUtil.getProductParamValue(prod_id);
            String licenseCode = LicenseManager.getLicenseCode();
            respObj.put("COUNTRIES_LIST",getAllCountries());
            respObj.put("IS_DEMO", CommonUtil.isDemo());
            respObj.put("PRICE_QUOTE_SHOW", true);
            if(productParams.has("PRICE_QUOTE_LATER_TIME"))
            {
                long laterTime = Long.parseLong(productParams.getString("PRICE_QUOTE_LATER_TIME"));
                if(System.currentTimeMillis() <= laterTime)
                {
                    respObj.put("PRICE_QUOTE_SHOW", false);
                }
            }
            if(licenseCode.equals("T"))
            {
                // On the first "T" request, the license expiry is copied into the product
                // parameters and the parameters are reread, so later checks see it.
                if(!productParams.has("EXPIRY_DATE"))
                {
                    CommonUtil.setProductParamValue(product_id, "EXPIRY_DATE", LicenseManager.getLicenseDetails().getString("EXPIRY_DATE"));
                    productParams = CommonUtil.getProductParamValue(prod_id);
                }
                respObj.put("DEMO_REQUEST_SHOW",true);
                if(productParams.has("DEMO_REQUEST_LATER_TIME"))
                {
                    long laterTime = Long.parseLong(productParams.getString("DEMO_REQUEST_LATER_TIME"));
                    // 0 is the value supportFormAct stores after a submission and means never show
                    // again. Without this test, 0 would count as a past time and the prompt would
                    // reappear.
                    if(laterTime == 0)
                    {
                        respObj.put("DEMO_REQUEST_SHOW",false);
                    }
                    else if(System.currentTimeMillis() <= laterTime)
                    {
                        respObj.put("DEMO_REQUEST_SHOW",false);
                    }
                }  
            }
            else if(licenseCode.equals("F"))
            {
                if(productParams.has("EXPIRY_DATE"))
                {
                    // EXPIRY_DATE is parsed in the "MMM dd, yyyy" pattern with the default locale;
                    // a value in another form throws and stops the remaining checks.
                    Date expiryDate = new SimpleDateFormat("MMM dd, yyyy").parse(productParams.getString("EXPIRY_DATE"));
                    // The extend-trial prompt is offered until 60 days after expiry, i.e. while
                    // expiry plus 5,184,000,000 ms is later than now.
                    if((expiryDate.getTime() + TimeUnit.DAYS.toMillis(60)) > System.currentTimeMillis())
                    {
                        respObj.put("EXTEND_TRIAL_SHOW",true);
                        if(productParams.has("EXTEND_TRIAL_LATER_TIME"))
                        {
                            long laterTime = Long.parseLong(productParams.getString("EXTEND_TRIAL_LATER_TIME"));
                            if(laterTime == 0)
                            {
                                respObj.put("EXTEND_TRIAL_SHOW",false);
                            }
                            else if(System.currentTimeMillis() <= laterTime)
                            {
                                respObj.put("EXTEND_TRIAL_SHOW",false);
                            }
                        }  
                    }
                }                  
            }
        }
        catch (Exception e)
        {
            logger.log(Level.INFO,e.getMessage(),e);
        }
        CommonUtil.setResponseText(response,respObj.toString());
        return mapping.findForward(null);
    }
    

    /**
     * Records the user's answer to a support prompt as a later time. Declining any prompt defers
     * it two days. A demo request hides the demo prompt permanently and defers the price quote two
     * days. A price quote request defers that prompt 15 days, and an extend-trial request hides it
     * permanently. A missing supportFormAction throws and is logged, and an unknown one changes
     * nothing. The reply is always "{}".
     */
    public ActionForward supportFormAct(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response){
        JSONObject status = new JSONObject();
        try
        {
            String product_id = CommonUtil.getProductId().toString();
            String action = request.getParameter("supportFormAction");
            if(action.equals("noNeedDemo"))
            {
                CommonUtil.setProductParamValue(product_id, "DEMO_REQUEST_LATER_TIME", String.valueOf(System.currentTimeMillis()+TimeUnit.DAYS.toMillis(2)));  
            }
            else if(action.equals("noNeedPriceQuote"))
            {
                CommonUtil.setProductParamValue(product_id, "PRICE_QUOTE_LATER_TIME", String.valueOf(System.currentTimeMillis()+TimeUnit.DAYS.toMillis(2)));    
            }
            else if(action.equals("noNeedExtendTrial"))
            {
                CommonUtil.setProductParamValue(product_id, "EXTEND_TRIAL_LATER_TIME", String.valueOf(System.currentTimeMillis()+TimeUnit.DAYS.toMillis(2)));                  
            }
            else if(action.equals("demoRequestSubmit"))
            {
                CommonUtil.setProductParamValue(product_id, "DEMO_REQUEST_LATER_TIME", "0");
                CommonUtil.setProductParamValue(product_id, "PRICE_QUOTE_LATER_TIME", String.valueOf(System.currentTimeMillis()+TimeUnit.DAYS.toMillis(2))); 
            }
            else if(action.equals("priceQuoteSubmit"))
            {
                CommonUtil.setProductParamValue(product_id, "PRICE_QUOTE_LATER_TIME", String.valueOf(System.currentTimeMillis()+TimeUnit.DAYS.toMillis(15)));
            }
            else if(action.equals("extendTrialSubmit"))
            {
               CommonUtil.setProductParamValue(product_id, "EXTEND_TRIAL_LATER_TIME", "0"); 
            }
        } catch (Exception e) {
            logger.log(Level.INFO,e.getMessage(),e);
        }
        CommonUtil.setResponseText(response,status.toString());
        return mapping.findForward(null);        
    }
    
	/**
	 * Rewrites each UPDATE_TIME from the stored "d MMMMM yyyy HH:mm:ss" form into the user's date
	 * format, shifted by the user's time-zone offset. Errors before the loop, and a ParseException
	 * inside it, are not caught here and leave the method.
	 */
	public ActionForward getUpdateHistory(ActionMapping mapping, ActionForm form, HttpServletRequest  request, HttpServletResponse response) throws Exception
    {			
    	int offsetMinutes = 0;
    			   	
    	JSONArray updateHistory = RoboUpdateHandler.getAllUpdateHistory(request);
    	
    	Long userId = AuthUtil.getUserCredential().getUserId();
    	SimpleDateFormat userFormat = TimeZoneHandler.getSimpleDateFormat(userId);
    	SimpleDateFormat sdf = new SimpleDateFormat("d MMMMM yyyy HH:mm:ss");
    	Date date;
    	try
    	{
    		// If the offset cannot be found, the history is sent with its times unconverted.
    		offsetMinutes = TimeZoneHandler.getOffsetInMintes(userId);
    	}
    	catch (Exception e)
    	{
    		CommonUtil.setResponseText(response,updateHistory.toString());
    		return mapping.findForward(null);
		}
    	for(int i = 0; i < updateHistory.length(); i++)
	    {
    		try
			{
    			JSONObject object = updateHistory.getJSONObject(i);
    			String updatedTime = object.getString("UPDATE_TIME");
    			date = sdf.parse(updatedTime);
        		Long milliseconds = new Long(date.getTime());
        		// The offset value is added directly to the epoch milliseconds before formatting.
        		Date newDate = new Date(milliseconds+offsetMinutes);
        		object.put("UPDATE_TIME",userFormat.format(newDate));
			}
    		catch (JSONException e)
			{
				// A JSONException stops the loop, so entries from this index on keep their stored
				// text.
				break;
			}	         	
	    }
    	
    	CommonUtil.setResponseText(response,updateHistory.toString());
    	return mapping.findForward(null);
    }
}
