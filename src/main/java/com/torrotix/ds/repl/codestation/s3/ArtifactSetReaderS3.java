/*
 * Artifact-set reader whose aggregate reader is the S3 variant; initReader builds it on the first
 * call only and reuses it afterwards, passing the manager, blob manager, set id and filter held by
 * the superclass.
 */
package com.torrotix.ds.repl.codestation.s3;

import com.ibm.uclab.csrepl.asm.ArtifactSetManager;
import com.ibm.uclab.csrepl.bm.BlobManager;
import com.ibm.uclab.csrepl.codestation.ArtifactSetReaderImpl;
import com.ibm.uclab.csrepl.codestation.Filter;

import java.io.IOException;
import java.util.UUID;

public class ArtifactSetReaderS3 extends ArtifactSetReaderImpl {
     public ArtifactSetReaderS3(
               ArtifactSetManager artifactSetManager, 
               BlobManager blobManager, 
               UUID artifactSetId, 
               Filter filter) throws IOException {
          super(artifactSetManager, blobManager, artifactSetId, filter);
     }
     
     @Override
     protected void initReader() throws IOException {
          if (reader == null)
               reader = new AggregateReaderS3(artifactSetManager, blobManager, artifactSetId, filter);
     }
}
