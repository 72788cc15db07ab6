/*
 * Declares how a source of components reports whether it can ever yield several components and
 * which components of a given application may need to be iterated over.
 */
package com.torrotix.ds.subsys.deploy.workflow.activity;

import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.Component;

import java.util.List;

public interface ComponentInformer {

    /**
     * Determine whether this informer can ever tell us that we should iterate over multiple components.
     */
    boolean canInformForMultipleComponents();

    /**
     * Determine which components we might need to iterate over, given the target application.
     * 
     * @param application
     */
    List<Component> getAvailableComponents(Application application);

}
