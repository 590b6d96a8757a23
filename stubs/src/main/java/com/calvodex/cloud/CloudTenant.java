// Stand-in for the directory of a Microsoft 365 tenant as Azure AD and Microsoft Graph keep it: its
// organization, domains, users (with their passwords and directory roles), groups, licences, the
// applications and service principals registered in it and the consent grants. It is read from the
// tenant data file at each call and written back when a call changes it, so the file is the tenant.
// The file is read and written through com.calvodex.winhost.Tenant, from which the PowerShell and
// Exchange stand-ins answer: cmdlets and Graph see one tenant.
package com.calvodex.cloud;

import com.calvodex.winhost.Tenant;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.UUID;
import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The tenant data file (JSON): {"organization":{"name":..,"guid":..}, "admins":{"upn":"password"},
 * "domains":[{"id","isInitial","isDefault","isVerified","authenticationType",
 * "passwordValidityPeriodInDays","passwordNotificationWindowInDays"}], "users":[{"id",
 * "userPrincipalName","displayName","password","roles":[..],"manager":id or upn,...}], "groups":[{"id","displayName",
 * "members":[user id or upn]}], "subscribedSkus":[..], "applications":[..], "servicePrincipals":[..],
 * "oauth2PermissionGrants":[..]}. Tokens are signed with a key of this process.
 */
public final class CloudTenant {

    private static final byte[] KEY = new byte[32];

    static {
        new SecureRandom().nextBytes(KEY);
    }

    private CloudTenant() {
    }

    /** The tenant as the file holds it; directory objects written without an id get one, kept in the file. */
    public static synchronized JSONObject load() {
        JSONObject tenant = Tenant.load();
        boolean added = false;
        for (String name : new String[] {"users", "groups", "applications", "servicePrincipals"}) {
            JSONArray objects = tenant.optJSONArray(name);
            for (int i = 0; objects != null && i < objects.length(); i++) {
                added |= !objects.getJSONObject(i).has("id");
                withId(objects.getJSONObject(i));
            }
        }
        if (added) {
            save(tenant);
        }
        return tenant;
    }

    public static synchronized void save(JSONObject tenant) {
        Tenant.save(tenant);
    }

    /** The array of that name in the tenant, made empty when missing. */
    static JSONArray list(JSONObject tenant, String name) {
        if (!tenant.has(name)) {
            tenant.put(name, new JSONArray());
        }
        return tenant.getJSONArray(name);
    }

    /** The tenant id: the organization's guid, made the first time it is asked. */
    static String tenantId(JSONObject tenant) {
        JSONObject org = tenant.optJSONObject("organization");
        if (org == null) {
            org = new JSONObject();
            tenant.put("organization", org);
        }
        if (!org.has("guid")) {
            org.put("guid", UUID.nameUUIDFromBytes(String.valueOf(initialDomain(tenant)).getBytes(StandardCharsets.UTF_8)).toString());
        }
        return org.getString("guid");
    }

    static String initialDomain(JSONObject tenant) {
        JSONArray domains = list(tenant, "domains");
        for (int i = 0; i < domains.length(); i++) {
            if (domains.getJSONObject(i).optBoolean("isInitial")) {
                return domains.getJSONObject(i).getString("id");
            }
        }
        return domains.length() > 0 ? domains.getJSONObject(0).getString("id") : null;
    }

    /** Whether a tenant name of a sign-in URL (common, organizations, its id or one of its domains) is this tenant. */
    static boolean isTenant(JSONObject tenant, String name) {
        if (name.equalsIgnoreCase("common") || name.equalsIgnoreCase("organizations") || name.equalsIgnoreCase(tenantId(tenant))) {
            return true;
        }
        return domain(tenant, name) != null;
    }

    static JSONObject domain(JSONObject tenant, String name) {
        JSONArray domains = list(tenant, "domains");
        for (int i = 0; i < domains.length(); i++) {
            if (domains.getJSONObject(i).getString("id").equalsIgnoreCase(name)) {
                return domains.getJSONObject(i);
            }
        }
        return null;
    }

    /** The user whose id or userPrincipalName this is; an admin of "admins" with no user entry gets one. */
    static JSONObject user(JSONObject tenant, String idOrUpn) {
        JSONArray users = list(tenant, "users");
        for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.getJSONObject(i);
            if (idOrUpn.equalsIgnoreCase(user.optString("id")) || idOrUpn.equalsIgnoreCase(user.optString("userPrincipalName"))) {
                return user;
            }
        }
        JSONObject admins = tenant.optJSONObject("admins");
        if (admins != null) {
            for (String upn : admins.keySet()) {
                if (upn.equalsIgnoreCase(idOrUpn)) {
                    JSONObject user = new JSONObject().put("userPrincipalName", upn).put("displayName", upn.substring(0, upn.indexOf('@')))
                            .put("password", admins.getString(upn)).put("roles", new JSONArray().put("Global Administrator")).put("accountEnabled", true);
                    users.put(user);
                    return withId(user);
                }
            }
        }
        return null;
    }

    /** The object with an "id", one made from a new guid when it has none. */
    static JSONObject withId(JSONObject object) {
        if (!object.has("id")) {
            object.put("id", UUID.randomUUID().toString());
        }
        return object;
    }

    /** The password of a user: "admins" first, then the user's own. */
    public static boolean checkPassword(JSONObject tenant, String upn, String password) {
        JSONObject admins = tenant.optJSONObject("admins");
        if (admins != null) {
            for (String name : admins.keySet()) {
                if (name.equalsIgnoreCase(upn)) {
                    return admins.getString(name).equals(password);
                }
            }
        }
        JSONObject user = user(tenant, upn);
        return user != null && user.optBoolean("accountEnabled", true) && password != null && password.equals(user.optString("password", null));
    }

    /** The application whose appId (client id) this is, or null. */
    static JSONObject application(JSONObject tenant, String appId) {
        JSONArray apps = list(tenant, "applications");
        for (int i = 0; i < apps.length(); i++) {
            if (appId.equalsIgnoreCase(apps.getJSONObject(i).optString("appId")) || appId.equalsIgnoreCase(apps.getJSONObject(i).optString("id"))) {
                return apps.getJSONObject(i);
            }
        }
        return null;
    }

    /** A signed token (JWT form, HMAC-SHA256 with this process's key) with these claims. */
    static String token(JSONObject claims) {
        Base64.Encoder b64 = Base64.getUrlEncoder().withoutPadding();
        String head = b64.encodeToString("{\"typ\":\"JWT\",\"alg\":\"HS256\"}".getBytes(StandardCharsets.UTF_8))
                + "." + b64.encodeToString(claims.toString().getBytes(StandardCharsets.UTF_8));
        return head + "." + b64.encodeToString(sign(head));
    }

    /** The claims of a token that this stand-in signed and that has not expired, else null. */
    static JSONObject claims(String token) {
        String[] parts = token == null ? new String[0] : token.split("\\.");
        if (parts.length != 3 || !Base64.getUrlEncoder().withoutPadding().encodeToString(sign(parts[0] + "." + parts[1])).equals(parts[2])) {
            return null;
        }
        JSONObject claims = new JSONObject(new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8));
        return claims.optLong("exp") * 1000 > System.currentTimeMillis() ? claims : null;
    }

    private static byte[] sign(String text) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(KEY, "HmacSHA256"));
            return mac.doFinal(text.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
