// Stand-in for the Microsoft 365 unified audit log as Exchange Online's Search-UnifiedAuditLog cmdlet
// answers it: the records of the tenant file's "auditRecords" (in the audit log's common schema: Id,
// RecordType, CreationTime, Operation, UserId, Workload, ClientIP, ResultStatus, ...) whose
// CreationTime lies between -StartDate and -EndDate and whose RecordType, Operation and UserId match
// -RecordType, -Operations and -UserIds when given, newest first, each as the cmdlet's row: Identity,
// RecordType, CreationDate (epoch milliseconds, as the native library hands dates over), UserIds,
// Operations, AuditData (the record as JSON), ResultIndex and ResultCount.
package com.calvodex.cloud;

import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.time.OffsetDateTime;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.TimeZone;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONArray;
import org.json.JSONObject;

public final class AuditLog {

    private static final Pattern DATE = Pattern.compile("-(StartDate|EndDate)\\s+(\\(Get-Date\\)(?:\\.AddDays\\((-?\\d+)\\))?|\\(?\\s*\\[DateTime\\]'([^']+)'\\)?|'([^']+)')",
            Pattern.CASE_INSENSITIVE);

    private static final Pattern LIST = Pattern.compile("-(RecordType|Operations|UserIds)\\s+((?:'[^']*'|[^\\s,'-][^\\s,]*)(?:\\s*,\\s*(?:'[^']*'|[^\\s,'-][^\\s,]*))*)",
            Pattern.CASE_INSENSITIVE);

    private AuditLog() {
    }

    /** Search-&lt;noun&gt; with these parameters (the cmdlet's text after its name): the rows of Search-UnifiedAuditLog, none for another noun. */
    public static List<JSONObject> search(JSONObject tenant, String noun, String args) throws Exception {
        List<JSONObject> rows = new ArrayList<JSONObject>();
        if (!noun.equalsIgnoreCase("UnifiedAuditLog")) {
            return rows;
        }
        long start = 0;
        long end = Long.MAX_VALUE;
        Matcher date = DATE.matcher(args);
        while (date.find()) {
            long at = date.group(4) != null ? parse(date.group(4).replaceFirst("(?i)\\s*[AP]M$", ""), "MM/dd/yyyy HH:mm:ss")
                    : date.group(5) != null ? parse(date.group(5), "MM/dd/yyyy")
                    : System.currentTimeMillis() + (date.group(3) == null ? 0 : Long.parseLong(date.group(3)) * 86400000L);
            if (date.group(1).equalsIgnoreCase("StartDate")) {
                start = at;
            } else {
                end = at;
            }
        }
        JSONObject wanted = new JSONObject();
        Matcher list = LIST.matcher(args);
        while (list.find()) {
            wanted.put(list.group(1).toLowerCase(), new JSONArray(Arrays.asList(list.group(2).replace("'", "").split("\\s*,\\s*"))));
        }
        JSONArray records = CloudTenant.list(tenant, "auditRecords");
        for (int i = 0; i < records.length(); i++) {
            JSONObject record = records.getJSONObject(i);
            long created = OffsetDateTime.parse(record.getString("CreationTime")).toInstant().toEpochMilli();
            if (created < start || created > end || !in(wanted, "recordtype", record.optString("RecordType")) || !in(wanted, "operations", record.optString("Operation"))
                    || !in(wanted, "userids", record.optString("UserId"))) {
                continue;
            }
            // a record written without an Id gets one from its content, the same at each search
            String id = record.optString("Id", UUID.nameUUIDFromBytes(record.toString().getBytes(StandardCharsets.UTF_8)).toString());
            rows.add(new JSONObject().put("Identity", id).put("RecordType", record.optString("RecordType")).put("CreationDate", String.valueOf(created))
                    .put("UserIds", record.optString("UserId")).put("Operations", record.optString("Operation")).put("AuditData", record.toString()));
        }
        rows.sort((a, b) -> Long.compare(Long.parseLong(b.getString("CreationDate")), Long.parseLong(a.getString("CreationDate"))));
        for (int i = 0; i < rows.size(); i++) {
            rows.get(i).put("ResultIndex", String.valueOf(i + 1)).put("ResultCount", String.valueOf(rows.size()));
        }
        return rows;
    }

    private static boolean in(JSONObject wanted, String name, String value) {
        JSONArray values = wanted.optJSONArray(name);
        for (int i = 0; values != null && i < values.length(); i++) {
            if (values.getString(i).equalsIgnoreCase(value)) {
                return true;
            }
        }
        return values == null;
    }

    private static long parse(String text, String pattern) throws Exception {
        SimpleDateFormat format = new SimpleDateFormat(pattern);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format.parse(text.trim()).getTime();
    }
}
