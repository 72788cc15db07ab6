/*
 * Adds version-controlled persistence to the base process: an id, a PersistenceData record and an
 * optional notification scheme id. Each setter that changes stored state also marks the
 * persistence data dirty so that the VC session will write it. delete only sets a flag. The root
 * of the activity graph is read to find linked generic processes and to resolve property
 * definitions of nested component processes along a slash-separated path. Equality goes by id.
 */
package com.torrotix.ds.subsys.process;

import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.air.property.prop_sheet_def.PropSheetDefTree;
import com.torrotix.air.vc.PersistenceData;
import com.torrotix.air.vc.Session;
import com.torrotix.air.workflow.Activity;
import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.versioned.VCUtil;
import com.torrotix.ds.subsys.deploy.config.Snapshot;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcess;
import com.torrotix.ds.subsys.deploy.workflow.VersionedActivityGraph;
import com.torrotix.ds.subsys.deploy.workflow.activity.RunComponentProcessActivity;
import com.torrotix.ds.subsys.notification.domain.NotificationFactory;
import com.torrotix.ds.subsys.notification.domain.NotificationScheme;
import com.torrotix.ds.subsys.process.activity.RunProcessActivity;
import com.torrotix.ds.util.Validate;
import com.torrotix.persistence.IDGenerator;

import java.util.LinkedList;
import java.util.Queue;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;

public abstract class AbstractPersistentProcess
extends AbstractBaseProcess
implements PersistentProcess, GenericProcessContainer {

    private static final long serialVersionUID = 3233651488631332801L;

    private PersistenceData persistenceData = new PersistenceData(this, true);
    /**
     * New objects get a generated id; the UUID constructor overwrites it with the stored one.
     */
    private UUID id = IDGenerator.createID();
    private UUID notificationSchemeId = null;
    private static final Logger log = Logger.getLogger(AbstractPersistentProcess.class);

    protected AbstractPersistentProcess() {
        super(null);

        // Field initializers have already run after super(null), so persistenceData exists when
        // this override marks it dirty. The UUID constructor sets no graph, so the graph stays
        // null until it is assigned.
        setActivityGraph(new VersionedActivityGraph(this, null));
    }

    protected AbstractPersistentProcess(UUID id) {
        super(null);
        this.id = id;
    }

    /**
     * Get the internal id for this persistent process
     * @return an {@link UUID}
     */
    @Override
    public UUID getId() {
        return id;
    }

    @Override
    public PersistenceData getPersistenceData() {
        return persistenceData;
    }

    @Override
    public NotificationScheme getNotificationScheme() {
        if (notificationSchemeId == null) {
            return null;
        } else {
            // The scheme is looked up through the factory on every call; only its id is kept on
            // the process.
            return getNotificationFactory().getNotificationSchemeForId(notificationSchemeId);
        }
    }

    @Override
    public UUID getNotificationSchemeId() {
        return notificationSchemeId;
    }

    @Override
    public void setNotificationSchemeForId(String notificationSchemeId) {
        // A null or empty string clears the scheme. Any other value is parsed into a UUID.
        if (StringUtils.isEmpty(notificationSchemeId)) {
            this.notificationSchemeId = null;
        }
        else {
            this.notificationSchemeId = UUIDUtil.fromString(notificationSchemeId);
        }
        getPersistenceData().setDirty(true);
    }

    protected void restoreNotificationSchemeId(UUID notificationSchemeId) {
        this.notificationSchemeId = notificationSchemeId;
    }

    /**
     * Restores the name without rejecting control characters; a name that
     * contains one is only logged as a warning.
     */
    @Override
    protected void restoreName(String name) {
        // A stored name with a control character is kept, unlike in setName; it is only logged.
        // The name goes through StringUtil.escapePercent before it is placed in the message.
        if (Validate.containsControlCharacter(name)) {
            log.warn(String.format("The name for processId %s contains a control character: %s",
            getId(), StringUtil.escapePercent(name)));
        }

        super.restoreName(name);
    }

    @Override
    public void setName(String name) {
        // The check repeats the one in super.setName. The dirty flag is set only once both checks
        // have passed.
        Validate.checkStringForControlCharacters(name);

        super.setName(name);
        getPersistenceData().setDirty(true);
    }

    /**
     * Set the activity graph for this VC managed persistent object
     * @param activityGraph version to set
     */
    @Override
    public void setActivityGraph(VersionedActivityGraph activityGraph) {
        super.setActivityGraph(activityGraph);

        getPersistenceData().setDirty(true);
    }

    @Override
    public void setDescription(String description) {
        super.setDescription(description);

        getPersistenceData().setDirty(true);
    }

    @Override
    public void setPropSheetDef(PropSheetDef propSheetDef) {
        super.setPropSheetDef(propSheetDef);

        getPersistenceData().setDirty(true);
    }

    @Override
    public void delete() {
        // Only marks the record as deleted; nothing else is removed in this method.
        this.persistenceData.setDeleted(true);
    }

    /**
     * Marks this object dirty and saves it through the current VC session.
     */
    @Override
    public void setAsLatest() {
        Session sess = VCUtil.getInstance().getSession();

        // make sure this object will be written
        getPersistenceData().setDirty(true);
        sess.saveOrUpdate(this);
    }


    @Override
    public PropSheetDefTree getUnfilledProperties() {
        // The process name is used as the prefix of the returned tree.
        return getUnfilledProperties(getName());
    }

    @Override
    public PropSheetDefTree getUnfilledProperties(String prefix) {
        return new PropSheetDefTree(prefix, getPropSheetDef());
    }

    @Override
    public Set<SecuredPersistentProcess> getLinkedGenericProcesses() {
        // Each linked id is resolved through the global process factory. Collecting into a set
        // means a process called several times from one graph appears only once.
        return getLinkedGenericProcessIds0()
            .map(procId -> FactoryLookup.getProcessFactory().getProcess(procId))
            .collect(Collectors.toSet());
    }

    @Override
    public Set<UUID> getLinkedGenericProcessIds() {
        return getLinkedGenericProcessIds0()
            .collect(Collectors.toSet());
    }

    private Stream<UUID> getLinkedGenericProcessIds0() {
        // Assumes the graph is a VersionedActivityGraph. A missing root gives an empty stream
        // instead of throwing.
        VersionedActivityGraph graph = (VersionedActivityGraph) getActivityGraph();
        Activity activity = graph.getRootActivity();
        if (activity == null)
            return Stream.empty();
        return activity.getDescendantsWithClass(RunProcessActivity.class)
            .stream()
            .map(RunProcessActivity::getProcessId);
    }

    @Override
    public boolean equals(Object obj) {
        boolean result = false;
        if (obj instanceof AbstractPersistentProcess) {
            AbstractPersistentProcess other = (AbstractPersistentProcess) obj;
            // Two instances with the same id are equal whatever their other fields. So a process
            // restored twice matches itself, as validateProcessName relies on.
            result = other.getId().equals(getId());
        }
        return result;
    }

    @Override
    public int hashCode() {
        int hash = 1;
        hash = hash * 31 + getClass().hashCode();
        hash = hash * 31 + getId().hashCode();
        return hash;
    }


    @Override
    public PropDef getPropDefInTreeByName(String propertyName, Snapshot snapshot) {
        // A property defined directly on the process is returned first. Otherwise the name is read
        // as a slash-separated path through the activity tree.
        PropDef propDef = getPropSheetDef().getPropDef(propertyName);
        if (propDef != null) {
            return propDef;
        }
        else {
            Activity baseActivity = getActivityGraph().getRootActivity();
            if (baseActivity != null) {
                //traverse tree
                Queue<Activity> children = new LinkedList<>();
                children.addAll(baseActivity.getChildren());
                while (!children.isEmpty()) {
                    Activity curr = children.poll();
                    // For example, take "deploy/step/prop". When a child named "deploy" is
                    // reached, the remaining name becomes "step/prop". If that child runs a
                    // component process, "step/prop" is looked up in that process's sheet for the
                    // snapshot. Otherwise, the search continues among the child's own children.
                    if (propertyName.startsWith(curr.getName() + "/")) {
                        // curr's name is on the path to our property
                        propertyName = propertyName.substring(curr.getName().length() + 1); //shave off the first portion
                        if (curr instanceof RunComponentProcessActivity) {
                            RunComponentProcessActivity compActivity = (RunComponentProcessActivity) curr;
                            ComponentProcess subProc = compActivity.getComponentProcess(snapshot);
                            if (subProc != null) {
                                PropSheetDef subPSD = subProc.getPropSheetDef();
                                if (subPSD != null) {
                                    return subPSD.getPropDef(propertyName);
                                }
                            }
                        }
                        // Dropping the siblings that have not been visited yet keeps the search on
                        // the matched branch only. If no name at some level matches, the loop ends
                        // and null is returned.
                        children.clear();
                        children.addAll(curr.getChildren());
                    }
                }
            }
        }
        return null;
    }

    private NotificationFactory getNotificationFactory() {
        return FactoryLookup.getNotificationFactory();
    }
}
