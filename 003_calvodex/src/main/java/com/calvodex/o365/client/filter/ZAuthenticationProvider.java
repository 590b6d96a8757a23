/*
 * Implements the security framework's Authenticator mostly with fixed answers: authenticate,
 * isTrustedIP and isTrustedDomain always return true, most other lookups return null or false, and
 * the init and cleanup hooks do nothing. A few methods use their input: GET_IAM_COOKIE reads the
 * session cookie from the request, encrypt and sha512Hex hand off to HashGenerator, and
 * getRemoteAddr returns the address it is given. The only state is two static constants set when
 * the class loads.
 */
package com.calvodex.o365.client.filter;

import com.adventnet.iam.security.ActionRule;
import com.adventnet.iam.security.Authenticator;
import com.adventnet.iam.security.SecurityFilterProperties;
import com.adventnet.iam.security.SecurityRequestWrapper;
import com.adventnet.iam.security.ThrottlesRule;
import com.calvodex.o365.server.common.HashGenerator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class ZAuthenticationProvider implements Authenticator {

    /**
     * The session cookie name comes from the SSO cookie system property with every "SSO" removed,
     * so JSESSIONIDSSO becomes JSESSIONID; the property is read without a default.
     */
    private static final String SESSION_ID_COOKIE_NAME = System.getProperty("org.apache.catalina.authenticator.Constants.SSO_SESSION_COOKIE_NAME").replace("SSO", "");
    /**
     * A fixed timestamp in milliseconds, returned as the registration time for every user.
     */
    private static final long USER_REGISTERD_TIME = 1523015887877L;

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }

    @Override
    public void init(SecurityFilterProperties secFilterProps) throws ServletException {
    }

    @Override
    public boolean authenticate(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException {
        // Every request passes this check without inspecting the request.
        return true;
    }

    @Override
    public void cleanupIAMCredentials(HttpServletRequest request) {
    }

    @Override
    public String getRemoteAddr(HttpServletRequest request, String remoteIp) {
        // The remote IP given by the caller is returned unchanged and the request is not
        // consulted.
        return remoteIp;
    }

    @Override
    public boolean isTrustedIP(HttpServletRequest request) {
        return true;
    }

    @Override
    public String GET_IAM_COOKIE(HttpServletRequest request) {
        // Returns the value of the cookie named by SESSION_ID_COOKIE_NAME, or null when the
        // request has no such cookie.
        return getCookie(request, SESSION_ID_COOKIE_NAME);
    }

    @Override
    public String GET_IAM_STATELESS_COOKIE(HttpServletRequest httpServletRequest) {
        return null;
    }

    @Override
    public String getIAMCookieDomain() {
        return null;
    }

    @Override
    public String getServicePublicKey(String serviceName) {
        return null;
    }

    @Override
    public String getServicePublicKey(String s, String s1) {
        return null;
    }

    @Override
    public Map<String, String> getRequestComponentBlackListPatterns() {
        return null;
    }

    @Override
    public boolean isTrustedDomain(String domain) {
        return true;
    }

    @Override
    public boolean isClientOAuthTrustedDomain(String s) {
        return false;
    }

    @Override
    public List<String> getClientOAuthTrustedDomains() {
        return null;
    }

    @Override
    public long getUserRegisteredTime(String iamTicket) {
        return USER_REGISTERD_TIME; //Any old time. If you don`t know the user registered date, pass any oldtime system
    }

    @Override
    public long getUserRegisteredTime(String s, HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) {
        return USER_REGISTERD_TIME; //Any old time. If you don`t know the user registered date, pass any oldtime system
    }

    @Override
    public String encrypt(String password, String salt, String algorithm) {
        // Password, salt and algorithm are passed to HashGenerator unchanged.
        return HashGenerator.encrypt(password, salt, algorithm);
    }

    @Override
    public String decrypt(String decryptLabel, String parameterValue) throws Exception {
        return null;
    }

    @Override
    public String sha512Hex(String input) {
        // Hashes through HashGenerator with the fixed salt "0" and algorithm SHA512, so equal
        // inputs always give equal outputs.
        return HashGenerator.encrypt(input, "0", "SHA512");
    }

    @Override
    public List<String> getAuthCommonConfigurationFiles() {
        // A new empty list is returned on each call instead of null, so callers can iterate or add
        // without a null check.
        return new ArrayList<>();
    }

    @Override
    public String getIAMAppSystemConfigurationValue(String key) {
        // Every key yields the same string ".*", which as a regular expression matches any input.
        return ".*";
    }

    @Override
    public boolean isValidWebhookRequest(HttpServletRequest httpServletRequest) {
        return false;
    }

    @Override
    public boolean isWebhookAuthHeader(HttpServletRequest httpServletRequest, ActionRule actionRule, String s, String s1) {
        return false;
    }

    @Override
    public boolean authenticateViaSecuritySystemSignature(HttpServletRequest request) {
        return false;
    }

    @Override
    public List<String> getDataSpacesForCurrentUser(HttpServletRequest httpServletRequest) {
        return null;
    }

    @Override
    public String getAuthenticatedUserId(SecurityRequestWrapper securityRequestWrapper, ThrottlesRule.UserKeysName userKeysName) {
        return null;
    }

    @Override
    public String getCurrentUserId(SecurityRequestWrapper securityRequestWrapper) {
        return null;
    }

    @Override
    public boolean isUserInRole(SecurityRequestWrapper securityRequestWrapper, String s) {
        return false;
    }

    @Override
    public boolean isUserInGroup(SecurityRequestWrapper securityRequestWrapper, String s) {
        return false;
    }

    @Override
    public String getServiceNameForDomain(String s) {
        return null;
    }

    @Override
    public void handleClientPortalRequest(HttpServletRequest httpServletRequest, HttpServletResponse httpServletResponse) {
    }

    @Override
    public Object initAccountsAttributes(ActionRule actionRule) {
        return null;
    }

    /**
     * Scans the request's cookies in order and returns the value of the first one whose name
     * equals the given name. Null comes back when the request carries no cookies or none matches;
     * with cookies a=1, b=2, b=3, asking for b gives 2.
     */
    public static String getCookie(HttpServletRequest request, String name) {
        Cookie[] cookies = request.getCookies();
        String cookieValue = null;
        if (cookies != null) {
            for (Cookie cookie : cookies) {
                // The name match is case-sensitive, and the break keeps the first of any
                // duplicates.
                if (cookie.getName().equals(name)) {
                    cookieValue = cookie.getValue();
                    break;
                }
            }
        }
        return cookieValue;
    }
}
