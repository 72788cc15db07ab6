/*
 * Turns a request parameter string into a PropSheet by looking it up first by ID, then by Handle
 * name, through the registered factory. Every parsed sheet goes through the interceptor registry's
 * read hook before it is returned. Callers that treat absence as normal use getPropSheetIfExists,
 * which turns a 404 WebApplicationException from getValue into null and lets every other failure
 * propagate.
 */
package com.torrotix.air.property.web.param;

import com.torrotix.air.property.interceptors.InterceptorRegistryLookup;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet.PropSheetFactoryRegistry;
import com.torrotix.air.vc.Handle;
import com.torrotix.commons.webext.util.AbstractParam;

import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.Response;

/**
 * Jersey-expected configuration Bean for annotation-driven parameter parsing
 * of PropGroups to property sheet IDs in HTTP requests
 */
public class PropSheetParam extends AbstractParam<PropSheet>
{
    public PropSheetParam(PropSheet value) {
        super(value);
    }

    public PropSheetParam(String param) throws WebApplicationException {
        super(param);
    }

    /**
     * Custom version of the AbstractParam base class to return null when an object
     * is not found by handle
     */
    @Override
    protected PropSheet parse(String param) throws Throwable {
        PropSheet result = parseByIdThenName(
                this::attemptUUIDConversion,
                PropSheetFactoryRegistry.getFactory()::getPropSheetForId,
                n -> {
                    // An IllegalArgumentException from the handle lookup becomes null instead of
                    // escaping parse, so it is handled the same as a name that matches nothing.
                    try {
                        return PropSheetFactoryRegistry.getFactory()
                                .getPropSheetForHandle(new Handle(n));
                    }
                    catch (IllegalArgumentException e) {
                        return null;
                    }
                }, i18nMsg("No property value group for parameter"));
        // The interceptor sees the sheet after lookup and before the base class receives it,
        // whichever path found it.
        InterceptorRegistryLookup.getInterceptorRegistry().interceptRead(result);
        return result;
    }

    /**
     * @return the property sheet, or null if it couldn't be found
     */
    public PropSheet getPropSheetIfExists() {
        PropSheet propSheet = null;
        try {
            propSheet = this.getValue();
            return propSheet;
        } catch (WebApplicationException e) {
            // Only a present response with status 404 counts as not found. A missing response or
            // any other status, for example 400, is rethrown unchanged.
            if ((e.getResponse() != null) &&
                (e.getResponse().getStatus() == Response.Status.NOT_FOUND.getStatusCode())) {
                return null;
            } else {
                throw e;
            }
        }
    }
}
