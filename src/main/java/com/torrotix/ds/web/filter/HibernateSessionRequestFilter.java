/*
 * Wraps each request in a Hibernate session and transaction. It force-begins a transaction, sets
 * commit-only flushing for GET requests and applies the API timeout if one is configured, then
 * runs the rest of the chain. It commits only when the request carries no "errors" attribute and
 * the error helper has not flagged a rollback. A StaleObjectStateException becomes a 409 response
 * with a plain-text message, and any other throwable is rethrown as a ServletException. forceEnd
 * always runs last, so an open or failed transaction is ended on every path.
 */
package com.torrotix.ds.web.filter;

import com.torrotix.ds.persistence.database.UDTxManagerReference;
import com.torrotix.ds.web.util.ErrorResponseHelper;
import com.torrotix.persistence.hibernate.SessionTimeout;
import com.torrotix.persistence.hibernate.TxManagerReference;

import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.hibernate.FlushMode;
import org.hibernate.StaleObjectStateException;

public class HibernateSessionRequestFilter implements Filter {
    private static final Logger log =
            Logger.getLogger(HibernateSessionRequestFilter.class);

    /**
     * Read once at class load from a system property. The default of 0, and any negative value,
     * means no timeout is applied.
     */
    private static final int API_TIMEOUT_SECS = Integer.getInteger(
        "com.torrotix.ds.web.filter.HibernateSessionRequestFilter.apiTimeoutSecs", 0);

    private final ErrorResponseHelper errorHelper;
    private final TxManagerReference txman;
    private final HttpRequestLoggingHelper loggingHelper;
    private final int apiTimeoutSecs;

    public HibernateSessionRequestFilter() {
        this(ErrorResponseHelper.getInstance(), UDTxManagerReference.INSTANCE,
                HttpRequestLoggingHelper.INSTANCE, API_TIMEOUT_SECS);
    }

    /**
     * Package-visible constructor that takes all collaborators. The getClass() calls make a null
     * argument fail here with NullPointerException instead of failing on the first request.
     */
    HibernateSessionRequestFilter(ErrorResponseHelper errorHelper, TxManagerReference txman,
            HttpRequestLoggingHelper loggingHelper, int apiTimeoutSecs) {
        this.errorHelper = errorHelper;
        errorHelper.getClass();
        this.txman = txman;
        txman.getClass();
        this.loggingHelper = loggingHelper;
        loggingHelper.getClass();
        this.apiTimeoutSecs = apiTimeoutSecs;
    }

    @Override
    public void init(FilterConfig filterConfig) {
        log.debug("Initializing filter...");
    }

    @Override
    public void destroy() {
        log.debug("Filter destroyed");
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response, FilterChain chain)
            throws ServletException,
            IOException {
        // Create/reuse the session, start a transaction.
        txman.forceBegin();

        try {
            if (request instanceof HttpServletRequest) {
                HttpServletRequest httpRequest = (HttpServletRequest) request;
                String method = httpRequest.getMethod();

                // With FlushMode.COMMIT, Hibernate flushes only at commit and not before queries.
                // A GET request that changes entities is still written if the commit below runs.
                if ((method != null) && method.equalsIgnoreCase("GET")) {
                    txman.getSession().setHibernateFlushMode(FlushMode.COMMIT);
                }
            }

            // Only set the timeout if the property has been set.
            if (apiTimeoutSecs > 0) {
                String api = null;
                // The timeout object comes from the transaction manager. Its note is the request
                // description, for example "GET /rest/app?a=1", and stays null for non-HTTP
                // requests.
                SessionTimeout timeout = txman.getSessionTimeout();
                timeout.setTimeoutSecs(apiTimeoutSecs);

                if (request instanceof HttpServletRequest) {
                    HttpServletRequest hsr = (HttpServletRequest)request;
                    HttpRequestLoggingHelper.HttpRequestInfo info = loggingHelper.getRequestInfo(hsr);
                    api = info.getRequestDescription();
                    timeout.setNote(api);
                }

                if (log.isDebugEnabled()) {
                    log.debug(String.format("Setting API timeout: timeout=%d api=[%s]", apiTimeoutSecs, api));
                }
            }

            // Cleared before the chain so that a flag left by an earlier request cannot block this
            // request's commit.
            errorHelper.resetRollbackDB();
            try {
                // Perform the request
                chain.doFilter(request, response);

                // Commit the transaction after the request completes.

                // Check for the errors attribute to discover fatal errors
                boolean safeToCommit = (request.getAttribute("errors") == null);

                // Check to see other reasons for commits
                // (atm. there is only the rollback tx)
                if(safeToCommit) {
                    // If either check fails, commit is never called and the transaction is left
                    // for forceEnd to end uncommitted.
                    safeToCommit = !errorHelper.isRollbackDB();
                }
                if (safeToCommit) {
                    txman.commit();
                }
            }
            finally {
                // ALWAYS reset in case requests are re-used
                errorHelper.resetRollbackDB();
            }
        }
        catch (StaleObjectStateException staleEx) {
            // Reached when a concurrent change is detected during the chain or the commit. The
            // cast assumes an HTTP response. The return skips the rethrow, but the outer finally
            // still calls forceEnd.
            String message = "An object has been modified by another transaction.";
            log.error(message, staleEx);
            HttpServletResponse httpServletResponse = (HttpServletResponse) response;
            httpServletResponse.setStatus(HttpServletResponse.SC_CONFLICT);
            httpServletResponse.getWriter().print(message);
            return;
        }
        catch (Throwable ex) {
            // Wraps every other failure, including IOException and ServletException from the
            // chain, and keeps the original message and cause.
            throw new ServletException(ex.getMessage(), ex);
        }
        finally {
            // Close the session (clean up and close the connection), end
            // the transaction. An exception may have happened that
            // left a dangling transaction (even though commit() would have
            // been called).
            txman.forceEnd();
        }
    }
}
