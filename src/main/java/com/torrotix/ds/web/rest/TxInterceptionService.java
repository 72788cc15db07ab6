/*
 * Provides an HK2 interception service that wraps public HTTP-method resource methods of classes
 * in configured packages. After the outermost call returns, the interceptor commits the current
 * transaction and begins a new one. HK2 first filters descriptors through matches, which checks
 * package prefixes, then asks getMethodInterceptors about each method. Both answers are memoized
 * in concurrent maps so reflection runs once per class name and method. Nesting is tracked per
 * thread with CallDepth, and any throwable flags a database rollback through ErrorResponseHelper
 * before being rethrown.
 */
package com.torrotix.ds.web.rest;

import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.web.util.ErrorResponseHelper;
import com.torrotix.persistence.hibernate.TxManager;

import java.lang.annotation.Annotation;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.Collections;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.HEAD;
import javax.ws.rs.OPTIONS;
import javax.ws.rs.PATCH;
import javax.ws.rs.POST;
import javax.ws.rs.PUT;

import org.aopalliance.intercept.ConstructorInterceptor;
import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.apache.log4j.Logger;
import org.glassfish.hk2.api.Descriptor;
import org.glassfish.hk2.api.Filter;
import org.glassfish.hk2.api.InterceptionService;
import org.hibernate.FlushMode;

/**
 * Interception service that adds interceptors for methods annotated with HTTP methods.
 */
public class TxInterceptionService implements InterceptionService, Filter {
    private static final Logger log = Logger.getLogger(TxInterceptionService.class);

    /**
     * One shared interceptor instance is returned for every match. Its per-call state lives in a
     * ThreadLocal, so the one instance serves all threads.
     */
    private static final List<MethodInterceptor> INTERCEPTOR = Collections.singletonList(new CommitAndBeginInterceptor());
    private static final Class<?>[] ANNOTATIONS = {
            GET.class, PUT.class, POST.class, DELETE.class, HEAD.class, PATCH.class, OPTIONS.class};

    /**
     * Each entry ends with ".", so "com.a" matches "com.a.X" but not "com.ab.X".
     */
    private final String[] packages;
    private final ConcurrentHashMap<String, Boolean> classCache;
    private final ConcurrentHashMap<Method, Boolean> methodCache;

    /**
     * Retrieve (or compute for) the given key in the map.
     * <p>
     * A computation will be explicitly attempted to be prevented if the key already exists in the map.
     */
    private static <K, V> V getOrComputeIfAbsent(ConcurrentHashMap<K, V> map, K key, Function<? super K, ? extends V> mappingFunction) {
        V val = map.get(key);
        if (val != null) {
            return val;
        }

        return map.computeIfAbsent(key, mappingFunction);
    }

    /**
     * Copies the package names at construction, so later changes to the set are not seen. An empty
     * set means no class matches.
     */
    public TxInterceptionService(Set<String> packages) {
        final String[] array = new String[packages.size()];

        int i = 0;
        for (String p : packages) {
            array[i] = p + ".";
            i++;
        }

        this.packages = array;
        // The maps start with capacity 1 and grow as classes and methods are looked up.
        classCache = new ConcurrentHashMap<>(1);
        methodCache = new ConcurrentHashMap<>(1);
    }

    @Override
    public Filter getDescriptorFilter() {
        return this;
    }

    @Override
    public boolean matches(Descriptor descriptor) {
        return matchesPackage(descriptor.getImplementation());
    }

    @Override
    public List<ConstructorInterceptor> getConstructorInterceptors(Constructor<?> constructor) {
        // Returning null means constructors are never intercepted.
        return null;
    }

    @Override
    public List<MethodInterceptor> getMethodInterceptors(Method method) {
        if (matchesHttpAnnotation(method)) {
            return INTERCEPTOR;
        }

        // Returning null leaves the method unintercepted.
        return null;
    }

    private boolean matchesPackage(String className) {
        final Boolean result = getOrComputeIfAbsent(classCache, className, this::matchesPackage0);
        // The null check only guards the unboxing. The result is false unless some prefix matched.
        return result != null && result;
    }

    private boolean matchesPackage0(String className) {
        boolean matches = false;

        for (String p : packages) {
            if (className.startsWith(p)) {
                matches = true;
                break;
            }
        }

        if (matches && log.isDebugEnabled()) {
            log.debug(String.format("Caching class match: class={%s} matches=%s", className, matches));
        }

        return matches;
    }

    private boolean matchesHttpAnnotation(Method method) {
        final Boolean result = getOrComputeIfAbsent(methodCache, method, this::matchesHttpAnnotation0);
        return result != null && result;
    }

    private boolean matchesHttpAnnotation0(Method method) {
        boolean matches = false;

        // only public methods are considered
        if ((method.getModifiers() & Modifier.PUBLIC) != 0) {
            for (Class<?> a : ANNOTATIONS) {
                if (method.getAnnotation(a.asSubclass(Annotation.class)) != null) {
                    matches = true;
                    break;
                }
            }
        }

        // cache the non-match as well
        if (log.isDebugEnabled()) {
            log.debug(String.format("Caching method match: method={%s} matches=%s", method, matches));
        }

        return matches;
    }

    /**
     * Counts per thread how many intercepted calls are currently nested. It starts at 0 and is 1
     * inside the outermost call.
     */
    static class CallDepth {
        private int depth;

        boolean isTopLevel() {
            return depth == 1;
        }

        void increment() {
            // Refuses to pass Integer.MAX_VALUE. A negative depth can only mean the counts went
            // out of step.
            if (depth >= 0 && depth < Integer.MAX_VALUE) {
                depth++;
            } else {
                throw new RuntimeException("invalid depth: depth=" + depth);
            }
        }

        void decrement() {
            if (depth > 0) {
                depth--;
            } else {
                throw new RuntimeException("invalid depth: depth=" + depth);
            }
        }
    }

    /**
     * Method interceptor that commits a database transaction and opens a new one
     * upon the return of the intercepted method.
     * <p>
     * The mechanism is nestable: when a resource invokes another HTTP resource,
     * the interceptor will only execute the commit/begin at the top level.
     */
    static class CommitAndBeginInterceptor implements MethodInterceptor {
        static final double NS_PER_SEC = 1000000000D;

        /**
         * Each thread gets its own counter, so concurrent requests do not affect each other's
         * depth.
         */
        static final ThreadLocal<CallDepth> threadLocalDepth = new ThreadLocal<CallDepth>() {
            @Override
            protected CallDepth initialValue() {
                return new CallDepth();
            }
        };

        @Override
        public Object invoke(MethodInvocation invocation) throws Throwable {
            final CallDepth depth = threadLocalDepth.get();
            long start = System.nanoTime();
            // Incremented before proceed, so nested intercepted calls see 2 or more and skip the
            // commit. For example, an outer call runs at 1 and an inner one at 2, and only the
            // outer one commits.
            depth.increment();

            try {
                if (log.isDebugEnabled()) {
                    log.debug(String.format("Invoking resource: method={%s}", invocation.getMethod()));
                }

                final Object result = invocation.proceed();
                final TxManager txman;

                // commit and begin depending on depth
                if (depth.isTopLevel() && (txman = UDTxManagerLookup.get()) != null && txman.isActive()) {
                    if (log.isDebugEnabled()) {
                        log.debug("Executing commit and begin");
                    }

                    try {
                        txman.commitAndBegin();

                        // set the new transaction's session back to manual flush
                        txman.getSession().setHibernateFlushMode(FlushMode.MANUAL);
                    } catch (Throwable t) {
                        if (log.isDebugEnabled()) {
                            log.debug("Exception in commitAndBegin(): " + t.getMessage(), t);
                        }
                        // Rethrown so that the outer catch also flags the rollback.
                        throw t;
                    }
                }

                return result;
            } catch (Throwable t) {
                // see: ErrorResponseHelper#enableRollbackDB
                ErrorResponseHelper.getInstance().enableRollbackDB();
                throw t;
            } finally {
                // Runs even on exceptions, so depth returns to 0 after the outermost call ends.
                depth.decrement();
                long duration = System.nanoTime() - start;

                if (log.isDebugEnabled()) {
                    // For example, 1500000 ns is logged as 0.001500000 seconds.
                    log.debug(String.format("Invocation duration: %.9f", (duration / NS_PER_SEC)));
                }
            }
        }
    }
}
