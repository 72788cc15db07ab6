<%--
  The login page. ViewLoginServlet forwards here through LoginTasks.viewLogin, which has made sure a
  session exists and bound the request's locale for TranslateUtil. The form posts the fields
  "username" and "password" to LoginServlet (/tasks/LoginTasks/login). After a failed attempt
  LoginTasks sets the session attributes "loginFailed" and, for a rejected login, "loginErrorMsg",
  and redirects back to the page the form came from; both are shown once and then removed.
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
    boolean loginFailed = Boolean.TRUE.equals(session.getAttribute("loginFailed"));
    Object loginErrorMsg = session.getAttribute("loginErrorMsg");
    session.removeAttribute("loginFailed");
    session.removeAttribute("loginErrorMsg");
    String action = request.getContextPath() + "/tasks/LoginTasks/login";
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title><%= html(TranslateUtil.i18n("Log In")) %></title>
</head>
<body>
<h1><%= html(TranslateUtil.i18n("Log In")) %></h1>
<% if (loginFailed || loginErrorMsg != null) { %>
<p class="error" role="alert"><%= html(loginErrorMsg != null
        ? loginErrorMsg
        : TranslateUtil.i18n("Login failed. Check your user name and password.")) %></p>
<% } %>
<form method="post" action="<%= html(action) %>" autocomplete="off">
<p>
<label for="username"><%= html(TranslateUtil.i18n("User name")) %></label>
<input type="text" id="username" name="username" required autofocus>
</p>
<p>
<label for="password"><%= html(TranslateUtil.i18n("Password")) %></label>
<input type="password" id="password" name="password" required>
</p>
<p>
<button type="submit"><%= html(TranslateUtil.i18n("Log In")) %></button>
</p>
</form>
</body>
</html>
