package com.calvodex.ads.fw.authentication;

import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;

/**
 * One authenticator of a multi-factor log-in step: the PAM module (AaaPamModule) configured for
 * the MULTI_FACTOR_AUTH service, read from its rows.
 */
public class ADSAuthDO {

    private final Long id;
    private final String name;

    public ADSAuthDO(DataObject pamObj) throws Exception {
        Row module = pamObj.getFirstRow("AaaPamModule");
        this.id = (Long) module.get("PAMMODULE_ID");
        this.name = (String) module.get("NAME");
    }

    public Long getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
