/*
 * Holds the process-wide GraphActivityPropertyResolver in a volatile static field, so one init
 * call makes it visible to all threads. init rejects null, get returns null until init has run,
 * and a later init replaces the earlier resolver.
 */
package com.torrotix.ds.subsys.deploy.workflow.activity.graph;

import com.torrotix.commons.util.Check;

public class GraphActivityPropertyResolverLookup {
    //---------------------------------------------------------------------------------------------
    // static variables

    private static volatile GraphActivityPropertyResolver resolver = null;

    //---------------------------------------------------------------------------------------------
    // constructors

    public static void init(GraphActivityPropertyResolver resolverInstance) {
        GraphActivityPropertyResolverLookup.resolver = Check.nonNull(resolverInstance);
    }

    /**
     * Throws to prevent instantiation, since the class only holds static state.
     */
    private GraphActivityPropertyResolverLookup() {
        throw new UnsupportedOperationException();
    }

    //---------------------------------------------------------------------------------------------
    // static methods

    public static GraphActivityPropertyResolver get() {
        return resolver;
    }
}
