/*
 * Runs component process actions, which are plain data objects, by handing each one to a
 * ComponentProcessRequestActionProcessor inside a Hibernate session with manual flushing.
 * runWithoutRetry works in the caller's current transaction and registers hooks on the transaction
 * manager that run success work after commit and failure work when an action throws. runWithRetry
 * passes the work to the DB operator, which calls runInTxContext. In both paths the processor's
 * transaction state is initialized before any action runs.
 */
package com.torrotix.ds.subsys.deploy.runtime;

import com.torrotix.ds.persistence.database.DBOperation;
import com.torrotix.ds.persistence.database.DBOperator;
import com.torrotix.ds.persistence.database.DBOperatorLookup;
import com.torrotix.ds.persistence.database.UDTxManagerReference;
import com.torrotix.ds.subsys.process.property_context.SecurePropMap;

import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.UUID;

import org.hibernate.FlushMode;
import org.hibernate.Session;

/**
 * Processes component process requests by running a series of actions, represented by
 * instances of {@link ComponentProcessAction}s, inside a database transaction.
 *
 * <p>Provides both a direct-execution and a retrying API for running the actions.
 */
public class ComponentProcessRequestProcessor {

   /**
    * Represents a single logical operation on a component process request.
    */
   public static abstract class ComponentProcessAction {
      /**
       * Package-private constructor, so only classes in this package can define new action types.
       */
      ComponentProcessAction() {}
   }


   /**
    * Action that creates a process request from the given spec and starts it.
    */
   public static class CreateAndStartAction extends ComponentProcessAction {

      private final ComponentProcessRequestSpec spec;


      public CreateAndStartAction(ComponentProcessRequestSpec spec) {
         this.spec = spec;
         Objects.requireNonNull(spec);
      }


      public ComponentProcessRequestSpec getSpec() {
         return spec;
      }
   }


   /**
    * Action that completes an approval step for the specified process request.
    */
   public static class ApprovalCompleteAction extends ComponentProcessAction {

      private final UUID requestId;
      /**
       * A private copy of the caller's map, which stays empty when null is passed; the getter
       * returns this mutable copy.
       */
      private final Map<String, String> externalSecrets = new HashMap<>();


      public ApprovalCompleteAction(UUID requestId) {
         this(requestId, null);
      }


      public ApprovalCompleteAction(UUID requestId, Map<String, String> externalSecrets) {
         this.requestId = requestId;
         Objects.requireNonNull(requestId);
         if (externalSecrets != null) {
            this.externalSecrets.putAll(externalSecrets);
         }
      }


      public UUID getRequestId() {
         return requestId;
      }


      public Map<String, String> getExternalSecrets() {
         return externalSecrets;
      }
   }


   /**
    * Action that completes an external approval for the specified process request. Secret values
    * are kept in a {@link SecurePropMap}.
    */
   public static class ExternalApprovalCompleteAction extends ComponentProcessAction {

      private final UUID requestId;
      private final UUID externalApprovalProcessRequestId;
      final SecurePropMap externalSecrets;


      public ExternalApprovalCompleteAction(UUID requestId,
            UUID externalApprovalProcessRequestId) {
         this(requestId, externalApprovalProcessRequestId, null);
      }


      public ExternalApprovalCompleteAction(UUID requestId,
            UUID externalApprovalProcessRequestId,
            SecurePropMap externalSecrets) {
         this.requestId = requestId;
         Objects.requireNonNull(requestId);
         this.externalApprovalProcessRequestId = externalApprovalProcessRequestId;
         Objects.requireNonNull(externalApprovalProcessRequestId);
         // Always a new SecurePropMap filled from the source's inner map, so later changes to the
         // caller's map do not reach the action, and null leaves it empty.
         this.externalSecrets = new SecurePropMap();
         if (externalSecrets != null) {
            this.externalSecrets.putAll(externalSecrets.getUnmodifiableInsecureInnerMap());
         }
      }


      public UUID getRequestId() {
         return requestId;
      }


      public UUID getExternalApprovalProcessRequestId() {
         return externalApprovalProcessRequestId;
      }


      public SecurePropMap getExternalSecrets() {
         return externalSecrets;
      }
   }


   private final ComponentProcessRequestActionProcessor processor;
   private final DBOperator dbOperator;
   private final UDTxManagerReference txman;


   /**
    * Default wiring uses a new action processor, the shared DB operator and the singleton
    * transaction manager reference.
    */
   public ComponentProcessRequestProcessor() {
      this(new ComponentProcessRequestActionProcessor(),
            DBOperatorLookup.getDBOperator(),
            UDTxManagerReference.INSTANCE);
   }


   /**
    * Package-private so the collaborators can be injected; all three are required.
    */
   ComponentProcessRequestProcessor(ComponentProcessRequestActionProcessor processor,
            DBOperator dbOperator,
            UDTxManagerReference txman) {
      this.processor = processor;
      Objects.requireNonNull(processor);
      this.dbOperator = dbOperator;
      Objects.requireNonNull(dbOperator);
      this.txman = txman;
      Objects.requireNonNull(txman);
   }


   /**
    * Runs the specified actions in the current transaction without retrying. Success work is
    * queued for after commit; failure work runs when an action throws.
    */
   public void runWithoutRetry(Collection<? extends ComponentProcessAction> actions)
            throws Exception {
      // A one-element array lets the finally-work lambda see a throwable that is set later in the
      // catch block.
      Throwable[] cause = new Throwable[1];

      ComponentProcessRequestActionProcessor.TxState txState = processor.initTxState(txman);
      // Both hooks are queued before any action runs, so they are in place even if the first
      // action throws. Success work is deferred until the transaction commits.
      txman.queuePostCommitWork(txState::doSuccessWork);
      // The finally hook runs failure work only when an action threw, and passes it the recorded
      // cause.
      txman.queueFinallyWork(() -> { if (cause[0] != null) txState.doFailWork(cause[0]); });

      Session session = txman.getSession();
      try {
         runActions(session, actions);
      }
      catch (Throwable t) {
         cause[0] = t;
         // Rethrown after recording, so the caller still sees the original failure.
         throw t;
      }
   }


   /**
    * Runs the specified actions through the database operator, which handles retrying them.
    */
   public void runWithRetry(Collection<? extends ComponentProcessAction> actions) {
      // No value is passed as the first argument, and syncUninterruptibly blocks the caller until
      // the operation completes.
      dbOperator.runSync(null, txContext -> {runInTxContext(txContext, actions);}).syncUninterruptibly();
   }

   public void runInTxContext(DBOperation.TxContext txContext, Collection<? extends ComponentProcessAction> actions)
         throws Exception {
      // Must precede runActions, because the processor needs its transaction state before handling
      // any action.
      processor.initTxState(txContext);
      Session session = txContext.getSession();

      runActions(session, actions);
   }

   private void runActions(Session session, Collection<? extends ComponentProcessAction> actions)
         throws Exception {
      // disable automatic flushing while the actions run, restoring the previous mode afterwards
      FlushMode oldMode = session.getHibernateFlushMode();
      // In MANUAL mode Hibernate flushes only when flush is called explicitly, so no automatic
      // flush happens between actions. Actions run in the collection's iteration order, and the
      // first one that throws stops the rest.
      session.setHibernateFlushMode(FlushMode.MANUAL);
      try {
         for (ComponentProcessAction action : actions) {
            processor.process(action);
         }
      }
      finally {
         // Restored in finally, so the session gets back the caller's flush mode even when an
         // action fails.
         session.setHibernateFlushMode(oldMode);
      }
   }
}
