// Stand-in for the host product's mail data source of mobile device management (MailDataSourceImpl, loaded by
// name in DeviceEnrollHandler.getMDSInstance; not in the tree nor in any registry): the domains are the log-in
// domains of the program (AaaLogin.DOMAINNAME) and their users the program's own log-ins, with the mail addresses
// of ADMPUsersPersonal. A domain's user table, which the MDM code names <DOMAIN>_Users (DeviceHandler
// .getDomainUserTableName) and reads by SAM_ACCOUNT_NAME, E_MAIL and OBJECT_GUID (the log-in id), is a view over
// those two tables, made when the domain is first asked for. Log-ins sit in no OU or group, and no directory
// agent syncs them, so an OU or group filter finds nobody and there are no agent schedules; the agent and upload
// steps say so by an exception, which their callers log.
package com.adventnet.sym.adsm.common.server.mobile.mobilemanager.enrollment;

import com.adventnet.db.api.RelationalAPI;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.Range;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.SortColumn;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.internal.TableInfo;
import com.calvodex.ads.fw.mobile.mobilemanager.enrollment.MailDataSource;
import com.calvodex.ads.fw.mobile.mobilemanager.mdm.DeviceHandler;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.validator.DynaValidatorForm;
import org.json.JSONArray;

public class MailDataSourceImpl implements MailDataSource {

    private static final String NO_AGENT = "The log-in domains of this program have no directory agent";

    /** The log-in domains, each once. */
    @Override
    public JSONArray getDomainList(Long loginId) throws Exception {
        JSONArray domains = new JSONArray();
        try (Connection c = RelationalAPI.getInstance().getConnection();
                PreparedStatement ps = c.prepareStatement("SELECT DISTINCT \"domainname\" FROM \"aaalogin\" ORDER BY 1");
                ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                domains.put(rs.getString(1));
            }
        }
        return domains;
    }

    /** The domain of the log-in. */
    @Override
    public String getDefaultDomainName(Long loginId) throws Exception {
        try (Connection c = RelationalAPI.getInstance().getConnection();
                PreparedStatement ps = c.prepareStatement("SELECT \"domainname\" FROM \"aaalogin\" WHERE \"login_id\" = ?")) {
            ps.setLong(1, loginId);
            try (ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getString(1) : null;
            }
        }
    }

    /** The users (Properties of SAM_ACCOUNT_NAME, E_MAIL, OBJECT_GUID) of the domain in OU_LIST or GROUP_GUID_LIST: none. */
    @Override
    public ArrayList getUsersList(Hashtable queryData) throws Exception {
        userTable((String) queryData.get("DOMAIN_NAME"));
        return new ArrayList();
    }

    /**
     * The users of DOMAIN_NAME: SAM_ACCOUNT_NAME, then SELECT_COLUMNS (E_MAIL, OBJECT_GUID), from START_INDEX
     * NUM_OF_OBJECTS of them, sorted by SORT_COLUMN (else the name), ascending unless ASCENDING is false, whose
     * name holds SEARCH_STRING; with IS_COUNT_QUERY their count alone. An OU or group filter finds nobody.
     */
    @Override
    public SelectQuery getSQForUsers(Hashtable searchCriteria) throws Exception {
        String domainName = (String) searchCriteria.get("DOMAIN_NAME");
        String table = userTable(domainName);
        SelectQuery sq = new SelectQueryImpl(Table.getTable(table));
        Criteria criteria = new Criteria(Column.getColumn(table, "DOMAIN_NAME"), domainName, QueryConstants.EQUAL, false);
        if (searchCriteria.get("SEARCH_STRING") != null) {
            criteria = criteria.and(new Criteria(Column.getColumn(table, "SAM_ACCOUNT_NAME"), "*" + searchCriteria.get("SEARCH_STRING") + "*", QueryConstants.LIKE, false));
        }
        if (isSet(searchCriteria.get("OU_LIST")) || isSet(searchCriteria.get("GROUP_GUID_LIST"))) {
            criteria = criteria.and(new Criteria(Column.getColumn(table, "OBJECT_GUID"), null, QueryConstants.EQUAL));
        }
        sq.setCriteria(criteria);
        if (Boolean.TRUE.equals(searchCriteria.get("IS_COUNT_QUERY"))) {
            sq.addSelectColumn(Column.getColumn(table, "SAM_ACCOUNT_NAME").count());
            return sq;
        }
        sq.addSelectColumn(Column.getColumn(table, "SAM_ACCOUNT_NAME"));
        String[] columns = (String[]) searchCriteria.get("SELECT_COLUMNS");
        for (String column : columns != null ? columns : new String[] {"E_MAIL", "OBJECT_GUID"}) {
            sq.addSelectColumn(Column.getColumn(table, column));
        }
        Object sort = searchCriteria.get("SORT_COLUMN");
        sq.addSortColumn(new SortColumn(table, sort != null ? sort.toString() : "SAM_ACCOUNT_NAME", !Boolean.FALSE.equals(searchCriteria.get("ASCENDING"))));
        if (searchCriteria.get("START_INDEX") != null && searchCriteria.get("NUM_OF_OBJECTS") != null) {
            sq.setRange(new Range((Integer) searchCriteria.get("START_INDEX"), (Integer) searchCriteria.get("NUM_OF_OBJECTS")));
        }
        return sq;
    }

    /** The time in the request's locale. */
    @Override
    public String getTimeinCustomFormat(Long time, HttpServletRequest request) throws Exception {
        Locale locale = request != null ? request.getLocale() : Locale.getDefault();
        return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, locale).format(new Date(time));
    }

    /** The OUs above the given ones: log-ins have none. */
    @Override
    public ArrayList getParentOUs(ArrayList ouList) {
        return new ArrayList();
    }

    /** The distinguished name of an OU: log-ins have no OUs. */
    @Override
    public String getOuDN(String guid, String domainName) throws Exception {
        return null;
    }

    @Override
    public void viewScheduler(HttpServletRequest request, DynaValidatorForm bean) throws Exception {
        throw new UnsupportedOperationException(NO_AGENT);
    }

    /** The agent schedules of the domain: none. */
    @Override
    public ArrayList getTaskSchedulers(String domainName, HttpServletRequest request) throws Exception {
        return new ArrayList();
    }

    @Override
    public ArrayList getTaskSchedulers(String domainName, Long agentId, HttpServletRequest request) throws Exception {
        return new ArrayList();
    }

    @Override
    public void getAgentSchedulerDetails(HttpServletRequest request, DynaValidatorForm bean) throws Exception {
        throw new UnsupportedOperationException(NO_AGENT);
    }

    @Override
    public ArrayList getSelectedObjectsGuids(Long agentId, Properties domainProps) throws Exception {
        throw new UnsupportedOperationException(NO_AGENT);
    }

    @Override
    public void setSelectedObjectsGuids(DynaValidatorForm bean, Properties domainProps) throws Exception {
        throw new UnsupportedOperationException(NO_AGENT);
    }

    @Override
    public Properties getExternalStatusSchedulerDetails(String domainName) throws Exception {
        throw new UnsupportedOperationException(NO_AGENT);
    }

    @Override
    public void saveSchedulers(Hashtable scheduleProps, Long agentId, Properties domainProps, Hashtable domainOUList,
            Hashtable domainGroupList, HttpServletRequest request) throws Exception {
        throw new UnsupportedOperationException(NO_AGENT);
    }

    @Override
    public void saveSchedulers(Hashtable scheduleProps, DynaValidatorForm bean, HttpServletRequest request, Properties domainProps) throws Exception {
        throw new UnsupportedOperationException(NO_AGENT);
    }

    @Override
    public String changeAdminStatus(String scheduleId, Long loginId) throws Exception {
        throw new UnsupportedOperationException(NO_AGENT);
    }

    @Override
    public boolean uploadFile(String fileName, HttpServletRequest request, String fileType) throws Exception {
        throw new UnsupportedOperationException(NO_AGENT);
    }

    /** No agent schedules to switch off. */
    @Override
    public void disableMDMSchedulers() throws Exception {
    }

    @Override
    public void disableExternalStatusSyncSchedulers() throws Exception {
    }

    private static boolean isSet(Object list) {
        return list instanceof ArrayList && !((ArrayList) list).isEmpty();
    }

    /** The domain's user table (a view over the log-ins), made when missing; its name. */
    private static synchronized String userTable(String domainName) throws Exception {
        String table = DeviceHandler.getDomainUserTableName(domainName);
        if (!TableInfo.exists(table)) {
            try (Connection c = RelationalAPI.getInstance().getConnection(); Statement st = c.createStatement()) {
                st.execute("CREATE OR REPLACE VIEW \"" + table.toLowerCase(Locale.ENGLISH).replace("\"", "\"\"") + "\" AS "
                        + "SELECT l.\"name\" AS \"sam_account_name\", p.\"email_addresses\" AS \"e_mail\", l.\"login_id\"::text AS \"object_guid\", "
                        + "l.\"domainname\" AS \"domain_name\" FROM \"aaalogin\" l LEFT JOIN \"admpuserspersonal\" p ON p.\"login_id\" = l.\"login_id\"");
            }
            TableInfo.invalidate(table);
        }
        return table;
    }
}
