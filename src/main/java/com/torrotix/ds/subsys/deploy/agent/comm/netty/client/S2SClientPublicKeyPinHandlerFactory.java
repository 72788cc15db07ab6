/*
 * Creates one pin-check handler per outgoing connection. All handlers share the server lookup, the
 * database operator, the pin helper factory and the host-name setting.
 */
package com.torrotix.ds.subsys.deploy.agent.comm.netty.client;

import java.util.Objects;

import com.torrotix.air.devilfish.agentcomm.PublicKeyPinHelperFactory;
import com.torrotix.air.devilfish.agentcomm.ServerId;
import com.torrotix.ds.persistence.database.DBOperator;
import com.torrotix.ds.persistence.database.UserLookupWrapper;
import com.torrotix.ds.subsys.deploy.server.ServerFactory;

public class S2SClientPublicKeyPinHandlerFactory {

    // Current Configuration
    private final ServerFactory serverFactory;
    private final DBOperator dbOperator;
    private final PublicKeyPinHelperFactory publicKeyPinHelperFactory;
    /**
     * Applies to every handler this factory creates; only the peer id and target host name vary
     * per connection.
     */
    private final boolean verifyHostName;

    public S2SClientPublicKeyPinHandlerFactory(ServerFactory serverFactory, DBOperator dbOperator,
            PublicKeyPinHelperFactory publicKeyPinHelperFactory, boolean verifyHostName) {
        Objects.requireNonNull(this.serverFactory = serverFactory);
        Objects.requireNonNull(this.dbOperator = dbOperator);
        Objects.requireNonNull(this.publicKeyPinHelperFactory =
                publicKeyPinHelperFactory);
        this.verifyHostName = verifyHostName;
    }

    public S2SClientPublicKeyPinHandler create(ServerId peerServerId, String targetHostName) {
        // Every handler gets the shared UserLookupWrapper.INSTANCE; the handler's constructor
        // rejects a null peerServerId or targetHostName.
        return new S2SClientPublicKeyPinHandler(serverFactory, UserLookupWrapper.INSTANCE, dbOperator, peerServerId,
                publicKeyPinHelperFactory, targetHostName, verifyHostName);
    }

}
