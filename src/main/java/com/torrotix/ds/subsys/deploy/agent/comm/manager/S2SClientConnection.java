/*
 * Sends agent and relay connect or disconnect notices over a server-to-server channel to the
 * server named by remoteId. Each public method passes its ids and a message builder to
 * createAndSend. That method sends one message when the ids fit within ID_LIMIT. Otherwise it
 * splits them into batches of that size and sends one message per batch.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.manager;

import com.torrotix.air.devilfish.agentcomm.AgentId;
import com.torrotix.air.devilfish.agentcomm.EndpointId;
import com.torrotix.air.devilfish.agentcomm.RelayId;
import com.torrotix.air.devilfish.agentcomm.ServerId;
import com.torrotix.air.devilfish.agentcomm.proto.SendHelper;
import com.torrotix.air.devilfish.agentcomm.proto.ws.s2s.AgentConnectMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.s2s.AgentDisconnectMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.s2s.RelayConnectMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.s2s.RelayDisconnectMessage;
import com.torrotix.air.devilfish.agentcomm.proto.ws.s2s.ServerMessage;

import io.netty.channel.Channel;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

/**
 * Class providing writers of a client web socket connection to another server.
 */
public class S2SClientConnection
{
    /**
     * Largest number of ids in one message; at exactly 1000 ids a single message is still sent.
     */
    static final int ID_LIMIT = 1000;

    private final ServerId remoteId;
    private final Channel channel;
    private final SendHelper sender;

    public S2SClientConnection(ServerId remoteId, Channel channel, SendHelper sender)
    {
        this.remoteId = remoteId;
        // getClass() is called only so that a null argument throws NullPointerException.
        this.remoteId.getClass();

        this.channel = channel;
        this.channel.getClass();

        this.sender = sender;
        this.sender.getClass();
    }

    public ServerId getRemoteId()
    {
        return remoteId;
    }

    public Channel getChannel()
    {
        return channel;
    }

    public void agentConnect(Collection<AgentId> ids)
    {
        createAndSend(ids, this::createAgentConnectMessage);
    }

    public void agentDisconnect(Collection<AgentId> ids)
    {
        createAndSend(ids, this::createAgentDisconnectMessage);
    }

    public void relayConnect(Collection<RelayId> ids)
    {
        createAndSend(ids, this::createRelayConnectMessage);
    }

    public void relayDisconnect(Collection<RelayId> ids)
    {
        createAndSend(ids, this::createRelayDisconnectMessage);
    }

    private AgentConnectMessage createAgentConnectMessage(List<AgentId> ids)
    {
        AgentConnectMessage msg = new AgentConnectMessage();
        msg.setAgentIds(ids);
        return msg;
    }

    private AgentDisconnectMessage createAgentDisconnectMessage(List<AgentId> ids)
    {
        AgentDisconnectMessage msg = new AgentDisconnectMessage();
        msg.setAgentIds(ids);
        return msg;
    }

    private RelayConnectMessage createRelayConnectMessage(List<RelayId> ids)
    {
        RelayConnectMessage msg = new RelayConnectMessage();
        msg.setRelayIds(ids);
        return msg;
    }

    private RelayDisconnectMessage createRelayDisconnectMessage(List<RelayId> ids)
    {
        RelayDisconnectMessage msg = new RelayDisconnectMessage();
        msg.setRelayIds(ids);
        return msg;
    }

    private <T extends EndpointId, M extends ServerMessage> void createAndSend(Collection<T> ids, Function<List<T>, M> creator)
    {
        // An empty collection still yields one message with an empty id list. A List argument is
        // handed to the builder as is, without copying.
        if (ids.size() <= ID_LIMIT) {
            if (ids instanceof List) {
                sender.send(creator.apply((List<T>)ids));
            }
            else {
                sender.send(creator.apply(new ArrayList<>(ids)));
            }
        }

        else {
            // Example: 2500 ids produce messages of 1000, 1000 and 500 ids, in the collection's
            // iteration order.
            for (List<T> part: partition(ids, ID_LIMIT)) {
                sender.send(creator.apply(part));
            }
        }
    }

    /**
     * Fills fixed arrays of the given size in iteration order and wraps each full one with
     * Arrays.asList. A trailing partial array is trimmed to its i filled slots with subList. When
     * the count is an exact multiple of size, part is null after the loop, so no empty batch is
     * added.
     */
    private <T> List<List<T>> partition(Iterable<T> itr, int size)
    {
        List<List<T>> result = new ArrayList<>();
        Object[] part = null;

        int i = 0;
        for (T t: itr) {
            if (part == null) {
                part = new Object[size];
                i = 0;
            }

            part[i] = t;

            if (++i >= size) {
                // Unchecked cast; the resulting list is fixed-size and backed by the Object array.
                result.add(Arrays.asList((T[])part));
                part = null;
            }
        }

        if (part != null) {
            result.add(Arrays.asList((T[])part).subList(0, i));
        }

        return result;
    }
}
