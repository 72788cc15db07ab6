package com.torrotix.air.devilfish;

/**
 * A listener interface for notifying subscribers of server URL updates
 */
public interface WebUrlListener {
    /**
     * Receives the new server URL. This interface sets no format or null rule for it.
     */
    void updateServerUrl(String serverUrl);
}
