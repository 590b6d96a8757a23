/*
 * Gathers the shared constants of the Elasticsearch node management code: integer node states,
 * file paths built from RmpPaths, shell command lines, fragments of command and OS output, request
 * and response tokens, and dotted message keys. Every member is static and all but
 * jvmconfigfilepath are final, so the values are fixed when the class loads, and the path
 * constants are computed at that point from RmpPaths and File.separator. The nested ErrorCodes
 * enum pairs each failure with a message key, which getErrorMessage resolves through one switch.
 * The class holds text and numbers only and runs nothing itself.
 */
package com.calvodex.rmp.es;

import com.calvodex.rmp.util.RmpPaths;

import java.io.File;

public class ESConstants {

	/**
	 * Node states as distinct ints from -1 to 6, with running as the only negative one; a state is
	 * known only by its number, so the values must stay distinct.
	 */
	public static final int NODE_RUNNING = -1;
	public static final int NODE_FAILED = 0;
	public static final int NODE_SUCCESSFUL = 1;
	public static final int NODE_WARNING = 2;
	public static final int NODE_RETRY = 3;
	public static final int NODE_START = 4;
	public static final int NODE_STOP = 5;
	public static final int NODE_RESTART = 6;
	public static final int ES_WATERMARK_LOW = 2;


	public static final String LOCALHOST_NODE_NAME = "RMP-NODE1";
	public static final String DIRECTORY_PATH_SUFFIX = "RecoveryManager Plus Elasticsearch";
	public static final String ROUTING_ALLOCATION_TEMPLATE = "routing_allocation";
	//Node details Status - UI
	public static final String NODE_SUCCESSFUL_MSG =  "rmp.admin.dm.node_successful";
	public static final String NODE_STOPPED_MSG = "rmp.admin.dm.node_stopped";
	/**
	 * TEMPJVMOPTIONFILE, CONFIGFILEPATH and ESENVFILEPATH all resolve to the same folder, ES_PATH
	 * plus the platform separator plus temp, so changing one of them here does not move the
	 * others.
	 */
	public static final String TEMPJVMOPTIONFILE = RmpPaths.ES_PATH+File.separator+"temp";
	/**
	 * Built with File.separator, so the path uses backslashes on Windows and slashes elsewhere.
	 */
	public static final String JRESOURCE =  RmpPaths.RMP_ROOT_DIR+File.separator+"jre";
	public static final String CONFIGFILEPATH = RmpPaths.ES_PATH+File.separator+"temp";
	public static final String ESENVFILEPATH = RmpPaths.ES_PATH+File.separator+"temp";
	/**
	 * Computed once when the class loads, so a later change to RmpPaths.ES_CONF_PATH does not
	 * reach this value.
	 */
	public static final String NODE_SETTINGS_FILE_PATH = RmpPaths.ES_CONF_PATH+File.separator+"nodeSettings.conf";
	public static final String ES_DATA_FOLDER_NAME ="esdata";
	/**
	 * Literal fragments of a ping summary: the Windows form reports a lost count and the Linux
	 * form a packet loss percentage, so a check for full delivery needs the fragment that matches
	 * the OS whose output is read.
	 */
	public static final String ALL_PACKETS_RECEIVED =" Lost = 0";
	public static final String ALL_PACKETS_RECEIVED_LINUX =", 0% packet loss";
	/**
	 * Windows message fragments for a ping target that cannot be reached and for a drive that
	 * cannot be read.
	 */
	public static final String DESTINATION_NOT_REACHABLE = "Destination host unreachable";
	public static final String DEVICE_NOT_READY = "The device is not ready";
	public static final String COMMAND_EXECUTED_SUCCESSFULLY = "Remote command returned 0(0x0)";
	/**
	 * ES_SERVER_DOWN and ES_IPCHANGED are plain tokens, while CONNECTION_REFUSED below follows the
	 * rmp.admin.dm key form like the UI messages.
	 */
	public static final String ES_SERVER_DOWN = "ES_NOT_CONNECTED";
	public static final String ES_IPCHANGED = "ES_IP_CHANGED";
	public static final String CONNECTION_REFUSED = "rmp.admin.dm.failed_connection_refused";
	/**
	 * Asks the JVM to print its properties along with the version; JAVA_CHECK_WINDOWS_SERVER_VM is
	 * a fragment that the version banner of a server JVM contains.
	 */
	public static final String JAVA_CHECK_WINDOWS = "java -XshowSettings:properties -version";
	public static final String JAVA_CHECK_WINDOWS_SERVER_VM="Server VM";
	public static final String DELETE_NOW = "DELETENOW";
	public static final String DATA_MIGRATION= "DATA_MIGRATION";
	public static final String FAILED = "Failed";
	
	/**
	 * Not final, unlike its neighbours: any code can reassign this jvm.options path, and every
	 * later reader in the same JVM sees the new value, so it acts as shared mutable state.
	 */
	public static String jvmconfigfilepath=RmpPaths.ES_CONF_PATH+File.separator+"jvm.options";
	//Other Node Details
	public static final String NOT_LOOKING_FOR_CORRECT_IP = "rmp.admin.dm.failed_destination_not_looking_for_correct_ip";
	public static final String WAITING_FOR_NODE = "rmp.admin.dm.waiting_fornode_tobelive";
	public static final String STARTING_SERVICE  = "rmp.admin.dm.starting_esservice";
	public static final String WAITING_TO_STOP = "rmp.admin.dm.waiting_fornode_tostop";
	public static final String STOPING_SERVICE  = "rmp.admin.dm.stoping_esservice";
	public static final String RETRYING_INSTALLATION  = "rmp.admin.dm.retrying_installation";
	public static final String COPYING_FOLDER  = "rmp.admin.dm.copying_esfolder";
	public static final String COPYING_JRE_FOLDER  = "rmp.admin.dm.copying_javafolder";
	public static final String COPYING_CONFIG_FILE  = "rmp.admin.dm.copying_configfile";
	public static final String COPYING_ESENV_FILE  = "rmp.admin.dm.copying_esenvfile";
	public static final String COPYING_JVMCONFIG_FILE  = "rmp.admin.dm.copying_jvmconfigfile";
	public static final String INSTALLING_SERVICE  = "rmp.admin.dm.installing_esservice";
	public static final String CHECKING_JRE  = "rmp.admin.dm.checking_java";
	public static final String CHANGING_PORT  = "rmp.admin.dm.changing_port";
	public static final String REMOVING_DATAFROM_NODE  = "rmp.admin.dm.removingdata_from_selectednode";
	public static final String MOVING_DATAFROM_NODE  = "rmp.admin.dm.movingdata_from_selectednode";
	public static final String INACTIVE = "rmp.admin.dm.inactive";
	public static final String ACTIVE = "rmp.admin.dm.active";
	public static final String INITIATED = "rmp.admin.dm.initiated";
	public static final String DELETE_INITIATED = "rmp.admin.dm.delete_initiated";
	public static final String MOVE_INITIATED = "rmp.admin.dm.move_initiated";
	public static final String REPOSITORY_IN_USE ="rmp.admin.dm.repository_in_use";
	public static final String TARGET_REPOSITORY_IN_USE ="rmp.admin.dm.target_repository_in_use";
	public static final String JAVA_CHECK = "java -version";
	/**
	 * The command stops at the variable name, so the value has to be appended before it runs; -m
	 * makes setx write the machine-wide variable, and SET_JAVA_HOME_SUCCESS holds the line setx
	 * prints once it has saved the value.
	 */
	public static final String SET_JAVA_HOME = "setx -m JAVA_HOME";
	/**
	 * SERVICE_STATUS and SERVICE_IMAGE_PATH both name the Windows service
	 * elasticsearch-service-x64, so renaming the service means changing both; the second reads the
	 * ImagePath value under the service's registry key, which holds the command line the service
	 * starts with.
	 */
	public static final String SERVICE_STATUS = "SC query elasticsearch-service-x64";
	public static final String SERVICE_IMAGE_PATH = "reg query HKLM\\System\\CurrentControlSet\\Services\\elasticsearch-service-x64 /v \"ImagePath\"";
	public static final String SET_JAVA_HOME_SUCCESS = "SUCCESS: Specified value was saved.";
	public static final String HOSTNAME  = "hostname";
	public static final String UPDATING_CREDENTIALS  = "rmp.admin.dm.updating_credentials";
	public static final String  LOADING_INITIATED  = "rmp.admin.dm.loading_initiated";
	public static final String   NOTHING_CHANGED  = "rmp.admin.dm.nothing_tochange";
	public static final String   EDIT_CONFIGURATION_SUCCESS  = "rmp.admin.dm.edit_configuration_success";
	public static final String   CREDENTIALSVERIFIED  = "rmp.admin.dm.credentials_verified";
	/**
	 * WINDOWSARCHCOMMAND and TOTALPHYSICALMEMORY are complete commands, while DRIVEFREESPACE ends
	 * at findstr with no search text, so a search term must be appended before it is run.
	 */
	public static final String WINDOWSARCHCOMMAND="wmic os get osarchitecture";
	public static final String TOTALPHYSICALMEMORY="systeminfo | findstr /C:\"Total Physical Memory\"";
	public static final String DRIVEFREESPACE="wmic logicaldisk get freespace,caption | findstr";
	public static final String  MAILNODEDOWNSUBJECT  = "rmp.admin.dm.MAILNODEDOWNSUBJECT";
	public static final String  INTEGMAILNODEDOWNSUBJECT  = "rmp.admin.dm.INTEGMAILNODEDOWNSUBJECT";
	public static final String  MAILNODEDOWNMESSAGE  = "rmp.admin.dm.MAILNODEDOWNMESSAGE";
	public static final String  MAILSTORAGESUBJECT  = "rmp.admin.dm.MAILSTORAGESUBJECT";
	public static final String  INTEGMAILSTORAGESUBJECT  = "rmp.admin.dm.INTEGMAILSTORAGESUBJECT";
	public static final String  MAILSTORAGEMESSAGE  = "rmp.admin.dm.MAILSTORAGEMESSAGE";
	public static final String ALERT_FOR_NODESTATUS="alertForNodeStatus";
	public static final String ALERT_FOR_NODESTORAGE="alertForNodeStorage";
	public static final String STORAGE_VALUE_ALERT="storageValueForAlert";
	/**
	 * _all is the Elasticsearch index pattern that addresses every index.
	 */
	public static final String ALL_INDEX="_all";
	

	//Webservice response for ES Node Details
	public static final String ADD_NODE = "ADD_NODE";
	/**
	 * The constant name differs from its string value in several cases, such as DELETE holding
	 * DELETE_NODE and START holding START_SERVER, so trace requests by the value rather than the
	 * name.
	 */
	public static final String DELETE = "DELETE_NODE";
	public static final String START = "START_SERVER";
	public static final String STOP = "STOP_SERVER";
	public static final String UPDATE_STATIC_SETTING="updateStaticSetting";
	public static final String EDIT_CONFIGRATION="EDIT_CONFIGURATION";
	public static final String RETRY = "RETRY";
	public static final String MOVE = "MOVE";
	public static final String SYSTEM53ERROR = "System error 53 has occurred";
	public static final String RESTART = "RESTART";
	public static final String SUCCESS="Success";
	/**
	 * Fragments of English OS or JVM error output, such as the JVM message for a heap it cannot
	 * reserve and the Windows messages for bad credentials, missing paths and denied access.
	 */
	public static final String WRONGCREDENTIALS="The user name or password is incorrect";
	public static final String INSUFFICIENTHEAP="Could not reserve enough space for object heap";
	public static final String INVALIDJAVAHOME="Could not find any executable java binary. Please install java in your PATH or set JAVA_HOME";
	public static final String JAVA_NOT_FOUND = "'java' is not recognized as an internal or external command,operable program or batch file.";
	public static final String ACCESSDENIED= "Access is denied";
	public static final String INVALID_DIR = "The directory name is invalid";
	public static final String PATH_NOT_FOUND = "The system cannot find the path specified";
	public static final String FILE_NOT_FOUND = "The system cannot find the file specified";
	/**
	 * Holds only the tail of a message, so it can match only as part of a longer line.
	 */
	public static final String FOLDER_ALREADY_EXISTS = "already exists.";
	public static final String DRIVE_NOT_FOUND ="The system cannot find the drive specified";
	/**
	 * State words as printed in the STATE line of sc query output; START_PENDING contains neither
	 * RUNNING nor STOPPED, so it stays a separate case in any substring test.
	 */
	public static final String SERVICE_STOPPED ="STOPPED";
	public static final String SERVICE_RUNNING ="RUNNING";
	public static final String SERVICE_START_PENDING ="START_PENDING";
	public static final String SERVICE_NOT_INSTALLED ="The specified service does not exist as an installed service";
	/**
	 * Same text as SERVICE_NOT_INSTALLED, so comparing output against either gives the same answer
	 * and the two states cannot be told apart by text alone.
	 */
	public static final String SERVICE_UNKNOWN_STATUS ="The specified service does not exist as an installed service";
	public static final String ACCESSDENIED_LINUX= "Permission denied";
	/**
	 * The leading space is part of the value; getconf LONG_BIT prints the word size as 32 or 64.
	 */
	public static final String LINUXARCHITECTURE= " getconf LONG_BIT";
	public static final String WINDOWS= "WINDOWS";
	public static final String START_CLUSTER= "START_CLUSTER";
	public static final String RESTART_ES= "RESTARTES";


	/*
	 * REQUEST PARAMETERS CONSTANTS.
	 */

	public static final String STOP_CLUSTER = "STOP_CLUSTER";
	public static final String SETTINGNAME = "SETTING_NAME";
	public static final String VALUE = "VALUE";
	public static final String VERIFY_CREDENTIALS = "VERIFY_CREDENTIALS";

	/**
	 * Failure codes for node operations; each constant maps to a message key in getErrorMessage,
	 * so a new constant needs a matching case there.
	 */
	public static enum ErrorCodes{

		ERROR_REPOSITORY_NAME_EXISTS,
		ERROR_BUILDING_CONGIGFILE,
		ERROR_BUILDING_JVMCONGIGFILE,
		ERROR_COPYINGFILES,
		ERROR_DISPLAY_INVALID_DIR,
		ERROR_COPYINGFILES_INVALID_DIR,
		ERROR_COPYING_CONFIGFILES,
		ERROR_COPYING_ESENVFILES,
		ERROR_COPYING_JVMCONFIGFILES,
		ERROR_STARTING_SERVICE_INSUFFICIENTHEAP,
		ERROR_COPYING_JREFILES,
		ERROR_INSTALLING_SERVICE,
		ERROR_INVALID_JAVAHOME,
		MINIMUM_DISK_FREESPACE,
		HEAP_SIZE_GREATER_THAN_HALF,
		ERROR_STARTING_SERVICE,
		ERROR_STARTING_SERVICE_RESTART,
		ERROR_STOPING_SERVICE,
		ERROR_DELETING_NODE,
		ERROR_DELETE_DATABASE,
		ERROR_ADDING_TODATABASE,
		ERROR_INSTALLATION_ALREADY_EXISTS,
		ERROR_INSTALLATION_DIRECTORY_HAS_DATA,
		ERROR_CANNOT_EDIT_INSTALLATION,
		ERROR_CANNOT_DELETE_INSTALLATION,
		ERROR_CHANGING_DIR,
		AUTHENTICATION_FAILED,
		FAILED_INSTALLING_NEWLOCATION,
		FAILED_STARTING_NEWLOCATION,
		SOURCE_HOST_NOT_REACHABLE,
		DESTINATION_HOST_NOT_REACHABLE,
		LOCALHOST_NOT_ALLOWED,
		PORT_NOT_AVAILABLE,
		UNKNOWN_NODE,
		JRE_NOTCOMPATIBLE,
		ACCESSDENIEDFORDIR,
		FAILED_APPLY_SETTINGS,
		ERROR_REMOVING_DATA,
		INSUFFICIENT_STORAGE_IN_TARGET,
		OSARCH_NOT_SUPPORTED,
		ALERTNOTSET;
		/**
		 * Resolves the code through the switch into its dotted message key and returns the key,
		 * not the message text. Each of the current constants has a case, so the result is
		 * non-null for them, and a null argument throws NullPointerException when the switch runs.
		 * Example: OSARCH_NOT_SUPPORTED gives rmp.admin.dm.error_32_bit_not_supported.
		 */
		public static String getErrorMessage(ErrorCodes errorCode){

			// Stays null unless a case assigns it, and that null is what the method returns for a
			// constant without a case.
			String key = null;

			switch(errorCode){

			case ERROR_REPOSITORY_NAME_EXISTS:
				key = "rmp.admin.dm.failed_error_repository_name_exists";
				break;
			case ERROR_BUILDING_CONGIGFILE:
				key = "rmp.admin.dm.failed_error_building_configfile";
				break;
			case ERROR_BUILDING_JVMCONGIGFILE:
				key = "rmp.admin.dm.failed_error_building_jvmconfigfile";
				break;
			case ERROR_COPYINGFILES:
				key = "rmp.admin.dm.failed_error_copying_esfolder";
				break;
			case ERROR_DISPLAY_INVALID_DIR:
				key = "rmp.admin.dm.failed_invalid_dir_specified";
				break;
			case ERROR_COPYINGFILES_INVALID_DIR:
				key = "rmp.admin.dm.failed_error_copying_invalid_dir";
				break;
			case ERROR_COPYING_CONFIGFILES:
				key = "rmp.admin.dm.failed_error_copying_configfile";
				break;
			case ERROR_COPYING_ESENVFILES:
				key = "rmp.admin.dm.failed_error_copying_esenvfile";
				break;
			case ERROR_COPYING_JVMCONFIGFILES:
				key = "rmp.admin.dm.failed_error_copying_jvmconfigfile";
				break;
			case MINIMUM_DISK_FREESPACE:
				key = "rmp.admin.dm.failed_error_minimum_free_space";
				break;
			case ERROR_STARTING_SERVICE_INSUFFICIENTHEAP:
				key = "rmp.admin.dm.failed_error_startingservice_insufficientheap";
				break;
			case ERROR_COPYING_JREFILES:
				key = "rmp.admin.dm.failed_error_copying_jrefolder";
				break;
			case ERROR_INSTALLING_SERVICE:
				key = "rmp.admin.dm.failed_error_installingESservice";
				break;
			case ERROR_INVALID_JAVAHOME:
				key = "rmp.admin.dm.failed_error_startingservice_invalid_javahome";
				break;
			case HEAP_SIZE_GREATER_THAN_HALF:
				key = "rmp.admin.dm.failed_error_heap_size_greater_than_half";
				break;
			case ERROR_STARTING_SERVICE:
				key = "rmp.admin.dm.failed_error_startingservice";
				break;
			case ERROR_STARTING_SERVICE_RESTART:
				key = "rmp.admin.dm.failed_error_startingservice_restart";
				break;
			case ERROR_STOPING_SERVICE:
				key = "rmp.admin.dm.failed_error_stopingservice";
				break;
			case ERROR_DELETING_NODE:
				key = "rmp.admin.dm.failed_error_deleteingnode";
				break;
			case ERROR_DELETE_DATABASE:
				key = "rmp.admin.dm.failed_error_deleteingnode_from_database";
				break;
			case ERROR_ADDING_TODATABASE:
				key = "rmp.admin.dm.failed_error_addingtoDatabase";
				break;
			case ERROR_INSTALLATION_ALREADY_EXISTS:
				key = "rmp.admin.dm.failed_error_installation_already_exists";
				break;
			case ERROR_INSTALLATION_DIRECTORY_HAS_DATA:
				key = "rmp.admin.dm.failed_error_installation_directory_has_data";
				break;
			case ERROR_CANNOT_EDIT_INSTALLATION:
				key = "rmp.admin.dm.failed_error_cannot_edit_default_es";
				break;
			case ERROR_CANNOT_DELETE_INSTALLATION:
				key = "rmp.admin.dm.failed_error_cannot_delete_default_es";
				break;
			case ERROR_CHANGING_DIR:
				key = "rmp.admin.dm.failed_error_changing_dir";
				break;
			case AUTHENTICATION_FAILED:
				key = "rmp.admin.dm.authentication_failed";
				break;
			case FAILED_INSTALLING_NEWLOCATION:
				key = "rmp.admin.dm.error_failed_toinstall_esinnewlocation";
				break;
			case FAILED_STARTING_NEWLOCATION:
				key = "rmp.admin.dm.error_failed_tostart_esinnewlocation";
				break;
			case SOURCE_HOST_NOT_REACHABLE:
				key = "rmp.admin.dm.source_host_not_reachable";
				break;
			case DESTINATION_HOST_NOT_REACHABLE:
				key = "rmp.admin.dm.destination_host_not_reachable";
				break;
			case LOCALHOST_NOT_ALLOWED:
				key = "rmp.admin.dm.enterhost_not_localhost";
				break;
			case PORT_NOT_AVAILABLE:
				key = "rmp.admin.dm.failed_port_notavailable";
				break;
			case UNKNOWN_NODE:
				key = "rmp.admin.dm.unknownnode";
				break;
			case JRE_NOTCOMPATIBLE:
				key = "rmp.admin.dm.failed_java_notcompatible";
				break;
			case ACCESSDENIEDFORDIR:
				key = "rmp.admin.dm.access_denied_fordir";
				break;
			case FAILED_APPLY_SETTINGS:
				key = "rmp.admin.dm.failed_apply_dynamic_settings";
				break;
			case ERROR_REMOVING_DATA:
				key = "rmp.admin.dm.error_removing_data";
				break;
			case INSUFFICIENT_STORAGE_IN_TARGET:
				key = "rmp.admin.dm.error_insufficient_storage_in_target";
				break;
			case OSARCH_NOT_SUPPORTED:
				key = "rmp.admin.dm.error_32_bit_not_supported";
				break;
			case ALERTNOTSET:
				key = "rmp.admin.dm.alert_not_set_for_nodestatus";
				break;
			// Reached only by a constant with no case above, which leaves key null.
			default :
				break;	
			}
			return key;
		}
	}
}
