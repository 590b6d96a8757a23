package com.calvodex.o365.server.restapi;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.calvodex.ProgramRunning;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

class RestAPIUtilTest {

    private static final long PATH = 9913301L;

    @BeforeAll
    static void start() throws Exception {
        ProgramRunning.start();
    }

    @AfterAll
    static void clean() throws Exception {
        ProgramRunning.sql("delete from \"o365restapiurlpathparams\" where \"rest_api_url_path_id\" = ?", PATH);
        ProgramRunning.sql("delete from \"o365restapiurlpaths\" where \"rest_api_url_path_id\" = ?", PATH);
    }

    @Test
    void aPathParameterWithAValueFillsItsPlaceholderInTheUrl() throws Exception {
        ProgramRunning.sql("insert into \"o365restapiurlpaths\" (\"rest_api_url_path_id\", \"rest_api_url_id\", \"rest_api_url_path_name\", \"rest_api_url_path\", \"response_type\") values (?, 1, 'G7_INBOX', '/users/{user_id}/mailFolders/{folder_id}', 1)", PATH);
        ProgramRunning.sql("insert into \"o365restapiurlpathparams\" (\"path_param_name\", \"rest_api_url_path_id\", \"param_type\", \"path_param_value\") values ('{folder_id}', ?, 3, 'inbox')", PATH);
        RestAPIRequest request = RestAPIUtil.getRestAPIRequest(PATH);
        assertEquals("https://graph.microsoft.com/v1.0/users/{user_id}/mailFolders/inbox", request.getUrl());
    }
}
