package com.calvodex;

import com.adventnet.mfw.Starter;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.net.CookieManager;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import org.json.JSONObject;

/** Starts the program once per test run as run.sh does (on a free port, a fresh home folder) and calls it over HTTP. */
public final class ProgramRunning {

    private static int port;

    private static final HttpClient CLIENT = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();

    private ProgramRunning() {
    }

    public static synchronized void start() throws Exception {
        if (port != 0) {
            return;
        }
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        System.setProperty("http.port", String.valueOf(port));
        try (ServerSocket socket = new ServerSocket(0)) {
            System.setProperty("vim.https.port", String.valueOf(socket.getLocalPort()));
        }
        Path home = Files.createTempDirectory("calvodex-home");
        for (String shipped : new String[] {"conf/product.conf", "resources/rmp/ApplicationResources.properties", "conf/es/templates.xml",
                "ES/config/elasticsearch.yml", "elasticsearch/config/ADSFElasticSearch.properties", "src/main/webapp/WEB-INF/web.xml", "conf/ad/corp.test.ldif",
                "conf/jrxml/Office365Reports.xml"}) {
            Files.createDirectories(home.resolve(shipped).getParent());
            Files.copy(Path.of(shipped), home.resolve(shipped));
        }
        System.setProperty("home.dir", home.toString());
        // the domain corp.test of the Active Directory stand-in (its DC's name is in the JVM's hosts file)
        System.setProperty("ad.ldif", "conf/ad/corp.test.ldif");
        // the rows of an earlier test run go, so that the tests' fixed ids are free again
        try (java.sql.Connection c = java.sql.DriverManager.getConnection(Starter.getSetting("db.url"), Starter.getSetting("db.user"),
                Starter.getSetting("db.password"))) {
            c.createStatement().execute("drop owned by current_user");
        }
        Starter.start();
        Runtime.getRuntime().addShutdownHook(new Thread(Starter::stop));
        HttpResponse<String> login = post("/j_security_check", "j_username=admin&j_password=admin");
        if (login.statusCode() != 302) {
            throw new IllegalStateException("The default admin cannot log in: " + login.statusCode());
        }
    }

    /** GET of a path of the program; the session cookies of earlier calls go along. */
    public static HttpResponse<String> get(String path) throws IOException, InterruptedException {
        return CLIENT.send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + path)).build(), HttpResponse.BodyHandlers.ofString());
    }

    /** Runs SQL on the program's database (test rows in, test rows out). */
    public static void sql(String sql, Object... values) throws Exception {
        try (java.sql.Connection c = com.adventnet.db.api.RelationalAPI.getInstance().getConnection();
                java.sql.PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            ps.execute();
        }
    }

    /** The first column of the first row of a query on the program's database, or null. */
    public static Object value(String sql, Object... values) throws Exception {
        try (java.sql.Connection c = com.adventnet.db.api.RelationalAPI.getInstance().getConnection();
                java.sql.PreparedStatement ps = c.prepareStatement(sql)) {
            for (int i = 0; i < values.length; i++) {
                ps.setObject(i + 1, values[i]);
            }
            try (java.sql.ResultSet rs = ps.executeQuery()) {
                return rs.next() ? rs.getObject(1) : null;
            }
        }
    }

    /**
     * Puts the task on a daily schedule that starts in 3 s, with the task inputs given as name, value pairs,
     * and waits (a minute at most) for the task engine's audited run; gives the run's status.
     */
    public static String runThroughEngine(long scheduleId, String scheduleName, String taskName, String... inputs) throws Exception {
        sql("insert into \"schedule\" (\"schedule_id\", \"schedule_name\") values (?, ?)", scheduleId, scheduleName);
        sql("insert into \"periodic\" (\"schedule_id\", \"start_date\", \"time_period\", \"unit_of_time\") values (?, ?, 1, 'days')",
                scheduleId, new java.sql.Timestamp(System.currentTimeMillis() + 3000));
        new com.adventnet.taskengine.Scheduler().scheduleTask(scheduleName, taskName, null);
        for (int i = 0; i + 1 < inputs.length; i += 2) {
            sql("insert into \"default_task_input\" (\"instance_id\", \"variable_name\", \"variable_value\") select \"instance_id\", ?, ? from \"task_input\" where \"schedule_id\" = ?",
                    inputs[i], inputs[i + 1], scheduleId);
        }
        long end = System.currentTimeMillis() + 60_000;
        while (System.currentTimeMillis() < end) {
            Object status = value("select \"status\" from \"schedule_audit\" where \"schedule_id\" = ? and \"status\" is not null", scheduleId);
            if (status != null) {
                return status.toString();
            }
            Thread.sleep(200);
        }
        throw new AssertionError("The task engine did not run " + taskName + " within a minute");
    }

    /** GET (no form) or POST of a form to a path of the program through the test's own client, whose session is apart from the shared one. */
    public static HttpResponse<String> send(HttpClient client, String path, String form) throws IOException, InterruptedException {
        HttpRequest.Builder request = HttpRequest.newBuilder(URI.create("http://localhost:" + port + path));
        if (form != null) {
            request.header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form));
        }
        return client.send(request.build(), HttpResponse.BodyHandlers.ofString());
    }

    /** POST of a multipart form with one file to a path of the program. */
    public static HttpResponse<String> upload(String path, String field, String fileName, String content) throws IOException, InterruptedException {
        String boundary = "calvodex" + System.nanoTime();
        String body = "--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + field + "\"; filename=\"" + fileName
                + "\"\r\nContent-Type: application/octet-stream\r\n\r\n" + content + "\r\n--" + boundary + "--\r\n";
        return CLIENT.send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + path))
                .header("Content-Type", "multipart/form-data; boundary=" + boundary)
                .POST(HttpRequest.BodyPublishers.ofString(body)).build(), HttpResponse.BodyHandlers.ofString());
    }

    /** POST of a form to a path of the program. */
    public static HttpResponse<String> post(String path, String form) throws IOException, InterruptedException {
        return CLIENT.send(HttpRequest.newBuilder(URI.create("http://localhost:" + port + path))
                .header("Content-Type", "application/x-www-form-urlencoded")
                .POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
    }

    /** Writes the Microsoft 365 stand-in's tenant file (winhost/tenant.json of the home folder); its path. */
    public static Path writeTenant(String json) throws IOException {
        Path tenant = Path.of(System.getProperty("server.home"), "winhost", "tenant.json");
        Files.createDirectories(tenant.getParent());
        Files.writeString(tenant, json);
        return tenant;
    }

    /** Takes out the tenant file and the tenant's rows: those of the tables given, then those that adding it on the settings page wrote. */
    public static void removeTenant(String tenant, String... tables) throws Exception {
        Files.deleteIfExists(Path.of(System.getProperty("server.home"), "winhost", "tenant.json"));
        Object id = value("select \"o365_account_id\" from \"o365accountconfiguration\" where \"o365_account\" = ?", tenant);
        List<String> all = new ArrayList<>(List.of(tables));
        all.addAll(List.of("o365domains", "o365restapidetails", "o365accountconfiguration"));
        for (String table : all) {
            sql("delete from \"" + table + "\" where \"o365_account_id\" = ?", id);
        }
    }

    /** Adds the tenant on the settings page with the password of its admin admin@tenant; the page's answer. */
    public static JSONObject addTenant(String tenant, String password) throws IOException, InterruptedException {
        return new JSONObject(post("/RestAPI/WC/Office365Settings", "operation=addAccount&O365_ACCOUNT=" + tenant + "&AZURE_ENVIRONMENT=AzureCloud&ACCOUNT_NAME=admin%40"
                + tenant + "&PASSWORD=" + java.net.URLEncoder.encode(password, java.nio.charset.StandardCharsets.UTF_8)).body());
    }

    /** An SMTP server on a free port of this machine that answers every command and keeps the lines it is sent in mails; close it when done. */
    public static ServerSocket smtpSink(StringBuffer mails) throws IOException {
        ServerSocket smtp = new ServerSocket(0);
        Thread sink = new Thread(() -> {
            while (!smtp.isClosed()) {
                try (Socket s = smtp.accept(); BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream()));
                        PrintWriter out = new PrintWriter(s.getOutputStream(), true)) {
                    out.print("220 sink\r\n");
                    out.flush();
                    for (String line; (line = in.readLine()) != null;) {
                        mails.append(line).append('\n');
                        String reply = line.equals(".") ? "250 ok" : line.startsWith("DATA") ? "354 go" : line.startsWith("QUIT") ? "221 bye"
                                : mails.lastIndexOf("DATA") > mails.lastIndexOf("\n.\n") ? null : "250 ok";
                        if (reply != null) {
                            out.print(reply + "\r\n");
                            out.flush();
                        }
                    }
                } catch (Exception e) {
                    // the next connection
                }
            }
        });
        sink.setDaemon(true);
        sink.start();
        return smtp;
    }
}
