package com.torrotix.ds.web.rest.mappers;

import javax.ws.rs.ext.Provider;

/**
 * Mapper for converting a @{link SecurityException} to an HTTP error and returning to the client.
 *
 */
@Provider
public class SecurityExceptionMapper
    extends BaseSecurityExceptionMapper<SecurityException> {

}
