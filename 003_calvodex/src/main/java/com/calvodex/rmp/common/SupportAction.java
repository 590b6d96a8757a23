/*
 * Servlet that relays a forum topic feed. It takes JSON in the URL-encoded "req" parameter,
 * fetches the JSON found at its URL field, turns each topic into a feed entry and prints {"FEEDS":
 * [...]}. GET and POST are handled the same way. A failed fetch returns null and the mapping then
 * yields an empty array, so the client still gets an empty list, while bad input sets status 500
 * with no body.
 */
package com.calvodex.rmp.common;

import com.calvodex.me.util.DateUtil;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLDecoder;

import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.json.JSONArray;
import org.json.JSONObject;

public class SupportAction extends HttpServlet {
    @Override
    protected void doGet(HttpServletRequest request, HttpServletResponse response) {
        try {
            JSONObject json = new JSONObject();
            // A missing req parameter makes decode throw, which ends in a 500 response with
            // nothing written.
            JSONObject inputJSONObject = new JSONObject(URLDecoder.decode(request.getParameter("req"),"utf-8"));
            String url = inputJSONObject.getString("URL");
            JSONArray feedsData = getFeedsData(getFeedsJSON(url));
            json.put("FEEDS",feedsData);
            response.getWriter().print(json);
        }catch (Exception ex){
            ex.printStackTrace();
            response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        }
    }
    @Override
    protected void doPost(HttpServletRequest request, HttpServletResponse response) {
        doGet(request,response);
    }

    private String getFeedsJSON(String urlString) {
        HttpURLConnection con = null;
        int statusCode = 0;
        try {
            URL url = new URL(urlString);
            con = (HttpURLConnection) url.openConnection();
            con.setRequestMethod("GET");
            con.setRequestProperty("Accept", "application/json");
            con.setRequestProperty("Content-Type", "application/json");

            //Reading response from input Stream
            InputStream inputStream = con.getInputStream();
            BufferedReader reader = new BufferedReader(new InputStreamReader(inputStream));
            final StringBuilder response = new StringBuilder();
            String line = null;
            // Lines are rejoined with a newline after each one, including the last; the reader
            // uses the platform default charset.
            while ((line = reader.readLine()) != null) {
                response.append(line);
                response.append('\n');
            }

            statusCode = con.getResponseCode();
            return response.toString();
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (con != null) {
                con.disconnect();
            }
        }
        // Reached only after an exception. The null makes getFeedsData fail to parse and return an
        // empty array.
        return null;
    }
    private JSONArray getFeedsData(String feedsJSON)  {
        JSONArray feedsData = new JSONArray();
        try{
            // A topic missing any required field stops the loop, but entries built before it stay
            // in the returned array.
            JSONObject responseJSON = new JSONObject(feedsJSON);
            JSONArray topics = responseJSON.getJSONArray("topiclist");
            for (int i=0;i<topics.length();i++) {
                JSONObject feedInfo = new JSONObject();
                JSONObject topicInfo = topics.getJSONObject(i);
                // Each link points to the topic's most recent response through the fragment after
                // "#".
                String link = "https://forums.example/portal/community/topic/"+topicInfo.getString("topicpermalink")+"#"+topicInfo.getLong("recentresponseid");
                feedInfo.put("title",topicInfo.getString("topictitle"));
                feedInfo.put("link",link);
                feedInfo.put("publishedDate",DateUtil.getTimestampFromDate(DateUtil.convertToUTC(topicInfo.getLong("topiccreatedtime"))));
                feedInfo.put("author",topicInfo.getString("authorscreenname"));
                feedsData.put(feedInfo);
            }
        }catch (Exception e){
          e.printStackTrace();
        }
        return feedsData;
    }
}
