<%--
  The exception view (UDeployServer.start sets it with WebConfig.setExceptionView). The
  ExceptionHandlingFilter has set the status (403 for a SecurityException, else 500) and the request
  attribute "exception" (the unwrapped cause) before it forwards here. isErrorPage lets the page
  answer forwards of PUT and DELETE requests too.
--%>
<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" trimDirectiveWhitespaces="true" session="false"
         isErrorPage="true" import="com.torrotix.air.i18n.TranslateUtil" %>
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
    Object error = request.getAttribute("exception");
    if (error == null) {
        // Reached as a container error page instead of through the filter.
        error = request.getAttribute("javax.servlet.error.exception");
    }
    String message = null;
    if (error instanceof Throwable) {
        message = ((Throwable) error).getMessage();
    }
    boolean forbidden = response.getStatus() == HttpServletResponse.SC_FORBIDDEN;
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title><%= html(TranslateUtil.i18n("Error")) %></title>
</head>
<body>
<h1><%= html(forbidden
        ? TranslateUtil.i18n("Access Denied")
        : TranslateUtil.i18n("An error occurred while processing the request.")) %></h1>
<% if (message != null && !message.isEmpty()) { %>
<p><%= html(message) %></p>
<% } %>
</body>
</html>
