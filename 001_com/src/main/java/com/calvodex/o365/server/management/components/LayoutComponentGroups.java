/*
 * Forms the abstract base for a layout group that can hold child groups. Subclasses implement
 * every init path, JSON output and value mapping. It offers shared helpers for the visibility
 * check and for resolving localized strings.
 */
package com.calvodex.o365.server.management.components;

import com.adventnet.persistence.DataObject;
import com.calvodex.ads.fw.i18n.ADSResourceBundle;
import com.calvodex.o365.server.delegation.HDTAuthHandler;

import java.util.ArrayList;
import java.util.logging.Logger;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONObject;

public abstract class LayoutComponentGroups implements LayoutConstants {

    protected static Logger logger= Logger.getLogger("O365TaskLayoutLogger");

    public Long fieldGroupId;
    /**
     * -1 stands for a group with no parent.
     */
    public Long parentFieldGroupId=-1L;
    public String label;
    public boolean isEnabled;
    public boolean isVisible;
    public Long priority;
    public ArrayList<LayoutComponentGroups> childComponentGroups=new ArrayList<>();
    public long userId=-1;
    public Long accountId;
    public String htmlTagName;
    public String styleClasses;
    public String emberComponent;
    private ADSResourceBundle resourceBundle = null;


    public abstract void init(Long fieldGroupId);

    public abstract void init(Long fieldGroupId,Long parentGroupId);

    public abstract void init(JSONObject layoutFieldConfig); //init from layout field

    public abstract void setAccountId(Long accountId);

    public abstract String toString();

    public abstract JSONObject toJSON();
    public abstract JSONArray getValueMap() throws Exception;

    public abstract void init(DataObject grpDO, Long parentFieldGroupId);

    public boolean isVisibleAndEnabled(){
        // A group counts as active only when it is both enabled and visible.
        return (isEnabled && isVisible);
    }


    public ADSResourceBundle getResourceBundle() {
        // When no bundle is set, each call falls back to the default bundle.
        return resourceBundle != null ? resourceBundle : HDTAuthHandler.getDefaultADSResourceBundle();
    }

    public String getI18nString(String i18nKey) {
        // Null, empty or whitespace-only keys are returned unchanged and are not looked up in the
        // bundle.
        if(StringUtils.isBlank(i18nKey)) return i18nKey;
        return getResourceBundle().getString(i18nKey);
    }

}
