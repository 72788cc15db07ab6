/*
 * Binds the generic provider factory to PatternIntegrationProvider, naming its entity class for
 * queries and building new instances through its create method. Creation, name lookup and soft
 * deletion all come from the base factory.
 */
package com.torrotix.ds.domain.integration.pattern;

import com.torrotix.ds.domain.integration.IntegrationProviderFactory;
import com.torrotix.security.persistence.SecurityResourceFactory;
import com.torrotix.security.persistence.TeamFactory;

public class PatternIntegrationProviderFactory extends IntegrationProviderFactory<PatternIntegrationProvider> {

    public PatternIntegrationProviderFactory(
            SecurityResourceFactory securityResoureFactory,
            TeamFactory teamFactory) {
        super(securityResoureFactory, teamFactory);
    }

    @Override
    public Class<PatternIntegrationProvider> getIntegrationProviderClass() {
        return PatternIntegrationProvider.class;
    }

    @Override
    public PatternIntegrationProvider constructProviderInstance() {
        return PatternIntegrationProvider.create();
    }

}
