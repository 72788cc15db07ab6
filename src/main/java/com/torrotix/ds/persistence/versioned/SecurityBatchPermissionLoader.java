/*
 * Checks the current user's permissions for a whole batch of versioned records in one call instead
 * of one object at a time. handleRecords resolves each record path to a SecuredHandle through a
 * fresh path action and groups the handles by secured class in byType. For each supported class it
 * then queries the security resource of every handled object in chunks and wraps it in a
 * SecurityResourceWrapper. Database entities are found by id, and versioned templates through
 * their latest version entry and its security metadata. All wrappers go to the user factory's
 * checkUserActions in one call; byType is never cleared, so later calls on the same instance also
 * query handles from earlier calls.
 */
package com.torrotix.ds.persistence.versioned;

import com.torrotix.air.vc.PersistentRecord;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.ds.persistence.ChunkUtil;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UserLookupWrapper;
import com.torrotix.ds.persistence.versioned.metadata.SecurityMetadataGenerator;
import com.torrotix.ds.security.SecuredAbstractEntity;
import com.torrotix.ds.security.SecuredAbstractPersistent;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.security.UDSecured;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.application_template.ApplicationTemplate;
import com.torrotix.ds.subsys.deploy.config.component_template.ComponentTemplate;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.config.environment_template.EnvironmentTemplate;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.security.Action;
import com.torrotix.security.SecurityResource;
import com.torrotix.security.SecurityResourceType;
import com.torrotix.security.persistence.UserFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.hibernate.Session;
import org.hibernate.query.Query;

public class SecurityBatchPermissionLoader {
    private final Session session;
    private final VCPathHelper pathHelper;
    private final UserLookupWrapper userLookup;
    private final UserFactory userFactory;
    
    private final SecuredHandleFactoryPathActionFactory securedHandleFactoryPathActionFactory;
    private final SecuritySchemaHelper securitySchemaHelper;
    
    /**
     * Handles grouped by the class that SecuredHandle.getType returns; the lookups read it with
     * exact classes such as Agent.class, so a handle whose type is any other class is kept here
     * but never queried.
     */
    private final Map<Class<? extends UDSecured>, Set<SecuredHandle>> byType;
    
    /**
     * Minimal UDSecured that carries only a persistent id, a resource type id and a security
     * resource, which is what the batch check is given; every permission method throws
     * UnsupportedOperationException, so a caller cannot ask a wrapper for permissions.
     */
    private static class SecurityResourceWrapper implements UDSecured {
        final String persistentId;
        final String resourceTypeId;
        final SecurityResource securityResource;
        
        public SecurityResourceWrapper(String persistentId, String resourceTypeId, SecurityResource securityResource) {
            super();
            this.persistentId = persistentId;
            // Calling getClass on each field throws NullPointerException at construction if any
            // argument is null.
            this.persistentId.getClass();
            this.resourceTypeId = resourceTypeId;
            this.resourceTypeId.getClass();
            this.securityResource = securityResource;
            this.securityResource.getClass();
        }
        
        @Override
        public SecurityResourceType getResourceType() {
            throw new UnsupportedOperationException();
        }
        
        @Override
        public String getResourceTypeId() {
            return resourceTypeId;
        }
        
        @Override
        public SecurityResource getSecurityResource() {
            return securityResource;
        }
        
        @Override
        public String getSecurityResourceId() {
            return securityResource.getId();
        }
        
        @Override
        public void setSecurityResourceId(String resourceId) {
            throw new UnsupportedOperationException();
        }
        
        @Override
        public String getPersistentIdentifierString() {
            return persistentId;
        }
        
        @Override
        public String getName() {
            return getSecurityResource().getName();
        }
        
        @Override
        public List<Action> getUserActions() {
            throw new UnsupportedOperationException();
        }
        
        @Override
        public boolean hasRead() {
            throw new UnsupportedOperationException();
        }
        
        @Override
        public boolean hasAction(String actionName) {
            throw new UnsupportedOperationException();
        }
        
        @Override
        public boolean hasAction(Action action) {
            throw new UnsupportedOperationException();
        }
        
        @Override
        public void assertRead() throws SecurityException {
            throw new UnsupportedOperationException();
        }
        
        @Override
        public void assertAction(String actionName) throws SecurityException {
            throw new UnsupportedOperationException();
        }
        
        @Override
        public boolean assertFieldChange(Object currentObject, Object newObject, String actionName) throws SecurityException {
            throw new UnsupportedOperationException();
        }
        
        @Override
        public int hashCode() {
            // Identity rests only on persistentId, so two wrappers for the same object are equal
            // even when their resource type ids differ.
            return Objects.hash(persistentId);
        }
        
        @Override
        public boolean equals(Object obj) {
            // The exact class match means a subclass instance never equals a wrapper.
            if(obj == null || !(getClass().equals(obj.getClass()))) {
                return false;
            }
            SecurityResourceWrapper that = (SecurityResourceWrapper) obj;
            
            return Objects.equals(this.persistentId, that.persistentId);
        }
        
        @Override
        public String toString() {
            return "SecurityResourceWrapper:" + getPersistentIdentifierString();
        }
    }
    
    /**
     * Uses the shared singletons and factories for every collaborator except the session.
     */
    public SecurityBatchPermissionLoader(Session session) {
        this(session, VCPathHelper.getInstance(), UserLookupWrapper.INSTANCE, FactoryLookup.getUserFactory(), new SecuredHandleFactoryPathActionFactory() ,
                SecuritySchemaHelper.getInstance());
    }
    
    public SecurityBatchPermissionLoader(Session session, VCPathHelper pathHelper, UserLookupWrapper userLookup, UserFactory userFactory, SecuredHandleFactoryPathActionFactory securedHandleFactoryPathActionFactory,
            SecuritySchemaHelper securitySchemaHelper) {
        super();
        this.session = session;
        // The getClass calls make construction fail with NullPointerException on any null
        // collaborator.
        this.session.getClass();
        this.pathHelper = pathHelper;
        this.pathHelper.getClass();
        this.userLookup = userLookup;
        this.userLookup.getClass();
        this.userFactory = userFactory;
        this.userFactory.getClass();
        
        this.securedHandleFactoryPathActionFactory = securedHandleFactoryPathActionFactory;
        this.securedHandleFactoryPathActionFactory.getClass();
        this.securitySchemaHelper = securitySchemaHelper;
        this.securitySchemaHelper.getClass();
        
        this.byType = new HashMap<>();
    }
    
    /**
     * An empty collection, or records whose paths resolve to no secured object, ends with no
     * queries and no permission check.
     */
    public void handleRecords(Collection<? extends PersistentRecord> records) {
        Set<SecuredHandle> handles = new HashSet<SecuredHandle>();
        for(PersistentRecord record : records) {
            // A new action is made per record because each action holds the handle it resolved for
            // that record's path.
            SecuredHandleFactoryPathAction action = securedHandleFactoryPathActionFactory.create();
            pathHelper.applyActionToPath(record.getPath(), action);
            handles.add(action.getHandle());
        }
        // Paths with no secured owner give a null handle; removing it keeps addHandle from calling
        // getType on null.
        handles.remove(null);
        
        if(!handles.isEmpty()) {
            // Handles must be in byType before the per-type lookups below read it.
            handles.forEach(this::addHandle);
            
            List<UDSecured> entities = new ArrayList<UDSecured>();
            addSecurityResourceWrappersForEntities(Agent.class, entities);
            addSecurityResourceWrappersForEntities(Application.class, entities);
            addSecurityResourceWrappersForEntities(Component.class, entities);
            addSecurityResourceWrappersForEntities(Environment.class, entities);
            addSecurityResourceWrappersForEntities(Resource.class, entities);
            addSecurityResourceWrapperForVCPersistents(ApplicationTemplate.class, entities);
            addSecurityResourceWrapperForVCPersistents(ComponentTemplate.class, entities);
            addSecurityResourceWrapperForVCPersistents(EnvironmentTemplate.class, entities);
            
            // One call checks every collected wrapper against the current user.
            userFactory.checkUserActions(userLookup.getUser(), entities);
        }
    }
    
    private void addHandle(SecuredHandle h) {
        byType.computeIfAbsent(h.getType(), (x) -> new HashSet<SecuredHandle>()).add(h);
    }
    
    /**
     * The class's simple name is used as the query entity name, and each handle id must parse as a
     * UUID, or UUID.fromString throws IllegalArgumentException and ends the batch.
     */
    protected <T extends SecuredAbstractEntity> void
            addSecurityResourceWrappersForEntities(Class<T> type, List<? super UDSecured> entities) {
        String typeName = type.getSimpleName();
        Set<SecuredHandle> handles = byType.get(type);
        if(handles == null || handles.isEmpty()) {
            return;
        }
        
        String typeId = securitySchemaHelper.getResourceTypeIdForSecuredClass(type);
        
        List<UUID> ids = handles.stream()
                .map(SecuredHandle::getId)
                .map(UUID::fromString)
                .collect(Collectors.toList());
        
        String qerryStr = "select entity.id, entity.resourceId from " + typeName + " entity "
                + "where "
                + "    entity.id in ( :ids ) ";
        Query<Object[]> querry = session.createQuery(qerryStr, Object[].class);
        
        // ChunkUtil.chunkInClause splits the ids into lists that are bound in turn to the same
        // query, so one query object serves every chunk.
        for(List<UUID> chunk : ChunkUtil.chunkInClause(ids)) {
            querry.setParameterList("ids", chunk);
            try(Stream<Object[]> resultStream = querry.getResultStream()) {
            resultStream.forEach((rs) -> {
                String persistentIdStr = String.valueOf(rs[0]);
                String secResId = String.valueOf(rs[1]);
                // Hibernate's load can hand back a proxy without reading the row until the
                // wrapper's resource is used.
                SecurityResource secRes = session.load(SecurityResource.class, secResId);
                
                entities.add(new SecurityResourceWrapper(persistentIdStr, typeId, secRes));
            });
            }
        }
    }
    
    /**
     * Versioned templates are matched by the VC path of their security owner; the security
     * resource id comes from metadata written by SecurityMetadataGenerator under the key
     * securityResourceId on the latest version's record.
     */
    protected void addSecurityResourceWrapperForVCPersistents(Class<? extends SecuredAbstractPersistent> type, List<? super UDSecured> result) {
        Set<SecuredHandle> handles = byType.get(type);
        if(handles == null) {
            return;
        }
        String typeId = securitySchemaHelper.getResourceTypeIdForSecuredClass(type);
        
        List<String> vcSecuredPaths = handles.stream()
                .map(SecuredHandle::getSecurityOwnerVCPath)
                .collect(Collectors.toList());
        
        String secResQueryStr = "select "
                + "    lve.path, lve.relativeVersion, md.value "
                + "from "
                + "    LatestVersionEntry lve "
                + "    join GenericRecordMetadata md on lve.record = md.record "
                + "where "
                + "    lve.path in ( :paths ) "
                + "    and md.metadataGeneratorName = '" + SecurityMetadataGenerator.class.getName() + "' "
                + "    and md.key = 'securityResourceId' ";
        Query<Object[]> secResQuery = session.createQuery(secResQueryStr, Object[].class);
        
        for(List<String> chunk : ChunkUtil.chunkInClause(vcSecuredPaths)) {
            secResQuery.setParameterList("paths", chunk);
            try(Stream<Object[]> resultStream = secResQuery.getResultStream()) {
            resultStream.forEach((rs) -> {
                // The persistent id joins path and relative version with a dot, so path /a/b at
                // version 3 gives "/a/b.3".
                String persistentIdStr = rs[0] + "." + rs[1];
                String secResIdStr = String.valueOf(rs[2]);
                // Metadata values that are not UUIDs produce no wrapper, so those records are left
                // out of the check.
                if(UUIDUtil.isUUID(secResIdStr)) {
                    SecurityResource secRes = session.load(SecurityResource.class, secResIdStr);
                    result.add(new SecurityResourceWrapper(persistentIdStr, typeId, secRes));
                }
            });
            }
        }
    }
}
