/*
 * Names each notification operation with an identifier and a resource key, and turns an identifier
 * into localized operation text. Several constants share a key, so AD_BACKUP, BMR_BACKUP,
 * HYPERV_BACKUP, VMWARE_BACKUP and EXCHANGE_BACKUP all give the same text.
 */
package com.calvodex.rmp.constants;

import com.calvodex.ads.fw.i18n.I18NUtil;
import com.calvodex.rmp.common.i18n.ResourceBundleMgr;
import com.calvodex.rmp.common.i18n.RmpResourceBundle;

public enum NotificationType {
							AD_BACKUP(0,"rmp.notification.operations.Backup"),AD_RESTORE(1,"rmp.notification.operations.Restore"),AD_RECYCLE(2,"rmp.notification.operations.Recycle"),AD_ROLLBACK(3,"rmp.notification.operations.Rollback"),
							BMR_BACKUP(4,"rmp.notification.operations.Backup"),BMR_RESTORE(5,"rmp.notification.operations.Restore"),BMR_ISO_CREATION(6,"rmp.notification.operations.New_ISO_creation"),
							HYPERV_BACKUP(7,"rmp.notification.operations.Backup"),HYPERV_RESTORE(8,"rmp.notification.operations.Restore"),
							VMWARE_BACKUP(9,"rmp.notification.operations.Backup"),VMWARE_RESTORE(10,"rmp.notification.operations.Restore"),
							EXCHANGE_BACKUP(11,"rmp.notification.operations.Backup"),EXCHANGE_RESTORE(12,"rmp.notification.operations.Restore")
							;							
							public int identifier;
    						public String name;
    
    						NotificationType(int identifier, String name) {
    							this.identifier = identifier;
    							this.name = name;
							}
    
    public int getId() {
        return identifier;
    }

	public String getName() {
        return name;
    }

	/**
	 * Indexes values() by identifier, which works because identifiers run 0 to 12 in declaration
	 * order, so each equals its ordinal; a new constant must keep that match. An identifier
	 * outside 0 to 12 throws inside the try, which prints the trace and returns "".
	 */
	public static String getOperationName(int identifier){	
		String name = "";
 		try {
 			RmpResourceBundle resourceBundle = ResourceBundleMgr.getInstance().getBundle(I18NUtil.getDefaultLocale());
 		    name = resourceBundle.getString(NotificationType.values()[identifier].getName());	
 		} catch (Exception e) {
			e.printStackTrace();
		}
 			 	
 		return name;
	}
}
