/*
 * An owner of component processes: a component or a component template. Component process names
 * must be unique across a template and the components made from it, so when a new name collides
 * with a process of such an owner, the owner decides what happens.
 */
package com.torrotix.ds.subsys.deploy.config;

public interface HasComponentProcess {

    /**
     * Called when a component process is to be named like a process of this owner.
     *
     * @param componentProcessName the colliding process name
     * @param componentTemplateName the name of the template the two processes meet in
     * @throws com.torrotix.air.i18n.TranslatableException if the name may not be used
     */
    void handleProcessCollision(String componentProcessName, String componentTemplateName);
}
