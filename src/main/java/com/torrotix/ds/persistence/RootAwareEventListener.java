/*
 * A Hibernate persist and flush listener that advances the optimistic version of a root entity
 * whenever one of its RootAware children is persisted, updated or deleted. onPersist and
 * onFlushEntity decide whether the child changed and pass its root to incrementRootVersion. That
 * method locks the root with OPTIMISTIC_FORCE_INCREMENT unless the root is deleted, read-only,
 * immutable or already dirty. When the root's entry has no loaded state,
 * setEntryLoadedStateFromDatabase first fills it from a database snapshot, so the dirty check has
 * something to compare against.
 */
package com.torrotix.ds.persistence;

import java.util.Map;

import org.hibernate.HibernateException;
import org.hibernate.LockMode;
import org.hibernate.engine.spi.EntityEntry;
import org.hibernate.engine.spi.Status;
import org.hibernate.event.spi.AbstractEvent;
import org.hibernate.event.spi.EventSource;
import org.hibernate.event.spi.FlushEntityEvent;
import org.hibernate.event.spi.FlushEntityEventListener;
import org.hibernate.event.spi.PersistEvent;
import org.hibernate.event.spi.PersistEventListener;
import org.hibernate.persister.entity.EntityPersister;
import org.hibernate.proxy.HibernateProxy;
import org.hibernate.proxy.LazyInitializer;
import org.hibernate.tuple.NonIdentifierAttribute;
import org.hibernate.tuple.entity.EntityMetamodel;
import org.hibernate.type.Type;

public class RootAwareEventListener
implements FlushEntityEventListener,
PersistEventListener  {

  private static final long serialVersionUID = 1L;

  @Override
  public void onPersist(PersistEvent event) throws HibernateException {
    Object entity = event.getObject();
    // Every newly persisted child bumps its root with no dirty check, because adding a child is
    // itself a change to the root's aggregate.
    if (entity instanceof RootAware<?>) {
      RootAware<?> rootAware = (RootAware<?>)entity;
      Object root = rootAware.getRootEntity();
      incrementRootVersion(event, root);
    }
  }

  @Override
  public void onPersist(PersistEvent event, @SuppressWarnings("rawtypes") Map createdAlready) throws HibernateException {
    // The cascade form receives a map of entities already persisted in the operation; it is
    // handled the same way and the map is ignored.
    onPersist(event);
  }

  @Override
  public void onFlushEntity(FlushEntityEvent event) throws HibernateException {
    Object entity = event.getEntity();
    if (!(entity instanceof RootAware<?>)) {
      return;
    }
    
    EntityEntry entry = event.getEntityEntry();
    // Only entries that Hibernate says need a dirty check are considered. A deleted child counts
    // as a change even when none of its properties differ.
    if (entry.requiresDirtyCheck(entity)
        && (isUpdated(event) || isDeleted(event))) {
      Object root = ((RootAware<?>)entity).getRootEntity();
      incrementRootVersion(event, root);
    }
  }

  private boolean isUpdated(FlushEntityEvent event) {
    EntityEntry entry = event.getEntityEntry();
    Object entity = event.getEntity();
    EntityPersister persister = entry.getPersister();
    Object[] values = event.getPropertyValues();
    EventSource session = event.getSession();

    final int[] dirtyProperties;
    // The comparison follows a fixed preference: a database snapshot attached to the event first,
    // then the entry's loaded state, and a fresh database snapshot only as a last resort.
    if (event.hasDatabaseSnapshot()) {
      dirtyProperties = persister.findModified(
          event.getDatabaseSnapshot(), values, entity, session);
    }
    else {
      Object[] loadedState;
      if ((loadedState = entry.getLoadedState()) != null) {
        dirtyProperties = persister.findDirty(values, loadedState, entity, session);
      }
      else {
        loadedState = persister.getDatabaseSnapshot( entry.getId(), session );
        dirtyProperties = persister.findDirty(values, loadedState, entity, session);
      }
    }

    // findModified and findDirty return null when no property differs, so any non-null array means
    // at least one property changed.
    return dirtyProperties != null;
  }

  private boolean isDeleted(FlushEntityEvent event) {
    return event.getEntityEntry().getStatus() == Status.DELETED;
  }

  private void incrementRootVersion(AbstractEvent event, Object root) {
    EventSource session = event.getSession();
    // An initialized proxy is replaced by its real instance so the persistence context lookup
    // below can find that instance; an uninitialized proxy is passed on unchanged.
    if (root instanceof HibernateProxy) {
      LazyInitializer initializer = ((HibernateProxy)root).getHibernateLazyInitializer();
      if (!initializer.isUninitialized()) {
        root = initializer.getImplementation();
      }
    }
    EntityEntry entry = session.getPersistenceContext().getEntry(root);
    // A root with no entry in this session's persistence context is force-incremented without any
    // dirty check.
    if (entry == null) {
      session.lock(root, LockMode.OPTIMISTIC_FORCE_INCREMENT);
      return;
    }

    Object[] loadedState = entry.getLoadedState();
    if (loadedState != null) {
      Status status = entry.getStatus();
      // A deleted root gets no bump, and a root that is already dirty is left to its own pending
      // update.
      if (status != Status.DELETED
          && !isDirty(session, root, entry)) {
        session.lock(root, LockMode.OPTIMISTIC_FORCE_INCREMENT);
      }
      return;
    }
    else if (entry.isReadOnly()
        || !entry.getPersister().isMutable()) {
      return;
    }

    // The entry has no loaded state to compare with, so it is rebuilt from the database before the
    // same dirty check is applied.
    setEntryLoadedStateFromDatabase(session, root, entry);
    if (!isDirty(session, root, entry)) {
      session.lock(root, LockMode.OPTIMISTIC_FORCE_INCREMENT);
    }
    return;
  }

  /**
   * Set the loaded state of the entry by reading the database.
   * After copying from the database snapshot to the passed Entity,
   * the entity is restored to the "current" state.
   *
   * @param session - the hibernate session.
   * @param root - the root entity being checked and the one to manipulate.
   * @param entry - the loaded state entry being updated.
   */
  private void setEntryLoadedStateFromDatabase(EventSource session, Object root, EntityEntry entry) {
    
    EntityPersister persister = entry.getPersister();
    Status currentStatus = entry.getStatus();
    // The entity's values are captured before anything changes, so they can be put back exactly as
    // they were at the end.
    Object[] currentState = persister.getPropertyValues(root);
    Object[] databaseState = persister.getDatabaseSnapshot(entry.getId(), session);

    // The Status object is dependent on the readOnly state retrieved from the prior setReadOnly() call.
    // Therefore, call setReadOnly() before changing the status.
    //
    // Entity typed values in the database snapshot are not resolved; they remain their foreign key.
    // Therefore, the resolve operation has to be handled manually.
    EntityMetamodel model = persister.getEntityMetamodel();
    // Attribute i lines up with snapshot slot i. Only entity-typed associations are replaced by
    // their resolved instances; all other snapshot values stay as read.
    NonIdentifierAttribute[] atts = model.getProperties();
    for (int i = 0;  i < atts.length; i++) {
      NonIdentifierAttribute att = atts[i];
      Type type = att.getType();
      if (type.isAssociationType()
          && type.isEntityType()) {
        databaseState[i] = type.resolve(databaseState[i], session, root);
      }
    }

    // Turning read-only on and then off makes the entry take the entity's current property values,
    // which are now the database values, as its new loaded state.
    entry.setReadOnly(true, root);
    persister.setPropertyValues(root, databaseState);
    entry.setReadOnly(false, root);

    // reset to edited state.
    entry.setStatus(currentStatus);
    // Restoring the captured values leaves the entity as it was, while its entry now holds the
    // stored state, so isDirty compares the in-memory edits against the database.
    persister.setPropertyValues(root, currentState);
  }

  private boolean isDirty(EventSource session, Object entity, EntityEntry entry) {
    EntityPersister persister = entry.getPersister();
    Object[] values = persister.getPropertyValues(entity);
    Object[] loadedState = entry.getLoadedState();
    // A null result means no property differs, the same convention used in isUpdated.
    int[] dirtyProperties = persister.findDirty(values, loadedState, entity, session);
    return dirtyProperties != null;
  }

}
