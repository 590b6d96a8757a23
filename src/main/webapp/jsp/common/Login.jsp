<%@ page contentType="text/html; charset=UTF-8" %>
<!DOCTYPE html>
<html><head><title>Login</title></head>
<body>
<%@ include file="/WEB-INF/jspf/requestAttributes.jspf" %>
<form method="post" action="<%= request.getContextPath() %>/j_security_check">
<input type="text" name="j_username"> <input type="password" name="j_password"> <input type="text" name="domainName">
<input type="submit" value="Login">
</form>
</body></html>
