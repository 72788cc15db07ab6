/*
 * Presents a run-process activity's stored properties so that entries prefixed "p:" or "draft_p:"
 * become plain parameter names. The normal views keep "p:" entries with the prefix stripped and
 * drop "draft_p:" entries. The draft views do the reverse, keeping stripped "draft_p:" entries and
 * dropping "p:" ones. getProperties(childProcess, draft) first drops prefixed entries that the
 * child process neither defines in its property sheet nor scopes to one of its steps, and then
 * cleans the prefixes.
 */
package com.torrotix.ds.subsys.deploy.workflow.activity;

import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.workflow.Activity;
import com.torrotix.ds.subsys.process.PersistentProcess;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Encapsulates logic common to running both processes and components
 */
public abstract class AbstractRunProcessActivity
    extends Activity {

    private static final long serialVersionUID = 0L;

    public static final String PROP_PREFIX = "p:";
    public static final String DRAFT_PROP_PREFIX = "draft_p:" ;

    /**
     * @param id a UUID identifier
     */
    public AbstractRunProcessActivity(UUID id) {
        super(id);
    }

    /**
     * @param name the activity's name
     */
    public AbstractRunProcessActivity(String name) {
        super(name);
    }

    /**
     * @param theProperties the properties to clean in place
     */
    private void cleanPropertyPrefixes(
            Map<String, String> theProperties) {

        // Stripped entries are gathered separately because adding to the map while iterating it
        // would break the iterator. For example, {"p:x":"1","draft_p:y":"2","z":"3"} becomes
        // {"x":"1","z":"3"}. Because putAll runs last, a stripped key overwrites an existing
        // unprefixed key of the same name.
        Map<String, String> newEntries = new HashMap<String, String>();

        // move p: prefixed properties into new map and delete the other prefixed ones
        Iterator<Map.Entry<String, String>> entryIter = theProperties.entrySet().iterator();
        while (entryIter.hasNext()) {
            Map.Entry<String, String> entry = entryIter.next();
            String key = entry.getKey();
            if (key.startsWith(PROP_PREFIX)){
                String newKey = key.substring(PROP_PREFIX.length());
                newEntries.put(newKey, entry.getValue());
                entryIter.remove();
            }
            if (key.startsWith(DRAFT_PROP_PREFIX)){
                entryIter.remove();
            }
        }

        // replace old entries
        theProperties.putAll(newEntries);
    }

    /**
     * @param childProcess the child process
     * @param properties the properties that may have references that are no longer needed
     */
    private void filterOutUnneededPropertyReferences(
            PersistentProcess childProcess, Map<String, String> properties) {

        // Step names are collected only when there are properties to check.
        PropSheetDef childPropDefs = childProcess.getPropSheetDef();
        Set<String> childStepNames = new HashSet<String>();

        if (!properties.isEmpty()) {
            Activity rootAct = childProcess.getActivityGraph().getRootActivity();
            if (rootAct != null) {
                for (Activity step : rootAct.getChildren()) {
                    childStepNames.add(step.getName());
                }
            }
        }

        Iterator<Map.Entry<String, String>> entryIter = properties.entrySet().iterator();
        while (entryIter.hasNext()) {
            Map.Entry<String, String> entry = entryIter.next();
            String propName = entry.getKey();
            // A prefixed entry survives if the child's property sheet defines its stripped name,
            // or if that name starts with "<step>/". Unprefixed entries are always kept. For
            // example, with a child step "Deploy", "p:Deploy/timeout" stays and an undefined
            // "p:foo" is removed.
            if (propName.startsWith(PROP_PREFIX)) {
                String normalizedPropName = propName.substring(PROP_PREFIX.length());
                if (childPropDefs.getPropDef(normalizedPropName) == null) {
                    if (!isPropStepPrefixed(childStepNames, normalizedPropName)) {
                        entryIter.remove();
                    }
                }
            }
            else if (propName.startsWith(DRAFT_PROP_PREFIX)) {
                String normalizedPropName = propName.substring(DRAFT_PROP_PREFIX.length());
                if (childPropDefs.getPropDef(normalizedPropName) == null) {
                    if (!isPropStepPrefixed(childStepNames, normalizedPropName)) {
                        entryIter.remove();
                    }
                }
            }
        }
    }

    /**
     * @param childStepNames step names to check
     * @param propName prop name to check
     * @return true if propName starts with any step name from childStepNames
     */
    private boolean isPropStepPrefixed(Set<String> childStepNames, String propName) {
        for (String name : childStepNames) {
            // The trailing slash keeps step "Deploy" from matching "Deployment/x".
            if (propName.startsWith(name + "/")) {
                return true;
            }
        }
        return false;
    }

    /**
     * @param childProcess process being run by activity
     * @param draft whether or not to resolve draft properties
     * @return the properties from this activity which should be
     *         passed along as parameters to the child process
     */
    public Map<String, String> getProperties(PersistentProcess childProcess, boolean draft) {
        Map<String, String> result = null;

        if (draft) {
            result = super.getRawProperties();
        }
        else {
            result = super.getProperties();
        }

        // Filtering must come before cleaning, because it recognises the entries to check by their
        // prefixes.
        filterOutUnneededPropertyReferences(childProcess, result);
        if (draft) {
            result = cleanDraftProperties(result);
        }
        else {
            cleanPropertyPrefixes(result);
        }

        return result;
    }

    /**
     * @return this activity's properties with prefixes
     *         removed from the names of prefixed properties
     */
    @Override
    public Map<String, String> getProperties() {
        Map<String, String> result = super.getProperties();
        cleanPropertyPrefixes(result);
        return result;
    }

    /**
     * @return this activity's properties with prefixes
     *         removed from the names of prefixed properties
     */
    @Override
    public Map<String, String> getRawProperties() {
        Map<String, String> result = super.getRawProperties();
        cleanPropertyPrefixes(result);
        return result;
    }

    /**
     * @return this activity's properties with prefixes
     *         removed from the names of prefixed properties
     */
    public Map<String, String> getRawDraftProperties() {
        Map<String, String> possible = super.getRawProperties();
        return cleanDraftProperties(possible);
    }

    /**
     * @return this activity's properties with prefixes
     *         removed from the names of prefixed properties
     */
    @Override
    public Map<String, String> getSafeProperties() {
        Map<String, String> result = super.getSafeProperties();
        cleanPropertyPrefixes(result);
        return result;
    }
    /**
     * @return this activity's properties with prefixes
     *         removed from the names of prefixed properties
     */
    public Map<String, String> getDraftProperties() {
        Map<String, String> possible = super.getSafeProperties();
        return cleanDraftProperties(possible);
    }
    /**
     *
     * @return if this activity should ignore warnings for children or not.
     */
    public boolean isIgnoreChildWarnings() {
        // A missing property parses as false; only "true", in any case, gives true.
        return Boolean.parseBoolean(this.getProperty("isIgnoreChildWarnings"));
    }

    /**
     * @param possible the properties to clean
     * @return cleaned-up version of possible.
     */
    private Map<String, String> cleanDraftProperties(
            Map<String, String> possible) {
        // Builds a new map instead of changing the argument. For example,
        // {"p:x":"1","draft_p:y":"2","z":"3"} becomes {"y":"2","z":"3"}.
        Map<String, String> result = new HashMap<String, String>();
        for (Map.Entry<String, String> ent : possible.entrySet()) {
            if (ent.getKey().startsWith(DRAFT_PROP_PREFIX)) {
                result.put(ent.getKey().substring(DRAFT_PROP_PREFIX
                    .length()), ent.getValue());
            }
            else if (!ent.getKey().startsWith(PROP_PREFIX)) {
                result.put(ent.getKey(), ent.getValue());
            }
        }
        return result;
    }
}
