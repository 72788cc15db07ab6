/*
 * Finds or creates the versioned file repository for a component and reads a version's files from
 * it. getFilesForVersion calls getChangeSetForVersion, which calls getRepositoryForComponent and
 * then looks up the change set whose label is the version's name. The component's repository id is
 * stored in its code_station property sheet, and getOrCreateCodestationPropSheet creates that
 * sheet the first time it is needed. Any failure while finding the repository or the change set is
 * rethrown as a RuntimeException that names the component or version.
 */
package com.torrotix.ds.subsys.deploy.plugin.source.handler;

import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet.PropSheetFactoryRegistry;
import com.torrotix.air.property.prop_sheet_group.PropSheetGroup;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.vfs.ChangeSet;
import com.torrotix.vfs.PathEntry;
import com.torrotix.vfs.Repository;
import com.torrotix.vfs.RepositoryFactory;
import com.torrotix.vfs.util.VFSHelper;

import java.util.ArrayList;
import java.util.List;

public class DeploySourceConfigHandler {

    /**
     * The name of the property sheet for the code station config
     */
    protected static final String CODESTATION_PROP_SHEET_NAME = "code_station";

    /**
     * The id of the repository that is stored in a prop sheet
     */
    protected static final String REPOSITORY_ID = "repository";

    /**
     * Gets the files
     */
    public static List<PathEntry> getFilesForVersion(Version version) {
        // The result is an empty list, never null, when the change set lookup returns null.
        List<PathEntry> result = new ArrayList<PathEntry>();

        ChangeSet changeSet = getChangeSetForVersion(version);
        if (changeSet != null) {
            // Entries are copied into a new list, so adding to or removing from the returned list
            // does not change the change set's own collection.
            for (PathEntry entry : changeSet.getEntries()) {
                result.add(entry);
            }
        }

        return result;
    }

    /**
     * Get the repository for the component
     */
    public static Repository getRepositoryForComponent(Component component) {
        Repository result = null;

        try {
            // The factory is looked up by the same "repository" key that names the stored
            // property.
            RepositoryFactory repositoryFactory = VFSHelper.getInstance().getRepositoryFactory(REPOSITORY_ID);

            PropSheet csPropSheet = getOrCreateCodestationPropSheet(component.getPropSheetGroup());
            String repositoryId = csPropSheet.getPropValue(REPOSITORY_ID);
            // On the first call for a component no id is stored yet. A new repository is created
            // and its id is written back, so later calls reopen that repository instead of
            // creating another.
            if (repositoryId == null) {
                result = repositoryFactory.createRepository();
                csPropSheet.setPropValue(REPOSITORY_ID, result.getId().toString());
            }
            else {
                // The stored id string is parsed back into a UUID to reopen the existing
                // repository.
                result = repositoryFactory.getRepository(UUIDUtil.fromString(repositoryId));
            }
        }
        catch (Exception e) {
            throw new RuntimeException("Unable to get a repository for component " + component, e);
        }

        return result;
    }

    /**
     * Get the change set for the version
     */
    public static ChangeSet getChangeSetForVersion(Version version) {

        ChangeSet result = null;

        Component component = version.getComponent();

        Repository repository = getRepositoryForComponent(component);
        try {
            // The version's name is the label that is looked up. If this returns null,
            // getFilesForVersion reports no files.
            result = repository.getChangeSetByLabel(version.getName());
        }
        catch (Exception e) {
            throw new RuntimeException("Unable to get files for version " + version, e);
        }

        return result;
    }

    /**
     * Get the prop sheet for the code station configuration
     */
    private static PropSheet getOrCreateCodestationPropSheet(PropSheetGroup propSheetGroup) {
        PropSheet csPropSheet = propSheetGroup.getPropSheet(CODESTATION_PROP_SHEET_NAME);
        if (csPropSheet == null) {
            // The sheet is created only when the group has none, so repeated calls reuse the same
            // sheet and the repository id stored in it.
            csPropSheet = PropSheetFactoryRegistry.getFactory().createVersionedPropSheet(null, propSheetGroup, CODESTATION_PROP_SHEET_NAME);
        }

        return csPropSheet;
    }

}
