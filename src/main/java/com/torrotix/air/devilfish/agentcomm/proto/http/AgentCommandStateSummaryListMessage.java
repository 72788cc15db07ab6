/*
 * An ordered, resizable list of AgentCommandStateSummary entries that works anywhere an ArrayList
 * does.
 */
package com.torrotix.air.devilfish.agentcomm.proto.http;

import java.util.ArrayList;

public class AgentCommandStateSummaryListMessage extends ArrayList<AgentCommandStateSummary> {
    private static final long serialVersionUID = 1L;
}
