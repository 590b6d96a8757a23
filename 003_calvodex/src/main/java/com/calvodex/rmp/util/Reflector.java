/*
 * Resolves optional integration hooks once, when the class loads, taking class names from
 * GeneralUtil integration parameters. The resulting Method objects, plus one license object, are
 * kept in public static fields for other code to invoke. Each lookup runs only when GeneralUtil
 * reports integration with ADMP and the configured name is not blank; otherwise its field stays
 * null. Each lookup has its own try block, so one failure leaves only its own fields null and the
 * others still resolve.
 */
package com.calvodex.rmp.util;

import java.lang.reflect.Method;

import org.apache.commons.lang3.StringUtils;

public class Reflector {
    /**
     * getMethod matches exact parameter types, so target methods must declare boxed types such as
     * Long rather than long.
     */
    public static Method domainDelegationMethod = null;
    public static Method oUDelegationMethod = null;
    public static Method groupDelegationMethod = null;
    public static Method directUserMethod = null;
    public static Method appendGroupMethod = null;
    /**
     * licenseMgr holds the no-argument setRMPLicense method, and getInstance holds the object that
     * the static getInstance() returned, used as its receiver.
     */
    public static Method licenseMgr =  null;
    public static Object getInstance = null;

    static {
        try {
            String domainDelegationClassname = GeneralUtil.getIntegrationParam("DOMAIN_DELEGATION",null);
            if (GeneralUtil.isRMPIntegratedToADMP() && StringUtils.isNotBlank(domainDelegationClassname))
            {
                Class<?> domainDelegationClass = Class.forName(domainDelegationClassname);
                Class<?>[] argTypes = new Class[]{Long.class};
                domainDelegationMethod = domainDelegationClass.getMethod("getHDTConfiguredDomainList", argTypes);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            String oUDelegationClassname = GeneralUtil.getIntegrationParam("OU_DELEGATION", null);
            if (GeneralUtil.isRMPIntegratedToADMP() && StringUtils.isNotBlank(oUDelegationClassname)) {
                Class<?> oUDelegationClass = Class.forName(oUDelegationClassname);
                Class<?>[] argTypes = new Class[]{String.class, Long.class};
                oUDelegationMethod = oUDelegationClass.getMethod("getOUList", argTypes);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        try {
            String groupDelegationClassname = GeneralUtil.getIntegrationParam("GROUP_DELEGATION",null);
            if (GeneralUtil.isRMPIntegratedToADMP() && StringUtils.isNotBlank(groupDelegationClassname)) {
                Class<?> groupDelegationClass = Class.forName(groupDelegationClassname);
                Class<?>[] argTypes = new Class[]{String.class, Long.class, String.class, String.class};
                // Both group methods are found in the same try block, so if the first lookup
                // fails, appendGroupMethod stays null as well.
                groupDelegationMethod = groupDelegationClass.getMethod("getDelegatedGroupList", argTypes);

                Class<?>[] appendGrpArgTypes = new Class[]{Long.class, Boolean.class};
                appendGroupMethod = groupDelegationClass.getMethod("getUserConfigProps",appendGrpArgTypes);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        try {
            String directUserClassName = GeneralUtil.getIntegrationParam("DIRECT_USER", null);
            if (GeneralUtil.isRMPIntegratedToADMP() && StringUtils.isNotBlank(directUserClassName)) {
                Class<?> directUserClass = Class.forName(directUserClassName);
                Class<?>[] argTypes = new Class[]{Long.class};
                directUserMethod = directUserClass.getMethod("isDirectUser", argTypes);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }


        try {
            String licenseClassName = GeneralUtil.getIntegrationParam("LICENSE_MGR", null);
            if (GeneralUtil.isRMPIntegratedToADMP() && StringUtils.isNotBlank(licenseClassName)) {
                Class<?> licenseClass = Class.forName(licenseClassName);
                Class<?>[] argTypes = new Class[]{};
                // invoke(null) requires getInstance to be static. Its result is stored before
                // setRMPLicense is looked up, so getInstance can be set while licenseMgr is null.
                getInstance = licenseClass.getMethod("getInstance",argTypes).invoke(null);
                Class<?>[] licArgTypes = new Class[]{};
                licenseMgr = licenseClass.getMethod("setRMPLicense", licArgTypes);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
