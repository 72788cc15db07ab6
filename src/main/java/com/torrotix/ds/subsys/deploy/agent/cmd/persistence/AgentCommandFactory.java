/*
 * Loads, saves and deletes agent commands through the session of the current transaction, and
 * reads their lighter thin forms for listings. Only getCommand decodes the encrypted blob into the
 * command's fields. The other loaders return entities as stored, and saving does not encode, so
 * callers run transferFieldsToJSON before saveCommand.
 */
package com.torrotix.ds.subsys.deploy.agent.cmd.persistence;

import com.torrotix.air.devilfish.agentcomm.AgentId;
import com.torrotix.air.devilfish.agentcomm.proto.http.CommandState;
import com.torrotix.ds.util.CryptStringUtilWrapper;
import com.torrotix.persistence.hibernate.TxManagerReference;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.hibernate.Session;
import org.hibernate.query.Query;

public class AgentCommandFactory {
    private final TxManagerReference txman;
    private final CryptStringUtilWrapper crypto;

    public AgentCommandFactory(TxManagerReference txman, CryptStringUtilWrapper crypto) {
        // Dereferences each argument so a null fails here rather than on first use.
        txman.getClass();
        crypto.getClass();
        this.txman = txman;
        this.crypto = crypto;
    }

    public void saveCommand(AgentCommand command) {
        getSession().save(command);
    }

    /**
     * Matches on both agent and id, so a command requested under the wrong agent comes back null.
     * A command that is found is decoded at once, which can break and re-serialize it.
     */
    public AgentCommand getCommand(AgentId agentId, UUID commandId) {
        Query<AgentCommand> q = getSession().createQuery(
                "from AgentCommand "
                + "where   agentId = :agentId "
                + "  and id = :commandId",
                AgentCommand.class
        );

        q.setParameter("agentId", agentId);
        q.setParameter("commandId", commandId);
        AgentCommand cmd = q.uniqueResult();

        if (cmd != null) {
            cmd.transferJSONToFields(crypto);
        }

        return cmd;
    }

    /**
     * Looks the entity up by id alone and does not decode it, so its transient fields stay unset
     * until transferJSONToFields is called.
     */
    public AgentCommand getCommandWithoutEndpointCheck(UUID commandId) {
        return getSession().get(AgentCommand.class, commandId);
    }

    public AgentCommandThin getThinCommand(AgentId agentId, UUID commandId) {
        Session session = getSession();
        Query<AgentCommandThin> q = session.createQuery(
                "from AgentCommandThin "
                + "where   agentId = :agentId "
                + "  and id = :commandId",
                AgentCommandThin.class
        );

        q.setParameter("agentId", agentId);
        q.setParameter("commandId", commandId);
        return q.uniqueResult();
    }

    public AgentCommandThin getThinCommandWithoutEndpointCheck(UUID commandId) {
        return getSession().get(AgentCommandThin.class, commandId);
    }

    public void deleteCommand(AgentCommandBase command) {
        getSession().delete(command);
    }

    /**
     * Read-only, so the loaded entities are not checked for changes. The result is copied into a
     * new list.
     */
    public List<AgentCommandThin> getReadOnlyThinCommands(AgentId agentId) {
        Session session = getSession();
        Query<AgentCommandThin> q = session.createQuery(
                "from AgentCommandThin where agentId = :agentId",
                AgentCommandThin.class
        );

        q.setReadOnly(true);
        q.setParameter("agentId", agentId);
        return new ArrayList<>(q.list());
    }

    /**
     * Selects only the id, state, state version and agent of commands still in NEW or CANCELING,
     * as read-only tuples.
     */
    public List<MissedAgentCommandTuple> getMissedCommands() {
        Session session = getSession();

        Query<MissedAgentCommandTuple> q = session.createQuery(
                "select new " + MissedAgentCommandTuple.class.getName() + "("
                + "   c.id, "
                + "  c.state, "
                + "  c.stateVersion, "
                + "  c.agentId) "
                + "from   AgentCommandThin c "
                + "where   c.state = :NEW "
                + "  or c.state = :CANCELING",
                MissedAgentCommandTuple.class
        );

        q.setReadOnly(true);
        q.setParameter("NEW", CommandState.NEW);
        q.setParameter("CANCELING", CommandState.CANCELING);

        return q.list();
    }

    private Session getSession() {
        return txman.getSession();
    }
}
