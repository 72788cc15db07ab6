/*
 * Builds JavaPackageUploader instances that share one set of service collaborators, while each
 * uploader carries its own package name and input stream. The factory is built once with all
 * collaborators, and create is called once per upload to bind them to that request's data.
 */
package com.torrotix.ds.web.cli.rest.deploy;

import com.ibm.uclab.csrepl.codestation.CodestationService;
import com.torrotix.commons.util.nio.FilesWrapper;
import com.torrotix.ds.subsys.deploy.java.JavaPackageFactory;
import com.torrotix.jpackfp.JavaPackageFingerprinter;
import com.torrotix.persistence.hibernate.TxManagerReference;

import java.io.InputStream;
import java.util.Objects;

class JavaPackageUploaderFactory {
    private final JavaPackageFactory javaPackageFactory;
    private final CodestationService codestationService;
    private final JavaPackageFingerprinter fingerprinter;
    private final TxManagerReference txman;
    private final FilesWrapper filesWrapper;
    private final JavaPackageResponseFactory responseFactory;

    JavaPackageUploaderFactory(JavaPackageFactory javaPackageFactory, CodestationService codestationService,
            JavaPackageFingerprinter fingerprinter, TxManagerReference txman, FilesWrapper filesWrapper,
            JavaPackageResponseFactory responseFactory) {
        // Every collaborator is checked with requireNonNull, so a missing dependency fails when
        // the factory is built rather than partway through an upload.
        this.javaPackageFactory = Objects.requireNonNull(javaPackageFactory);
        this.codestationService = Objects.requireNonNull(codestationService);
        this.fingerprinter = Objects.requireNonNull(fingerprinter);
        this.txman = Objects.requireNonNull(txman);
        this.filesWrapper = Objects.requireNonNull(filesWrapper);
        this.responseFactory = Objects.requireNonNull(responseFactory);
    }

    /**
     * Neither argument is checked here; the stream is handed over unread, and the uploader takes
     * it from there.
     */
    JavaPackageUploader create(String packageName, InputStream in) {
        return new JavaPackageUploader(javaPackageFactory, codestationService, fingerprinter, txman,
                filesWrapper, responseFactory, packageName, in);
    }

}
