/*
 * Turns a version selector string into the component versions it stands for, and into readable
 * text describing it. A value is first tried as a plain version id or name of the component. Only
 * if that fails is it split at its first slash into a type prefix and a selector value, such as
 * latestWithStatus/Passed. Each type takes its versions from a different source: the component
 * factory for the latest version, the environment's desired inventory, the snapshot, or the
 * component's versions with a given status. The component, environment and snapshot are fixed at
 * construction, and any factory not supplied defaults to the one from FactoryLookup.
 */
package com.torrotix.ds.subsys.deploy.runtime;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.i18n.TranslateUtil;
import com.torrotix.air.inventory.domain.DesiredInventoryEntry;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.ComponentFactory;
import com.torrotix.ds.subsys.deploy.config.Snapshot;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.VersionFactory;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.status.Status;
import com.torrotix.ds.subsys.deploy.status.StatusFactory;
import com.torrotix.ds.web.param.deploy.ComponentParam;
import com.torrotix.ds.web.param.deploy.VersionParam;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Supplier;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public class VersionResolver {

    private static final Logger log = Logger.getLogger(VersionResolver.class);

    private static final String LATEST_WITH_STATUS = "latestWithStatus";
    private static final String ALL_WITH_STATUS = "allWithStatus";
    private static final String ALL_IN_SNAPSHOT = "allInSnapshot";
    private static final String REVERSE_ALL_IN_ENVIRONMENT = "reverseAllInEnvironment";
    private static final String ALL_IN_ENVIRONMENT = "allInEnvironment";
    private static final String NEWEST = "newest";
    private static final String LATEST = "latest";
    private static final String LATEST_VERSION = "latestVersion";
    private static final String VERSION = "version";

    /**
     * The known type prefixes. Their order does not matter, because isValidNonSpecificVersion only
     * tests whether a prefix is a member.
     */
    private static final String[] VALID_SELECTOR_PREFIXES = {ALL_IN_ENVIRONMENT, ALL_IN_SNAPSHOT,
            ALL_WITH_STATUS, LATEST, LATEST_VERSION, LATEST_WITH_STATUS, NEWEST,
            REVERSE_ALL_IN_ENVIRONMENT, VERSION};

    private final ComponentFactory componentFactory;
    private final StatusFactory statusFactory;
    private final VersionFactory versionFactory;

    private final Component component;
    private final Environment environment;
    private final Snapshot snapshot;

    /**
     * Tests whether a string is a valid non-specific selector.
     * This method returns false for all specific-version
     * selectors, including "version/latest", as well as all invalid
     * selectors.
     * @param selector the selector to check
     * @return true if the selector is valid and is non-specific
     */
    public static boolean isValidNonSpecificVersion(String selector) {
        boolean result = false;
        if(!StringUtils.isEmpty(selector)) {
            // Without a slash the whole string is the prefix, so "latest" and "latest/" both give
            // "latest".
            int slashLoc = selector.indexOf("/");
            if(slashLoc < 0) {
                slashLoc = selector.length();
            }
            String prefix = selector.substring(0, slashLoc);
            // Any version/ selector names one fixed version, so it counts as specific even when it
            // is valid.
            if(VERSION.equals(prefix)) {
                // version/<id or label>
                return false;
            }
            // For example, "latestWithStatus/Passed" gives prefix latestWithStatus and returns
            // true, while "foo/bar" returns false.
            result = Stream.of(VALID_SELECTOR_PREFIXES).anyMatch(prefix::equals);
        }
        return result;
    }

    public static String addVersionPrefix(String versionIdOrName) {
        // For example, "1.0" becomes "version/1.0", the form that resolveValue and describeValue
        // treat as one specific version.
        return VERSION + "/" + versionIdOrName;
    }

    private static String appendSlash(String value) {
        // Only a value with no slash at all is changed: "newest" becomes "newest/", while
        // "allWithStatus/Passed" is left alone. After this, parseType always finds a slash.
        int slashLocation = value.indexOf("/");
        if (slashLocation == -1) {
            value = value + "/";
        }
        return value;
    }

    /**
     * Looks up the given value as a plain version id or name of the component.
     * @param value the version id or name
     * @return the version found by a VersionParam for the value, or null if none could be resolved
     */
    private static Version getVersionAsUUIDOrName(String value, Component component) {
        VersionParam vparam = new VersionParam(value);
        vparam.setComponentParam(new ComponentParam(component.getId()));
        // Any failure in the lookup is swallowed and reported as null, so resolveValue and
        // describeValue fall back to selector parsing instead of failing.
        try {
            return vparam.getValue();
        }
        catch (Exception e) {
            // If we're here, we probably received an invalid version name
            return null;
        }
    }

    private static <T> T orElseGet(final T obj, final Supplier<? extends T> supplier) {
        final T result = Optional.ofNullable(obj).orElseGet(supplier);
        // Throws a NullPointerException here when both the argument and the supplier give null, so
        // a missing factory fails at construction rather than at first use.
        result.getClass(); // throws NPE if null
        return result; 
    }
    
    /**
     * Constructs a VersionResolver using the default factories.
     * @param environment the Environment to use
     * @param snapshot the Snapshot to use
     * @param component the Component whose versions are resolved
     */
    public VersionResolver(final Environment environment, final Snapshot snapshot, final Component component) {
        // Passing null for every factory makes the other constructor fetch each one from
        // FactoryLookup.
        this(environment, snapshot, component, null, null, null);
    }

    /**
     * Constructs a VersionResolver with given factories; a null factory is replaced by the default one.
     * 
     * @param environment the Environment to use
     * @param snapshot the Snapshot to use
     * @param component the Component whose versions are resolved
     * @throws NullPointerException if no factory can be obtained
     */
    public VersionResolver(final Environment environment, 
                           final Snapshot snapshot, 
                           final Component component, 
                           final ComponentFactory componentFactory,
                           final StatusFactory statusFactory,
                           final VersionFactory versionFactory) {
        this.component = component;
        this.environment = environment;
        this.snapshot = snapshot;
        this.componentFactory = orElseGet(componentFactory, FactoryLookup::getComponentFactory);
        this.statusFactory = orElseGet(statusFactory, FactoryLookup::getStatusFactory);
        this.versionFactory = orElseGet(versionFactory, FactoryLookup::getVersionFactory);
    }

    /**
     * Resolves a selector value to the list of matching versions.
     */
    public List<Version> resolveValue(String value) {
        List<Version> versionList = new ArrayList<>();
        // A value that VersionParam resolves for this component always wins, even if it also looks
        // like a selector, and the result is then that single version.
        Version plainVersion = getVersionAsUUIDOrName(value, component);
        if (plainVersion != null) {
            versionList.add(plainVersion);
        }
        else {
            long start = System.currentTimeMillis();
            try {
                // After this every value contains a slash. The selector value is the text after
                // the first slash, and it is empty when nothing follows the slash.
                value = VersionResolver.appendSlash(value);
                String type = parseType(value);
                String selectorValue = parseSelectorValue(value);
                // Unlike the other types, a version/ selector never yields an empty list, because
                // getVersionFromSelector throws when it finds nothing usable.
                if (type.equals(VERSION)) {
                    Version version = getVersionFromSelector(selectorValue);
                    versionList.add(version);
                }
                else if (type.equals(LATEST_VERSION) || type.equals(LATEST) || type.equals(NEWEST)) {
                    Version latestVersion =
                        componentFactory.getLatestAvailableVersionForComponent(component);
                    // When the component has no available version, the list stays empty rather
                    // than holding null.
                    if (latestVersion != null) {
                        versionList.add(latestVersion);
                    }
                }
                else if ((type.equals(ALL_IN_ENVIRONMENT) || type
                        .equals(REVERSE_ALL_IN_ENVIRONMENT)) && environment != null) {
                    HashSet<Version> versionSet = new HashSet<>();
                    List<DesiredInventoryEntry> entries =
                        environment.getDesiredInventoryForComponent(component);
                    for (DesiredInventoryEntry entry : entries) {
                        // An empty selector value takes every inventory entry; otherwise only
                        // entries whose status equals it are taken. So "allInEnvironment/" takes
                        // all entries, and "allInEnvironment/X" takes only those with status X.
                        if (StringUtils.isEmpty(selectorValue)
                                || entry.getStatus().equals(selectorValue)) {
                            Version version = versionFactory.getVersionForId(entry.getVersionUuid());
                            // The set drops a version that appears again in later entries, while
                            // the list keeps the order in which versions were first seen.
                            if (versionSet.add(version)) {
                                versionList.add(version);
                            }
                        }
                    }
                    if (type.equals(REVERSE_ALL_IN_ENVIRONMENT)) {
                        // Reversal runs after deduplication, so each version appears once, in
                        // reverse order of first appearance.
                        Collections.reverse(versionList);
                    }
                }
                else if (type.equals(ALL_IN_SNAPSHOT)) {
                    List<Version> compVersions = snapshot.getVersionsForComponent(component);
                    versionList.addAll(compVersions);
                }
                else if (type.equals(ALL_WITH_STATUS)) {
                    Status status = getStatusFactory().getVersionStatus(selectorValue);
                    List<Version> compVersions = component.getVersionsWithStatus(status);
                    for (Version v : compVersions) {
                        // Importing and archived versions are left out here; the latestWithStatus
                        // branch below applies no such filter.
                        if (!v.isImporting() && !v.isArchived()) {
                            versionList.add(v);
                        }
                    }
                }
                else if (type.equals(LATEST_WITH_STATUS)) {
                    Status status = getStatusFactory().getVersionStatus(selectorValue);
                    Version version = component.getLatestVersionWithStatus(status);
                    if (version != null) {
                        versionList.add(version);
                    }
                }
                log.debug(String.format("Retrieving versions of type: %s took: %d miliseconds", type,
                        (System.currentTimeMillis() - start)));
            }
            catch(TranslatableException e) {
                // A TranslatableException, such as one from getVersionFromSelector, passes through
                // unchanged so its message stays translatable. Any other failure is wrapped
                // together with the selector text, which by then ends in a slash if it had none.
                throw e;
            }
            catch (Exception e) {
                throw new RuntimeException("Error resolving version selector \"" + value + "\"", e);
            }
        }
        return versionList;
    }
    
    /**
     * Looks up the selector value first as a version UUID, then as a version name of the component
     * if it does not parse as a UUID or matches nothing. It returns only a version that exists and
     * is neither importing nor archived; every other case throws a TranslatableException.
     */
    private Version getVersionFromSelector(String selectorValue) {
    	Version version;
    	try {
            UUID versionId = UUIDUtil.fromString(selectorValue);
            version = getVersionFactory().getVersionForId(versionId);
        } catch (IllegalArgumentException e) {
        	// A value that is not a UUID is left to the name lookup below.
        	version = null;
        }
        if (version == null) {
            version = component.getVersion(selectorValue);
        }
        if (version == null) {
        	throw new TranslatableException("Could not find version for selector  \"%s\"", selectorValue);
        }
        if (version.isImporting()) {
            throw new TranslatableException("Version %s is still importing and not available to be used in a process", version.getName());
        }
        if (version.isArchived()) {
            throw new TranslatableException("Version %1 is archived and not available to be used in a process", version.getName());
        }
        return version;
    }

    /**
     * Produces display text without resolving any list. A plain version gives its name, a version/
     * selector gives the version name or the translated error, and the other types give a fixed
     * translated label. Unlike resolveValue it adds no slash, so a bare word such as "latest" that
     * is not a version name throws here. An unknown type also throws rather than giving an empty
     * result.
     */
    public String describeValue(String value) {
        Version plainVersion = getVersionAsUUIDOrName(value, component);
        if (plainVersion != null) {
            return plainVersion.getName();
        }
        if (value.indexOf('/') == -1) {//Invalid format
            throw new RuntimeException("Error resolving version selector \"" + value + "\"");
        }
        String type = parseType(value);
        String selectorValue = parseSelectorValue(value);
        switch (type) {
            case VERSION:
                try {
                    Version version = getVersionFromSelector(selectorValue);
                    return version.getName();
                } catch (TranslatableException e) {
                    // The lookup error becomes the description, so describing a version/ selector
                    // never throws.
                    return e.getTranslatedMessage();
                }
            case LATEST_VERSION:
            case LATEST:
            case NEWEST:
                return TranslateUtil.getInstance().getValue("Latest Version at Execution Time");
            case ALL_IN_ENVIRONMENT:
                return TranslateUtil.getInstance().getValue("Environment Inventory at Execution Time");
            case REVERSE_ALL_IN_ENVIRONMENT:
                return TranslateUtil.getInstance().getValue("Environment Inventory (Reversed)");
            case ALL_IN_SNAPSHOT:
                return TranslateUtil.getInstance().getValue("All in Snapshot");
            case ALL_WITH_STATUS:
                return TranslateUtil.getInstance().getValue("All with Status %s", selectorValue);
            case LATEST_WITH_STATUS:
                return TranslateUtil.getInstance().getValue("Latest Version with Status %s", selectorValue);
            default:
                throw new RuntimeException("Error resolving version selector: unrecognized type in value \"" + value + "\"");
        }
    }


    private String parseType(String value) {
        int slashLocation = value.indexOf("/");
        // Requires a slash in value. With none, indexOf gives -1 and substring throws, which is
        // why both callers add or check the slash first.
        return value.substring(0, slashLocation);
    }

    private String parseSelectorValue(String value) {
        int slashLocation = value.indexOf("/");
        // With a slash present this always holds, and the result is the text after the slash,
        // which is empty for "latest/".
        if (value.length() > slashLocation) {
            return value.substring(slashLocation + 1);
        }
        return null;
    }
    
    private StatusFactory getStatusFactory() {
        return statusFactory;
    }

    private ComponentFactory getComponentFactory() {
        return componentFactory;
    }

    private VersionFactory getVersionFactory() {
        return versionFactory;
    }
}
