/*
 * Servlet that handles logout on GET, running LoginTasks.logout and letting its result write the
 * response. doPost is not overridden, so a POST falls through to HttpServlet's default handling.
 * Exceptions are mapped the same way as in LoginServlet, with the target of an
 * InvocationTargetException unwrapped.
 */
package com.torrotix.ds.web.tasks;

import java.lang.reflect.InvocationTargetException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LogoutServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;

    public static String path() {
        return "/tasks/LoginTasks/logout";
    }

    public static String jsp() {
        return "/WEB-INF/jsps/logout.jsp";
    }

    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException {
        try {
            new LoginTasks().logout(request, response).respond(request, response);
        }
        catch (ServletException se) {
            throw se;
        }
        catch (InvocationTargetException ite) {
            throw new ServletException(ite.getTargetException());
        }
        catch (Exception e) {
            throw new ServletException(e);
        }
    }
}
