package com.torrotix.ds.web.rest.mappers;

import com.torrotix.security.authorization.AuthorizationException;

import javax.ws.rs.ext.Provider;

/**
 * Mapper for converting an @{link AuthorizationException} to an HTTP error and returning to the client.
 *
 */
@Provider
public class AuthorizationExceptionMapper
    extends BaseSecurityExceptionMapper<AuthorizationException> {

}
