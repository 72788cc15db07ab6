package com.torrotix.air.devilfish.agentcomm;

/**
 * This class represents an event raised on a channel pipeline when an
 * application-level handshake is completed.
 */
public class ApplicationHandshakeCompleteEvent { }
