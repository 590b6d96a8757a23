package com.calvodex.o365.server.restapi;

/**
 * HTTP method of a RestAPIRequest. RestAPIRequest.callRequest sends GET requests; POST is set by
 * callers that send a body through RestAPIUtil.makeRestCall.
 */
public enum RestMethod {
    GET,
    POST;
}
