package com.calvodex.winhost;

import com.calvodex.o365.server.powershell.NativeException;
import com.calvodex.o365.server.powershell.NativeListener;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Stands in for PSNativeHandler's PowerShell library (loaded by PowerShellLoader): the remote sessions
 * (MSOnline, Exchange, AzureAD, Skype) log in to the tenant of Tenant and run their cmdlets against its
 * objects: Get-Noun gives the objects of that noun (filtered by the parameters whose names the objects
 * have, -Identity by any name), Set-Noun / New-Noun / Remove-Noun change them (those of -Identity, else
 * all for Remove; Set-, Enable- and Disable- with an -Identity that names no object, or without -Identity or piped objects
 * but for the organization's settings (nouns ending in Config), are refused; Set-Mailbox -Type Shared makes a mailbox's RecipientTypeDetails SharedMailbox; Set-MsolUserPassword sets a
 * user's password, refusing an empty one, or without -NewPassword a random one that it outputs), and the pipeline steps
 * select, Select -ExpandProperty and Set-Noun act on the objects piped in. Local PowerShell knows only
 * "reg add", Get-ItemProperty and Remove-ItemProperty (the registry of WindowsHost) and the module installs
 * that this host already has. Errors go
 * into the NativeException under "POWERSHELL", as the callers read them.
 */
public final class PSNativeHandler {

    private static final Map<String, String> SESSIONS = new ConcurrentHashMap<String, String>();

    private PSNativeHandler() {
    }

    private static void error(NativeException ne, String code, String category, String message) {
        ne.setErrorList("POWERSHELL", "SEVERE", code, "PowerShell", category, message);
    }

    private static boolean open(Properties prop, String sessionId, NativeException ne) {
        if (!Tenant.available()) {
            error(ne, "PSRemotingTransportException", "OpenError", "Connecting to remote server failed: the tenant cannot be reached.");
            return false;
        }
        if (!Tenant.authenticate(prop.getProperty("USER_NAME"), prop.getProperty("PASSWORD"))) {
            error(ne, "AuthenticationFailed", "AuthenticationError", "Authentication Error: Bad username or password.");
            return false;
        }
        SESSIONS.put(sessionId, prop.getProperty("USER_NAME"));
        return true;
    }

    private static List<Hashtable> session(String command, String[] colNames, Properties prop, String sessionId, NativeException ne) {
        if (!SESSIONS.containsKey(sessionId) && !open(prop, sessionId, ne)) {
            return null;
        }
        return run(command, colNames, ne);
    }

    private static final Pattern PARAM = Pattern.compile("-(\\w+)(?::(\\S+)|\\s+('[^']*'|\"[^\"]*\"|[^-\\s][^\\s]*))?");

    private static String unquote(String v) {
        if (v == null) {
            return "true";
        }
        v = v.trim();
        if (v.startsWith("'") || v.startsWith("\"")) {
            v = v.substring(1, v.length() - 1);
        }
        return v.equalsIgnoreCase("$true") ? "True" : v.equalsIgnoreCase("$false") ? "False" : v;
    }

    private static String value(JSONObject o, String name) {
        for (String key : o.keySet()) {
            if (key.equalsIgnoreCase(name)) {
                return o.get(key).toString();
            }
        }
        // a directory object of the tenant (Graph form) keeps its ObjectId (Exchange's ExternalDirectoryObjectId) as "id" and its
        // PrimarySmtpAddress as "mail", a mailbox its UserPrincipalName as "upn" and RecipientTypeDetails as "type"
        String alias = name.equalsIgnoreCase("ObjectId") || name.equalsIgnoreCase("ExternalDirectoryObjectId") ? "id" : name.equalsIgnoreCase("UserPrincipalName") ? "upn"
                : name.equalsIgnoreCase("RecipientTypeDetails") ? "type" : name.equalsIgnoreCase("PrimarySmtpAddress") ? "mail" : null;
        return alias != null && o.has(alias) ? o.get(alias).toString() : null;
    }

    /** Sets the property under the name that the object already has for it (PowerShell's names ignore case). */
    private static void put(JSONObject o, String name, String value) {
        for (String key : o.keySet()) {
            if (key.equalsIgnoreCase(name)) {
                o.put(key, value);
                return;
            }
        }
        o.put(name, value);
    }

    private static boolean matches(JSONObject o, String name, String wanted) {
        if (name.equalsIgnoreCase("Identity")) {
            for (String key : new String[] {"Identity", "Name", "UserPrincipalName", "PrimarySmtpAddress", "DomainName", "ObjectId"}) {
                if (wanted.equalsIgnoreCase(value(o, key))) {
                    return true;
                }
            }
            return false;
        }
        String v = value(o, name);
        return v == null || v.equalsIgnoreCase(wanted);
    }

    /** Runs a command against the tenant: the rows it outputs, each with the columns asked ("" when absent); null after an error. */
    static List<Hashtable> run(String command, String[] colNames, NativeException ne) {
        JSONObject tenant = Tenant.load();
        List<JSONObject> rows = new ArrayList<JSONObject>();
        boolean changed = false;
        Map<String, List<JSONObject>> variables = new java.util.HashMap<String, List<JSONObject>>();
        for (String statement : split(command, ';')) {
            statement = statement.trim();
            // "$name = pipeline" keeps the pipeline's output for "$name.Property" in later parameters
            Matcher assign = Pattern.compile("^\\$(\\w+)\\s*=\\s*(.*)$", Pattern.DOTALL).matcher(statement);
            String variable = assign.matches() ? assign.group(1) : null;
            statement = variable != null ? assign.group(2).trim() : statement;
            if (statement.isEmpty() || statement.startsWith("$") || statement.toLowerCase().startsWith("if")) {
                continue;
            }
            List<JSONObject> piped = null;
            for (String step : split(statement, '|')) {
                step = step.trim();
                if ((step.startsWith("%{") || step.startsWith("ForEach-Object")) && piped != null) {
                    piped = forEach(step.substring(step.indexOf('{') + 1, step.lastIndexOf('}')), piped);
                    continue;
                }
                String verb = step.split("\\s+")[0];
                String args = step.substring(verb.length());
                if (verb.equalsIgnoreCase("select") || verb.equalsIgnoreCase("Select-Object")) {
                    Matcher expand = Pattern.compile("-ExpandProperty\\s+(\\w+)", Pattern.CASE_INSENSITIVE).matcher(args);
                    if (expand.find() && piped != null) {
                        List<JSONObject> expanded = new ArrayList<JSONObject>();
                        for (JSONObject o : piped) {
                            Object inner = o.opt(expand.group(1));
                            if (inner instanceof JSONArray) {
                                for (int i = 0; i < ((JSONArray) inner).length(); i++) {
                                    expanded.add(((JSONArray) inner).getJSONObject(i));
                                }
                            }
                        }
                        piped = expanded;
                    }
                    continue;
                }
                if (!verb.contains("-")) {
                    continue;
                }
                String noun = verb.substring(verb.indexOf('-') + 1);
                String action = verb.substring(0, verb.indexOf('-')).toLowerCase();
                JSONArray objects = noun.equalsIgnoreCase("MsolRole") || noun.equalsIgnoreCase("MsolRoleMember") ? roles(tenant, noun) : Tenant.objects(tenant, noun);
                Map<String, String> params = new java.util.LinkedHashMap<String, String>();
                Matcher m = PARAM.matcher(args);
                while (m.find()) {
                    String given = unquote(m.group(2) != null ? m.group(2) : m.group(3));
                    Matcher ref = Pattern.compile("^\\$(\\w+)\\.(\\w+)$").matcher(given);
                    if (ref.matches() && variables.containsKey(ref.group(1)) && !variables.get(ref.group(1)).isEmpty()) {
                        given = value(variables.get(ref.group(1)).get(0), ref.group(2));
                    }
                    params.put(m.group(1), given);
                }
                if (action.equals("set") && noun.equalsIgnoreCase("MsolUserPassword")) {
                    // the user's password in the directory (the one it signs in with); parameter names ignore case
                    Map<String, String> named = new java.util.TreeMap<String, String>(String.CASE_INSENSITIVE_ORDER);
                    named.putAll(params);
                    JSONArray users = Tenant.objects(tenant, "MsolUser");
                    JSONObject user = null;
                    for (int i = 0; i < users.length(); i++) {
                        user = users.getJSONObject(i).optString("userPrincipalName").equalsIgnoreCase(named.get("UserPrincipalName")) ? users.getJSONObject(i) : user;
                    }
                    if (user == null) {
                        error(ne, "UserNotFoundException", "OperationStopped", "User Not Found.  User: " + named.get("UserPrincipalName") + ".");
                        return null;
                    }
                    String newPassword = named.get("NewPassword");
                    if (newPassword != null && (newPassword.isEmpty() || newPassword.equalsIgnoreCase("$null"))) {
                        // an empty new password (an empty string or $null) is refused and the user keeps the old one
                        error(ne, "ParameterArgumentValidationErrorEmptyStringNotAllowed,Microsoft.Online.Administration.Automation.SetUserPassword", "InvalidData",
                                "Cannot bind argument to parameter 'NewPassword' because it is an empty string.");
                        return null;
                    }
                    // without -NewPassword the user gets a random password, which the cmdlet outputs (a row whose Password is it)
                    String password = newPassword != null ? newPassword
                            : com.calvodex.o365.server.common.PasswordGenerator.getInstance().generatePassword(8, 8, 0, 4, true, false, "mixed", null);
                    user.put("password", password);
                    changed = true;
                    piped = newPassword != null ? new ArrayList<JSONObject>() : java.util.Collections.singletonList(new JSONObject().put("Password", password));
                    continue;
                }
                if (action.equals("write") && noun.equalsIgnoreCase("Error")) {
                    error(ne, params.getOrDefault("ErrorId", "WriteError"), "NotSpecified", unquote(args.trim().split("\\s+-")[0]));
                    return null;
                }
                List<JSONObject> selected = new ArrayList<JSONObject>();
                if (piped != null && !action.equals("get")) {
                    selected.addAll(piped);
                } else {
                    for (int i = 0; i < objects.length(); i++) {
                        JSONObject o = objects.getJSONObject(i);
                        boolean all = true;
                        for (Map.Entry<String, String> p : params.entrySet()) {
                            boolean filter = action.equals("get") ? !p.getKey().equalsIgnoreCase("All") && !p.getKey().equalsIgnoreCase("ResultSize") : p.getKey().equalsIgnoreCase("Identity");
                            if (filter && !matches(o, p.getKey(), p.getValue())) {
                                all = false;
                            }
                        }
                        if (all) {
                            selected.add(o);
                        }
                    }
                }
                switch (action) {
                    case "get":
                        if (selected.isEmpty() && params.containsKey("Identity")) {
                            error(ne, "ManagementObjectNotFoundException", "ObjectNotFound", "The operation couldn't be performed because object '" + params.get("Identity") + "' couldn't be found.");
                            return null;
                        }
                        piped = selected;
                        break;
                    case "set":
                    case "enable":
                    case "disable":
                        // without -Identity and nothing piped in, the cmdlet misses its mandatory parameter and changes nothing
                        // (the organization's settings, nouns ending in Config, are one object and need none); an -Identity that names
                        // no object is not found, as for Get
                        String identity = params.entrySet().stream().filter(e -> e.getKey().equalsIgnoreCase("Identity")).map(Map.Entry::getValue).findFirst().orElse(null);
                        if (piped == null && !noun.toLowerCase().endsWith("config") && identity == null) {
                            error(ne, "MissingMandatoryParameter," + verb, "InvalidArgument", "Cannot process command because of one or more missing mandatory parameters: Identity.");
                            return null;
                        }
                        if (piped == null && identity != null && selected.isEmpty()) {
                            error(ne, "ManagementObjectNotFoundException", "ObjectNotFound", "The operation couldn't be performed because object '" + identity + "' couldn't be found.");
                            return null;
                        }
                        for (JSONObject o : selected) {
                            for (Map.Entry<String, String> p : params.entrySet()) {
                                // Set-Mailbox -Type (Regular, Shared, Room, Equipment) converts the mailbox: its RecipientTypeDetails ("type") tells the kind
                                boolean convert = noun.equalsIgnoreCase("Mailbox") && p.getKey().equalsIgnoreCase("Type");
                                if (!p.getKey().equalsIgnoreCase("Identity")) {
                                    put(o, p.getKey(), convert ? (p.getValue().equalsIgnoreCase("Regular") ? "User" : p.getValue()) + "Mailbox" : p.getValue());
                                }
                            }
                        }
                        changed = true;
                        piped = selected;
                        break;
                    case "new":
                    case "add":
                        JSONObject created = new JSONObject(params);
                        objects.put(created);
                        changed = true;
                        piped = java.util.Collections.singletonList(created);
                        break;
                    case "remove":
                        for (int i = objects.length() - 1; i >= 0; i--) {
                            if (selected.contains(objects.getJSONObject(i))) {
                                objects.remove(i);
                            }
                        }
                        changed = true;
                        piped = new ArrayList<JSONObject>();
                        break;
                    case "search":
                        piped = search(tenant, noun, args, ne);
                        break;
                    default:
                        error(ne, "CommandNotFoundException", "ObjectNotFound", "The term '" + verb + "' is not recognized as the name of a cmdlet, function, script file, or operable program.");
                        return null;
                }
            }
            if (variable != null) {
                variables.put(variable, piped == null ? new ArrayList<JSONObject>() : piped);
            } else {
                rows = piped == null ? rows : piped;
            }
        }
        if (changed) {
            Tenant.save(tenant);
        }
        List<Hashtable> out = new ArrayList<Hashtable>();
        for (JSONObject o : rows) {
            Hashtable<String, Object> row = new ResultRow();
            for (String col : colNames) {
                String v = value(o, col);
                row.put(col, v == null ? "" : v);
            }
            out.add(row);
        }
        return out;
    }

    /**
     * A result row as the library hands it over: a Hashtable of the columns asked, whose text is the row as a
     * JSON object (the callers parse it with new JSONObject(row.toString())); a value that the command itself
     * put in single quotes stays as it is, which the parser reads as that string without its quotes.
     */
    private static final class ResultRow extends Hashtable<String, Object> {

        @Override
        public synchronized String toString() {
            StringBuilder text = new StringBuilder("{");
            for (Map.Entry<String, Object> e : entrySet()) {
                String v = String.valueOf(e.getValue());
                text.append(text.length() > 1 ? "," : "").append(JSONObject.quote(e.getKey())).append(':');
                text.append(v.length() > 1 && v.startsWith("'") && v.endsWith("'") ? v : JSONObject.quote(v));
            }
            return text.append('}').toString();
        }
    }

    /** The parts of a script between the separators that stand outside braces, brackets and quotes. */
    private static List<String> split(String script, char separator) {
        List<String> parts = new ArrayList<String>();
        int depth = 0;
        char quote = 0;
        int start = 0;
        for (int i = 0; i < script.length(); i++) {
            char c = script.charAt(i);
            if (quote != 0) {
                quote = c == quote ? 0 : quote;
            } else if (c == '\'' || c == '"') {
                quote = c;
            } else if (c == '{' || c == '(') {
                depth++;
            } else if (c == '}' || c == ')') {
                depth--;
            } else if (c == separator && depth == 0) {
                parts.add(script.substring(start, i));
                start = i + 1;
            }
        }
        parts.add(script.substring(start));
        return parts;
    }

    /** Search-UnifiedAuditLog: the tenant's audit records (com.calvodex.cloud.AuditLog). */
    private static List<JSONObject> search(JSONObject tenant, String noun, String args, NativeException ne) {
        try {
            return com.calvodex.cloud.AuditLog.search(tenant, noun, args);
        } catch (Exception e) {
            error(ne, "ParameterBindingException", "InvalidArgument", String.valueOf(e.getMessage()));
            return new ArrayList<JSONObject>();
        }
    }

    /** ForEach-Object over the objects piped in: "$_ | Add-Member NoteProperty ('Name') (expression)" adds the property to each (a copy: the tenant is not changed); the output is the objects. */
    private static List<JSONObject> forEach(String body, List<JSONObject> piped) {
        List<JSONObject> out = new ArrayList<JSONObject>();
        Pattern addMember = Pattern.compile("Add-Member\\s+(?:-MemberType\\s+)?NoteProperty\\s+\\(?\\s*'([^']+)'\\s*\\)?\\s+\\((.*)\\)", Pattern.CASE_INSENSITIVE);
        for (JSONObject o : piped) {
            JSONObject copy = new JSONObject(o.toMap());
            for (String statement : split(body, ';')) {
                for (String step : split(statement, '|')) {
                    Matcher m = addMember.matcher(step.replaceAll("\\s+-Force\\s*$", "").trim());
                    if (m.matches()) {
                        StringBuilder text = new StringBuilder();
                        for (String term : split(m.group(2), '+')) {
                            term = term.trim();
                            text.append(term.startsWith("$_.") ? String.valueOf(value(o, term.substring(3))).replace("null", "") : unquote(term));
                        }
                        copy.put(m.group(1), text.toString());
                    }
                }
            }
            out.add(copy);
        }
        return out;
    }

    /**
     * The directory roles of the tenant as MSOnline gives them: the roles that its users hold ("admins" are Global
     * Administrators, which MSOnline calls Company Administrator), and their members.
     */
    private static JSONArray roles(JSONObject tenant, String noun) {
        Map<String, List<String>> members = new java.util.LinkedHashMap<String, List<String>>();
        members.put("Company Administrator", new ArrayList<String>());
        JSONObject admins = tenant.optJSONObject("admins");
        for (String upn : admins == null ? java.util.Collections.<String>emptySet() : admins.keySet()) {
            members.get("Company Administrator").add(upn);
        }
        JSONArray users = tenant.optJSONArray("users");
        for (int i = 0; users != null && i < users.length(); i++) {
            JSONArray held = users.getJSONObject(i).optJSONArray("roles");
            for (int r = 0; held != null && r < held.length(); r++) {
                String role = held.getString(r).equalsIgnoreCase("Global Administrator") ? "Company Administrator" : held.getString(r);
                members.computeIfAbsent(role, k -> new ArrayList<String>());
                if (!members.get(role).contains(users.getJSONObject(i).getString("userPrincipalName"))) {
                    members.get(role).add(users.getJSONObject(i).getString("userPrincipalName"));
                }
            }
        }
        JSONArray out = new JSONArray();
        for (Map.Entry<String, List<String>> role : members.entrySet()) {
            String id = java.util.UUID.nameUUIDFromBytes(role.getKey().getBytes(java.nio.charset.StandardCharsets.UTF_8)).toString();
            if (noun.equalsIgnoreCase("MsolRole")) {
                out.put(new JSONObject().put("Name", role.getKey()).put("ObjectId", id));
            }
            for (int i = 0; noun.equalsIgnoreCase("MsolRoleMember") && i < role.getValue().size(); i++) {
                out.put(new JSONObject().put("EmailAddress", role.getValue().get(i)).put("RoleObjectId", id).put("RoleMemberType", "User"));
            }
        }
        return out;
    }

    private static Hashtable first(List<Hashtable> rows) {
        return rows == null ? null : rows.isEmpty() ? new Hashtable() : rows.get(0);
    }

    private static void send(List<Hashtable> rows, NativeListener listener) {
        for (int i = 0; rows != null && i < rows.size(); i++) {
            listener.updateData(rows.get(i));
        }
    }

    /**
     * Local PowerShell: "reg add 'KEY' [/f] /v NAME /t TYPE /d VALUE [/f]" into the registry, "$v=Get-ItemProperty 'HKCU:KEY'"
     * and "if($v.NAME -ne $null){Remove-ItemProperty -path 'HKCU:KEY' -name NAME -force}" on it, module installs of modules
     * this host has.
     */
    public static void executePSCommand(String command, NativeException ne) {
        Map<String, String> items = new HashMap<String, String>();
        for (String statement : command.split(";")) {
            statement = statement.trim();
            Matcher reg = Pattern.compile("reg add\\s+'([^']+)'(?:\\s+/f)?\\s+/v\\s+(\\S+)(?:\\s+/t\\s+\\S+)?\\s+/d\\s+('[^']*'|\\S+)", Pattern.CASE_INSENSITIVE).matcher(statement);
            Matcher get = Pattern.compile("^\\$(\\w+)\\s*=\\s*Get-ItemProperty\\s+'([^']+)'$", Pattern.CASE_INSENSITIVE).matcher(statement);
            Matcher remove = Pattern.compile("if\\s*\\(\\$(\\w+)\\.(\\w+)\\s+-ne\\s+\\$null\\)\\s*\\{\\s*Remove-ItemProperty\\s+-path\\s+'([^']+)'\\s+-name\\s+(\\w+)[^}]*\\}", Pattern.CASE_INSENSITIVE).matcher(statement);
            if (reg.find()) {
                WindowsHost.writeRegistry(reg.group(1), reg.group(2), unquote(reg.group(3)));
            } else if (get.find()) {
                items.put(get.group(1), registryKey(get.group(2)));
            } else if (remove.lookingAt()) {
                do {
                    if (items.containsKey(remove.group(1)) && WindowsHost.readRegistry(items.get(remove.group(1)), remove.group(2)) != null) {
                        WindowsHost.removeRegistry(registryKey(remove.group(3)), remove.group(4));
                    }
                } while (remove.find());
            } else if (!statement.isEmpty() && !statement.matches("(?i)(Install|Uninstall|Import)-(Module|PackageProvider).*")) {
                error(ne, "CommandNotFoundException", "ObjectNotFound", "The term '" + statement.split("\\s+")[0] + "' is not recognized as the name of a cmdlet, function, script file, or operable program.");
                return;
            }
        }
    }

    /** A PowerShell registry path (HKCU:Software\...) as reg names the key (HKCU\Software\...). */
    private static String registryKey(String path) {
        return path.replaceFirst("^(HK\\w+):\\\\?", "$1\\\\");
    }

    /** Local PowerShell with output: the service health script runs against the cloud stand-in; the other scripts of this product (module checks, TCP checks) need Windows PowerShell, which this host does not run. */
    public static List executePSObjectCommand(String command, String[] colNames, NativeException ne) {
        if (command.contains("/admin/api/servicehealth/")) {
            return serviceHealth(command, colNames, ne);
        }
        error(ne, "CommandNotFoundException", "ObjectNotFound", "Windows PowerShell is not available on this host.");
        return null;
    }

    /** The service health script of the monitoring code, over the Microsoft 365 stand-in (com.calvodex.cloud.ServiceHealth). */
    private static List serviceHealth(String command, String[] colNames, NativeException ne) {
        try {
            return com.calvodex.cloud.ServiceHealth.script(command, colNames);
        } catch (Exception e) {
            error(ne, "WebException", "InvalidOperation", String.valueOf(e.getMessage()));
            return null;
        }
    }

    /** Whether the tenant answers. */
    public static boolean hasInternetConnection(NativeException ne) {
        return Tenant.available();
    }

    public static void executeMSOnlineCommandAsync(String command, String[] colNames, Properties prop, String sessionId, NativeException ne, NativeListener listener) {
        send(session(command, colNames, prop, sessionId, ne), listener);
    }

    public static List executeMSOnlineCommandSyncList(String command, String[] colNames, Properties prop, String sessionId, NativeException ne) {
        return session(command, colNames, prop, sessionId, ne);
    }

    public static Hashtable executeMSOnlineCommandSyncHashTable(String command, String[] colNames, Properties prop, String sessionId, NativeException ne) {
        return first(session(command, colNames, prop, sessionId, ne));
    }

    public static void rmvMSOnlineRunSpaceCache(Properties prop, String sessionId, NativeException ne) {
        SESSIONS.remove(sessionId);
    }

    /** Commands run to their end at once here: there is nothing running to stop. */
    public static void stopMsolOperation(Properties prop, String sessionId, NativeException ne) {
    }

    public static boolean prepareMsolSession(Properties prop, String sessionId, NativeException ne) {
        return open(prop, sessionId, ne);
    }

    public static void executeExchangeCommandAsync(String command, String[] colNames, Properties prop, String sessionId, NativeException ne, NativeListener listener, boolean requiresProxy) {
        send(session(command, colNames, prop, sessionId, ne), listener);
    }

    public static List executeExchangeCommandSyncList(String command, String[] colNames, Properties prop, String sessionId, NativeException ne, boolean requiresProxy) {
        return session(command, colNames, prop, sessionId, ne);
    }

    public static Hashtable executeExchangeCommandSyncHashTable(String command, String[] colNames, Properties prop, String sessionId, NativeException ne, boolean requiresProxy) {
        return first(session(command, colNames, prop, sessionId, ne));
    }

    public static void rmvExchangeRunSpaceCache(Properties prop, String sessionId, NativeException ne) {
        SESSIONS.remove(sessionId);
    }

    public static void stopExchangeOperation(Properties prop, String sessionId, NativeException ne) {
    }

    public static boolean prepareExchangeSession(Properties prop, String sessionId, NativeException ne, boolean requiresProxy) {
        return open(prop, sessionId, ne);
    }

    /** This host's .NET and PowerShell versions from the registry; the modules come installed with it. */
    public static List checkInstallRequirements(NativeException ne) {
        JSONObject env = new JSONObject();
        String release = WindowsHost.readRegistry("SOFTWARE\\Microsoft\\NET Framework Setup\\NDP\\v4\\Full", "Release");
        env.put("dotNetVersion", release != null && Long.parseLong(release.trim()) >= 378389 ? "4.5" : "3.5");
        env.put("PSVersion", String.valueOf(WindowsHost.readRegistry("SOFTWARE\\Microsoft\\PowerShell\\3\\PowerShellEngine", "PowerShellVersion")).split("\\.")[0]);
        env.put("hasMsolModule", true);
        env.put("hasSkypeModule", true);
        env.put("hasAzureADModule", true);
        env.put("hasSignInAssistant", true);
        env.put("msolVersion", "1.1");
        List<Object> list = new ArrayList<Object>();
        list.add(env);
        return list;
    }

    public static boolean authenticateO365User(Properties creds, String sessionId, NativeException ne, boolean requiresProxy, boolean isExchange) {
        return open(creds, sessionId, ne);
    }

    public static void executeAzureADCommandAsync(String command, String[] colNames, Properties prop, String sessionId, NativeException ne, NativeListener listener) {
        send(session(command, colNames, prop, sessionId, ne), listener);
    }

    public static List executeAzureADCommandSyncList(String command, String[] colNames, Properties prop, String sessionId, NativeException ne) {
        return session(command, colNames, prop, sessionId, ne);
    }

    public static Hashtable executeAzureADCommandSyncHashTable(String command, String[] colNames, Properties prop, String sessionId, NativeException ne) {
        return first(session(command, colNames, prop, sessionId, ne));
    }

    public static void rmvAzureADRunSpaceCache(Properties prop, String sessionId, NativeException ne) {
        SESSIONS.remove(sessionId);
    }

    public static void stopAzureADOperation(Properties prop, String sessionId, NativeException ne) {
    }

    public static boolean prepareAzureADSession(Properties prop, String sessionId, NativeException ne) {
        return open(prop, sessionId, ne);
    }

    public static void executeSkypeCommandAsync(String command, String[] colNames, Properties prop, String sessionId, NativeException ne, NativeListener listener, boolean requiresProxy) {
        send(session(command, colNames, prop, sessionId, ne), listener);
    }

    public static List executeSkypeCommandSyncList(String command, String[] colNames, Properties prop, String sessionId, NativeException ne, boolean requiresProxy) {
        return session(command, colNames, prop, sessionId, ne);
    }

    public static void rmvSkypeRunSpaceCache(Properties prop, String sessionId, NativeException ne) {
        SESSIONS.remove(sessionId);
    }

    public static void stopSkypeOperation(Properties prop, String sessionId, NativeException ne) {
    }

    public static boolean prepareSkypeSession(Properties prop, String sessionId, NativeException ne, boolean proxyConfigured) {
        return open(prop, sessionId, ne);
    }
}
