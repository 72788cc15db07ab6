/*
 * Reconciles an application's in-memory list of processes with the blueprints that every pattern
 * integration provider reports as active, creating and saving a PatternApplicationProcess for each
 * blueprint that has none yet. The work runs as the system user. Only the blueprint fetch switches
 * back to the calling user, and the caller's identity is always restored in a finally block. It
 * also finds pattern processes by a location suffix, either across all applications or within one
 * application, through a lazily supplied ApplicationProcessFactory.
 */
package com.torrotix.ds.pattern.config;

import com.torrotix.ds.domain.integration.pattern.PatternIntegrationProvider;
import com.torrotix.ds.domain.integration.pattern.PatternIntegrationProviderFactory;
import com.torrotix.ds.domain.integration.pattern.model.ULBlueprint;
import com.torrotix.ds.domain.integration.pattern.model.ULandscaperFactory;
import com.torrotix.ds.persistence.versioned.VCFactory;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcess;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcessFactory;
import com.torrotix.security.SecurityUser;
import com.torrotix.security.persistence.SecurityResourceFactory;
import com.torrotix.security.persistence.TeamFactory;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.function.Supplier;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONException;

public class PatternApplicationProcessFactory extends VCFactory {

    private static Logger log = Logger.getLogger(PatternApplicationProcessFactory.class);

    /**
     * A Supplier, so the ApplicationProcessFactory is resolved only when a lookup method runs, not
     * when this factory is built.
     */
    private final Supplier<ApplicationProcessFactory> applicationProcessFactory;
    
    private final PatternIntegrationProviderFactory patternIntegrationProviderFactory;
    
    public PatternApplicationProcessFactory(SecurityResourceFactory securityResourceFactory, 
                                            TeamFactory teamFactory,
                                            Supplier<ApplicationProcessFactory> applicationProcessFactory,
                                            PatternIntegrationProviderFactory patternIntegrationProviderFactory) {
        super(securityResourceFactory, teamFactory);

        this.applicationProcessFactory = applicationProcessFactory;
        // Calling getClass on the argument throws NullPointerException for a null value, so
        // construction fails early instead of at first use.
        applicationProcessFactory.getClass();

        this.patternIntegrationProviderFactory = patternIntegrationProviderFactory;
        patternIntegrationProviderFactory.getClass();
    }
    
    /**
     * Mutates the given list in place: every PatternApplicationProcess entry is removed and
     * replaced by the processes matched or created for the currently active blueprints. Other
     * process types stay, and the pattern processes end up appended after them.
     */
    public void addUcdpBlueprintsAsApplicationProcesses(Application application, 
                                                        List<ApplicationProcess> applicationProcesses) {
        SecurityUser currentUser = UserLookup.getUser();
        // Both users are captured first so the finally blocks can swap between them and always end
        // on the caller's identity.
        SecurityUser adminUser = UserLookup.getSystemUser();
        
        UserLookup.setUser(adminUser);
        
        try {
            List<ApplicationProcess> applicationProcessesToAdd = new ArrayList<ApplicationProcess>();
            
            List<PatternIntegrationProvider> providers = patternIntegrationProviderFactory.getAllIntegrationProviders();
            
            for (PatternIntegrationProvider provider : providers) {
                List<ULBlueprint> blueprints = null;
                try {
                    // Blueprints are fetched under the caller's identity, while matching, saving
                    // and list changes run as the system user set again in the finally block.
                    UserLookup.setUser(currentUser);
                    
                    ULandscaperFactory factory = new ULandscaperFactory(provider);
                    blueprints = factory.getActiveBlueprints(application);
                }
                catch (IOException | JSONException e) {
                    // A provider that fails is skipped; because none of its processes are added to
                    // applicationProcessesToAdd, its existing pattern processes drop out of the
                    // list at the removal step below.
                    log.error(e);
                }
                finally {
                    UserLookup.setUser(adminUser);
                }
                
                if (blueprints != null) {
                    for (ULBlueprint blueprint : blueprints) {
                        boolean found = false;
                        
                        for (ApplicationProcess applicationProcess : applicationProcesses) {
                            if (applicationProcess instanceof PatternApplicationProcess) {
                                PatternApplicationProcess ucdpApplicationProcess = (PatternApplicationProcess) applicationProcess; 
                                // A blueprint matches an existing process only when both the
                                // provider id and the location are equal, so the same location
                                // under another provider gets a new process.
                                if (ucdpApplicationProcess.getBlueprint() != null && 
                                    provider.getId().equals(ucdpApplicationProcess.getBlueprint().getIntegrationProviderId()) && 
                                    blueprint.getLocation().equals(ucdpApplicationProcess.getBlueprint().getLocation())) {
                                    found = true;
                                    applicationProcessesToAdd.add(ucdpApplicationProcess);
                                    break;
                                }
                            }
                        }
                        
                        if (!found) {
                            // Uniqueness is checked against the list passed in and against
                            // processes created earlier in this same pass.
                            List<ApplicationProcess> takenProcesses = new ArrayList<ApplicationProcess>(applicationProcesses);
                            takenProcesses.addAll(applicationProcessesToAdd);
                            String name = generateUniqueApplicationProcessName(takenProcesses, blueprint.getName());
                            PatternApplicationProcess result = new PatternApplicationProcess(application, name, blueprint);
                            // New processes are saved to the session right away, while the
                            // caller's list changes only at the end.
                            getSession().saveOrUpdate(result);
                            applicationProcessesToAdd.add(result);
                        }
                    }
                }
            }
            
            // Removal goes through the iterator so the list can be changed while it is being
            // walked.
            for (Iterator<ApplicationProcess> iterator = applicationProcesses.iterator(); iterator.hasNext();) {
                ApplicationProcess applicationProcess = iterator.next();
                if (applicationProcess instanceof PatternApplicationProcess) {
                    iterator.remove();
                }
            }
            
            applicationProcesses.addAll(applicationProcessesToAdd);
        }
        finally {
            // Runs even if a provider lookup or a save throws, so the caller never stays switched
            // to the system user.
            UserLookup.setUser(currentUser);
        }
    }
    
    /**
     * Generate a unique name for a new application process by incrementing the base name.
     */
    private String generateUniqueApplicationProcessName(List<ApplicationProcess> applicationProcesses, String name) {
        // Rescans the whole list after each rename. For example, with "Deploy" and "Deploy_1"
        // present, the base "Deploy" is taken, then "Deploy_1" is taken, and "Deploy_2" is
        // returned. A name with no clash is returned unchanged.
        String result = name;
        
        int index = 0;
        boolean found = true;
        while (found) {
            found = false;
            for (ApplicationProcess applicationProcess : applicationProcesses) {
                if (applicationProcess.getName().equals(result)) {
                    index++;
                    result = name + "_" + index;
                    found = true;
                    break;
                }
            }
        }
        
        return result;
    }
   
    /**
     * @return first application process with location that ends with the given location
     */
    @Deprecated
    public PatternApplicationProcess getPatternApplicationProcess(String location) {
        // Searches processes of every application and returns the first pattern process in list
        // order whose blueprint location ends with the argument, or null when none does; the
        // suffix test can match more than one location.
        List<ApplicationProcess> applicationProcesses = getApplicationProcessFactory().getAllApplicationProcesses();
        
        for (ApplicationProcess applicationProcess : applicationProcesses) {
            if (applicationProcess instanceof PatternApplicationProcess) {
                PatternApplicationProcess patternApplicationProcess = (PatternApplicationProcess) applicationProcess;
                
                if (patternApplicationProcess.getBlueprint() != null &&
                    patternApplicationProcess.getBlueprint().getLocation().endsWith(location)) {
                    return patternApplicationProcess;
                }
            }
        }
        
        return null;
    }
    
    public PatternApplicationProcess getPatternApplicationProcess(Application application, String location) {
        // Same suffix rule as the overload above, but limited to the given application's
        // processes.
        List<ApplicationProcess> applicationProcesses = getApplicationProcessFactory().getApplicationProcesses(application);
        
        for (ApplicationProcess applicationProcess : applicationProcesses) {
            if (applicationProcess instanceof PatternApplicationProcess) {
                PatternApplicationProcess patternApplicationProcess = (PatternApplicationProcess) applicationProcess;
                
                if (patternApplicationProcess.getBlueprint() != null &&
                    patternApplicationProcess.getBlueprint().getLocation().endsWith(location)) {
                    return patternApplicationProcess;
                }
            }
        }
        
        return null;
    }
    
    private ApplicationProcessFactory getApplicationProcessFactory() {
        // Resolves the supplier each time, so whatever the supplier returns at call time is used.
        return this.applicationProcessFactory.get();
    }

}
