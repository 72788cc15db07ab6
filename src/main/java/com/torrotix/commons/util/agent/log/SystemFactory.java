/*
 * Wraps System.currentTimeMillis so DateTimeOutputStream can take another time source.
 */
package com.torrotix.commons.util.agent.log;

public class SystemFactory {

    public long currentTimeMillis() {
        return System.currentTimeMillis();
    }
}
