/*
 * Bridges Java callers to native code that runs PowerShell commands for the Exchange, MSOL, Azure
 * AD and Skype session types, and loads that native code in the static initializer. Callers first
 * get a SessionInfo from acquireSessions, which reserves a session id for each required type from
 * the O365Credential and prepares it natively, recording success or failure on the credential.
 * They then pass that SessionInfo to one wrapper that takes it, and that wrapper releases it in a
 * finally block whether the command ran, was skipped or threw. Module-availability flags and the
 * OS architecture are computed once and cached in static fields behind synchronized getters. Other
 * methods authenticate a credential set, classify authentication errors, and run setup scripts
 * that install PowerShell modules.
 */
package com.calvodex.o365.server.powershell;

import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.o365.server.admin.ProductHandler;
import com.calvodex.o365.server.powershell.O365CredentialProvider.O365Credential;
import com.calvodex.o365.server.powershell.O365SessionHandler.SessionInfo;
import com.calvodex.o365.server.powershell.O365SessionHandler.SessionType;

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
	 * Set once by the static initializer and then passed as the requiresProxy flag to the Exchange
	 * and Skype native calls and to authenticateO365User. If loading fails before it is read, it
	 * stays false.
	 */
	public static boolean proxyConfigured = false;
	
	private static Logger logger = Logger.getLogger("O365Logger");
	/**
	 * These four caches use null to mean "not computed yet". The synchronized static getters fill
	 * each one lazily, so every check runs at most once per class load unless it throws before
	 * assigning.
	 */
	private static String  systemArchitecture = null;
	private static Boolean canUseMsol = null;
	private static Boolean canUseAzureAD = null;
	private static Boolean canUseSkypeModule = null;

	static {
		// Loads the native library before any native method can be called. A configured DLL_LOADER
		// class name takes precedence: its static no-argument loadDLL method is called through
		// reflection. Without one, the library loads only when ProductHandler reports the system
		// requirements met.
		try {
			
			String dllLoder = ProductHandler.getIntegrationParam("DLL_LOADER", null);
			if (dllLoder != null) {
				Class c = Class.forName(dllLoder);
				Method dllToOMPDLL = c.getDeclaredMethod("loadDLL");
				// invoke with a null target works only because loadDLL is looked up as a static
				// method. An instance method here would throw, and the error would be logged by
				// the catch below.
				dllToOMPDLL.invoke(null);
			}
			else {
				if (ProductHandler.isSystemReqSatisfied()) {
					System.loadLibrary("ManageEngineO365Reports");
				}
			}
			// Read after loading, so any exception from reflection or loadLibrary skips this
			// assignment.
			proxyConfigured = ProductHandler.isProxyConfigured();
		}catch(Exception e){
			// Load failures are only logged at INFO level, and class initialization still
			// succeeds.
			logger.log(Level.INFO,e.getMessage(),e);
		}
	}

	/**
	 * Caches "64" or "32" on first call by running the wmic OS query and scanning its output. The
	 * method is synchronized so that concurrent first calls start only one process.
	 */
	public synchronized static String getSystemArchitecture(){
		if(systemArchitecture == null){
			try{
				Process process = Runtime.getRuntime().exec("wmic OS get OSArchitecture");
				String line = null;
				BufferedReader in = null;
				try {
					in = new BufferedReader(new InputStreamReader(process.getInputStream()));
					while ((line = in.readLine()) != null) {
						// The header line "OSArchitecture" has no "64", so only a value line such
						// as "64-bit" matches. A line such as "32-bit" leaves the field null and
						// falls to the "32" default below.
						if(line.contains("64")){
							systemArchitecture = "64";
							break;
						}
					}
					if(systemArchitecture == null){
						systemArchitecture = "32";
					}
				}
				finally {
					// The reader and the process's error and output streams are closed, and the
					// process is destroyed, even when reading throws, so no process handles are
					// left open.
					if (in != null) {
						in.close();
					}
					process.getErrorStream().close();
					process.getOutputStream().close();
					process.destroy();
				}
			}
			catch(Exception e){
				logger.log(Level.INFO,e.getMessage(),e);
				// Any failure to run or read the query is treated as a 64-bit system.
				systemArchitecture = "64";
			}
		}
		return systemArchitecture;
	}

	/**
	 * The CAN_USE_MSOL_MODULE parameter decides the result, compared case-insensitively against
	 * "true". When the parameter is absent or lookup throws, MSOL is allowed.
	 */
	public synchronized static boolean canUseMsolModule(){
		if(canUseMsol == null){
			try{
				String val = ProductHandler.getIntegrationParam("CAN_USE_MSOL_MODULE", null);
				if(val != null){
					canUseMsol = val.equalsIgnoreCase("true");
				}
				else{
					canUseMsol = true;
				}
			}
			catch(Exception e){
				logger.log(Level.INFO,e.getMessage(),e);
				canUseMsol = true;
			}
		}
		return canUseMsol;
	}

	/**
	 * Same override as the MSOL check, but when CAN_USE_AZURE_AD_MODULE is absent the default
	 * follows the architecture: true on "64", false on "32". A lookup exception still yields true.
	 */
	public synchronized static boolean canUseAzureADModule(){
		if(canUseAzureAD == null){
			try{
				String val = ProductHandler.getIntegrationParam("CAN_USE_AZURE_AD_MODULE",null);
				if(val != null){
					canUseAzureAD = val.equalsIgnoreCase("true");
				}
				else{
					if(getSystemArchitecture().equalsIgnoreCase("64")){
						canUseAzureAD = true;
					}
					else{
						canUseAzureAD = false;
					}
				}
			}
			catch(Exception e){
				logger.log(Level.INFO,e.getMessage(),e);
				canUseAzureAD = true;
			}
		}
		return canUseAzureAD;
	}
	
	/**
	 * Mirrors the Azure AD check with the CAN_USE_SKYPE_MODULE parameter. It is used by
	 * executeCommandAsync, but prepareSession does not consult it.
	 */
	public synchronized static boolean canUseSkypeModule(){
		if(canUseSkypeModule == null){
			try{
				String val = ProductHandler.getIntegrationParam("CAN_USE_SKYPE_MODULE",null);
				if(val != null){
					canUseSkypeModule = val.equalsIgnoreCase("true");
				}
				else{
					if(getSystemArchitecture().equalsIgnoreCase("64")){
						canUseSkypeModule = true;
					}
					else{
						canUseSkypeModule = false;
					}
				}
			}
			catch(Exception e){
				logger.log(Level.INFO,e.getMessage(),e);
				canUseSkypeModule = true;
			}
		}
		return canUseSkypeModule;
	}
	
	private static native void executePSCommand(String command,NativeException ne); 
	/**
	 * Runs a command with no credential or session. The native side reports command errors into
	 * ne, and Java exceptions here are only logged.
	 */
	public static void execPSCommand(String command,NativeException ne){
		try{
			executePSCommand(command, ne);
		}
		catch(Exception e){
			logger.log(Level.INFO,e.getMessage(),e);
		}
	}


	private static native List executePSObjectCommand(String command,String[] colNames,NativeException ne);
	/**
	 * colNames name the properties to pull from each output object. The result is null when the
	 * native call throws.
	 */
	public static List execPSCommand(String command,String[] colNames,NativeException ne){
		List data = null;
		try{
			data = executePSObjectCommand(command, colNames,ne);
		}catch(Exception e){
			logger.log(Level.INFO,e.getMessage(),e);
		}
		return data;
	}

	private static native boolean hasInternetConnection(NativeException ne);

	/**
	 * MSOL natives: each takes the credential Properties and the session id as a decimal string,
	 * which the Java wrappers below produce with Long.toString.
	 */
	private static native void executeMSOnlineCommandAsync(String command, String[] colNames, Properties prop, String sessionId,NativeException ne, NativeListener listener);

	private static native List executeMSOnlineCommandSyncList(String command, String[] colNames, Properties prop,String sessionId, NativeException ne);

	public static native Hashtable executeMSOnlineCommandSyncHashTable(String command, String[] colNames, Properties prop,String sessionId, NativeException ne);

	private static native void rmvMSOnlineRunSpaceCache(Properties prop,String sessionId,NativeException ne);

	private static native void stopMsolOperation(Properties prop,String sessionId,NativeException ne);

	private static native boolean prepareMsolSession(Properties prop,String sessionId,NativeException ne);

	/**
	 * A null sessionId throws a NullPointerException inside the try, and that exception is logged
	 * rather than propagated.
	 */
	public static void removeMSOnlineRunSpaceCache(O365Credential o365Credential,Long sessionId,NativeException ne){
		try{
			rmvMSOnlineRunSpaceCache(o365Credential.getCreds(),sessionId.toString(),ne);
		}
		catch(Exception ex){
			logger.log(Level.INFO,ex.getMessage(),ex);
		}

	}

	/**
	 * The listener gets the asynchronous results. The finally block releases sessionInfo as soon
	 * as the native call returns, so a SessionInfo serves exactly one wrapper call.
	 */
	public static void execMSOnlineCommandAsync(String command, String[] colNames,SessionInfo sessionInfo,NativeException ne, NativeListener listener){
		try{
			// A return inside the try still runs the finally block, so an invalid session is
			// released too.
			if(!sessionInfo.isValid()) return;
			executeMSOnlineCommandAsync(command, colNames,sessionInfo.credential.getCreds(),sessionInfo.getSessionId(SessionType.MSOL).toString(), ne, listener);
		}catch(Exception ex){
			logger.log(Level.INFO,ex.getMessage(),ex);
		}finally{
			sessionInfo.releaseSession();
		}
	}

	/**
	 * Returns null for an invalid session or a thrown exception. Otherwise it returns whatever
	 * List the native call produced.
	 */
	public static List execMSOnlineCommandSyncList(String command, String[] colNames,SessionInfo sessionInfo,NativeException ne){
		List data = null;
		try{
			if(!sessionInfo.isValid()) return null;
			data = executeMSOnlineCommandSyncList(command, colNames,sessionInfo.credential.getCreds(),sessionInfo.getSessionId(SessionType.MSOL).toString(), ne);
		}catch(Exception ex){
			logger.log(Level.INFO,ex.getMessage(),ex);
		}finally{
			sessionInfo.releaseSession();
		}
		return data;
	}

	/**
	 * Same flow as the list variant, but the native result comes back as a Hashtable.
	 */
	public static Hashtable execMSOnlineCommandSyncHashtable(String command, String[] colNames,SessionInfo sessionInfo,NativeException ne){
		Hashtable data = null;
		try{
			if(!sessionInfo.isValid()) return null;
			data = executeMSOnlineCommandSyncHashTable(command, colNames,sessionInfo.credential.getCreds(),sessionInfo.getSessionId(SessionType.MSOL).toString(), ne);
		}catch(Exception ex){
			logger.log(Level.INFO,ex.getMessage(),ex);
		}finally{
			sessionInfo.releaseSession();
		}
		return data;
	}

	//------------------------------------- Exchange
	private static native void executeExchangeCommandAsync(String command, String[] colNames, Properties prop, String sessionId,NativeException ne, NativeListener listener,boolean requiresProxy);

	/**
	 * The Exchange natives take an extra requiresProxy flag, which the wrappers fill from
	 * proxyConfigured.
	 */
	private static native List executeExchangeCommandSyncList(String command, String[] colNames, Properties prop,String sessionId, NativeException ne,boolean requiresProxy);

	public static native Hashtable executeExchangeCommandSyncHashTable(String command, String[] colNames, Properties prop, String sessionId,NativeException ne,boolean requiresProxy);

	private static native void rmvExchangeRunSpaceCache(Properties prop,String sessionId,NativeException ne);

	private static native void stopExchangeOperation(Properties prop,String sessionId,NativeException ne);

	private static native boolean prepareExchangeSession(Properties prop,String sessionId,NativeException ne,boolean requirePRoxy);

	/**
	 * Convenience overload that allows new sessions to be created.
	 */
	public static SessionInfo acquireSessions(O365Credential credential,SessionType... requiredSessions) throws NativeException{
		return acquireSessions(credential,true, requiredSessions);
	}

	public static SessionInfo acquireSessions(O365Credential credential,boolean isAllowedToCreate,SessionType... requiredSessions) throws NativeException{

		// A deleted credential fails immediately with an empty NativeException.
		if(credential.isDeleted()){
			throw new NativeException();
		}

		SessionInfo sessionInfo = new SessionInfo(credential);
		// With no required types, the SessionInfo holds no session ids and is returned without any
		// native call.
		if(requiredSessions.length == 0) {
			return sessionInfo;
		}

		// Each type is handled in order. Any failure releases every id gathered so far through
		// releaseSession and ends the whole acquisition, so the caller never gets a partial
		// SessionInfo.
		for(SessionType requiredSession:requiredSessions){
			// First asks for an existing free session without creating one. -1 means none is free.
			Long sessionId = credential.getFreeSession(requiredSession,false);

			if(sessionId != -1){
				sessionInfo.addSessionId(requiredSession, sessionId);
				NativeException ne = new NativeException();
				if(!prepareSession(credential, requiredSession, sessionId, ne)){
					sessionInfo.releaseSession();
					// A failed prepare throws only when this type has never had a successful
					// session, since the error then likely lies with the credential or
					// environment. Otherwise null tells the caller that no session is available
					// right now.
					if(!credential.hasSuccessfulSessions(requiredSession)){
						throw ne;
					}
					else{
						return null;
					}

				}
				continue;
			}else if(!isAllowedToCreate && credential.hasSuccessfulSessions(requiredSession)){
				sessionInfo.releaseSession();
				return null;
			}
			
			// Reaching this line means either creation is allowed or no successful session exists,
			// so this flag is true unless the credential's success state changes between the two
			// calls.
			boolean createSession = isAllowedToCreate || !credential.hasSuccessfulSessions(requiredSession);
			sessionId = credential.getFreeSession(requiredSession,createSession);
			if(sessionId == -1){
				sessionInfo.releaseSession();
				return null;
			}
			NativeException ne = new NativeException();
			sessionInfo.addSessionId(requiredSession, sessionId);
			if(!prepareSession(credential, requiredSession, sessionId, ne)){
				sessionInfo.releaseSession();
				if(!credential.hasSuccessfulSessions(requiredSession)){
					throw ne;
				}else{
					return null;
				}
			}
		}
		return sessionInfo;
	}

	/**
	 * Prepares one session natively and records the outcome on the credential, via
	 * addSuccessSessions or addFailureSession, which feeds hasSuccessfulSessions in
	 * acquireSessions. The early returns for a deleted credential or a disabled MSOL or Azure AD
	 * module record nothing.
	 */
	private static boolean prepareSession(O365Credential credential,SessionType requiredSession,Long sessionId,NativeException ne){

		if(credential.isDeleted()) return false;
		if(!PSNativeHandler.canUseMsolModule() && requiredSession == SessionType.MSOL){
			return false;
		}
		if(!PSNativeHandler.canUseAzureADModule() && requiredSession == SessionType.AZURE){
			return false;
		}
		boolean result = false;
		try{
			switch(requiredSession){
			case EXCHANGE:
				result = PSNativeHandler.prepareExchangeSession(credential.getCreds(),sessionId.toString(),ne,proxyConfigured);
				break;
			case MSOL:
				result = PSNativeHandler.prepareMsolSession(credential.getCreds(),sessionId.toString(),ne);
				break;
			case AZURE:
				result = PSNativeHandler.prepareAzureADSession(credential.getCreds(),sessionId.toString(),ne);
				break;
			case SKYPE:
				result = PSNativeHandler.prepareSkypeSession(credential.getCreds(),sessionId.toString(),ne,proxyConfigured);
				break;
			default:
				break;

			}
		}catch(Exception e){
			logger.log(Level.INFO,e.getMessage(),e);
		}
		if(result){
			credential.addSuccessSessions(requiredSession, sessionId);
		}else{
			credential.addFailureSession(requiredSession, sessionId);
		}
		return result;
	}

	/**
	 * Exchange counterpart of the MSOL async wrapper. It passes proxyConfigured as the proxy flag
	 * and releases the session in finally.
	 */
	public static void execExchangeCommandAsync(String command, String[] colNames,SessionInfo sessionInfo,NativeException ne, NativeListener listener){
		try{
			if(!sessionInfo.isValid()) return;
			executeExchangeCommandAsync(command, colNames,sessionInfo.credential.getCreds(),sessionInfo.getSessionId(SessionType.EXCHANGE).toString(), ne, listener,proxyConfigured);
		}catch(Exception ex){
			logger.log(Level.INFO,ex.getMessage(),ex);
		}finally {
			sessionInfo.releaseSession();
		}
	}

	/**
	 * Returns null for an invalid session or an exception. The session is always released.
	 */
	public static List execExchangeCommandSyncList(String command, String[] colNames,SessionInfo sessionInfo,NativeException ne){
		List data = null;
		try{
			if(!sessionInfo.isValid()) return null;
			data = executeExchangeCommandSyncList(command, colNames,sessionInfo.credential.getCreds(),sessionInfo.getSessionId(SessionType.EXCHANGE).toString(), ne,proxyConfigured);
		}catch(Exception ex){
			logger.log(Level.INFO,ex.getMessage(),ex);
		}finally{
			sessionInfo.releaseSession();
		}
		return data;
	}

	/**
	 * Hashtable form of the Exchange call, with the same release and null rules.
	 */
	public static Hashtable execExchangeCommandSyncHashtable(String command, String[] colNames,SessionInfo sessionInfo,NativeException ne){
		Hashtable data = null;
		try{
			if(!sessionInfo.isValid()) return null;
			data = executeExchangeCommandSyncHashTable(command, colNames,sessionInfo.credential.getCreds(),sessionInfo.getSessionId(SessionType.EXCHANGE).toString(), ne,proxyConfigured);
		}catch(Exception ex){
			logger.log(Level.INFO,ex.getMessage(),ex);
		}finally{
			sessionInfo.releaseSession();
		}
		return data;
	}

	/**
	 * Removes the cached Exchange runspace for this credential and session id. Failures are only
	 * logged.
	 */
	public static void removeExchangeRunSpaceCache(O365Credential credentials,Long sessionId,NativeException ne){
		try{
			rmvExchangeRunSpaceCache(credentials.getCreds(),sessionId.toString(),ne);
		}
		catch(Exception ex){
			logger.log(Level.INFO,ex.getMessage(),ex);
		}
	}

	//------------------------------------- Exchange


	public static boolean hasInternetConnection(){
		// Reports false whenever the native check throws. Any error details placed in the local
		// NativeException are discarded.
		boolean isExists = false;
		try{
			NativeException ne = new NativeException();
			isExists = hasInternetConnection(ne);
		}
		catch(Exception ex){
			logger.log(Level.INFO,ex.getMessage(),ex);
		}
		return isExists;
	}

	private static native List checkInstallRequirements(NativeException ne);

	/**
	 * Returns null on an exception, so callers must tell a null from an empty list.
	 */
	public static List checkInstallRequirements(){
		List requirements = null;
		try{
			NativeException ne = new NativeException();
			requirements = checkInstallRequirements(ne);
		}
		catch(Exception ex){
			logger.log(Level.INFO,ex.getMessage(),ex);
		}
		return requirements;
	}

	/**
	 * isExchange chooses between the Exchange and MSOL authentication paths. Each wrapper gives it
	 * a fresh session id.
	 */
	private static native boolean authenticateO365User(Properties creds,String sessionId,NativeException ne,boolean requiresProxy,boolean isExchange);

	public static boolean authenticateMSOL(Properties creds,NativeException ne){
		boolean authenticated = false;
		try{
			// Removes the AzureEnvironment key from the caller's own Properties object before
			// authenticating.
			creds.remove("AzureEnvironment");
			// The session id is the current millisecond count followed by a random int. For
			// example, 1234 and 56 give "123456", and a negative int adds a minus sign, as in
			// "1234-56".
			authenticated = authenticateO365User(creds, System.currentTimeMillis()+""+(new Random().nextInt()), ne, proxyConfigured,false);

		}catch(Exception e){
			logger.log(Level.INFO,e.getMessage(), e);
		}
		return authenticated;
	}

	/**
	 * Identical to authenticateMSOL except that isExchange is true.
	 */
	public static boolean authenticateExchange(Properties creds,NativeException ne){
		boolean authenticated = false;
		try{
			creds.remove("AzureEnvironment");
			authenticated = authenticateO365User(creds, System.currentTimeMillis()+""+(new Random().nextInt()), ne, proxyConfigured,true);

		}catch(Exception e){
			logger.log(Level.INFO,e.getMessage(), e);
		}
		return authenticated;
	}
	public static boolean authenticateOffice365User(Properties creds,NativeException ne){
		boolean authenticated = false;
		try{
			// Looks up or creates the credential entry for these user, password and environment
			// values. The returned credential is not used here.
			O365CredentialProvider.getO365CredentialOrCreate(creds.getProperty("USER_NAME"), creds.getProperty("PASSWORD"), creds.getProperty("AZURE_ENVIRONMENT"));
			
			// When present, FORCE_EXCHANGE must hold a Boolean object because of the cast. If it
			// is true, or MSOL is disabled, only Exchange authentication is tried.
			if(PSNativeHandler.canUseMsolModule() && (creds.get("FORCE_EXCHANGE")==null || !(Boolean) creds.get("FORCE_EXCHANGE"))){
				authenticated = authenticateO365User(creds, System.currentTimeMillis()+""+(new Random().nextInt()), ne, proxyConfigured,false);
				if(!authenticated){
					// After an MSOL failure, Exchange is tried only when canProceedExchange judges
					// the error recoverable. The same ne is passed to the second attempt.
					if(ne != null && canProceedExchange(ne)){
						authenticated = authenticateO365User(creds, System.currentTimeMillis()+""+(new Random().nextInt()), ne, proxyConfigured,true);
					}		
				}
			}
			else{
				authenticated = authenticateO365User(creds, System.currentTimeMillis()+""+(new Random().nextInt()), ne, proxyConfigured,true);
			}

		}
		catch(Exception ex){
			logger.log(Level.INFO,ex.getMessage(),ex);
		}
		return authenticated;
	}

	/**
	 * Decides whether an MSOL authentication error should lead to an Exchange attempt.
	 * Credential-type messages return false. An endpoint-not-found code returns true. Any other
	 * error falls to the category switch.
	 */
	public static boolean canProceedExchange(NativeException ne){
		String category = null,error,fqid=null;
		try{
			// All three values are lowercased before matching, so the checks below are
			// case-insensitive.
			category = ne.getErrorMessage().getString("CATEGORY").toLowerCase();
			error = ne.getErrorMessage().getString("UNMODIFIED_ERROR_MSG").toLowerCase();
			fqid = ne.getErrorMessage().getString("ERROR_CODE").toLowerCase();
		}
		catch(JSONException e){
			// If any of the three keys is missing from the error JSON, the Exchange attempt goes
			// ahead.
			return true;
		}
		// Example: "The user name or password is incorrect" contains "user name" and "incorrect",
		// so the result is false and no Exchange attempt is made.
		if(((error.contains("user name") || error.contains("password")) && (error.contains("incorrect") || error.contains("bad"))) || fqid.contains("0x80048821")){
			return false;
		}
		else if(error.contains("unable to authenticate")){
			return false;
		}
		else if(error.contains("blocked")){
			return false;
		}
		else if(error.contains("password must be changed")){
			return false;
		}
		else if(error.contains("credentials could not be authenticated")){
			return false;
		}
		else if(((error.contains("user name") || error.contains("password")) && error.contains("incorrect")) || fqid.contains("0x80048821")){
			return false;
		}
		else if(fqid.contains("accessdenied") || error.contains("access denied") || error.contains("access is denied")){
			return false;
		}
		else if(error.contains("password expired")){
			return false;
		}
		else if(error.contains("logon failure") || error.contains("unknown username") || error.contains("bad password")){
			return false;
		}
		else if(fqid.contains("endpointnotfoundexception")){
			return true;
		}

		else{
			// Example: category "ConnectionError" lowercases to "connectionerror", which returns
			// true. An unlisted category such as "invalidargument" returns false.
			switch(category){
			case "operationstopped":
				return true;

			case "openerror":
				return true;

			case "connectionerror":
				return true;

			default:
				return false;
			}
		}
	}

	/**
	 * Builds an architecture-specific script, runs it through execPSCommand, and logs the status
	 * object. Because the SEVERE check throws into this method's own catch, failures are only
	 * logged and never reach the caller.
	 */
	public static void checkAndInstallMSOnlineModule() {
		try{
			if(!canUseMsolModule()){
				return;
			}
			String command = null;
			// The build architecture, not getSystemArchitecture, chooses which installer downloads
			// go into the script.
			if(CommonUtil.getBuildArchitecture().equalsIgnoreCase("32")){
				// The script ensures the sign-in assistant service exists, installing it if
				// needed, and starts it. It then installs the MSOnline module if absent, and
				// finally emits one object with three status properties. The backtick-escaped
				// dollar signs keep the variables inside $args unexpanded, so they are evaluated
				// by the elevated child process.
				command = "$modulePresent=$false;$requirementStatus = New-Object PSObject;$msoidsvc=Get-Service -Name msoidsvc -ErrorAction Ignore;"
						+"if($msoidsvc -eq $null){"
						+"$args=\"`$isInstalledNow=`$false;"
						+"`$webclient = New-Object System.Net.WebClient;"
						+"`$webclient.DownloadFile('https://download.microsoft.com/download/7/1/E/71EF1D05-A42C-4A1F-8162-96494B5E615C/msoidcli_32bit.msi','MSSignInAssistant.msi');"
						+"try{ msiexec /i MSSignInAssistant.msi /quiet /norestart; `$isInstalledNow=`$true;}"
						+"catch{`$isInstalledNow=`$false;}"
						+"\";"
						+"start-process operation.exe -verb runas -ArgumentList $args -WindowStyle Hidden -Wait;"
						+"$msoidsvc=Get-Service -Name msoidsvc "
						+";}"
						+"if($msoidsvc -ne $null){"
						+"$requirementStatus | Add-Member NoteProperty -Name 'SIGNIN_ASSISTANT' -Value 'INSTALLED';"
						+"if($msoidsvc.Status -ne 'Running'){"
						+"Start-Service -Name msoidsvc;"
						+"$msoidsvc.WaitForStatus('Running');"
						+"$requirementStatus | Add-Member NoteProperty -Name 'SIGNIN_ASSISTANT_STATUS' -Value 'RUNNING';"
						+"}"
						+"else{"
						+"$requirementStatus | Add-Member NoteProperty -Name 'SIGNIN_ASSISTANT_STATUS' -Value 'RUNNING';"
						+"}"
						+"}"
						+"else{"
						+"$requirementStatus | Add-Member NoteProperty -Name 'SIGNIN_ASSISTANT' -Value 'NOT INSTALLED';"
						+"}"
						+"if(-not(Get-Module -ListAvailable -Name MSOnline)){"
						+"$moduleArgs=\"`$isInstalledNow=`$false;`$webclient = New-Object System.Net.WebClient;`$webclient.DownloadFile('https://www.product-downloads.example/office365-management-reporting/help/msol32.msi','MSonline.msi');try{ msiexec /i MSonline.msi /quiet /norestart; `$isInstalledNow=`$true;}catch{`$isInstalledNow=`$false;}\";"
						+"start-process operation.exe -verb runas -ArgumentList $moduleArgs -WindowStyle Hidden -Wait;"
						+"}"
						+"if(Get-Module -ListAvailable -Name MSOnline){"
						+"$modulePresent=$true;}"
						+"else{ $modulePresent=$false; }"
						+"$requirementStatus | Add-Member NoteProperty -Name 'MSOL_MODULE_INSTALLED' -Value $modulePresent;"
						+"$requirementStatus;";
			}
			else{
				// Same steps as the 32-bit script, with 64-bit installers. The elevated child runs
				// with a hidden window, and -Wait makes the script block until each install ends.
				command = "$modulePresent=$false;$requirementStatus = New-Object PSObject;$msoidsvc=Get-Service -Name msoidsvc -ErrorAction Ignore;"
						+"if($msoidsvc -eq $null){"
						+"$args=\"`$isInstalledNow=`$false;`$webclient = New-Object System.Net.WebClient;`$webclient.DownloadFile('https://download.microsoft.com/download/5/0/1/5017D39B-8E29-48C8-91A8-8D0E4968E6D4/en/msoidcli_64.msi','MSSignInAssistant.msi');try{ msiexec /i MSSignInAssistant.msi /quiet /norestart; `$isInstalledNow=`$true;}catch{`$isInstalledNow=`$false;}\";"
						+"start-process powershell.exe -verb runas -ArgumentList $args -WindowStyle Hidden -Wait;"
						+"$msoidsvc=Get-Service -Name msoidsvc "
						+";}"
						+"if($msoidsvc -ne $null){"
						+"$requirementStatus | Add-Member NoteProperty -Name 'SIGNIN_ASSISTANT' -Value 'INSTALLED';"
						+"if($msoidsvc.Status -ne 'Running'){"
						+"Start-Service -Name msoidsvc;"
						+"$msoidsvc.WaitForStatus('Running');"
						+"$requirementStatus | Add-Member NoteProperty -Name 'SIGNIN_ASSISTANT_STATUS' -Value 'RUNNING';"
						+"}"
						+"else{"
						+"$requirementStatus | Add-Member NoteProperty -Name 'SIGNIN_ASSISTANT_STATUS' -Value 'RUNNING';"
						+"}"
						+"}"
						+"else{"
						+"$requirementStatus | Add-Member NoteProperty -Name 'SIGNIN_ASSISTANT' -Value 'NOT INSTALLED';"
						+"}"
						+"if(-not(Get-Module -ListAvailable -Name MSOnline)){"
						+"$moduleArgs=\"`$isInstalledNow=`$false;`$webclient = New-Object System.Net.WebClient;`$webclient.DownloadFile('https://www.product-downloads.example/office365-management-reporting/help/MSOL.msi','MSonline.msi');try{ msiexec /i MSonline.msi /quiet /norestart; `$isInstalledNow=`$true;}catch{`$isInstalledNow=`$false;}\";"
						+"start-process powershell.exe -verb runas -ArgumentList $moduleArgs -WindowStyle Hidden -Wait;"
						+"}"
						+"if(Get-Module -ListAvailable -Name MSOnline){"
						+"$modulePresent=$true;}"
						+"else{ $modulePresent=$false; }"
						+"$requirementStatus | Add-Member NoteProperty -Name 'MSOL_MODULE_INSTALLED' -Value $modulePresent;"
						+"$requirementStatus;";


			}
			NativeException ne = new NativeException();
			// The column names must match the properties the script adds to $requirementStatus.
			List moduleStatus = PSNativeHandler.execPSCommand(command, new String[]{"SIGNIN_ASSISTANT","SIGNIN_ASSISTANT_STATUS","MSOL_MODULE_INSTALLED"}, ne);
			String severity = ne.getSeverityLevel("POWERSHELL");
			if(moduleStatus != null && !moduleStatus.isEmpty())logger.log(Level.INFO,moduleStatus.toString()); 
			// Only a SEVERE severity in the POWERSHELL category counts as failure. The thrown
			// message is taken from NATIVE_ERROR_MESSAGE.
			if(severity != null && severity.equals("SEVERE")){
				logger.log(Level.INFO,"MSOnline");
				throw new Exception(ne.getErrorMessage().getString("NATIVE_ERROR_MESSAGE"));
			}

		}catch(Exception e){
			logger.log(Level.INFO,e.getMessage(),e);
		}

	}

	/**
	 * Azure AD natives. Unlike Exchange and Skype, they take no proxy flag.
	 */
	private static native void executeAzureADCommandAsync(String command, String[] colNames, Properties prop, String sessionId,NativeException ne, NativeListener listener);

	private static native List executeAzureADCommandSyncList(String command, String[] colNames, Properties prop,String sessionId, NativeException ne);

	public static native Hashtable executeAzureADCommandSyncHashTable(String command, String[] colNames, Properties prop,String sessionId, NativeException ne);

	private static native void rmvAzureADRunSpaceCache(Properties prop,String sessionId,NativeException ne);

	private static native void stopAzureADOperation(Properties prop,String sessionId,NativeException ne);

	private static native boolean prepareAzureADSession(Properties prop,String sessionId,NativeException ne);

	/**
	 * Removes the cached Azure AD runspace for this session id. Failures are only logged.
	 */
	public static void removeAzureADRunSpaceCache(O365Credential o365Credential,Long sessionId,NativeException ne){
		try{
			rmvAzureADRunSpaceCache(o365Credential.getCreds(),sessionId.toString(),ne);
		}
		catch(Exception ex){
			logger.log(Level.INFO,ex.getMessage(),ex);
		}

	}

	/**
	 * Azure AD async wrapper. It releases the session in finally whether or not the command ran.
	 */
	public static void execAzureADCommandAsync(String command, String[] colNames,SessionInfo sessionInfo,NativeException ne, NativeListener listener){
		try{
			if(!sessionInfo.isValid()) return;
			executeAzureADCommandAsync(command, colNames,sessionInfo.credential.getCreds(),sessionInfo.getSessionId(SessionType.AZURE).toString(), ne, listener);
		}catch(Exception ex){
			logger.log(Level.INFO,ex.getMessage(),ex);
		}finally{
			sessionInfo.releaseSession();
		}
	}

	
	/**
	 * Skype natives, which take the proxy flag like the Exchange ones.
	 */
	private static native void executeSkypeCommandAsync(String command, String[] colNames, Properties prop, String sessionId,NativeException ne, NativeListener listener,boolean requiresProxy);

	private static native List executeSkypeCommandSyncList(String command, String[] colNames, Properties prop,String sessionId, NativeException ne,boolean requiresProxy);

	public static native Hashtable executeSkypeCommandSyncHashTable(String command, String[] colNames, Properties prop, String sessionId,NativeException ne,boolean requiresProxy);

	private static native void rmvSkypeRunSpaceCache(Properties prop,String sessionId,NativeException ne);

	private static native void stopSkypeOperation(Properties prop,String sessionId,NativeException ne);

	private static native boolean prepareSkypeSession(Properties prop,String sessionId,NativeException ne,boolean proxyConfigured);

	/**
	 * Passes proxyConfigured through and releases the session in finally. Unlike
	 * executeCommandAsync, it does not check canUseSkypeModule.
	 */
	public static void execSkypeCommandAsync(String command, String[] colNames,SessionInfo sessionInfo,NativeException ne, NativeListener listener){
		try{
			if(!sessionInfo.isValid()) return;
			executeSkypeCommandAsync(command, colNames,sessionInfo.credential.getCreds(),sessionInfo.getSessionId(SessionType.SKYPE).toString(), ne, listener,proxyConfigured);
		}catch(Exception ex){
			logger.log(Level.INFO,ex.getMessage(),ex);
		}finally {
			sessionInfo.releaseSession();
		}
	}
	//------------------------------------- Skype
	
	public static List execSkypeCommandSyncList(String command, String[] colNames,SessionInfo sessionInfo,NativeException ne){
		// Returns null for an invalid session or an exception, and always releases the session.
		List data = null;
		try{
			if(!sessionInfo.isValid()) return null;
			data = executeSkypeCommandSyncList(command, colNames,sessionInfo.credential.getCreds(),sessionInfo.getSessionId(SessionType.SKYPE).toString(), ne,proxyConfigured);
		}catch(Exception ex){
			logger.log(Level.INFO,ex.getMessage(),ex);
		}finally{
			sessionInfo.releaseSession();
		}
		return data;
	}

	/**
	 * Removes the cached Skype runspace for this session id. Failures are only logged.
	 */
	public static void removeSkypeRunSpaceCache(O365Credential o365Credential,Long sessionId,NativeException ne){
		try{
			rmvSkypeRunSpaceCache(o365Credential.getCreds(),sessionId.toString(),ne);
		}
		catch(Exception ex){
			logger.log(Level.INFO,ex.getMessage(),ex);
		}

	}

	/**
	 * Generic async dispatcher: it looks up the session id for sessionType in session and routes
	 * to that type's native call. Every path, including the module-gated early returns, releases
	 * the session through finally.
	 */
	public static void executeCommandAsync(String command, String[] colNames,SessionInfo session,SessionType sessionType,NativeException ne, NativeListener listener){
		try{
			if(!session.isValid()) return;
			switch(sessionType){
			case EXCHANGE:
				executeExchangeCommandAsync(command, colNames,session.credential.getCreds(),session.getSessionId(SessionType.EXCHANGE).toString(), ne, listener,proxyConfigured);
				return;
			case MSOL:
				// When MSOL is disabled, the command is dropped silently. The listener gets no
				// call from this method.
				if(!canUseMsolModule()) return;
				executeMSOnlineCommandAsync(command, colNames,session.credential.getCreds(),session.getSessionId(SessionType.MSOL).toString(), ne, listener);
				return;
			// The Azure AD path has no module check here. prepareSession already refuses Azure
			// sessions when the module is disabled.
			case AZURE:
				executeAzureADCommandAsync(command, colNames,session.credential.getCreds(),session.getSessionId(SessionType.AZURE).toString(), ne, listener);
				return;
			case SKYPE:
				if(!canUseSkypeModule()) return;
				// After this call, control falls into the default case and returns.
				executeSkypeCommandAsync(command, colNames,session.credential.getCreds(),session.getSessionId(SessionType.SKYPE).toString(), ne, listener,proxyConfigured);
			default:
				return;
			}
		}catch(Exception ex){
			logger.log(Level.INFO,ex.getMessage(),ex);
		}finally {
			session.releaseSession();
		}
	}

	/**
	 * Azure AD list wrapper, with the same null and release rules as the other synchronous
	 * wrappers.
	 */
	public static List execAzureADCommandSyncList(String command, String[] colNames,SessionInfo sessionInfo,NativeException ne){
		List data = null;
		try{
			if(!sessionInfo.isValid()) return null;
			data = executeAzureADCommandSyncList(command, colNames,sessionInfo.credential.getCreds(),sessionInfo.getSessionId(SessionType.AZURE).toString(), ne);
		}catch(Exception ex){
			logger.log(Level.INFO,ex.getMessage(),ex);
		}finally{
			sessionInfo.releaseSession();
		}
		return data;
	}

	/**
	 * Azure AD Hashtable wrapper. It returns null when the session is invalid or the call throws.
	 */
	public static Hashtable execAzureADCommandSyncHashtable(String command, String[] colNames,SessionInfo sessionInfo,NativeException ne){
		Hashtable data = null;
		try{
			if(!sessionInfo.isValid()) return null;
			data = executeAzureADCommandSyncHashTable(command, colNames,sessionInfo.credential.getCreds(),sessionInfo.getSessionId(SessionType.AZURE).toString(), ne);
		}catch(Exception ex){
			logger.log(Level.INFO,ex.getMessage(),ex);
		}finally{
			sessionInfo.releaseSession();
		}
		return data;
	}

	/**
	 * Asks the native side to stop the running operation for every session the SessionInfo holds.
	 * It does not release those sessions.
	 */
	public static void stopOperationsForSession(SessionInfo sessionInfo){
		Properties credential = sessionInfo.credential.getCreds();
		// One NativeException collects errors from all stop calls.
		NativeException nativeException = new NativeException();
		for(Map.Entry<SessionType,Long> sessionTypeLongEntry:sessionInfo.acquiredSessions.entrySet()){
			try {
				switch (sessionTypeLongEntry.getKey()) {
					case EXCHANGE:
						PSNativeHandler.stopExchangeOperation(credential, sessionTypeLongEntry.getValue().toString(), nativeException);
						break;
					case MSOL:
						PSNativeHandler.stopMsolOperation(credential, sessionTypeLongEntry.getValue().toString(), nativeException);
						break;
					case AZURE:
						PSNativeHandler.stopAzureADOperation(credential, sessionTypeLongEntry.getValue().toString(), nativeException);
						break;
					case SKYPE:
						PSNativeHandler.stopSkypeOperation(credential, sessionTypeLongEntry.getValue().toString(), nativeException);
						break;
				}
			}catch (Exception e){
				logger.log(Level.INFO,e.getMessage(),e);
			}
		}
	}

	/**
	 * Runs three setup scripts in order: PowerShellGet, then the NuGet package provider, then the
	 * AzureAD module. Only the last result is checked for severity and logged, and any resulting
	 * exception is caught and logged within the method.
	 */
	@SuppressWarnings("unchecked")
	public static void checkAndInstallAzureADModule() {
		try{
			if(!canUseAzureADModule()){
				return;
			}
			// Installs PowerShellGet from an MSI in an elevated, hidden, waited-on process, but
			// only when the module is not already listed.
			String psCommand = "if(-not(Get-Module -ListAvailable -Name PowershellGet)){"
					+"$args=\"`$isInstalledNow=`$false;"
					+"`$webclient = New-Object System.Net.WebClient;"
					+"`$webclient.DownloadFile('https://download.microsoft.com/download/C/4/1/C41378D4-7F41-4BBE-9D0D-0E4F98585C61/PackageManagement_x64.msi','PowershellGet.msi');"
					+"try{ msiexec /i PowershellGet.msi /quiet /norestart; `$isInstalledNow=`$true;}"
					+"catch{`$isInstalledNow=`$false;}"
					+"\";"
					+"start-process operation.exe -verb runas -ArgumentList $args -WindowStyle Hidden -Wait;"
					+"};";
			// A fresh NativeException for each step keeps earlier step errors out of the final
			// severity check.
			NativeException nativeException = new NativeException();
			PSNativeHandler.execPSCommand(psCommand, nativeException);
			psCommand = "$args=\"if((Get-PackageProvider -Name Nuget -Force)[0].version -lt (New-Object System.Version(`\"2.8.5.201`\"))){"
					+ "Install-PackageProvider -Name Nuget -MinimumVersion 2.8.5.201 -Force;"
					+ "};\";start-process operation.exe -verb runas -ArgumentList $args -WindowStyle Hidden -Wait;";
			nativeException = new NativeException();
			PSNativeHandler.execPSCommand(psCommand, nativeException);
			// Installs AzureAD if missing, then uninstalls and reinstalls it when the first listed
			// version is below 2.0.0.155. Finally it reports AZUREAD_MODULE_INSTALLED, matching
			// the single column name passed below.
			String command = "$modulePresent=$false;$requirementStatus = New-Object PSObject;"
					+"if(-not(Get-Module -ListAvailable -Name AzureAD)){"
					+"$args=\"Install-Module -Name AzureAD -Force;\";"
					+"start-process operation.exe -verb runas -ArgumentList $args -WindowStyle Hidden -Wait;"
					+"};if((Get-Module -ListAvailable AzureAD)[0].Version -lt (New-Object System.Version(\"2.0.0.155\"))){"
					+"$args=\"Uninstall-Module -Name AzureAD -Force;\";"
					+"start-process operation.exe -verb runas -ArgumentList $args -WindowStyle Hidden -Wait;"
					+"$args=\"Install-Module -Name AzureAD -Force;\";"
					+"start-process operation.exe -verb runas -ArgumentList $args -WindowStyle Hidden -Wait;"
					+"};if(Get-Module -ListAvailable -Name AzureAD){"
					+"$modulePresent=$true;}"
					+"else{ $modulePresent=$false; };"
					+"$requirementStatus | Add-Member NoteProperty -Name 'AZUREAD_MODULE_INSTALLED' -Value $modulePresent;"
					+"$requirementStatus;";

			nativeException = new NativeException();
			List moduleStatus = PSNativeHandler.execPSCommand(command, new String[]{"AZUREAD_MODULE_INSTALLED"}, nativeException);
			String severity = nativeException.getSeverityLevel("POWERSHELL");
			if(moduleStatus != null && !moduleStatus.isEmpty())logger.log(Level.INFO,moduleStatus.toString());
			// A SEVERE POWERSHELL severity is turned into an exception carrying
			// NATIVE_ERROR_MESSAGE, which the catch below only logs.
			if(severity != null && severity.equals("SEVERE")){
				logger.log(Level.INFO,"AzureAD");
				throw new Exception(nativeException.getErrorMessage().getString("NATIVE_ERROR_MESSAGE"));
			}

		}catch(Exception e){
			logger.log(Level.INFO,e.getMessage(),e);
		}

	}

}
