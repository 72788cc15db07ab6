/*
 * Marker for the project's own security failures. Exceptions such as AirSecurityException
 * implement it beside their own superclass, so exception mappers can recognise a security
 * failure with one instanceof test, whatever exception hierarchy it belongs to.
 */
package com.torrotix.security;

public interface SecurityException {
}
