/*
 * Worker that ignores its arguments and, when run, calls JULBridgeInit.initJavaLoggingBridge
 * before running a NonCompactAgentWorker.
 */
package com.torrotix.air.agent;

import com.torrotix.air.mw.worker.Worker;
import com.torrotix.commons.util.logging.JULBridgeInit;

import java.util.List;

public class AgentWorker implements Worker {
    
    
    @Override
    public void setArguments(List<String> arguments) {
    }


    @Override
    public void run() {
        JULBridgeInit.initJavaLoggingBridge();
        NonCompactAgentWorker.create().run();
    }
}
