/*
 * Creates deploy table filters. Its one method builds a UsernameAwareTableFilter from the URI
 * info, the request and the entity class, and returns it typed as a DeployTableFilter.
 */
package com.torrotix.ds.web.util;

import com.torrotix.ds.security.UsernameAwareTableFilter;

import javax.servlet.http.HttpServletRequest;
import javax.ws.rs.core.UriInfo;

/**
 * Factory for DeployTableFilter
 */
public class DeployTableFilterFactory<T> {
    /**
     * Instantiate a username-aware DeployTableFilter
     */
    public DeployTableFilter<T> createUsernameAware(UriInfo uriInfo, HttpServletRequest request, Class<T> clazz) {
        return new UsernameAwareTableFilter<>(uriInfo, request, clazz);
    }
}
