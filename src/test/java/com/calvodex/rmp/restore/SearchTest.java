package com.calvodex.rmp.restore;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.calvodex.ProgramRunning;
import com.calvodex.o365.server.authentication.account.UserHandler;
import com.calvodex.rmp.es.ESIndexer;
import com.calvodex.rmp.es.ESUtil;
import java.net.CookieManager;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import org.elasticsearch.action.index.IndexRequest;
import org.elasticsearch.action.support.WriteRequest;
import org.elasticsearch.client.RequestOptions;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** The object search answers a GET with the request in "req", as it answers a POST. */
class SearchTest {

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
    }

    private static String req(long domain, int page, String name) {
        return URLEncoder.encode("{\"filter\":{\"domain\":" + domain + ",\"backups\":[],\"objectMask\":1,\"page\":" + page + ",\"pageSize\":100,\"isCountNeeded\":false,"
                + "\"attrFilter\":[]" + name + "}}", StandardCharsets.UTF_8);
    }

    @Test
    void aSearchInADomainWithoutBackupsAnswersAnEmptyList() throws Exception {
        String req = URLEncoder.encode("{\"filter\":{\"domain\":9106,\"backups\":[0],\"objectMask\":1,\"page\":0,\"pageSize\":10}}", StandardCharsets.UTF_8);
        assertEquals("[]", ProgramRunning.get("/Search?req=" + req).body().trim());
    }

    @Test
    void anotherUsersSearchDoesNotTurnAUsersNextPageBackToTheFirst() throws Exception {
        long domain = 9107L;
        ESUtil.getRestHighLevelClient().index(new IndexRequest("versioninfo_" + domain + "_1", "_doc", "1").setRefreshPolicy(WriteRequest.RefreshPolicy.IMMEDIATE)
                .source(Map.of("OBJECT_GUID", 5, "OBJECT_NAME", "alpha", "OBJECT_TYPE", 1, "OBJECT_LOCATION", "corp.test/Sales", "BACKUP_ID", 1, "CHANGE_TYPE", 1, "ATTR_LIST", List.of(4))), RequestOptions.DEFAULT);
        try {
            assertTrue(UserHandler.addUser("pager", "Pager-pw-1", (String) ProgramRunning.value("select \"domainname\" from \"aaalogin\" where \"user_id\" = ?", 1L), null, null));
            HttpClient other = HttpClient.newBuilder().cookieHandler(new CookieManager()).build();
            assertEquals(302, ProgramRunning.send(other, "/j_security_check", "j_username=pager&j_password=Pager-pw-1").statusCode());

            assertTrue(ProgramRunning.get("/Search?req=" + req(domain, 0, "")).body().contains("alpha"));
            ProgramRunning.send(other, "/Search?req=" + req(domain, 0, ",\"name\":\"nomatch\",\"nso\":3"), null);
            assertEquals("[[],{}]", ProgramRunning.get("/Search?req=" + req(domain, 1, "")).body().trim());
        } finally {
            ESIndexer.deleteIndex("versioninfo_" + domain + "_*");
        }
    }
}
