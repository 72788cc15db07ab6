/*
 * Persistent record of one run of a generic process, stored in rt_process_request. It pins the
 * process definition by path and relative version, points to at most one parent request of
 * application, component or generic kind, and may carry a target resource. Permission checks
 * resolve the process, resource and agent through FactoryLookup each time they are asked, using
 * IDs held as properties in the request's property context. Requests sort by submission time.
 */
package com.torrotix.ds.subsys.process.request;

import com.torrotix.air.vc.Handle;
import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.air.workflow.trace.WorkflowMetadata;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentFactory;
import com.torrotix.ds.subsys.deploy.runtime.AbstractProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.ComponentProcessRequest;
import com.torrotix.ds.subsys.deploy.runtime.application_process_request.ApplicationProcessRequest;
import com.torrotix.ds.subsys.process.ProcessFactory;
import com.torrotix.ds.subsys.process.SecuredPersistentProcess;
import com.torrotix.ds.subsys.process.property_context.PropertyContext;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.resource.domain.ResourceFactory;
import com.torrotix.persistence.IDGenerator;
import com.torrotix.security.SecurityUser;

import java.util.Objects;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.validation.constraints.NotNull;

import org.apache.commons.lang.StringUtils;

@Entity
@Table(name= "rt_process_request")
public class ProcessRequest extends AbstractProcessRequest
        implements Comparable<ProcessRequest> {
    private static final long serialVersionUID = 3739481263361102902L;

    /**
     * Together with processVersion, this forms the Handle that getProcess uses to load the exact
     * process definition.
     */
    @NotNull
    @Column(name = "process_path")
    private String processPath;

    @NotNull
    @Column(name = "process_version")
    private Integer processVersion;

    /**
     * A child request has exactly one of the three parent fields set and a root has none; the
     * cleanup queries treat all three being null as a root.
     */
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "parent_application_request_id")
    private ApplicationProcessRequest parentApplicationRequest;
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "parent_component_request_id")
    private ComponentProcessRequest parentComponentRequest;
    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "parent_request_id")
    private ProcessRequest parentGenericRequest;

    @ManyToOne(fetch = FetchType.LAZY)
    @JoinColumn(name = "resource_id")
    private Resource resource;

    /**
     * Returns the name of the parent request property of this class that is associated
     * with the given ProcessRequestType, for use in queries.
     */
    static String getParentRequestColumn(ProcessRequestBaseFactory.ProcessRequestType parentType) {
        // Maps the parent type to the property name used in HQL; an enum constant with no case
        // here falls to the default and throws.
        String parentColumn;
        switch (parentType) {
            case APPLICATION_PROCESS_REQUEST:
                parentColumn = "parentApplicationRequest";
                break;
            case COMPONENT_PROCESS_REQUEST:
                parentColumn = "parentComponentRequest";
                break;
            case GENERIC_PROCESS_REQUEST:
                parentColumn = "parentGenericRequest";
                break;
            default:
                throw new RuntimeException("An unknown process request type has been given");
        }
        return parentColumn;
    }

    /**
     * No-argument constructor for the persistence provider.
     */
    protected ProcessRequest() {
    }

    protected ProcessRequest(SecuredPersistentProcess process, Resource resource, 
            PropertyContext context, AbstractProcessRequest parentRequest) {
        // Fills in a new ID, the current time in milliseconds and the current user. It records the
        // process's path and relative version so later lookups hit that exact version.
        this(IDGenerator.createID(),
             System.currentTimeMillis(),
             UserLookup.getUser(),
             process.getPersistenceData().getPath(),
             process.getPersistenceData().getRelativeVersion(),
             resource,
             context,
             parentRequest);

        // Runs after the full constructor has stored the context, because it reads resource.id
        // from the properties.
        checkResourceIdConsistency();
    }

    protected ProcessRequest(UUID id, long submittedTime, SecurityUser user,
            String processPath, Integer processVersion, Resource resource, 
            PropertyContext context, AbstractProcessRequest parentRequest) {
        super(id, user, context, submittedTime);
        
        this.processPath = processPath;
        Objects.requireNonNull(processPath);
        
        this.processVersion = processVersion;
        Objects.requireNonNull(processVersion);
        
        // The parent kind is chosen by runtime type and fills a single parent field; any other
        // AbstractProcessRequest subtype is rejected.
        if (parentRequest != null) {
            if (parentRequest instanceof ApplicationProcessRequest) {
                this.parentApplicationRequest = (ApplicationProcessRequest) parentRequest;
            } else if (parentRequest instanceof ComponentProcessRequest) {
                this.parentComponentRequest = (ComponentProcessRequest) parentRequest;
            } else if (parentRequest instanceof ProcessRequest) {
                this.parentGenericRequest = (ProcessRequest) parentRequest;
            } else {
                throw new RuntimeException("An unknown process request type has been given");
            }                
        }

        // The resource is not checked against the properties here; only the process-based
        // constructor calls checkResourceIdConsistency.
        this.resource = resource;
    }

    public String getProcessPath() {
        return this.processPath;
    }

    public Integer getProcessVersion() {
        return this.processVersion;
    }

    public WorkflowMetadata getMetadata() {
        // Returns the inherited metadata field, whose endTime the generic cleanup query compares
        // against its cutoff.
        return this.metadata;
    }
    
    public void setMetadata(WorkflowMetadata meta) {
        this.metadata = meta;
    }
    
    public SecuredPersistentProcess getProcess() {
        // The process is looked up afresh through the process factory on every call, and nothing
        // is cached on the entity.
        return getProcessFactory().getProcess(
                new Handle(processPath,
                           processVersion));
    }

    @Override
    public ActivityGraph getActivityGraph() {
        return getProcess().getActivityGraph();
    }

    public Resource getResource() {
        return resource;
    }

    
    public boolean userCanExecute() {
        // Checks run in the order process, resource, agent and stop at the first denial. The
        // resource and agent come from the resource.id and agent.id properties, not from the
        // resource field. An absent ID skips its check, and a lookup that throws SecurityException
        // counts as a denial.
        boolean result = true;
        
        // Verify process execute
        SecuredPersistentProcess process = getProcess();
        result = process.hasExecute();
        
        // Verify resource execute
        String resourceId = getPropValue("resource.id");
        if (result && !StringUtils.isEmpty(resourceId)) {
            UUID id = UUIDUtil.fromString(resourceId);
            try {
                Resource resource = getResourceFactory().getResourceForId(id);
                result = resource.hasExecute();
            }
            catch (SecurityException se) {
                result = false;
            }
        }
        
        // Verify agent execute
        if (result) {
            String agentId = getPropValue("agent.id");
            if (!StringUtils.isEmpty(agentId)) {
                UUID id = UUIDUtil.fromString(agentId);
                try {
                    Agent agent = getAgentFactory().getAgentForId(id);
                    result = agent.hasExecute();
                }
                catch (SecurityException se) {
                    result = false;
                }
            }
        }
        
        return result;
    }
    
    public void assertRead() throws SecurityException {
        getProcess().assertRead();
        // The resource check works like this: assertResourceRead fetches the resource only so the
        // lookup can throw SecurityException, and the returned object is discarded.
        assertResourceRead();
    }


    private void assertResourceRead() throws SecurityException {
        String resourceId = getPropValue("resource.id");
        if (!StringUtils.isEmpty(resourceId)) {
            UUID id = UUIDUtil.fromString(resourceId);
            getResourceFactory().getResourceForId(id);
        }
    }

    @Override
    public int compareTo(ProcessRequest other) {
        // Sorts ascending by submit time; Long.compare avoids the overflow a subtraction could
        // hit, and equal times give 0.
        return Long.compare(this.getSubmittedTime(), other.getSubmittedTime());
    }

    protected void checkResourceIdConsistency() {
        UUID objectResourceId = null;
        Resource resource = getResource();
        if (resource != null) {
            objectResourceId = resource.getId();
        }

        UUID propertyResourceId = UUIDUtil.fromNullableString(getPropValue("resource.id"));

        // Objects.equals treats two nulls as equal, so a request with neither a resource nor a
        // resource.id passes. A resource X paired with a resource.id naming Y throws
        // IllegalArgumentException.
        if (!Objects.equals(objectResourceId, propertyResourceId)) {
            throw new IllegalArgumentException(String.format(
                    "inconsistent resource IDs: objectResourceId=%s propertyResourceId=%s",
                    objectResourceId, propertyResourceId));
        }
    }
 
    /**
     * Factories come from the static FactoryLookup because the entity has no injected
     * collaborators.
     */
    private ResourceFactory getResourceFactory() {
        return FactoryLookup.getResourceFactory();
    }

    private ProcessFactory getProcessFactory() {
        return FactoryLookup.getProcessFactory();
    }

    private AgentFactory getAgentFactory() {
        return FactoryLookup.getAgentFactory();
    }
}
