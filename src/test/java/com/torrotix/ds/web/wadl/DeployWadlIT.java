/*
 * Fetches the generated WADL documents of the /cli and /rest APIs from the shared test server. It
 * checks, by plain substring matching on the XML text, that resources appear with the summary and
 * description texts from their annotations, including a parameter's description.
 */
package com.torrotix.ds.web.wadl;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.torrotix.ds.TestServer;

import java.net.http.HttpResponse;

import org.junit.jupiter.api.Test;

/** application.wadl is made by DeployWadlGenerator: resources with the annotations' descriptions. */
class DeployWadlIT {

    @Test
    void wadlListsResourcesWithTheirDescriptions() throws Exception {
        // A GET with no body; the /cli document must answer 200 before its text is searched.
        HttpResponse<String> r = TestServer.get().call("GET", "/cli/application.wadl", null);
        assertEquals(200, r.statusCode());
        String wadl = r.body();
        assertTrue(wadl.contains("<resource path=\"/systemConfiguration\">"), "no /systemConfiguration resource");
        assertTrue(wadl.contains(">Update the system configuration</summary>"), "no @Summary");
        assertTrue(wadl.contains(">Use this command to set any of the properties on the System Settings page of the server."),
            "no @Description");
        assertTrue(wadl.contains(">The alias that will be removed.</"), "no parameter @Description");

        // The /rest API serves a separate WADL whose resource paths are nested, unlike the flat
        // /cli path above.
        r = TestServer.get().call("GET", "/rest/application.wadl", null);
        assertEquals(200, r.statusCode());
        assertTrue(r.body().contains("<resource path=\"/system/configuration\">"), "no /rest/system/configuration");
    }
}
