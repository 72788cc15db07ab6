/*
 * An entity that records when it was last changed. The server's Hibernate interceptor stamps the
 * time on every save and dirty flush of such an entity; callers also read it, for example to tell
 * clients whether their copy is stale.
 */
package com.torrotix.ds.subsys.deploy.config;

public interface HasLastModified {

    /**
     * @return milliseconds since the epoch of the last change
     */
    public long getLastModified();

    public void setLastModified(long lastModified);
}
