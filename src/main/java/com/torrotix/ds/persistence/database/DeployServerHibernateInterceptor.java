/*
 * Hooks into Hibernate's session events to check permissions before deletes, stamp modification
 * times on HasLastModified entities when they are saved or flushed dirty, and optionally append a
 * DB2 REOPT optimization guideline to every prepared SQL string. Hibernate calls onDelete, onSave
 * and onFlushDirty with the entity's property state arrays. The timestamp is written into those
 * arrays, and returning true tells Hibernate the state was changed. No instance state is kept; the
 * only setting is a system property read once at class load.
 */
package com.torrotix.ds.persistence.database;

import com.torrotix.ds.security.UDSecured;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.HasLastModified;
import com.torrotix.ds.subsys.deploy.config.application_process.ApplicationProcess;
import com.torrotix.ds.subsys.deploy.config.component_process.ComponentProcess;

import java.io.Serializable;

import org.apache.log4j.Logger;
import org.hibernate.EmptyInterceptor;
import org.hibernate.type.Type;

/**
 * An interceptor that enforces role based security for delete operations, stamps the
 * last modified properties of entities on save and flush, and can append a DB2 REOPT
 * guideline to prepared statements.
 * 
 * @see org.hibernate.EmptyInterceptor
 */
public class DeployServerHibernateInterceptor 
extends EmptyInterceptor {

    private static final long serialVersionUID = 1L;
    
    private static final Logger log = Logger.getLogger(DeployServerHibernateInterceptor.class);
    
    // system property to add REOPT ALWAYS to all prepared statements,
    // passed to DB2 as an optimization guideline inside a comment
    private static final boolean db2AddReoptAlways = Boolean.valueOf(
            System.getProperty(
                    "com.torrotix.ds.persistence.database.DeployServerHibernateInterceptor.db2AddReoptAlways", 
                    "false") 
                .trim());
    
    /**
     * This is called before an object is deleted.
     * @see org.hibernate.EmptyInterceptor#onDelete(java.lang.Object, java.io.Serializable, java.lang.Object[], java.lang.String[], org.hibernate.type.Type[])
     */
    public void onDelete(Object entity, Serializable id,
            Object[] state, String[] propertyNames, Type[] types) {
        
        // Runs before Hibernate deletes the row, so any exception thrown by the permission check
        // propagates out of the delete. Entities that are not UDSecured are never checked.
        assertDelete(entity);
    }
    
    @Override
    public boolean onFlushDirty(Object entity, Serializable id,
            Object[] currentState, Object[] previousState,
            String[] propertyNames, Type[] types) {
        
        // Returns true for every HasLastModified entity, even one with no lastModified or
        // modifiedDate property, so Hibernate treats currentState as modified.
        boolean result= false;
        
        if (entity instanceof HasLastModified) {
            String type= entity.getClass().getSimpleName();
            
            updateLastModified(type, "flush-dirty", currentState, propertyNames);
            
            result= true;
        }
        
        return result;
    }
    
    /**
     * This is called before an object is saved.
     * @see org.hibernate.EmptyInterceptor#onSave(java.lang.Object, java.io.Serializable, java.lang.Object[], java.lang.String[], org.hibernate.type.Type[])
     */
    public boolean onSave(Object entity, Serializable id,
            Object[] state, String[] propertyNames, Type[] types) {

        // Same rule as onFlushDirty, applied when an entity is first saved so it starts with a
        // timestamp.
        boolean result= false;
        
        if (entity instanceof HasLastModified) {
            String type= entity.getClass().getSimpleName();
            
            updateLastModified(type, "save", state, propertyNames);
            
            result= true;
        }
        
        
        return result;
    }
    
    
    public String onPrepareStatement(String sql) {
        // The guideline goes inside a SQL comment, where DB2 reads it as an optimization
        // guideline. Statements that already contain OPTGUIDELINES are left unchanged so no second
        // guideline is appended. With the property off, sql is returned as given.
        if (db2AddReoptAlways 
                && !sql.contains("OPTGUIDELINES")) {
            sql += " /* <OPTGUIDELINES><REOPT VALUE='ALWAYS'/></OPTGUIDELINES> */";
        }
        
        return sql;
    }

    private void assertDelete(Object entity) {
        //check that it is secured
        if ( (entity instanceof UDSecured) && 
                (null != UserLookup.getUser()) ) {
            // Checks apply only when a current user is set, so a delete with no user in context
            // skips authorization entirely.
            UDSecured secured = (UDSecured) entity;
            // processes are checked against their owning application or component (or template)
            if (entity instanceof ApplicationProcess) {
                // Processes are checked for Manage Processes on their owner. A null application id
                // means the process belongs to a template, so the template is checked instead; the
                // component branch below follows the same rule.
                ApplicationProcess process= (ApplicationProcess) entity;
                
                if (process.getApplicationId() != null) {
                    process.getApplication().assertAction("Manage Processes");
                }
                else {
                    process.getApplicationTemplate().assertAction(
                            "Manage Processes");
                }
            }
            else if (entity instanceof ComponentProcess) {
                ComponentProcess process= (ComponentProcess) entity;
                
                if (process.getComponentId() != null) {
                    process.getComponent().assertAction("Manage Processes");
                }
                else {
                    process.getComponentTemplate().assertAction(
                            "Manage Processes");
                }
            }
            else {
                //assert delete permission
                secured.assertAction("Delete");
            }
        }
    }
    
    /**
     * state and propertyNames are parallel arrays supplied by Hibernate. Each property named
     * lastModified or modifiedDate is replaced in place with the current time in epoch
     * milliseconds, boxed as a Long.
     */
    private void updateLastModified(String entityType, String event, Object[] state, String[] propertyNames) {
        for (int i= 0; i < state.length; i++) {
            String property= propertyNames[i];
            
            if ("lastModified".equals(property) || "modifiedDate".equals(property)) {
                long value= System.currentTimeMillis();
                
                state[i]= value;
                
                if (log.isTraceEnabled()) {
                    log.trace(String.format("Setting last modified date: event=%s entity=%s property=%s value=%d", event, entityType, property, value));
                }
            }
        }
    }
}
