/*
 * Holds one Exchange organization's identity, its database and account IDs, the servers found in
 * it and its administrative group DNs. ExchangeUtil hands an instance to native lookups, then
 * reads the group DNs to enumerate servers and reads the server list for its checks and stored
 * rows. getServersJSON turns the servers into SERVER_ID, SERVER_NAME and CHECKED entries, which
 * are the keys ExchangeUtil reads back from EXCH_SERVERS.
 */
package com.calvodex.rmp.office365.configuration;

import com.calvodex.rmp.common.LogWriter;

import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Organization
{
    String objectGUID;
    String commonName;
    long organizationID;
    long o365AccountId;

    public long getO365AccountId() {
        return o365AccountId;
    }

    public void setO365AccountId(long o365AccountId) {
        this.o365AccountId = o365AccountId;
    }

    public long getOrganizationID() {
        return organizationID;
    }

    public void setOrganizationID(long organizationID) {
        this.organizationID = organizationID;
    }

    public List<Server> getServers() {
        return servers;
    }

    public void setServers(List servers) {
        // Stores the caller's list itself, so later addServer calls and the clear in
        // getServersList act on that same list.
        this.servers = servers;
    }

    /**
     * Adds server to its servers list
     */
    public void addServer(Server server)
    {
        servers.add(server);
    }

    /**
     * Adds a server built from the given properties to its servers list
     */
    public void addServer(Properties serverProps)
    {
        // Expects the attributes cn, objectGUID, serialNumber, connectionUri, ewsUrl and
        // msExchCurrentServerRoles. The GUID loses its first and last characters and is
        // lower-cased, e.g. {AB-CD} becomes ab-cd, the form that dumpServers stores. A missing
        // objectGUID, or a missing or non-numeric roles value, throws.
        Server server = new Server();
        server.setServerName(serverProps.getProperty("cn"));

        String guid = serverProps.getProperty("objectGUID");
        guid = guid.substring(1, guid.length()-1).toLowerCase();
        server.setServerGUID(guid);

        server.setSerialNumber(serverProps.getProperty("serialNumber"));
        server.setConnectionUri(serverProps.getProperty("connectionUri"));
        server.setEwsURL(serverProps.getProperty("ewsUrl"));
        server.setServerRoles(Integer.parseInt(serverProps.getProperty("msExchCurrentServerRoles")));

        servers.add(server);
    }
    /**
     * Mutable lists that the getters return directly; callers such as getServersList modify them
     * in place.
     */
    List<Server> servers = new ArrayList<>();
    List<String> administrativeGroupDNs = new ArrayList<>();

    public List<String> getAdministrativeGroupDNs()
    {
        return administrativeGroupDNs;
    }

    public void setAdministrativeGroupDNs(List administrativeGroupDNs) {
        this.administrativeGroupDNs = administrativeGroupDNs;
    }

    public String getObjectGUID()
    {
        return objectGUID;
    }

    public void setObjectGUID(String objectGUID) {
        this.objectGUID = objectGUID;
    }

    public String getCommonName() {
        return commonName;
    }

    public void setCommonName(String commonName) {
        this.commonName = commonName;
    }

    /**
     * checkedServerIDs may be null, which leaves every server unchecked; a JSONException skips
     * only that one server.
     */
    public JSONArray getServersJSON(ArrayList checkedServerIDs)
    {
        JSONArray serversJSON = new JSONArray();

        for(Server server: servers)
        {
            JSONObject serverJSON = new JSONObject();
            try
            {
                serverJSON.put("SERVER_ID", server.getServerGUID());
                serverJSON.put("SERVER_NAME", server.serverName);
                serverJSON.put("CHECKED", checkedServerIDs != null && checkedServerIDs.contains(server.getServerGUID()));

                serversJSON.put(serverJSON);
            }
            catch (JSONException e)
            {
                LogWriter.office365.info(LogWriter.getStackTrace(e));
            }
        }
        return serversJSON;
    }
}
