/*
 * Checks that a list of versions can be merged and derives what the merge needs: the common
 * packageManifest.xml format and whether the result is FULL. Both public methods throw
 * TranslatableException on the first version that breaks a rule. Manifests are read from
 * codestation and parsed with a parser from the factory.
 */
package com.torrotix.ds.zos;

import com.ibm.uclab.csrepl.codestation.CodestationInputStream;
import com.ibm.uclab.csrepl.codestation.CodestationService;
import com.ibm.uclab.csrepl.codestation.CodestationServiceLookup;
import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.web.cli.rest.zos.ZOSPackageXmlParser;

import java.io.IOException;
import java.util.List;

import javax.xml.parsers.ParserConfigurationException;

import org.xml.sax.SAXException;

public class VersionMergerManifestVersionDetector {

    private final List<Version> versions;
    private final CodestationService cs;
    private final PackageParserFactory ppf;

    /**
     * Creates a new parser for every version read, so no parser state is shared between manifests.
     */
    static class PackageParserFactory {
        public ZOSPackageXmlParser create() {
            return new ZOSPackageXmlParser();
        }
    }

    public VersionMergerManifestVersionDetector(List<Version> versions) {
        this(versions, CodestationServiceLookup.get(), new PackageParserFactory());
    }

    /**
     * getClass() rejects null arguments at construction with NullPointerException.
     */
    VersionMergerManifestVersionDetector(List<Version> versions, CodestationService cs,
            PackageParserFactory ppf) {
        this.versions = versions;
        versions.getClass();
        this.ppf = ppf;
        ppf.getClass();
        this.cs = cs;
        cs.getClass();
    }

    /**
     * Returns the format shared by all versions, or null for an empty list. It throws on the first
     * version without a manifest or whose format differs from the first one read.
     */
    public ZOSComponentVersionsUtils.ManifestVersion getMergePackageManifestVersion() throws IOException,
            ParserConfigurationException, SAXException {
        ZOSComponentVersionsUtils.ManifestVersion result = null;
        for ( Version version : versions ) {
            ZOSComponentVersionsUtils.ManifestVersion cur = getManifestVersionFromCS(version);
            if ( null == cur ) {
                throw new TranslatableException("Only version containing packageManifest.xml can be merged. "
                        + "Version %s does not contain a packageManifest.xml", version.getName());
            }
            else if (null == result) {
                result = cur;
            }
            else if (result != cur) {
                throw new TranslatableException("All versions being merged must have the same "
                        + "version for packageManifest.xml.");
            }
        }
        return result;
    }

    /**
     * Returns true if any version is FULL. The loop keeps going after a FULL version, so every
     * version is still checked for codestation storage.
     */
    public boolean isFullVersionMerge() {
        boolean useFullType = false;
        for ( Version version : versions ) {
            if (version.getType() == Version.VersionType.FULL) {
                useFullType = true;
            }
            if (!"CODESTATION".equalsIgnoreCase(
                    version.getComponentPropSheet().getPropValue("ucd.repository.type")) ) {
                throw new TranslatableException("Only versions stored in server codestation can "
                        + "be merged. Version %s is not stored in server codestation. ",
                        version.getName());
            }
        }
        return useFullType;
    }

    private ZOSComponentVersionsUtils.ManifestVersion getManifestVersionFromCS(Version version)
        throws IOException, ParserConfigurationException, SAXException {
        ZOSComponentVersionsUtils.ManifestVersion result = null;
        // A null stream means the version has no packageManifest.xml; the method then returns
        // null, which the caller rejects.
        CodestationInputStream is = cs.openFile(version.getId(), "packageManifest.xml");
        if (null != is) {
            try {
                ZOSPackageXmlParser parser = ppf.create();
                parser.parse(is);
                result = parser.getManifestVersion();
            }
            finally {
                is.close();
            }
        }

        return result;
    }

}
