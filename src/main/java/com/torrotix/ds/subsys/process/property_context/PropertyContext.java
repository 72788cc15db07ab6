/*
 * Resolves "${...}" property expressions against a persisted context made of its own prop sheet
 * plus prefixed group mappings to other prop sheets. On first need, initCache walks the mappings
 * in order and merges each mapped sheet's values under its prefix. It then adds flat keys,
 * prefixed keys, and per-prefix and top-level allProperties strings, stores the result as an
 * unmodifiable SecurePropMap, and builds a longest-first set of resolved secure values. Resolution
 * calls pass that map, with any extra properties layered on top, to a
 * PropertyContextPropertyResolver. Contexts built from cached values skip initCache and can read
 * single values through mappings loaded lazily per prefix.
 */
package com.torrotix.ds.subsys.process.property_context;

import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet.PropSheetFactoryRegistry;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.air.vc.Handle;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.runtime.PropSheetDefAndTemplateResolverImpl;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.validation.constraints.NotNull;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.CascadeType;
import org.hibernate.annotations.Type;

/**
 * Only id, propSheet and mappings are persisted; every transient field is a per-instance cache or
 * setting that is rebuilt on demand and is empty again after the entity is reloaded.
 */
@Entity
@Table(name="rt_property_context")
public class PropertyContext extends AbstractEntity<UUID> {

    private static final long serialVersionUID = 6155534141164385597L;
    /**
     * Group 1 captures the body of a "${...}" token. Inside the body a backslash followed by "}"
     * does not end the token, and other backslashes are kept, so "${p:a\}b}" is one token with
     * body "p:a\}b". The possessive quantifier stops backtracking over long bodies.
     */
    private static final String TOKEN_STRING = "[$][{]((?:[^\\\\}]++|\\\\[}]|\\\\(?![}]))*)[}]";
    /**
     * With MULTILINE and DOTALL a token may span line breaks; the pattern is compiled once and
     * shared by all instances.
     */
    private static final Pattern TOKEN_PATTERN = Pattern.compile(TOKEN_STRING, Pattern.MULTILINE | Pattern.DOTALL);

    private static final Logger log = Logger.getLogger(PropertyContext.class);
    
    /**
     * Creates an empty PropertyContext with a new id and an empty prop sheet.
     * 
     * @return A pristine PropertyContext
     */
    public static PropertyContext create() {
        // The int argument is ignored by that constructor; it only selects the one that assigns a
        // fresh id, a new prop sheet and an empty mapping list instead of the no-argument one.
        return new PropertyContext(42);
    }
    
    /**
     * Each entry becomes a value on the new context's own prop sheet, so initCache later treats it
     * as a top-level property that overrides mapped values of the same name.
     */
    public static PropertyContext create(Map<String, String> properties) {
        return new PropertyContext(properties);
    }

    /**
     * Installs the given map and set directly instead of running initCache. Both objects passed in
     * are the caller's own and are made unmodifiable here. Setting fromCache enables
     * tryGetDirectlyFromPropSheet; the prop sheet stays empty and the mapping list stays empty.
     */
    public static PropertyContext createPropertyContextFromCache(UUID contextId, SecurePropMap propertyResolutionMap, SecurePropSet secureValues) {
        PropertyContext result = PropertyContext.create();
        result.id = contextId;
        result.propertyResolutionMap = propertyResolutionMap;
        result.propertyResolutionMap.setUnmodifiable();
        result.secureValues = secureValues;
        result.secureValues.setUnmodifiable();
        result.fromCache = true;
        
        return result;
    }
    
    /**
     * A key is stored as secure when its value, not its key, appears in secureValues, e.g.
     * {"pw":"abc"} with secureValues {"abc"} marks "pw" secure. Like the cache variant it freezes
     * both structures and sets fromCache, so initCache never runs for it.
     */
    public static PropertyContext createPropertyContextFromExistingValues(Map<String, String> propertyResolutionMap, Set<String> secureValues) {
        PropertyContext result = PropertyContext.create();
        SecurePropMap secureMap = new SecurePropMap();
        SecurePropSet secureSet = new SecurePropSet();
        for (Map.Entry<String, String> entry : propertyResolutionMap.entrySet()) {
            String key = entry.getKey();
            String value = entry.getValue();
            boolean secure = secureValues.contains(value);
            secureMap.put(key, value, secure);
        }
        secureSet.addAll(secureValues);

        result.propertyResolutionMap = secureMap;
        result.propertyResolutionMap.setUnmodifiable();
        result.secureValues = secureSet;
        result.secureValues.setUnmodifiable();
        result.fromCache = true;
        
        return result;
    }

    @Id
    @Column(name = "id")
    @Type(type = "uuid-char")
    private UUID id;

    /**
     * The owned top-level sheet is saved and deleted with this context, and its join column is not
     * updatable, so a different sheet cannot be attached after insert.
     */
    @NotNull
    @OneToOne
    @Cascade({CascadeType.SAVE_UPDATE, CascadeType.DELETE})
    @JoinColumn(name = "prop_sheet_id", updatable=false)
    private PropSheet propSheet;

    /**
     * List order drives initCache: a later mapping overwrites an earlier one's bare property names
     * and, for the same prefix, its prefixed names too.
     */
    @OneToMany(mappedBy = "propertyContext")
    @Cascade({CascadeType.SAVE_UPDATE, CascadeType.DELETE})
    @OrderBy("order")
    private List<PropertyContextGroupMapping> mappings;

    /**
     * Only the no-argument constructor seeds this with the current time in milliseconds; contexts
     * made through the int constructor start at 0. getNextMappingIndex hands out values from it.
     */
    @Transient
    private transient long nextMappingIndex;

    /**
     * Null means not yet built; initCache or the two cache factories fill it and it is always
     * unmodifiable once set.
     */
    @Transient
    private transient SecurePropMap propertyResolutionMap;
    /**
     * Memo of the base map overlaid with extraProperties; it is cleared whenever extra properties
     * are replaced or initCache runs.
     */
    @Transient
    private transient SecurePropMap propertyResolutionMapWithExtraProperties;

    /**
     * Plain-text secure values, filled by initCache in longest-first order or supplied by a cache
     * factory.
     */
    @Transient
    private transient SecurePropSet secureValues;

    @Transient
    private transient Map<String, String> extraProperties;
    
    @Transient
    private transient Set<String> extraSecureValues;
    
    /**
     * Stays null until set or until getPsr creates the default implementation.
     */
    @Transient
    private transient PropSheetDefAndTemplateResolver psr;

    @Transient
    transient boolean fromCache = false;

    /**
     * Called from resolvePropSheets with the handle-to-sheet map just restored, before initCache
     * reads any values from those sheets.
     */
    public interface PropSheetDefAndTemplateResolver {
        void resolve(Map<Handle, PropSheet> handle2propSheet);
    }

    /**
     * @return Pairs each prop's name with either the secure or insecure version of its value
     */
    public SecurePropMap getPropertyResolutionMap() {
        return getPropertyResolutionMap(ResolutionTracer.noop());
    }

    /**
     * @return Pairs each prop's name with either the secure or insecure version of its value
     */
    public SecurePropMap getPropertyResolutionMap(ResolutionTracer tracer) {
        // Two-level lazy build: the base map is computed once, then the overlay. Without extras
        // the overlay field simply aliases the base map, so both calls return the same object
        // until extras are set.
        if (this.propertyResolutionMapWithExtraProperties == null) {
            if (this.propertyResolutionMap == null) {
                this.initCache(tracer);
            }
            this.propertyResolutionMapWithExtraProperties = this.propertyResolutionMap;
            if ((this.extraProperties != null) && (!this.extraProperties.isEmpty())) {
                this.propertyResolutionMapWithExtraProperties = new SecurePropMap();
                //Order is important here.
                //Extra Props override original Props
                this.propertyResolutionMapWithExtraProperties.putAll(this.propertyResolutionMap);
                // Applied second, so a key present in both maps keeps the extra value.
                this.propertyResolutionMapWithExtraProperties.putAll(this.extraProperties);
                this.propertyResolutionMapWithExtraProperties.setUnmodifiable();
            }
        }
        return this.propertyResolutionMapWithExtraProperties;
    }

    /**
     * The argument is copied so later changes by the caller have no effect; a DecryptingMap is
     * copied through its own copy constructor to keep its type. A null argument throws from the
     * HashMap constructor.
     */
    public void setExtraProperties(Map<String, String> extraProperties) {
        if (extraProperties instanceof DecryptingMap) {
            this.extraProperties = new DecryptingMap((DecryptingMap)extraProperties);
        }
        else {
            this.extraProperties = new HashMap<>(extraProperties);
        }
        
        //This resets extra properties already applied
        this.propertyResolutionMapWithExtraProperties = null;
    }

    /**
     * Nothing needs resetting because getSecureValues merges these on every call.
     */
    public void setExtraSecureValues(Set<String> secureValues) {
        this.extraSecureValues = new HashSet<>(secureValues);
    }

    /**
     * Used when the entity is loaded; id, propSheet and mappings are filled from the database
     * rather than here.
     */
    PropertyContext() {
        this.nextMappingIndex = System.currentTimeMillis();
    }

    protected PropertyContext(int dummy) {
        this.id = IDGenerator.createID();
        this.propSheet = PropSheet.create();
        this.mappings = new ArrayList<PropertyContextGroupMapping>();
    }
    
    private PropertyContext(Map<String, String> properties) {
        this(42);
        for (Map.Entry<String, String> property : properties.entrySet()) {
            this.propSheet.setPropValue(property.getKey(), property.getValue());
        }
    }


    @Override
    public UUID getId() {
        return this.id;
    }


    public PropSheet getPropSheet() {
        return this.propSheet;
    }


    /**
     * Read-only view; new mappings must go through addMapping.
     */
    public List<PropertyContextGroupMapping> getPropSheetMappings() {
        return Collections.unmodifiableList(this.mappings);
    }


    public Map<String, String> getResolvedProperties(Map<String, String> properties) {
        return getResolvedProperties(properties, false, true);
    }
    public Map<String, String> getResolvedProperties(Map<String, String> properties, 
            boolean enforcePropertyResolution, boolean resolveOptionalProps) {
        return getResolvedProperties(properties, enforcePropertyResolution, resolveOptionalProps, ResolutionTracer.noop());
    }

    /**
     * Every input entry starts out insecure. The return value is a read-only view of the resolved
     * plain values, keyed like the input.
     */
    public Map<String, String> getResolvedProperties(Map<String, String> properties,
                boolean enforcePropertyResolution, boolean resolveOptionalProps, ResolutionTracer tracer) {
        // construct the properties as a secure map
        SecurePropMap securePropMap = new SecurePropMap();
        securePropMap.putAll(properties);
        SecurePropMap result = getSecureResolvedProperties(securePropMap, enforcePropertyResolution, resolveOptionalProps, tracer);

        // return an unmodifiable view of the resolved values
        return result.getUnmodifiableInsecureInnerMap();
    }
    
    /**
     * Each value is resolved by one resolver bound to this context; keys ending in
     * "/allProperties" use the two-argument resolve with true. Each output key copies its input
     * key's secure flag. Leftover expressions are collected only when enforcement is requested,
     * and the exception is thrown only if the system configuration also enables failing. Otherwise
     * the partly resolved result is returned.
     */
    private SecurePropMap getSecureResolvedProperties(SecurePropMap properties, boolean enforcePropertyResolution, boolean resolveOptionalProps, ResolutionTracer tracer) {
        SecurePropMap result = new SecurePropMap();
        Set<String> secureKeys = properties.getSecureKeys();
        Map<String, String> insecureProperties = properties.getDecryptingView();

        PropertyContextPropertyResolver resolver = new PropertyContextPropertyResolver(this, resolveOptionalProps, tracer);
        
        List<String> unresolvedProps = new ArrayList<>();
        for (Map.Entry<String, String> property : insecureProperties.entrySet()) {
            String resolvedProp = null;
            // allProperties values are resolved differently from regular values
            if (property.getKey().endsWith("/allProperties")) {
                resolvedProp = resolver.resolve(property.getValue(), true);
            } else {
                resolvedProp = resolver.resolve(property.getValue());
            }
            if (enforcePropertyResolution) {
                unresolvedProps.addAll(findUnresolvedPropertyExpressions(resolvedProp));
            }
            boolean secure = secureKeys.contains(property.getKey());
            result.put(property.getKey(), resolvedProp, secure);
        }
        
        // E.g. leftovers "${p:x}" and "${p:y}" produce "The following properties were left
        // unresolved: ${p:x}, ${p:y}. Please ensure...".
        if (!unresolvedProps.isEmpty() && SystemConfiguration.getInstance().isFailProcessesWithUnresolvedProperties()) {
            String errorMessage = "The following properties were left unresolved: ";
            errorMessage += StringUtils.join(unresolvedProps, ", ") + ". ";
            errorMessage += "Please ensure their values have been given and that the property names are spelled correctly";
            throw new UnresolvedPropertyException(errorMessage);
        }
        
        result.setUnmodifiable();
        return result;
    }

    /**
     * Finds the unresolved property syntax in the provided expression.
     * @param expression
     * @return A list of identified instances of unresolved property syntax. Empty if none.
     */
    public List<String> findUnresolvedPropertyExpressions(String expression) {
        List<String> result = new ArrayList<>();
        if (!StringUtil.isEmpty(expression)) {
            Matcher matcher = TOKEN_PATTERN.matcher(expression);
            while (matcher.find()) {
                String token = matcher.group(1).toLowerCase(Locale.US);
                if (isUnresolvedToken(token) && isInternalProp(token)) {
                    //add the complete token
                    result.add(matcher.group());
                }
            }
        }
        return result;
    }

    /**
     * Throw an UnresolvedPropertyException if the provided expression contains any regular unresolved properties
     * @param expression
     */
    public void enforcePropertyResolutionCheck(String expression) {
        List<String> unresolvedProps = findUnresolvedPropertyExpressions(expression);
        if (!unresolvedProps.isEmpty()) {
            String errorMessage = "The following properties were left unresolved: ";
            errorMessage += unresolvedProps.stream().collect(Collectors.joining(", "));
            errorMessage += ". ";
            errorMessage += "Please ensure their values have been given and that the property names are spelled correctly";
            throw new UnresolvedPropertyException(errorMessage);
        }
    }
    
    /**
     * Only "property:" and "p:" tokens qualify; the caller passes the lowercased body.
     */
    private boolean isUnresolvedToken(String token) {
        return token.startsWith("property:") || token.startsWith("p:");
    }
    
    private boolean isInternalProp(String token) {
        return !token.startsWith("property:secret:") && !token.startsWith("p:secret:");
    }

    /**
     * these properties must belong to the context resolution map
     * @param propertyNames properties to resolve
     * @return resolved properties
     */
    public Map<String, String> getResolvedProperties(String... propertyNames) {
        return getResolvedProperties(Arrays.asList(propertyNames));
    }
    /**
     * these properties must belong to the context resolution map
     * @param propertyNames properties to resolve
     * @return a map of the resolved properties
     */
    public Map<String, String> getResolvedProperties(Collection<String> propertyNames) {
        Map<String, String> result = new HashMap<>();

        Map<String, String> providerSource = this.getPropertyResolutionMap().getDecryptingView();
        PropertyContextPropertyResolver resolver = new PropertyContextPropertyResolver(this);
        for (String propertyName : propertyNames) {
            String resolvedProp = resolver.resolve(providerSource.get(propertyName));
            result.put(propertyName, resolvedProp);
        }

        return result;
    }

    /**
     * The first call builds the cache. When extra secure values exist, a new frozen set is built
     * on each call from the base values plus the extras, leaving the cached set untouched.
     */
    public SecurePropSet getSecureValues() {
        SecurePropSet result = this.secureValues;
        if (result == null) {
            this.initCache();
            result = this.secureValues;
        }
        if (result == null) {
            throw new RuntimeException("secure values not initialized");
        }
        
        if (extraSecureValues != null && !extraSecureValues.isEmpty()) {
            SecurePropSet propSet = new SecurePropSet();
            propSet.addAll(result.getUnmodifiableUnencryptedSet());
            result = propSet;
            result.addAll(this.extraSecureValues);
            result.setUnmodifiable();
        }
        return result;
    }

    public String getResolvedProperty(String value) {
        return getResolvedProperty(value, ResolutionTracer.noop());
    }
    public String getResolvedProperty(String value, ResolutionTracer tracer) {
        return getResolvedProperty(value, false, true, tracer);
    }
    public String getResolvedProperty(String value, boolean enforcePropertyResolution) {
        return getResolvedProperty(value, enforcePropertyResolution, true);
    }
    public String getResolvedProperty(String value, boolean enforcePropertyResolution, boolean resolveOptionalProps) {
        return getResolvedProperty(value, enforcePropertyResolution, resolveOptionalProps, ResolutionTracer.noop());
    }
    
    /**
     * The single value goes through the map path under the empty key, so the same enforcement
     * rules apply. Because "" does not end with "/allProperties", the regular resolve is used. The
     * tracer sees the value before and after resolution.
     */
    public String getResolvedProperty(String value, boolean enforcePropertyResolution, boolean resolveOptionalProps, ResolutionTracer tracer) {
        tracer.registerRoot(value);
        tracer.registerUnresolved(value);
        Map<String, String> propertyMap = new HashMap<>();
        propertyMap.put("", value); // arbitrary name
        String result = getResolvedProperties(propertyMap, enforcePropertyResolution, resolveOptionalProps, tracer).get("");
        tracer.registerResolved(result);
        return result;
    }


    /**
     * Sheets without an id are dropped silently, so every mapping points at a persisted sheet.
     * Adding a mapping does not clear propertyResolutionMap, so a cache that is already built
     * keeps its earlier values.
     */
    public void addMapping(String prefix, PropSheet propSheet) {
        if (propSheet == null || propSheet.getId() == null) {
            // Do not add a mapping for a prop sheet that isn't in the database.
            return;
        }
        PropertyContextGroupMapping mapping = new PropertyContextGroupMapping(this, prefix, propSheet);
        this.mappings.add(mapping);
    }


    public Map<String, String> getPropertiesByPath(String prefix) {
        return getPropertiesByPath(prefix, false);
    }

    /**
     * Only names from this context's own sheet are returned, though their values are resolved with
     * mapped properties available. E.g. prefix "a" becomes "a/", a resolved "a/b"="x" comes back
     * as "b"="x", and "ab" or "a.b" is skipped.
     */
    public Map<String, String> getPropertiesByPath(String prefix, boolean enforcePropertyResolution) {
        if (!prefix.endsWith("/")) {
            prefix = prefix + "/";
        }
        Map<String, String> result = new HashMap<>();
        Map<String, String> allProperties = this.getResolvedProperties(propSheet.getPropMap(), enforcePropertyResolution, true);
        for (Map.Entry<String, String> property : allProperties.entrySet()) {
            String origName = property.getKey();
            if (origName.startsWith(prefix)) {
                String value = property.getValue();
                String finalName = origName.substring(prefix.length());
                result.put(finalName, value);
            }
        }
        return result;
    }


    /**
     * When several mappings share the path, the last one wins; the result is null when none match
     * or the matching handle has no version.
     */
    public Integer getVersionForPropSheetPath(String path) {
        Integer result = null;
        for (PropertyContextGroupMapping mapping : this.mappings) {
            Handle handle = mapping.getPropSheetHandle();
            if (handle != null) {
                if (StringUtils.equals(handle.getPath(), path)) {
                    result = handle.getVersion();
                }
            }
        }
        return result;
    }

    /**
     * Returns a list of all of the propname prefixes in the prop sheet and the propsheet mappings for this property context.
     * @return A list containing the names of prefixes currently available for this property context.
     */
    public List<String> getPropertyPrefixes() {
        List<String> result = new ArrayList<>();
        //Get PropSheet property names split by prefix
        PropSheet contextProperties = this.propSheet;
        List<String> props = contextProperties.getPropValueNames();
        Set<String> uniquePrefixes = new HashSet<>();
        for (String property : props) {
            String[] propParts = property.split("\\.|\\/");
            if (propParts.length > 0) {
                uniquePrefixes.add(propParts[0]);
            }
        }
        //Get mapping names split by prefix
        for (PropertyContextGroupMapping mapping : this.mappings) {
            String prefix = mapping.getPrefix();
            String[] propParts = prefix.split("\\.|\\/");
            if (propParts.length > 0) {
                uniquePrefixes.add(propParts[0]);
            }
        }
        //Sort the list alphabetically
        result.addAll(uniquePrefixes);
        java.util.Collections.sort(result);
        return result;
    }

    /*
     * INTERNAL UTILITY METHOD - DO NOT USE.
     */
    long getNextMappingIndex() {
        // Post-increment: the current value is returned and then advanced, so consecutive calls
        // give consecutive numbers.
        return this.nextMappingIndex++;
    }

    boolean isFromCache() {
        return this.fromCache;
    }
    
    /**
     * Each "/" position is tried left to right as the split between prefix and name. E.g. "a/b/c"
     * first tries prefix "a" with "b/c", then "a/b" with "c". The first non-null raw, unresolved
     * value found in that prefix's mappings wins. A name with no "/" or with a leading "/" returns
     * null at once, because indexOf gives -1 or 0.
     */
    String tryGetDirectlyFromPropSheet(String propName) {
        if (!isFromCache()) {
            throw new UnsupportedOperationException("This method is only for use on property contexts loaded from a cache");
        }
        
        int propNameLen = propName.length();
        int curInd = propName.indexOf("/");
        while (curInd < propNameLen && curInd > 0) {
            String prefix = propName.substring(0, curInd);
            String curPropName = propName.substring(curInd + 1);
            
            List<PropertyContextGroupMapping> mappings = getMappingsForCached(prefix);
            if (mappings != null) {
                for (PropertyContextGroupMapping mapping : mappings) {
                    String val = mapping.getPropSheet().getPropValue(curPropName);
                    if (val != null) {
                        return val;
                    }
                }
            }
            
            curInd = propName.indexOf("/", curInd + 1);
        }
        
        return null;
    }

    /**
     * Results are memoized per prefix, including a null result, because containsKey is checked
     * rather than the value. As a result, each prefix reaches the property context factory at most
     * once per instance.
     */
    private List<PropertyContextGroupMapping> getMappingsForCached(String prefix) {
        List<PropertyContextGroupMapping> mappings = null;
        if (mappingsMap == null) {
            mappingsMap = new HashMap<>();
        }
        
        if (mappingsMap.containsKey(prefix)) {
            mappings = mappingsMap.get(prefix);
        }
        else {
            mappings = FactoryLookup.getPropertyContextFactory().getMappingsForPropertyContext(this.id, prefix);
            mappingsMap.put(prefix, mappings);
        }
        
        return mappings;
    }


    @Transient
    private transient Map<String, List<PropertyContextGroupMapping>> mappingsMap;

    private void initCache() {
        initCache(ResolutionTracer.noop());
    }
    
    /**
     * The mapped sheets are merged first, then the top-level sheet is laid over them, and the
     * merged map is frozen and stored. After that, the collected secure raw values are resolved
     * into secureValues. Secure raw values are keyed by themselves in unresolvedValueMap, so each
     * is both key and expression when resolved at the end.
     */
    private void initCache(ResolutionTracer tracer) {
        long startTime = System.currentTimeMillis();
        if (log.isDebugEnabled()) {
            log.debug("initCache called");
        }

        // ensure that the propSheetDefs are loaded in
        Map<Handle, PropSheet> handle2propSheet = resolvePropSheets();

        // track all secure values
        SecurePropMap unresolvedValueMap = new SecurePropMap();

        // build mappings
        Map<String, SecurePropMap> allPropertiesMap = new LinkedHashMap<String, SecurePropMap>();
        for (PropertyContextGroupMapping mapping : this.mappings) {
            Handle psh = mapping.getPropSheetHandle();
            PropSheet mappingGroup = null;
            // A mapping without a handle uses its directly attached sheet; a handled mapping
            // missing from the restored map is skipped.
            if (mapping.getPropSheetHandle() == null) {
                mappingGroup = mapping.getPropSheet();
            }
            else {
                mappingGroup = handle2propSheet.get(psh);
            }
            if (mappingGroup != null) {
                String prefix = mapping.getPrefix();
                // Mappings that share a prefix fill the same entry, and the LinkedHashMap keeps
                // prefixes in first-seen order for the merge below.
                SecurePropMap allPropertiesEntry = allPropertiesMap.computeIfAbsent(prefix, key -> new SecurePropMap());

                PropSheetDef propSheetDef = mappingGroup.getPropSheetDef();
                for (PropValue propValue : mappingGroup.getPropValueList()) {
                    String name = propValue.getName();
                    // Secure raw values are collected whether or not the property passes the
                    // filter below, so they still end up in secureValues.
                    if(propValue.isSecure()) {
                        String value = propValue.getValue();
                        if (value != null && !StringUtils.isEmpty(value.trim())) {
                            unresolvedValueMap.put(value, value, true);
                        }
                    }

                    // add if there is no def, if the def is not versioned and the mapping is not to the latest version,
                    // or if the def defines the property
                    Integer relVer = -1;
                    if (psh != null) {
                        relVer = psh.getVersion();
                    }
                    // -1 means latest. A mapping with no handle keeps -1 and counts as latest,
                    // while a handle whose version is null does not. With an unversioned def and a
                    // pinned version, every value is added; otherwise only names the def declares
                    // get through.
                    boolean latest = (relVer != null && relVer.intValue() == -1);
                    boolean doAdd = false;
                    if (propSheetDef == null) {
                        doAdd = true;
                    }
                    else if (!propSheetDef.isVersioned() && !latest) {
                        doAdd = true;
                    }
                    else if (propSheetDef.getPropDef(name) != null) {
                        doAdd = true;
                    }
                    if (doAdd) {
                        String value = propValue.getValue();
                        String existingValue = allPropertiesEntry.get(name);
                        // E.g. a later empty "port" leaves an earlier "8080" under the same prefix
                        // in place, but an empty value is still stored when nothing is there yet.
                        if (StringUtils.isEmpty(value) && !StringUtils.isEmpty(existingValue)) {
                            // Do not overwrite a real value with a null or empty string value.
                            // TRICKY - This prevents empty template values from being pushed down the
                            // property pipeline, and prevents users from overwriting an inherited template
                            // property when creating propsheets if the property already has a value and
                            // a custom version isn't needed at the current level of inheritance.
                            continue;
                        }
                        boolean secure = propValue.isSecure();
                        allPropertiesEntry.put(name, value, secure);
                        tracer.registerProperty(name, secure, mappingGroup, prefix);
                    }
                }
            }
        }

        // compute allPropertiesMap
        SecurePropMap resolvedProps = new SecurePropMap();
        // Each property is written both bare and as "prefix/name", so a bare name from a later
        // prefix overwrites an earlier one. Secure entries are copied in their encrypted form
        // rather than re-encrypted. The loop also builds an escaped "k=v,k2=v2" string, stored as
        // secure under "prefix/allProperties".
        for (Map.Entry<String, SecurePropMap> ent : allPropertiesMap.entrySet()) {
            SecurePropMap allProperties = ent.getValue();
            StringBuilder builder = new StringBuilder();
            Set<String> secureKeys = allProperties.getSecureKeys();
            boolean first = true;
            for (String key : allProperties.keySet()) {
                String prefixedKey = (ent.getKey() + "/") + key;
                String unsecure = allProperties.get(key);
                String escapedKey = PropertyContext.escapeForAllProperties(key);
                String escapedValue = PropertyContext.escapeForAllProperties(unsecure);
                boolean isSecure = secureKeys.contains(key);
                if (isSecure) {
                    String secure = allProperties.getSecure(key);
                    resolvedProps.putEncryptedSecureValue(key, secure);
                    resolvedProps.putEncryptedSecureValue(prefixedKey, secure);
                }
                else {
                    resolvedProps.putUnsecureValue(key, unsecure);
                    resolvedProps.putUnsecureValue(prefixedKey, unsecure);
                }
                // Since allProperties could contain a secure property, make sure allProperties is encrypted.
                // But, certain secure properties are missing when they were duplicated, so make sure they're
                // actually a secure property before adding them to unresolvedValueMap.
                if (isSecure && !escapedValue.trim().isEmpty()) {
                    unresolvedValueMap.put(escapedValue, escapedValue, true);
                }
                if (!first) {
                    // use comma delimiter between entries in allProperties
                    builder.append(',');
                }
                builder.append(escapedKey);
                builder.append('=');
                builder.append(escapedValue);
                first = false;
            }
            String allPropertiesString = builder.toString();
            // now we have a prefixed collection of all the properties for this prefix
            // this does not include the propertyDef info
            resolvedProps.put((ent.getKey() + "/") + ("allProperties"), allPropertiesString, true);
        }

        // add the top level properties from the final document
        for (PropValue propValue : this.propSheet.getPropValueList()) {
            // Written after all mappings, so top-level values override both bare and prefixed
            // names from mapped sheets.
            String name = propValue.getName();
            String value = propValue.getValue();
            boolean secure = propValue.isSecure();
            resolvedProps.put(name, value, secure);
        }

        // build allProperties for the top level of the final document
        StringBuilder allPropertiesBuilder = new StringBuilder();
        boolean first = true;
        // The whole top-level string is stored as secure, because individual entries may be
        // secure.
        for (Map.Entry<String, String> property : this.propSheet.getPropMap().entrySet()) {
            if (!first) {
                // use comma delimiter between entries in allProperties
                allPropertiesBuilder.append(',');
            }
            String key = PropertyContext.escapeForAllProperties(property.getKey());
            String value = PropertyContext.escapeForAllProperties(property.getValue());
            allPropertiesBuilder.append(key);
            allPropertiesBuilder.append('=');
            allPropertiesBuilder.append(value);
            first = false;
        }
        String allProperties = allPropertiesBuilder.toString();
        resolvedProps.put("allProperties", allProperties, true);

        // cache the value lookup maps
        // resolvedProps is somewhat unmodifiable at this point, make it so
        resolvedProps.setUnmodifiable();
        this.propertyResolutionMap = resolvedProps;
        // the getPropertyResolutionMap and the secure values will be updated the first time it is called
        this.propertyResolutionMapWithExtraProperties = null;

        // get resolvedVals Map to determine secure values
        List<PropValue> propValueList = propSheet.getPropValueList();
        for (PropValue propValue : propValueList) {
            if (propValue.isSecure()) {
                String value = propValue.getValue();
                if (value != null && !StringUtils.isEmpty(value.trim())) {
                    unresolvedValueMap.put(value, value, true);
                }
            }
        }

        // The result values are the resolved plain text of every collected secure value; no
        // enforcement is applied here.
        SecurePropMap resolvedProperties = getSecureResolvedProperties(unresolvedValueMap, false, true, ResolutionTracer.noop());
        List<String> orderedValues = new ArrayList<>(resolvedProperties.getUnmodifiableInsecureInnerMap().values());
        // Longest first, e.g. "abcd" before "ab", so a value comes before any shorter value it
        // contains.
        Collections.sort(orderedValues, new StringLengthComparator());
        SecurePropSet finalResult = new SecurePropSet();
        finalResult.addAll(orderedValues);
        // now this Set is determined to be unmodifiable, make it so
        finalResult.setUnmodifiable();
        this.secureValues = finalResult;
        long initCacheTime = System.currentTimeMillis() - startTime;
        if (log.isDebugEnabled()) {
            log.debug("initCache took: " + initCacheTime + " milliseconds.");
        }
    }

    private class StringLengthComparator
            implements Comparator<String> {
        /**
         * Equal lengths compare as 0; the subtraction cannot overflow because lengths are never
         * negative.
         */
        public int compare(String string1, String string2) {
            return string2.length() - string1.length();
        }
    }

    /**
     * Only mappings whose sheet is not loaded have their handles restored in one batch. The
     * resolver then receives that map so defs and templates are attached before initCache reads
     * values.
     */
    private Map<Handle, PropSheet> resolvePropSheets() {
        Map<Handle, PropSheet> handle2propSheet = new HashMap<>();
        List<Handle> missingHandles = new ArrayList<>();
        for (PropertyContextGroupMapping mapping : mappings) {
            if (mapping.isPropSheetNull()) {
                missingHandles.add(mapping.getPropSheetHandle());
            }
        }
        handle2propSheet.putAll(PropSheetFactoryRegistry.getFactory().restoreWithHandlesIntoMap(missingHandles));

        // make sure the propSheets and PropSheetDefs are resolved
        getPsr().resolve(handle2propSheet);
        
        return handle2propSheet;
    }
    
    /**
     * Sets the resolver used for prop sheet defs and templates.
     * This can be called more than once
     * 
     * @param psr PropSheetDefAndTemplateResolver
     */
    public void setPropSheetDefAndTemplateresolver(PropSheetDefAndTemplateResolver psr) {
        this.psr = psr;
    }
    
    /**
     * If no resolver was set, the default implementation is created once here and reused
     * afterwards.
     */
    protected PropSheetDefAndTemplateResolver getPsr() {
        if ( this.psr == null ) {
            this.psr = new PropSheetDefAndTemplateResolverImpl();
        }
        return this.psr;
    }

    /**
     * Backslashes are doubled first so the escapes added afterwards are not doubled again, e.g.
     * "a,b=c\d" becomes "a\,b\=c\\d". This keeps "," and "=" unambiguous as the allProperties
     * delimiters.
     */
    static String escapeForAllProperties(String key) {
        return key.replace("\\","\\\\").replace(",","\\,").replace("=","\\=");
    }
}
