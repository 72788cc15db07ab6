/*
 * Declares replaceable checks, held by SecurityConfiguration, that refuse password choices,
 * resource moves into or out of teams, and resource views by throwing AirSecurityException.
 */
package com.torrotix.security;

/**
 * Every method returns nothing, so an implementation refuses an operation only by throwing; a
 * normal return lets the caller proceed.
 */
public interface SecurityPolicy {

    /**
     * @param user is the user
     * @param password is the password
     * @throws AirSecurityException
     */
    public void assertPasswordIsValid(SecurityUser user, String password)
        throws AirSecurityException;

    /**
     * Asserts the user also has access to some specification of a compound resource/resourceRole.
     * @param user
     * @param resource
     * @param team
     * @param resourceRole
     * @throws AirSecurityException
     */
    public void assertUserCanAddResourceToTeam(SecurityUser user, SecurityResource resource,
            TeamSpace team, SecurityResourceRole resourceRole) throws AirSecurityException;

    /**
     * Asserts the user also has access to some specification of a compound resource/resourceRole.
     * @param user
     * @param resource
     * @param team
     * @param resourceRole
     * @throws AirSecurityException
     */
    public void assertUserCanRemoveResourceFromTeam(SecurityUser user, SecurityResource resource,
            TeamSpace team, SecurityResourceRole resourceRole)  throws AirSecurityException;

    /**
     * Asserts the user has some visibility on the resource.
     * @param user
     * @param resource
     * @throws AirSecurityException
     */
    public void assertUserCanViewResource(SecurityUser user, SecurityResource resource)
            throws AirSecurityException;
}
