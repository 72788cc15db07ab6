package com.torrotix.ds.web.rest.logs;

import static com.torrotix.ds.web.rest.config.Calls.*;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

/** Job 3: changes through the API land in the audit log (/rest/auditentry) and the request audit. */
class AuditIT {

    @Test
    void changesAreAuditedWithTheirUser() throws Exception {
        String app = unique("aapp");
        createApplication(app);
        waitFor("the audit entry of the new application", 30000, () ->
            ok("GET", "/rest/auditentry?rowsPerPage=500&pageNumber=1&orderField=date&sortType=desc", null).contains(app));
        String entries = ok("GET", "/rest/auditentry?rowsPerPage=500&pageNumber=1&orderField=date&sortType=desc", null);
        assertTrue(entries.contains("\"userName\":\"admin\""), entries);
        assertTrue(ok("GET", "/rest/auditentry/csv", null).contains(app));
        waitFor("the request audit", 30000, () ->
            ok("GET", "/rest/audit/request?rowsPerPage=500&pageNumber=1", null).contains("/cli/application/create"));
    }
}
