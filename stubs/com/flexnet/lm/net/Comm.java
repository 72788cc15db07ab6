/*
 * Stand-in for the FlexNet licence-server client, which no package registry serves; it always
 * refuses. The transport to a licence server: this stand-in has none, so every message send
 * throws FlxException and no licence-server reply ever reaches the caller.
 */
package com.flexnet.lm.net;

import com.flexnet.lm.FlxException;

public class Comm {

    private final String url;

    private Comm(String url) {
        this.url = url;
    }

    /**
     * @param url the licence server URL
     * @return a transport for that URL
     * @throws FlxException if no URL is given
     */
    public static Comm getHttpInstance(String url) throws FlxException {
        if (url == null || url.trim().isEmpty()) {
            throw new FlxException("No licence server URL given");
        }
        return new Comm(url);
    }

    /**
     * Always refuses: the stand-in cannot reach a licence server.
     * @throws FlxException always
     */
    public byte[] sendBinaryMessage(byte[] message) throws FlxException {
        throw new FlxException("Licence server " + url + " is not reachable: "
                + "this build has no FlexNet licensing client");
    }
}
