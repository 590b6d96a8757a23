/*
 * Sends one SMS to the first configured number by one of three transports chosen from a JSON
 * access-parameter string: an HTTP GET or POST to a configured URL, an e-mail through MailAction,
 * or a raw SMPP session over a socket. setSMSProperties must run before sendSMS, because every
 * transport reads providerProps and msgProps. Each transport records its outcome in the shared
 * errorCode field, where "00000003" marks success, and getDeliveryStatus maps that field to a
 * message key. The SMPP path builds each PDU in the shared bindOrSubmitBytes buffer through the
 * append helpers, then writes it and parses the reply through processBindOrSubmitResponse.
 */
package com.calvodex.ads.fw.sms;

import com.calvodex.ads.fw.mail.MailAction;
import com.calvodex.ads.fw.mail.MailHandler;
import com.calvodex.ads.fw.util.StrUtil;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.Socket;
import java.net.URI;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;

import org.json.JSONObject;

import java.util.Base64;

/**
 * Holds per-send state in instance fields, so one instance serves one send at a time;
 * sequenceNumber keeps counting across sends on the same instance.
 */
public class CustomSMSProvider implements SMSProvider {
    private static Logger logger = Logger.getLogger("ADSLogger");
    /**
     * Provider settings; ACCESS_PARAM holds the JSON that selects and configures the transport,
     * and PROXY_SETTINGS may hold a nested Properties used only by the HTTP path.
     */
    private Properties providerProps = null;
    /**
     * Message settings; MESSAGE is the text and NUMBERS a String array of which only index 0 is
     * sent to.
     */
    private Properties msgProps = null;
    private String deliveryStatus = null;
    /**
     * Outcome of the last send: "00000003" on success, otherwise a message key or exception text;
     * null if sendSMS failed before any transport set it.
     */
    private String errorCode = null;

    private String userName=null;
    private String password=null;
    private String apiId=null;
    private String successResponse = null;
    private String sourceAddr = "";
    /**
     * Socket, streams and buffer are opened in connectAndBind and reused by submitMessage,
     * processBindOrSubmitResponse and unBind, so that call order is required.
     */
    private Socket  smppConnection;
    private DataInputStream in ;
    private DataOutputStream out ;
    /**
     * PDU under construction; its first four bytes always hold the big-endian value of
     * requestlength after each append.
     */
    private byte[] bindOrSubmitBytes;
    /**
     * SMPP sequence number for the next PDU; every bind, submit and unbind writes it and then
     * increments it.
     */
    public int sequenceNumber =1;
    private int requestlength;
    /**
     * TON and NPI bytes for the submit PDU; optInt leaves them at 0 when the JSON keys are absent.
     */
    private int sourceAddrTon=0;
    private int sourceAddrNpi=0;
    private int destAddrTon=0;
    private int destAddrNpi=0;


    @Override
    public void setSMSProperties(Properties providerProps, Properties msgProps) {
        try
        {
            logger.log(Level.INFO,"CustomSMSProvider : SetSMSProperties");
            this.providerProps = providerProps;
            this.msgProps = msgProps;
        }
        catch(Exception e)
        {
            logger.log(Level.INFO,"",e);
        }
    }



    @Override
    public void sendSMS() {
        try{
        	// A missing or malformed ACCESS_PARAM or CUSTOM_SMS_TYPE throws here and is only
        	// logged, leaving errorCode unchanged.
        	JSONObject accessParam = new JSONObject(providerProps.getProperty("ACCESS_PARAM"));
            String customSMSType=accessParam.getString("CUSTOM_SMS_TYPE");
            // Any type other than HTTP or SMTP, compared case-insensitively, falls through to the
            // SMPP transport.
            if("HTTP".equalsIgnoreCase(customSMSType)){
                logger.log(Level.INFO,"CustomSMSProvider SMS : Calling sendHTTPSMS");
            	sendHTTPSMS(accessParam);
            }else if("SMTP".equalsIgnoreCase(customSMSType)){
                logger.log(Level.INFO,"CustomSMSProvider SMS : Calling sendSMTPSMS");
            	sendSMTPSMS(accessParam);	
            }else{
                logger.log(Level.INFO,"CustomSMSProvider SMS : Calling sendSMTPSMS");
            	sendSMPPSMS(accessParam);
            }
        }catch(Exception e){
            logger.log(Level.INFO,"CustomSMSProvider SMS : Exception while Send SMS using URL: "+e);
        }
    }
        
    public void sendHTTPSMS(JSONObject accessParam){ 
        OutputStreamWriter wr = null;
        BufferedReader rd = null;
        try {
        	// CUSTOM_SMS_URL is required through getString; the method defaults to GET unless
        	// CUSTOM_HTTP_METHOD is "POST" in any case.
        	String urlForSMS=accessParam.getString("CUSTOM_SMS_URL");
            logger.log(Level.INFO,"CustomSMSProvider SMS : CUSTOM SMS HTTP URL "+urlForSMS);
            boolean isPost = false;
            if ("POST".equalsIgnoreCase(accessParam.optString("CUSTOM_HTTP_METHOD"))) {
	           isPost = true;	
            }
            boolean unicode=accessParam.optBoolean("MESSAGE_INTO_UNICODE");
            String message=msgProps.getProperty("MESSAGE");
            String[] numbers = (String[]) msgProps.get("NUMBERS");
            
            String successResp=accessParam.optString("SUCCESS_RESPONSE");
            String failureResp=accessParam.optString("FAILURE_RESPONSE");

            Hashtable prop = new Hashtable();
            // In unicode mode the message is replaced by its hex form from StrUtil before it is
            // substituted into the parameter template.
            prop.put("message", unicode?StrUtil.stringToHex(message):message);
			prop.put("mobNo",StrUtil.getFormatedNumber(numbers[0],"CustomSMS"));
            // URL_PARAMETERS is a template such as "to=%mobNo%&text=%message%"; the filled result
            // becomes the query string for GET or the request body for POST.
            String data=getMacro(accessParam.getString("URL_PARAMETERS"),prop);
            HttpURLConnection conn = null;
            if(isPost) {
                logger.log(Level.INFO,"CustomSMSProvider SMS : Calling Post Method");
	            URL url = new URL(urlForSMS);
	            conn = (HttpURLConnection) url.openConnection();
	            conn.setDoOutput(true);
	            conn.setDoInput(true);
	            conn.setUseCaches(false);
            } else { 
                logger.log(Level.INFO,"CustomSMSProvider SMS : Calling Get Method");
                URI uri = new URI(urlForSMS.substring(0, urlForSMS.indexOf(':')), urlForSMS.substring(urlForSMS.indexOf(':') + 1, urlForSMS.length()) + "?" + data, null);
                URL url = uri.toURL();
                conn= (HttpURLConnection) url.openConnection();  
                conn.setRequestMethod("GET");
            }
            String reqHeaderValues=accessParam.optString("REQUEST_HEADERS");
            // REQUEST_HEADERS holds one "Key:Value" per line; "Accept: json" yields key "Accept"
            // and value " json" with its leading space, and lines whose only colon is first or
            // last, such as ":x" or "X:", are skipped.
            for(String reqHeaderValue : reqHeaderValues.split("\n")) {
		        reqHeaderValue = reqHeaderValue.trim();
                if(reqHeaderValue.indexOf(':') > 0 && reqHeaderValue.indexOf(':') < (reqHeaderValue.length() - 1)) {
                    String headerKey = reqHeaderValue.substring(0,reqHeaderValue.indexOf(':'));
					String headerValue = reqHeaderValue.substring(reqHeaderValue.indexOf(':')+1);
                    conn.setRequestProperty(headerKey, headerValue);
                    logger.log(Level.FINE,"CustomSMSProvider SMS : Valid Header "+headerKey);
				}
            }
            if(providerProps.get("PROXY_SETTINGS")!=null)
            {
                Properties proxySettings=((Properties)providerProps.get("PROXY_SETTINGS"));
                // These are JVM-wide system properties, so the proxy host and port also apply to
                // other HTTP connections made in the same process.
                System.setProperty("http.proxyHost", proxySettings.getProperty("SERVER_NAME"));
                System.setProperty("http.proxyPort", proxySettings.getProperty("PORT"));
                System.setProperty("https.proxyHost", proxySettings.getProperty("SERVER_NAME"));
                System.setProperty("https.proxyPort", proxySettings.getProperty("PORT"));

                Base64.Encoder encoder = Base64.getEncoder();
                String proxyUserName=proxySettings.getProperty("USER_NAME");
                // Proxy credentials are sent as "user:password" in Base64 under Basic
                // authentication, and only when a user name is set.
                if (proxyUserName!=null &&  !proxyUserName.equals("")){
                    String unameAndPwd = proxyUserName+":"+proxySettings.getProperty("PASSWORD");
                    String encodedUserPwd = encoder.encodeToString ( unameAndPwd.getBytes() );
                    conn.setRequestProperty ("Proxy-Authorization", "Basic " + encodedUserPwd);
                }
            }

            String resultMsg=null;
            try { 
                // POST writes the filled template as the body before getResponseCode, which is
                // what sends the request.
                if (isPost){
                    wr = new OutputStreamWriter(conn.getOutputStream());
                    wr.write(data);
                    wr.flush();
                }
                int responseCode = conn.getResponseCode();
                logger.log(Level.INFO,"CustomSMSProvider SMS : The Response Code  after Sending the SMS : "+responseCode);
                // Non-2xx responses are read from the error stream so that their body can still be
                // matched against the failure pattern.
                InputStream responseStream = (responseCode >= 200 && responseCode < 300) ? conn.getInputStream() : conn.getErrorStream();
                rd = new BufferedReader(new InputStreamReader(responseStream));
                StringBuilder result = new StringBuilder("");
                String line;
                // Lines are joined without separators, so patterns that span a line break must be
                // written without it.
                while ((line = rd.readLine()) != null) {
                    result.append(line);
                }
                
                String response = result.toString();
                logger.log(Level.INFO,"CustomSMSProvider SMS : The Response after Sending the SMS : "+response);  
                // The HTTP status selects only the fallback used when neither configured pattern
                // appears in the body; a matched pattern takes precedence.
                if ((responseCode >= 200 && responseCode < 300)){
                    resultMsg = getStatusMessage(response, successResp, failureResp, "SUCCESS");
                } else{
                	resultMsg = getStatusMessage(response, successResp, failureResp, "FAILURE");
                }
                logger.log(Level.INFO,"CustomSMSProvider SMS : Customized message : "+resultMsg);
            }catch(Exception e){
                logger.log(Level.INFO,"CustomSMSProvider SMS : Exception while send SMS using HTTP is : "+e);
                // Connection refusals and untrusted-certificate failures are mapped to dedicated
                // message keys; any other exception stores its raw message as the error code.
                if (e instanceof ConnectException){
                    
                    errorCode="ads.admin.server_settings.http_bloked_by_firewall";
                    return ;
                }else{
                    errorCode=e.getMessage();
                    if(errorCode!=null && errorCode.indexOf("sun.security.validator.ValidatorException: PKIX path building failed: sun.security.provider.certpath.SunCertPathBuilderException:")>-1){
                        errorCode="ads.admin.server_settings.sms_settings.custom_not_trusted_sms_server_cert";
                    }
                    return ;
                }
            }
            // Only the exact result "SUCCESS" counts as sent; any other text becomes the error
            // code.
            if((resultMsg!= null) && "SUCCESS".equalsIgnoreCase(resultMsg)){
                    errorCode="00000003";
            }else {
                    errorCode=resultMsg;
                    logger.log(Level.INFO,"CustomSMSProvider SMS : ErrorCode in Sending SMS is "+errorCode);
            }
	}catch(Exception e){
            logger.log(Level.INFO,"CustomSMSProvider SMS : Exception while Send SMS using URL : "+e);
            // Reached only for failures outside the request block, such as a missing required JSON
            // key or a malformed URL.
            errorCode="admin.server_settings.sms_settings.message_failed";
        }finally{
            if (wr != null) {
                try{
                    wr.close();
                }catch(Exception e){
                    logger.log(Level.INFO, "",e);
                }
            }
            if (rd != null) {
                try{
                    rd.close();
                }catch(Exception e){
                    logger.log(Level.INFO, "",e);
                }
            }
        }
    }
      
    
     /**
      * Sends the SMS text as an e-mail, typically to an SMS gateway address built from the
      * recipient number in CUSTOM_MAIL_TO.
      */
     public void sendSMTPSMS(JSONObject accessParam){ 
    	 try{
		    // Default result; it stays the error code if no server name is available after the
		    // fallback below.
		    String resultMsg="ads.reset_unlock.accounts.status_msg_unable_send_code";
            String serverName=accessParam.optString("CUSTOM_MAIL_SERVER");
            String portNumber=accessParam.optString("CUSTOM_MAIL_PORT");
            String userName=accessParam.optString("CUSTOM_MAIL_USERNAME");
            String password=accessParam.optString("CUSTOM_MAIL_PASSWORD");
            String securityType=accessParam.optString("CUSTOM_SECURE_CONNECTION");
            String securityTypeid=null;
            String htmlFormat="true";
            // If either the custom server or the port is blank, all server settings, including the
            // credentials, come from the global mail settings instead.
            if(serverName.equals("") ||portNumber.equals("")) {
            	JSONObject jsonObj=MailHandler.getMailSettings();;
            	serverName=jsonObj.optString("SERVER_NAME");
            	portNumber=jsonObj.optString("PORT");
            	userName=jsonObj.optString("USER_NAME");
            	password=jsonObj.optString("PASSWORD");
            	securityTypeid=jsonObj.optString("CONNECTION_SECURITY_ID");
            	htmlFormat=jsonObj.optString("ENABLE_HTML_FORMAT");
		        // Security id "1" maps to SSL and "2" to TLS; any other id leaves the
		        // CUSTOM_SECURE_CONNECTION value in place.
		        if(securityTypeid.equals("1")) {
				    securityType="SSL";
		        }else if(securityTypeid.equals("2")){
				    securityType="TLS";
		        }
            }
            // From, To and Content are required through getString, so a missing key throws into
            // the outer catch and its generic error; Subject is optional.
            String customMailFrom=accessParam.getString("CUSTOM_MAIL_FROM");
            String customMailTo=accessParam.getString("CUSTOM_MAIL_TO");
            String customMailSubject=accessParam.optString("CUSTOM_MAIL_SUBJECT");
            String customMailContent=accessParam.getString("CUSTOM_MAIL_CONTENT");

            if(serverName!=null && !serverName.equals("")) {
                String numbers[]=(String[])msgProps.get("NUMBERS");
                String message=msgProps.getProperty("MESSAGE");
                Hashtable prop = new Hashtable();
                // The message is substituted as plain text here; the unicode hex option applies
                // only to the HTTP transport.
                prop.put("message", message);
			    prop.put("mobNo",StrUtil.getFormatedNumber(numbers[0],"CustomSMS"));
                
                JSONObject mailServerProp=new JSONObject();
	            mailServerProp.put("SERVER_NAME", serverName);
	            mailServerProp.put("PORT", portNumber);
	            mailServerProp.put("USER_NAME", userName);
	            mailServerProp.put("PASSWORD", password);
	            mailServerProp.put("FROM_MAIL_ID", customMailFrom);
	            mailServerProp.put("CONNECTION_SECURITY", securityType);
	            mailServerProp.put("ENABLE_HTML_FORMAT", htmlFormat);
                
	            JSONObject mailProps=new JSONObject();
	            mailProps.put("TO_ADDRESSES", getMacro(customMailTo,prop));
	            mailProps.put("SUBJECT", getMacro(customMailSubject,prop));
	            mailProps.put("MESSAGE", getMacro(customMailContent,prop));
                logger.log(Level.INFO,"CustomSMSProvider SMS : Sending messsage to "+getMacro(customMailTo,prop));
	            try {
	            	// A failed send returns at once with the exception message as the error code,
	            	// skipping the success check below.
	            	MailAction.sendMail(mailProps, mailServerProp);
	            	resultMsg="ads.common.text.mail_sent_success";
	            }catch(Exception e){
	                logger.log(Level.INFO,"CustomSMSProvider SMS : Exception while send SMS using HTTP is : "+e);
	                resultMsg=e.getMessage();
	                errorCode=e.getMessage();
	                return ;
	             }
	                logger.log(Level.INFO,"CustomSMSProvider SMS : The Response after Sending the SMS : "+resultMsg);
                }
        	    // The success check is a substring test for the key set just above after sendMail
        	    // returns.
        	    if((resultMsg!= null) && (resultMsg.indexOf("ads.common.text.mail_sent_success") != -1)){
                	 errorCode="00000003";
        	    }else {
                	 errorCode=resultMsg;
                	 logger.log(Level.INFO,"CustomSMSProvider SMS : ErrorCode in Sending SMS is "+errorCode);
        	    }
            }catch(Exception e){
            	logger.log(Level.INFO,"CustomSMSProvider SMS : Exception while Send SMS using URL "+e);
            	errorCode="Unexpected Error Occurred. Try again later.";
        	    }
	    }
    
    
    @Override
    public String getDeliveryStatus() {
    	// Translates the "00000003" success marker into the sent-message key; any other non-null
    	// code is passed through unchanged, and null becomes the generic failure key.
    	if("00000003".equals(errorCode)){
        	deliveryStatus="ads.common.text.smssent";
    	}else{
        	deliveryStatus=errorCode!=null?errorCode:"admin.server_settings.sms_settings.message_failed";
    	}
        return deliveryStatus;
    }
    
    /**
     * Classifies a response body by substring match, success pattern first: with successResp "OK"
     * a body "Status: OK" gives "SUCCESS", and with failureResp "ERR" a body "ERR 12" gives "SMS
     * is Failed because of : ERR 12". Empty patterns are skipped, and if nothing matches,
     * defaultResponse "SUCCESS" yields "SUCCESS" while anything else yields the sending-failed
     * key.
     */
    public String getStatusMessage(String statusMessage, String successResp, String failureResp, String defaultResponse){
        String status = null;
        try {
	        if (!"".equals(successResp) && statusMessage.indexOf(successResp) != -1){
	        	status="SUCCESS";
	        }else if (!"".equals(failureResp) &&  statusMessage.indexOf(failureResp) != -1){
	            status="SMS is Failed because of : "+statusMessage;
	        }else {
                logger.log(Level.INFO,"CustomSMSProvider SMS : Response received "+statusMessage);
	        	if("SUCCESS".equalsIgnoreCase(defaultResponse)){
	        		status=defaultResponse;
	        	}else{
	        		status="ads.admin.server_settings.sms_settings.sms_sending_failed";
                    logger.log(Level.INFO,"CustomSMSProvider SMS : SMS is Failed because of :  "+statusMessage);
	        	}
	        }
        }	    
        catch(Exception e)
        {
            logger.log(Level.INFO,"",e);
        }
        return status;
    }
    /**
     * Each placeholder is replaced twice: once exactly and once case-insensitively through the
     * "(?i)" regex flag. The key is used as a regex and the value is quoted, so '$' or '\' in a
     * value is inserted literally.
     */
    private String getMacro(String message, Hashtable prop) {
        // Only %message% and %mobNo% are recognised; any other %...% text is left in place.
        String macros[] = {"message","mobNo"};
        for (String macro : macros) {
            String key = "%"+macro+"%";
            String value=(String)prop.get(macro);
            message = message.replaceAll(key, Matcher.quoteReplacement(value));
            String keyInSensitive = "(?i)"+key;
            message = message.replaceAll(keyInSensitive, Matcher.quoteReplacement(value));
        }
        return message;
    }

    @Override
    public Boolean isMsgSent()
    {
        // The returned value does not depend on errorCode; the outcome is exposed only through
        // getDeliveryStatus.
        return true;
    }

    
    
    
    
    
    
    
    /**
     * Runs one SMPP session: bind, submit one message, unbind; each step waits for its reply
     * before the next is sent.
     */
    public void sendSMPPSMS(JSONObject accessParam){
        OutputStreamWriter wr = null;
        BufferedReader rd = null;
        try {
            userName=accessParam.getString("CUSTOM_SMPP_USERNAME");
            password=accessParam.getString("CUSTOM_SMPP_PASSWORD");
            // Credentials and addressing are stored in fields because connectAndBind and
            // submitMessage read them from there rather than from parameters.
            apiId=providerProps.getProperty("API_ID");
            // optInt yields port 0 when CUSTOM_SMPP_PORT is missing or not a number.
            int smppPort =  accessParam.optInt("CUSTOM_SMPP_PORT");
            String smppHost=accessParam.getString("CUSTOM_SMPP_SERVER");;
            sourceAddr=accessParam.optString("CUSTOM_SMPP_SOURCE_ADDRESS");
            // Source TON NPI
            sourceAddrTon = accessParam.optInt("CUSTOM_SMPP_SOURCE_ADDRESS_TON");
            sourceAddrNpi = accessParam.optInt("CUSTOM_SMPP_SOURCE_ADDRESS_NPI");

            // Dest TON NPI
            destAddrTon = accessParam.optInt("CUSTOM_SMPP_DESTINATION_ADDRESS_TON");
            destAddrNpi = accessParam.optInt("CUSTOM_SMPP_DESTINATION_ADDRESS_NPI");
            
            String[] numbers = (String[]) msgProps.get("NUMBERS");
            // As in the other transports, only the first number is sent to.
            String number=StrUtil.getFormatedNumber(numbers[0],"SMPPCustomSMS");
            String message = msgProps.getProperty("MESSAGE");
            

            try
            {
                String sysId = connectAndBind(smppHost,smppPort);
                if(sysId!= null)
                {
                    // The text is encoded as UTF-16BE to match data_coding 0x08 (UCS2) set in
                    // submitMessage; 100 characters give 200 bytes.
                    String messageId = submitMessage(number,message.getBytes("UTF-16BE"));
                    if(messageId!= null )
                    {
                        errorCode="00000003";
                    }
                    else
                    {
                        errorCode="ads.admin.server_settings.sms_settings.custom.message_failed_smpp_submit_failed";
                        logger.log(Level.INFO,"CustomSMSProvider  SMS : ErrorCode in Sending SMS is "+errorCode);
                    }
                    // unBind closes the socket in its finally block, so the socket is closed
                    // whether the submit succeeded or not.
                    unBind();
                }
                else 
                {
                    errorCode="ads.admin.server_settings.sms_settings.custom.message_failed_smpp_bind_failed";
                    logger.log(Level.INFO,"CustomSMSProvider  SMS : ErrorCode in Sending SMS is "+errorCode);
                    // A failed bind skips unbind and only closes the socket.
                    closeConnection();
                }

            }
            catch(Exception e)
            {
                logger.log(Level.INFO,"CustomSMSProvider  SMS : Exception while send SMS using SMPP is : "+e);
                // Unknown-host and refused-connection errors reach here carrying a message key
                // thrown from connectAndBind, and that key becomes the error code.
                errorCode=e.getMessage();
                return ;
            }
	}catch(Exception e){
            logger.log(Level.INFO,"CustomSMSProvider  SMS : Exception while Send SMS using SMPP : "+e);
            errorCode="admin.server_settings.sms_settings.message_failed";
        }finally{
            if (wr != null) {
                try{
                    wr.close();
                }catch(Exception e){
                    logger.log(Level.INFO, "",e);
                }
            }
            if (rd != null) {
                try{
                    rd.close();
                }catch(Exception e){
                    logger.log(Level.INFO, "",e);
                }
            }
        }
    }

    /**
     * Opens the socket and sends the bind PDU, returning the system id from the reply, or null if
     * the bind was rejected or any step other than host lookup or connection failed.
     */
    public String connectAndBind(String smppHost ,int smppPort ) throws Exception
    {
        String sysId = null;
        try 
        {
            logger.log(Level.INFO,"CustomSMSProvider  SMS : Connecting SMPP Socket Connection ");
            smppConnection = new Socket(smppHost,smppPort);
            logger.log(Level.INFO,"CustomSMSProvider  SMS : SMPP Connection Established ");

            in = new DataInputStream(new BufferedInputStream(smppConnection.getInputStream(),65536));
            out = new DataOutputStream(smppConnection.getOutputStream());
            // Each later read blocks at most 5050 ms; a timeout surfaces in
            // processBindOrSubmitResponse and yields null.
            smppConnection.setSoTimeout(5050);
            // Resets the buffer to a four-byte length placeholder; each append grows it and
            // rewrites the length.
            bindOrSubmitBytes = new byte[4];
            requestlength=4;
            assignLength(requestlength);
            // The header is command id, command status 0 and sequence number, each as a four-byte
            // big-endian int.
            append(0x00000002); 
            append(0x00000000); 
            append(sequenceNumber);
            sequenceNumber++;
            // The body is system_id, password and system_type as null-terminated strings, then the
            // interface version byte and three zero bytes for address TON, NPI and range. With a
            // 5-character name and an 8-character password the PDU is 16 + 6 + 9 + 3 + 4 = 38
            // bytes.
            append(userName); 
            append(password);      
            append("cp");
            append((byte)52);
            append((byte)0);
            append((byte)0);
            append((byte)0);
            logger.log(Level.INFO,"CustomSMSProvider  SMS : Going to Bind ");
            out.write(bindOrSubmitBytes);
            out.flush();
            logger.log(Level.INFO,"CustomSMSProvider  SMS : Successfully Bind is submitted, Reading resonse ");
            sysId= processBindOrSubmitResponse();
            logger.log(Level.INFO,"CustomSMSProvider  SMS : Finished Response, SystemId = "+sysId);
        }
        catch (UnknownHostException ex)
        {
            // Both rethrown exceptions carry message keys that sendSMPPSMS stores as the error
            // code.
            throw new Exception("ads.admin.server_settings.sms_settings.custom.message_failed_unknown_smpp_host");
        } 
        catch (ConnectException ex)
        {
            throw new Exception("ads.admin.server_settings.sms_settings.custom.message_failed_cannot_connect_smpp");
        } 
        catch(Exception e)
        {
            // Other failures are only logged, so the caller sees null and reports a bind failure.
            logger.log(Level.INFO,"CustomSMSProvider  SMS : Exception while Submitting Bind and Getting response: "+e);
        }

        return sysId;
    }

    /**
     * Builds and sends a submit PDU and returns the message id from the reply, or null on any
     * failure or a non-zero reply status.
     */
    public String submitMessage(String number, byte[] message) 
    {
        String messageId = null;
 
        try
        {
            bindOrSubmitBytes = new byte[4];
            requestlength=4;
            assignLength(requestlength);
            append(0x00000004); //     command_id
            append(0x00000000);//        command_status
            append(sequenceNumber);
            sequenceNumber++;
            append("");//          service_type  
            append((byte)sourceAddrTon);// source_addr_ton
            append((byte)sourceAddrNpi);// source_addr_npi
            append(sourceAddr);//   source_addr          
            append((byte)destAddrTon);// dest_addr_ton  
            append((byte)destAddrNpi);// dest_addr_npi
            append(""+number+"");//    destination_addr       
            append((byte)0x00);//        esm_class     
            append((byte)0x00);//        protocol id   
            append((byte)0x03);//        priority_flag
            append((byte)0x00);//        scedule_delivery_time
            // A null string still writes its terminator, giving one zero byte just like the empty
            // strings above.
            append((String)null);//        validity perod 
            append((byte)0x00);//        registered delivery
            append((byte)0x00);//        replace_if_present_flag 
            append((byte)0x08);//        data_coding
            append((byte)0x00);//        sm_default_msg_id
            int messageByteLen=message.length;
            // Up to 254 bytes go in short_message with a one-byte length; 300 bytes set sm_length
            // to 0 and send the text in a message_payload TLV of tag 0x0424, length 300, then the
            // bytes.
            if(messageByteLen<= 254)
            {
                append((byte)messageByteLen);
                append(message);
            }
            else
            {
                append((byte)0x00);//        sm legth
                append(shortToBytes((short) Tags.MESSAGE_PAYLOAD));
                append(shortToBytes((short)messageByteLen));
                append(message);
            }
            logger.log(Level.INFO,"CustomSMSProvider  SMS : Going to Submit Message ");
            out.write(bindOrSubmitBytes);
            out.flush();
            logger.log(Level.INFO,"CustomSMSProvider  SMS : Message is submitted,Reading response");
            messageId = processBindOrSubmitResponse();
            logger.log(Level.INFO,"CustomSMSProvider  SMS : Finished response, MessageId = "+messageId);
        }
        catch(Exception e)
        {
            logger.log(Level.INFO,"CustomSMSProvider  SMS : Exception while Submitting MSG and Gettting response : "+e);
        }
        return messageId;
    }

    /**
     * Reads one reply PDU and returns the C string at the start of its body; it does not check the
     * command id or sequence number against the request.
     */
    public String processBindOrSubmitResponse()
    {
        String  sysOrMsgId = null;
        try
        {
            // DataInputStream.readInt reads big-endian, matching how intToBytes writes the length.
            int reponseLength = in.readInt();
            // A PDU shorter than its own 16-byte header is rejected; the exception is caught below
            // and null is returned.
            if (reponseLength < 16) 
            {
		throw new Exception("ads.admin.server_settings.sms_settings.custom.message_failed_smpp_invalid_response");
            }
            int responseCommandId = in.readInt();
            int responseCommandStatus = in.readInt();
            int responseSequenceNumber = in.readInt();
            logger.log(Level.INFO,"CustomSMSProvider  SMS : reponseLength = "+reponseLength+" responseCommandId = "+responseCommandId+" responseCommandStatus = "+responseCommandStatus+" responseSequenceNumber = "+responseSequenceNumber);
            int unReadedLen=reponseLength-16;
            int totalReaded = 0;
            ByteArrayOutputStream responseBody = new ByteArrayOutputStream();
            // Reads the body in chunks of at most 8192 bytes; with a 16-byte PDU the body length
            // is 0, the chunk is empty and the loop does not run.
            byte[] chunk = new byte[Math.min(unReadedLen, 8192)];
            synchronized(in)
            {
                while (totalReaded < unReadedLen)
                {
                    int len = in.read(chunk, 0, Math.min(chunk.length, unReadedLen - totalReaded));
                    if (len == -1)
                        break;
                    responseBody.write(chunk, 0, len);
                    totalReaded += len;
                }
            }

            // Stream end before the announced length is treated as a broken reply.
            if (totalReaded != unReadedLen) 
            {
		throw new Exception("ads.admin.server_settings.sms_settings.custom.message_failed_smpp_cant_read_response");
            }       
            // Reassembles the whole PDU so readCString can scan the body from offset 16.
            byte[] responseBytes = new byte[reponseLength];
            System.arraycopy(intToBytes(reponseLength), 0, responseBytes, 0, 4 );
            System.arraycopy(intToBytes(responseCommandId), 0, responseBytes, 4, 4 );
            System.arraycopy(intToBytes(responseCommandStatus), 0, responseBytes, 8, 4 );
            System.arraycopy(intToBytes(responseSequenceNumber), 0, responseBytes, 12, 4 );
            System.arraycopy(responseBody.toByteArray(), 0, responseBytes, 16, unReadedLen );
            if(reponseLength>16 && responseCommandStatus == 0){ // only a successful response carries the system id or message id
                sysOrMsgId = readCString(responseBytes);
            }
        }
        catch(Exception e)
        {
            logger.log(Level.INFO,"CustomSMSProvider  SMS : Exception while send SMS using HTTP is : "+e);
        }
        return sysOrMsgId;
    }

    /**
     * Scans from offset 16 to the first zero byte; a reply of length 23 whose body is six
     * characters and a zero gives a six-character id. An empty string gives null, and a body with
     * no zero byte runs the index out of the array, which the caller's catch turns into null.
     */
    public String readCString(byte[] bytes) {
	int i;
        for (i = 16; bytes[i] != 0; i++);
	int length = i - 16;
	if (length == 0) 
            return null;
        // Decodes with the platform default charset.
        return new String(bytes, 16, length);  
    }

    /**
     * Sends a header-only 16-byte unbind PDU without waiting for its reply, then always closes the
     * socket.
     */
    public void unBind() 
    {
        try
        {
            bindOrSubmitBytes = new byte[4];
            requestlength=4;
            assignLength(requestlength);
            append(0x00000006); 
            append(0x00000000); 
            append(sequenceNumber);
            sequenceNumber++;
            logger.log(Level.INFO,"CustomSMSProvider  SMS : UnBinding Connection Starts");
            out.write(bindOrSubmitBytes);
            out.flush();               
        }
        catch(Exception e)
        {
            logger.log(Level.INFO,"CustomSMSProvider  SMS : Error in un binding SMPP connection");
        }
        finally{
            closeConnection();
        }
    }

    /**
     * If the socket was never created, the close fails with an exception that is only logged.
     */
    private void closeConnection() {
        try
        {
            smppConnection.close();
        }
        catch(Exception e)
        {
            logger.log(Level.INFO,"CustomSMSProvider  SMS : Error in closing socket  connection");
        }
    }

    /**
     * Writes value big-endian into the first four bytes; the buffer must already be at least four
     * bytes long.
     */
    public void assignLength(int value) {
        byte[] intBytes = intToBytes(value);
        System.arraycopy( intBytes, 0, bindOrSubmitBytes, 0, 4 );
    }

    /**
     * Big-endian order: 0x0424 becomes bytes 0x04 and 0x24.
     */
    public byte[] shortToBytes( short value ){
        byte[] shortBytes = new byte[2];
        shortBytes[1] = (byte) (value & 0xff);
        shortBytes[0] = (byte) ((value >> 8) & 0xff);
        return shortBytes;
    }

    /**
     * Big-endian order: 300 becomes bytes 0, 0, 1, 44.
     */
    public byte[] intToBytes(int value) {
        byte[] intBytes = new byte[4];
        intBytes[0] = (byte) ((value >> 24) & 0xff);
        intBytes[1] = (byte) ((value >> 16) & 0xff);
        intBytes[2] = (byte) ((value >> 8) & 0xff);
        intBytes[3] = (byte) (value & 0xff);
        return intBytes;
    }

    public int append(int intValue) {
        return append(intToBytes(intValue));
    }

    /**
     * Grows the buffer to exactly the new length, so the array length always equals requestlength.
     * From a four-byte buffer, appending an int makes both 8, and the header is rewritten to 8.
     */
    public int append(byte[] b, int offset, int length) {
	int oldLength =  requestlength;
	 requestlength += length;
	int newCapacity = ( requestlength >  bindOrSubmitBytes.length)?  requestlength :  bindOrSubmitBytes.length;
        if (newCapacity >  bindOrSubmitBytes.length) {
            // Grow the byte array
            byte[] newByte = new byte[newCapacity];
            System.arraycopy( bindOrSubmitBytes, 0, newByte, 0,  bindOrSubmitBytes.length);
            bindOrSubmitBytes = newByte;
        }
        System.arraycopy(b, offset, bindOrSubmitBytes, oldLength, length);
        assignLength( requestlength);
	return  requestlength;
    }
    
    public int append(byte[] bytes) {
        return append(bytes, 0, bytes.length);
    }
    
    public int append(byte b) {
        return append(new byte[] {b});
    }
    
    /**
     * Uses the platform default charset; "ab" with a terminator adds three bytes.
     */
    public int append(String string, boolean nullTerminated) {
	if (string != null)
            append(string.getBytes());
	if (nullTerminated)
            append((byte) 0);
	return  requestlength;
    }
    
    public int append(String string) {
	return append(string, true);
    }

}

/**
 * Holds SMPP TLV tag constants used when building PDUs; message_payload carries texts too long for
 * the one-byte short_message length.
 */
class Tags
{
	public static final int MESSAGE_PAYLOAD		 = 0x0424;
}
