/*
 * Fetches one property sheet definition of a component; subclasses say which one (environment,
 * resource, ...). The component is set before each call, so one retriever can serve every
 * component of a template in turn.
 */
package com.torrotix.ds.subsys.deploy.config.component_template;

import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.ds.subsys.deploy.config.Component;

import java.util.concurrent.Callable;

public abstract class ComponentPropSheetDefRetriever implements Callable<PropSheetDef> {

    private Component component;

    public Component getComponent() {
        return component;
    }

    public void setComponent(Component component) {
        this.component = component;
    }
}
