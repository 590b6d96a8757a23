/*
 * Opens a logged-in session with a vSphere web-services endpoint through the JAX-WS vim25
 * bindings. The constructor stores the URL and credentials and sends a plain GET to the server
 * root. Only when that GET returns HTTP 200 does it call connect. connect builds the port, fetches
 * the service content through a ServiceInstance reference, keeps the response headers, logs in and
 * records the root folder. Callers then read the port, service content and root reference through
 * getters. The static trustAll changes process-wide HTTPS defaults, is independent of any instance
 * and affects connections opened after it runs.
 */
package com.calvodex.rmp.virtual;

import com.calvodex.rmp.common.LogWriter;
import com.vmware.vim25.InvalidLocaleFaultMsg;
import com.vmware.vim25.InvalidLoginFaultMsg;
import com.vmware.vim25.ManagedObjectReference;
import com.vmware.vim25.RuntimeFaultFaultMsg;
import com.vmware.vim25.ServiceContent;
import com.vmware.vim25.UserSession;
import com.vmware.vim25.VimPortType;
import com.vmware.vim25.VimService;

import java.net.HttpURLConnection;
import java.net.URL;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Map;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSessionContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.handler.MessageContext;

public class VMConnection {

    protected ManagedObjectReference    svcInstRef;
    protected VimService                vimService;
    protected VimPortType               vimPort;
    protected ServiceContent            serviceContent;
    protected UserSession               userSession;
    /**
     * Raw map taken from the retrieveServiceContent response, before login; it stays null until
     * connect reaches that step.
     */
    private Map                         headers;
    private String                      userName;
    public URL                       hostURL;

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }

    private String                      password;
    protected ManagedObjectReference    rootRef;
    
    public Map getHeaders() {
        return headers;
    }
   
    /**
     * Accepts any certificate chain: both check methods return without throwing, and
     * getAcceptedIssuers returns null.
     */
    private static class TrustAllTrustManager implements TrustManager, X509TrustManager {
        @Override
        public X509Certificate[] getAcceptedIssuers() { return null; }
        public boolean isServerTrusted(X509Certificate[] certs) { return true; }
        public boolean isClientTrusted(X509Certificate[] certs) { return true; }
        @Override
        public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException { }
        @Override
        public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException { }
    }
   
    /**
     * Replaces the JVM-wide default socket factory and hostname verifier used by
     * HttpsURLConnection, so it affects every later HTTPS connection made through those defaults,
     * not just this class. Any exception is logged and swallowed, which leaves the previous
     * defaults in place.
     */
    public static void trustAll(){
        try {         
            TrustManager[] trustAllCerts = new X509TrustManager[1];
            TrustManager tm = new TrustAllTrustManager();
            trustAllCerts[0] = tm;
            SSLContext sc = SSLContext.getInstance("SSL");
            SSLSessionContext sslsc = sc.getServerSessionContext();
            // A timeout of 0 means cached sessions in the server-side context never expire.
            sslsc.setSessionTimeout(0);
            sc.init(null, trustAllCerts, null);
            HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
            HostnameVerifier verifier = new HostnameVerifier() {        
                @Override
                public boolean verify(String urlHostName, SSLSession session) {
                    return true;
                }
            };         
            HttpsURLConnection.setDefaultHostnameVerifier(verifier);
            LogWriter.virtual.severe("Java is now set to trust all SSL certificates.");
        } catch (Exception e) {
            LogWriter.virtual.severe(("Exception Stack Trace : " + LogWriter.getStackTrace(e)));
        }
    }

    /**
     * This method will initialize the Connection object 
     * @param hostURL
     * @param userName
     * @param password
     * @throws Exception
     */
    public VMConnection(URL hostURL, String userName, String password) throws Exception {

        // Only the literal word "password" is logged, never the value.
        LogWriter.virtual.info("API called: VMConnection(" + hostURL + "," + userName + "," + "password)");
        this.hostURL = hostURL;
        this.userName = userName;
        this.password = password;
        
        // validateUrl turns every probe failure into false, so unreachable hosts and non-200 roots
        // both end in this generic exception. Faults from connect propagate unchanged.
        if (validateUrl()) {
            connect();
        }else{
            throw new Exception("Could not contact server");
        }
    }  

    /**
     * The order matters: the endpoint must be set before the first call. retrieveServiceContent
     * must precede login, because it supplies the session manager reference that login needs.
     * Keeping the session (SESSION_MAINTAIN_PROPERTY) lets the session cookie set by login apply
     * to later calls on the same port.
     */
    protected void connect() throws RuntimeFaultFaultMsg, InvalidLoginFaultMsg, InvalidLocaleFaultMsg {

        LogWriter.virtual.info("VMConnection.connect() login");
        vimService = new VimService();
        vimPort = vimService.getVimPort();
        Map<String, Object> ctxt = ((BindingProvider) vimPort).getRequestContext();
        ctxt.put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, hostURL.toString());
        ctxt.put(BindingProvider.SESSION_MAINTAIN_PROPERTY, true);
        LogWriter.virtual.info("vimPort.retrieveServiceContent()");
        serviceContent = vimPort.retrieveServiceContent(this.getServiceInstanceReference());
        
        LogWriter.virtual.info("vimPort.getResponseContext()");
        // Per JAX-WS this is a map from header name to a list of values, stored unchecked as a raw
        // Map.
        headers=(Map)((BindingProvider)vimPort).
                getResponseContext().get(MessageContext.HTTP_RESPONSE_HEADERS);
        
        LogWriter.virtual.info("vimPort.login()");
        // If the credentials are rejected, InvalidLoginFaultMsg leaves the constructor. In that
        // case vimPort and serviceContent are already set, but userSession and rootRef stay null.
        userSession = vimPort.login(serviceContent.getSessionManager(), userName, password, null);
        LogWriter.virtual.info("serviceContent.getRootFolder()");
        rootRef = serviceContent.getRootFolder();
        LogWriter.virtual.info("VMConnection.connect() completed");
    }

    /**
     * Builds the reference lazily and caches it, with type and value both set to the same name. A
     * failure is only logged, and the cached field is returned, null if the first build failed.
     */
    private ManagedObjectReference getServiceInstanceReference() {
        try {
            if (svcInstRef == null) {
                ManagedObjectReference ref = new ManagedObjectReference();
                ref.setType(this.getServiceInstanceName());
                ref.setValue(this.getServiceInstanceName());
                svcInstRef = ref;
            }
        } catch (Exception e) {
            LogWriter.virtual.severe(("Exception Stack Trace : " + LogWriter.getStackTrace(e)));
        }
        return svcInstRef;
    }

    private String getServiceInstanceName() {
        return "ServiceInstance";
    }

    private boolean validateUrl() throws Exception{
        boolean good;
        try {
            // the server root must answer with HTTP 200
            good = testURL(hostURL);
            if (!good) {
                LogWriter.virtual.severe("The server at " + hostURL + " did not respond as expected. Is this a valid URL?");
            }
        } catch (Exception e) {
                LogWriter.virtual.severe("Could not connect to " + hostURL + " due to " + e.getLocalizedMessage());
            good = false;
        }
        return good;
    }

    private boolean testURL(URL sourceUrl) throws Exception{
        // Keeps protocol, host and port but replaces the path with "/". For example, a URL ending
        // in /sdk is probed at the root. getPort gives -1 when no port is written, and the URL
        // constructor then uses the protocol default.
        URL url = new URL(sourceUrl.getProtocol(), sourceUrl.getHost(), sourceUrl.getPort(), "/");
        HttpURLConnection conn = (HttpURLConnection) url.openConnection();
        try {
            conn.setRequestMethod("GET");
            conn.connect();
            // Only exactly 200 passes; any other code, such as 401 or 404, counts as failure.
            return conn.getResponseCode() == HttpURLConnection.HTTP_OK;
        } finally {
            // Runs even when connect or getResponseCode throws, before the exception reaches
            // validateUrl.
            conn.disconnect();
        }
    }

    public VimPortType getVimPort() {
        return vimPort;
    }

    public ServiceContent getServiceContent() {
        return serviceContent;
    }

    public ManagedObjectReference getRootRef() {
        return rootRef;
    }

}
