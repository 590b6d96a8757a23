// Stand-in for the application framework's log-in manager (not served by any registry). login runs the
// product's log-in module (a com.adventnet.authentication.lm.Authenticator subclass, by default
// com.calvodex.o365.server.authentication.Authenticator; the setting "auth.authenticator" names another) on
// the name, password, service and domain, opens a log-in session (an AaaAccSession row, and an
// AaaAccHttpSession row tying it to a random single sign-on id and the HTTP session), sets the session
// attributes and cookie the code reads (JSESSIONIDSSO, LOGIN_ID, LOGIN_NAME, DOMAIN_NAME,
// ADS_SESSION_LOGIN_ID) and makes the credential current. When two-factor authentication is on, the first
// log-in only marks the session (TFA_LOGIN_NAME, TFA_DOMAIN_NAME) and throws SecondFactorRequired; the log-in
// repeated with the second-factor mode (AUTH_RULE) runs that mode's module, and opens the session when it
// passes. A session that the SAML servlet (SAMLIDPAuthServlet) marked with IS_SAML_AUTH_REQ and SAML_USER_NAME logs
// that user in without the module's password check (once). logout closes the log-in session.
package com.adventnet.authentication;

import com.adventnet.authentication.lm.Authenticator;
import com.adventnet.authentication.util.AuthUtil;
import com.adventnet.db.api.RelationalAPI;
import com.adventnet.mfw.Starter;
import com.calvodex.ads.fw.authentication.twofactor.ADSTwoFactorHandler;
import com.calvodex.ads.fw.util.CommonUtil;
import com.calvodex.ads.fw.util.StrUtil;

import java.security.SecureRandom;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.security.auth.login.LoginException;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.json.JSONObject;

public final class PAM {

    private static final Logger LOGGER = Logger.getLogger(PAM.class.getName());

    /** Name of the session attribute and cookie that carry the single sign-on id. */
    public static final String SSO_NAME = "JSESSIONIDSSO";

    private static final String DEFAULT_AUTHENTICATOR = "com.calvodex.o365.server.authentication.Authenticator";
    private static final SecureRandom RANDOM = new SecureRandom();

    private static final String ACCOUNT_SQL = "SELECT a.\"account_id\", l.\"login_id\", l.\"user_id\", l.\"name\", l.\"domainname\", s.\"name\" AS service_name "
            + "FROM \"aaaaccount\" a JOIN \"aaalogin\" l ON l.\"login_id\" = a.\"login_id\" JOIN \"aaaservice\" s ON s.\"service_id\" = a.\"service_id\" "
            + "WHERE lower(l.\"name\") = lower(?) AND lower(l.\"domainname\") = lower(?) AND lower(s.\"name\") = lower(?)";

    private PAM() {
    }

    /** The first factor passed; the session waits for the second factor. */
    public static final class SecondFactorRequired extends LoginException {
        private static final long serialVersionUID = 1L;

        SecondFactorRequired(String loginName) {
            super("Second factor required for " + loginName);
        }
    }

    /**
     * Logs the user in: returns the credential of the new log-in session, or throws LoginException (its message
     * is the log-in module's reason, an i18n key for the product's module).
     */
    public static Credential login(String loginName, String password, String serviceName, String domainName,
            HttpServletRequest request, HttpServletResponse response) throws LoginException {
        String name;
        String domain;
        HttpSession saml = request.getSession(false);
        if (saml != null && Boolean.TRUE.equals(saml.getAttribute("IS_SAML_AUTH_REQ")) && loginName != null
                && loginName.equals(saml.getAttribute("SAML_USER_NAME"))) {
            // The SAML servlet has validated the identity provider's signed response for this user (its password is
            // a mask): the user is taken with the domain of user@domain, else the application's, if its account is usable.
            JSONObject user = StrUtil.parseUserCredential(domainName, loginName);
            name = user.getString("loginName");
            domain = user.optString("domainName", CommonUtil.getApplicationDomainName());
            try {
                com.calvodex.o365.server.authentication.Authenticator.isValidAccount(name, serviceName, domain);
            } catch (LoginException e) {
                throw e;
            } catch (Exception e) {
                throw new LoginException("No account " + name + " in " + domain);
            }
        } else {
            Authenticator authenticator = newAuthenticator();
            authenticator.init(loginName, password, serviceName, domainName, request);
            if (!authenticator.authenticate()) {
                throw new LoginException("Authentication failed");
            }
            // The module may have normalised the names (case, domain part of user@domain).
            name = authenticator.getLoginName();
            domain = authenticator.getDomainName();
        }
        if (ADSTwoFactorHandler.isTwoFactorAuthEnabled()) {
            secondFactor(name, serviceName, domain, request);
        }
        String ssoId = newSessionId();
        // A new session id at log-in, so an id known before it is worth nothing after.
        HttpSession session = request.getSession(true);
        request.changeSessionId();
        Credential credential;
        try (Connection c = RelationalAPI.getInstance().getConnection()) {
            boolean ownTransaction = c.getAutoCommit();
            if (ownTransaction) {
                c.setAutoCommit(false);
            }
            try {
                Long accountId;
                Long loginId;
                Long userId;
                String accountName;
                String accountDomain;
                String accountService;
                try (PreparedStatement ps = c.prepareStatement(ACCOUNT_SQL)) {
                    ps.setString(1, name);
                    ps.setString(2, domain);
                    ps.setString(3, serviceName);
                    try (ResultSet rs = ps.executeQuery()) {
                        if (!rs.next()) {
                            throw new LoginException("No account " + name + " in " + domain + " for the service " + serviceName);
                        }
                        accountId = rs.getLong("account_id");
                        loginId = rs.getLong("login_id");
                        userId = rs.getLong("user_id");
                        accountName = rs.getString("name");
                        accountDomain = rs.getString("domainname");
                        accountService = rs.getString("service_name");
                    }
                }
                long sessionId;
                try (PreparedStatement ps = c.prepareStatement("INSERT INTO \"aaaaccsession\" (\"account_id\", \"user_host\", \"opentime\", \"status\") "
                        + "VALUES (?, ?, ?, 'ACTIVE') RETURNING \"session_id\"")) {
                    ps.setLong(1, accountId);
                    ps.setString(2, request.getRemoteHost());
                    ps.setLong(3, System.currentTimeMillis());
                    try (ResultSet rs = ps.executeQuery()) {
                        rs.next();
                        sessionId = rs.getLong(1);
                    }
                }
                try (PreparedStatement ps = c.prepareStatement("INSERT INTO \"aaaacchttpsession\" (\"session_id\", \"sso_id\", \"http_session_id\") "
                        + "VALUES (?, ?, ?)")) {
                    ps.setLong(1, sessionId);
                    ps.setString(2, ssoId);
                    ps.setString(3, session.getId());
                    ps.executeUpdate();
                }
                if (ownTransaction) {
                    c.commit();
                }
                credential = new Credential(loginId, userId, accountId, accountName, accountService, accountDomain, request.getRemoteHost(), ssoId);
            } catch (SQLException | LoginException | RuntimeException e) {
                if (ownTransaction) {
                    c.rollback();
                }
                throw e;
            } finally {
                if (ownTransaction) {
                    c.setAutoCommit(true);
                }
            }
        } catch (SQLException e) {
            LOGGER.log(Level.WARNING, "Cannot open the log-in session", e);
            LoginException le = new LoginException("Cannot open the log-in session");
            le.initCause(e);
            throw le;
        }
        // the user that a SAML response vouched for is used once
        session.removeAttribute("IS_SAML_AUTH_REQ");
        session.removeAttribute("SAML_USER_NAME");
        session.setAttribute(SSO_NAME, ssoId);
        session.setAttribute("LOGIN_ID", credential.getLoginId());
        session.setAttribute("ADS_SESSION_LOGIN_ID", credential.getLoginId());
        session.setAttribute("LOGIN_NAME", credential.getLoginName());
        session.setAttribute("DOMAIN_NAME", credential.getDomainName());
        if (response != null) {
            Cookie cookie = new Cookie(SSO_NAME, ssoId);
            cookie.setPath("/");
            cookie.setHttpOnly(true);
            cookie.setSecure(request.isSecure());
            response.addCookie(cookie);
        }
        AuthUtil.setUserCredential(credential);
        LOGGER.log(Level.INFO, "{0} of {1} logged in from {2}", new Object[] {credential.getLoginName(), credential.getDomainName(), request.getRemoteHost()});
        return credential;
    }

    /** Closes the log-in session of the single sign-on id; its credential can no longer be built. */
    public static void logout(String ssoId) throws SQLException {
        try (Connection c = RelationalAPI.getInstance().getConnection();
                PreparedStatement ps = c.prepareStatement("UPDATE \"aaaaccsession\" SET \"status\" = 'CLOSED', \"closetime\" = ? "
                        + "WHERE \"status\" = 'ACTIVE' AND \"session_id\" IN (SELECT \"session_id\" FROM \"aaaacchttpsession\" WHERE \"sso_id\" = ?)")) {
            ps.setLong(1, System.currentTimeMillis());
            ps.setString(2, ssoId);
            if (ps.executeUpdate() > 0) {
                LOGGER.log(Level.FINE, "Log-in session closed");
            }
        }
        Credential current = AuthUtil.getUserCredential();
        if (current != null && ssoId.equals(current.getSessionId())) {
            AuthUtil.flushCredentials();
        }
    }

    /**
     * Passes when the session waits for this user's second factor and the mode named by AUTH_RULE passes
     * (its module reads what the mode's validate step left in the session); else marks the session as
     * waiting for the second factor of the user and throws SecondFactorRequired.
     */
    private static void secondFactor(String name, String serviceName, String domain, HttpServletRequest request) throws LoginException {
        HttpSession session = request.getSession(true);
        String mode = request.getParameter("AUTH_RULE");
        if (mode != null && name.equalsIgnoreCase((String) session.getAttribute("TFA_LOGIN_NAME"))
                && domain.equalsIgnoreCase((String) session.getAttribute("TFA_DOMAIN_NAME"))) {
            Authenticator module;
            try {
                module = (Authenticator) Class.forName(ADSTwoFactorHandler.getTwoFactorAuthClassName(mode)).getDeclaredConstructor().newInstance();
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "No second-factor module " + mode, e);
                throw new LoginException("No second-factor module " + mode);
            }
            module.init(name, null, serviceName, domain, request);
            if (!module.authenticate()) {
                throw new LoginException("Second factor failed");
            }
            session.removeAttribute("TFA_LOGIN_NAME");
            session.removeAttribute("TFA_DOMAIN_NAME");
            return;
        }
        session.setAttribute("TFA_LOGIN_NAME", name);
        session.setAttribute("TFA_DOMAIN_NAME", domain);
        throw new SecondFactorRequired(name);
    }

    private static Authenticator newAuthenticator() throws LoginException {
        String className = setting("auth.authenticator", DEFAULT_AUTHENTICATOR);
        try {
            return (Authenticator) Class.forName(className).getDeclaredConstructor().newInstance();
        } catch (ReflectiveOperationException | ClassCastException e) {
            LOGGER.log(Level.SEVERE, "Cannot make the log-in module " + className, e);
            LoginException le = new LoginException("No log-in module");
            le.initCause(e);
            throw le;
        }
    }

    private static String newSessionId() {
        byte[] raw = new byte[32];
        RANDOM.nextBytes(raw);
        StringBuilder sb = new StringBuilder();
        for (byte b : raw) {
            sb.append(Character.forDigit((b >> 4) & 0xF, 16)).append(Character.forDigit(b & 0xF, 16));
        }
        return sb.toString().toUpperCase();
    }

    /** A setting of the host (see Starter.getSetting), else the default. */
    private static String setting(String key, String defaultValue) {
        String value = Starter.getSetting(key);
        return value != null ? value : defaultValue;
    }
}
