/*
 * Manages the JVM certificate trust store: it locates and loads the store, builds trust managers
 * and SSL socket factories over it, and adds certificates to it or removes them. The store path
 * and password come from the javax.net.ssl system properties when set, otherwise from a relative
 * cacerts path and a built-in password. Each loader and writer goes through those two helpers, so
 * all of them act on the same file. Server certificates are installed by connecting with a trust
 * manager that records the chain the server presents, then storing each certificate under a
 * host-port-index alias. Importing from a file and removing an alias instead run the JDK keytool
 * as a separate process through one synchronized executor.
 */
package com.calvodex.ads.fw.ssl;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.naming.ldap.LdapName;
import javax.naming.ldap.Rdn;
import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.json.JSONObject;

/**
 * @Description : This class basically could be used for installing new
 * certificates into the JSSE (TRUST-STORE) and also for fetching the SSL / TLS
 * certificate **Could also be used for checking the certificate validity.
 */
public class TrustStoreUtil {
    /**
     * Built lazily by getADSTrustManager and never reset, so a later call with a different key
     * store still gets this first instance.
     */
    private static ADSTrustManager adsTrustManager          = null;
    /**
     * Stays null when building it fails, so each later call to getADSSSLSocketFactory tries again.
     */
    private static SSLSocketFactory adsSSLSocketFactory     = null;
    
    private static Logger logger                            = Logger.getLogger("ADSLogger");
    
    private static File getTrustStore() {
        // A relative path is resolved against the process working directory, not against
        // java.home.
        String trustStore = "../jre/lib/security/cacerts";
        if (System.getProperty("javax.net.ssl.trustStore") != null) {
            trustStore = System.getProperty("javax.net.ssl.trustStore");
        }
        return new File(trustStore);
    }

    private static String getTrustStorePwd() {
        String trustStorePwd = "changeit";
        if (System.getProperty("javax.net.ssl.trustStorePassword") != null) {
            trustStorePwd = System.getProperty("javax.net.ssl.trustStorePassword");
        }
        return trustStorePwd;
    }

    /**
     * Reads the store from disk on every call; the stream is closed in finally even when load
     * fails, for example on a wrong password, and the exception then reaches the caller.
     */
    public static KeyStore getKeyStore() throws Exception {
        File trustStore = getTrustStore();
        KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
        InputStream in = new FileInputStream(trustStore);
        try {
            keyStore.load(in, getTrustStorePwd().toCharArray());
        } finally {
            in.close();
        }
        return keyStore;
    }

    /**
     * Initialising the factory with this store makes the returned manager trust that store's
     * certificate entries; only the factory's first manager is used.
     */
    public static X509TrustManager getDefaultTrustManager(KeyStore keyStore)
            throws Exception {
        TrustManagerFactory tmf = TrustManagerFactory
                .getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(keyStore);
        return (X509TrustManager) tmf
                .getTrustManagers()[0];
    }

    public static ADSTrustManager getADSTrustManager(KeyStore keyStore)
            throws Exception {
        if (adsTrustManager == null) {
            adsTrustManager = new ADSTrustManager(getDefaultTrustManager(keyStore));
        }
        return adsTrustManager;
    }

    /**
     * Null key managers and a null SecureRandom select the provider defaults, so no client
     * certificate is presented; type is a protocol name such as SSL or TLS.
     */
    public static SSLSocketFactory getSSLSocketFactory(String type,
            TrustManager tm) throws Exception {
        SSLContext context = SSLContext.getInstance(type);
        context.init(null, new TrustManager[]{tm}, null);
        return context.getSocketFactory();
    }

    /**
     * On any failure while loading the store or building the context, returns the platform's
     * default HTTPS socket factory without caching it.
     */
    public static SSLSocketFactory getADSSSLSocketFactory() {
        if (adsSSLSocketFactory == null) {
            try {
                ADSTrustManager adsTrustManager = TrustStoreUtil
                        .getADSTrustManager(TrustStoreUtil.getKeyStore());
                adsSSLSocketFactory = TrustStoreUtil.getSSLSocketFactory("SSL",
                        adsTrustManager);
            } catch (Exception ex) {
                logger.log(Level.FINE,
                                "Exception while getting ADS SSL SocketFactory : "
                                        + ex.getMessage());
                return HttpsURLConnection.getDefaultSSLSocketFactory();
            }
        }
        return adsSSLSocketFactory;
    }

    /**
     * Errors are logged at FINE and swallowed, so the caller gets no signal whether anything was
     * installed.
     */
    public static void installCertificateToTrustStore(String hostname, int port) {
        OutputStream out = null;
        try {
            File trustStore = getTrustStore();
            KeyStore keyStore = getKeyStore();
            final X509TrustManager defaultTrustManager = getDefaultTrustManager(keyStore);
            // A one-element array lets the anonymous trust manager pass the chain out of the
            // handshake, since the inner class cannot assign a local variable.
            final X509Certificate[][] serverChain = new X509Certificate[1][];
            X509TrustManager savingTrustManager = new X509TrustManager() {
                public X509Certificate[] getAcceptedIssuers() {
                    return defaultTrustManager.getAcceptedIssuers();
                }
                public void checkClientTrusted(X509Certificate[] certs, String authType) throws CertificateException {
                    defaultTrustManager.checkClientTrusted(certs, authType);
                }
                public void checkServerTrusted(X509Certificate[] certs, String authType) throws CertificateException {
                    // The chain is recorded before delegating, so it is kept even when the default
                    // check throws for a server that is not yet trusted.
                    serverChain[0] = certs;
                    defaultTrustManager.checkServerTrusted(certs, authType);
                }
            };
            SSLSocketFactory factory = getSSLSocketFactory("TLS",
                    savingTrustManager);
            try {
                logger.log(Level.FINE, "Trying to Connect to Server");
                SSLSocket socket = (SSLSocket) factory.createSocket(hostname, port);
                // A ten-second read timeout keeps a silent server from blocking the handshake
                // indefinitely.
                socket.setSoTimeout(10000);
                socket.startHandshake();
                socket.close();
                logger.log(Level.FINE, "No Error Server Already Trusted");
            } catch (Exception ex) {
                // A failed handshake is expected for an untrusted server and is only logged; the
                // chain captured during it is still used below.
                logger.log(Level.FINE, "SSL Handshake Failed :" + ex.getMessage());
            }
            X509Certificate[] chain = serverChain[0];
            // Null means the handshake never reached certificate checking, for example because the
            // connection was refused or timed out.
            if(chain == null)
            {
            	logger.log(Level.FINE, "Unable to obtain Certificate Chain");
            	throw new Exception("no_certificate_installed");
            }
            logger.log(Level.FINE, "Server sent " + chain.length + " certificate(s)");
            for (int i = 0; i < chain.length; i++) {
                X509Certificate cert = chain[i];
                // For host example.org on port 443 with a two-certificate chain this gives
                // example.org-443-1 and example.org-443-2; an entry with the same alias is
                // replaced.
                String alias = hostname + "-" + port + "-" + (i + 1);
                keyStore.setCertificateEntry(alias, cert);
                // The store file is rewritten after every certificate, so the previous stream is
                // closed before the file is opened again.
                if (out != null) {
                    out.close();
                }
                out = new FileOutputStream(trustStore.getPath());
                keyStore.store(out, getTrustStorePwd().toCharArray());
                logger.log(Level.FINE,
                        "Added certificate to keystore " + trustStore.getPath() + " using alias '" + alias + "'");
            }
        } catch (Exception ex) {
            logger.log(Level.FINE, "Error while installing certificate : " + ex);
        } finally {
            // Closes the stream from the last write; a failing close is printed rather than
            // logged.
            try {
                if (out != null) {
                    out.close();
                }
            } catch (Exception ec) {
                ec.printStackTrace();
            }
        }
    }

    public static JSONObject getCertificateDetails(String urlString)
            throws Exception {
        JSONObject certDetails = new JSONObject();
        // The connection is opened through ADSURLConnection.openADSURLConnection rather than
        // URL.openConnection.
        URLConnection connection = ADSURLConnection
                .openADSURLConnection(urlString);

        // Only HTTPS URLs reach the cast to HttpsURLConnection; any other protocol ends in the
        // exception below.
        if (connection.getURL().getProtocol().equalsIgnoreCase("HTTPS")) {
            connection.connect();
            Certificate[] certs = ((HttpsURLConnection) connection)
                    .getServerCertificates();
            if (certs[0] instanceof X509Certificate) {
                certDetails.put("DN", ((X509Certificate) certs[0])
                        .getSubjectDN().getName());
                // Each RDN of the subject becomes its own key, such as CN or O; because put
                // overwrites, a repeated type keeps only its last value.
                LdapName ldapName = new LdapName(((X509Certificate) certs[0])
                        .getSubjectDN().getName());
                for (Rdn rdn : ldapName.getRdns()) {
                    certDetails.put(rdn.getType(), (String) rdn.getValue());
                }
                certDetails.put("VALID_FROM",((X509Certificate) certs[0]).getNotBefore().toString());
                certDetails.put("VALID_TO",((X509Certificate) certs[0]).getNotAfter().toString());
                certDetails.put("TYPE", ((X509Certificate) certs[0]).getType());
                certDetails.put("VERSION", ((X509Certificate) certs[0]).getVersion() + "");
                // The issuer is stored as the Principal object itself, not as a string like the
                // other fields.
                certDetails.put("ISSUER",((X509Certificate) certs[0]).getIssuerDN());
                // Validity is checked against the current time; an expired or not-yet-valid
                // certificate adds an EXCEPTION message key instead of failing the call.
                try {
					((X509Certificate)certs[0]).checkValidity();
				} catch (CertificateExpiredException ce) {
					certDetails.put("EXCEPTION", "ads.admin.integration_settings.message.certificate_got_expired");
				} catch (CertificateNotYetValidException cv) {
					certDetails.put("EXCEPTION", "ads.admin.integration_settings.message.certificate_not_yet_valid");
				
				}
            }

            return certDetails;
        } else {
            throw new Exception("Not a valid HTTPS Connection. Trying to access a HTTP connection");
        }
    }

    /**
    * 
    * @param urlString
    * Checks if the product itself is accessed via HTTPS protocol . If yes fetch the certificate and store it in the trusted keystore.
    */
    public static void trustProductURL(String urlString)
    {
        try
        {
            // A malformed URL throws here and is logged at INFO, like any failure from installing.
            URL url                     =   new URL(urlString);
            
            // Non-HTTPS URLs are ignored, as they present no certificate to trust.
            if(url.getProtocol().equalsIgnoreCase("HTTPS"))
            {
                // URLs without an explicit port use the protocol's default port
                int port                =   url.getPort() != -1 ? url.getPort() : url.getDefaultPort();
                TrustStoreUtil.installCertificateToTrustStore(url.getHost(), port);
            }
        }
        catch(Exception e)
        {
            logger.log(Level.INFO,"Unable to trust the cerificate. Exception has occured : "+e);
        }
    }
    /*
     * Install the certificate to the trusted store cacerts of jre
     */
    public static String addCertificateToTrustedStore(File certificateFile,String aliasName)
    {
       	// Stays empty when building or running the command throws.
       	String result="";
       	try
       	{
       		File trustStoreFile=TrustStoreUtil.getTrustStore();
       		String truststorePass=TrustStoreUtil.getTrustStorePwd();
       		String quotes="\"";
       		
       		String executionCommand=System.getProperty("java.home")+File.separator+"bin"+File.separator+"keytool";
       		// Alias, certificate path and store path are wrapped in quotes so that values
       		// containing spaces stay single arguments when executeTrustStoreCommand splits the
       		// command.
       		String executionParams="-import -v -alias "+quotes+aliasName+quotes+" -file "+quotes+certificateFile+quotes+" -keystore "+quotes+trustStoreFile+quotes+" -keypass "+truststorePass+" -storepass "+truststorePass+" -noprompt";
       		// The keytool path is quoted too, because java.home can contain spaces.
       		String command=String.format("\"%s\" %s",executionCommand,executionParams);
       		// The result is keytool's output text; keytool failures raise no exception here, so
       		// callers must read this text to see whether the import worked.
       		result=TrustStoreUtil.executeTrustStoreCommand(command);
       		logger.log(Level.INFO, "add Certificate To Trusted Store result:"+result);
       		
       	}
       	catch(Exception e)
       	{
       		logger.log(Level.INFO, "",e);
       	}
       	return result;
    }
    
    /**
     * Removes the certificate with the given alias from the trusted store
     * @param aliasName
     */
    public static void removeCertificateFromTrustedStore(String aliasName)
    {
    	try
    	{
       		File trustStoreFile=TrustStoreUtil.getTrustStore();
       		String truststorePass=TrustStoreUtil.getTrustStorePwd();
       		String quotes="\"";
       		
       		String executionCommand=System.getProperty("java.home")+File.separator+"bin"+File.separator+"keytool";
       		// Deleting an entry needs only the store password, so no -keypass is passed.
       		String executionParams="-delete -alias "+quotes+aliasName+quotes+" -keystore "+quotes+trustStoreFile+quotes+" -storepass "+ truststorePass+" -noprompt";
       		String command=String.format("\"%s\" %s",executionCommand,executionParams);
       		String result=executeTrustStoreCommand(command);
       		logger.log(Level.INFO, "removeCertificate From Trusted Store result:"+result);
    	}
    	catch(Exception e)
    	{
    		logger.log(Level.INFO, "",e);
    	}
    }
    
    /*
     * Execute keytool; a quoted part of the command is one argument, as on a Windows command line
     */
    public static synchronized String executeTrustStoreCommand(String command)
    {
    	// Standard output lines are collected each with a trailing newline, then error lines are
    	// appended with no separator.
    	String result="";
    	try
    	{
    		// Passwords are masked before the command is logged
    		logger.log(Level.INFO,"Command : "+command.replaceAll("(-storepass|-keypass) \\S+", "$1 ****"));
    		BufferedReader br=null;
			BufferedReader br1=null;
			Runtime rt=Runtime.getRuntime();
			List<String> arguments=new ArrayList<String>();
			// A quoted run becomes one argument without its quotes, any other run of non-space
			// characters is its own argument; "/opt/my jdk/bin/keytool" -delete -alias "a b" gives
			// four arguments.
			Matcher argument=Pattern.compile("\"([^\"]*)\"|(\\S+)").matcher(command);
			while(argument.find())
			{
				arguments.add(argument.group(1)!=null?argument.group(1):argument.group(2));
			}
			// Passing an array skips the whitespace splitting Runtime.exec applies to a single
			// string, which would break the quoted paths.
			Process proc=rt.exec(arguments.toArray(new String[0]));
			br=new BufferedReader(new InputStreamReader(proc.getInputStream()));
			br1=new BufferedReader(new InputStreamReader(proc.getErrorStream()));
			// Output and error streams are read only after the process has exited.
			proc.waitFor();
			String str=br.readLine();
			while(str!=null)
			{
				result=result+str+"\n";
				str=br.readLine();
			}
			str=br1.readLine();
			while(str!=null)
			{
				result=result+str;
				str=br1.readLine();
			}
    	}
    	catch(Exception e)
    	{
    		logger.log(Level.INFO, "",e);
    	}
    	return result;
    }
}
