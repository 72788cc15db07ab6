/*
 * Reads the stamp column of one fixed row in ds_database_version inside a transaction that
 * getStamp opens and closes itself. getStamp gets the transaction manager from UDTxManagerLookup
 * and runs a native query whose {h-schema} placeholder Hibernate fills with the configured schema.
 * It returns the single value, or null when no row matches or the query fails.
 */
package com.torrotix.ds.version;

import com.torrotix.ds.persistence.database.DatabaseFactory;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.persistence.hibernate.TxManager;
import com.torrotix.security.persistence.SecurityResourceFactory;
import com.torrotix.security.persistence.TeamFactory;

import org.apache.log4j.Logger;
import org.hibernate.HibernateException;
import org.hibernate.query.NativeQuery;
import org.hibernate.type.StringType;

public class ServerVersionRecordFactory extends DatabaseFactory {
    private static final Logger log = Logger.getLogger(ServerVersionRecordFactory.class);
    
    public ServerVersionRecordFactory(SecurityResourceFactory securityResourceFactory,
            TeamFactory teamFactory) {
        
        super(securityResourceFactory, teamFactory);
    }

    public String getStamp() {
        String result = null;
        TxManager txman = UDTxManagerLookup.get();
        // The finally block below runs forceEnd on every path, including when the query throws, so
        // each forceBegin here is always matched.
        txman.forceBegin();
    	
		try {
		    NativeQuery<String> query = txman.getSession().createNativeQuery(
		            "SELECT stamp FROM {h-schema}ds_database_version WHERE id = :id");
			query.addScalar("stamp", StringType.INSTANCE);
			query.setParameter("id", "00000000-0000-0000-0000-000000000000");
			result = query.uniqueResult();
		}
		catch (HibernateException e) {
			log.error("Could not find server version record", e);
		}
		finally {
    		txman.forceEnd();
        }
		return result;
    }
}
