package com.calvodex.ads.fw.roboupdate.process;

/**
 * Status, error and step codes plus message and section names shared by the update process.
 */
public class RoboUpdateConstants
{
    /**
     * Statuses after NEW are distinct powers of two, so they can be combined or tested as bit
     * flags.
     */
    public static final long STATUS_NEW                        = 0l;
    public static final long STATUS_BACKUP_COMPLETED           = 2l;
    public static final long STATUS_BACKUP_FAILED              = 4l;
    public static final long STATUS_RESTORE_SUCCESS            = 8l;
    public static final long STATUS_RESTORE_FAILED             = 16l;
    public static final long STATUS_INSTALL_SUCCESS            = 32l;
    public static final long STATUS_INSTALL_FAILED             = 64l;
    public static final long STATUS_RUNNING                    = 128l;
    public static final long STATUS_NEW_INSTALLER              = 256l;
    public static final long STATUS_UPDATE_ON_NEXT_RESTART     = 512l;
    public static final long STATUS_READY_FOR_UPDATE           = 1024l;

    // For the error code returned in case of failure

    // PreInstallation process making failure
    public static final int  ERROR_PRE_INSTALL                 = 100;
    // PostInstallation process making failure
    public static final int  ERROR_POST_INSTALL                = 200;
    // Taking server backup.Backup could not be taken
    public static final int  ERROR_SERVER_BACKUP               = 300;

    // File based update is making failure
    public static final int  ERROR_FILE_SYSTEM_UPDATE          = 400;
    
    // User not having proper privilege
    public static final int ERROR_INSUFFICIENT_PRIVILEGE       = 700;
    //Service pack already installed
    public static final int ERROR_SERVICE_PACK_ALREADY_INSTALLED   = 900;
    // Indicates that the product which the user is trying to install is not compatible with the server
    public static final int  ERROR_IN_COMPATAIABLE_PRODUCT     = 1000;
    
    // Indicates that the ppm which the user is trying to apply is not compatible with the server side  
    public static final int  ERROR_IN_COMPATAIABLE_PPM         = 1100;
    // If a invalid ppm is applied. 
    public static final int  ERROR_INVALID_PPM                 = 1200;
    
    // For the update step
    public static final long   UPDATE_STEP_PREINVOKE_ENTERED        = 0l;
    public static final long   UPDATE_STEP_PREINVOKE_SUCCESS        = 2l;
    public static final long   UPDATE_STEP_PREPROCESSOR_ENTERED     = 4l;
    public static final long   UPDATE_STEP_PREPROCESSOR_SUCCESS     = 8l;
    public static final long   UPDATE_STEP_POSTPROCESSOR_ENTERED    = 16l;
    public static final long   UPDATE_STEP_POSTPROCESSOR_SUCCESS    = 32l;
    
    // For the update message
    public static final long   UPDATE_MESSAGE_RESTART_REQUIRED     = 0l;

    public static final String UPDATE_STEP            		    = "UPDATE_STEP";
    public static final String UPDATE_MESSAGE         		    = "UPDATE_MESSAGE";
    public static final String UPDATE_FAILURE_MESSAGE         	= "UPDATE_FAILURE_MESSAGE";
    
    public static final String MESSAGE_RESTART_SERVER                   = "RESTART SERVER";
    public static final String MESSAGE_RESTART_FOR_UPDATE               = "RESTART FOR UPDATE";
    /**
     * Same text that DisasterHandler prints, so console output can be matched against these
     * constants.
     */
    public static final String MESSAGE_BACKUP_SUCCESS                   = "BACKUP SUCCESS";
    public static final String MESSAGE_BACKUP_FAILED                    = "BACKUP FAILED";
    public static final String MESSAGE_PATCH_APPLIED                    = "PATCH APPLIED";
    public static final String MESSAGE_PATCH_FAILED                     = "PATCH FAILED";
    public static final String MESSAGE_PATCH_PREUPDATE_FAILED			= "PATCH PREUPDATE FAILED";
    public static final String MESSAGE_RESTORE_SUCCESS                  = "RESTORE SUCCESS";
    public static final String MESSAGE_RESTORE_FAILED                   = "RESTORE FAILED";
    public static final String MESSAGE_RESTART_FOR_NEW_INSTALLER        = "RESTART FOR NEW INSTALLER";
    public static final String MESSAGE_PATCH_INSTALL_FAILED             = "SERVICE PACK INSTALLATION FAILED";

    
    
    /**
     * Relative to the server home directory.
     */
    public static final String PATCH_LOCATION                   = "/Patch/Roboupdate";
    public static final String FEATURES 						= "Features";
    public static final String NEW_FEATURES 					= "New Feature";
    public static final String FIXES 							= "Fixes";
    public static final String ENHANCEMENTS 					= "Enhancements";
    /**
     * Caps on how many enhancement, fix and mail content entries are added.
     */
    public static final int ENHANCEMENTS_ADD_LIMIT = 10;
    public static final int FIXES_ADD_LIMIT = 5;
    public static final int MAIL_CONTENT_LIMIT = 4;
}
