package com.calvodex.rmp.recyclebin;

import com.calvodex.ads.fw.jni.ADSNativeHandler;
import com.calvodex.ads.fw.ldap.ad.ADSADErrorHandler;
import com.calvodex.ads.fw.ldap.ad.ADSADException;
import com.calvodex.rmp.ad.backup.BackupRetriever;
import com.calvodex.rmp.ad.backup.BackupUtil;
import com.calvodex.rmp.ad.gpo.manager.GpoDeletedUtil;
import com.calvodex.rmp.ad.gpo.manager.GpoRestore;
import com.calvodex.rmp.ad.gpo.manager.GpoUtil;
import com.calvodex.rmp.common.LogWriter;
import com.calvodex.rmp.common.RMPCommonUtil;
import com.calvodex.rmp.constants.ModificationResult;
import com.calvodex.rmp.constants.ObjectType;
import com.calvodex.rmp.constants.RmpConstants;
import com.calvodex.rmp.errors.RMPErrorId;
import com.calvodex.rmp.recovery.RecoveryHandler;
import com.calvodex.rmp.util.LdapUtil;

import java.util.ArrayList;
import java.util.Properties;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

public class RecycleBinManager {

    public long statusId = 0;

    //Recycling logic
    public static String reanimateDeletedObject(String objGuid, Long domainId, ObjectType objectType, Properties domainDetails, String distinguishedName, GpoRestore gpoRestore, RecoveryHandler recoveryHandler, boolean isRecreate, boolean isChild, String recreatedParentDn, ArrayList recycledParentObjects, String specifiedParentGuid) {
        String restoreDN = "";
        try {
            boolean isRecycled = false;
            if (objectType == ObjectType.Site) {
                recoveryHandler.recoverObjErrorId.add(Long.valueOf(RMPErrorId.CANNOT_RECYCLE_SITE.value));
            } else if (objectType == ObjectType.GroupPolicy) {
                // reanimated by its DN in Deleted Objects, found as the other objects are
                ArrayList details = getLastKnownParent(objGuid, domainId, domainDetails, recoveryHandler);
                isRecycled = details != null && (gpoRestore.restoreDeletedGpo(objGuid, details.get(0).toString()) == ModificationResult.Modified);
                restoreDN = isRecycled ? GpoUtil.getGpoDn(objGuid, gpoRestore.gpoProp.domainName) : null;
            } else {
                distinguishedName = distinguishedName.replace("\\\\", "\\");
                ArrayList details = getLastKnownParent(objGuid, domainId, domainDetails, recoveryHandler);
                if (details == null) {
                    if (isRecreate) {
                        restoreDN = recoveryHandler.createNewObject(domainId, objGuid, domainDetails, distinguishedName, objectType, gpoRestore, isChild, recreatedParentDn, recycledParentObjects);
                    }
                    return restoreDN;
                }

                String parentDN = "";
                //  specified lastknownparent instead of given by native APIs
                if (specifiedParentGuid != null) {
                    JSONObject parentData = BackupRetriever.getCurrentDataFromGuid(domainId, specifiedParentGuid);
                    parentDN = parentData.get("dn").toString();
                } else {
                    parentDN = details.get(1).toString();
                }
                distinguishedName = details.get(0).toString();

                boolean OUDeleted = LdapUtil.isObjectDeleted(parentDN);
                if (OUDeleted) {       //if Ou Deleted
                    String parentGuid = LdapUtil.getGuidFromDeletedObjectDN(parentDN);
                    JSONObject parentData = BackupRetriever.getCurrentDataFromGuid(domainId, parentGuid);

                    parentDN = reanimateDeletedObject(parentGuid, domainId, objectType, domainDetails, parentData.get("dn").toString(), gpoRestore, recoveryHandler, isRecreate, isChild, recreatedParentDn, recycledParentObjects,null);
                    if (parentDN == null) {
                        return null;
                    }

                    if (!recycledParentObjects.contains(parentGuid)) {
                        recycledParentObjects.add(parentGuid);
                    }
                }

                restoreDN = getRestoreDistinguishedName(distinguishedName, parentDN);

                try {
                    long errorCode = ADSNativeHandler.restoreDeletedObject(domainDetails, distinguishedName, restoreDN);
                    Logger.getLogger(ADSNativeHandler.class.getName()).log(Level.INFO, "ErrorCode: {0}", errorCode);
                    if (errorCode != 0) {
                        recoveryHandler.recoverObjErrorId.add(Long.valueOf(RMPErrorId.getErrorMsgFromNativeErrorCode(errorCode)));
                        return null;
                    }
                    BackupUtil.updateDeleteObjectState(domainId, objGuid, false, restoreDN);
                } catch (Exception e) {
                    Logger.getLogger(ADSNativeHandler.class.getName()).log(Level.SEVERE, null, e);
                    return null;
                }
            }
            if (isRecycled && restoreDN != null) {
                BackupUtil.updateDeleteObjectState(domainId, objGuid, false, restoreDN);
            }

            return restoreDN;
        } catch (Exception e) {
            Logger.getLogger(Recycle.class.getName()).log(Level.SEVERE, null, e);
        }
        return null;
    }

    public static ArrayList getLastKnownParent(String objectGuid, Long domainId, Properties domainDetails, RecoveryHandler recoveryHandler) {
        try {
            ArrayList details = new ArrayList();
            ArrayList attributeList = new ArrayList();
            attributeList.add(0, "lastKnownParent");
            attributeList.add(1, "distinguishedName");
            attributeList.add(2, "objectClass");

            // the GUID within the name: a deleted GPO's name is its GPO id before "\nDEL:<objectGUID>"
            String searchString = "(name=*" + escapeFilterValue(objectGuid) + "*)";
            try {
                details = ADSNativeHandler.GetDeletedObjectsWithOutListener(domainDetails, attributeList, searchString);
                if (details.size() == 0) {                 // if specific object could not be seen in deleteObject container
                    recoveryHandler.recoverObjErrorId.add(Long.valueOf(RMPErrorId.DELETED_OBJECT_CONTAINER__EMPTY.value));
                    return null;
                }
            } catch (ADSADException e) {
                LogWriter.recovery.severe(String.format("RecoveryHandler.recoverObject %s", e));
                recoveryHandler.recoverObjErrorId.add(Long.valueOf(RMPErrorId.getStatusIdFromErrorMessage(e.getExceptionMsg(), e.getExceptionCode())));
                return null;
            }
            Properties prop = (Properties) details.get(0);
            String distinguishedName = prop.get("distinguishedName").toString();
            distinguishedName = distinguishedName.substring(1, distinguishedName.length() - 1);         //removing starting quote and ending quote

            String lastKnownParent = prop.get("lastKnownParent").toString();
            lastKnownParent = lastKnownParent.substring(1, lastKnownParent.length() - 1);

            String objectClass = prop.get("objectClass").toString();
            details.add(0, distinguishedName);
            details.add(1, lastKnownParent);
            details.add(2, objectClass);
            return details;
        } catch (Exception e) {
            LogWriter.recovery.severe(String.format("RecoveryHandler.recoverObject %s", e));
        }
        return null;
    }    

    private static String escapeFilterValue(String value) {
        StringBuilder escaped = new StringBuilder();
        for (char c : value.toCharArray()) {
            switch (c) {
                case '\\': escaped.append("\\5c"); break;
                case '*': escaped.append("\\2a"); break;
                case '(': escaped.append("\\28"); break;
                case ')': escaped.append("\\29"); break;
                case '\u0000': escaped.append("\\00"); break;
                default: escaped.append(c);
            }
        }
        return escaped.toString();
    }

    public static ObjectType getDeletedObjectType(String objClass) {
        int index = objClass.lastIndexOf(",");
        String objClassType = objClass.substring(index + 1, objClass.length() - 1).trim();

        return ObjectType.parse(objClassType.toUpperCase());
    }    

    public static String getRestoreDistinguishedName(String deletedDN, String parentDN) {
        String restoreDN;
        int index = deletedDN.indexOf("\\0ADEL:");
        String commonName;
        if (index > -1) {
            commonName = deletedDN.substring(0, index);
        } else {
            commonName = LdapUtil.getCommonName(deletedDN);
        }

        restoreDN = commonName + "," + parentDN;
        restoreDN = restoreDN.replace("..Deleted-", "");
        return restoreDN;
    }

    public Boolean deleteObject(Properties properties, String distinguishedName, ObjectType objectType, RecoveryHandler recoveryHandler, GpoRestore gpoRestore) {
        try {
            if (objectType != ObjectType.GroupPolicy) {
                ADSADErrorHandler errHandler = ADSNativeHandler.deleteObject(properties, distinguishedName);
                return recoveryHandler.checkADSADExecptions(errHandler, RMPCommonUtil.escapeString(distinguishedName, RmpConstants.DN_ESCAPE_CHARECTERS));
            }
            GpoDeletedUtil gpoDelete = new GpoDeletedUtil(properties, distinguishedName);
            if (gpoDelete.deleteGroupPolicy(gpoRestore)) {
                return true;
            }
            recoveryHandler.recoverObjErrorId.add(Long.valueOf(RMPErrorId.UNKNOWN_ERROR.value));
            return false;
        } catch (Exception e) {
            LogWriter.recovery.severe(
                    String.format("RecycleBinManager.deleteObject dn:%1$s exception:%2$s", distinguishedName, e));
            return false;
        }
    }
}
