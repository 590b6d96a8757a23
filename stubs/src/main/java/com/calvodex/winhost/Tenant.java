package com.calvodex.winhost;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for the Microsoft 365 tenant (and on-premises Exchange organization) that the PowerShell and
 * Exchange libraries reach: all tenant access of the native stand-ins goes through this class, which
 * reads and writes <home>/winhost/tenant.json: {"organization":{"name":..,"guid":..},
 * "admins":{"user@domain":"password"}, "mailboxes":[{"guid","displayName","primarySmtpAddress","upn",
 * "type","folders":[{"FOLDER_ID","PARENT_FOLDER_ID","DISPLAY_NAME","FOLDER_CLASS","items":[{..}]}]}],
 * "objects":{"<cmdlet noun>":[{property:value}]}, "exchangeServers":[{..}]}, and the directory that
 * Microsoft Graph answers from too (users, groups, domains, subscribedSkus; see DIRECTORY).
 */
public final class Tenant {

    private Tenant() {
    }

    /** The file that the setting cloud.tenant.file names under the home folder (winhost/tenant.json when unset); the Microsoft 365 cloud stand-in reads it through this class too. */
    private static File file() {
        String setting = com.adventnet.mfw.Starter.getSetting("cloud.tenant.file");
        return setting == null ? new File(WindowsHost.home(), "tenant.json") : new File(System.getProperty("server.home", "."), setting);
    }

    /** Whether the tenant answers: its data file is there. */
    public static boolean available() {
        return file().isFile();
    }

    public static synchronized JSONObject load() {
        try {
            return available() ? new JSONObject(new String(Files.readAllBytes(file().toPath()), StandardCharsets.UTF_8)) : new JSONObject();
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    public static synchronized void save(JSONObject tenant) {
        try {
            file().getParentFile().mkdirs();
            Files.write(file().toPath(), tenant.toString(2).getBytes(StandardCharsets.UTF_8));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
    }

    /** An admin account, or a user of the directory (its password as Azure AD keeps it), logs in with this password. */
    public static boolean authenticate(String user, String password) {
        JSONObject tenant = load();
        JSONObject admins = tenant.optJSONObject("admins");
        if (admins != null && user != null && password != null && password.equals(admins.optString(user.toLowerCase(), null))) {
            return true;
        }
        return user != null && com.calvodex.cloud.CloudTenant.checkPassword(tenant, user, password);
    }

    public static JSONObject organization() {
        return load().optJSONObject("organization");
    }

    public static List<JSONObject> mailboxes() {
        List<JSONObject> list = new ArrayList<JSONObject>();
        JSONArray all = load().optJSONArray("mailboxes");
        for (int i = 0; all != null && i < all.length(); i++) {
            list.add(all.getJSONObject(i));
        }
        return list;
    }

    /** The mailbox whose upn, primary address or guid this is, within the tenant object given; null if none. */
    public static JSONObject mailbox(JSONObject tenant, String id) {
        JSONArray all = tenant.optJSONArray("mailboxes");
        for (int i = 0; all != null && id != null && i < all.length(); i++) {
            JSONObject m = all.getJSONObject(i);
            if (id.equalsIgnoreCase(m.optString("upn")) || id.equalsIgnoreCase(m.optString("primarySmtpAddress")) || id.equalsIgnoreCase(m.optString("guid"))) {
                return m;
            }
        }
        return null;
    }

    /** The objects of a cmdlet noun (e.g. "MsolDomain" for Get-MsolDomain), as stored in the tenant given. */
    public static JSONArray objects(JSONObject tenant, String noun) {
        JSONObject objects = tenant.optJSONObject("objects");
        if (objects == null) {
            objects = new JSONObject();
            tenant.put("objects", objects);
        }
        // the directory that Microsoft Graph also answers from (com.calvodex.cloud): one list for both
        for (String[] shared : DIRECTORY) {
            for (int i = 1; i < shared.length; i++) {
                if (shared[i].equalsIgnoreCase(noun)) {
                    if (!tenant.has(shared[0])) {
                        tenant.put(shared[0], new JSONArray());
                    }
                    return noun.equalsIgnoreCase("UnifiedGroup") ? unified(tenant.getJSONArray(shared[0])) : tenant.getJSONArray(shared[0]);
                }
            }
        }
        for (String key : objects.keySet()) {
            if (key.equalsIgnoreCase(noun)) {
                return objects.getJSONArray(key);
            }
        }
        JSONArray none = new JSONArray();
        objects.put(noun, none);
        return none;
    }

    /** The Microsoft 365 groups among the tenant's groups: those whose groupTypes (as Graph has it) hold "Unified". */
    private static JSONArray unified(JSONArray groups) {
        JSONArray unified = new JSONArray();
        for (int i = 0; i < groups.length(); i++) {
            JSONArray types = groups.getJSONObject(i).optJSONArray("groupTypes");
            for (int t = 0; types != null && t < types.length(); t++) {
                if ("Unified".equalsIgnoreCase(types.optString(t))) {
                    unified.put(groups.getJSONObject(i));
                    break;
                }
            }
        }
        return unified;
    }

    /** The tenant's directory lists and the cmdlet nouns that read them. */
    private static final String[][] DIRECTORY = {
        {"users", "MsolUser", "User", "AzureADUser"},
        {"groups", "MsolGroup", "Group", "AzureADGroup", "UnifiedGroup"},
        {"domains", "MsolDomain", "AzureADDomain", "AcceptedDomain"},
        {"subscribedSkus", "MsolAccountSku", "AzureADSubscribedSku"},
        {"mailboxes", "Mailbox"}
    };
}
