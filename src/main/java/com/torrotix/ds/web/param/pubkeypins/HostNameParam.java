/*
 * Wraps a HostName as a parameter, built either from raw text or from a ready HostName.
 */
package com.torrotix.ds.web.param.pubkeypins;

import com.torrotix.air.devilfish.agentcomm.proto.ws.a2s.HostName;
import com.torrotix.commons.webext.util.AbstractParam;

public class HostNameParam extends AbstractParam<HostName> {
    public HostNameParam(String host) {
        super(host);
    }

    public HostNameParam(HostName host) {
        super(host);
    }

    @Override
    protected HostName parse(String host) throws Throwable {
        // All parsing and any rejection of the text is left to HostName.of, and whatever it throws
        // leaves parse unchanged.
        return HostName.of(host);
    }
}
