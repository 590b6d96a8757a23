/*
 * Names the four tables that define REST calls, their columns, and the parameter type codes that
 * RestAPIUtil.getRestAPIRequest reads to build a RestAPIRequest.
 */
package com.calvodex.o365.server.restapi;

public class RestAPIConstants {
    
    /**
     * Base entries; RestAPIUtil reads their endpoint, URL prefix and name, and joins them to paths
     * on REST_API_URL_ID.
     */
    public static final String REST_API_URL_TABLE = "O365RestAPIURLs";
    
    /**
     * Paths under a base entry; the path, its name, its id and RESPONSE_TYPE are read from here.
     */
    public static final String REST_API_URL_PATH_TABLE = "O365RestAPIURLPaths";
    
    /**
     * Parameters shared by every path of a base entry, joined on REST_API_URL_ID and read through
     * PARAM_NAME, PARAM_VALUE and PARAM_TYPE.
     */
    public static final String REST_API_COMMON_PARAMS_TABLE = "O365RestAPIURLCommonParams";
    
    /**
     * Parameters of one path, joined on REST_API_URL_PATH_ID and read through PATH_PARAM_NAME and
     * PATH_PARAM_VALUE.
     */
    public static final String REST_API_PATH_PARAMS_TABLE = "O365RestAPIURLPathParams";
    
    
    
    public static final String REST_API_URL_ID = "REST_API_URL_ID";
    
    public static final String REST_API_URL_NAME = "REST_API_URL_NAME";
    
    public static final String REST_API_URL = "REST_API_URL";
    
    public static final String REST_API_URL_ENDPOINT = "REST_API_URL_ENDPOINT";
    
    public static final String REST_API_URL_TYPE = "REST_API_URL_TYPE";
    
    
    
    public static final String REST_API_URL_PATH_NAME = "REST_API_URL_PATH_NAME";
    
    public static final String REST_API_URL_PATH_METHOD = "REST_API_URL_PATH_METHOD";
    
    public static final String REST_API_URL_PATH = "REST_API_URL_PATH";
    
    public static final String REST_API_URL_PATH_ID = "REST_API_URL_PATH_ID";
    
    
    public static final String PARAM_NAME = "PARAM_NAME";
    
    public static final String PARAM_VALUE = "PARAM_VALUE";
    
    public static final String PARAM_TYPE = "PARAM_TYPE";
    
    
    public static final String PATH_PARAM_NAME = "PATH_PARAM_NAME";
    
    public static final String PATH_PARAM_VALUE = "PATH_PARAM_VALUE";
    
    
    /**
     * PARAM_TYPE values. For a path-level parameter RestAPIUtil treats 1 as a header, 3 as a value
     * for the path and every other value as a query parameter.
     */
    public static final int HEADER_PARAM = 1;
    
    public static final int QUERY_PARAM = 2;
    
    public static final int PATH_PARAM = 3;
    
    

}
