package com.calvodex.ads.fw.api;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.ProgramRunning;
import java.net.http.HttpResponse;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class URIRouteActionTest {

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
    }

    @Test
    void aRequestWithoutAProductIsAnsweredEmpty() throws Exception {
        HttpResponse<String> answer = ProgramRunning.get("/URIRouteAction.do?url=/x.png");
        assertEquals(200, answer.statusCode());
        assertEquals("", answer.body());
    }
}
