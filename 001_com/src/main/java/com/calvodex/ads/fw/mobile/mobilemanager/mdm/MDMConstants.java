/*
 * Holds the shared string constants for the mobile management feature: database table and column
 * names, file names and folders for certificates and enrollment profiles, link names for forms and
 * reports, and status keys, plus an enum with two configuration types. The class has only static
 * final fields, so using it needs no instance and no call order.
 */
package com.calvodex.ads.fw.mobile.mobilemanager.mdm;

import java.io.File;

/**
 * Constants to access mobile feature.
 */
public class MDMConstants {

    /**
     * Names of the database tables the feature reads and writes.
     */
    public static final String  UNIQUEID_TABLE = "ADSMPMProperties";
    public static final String  APP_TABLE = "ADSMPMApplications";
    public static final String  USER_TABLE = "AaaLogin";
    public static final String  NOTIFIED_TABLE = "ADSMPMNotifiedUsers";
    public static final String  DEVICE_TABLE = "ADSMPMEnrolledDevices";
    public static final String  DEVICE_VS_APP_TABLE =  "ADSMPMDeviceVsApp";
    public static final String  TASK_TABLE = "ADSMPMPendingTasks";
    public static final String  AUDIT_TABLE = "ADSMPMTaskAuditing";
    public static final String  APNS_INFO = "ADSMPMAPNsDetails";
    public static final String  RESTRICTED_DEVICES_TABLE = "ADSMPMRestrictedDevices";
    /**
     * Column or key names; the value of MANAGED_APP_CONFIG matches the literal that Devices uses
     * as a request parameter and a request attribute.
     */
    public static final String  USER_NAME = "NAME";
    public static final String  LOGIN_ID = "LOGIN_ID";
    public static final String  DOMAIN_NAME = "DOMAINNAME";
    public static final String  OBJECT_GUID = "OBJECT_GUID";
    public static final String  CSR_UNIQUE_ID = "CSR_UNIQUE_ID";
    public static final String  MANAGED_APP_CONFIG = "MANAGED_APP_CONFIG";

    public static final String PORT = "PORT";
    public static final String DNS_NAME = "DNS_NAME";
    /**
     * Built once, when the class loads, from the "server.home" system property and ending in a
     * separator, so a file name can be appended directly. For example, "/opt/app" on Unix gives
     * "/opt/app/MPM/Certificates/". If the property is unset, Java string concatenation puts the
     * text "null" at the front.
     */
    public static final String MDM_CERTS_DIR = System.getProperty("server.home") + File.separator + "MPM" + File.separator + "Certificates" + File.separator;
    /**
     * The same folder as a relative path, one level above the working directory.
     */
    public static final String MDM_CERTS_DIR_REL_PATH = ".." + File.separator + "MPM" + File.separator + "Certificates" + File.separator;
    /**
     * File names that are joined to one of the two certificate folders above.
     */
    public static final String CA_CERT_FILE = "certnew.cer";
    public static final String CSR_FILE = "identity.csr";
    public static final String PRIVATE_KEY_FILE = "identity.key";
    public static final String DER_CSR_FILE = "customer.der";
    public static final String PLIST_FILE = "VendorSignedCSR.plist";
    public static final String PEM_FILE = "MDM_ Example Vendor_Certificate.pem";
    public static final String P12_KEYSTORE_FILE = "PushCert.p12";
    public static final String PROFILE_FILE = "Enroll.mobileconfig";
    public static final String USER_PROFILE_FILE = "EnrollUser.mobileconfig";
    public static final String EXTERNEL_MDM_SUFFIX = "ExternalMDM";

    public static final String MPM_CREATOR_MODULE = "MDM";
    public static final String MPM_CREATOR_AUTH_TOKEN = "AUTH_TOKEN";
    public static final String MPM_CREATOR_OWNER_NAME = "OWNER_NAME";
    public static final String MPM_CREATOR_APP_LINK_NAME = "APP_LINK_NAME";
    /**
     * Each form link name is paired with a report link name, which is the form name plus
     * "_Report".
     */
    public static final String MPM_CREATOR_ORG_FORM_LINK_NAME = "ADSMPMOrganizationReg";
    public static final String MPM_CREATOR_ORG_REPORT_LINK_NAME = "ADSMPMOrganizationReg_Report";
    public static final String MPM_CREATOR_SERVER_RESPONSE = "MPMServerResponse";
    public static final String MPM_CREATOR_USER_REG_FORM_LINK_NAME = "ADSMPMUserReg";
    public static final String MPM_CREATOR_USER_REG_REPORT_LINK_NAME = "ADSMPMUserReg_Report";
    public static final String MPM_CREATOR_USER_AUTH_FORM_LINK_NAME = "ADSMPMUserAuth";
    public static final String MPM_CREATOR_USER_AUTH_REPORT_LINK_NAME = "ADSMPMUserAuth_Report";
    public static final String MPM_CREATOR_STATUS_FORM_LINK_NAME = "ADSMPMStatusCheck";
    public static final String MPM_CREATOR_STATUS_REPORT_LINK_NAME = "ADSMPMStatusCheck_Report";
    public static final String MPM_CREATOR_APP_INSTALL_FORM_LINK_NAME= "ADSMPMAppInstallation";
    public static final String MPM_CREATOR_APP_INSTALL_REPORT_LINK_NAME = "ADSMPMAppInstallation_Report";
    public static final String MPM_CREATOR_APP_CSR_SIGN_FORM_LINK_NAME = "ADSMPMAutoCSRSign";
    public static final String MPM_CREATOR_APP_CSR_SIGN_REPORT_LINK_NAME = "ADSMPMAutoCSRSign_Report";

    /**
     * Keys for the enrollment, installation and app sync statuses.
     */
    public static final String MPM_ENROLLMENT_STATUS = "EnrollmentStatus";
    public static final String MPM_INSTALLATION_STATUS = "InstallationStatus";
    public static final String MPM_SYNC_APP_STATUS = "SyncAppStatus";

    /**
     * Has exactly two values: an external server and a built-in one.
     */
    public enum MPM_CONFIGURATION_TYPE {
        EXTERNAL_MPM, IN_BUILT_MPM;
    }
}
