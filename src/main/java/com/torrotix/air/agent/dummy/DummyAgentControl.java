/*
 * Stands in for real agent control: the version is reported as given, shutdown, upgrade and
 * restart do nothing, and awaitShutdown blocks until a file named shutdownFile appears in the
 * working directory.
 */
package com.torrotix.air.agent.dummy;

import com.torrotix.air.agent.AgentControl;

import java.io.File;

public class DummyAgentControl implements AgentControl {
    final File shutdownFile;
    
    private String version;
    
    DummyAgentControl(String version) {
        this.shutdownFile = new File("shutdownFile");
        this.version = version;
        // Deleting any leftover file means awaitShutdown waits until the file is created again
        // after construction.
        shutdownFile.delete();
    }

    /* (non-Javadoc)
     * @see com.torrotix.air.agent.AgentControl#getVersion()
     */
    @Override
    public String getVersion() {
        return version;
    }

    /* (non-Javadoc)
     * @see com.torrotix.air.agent.AgentControl#shutdown()
     */
    @Override
    public void shutdown() {
    }

    /* (non-Javadoc)
     * @see com.torrotix.air.agent.AgentControl#awaitShutdown()
     */
    @Override
    public void awaitShutdown() {
        try {
            // Polls every 3 seconds, so the return can lag file creation by up to that long.
            while (!shutdownFile.exists())
                Thread.sleep(3000);
        }
        catch (InterruptedException e) {
            // Restores the interrupt flag and returns, so an interrupt ends the wait just as the
            // file appearing would.
            Thread.currentThread().interrupt();
        }
    }

    /* (non-Javadoc)
     * @see com.torrotix.air.agent.AgentControl#upgrade()
     */
    @Override
    public void upgrade() {
    }

    /* (non-Javadoc)
     * @see com.torrotix.air.agent.AgentControl#restart()
     */
    @Override
    public void restart() {
    }

}
