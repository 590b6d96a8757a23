// Stand-in for Microsoft Graph (graph.microsoft.com, v1.0 and beta) and Azure AD Graph
// (graph.windows.net/<tenant>/...): the directory calls of the Office 365 code, computed from the
// tenant data file: organization, domains, users (list, read, create, update, delta), groups, the
// signed-in user and its roles, licences (subscribedSkus), applications (register, read, update,
// add a secret), service principals, directory roles and consent grants, and the users' mail (folders,
// messages and their delta) from the tenant file's mailboxes. Lists take $select,
// $filter (eq, startswith, joined with and), $top with an @odata.nextLink, and delta links.
package com.calvodex.cloud;

import com.sun.net.httpserver.HttpExchange;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONObject;

final class Graph {

    private static final String GLOBAL_ADMIN_TEMPLATE = "62e90394-69f5-4237-9190-012177145e10";

    private static final Pattern EQ = Pattern.compile("(\\w+)\\s+eq\\s+'((?:[^']|'')*)'", Pattern.CASE_INSENSITIVE);

    private static final Pattern STARTS = Pattern.compile("startswith\\((\\w+),\\s*'((?:[^']|'')*)'\\)", Pattern.CASE_INSENSITIVE);

    private Graph() {
    }

    static void handle(HttpExchange exchange, String host) throws IOException {
        String auth = exchange.getRequestHeaders().getFirst("Authorization");
        JSONObject claims = CloudTenant.claims(auth != null && auth.regionMatches(true, 0, "Bearer ", 0, 7) ? auth.substring(7).trim() : null);
        if (claims == null) {
            fail(exchange, 401, "InvalidAuthenticationToken", "Access token is empty or not valid.");
            return;
        }
        String path = exchange.getRequestURI().getPath().replaceAll("/+", "/").replaceAll("/$", "");
        String version = "v1.0";
        if (host.equals("graph.windows.net")) {
            // Azure AD Graph: /<tenant>/<resource>...
            path = path.replaceFirst("^/[^/]+", "");
        } else {
            Matcher m = Pattern.compile("^/(v1\\.0|beta)(/.*)?$").matcher(path);
            if (!m.matches()) {
                fail(exchange, 400, "BadRequest", "Invalid version.");
                return;
            }
            version = m.group(1);
            path = m.group(2) == null ? "" : m.group(2);
        }
        String base = "https://" + host + "/" + version;
        Map<String, String> query = CloudStandIn.params(exchange.getRequestURI().getRawQuery());
        String method = exchange.getRequestMethod();
        JSONObject body = "POST".equals(method) || "PATCH".equals(method) ? new JSONObject(emptyAsObject(CloudStandIn.body(exchange))) : null;
        JSONObject tenant = CloudTenant.load();
        String[] seg = path.substring(path.isEmpty() ? 0 : 1).split("/");
        String me = claims.optString("upn", null);
        if (seg[0].equals("me")) {
            if (me == null) {
                fail(exchange, 400, "BadRequest", "/me request is only valid with delegated authentication flow.");
                return;
            }
            String[] withId = new String[seg.length + 1];
            withId[0] = "users";
            withId[1] = me;
            System.arraycopy(seg, 1, withId, 2, seg.length - 1);
            seg = withId;
        }
        String resource = seg[0];
        switch (resource) {
            case "organization":
                JSONObject org = tenant.optJSONObject("organization") == null ? new JSONObject() : tenant.getJSONObject("organization");
                JSONArray verified = new JSONArray();
                for (Object d : CloudTenant.list(tenant, "domains")) {
                    JSONObject domain = (JSONObject) d;
                    verified.put(new JSONObject().put("name", domain.getString("id")).put("isInitial", domain.optBoolean("isInitial")).put("isDefault", domain.optBoolean("isDefault")));
                }
                JSONObject o = new JSONObject().put("id", CloudTenant.tenantId(tenant)).put("displayName", org.optString("name", CloudTenant.initialDomain(tenant)))
                        .put("verifiedDomains", verified);
                list(exchange, base, "organization", new JSONArray().put(o), query);
                return;
            case "domains":
                JSONArray domains = new JSONArray();
                for (Object d : CloudTenant.list(tenant, "domains")) {
                    JSONObject domain = new JSONObject(d.toString());
                    domain.put("isVerified", domain.optBoolean("isVerified", true)).put("isDefault", domain.optBoolean("isDefault")).put("isInitial", domain.optBoolean("isInitial"))
                            .put("authenticationType", domain.optString("authenticationType", "Managed"));
                    // the password policy (null where the file gives none); Azure AD Graph names the domain by name
                    for (String policy : new String[] {"passwordValidityPeriodInDays", "passwordNotificationWindowInDays"}) {
                        domain.put(policy, domain.has(policy) ? domain.get(policy) : JSONObject.NULL);
                    }
                    if (host.equals("graph.windows.net")) {
                        domain.put("name", domain.getString("id"));
                    }
                    domains.put(domain);
                }
                list(exchange, base, "domains", domains, query);
                return;
            case "subscribedSkus":
                list(exchange, base, "subscribedSkus", CloudTenant.list(tenant, "subscribedSkus"), query);
                return;
            case "users":
            case "groups":
            case "applications":
            case "servicePrincipals":
            case "oauth2PermissionGrants":
            case "directoryRoles":
                directory(exchange, tenant, base, seg, method, body, query);
                return;
            default:
                fail(exchange, 400, "BadRequest", "Resource not found for the segment '" + resource + "'.");
        }
    }

    private static void directory(HttpExchange exchange, JSONObject tenant, String base, String[] seg, String method, JSONObject body,
            Map<String, String> query) throws IOException {
        String resource = seg[0];
        JSONArray all = resource.equals("directoryRoles") ? roles(tenant) : CloudTenant.list(tenant, resource);
        if (seg.length == 1 || seg[1].equals("delta")) {
            if ("POST".equals(method)) {
                // A new user is stored here without the checks Graph makes for required properties
                // such as displayName, mailNickname, accountEnabled and passwordProfile; only a
                // repeated userPrincipalName is refused.
                if (resource.equals("users") && CloudTenant.user(tenant, body.optString("userPrincipalName")) != null) {
                    fail(exchange, 400, "Request_BadRequest", "Another object with the same value for property userPrincipalName already exists.");
                    return;
                }
                JSONObject created = created(tenant, resource, body);
                all.put(created);
                CloudTenant.save(tenant);
                CloudStandIn.reply(exchange, 201, "application/json", shown(created, null).toString());
                return;
            }
            // Deleted objects never appear in a delta answer in this stub, unlike Graph, which
            // lists them with an @removed annotation. An object with no modified stamp counts as
            // 0, so it is never returned once a token is given.
            if (seg.length > 1 && query.containsKey("$deltatoken")) {
                // a delta link answers the objects changed since the link was given
                long since = Long.parseLong(query.get("$deltatoken"));
                JSONArray changed = new JSONArray();
                for (Object x : all) {
                    if (((JSONObject) x).optLong("modified", 0) > since) {
                        changed.put(x);
                    }
                }
                all = changed;
            }
            list(exchange, base, resource + (seg.length > 1 ? "/delta" : ""), all, query);
            return;
        }
        JSONObject object = null;
        for (Object x : all) {
            JSONObject candidate = (JSONObject) x;
            if (seg[1].equalsIgnoreCase(candidate.optString("id")) || seg[1].equalsIgnoreCase(candidate.optString("userPrincipalName"))
                    || seg[1].equalsIgnoreCase(candidate.optString("appId")) || seg[1].equalsIgnoreCase(candidate.optString("objectId"))) {
                object = candidate;
            }
        }
        if (object == null && resource.equals("users")) {
            object = CloudTenant.user(tenant, seg[1]);
        }
        if (object == null) {
            fail(exchange, 404, "Request_ResourceNotFound", "Resource '" + seg[1] + "' does not exist or one of its queried reference-property objects are not present.");
            return;
        }
        String sub = seg.length > 2 ? seg[2] : "";
        for (String known : new String[] {"memberOf", "appRoleAssignments", "addPassword", "members", "mailFolders", "messages"}) {
            sub = sub.equalsIgnoreCase(known) ? known : sub;
        }
        if (sub.equals("memberOf")) {
            JSONArray member = memberOf(tenant, object);
            for (int i = 0; base.contains("graph.windows.net") && i < member.length(); i++) {
                // Azure AD Graph's form: its type name, and the global admin role under its older name
                JSONObject o = member.getJSONObject(i);
                boolean role = o.getString("@odata.type").endsWith("directoryRole");
                o.put("odata.type", role ? "Microsoft.DirectoryServices.DirectoryRole" : "Microsoft.DirectoryServices.Group").put("objectType", role ? "Role" : "Group");
                if (GLOBAL_ADMIN_TEMPLATE.equals(o.optString("roleTemplateId"))) {
                    o.put("displayName", "Company Administrator");
                }
            }
            list(exchange, base, resource + "/" + seg[1] + "/memberOf", member, query);
        } else if (sub.equals("appRoleAssignments")) {
            list(exchange, base, resource + "/" + seg[1] + "/appRoleAssignments", object.optJSONArray("appRoleAssignments") == null ? new JSONArray() : object.getJSONArray("appRoleAssignments"), query);
        } else if (sub.equals("addPassword") && "POST".equals(method)) {
            JSONObject cred = new JSONObject().put("keyId", UUID.randomUUID().toString()).put("secretText", UUID.randomUUID().toString().replace("-", "") + "~S")
                    .put("displayName", body.optJSONObject("passwordCredential") == null ? null : body.getJSONObject("passwordCredential").optString("displayName", null));
            if (!object.has("passwordCredentials")) {
                object.put("passwordCredentials", new JSONArray());
            }
            object.getJSONArray("passwordCredentials").put(cred);
            touch(object);
            CloudTenant.save(tenant);
            CloudStandIn.reply(exchange, 200, "application/json", cred.toString());
        } else if (sub.equals("members") && resource.equals("groups") && "GET".equals(method)) {
            list(exchange, base, resource + "/" + seg[1] + "/members", members(tenant, object), query);
        } else if (sub.equalsIgnoreCase("manager") && resource.equals("users") && "GET".equals(method)) {
            // the user's manager (the file's "manager": the manager's id or upn), 404 where the user has none
            JSONObject manager = object.has("manager") ? CloudTenant.user(tenant, object.getString("manager")) : null;
            if (manager == null) {
                fail(exchange, 404, "Request_ResourceNotFound", "Resource 'manager' does not exist or one of its queried reference-property objects are not present.");
                return;
            }
            JSONObject answer = shown(manager, query.get("$select")).put("@odata.type", "#microsoft.graph.user");
            answer.put("@odata.context", base + "/$metadata#directoryObjects/$entity");
            CloudStandIn.reply(exchange, 200, "application/json", answer.toString());
        } else if (sub.equals("members") && seg.length > 3 && "POST".equals(method)) {
            // a directory role gets a member: the service principal or user of @odata.id
            String member = body.optString("@odata.id").replaceFirst(".*/", "");
            JSONObject principal = find(CloudTenant.list(tenant, "servicePrincipals"), member);
            JSONObject target = principal != null ? principal : CloudTenant.user(tenant, member);
            if (target == null) {
                fail(exchange, 404, "Request_ResourceNotFound", "Resource '" + member + "' does not exist.");
                return;
            }
            if (!target.has("roles")) {
                target.put("roles", new JSONArray());
            }
            target.getJSONArray("roles").put(object.getString("displayName"));
            CloudTenant.save(tenant);
            CloudStandIn.reply(exchange, 204, "application/json", "");
        } else if ((sub.equals("mailFolders") || sub.equals("messages")) && resource.equals("users")) {
            mail(exchange, tenant, base, seg, object, query);
        } else if (sub.isEmpty() && "PATCH".equals(method)) {
            for (String key : body.keySet()) {
                object.put(key, body.get(key));
            }
            touch(object);
            CloudTenant.save(tenant);
            CloudStandIn.reply(exchange, 204, "application/json", "");
        } else if (sub.isEmpty() && "DELETE".equals(method)) {
            for (int i = 0; i < all.length(); i++) {
                if (all.get(i) == object) {
                    all.remove(i);
                    break;
                }
            }
            CloudTenant.save(tenant);
            CloudStandIn.reply(exchange, 204, "application/json", "");
        } else if (sub.isEmpty()) {
            JSONObject answer = shown(object, query.get("$select"));
            answer.put("@odata.context", base + "/$metadata#" + resource + "/$entity");
            CloudStandIn.reply(exchange, 200, "application/json", answer.toString());
        } else {
            fail(exchange, 400, "BadRequest", "Resource not found for the segment '" + sub + "'.");
        }
    }

    /**
     * The user's mailbox (the tenant file's mailbox of its user principal name, as the Exchange stand-in reads it):
     * mailFolders, a folder (by id, or a well-known name such as recoverableitemsdeletions, which every mailbox has),
     * a folder's messages and their delta, a message and its attachments, each item in Graph's message form.
     */
    private static void mail(HttpExchange exchange, JSONObject tenant, String base, String[] seg, JSONObject user, Map<String, String> query) throws IOException {
        JSONObject mailbox = com.calvodex.winhost.Tenant.mailbox(tenant, user.optString("userPrincipalName", seg[1]));
        JSONArray folders = new JSONArray();
        JSONArray messages = new JSONArray();
        for (int i = 0; mailbox != null && mailbox.optJSONArray("folders") != null && i < mailbox.getJSONArray("folders").length(); i++) {
            JSONObject f = mailbox.getJSONArray("folders").getJSONObject(i);
            JSONArray items = f.optJSONArray("items") == null ? new JSONArray() : f.getJSONArray("items");
            folders.put(new JSONObject().put("id", f.getString("FOLDER_ID")).put("displayName", f.optString("DISPLAY_NAME"))
                    .put("parentFolderId", f.optString("PARENT_FOLDER_ID", null)).put("totalItemCount", items.length()));
            for (int j = 0; j < items.length(); j++) {
                messages.put(message(items.getJSONObject(j), f.getString("FOLDER_ID")));
            }
        }
        String path = String.join("/", seg);
        if (seg[2].equals("mailFolders") && seg.length == 3) {
            list(exchange, base, path, folders, query);
            return;
        }
        JSONObject found = null;
        for (Object x : seg[2].equals("mailFolders") ? folders : messages) {
            JSONObject candidate = (JSONObject) x;
            if (seg[3].equalsIgnoreCase(candidate.getString("id")) || seg[3].equalsIgnoreCase(candidate.optString("displayName").replace(" ", ""))) {
                found = candidate;
            }
        }
        if (found == null && seg[2].equals("mailFolders") && seg[3].equalsIgnoreCase("recoverableitemsdeletions")) {
            // The deletions folder is made up when the mailbox has none. Its item count is fixed
            // at zero whatever the mailbox holds.
            found = new JSONObject().put("id", seg[3]).put("displayName", "Deletions").put("totalItemCount", 0);
        }
        if (mailbox == null || found == null) {
            fail(exchange, 404, "ErrorItemNotFound", "The specified object was not found in the store.");
            return;
        }
        if (seg.length == 4) {
            CloudStandIn.reply(exchange, 200, "application/json", found.put("@odata.context", base + "/$metadata#" + path + "/$entity").toString());
        } else if (seg[2].equals("messages") && seg[4].equals("attachments")) {
            list(exchange, base, path, new JSONArray(), query);
        } else {
            // a folder's messages; their delta link answers the messages changed since it was given
            JSONArray inFolder = new JSONArray();
            for (Object x : messages) {
                JSONObject m = (JSONObject) x;
                if (m.getString("parentFolderId").equals(found.getString("id"))
                        && (!query.containsKey("$deltatoken") || m.optLong("modified", 0) > Long.parseLong(query.get("$deltatoken")))) {
                    inFolder.put(m);
                }
            }
            list(exchange, base, path, inFolder, query);
        }
    }

    /** A mailbox item of the tenant file (ITEM_ID, Subject, Body, From, To, DateTimeReceived "dd-MM-yyyy HH:mm:ss", Importance) as a Graph message. */
    private static JSONObject message(JSONObject item, String folderId) {
        String received = item.has("DateTimeReceived")
                ? java.time.LocalDateTime.parse(item.getString("DateTimeReceived"), java.time.format.DateTimeFormatter.ofPattern("dd-MM-yyyy HH:mm:ss")).toInstant(java.time.ZoneOffset.UTC).toString()
                : null;
        String body = item.optString("Body", "");
        JSONArray to = new JSONArray();
        for (String address : item.optString("To", "").split("[,;]")) {
            if (!address.isBlank()) {
                to.put(new JSONObject().put("emailAddress", new JSONObject().put("address", address.trim())));
            }
        }
        // The body's contentType is fixed to text and isDraft to false. internetMessageId is built
        // from the item id, not taken from the mail.
        JSONObject message = new JSONObject().put("id", item.getString("ITEM_ID")).put("internetMessageId", "<" + item.getString("ITEM_ID") + "@stand-in>")
                .put("subject", item.optString("Subject", "")).put("bodyPreview", body.length() > 255 ? body.substring(0, 255) : body)
                .put("body", new JSONObject().put("contentType", "text").put("content", body)).put("toRecipients", to)
                .put("from", new JSONObject().put("emailAddress", new JSONObject().put("address", item.optString("From", ""))))
                .put("receivedDateTime", received).put("createdDateTime", received).put("sentDateTime", received).put("parentFolderId", folderId)
                .put("hasAttachments", false).put("isRead", item.optBoolean("IsRead")).put("isDraft", false)
                .put("importance", item.optString("Importance", "normal")).put("lastModifiedDateTime", received);
        if (item.has("modified")) {
            message.put("modified", item.get("modified"));
        }
        return message;
    }

    /** A new directory object as Graph makes it from the posted one. */
    private static JSONObject created(JSONObject tenant, String resource, JSONObject body) {
        JSONObject object = new JSONObject(body.toString()).put("id", UUID.randomUUID().toString()).put("createdDateTime", java.time.Instant.now().toString());
        // Azure AD Graph names the id objectId
        object.put("objectId", object.getString("id"));
        if (resource.equals("applications")) {
            object.put("appId", UUID.randomUUID().toString()).put("passwordCredentials", new JSONArray());
        } else if (resource.equals("users")) {
            JSONObject profile = body.optJSONObject("passwordProfile");
            object.put("password", profile == null ? null : profile.optString("password", null)).remove("passwordProfile");
        } else if (resource.equals("servicePrincipals")) {
            JSONObject app = CloudTenant.application(tenant, body.optString("appId"));
            object.put("displayName", app == null ? null : app.optString("displayName", null)).put("appRoleAssignments", new JSONArray());
        }
        touch(object);
        return object;
    }

    /** The admin's consent: the service principal of the app (made when missing) gets the app's permissions. */
    static void grantConsent(JSONObject tenant, JSONObject app) {
        JSONObject principal = null;
        for (Object p : CloudTenant.list(tenant, "servicePrincipals")) {
            if (app.getString("appId").equalsIgnoreCase(((JSONObject) p).optString("appId"))) {
                principal = (JSONObject) p;
            }
        }
        if (principal == null) {
            principal = created(tenant, "servicePrincipals", new JSONObject().put("appId", app.getString("appId")));
            CloudTenant.list(tenant, "servicePrincipals").put(principal);
        }
        JSONArray assignments = new JSONArray();
        JSONArray granted = new JSONArray();
        JSONArray required = app.optJSONArray("requiredResourceAccess");
        for (int i = 0; required != null && i < required.length(); i++) {
            JSONArray access = required.getJSONObject(i).optJSONArray("resourceAccess");
            for (int j = 0; access != null && j < access.length(); j++) {
                JSONObject permission = access.getJSONObject(j);
                if ("Role".equalsIgnoreCase(permission.optString("type"))) {
                    assignments.put(new JSONObject().put("id", UUID.randomUUID().toString()).put("appRoleId", permission.getString("id"))
                            .put("principalId", principal.getString("id")).put("resourceId", required.getJSONObject(i).optString("resourceAppId")));
                    granted.put(permission.getString("id"));
                }
            }
        }
        principal.put("appRoleAssignments", assignments);
        app.put("grantedRoles", granted);
        CloudTenant.list(tenant, "oauth2PermissionGrants").put(new JSONObject().put("id", UUID.randomUUID().toString()).put("clientId", principal.getString("id"))
                .put("consentType", "AllPrincipals").put("scope", "Directory.AccessAsUser.All"));
    }

    /** The directory roles that the users and service principals of the tenant hold. */
    private static JSONArray roles(JSONObject tenant) {
        JSONArray roles = new JSONArray();
        java.util.Set<String> names = new java.util.TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        names.add("Global Administrator");
        for (String list : new String[] {"users", "servicePrincipals"}) {
            for (Object x : CloudTenant.list(tenant, list)) {
                JSONArray held = ((JSONObject) x).optJSONArray("roles");
                for (int i = 0; held != null && i < held.length(); i++) {
                    names.add(held.getString(i));
                }
            }
        }
        for (String name : names) {
            // Roles other than Global Administrator get an id hashed from their name, not the
            // fixed role template ids that Graph uses. The same value also serves as both id and
            // roleTemplateId, which Graph keeps apart.
            String template = name.equalsIgnoreCase("Global Administrator") ? GLOBAL_ADMIN_TEMPLATE : UUID.nameUUIDFromBytes(name.getBytes(StandardCharsets.UTF_8)).toString();
            roles.put(new JSONObject().put("@odata.type", "#microsoft.graph.directoryRole").put("id", template).put("roleTemplateId", template).put("displayName", name));
        }
        return roles;
    }

    /** The roles and groups that the object is a member of. */
    private static JSONArray memberOf(JSONObject tenant, JSONObject object) {
        JSONArray answer = new JSONArray();
        JSONArray held = object.optJSONArray("roles");
        for (Object r : roles(tenant)) {
            for (int i = 0; held != null && i < held.length(); i++) {
                if (held.getString(i).equalsIgnoreCase(((JSONObject) r).getString("displayName"))) {
                    answer.put(r);
                }
            }
        }
        for (Object g : CloudTenant.list(tenant, "groups")) {
            JSONArray members = ((JSONObject) g).optJSONArray("members");
            for (int i = 0; members != null && i < members.length(); i++) {
                if (members.getString(i).equalsIgnoreCase(object.optString("id")) || members.getString(i).equalsIgnoreCase(object.optString("userPrincipalName"))) {
                    answer.put(new JSONObject(g.toString()).put("@odata.type", "#microsoft.graph.group"));
                }
            }
        }
        return answer;
    }

    /** The group's members (the file's "members": user or group ids or upns) as directory objects. */
    private static JSONArray members(JSONObject tenant, JSONObject group) {
        JSONArray answer = new JSONArray();
        JSONArray members = group.optJSONArray("members");
        for (int i = 0; members != null && i < members.length(); i++) {
            JSONObject user = CloudTenant.user(tenant, members.getString(i));
            JSONObject member = user != null ? user : find(CloudTenant.list(tenant, "groups"), members.getString(i));
            if (member != null) {
                answer.put(new JSONObject(member.toString()).put("@odata.type", user != null ? "#microsoft.graph.user" : "#microsoft.graph.group"));
            }
        }
        return answer;
    }

    private static JSONObject find(JSONArray all, String id) {
        for (Object x : all) {
            if (id.equalsIgnoreCase(((JSONObject) x).optString("id"))) {
                return (JSONObject) x;
            }
        }
        return null;
    }

    private static void touch(JSONObject object) {
        object.put("modified", System.currentTimeMillis());
    }

    /** The object as Graph shows it: no password or secrets, only the $select properties when given. */
    private static JSONObject shown(JSONObject object, String select) {
        JSONObject shown = new JSONObject();
        for (String key : object.keySet()) {
            if (!key.equals("password") && !key.equals("modified") && !key.equals("roles") && !key.equals("members") && !key.equals("grantedRoles") && !key.equals("manager")) {
                shown.put(key, object.get(key));
            }
        }
        if (shown.has("passwordCredentials")) {
            JSONArray creds = new JSONArray();
            for (Object c : shown.getJSONArray("passwordCredentials")) {
                creds.put(new JSONObject(c.toString()).put("secretText", JSONObject.NULL).put("value", JSONObject.NULL));
            }
            shown.put("passwordCredentials", creds);
        }
        if (select != null && !select.isBlank()) {
            JSONObject only = new JSONObject();
            for (String key : select.split(",")) {
                only.put(key.trim(), shown.has(key.trim()) ? shown.get(key.trim()) : JSONObject.NULL);
            }
            if (!only.has("id") && shown.has("id")) {
                only.put("id", shown.get("id"));
            }
            return only;
        }
        return shown;
    }

    /** A page of a collection after $filter, with $select, $top and $skiptoken, and the next or delta link. */
    private static void list(HttpExchange exchange, String base, String path, JSONArray all, Map<String, String> query) throws IOException {
        JSONArray matched = new JSONArray();
        for (Object x : all) {
            if (matches((JSONObject) x, query.get("$filter"))) {
                matched.put(x);
            }
        }
        int top = query.containsKey("$top") ? Integer.parseInt(query.get("$top")) : 100;
        // $skiptoken is a plain item offset here, and the delta token is a time in milliseconds.
        // Graph's tokens for both are opaque strings.
        int skip = query.containsKey("$skiptoken") ? Integer.parseInt(query.get("$skiptoken")) : 0;
        JSONArray page = new JSONArray();
        for (int i = skip; i < matched.length() && i < skip + top; i++) {
            page.put(shown(matched.getJSONObject(i), query.get("$select")));
        }
        JSONObject answer = new JSONObject().put("@odata.context", base + "/$metadata#" + path).put("value", page);
        StringBuilder rest = new StringBuilder();
        for (Map.Entry<String, String> e : query.entrySet()) {
            if (!e.getKey().equals("$skiptoken") && !e.getKey().equals("$deltatoken")) {
                rest.append('&').append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8)).append('=').append(URLEncoder.encode(e.getValue(), StandardCharsets.UTF_8));
            }
        }
        if (skip + top < matched.length()) {
            answer.put("@odata.nextLink", base + "/" + path + "?$skiptoken=" + (skip + top) + rest);
        } else if (path.endsWith("/delta")) {
            answer.put("@odata.deltaLink", base + "/" + path + "?$deltatoken=" + System.currentTimeMillis() + rest);
        }
        CloudStandIn.reply(exchange, 200, "application/json", answer.toString());
    }

    /** The $filter forms that the code sends: name eq 'value' and startswith(name,'value'), joined by and. */
    private static boolean matches(JSONObject object, String filter) {
        if (filter == null || filter.isBlank()) {
            return true;
        }
        for (String term : filter.split("(?i)\\s+and\\s+")) {
            Matcher eq = EQ.matcher(term.trim());
            Matcher starts = STARTS.matcher(term.trim());
            if (eq.matches()) {
                if (!eq.group(2).replace("''", "'").equalsIgnoreCase(object.optString(eq.group(1), null))) {
                    return false;
                }
            } else if (starts.matches()) {
                String value = object.optString(starts.group(1), "");
                if (!value.toLowerCase().startsWith(starts.group(2).replace("''", "'").toLowerCase())) {
                    return false;
                }
            } else {
                // A term of any other form makes the object fail to match, so such a filter yields
                // an empty page with status 200. Graph evaluates further operators such as ne and
                // in, and it rejects a filter it cannot parse.
                return false;
            }
        }
        return true;
    }

    private static String emptyAsObject(String body) {
        return body.isBlank() ? "{}" : body;
    }

    private static void fail(HttpExchange exchange, int status, String code, String message) throws IOException {
        JSONObject error = new JSONObject().put("error", new JSONObject().put("code", code).put("message", message)
                .put("innerError", new JSONObject().put("request-id", UUID.randomUUID().toString()).put("date", java.time.Instant.now().toString())));
        CloudStandIn.reply(exchange, status, "application/json", error.toString());
    }
}
