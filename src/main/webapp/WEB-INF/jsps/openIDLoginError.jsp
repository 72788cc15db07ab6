<%--
  Shown by ViewLoginServlet (through LoginTasks.viewFailed) when the only login realm forces OpenID
  Connect and the session marks the last attempt as failed ("loginFailed"). "loginErrorMsg" holds
  the reason LoginTasks recorded. Both are removed here, so "Try again" starts a new OpenID login
  instead of coming back to this page; /admin always offers the local login form.
--%>
<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" trimDirectiveWhitespaces="true" session="true"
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
    Object loginErrorMsg = session.getAttribute("loginErrorMsg");
    session.removeAttribute("loginFailed");
    session.removeAttribute("loginErrorMsg");
    String retryUrl = request.getContextPath() + "/tasks/LoginTasks/viewLogin";
    String adminUrl = request.getContextPath() + "/admin";
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title><%= html(TranslateUtil.i18n("Login Failed")) %></title>
</head>
<body>
<h1><%= html(TranslateUtil.i18n("Login Failed")) %></h1>
<p class="error" role="alert"><%= html(TranslateUtil.i18n("The OpenID Connect login did not succeed.")) %></p>
<% if (loginErrorMsg != null) { %>
<p><%= html(loginErrorMsg) %></p>
<% } %>
<p><a href="<%= html(retryUrl) %>"><%= html(TranslateUtil.i18n("Try again")) %></a></p>
<p><a href="<%= html(adminUrl) %>"><%= html(TranslateUtil.i18n("Log in with a local account")) %></a></p>
</body>
</html>
