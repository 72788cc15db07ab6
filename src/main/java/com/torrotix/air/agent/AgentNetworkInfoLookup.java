package com.torrotix.air.agent;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Enumeration;

/**
 * Retrieve network information about this agent.
 */
public class AgentNetworkInfoLookup {

    /**
     * The IP address of this agent.
     */
    private String ip;

    /**
     * The host name of this agent.
     */
    private String hostName;

    /**
     * Sets the ip for this agent.
     * @param ip the ip addres
     */
    public synchronized void setIp(String ip) {
        // The accessors are synchronized so a value set on one thread is visible to readers on
        // other threads.
        this.ip = ip;
    }

    /**
     * Gets the IP for this agent.
     * @return the ip address
     */
    public synchronized String getIp() {
        return ip;
    }

    /**
     * Sets the host name for this agent.
     * @param hostName the host name
     */
    public synchronized void setHostName(String hostName) {
        this.hostName = hostName;
    }

    /**
     * Gets the host name for this agent.
     * @return the host name
     */
    public synchronized String getHostName() {
        return hostName;
    }

    /**
     * Not synchronized and not cached: each call asks the platform again and may throw
     * SocketException.
     */
    public Enumeration<NetworkInterface> getNetworkInterfaces() throws SocketException {
        return NetworkInterface.getNetworkInterfaces();
    }

}
