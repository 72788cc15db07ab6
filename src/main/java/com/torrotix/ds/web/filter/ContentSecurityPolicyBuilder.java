/*
 * Assembles a Content-Security-Policy header value from fixed directives. In strict mode it adds a
 * nonce and 'strict-dynamic' to script-src, and in report mode it adds a report-uri directive.
 */
package com.torrotix.ds.web.filter;

import java.util.ArrayList;
import java.util.List;

public class ContentSecurityPolicyBuilder {

    /**
     * Ends with "; ", so when reporting is on, the joined policy ends with a trailing separator.
     */
    static final String CSP_REPORT_URI_PARAM = "report-uri /rest/csp/report; ";

    private boolean enableReport;
    private boolean enableStrict;
    private String nonce;

    public void setNonce(String nonce) {
        this.nonce = nonce;
    }

    public void setEnableReport(boolean enableReport) {
        this.enableReport = enableReport;
    }

    public void setEnableStrict(boolean enableStrict) {
        this.enableStrict = enableStrict;
    }

    public String build() {
        String scriptSrcParam = "script-src 'self'";

        scriptSrcParam += " 'unsafe-eval'"
            + " 'unsafe-inline'";

        if (enableStrict) {
            // The nonce is filled in by the format call below
            scriptSrcParam += " 'nonce-%1$s' 'strict-dynamic'";
        }

        List<String> policyParts = new ArrayList<>();
        policyParts.add("default-src 'none'");
        policyParts.add("base-uri 'none'");
        policyParts.add("connect-src 'self'");
        policyParts.add("img-src 'self' data:");
        policyParts.add("font-src 'self'");
        policyParts.add("frame-ancestors 'self'");
        policyParts.add("frame-src 'self'");
        policyParts.add(scriptSrcParam);
        policyParts.add("style-src 'self' 'unsafe-inline'");
        if (enableReport) {
            policyParts.add(CSP_REPORT_URI_PARAM);
        }

        // The joined policy is used as a format string. %1$s is filled with the nonce only in
        // strict mode; otherwise the argument is ignored. In strict mode, a null nonce yields
        // "'nonce-null'".
        String policy = String.join("; ", policyParts);
        return String.format(policy, nonce);
    }

}
