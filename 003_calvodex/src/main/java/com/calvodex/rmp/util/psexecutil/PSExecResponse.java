/*
 * Holds the exit code and the output and error text of a remote command; PSExecHandler passes a
 * fresh instance into its native runner calls and reads getExitCode afterwards.
 */
package com.calvodex.rmp.util.psexecutil;

import java.util.HashMap;

public class PSExecResponse {

    private String outputstream="";
    private String errorstream="";
    private int exitCode=-1;

    /**
     * Only keys that are present are copied, so absent ones keep "" and -1; a non-numeric ExitCode
     * makes Integer.parseInt throw NumberFormatException.
     */
    public void setResponse(HashMap responseHash)
    {
        if(responseHash.containsKey("OutputStream"))
            this.outputstream=responseHash.get("OutputStream").toString();
        if(responseHash.containsKey("ErrorStream"))
            this.errorstream=responseHash.get("ErrorStream").toString();
        if(responseHash.containsKey("ExitCode"))
            this.exitCode=Integer.parseInt(responseHash.get("ExitCode").toString());
    }


    public String getOutputstream() {
        return outputstream;
    }

    public String getErrorstream() {
        return errorstream;
    }

    public int getExitCode() {
        return exitCode;
    }

    @Override
    public String toString() {
        return "ExitCode:"+this.exitCode+"\nOutputStream:"+this.outputstream+"\nErrorstream:"+this.errorstream;
    }
}
