/*
 * Names the standard levels of detail for rendering a resource and dispatches each one to the
 * matching AbstractResource method through the two-argument getJSON. The single-argument getJSON
 * from the interface always throws, so callers use the two-argument form. The cache id is the
 * constant's name, for example "LINKED".
 */
package com.torrotix.commons.webext.util;

import org.codehaus.jettison.json.JSONObject;

public enum JSONOutputType
        implements JSONOutputFormatter {

    BASIC, LINKED, SECURITY, EXTENDED, ALL, EXPORT;

    @Override
    public JSONObject getJSON(Object item)
            throws Exception {

        throw new UnsupportedOperationException();
    }

    @Override
    public String getCacheId() {
        return this.toString();
    }

    public JSONObject getJSON(AbstractResource resource, Object item)
            throws Exception {

        switch (this) {

            case BASIC: {
                return resource.getBasicJSON(item);
            }

            case LINKED: {
                return resource.getLinkedJSON(item);
            }

            case SECURITY: {
                return resource.getSecurityJSON(item);
            }

            case EXTENDED: {
                return resource.getExtendedJSON(item);
            }

            case EXPORT: {
                return resource.getExportJSON(item);
            }

            case ALL: {
                // not actually implemented
                throw new UnsupportedOperationException();
            }

            default:
                // Reached only by a constant that has no case above.
                throw new RuntimeException("unimplemented case: " + name());
        }
    }

}
