/*
 * Builds a TxInterceptionService from the owning config's package set when configure runs, and
 * binds it as the singleton InterceptionService. The packages are read in configure rather than in
 * the constructor, so packages added to the config after this binder is registered are still
 * included if configure runs later.
 */
package com.torrotix.ds.web.rest;

import java.util.Objects;

import javax.inject.Singleton;

import org.apache.log4j.Logger;
import org.glassfish.hk2.api.InterceptionService;
import org.glassfish.jersey.internal.inject.AbstractBinder;
import org.glassfish.jersey.internal.inject.Bindings;
import org.glassfish.jersey.internal.inject.InstanceBinding;

/**
 * Binder to register this interceptor service when running the contained
 * instance of {@link UcdJerseyResourceConfig}.
 */
public class TxInterceptionServiceBinder extends AbstractBinder {
    /**
     * Logs under the TxInterceptionService category, so these messages appear with that class's
     * logging.
     */
    private static final Logger log = Logger.getLogger(TxInterceptionService.class);
    private final UcdJerseyResourceConfig config;

    public TxInterceptionServiceBinder(UcdJerseyResourceConfig config) {
        this.config = config;
        // A null config makes construction fail here, even though the field was already assigned.
        Objects.requireNonNull(config);

        if (log.isDebugEnabled()) {
            log.debug("Created TX interceptor binder: " + config.getClass().getSimpleName());
        }
    }

    @Override
    protected void configure() {
        if (log.isDebugEnabled()) {
            log.debug("Binding TX interceptor: " + config.getClass().getSimpleName());
        }

        // The service copies the set into an array here, so later additions to the config are not
        // seen.
        final TxInterceptionService service = new TxInterceptionService(config.getPackages());
        final InstanceBinding<TxInterceptionService> binding =
                Bindings.serviceAsContract(service)
                                .to(InterceptionService.class)
                                .in(Singleton.class);
        bind(binding);
    }
}
