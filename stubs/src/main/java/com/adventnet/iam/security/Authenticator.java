// Stand-in for the application framework's security-filter authentication provider interface (not served
// by any registry): the hooks the security filter calls on the product's provider
// (com.calvodex.o365.client.filter.ZAuthenticationProvider implements it; SecurityFilter calls init and authenticate).
package com.adventnet.iam.security;

import java.io.IOException;
import java.util.List;
import java.util.Map;

import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public interface Authenticator {

    void init(FilterConfig filterConfig) throws ServletException;

    void init(SecurityFilterProperties secFilterProps) throws ServletException;

    /** Returns false to refuse the request. */
    boolean authenticate(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException;

    void cleanupIAMCredentials(HttpServletRequest request);

    String getRemoteAddr(HttpServletRequest request, String remoteIp);

    boolean isTrustedIP(HttpServletRequest request);

    String GET_IAM_COOKIE(HttpServletRequest request);

    String GET_IAM_STATELESS_COOKIE(HttpServletRequest request);

    String getIAMCookieDomain();

    String getServicePublicKey(String serviceName);

    String getServicePublicKey(String serviceName, String keyName);

    Map<String, String> getRequestComponentBlackListPatterns();

    boolean isTrustedDomain(String domain);

    boolean isClientOAuthTrustedDomain(String domain);

    List<String> getClientOAuthTrustedDomains();

    long getUserRegisteredTime(String iamTicket);

    long getUserRegisteredTime(String iamTicket, HttpServletRequest request, HttpServletResponse response);

    String encrypt(String password, String salt, String algorithm);

    String decrypt(String decryptLabel, String parameterValue) throws Exception;

    String sha512Hex(String input);

    List<String> getAuthCommonConfigurationFiles();

    String getIAMAppSystemConfigurationValue(String key);

    boolean isValidWebhookRequest(HttpServletRequest request);

    boolean isWebhookAuthHeader(HttpServletRequest request, ActionRule actionRule, String headerName, String headerValue);

    boolean authenticateViaSecuritySystemSignature(HttpServletRequest request);

    List<String> getDataSpacesForCurrentUser(HttpServletRequest request);

    String getAuthenticatedUserId(SecurityRequestWrapper request, ThrottlesRule.UserKeysName userKeysName);

    String getCurrentUserId(SecurityRequestWrapper request);

    boolean isUserInRole(SecurityRequestWrapper request, String role);

    boolean isUserInGroup(SecurityRequestWrapper request, String group);

    String getServiceNameForDomain(String domain);

    void handleClientPortalRequest(HttpServletRequest request, HttpServletResponse response);

    Object initAccountsAttributes(ActionRule actionRule);
}
