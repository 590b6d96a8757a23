<%@ page contentType="text/html; charset=UTF-8" %>
<!DOCTYPE html>
<html><head><title>treeTile</title></head>
<body>
<%@ include file="/WEB-INF/jspf/requestAttributes.jspf" %>
</body></html>
