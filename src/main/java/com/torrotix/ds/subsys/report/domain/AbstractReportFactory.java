/*
 * Base for factories that build and look up one concrete Report type R and store it through the
 * versioned VCFactory. Subclasses provide listing, lookup by name, creation of new and default
 * reports, and rebuilding from stored data, and they name the base folder where reports are kept
 * under version control.
 */
package com.torrotix.ds.subsys.report.domain;

import com.torrotix.ds.persistence.versioned.VCFactory;
import com.torrotix.security.persistence.SecurityResourceFactory;
import com.torrotix.security.persistence.TeamFactory;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public abstract class AbstractReportFactory<R extends Report> extends VCFactory {
    
    /*
     * Constructors 
     */
    
    protected AbstractReportFactory(SecurityResourceFactory securityResourceFactory, TeamFactory teamFactory) {
        super(securityResourceFactory, teamFactory);
    }
    
    /*
     * Public Methods
     */

    public abstract List<R> getAllReports();
    
    /**
     * Looks up a single report of type R by its name.
     */
    public abstract R getReportForName(String name);
    
    /**
     * Creates a new report; the parameters match the public AbstractReport constructor for new
     * reports.
     */
    public abstract R createReport(String name, String description, String owner,
            boolean shared, Map<String, String> props, List<String> hiddenColumns);
    
    /**
     * Takes no arguments, so the implementation alone decides the default name, description and
     * settings.
     */
    public abstract R createDefaultReport();
    
    /*
     * Protected Methods
     */
    
    /**
     * Creates instance from existing data (ie. when loading from the DB)
     */
    protected abstract R createReport(UUID id, String name, String description, String owner, Date createdDate, 
            boolean shared, Map<String, String> props, List<String> hiddenColumns, boolean isRestore);

    /**
     * Get the base VC folder used for putting reports into source control 
     */
    protected abstract String getVCBasePath();
}
