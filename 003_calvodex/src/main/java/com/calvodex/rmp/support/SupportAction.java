/*
 * Servlet that returns a feed as JSON for a URL chosen by the caller. The req parameter holds a
 * JSON object whose URL value goes to FeedParserUtil, and the result is written as {"FEEDS": ...}.
 */
package com.calvodex.rmp.support;

import com.calvodex.ads.fw.util.FeedParserUtil;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONObject;

public class SupportAction extends HttpServlet {

    protected void doGet(HttpServletRequest request, HttpServletResponse response) {
        try {
            JSONObject json = new JSONObject();
            JSONObject inputJSONObject = new JSONObject(request.getParameter("req"));
            String url = inputJSONObject.getString("URL");
            json.put("FEEDS", FeedParserUtil.getRSSAsJSON(url));
            response.getWriter().print(json);
        } catch (Exception ex) {
            ex.printStackTrace();
            // A missing or malformed req parameter, a missing URL key, or a failed fetch ends with
            // status 500.
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }

    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) {
        doGet(request, response);
    }
}
