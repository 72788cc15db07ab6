/*
 * Persists one run of a component process on a resource and agent, optionally as the child of an
 * application process request. The process is stored as an id and relative version and is loaded
 * lazily from versioned storage, with a fallback to the component's template. The public
 * constructor builds a fresh property context, seeds it, caches the process and then lets a
 * PropertyContextHelper map the context, in that order. Permission checks combine the component,
 * the resource and, for top-level requests only, the application action and the execute rights on
 * the resource and agent named in the properties. Fetch profiles let queries join the needed
 * associations eagerly.
 */
package com.torrotix.ds.subsys.deploy.runtime;

import com.torrotix.air.workflow.ActivityGraph;
import com.torrotix.air.workflow.Continuation;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.ds.persistence.versioned.VCPathHelper;
import com.torrotix.ds.subsys.calendar.entity.CalendarEntry;
import com.torrotix.ds.subsys.deploy.agent.Agent;
import com.torrotix.ds.subsys.deploy.agent.AgentFactory;
import com.torrotix.ds.subsys.deploy.config.Application;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.HasLastModified;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcess;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcessFactory;
import com.torrotix.ds.subsys.deploy.config.component_process.DraftComponentProcess;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.runtime.application_process_request.ApplicationProcessRequest;
import com.torrotix.ds.subsys.process.property_context.PropertyContext;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.subsys.resource.domain.ResourceFactory;
import com.torrotix.ds.subsys.task.domain.Approval;
import com.torrotix.security.SecurityUser;

import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.FetchType;
import javax.persistence.JoinColumn;
import javax.persistence.ManyToOne;
import javax.persistence.Table;
import javax.persistence.Transient;
import javax.validation.constraints.NotNull;

import org.apache.commons.lang.StringUtils;
import org.hibernate.annotations.FetchMode;
import org.hibernate.annotations.FetchProfile;
import org.hibernate.annotations.FetchProfiles;
import org.hibernate.annotations.Type;
import org.hibernate.query.Query;

@Entity
@Table(name = "rt_comp_process_request")
@FetchProfiles({
   // When enabled on a session, each profile switches the listed lazy associations to join
   // fetching, so a listing can read them without one query per row.
   @FetchProfile(name = ComponentProcessRequest.FETCH_PROFILE_BACK_COMPAT,
      fetchOverrides = {
         @FetchProfile.FetchOverride(entity = ComponentProcessRequest.class, association = "context", mode = FetchMode.JOIN),
         @FetchProfile.FetchOverride(entity = ComponentProcessRequest.class, association = "application", mode = FetchMode.JOIN),
         @FetchProfile.FetchOverride(entity = ComponentProcessRequest.class, association = "environment", mode = FetchMode.JOIN),
         @FetchProfile.FetchOverride(entity = ComponentProcessRequest.class, association = "approval", mode = FetchMode.JOIN),
         @FetchProfile.FetchOverride(entity = ComponentProcessRequest.class, association = "calendarEntry", mode = FetchMode.JOIN),
         @FetchProfile.FetchOverride(entity = ComponentProcessRequest.class, association = "component", mode = FetchMode.JOIN)
      }
   ),
   @FetchProfile(name = ComponentProcessRequest.FETCH_PROFILE_COMPONENT_REQUEST_HISTORY,
      fetchOverrides = {
         @FetchProfile.FetchOverride(entity = ComponentProcessRequest.class, association = "environment", mode = FetchMode.JOIN),
         @FetchProfile.FetchOverride(entity = ComponentProcessRequest.class, association = "user", mode = FetchMode.JOIN),
         @FetchProfile.FetchOverride(entity = ComponentProcessRequest.class, association = "resource", mode = FetchMode.JOIN),
         @FetchProfile.FetchOverride(entity = ComponentProcessRequest.class, association = "metadata", mode = FetchMode.JOIN),
         @FetchProfile.FetchOverride(entity = ComponentProcessRequest.class, association = "externalApprovalMetadata", mode = FetchMode.JOIN),
         @FetchProfile.FetchOverride(entity = ComponentProcessRequest.class, association = "application", mode = FetchMode.JOIN),
         @FetchProfile.FetchOverride(entity = ComponentProcessRequest.class, association = "calendarEntry", mode = FetchMode.JOIN),
         @FetchProfile.FetchOverride(entity = ComponentProcessRequest.class, association = "approval", mode = FetchMode.JOIN),
         @FetchProfile.FetchOverride(entity = ComponentProcessRequest.class, association = "componentVersion", mode = FetchMode.JOIN)
      }
   )
})
public class ComponentProcessRequest
      extends ProcessRequestBase
      implements HasLastModified {

   private static final long serialVersionUID = 1L;

   /** Fetch profile kept for back-compatibility. */
   public static final String FETCH_PROFILE_BACK_COMPAT =
      "component-process-request-back-compat";

   public static final String FETCH_PROFILE_COMPONENT_REQUEST_HISTORY =
         "component-request-history";

   @NotNull
   @ManyToOne(fetch = FetchType.LAZY)
   @JoinColumn(name = "component_id")
   private Component component;

   // The process is kept as an id plus a relative version instead of an association;
   // getComponentProcess resolves the pair.
   @NotNull
   @Column(name = "component_process_id")
   @Type(type = "uuid-char")
   private UUID componentProcessId;

   @NotNull
   @Column(name = "component_process_version")
   private int componentProcessVersion;

   // not persisted; loaded on demand from the process id and version
   @Transient
   private transient ComponentProcess componentProcess;

   // Not required: neither the annotations nor the constructor reject a null version.
   @ManyToOne(fetch = FetchType.LAZY)
   @JoinColumn(name = "version_id")
   private Version componentVersion;

   @NotNull
   @ManyToOne(fetch = FetchType.LAZY)
   @JoinColumn(name = "resource_id")
   private Resource resource;

   @NotNull
   @ManyToOne(fetch = FetchType.LAZY)
   @JoinColumn(name = "agent_id")
   private Agent agent;

   // Null for a request started on its own, and userCanExecute runs its extra checks only in that
   // case.
   @ManyToOne(fetch = FetchType.LAZY)
   @JoinColumn(name = "parent_request_id")
   private ApplicationProcessRequest parentRequest;

   // Serialized form from Continuation.toString, or null; getContinuation parses it back.
   @Column(name = "continuation")
   private String continuation;

   // The yes_no type stores the flag as a 'Y' or 'N' character. It also chooses the "draft/" path
   // prefix when loading the process.
   @Column(name = "is_draft")
   @Type(type = "yes_no")
   private boolean isDraft;

   @NotNull
   @Column(name = "last_modified")
   private long lastModified;

   protected ComponentProcessRequest() {
   }

   public ComponentProcessRequest(UUID id,
                                  SecurityUser user,
                                  Environment environment,
                                  boolean overrideMaintenanceMode,
                                  Map<String, String> properties,
                                  Set<String> secureProperties,
                                  CalendarEntry entry,
                                  Approval approval,
                                  Component component,
                                  Agent agent,
                                  Resource resource,
                                  ComponentProcess process,
                                  Version componentVersion,
                                  Continuation continuation,
                                  ApplicationProcessRequest parentRequest,
                                  PropertyContextHelper contextHelper) {
      // Derives the application from the environment and creates a new property context.
      // submittedTime and lastModified come from two separate clock reads, so they can differ by a
      // millisecond. A DraftComponentProcess sets the draft flag.
      this(id, user, environment.getApplication(), environment, entry, PropertyContext.create(),
            approval, System.currentTimeMillis(), component, agent, resource, componentVersion,
            parentRequest, process.getId(), process.getPersistenceData().getRelativeVersion(),
            process instanceof DraftComponentProcess,
            Continuation.toString(continuation), System.currentTimeMillis());
      setOverrideMaintenanceMode(overrideMaintenanceMode);
      // Must follow this(...), because the property sheet belongs to the context assigned there.
      initContextProperties(properties, secureProperties);
      // Caches the given process so that getComponentProcess does not reload it from storage.
      setComponentProcessTransient(process);
      // Runs last, so the helper sees the seeded properties and the cached process.
      contextHelper.mapPropertyContext(this);
   }

   // Full constructor: component, agent, resource and process id must be non-null, while
   // componentVersion, parent and continuation may be null.
   protected ComponentProcessRequest(UUID id,
                                     SecurityUser user,
                                     Application application,
                                     Environment environment,
                                     CalendarEntry entry,
                                     PropertyContext context,
                                     Approval approval,
                                     long submittedTime,
                                     Component component,
                                     Agent agent,
                                     Resource resource,
                                     Version componentVersion,
                                     ApplicationProcessRequest parent,
                                     UUID process,
                                     int processVersion,
                                     boolean draft,
                                     String continuation,
                                     long lastModified) {
      super(id, user, application, environment, entry, context, approval, submittedTime);

      this.component = component;
      Objects.requireNonNull(component);

      this.agent= agent;
      Objects.requireNonNull(agent);

      this.resource = resource;
      Objects.requireNonNull(resource);
      
      this.componentVersion = componentVersion;

      this.parentRequest = parent;

      this.componentProcessId = process;
      Objects.requireNonNull(process);

      this.componentProcessVersion = processVersion;

      this.isDraft = draft;

      this.continuation = continuation;

      this.lastModified = lastModified;
   }

   // Takes the same parameters as the public constructor, so ComponentProcessRequest::new
   // satisfies it.
   @FunctionalInterface
   public interface Generator {
      ComponentProcessRequest generate(UUID id,
                                       SecurityUser user,
                                       Environment environment,
                                       boolean overrideMaintenanceMode,
                                       Map<String, String> properties,
                                       Set<String> secureProperties,
                                       CalendarEntry entry,
                                       Approval approval,
                                       Component component,
                                       Agent agent,
                                       Resource resource,
                                       ComponentProcess process,
                                       Version componentVersion,
                                       Continuation continuation,
                                       ApplicationProcessRequest parent,
                                       PropertyContextHelper contextHelper);
   }


   public Component getComponent() {
      return this.component;
   }

   public Version getComponentVersion(){
      return this.componentVersion;
   }

   // Loads on the first call and then returns the cached process. The path is built from the
   // component and process id, with "draft/" prepended for drafts, and read at the stored version.
   // If nothing is found, the same lookup runs against the component's template. The result is
   // still null if neither path yields a process.
   public ComponentProcess getComponentProcess() {
      if (this.componentProcess == null) {
         String relPath = VCPathHelper.getInstance()
               .getPathForComponentProcess(getComponent(), this.componentProcessId);
         if(this.isDraft){
            relPath = "draft/" + relPath;
         }
         setComponentProcessTransient(getComponentProcessFactory()
                                             .getComponentProcessForPath(relPath,
                                             this.componentProcessVersion));
      }

      // fall back to the process of the component's template
      if (this.componentProcess == null) {
         String relPath = VCPathHelper.getInstance()
               .getPathForComponentProcess(getComponent().getComponentTemplate(), this.componentProcessId);
         if(this.isDraft){
            relPath = "draft/" + relPath;
         }
         setComponentProcessTransient(getComponentProcessFactory()
                                             .getComponentProcessForPath(relPath,
                                             this.componentProcessVersion));
      }

      return this.componentProcess;
   }

   @Override
   public ActivityGraph getActivityGraph() {
      // Resolves the process through getComponentProcess, so the first call may load it from
      // storage.
      return getComponentProcess().getActivityGraph();
   }

   protected void setComponentProcessTransient(ComponentProcess process) {
      this.componentProcess = process;
   }

   public int getComponentProcessVersion() {
      return this.componentProcessVersion;
   }

   public Resource getResource() {
      // reload the resource if it is not attached to the current session
      if (!UDTxManagerLookup.get().getSession().contains(this.resource)) {
         // The freshly loaded instance replaces the field, so later calls in the same session skip
         // the reload.
         this.resource = getResourceFactory().getResourceForId(this.resource.getId());
      }
      return this.resource;
   }

   public Agent getAgent() {
      return this.agent;
   }

   public ApplicationProcessRequest getParentRequest() {
      return this.parentRequest;
   }

   // Parses a new Continuation on each call, and returns null when none is stored.
   public Continuation getContinuation() {
      Continuation result = null;

      if (this.continuation != null) {
         result = new Continuation(this.continuation);
      }

      return result;
   }

   // Finds the request whose workflow trace id equals the continuation's workflow id. It returns
   // null when there is no continuation or no match, and Hibernate's uniqueResult throws if more
   // than one row matches.
   public ComponentProcessRequest getParentComponentProcessRequest() {
      ComponentProcessRequest ancestorRequest = null;

      Continuation continuation = getContinuation();
      if (continuation != null) {
         String hql =
               "from ComponentProcessRequest"
               + " where metadata.workflowTraceId = :traceId";

         Query<ComponentProcessRequest> query = UDTxManagerLookup.get().getSession()
            .createQuery(hql, ComponentProcessRequest.class);

         // Parses the stored continuation a second time instead of reusing the local variable;
         // both parses come from the same string.
         query.setParameter("traceId", getContinuation().getWorkflowId());

         ancestorRequest = query.uniqueResult();
      }

      return ancestorRequest;
   }

   @Override
   public boolean userCanExecute() {
      boolean result = super.userCanExecute();

      if (result) {
         if (this.parentRequest == null) {
            Application application = getEnvironment().getApplication();
            result = application.hasAction("Run Component Processes");

            // Conditionally validate the EXECUTE permission on Resource
            String resourceId = getPropSheet().getPropValue("resource.id");
            if (result && !StringUtils.isEmpty(resourceId)) {
               UUID id = UUIDUtil.fromString(resourceId);

               try {
                  Resource resource = getResourceFactory().getResourceForId(id);
                  result = resource.hasExecute();
               }
               catch (SecurityException e) {
                  result = false;
               }
            }

            // Conditionally validate the EXECUTE permission on Agent
            if (result) {
               String agentId = getPropSheet().getPropValue("agent.id");
               if (!StringUtils.isEmpty(agentId)) {
                  UUID id = UUIDUtil.fromString(agentId);

                  try {
                     Agent agent = getAgentFactory().getAgentForId(id);
                     result = agent.hasExecute();
                  }
                  catch (SecurityException e) {
                     result = false;
                  }
               }
            }
         }
      }

      return result;
   }

   @Override
   public void assertRead() {
      assertReadComponent();
      assertReadOrExecuteResource();
   }

   public void assertReadComponent() throws SecurityException {
      this.component.assertRead();
   }

   public void assertReadAgent(){
      this.agent.assertRead();
   }
   
   public void assertReadResource(){
      this.resource.assertRead();
   }

   public void assertReadOrExecuteResource(){
      // Execute on the resource is enough, and read is asserted only when execute is missing.
      if(!this.resource.hasExecute()){
         assertReadResource();
      }
   }

   // Stricter than assertRead: execute on the resource does not count here, only read on both the
   // component and the resource.
   public boolean hasRead() {
      Boolean hasRead = true;

      if (!this.component.hasRead()) {
         hasRead = false;
      }
      else {
         if (!this.resource.hasRead()) {
            hasRead = false;
         }
      }
      return hasRead;
   }

   public boolean isDraft() {
      return isDraft;
   }

   @Override
   public long getLastModified() {
      return this.lastModified;
   }

   @Override
   public void setLastModified(long lastModified) {
      this.lastModified = lastModified;
   }

   private ResourceFactory getResourceFactory() {
      return FactoryLookup.getResourceFactory();
   }

   private AgentFactory getAgentFactory() {
      return FactoryLookup.getAgentFactory();
   }

   private ComponentProcessFactory getComponentProcessFactory() {
      return FactoryLookup.getComponentProcessFactory();
   }
}
