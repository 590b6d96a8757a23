package com.calvodex.rmp.admin.authentication;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataAccessException;
import com.adventnet.persistence.DataObject;

/**
 * The actions of the product (ADSActions) and which role may perform which (ADSRoleVsActions).
 */
public class ADSAuthHandler {

    public static DataObject getActionsDO() throws DataAccessException {
        return DataAccess.get("ADSActions", (Criteria) null);
    }

    public static DataObject getRoleVsActionsDO() throws DataAccessException {
        return DataAccess.get("ADSRoleVsActions", (Criteria) null);
    }
}
