package com.torrotix.ds.web.rest.mappers;

import com.torrotix.security.AirSecurityException;

import javax.ws.rs.ext.Provider;

/**
 * Mapper for converting an @{link AirSecurityException} to an HTTP error and returning to the client.
 *
 */
@Provider
public class UCSecurityExceptionMapper
    extends BaseSecurityExceptionMapper<AirSecurityException> {

}
