/*
 * Converts a team path or query value into a TeamSpace, either wrapping an already loaded team or
 * resolving the string in parse through the team factory.
 */
package com.torrotix.security.rest.team;

import com.torrotix.commons.webext.util.AbstractParam;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.security.TeamSpace;

import java.util.function.Function;

import javax.ws.rs.WebApplicationException;

public class TeamParam extends AbstractParam<TeamSpace> {

    public TeamParam(TeamSpace value) {
        super(value);
    }

    public TeamParam(String param) throws WebApplicationException {
        super(param);
    }

    @Override
    protected TeamSpace parse(String param) throws Throwable {
        // The raw string is passed unchanged through Function.identity() to parseByIdThenName,
        // along with the factory's id lookup, its name lookup and the message used when no team
        // matches.
        return parseByIdThenName(Function.identity(), FactoryLookup.getTeamFactory()::getTeamById,
                FactoryLookup.getTeamFactory()::getTeamByName, i18nMsg("Team could not be restored for given id/name"));
    }

}
