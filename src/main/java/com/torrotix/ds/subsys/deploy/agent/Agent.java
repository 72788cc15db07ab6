/*
 * Persistent JPA entity for one deployment agent row in ds_agent, holding its identity, reported
 * version and status, license, impersonation credentials, tags, pools, feature bits and two
 * property sheets. The effective status comes from computeStatus, which checks the reported
 * version, and getAgentStatus then overlays the manual unavailable flag. Properties live in an
 * agent-reported sheet and a versioned user-defined sheet; the agent sheet wins on name clashes,
 * and the user-defined setters refuse names the agent sheet already holds. Most editing setters
 * first pass the inherited permission assertions. setAgentVersion should run before
 * setAgentStatus, because the status is computed from the version stored at that moment.
 */
package com.torrotix.ds.subsys.deploy.agent;

import com.torrotix.air.devilfish.agentcomm.AgentFeatures;
import com.torrotix.air.devilfish.agentcomm.AgentId;
import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet.PropSheetFactory;
import com.torrotix.air.property.prop_sheet.PropSheetFactoryRegistry;
import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.air.property.prop_value.ReadOnlyPropValue;
import com.torrotix.air.property.web.rest.PropSheetResource;
import com.torrotix.air.vc.Handle;
import com.torrotix.commons.util.Check;
import com.torrotix.commons.util.agent.AgentVersionHelper;
import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.security.Ghostable;
import com.torrotix.ds.security.SecuredExecutableAbstractEntity;
import com.torrotix.ds.subsys.deploy.agent.management.AgentControlManager;
import com.torrotix.ds.subsys.deploy.java.JavaPackage;
import com.torrotix.ds.subsys.deploy.license.LicenseServiceLookup;
import com.torrotix.ds.subsys.deploy.license.UCDAgentLicenseType;
import com.torrotix.ds.subsys.deploy.tag.Tag;
import com.torrotix.ds.subsys.deploy.tag.Taggable;
import com.torrotix.ds.subsys.process.property_context.PropertyContext;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.resource.domain.ResourceFactory;
import com.torrotix.ds.util.Validate;
import com.torrotix.ds.web.param.agent.AgentConfigurationTemplateParam;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.security.AirSecurityException;
import com.torrotix.security.SecurityResource;
import com.torrotix.shell.impersonation.ImpersonationToken;

import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.function.BiConsumer;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.persistence.CascadeType;
import javax.persistence.Column;
import javax.persistence.ColumnResult;
import javax.persistence.ConstructorResult;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.JoinTable;
import javax.persistence.Lob;
import javax.persistence.ManyToMany;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OneToOne;
import javax.persistence.OrderBy;
import javax.persistence.SqlResultSetMapping;
import javax.persistence.Table;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.NotNull;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.hibernate.annotations.NamedNativeQuery;
import org.hibernate.validator.constraints.Length;

/**
 * Live agents all have ghosted_date 0, so the unique constraint stops two live agents from sharing
 * a name, while deleted agents, each with its own ghost date, may keep old names. The named native
 * query returns up to two PluginListVersion rows: result_index 0 carries the heartbeat value of
 * the lock row whose id is the counter parameter, and result_index 1 carries the metadata
 * plugin_list_version of the non-deleted agent with the given endpoint id.
 */
@Entity
@Table(name = "ds_agent", uniqueConstraints = { @UniqueConstraint(columnNames = { "name", "ghosted_date" }) })
@NamedNativeQuery(name = Agent.PLUGIN_LIST_VERSION_QUERY, query =
        "select     0 as result_index,     last_locked_heartbeat as plugin_list_version " +
                "from     {h-schema}hlk_lock " +
                "where     id = :" + Agent.PLUGIN_LIST_VERSION_COUNTER_ID_PARAM +
                " union all " +
                "select     1 as result_index,     agntmd.plugin_list_version as plugin_list_version " +
                "from     {h-schema}ds_agent_metadata agntmd     " +
                "inner join {h-schema}ds_agent agnt on agnt.id = agntmd.id " +
                "where     agnt.endpoint_id = :" + Agent.PLUGIN_LIST_VERSION_AGENT_ENDPOINT_ID_PARAM +
                "     and agnt.ghosted_date = 0",
                resultSetMapping = Agent.PLUGIN_LIST_VERSION_DTO)
@SqlResultSetMapping(name = Agent.PLUGIN_LIST_VERSION_DTO,
        classes = {
            @ConstructorResult(targetClass = PluginListVersion.class,
                columns = {
                    @ColumnResult(name="result_index", type = Integer.class),
                    @ColumnResult(name="plugin_list_version", type = Long.class)
                }
            )
        }
)


public class Agent extends SecuredExecutableAbstractEntity
        implements Comparable<Agent>, Taggable, Ghostable {
    private static final long serialVersionUID = 2349857943851L;

    // getDefaultName prepends this to the endpoint id, so endpoint "abc" gives the default name
    // "agent-abc".
    static final String DEFAULT_NAME_PREFIX = "agent-";

    public static final String OS_NAME_PROPERTY = "sys.os.name";
    // isZOS_RDTAgent reads this name from the user-defined sheet, and only an exact value of
    // "true" counts.
    public static final String OS_ISRDT_PROPERTY = "sys.os.isRDT";
    public static final String ZOS_OS_NAME = "z/OS";

    // A find succeeds for versions starting "1.8" or not starting "1." at all. isUsingOldJava
    // reports old Java only when there is no match: "1.7.0" has no match and counts as old, while
    // "1.8.0_201" and "11.0.2" match and do not.
    private static final String OLD_JAVA_REGEX = "^1\\.8|^(?!1\\.)";
    private static final Pattern OLD_JAVA_PATTERN = Pattern.compile(OLD_JAVA_REGEX);
    private final static Logger LOGGER = Logger.getLogger(Agent.class);

    public static final String PLUGIN_LIST_VERSION_QUERY = "PluginListVersion-query";
    public static final String PLUGIN_LIST_VERSION_DTO = "PluginListVersion-dto";
    // These parameter names must match the ":" placeholders spliced into the native query text
    // above, or binding the query fails.
    public static final String PLUGIN_LIST_VERSION_COUNTER_ID_PARAM = "counterId";
    public static final String PLUGIN_LIST_VERSION_AGENT_ENDPOINT_ID_PARAM = "agentEndpointId";

    // Inside computeStatus, an ONLINE agent whose version is below this is turned into
    // UPGRADE_REQUIRED.
    public final static List<Integer> MINIMUM_REQUIRED_VERSION = Collections.unmodifiableList(Arrays.asList(7, 0, 0 , 0));

    // Inside computeStatus, an ONLINE agent at or above the required version but below this one is
    // turned into UPGRADE_RECOMMND.
    public final static List<Integer> MINIMUM_RECOMMENDED_VERSION = Collections.unmodifiableList(Arrays.asList(7, 0, 2, 0));

    // Note: Status names are used in persistence.  They cannot be changed unless a schema update changes the db values first
    public enum AgentStatus {
        CONNECTING,
        ONLINE,
        UNAVAILABLE,
        UPGRADE_RECOMMND,
        UPGRADE_REQUIRED,
        ERROR,
        /**
         * OFFLINE and INSTALLABLE are in none of the sets below, so isConnected, isLicensable and
         * isFullyFunctional are all false for them.
         */
        OFFLINE,
        INSTALLABLE;

        /**
         * For comparison purposes.  These agents can feasibly be connected to the server and willing to perform work
         * on behalf of the server.  If an agent is unavailable, but can connect to the server, it still "contacts" the
         * server periodically, and thus this status.
         */
        static final Set<AgentStatus> CONNECTED_STATUS_SET;

        /**
         * When considering whether an agent is fully functional, the server checks if the reported status is one of the
         * statuses in this list.  For these statuses, the agent is ready and willing to perform work on the server's
         * behalf.  Agents in the other statuses are either not connected, completely non-functional, or actively
         * rejecting work assignments.
         */
        static final Set<AgentStatus> FULLY_FUNCTIONAL_STATUS_SET;

        /**
         * Statuses where an agent is capable of licensing (& unlicensing).
         */
        static final Set<AgentStatus> LICENSABLE_STATUS_SET;

        static {
            // UPGRADE_REQUIRED and ERROR count as connected but are neither licensable nor fully
            // functional. The sets are wrapped as unmodifiable because the public lists below are
            // built from them.
            CONNECTED_STATUS_SET = Collections.unmodifiableSet(EnumSet.of(CONNECTING, ONLINE, UNAVAILABLE, UPGRADE_RECOMMND, UPGRADE_REQUIRED, ERROR));
            FULLY_FUNCTIONAL_STATUS_SET = Collections.unmodifiableSet(EnumSet.of(ONLINE, UPGRADE_RECOMMND));
            LICENSABLE_STATUS_SET = Collections.unmodifiableSet(EnumSet.of(CONNECTING, ONLINE, UNAVAILABLE, UPGRADE_RECOMMND));
        }

        /**
         * At least one of the following statuses:
         *      CONNECTING,
         *      ONLINE,
         *      UNAVAILABLE,
         *      UPGRADE_RECOMMND,
         *      UPGRADE_REQUIRED,
         *      ERROR
         */
        public boolean isConnected() {
            return CONNECTED_STATUS_SET.contains(this);
        }

        /**
         * One of the following statuses:
         *      CONNECTING,
         *      ONLINE,
         *      UNAVAILABLE,
         *      UPGRADE_RECOMMND
         */
        public boolean isLicensable() {
            return LICENSABLE_STATUS_SET.contains(this);
        }

        /**
         * True only for ONLINE and UPGRADE_RECOMMND. getAgentStatus uses this test to decide when
         * the manual unavailable flag replaces the stored status.
         */
        public boolean isFullyFunctional() {
            return FULLY_FUNCTIONAL_STATUS_SET.contains(this);
        }
    }

    // Stored by ordinal in comm_version, so reordering or inserting constants would change the
    // meaning of existing rows. Each constant decides through setCommMode how it applies itself to
    // an agent.
    public enum CommunicationType {
        JMS {
            @Override
            public void setCommMode(Agent agent) {
                // Nothing for now
            }
        },
        Web {
            // Only Web changes the agent, by switching its communicationVersion to Web; JMS leaves
            // the agent untouched.
            @Override
            public void setCommMode(Agent agent) {
                agent.setCommWebMode();
            }
        };

        public abstract void setCommMode(Agent agent);
    }

    // Each constant owns the bit 1 << ordinal in the persisted features column (COMM_2017 = 1,
    // DUMMY_AGENT = 2, COMPACT = 4 and so on up to SERVER_PIN_DIST = 64). Reordering constants
    // would therefore remap stored bits, and the 64-bit long caps the enum at 64 constants.
    public enum Feature {
        COMM_2017("comm-2017"),
        DUMMY_AGENT("dummy-agent"),
        COMPACT("compact"),
        COMPACT_CAPABLE("compact-capable"),
        JAVA_DIST("java-dist"),
        NO_UPGRADE("no-upgrade"),
        SERVER_PIN_DIST("server-pin-dist");

        /**
         * values() returns a new array on every call, so a single copy is kept for the encode and
         * decode loops.
         */
        private static final Feature[] valuesCopy = values();

        /**
         * Asks the transport object about each known feature name and ORs in the bits of the
         * supported ones; names the agent reports that this enum lacks are dropped.
         */
        static long encodeBitsFromAgentFeatures(AgentFeatures features) {
            long result = 0L;

            for (Feature feature : valuesCopy) {
                if (features.isSupported(feature.getFeatureName())) {
                    result |= feature.bit();
                }
            }

            return result;
        }

        /**
         * Example: {COMPACT, JAVA_DIST} encodes to 4 | 16 = 20, and an empty set encodes to 0.
         */
        static long encodeBitsFromSet(Set<Feature> features) {
            long result = 0L;

            for (Feature feature : features) {
                result |= feature.bit();
            }

            return result;
        }

        /**
         * Inverse of the encoders: 20 decodes to {COMPACT, JAVA_DIST}. Bits with no matching
         * constant, such as 128, are ignored.
         */
        static EnumSet<Feature> decodeSetFromBits(long value) {
            EnumSet<Feature> result = EnumSet.noneOf(Feature.class);

            for (Feature feature : valuesCopy) {
                if ((value & feature.bit()) != 0L) {
                    result.add(feature);
                }
            }

            return result;
        }

        private final String featureName;

        private Feature(String featureName) {
            this.featureName = Objects.requireNonNull(featureName);
        }

        public String getFeatureName() {
            return featureName;
        }

        long bit() {
            return 1L << ordinal();
        }
    }

    /**
     * An agent is connected to the server when it is in any of these statuses.
     */
    public static final List<AgentStatus> CONNECTED_STATUSES = Collections.unmodifiableList(new ArrayList<>(AgentStatus.CONNECTED_STATUS_SET));

    /**
     * An agent is fully functional and ready and willing to perform on the server's behalf in any of these statuses.
     */
    public static final List<AgentStatus> FULLY_FUNCTIONAL_STATUSES = Collections.unmodifiableList(new ArrayList<>(AgentStatus.FULLY_FUNCTIONAL_STATUS_SET));

    // Assigned from IDGenerator in both constructors and used alone by equals and hashCode.
    @Id
    @Column(name = "id")
    @org.hibernate.annotations.Type(type = "uuid-char")
    private UUID id;

    @NotNull
    @Column(name = "name")
    @Length(max = 255)
    private String name;

    @NotNull
    @Column(name = "licensed")
    @org.hibernate.annotations.Type(type = "yes_no")
    private boolean licensed;

    // 0 means live; any other value marks the agent deleted (see isDeleted) and, once set, cannot
    // be changed.
    @NotNull
    @Column(name = "ghosted_date")
    private long ghostedDate;

    @Column(name = "description")
    @Length(max = 255)
    private String description;

    // JSON object text; getErrorData parses it back and setErrorData serializes it.
    @Lob
    @Column(name = "error_data")
    private String errorData;

    @Column(name = "endpoint_id")
    @Length(max = 64)
    private String endpointId;

    @Column(name = "relay_id")
    @Length(max = 64)
    private String relayId;

    @Column(name = "agent_version")
    @Length(max = 32)
    private String agentVersion;

    // The raw stored status. The derived UNAVAILABLE value is never stored here; getAgentStatus
    // works it out from the unavailable flag.
    @Column(name = "last_status")
    @Enumerated(EnumType.STRING)
    private AgentStatus status;

    @Column(name = "working_directory")
    @Length(max = 255)
    private String workingDirectory;

    @Column(name = "impersonation_user")
    @Length(max = 255)
    private String impersonationUser;

    // Holds CryptStringUtil ciphertext for non-empty passwords; the getter decrypts it.
    @Column(name = "impersonation_password")
    @Length(max = 255)
    private String impersonationPassword;

    @Column(name = "impersonation_group")
    @Length(max = 255)
    private String impersonationGroup;

    @Column(name = "impersonation_sudo")
    @org.hibernate.annotations.Type(
            type = "yes_no")
    private Boolean impersonationSudo;

    @Column(name = "impersonation_force")
    @org.hibernate.annotations.Type(
            type = "yes_no")
    private Boolean impersonationForce;

    @NotNull
    @Column(name = "license_type")
    @Enumerated(EnumType.STRING)
    private UCDAgentLicenseType licenseType;

    @Column(name = "last_properties_hash")
    private Integer lastPropertiesHash;

    // Only read by getLastContact when the agent is not in a reporting status.
    @Column(name = "last_contact")
    private Long lastContact;

    @ManyToMany
    @JoinTable(
            name = "ds_agent_to_tag",
            joinColumns = @JoinColumn(name = "agent_id"),
            inverseJoinColumns = @JoinColumn(name = "tag_id")
    )
    private Set<Tag> tags;

    @ManyToMany
    @JoinTable(
            name = "ds_agent_to_pool",
            joinColumns = @JoinColumn(name = "agent_id"),
            inverseJoinColumns = @JoinColumn(name = "pool_id")
    )
    @OrderBy("name")
    private List<AgentPool> agentPools;

    // Created by the constructors and cascaded with the agent; getTestResult and setTestResult
    // pass the text through it.
    @OneToOne(fetch = FetchType.LAZY, cascade = CascadeType.ALL, optional = false, mappedBy = "agent")
    // the actual test result
    private AgentTestResult testResult;

    @NotNull
    @Column(name = "date_created")
    private long dateCreated;

    @NotNull
    @Column(name = "comm_version")
    @Enumerated(EnumType.ORDINAL)
    private CommunicationType communicationVersion;

    @Column(name = "is_zos")
    @org.hibernate.annotations.Type(type = "yes_no")
    private boolean isZos;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "agn_conf_temp_id")
    private AgentConfigurationTemplate configurationTemplate;

    // The sheet of properties reported by the agent itself; it may be null, which the private
    // accessors handle.
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "agn_prop_sheet_id")
    protected PropSheet agentPropSheet;

    @OneToOne(fetch = FetchType.LAZY, cascade = CascadeType.ALL, optional = false, mappedBy = "agent")
    private AgentCryptoSettings cryptoSettings;

    @OneToOne(fetch = FetchType.LAZY, cascade = CascadeType.ALL, optional = false, mappedBy = "agent")
    private AgentMetadata metadata;

    // Feature bitmask as laid out by Feature.bit().
    @Column(name="features")
    private long features;

    @Column(name="delete_on_shutdown")
    @org.hibernate.annotations.Type(
        type = "yes_no")
    private boolean deleteOnShutdown;

    @OneToMany(mappedBy = "agent", cascade = CascadeType.ALL, orphanRemoval = true)
    private List<AgentMaintenanceTask> maintenanceTasks;

    /**
     * When set to true in the UI, the agent is not considered where the system makes decisions based on agent availability.
     */
    @Column(name="unavailable")
    @org.hibernate.annotations.Type(type = "yes_no")
    private boolean unavailable;

    // Only ONLINE is adjusted; every other status, including null, comes back unchanged. A null
    // version fails both checks, so ONLINE with no version yields UPGRADE_REQUIRED, and a version
    // between the required and the recommended minimum yields UPGRADE_RECOMMND.
    public static AgentStatus computeStatus(AgentStatus desiredStatus, String agentVersion) {
        if (desiredStatus == Agent.AgentStatus.ONLINE) {
            if (! versionIsAtLeast(agentVersion, MINIMUM_REQUIRED_VERSION)) {
                return Agent.AgentStatus.UPGRADE_REQUIRED;
            }
            else if (! versionIsAtLeast(agentVersion, MINIMUM_RECOMMENDED_VERSION)) {
                return Agent.AgentStatus.UPGRADE_RECOMMND;
            }
        }
        return desiredStatus;
    }

    /**
     * Determines if the given {@code agentVersion} is at least as high as the given {@code versionParts}.
     */
    private static boolean versionIsAtLeast(String agentVersion, Collection<Integer> versionParts) {
        // Rejects a null list or null parts before the comparison runs.
        Check.allNonNull(versionParts);

        // An agent that never reported a version is treated as below every minimum.
        if (agentVersion == null) {
            return false;
        }

        final Integer[] array = versionParts.toArray(new Integer[0]);
        return AgentVersionHelper.versionIsAtLeast(agentVersion, array);
    }

    protected Agent() {
    }

    // Rejects unsafe path names, then sets defaults: Web communication, no license type, OFFLINE,
    // impersonation sudo and force off, and empty pools, tags and tasks. The child entities get a
    // back reference to this agent for their mappedBy side.
    public Agent(String name, String endpointId, SecurityResource resource) {
        super(resource);

        Validate.validateSafePathName(name);

        this.name = name;
        this.endpointId = endpointId;
        this.id = IDGenerator.createID();

        this.testResult = new AgentTestResult(this);
        this.cryptoSettings = new AgentCryptoSettings(this);

        this.metadata = new AgentMetadata(this);

        this.agentPools = new ArrayList<AgentPool>();
        this.tags = new HashSet<Tag>();
        this.setMaintenanceTasks(new ArrayList<AgentMaintenanceTask>());

        this.communicationVersion = CommunicationType.Web;
        this.dateCreated = System.currentTimeMillis();
        this.licenseType = UCDAgentLicenseType.NONE;

        this.status = AgentStatus.OFFLINE;

        this.impersonationSudo = false;
        this.impersonationForce = false;

        this.agentPropSheet = getPropSheetFactoryRegistry().createPropSheet(null, "agentPropSheet");
        // The versioned user-defined sheet is created under a path built from the new id;
        // getUserDefinedPropSheet later finds it through the same path string, so the two must
        // stay in step.
        getPropSheetFactoryRegistry().createVersionedPropSheet("agents/" + this.id + "/propSheet", null, null);
    }

    // Skips the security resource, name, endpoint and name validation that the public constructor
    // sets up.
    Agent(int dummy) {
        this.id = IDGenerator.createID();

        this.testResult = new AgentTestResult(this);
        this.cryptoSettings = new AgentCryptoSettings(this);
        this.metadata = new AgentMetadata(this);
        this.agentPools = new ArrayList<>();
        this.tags = new HashSet<>();
        this.setMaintenanceTasks(new ArrayList<>());
        this.communicationVersion = CommunicationType.Web;
        this.dateCreated = System.currentTimeMillis();
        this.licenseType = UCDAgentLicenseType.NONE;
        this.status = AgentStatus.OFFLINE;
        this.impersonationSudo = false;
        this.impersonationForce = false;

        // no versioned user property sheet is created for the dummy agent
        this.agentPropSheet = getPropSheetFactoryRegistry().createPropSheet(null, "agentPropSheet");
    }

    public boolean isCommWebModeSupported() {
        // Web communication needs an agent version of at least 7.0.0.1.
        return versionIsAtLeast(7, 0, 0, 1);
    }

    public boolean isCommWebMode() {
        return (communicationVersion == CommunicationType.Web);
    }

    public void setCommWebMode() {
        communicationVersion = CommunicationType.Web;
    }

    protected PropSheetFactory getPropSheetFactoryRegistry() {
        return PropSheetFactoryRegistry.getFactory();
    }

    @Override
    public UUID getId() {
        return id;
    }

    @Override
    public String getName() {
        return name;
    }

    public String getDefaultName() {
        // String concatenation turns a null endpoint id into "agent-null".
        return DEFAULT_NAME_PREFIX + getEndpointId();
    }

    public boolean hasDefaultName() {
        return getDefaultName().equals(getName());
    }

    // All the rename work runs only when assertFieldEdit returns true. The old name stays in
    // this.name until the last step, because the resource loop matches on it.
    public void setName(String name) {
        if (assertFieldEdit(this.name, name)) {
            Validate.validateSafePathName(name);

            // Any agent already holding the new name blocks the rename, including one that matches
            // this agent.
            Agent existingAgent = this.getAgentFactory().getAgentForName(name);

            if (existingAgent != null) {
                throw new TranslatableException("New name %s is already in use by another agent", name);
            }

            List<Resource> resources = this.getResourceFactory().getResourcesUsingAgentDirectly(this);

            // Only resources that use this agent directly and carry exactly its old name are
            // renamed with it. A permission failure on such a resource is rethrown with both names
            // so the caller can see which resource blocked the rename.
            for (Resource resource : resources) {
                if (StringUtils.equals(this.name, resource.getName())) {
                    try {
                        resource.setName(name);
                    }
                    catch (AirSecurityException se) {
                        throw new AirSecurityException(
                                "Cannot change the name of agent '%s' since the user does not have edit permissions to the associated resource '%s'",
                                this.name, resource.getName(), se);
                    }
                }
            }

            // The security resource is renamed before the field, so a failure there leaves the
            // agent name unchanged.
            getSecurityResource().setName(name);

            this.name = name;
        }
    }

    public boolean isLicensed() {
        return licensed;
    }

    public void license() {
        setLicensed(true);
    }

    public void unlicense() {
        setLicensed(false);
    }

    private void setLicensed(boolean licensed) {
        // Requires the "Manage Licenses" permission for the change.
        assertFieldChange(this.licensed, licensed, "Manage Licenses");

        this.licensed = licensed;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        // The result of assertFieldEdit is not checked, so the value is always assigned unless the
        // assertion throws.
        assertFieldEdit(this.description, description);
        this.description = description;
    }

    public JSONObject getErrorData() {
        JSONObject result = null;

        // null when no error data is stored. Stored text that cannot be parsed becomes an
        // unchecked RuntimeException.
        if (this.errorData != null) {
            try {
                result = new JSONObject(this.errorData);
            }
            catch (JSONException e) {
                throw new RuntimeException("Failed to convert agent error data to JSON", e);
            }
        }

        return result;
    }

    public void setErrors(Map<String, String> errors) {
        // A null or empty map clears the stored error data rather than storing an empty object.
        if (errors == null || errors.isEmpty()) {
            setErrorData(null);
        } else {
            try {
                setErrorData(new JSONObject(errors));
            } catch (JSONException e) {
                throw new RuntimeException("Failed to convert agent error data to JSON", e);
            }
        }
    }

    public void setErrorData(JSONObject errorData) {
        if (errorData != null) {
            this.errorData = errorData.toString();
        } else {
            this.errorData = null;
        }
    }

    public String getAgentVersion() {
        return agentVersion;
    }

    public String getModVersion() {
        if (agentVersion == null)
            // The agent never reported a version string.
            return "1.0.0";
        else if ("dev".equals(agentVersion))
            // Development build of the agent.
            return "dev";

        String[] verParts = agentVersion.split("\\.");

        if (verParts.length < 4) {
            throw new TranslatableException("Version string does not match expected format");
        }

        return String.format("%s.%s.%s", verParts[0], verParts[1], verParts[2]);
    }

    public void setAgentVersion(String agentVersion) {
        this.agentVersion = agentVersion;
    }

    public String getWorkingDirectory() {
        return this.workingDirectory;
    }

    public void setWorkingDirectory(String workingDirectory) {
        this.workingDirectory = workingDirectory;
    }

    public String getEndpointId() {
        return endpointId;
    }

    // A new AgentId is wrapped around the current endpoint id on every call.
    public AgentId getAgentId() {
        return new AgentId(getEndpointId());
    }

    public void setEndpointId(String endpointId) {
        this.endpointId = endpointId;
    }

    public String getRelayId() {
        return this.relayId;
    }

    public void setRelayId(String relayId) {
        this.relayId = relayId;
    }

    // Overlays the manual unavailable flag only on fully functional statuses: stored ONLINE with
    // the flag set reads as UNAVAILABLE, while stored ERROR with the flag stays ERROR.
    public Agent.AgentStatus getAgentStatus() {
        if (status != null
                && status.isFullyFunctional()
                && isUnavailable()) {
            return Agent.AgentStatus.UNAVAILABLE;
        }

        return this.status;
    }

    public boolean isConnecting() { return status == AgentStatus.CONNECTING; }

    // Goes through getAgentStatus, so an agent flagged unavailable is not online even when its
    // stored status is ONLINE.
    public boolean isOnline() {
        // it's online if status is ONLINE or UPGRADE_RECOMMND
        // as long as it's not also set to unavailable

        AgentStatus status = getAgentStatus();

        return (status != null && status.isFullyFunctional());
    }

    // Reads the stored status directly, so an agent flagged unavailable still counts as connected.
    public boolean isConnected() {
        return status != null && status.isConnected();
    }

    // UNAVAILABLE is derived only from the unavailable flag, so it cannot be stored directly.
    // Other statuses pass through computeStatus with the version stored now, which is why the
    // version should be set first.
    public void setAgentStatus(Agent.AgentStatus status) {
        if (status == AgentStatus.UNAVAILABLE) {
            throw new IllegalStateException("Can not set with AgentStatus UNAVAILABLE");
        }
        this.status = computeStatus(status, this.agentVersion);
    }

    // Compares the stored agent version with the given parts, for example versionIsAtLeast(7, 0,
    // 0, 1).
    public boolean versionIsAtLeast(Integer... versionParts) {
        return versionIsAtLeast(Arrays.asList(versionParts));
    }

    public boolean versionIsAtLeast(Collection<Integer> versionParts) {
        return versionIsAtLeast(agentVersion, versionParts);
    }


    public long getDateCreated() {
        return dateCreated;
    }

    @Override
    public boolean isDeleted() {
        return this.ghostedDate != 0;
    }

    // The value can only move away from 0 once; setting 0 again while still 0 is allowed.
    public void setGhostedDate(long ghostedDate) {
        if (this.ghostedDate != 0) {
            throw new UnsupportedOperationException("Cannot change the ghosted date once set.");
        }

        this.ghostedDate = ghostedDate;
    }

    public String getImpersonationUser() {
        return impersonationUser;
    }

    public void setImpersonationUser(String impersonationUser) {
        // Requires the "Manage Impersonation" permission; the other impersonation setters use the
        // same check.
        assertFieldChange(this.impersonationUser, impersonationUser, "Manage Impersonation");
        this.impersonationUser = impersonationUser;
    }

    /**
     * Capture the logic needed when someone calls getImpersonationPassword. In
     * almost all cases you should be calling
     * {@link #createImpersonationToken()}.
     *
     * @return The plaintext impersonation password for the Agent.
     */
    public String getImpersonationPassword() {
        String result = impersonationPassword;

        // An empty or null stored value is returned as it is without decryption.
        if (!StringUtils.isEmpty(result)) {
            result = CryptStringUtil.decrypt(result);
        }

        return result;
    }

    public void setImpersonationPassword(String impersonationPassword) {
        // The permission check compares plaintexts, so the stored ciphertext is decrypted first.
        String decryptedImpersonationPassword = CryptStringUtil.decrypt(this.impersonationPassword);
        assertFieldChange(decryptedImpersonationPassword, impersonationPassword, "Manage Impersonation");
        try {
            // The mask "****" leaves the stored password untouched. An empty value is stored as it
            // is, and anything else is encrypted before it is stored.
            if (!StringUtils.equals(impersonationPassword, "****")) {
                if (!StringUtils.isEmpty(impersonationPassword)) {
                    impersonationPassword = CryptStringUtil.encrypt(impersonationPassword);
                }
                this.impersonationPassword = impersonationPassword;
            }
        } catch (GeneralSecurityException e) {
            // The cause is logged only at debug level and is then wrapped in a
            // TranslatableException.
            if (LOGGER.isDebugEnabled()) {
                LOGGER.debug(String.format("Failed encryption while trying to set agent (%s) impersonation password.", getId()), e);
            }
            throw new TranslatableException("Failed to set agent impersonation password.", e);
        }
    }

    public String getImpersonationGroup() {
        return impersonationGroup;
    }

    public void setImpersonationGroup(String impersonationGroup) {
        assertFieldChange(this.impersonationGroup, impersonationGroup, "Manage Impersonation");
        this.impersonationGroup = impersonationGroup;
    }

    public Boolean isImpersonationSudo() {
        return impersonationSudo;
    }

    public void setImpersonationSudo(Boolean impersonationSudo) {
        assertFieldChange(this.impersonationSudo, impersonationSudo, "Manage Impersonation");
        this.impersonationSudo = impersonationSudo;
    }

    public Boolean isImpersonationForce() {
        return impersonationForce;
    }

    public void setImpersonationForce(Boolean impersonationForce) {
        assertFieldChange(this.impersonationForce, impersonationForce, "Manage Impersonation");
        this.impersonationForce = impersonationForce;
    }

    /*
     * Convenience method for converting the data we have in the table into a
     * proper ImpersonationToken object.
     */
    public ImpersonationToken createImpersonationToken() {
        // Decrypts the password while building the token. Any failure is rethrown unchecked with
        // the agent id appended to its message.
        try {
            ImpersonationToken token = new ImpersonationToken( //
                    getImpersonationUser(), //
                    getImpersonationGroup(), //
                    getImpersonationPassword(), //
                    isImpersonationSudo());

            return token;
        } catch (Exception e) {
            throw new RuntimeException(e.getMessage() + " on agent " + getId(), e);
        }
    }

    /**
     * Lazily looks up the versioned user-defined property sheet of this agent.
     */
    PropSheet getUserDefinedPropSheet() {
        // Resolved on first use from the path the constructor created, with version -1 in the
        // handle, and cached in the transient field, which is empty again after each load or
        // deserialization.
        if (userDefinedPropSheet == null) {
            Handle handle = new Handle("agents/" + this.id + "/propSheet", -1);
            userDefinedPropSheet = getPropSheetFactoryRegistry().getPropSheetForHandle(handle);
        }
        return userDefinedPropSheet;
    }

    /**
     * Returns the agent property sheet, or an empty dummy sheet if none exists.
     */
    private PropSheet getAgentPropSheet() {
        // Readers get an empty, unsaved sheet when no agent sheet exists, so lookups find nothing
        // instead of failing on null.
        if (agentPropSheet != null) {
            return agentPropSheet;
        }

        return dummyPropSheet();
    }

    /**
     * Returns the agent property sheet, creating it if it doesn't exist yet.
     */
    private PropSheet getOrCreateAgentPropSheet() {
        // Writers need a real sheet, so one is created and kept on the entity the first time it is
        // missing.
        if (agentPropSheet == null) {
            // lazy save this
            agentPropSheet = getPropSheetFactoryRegistry().createPropSheet(null, "agentPropSheet");
        }

        return agentPropSheet;
    }

    public String getUserDefinedPropSheetPath() {
        return getUserDefinedPropSheetHandle().getPath();
    }

    public Handle getUserDefinedPropSheetHandle() {
        return new Handle(getUserDefinedPropSheet());
    }

    // Each value is wrapped as a ReadOnlyPropValue, so callers cannot edit the agent sheet through
    // the list.
    public List<ReadOnlyPropValue> getAgentProperties() {
        return getAgentPropSheet().getPropValueList().stream()
                .map(ReadOnlyPropValue::new)
                .collect(Collectors.toList());
    }

    // Replaces the whole agent sheet with the given plain and secure maps, then removes any
    // same-named entries from the user-defined sheet so the agent values are not duplicated there.
    // Both maps must be non-null.
    public void setAgentProperties(Map<String,String> props, Map<String,String> secureProps) {
        PropSheet userPS = getUserDefinedPropSheet();
        PropSheet ps = getOrCreateAgentPropSheet();

        // clear the old agent properties and flush before writing the new ones
        ps.clear();
        // The session is flushed after clear so the removals are written before new values with
        // the same names are added.
        UDTxManagerLookup.get().getSession().flush();
        updatePropSheet(props, ps::setPropValue);
        updatePropSheet(secureProps, ps::setSecurePropValue);

        // and now clear it out of user props
        props.keySet().stream()
                .filter(userPS::containsPropValueName)
                .forEach(name -> userPS.setPropValue(name, null));

        // Secure agent properties likewise remove their names from the user-defined sheet by
        // setting those entries to null.
        secureProps.keySet().stream()
                .filter(userPS::containsPropValueName)
                .forEach(name -> userPS.setPropValue(name, null));

    }

    // Applies each entry through the given setter only when its name is 1 to 255 characters long;
    // longer and empty names are logged at info level and skipped, so one bad name does not stop
    // the rest.
    private void updatePropSheet(Map<String,String> newProps, BiConsumer<String, String> setProp) {
        newProps.forEach((name, value) -> {
            int len = name.length();
            if (len >= 1 && len <= 255) {
                setProp.accept(name, value);

            } else if (len > 255) {
                LOGGER.info(String.format(
                    "Discarding agent property: name too long: id=%s endpoint=%s agent=[%s] property=[%s]",
                    this.getId(), this.getEndpointId(), this.getName(), name));

            } else {
                LOGGER.info(String.format(
                    "Discarding agent property: name is empty string: id=%s endpoint=%s agent=[%s]",
                    this.getId(), this.getEndpointId(), this.getName()));
            }
        });
    }

    public void setProperty(String name, String value) {
        // User-defined properties may not shadow an agent-reported property, so a clashing name
        // throws.
        if (getAgentPropSheet().containsPropValueName(name)) {
            throw new TranslatableException("Cannot set user property on the agent: an agent property with name '%s' already exists", name);
        }
        getUserDefinedPropSheet().setPropValue(name, value);
    }

    // Same name check as above. The value is written through the sheet, which updates an existing
    // value object or adds a new one. A null secure argument leaves the flag as it is, while
    // description and label are always overwritten, even with null.
    public PropValue setProperty(String name, String value, Boolean secure, String desc, String label) {

        if (getAgentPropSheet().containsPropValueName(name)) {
            throw new TranslatableException("Cannot set user property on the agent: an agent property with name '%s' already exists", name);
        }

        PropSheet ps = getUserDefinedPropSheet();
        PropValue pvo = ps.setPropValue(name, value);
        if (secure != null) {
            pvo.setSecure(secure);
        }
        pvo.setDescription(desc);
        pvo.setLabel(label);
        return pvo;
    }

    // Uses the same lookup as getProperty but returns the value's safe form; null when neither
    // sheet has the name.
    public String getSafeProperty (String name) {
        PropValue pv = getPropValueObject(name);
        if (pv != null) {
            return pv.getSafeValue();
        } else {
            return null;
        }
    }

    public void setSecureProperty(String name, String value) {
        if (getAgentPropSheet().containsPropValueName(name)) {
            throw new TranslatableException("Cannot set user property on the agent: an agent property with name '%s' already exists", name);
        }
        getUserDefinedPropSheet().setSecurePropValue(name, value);
    }

    // Looks in the agent sheet first, then the user-defined sheet; null when neither has the name.
    public String getProperty(String name) {
        PropValue pv = getPropValueObject(name);
        if (pv != null) {
            return pv.getValue();
        } else {
            return null;
        }
    }

    // Agent values are put last, so on a name clash the agent value replaces the user-defined one
    // in the result.
    public Map<String, String> getAllProperties() {
        Map<String, String> allUserProperties = getUserDefinedPropSheet().getPropMap();
        Map<String, String> allAgentProperties = getAgentPropSheet().getPropMap();
        allUserProperties.putAll(allAgentProperties);
        return allUserProperties;
    }

    // Collects plain values of secure entries from both sheets; equal values collapse into one
    // entry of the set.
    public Collection<String> getAllSecurePropertyValues() {
        Set<String> result = new HashSet<>();
        result.addAll(getUserDefinedPropSheet().getPropValueList().stream()
                .filter(PropValue::isSecure).map(PropValue::getValue).collect(Collectors.toSet()));

        result.addAll(getAgentPropSheet().getPropValueList().stream()
                .filter(PropValue::isSecure).map(PropValue::getValue).collect(Collectors.toSet()));

        return result;
    }

    public String getUserDefinedProperty(String name) {
        return getUserDefinedPropSheet().getPropValue(name);
    }

    // Agent-reported values take precedence; the user-defined sheet is consulted only on a miss.
    private PropValue getPropValueObject(String name) {
        PropValue pv = getAgentPropSheet().getPropValueObject(name);
        if (pv != null) {
            return pv;
        } else {
            return getUserDefinedPropSheet().getPropValueObject(name);
        }
    }

    /**
     * Remove any agent props from this PropSheet
     *
     * @param ps non-null property sheet
     */
    public void removeAgentPropertiesFromPropSheet(PropSheet ps) {
        // Names are cleared by setting their values to null in the given sheet; names not present
        // there are skipped.
        getAgentPropSheet().getPropValueNames().stream()
            .filter(ps::containsPropValueName)
            .forEach(name -> ps.setPropValue(name, null));
    }

    public void assertPropertiesValid()
            throws TranslatableException {

        PropSheet ps = getUserDefinedPropSheet();
        // Throws on the first overlapping name found between the agent sheet and the user-defined
        // sheet; which one is reported when several overlap is not defined.
        getAgentPropSheet().getPropValueNames().stream().filter(ps::containsPropValueName).findAny()
                .ifPresent(s -> {
                    throw new TranslatableException("Cannot save user properties on the agent: an agent property with name '%s' already exists", s);
                });
    }

    /**** Standard Object methods ****/

    /**
     * Equals on Agent is based on ID field only.
     */
    @Override
    public boolean equals(Object obj) {
        // Two agents with the same id are equal regardless of name or other state.
        boolean result = false;

        if (obj instanceof Agent) {
            Agent other = (Agent) obj;
            result = other.getId().equals(this.getId());
        }

        return result;
    }

    /**
     * HashCode on Agent is based on ID field only.
     */
    @Override
    public int hashCode() {
        // Mixes the Agent class hash with the id hash, for example 31 * (31 + classHash) +
        // idHash.
        int hash = 1;
        hash = hash * 31 + Agent.class.hashCode();
        hash = hash * 31 + this.getId().hashCode();
        return hash;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "#" + getId() + " (" + getName() + ")";
    }

    /**
     * Natural ordering on Agent is based on name field only.
     */
    @Override
    public int compareTo(Agent other) {
        // A null argument compares as equal (0) instead of throwing.
        int result = 0;

        if (other != null) {
            result = name.compareTo(other.getName());
        }

        return result;
    }

    /**
     * Taggable Methods
     */
    @Override
    public void addTag(Tag... tags) {
        // Adds each tag not already present; no permission check is made here.
        for (Tag tag : tags) {
            if (!this.tags.contains(tag)) {
                this.tags.add(tag);
            }
        }
    }

    @Override
    public void removeTag(Tag... tags) {
        // Both permissions are required before any tag is removed.
        assertAction("Edit Basic Settings");
        assertAction("Manage Version Imports");
        for (Tag tag : tags) {
            this.tags.remove(tag);
        }
    }

    @Override
    public boolean hasTag(Tag tag) {
        return tags.contains(tag);
    }

    @Override
    public Set<Tag> getTags() {
        return Collections.unmodifiableSet(this.tags);
    }

    @Override
    public void setTags(Collection<Tag> tags) {

        // Iterates over a copy of the current tags so removing from the live set is safe during
        // the loop, then adds the missing ones through addTag. The argument must be non-null.
        assertAction("Manage Version Imports");

        // delete those that no longer are tags on this object
        for (Tag existingTag : new ArrayList<>(this.tags)) {
            if (!tags.contains(existingTag)) {
                this.tags.remove(existingTag);
            }
        }

        // now look at our list and add the tags that don't exist yet
        for (Tag newTag : tags) {
            this.addTag(newTag);
        }
    }

    /******************************* Resource *****************************/

    /**
     * @return if this agent is directly used by any resource.
     */
    public boolean hasResource() {
        // Queries the resource factory on every call; there is no cached result.
        return !getResourceFactory().getResourcesUsingAgentDirectly(this).isEmpty();
    }

    public void setLicenseType(UCDAgentLicenseType licenseType) {
        // Runs only when assertFieldChange returns true for "Manage Licenses". The license policy
        // is applied first, so a policy failure leaves the field unchanged; only after the field
        // is set is the agent signaled.
        if (assertFieldChange( this.licenseType, licenseType, "Manage Licenses")) {
            LicenseServiceLookup.getLicensePolicy().changeLicenseType(this, licenseType);
            this.licenseType = licenseType;
            getAgentControlManager().sendAgentLicenseUpdateSignal(this);
        }
    }

    public void setRDTLicenseType() {
        // Goes through the policy's RDT path and sets the type without the permission assertion or
        // the agent signal used by setLicenseType.
        LicenseServiceLookup.getLicensePolicy().setRDTLicenseType(this);
        this.licenseType = UCDAgentLicenseType.RDT;
    }

    public UCDAgentLicenseType getLicenseType() {
        return this.licenseType;
    }

    public boolean isFloating() {
        return this.licenseType == UCDAgentLicenseType.FLOATING;
    }

    public Integer getLastPropertiesHash() {
        return this.lastPropertiesHash;
    }

    public void setLastPropertiesHash(Integer lastPropertiesHash) {
        this.lastPropertiesHash = lastPropertiesHash;
    }

    public Long getLastContact() {
        Long result = null;

        Agent.AgentStatus stat = getAgentStatus();

        // Agents reporting ONLINE or an upgrade status are treated as in contact right now. An
        // agent flagged unavailable reads as UNAVAILABLE here and so falls back to the stored
        // value.
        if (stat == Agent.AgentStatus.ONLINE
                || stat == Agent.AgentStatus.UPGRADE_RECOMMND
                || stat == Agent.AgentStatus.UPGRADE_REQUIRED) {
            result = System.currentTimeMillis();
        }
        else {
            result = this.lastContact;
        }

        return result;
    }

    // Stamps the current time; the package-private overload below stores any value, including
    // null.
    public void setLastContact() { this.lastContact = System.currentTimeMillis(); }

    void setLastContact(Long lastContact) { this.lastContact = lastContact; }

    public boolean isZOSAgent() {
        return this.isZos;
    }

    public void setZOSAgent(boolean isZos) {
        this.isZos = isZos;
    }

    public boolean isZOS_RDTAgent() {
        boolean isRDT = false;

        // Only agents flagged as z/OS are checked, and the property must equal "true" exactly,
        // case included.
        if (this.isZOSAgent()) {
            String sysRdt = this.getUserDefinedPropSheet().getPropValue(OS_ISRDT_PROPERTY);
            if (sysRdt != null) {
                isRDT = sysRdt.equals("true");
            }
        }

        return isRDT;
    }

    public CommunicationType getCommunicationVersion() {
        return communicationVersion;
    }

    public String getTestResult() {
        // Both test-result accessors delegate to the lazily loaded AgentTestResult child.
        return getTestResult0().getResult();
    }

    public void setTestResult(String testResult) {
        getTestResult0().setResult(testResult);
    }

    AgentTestResult getTestResult0() {
        return this.testResult;
    }

    public AgentCryptoSettings getCryptoSettings() {
        return this.cryptoSettings;
    }

    public AgentMetadata getMetadata() {
        return this.metadata;
    }

    protected void setMetadata(AgentMetadata metadata) {
        this.metadata = metadata;
    }

    private ResourceFactory getResourceFactory() {
        return FactoryLookup.getResourceFactory();
    }

    private AgentFactory getAgentFactory() {
        return FactoryLookup.getAgentFactory();
    }

    public void setConfigurationTemplate(AgentConfigurationTemplate configurationTemplate) {
        assertFieldEdit(this.configurationTemplate, configurationTemplate);
        this.configurationTemplate = configurationTemplate;
    }

    public void setConfigurationTemplate(AgentConfigurationTemplateParam param) {
        // Unwraps the parameter and reuses the entity overload, so the same edit assertion
        // applies.
        AgentConfigurationTemplate temp = param.getValue();
        setConfigurationTemplate(temp);
    }

    public AgentConfigurationTemplate getConfigurationTemplate() {
        return this.configurationTemplate;
    }

    public boolean isUsingOldJava() {
        // Reads the reported Java version from the user-defined sheet; a missing value counts as
        // not old.
        String javaVersion = getUserDefinedPropSheet().getPropValue("sys.java.version");
        return javaVersion != null && !OLD_JAVA_PATTERN.matcher(javaVersion).find();
    }

    public Set<Feature> getFeatures() {
        // Decodes the persisted bitmask on each call; see Feature.decodeSetFromBits.
        return Feature.decodeSetFromBits(this.getFeatureBits());
    }

    public void setFeatures(Set<Feature> features) {
        // Replaces all stored feature bits; features absent from the set are cleared.
        this.setFeatureBits(Feature.encodeBitsFromSet(features));
    }

    /**
     * Copy the feature bits from a received {@code AgentFeatures} object into this DB entity's field.
     *
     * @param features a transport object encapsulating a feature set received from an agent
     */
    public void setFeatures(AgentFeatures features) {
        // Replaces the stored bits with the features the agent reports supporting.
        this.setFeatureBits(Feature.encodeBitsFromAgentFeatures(features));
    }

    public boolean isCompatible(JavaPackage pkg) {
        // Compatibility is decided by the agent's metadata.
        return getMetadata().isCompatible(pkg);
    }

    protected long getFeatureBits() {
        return this.features;
    }

    protected void setFeatureBits(long features) {
        this.features = features;
    }

    public boolean isDeleteOnShutdown() {
        return this.deleteOnShutdown;
    }

    protected void setDeleteOnShutdown(boolean deleteOnShutdown) {
        this.deleteOnShutdown = deleteOnShutdown;
    }

    protected List<AgentMaintenanceTask> getMaintenanceTasks() {
       return this.maintenanceTasks;
    }

    protected void setMaintenanceTasks(List<AgentMaintenanceTask> maintenanceTasks) {
        // Null is rejected so callers of getMaintenanceTasks never receive null from this setter.
        Objects.requireNonNull(maintenanceTasks);
        this.maintenanceTasks = maintenanceTasks;
    }

    public void addPropertyContextMappings(PropertyContext pc) {
        // Both sheets are registered under the same "agent" key, the agent-reported sheet first.
        pc.addMapping ("agent", getAgentPropSheet());
        pc.addMapping ("agent", getUserDefinedPropSheet());
    }

    public JSONObject getUserDefinedPropSheetJSON ()
        throws Exception {

        // Serializes in BASIC form; failures propagate as checked exceptions.
        return PropSheetResource.getInstance().toJSON(this.getUserDefinedPropSheet(), JSONOutputType.BASIC);
    }

    public JSONObject getAgentPropSheetJSON() throws Exception {
        return PropSheetResource.getInstance().toJSON(this.getAgentPropSheet(), JSONOutputType.BASIC);
    }

    public void setUnavailable(boolean unavailable) {
        // Changes what getAgentStatus, isOnline and getLastContact report without touching the
        // stored status.
        assertFieldEdit(this.unavailable, unavailable);
        this.unavailable = unavailable;
    }

    public boolean isUnavailable() {
        return unavailable;
    }

    /********************************** Protected **********************************/
    protected AgentControlManager getAgentControlManager() {
        return AgentControlManager.getInstance();
    }

    protected PropSheet dummyPropSheet() {
        // The new sheet is never assigned to agentPropSheet, so anything written to it is not kept
        // on the agent.
        return PropSheet.create();
    }

    /********************************** Private **********************************/
    private transient PropSheet userDefinedPropSheet;
}
