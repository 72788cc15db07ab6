/*
 * Empty marker interface; the handlers whose run only writes a log line implement it.
 */
package com.torrotix.air.agent.comm.handler;

public interface SafeForIOThread {
}
