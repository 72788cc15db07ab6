<%--
  Shown after a logout: LogoutServlet forwards here through LoginTasks.logout once the session has
  been invalidated and the login cookies revoked, so this page does not create a new session.
--%>
<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" trimDirectiveWhitespaces="true" session="false"
         import="com.torrotix.air.i18n.TranslateUtil" %>
<%!
    private static String html(Object value) {
        if (value == null) {
            return "";
        }
        String text = value.toString();
        StringBuilder result = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '&': result.append("&amp;"); break;
                case '<': result.append("&lt;"); break;
                case '>': result.append("&gt;"); break;
                case '"': result.append("&quot;"); break;
                case '\'': result.append("&#39;"); break;
                default: result.append(c);
            }
        }
        return result.toString();
    }
%>
<%
    String loginUrl = request.getContextPath() + "/tasks/LoginTasks/viewLogin";
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title><%= html(TranslateUtil.i18n("Logged Out")) %></title>
</head>
<body>
<h1><%= html(TranslateUtil.i18n("Logged Out")) %></h1>
<p><%= html(TranslateUtil.i18n("You have been logged out.")) %></p>
<p><a href="<%= html(loginUrl) %>"><%= html(TranslateUtil.i18n("Log in again")) %></a></p>
</body>
</html>
