/*
 * Builds the codestation service for the configured provider, using the same codestation.provider
 * test as the blob store factory. A CodestationServiceImpl is always created first and then
 * wrapped: in the S3 service, with the artifact set and blob managers, when the provider is s3,
 * and otherwise in the UCD service.
 */
package com.torrotix.ds.repl.codestation.s3;

import com.ibm.uclab.csrepl.asm.ArtifactSetManager;
import com.ibm.uclab.csrepl.bm.BlobManager;
import com.ibm.uclab.csrepl.codestation.CodestationService;
import com.ibm.uclab.csrepl.codestation.CodestationServiceImpl;
import com.torrotix.commons.util.SortedProperties;
import com.torrotix.ds.repl.codestation.CodestationServiceS3;
import com.torrotix.ds.repl.codestation.CodestationServiceUCD;

import java.io.File;

public class CodestationServiceFactory {
    public static CodestationService fromProps(SortedProperties props, ArtifactSetManager artifactSetManager, BlobManager blobManager, File stageDir) {
        boolean codestationS3 = props.getProperty("codestation.provider", "internal").trim().toLowerCase().equals("s3");
        CodestationService cs = new CodestationServiceImpl(artifactSetManager, blobManager, stageDir);
        if (!codestationS3) {
            cs = new CodestationServiceUCD(cs);
        }
        else /* codestationS3 */ {
            cs = new CodestationServiceS3(artifactSetManager, blobManager, cs);
        }
        return cs;
    }
}
