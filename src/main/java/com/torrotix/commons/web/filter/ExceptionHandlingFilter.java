/*
 * Catches any exception thrown further down the filter chain, reduces it to its root cause and
 * turns it into an error response. init reads three optional init parameters into the
 * ignored-exception lists, the forced-message map and an ErrorNotifier, and doFilter uses them for
 * each failure. Client disconnects are only logged. Configured ignored types are rethrown after
 * the status is set. All other failures are logged, stored as the "exception" request attribute
 * and forwarded to the configured exception view.
 */
package com.torrotix.commons.web.filter;

import com.torrotix.commons.web.WebConfig;

import java.io.IOException;
import java.io.Serializable;
import java.lang.reflect.Constructor;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;

public class ExceptionHandlingFilter implements Filter {

    private static final Logger logger = Logger.getLogger(ExceptionHandlingFilter.class);


    /**
     * Only an exception whose class is exactly ServletException, not a subclass, is replaced by
     * its root cause. Recursion continues while the result is again a plain ServletException that
     * differs from the input. A ServletException with no root cause is returned as it is.
     */
    private static Throwable unwrapException(Throwable e) {
        Throwable unwrappedException = e;
        if (unwrappedException.getClass().equals(ServletException.class)) {
            ServletException se = (ServletException) e;

            if (se.getRootCause() != null) {
                unwrappedException = se.getRootCause();
            }
        }

        // do it recursively
        if (unwrappedException.getClass().equals(ServletException.class) && !unwrappedException.equals(e)) {
            unwrappedException = unwrapException(unwrappedException);
        }

        return unwrappedException;
    }

    /**
     * These hold exact classes, filled once in init and only read afterwards.
     */
    private List<Class<IOException>> ignoredIoExceptions = new ArrayList<>();
    private List<Class<ServletException>> ignoredServletExceptions = new ArrayList<>();
    /**
     * Maps an exact exception class to the message that replaces its text when it reaches this
     * handler.
     */
    private Map<Class<Exception>,String> forcedExceptionMessages = new HashMap<>();
    /**
     * Stays null unless errorNotifierClass is configured; while it is null, no notifications are
     * sent.
     */
    private ErrorNotifier errorNotifier = null;

    @Override
    @SuppressWarnings("unchecked")
    public void init(FilterConfig filterConfig) {
        // populate the lists of ignored exceptions
        String ignoredClassesString = filterConfig.getInitParameter("ignoredExceptionClasses");
        // The value holds one fully qualified class name per line. Each name is trimmed, so
        // surrounding whitespace is allowed, but a blank line between names makes Class.forName
        // fail.
        if (ignoredClassesString != null) {
            ignoredClassesString = ignoredClassesString.trim();
            String[] classNames = ignoredClassesString.split("\n");
            for (String className : classNames) {
                className = className.trim();

                try {
                    Class<?> exceptionClass = Class.forName(className);
                    // An instance is created only to test its type, so each listed class needs an
                    // accessible no-argument constructor. Any reflection failure aborts init with
                    // ExceptionInInitializerError.
                    Object exception = exceptionClass.getDeclaredConstructor().newInstance();

                    if (!(exception instanceof ServletException)
                            && !(exception instanceof IOException)) {
                        throw new ExceptionInInitializerError(className
                                + " is not a subclass of ServletException or IOException");
                    }

                    if (exception instanceof ServletException) {
                        Class<ServletException> servletExceptionCLass = (Class<ServletException>) exceptionClass;
                        ignoredServletExceptions.add(servletExceptionCLass);
                    }
                    else if (exception instanceof IOException) {
                        Class<IOException> ioExceptionCLass = (Class<IOException>) exceptionClass;
                        ignoredIoExceptions.add(ioExceptionCLass);
                    }
                }
                catch (ReflectiveOperationException e) {
                    throw new ExceptionInInitializerError(e);
                }
            }
        }

        // populate map of forced exception messages
        String forcedMessagesString = filterConfig.getInitParameter("forcedExceptionMessages");
        if (forcedMessagesString != null) {
            forcedMessagesString = forcedMessagesString.trim();
            String[] exceptionsWithMessages = forcedMessagesString.split("\n");

            for (String exceptionWithMessage : exceptionsWithMessages) {
                exceptionWithMessage = exceptionWithMessage.trim();
                // Each line has the form className:message. Splitting only at the first colon lets
                // the message contain colons, so "java.io.IOException:Try again: later" gives the
                // message "Try again: later".
                String[] split = exceptionWithMessage.split(":", 2);
                if (split.length < 2) {
                    throw new ExceptionInInitializerError(
                            "Incorrect forced exception message format: " + exceptionWithMessage);
                }

                String exceptionClassName = split[0];
                String message = split[1];

                try {
                    Class<Exception> exceptionClass = (Class<Exception>) Class.forName(exceptionClassName);
                    forcedExceptionMessages.put(exceptionClass, message);
                }
                catch (ClassNotFoundException e) {
                    throw new ExceptionInInitializerError(e);
                }
            }
        }

        // instantiate error notifier
        String errorNotifierClassName = filterConfig.getInitParameter("errorNotifierClass");
        if (errorNotifierClassName != null) {
            try {
                // The class must extend ErrorNotifier and have an accessible no-argument
                // constructor.
                Class<ErrorNotifier> errorNotifierClass = (Class<ErrorNotifier>) Class
                        .forName(errorNotifierClassName);
                errorNotifier = errorNotifierClass.getDeclaredConstructor().newInstance();
            }
            catch (ReflectiveOperationException e) {
                throw new ExceptionInInitializerError(e);
            }
        }

        logger.info("Filter initialized");
        logger.info("    ignored ServletExceptions: " + ignoredServletExceptions);
        logger.info("    ignored IOExceptions: " + ignoredIoExceptions);
        logger.info("    forced messages for: " + forcedExceptionMessages.keySet());
        logger.info("    error notifier: " + errorNotifierClassName);
    }

    @Override
    public void doFilter(ServletRequest req, ServletResponse res, FilterChain chain)
            throws IOException, ServletException {

        HttpServletRequest request = (HttpServletRequest) req;
        HttpServletResponse response = (HttpServletResponse) res;

        try {
            chain.doFilter(request, response);
        }
        catch (Exception e) {
            boolean isBrokenPipe = false;

            // All later checks and messages use this unwrapped cause, not the exception the chain
            // threw.
            Throwable root = unwrapException(e);

            // Scans the whole cause chain, starting from the root, for a client disconnect,
            // matched either by class name or by a "Broken pipe" message.
            Throwable brokenPipeCheck = root;
            while (brokenPipeCheck != null) {
                if (brokenPipeCheck.getClass().getName().contains("ClientAbortException")
                        || (brokenPipeCheck.getMessage() != null
                                && brokenPipeCheck.getMessage().contains("Broken pipe"))) {
                    isBrokenPipe = true;
                    break;
                }

                brokenPipeCheck = brokenPipeCheck.getCause();
            }

            // A disconnect is swallowed: there is no notification, no status change and no
            // forward.
            if (isBrokenPipe) {
                // the client canceled/disconnected before the response was prepared
                logger.warn("A client cancelled a request before the response was sent: " + request.getRequestURI());
                logger.debug(root.toString(), root);
                return;
            }

            // Notification happens before the ignore checks, so ignored exception types are still
            // reported.
            if (errorNotifier != null) {
                errorNotifier.sendErrorNotifications(root);
            }

            // SecurityException and its subclasses give 403; every other failure gives 500, even
            // one that is rethrown below.
            if (root instanceof SecurityException) {
                response.setStatus(HttpServletResponse.SC_FORBIDDEN);
            }
            else {
                response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
            }

            // Matching is by exact class, so a subclass of a listed exception is not ignored. The
            // rethrow skips both error-level logging and the forward.
            if (ignoredIoExceptions.contains(root.getClass())) {
                logger.debug("Ignoring IOException: " + root.getClass().getCanonicalName());
                throw (IOException) root;
            }

            if (ignoredServletExceptions.contains(root.getClass())) {
                logger.debug("Ignoring ServletException: " + root.getClass().getCanonicalName());
                throw (ServletException) root;
            }

            if (forcedExceptionMessages.containsKey(root.getClass())) {
                @SuppressWarnings("unchecked")
                Class<Exception> exceptionClass = (Class<Exception>) root.getClass();

                String message = forcedExceptionMessages.get(root.getClass());

                try {
                    // The replacement is a new instance of the same class, with the forced message
                    // and the original exception as its cause. If the class has neither a (String,
                    // Throwable) nor a (String, Serializable) constructor, a plain Exception wraps
                    // the original instead.
                    Constructor<?> constructor = exceptionClass
                            .getConstructor(String.class, Throwable.class);
                    root = (Throwable) constructor.newInstance(message, root);
                }
                catch (Exception e1) {
                    try {
                        Constructor<?> constructor = exceptionClass
                                .getConstructor(String.class, Serializable.class);
                        root = (Throwable) constructor.newInstance(message, root);
                    }
                    catch (Exception e2) {
                        root = new Exception(message, root);
                    }
                }
            }

            logger.error(root.toString(), root);

            // Set before the forward so that the forward's target can read the exception from the
            // request.
            request.setAttribute("exception", root);

            // Once the response is committed a forward is no longer possible, so the exception is
            // only logged and then swallowed.
            if (!res.isCommitted()) {
                request.getRequestDispatcher(WebConfig.getInstance().getExceptionView()).forward(req, res);
            }
        }
    }

    @Override
    public void destroy() {
        logger.info("Filter destroyed");
    }

    /**
     * Hook for reporting failures. init creates the subclass reflectively, and doFilter calls it
     * once per failure that is not a disconnect, passing the unwrapped exception.
     */
    public static abstract class ErrorNotifier {

        protected abstract void sendErrorNotifications(Throwable error);

        /**
         * Renders the exception like a Java stack trace: a header line, one "\tat" line per frame,
         * then each cause appended recursively after "Caused by: ".
         */
        protected String formatError(Throwable error) {
            String result = error.getClass().getCanonicalName() + ":" + error.getMessage() + "\n";

            StackTraceElement[] stackTraceElements = error.getStackTrace();
            for (StackTraceElement element : stackTraceElements) {
                result += "\tat " + element.getClassName() + "." + element.getMethodName() + "("
                        + element.getFileName() + ":" + element.getLineNumber() + ")\n";
            }

            if (error.getCause() != null) {
                result += "Caused by: " + formatError(error.getCause());
            }

            return result;
        }

    }
}
