/*
 * Maps the attribute masks 5107 to 5141 to preference settings in three ways: a display name, a
 * JSON pair of file name and User or Machine side, and the XML element names the setting covers.
 * Masks 5107 to 5122 are machine-side and 5123 to 5141 user-side; a setting present on both sides
 * has one mask per side. The class also holds the XML attributes to exclude, the preferences
 * needing special handling and each side's file-name list. Unknown masks give empty results rather
 * than null.
 */
package com.calvodex.rmp.constants;

import com.calvodex.rmp.common.LogWriter;

import java.util.ArrayList;
import java.util.Arrays;

import org.json.JSONObject;

public class PreferenceSettingsConstants {
	
	/**
	 * Field-name strings for one preference setting record, from its ids and status to its XML
	 * attribute and display name.
	 */
	public static final String PREFERENCE_SETTING_ID = "SETTING_ID";
	public static final String PREFERENCE_UNIQUE_ID  = "UNIQUE_ID";
	public static final String PREFERENCE_STATUS_ID  = "STATUS_ID";
	public static final String PREFERENCE_STATUS_VALUE  = "STATUS_VALUE";
	public static final String PREFERENCE_SETTING_TYPE = "SETTING_TYPE";
	public static final String PREFERENCE_XML_ATTRIBUTE = "XML_ATTRIBUTE";
	public static final String PREFERENCE_DISPLAY_NAME = "DISPLAY_NAME";
	
	/**
	 * Element-name arrays, one per setting, and a setting may cover several names, e.g.
	 * REGISTRYSETTINGS covers "Registry" and "Collection". getPreferenceSettings hands back these
	 * same arrays, so a caller writing into one changes it for every later lookup on both sides.
	 */
	private static final String[] ENVIRONMENTVARIABLES = {"EnvironmentVariable"};
	private static final String[] FILES = {"File"};
	private static final String[] FOLDERS = {"Folder"};
	private static final String[] INIFILES = {"Ini"};
	private static final String[] REGISTRYSETTINGS = {"Registry", "Collection"};
	private static final String[] NETWORKSHARESETTINGS = {"NetShare"};
	private static final String[] SHORTCUTS = {"Shortcut"};
	private static final String[] DATASOURCES = {"DataSource"};
	private static final String[] DEVICES = {"Device"};
	private static final String[] FOLDEROPTIONS = {"FileType", "GlobalFolderOptions", "OpenWith", "GlobalFolderOptionsVista"};
	private static final String[] GROUPS = {"Group" ,"User"};
	private static final String[] NETWORKOPTIONS = {"VPN", "DUN"};
	private static final String[] POWEROPTIONS = {"PowerScheme", "GlobalPowerOptionsV2", "GlobalPowerOptions"};
	private static final String[] PRINTERS = {"PortPrinter", "SharedPrinter", "LocalPrinter"};
	private static final String[] SCHEDULEDTASKS = {"ImmediateTask", "Task", "TaskV2", "ImmediateTaskV2"};
	private static final String[] NTSERVICES = {"NTService"};
	private static final String[] APPLICATIONS = {"Application"};
	private static final String[] DRIVES = {"Drive"};
	private static final String[] INTERNETSETTINGS = {"IE10", "IE7", "Internet", "IE8"};
	private static final String[] REGIONAL = {"RegionalOptions"};
	private static final String[] STARTMENUTASKBAR = {"StartMenu", "StartMenuVista"};

	/**
	 * Matched exactly and case-sensitively by checkGPPExcludeAttributess, so "Filters" is excluded
	 * but "filters" is not.
	 */
	private static final ArrayList<String> EXCLUDEATTRIBUTES = new ArrayList<String>( Arrays.asList("changed","clsid","uid","image", "cpassword", 
			"extid", "Filters", "pidl", "deviceType", "deviceTypeID", "subAuthority", "removeAccounts", "customSettings", "nameGuid"));
	/**
	 * The two folder-option element names for which isSpecialHandlingNeeded answers true; FileType
	 * and OpenWith, also folder options, are not in it.
	 */
	private static final ArrayList<String> SPECIAL_PREFERENCES = new ArrayList<String>( Arrays.asList("GlobalFolderOptionsVista","GlobalFolderOptions"));

	/**
	 * The 19 user-side file names, in the same order and spelling as the fileName values for masks
	 * 5123 to 5141.
	 */
	private static final ArrayList<String> USER_CONFIGURATION_PREFERENCES = new ArrayList<String>(Arrays.asList("Applications" , "Drives" , "EnvironmentVariables" , "Files" , 
		"Folders" , "IniFiles" , "Registry" , "Shortcuts" , "DataSources" , "Devices" , "FolderOptions" , "InternetSettings" , "Groups" , "NetworkOptions" , "PowerOptions" , "Printers" 
		 ,"RegionalOptions" ,"ScheduledTasks" ,"StartMenuTaskbar"	));

	/**
	 * The 16 machine-side file names, matching the fileName values for masks 5107 to 5122 in
	 * order; unlike the user list it has NetworkShares and Services but no Applications, Drives,
	 * InternetSettings, RegionalOptions or StartMenuTaskbar.
	 */
	private static final ArrayList<String> MACHINE_CONFIGURATION_PREFERENCES = new ArrayList<String>(Arrays.asList("EnvironmentVariables" , "Files" , 
		"Folders" , "IniFiles" , "Registry" , "NetworkShares" , "Shortcuts" , "DataSources" , "Devices" , "FolderOptions"  , "Groups" , "NetworkOptions" , "PowerOptions" , "Printers" 
		 ,"ScheduledTasks" ,"Services"	));


	/**
	 * The same name comes back for both sides of a shared setting (5107 and 5125 both give
	 * EnvironmentVariables), so the name alone does not tell the side;
	 * getPreferenceSettingFileDetails does. Some names differ from the file names:
	 * RegistrySettings against Registry, NetworkShareSettings against NetworkShares, NTServices
	 * against Services, Regional against RegionalOptions. Masks outside 5107 to 5141 give an empty
	 * string.
	 */
	public static String getPreferenceSettingName(int attrMask){
		switch(attrMask){
		//Machine Configuration Preferences
		case 5107 :
				return "EnvironmentVariables";
		
		case 5108:
			return "Files";
		
		case 5109:
			return "Folders";
		
		case 5110:
			return "IniFiles";
		
		case 5111:
			return "RegistrySettings";
		
		case 5112:	//will not be used for user configuration
			return "NetworkShareSettings";

		case 5113:
			return "Shortcuts";
		
		case 5114:
			return "DataSources";
		
		case 5115:
			return "Devices";
		
		case 5116:
			return "FolderOptions";
		
		case 5117:
			return "Groups";
		
		case 5118:
			return "NetworkOptions";
		
		case 5119:
			return "PowerOptions";
		
		case 5120:
			return "Printers";
		
		case 5121:
			return "ScheduledTasks";
		
		case 5122:	//will not be used for user configuration
			return "NTServices";

		//User Configuration Preferences
		
		case 5123:	//will not be used for machine configuration
			return "Applications";
		
		case 5124:		//will not be used for machine configuration
			return "Drives";
		
		case 5125 :
			return "EnvironmentVariables";
		
		case 5126:
			return "Files";
		
		case 5127:
			return "Folders";
		
		case 5128:
			return "IniFiles";
		
		case 5129:
			return "RegistrySettings";

		case 5130:
			return "Shortcuts";
		
		case 5131:
			return "DataSources";
		
		case 5132:
			return "Devices";
		
		case 5133:
			return "FolderOptions";
		
		case 5134:	//will not be used for machine configuration
			return "InternetSettings";
		
		case 5135:
			return "Groups";
		
		case 5136:
			return "NetworkOptions";
		
		case 5137:
			return "PowerOptions";
		
		case 5138:
			return "Printers";
		
		case 5139:		//will not be used for machine configuration
			return "Regional";
		
		case 5140:
			return "ScheduledTasks";

		case 5141:		//will not be used for machine configuration
			return "StartMenuTaskbar";

		}
		return "";
	}
	
	/**
	 * Builds a JSON object with fileName and gpoUserMach, e.g. 5129 gives
	 * {"fileName":"Registry","gpoUserMach":"User"}. An unknown mask still gets both keys, each set
	 * to an empty string. If put throws, the error is printed and logged, and the object is
	 * returned with whatever keys were set, possibly none.
	 */
	public static JSONObject getPreferenceSettingFileDetails(int attrMask){
		JSONObject fileDetails = new JSONObject();
		String fileName ="";
		String userOrMach = "";
		try {
			switch(attrMask){
			//Machine Configuration Preferences
			case 5107 :
					fileName =  "EnvironmentVariables" ;
					userOrMach = "Machine";
					break;
			
			case 5108:
				fileName = "Files";
				userOrMach = "Machine";
				break;
			
			case 5109:
				fileName = "Folders";
				userOrMach = "Machine";
				break;
			
			case 5110:
				fileName = "IniFiles";
				userOrMach = "Machine";
				break;
			
			case 5111:
				fileName = "Registry";
				userOrMach = "Machine";
				break;
			
			case 5112:	//will not be used for user configuration
				fileName = "NetworkShares";
				userOrMach = "Machine";
				break;

			case 5113:
				fileName = "Shortcuts";
				userOrMach = "Machine";
				break;
			
			case 5114:
				fileName = "DataSources";
				userOrMach = "Machine";
				break;
			
			case 5115:
				fileName ="Devices";
				userOrMach = "Machine";
				break;
			
			case 5116:
				fileName = "FolderOptions";
				userOrMach = "Machine";
				break;
			
			case 5117:
				fileName =  "Groups" ;
				userOrMach = "Machine";
				break;
			
			case 5118:
				fileName = "NetworkOptions";
				userOrMach = "Machine";
				break;
			
			case 5119:
				fileName = "PowerOptions";
				userOrMach = "Machine";
				break;
			
			case 5120:
				fileName =  "Printers" ;
				userOrMach = "Machine";
				break;
			
			case 5121:
				fileName =  "ScheduledTasks" ;
				userOrMach = "Machine";
				break;
			
			case 5122:	//will not be used for user configuration
				fileName = "Services";
				userOrMach = "Machine";
				break;

			//User Configuration Preferences
			
			case 5123:	//will not be used for machine configuration
				fileName = "Applications";
				userOrMach = "User";
				break;
			
			case 5124:		//will not be used for machine configuration
				fileName = "Drives";
				userOrMach = "User";
				break;
			
			case 5125 :
				fileName = "EnvironmentVariables";
				userOrMach = "User";
				break;
			
			case 5126:
				fileName = "Files";
				userOrMach = "User";
				break;
			
			case 5127:
				fileName = "Folders";
				userOrMach = "User";
				break;
			
			case 5128:
				fileName = "IniFiles";
				userOrMach = "User";
				break;
			
			case 5129:
				fileName = "Registry";
				userOrMach = "User";
				break;

			case 5130:
				fileName =  "Shortcuts" ;
				userOrMach = "User";
				break;
			
			case 5131:
				fileName =  "DataSources";
				userOrMach = "User";
				break;
			
			case 5132:
				fileName = "Devices";
				userOrMach = "User";
				break;
			
			case 5133:
				fileName = "FolderOptions";
				userOrMach = "User";
				break;
			
			case 5134:	    //will not be used for machine configuration
				fileName =  "InternetSettings";
				userOrMach = "User";
				break;
			
			case 5135:
				fileName = "Groups" ;
				userOrMach = "User";
				break;
			
			case 5136:
				fileName =  "NetworkOptions" ;
				userOrMach = "User";
				break;
			
			case 5137:
				fileName =  "PowerOptions";
				userOrMach = "User";
				break;
			
			case 5138:
				fileName = "Printers";
				userOrMach = "User";
				break;
			
			case 5139:		//will not be used for machine configuration
				fileName = "RegionalOptions";
				userOrMach = "User";
				break;
			
			case 5140:
				fileName = "ScheduledTasks";
				userOrMach = "User";
				break;

			case 5141:		//will not be used for machine configuration
				fileName = "StartMenuTaskbar";
				userOrMach = "User";
				break;
			}
			fileDetails.put("fileName", fileName);
			fileDetails.put("gpoUserMach", userOrMach);
		} catch (Exception e) {
			e.printStackTrace();
			LogWriter.general.severe("getPreferenceSettingFileDetails  : "+e);
		}
		return fileDetails;
	}
	
	/**
	 * Returns the XML element names a setting covers, e.g. 5116 and 5133 both give the four
	 * folder-option names. Known masks return a shared static array, not a copy; unknown masks
	 * return a new empty array, so callers can loop over the result without a null check.
	 */
	public static String[] getPreferenceSettings(int attrMask) {
		switch(attrMask){
		//Machine Configuration Preferences
			case 5107 :
					return ENVIRONMENTVARIABLES ; 
			
			case 5108:
				return FILES ;
			
			case 5109:
				return FOLDERS;
			
			case 5110:
				return INIFILES ;
			
			case 5111:
				return REGISTRYSETTINGS ;
			
			case 5112:	//will not be used for user configuration
				return NETWORKSHARESETTINGS;

			case 5113:
				return SHORTCUTS ;
			
			case 5114:
				return DATASOURCES;
			
			case 5115:
				return DEVICES;
			
			case 5116:
				return FOLDEROPTIONS ;
			
			case 5117:
				return GROUPS;
			
			case 5118:
				return NETWORKOPTIONS;
			
			case 5119:
				return POWEROPTIONS;
			
			case 5120:
				return PRINTERS;
			
			case 5121:
				return SCHEDULEDTASKS;
			
			case 5122:	//will not be used for user configuration
				return NTSERVICES;

			//User Configuration Preferences
			
			case 5123:	//will not be used for machine configuration
				return APPLICATIONS;
			
			case 5124:		//will not be used for machine configuration
				return DRIVES;
			
			case 5125 :
				return ENVIRONMENTVARIABLES;
			
			case 5126:
				return FILES;
			
			case 5127:
				return FOLDERS;
			
			case 5128:
				return INIFILES;
			
			case 5129:
				return REGISTRYSETTINGS;

			case 5130:
				return SHORTCUTS;
			
			case 5131:
				return DATASOURCES;
			
			case 5132:
				return DEVICES;
			
			case 5133:
				return FOLDEROPTIONS;
			
			case 5134:	//will not be used for machine configuration
				return INTERNETSETTINGS;
			
			case 5135:
				return GROUPS;
			
			case 5136:
				return NETWORKOPTIONS;
			
			case 5137:
				return POWEROPTIONS;
			
			case 5138:
				return PRINTERS;
			
			case 5139:		//will not be used for machine configuration
				return REGIONAL;
			
			case 5140:
				return SCHEDULEDTASKS;

			case 5141:		//will not be used for machine configuration
				return STARTMENUTASKBAR;
		}
		return new String[] {};
	}

	/**
	 *
	 * @return the list of attributes which should be excluded.
	 */
	public static ArrayList<String> getGPPExcludeAttributess(){
		// Returns the shared list itself, so anything a caller adds or removes also changes what
		// checkGPPExcludeAttributess reports.
		return EXCLUDEATTRIBUTES;
	}
	
	public static boolean checkGPPExcludeAttributess(String xmlAttribute){
		    
		// A null attribute returns false, since the list holds no null entry.
		return EXCLUDEATTRIBUTES.contains(xmlAttribute);
	}

	public static boolean isSpecialHandlingNeeded(String preferenceName){
		// Exact, case-sensitive match against the two special names.
		return SPECIAL_PREFERENCES.contains(preferenceName);
	}
	
	/**
	 * Only "User", in any letter case, selects the user list; every other value, whether "Machine"
	 * or not, selects the machine list, and null throws. The returned list is the shared static
	 * one.
	 */
	public static ArrayList<String> getPreferenceFileNames(String configType) {
		if(configType.equalsIgnoreCase("User")) {
			return USER_CONFIGURATION_PREFERENCES;
		}
		else {
			return MACHINE_CONFIGURATION_PREFERENCES;
		}
	} 

}
