/*
 * Plain holder for one Exchange server's directory data; Organization.addServer fills it, and
 * ExchangeUtil reads it when it tests EWS and impersonation and stores server rows.
 */
package com.calvodex.rmp.office365.configuration;

public class Server
{
    /**
     * Lower-case and without braces when set by Organization.addServer; it serves as the key for
     * selection and for rows in RMPExchangeServers.
     */
    String serverGUID;
    String serverName;
    String serialNumber;
    int serverRoles;
    String ewsURL;
    /**
     * PowerShell endpoint used for the impersonation check, whereas ewsURL is the address used for
     * EWS connection tests.
     */
    String connectionUri;

    public Server(String serverName)
    {
        this.serverName = serverName;
    }

    public Server()
    {

    }


    public String getServerGUID() {
        return serverGUID;
    }

    public void setServerGUID(String serverGUID) {
        this.serverGUID = serverGUID;
    }

    public String getServerName()
    {
        return serverName;
    }

    public void setServerName(String serverName) {
        this.serverName = serverName;
    }

    public String getSerialNumber() {
        return serialNumber;
    }

    public void setSerialNumber(String serialNumber) {
        this.serialNumber = serialNumber;
    }

    public int getServerRoles() {
        return serverRoles;
    }

    public void setServerRoles(int serverRoles) {
        this.serverRoles = serverRoles;
    }

    public String getEwsURL() {
        return ewsURL;
    }

    public void setEwsURL(String ewsURL) {
        this.ewsURL = ewsURL;
    }

    public String getConnectionUri() {
        return connectionUri;
    }

    public void setConnectionUri(String connectionUri) {
        this.connectionUri = connectionUri;
    }
}
