package com.calvodex.o365.server.authentication;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.ProgramRunning;
import java.net.CookieManager;
import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import org.json.JSONObject;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** A technician of the tenant's second domain logs in with the password that the Microsoft 365 stand-in holds for that user. */
class Office365AuthenticatorTest {

    private static Path tenant;

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
        tenant = Path.of(System.getProperty("server.home"), "winhost", "tenant.json");
        Files.createDirectories(tenant.getParent());
        Files.writeString(tenant, "{\"admins\":{\"admin@ms365l.onmicrosoft.com\":\"Adm1n!pass\"},\"domains\":[{\"id\":\"ms365l.onmicrosoft.com\",\"isInitial\":true},"
                + "{\"id\":\"ms365l.example\"}],\"users\":[{\"userPrincipalName\":\"carol@ms365l.example\",\"displayName\":\"Carol\",\"password\":\"C4rol!pass\"}]}");
        ProgramRunning.sql("insert into \"o365accountconfiguration\" (\"o365_account_id\", \"o365_account\", \"account_name\", \"license_status\", \"azure_environment\") values (?, ?, ?, true, 'AzureCloud')",
                9365001L, "ms365l.onmicrosoft.com", "admin@ms365l.onmicrosoft.com");
        ProgramRunning.sql("insert into \"o365domains\" (\"o365_domain_id\", \"o365_account_id\", \"domain_name\") values (?, ?, ?), (?, ?, ?)",
                9365001L, 9365001L, "ms365l.onmicrosoft.com", 9365002L, 9365001L, "ms365l.example");
        String technician = new JSONObject().put("USERS", new org.json.JSONArray().put("carol@ms365l.example")).put("USER_TYPE", "O365_USER")
                .put("DELEGATION_ROWS", new org.json.JSONArray().put(new JSONObject().put("ACCOUNT_DETAIL", new JSONObject().put("CLIENT_VALUE", "ms365l.onmicrosoft.com"))
                        .put("ROLE_DETAIL", new JSONObject().put("SERVER_VALUE", 1).put("CLIENT_VALUE", "Super Admin")))).toString();
        JSONObject added = new JSONObject(ProgramRunning.post("/RestAPI/WC/Technician", "operation=addTechnician&TECHNICIAN_DETAILS=" + URLEncoder.encode(technician, StandardCharsets.UTF_8)).body());
        if (!added.has("sSTATUS")) {
            throw new IllegalStateException(added.toString());
        }
    }

    @AfterAll
    static void clean() throws Exception {
        Files.deleteIfExists(tenant);
        Object userId = ProgramRunning.value("select \"user_id\" from \"aaalogin\" where \"name\" = 'carol' and \"domainname\" = 'ms365l.example'");
        ProgramRunning.post("/RestAPI/WC/Technician", "operation=deleteTechnician&USER_ID=" + userId);
        ProgramRunning.sql("delete from \"o365domains\" where \"o365_account_id\" = ?", 9365001L);
        ProgramRunning.sql("delete from \"o365accountconfiguration\" where \"o365_account_id\" = ?", 9365001L);
    }

    @Test
    void aUserOfTheSecondDomainLogsInWithTheTenantsPasswordAndAWrongOneIsRefused() throws Exception {
        assertEquals(401, logIn("Wrong!pass").statusCode());
        assertEquals(302, logIn("C4rol!pass").statusCode());
    }

    private static HttpResponse<String> logIn(String password) throws Exception {
        HttpClient browser = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
        String form = "j_username=carol&domainName=ms365l.example&j_password=" + URLEncoder.encode(password, StandardCharsets.UTF_8);
        return browser.send(HttpRequest.newBuilder(URI.create("http://localhost:" + System.getProperty("http.port") + "/j_security_check"))
                .header("Content-Type", "application/x-www-form-urlencoded").POST(HttpRequest.BodyPublishers.ofString(form)).build(), HttpResponse.BodyHandlers.ofString());
    }
}
