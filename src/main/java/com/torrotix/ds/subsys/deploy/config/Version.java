/*
 * Hibernate entity for a component version (ds_version): a named set of artifacts of one component
 * with its properties, statuses and links. The version's properties live in a versioned property
 * sheet group under components/<component id>/versions/<version id>/propSheetGroup: one sheet made
 * from the component's version property sheet definition, and a "backlinks" sheet whose values are
 * the version's links (name to URL; a prioritized link carries PRIORITY_MARK as its description).
 * The backlinks sheet stays editable after a deployment; the other sheets are locked then when the
 * server enforces deployed version integrity, and so is the version itself (canBeModified).
 * Statuses are VersionStatus rows owned by the version. Identity rests on the generated id;
 * versions sort by creation time.
 */
package com.torrotix.ds.subsys.deploy.config;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet.PropSheetFactory;
import com.torrotix.air.property.prop_sheet.PropSheetFactoryRegistry;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_sheet_group.PropSheetGroup;
import com.torrotix.air.property.prop_sheet_group.PropSheetGroupFactory;
import com.torrotix.air.property.prop_sheet_group.PropSheetGroupFactoryRegistry;
import com.torrotix.air.property.prop_value.PropValue;
import com.torrotix.air.vc.Handle;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.runtime.DeployRuntimeFactory;
import com.torrotix.ds.subsys.deploy.status.Status;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.ds.util.Validate;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.persistence.hibernate.AbstractEntity;
import com.torrotix.security.SecurityUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.FetchType;
import javax.persistence.Id;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.OneToMany;
import javax.persistence.OrderBy;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.persistence.UniqueConstraint;
import javax.validation.constraints.NotNull;

import org.hibernate.annotations.Cascade;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.FetchProfile;
import org.hibernate.annotations.Type;
import org.hibernate.validator.constraints.Length;

@Entity
@FetchProfile(name = "version-back-compat", fetchOverrides = {
        @FetchProfile.FetchOverride(entity = Version.class, association = "component", mode = FetchMode.JOIN),
        @FetchProfile.FetchOverride(entity = Version.class, association = "user", mode = FetchMode.JOIN) })
@Table(name="ds_version",
    uniqueConstraints=@UniqueConstraint(columnNames={"component_id", "name"}))
public class Version extends AbstractEntity<UUID> implements HasLastModified, Comparable<Version> {

    private static final long serialVersionUID = 1L;

    /**
     * A full version holds all artifacts of the component; an incremental one only those changed
     * since an earlier version, so deploying it adds to what is there.
     */
    public enum VersionType {
        FULL,
        INCREMENTAL
    }

    /**
     * Name of the property sheet holding the version's links.
     */
    public static final String BACKLINKS_SHEET_NAME = "backlinks";

    /**
     * Description of a link property that marks the link as prioritized.
     */
    static final String PRIORITY_MARK = "prioritized";

    @Id
    @Column(name="id")
    @Type(type="uuid-char")
    private UUID id;

    @NotNull
    @Column(name="name")
    @Length(min=1, max=255)
    private String name;

    @Column(name="description")
    @Length(max=255)
    private String description;

    @NotNull
    @ManyToOne(fetch=FetchType.LAZY)
    @JoinColumn(name="component_id", updatable=false)
    private Component component;

    @NotNull
    @Column(name="date_created")
    private long dateCreated;

    @ManyToOne(fetch=FetchType.LAZY)
    @JoinColumn(name="created_by_user")
    private SecurityUser user;

    @NotNull
    @Column(name="archived")
    @Type(type="yes_no")
    private boolean archived;

    @NotNull
    @Column(name="importing")
    @Type(type="yes_no")
    private boolean importing;

    /**
     * Bytes of the version's artifacts; -1 until counted.
     */
    @NotNull
    @Column(name="size_on_disk")
    private long sizeOnDisk = -1L;

    @Column(name="version_type")
    @Enumerated(EnumType.STRING)
    private VersionType type;

    @OneToMany(mappedBy="componentVersion", orphanRemoval=true)
    @Cascade(org.hibernate.annotations.CascadeType.ALL)
    @OrderBy("dateCreated")
    private List<VersionStatus> statuses;

    @NotNull
    @Column(name="last_modified")
    private long lastModified;

    /**
     * Loaded on first use from getPropSheetGroupPath.
     */
    @Transient
    private transient PropSheetGroup propSheetGroup;

    /**
     * For Hibernate.
     */
    protected Version() {
    }

    /**
     * A new version of the component with the given name; the properties fill its sheet made from
     * the component's version property sheet definition, over that definition's defaults.
     */
    protected Version(Component component, String name, Map<String, String> properties) {
        this.id = IDGenerator.createID();
        this.component = component;
        setName(name);
        this.dateCreated = System.currentTimeMillis();
        this.lastModified = this.dateCreated;
        this.user = UserLookup.getUser();
        this.type = VersionType.FULL;
        this.statuses = new ArrayList<VersionStatus>();

        propSheetGroup = getPropSheetGroupFactory().createVersionedPropSheetGroup(getPropSheetGroupPath());
        PropSheetDef versionPropSheetDef = component.getVersionPropSheetDef();
        if (versionPropSheetDef != null) {
            getPropSheetFactory().createVersionedPropSheet(null, propSheetGroup, versionPropSheetDef, properties);
        }
        else {
            PropSheet sheet = getPropSheetFactory().createVersionedPropSheet(null, propSheetGroup, "custom");
            if (properties != null) {
                sheet.setPropValues(properties);
            }
        }
    }

    @Override
    public UUID getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    private void setName(String name) {
        if (name == null || name.trim().isEmpty()) {
            throw new TranslatableException("A version needs a name");
        }
        Validate.checkStringForControlCharacters(name);
        this.name = name.trim();
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
        setLastModified();
    }

    public Component getComponent() {
        return component;
    }

    public VersionType getType() {
        return type == null ? VersionType.FULL : type;
    }

    public void setType(VersionType type) {
        this.type = type;
        setLastModified();
    }

    public Date getCreatedDate() {
        return new Date(dateCreated);
    }

    public long getCreatedTime() {
        return dateCreated;
    }

    /**
     * For imports that keep the original creation time; null keeps the current one.
     */
    public void setDateCreated(Long dateCreated) {
        if (dateCreated != null) {
            this.dateCreated = dateCreated;
        }
    }

    public SecurityUser getUser() {
        return user;
    }

    public void setCreatedByUser(SecurityUser user) {
        this.user = user;
    }

    public boolean isArchived() {
        return archived;
    }

    public void setArchived(boolean archived) {
        this.archived = archived;
        setLastModified();
    }

    public boolean isImporting() {
        return importing;
    }

    public void setImporting(boolean importing) {
        this.importing = importing;
    }

    public long getSizeOnDisk() {
        return sizeOnDisk;
    }

    public void setSizeOnDisk(long sizeOnDisk) {
        this.sizeOnDisk = sizeOnDisk;
    }

    @Override
    public long getLastModified() {
        return lastModified;
    }

    @Override
    public void setLastModified(long lastModified) {
        this.lastModified = lastModified;
    }

    public void setLastModified() {
        setLastModified(System.currentTimeMillis());
    }

    //----------------------------------------
    // Modification guard

    /**
     * False once the version has been used in a deployment while the server enforces deployed
     * version integrity; its artifacts and properties must stay as they were deployed then.
     */
    public boolean canBeModified() {
        boolean result = true;
        if (SystemConfiguration.getInstance().isEnforceDeployedVersionIntegrity()) {
            DeployRuntimeFactory runtimeFactory = FactoryLookup.getDeployRuntimeFactory();
            result = !runtimeFactory.isVersionReferencedByComponentProcessRequests(this)
                    && !runtimeFactory.isVersionReferencedByApplicationProcessRequests(this);
        }
        return result;
    }

    public void assertVersionCanBeModified() {
        if (!canBeModified()) {
            throw new TranslatableException("Version %s (%s) has already been used in a deployment and cannot be modified.",
                    getName(), getComponent().getName());
        }
    }

    //----------------------------------------
    // Statuses

    public List<VersionStatus> getStatusList() {
        return Collections.unmodifiableList(getStatuses());
    }

    public boolean hasStatus(Status status) {
        return findStatus(status) != null;
    }

    /**
     * Give the version this status, unless it has it already. A unique status is first taken from
     * the other versions of the component that have it.
     */
    public void addStatus(Status status) {
        if (status == null) {
            throw new IllegalArgumentException("status cannot be null");
        }
        if (status.isUnique()) {
            for (Version other : component.getVersionsWithStatus(status)) {
                if (!other.equals(this)) {
                    other.removeStatus(status);
                }
            }
        }
        if (!hasStatus(status)) {
            getStatuses().add(new VersionStatus(this, status));
            setLastModified();
        }
    }

    public void removeStatus(Status status) {
        VersionStatus target = findStatus(status);
        if (target != null) {
            getStatuses().remove(target);
            setLastModified();
        }
    }

    /**
     * The status given most recently, or null if the version has none.
     */
    public VersionStatus getLatestStatus() {
        VersionStatus result = null;
        for (VersionStatus versionStatus : getStatuses()) {
            if (result == null || versionStatus.getCreatedTime() >= result.getCreatedTime()) {
                result = versionStatus;
            }
        }
        return result;
    }

    private VersionStatus findStatus(Status status) {
        VersionStatus result = null;
        if (status != null) {
            for (VersionStatus versionStatus : getStatuses()) {
                if (status.getName().equals(versionStatus.getStatusName())) {
                    result = versionStatus;
                    break;
                }
            }
        }
        return result;
    }

    private List<VersionStatus> getStatuses() {
        if (statuses == null) {
            statuses = new ArrayList<VersionStatus>();
        }
        return statuses;
    }

    //----------------------------------------
    // Properties

    public String getPropSheetGroupPath() {
        return "components/" + component.getId() + "/versions/" + id + "/propSheetGroup";
    }

    public PropSheetGroup getPropSheetGroup() {
        if (propSheetGroup == null) {
            Handle handle = new Handle(getPropSheetGroupPath(), -1);
            propSheetGroup = getPropSheetGroupFactory().getPropSheetGroupForHandle(handle);
        }
        return propSheetGroup;
    }

    /**
     * The sheet made from the component's version property sheet definition, or null if the
     * version has none.
     */
    public PropSheet getComponentPropSheet() {
        PropSheetGroup group = getPropSheetGroup();
        PropSheet result = null;
        if (group != null) {
            String defPath = "components/" + component.getId() + "/versionPropSheetDef";
            PropSheet unnamed = null;
            for (PropSheet sheet : group.getPropSheetSet()) {
                PropSheetDef def = sheet.getPropSheetDef();
                if (def != null && def.getPersistenceData() != null
                        && defPath.equals(def.getPersistenceData().getPath())) {
                    result = sheet;
                    break;
                }
                if (sheet.getName() == null || "custom".equals(sheet.getName())) {
                    unnamed = sheet;
                }
            }
            if (result == null) {
                result = unnamed;
            }
        }
        return result;
    }

    //----------------------------------------
    // Links

    /**
     * Add or replace the link of this name.
     */
    public void addLink(String linkName, String url, boolean prioritized) {
        if (linkName == null || linkName.trim().isEmpty()) {
            throw new TranslatableException("A link needs a name");
        }
        PropSheet sheet = getBacklinksPropSheet(true);
        PropValue value = sheet.setPropValue(linkName.trim(), url);
        value.setDescription(prioritized ? PRIORITY_MARK : null);
        setLastModified();
    }

    /**
     * The URL of the link of this name, or null.
     */
    public String getLink(String linkName) {
        PropSheet sheet = getBacklinksPropSheet(false);
        return sheet == null ? null : sheet.getPropValue(linkName);
    }

    /**
     * The links by name, sorted by name.
     */
    public Map<String, String> getLinks() {
        Map<String, String> result = new TreeMap<String, String>();
        PropSheet sheet = getBacklinksPropSheet(false);
        if (sheet != null) {
            for (PropValue value : sheet.getDirectPropValueList()) {
                result.put(value.getName(), value.getValue());
            }
        }
        return result;
    }

    /**
     * Names of the prioritized links, in name order.
     */
    public Set<String> getPrioritizedLinks() {
        Set<String> result = new LinkedHashSet<String>();
        PropSheet sheet = getBacklinksPropSheet(false);
        if (sheet != null) {
            List<PropValue> values = new ArrayList<PropValue>(sheet.getDirectPropValueList());
            Collections.sort(values);
            for (PropValue value : values) {
                if (PRIORITY_MARK.equals(value.getDescription())) {
                    result.add(value.getName());
                }
            }
        }
        return result;
    }

    public void updateLinkPriority(String linkName, boolean prioritized) {
        PropSheet sheet = getBacklinksPropSheet(false);
        PropValue value = sheet == null ? null : sheet.getPropValueObject(linkName);
        if (value == null) {
            throw new TranslatableException("Version %s has no link named %s", getName(), linkName);
        }
        value.setDescription(prioritized ? PRIORITY_MARK : null);
        setLastModified();
    }

    public void removeLink(String linkName) {
        PropSheet sheet = getBacklinksPropSheet(false);
        if (sheet != null) {
            Iterator<PropValue> values = sheet.getDirectPropValueList().iterator();
            while (values.hasNext()) {
                PropValue value = values.next();
                if (value.getName().equals(linkName)) {
                    sheet.removePropValue(value);
                    setLastModified();
                    break;
                }
            }
        }
    }

    private PropSheet getBacklinksPropSheet(boolean create) {
        PropSheetGroup group = getPropSheetGroup();
        PropSheet result = null;
        if (group != null) {
            result = group.getPropSheet(BACKLINKS_SHEET_NAME);
            if (result == null && create) {
                result = getPropSheetFactory().createVersionedPropSheet(null, group, BACKLINKS_SHEET_NAME);
            }
        }
        return result;
    }

    //----------------------------------------

    /**
     * Versions sort by creation time, oldest first; versions created at the same time by name,
     * then by id.
     */
    @Override
    public int compareTo(Version other) {
        int result = Long.compare(dateCreated, other.dateCreated);
        if (result == 0) {
            result = String.CASE_INSENSITIVE_ORDER.compare(String.valueOf(name), String.valueOf(other.name));
        }
        if (result == 0 && id != null && other.id != null) {
            result = id.compareTo(other.id);
        }
        return result;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "#" + id + "[" + name + "]";
    }

    private PropSheetFactory getPropSheetFactory() {
        return PropSheetFactoryRegistry.getFactory();
    }

    private PropSheetGroupFactory getPropSheetGroupFactory() {
        return PropSheetGroupFactoryRegistry.getFactory();
    }
}
