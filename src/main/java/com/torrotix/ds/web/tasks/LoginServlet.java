/*
 * Servlet that sends both GET and POST to LoginTasks.login and lets the object it returns write
 * the response. All failures surface as ServletException: a reflective InvocationTargetException
 * is unwrapped to its cause, an existing ServletException passes through unchanged, and any other
 * exception is wrapped.
 */
package com.torrotix.ds.web.tasks;

import java.lang.reflect.InvocationTargetException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

public class LoginServlet extends HttpServlet {
    private static final long serialVersionUID = 1L;

    public static String path() {
        return "/tasks/LoginTasks/login";
    }

    protected void doGet(HttpServletRequest request, HttpServletResponse response)
            throws ServletException {
        doPost(request, response);
    }

    protected void doPost(HttpServletRequest request, HttpServletResponse response)
            throws ServletException {
        try {
            new LoginTasks().login(request, response).respond(request, response);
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
