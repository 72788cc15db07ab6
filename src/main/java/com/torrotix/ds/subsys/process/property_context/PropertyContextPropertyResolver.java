/*
 * Resolves property expressions against a PropertyContext through the runtime's
 * AbstractPropertyResolver, and reports each resolution step to a ResolutionTracer. The provider
 * and the resolver share the same context and tracer. The one-argument constructor resolves
 * optional properties and uses a tracer that records nothing.
 */
package com.torrotix.ds.subsys.process.property_context;

import com.torrotix.air.plugin.runtime.AbstractPropertyResolver;
import com.torrotix.ds.subsys.system.SystemConfiguration;

import java.util.Objects;

public class PropertyContextPropertyResolver extends AbstractPropertyResolver {

    private final PropertyContext context;
    private final ResolutionTracer tracer;

    public PropertyContextPropertyResolver(PropertyContext context) {
        this(context, true, ResolutionTracer.noop());
    }

    public PropertyContextPropertyResolver(PropertyContext context, boolean resolveOptionalProps, ResolutionTracer tracer) {
        super(new PropertyContextPluginPropertyProvider(context, tracer), resolveOptionalProps);

        this.context = Objects.requireNonNull(context);
        this.tracer = Objects.requireNonNull(tracer);
    }

    /**
     * Pushes a new trace piece under the tracer's current top; the matching postResolveWork pops
     * it, so these calls must come in pairs or the tracer's stack falls out of step.
     */
    protected void preResolveWork(String toResolve) {
        // extract the property name from the expression and trace it
        String cleanedKey = cleanPropertyName(getPropertyNameFromExpression(toResolve));
        tracer.registerPiece(cleanedKey);
    }

    /**
     * Records the value on the piece still on top of the stack, without popping it.
     */
    protected void postResolveScript(String script, String value) {
        tracer.registerUnresolved(value);
    }

    protected void postResolveWork(String unresolve, String resolved) {
        tracer.registerResolved(resolved);
    }

    @Override
    protected String getProperty(String propName) {
        String result = super.getProperty(propName);
        if (result == null) {
            // fall back to the prop sheet only when the context was initialized from cache
            // and child properties are not copied to the parent context
            if (context.isFromCache() && !SystemConfiguration.getInstance().shouldCopyChildPropertiesToParentContext()) {
                result = context.tryGetDirectlyFromPropSheet(propName);
            }
        }
        return result;
    }
}
