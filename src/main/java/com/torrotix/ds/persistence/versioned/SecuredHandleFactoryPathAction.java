/*
 * Builds a SecuredHandle for whatever kind of entity a VC path resolves to. The path helper calls
 * one of the onXXX callbacks, and each one passes create() lazy suppliers for the entity's name
 * and security resource ID. Each supplier is wrapped three times: it logs its result at debug, it
 * runs as the user who was current when the handle was built, and it runs at most once. Security
 * resource ID suppliers are shared per entity UUID through a session-local map while that session
 * is active. The last callback's handle is kept in a field and read back through getHandle.
 */
package com.torrotix.ds.persistence.versioned;

import com.torrotix.ds.persistence.database.UserLookupWrapper;
import com.torrotix.ds.security.UDSecured;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentFactory;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.ApplicationFactory;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.ComponentFactory;
import com.torrotix.ds.subsys.deploy.config.application_template.ApplicationTemplate;
import com.torrotix.ds.subsys.deploy.config.application_template.ApplicationTemplateFactory;
import com.torrotix.ds.subsys.deploy.config.component_template.ComponentTemplate;
import com.torrotix.ds.subsys.deploy.config.component_template.ComponentTemplateFactory;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.config.environment.EnvironmentFactory;
import com.torrotix.ds.subsys.deploy.config.environment_template.EnvironmentTemplate;
import com.torrotix.ds.subsys.deploy.config.environment_template.EnvironmentTemplateFactory;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.resource.domain.ResourceFactory;
import com.torrotix.persistence.hibernate.SessionLocal;
import com.torrotix.security.SecurityUser;

import java.util.Map;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

/**
 * This path action builds a {@link SecuredHandle} for the entity matched by
 * a VC path.
 */
class SecuredHandleFactoryPathAction implements VCPathHelper.PathAction {
    /**
     * Shared by the static logEntitySupplier wrapper, which logs each resolved value at debug
     * level.
     */
    private static final Logger log = Logger
            .getLogger(SecuredHandleFactoryPathAction.class);
    
    /**
     * Reusable helper to build {@link SecuredHandle}.
     */
    private final SecuredHandleFactory securedHandleFactory;
    /**
     * Cache for the security resource ID suppliers to reduce repeated
     * lookups.
     * 
     * Note this class does not attempt to invalidate the cache. It is only
     * used while the session local is active.
     */
    private final SessionLocal<Map<UUID, Supplier<String>>> id2secResIdCacheRef;
    /**
     * Entity factories the lambdas in the onXXX callbacks call, and only when a handle's name or
     * security resource ID is first asked for.
     */
    private final AgentFactory agentFactory;
    private final ResourceFactory resourceFactory;
    private final EnvironmentTemplateFactory environmentTemplateFactory;
    private final EnvironmentFactory environmentFactory;
    private final ComponentTemplateFactory componentTemplateFactory;
    private final ComponentFactory componentFactory;
    private final ApplicationTemplateFactory applicationTemplateFactory;
    private final ApplicationFactory applicationFactory;
    /**
     * Supplies the current user, which captureUser reads when a supplier is built and swaps in
     * when it runs.
     */
    private final UserLookupWrapper userLookupWrapper;
    /**
     * Overwritten by every entity callback; onNoMatch, onNoPath and onSystem leave it untouched,
     * so it stays null if no entity callback has run.
     */
    private SecuredHandle handle;
    
    /**
     * Runs the lookup as the user who was current when the wrapper was created, which may not be
     * the user current when it finally runs.
     */
    static <T> Supplier<T> captureUser(
            final UserLookupWrapper wrapper,
            final Supplier<T> supplier) {
        Objects.requireNonNull(supplier);
        
        // Read now rather than in the lambda, because the handle's suppliers may be resolved much
        // later, under another user or with none set.
        final SecurityUser capturedUser = wrapper.getUser();
        
        return () -> {
            // The finally block puts this user back even if the inner supplier throws, so the
            // caller's identity is never left switched.
            final SecurityUser savedUser = wrapper.getUser();
            try {
                wrapper.setUser(capturedUser);
                return supplier.get();
            } finally {
                wrapper.setUser(savedUser);
            }
        };
    }

    /**
     * Wraps the supplier in a Memo so that its value is computed on the first get() and returned
     * as is after that.
     */
    static <T> Supplier<T> memoize(Supplier<T> supplier) {
        return new Memo<>(supplier);
    }
    
    /**
     * This supplier helps with logging when the inner supplier is resolved.
     */
    static <T> Supplier<T> logEntitySupplier(
            final String msg,
            final Class<? extends UDSecured> entityType,
            final UUID entityId,
            final Supplier<T> supplier) {
        // Note: don't try to compute the entity's name eagerly.
        // Use a supplier so the message is only built if needed.
        Objects.requireNonNull(msg);
        Objects.requireNonNull(entityType);
        Objects.requireNonNull(entityId);
        Objects.requireNonNull(supplier);
        
        // The wrapped supplier is still resolved when debug is off; only the String.format call is
        // skipped.
        return () -> {
            final T val = supplier.get();
            if (log.isDebugEnabled()) {
                // The msg must hold three %s placeholders, filled in order with the type's simple
                // name, the UUID and the resolved value.
                log.debug(String.format(
                        msg,
                        entityType.getSimpleName(),
                        entityId,
                        val));
            }
            return val;
        };
    }
    
    /**
     * This is a utility method that simplifies the retrieval of the "matched"
     * portion of the path. It is used by the various onXXX methods to extract
     * the ownerVCPath for a {@link SecuredHandle} from the explicit VC path
     * (if present).
     * @param actualPattern Pattern to match, shouldn't be null.
     * @param actualPath Path to operate on, shouldn't be null.
     * @return The matched prefix, null if no prefix is available.
     */
    static String matchPrefixPattern(
            final Pattern actualPattern,
            final String actualPath) {
        // lookingAt anchors the match at the start of the path but, unlike matches, does not need
        // it to reach the end, so any trailing segments past the pattern are dropped from the
        // result.
        final Matcher m = actualPattern.matcher(actualPath);
        if (m.lookingAt()) {
            return m.group();
        }
        return null;
    }
    
    /**
     * Each argument is checked for null at once, so a wiring mistake fails here and not later,
     * inside a lazily run supplier.
     */
    SecuredHandleFactoryPathAction(
            final SecuredHandleFactory securedHandleFactory,
            final SessionLocal<Map<UUID, Supplier<String>>> id2secResIdCacheRef,
            final AgentFactory agentFactory,
            final ResourceFactory resourceFactory,
            final EnvironmentTemplateFactory environmentTemplateFactory,
            final EnvironmentFactory environmentFactory,
            final ComponentTemplateFactory componentTemplateFactory,
            final ComponentFactory componentFactory,
            final ApplicationTemplateFactory applicationTemplateFactory,
            final ApplicationFactory applicationFactory,
            final UserLookupWrapper userLookupWrapper) {
        this.securedHandleFactory = Objects.requireNonNull(
                securedHandleFactory);
        this.id2secResIdCacheRef = Objects.requireNonNull(
                id2secResIdCacheRef);
        this.agentFactory = Objects.requireNonNull(agentFactory);
        this.resourceFactory = Objects.requireNonNull(resourceFactory);
        this.environmentTemplateFactory = Objects.requireNonNull(
                environmentTemplateFactory);
        this.environmentFactory = Objects.requireNonNull(environmentFactory);
        this.componentTemplateFactory = Objects.requireNonNull(
                componentTemplateFactory);
        this.componentFactory = Objects.requireNonNull(componentFactory);
        this.applicationTemplateFactory = Objects.requireNonNull(
                applicationTemplateFactory);
        this.applicationFactory = Objects.requireNonNull(applicationFactory);
        this.userLookupWrapper = Objects.requireNonNull(
                userLookupWrapper);
    }
    
    SecuredHandle getHandle() {
        return handle;
    }
    
    /**
     * Non-template entities pass a null owner VC path; only the three template callbacks take one
     * from the path.
     */
    @Override
    public void onAgent(String path, UUID id) {
        handle = create(
            id,
            Agent.class, 
            () -> agentFactory.getNameForAgentId(id), 
            null, 
            () -> agentFactory.getSecurityResourceIdForAgentId(id));
    }

    @Override
    public void onApplication(String path, UUID id) {
        handle = create(
            id,
            Application.class, 
            () -> applicationFactory.getNameForApplicationId(id), 
            null, 
            () -> applicationFactory.getSecurityResourceIdForApplicationId(id));
    }

    @Override
    public void onApplicationTemplate(String path, UUID id) {
        // Both lambdas look up the template by id separately, and each runs at most once because
        // of the memoizing wrapper.
        handle = create(
            id,
            ApplicationTemplate.class,
            () -> applicationTemplateFactory.getApplicationTemplateById(
                    id).getName(),
            matchPrefixPattern(
                    VCPathHelper.APPLICATION_TEMPLATE_BASE_PATTERN,
                    path),
            () -> applicationTemplateFactory.getApplicationTemplateById(
                    id).getSecurityResourceId());
    }

    @Override
    public void onComponent(String path, UUID id) {
        handle = create(
            id,
            Component.class, 
            () -> componentFactory.getNameForComponentId(id), 
            null, 
            () -> componentFactory.getSecurityResourceIdForComponentId(id));
    }

    @Override
    public void onComponentTemplate(String path, UUID id) {
        handle = create(
            id,
            ComponentTemplate.class,
            () -> componentTemplateFactory.getComponentTemplateForId(
                    id).getName(),
            matchPrefixPattern(
                    VCPathHelper.COMPONENT_TEMPLATE_BASE_PATTERN,
                    path),
            () -> componentTemplateFactory.getComponentTemplateForId(
                    id).getSecurityResourceId());
    }

    @Override
    public void onEnvironment(String path, UUID id) {
        handle = create(
            id,
            Environment.class, 
            () -> environmentFactory.getNameForEnvironmentId(id), 
            null, 
            () -> environmentFactory.getSecurityResourceIdForEnvironmentId(id));
    }

    @Override
    public void onEnvironmentTemplate(String path, UUID id) {
        handle = create(
            id,
            EnvironmentTemplate.class,
            () -> environmentTemplateFactory.getEnvironmentTemplateById(
                    id).getName(),
            matchPrefixPattern(
                    VCPathHelper.ENVIRONMENT_TEMPLATE_BASE_PATTERN,
                    path),
            () -> environmentTemplateFactory.getEnvironmentTemplateById(
                    id).getSecurityResourceId());
    }

    @Override
    public void onResource(String path, UUID id) {
        handle = create(
            id,
            Resource.class, 
            () -> resourceFactory.getNameForResourceId(id),
            null, 
            () -> resourceFactory.getSecurityResourceIdForResourceId(id));
    }

    /**
     * The callbacks for no match, no path and the system path create no handle, so getHandle
     * returns whatever was there before.
     */
    @Override
    public void onNoMatch(String path) {
    }

    @Override
    public void onNoPath() {
    }

    @Override
    public void onSystem(String path) {
    }

    private SecuredHandle create(
            final UUID id,
            final Class<? extends UDSecured> type,
            final Supplier<String> nameSupplier,
            final String securityOwnerVCPath,
            final Supplier<String> securityResourceIdSupplier) {
        // The UUID is turned into its string form as the handle ID; the raw UUID is kept only as
        // the cache key and in log messages.
        return securedHandleFactory.create(
                id.toString(),
                type,
                createNameSupplier(id, type, nameSupplier),
                securityOwnerVCPath,
                createSecResIdSupplier(id, type, securityResourceIdSupplier));
    }
    
    private Supplier<String> createNameSupplier(
            final UUID entityId,
            final Class<? extends UDSecured> entityType,
            final Supplier<String> supplier) {
        // Order matters: memoize is outermost, so the user switch and the debug log happen only on
        // the first resolution.
        return memoize(
                captureUser(
                        userLookupWrapper,
                        logEntitySupplier(
                                "Resolved entity name: "
                                    + "type=%s id=%s name={%s}",
                                entityType,
                                entityId,
                                supplier)));
    }
    
    private Supplier<String> createSecResIdSupplier(
            final UUID entityId,
            final Class<? extends UDSecured> entityType,
            final Supplier<String> supplier) {
        // Built the same way as the name supplier, but it may be discarded below in favour of one
        // already cached.
        Supplier<String> wrapper = memoize(
                captureUser(
                        userLookupWrapper,
                        logEntitySupplier(
                                "Resolved entity security resource ID: "
                                    + "type=%s id=%s secResId=%s",
                                entityType,
                                entityId,
                                supplier)));
        
        // Only remember the security resource's ID, not the entity.
        // Note that there may be an existing cached value.
        final Map<UUID, Supplier<String>> cache = getSecResIdCache();
        // With no active session the supplier is returned uncached, so each handle for the same
        // entity does its own lookup.
        if (cache != null) {
            // putIfAbsent keeps the first supplier registered for an entity in this session, so
            // later handles share its one lookup and the user it captured.
            final Supplier<String> previous = cache.putIfAbsent(
                    entityId,
                    wrapper);
            if (previous != null) {
                // Reuse the supplier that is already cached.
                wrapper = previous;
            }
        }
        return wrapper;
    }
    
    /**
     * Returns null whenever the session local is inactive, which callers treat as having no cache.
     */
    private Map<UUID, Supplier<String>> getSecResIdCache() {
        // Use cache if available.
        if (id2secResIdCacheRef.isActive()) {
            return id2secResIdCacheRef.get();
        }
        return null;
    }
    
    /**
     * Once-only supplier that uses double-checked locking. The volatile supplier field is the
     * flag: null means val has been set.
     */
    private static final class Memo<T> implements Supplier<T> {
        volatile Supplier<T> supplier;
        T val;
        
        Memo(final Supplier<T> supplierArg) {
            supplier = supplierArg;
            Objects.requireNonNull(supplier);
        }

        @Override
        public T get() {
            // The fast path reads the volatile field without locking; val was written before
            // supplier was set to null, so a reader that sees null also sees val.
            Supplier<T> sup = supplier;
            if (sup != null) {
                synchronized (this) {
                    // Checked again under the lock, because another thread may have finished the
                    // computation while this one waited.
                    sup = supplier;
                    if (sup != null) {
                        // If the inner get() throws, supplier stays non-null and the next call
                        // tries again; dropping the reference after success lets the captured
                        // lambdas be collected.
                        final T v = sup.get();
                        val = v;
                        supplier = null;
                        return v;
                    }
                }
            }
            return val;
        }
    }
}
