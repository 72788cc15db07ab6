/*
 * Writes one audit entry per request. The entry holds the user, the path, the full path with
 * query, the HTTP method, the completion timestamp and the elapsed milliseconds. The request info
 * and the user are captured before the chain runs. The entry is written in a finally block, so
 * failed requests are audited too.
 */
package com.torrotix.ds.web.filter;

import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UserLookupWrapper;
import com.torrotix.ds.subsys.audit.AuditFactory;
import com.torrotix.security.SecurityUser;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;

public class RequestAuditLoggingFilter implements Filter {
    private final HttpRequestLoggingHelper loggingHelper;
    private final UserLookupWrapper userLookupWrapper;
    private final AuditFactory auditFactory;

    public RequestAuditLoggingFilter() {
        this(HttpRequestLoggingHelper.INSTANCE,
                UserLookupWrapper.INSTANCE,
                FactoryLookup.getAuditFactory());
    }

    /**
     * Package-visible constructor that takes all collaborators. Each getClass() call makes a null
     * argument fail immediately.
     */
    RequestAuditLoggingFilter(HttpRequestLoggingHelper loggingHelper,
            final UserLookupWrapper userLookupWrapper, AuditFactory auditFactory) {
        this.loggingHelper = loggingHelper;
        loggingHelper.getClass();
        this.userLookupWrapper = userLookupWrapper;
        userLookupWrapper.getClass();
        this.auditFactory = auditFactory;
        auditFactory.getClass();
    }

    @Override
    public void doFilter(ServletRequest servletRequest, ServletResponse servletResponse,
            FilterChain filterChain) throws IOException, ServletException {
        // Assumes an HTTP request; any other request type fails with ClassCastException before
        // anything is audited.
        HttpServletRequest request = (HttpServletRequest)servletRequest;

        HttpRequestLoggingHelper.HttpRequestInfo info = loggingHelper.getRequestInfo(request);

         // Retrieve UD user before it's cleared by UD servlet filters.
        SecurityUser currentUser = userLookupWrapper.getUser();

        // nanoTime measures the elapsed time and currentTimeMillis supplies the timestamp.
        // Example: 2,700,000 ns becomes 2 ms, because toMillis truncates.
        final long start = System.nanoTime();
        try {
            filterChain.doFilter(servletRequest, servletResponse);
        }
        finally {
            // If createRequestAuditEntry throws here, that exception replaces any exception thrown
            // by the chain.
            final long end = System.nanoTime();
            final long date = System.currentTimeMillis();
            auditFactory.createRequestAuditEntry(currentUser, info.getPath(),
                    info.getFullPath(), date, TimeUnit.NANOSECONDS.toMillis(end - start),
                    info.getMethod());
        }
    }

    @Override
    public void destroy() {
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
    }
}
