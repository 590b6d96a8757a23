/*
 * Bridges Java callers to a native library that runs PowerShell commands, sending each command to
 * an EXCHANGE, MSOL, AZURE or SKYPE runspace keyed by a credential and a session id.
 * acquireSessions reserves one session id per requested type from the credential and prepares each
 * one through a native call, which records success or failure on the credential. The exec wrappers
 * then check the resulting SessionInfo, run the command synchronously (returning a List or
 * Hashtable) or asynchronously with a listener, and release the session in a finally block.
 * Capability flags for modules, architecture and proxy are worked out once and cached in static
 * fields under the class lock. Native errors come back through a caller-supplied NativeException,
 * while Java exceptions are printed and swallowed, so callers see null or false on failure.
 */
package com.calvodex.o365.server.powershell;

import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.ProductHandler;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.Random;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONException;

public class PSNativeHandler {
    /**
     * Set once by the static initializer and passed as the useProxy flag to every Exchange and
     * Skype native call.
     */
    public static boolean proxyConfigured = false;
    private static Logger logger = Logger.getLogger("PSNativeHandler");
    /**
     * Cached result of getSystemArchitecture, either "32" or "64"; null means it has not been
     * worked out yet.
     */
    private static String systemArchitecture = null;
	/**
	 * These three are tri-state: null means the setting has not been resolved yet, and after the
	 * first call each holds the cached answer for the life of the class.
	 */
	private static Boolean canUseMsol = null;
	private static Boolean canUseAzureAD = null;
	private static Boolean canUseSkypeModule = null;

    /**
     * Runs at class load, before any native method in this class can be called. The native library
     * is loaded directly when the system requirements are met; otherwise a loader class named by
     * the DLL_LOADER integration parameter is used, and if that parameter is absent nothing is
     * loaded here.
     */
    static
    {
    	try
    	{
    		if (ProductHandler.isSystemReqSatisfied())
    		{
    			System.loadLibrary("ManageEngineO365Reports");
    		}
    		else
    		{
    			String dllLoader = ProductHandler.getIntegrationParam("DLL_LOADER", null);
    			if (dllLoader != null)
    			{
    				Class c = Class.forName(dllLoader);
    				Method dllToOMPDLL = c.getDeclaredMethod("loadDLL");
    				// The target is invoked with a null receiver, so loadDLL must be a static
    				// method that takes no arguments.
    				dllToOMPDLL.invoke(null);
    			}
    		}
			// This sits inside the same try block, so if library loading throws, this line is
			// skipped and proxyConfigured stays false.
			proxyConfigured = ProductHandler.isProxyConfigured();
    	}
    	catch ( Exception e )
    	{
    		e.printStackTrace();
    	}
    }

	
    /**
     * Spawns wmic at most once, because the method is synchronized and caches its result. Any
     * output line containing "64", such as "64-bit", gives "64". Output with no such line gives
     * "32". Any exception while running or reading the process falls back to "64".
     */
    public synchronized static String getSystemArchitecture()
	{
		if ( systemArchitecture == null )
		{
			try
			{
				// Only standard output is read. The error and input streams are closed in the
				// finally block without being consumed.
				Process p1 = Runtime.getRuntime().exec ("wmic OS get OSArchitecture");
				BufferedReader in = null;
				String line = null;
				try
				{
					in = new BufferedReader(new InputStreamReader(p1.getInputStream()));
					while ((line = in.readLine()) != null)
					{
						if ( line.contains("64"))
						{
							systemArchitecture = "64";
							// The loop stops at the first match, so any lines after it are never
							// read. The finally block still closes the streams and destroys the
							// process.
							break;
						}
					}
					if ( systemArchitecture == null )
					{
						systemArchitecture = "32";
					}
				}
				finally
				{
					if ( in != null )
					{
						in.close();
					}
					// Closing every stream and destroying the process runs on both the match and
					// no-match paths, so no process handles stay open after the call.
					p1.getErrorStream().close();
					p1.getOutputStream().close();
					p1.destroy();
				}
			}
			catch ( Exception e )
			{
				e.printStackTrace();
				// The exception path forces "64", which makes canUseAzureADModule and
				// canUseSkypeModule default to true when the parameter is not set.
				systemArchitecture = "64";
			}
		}
		return systemArchitecture;
	}
    
	/**
	 * Reads the CAN_USE_MSOL_MODULE integration parameter once. "true" in any letter case enables
	 * the module, and any other value such as "yes" disables it. An absent value or an exception
	 * while reading enables it.
	 */
	public synchronized static boolean canUseMsolModule()
	{
		if ( canUseMsol == null)
		{
			try
    		{
				String val = ProductHandler.getIntegrationParam("CAN_USE_MSOL_MODULE", null);
				if ( val != null )
				{
					// equalsIgnoreCase matches only the exact word, so " true" with a leading
					// space resolves to false.
					canUseMsol = val.equalsIgnoreCase("true") ? true : false;
				}
				else
				{
					canUseMsol = true;
				}
    		}
			catch(Exception e)
    		{
				e.printStackTrace();
    			canUseMsol = true;
    		}
		}
		return canUseMsol;
	}
	
	/**
	 * Works like canUseMsolModule, but an unset parameter falls back to the system architecture:
	 * "64" enables the module and "32" disables it. An exception while reading still enables it.
	 */
	public synchronized static boolean canUseAzureADModule()
	{
		if ( canUseAzureAD == null)
		{
			try
    		{
				String val = ProductHandler.getIntegrationParam("CAN_USE_AZURE_AD_MODULE", null);
				if ( val != null )
				{
					canUseAzureAD = val.equalsIgnoreCase("true") ? true : false;
				}
				else
				{
					canUseAzureAD = getSystemArchitecture().equalsIgnoreCase("64") ? true : false;
				}
    		}
			catch(Exception e)
    		{
				e.printStackTrace();
    			canUseAzureAD  = true;
    		}
		}
		return canUseAzureAD;
	}
	
	/**
	 * Works the same way as canUseAzureADModule for the Skype flag. Among the methods here, only
	 * executeCommandAsync checks this flag before running a Skype command.
	 */
	public synchronized static boolean canUseSkypeModule()
	{
		if ( canUseSkypeModule == null)
					{
						try
			    		{
							String val = ProductHandler.getIntegrationParam("CAN_USE_SKYPE_MODULE", null);
							if ( val != null )
							{
								canUseSkypeModule = val.equalsIgnoreCase("true") ? true : false;
							}
							else
							{
								canUseSkypeModule = getSystemArchitecture().equalsIgnoreCase("64") ? true : false;
							}
			    		}
						catch(Exception e)
			    		{
							e.printStackTrace();
							canUseSkypeModule = true;
			    		}
					}
		return canUseSkypeModule;
	}
	
    /**
     * Runs a command outside any credential session. The command output is not returned, so only
     * the NativeException shows what happened.
     */
    private static native void executePSCommand(String command, NativeException ne);
    public static void execPSCommand(String command, NativeException ne)
    {
    	try
		{
	    	executePSCommand(command, ne);
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
    }
    private static native List executePSObjectCommand(String command, String[] columns, NativeException ne);
    /**
     * columns names the properties read from each output object, as checkAndInstallMSOnlineModule
     * shows. The result stays null if the native call throws a Java exception.
     */
    public static List execPSCommand(String command, String[] columns, NativeException ne)
    {
    	List data = null;
    	try
		{
	    	data = executePSObjectCommand(command, columns, ne);
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
		return data;
    }
    
    private static native boolean hasInternetConnection(NativeException ne);
    /**
     * In every native session call, sessionId is the decimal string form of a Long session id that
     * the credential handed out.
     */
    private static native void executeMSOnlineCommandAsync(String command, String[] columns, Properties credentials, String sessionId, NativeException ne, NativeListener listener);
    private static native List executeMSOnlineCommandSyncList(String command, String[] columns, Properties credentials, String sessionId, NativeException ne);
    public static native Hashtable executeMSOnlineCommandSyncHashTable(String command, String[] columns, Properties credentials, String sessionId, NativeException ne);
    private static native void rmvMSOnlineRunSpaceCache(Properties credentials, String sessionId, NativeException ne);
    private static native void stopMsolOperation(Properties credentials, String sessionId, NativeException ne);
    private static native boolean prepareMsolSession(Properties credentials, String sessionId, NativeException ne);


    /**
     * A null sessionId makes toString throw NullPointerException, which is caught and printed here
     * just like native failures.
     */
    public static void removeMSOnlineRunSpaceCache(O365CredentialProvider.O365Credential o365Credential, Long sessionId, NativeException ne)
	{
		try
		{
			rmvMSOnlineRunSpaceCache(o365Credential.getCreds(), sessionId.toString(), ne);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

    /**
     * The finally block releases the session even on the early return for an invalid SessionInfo.
     * It also runs as soon as the native call returns, so the listener is the only channel for
     * results.
     */
    public static void execMSOnlineCommandAsync(String command, String[] columns, O365SessionHandler.SessionInfo sessionInfo, NativeException ne, NativeListener listener)
    {
    	try
		{
			// An invalid SessionInfo skips the native call entirely, and ne is left untouched.
			if(!sessionInfo.isValid())
			{
				return;
			}
			executeMSOnlineCommandAsync(command, columns, sessionInfo.credential.getCreds(), sessionInfo.getSessionId(O365SessionHandler.SessionType.MSOL).toString(), ne, listener);
	    	
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
    	finally
    	{
    		sessionInfo.releaseSession();
    	}
    }
    /**
     * Returns null both when the SessionInfo is invalid and when a Java exception occurs. Callers
     * have to inspect ne to tell a native error apart from an empty result.
     */
    public static List execMSOnlineCommandSyncList(String command, String[] columns, O365SessionHandler.SessionInfo sessionInfo, NativeException ne)
    {
    	List data = null;
    	try
		{
    		if(!sessionInfo.isValid())
			{
				return null;
			}
    		data = executeMSOnlineCommandSyncList(command, columns, sessionInfo.credential.getCreds(), sessionInfo.getSessionId(O365SessionHandler.SessionType.MSOL).toString(), ne);
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
    	finally
    	{
    		sessionInfo.releaseSession();
    	}
    	return data;
    }
    /**
     * This is the Hashtable form of the MSOL wrapper, with the same validity check,
     * null-on-failure behaviour and release in finally.
     */
    public static Hashtable execMSOnlineCommandSyncHashtable(String command, String[] columns, O365SessionHandler.SessionInfo sessionInfo, NativeException ne)
    {
    	Hashtable data = null;
    	try
		{
    		if(!sessionInfo.isValid())
			{
				return null;
			}
	    	data = executeMSOnlineCommandSyncHashTable(command, columns, sessionInfo.credential.getCreds(), sessionInfo.getSessionId(O365SessionHandler.SessionType.MSOL).toString(), ne);
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
    	finally
    	{
    		sessionInfo.releaseSession();
    	}
		return data;
    }
    private static native void executeExchangeCommandAsync(String command, String[] columns, Properties credentials, String sessionId, NativeException ne, NativeListener listener, boolean useProxy);
    private static native List executeExchangeCommandSyncList(String command, String[] columns, Properties credentials, String sessionId, NativeException ne, boolean useProxy);
    public static native Hashtable executeExchangeCommandSyncHashTable(String command, String[] columns, Properties credentials, String sessionId, NativeException ne, boolean useProxy);
    private static native void rmvExchangeRunSpaceCache(Properties credentials, String sessionId, NativeException ne);
    private static native void stopExchangeOperation(Properties credentials, String sessionId, NativeException ne);

    private static native boolean prepareExchangeSession(Properties credentials, String sessionId, NativeException ne, boolean useProxy);

    /**
     * Convenience overload that always allows new sessions to be created.
     */
    public static O365SessionHandler.SessionInfo acquireSessions(O365CredentialProvider.O365Credential credential, O365SessionHandler.SessionType ... requiredSessions) throws NativeException
	{
		return acquireSessions(credential, true, requiredSessions);
	}
	/**
	 * Returns set of acquired sessions or null if all sessions're busy or already created.
	 */
	public static O365SessionHandler.SessionInfo acquireSessions(O365CredentialProvider.O365Credential credential, boolean isAllowedToCreate, O365SessionHandler.SessionType ... requiredSessions) throws NativeException
	{
		// A deleted credential is rejected with an empty NativeException before any session id is
		// requested.
		if(credential.isDeleted())
		{
			throw new NativeException();
		}
		// The SessionInfo collects one session id per requested type. Each early exit below calls
		// releaseSession on it first, so ids added for earlier types in the loop are handed back.
		O365SessionHandler.SessionInfo sessionInfo = new O365SessionHandler.SessionInfo(credential);
		for(O365SessionHandler.SessionType requiredSession : requiredSessions)
		{
			Long sessionId;
			// The first attempt passes false, asking only for an existing free session. A -1
			// result means no id was handed out.
			sessionId = credential.getFreeSession(requiredSession, false);
			if(sessionId != -1)
			{
				sessionInfo.addSessionId(requiredSession, sessionId);
				NativeException ne = new NativeException();
				// When preparation fails, the outcome depends on the credential's history. If no
				// session of this type has ever succeeded, the native error in ne is thrown.
				// Otherwise the method returns null, so the failure is treated like a busy session
				// rather than a hard error.
				if(!prepareSession(credential, requiredSession, sessionId, ne))
				{
					sessionInfo.releaseSession();
					if(!credential.hasSuccessfulSessions(requiredSession))
					{
						throw ne;
					}
					return null;
				}
			}
			else
			{
				// Example: MSOL has no free session, isAllowedToCreate is false, and an MSOL
				// session has succeeded before. The info is released and null is returned without
				// creating anything.
				if(!isAllowedToCreate && credential.hasSuccessfulSessions(requiredSession))
				{
					sessionInfo.releaseSession();
					return null;
				}
				// createSession is true when creation is allowed or when no session of this type
				// has ever succeeded. This means the first session of a type can be created even
				// when isAllowedToCreate is false.
				boolean createSession = isAllowedToCreate || !credential.hasSuccessfulSessions(requiredSession);
				sessionId = credential.getFreeSession(requiredSession, createSession);
				// -1 here means no session could be obtained even after the creation request, so
				// the attempt ends with null.
				if(sessionId == -1)
				{
					sessionInfo.releaseSession();
					return null;
				}
				// Each preparation gets a fresh NativeException, so the exception thrown at the
				// failure branch carries only this session's error.
				NativeException ne = new NativeException();
				sessionInfo.addSessionId(requiredSession, sessionId);
				if(!prepareSession(credential, requiredSession, sessionId, ne))
				{
					sessionInfo.releaseSession();
					if(!credential.hasSuccessfulSessions(requiredSession))
					{
						throw ne;
					}
					return null;
				}
			}
		}
		return sessionInfo;
	}

	/**
	 * The early returns for a deleted credential or a disabled MSOL/AZURE module give false
	 * without calling addFailureSession. Only real native attempts are recorded on the credential.
	 */
	private static boolean prepareSession(O365CredentialProvider.O365Credential credential, O365SessionHandler.SessionType requiredSession, Long sessionId, NativeException ne)
	{
		if (credential.isDeleted())
		{
			return false;
		}
		// Skype is not gated here. Its flag is checked only in executeCommandAsync.
		if (!canUseMsolModule() && requiredSession == O365SessionHandler.SessionType.MSOL)
		{
			return false;
		}
		if (!canUseAzureADModule() && requiredSession == O365SessionHandler.SessionType.AZURE)
		{
			return false;
		}
		boolean result = false;
		try
		{
			// Exchange and Skype receive the proxyConfigured flag; MSOL and AZURE take no proxy
			// argument. Any other enum value leaves result false.
			switch(requiredSession)
			{
				case EXCHANGE:
					result = prepareExchangeSession(credential.getCreds(), sessionId.toString(), ne, proxyConfigured);
					break;
				case MSOL:
					result = prepareMsolSession(credential.getCreds(), sessionId.toString(), ne);
					break;
				case AZURE:
					result = prepareAzureADSession(credential.getCreds(), sessionId.toString(), ne);
					break;
				case SKYPE:
					result = prepareSkypeSession(credential.getCreds(), sessionId.toString(), ne, proxyConfigured);
					break;
			}
		}
		catch ( Exception e )
		{
			// A Java exception from the native call leaves result false, so it is recorded as a
			// failed session below.
			e.printStackTrace();
		}
		// Every native attempt updates the credential's success or failure record for this type.
		// acquireSessions calls hasSuccessfulSessions on that same credential when deciding
		// between throwing and returning null.
		if(result)
		{
			credential.addSuccessSessions(requiredSession, sessionId);
		}
		else
		{
			credential.addFailureSession(requiredSession, sessionId);
		}
		return result;
	}

    /**
     * This is the Exchange counterpart of execMSOnlineCommandAsync. It uses the EXCHANGE session
     * id and passes proxyConfigured through.
     */
    public static void execExchangeCommandAsync(String command, String[] columns, O365SessionHandler.SessionInfo sessionInfo, NativeException ne, NativeListener listener)
    {
    	try
		{
			if(!sessionInfo.isValid())
			{
				return;
			}
			executeExchangeCommandAsync(command, columns, sessionInfo.credential.getCreds(), sessionInfo.getSessionId(O365SessionHandler.SessionType.EXCHANGE).toString(), ne, listener, proxyConfigured);
	    	
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
    	finally
		{
			sessionInfo.releaseSession();
		}
    }
    /**
     * Returns null for an invalid SessionInfo or a Java exception. The session is released in all
     * cases.
     */
    public static List execExchangeCommandSyncList(String command, String[] columns, O365SessionHandler.SessionInfo sessionInfo, NativeException ne)
    {
    	List data = null;
    	try
		{
    		if(!sessionInfo.isValid())
			{
				return null;
			}
	    	data = executeExchangeCommandSyncList(command, columns, sessionInfo.credential.getCreds(), sessionInfo.getSessionId(O365SessionHandler.SessionType.EXCHANGE).toString(), ne, proxyConfigured);
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
    	finally
    	{
    		sessionInfo.releaseSession();
    	}
    	return data;
    }
    /**
     * This is the Hashtable form of the Exchange wrapper. It behaves like
     * execExchangeCommandSyncList.
     */
    public static Hashtable execExchangeCommandSyncHashtable(String command, String[] columns, O365SessionHandler.SessionInfo sessionInfo, NativeException ne)
    {
    	Hashtable data = null;
    	try
		{
    		if(!sessionInfo.isValid())
			{
				return null;
			}
	    	data = executeExchangeCommandSyncHashTable(command, columns, sessionInfo.credential.getCreds(), sessionInfo.getSessionId(O365SessionHandler.SessionType.EXCHANGE).toString(), ne, proxyConfigured);
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
    	finally
    	{
			sessionInfo.releaseSession();
		}
		return data;
    }
    
    /**
     * Hands the credential's properties and the session id string to the native cache removal. Any
     * exception, including one from a null sessionId, is printed and ignored.
     */
    public static void removeExchangeRunSpaceCache(O365CredentialProvider.O365Credential credentials, Long sessionId, NativeException ne)
	{
		try
		{
			rmvExchangeRunSpaceCache(credentials.getCreds(), sessionId.toString(), ne);
		}
		catch ( Exception ex )
		{
			ex.printStackTrace();
		}
	}
	
    /**
     * The NativeException is local and thrown away, so the native error details for a failed check
     * are lost. The method returns false both when there is no connection and when there is an
     * exception.
     */
    public static boolean hasInternetConnection()
	{
		boolean isExists = false;
		try
		{
			NativeException ne = new NativeException();
			isExists = hasInternetConnection(ne);
		}
		catch ( Exception ex )
		{
			ex.printStackTrace();
		}
		return isExists;
	}
        
    private static native List checkInstallRequirements(NativeException ne);
    /**
     * Returns null when the native call throws. The NativeException used here is not exposed to
     * the caller.
     */
    public static List checkInstallRequirements()
    {
    	List requirements = null;
    	try
		{
    		NativeException ne = new NativeException();
			requirements = checkInstallRequirements(ne);
		}
		catch ( Exception ex )
		{
			ex.printStackTrace();
		}
    	return requirements;
    }
 
    private static native boolean authenticateO365User(Properties credentials, String sessionId, NativeException ne, boolean useProxy, boolean useExchange);
 
    /**
     * Registers the credential first, discarding the return value. It then tries authentication in
     * MSOL mode (useExchange false) unless MSOL is disabled or FORCE_EXCHANGE is set. If that
     * fails and canProceedExchange judges the error not to be a credential problem, it retries in
     * Exchange mode.
     */
    public static boolean authenticateOffice365User(Properties credentials, NativeException ne)
    {
    	boolean authenticated = false;
    	try
		{
    		O365CredentialProvider.getO365CredentialOrCreate(credentials.getProperty("USER_NAME"), credentials.getProperty("PASSWORD"), credentials.getProperty("AZURE_ENVIRONMENT"));
    		// FORCE_EXCHANGE is read with get and cast to Boolean, so it must be stored as a
    		// Boolean object. A String value would throw ClassCastException, which is caught, and
    		// the method returns false.
    		if ( canUseMsolModule() && !(credentials.get("FORCE_EXCHANGE") != null && (Boolean)credentials.get("FORCE_EXCHANGE")) )
    		{
    			// The session id is the current millis followed by a random int. For example,
    			// millis 123 and random -45 give "123-45", so the string can contain a minus sign.
    			authenticated = authenticateO365User(credentials, System.currentTimeMillis()+""+new Random().nextInt(), ne, proxyConfigured, false);
        		// The same ne is passed to the retry, so the Exchange attempt writes into the
        		// object that canProceedExchange just inspected.
        		if (!authenticated && ne != null && canProceedExchange(ne))
        		{
        			authenticated = authenticateO365User(credentials, System.currentTimeMillis()+""+new Random().nextInt(), ne, proxyConfigured, true);
        		}
    		}
    		else
    		{
    			authenticated = authenticateO365User(credentials, System.currentTimeMillis()+""+new Random().nextInt(), ne, proxyConfigured, true);
    		}
		}
		catch ( Exception ex )
		{
			ex.printStackTrace();
		}
    	return authenticated;
    }
    
    /**
     * Returns false for errors whose text looks like a credential, account or access problem. It
     * returns true for endpoint-not-found errors and for categories operationstopped, openerror
     * and connectionerror, and false for everything else.
     */
    public static boolean canProceedExchange(NativeException ne)
    {
    	 // Check if the error is due to credential issue or other issue
        // If the error is not invalid credential then try exchange authentication
        String category = null;
        String error, fqid;
        try 
        {
        	 // The CATEGORY, UNMODIFIED_ERROR_MSG and ERROR_CODE fields are all lowercased so the
        	 // checks below are case-insensitive. If any of the three keys is missing, the
        	 // JSONException path returns true.
        	 category = ne.getErrorMessage().getString("CATEGORY").toLowerCase();
        	 error = ne.getErrorMessage().getString("UNMODIFIED_ERROR_MSG").toLowerCase();
        	 fqid = ne.getErrorMessage().getString("ERROR_CODE").toLowerCase();
        }
        catch(JSONException ae) 
        {
        	return true;
        }
	   // Example: "The user name or password is incorrect." contains "user name" and "incorrect",
	   // so the method returns false and no Exchange retry happens.
	   if ((error.contains("user name") || error.contains("password")) && (error.contains("incorrect") || error.contains("bad"))
               || fqid.contains("0x80048821"))
        {
	        return false;
        }
        else if(error.contains("unable to authenticate"))
        {
            return false;

        }
        else if (error.contains("blocked"))
        {
            return false;
        }
        else if (error.contains("password must be changed"))
        {
            return false;
        }
        else if(error.contains("credentials could not be authenticated"))
        {
            return false;
        }
        else if((error.contains("user name") || error.contains("password")) && error.contains("incorrect") || fqid.contains("0x80048821"))
        {
            return false;
        }
        else if(fqid.contains("accessdenied") || error.contains("access denied") || error.contains("access is denied"))
        {
            return false;
        }
        else if(error.contains("password expired"))
        {
            return false;
        }
        else if(error.contains("logon failure") || error.contains("unknown username") || error.contains("bad password"))
        {
            return false;
        }
        else if(fqid.contains("endpointnotfoundexception"))
        {
            return true;
        }
    	// This switch is reached only when no text rule above matched. Example: category
    	// "ConnectionError" lowercases to "connectionerror" and returns true.
    	switch (category) 
    	{
        case "operationstopped":
        case "openerror" :
        case "connectionerror":
        	return true;
    	}
    	return false;
    }
   
    /**
     * Builds one PowerShell script and runs it outside any session. The script ensures the
     * msoidsvc service is installed and running, installs the MSOnline module if it is missing,
     * and outputs one object whose three properties match the columns passed at the execPSCommand
     * call. Installers run in a hidden elevated PowerShell process that the script waits on.
     */
    public static void checkAndInstallMSOnlineModule()
    {
    	try
		{
    		if(!canUseMsolModule())
    		{
    			 return;
    		}
    		String command = null;
    		// The build architecture from CommonUtil decides the installer set, not
    		// getSystemArchitecture. "32" picks the 32-bit installers and any other value picks
    		// the 64-bit ones.
    		if(CommonUtil.getBuildArchitecture().equalsIgnoreCase("32"))
    		{
    			// The inner install script is passed as the $args string with backtick-escaped
    			// dollar signs, so its variables are expanded in the elevated child process rather
    			// than in this script. SIGNIN_ASSISTANT_STATUS is added only when the service
    			// exists.
    			command = "$modulePresent=$false;" +
    					"$requirementStatus = New-Object PSObject;" +
    					"$msoidsvc=Get-Service -Name msoidsvc -ErrorAction Ignore;" +
    					"if($msoidsvc -eq $null)" +
    					"{" +
    						"$args=\"`$isInstalledNow=`$false;" +
    						"`$webclient = New-Object System.Net.WebClient;" +
    						"`$webclient.DownloadFile('https://download.microsoft.com/download/7/1/E/71EF1D05-A42C-4A1F-8162-96494B5E615C/msoidcli_32bit.msi','MSSignInAssistant.msi');" +
    						"try{ msiexec /i MSSignInAssistant.msi /quiet /norestart; " +
    						"`$isInstalledNow=`$true;" +
    						"}catch{" +
    						"`$isInstalledNow=`$false;" +
    						"}\";" + 
    						"start-process powershell.exe -verb runas -ArgumentList $args -WindowStyle Hidden -Wait;" + 
    						"$msoidsvc=Get-Service -Name msoidsvc ;" +
    					"}" + 
    					"if($msoidsvc -ne $null)" +
    					"{" + 
    						"$requirementStatus | Add-Member NoteProperty -Name 'SIGNIN_ASSISTANT' -Value 'INSTALLED';" +
    						"if($msoidsvc.Status -ne 'Running'){" + 
    							"Start-Service -Name msoidsvc;" +
    							"$msoidsvc.WaitForStatus('Running');" + 
    							"$requirementStatus | Add-Member NoteProperty -Name 'SIGNIN_ASSISTANT_STATUS' -Value 'RUNNING';" +
    						"}" +
    						"else{" +
    							"$requirementStatus | Add-Member NoteProperty -Name 'SIGNIN_ASSISTANT_STATUS' -Value 'RUNNING';" +
    						"}" +
    					"}else{" + 
    						"$requirementStatus | Add-Member NoteProperty -Name 'SIGNIN_ASSISTANT' -Value 'NOT INSTALLED';" +
    					"}" +
    					"if(-not(Get-Module -ListAvailable -Name MSOnline)){" +
    						"$moduleArgs=\"`$isInstalledNow=`$false;`$webclient = New-Object System.Net.WebClient;`$webclient.DownloadFile('https://bposast.vo.msecnd.net/MSOPMW/8362.1/i386/AdministrationConfig-en.msi','MSonline.msi');try{ msiexec /i MSonline.msi /quiet /norestart; `$isInstalledNow=`$true;}catch{`$isInstalledNow=`$false;}\";" + 
    						"start-process powershell.exe -verb runas -ArgumentList $moduleArgs -WindowStyle Hidden -Wait;" + 
    					"}" + 
    					"if(Get-Module -ListAvailable -Name MSOnline){$modulePresent=$true;}else{ $modulePresent=$false; }" +
    					"$requirementStatus | Add-Member NoteProperty -Name 'MSOL_MODULE_INSTALLED' -Value $modulePresent;" +
    					"$requirementStatus;";
    		}
    		else
    		{
    			command = "$modulePresent=$false;" +
    					"$requirementStatus = New-Object PSObject;" +
    					"$msoidsvc=Get-Service -Name msoidsvc -ErrorAction Ignore;" +
    					"if($msoidsvc -eq $null)" +
    					"{" +
    						"$args=\"`$isInstalledNow=`$false;" +
    						"`$webclient = New-Object System.Net.WebClient;" +
    						"`$webclient.DownloadFile('https://download.microsoft.com/download/5/0/1/5017D39B-8E29-48C8-91A8-8D0E4968E6D4/en/msoidcli_64.msi','MSSignInAssistant.msi');" +
    						"try{ msiexec /i MSSignInAssistant.msi /quiet /norestart; " +
    						"`$isInstalledNow=`$true;" +
    						"}catch{" +
    						"`$isInstalledNow=`$false;" +
    						"}\";" + 
    						"start-process powershell.exe -verb runas -ArgumentList $args -WindowStyle Hidden -Wait;" + 
    						"$msoidsvc=Get-Service -Name msoidsvc ;" +
    					"}" + 
    					"if($msoidsvc -ne $null)" +
    					"{" + 
    						"$requirementStatus | Add-Member NoteProperty -Name 'SIGNIN_ASSISTANT' -Value 'INSTALLED';" +
    						"if($msoidsvc.Status -ne 'Running'){" + 
    							"Start-Service -Name msoidsvc;" +
    							"$msoidsvc.WaitForStatus('Running');" + 
    							"$requirementStatus | Add-Member NoteProperty -Name 'SIGNIN_ASSISTANT_STATUS' -Value 'RUNNING';" +
    						"}" +
    						"else{" +
    							"$requirementStatus | Add-Member NoteProperty -Name 'SIGNIN_ASSISTANT_STATUS' -Value 'RUNNING';" +
    						"}" +
    					"}else{" + 
    						"$requirementStatus | Add-Member NoteProperty -Name 'SIGNIN_ASSISTANT' -Value 'NOT INSTALLED';" +
    					"}" +
    					"if(-not(Get-Module -ListAvailable -Name MSOnline)){" +
	    					"$moduleArgs=\"`$isInstalledNow=`$false;`$webclient = New-Object System.Net.WebClient;`$webclient.DownloadFile('https://bposast.vo.msecnd.net/MSOPMW/8362.1/amd64/AdministrationConfig-en.msi','MSonline.msi');try{ msiexec /i MSonline.msi /quiet /norestart; `$isInstalledNow=`$true;}catch{`$isInstalledNow=`$false;}\";" + 
	    					"start-process powershell.exe -verb runas -ArgumentList $moduleArgs -WindowStyle Hidden -Wait;" + 
    					"}" + 
    					"if(Get-Module -ListAvailable -Name MSOnline){$modulePresent=$true;}else{ $modulePresent=$false; }" +
    					"$requirementStatus | Add-Member NoteProperty -Name 'MSOL_MODULE_INSTALLED' -Value $modulePresent;" +
    					"$requirementStatus;";
    		}
		    // The status columns must match the NoteProperty names the script adds, or those
		    // values are not read back.
		    NativeException ne = new NativeException();
			List moduleStatus = execPSCommand(command, new String[]{"SIGNIN_ASSISTANT", "SIGNIN_ASSISTANT_STATUS", "MSOL_MODULE_INSTALLED"}, ne);
			// A "SEVERE" severity for the POWERSHELL key is turned into an exception carrying
			// NATIVE_ERROR_MESSAGE. That exception is caught below, so the failure shows only in
			// the log and the printed stack trace.
			String severity = ne.getSeverityLevel("POWERSHELL");
			if( moduleStatus != null && !moduleStatus.isEmpty())
			{
				// The returned status list is logged whenever it is non-empty, even when the
				// severity check below then fails.
				logger.log(Level.INFO, moduleStatus.toString());
			}	
			if((severity != null) && severity.equals("SEVERE"))
			{
				logger.log(Level.INFO, "MSOnline");
				throw new Exception(ne.getErrorMessage().getString("NATIVE_ERROR_MESSAGE").toString());
			}
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
    }

	/**
	 * These are the AZURE counterparts of the MSOL natives. prepareAzureADSession is called from
	 * prepareSession.
	 */
	private static native void executeAzureADCommandAsync(String command, String[] columns, Properties credentials, String sessionId, NativeException ne, NativeListener listener);
	private static native List executeAzureADCommandSyncList(String command, String[] columns, Properties credentials, String sessionId, NativeException ne);
	public static native Hashtable executeAzureADCommandSyncHashTable(String command, String[] columns, Properties credentials, String sessionId, NativeException ne);
	private static native void rmvAzureADRunSpaceCache(Properties credentials, String sessionId, NativeException ne);
	private static native void stopAzureADOperation(Properties credentials, String sessionId, NativeException ne);
	private static native boolean prepareAzureADSession(Properties credentials, String sessionId, NativeException ne);

	/**
	 * Like the other cache removals, this prints and ignores any exception, including one from a
	 * null sessionId.
	 */
	public static void removeAzureADRunSpaceCache(O365CredentialProvider.O365Credential o365Credential, Long sessionId, NativeException ne)
	{
		try
		{
			rmvAzureADRunSpaceCache(o365Credential.getCreds(), sessionId.toString(), ne);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Uses the AZURE session id. The session is released in finally, even on the early return for
	 * an invalid SessionInfo.
	 */
	public static void execAzureADCommandAsync(String command, String[] columns, O365SessionHandler.SessionInfo sessionInfo, NativeException ne, NativeListener listener)
	{
		try
		{
			if(!sessionInfo.isValid())
			{
				return;
			}
			executeAzureADCommandAsync(command, columns, sessionInfo.credential.getCreds(), sessionInfo.getSessionId(O365SessionHandler.SessionType.AZURE).toString(), ne, listener);

		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
		finally
		{
			sessionInfo.releaseSession();
		}
	}
	private static native void executeSkypeCommandAsync(String command, String[] columns, Properties credentials, String sessionId, NativeException ne, NativeListener listener, boolean useProxy);
	private static native List executeSkypeCommandSyncList(String command, String[] columns, Properties credentials, String sessionId, NativeException ne, boolean useProxy);
	public static native Hashtable executeSkypeCommandSyncHashTable(String command, String[] columns, Properties credentials, String sessionId, NativeException ne, boolean useProxy);
	private static native void rmvSkypeRunSpaceCache(Properties credentials, String sessionId, NativeException ne);
	private static native void stopSkypeOperation(Properties credentials, String sessionId, NativeException ne);
	private static native boolean prepareSkypeSession(Properties credentials, String sessionId, NativeException ne, boolean useProxy);

	/**
	 * Unlike the SKYPE branch of executeCommandAsync, this wrapper does not check
	 * canUseSkypeModule before calling the native method.
	 */
	public static void execSkypeCommandAsync(String command, String[] columns, O365SessionHandler.SessionInfo sessionInfo, NativeException ne, NativeListener listener)
	{
		try
		{
			if(!sessionInfo.isValid())
			{
				return;
			}
			executeSkypeCommandAsync(command, columns, sessionInfo.credential.getCreds(), sessionInfo.getSessionId(O365SessionHandler.SessionType.SKYPE).toString(), ne, listener, proxyConfigured);

		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
		finally
		{
			sessionInfo.releaseSession();
		}
	}
	/**
	 * Returns null for an invalid SessionInfo or a Java exception. The session is always released.
	 */
	public static List execSkypeCommandSyncList(String command, String[] columns, O365SessionHandler.SessionInfo sessionInfo, NativeException ne)
	{
		List data = null;
		try
		{
			if(!sessionInfo.isValid())
			{
				return null;
			}
			data = executeSkypeCommandSyncList(command, columns, sessionInfo.credential.getCreds(), sessionInfo.getSessionId(O365SessionHandler.SessionType.SKYPE).toString(), ne, proxyConfigured);
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
		finally
		{
			sessionInfo.releaseSession();
		}
		return data;
	}
	
	/**
	 * Removes the Skype runspace cache for this credential and session id. Exceptions are printed
	 * and ignored.
	 */
	public static void removeSkypeRunSpaceCache(O365CredentialProvider.O365Credential o365Credential, Long sessionId, NativeException ne)
	{
		try
		{
			rmvSkypeRunSpaceCache(o365Credential.getCreds(), sessionId.toString(), ne);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}
	
	/**
	 * Dispatches one async command by sessionType to the matching native call. A disabled MSOL
	 * module returns early and a disabled Skype module breaks out. Both paths, and the
	 * invalid-SessionInfo return, still reach the release in finally. AZURE is not gated by
	 * canUseAzureADModule here.
	 */
	public static void executeCommandAsync(String command, String[] columns, O365SessionHandler.SessionInfo sessionInfo, O365SessionHandler.SessionType sessionType, NativeException ne, NativeListener listener)
	{
		try
		{
			if(!sessionInfo.isValid())
			{
				return;
			}
			switch(sessionType)
			{
				case EXCHANGE:
					executeExchangeCommandAsync(command, columns, sessionInfo.credential.getCreds(), sessionInfo.getSessionId(O365SessionHandler.SessionType.EXCHANGE).toString(), ne, listener, proxyConfigured);
					break;
				case MSOL:
					if ( !canUseMsolModule() )
					{
						return;
					}
					executeMSOnlineCommandAsync(command, columns, sessionInfo.credential.getCreds(), sessionInfo.getSessionId(O365SessionHandler.SessionType.MSOL).toString(), ne, listener);
					break;
				case AZURE:
					executeAzureADCommandAsync(command, columns, sessionInfo.credential.getCreds(), sessionInfo.getSessionId(O365SessionHandler.SessionType.AZURE).toString(), ne, listener);
					break;
				case SKYPE:
					if ( !canUseSkypeModule() )
					{
						break;
					}
					executeSkypeCommandAsync(command, columns, sessionInfo.credential.getCreds(), sessionInfo.getSessionId(O365SessionHandler.SessionType.SKYPE).toString(), ne, listener, proxyConfigured);
					break;
			}
		}
		catch ( Exception ex )
		{
			ex.printStackTrace();
		}
		finally
		{
			sessionInfo.releaseSession();
		}
	}
	
	/**
	 * Returns the AZURE list result, or null for an invalid SessionInfo or a Java exception. The
	 * session is released in finally.
	 */
	public static List execAzureADCommandSyncList(String command, String[] columns, O365SessionHandler.SessionInfo sessionInfo, NativeException ne)
	{
		List data = null;
		try
		{
			if(!sessionInfo.isValid())
			{
				return null;
			}
			data = executeAzureADCommandSyncList(command, columns, sessionInfo.credential.getCreds(), sessionInfo.getSessionId(O365SessionHandler.SessionType.AZURE).toString(), ne);
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
		finally
		{
			sessionInfo.releaseSession();
		}
		return data;
	}

	/**
	 * This is the Hashtable form of the AZURE wrapper, with the same null and release behaviour.
	 */
	public static Hashtable execAzureADCommandSyncHashtable(String command, String[] columns, O365SessionHandler.SessionInfo sessionInfo, NativeException ne)
	{
		Hashtable data = null;
		try
		{
			if(!sessionInfo.isValid())
			{
				return null;
			}
			data = executeAzureADCommandSyncHashTable(command, columns, sessionInfo.credential.getCreds(), sessionInfo.getSessionId(O365SessionHandler.SessionType.AZURE).toString(), ne);
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
		finally
		{
			sessionInfo.releaseSession();
		}
		return data;
	}
	
	/**
	 * Sends a native stop for every session type the SessionInfo holds, all using one shared
	 * NativeException. Each entry has its own try, so a failure on one type does not skip the
	 * rest. The sessions themselves are not released here.
	 */
	public static void stopOperationsForSession(O365SessionHandler.SessionInfo sessionInfo)
	{
		Properties credential = sessionInfo.credential.getCreds();
		NativeException nativeException = new NativeException();
		for(Map.Entry<O365SessionHandler.SessionType, Long> sessionTypeLongEntry : sessionInfo.acquiredSessions.entrySet())
		{
			try
			{
				switch(sessionTypeLongEntry.getKey())
				{
					case EXCHANGE:
						stopExchangeOperation(credential, sessionTypeLongEntry.getValue().toString(), nativeException);
						break;
					case MSOL:
						stopMsolOperation(credential, sessionTypeLongEntry.getValue().toString(), nativeException);
						break;
					case AZURE:
						stopAzureADOperation(credential, sessionTypeLongEntry.getValue().toString(), nativeException);
						break;
					case SKYPE:
						stopSkypeOperation(credential, sessionTypeLongEntry.getValue().toString(), nativeException);
						break;
				}
			}
			catch ( Exception e )
			{
				e.printStackTrace();
			}
		}
	}
	

	public static void checkAndInstallAzureADModule()
    {
    	try
		{
    		if(!canUseAzureADModule())
    		{
    			 return;
    		}
    		String installcommand = "if(-not(Get-Module -ListAvailable -Name PowershellGet)){" +
										"$args=\"`$isInstalledNow=`$false;" +
										"`$webclient = New-Object System.Net.WebClient;" +
										"`$webclient.DownloadFile('https://download.microsoft.com/download/C/4/1/C41378D4-7F41-4BBE-9D0D-0E4F98585C61/PackageManagement_x64.msi','PowershellGet.msi');" +
										"try{ msiexec /i PowershellGet.msi /quiet /norestart; " +
										"`$isInstalledNow=`$true;" +
										"}catch{" +
										"`$isInstalledNow=`$false;" +
										"}\";" + 
										"start-process powershell.exe -verb runas -ArgumentList $args -WindowStyle Hidden -Wait;" + 
									"};";
    		NativeException ne = new NativeException();
		    // The result and ne of this step are never inspected. A failure here shows up only
		    // indirectly, when the AzureAD step fails.
		    execPSCommand(installcommand, ne);
		    
		    // Get-PackageProvider with -Force is used to read the current NuGet provider version.
		    // Install-PackageProvider runs in an elevated hidden process only when that version is
		    // lower than the minimum.
		    installcommand = "$args=\"if((Get-PackageProvider -Name Nuget -Force)[0].version -lt (New-Object System.Version(`\"2.8.5.201`\"))){"
		    		+ "Install-PackageProvider -Name Nuget -MinimumVersion 2.8.5.201 -Force;"
		    		+ "};\";start-process powershell.exe -verb runas -ArgumentList $args -WindowStyle Hidden -Wait;";		    
		    ne = new NativeException();
		    execPSCommand(installcommand, ne);
		    
    		String command = "$modulePresent=$false;" +
    					"$requirementStatus = New-Object PSObject;" +
    					"if(-not(Get-Module -ListAvailable -Name AzureAD)){"
    					+ "$args=\"Install-Module -Name AzureAD -Force;\";start-process powershell.exe -verb runas -ArgumentList $args -WindowStyle Hidden -Wait;"
    					+ "};" +
						"if((Get-Module -ListAvailable AzureAD)[0].Version -lt (New-Object System.Version(\"2.0.0.155\"))){"
						+ "$args=\"Uninstall-Module -Name AzureAD -Force;\";start-process powershell.exe -verb runas -ArgumentList $args -WindowStyle Hidden -Wait;"
						+ "$args=\"Install-Module -Name AzureAD -Force;\";start-process powershell.exe -verb runas -ArgumentList $args -WindowStyle Hidden -Wait;"
						+ "};" +
						"if(Get-Module -ListAvailable -Name AzureAD){$modulePresent=$true;}else{ $modulePresent=$false; };" +
    					"$requirementStatus | Add-Member NoteProperty -Name 'AZUREAD_MODULE_INSTALLED' -Value $modulePresent;" +
    					"$requirementStatus;";
    					
		    // A fresh NativeException ensures the severity check below reflects only the AzureAD
		    // step.
		    ne = new NativeException();
			List moduleStatus = execPSCommand(command, new String[]{"AZUREAD_MODULE_INSTALLED"}, ne);
			String severity = ne.getSeverityLevel("POWERSHELL");
			if( moduleStatus != null && !moduleStatus.isEmpty())
			{
				logger.log(Level.INFO, moduleStatus.toString());
			}	
			// A "SEVERE" POWERSHELL severity raises an exception with NATIVE_ERROR_MESSAGE. It is
			// caught immediately below and only printed.
			if((severity != null) && severity.equals("SEVERE"))
			{
				logger.log(Level.INFO, "AzureAD");
				throw new Exception(ne.getErrorMessage().getString("NATIVE_ERROR_MESSAGE").toString());
			}
		}
		catch ( Exception e )
		{
			e.printStackTrace();
		}
    }

}
