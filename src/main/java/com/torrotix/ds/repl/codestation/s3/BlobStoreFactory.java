/*
 * Chooses the blob store from configuration. The codestation.provider property, trimmed and
 * lower-cased, selects S3 only when it equals s3. Anything else, including the default internal,
 * selects the local store in blobDir.
 */
package com.torrotix.ds.repl.codestation.s3;

import com.ibm.uclab.csrepl.blobstore.BlobStore;
import com.ibm.uclab.csrepl.blobstore.BlobStoreImpl;
import com.ibm.uclab.csrepl.blobstore.BlobStoreOptions;
import com.torrotix.commons.util.SortedProperties;

import java.io.File;
import java.security.GeneralSecurityException;

import org.apache.log4j.Logger;

public class BlobStoreFactory {
    private static final Logger log = Logger.getLogger(BlobStoreFactory.class);

    public static BlobStore fromProps(File blobDir, SortedProperties props, SortedProperties securedProps) throws GeneralSecurityException {
        boolean codestationS3 = props.getProperty("codestation.provider", "internal").trim().toLowerCase().equals("s3"); 
        BlobStore store;
        if (!codestationS3) {
            BlobStoreOptions options = new BlobStoreOptions();
            // The local store is built with this option set to false.
            options.setOpenSetsLastModified(false);
            store = new BlobStoreImpl(blobDir, options);
        }   
        else {
            log.info("Codestation provider: S3");
            SortedProperties allProps = new SortedProperties();
            allProps.putAll(props);
            // Secured properties are added last, so on a duplicate key their value replaces the
            // plain one.
            allProps.putAll(securedProps);
            S3Config options = S3Config.fromProperties(allProps);
            store = new BlobStoreS3(blobDir, options);
        }
        return store;
    }
}
