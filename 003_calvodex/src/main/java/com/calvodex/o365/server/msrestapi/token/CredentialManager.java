package com.calvodex.o365.server.msrestapi.token;

import com.calvodex.o365.server.msrestapi.MSRestAPIAuthentication;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONObject;

/**
 * Keeps the cached application credential of a tenant in step with its stored app details.
 */
public class CredentialManager {

    private static Logger logger = Logger.getLogger("O365Logger");

    /**
     * Replaces the cached application credential of the account (O365_ACCOUNT_ID of the REST API
     * details) with one built from the details now stored, so the next call signs in with them.
     */
    public static void clearAppCredentialFor(JSONObject restApiDetails) {
        if (restApiDetails == null || !restApiDetails.has("O365_ACCOUNT_ID")) {
            return;
        }
        try {
            MSRestAPIAuthentication.getAppToken(restApiDetails.getLong("O365_ACCOUNT_ID"), null, true);
        } catch (Exception e) {
            logger.log(Level.INFO, "Could not renew the app credential of account " + restApiDetails.opt("O365_ACCOUNT_ID"), e);
        }
    }
}
