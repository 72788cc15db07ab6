/*
 * Servlet filter that, when enabled, takes requests whose URI and method match a fixed list and
 * relays them to a backend through the shared BackendProxyClient. A relayed request never reaches
 * the rest of the chain. For a matching request, doFilter gathers the cookies and headers (minus
 * stripped names), the raw query string and the unread body stream, then calls forward. forward
 * either writes a 503 on I/O failure or hands the backend response to translate, which copies it
 * into the servlet response. Requests that are not HTTP or do not match, and every request while
 * disabled, go down the chain unchanged. The enabled flag is set once in init.
 */
package com.torrotix.ds.web.filter;

import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.ds.ServerConstants;
import com.torrotix.ds.UDeployServer;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.io.IOUtils;
import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.StatusLine;
import org.apache.log4j.Logger;

public class BackendProxyFilter implements Filter {

    /**
     * ANY accepts every request method. The other values must equal the upper-cased request
     * method.
     */
    private enum Method {
        POST, PUT, DELETE, GET, ANY
    }

    /**
     * Pairs a compiled URI pattern with the method it accepts. Both are required, and a null
     * throws in the constructor.
     */
    private static class MethodPath {
        Pattern pattern;
        Method method;

        MethodPath(Method method, Pattern pattern) {
            if (method == null || pattern == null) {
                throw new NullPointerException("Null found");
            }

            this.pattern = pattern;
            this.method = method;
        }

        /**
         * The pattern must match the whole URI, not just a part of it. The method check
         * upper-cases the request method, so "put" matches PUT. The request method is only read
         * when the URI matches.
         */
        boolean matches(String url, String requestMethod) {
            boolean result = false;
            if (pattern.matcher(url).matches()) {
                if (method == Method.ANY) {
                    result = true;
                } else {
                    result = method.toString().equals(requestMethod.toUpperCase());
                }
            }
            return result;
        }
    }


    /**
     * Cookies to strip out of an incoming request before forwarding it.
     */
    private static final Set<Pattern> requestCookiesToStrip = new HashSet<>(Arrays.asList(
            Pattern.compile(Pattern.quote("UCD_CSRF_TOKEN")),
            Pattern.compile("JSESSIONID_.*")
    ));

    /**
     * Holds list which have headers to strip out when forwarding a request.
     *
     * These are headers which first come from the incoming a request
     */
    private static final Set<String> requestHeadersToStrip = new HashSet<>(Arrays.asList(
        "CONTENT-LENGTH",
        "HOST",
        "AUTHORIZATION",
        "TRANSFER-ENCODING",
        "COOKIE"
    ));

    /**
     * Headers to strip out of the backend response.
     */
    private static final Set<String> responseHeadersToStrip = new HashSet<>(Arrays.asList(
            "CONTENT-LENGTH",
            "TRANSFER-ENCODING",
            "AUTHORIZATION",
            "SET-COOKIE"
    ));

    /**
     * The string is a regular expression after placeholder substitution. This is why
     * "/rest/license/.*" matches any path under that prefix and why "." elsewhere matches any
     * character.
     */
    private static MethodPath urlMethod(Method m, String val) {
        return new MethodPath(m, Pattern.compile(toPattern(val)));
    }

    /**
     * String.replace substitutes literal text. $UUID becomes the shared UUID pattern, $NAME one
     * path segment without slashes, and $PATH one or more characters including slashes. So
     * "/rest/logView/trace/$UUID/$UUID/$PATH" accepts any remaining path after two ids.
     */
    private static final String toPattern(String val) {
        return val
                .replace("$UUID", ServerConstants.UUID_PATTERN_STRING)
                .replace("$NAME", "[^/]+")
                .replace("$PATH", ".+");
    }

    /**
     * Requests that are forwarded to the backend server.
     */
    private static final MethodPath[] urlPatterns = {
        urlMethod(Method.ANY, "/cli/agentCLI/restart"),
        urlMethod(Method.ANY, "/cli/agentCLI/shutdown"),
        urlMethod(Method.ANY, "/cli/agentCLI/test"),
        urlMethod(Method.ANY, "/cli/agentCLI/upgrade"),
        urlMethod(Method.ANY, "/cli/agentCLI/usage"),
        urlMethod(Method.ANY, "/cli/component/integrate"),
        urlMethod(Method.PUT, "/cli/resource/autodiscover"),
        urlMethod(Method.GET, "/rest/agent/$UUID/restart"),
        urlMethod(Method.ANY, "/rest/agent/$UUID/upgrade"),
        urlMethod(Method.ANY, "/rest/agent/$UUID/connectivity"),
        urlMethod(Method.ANY, "/rest/agent/migrateConfiguration"),
        urlMethod(Method.PUT, "/rest/agent/restart"),
        urlMethod(Method.ANY, "/rest/agent/revertConfigurationMigration"),
        urlMethod(Method.ANY, "/rest/agent/setLicenseType"),
        urlMethod(Method.ANY, "/rest/agent/upgrade"),
        // License services
        urlMethod(Method.ANY, "/rest/license/.*"),
        urlMethod(Method.PUT, "/rest/relay/$UUID/connectionTest"),
        urlMethod(Method.POST, "/rest/relay/$UUID/logs"),
        // relay/restart
        // relay/upgrade
        urlMethod(Method.PUT, "/rest/relay/restart"),
        urlMethod(Method.PUT, "/rest/relay/upgrade"),
        urlMethod(Method.POST, "/rest/resource/resource/$UUID/autodiscover"),
        urlMethod(Method.ANY, "/rest/resource/resource/$UUID/autoConfigure/$UUID"),
        urlMethod(Method.ANY, "/rest/resource/resource/$UUID/compareConfig/$UUID"),
        urlMethod(Method.POST, "/cli/agentCLI/installJava"),
        urlMethod(Method.POST, "/cli/agentCLI/bulkInstallAgentJava"),
        urlMethod(Method.POST, "/cli/agentCLI/setJavaHome"),
        urlMethod(Method.POST, "/cli/agentCLI/bulkSetAgentJavaHome"),
        urlMethod(Method.POST, "/cli/agentCLI/uninstallJava"),
        urlMethod(Method.POST, "/cli/agentCLI/migrateToCompact"),
        // Agent cli addServerPin
        urlMethod(Method.POST, "/cli/agentCLI/addServerPin"),
        // Agent cli bulkAddServerPin
        urlMethod(Method.POST, "/cli/agentCLI/bulkAddServerPin"),
        // Agent cli removeServerPin
        urlMethod(Method.POST, "/cli/agentCLI/removeServerPin"),
        // Agent cli bulkRemoveServerPin
        urlMethod(Method.POST, "/cli/agentCLI/bulkRemoveServerPin"),
        urlMethod(Method.ANY, "/cli/systemConfiguration"),
        urlMethod(Method.GET, "/rest/server/connectionState"),
        urlMethod(Method.ANY, "/rest/state/globalMessages"),
        urlMethod(Method.ANY, "/rest/system/configuration"),
        urlMethod(Method.PUT, "/cli/applicationProcessRequest/repeatRequest"),
        urlMethod(Method.POST, "/cli/applicationProcessRequest/request"),
        urlMethod(Method.PUT, "/cli/approval/task/$UUID/close"),
        urlMethod(Method.PUT, "/cli/workflowTrace/forceCancel"),
        urlMethod(Method.PUT, "/rest/approval/task/$UUID/close"),
        urlMethod(Method.POST, "/rest/deploy/application/$UUID/runProcess"),
        urlMethod(Method.PUT, "/rest/deploy/applicationProcessRequest/$UUID/repeat"),
        urlMethod(Method.ANY, "/rest/deploy/component/$UUID/integrate"),
        urlMethod(Method.ANY, "/rest/deploy/component/$UUID/runProcess"),
        urlMethod(Method.PUT, "/rest/deploy/deploymentRequest/$UUID/repeat"),
        urlMethod(Method.DELETE, "/rest/lock/lock/$UUID"),
        urlMethod(Method.POST, "/rest/process/request"),
        urlMethod(Method.PUT, "/rest/workflow/$UUID/cancel"),
        urlMethod(Method.PUT, "/rest/workflow/$UUID/pause"),
        urlMethod(Method.PUT, "/rest/workflow/$UUID/resume"),
        urlMethod(Method.GET, "/rest/logView/trace/$UUID/$UUID/$PATH"),
        // Pipeline things
        urlMethod(Method.POST, "/cli/applicationPipeline/execute"),
        urlMethod(Method.POST, "/cli/applicationPipeline/execution/cancel"),
        // Requests to remove records
        urlMethod(Method.ANY, "/rest/cleanup/runCleanupNow"),
        urlMethod(Method.POST, "/rest/historyCleanup/runCleanupNow")
    };

    private static final Logger log = Logger.getLogger(BackendProxyFilter.class);

    /**
     * Stays false until init runs. Boolean.valueOf gives true only for "true" ignoring case, so a
     * missing or other value leaves proxying off.
     */
    private boolean enabled = false;

    @Override
    public void doFilter(ServletRequest req, ServletResponse resp, FilterChain chain)
            throws IOException, ServletException {

        // Exactly one of two paths runs for each request: forwarding or the rest of the chain.
        boolean goFurther = true;
        // Non-HTTP requests skip proxying. The response is then cast on the assumption that it is
        // an HTTP response too.
        if (this.enabled && req instanceof HttpServletRequest) {
            HttpServletRequest httpReq = (HttpServletRequest)req;
            HttpServletResponse httpRes = (HttpServletResponse)resp;

            // getRequestURI includes the context path and excludes the query string, and the
            // patterns are matched against it as is.
            String url = httpReq.getRequestURI();
            String method = httpReq.getMethod();

            if (shouldProxy(url, method)) {
                goFurther = false;

                Map<String, List<String>> cookies = getCookies(httpReq);
                String queryParams = httpReq.getQueryString();
                Map<String, List<String>> headers = getHeaderMap(httpReq);
                // The body is passed on unread, so the backend receives the raw bytes.
                InputStream body = httpReq.getInputStream();
                forward(method, url, queryParams, headers, cookies, body, httpRes);
            }
        }

        if (goFurther) {
            chain.doFilter(req, resp);
        }
    }

    /**
     * Returns on the first matching entry, and false when none match. Subclasses can override this
     * to change which requests are relayed.
     */
    protected boolean shouldProxy(String url, String method) {
        for (MethodPath urlMethod : urlPatterns) {
            if (urlMethod.matches(url, method)) {
                return true;
            }
        }

        return false;
    }

    /**
     * Names are checked against the strip set case-insensitively. Host, Content-Length and
     * Transfer-Encoding are dropped, and the outgoing client supplies its own. Authorization is
     * replaced by the client's token header, and Cookie is rebuilt from the filtered cookie map.
     */
    private Map<String, List<String>> getHeaderMap(HttpServletRequest httpReq) {
        Enumeration<String> headerNames = httpReq.getHeaderNames();
        Map<String, List<String>> headers = new HashMap<>();

        while (headerNames.hasMoreElements()) {
            String headerName = headerNames.nextElement();
            if (!inSet(headerName, requestHeadersToStrip)) {
                List<String> headerValueList = new ArrayList<>();
                headers.put(headerName, headerValueList);

                Enumeration<String> headerValues = httpReq.getHeaders(headerName);
                while (headerValues.hasMoreElements()) {
                    headerValueList.add(headerValues.nextElement());
                }
            }
        }

        return headers;
    }

    /**
     * An IOException from the client becomes a 503 with no body and is logged. translate is
     * skipped because response stays null. Other exceptions propagate to the container.
     */
    private void forward(String method, String url, String queryParams, Map<String, List<String>> headers,
            Map<String, List<String>> cookies, InputStream body,
            HttpServletResponse resp) throws IOException {

        HttpResponse response = null;

        try {
            response = getClient().request(method, url, queryParams, headers, cookies, body);
        }
        catch (IOException e) {
            resp.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE, "Service Unavailable");
            log.error("Failed http call to backend server", e);
        }

        if (response != null) {
            translate(response, resp);
        }
    }

    /**
     * Cookies sharing a name are grouped under one key in arrival order. Names matching
     * requestCookiesToStrip are left out. A request with no cookies yields an empty map.
     */
    private Map<String, List<String>> getCookies(HttpServletRequest request) {
        Cookie[] cookies = request.getCookies();
        Map<String, List<String>> result = new HashMap<>();
        if (cookies != null) {
            for (Cookie cook : cookies) {
                String name = cook.getName();

                if (!inPatternSet(name, requestCookiesToStrip)) {
                    List<String> values = result.get(name);
                    if (values == null) {
                        values = new ArrayList<>();
                        result.put(name, values);
                    }
                    values.add(cook.getValue());
                }
            }
        }

        return result;
    }

    /**
     * The stored names are upper case, so the name is upper-cased first: "content-length" matches
     * "CONTENT-LENGTH".
     */
    private boolean inSet(String name, Set<String> set) {
        return set.contains(name.toUpperCase());
    }

    /**
     * A pattern must match the whole name. "JSESSIONID_abc" is stripped, but a bare "JSESSIONID"
     * is kept because the pattern requires the underscore.
     */
    private boolean inPatternSet(String name, Set<Pattern> patterns) {
        for (Pattern pat : patterns) {
            if (pat.matcher(name).matches()) {
                return true;
            }
        }
        return false;
    }

    /**
     * A backend 401 is turned into a 503 with a translated plain-text message, and the backend's
     * headers and body are dropped. Any other status is copied along with its reason phrase, every
     * header not in responseHeadersToStrip and the body, if any. The output stream is closed on
     * both paths.
     */
    private void translate(HttpResponse clientResponse, HttpServletResponse resp)
            throws UnsupportedOperationException, IOException {

        StatusLine statLine = clientResponse.getStatusLine();
        Header[] headers = clientResponse.getAllHeaders();
        HttpEntity responseBody = clientResponse.getEntity();

        OutputStream respOut = resp.getOutputStream();

        // The message is encoded as UTF-8 bytes to agree with the charset declared in the
        // Content-Type header below.
        if (statLine.getStatusCode() == HttpServletResponse.SC_UNAUTHORIZED) {
            String mesg = TranslateUtil.i18n("Failure authenticating with backend server. "
                + "This could be because the backend and frontend servers are not correctly "
                + "sharing the same appdata directory and encryption key, or because the backend "
                + "servers need to have server.userIdAuthScheme.enabled=true set in installed.properties. "
                + "Please contact the system administrator.");
            resp.setStatus(HttpServletResponse.SC_SERVICE_UNAVAILABLE);

            resp.setHeader("Content-Type", "text/plain; charset=utf-8");
            this.copy(new ByteArrayInputStream(mesg.getBytes(StandardCharsets.UTF_8)), respOut);
        }
        else {
            resp.setStatus(statLine.getStatusCode(), statLine.getReasonPhrase());

            for (Header header : headers) {
                String name = header.getName();
                // Set-Cookie, Content-Length, Transfer-Encoding and Authorization from the backend
                // are not passed to the client.
                if (!inSet(name, responseHeadersToStrip)) {
                    resp.addHeader(name, header.getValue());
                }
            }

            if (responseBody != null) {
                InputStream is = responseBody.getContent();
                if (is != null) {
                    this.copy(is, respOut);
                }
            }
        }

        // Closing the stream commits the response, so later filters or servlets cannot add to it.
        respOut.close();
    }

    private void copy(InputStream is, OutputStream os) throws IOException {
        IOUtils.copy(is, os);
    }

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        // Get the property that indicates whether we should proxy calls to
        // the backend server
        this.enabled = Boolean.valueOf(filterConfig.getInitParameter("enabled"));
    }

    @Override
    public void destroy() {
    }

    /**
     * Returns the server-wide shared client each time. Subclasses can override it to supply
     * another.
     */
    protected BackendProxyClient getClient() {
        return UDeployServer.getInstance().getBackendProxyClient();
    }
}
