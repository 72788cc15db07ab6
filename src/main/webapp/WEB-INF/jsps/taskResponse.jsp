<%--
  The page the link of a task notification e-mail opens: <externalUserURL>/token/<token>
  (TaskCreatedNotificationEventListener; web.xml maps /token/* here). UrlTokenFilter has made the
  token's user the current user. The page shows the task the token names, as
  GET /token-api/approval/task/<token> does, and its form posts back to this page, which answers the
  task as POST /token-api/approval/task/<token>/respond does: "passFail" is "passed" for Approve and
  "failed" for Reject, with the comment (the form has no action: it posts to the page's own URL). A
  used token shows the task's status, an unknown one a 404.
--%>
<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" trimDirectiveWhitespaces="true" session="false"
         import="com.torrotix.ds.web.rest.token.TaskResponseResource,com.torrotix.ds.web.util.ErrorResponseHelper,org.codehaus.jettison.json.JSONObject,org.apache.commons.text.StringEscapeUtils" %>
<%
    String token = request.getPathInfo() == null ? "" : request.getPathInfo().substring(1);
    TaskResponseResource resource = new TaskResponseResource();
    String message = null;
    if ("POST".equals(request.getMethod())) {
        request.setCharacterEncoding("UTF-8");
        try {
            resource.respond(token, new JSONObject().put("comment", request.getParameter("comment"))
                .put("passFail", "approve".equals(request.getParameter("response")) ? "passed" : "failed").toString());
            message = "Your response has been recorded.";
        }
        catch (Exception e) {
            // nothing of the failed answer is committed (HibernateSessionRequestFilter)
            ErrorResponseHelper.getInstance().enableRollbackDB();
            message = e.getCause() != null ? e.getCause().getMessage() : e.getMessage();
        }
    }
    JSONObject task = null;
    try {
        task = resource.getApproval(token);
    }
    catch (Exception e) {
        response.setStatus(HttpServletResponse.SC_NOT_FOUND);
    }
%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8">
<title>Task</title>
</head>
<body>
<% if (task == null) { %>
<h1>Task</h1>
<p class="error" role="alert">This link is not valid: it names no task, or it has expired.</p>
<% } else { %>
<h1><%= StringEscapeUtils.escapeHtml4(task.optString("name")) %></h1>
<% if (task.has("application")) { %>
<p>Application: <%= StringEscapeUtils.escapeHtml4(task.getJSONObject("application").optString("name")) %></p>
<% } %>
<% if (task.has("environment")) { %>
<p>Environment: <%= StringEscapeUtils.escapeHtml4(task.getJSONObject("environment").optString("name")) %></p>
<% } %>
<% if (message != null) { %>
<p role="alert"><%= StringEscapeUtils.escapeHtml4(message) %></p>
<% } %>
<% if (!"OPEN".equals(task.optString("status"))) { %>
<p>This task has been answered: its status is <%= StringEscapeUtils.escapeHtml4(task.optString("status")) %>.</p>
<% } else { %>
<form method="post" autocomplete="off">
<p>
<label for="comment"><%= StringEscapeUtils.escapeHtml4(task.optString("commentPrompt").isEmpty() ? "Comment" : task.optString("commentPrompt")) %></label><br>
<textarea id="comment" name="comment" rows="4" cols="60"<%= task.optBoolean("commentRequired") ? " required" : "" %>></textarea>
</p>
<p>
<button type="submit" name="response" value="approve">Approve</button>
<button type="submit" name="response" value="reject">Reject</button>
</p>
</form>
<% } %>
<% } %>
</body>
</html>
