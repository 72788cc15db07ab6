/*
 * Manages auth token restrictions and the verb-to-URL entries attached to them. Writes require the
 * "Manage Auth Token Restrictions" action through SecuritySchemaHelper, while reads make no such
 * check. Deleting a restriction only sets its ghosted date, and the name and list lookups skip any
 * row whose ghostedDate is not 0. The system default restriction, identified by a fixed id in
 * ServerConstants, can never be ghosted.
 */
package com.torrotix.security.persistence;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.ds.ServerConstants;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.security.token.AuthTokenRestriction;
import com.torrotix.security.token.Verb;
import com.torrotix.security.token.VerbToUrl;

import java.util.Collection;
import java.util.UUID;

import org.hibernate.query.Query;

public class AuthTokenRestrictionFactory
    extends BaseFactory {

    public AuthTokenRestriction createAuthTokenRestriction(String name, String desc) {

        SecuritySchemaHelper.getInstance().assertAction("Manage Auth Token Restrictions");

        AuthTokenRestriction restriction = new AuthTokenRestriction(name, desc);

        getSession().save(restriction);

        return restriction;
    }

    public VerbToUrl createVerbToUrl(AuthTokenRestriction atr, Verb verb, String url) {

        SecuritySchemaHelper.getInstance().assertAction("Manage Auth Token Restrictions");

        VerbToUrl vtu = new VerbToUrl(atr, verb, url);

        // Adds the entry to the restriction's in-memory collection as well as saving it, so the
        // loaded restriction includes it without a reload.
        atr.addRestriction(vtu);

        getSession().save(vtu);

        return vtu;
    }

    public AuthTokenRestriction getAuthTokenRestrictionForId(UUID uuid) {
        // Primary-key lookup with no ghosted filter, so a ghosted restriction is still returned
        // here and through getDefaultAuthTokenRestriction.
        return getSession().get(AuthTokenRestriction.class, uuid);
    }

    public AuthTokenRestriction getDefaultAuthTokenRestriction() {
        return getAuthTokenRestrictionForId(ServerConstants.SYSTEM_DEFAULT_TOKEN_RESTRICTION_ID);
    }

    public AuthTokenRestriction getAuthTokenRestrictionForName(String name) {

        Query<AuthTokenRestriction> query = getSession().createQuery(
            "   select   restriction" +
            "   from   AuthTokenRestriction restriction" +
            "   where   name = :name" +
            "   and ghostedDate = 0",
            AuthTokenRestriction.class);
        query.setParameter("name", name);
        // setMaxResults(1) keeps uniqueResult from failing if two live restrictions share a name.
        query.setMaxResults(1);

        return query.uniqueResult();
    }

    public AuthTokenRestriction getAuthTokenRestrictionByIdOrName(String identifier) {

        AuthTokenRestriction result = null;

        // first check to see if it's a UUID
        if (identifier.length() == 36) {
            // Only 36-character strings, the length of a hyphenated UUID, are parsed; a shorter
            // name such as "deploy-only" goes straight to the name lookup, and a null identifier
            // throws NullPointerException.
            try {
                UUID id = UUIDUtil.fromString(identifier);
                result = getAuthTokenRestrictionForId(id);
            }
            catch (IllegalArgumentException e) {
                // OK, not a UUID
            }
        }
        // Also reached when a well-formed UUID matches no row, so a restriction whose name looks
        // like a UUID is still found by name.
        if (result == null) {
            // fall back to a lookup by name
            result = getAuthTokenRestrictionForName(identifier);
        }

        return result;
    }

    public Collection<AuthTokenRestriction> getAllAuthTokenRestrictions() {

        Query<AuthTokenRestriction> query = getSession().createQuery(
            "   select   restriction" +
            "   from   AuthTokenRestriction restriction" +
            "   where   ghostedDate = 0",
            AuthTokenRestriction.class);

        return query.list();
    }

    public void deleteAuthTokenRestriction(UUID id) {

        SecuritySchemaHelper.getInstance().assertAction("Manage Auth Token Restrictions");

        if (ServerConstants.SYSTEM_DEFAULT_TOKEN_RESTRICTION_ID.equals(id)) {
            throw new TranslatableException("Unable to delete System Default Token Restriction");
        }

        AuthTokenRestriction atr = getAuthTokenRestrictionForId(id);
        // Soft delete: the restriction is a managed entity, so the new ghosted date is written
        // when the session flushes.
        atr.setGhostedDate(System.currentTimeMillis());
    }

    public void deleteVerbToUrl(VerbToUrl vtu) {

        SecuritySchemaHelper.getInstance().assertAction("Manage Auth Token Restrictions");

        // Removes only this entry through the session; the owning restriction's in-memory
        // collection is not changed here.
        getSession().delete(vtu);
    }
}
