package com.calvodex.ads.fw.mobile.mobilemanager.enrollment;

import com.adventnet.ds.query.SelectQuery;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Properties;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.validator.DynaValidatorForm;
import org.json.JSONArray;

/**
 * What mobile device management needs from the directory and scheduler data of the host product
 * (domains, users, OUs, the agent schedules that sync devices, uploaded files). The host product
 * supplies the implementation, which DeviceEnrollHandler.getMDSInstance loads by class name.
 */
public interface MailDataSource {

    JSONArray getDomainList(Long loginId) throws Exception;

    String getDefaultDomainName(Long loginId) throws Exception;

    /** Users of the OUs/groups in the query (GROUP_GUID_LIST, START_INDEX, NUM_OF_OBJECTS ...). */
    ArrayList getUsersList(Hashtable queryData) throws Exception;

    String getTimeinCustomFormat(Long time, HttpServletRequest request) throws Exception;

    ArrayList getParentOUs(ArrayList ouList);

    SelectQuery getSQForUsers(Hashtable searchCriteria) throws Exception;

    String getOuDN(String guid, String domainName) throws Exception;

    void viewScheduler(HttpServletRequest request, DynaValidatorForm bean) throws Exception;

    ArrayList getTaskSchedulers(String domainName, HttpServletRequest request) throws Exception;

    ArrayList getTaskSchedulers(String domainName, Long agentId, HttpServletRequest request) throws Exception;

    void getAgentSchedulerDetails(HttpServletRequest request, DynaValidatorForm bean) throws Exception;

    ArrayList getSelectedObjectsGuids(Long agentId, Properties domainProps) throws Exception;

    void setSelectedObjectsGuids(DynaValidatorForm bean, Properties domainProps) throws Exception;

    /** SCHEDULE_ID, SCHEDULE_NAME, DESCRIPTION, TASK_ID and AGENT_ID of the external status sync. */
    Properties getExternalStatusSchedulerDetails(String domainName) throws Exception;

    void saveSchedulers(Hashtable scheduleProps, Long agentId, Properties domainProps, Hashtable domainOUList,
            Hashtable domainGroupList, HttpServletRequest request) throws Exception;

    void saveSchedulers(Hashtable scheduleProps, DynaValidatorForm bean, HttpServletRequest request, Properties domainProps) throws Exception;

    /** Switches the schedule on or off; the answer is written to the page. */
    String changeAdminStatus(String scheduleId, Long loginId) throws Exception;

    boolean uploadFile(String fileName, HttpServletRequest request, String fileType) throws Exception;

    void disableMDMSchedulers() throws Exception;

    void disableExternalStatusSyncSchedulers() throws Exception;
}
