/*
 * Collects compliancy results in three per-resource maps of version entries, one each for missing,
 * correct and desired versions, and exposes counts, resource sets and per-version lookups over
 * them. A subclass fills the maps by implementing run and calling the protected register methods,
 * and the public getters read the maps as they stand, so they are meant to be called afterwards.
 * Each register method adds an entry only if the same version and status pair is not yet listed
 * for that resource, and bumps the matching counter only when it adds. Nothing ever removes
 * entries, so running the report twice on one instance accumulates rather than resets.
 */
package com.torrotix.air.inventory;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Creates a report detailing the compliancy against versions for an entity such 
 * as a component. A report classifies versions between those which match, are 
 * missing, and should exist. Resources are unique to each grouping.
 */
public abstract class CompliancyReport {

    /**
     * Maps resource ids to the list of compliancy entries which are missing.
     */
    private Map<String, List<CompliancyEntry>> missingEntryMap;
    
    /**
     * Contains the number of missing entries. Note that duplicated resources 
     * and versions all count as one.
     */
    private int missingEntryCount;
    
    /**
     * Maps resource ids to entries where the version is properly mapped.
     */
    private Map<String, List<CompliancyEntry>> correctEntryMap;
    
    /**
     * Contains the number of correct entries.
     */
    private int correctEntryCount;
    
    /**
     * Maps resource ids to resources desiring versions within this grouping.
     */
    private Map<String, List<CompliancyEntry>> desiredEntryMap;
    
    /**
     * Contains the number of desired entries.
     */
    private int desiredEntryCount;

    /**
     * Constructor.
     */
    public CompliancyReport() {
        // All three maps start empty and all counters at zero; the counters only change through
        // the register methods.
        missingEntryMap = new HashMap<String, List<CompliancyEntry>>();
        missingEntryCount = 0;
        correctEntryMap = new HashMap<String, List<CompliancyEntry>>();
        correctEntryCount = 0;
        desiredEntryMap = new HashMap<String, List<CompliancyEntry>>();
        desiredEntryCount = 0;
    }

    /**
     * Processes this compliancy report.
     */
    public abstract void run();

    /**
     * @return An integer representing the number of entries missing versions 
     * for this grouping into the components desired versions.
     */
    public int getMissingEntryCount() {
        return missingEntryCount;
    }

    /**
     * @return An integer representing the count of entries which match desired 
     * versions for this grouping.
     */
    public int getCorrectEntryCount() {
        return correctEntryCount;
    }

    /**
     * @return An integer representing the number of entries which desire 
     * versions.
     */
    public int getDesiredEntryCount() {
        return desiredEntryCount;
    }

    /**
     * @return Returns an unmodifiable view of the set containing the 
     * non-compliant resources within this grouping.
     */
    public Set<String> getNoncompliantResources() {
        // Every key in the missing map is created together with an added entry, so each returned
        // resource has at least one missing entry. The view is backed by the map and reflects
        // later registrations.
        return Collections.unmodifiableSet(missingEntryMap.keySet());
    }

    /**
     * Gets versions missing on the provided resource. Note that resources 
     * selected through getNoncompliantResources will always return a list of 
     * missing versions.
     * @param resourceId Contains the id of the resource for which to find all 
     * missing versions.
     * @return Returns the list of missing versions. This collection is a copy 
     * and may be manipulated.
     */
    public List<CompliancyEntry> getMissingVersionsForResource(String resourceId) {
        // The copy detaches callers from the internal list. A resource id never registered as
        // missing has no key, so get returns null and the ArrayList copy constructor throws
        // NullPointerException; pass ids taken from getNoncompliantResources.
        return new ArrayList<CompliancyEntry>(missingEntryMap.get(resourceId));
    }

    /**
     * Gets the versions of all missing entries.
     * @return Returns the list of version ids among all missing entries. This 
     * list contains no duplicates.
     */
    public List<String> getNoncompliantVersions() {
        // Status is ignored here: a version missing with two different statuses, or on two
        // resources, appears once.
        List<String> result = getUniqueVersionList(missingEntryMap);

        return result;
    }

    /**
     * Gets the missing entries for the provided version across all resources, 
     * indicating that there is incompliancy within this group.
     * @param versionId Contains the version for which to find all missing 
     * entries.
     * @return Returns a list of all missing entries for the version.
     */
    public List<CompliancyEntry> getResourcesMissingVersion(String versionId) {
        // Scans every resource's list, so an entry for the version is returned once per resource
        // that misses it, in no defined order.
        List<CompliancyEntry> result = getEntriesMappedToVersion(versionId, missingEntryMap);

        return result;
    }

    /**
     * Gets a set containing the resources wherein at least one of the desired 
     * versions is properly mapped. Note that it is possible that this resource
     * is also returned in getNoncompliantResources() where another desired 
     * version is missing.
     * @return Returns a set containing the correct resources within this group.
     */
    public Set<String> getCorrectResources() {
        // Same key rule as the missing map: each returned resource has at least one correct entry.
        return Collections.unmodifiableSet(correctEntryMap.keySet());
    }

    /**
     * Gets the versions from a resource which is properly mapped indicating a 
     * state of compliancy.
     * @param resourceId Contains the id of the resource for which to look up 
     * compliant versions.
     * @return Returns a list of compliant versions. This collection is a 
     * copy and may be manipulated.
     */
    public List<CompliancyEntry> getCorrectVersionsForResource(String resourceId) {
        // Throws NullPointerException for a resource with no correct entries, just as
        // getMissingVersionsForResource does for unknown ids.
        return new ArrayList<CompliancyEntry>(correctEntryMap.get(resourceId));
    }

    /**
     * Gets the desired versions within this report which are currently 
     * compliant on any resource.
     * @return Returns a list of compliant version ids. This list contains no 
     * duplicates.
     */
    public List<String> getCorrectVersions() {
        List<String> result = getUniqueVersionList(correctEntryMap);

        return result;
    }

    /**
     * Gets the correct entries for the provided version across all resources.
     * @param versionId Contains the version for which to seek compliancy.
     * @return A list of all correct entries having the version.
     */
    public List<CompliancyEntry> getResourcesHavingVersion(String versionId) {
        // Returned entries are the stored objects, not copies; only the list itself is new.
        List<CompliancyEntry>  result = getEntriesMappedToVersion(versionId, correctEntryMap);

        return result;
    }

    /**
     * @return Returns all resources which have desired versions.
     */
    public Set<String> getDesiredResources() {
        return Collections.unmodifiableSet(desiredEntryMap.keySet());
    }

    /**
     * Gets the desired versions for the provided resource id.
     * @param resourceId Contains the id of the resource for which to find all 
     * desired entries.
     * @return Contains a list of all desired versions. This collection is a 
     * copy and may be freely manipulated.
     */
    public List<CompliancyEntry> getDesiredVersionsForResource(String resourceId) {
        // Requires a resource id from getDesiredResources; any other id has no key and makes the
        // copy constructor throw.
        return new ArrayList<CompliancyEntry>(desiredEntryMap.get(resourceId));
    }

    /**
     * Gets all desired versions within this group.
     * @return Contains the union of all desired version ids. This list 
     * contains no duplicates.
     */
    public List<String> getDesiredVersions() {
        // The order of the result follows map iteration, so callers should not rely on it.
        List<String> result = getUniqueVersionList(desiredEntryMap);

        return result;
    }

    /**
     * Gets the desired entries for the provided version across all resources.
     * @param versionId Contains the id of the version for which to seek 
     * desired statuses.
     * @return Returns a list of desired entries for the provided version.
     */
    public List<CompliancyEntry> getResourcesDesiringVersion(String versionId) {
        List<CompliancyEntry> result = getEntriesMappedToVersion(versionId, desiredEntryMap);

        return result;
    }

    /**
     * Submits an entry calling out the provided entry as missing.
     * @param resourceId Contains the resource which is missing the version.
     * @param versionId Contains the missing version.
     * @param status Contains the desired status for this version.
     */
    protected void registerMissingEntry(String resourceId, String versionId, String status) {
        // computeIfAbsent inserts an empty list for a new resource, but an empty list never
        // contains the entry, so the first entry is always added and no key is left mapped to an
        // empty list.
        CompliancyEntry newEntry = new CompliancyEntry(versionId, status);

        // get the resource array list
        List<CompliancyEntry> missingVersions = missingEntryMap.computeIfAbsent(resourceId, k -> new ArrayList<CompliancyEntry>());

        // add in the new entry if not there
        if (!missingVersions.contains(newEntry)) {
            // Uniqueness uses CompliancyEntry.equals on version and status, a linear scan per
            // call. Example: registering r1/v1/A twice leaves the count at 1, r1/v1/B then makes
            // it 2, and r2/v1/A makes it 3.
            missingVersions.add(newEntry);
            missingEntryCount++;
        }
    }

    /**
     * Records a state of desire for a version.
     * @param resourceId Contains the resource desiring the version.
     * @param versionId Contains the version desired by the resource.
     * @param status The status requested for the given version.
     */
    protected void registerDesiredEntry(String resourceId, String versionId, String status) {
        CompliancyEntry newEntry = new CompliancyEntry(versionId, status);

        // Same add-once rule as registerMissingEntry: a repeated version and status on one
        // resource is ignored and does not raise desiredEntryCount.
        List<CompliancyEntry> desiredVersions = desiredEntryMap.computeIfAbsent(resourceId, k -> new ArrayList<CompliancyEntry>());

        // add in the version entry if not there
        if (!desiredVersions.contains(newEntry)) {
            desiredVersions.add(newEntry);
            desiredEntryCount++;
        }
    }

    /**
     * Submits an entry calling out the provided entry as currently compliant.
     * @param resourceId Contains the resource which has the given version.
     * @param versionId Contains the compliant version.
     * @param status Contains status for this entry.
     */
    protected void registerCorrectEntry(String resourceId, String versionId, String status) {
        CompliancyEntry newEntry = new CompliancyEntry(versionId, status);

        // The three maps are not checked against each other, so a resource and version can be
        // recorded as both correct and missing if the subclass registers both.
        List<CompliancyEntry> correctVersions = correctEntryMap.computeIfAbsent(resourceId, k -> new ArrayList<CompliancyEntry>());

        // add in the version entry if not there
        if (!correctVersions.contains(newEntry)) {
            correctVersions.add(newEntry);
            correctEntryCount++;
        }
    }

    /**
     * Collects the entries on the provided map which have the provided 
     * version. 
     * @param versionId Contains the desired version.
     * @param map Contains the map for which to search.
     * @return Returns a list of all entries mapped to the provided version.
     */
    private List<CompliancyEntry> getEntriesMappedToVersion(String versionId, 
            Map<String, List<CompliancyEntry>> map) {
        // Results follow HashMap iteration order over resources, then insertion order within each
        // resource's list.
        List<CompliancyEntry> result = new ArrayList<CompliancyEntry>();

        for (String resourceId : map.keySet()) {
            List<CompliancyEntry> entries = map.get(resourceId);

            for (CompliancyEntry entry : entries) {
                // Stored entries must have a non-null version id, since equals is invoked on it; a
                // null argument simply matches nothing.
                if (entry.getVersionId().equals(versionId)) {
                    result.add(entry);
                }
            }
        }

        return result;
    }

    /**
     * Creates a list containing all versions on the provided map.
     * @param map Contains the map through which to iterate building up a list 
     * of all versions.
     * @return Returns a list of version ids for the provided resources. This 
     * list contains no duplicates.
     */
    private List<String> getUniqueVersionList(Map<String, List<CompliancyEntry>> map) {
        // Duplicates are dropped with List.contains, a linear scan, so cost grows with the square
        // of the distinct versions. Example: r1 holding v1,v2 and r2 holding v2,v3 yields v1,v2,v3
        // when r1 is visited first.
        List<String> result = new ArrayList<String>();

        for (List<CompliancyEntry> entryList : map.values()) {
            for (CompliancyEntry entry : entryList) {
                String versionId = entry.getVersionId();

                if (!result.contains(versionId)) {
                    result.add(entry.getVersionId());
                }
            }
        }

        return result;
    }
}
