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
 * "objects":{"<cmdlet noun>":[{property:value}]}, "exchangeServers":[{..}]}.
 */
public final class Tenant {

    private Tenant() {
    }

    private static File file() {
        return new File(WindowsHost.home(), "tenant.json");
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

    /** The admin account logs in with this password. */
    public static boolean authenticate(String user, String password) {
        JSONObject admins = load().optJSONObject("admins");
        return admins != null && user != null && password != null && password.equals(admins.optString(user.toLowerCase(), null));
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
        for (String key : objects.keySet()) {
            if (key.equalsIgnoreCase(noun)) {
                return objects.getJSONArray(key);
            }
        }
        return new JSONArray();
    }
}
