/*
 * Checks that a verb-and-URL rule carrying a required query parameter value matches only when that
 * parameter is present with that value. Extra parameters do not block a match.
 */
package com.torrotix.security.token;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Map;

import org.junit.jupiter.api.Test;

/** A token rule that requires a query parameter value (as the source-config import's token has). */
class VerbToUrlTest {

    @Test
    void aRequiredParameterMustBeGiven() {
        VerbToUrl rule = new VerbToUrl(Verb.GET, "/cli/version/getVersionId");
        rule.requireQueryParamValue(new RequiredQueryParamValue("component", "c1"));

        assertTrue(rule.isMatch(Verb.GET, "/cli/version/getVersionId",
            Map.of("component", new String[] {"c1"}, "version", new String[] {"1.0"})));
        // Same verb and path, but without "component" the rule does not match.
        assertFalse(rule.isMatch(Verb.GET, "/cli/version/getVersionId", Map.of("version", new String[] {"1.0"})));
    }
}
