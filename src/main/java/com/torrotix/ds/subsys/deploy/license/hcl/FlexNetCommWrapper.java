/*
 * Sends request bytes to the given URL through a Comm HTTP instance fetched on each call and
 * returns the reply. FlexNetWrapper takes an instance of this class, so its transport can be
 * replaced.
 */
package com.torrotix.ds.subsys.deploy.license.hcl;

import com.flexnet.lm.FlxException;
import com.flexnet.lm.net.Comm;

public class FlexNetCommWrapper {

    /*
     * Wrapper for static Comm.getHttpInstance().sendBinaryMessage()
     */
    public byte[] sendBinaryMessage(final byte[] messageBytes, final String urlString) throws FlxException {
        final Comm comm = Comm.getHttpInstance(urlString);
        return comm.sendBinaryMessage(messageBytes);
    }
}
