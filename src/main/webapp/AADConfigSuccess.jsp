<%-- The status page of the tenant configuration (AADConfigurationHandler forwards and redirects here): the stage, state and error it was sent with, and the configuration servlet's next step for that state. --%>
<%@ page contentType="text/html; charset=UTF-8" import="java.net.URLEncoder" %>
<!DOCTYPE html>
<html><head><title>AADConfigSuccess</title></head>
<body>
<dl>
<%
    for (String name : new String[] {"stage", "state", "error"}) {
        String value = request.getParameter(name);
        if (value == null) {
            continue;
        }
%>
<dt><%= name %></dt><dd><%= value.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;") %></dd>
<%
    }
    String state = request.getParameter("state");
    String stage = request.getParameter("stage") == null ? "0" : request.getParameter("stage");
%>
</dl>
<% if (state != null) { %>
<a href="AADAuthCode.do?<%= "-1".equals(stage) ? "action=-1&amp;uuid=" : "stage=" + URLEncoder.encode(stage, "UTF-8") + "&amp;state=" %><%= URLEncoder.encode(state, "UTF-8") %>">next</a>
<% } %>
</body></html>
