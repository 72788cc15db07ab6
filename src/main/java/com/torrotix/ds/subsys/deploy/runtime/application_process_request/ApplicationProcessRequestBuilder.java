/*
 * Holds the settings for an application process run on an environment: the process, a snapshot or
 * individual component version mappings, version selectors, description, the only-changed flag and
 * the submitted date. One constructor copies all of this from an existing request, including the
 * properties under its /originalRequest/ path with their secure flags. The other starts empty from
 * a process and environment. Snapshot and individual mappings exclude each other, so the order of
 * setSnapshot and addVersionMapping calls matters. Both constructors reject a deleted environment.
 */
package com.torrotix.ds.subsys.deploy.runtime.application_process_request;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.commons.util.Check;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.Snapshot;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.VersionMapping;
import com.torrotix.ds.subsys.deploy.config.VersionMappingImpl;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcess;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcessFactory;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.runtime.DeploymentRequest;
import com.torrotix.ds.subsys.deploy.runtime.ProcessRequestBuilderBase;
import com.torrotix.ds.subsys.deploy.runtime.VersionSelector;
import com.torrotix.ds.subsys.process.property_context.PropertyContext;
import com.torrotix.ds.subsys.process.property_context.SecurePropSet;
import com.torrotix.security.SecurityUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * A builder for ApplicationProcessRequest objects used to create new ApplicationProcessRequest objects (with or without Snapshots).
 *
 */

public class ApplicationProcessRequestBuilder extends ProcessRequestBuilderBase {

    /**
     * Not final, because setSnapshot may swap it for another version of the same process path.
     */
    private ApplicationProcess process;
    private boolean overrideVersionPresets = false;

    private DeploymentRequest deploymentRequest = null;
    /**
     * Defaults to true for new requests; the copy constructor takes the original request's value
     * instead.
     */
    private boolean onlyChanged = true;
    private String description = null;
    /**
     * Defaults to the moment the builder is created; setSubmittedDate ignores null, so this is
     * never null.
     */
    private Date submittedDate = new Date();

    private Snapshot snapshot = null;
    /**
     * Both lists are only appended to through this class; the getters hand out unmodifiable views.
     */
    private final List<VersionMapping> versionMappings;
    private final List<VersionSelector> versionSelectors;

    private final ApplicationProcessFactory applicationProcessFactory;

    /**
     * Use this constructor to simply copy the request passed in
     */
    public ApplicationProcessRequestBuilder(SecurityUser user,
                                            ApplicationProcessRequest originalRequest) {
        super(user, originalRequest.getEnvironment());

        this.versionMappings = new ArrayList<VersionMapping>();
        this.versionSelectors = new ArrayList<VersionSelector>();

        applicationProcessFactory = FactoryLookup.getApplicationProcessFactory();

        if (originalRequest.getEnvironment().isDeleted()) {
            // deployments cannot run on a deleted environment
            throw new TranslatableException("Cannot run application process on deleted environment");
        }

        Check.nonNull(user, "user");
        Check.nonNull(originalRequest, "original request");

        this.process = originalRequest.getApplicationProcess();
        this.onlyChanged = originalRequest.isOnlyChanged();
        this.description = originalRequest.getDescription();

        // The copy gets its own list, so mappings added later do not touch the original request's
        // list, though the mapping objects are shared.
        this.versionMappings.addAll(originalRequest.getVersionMappingList());
        for (VersionSelector selector: originalRequest.getVersionSelectorList()) {
            this.versionSelectors.add(selector);
        }

        this.snapshot = originalRequest.getSnapshot();
        this.deploymentRequest = originalRequest.getDeploymentRequest();

        // want to make sure we don't filter out any secure values
        PropertyContext origContext =
        		originalRequest.getContext();

        // The lookup user is switched to the system user so the secure values can be read; the
        // finally block restores the caller even if reading throws.
        SecurityUser currentUser = UserLookup.getUser();
        UserLookup.setUser(UserLookup.getSystemUser());

        try {
            Map<String, String> propMap = origContext.getPropertiesByPath(
            		"/originalRequest/");

            SecurePropSet secureValues =
            		origContext.getSecureValues();

            // copy the original request's properties, keeping their secure flags
            for (Map.Entry<String, String> entry: propMap.entrySet()) {
                // A value is marked secure when it appears in the secure set, so two properties
                // holding the same string get the same flag.
                boolean secure = secureValues.contains(entry.getValue());
                setProperty(entry.getKey(), entry.getValue(), secure);
            }
        }
        finally {
            UserLookup.setUser(currentUser);
        }
    }

    public ApplicationProcessRequestBuilder(SecurityUser user, ApplicationProcess process,
            Environment environment) {
        super(user, environment);

        versionMappings = new ArrayList<VersionMapping>();
        versionSelectors = new ArrayList<VersionSelector>();

        applicationProcessFactory = FactoryLookup.getApplicationProcessFactory();

        if (environment.isDeleted()) {
            // deployments cannot run on a deleted environment
            throw new TranslatableException("Cannot run application process on deleted environment");
        }

        Check.nonNull(process, "application process");
        this.process = process;
    }

    public ApplicationProcess getApplicationProcess() {
        return process;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }

    public DeploymentRequest getDeploymentRequest() {
        return deploymentRequest;
    }

    public void setOnlyChanged(boolean onlyChanged) {
        this.onlyChanged = onlyChanged;
    }

    public boolean isOnlyChanged() {
        return onlyChanged;
    }

    public void setSnapshot(Snapshot snapshot) {
        // A snapshot can only be set before any addVersionMapping call; a snapshot taken from the
        // copy constructor has mappings already, so this throws there.
        if (!versionMappings.isEmpty()) {
            throw new UnsupportedOperationException(
                "Cannot set a snapshot on a request which is using individual version mappings already.");
        }

        this.snapshot = snapshot;

        // Compares the version this process object is at with the process's version count to
        // decide whether it must be reloaded.
        int processRelativeVersion = process.getPersistenceData().getRelativeVersion();
        int processVersionCount = process.getPersistenceData().getVersionCount();

        // if its a latest version which is not the current version
        // need to query it from the database so that we can get the correct versioning
        String path = process.getPersistenceData().getPath();
        if (snapshot != null) {
            Integer snapshotProcessVersion = snapshot.getConfigurationVersionForPath(path);

            // if the process version in the snapshot differs from the process' relative version, then
            // get that version
            if (snapshotProcessVersion != -1 && snapshotProcessVersion != processRelativeVersion) {
                this.process =
                    applicationProcessFactory.getApplicationProcessForPath(path,
                        snapshotProcessVersion);
            }

            // only add the component version mappings for components without a version preset
            // in the application process
            for (VersionMapping mapping : snapshot.getVersionMappingList()) {
                Component component = mapping.getComponentVersion().getComponent();
                // This reads the field after any reload, so the presets of the snapshot's process
                // version decide which components are skipped.
                if (process.getVersionPresetForComponent(component) == null) {
                    // Each kept mapping is rebuilt from its component version, so the builder
                    // never holds the snapshot's mapping objects.
                    this.versionMappings.add(new VersionMappingImpl(mapping.getComponentVersion()));
                }
            }
        }
        else {
            // if the current version is different than the latest version, then we want to deploy using the
            // latest version
            if (processRelativeVersion != processVersionCount) {
                process = applicationProcessFactory.getApplicationProcessForPath(path, -1);
            }
        }
    }

    public Snapshot getSnapshot() {
        return this.snapshot;
    }

    public void addVersionMapping(Version version) {
        // setSnapshot(null) leaves the snapshot null, so individual mappings are still allowed
        // after it.
        if (this.snapshot != null) {
            throw new UnsupportedOperationException(
                "Cannot set an individual version mapping on a request which is using a snapshot already.");
        }

        this.versionMappings.add(new VersionMappingImpl(version));
    }

    public List<VersionMapping> getVersionMappingList() {
        return Collections.unmodifiableList(this.versionMappings);
    }

    public List<VersionSelector> getVersionSelectorList() {
        return Collections.unmodifiableList(this.versionSelectors);
    }

    public void addVersionSelector(VersionSelector selector) {
        // A null selector is ignored rather than stored.
        if (selector != null) {
            this.versionSelectors.add(selector);
        }
    }

    public boolean isUsingSnapshot() {
        return this.snapshot != null;
    }

    public boolean shouldOverrideVersionPresets() {
        return overrideVersionPresets;
    }

    public void setOverrideVersionPresets(boolean overrideVersionPresets) {
        this.overrideVersionPresets = overrideVersionPresets;
    }

    public void setSubmittedDate(Date date) {
        // A null date keeps the previous value.
        if (date != null) {
            this.submittedDate = date;
        }
    }

    public Date getSubmittedDate() {
        return submittedDate;
    }

}
