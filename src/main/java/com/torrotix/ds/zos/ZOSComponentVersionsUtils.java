/*
 * Supports z/OS component versions: it stores a version's package manifest or package zip in
 * CodeStation, reads manifest metadata back, and analyses the metadata-only entries that describe
 * datasets, PDS members, sequential datasets and USS files. A shared set of path helpers derives
 * the container name, member name, _DELETE marker, current-directory placeholder and trimmed
 * qualifiers from a meta path, and every higher-level routine relies on them. Version analysis
 * pulls each version's metadata through VersionArtifactService. It then filters a desired
 * inventory down to the versions that contribute new artifacts, compares two sets of versions,
 * lists the artifacts under a path for a snapshot browser, or searches a manifest for a file name.
 * Comparison results are Jettison JSON rows with name, value1/value2 or versions1/versions2, and a
 * different flag.
 */
package com.torrotix.ds.zos;

import com.google.common.collect.MapDifference;
import com.google.common.collect.MapDifference.ValueDifference;
import com.google.common.collect.Maps;
import com.ibm.uclab.csrepl.codestation.ArtifactSetBuilder;
import com.ibm.uclab.csrepl.codestation.CodestationInputStream;
import com.ibm.uclab.csrepl.codestation.CodestationService;
import com.ibm.uclab.csrepl.codestation.CodestationServiceLookup;
import com.ibm.uclab.csrepl.codestation.FileMetadata;
import com.ibm.uclab.csrepl.codestation.FileMetadata.Type;
import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.inventory.DeployInventoryFactory;
import com.torrotix.air.inventory.domain.DesiredInventoryEntry;
import com.torrotix.air.inventory.domain.ResourceInventoryEntry;
import com.torrotix.air.property.prop_def.PropDef;
import com.torrotix.air.property.prop_sheet.PropSheet;
import com.torrotix.air.property.prop_sheet_def.PropSheetDef;
import com.torrotix.commons.service.ServiceRegistry;
import com.torrotix.commons.webext.util.JSONOutputType;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.security.UserLookup;
import com.torrotix.ds.subsys.deploy.config.Component;
import com.torrotix.ds.subsys.deploy.config.Version;
import com.torrotix.ds.subsys.deploy.config.VersionFactory;
import com.torrotix.ds.subsys.deploy.config.environment.Environment;
import com.torrotix.ds.subsys.deploy.repo.vfs.VersionArtifactService;
import com.torrotix.ds.subsys.resource.domain.Resource;
import com.torrotix.ds.web.cli.rest.zos.ZOSPackageXmlParser;
import com.torrotix.ds.web.rest.config.ComponentResource;
import com.torrotix.ds.web.util.Validation;
import com.torrotix.security.SecurityUser;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;

import javax.xml.parsers.ParserConfigurationException;

import org.apache.commons.lang.StringUtils;
import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;
import org.xml.sax.SAXException;

/**
 * This util class provides low level support for the z/OS workflows
 *
 */
public class ZOSComponentVersionsUtils {

    /**
     * Logger for user attributes whose values cannot be read in extractPropertiesFromFileMetadata,
     * and for manifests that cannot be opened during a file search.
     */
    private static final Logger log = Logger.getLogger(ZOSComponentVersionsUtils.class);

    public enum ManifestVersion {
        v1_0, v2_0
    }

    /**
     * Type of the container in the z/OS artifact referenced in the
     * zosContainerType property
     */
    public static final String ZOS_SEQUENTIAL_DATASET_TYPE = "sequential";
    /**
     * Compared case-insensitively with getZosContainerType(). Members of a container of this type
     * display as USS files in getDisplayZosAtifactType, and a directory of this type is listed
     * only at the top level of the snapshot browser.
     */
    public static final String ZOS_USS_DIRECTORY_TYPE = "directory";
    /**
     * Container type carried by USS files themselves. Such files skip qualifier trimming in
     * considerArtifactsNameOnly, are tracked in their own map there, and are named by their whole
     * path in getZosArtifactName.
     */
    public static final String ZOS_USS_FILE_TYPE = "file";
    /**
     * Members of a container with this type display as GENERIC ARTIFACT and get no ADD or DELETE
     * action in their display type.
     */
    public static final String ZOS_GENERIC_TYPE = "GENERIC";

    /**
     * Type of the file in the z/OS artifact
     */
    public static final String ZOS_PDS_MEMBER_TYPE = "PDS MEMBER";
    /**
     * Container type spelled without a space; isDatasetContainer counts it as a dataset, together
     * with PDS and sequential.
     */
    public static final String ZOS_PDS_CONTAINER_MEMBER_TYPE = "PDSMEMBER";
    public static final String ZOS_GENERIC_MEMBER_TYPE = "GENERIC ARTIFACT";

    /**
     * Actions (DELETE/ADD) recognized by zDeploy
     */
    public static final String ZOS_DEPLOY_DELETE_ACTION = "DELETE";
    /**
     * Action reported by getZosArtifactAction for anything that isZosDeletedArtifact does not
     * flag.
     */
    public static final String ZOS_DEPLOY_ADD_ACTION = "ADD";

    /**
     * Suffix appended to a meta path to mark an artifact that must be deleted.
     */
    public static final String DELETE_CONTAINER_PATH_SUFFIX = "_DELETE";

    /**
     * Audit tag property name that indicates the action that UCD/zDeploy should
     * perform for files and directories.
     */
    public static final String ZOS_DEPLOY_TYPE_KEY = "zosDeployType";

    /**
     * Default type of container used when a container has no type set.
     */
    public static final String ZOS_DEFAULT_CONTAINER_TYPE = "PDS";

    /**
     * Currently directory user defined for USS, it should be . If the user define a USS
     * place holder to . directly, we should use a place holder at UCD and then convert a display name in UCD
     */
    public static final String ZOS_USS_CURRENTLY_DIRECTORY_PLACEHOLDER = "CURRENT_DIRECTORY_PLACEHOLDER";

    /**
     * Currently directory user defined for USS
     */
    public static final String ZOS_USS_CURRENTLY_DIRECTORY = ".";

    /**
     * Name of the package manifest file
     */
    public static final String ZOS_VERSION_PACKAGE_FILE_NAME = "packageManifest.xml";

    public static final String ZOS_VERSION_PACKAGE_FILE_PREFIX = "packageManifest";

    public static final String ZOS_VERSION_PACKAGE_ZIP_FILE_PREFIX = "package";

    /**
     * Name under which the uploaded package zip is stored in CodeStation, and the file name that
     * getPackageZipFile resolves inside a base directory.
     */
    public static final String ZOS_VERSION_PACKAGE_ZIP_FILE_NAME = "package.zip";
    
    /**
     * zOS version property to identify merged versions from another versions.
     */
    public static final String ZOS_VERSION_MERGED = 
            "ucd.version.ismerged";
    
    
    public static final String ZOS_VERSION_MERGED_FROM_VERSIONS = 
            "ucd.version.mergefromversions";
    
    public static final String ZOS_VERSION_MERGED_DEFAULT_VALUE  = 
    		"FALSE";
    
    /**
     * zOS component version property to identify an artifact comes 
     * from a specific version.
     */
    public static final String ARTIFACT_FROM_VERSION_ID = 
            "SYS.from.versionid";
    
    public static final String ARTIFACT_MERGE_FROM_VERSION_NAME = 
            "SYS.from.versionname";

    /**
     * Version property naming the artifact repository; the default value and the only named value
     * are both CODESTATION.
     */
    public static final String ZOS_REPOSITORY_TYPE_PROP = "ucd.repository.type";
    
    public static final String ZOS_REPOSITORY_TYPE_DEFAULT_VALUE = "CODESTATION";
    
    public static final String ZOS_REPOSITORY_TYPE_CODESTATION_VALUE = "CODESTATION";
    
    /**
     * Appended after every line read in buildPackageManifestStringFromInputStream, so the rebuilt
     * manifest always uses LF line ends, whatever the source used.
     */
    public static final String ZOS_VERSION_PACKAGE_FILE_NEWLINE_DELIMITER   = "\n";
    
    /**
     * Nested holder class: the JVM initialises it only on the first call to
     * getZosVersionPackageFileCsEncoding, so Charset.forName runs then and not when the outer
     * class loads, and any lookup failure surfaces at that first call.
     */
    private static final class ZosVersionPackageFileCsEncoding {

        static final Charset VALUE = Charset.forName("IBM-1047");
    }
    
    /**
     * 
     * @return Encoding of package manifest file used by CodeStation
     */
    public static Charset getZosVersionPackageFileCsEncoding() {
        // IBM-1047 is the charset of the manifest bytes stored in CodeStation; the UTF-8 copy that
        // gets parsed comes from getZosVersionPackageFileEncoding.
        return ZosVersionPackageFileCsEncoding.VALUE;
    }

    /**
     * 
     * @return Encoding of package manifest file required by z/OS
     */
    public static Charset getZosVersionPackageFileEncoding() {
        // UTF-8 is the charset the manifest XML is parsed from in buildCodestationArtifactSet,
        // while CodeStation receives the IBM-1047 bytes of the same text.
        return StandardCharsets.UTF_8;
    }

    /**
     * 
     * @param baseDir The base directory of the manifest file
     * @return the manifest file in the base directory
     * @throws IOException
     */
    public static File getPackageManifestFile(File baseDir)
            throws IOException {
        // getCanonicalPath resolves relative segments first, which is why this can throw
        // IOException. The result is baseDir/packageManifest.xml whether or not that file exists.
        return new File(baseDir.getCanonicalPath() + File.separator + ZOS_VERSION_PACKAGE_FILE_NAME);
    }

    /**
     * 
     * @param baseDir The base directory of the package zip file
     * @return the package zip file in the base directory
     * @throws IOException
     */
    public static File getPackageZipFile(File baseDir)
            throws IOException {
        // Same construction as getPackageManifestFile, giving baseDir/package.zip; nothing here
        // checks that the file exists.
        return new File(baseDir.getCanonicalPath() + File.separator + ZOS_VERSION_PACKAGE_ZIP_FILE_NAME);
    }

    /**
     * Encodes the manifest string as UTF-8 bytes for the XML parser.
     */
    private static ByteArrayInputStream createByteArrayInputStreamForZOSFileEncoding(
            String pkgManifestString) {
        return new ByteArrayInputStream(pkgManifestString.getBytes(getZosVersionPackageFileEncoding()));
    }

    /**
     * Encodes the same manifest string as IBM-1047 bytes for storage in CodeStation.
     */
    private static ByteArrayInputStream createByteArrayInputStreamForZOSwithCsEncoding(
            String pkgManifestString) {
        return new ByteArrayInputStream(pkgManifestString.getBytes(getZosVersionPackageFileCsEncoding()));
    }

    /**
     * Prepares the CodeStation entries for the version to be imported into CodeStation
     */
    public static void buildCodestationArtifactSet(Version version, String pkgManifestString)
            throws IOException, ParserConfigurationException, SAXException {
        // Two builders for the same version id: one stores real file content, and the other
        // records metadata entries that have no content.
        CodestationService cs = CodestationServiceLookup.get();
        ArtifactSetBuilder builder = cs.createBuilder(version.getId());
        ArtifactSetBuilder metaOnlybuilder = cs.createMetadataOnlyBuilder(version.getId());

        // parse the package manifest xml
        ZOSPackageXmlParser zosXmlParser = new ZOSPackageXmlParser();
        // The manifest text is encoded twice from the one source string. The IBM-1047 copy becomes
        // the stored file and the UTF-8 copy feeds the parser, so the stored file and the parsed
        // metadata always describe the same manifest.
        InputStream pkgManifestInputStream1047 =
                createByteArrayInputStreamForZOSwithCsEncoding(pkgManifestString);
        InputStream pkgManifestInputStreamUtf8 =
                createByteArrayInputStreamForZOSFileEncoding(pkgManifestString);

        // The size argument is 0L; the builder takes the content from the stream passed to
        // addItem.
        FileMetadata packageManifestFileMeta = new FileMetadata(FileMetadata.Type.FILE,
                ZOS_VERSION_PACKAGE_FILE_NAME, 0L);

        try {
            // The manifest is parsed first, so a manifest that cannot be parsed commits nothing.
            Set<FileMetadata> allMetadata = zosXmlParser.parse(pkgManifestInputStreamUtf8);

            // add entry to CodeStation
            builder.addItem(packageManifestFileMeta, pkgManifestInputStream1047);
            // The manifest file is committed on its own builder after the manifest is parsed, so
            // the file set and the metadata-only set are committed separately, in that order.
            builder.commit();

            // add meta only
            for (FileMetadata fileMetadata : allMetadata) {
                // Each parsed manifest entry is added with null content through the metadata-only
                // builder; a manifest that yields no entries adds nothing before the commit.
                metaOnlybuilder.addItem(fileMetadata, null);
            }
            metaOnlybuilder.commit();
        } finally {
            // abort is called on both builders on every path, after the commits on success and
            // after a partial build on failure; the two byte streams are then closed.
            builder.abort();
            metaOnlybuilder.abort();

            pkgManifestInputStream1047.close();
            pkgManifestInputStreamUtf8.close();
        }

    }

    /**
     * Prepares the CodeStation entries for the version to be imported into CodeStation
     * The packageZip variable is the zip containing all the files in the version being uploaded
     */
    public static void buildCodestationArtifactSet(Version version, File packageZip)
            throws IOException {
        CodestationService cs = CodestationServiceLookup.get();
        ArtifactSetBuilder builder = cs.createBuilder(version.getId());

        // The zip stream is opened before the try block, and once open it is closed in the finally
        // block after abort.
        FileInputStream fileInputStream  = new FileInputStream(packageZip);

        FileMetadata zipFileMeta = new FileMetadata(FileMetadata.Type.FILE,
                ZOS_VERSION_PACKAGE_ZIP_FILE_NAME, 0L);

        try {
            // add entry to CodeStation
            builder.addItem(zipFileMeta, fileInputStream);
            builder.commit();
        } finally {
            builder.abort();

            fileInputStream.close();
        }
    }

    /**
     * Obtain a list of versions that only have the most recent version of each artifact that changed
     * between each version
     *
     * Note property changes, even if the artifacts haven't, also creates a new version
     *
     * Generally only the most recent file is required since that is all that is deployed to the agent
     * @param environment
     * @param component
     * @param comparePropAndDeploytype whether you need to consider of deploy type and properties
     * @return list of pointers of versions to CodeStation repositories that only have to most recent version of each artifact that changed
     */
    public static List<Version> getNoRedundantVersionsForComponent(Environment environment, Component component, boolean comparePropAndDeploytype){
         // Number of leading dataset qualifiers to drop before container paths are compared; see
         // removeDots for how the trimming works.
         final int ignoreQualifiers = component.getIgnoreQualifiers();
         
         // get the desired inventory of the given applicaiton environment and component.
         List<DesiredInventoryEntry> entries = environment.getDesiredInventoryForComponent(component);
         ServiceRegistry reg = ServiceRegistry.getInstance();
         VersionArtifactService vas = reg.getInstance(VersionArtifactService.class);

         // Stack of contributing versions. addToVersionsStack keeps each version only once, at the
         // position of its first contribution.
         Deque<Version> versionsToAddStack = new ArrayDeque<Version>();

         // check if user want to take account of properties and deploy type while comparing
         if ( !comparePropAndDeploytype ) {
             // Name-only mode: a version contributes when it holds a container member name, a USS
             // file or a sequential dataset path that no earlier entry held.
             considerArtifactsNameOnly(ignoreQualifiers, entries, vas,
                     versionsToAddStack);
         } else {
             // Full mode: a version also contributes when a member or sequential dataset whose
             // name was already seen differs in effective deploy type or properties from every
             // earlier copy.
             considerDeployTypeAndProperties(ignoreQualifiers, entries, vas,
                     versionsToAddStack);
         }

         // pop the stack if there is at least one version, put them into an array.
         List<Version> noRedundantVersionsList = new ArrayList<Version>(versionsToAddStack.size());
         // Popping reverses the push order, so the list begins with the version whose first
         // contribution came last. Example: contributions from v1, then v3, then v2 give [v2, v3,
         // v1].
         while (!versionsToAddStack.isEmpty()) {
             noRedundantVersionsList.add(versionsToAddStack.pop());
         }
         return noRedundantVersionsList;
    }
    
    
    /**
     * @param component
     * @param resource
     * @param versionToCheck
     * @return return versions that are deployed after versionToCheck
     */
    public static List<Version> getVersionsDeployedAfterOneVersion(Component component, Resource resource, Version versionToCheck){
        
        // get depolyed version of this component to this resource
        DeployInventoryFactory factory = getInventoryFactory();
        // Entries are walked in the order the inventory factory returns them, so "after" means
        // later in that list.
        List<ResourceInventoryEntry> resourceInventoryList = 
                factory.getResourceEntriesForResourceAndComponent(resource.getId(), 
                        component.getId());
        
        // capture versions deployed after versionToCheck
        List<Version> versionsDeployedAfterOneVersion = new LinkedList<Version>();
        
       
        // Set at the first entry that matches versionToCheck; every later entry is collected,
        // including duplicates and later repeats of versionToCheck itself. Example: entries [v1,
        // v2, v1, v3] checked against v1 give [v2, v1, v3].
        boolean hitTheCheckVersion = false;
        for(ResourceInventoryEntry resourceInventoryEntry: resourceInventoryList) {
            if ( hitTheCheckVersion ) {
                // versions deployed after versionToCheck
                FactoryLookup.getDeployConfigFactory();
                Version version = FactoryLookup.getVersionFactory().getVersionForId(resourceInventoryEntry.getVersionUuid());
                versionsDeployedAfterOneVersion.add(version);
            }  
            // The match test comes after the add, so the first matching entry is never collected
            // itself.
            if ( resourceInventoryEntry.getVersionUuid().equals(versionToCheck.getId()) ) {
                hitTheCheckVersion = true;
            }
        }
        // No entry matched, so the request fails with a bad-request exception that names the
        // version.
        if ( !hitTheCheckVersion ) {
            throw Validation.createBadRequest(versionToCheck.getName() + " not deployed");
        }
        
        return versionsDeployedAfterOneVersion; 
    }

    /**
     * Walks the desired inventory entries in order and pushes a version when any of its meta-only
     * artifacts is new or differs from every earlier artifact with the same name. Members are
     * keyed by trimmed container path and member name, and each key keeps a set of every distinct
     * variant seen, so a variant that reappears in a later version is not counted again.
     * Sequential datasets are keyed by trimmed path and compared with isContainersDifferent.
     */
    private static void considerDeployTypeAndProperties(
            final int ignoreQualifiers, List<DesiredInventoryEntry> entries,
            VersionArtifactService vas,
            Deque<Version> versionsToAddStack) {
        
        // key=container, value={key=member value=FileMetadata(deployed version)}
        Map<String, Map<String, Set<FileMetadata>>> latestDeployedContainerMembers = 
                new HashMap<String, Map<String, Set<FileMetadata>>>();
        
        // key=sequential Dataset path, value= set of FileMetadata(deployed version)
        Map<String, Set<FileMetadata>> latestDeployedSequentialDs = 
                new HashMap<String, Set<FileMetadata>>();
        
        // key=member FileMetadata(deployed version) value=container FileMetadata(deployed version)
        Map<FileMetadata, FileMetadata> latestDeployedMemberContainerPair =
                new HashMap<FileMetadata, FileMetadata>();
        
        FactoryLookup.getDeployConfigFactory();
        
        // Scan the desired inventory for deploy type and properties
        for (DesiredInventoryEntry entry : entries) {
            // Rebuilt for each entry, so a member's container lookup sees only the containers of
            // the same version.
            Map<String, FileMetadata> currentContainerMap = new HashMap<String, FileMetadata>();
            
            // get the version corresponding to the desired inventory
            Version version = FactoryLookup.getVersionFactory().
                    getVersionForId(entry.getVersionUuid());
            
            // using the Version, obtain the meta data to look for changed files
            List<FileMetadata> meta = vas.getMetadata(version);
            
            // collect the containers of this version by their container name
            for (FileMetadata m : meta) {
                // First pass: records this version's meta-only directories by container name, so
                // the member pass can find each member's container for the deploy type and
                // property fallback.
                if (m.isMetaOnly() && m.getType() == Type.DIRECTORY) {
                     String containerPath = getContainerName(m);
                     currentContainerMap.put(containerPath, m);
                }
            }
            
            // scan the other artifacts for deploy type and properties
            for (FileMetadata m : meta) {
                // only consider zos meta data
                if (m.isMetaOnly()) {
                    
                    String memberName = getContainerMemberName(m);
                    
                    // Container and member names come from the meta path; getContainerName strips
                    // any _DELETE marker, so a deleted member and an added one share a container
                    // key.
                    String containerPath = getContainerName(m);
                    
                    // in some cases, the path is too long for zOS. in this case the qualifiers are truncated.
                    // So in order to make interoperation between UCD and zOS possible, the qualifiers
                    // need to be dropped using the zosQualifiers attribute
                    containerPath = removeDots(containerPath, ignoreQualifiers);

                    // A file is a PDS member or a USS file. Three cases follow: a container never
                    // seen before, a member name never seen in that container, or a known name
                    // whose stored variants are compared.
                    if (m.getType() == Type.FILE) {
                        //In the case of a USS file, the containerPath is the fully qualified path name.
                        
                        // scan the container deploy type and properties
                        FileMetadata containerMeta = currentContainerMap.get(getContainerName(m));
                        
                        if (latestDeployedContainerMembers.containsKey(containerPath)) {
                            Map<String, Set<FileMetadata>> containerMembers = 
                                    latestDeployedContainerMembers.get(containerPath);
                            
                            // deal with normal case, the members has been deployed before
                            Set<FileMetadata> sameNameMembers = containerMembers.get(memberName);
                            
                            // Known member name: it counts as already deployed when any stored
                            // variant has the same effective deploy type and properties, each
                            // variant being compared through the container recorded for it in
                            // latestDeployedMemberContainerPair.
                            if (null != sameNameMembers) {
                                boolean deployedLatest = false;
                                for (FileMetadata deployedMetadata : sameNameMembers) {
                                    FileMetadata deployedMetadataContainer = latestDeployedMemberContainerPair.get(deployedMetadata);
                                    
                                    if (!isMembersDifferent(m, containerMeta,
                                            deployedMetadata, deployedMetadataContainer)) {
                                        deployedLatest = true;
                                        break;
                                    }
                                }
                                
                                // A new variant is stored next to the older ones together with its
                                // own container, so later versions are compared against every
                                // variant seen so far.
                                if (!deployedLatest) {
                                    // collect the latest deployed member
                                    sameNameMembers.add(m);
                                    
                                    // collect the latest deployed pair of member and container
                                    latestDeployedMemberContainerPair.put(m, containerMeta);
                                    addToVersionsStack(versionsToAddStack, version);
                                }
                                
                                continue;
                            }
                            
                            // the first time to deploy this member
                            Set<FileMetadata> membersSet = new HashSet<FileMetadata>();
                            membersSet.add(m);
                            containerMembers.put(memberName, membersSet);
                            
                            //collect the latest deployed pair of member and container
                            latestDeployedMemberContainerPair.put(m, containerMeta);
                            addToVersionsStack(versionsToAddStack, version);
                            
                            continue;
                        }
                        
                        // the first time to deploy members belong to this container
                        // create the data structures for the latest 
                        Set<FileMetadata> sameMembersSet = new HashSet<FileMetadata>();
                        sameMembersSet.add(m);
                        Map<String, Set<FileMetadata>> membersMap = new HashMap<String, Set<FileMetadata>>();
                        membersMap.put(memberName, sameMembersSet);
                        latestDeployedContainerMembers.put(containerPath, membersMap);
                        
                        // collect the latest deployed pair of member and container
                        latestDeployedMemberContainerPair.put(m, containerMeta);
                        addToVersionsStack(versionsToAddStack, version);

                        continue;
                    } 
                    
                    // Sequential datasets are directories of type sequential. They have no parent
                    // container, so only their own deploy type and properties are compared.
                    if (m.getType() == Type.DIRECTORY
                            && "sequential".equalsIgnoreCase(m
                                    .getZosContainerType())) {
                        // if sequential dataset has been deployed
                        if (latestDeployedSequentialDs.containsKey(containerPath)) {
                            Set<FileMetadata> seqDsSet = latestDeployedSequentialDs.get(containerPath);
                            boolean deployedLatest = false;
                            for (FileMetadata deployeSeqFileMeta : seqDsSet) {
                                if (!isContainersDifferent(m, deployeSeqFileMeta)) {
                                    deployedLatest = true;
                                    break;
                                }
                            }
                            
                            if (!deployedLatest) {
                                // this seq dataset with different properties and deploy type has not been deployed
                                seqDsSet.add(m);
                                addToVersionsStack(versionsToAddStack, version);
                            }
                            
                            continue;
                        }
                        // the first time to deploy this sequential dataset
                        Set<FileMetadata> seqDsSet = new HashSet<FileMetadata>();
                        seqDsSet.add(m);
                        latestDeployedSequentialDs.put(containerPath, seqDsSet);
                        addToVersionsStack(versionsToAddStack, version);
                    }
                }
            }
        }
    }

    /**
     * Name-only version of the redundancy filter. A version is pushed the first time it brings a
     * container/member pair, a USS file path or a sequential dataset path not seen in an earlier
     * entry. Content, deploy type and properties are ignored, so a changed member under a known
     * name adds nothing.
     */
    private static void considerArtifactsNameOnly(final int ignoreQualifiers,
            List<DesiredInventoryEntry> entries, VersionArtifactService vas,
            Deque<Version> versionsToAddStack) {

        // Dataset members and USS files are tracked in separate maps keyed by container path;
        // sequential datasets need only their path.
        HashMap<String, Set<String>> deployedContainerMembers = new HashMap<String, Set<String>>(); //the container is a Java path.
        HashMap<String, Set<String>> deployedUSSFiles = 
                new HashMap<String, Set<String>>(); //this container is a fully qualified name
        Set<String> deployedSequentialDs = new HashSet<String>(); //this container is a Java path.

        FactoryLookup.getDeployConfigFactory();
        for (DesiredInventoryEntry entry : entries) {
            
            Version version = FactoryLookup.getVersionFactory().getVersionForId(entry.getVersionUuid());
            // using the Version, obtain the meta data (changeset) to look for changed files

            List<FileMetadata> meta = vas.getMetadata(version);

            for (FileMetadata m : meta) {
                // only consider zOS changesets
                if (m.isMetaOnly()) {

                    String memberName = getContainerMemberName(m);
                    String containerPath = getContainerName(m);
                    
                    // in some cases, the path is too long for zOS. in this case the qualifiers are truncated.
                    // So in order to make interoperation between UCD and zOS possible, the qualifiers
                    // need to be dropped using the zosQualifiers attribute
                    if ( !StringUtils.equalsIgnoreCase(ZOS_USS_FILE_TYPE, m.getZosContainerType())
                            && !StringUtils.equalsIgnoreCase(ZOS_USS_DIRECTORY_TYPE, m.getZosContainerType()) ) {
                        // Qualifier trimming applies only to dataset paths; USS file and directory
                        // paths are left exactly as stored.
                        containerPath = removeDots(containerPath, ignoreQualifiers);
                    }
                    
                    if (m.getType() == Type.FILE) {
                        Set<String> membersSet = null;
                        HashMap<String, Set<String>> deployedResourceMap = null;
                        
                        // USS file and None USS file are returned at separate containers
                        if ( StringUtils.equalsIgnoreCase(ZOS_USS_FILE_TYPE, m.getZosContainerType()) ) {
                            deployedResourceMap = deployedUSSFiles;
                        } else {
                            deployedResourceMap = deployedContainerMembers;    
                        }
                        
                        membersSet = deployedResourceMap.get(containerPath);
                        // First member seen for this container: its set is created, and the
                        // version is pushed.
                        if (null == membersSet) {
                            // the first time to deploy members belong to this container
                            membersSet = new HashSet<String>();
                            membersSet.add(memberName);
                            deployedResourceMap.put(containerPath, membersSet);
                            addToVersionsStack(versionsToAddStack, version);
                            continue;
                        }
                        
                        // Set.add returns false for a name already seen, so a repeated member name
                        // does not push the version again.
                        if (membersSet.add(memberName)) {
                            // this member belonging this container has not been deployed
                            addToVersionsStack(versionsToAddStack, version);
                        }

                        continue;
                    } 
                    
                    if (m.getType() == Type.DIRECTORY
                            && "sequential".equalsIgnoreCase(m
                                    .getZosContainerType())) {
                        // Set.add returns true only for a sequential dataset path not seen before,
                        // and only then is the version pushed.
                        if (deployedSequentialDs.add(containerPath)) {
                            // this seq dataset has not been deployed
                            addToVersionsStack(versionsToAddStack, version);
                        }
                    }
                }
            }
        }
    }

    /**
     * A linear contains check keeps each version on the deque once. The first push fixes its
     * position, so later contributions by the same version do not move it.
     */
    private static void addToVersionsStack(Deque<Version> versionsToAddStk,
            Version version) {
        if (!versionsToAddStk.contains(version)) {
            versionsToAddStk.push(version);
        }
    }

    /**
     *
     * @return true if this artifact will be deleted during the deploy. This
     * does not change the underlying meta path. The meta path of a z/OS member
     * is appended a string (instead of as a property) so that CodeStation can
     * perform the necessary removal/replacement of the contents of the PDS
     */
    public static boolean isZosDeletedArtifact(FileMetadata meta) {
        boolean ret = false;

        // Directories carry the delete action as an attribute, while files carry it as a marker in
        // their path.
        if (meta.getType() == Type.DIRECTORY) {
            if (StringUtils.equalsIgnoreCase(ZOS_DEPLOY_DELETE_ACTION,
                    meta.getZosDeployAction())) {
                ret = true;
            }
        }
        //For files the DELETE action is marked by the _DELETE suffix
        //directly in front of the member part of the path
        else {
            // For a file, the marker must sit directly before the last slash. Example:
            // 'A.B.C_DELETE/MEM' has _DELETE at 5 and its last slash at 12, which equals 5 plus
            // the suffix length 7, so it counts as deleted; 'A_DELETE.X/MEM' has its slash at 10,
            // not 8, so it does not.
            int deleteFlagLocation = meta.getPath().lastIndexOf(
                    ZOSComponentVersionsUtils.DELETE_CONTAINER_PATH_SUFFIX);
            // Position 0 is excluded, so a path that starts with _DELETE is never flagged.
            if (deleteFlagLocation > 0) {
                int locationOfStartMember = meta.getPath().lastIndexOf("/");
                if (locationOfStartMember == deleteFlagLocation
                        + ZOSComponentVersionsUtils.DELETE_CONTAINER_PATH_SUFFIX
                                .length()) {
                    ret = true;
                }
            }
        }

        return ret;
    }

    /**
     *
     * @param path
     * @return retuirn the path of the parent of the directory represented by path
     */
    public static String getZosContainerMetaPath(String path) {
        // Strips the last slash and everything after it. Example: 'A.LOAD/MEM1' gives 'A.LOAD',
        // while a path with no slash, such as 'A.SEQ', comes back unchanged. Any _DELETE marker is
        // kept.
        String containerName = path;
        int slashIndex = path.lastIndexOf("/");
        if (slashIndex > -1) {
            containerName = path.substring(0, slashIndex);
        }

        return containerName;
    }

    /**
     * @param fullPath
     * @return the path with the _DELETE suffix removed
     */
    public static String removeZosArtifactActionSuffixFromMetaPath(
            String fullPath) {

        // Handles two forms. A path ending in _DELETE loses the suffix ('A.LOAD_DELETE' gives
        // 'A.LOAD'), and a member path with the marker right before the last slash loses it there
        // ('A.LOAD_DELETE/MEM' gives 'A.LOAD/MEM'). Any other path comes back unchanged.
        String resultPath = fullPath;
        if (fullPath
                .endsWith(ZOSComponentVersionsUtils.DELETE_CONTAINER_PATH_SUFFIX)) {
            int locationOfSuffix = fullPath
                    .lastIndexOf(ZOSComponentVersionsUtils.DELETE_CONTAINER_PATH_SUFFIX);
            resultPath = fullPath.substring(0, locationOfSuffix);
        } else {
            int locationOfSuffix = fullPath
                    .lastIndexOf(ZOSComponentVersionsUtils.DELETE_CONTAINER_PATH_SUFFIX);
            if (locationOfSuffix > 0) {
                int locationOfStartMember = fullPath.lastIndexOf("/");
                if (locationOfStartMember == locationOfSuffix
                        + ZOSComponentVersionsUtils.DELETE_CONTAINER_PATH_SUFFIX
                                .length()) { //meta path is always joining with "/"
                    resultPath = fullPath.substring(0, locationOfSuffix)
                            + fullPath.substring(locationOfStartMember);
                }
            }
        }

        return resultPath;
    }

    /**
     * Replaces the current directory placeholder at the start of the name with "."
     *
     * @param displayName
     * @return the name to display
     */
    public static String convertCurrentDirectoryName(String displayName) {
        String ret = displayName;
        // Converts only a name equal to the placeholder, or one starting with the placeholder plus
        // a slash: 'CURRENT_DIRECTORY_PLACEHOLDER/bin' becomes './bin'. String.replace then
        // changes every occurrence in the name. A null name passes through unchanged, since the
        // StringUtils checks accept null.
        if (StringUtils.equals(displayName,
                ZOS_USS_CURRENTLY_DIRECTORY_PLACEHOLDER)
                || StringUtils.startsWith(displayName,
                        ZOS_USS_CURRENTLY_DIRECTORY_PLACEHOLDER + "/")) {
           ret = displayName.replace(ZOS_USS_CURRENTLY_DIRECTORY_PLACEHOLDER, ZOS_USS_CURRENTLY_DIRECTORY) ;
        }

        return ret;
    }

    /**
     * Returns the artificat type
     *
     * @return {artifact type},ADD|DELETE
     */
    public static String getDisplayZosAtifactType(FileMetadata metadata,
            FileMetadata containerMetadata) {

        // Builds 'type,action'. A member whose container type is PDS and whose path has no _DELETE
        // marker gives 'PDS MEMBER,ADD'. A member of a GENERIC container gives 'GENERIC ARTIFACT'
        // with no action. A sequential dataset flagged for delete gives its stored container type
        // followed by ',DELETE'. Other directories, and null metadata, give an empty string.
        String result = "";

        if (null != metadata) {
            // the full configuration can be found in the parent container
            if (metadata.getType() == Type.DIRECTORY
                    && "sequential".equalsIgnoreCase(metadata
                            .getZosContainerType())) {
                result += metadata.getZosContainerType();
            } else if (metadata.getType() == Type.FILE) {
                // containerMetadata is read for every file and, at the action step, for every
                // sequential dataset, so callers must pass non-null container metadata in those
                // cases.
                if (ZOS_GENERIC_TYPE.equalsIgnoreCase(containerMetadata
                        .getZosContainerType())) {
                    result += ZOS_GENERIC_MEMBER_TYPE;
                } else if (ZOS_USS_DIRECTORY_TYPE
                        .equalsIgnoreCase(containerMetadata
                                .getZosContainerType())) {
                    result += ZOS_USS_FILE_TYPE;
                } else {
                    result += ZOS_PDS_MEMBER_TYPE;
                }
            }

            // The action is appended only when a type was found and the container is not GENERIC.
            if (!StringUtils.isEmpty(result)
                    && !"GENERIC".equalsIgnoreCase(containerMetadata
                            .getZosContainerType())) {
                if (isZosDeletedArtifact(metadata)) {
                    result += "," + ZOS_DEPLOY_DELETE_ACTION;
                } else {
                    result += "," + ZOS_DEPLOY_ADD_ACTION;
                }
            }
        }
        return result;
    }

    public static String getContainerType(FileMetadata metadata) {
        // Only meta-only directories have a container type; an unset type defaults to PDS, and any
        // other metadata gives an empty string.
        String containerType = "";

        if (metadata.isMetaOnly() && metadata.getType() == Type.DIRECTORY) {

            if (metadata.getZosContainerType() != null) {
                containerType = metadata.getZosContainerType();
            } else {
                containerType = ZOS_DEFAULT_CONTAINER_TYPE;
            }
        }

        return containerType;
    }

    /**
     * Get Container name
     *
     * @param meta
     * @return String, container name
     */
    public static String getContainerName(FileMetadata meta) {
        String containerName = "";
        int containerBitIndex = 0;
        
        // For a file, the container ends at the _DELETE marker when the file is flagged, and at
        // the last slash otherwise. Examples: 'A.LOAD/MEM1' and 'A.LOAD_DELETE/MEM1' both give
        // 'A.LOAD'.
        if (meta.getType() == Type.FILE) {
            if (isZosDeletedArtifact(meta)) {
                containerBitIndex = meta.getPath().lastIndexOf(ZOSComponentVersionsUtils.DELETE_CONTAINER_PATH_SUFFIX);
            }
            else {
                containerBitIndex = meta.getPath().lastIndexOf("/");
            }
        } else if (meta.getType() == Type.DIRECTORY && isZosDeletedArtifact(meta)) {
            // A directory flagged by its deploy action is cut at its last _DELETE; if its path has
            // none, the index is -1 and the whole path is kept.
            containerBitIndex = meta.getPath().lastIndexOf(ZOSComponentVersionsUtils.DELETE_CONTAINER_PATH_SUFFIX);
        }

        // An index of 0 or less keeps the whole path, so undeleted directories, files without a
        // slash and files whose only slash is at position 0 all return their path as is.
        if (containerBitIndex > 0) {
            containerName = meta.getPath().substring(0, containerBitIndex);
        } else {
            containerName = meta.getPath();
        }

        // Placeholder conversion runs last, so a USS container rooted at the current directory
        // comes back with '.' in place of the placeholder.
        containerName = convertCurrentDirectoryName(containerName);

        return containerName;

    }

    public static String getContainerMemberName(FileMetadata meta) {
        String memberName = "";
        // Takes what follows the last slash. 'A.LOAD/MEM1' gives 'MEM1'. A path without a slash
        // gives '', because the incremented index is 0, and a trailing slash gives '', because
        // nothing follows it. A _DELETE marker sits before the slash, so delete-marked paths still
        // give the plain member name.
        int lastDotIndex = meta.getPath().lastIndexOf("/");
        lastDotIndex++;//skip the slash
        int lengthIndex = meta.getPath().length();
        if (lastDotIndex > 0 && lengthIndex > lastDotIndex) {
            memberName = meta.getPath().substring(lastDotIndex, lengthIndex);
        }

        return memberName;
    }

    /**
     * Returns the artificat name
     *
     * @return artifact name
     */
    public static String getZosArtifactName(FileMetadata meta) {
        // Directories show their container name, USS files their full path without the delete
        // marker and with the placeholder converted, and other files 'container(member)'. Example:
        // 'A.LOAD_DELETE/MEM1' becomes 'A.LOAD(MEM1)'. Any other type keeps its raw path.
        String artifactName = meta.getPath();
        if (meta.getType() == Type.DIRECTORY) {
            artifactName = getContainerName(meta);
        } else if (meta.getType() == Type.FILE) {
            if (StringUtils.equalsIgnoreCase(ZOS_USS_FILE_TYPE, meta.getZosContainerType())) {
                artifactName =  removeZosArtifactActionSuffixFromMetaPath(meta.getPath());
                artifactName = convertCurrentDirectoryName(artifactName);
            }
            else {
                String containerName = getContainerName(meta);
                String memberName = getContainerMemberName(meta);
                // MVS artifacts displays with ()
                artifactName = containerName + "(" + memberName + ")";
            }
        }

        return artifactName;
    }

    /**
     * Maps isZosDeletedArtifact onto the DELETE and ADD strings recorded per version in the
     * snapshot artifact listing.
     */
    public static String getZosArtifactAction(FileMetadata meta) {

        if (isZosDeletedArtifact(meta)) {
            return ZOS_DEPLOY_DELETE_ACTION;
        } else {
            return ZOS_DEPLOY_ADD_ACTION;
        }
    }

    /**
     * Compares two members first by effective deploy type, then by merged properties. A member's
     * own deploy type is used when set, else its container's, and case is ignored: container
     * 'CICS' with the member unset matches a member that sets 'cics'. The container's user
     * attributes are overlaid by the member's, so a member value wins on a shared key. Both
     * containers must be non-null, since their deploy types are read first.
     */
    public static boolean isMembersDifferent(FileMetadata metaV1, FileMetadata metaV1Container,
            FileMetadata metaV2, FileMetadata metaV2Container) {
        
        // deploy type
        String metaV1DeployType = metaV1Container.getZosDeployType();
        if ( null != metaV1.getZosDeployType() ) {
            metaV1DeployType = metaV1.getZosDeployType();
        }
        
        String metaV2DeployType = metaV2Container.getZosDeployType();
        if ( null != metaV2.getZosDeployType() ) {
            metaV2DeployType = metaV2.getZosDeployType();
        }
        
        if ( !StringUtils.equalsIgnoreCase(metaV1DeployType, metaV2DeployType) ) {
            return true;
        }
        
        // properties
        Map<String, String> metaV1Properties = new HashMap<String, String>();
        extractPropertiesFromFileMetadata(metaV1Container, metaV1Properties);
        extractPropertiesFromFileMetadata(metaV1, metaV1Properties);
        
        Map<String, String> metaV2Properties = new HashMap<String, String>();
        extractPropertiesFromFileMetadata(metaV2Container, metaV2Properties);
        extractPropertiesFromFileMetadata(metaV2, metaV2Properties);
        
        // Guava's areEqual is true only when both maps hold the same keys with equal values, so an
        // extra key on either side makes the members differ.
        return !Maps.difference(metaV1Properties, metaV2Properties).areEqual();
    }
    
    /**
     * Same test for containers or sequential datasets, using only their own deploy type and user
     * attributes with no parent fallback; two null deploy types count as equal.
     */
    public static boolean isContainersDifferent(FileMetadata metaV1, FileMetadata metaV2) {
        
        // deploy type
        String metaV1DeployType = metaV1.getZosDeployType();
        String metaV2DeployType = metaV2.getZosDeployType();
        
        if ( !StringUtils.equalsIgnoreCase(metaV1DeployType, metaV2DeployType) ) {
            return true;
        }
        
        // properties
        Map<String, String> metaV1Properties = new HashMap<String, String>();
        extractPropertiesFromFileMetadata(metaV1, metaV1Properties);
        
        Map<String, String> metaV2Properties = new HashMap<String, String>();
        extractPropertiesFromFileMetadata(metaV2, metaV2Properties);
        
        return !Maps.difference(metaV1Properties, metaV2Properties).areEqual();
    }
    
    /**
     * Get a list of JSON objects that represent the properties difference
     * between two files 
     * @param includeSameItems Boolean value that indicates if the JSON object list
     * include property values that are same
     * 
     * @return JSONArray
     * @throws JSONException
     */
    public static JSONArray getPDSMemberPropertyDifferencesJson(FileMetadata metaV1, 
            FileMetadata metaV1Container,
            FileMetadata metaV2, FileMetadata metaV2Container, boolean includeSameItems) throws JSONException {
        
        JSONArray result = new JSONArray();
        
        //properties
        Map<String, String> metaV1Properties = new HashMap<String, String>();
        // Maps are merged container first and member second, the same overlay isMembersDifferent
        // uses, so this listing agrees with that test.
        extractPropertiesFromFileMetadata(metaV1Container, metaV1Properties);
        extractPropertiesFromFileMetadata(metaV1, metaV1Properties);
        
        Map<String, String> metaV2Properties = new HashMap<String, String>();
        extractPropertiesFromFileMetadata(metaV2Container, metaV2Properties);
        extractPropertiesFromFileMetadata(metaV2, metaV2Properties);

        buildUpPropertiesDifferenceJson(result, metaV1Properties,
                metaV2Properties, includeSameItems);

        return result;
        
    }
    
    /**
     * Get a JSON object that represent the deploy type difference between two files
     * @return JSONObject
     * @throws JSONException
     */
    public static JSONObject getMemberDeployTypeDifferentJson(FileMetadata metaV1, 
            FileMetadata metaV1Container,
            FileMetadata metaV2, FileMetadata metaV2Container) throws JSONException {
        
        // deploy type
        String metaV1DeployType = metaV1Container.getZosDeployType();
        // Resolves the effective deploy types the same way isMembersDifferent does and reports
        // them as a single zosDeployType row, marked different when they differ ignoring case.
        if ( null != metaV1.getZosDeployType() ) {
            metaV1DeployType = metaV1.getZosDeployType();
        }
        
        String metaV2DeployType = metaV2Container.getZosDeployType();
        if ( null != metaV2.getZosDeployType() ) {
            metaV2DeployType = metaV2.getZosDeployType();
        }
        
        
        return createPropertyDifferentJson(ZOS_DEPLOY_TYPE_KEY, metaV1DeployType, metaV2DeployType, 
                !StringUtils.equalsIgnoreCase(metaV1DeployType, metaV2DeployType));
        
        
    }

    private static void buildUpPropertiesDifferenceJson(JSONArray result,
            Map<String, String> metaV1Properties,
            Map<String, String> metaV2Properties, boolean includeSameItems) throws JSONException {
        // Appends rows in a fixed group order: keys with differing values, keys only in the first
        // map (value2 ''), keys only in the second (value1 ''), then, if asked, keys with equal
        // values marked not different. Example: {A=1, B=2} against {A=3, C=4} gives A (1, 3), B
        // (2, '') and C ('', 4), all marked different.
        MapDifference<String, String> diffHandler = Maps.difference(metaV1Properties, metaV2Properties);
        
        // put different item into result
        Map<String, ValueDifference<String>> diffkeyValueMap = diffHandler.entriesDiffering();
        for (String propKey : diffkeyValueMap.keySet() ) {
            ValueDifference<String> valueDiff = diffkeyValueMap.get(propKey);
            JSONObject propertyJsonObject =
                    createPropertyDifferentJson(propKey, valueDiff.leftValue(),
                            valueDiff.rightValue(), true);
            
            result.put(propertyJsonObject);
        }
        
        // put items only existing in metaV1's properties
        for (Entry<String, String> onlyLeftPair : diffHandler.entriesOnlyOnLeft().entrySet()) {
            JSONObject propertyJsonObject =
                    createPropertyDifferentJson(onlyLeftPair.getKey(), onlyLeftPair.getValue(), 
                            "", true);
            
            result.put(propertyJsonObject);
        }
        
        // put items only existing in metaV2's properties
        for (Entry<String, String> onlyRightPair : diffHandler.entriesOnlyOnRight().entrySet()) {
            JSONObject propertyJsonObject =
                    createPropertyDifferentJson(onlyRightPair.getKey(), "",
                            onlyRightPair.getValue(), true);
            
            result.put(propertyJsonObject);
        }
        
        // put items with same value
        if ( includeSameItems ) {
            Map<String, String> samekeyValueMap = diffHandler.entriesInCommon();
            for (Entry<String, String> propertyPair : samekeyValueMap.entrySet()) {
                JSONObject propertyJsonObject = createPropertyDifferentJson(
                        propertyPair.getKey(), propertyPair.getValue(), propertyPair.getValue(), false);
                
                result.put(propertyJsonObject);
            }
        }
    }
    
    /**
     * Container version of the property listing: only each container's own user attributes are
     * compared, with no parent overlay.
     */
    public static JSONArray getContainerPropertyDifferencesJson(FileMetadata m1,
            FileMetadata m2, boolean includeSameItems) throws JSONException {
        JSONArray result = new JSONArray();
        
        Map<String, String> metaV1Properties = new HashMap<String, String>();
        extractPropertiesFromFileMetadata(m1, metaV1Properties);
        
        Map<String, String> metaV2Properties = new HashMap<String, String>();
        extractPropertiesFromFileMetadata(m2, metaV2Properties);
        
        buildUpPropertiesDifferenceJson(result, metaV1Properties,
                metaV2Properties, includeSameItems);
        
        
        return result;
    }
    
    public static JSONObject getContainerDeployTypeDifferenceJson(FileMetadata m1,
            FileMetadata m2) throws JSONException {
        
        // Reports the two containers' own deploy types; a null type is written as '' by
        // createPropertyDifferentJson.
        String metaV1DeployType = m1.getZosDeployType();
        String metaV2DeployType = m2.getZosDeployType();
        return createPropertyDifferentJson(ZOS_DEPLOY_TYPE_KEY, metaV1DeployType, metaV2DeployType,
                !StringUtils.equalsIgnoreCase(metaV1DeployType, metaV2DeployType));
    }

    private static JSONObject createPropertyDifferentJson(String name,
            String v1, String v2, boolean different) throws JSONException {
        // defaultIfEmpty turns null or empty values into '', so value1 and value2 are always
        // strings in the JSON.
        JSONObject deploytypeJsonObject = new JSONObject();
        
        deploytypeJsonObject.put("name", name);
        deploytypeJsonObject.put("value1", StringUtils.defaultIfEmpty(v1, ""));
        deploytypeJsonObject.put("value2", StringUtils.defaultIfEmpty(v2, ""));
        deploytypeJsonObject.put("different", different );
        
        return deploytypeJsonObject;
    }

    private static void extractPropertiesFromFileMetadata(
            FileMetadata metadata,
            Map<String, String> properties) {
        // Copies every top-level user attribute into the map as a string, overwriting an existing
        // key; this is what gives the second call precedence in the overlays above. A
        // JSONException while reading a value is logged and only that key is skipped. Metadata
        // without user attributes adds nothing.
        JSONObject userattributes = metadata.getUserAttributes();
        if(null != userattributes){
            Iterator<?> userAttrKey = userattributes.keys();
            
            // transform the properties into Map
            while ( userAttrKey.hasNext() ) {
                String attributeName = (String)userAttrKey.next();
                try {
                    String attributeValue = userattributes.getString(attributeName);
                    properties.put(attributeName, attributeValue);
                    
                } catch (JSONException e) {
                    log.error(e);
                }
            }
        }
    }
    
    /**
     * If the artifact is inside a dataset then the path
     * should be shortened by removing qualifiers
     * @param fileMetadata
     * @param ignoreQualifiers
     * @return the removed path
     */
    public static String getPathWithQualifiersRemoved(FileMetadata fileMetadata, 
            final int ignoreQualifiers){
        // only remove dots if the artifact is inside a z/OS dataset
        return isDatasetContainer(fileMetadata.getZosContainerType()) ? 
                removeDots(fileMetadata.getPath(), ignoreQualifiers) : 
                    fileMetadata.getPath();
    }
    
    /**
     * 
     * @param containerType of the path
     * @return true if the path as a whole represents a dataset container
     */
    private static boolean isDatasetContainer(String containerType){
        // PDS, PDSMEMBER and sequential count as datasets, ignoring case; USS types, GENERIC and a
        // null type do not.
        return ZOS_DEFAULT_CONTAINER_TYPE.equalsIgnoreCase(containerType) 
                || (ZOS_PDS_CONTAINER_MEMBER_TYPE.equalsIgnoreCase(containerType))
                || (ZOS_SEQUENTIAL_DATASET_TYPE.equalsIgnoreCase(containerType));
    }
    
    /**
     * 
     * @param input
     * @param dots the number of qualifiers to discard
     * @return containerPath Remove the prefix qualifiers from the given qualifiers
     */
    static String removeDots(String input, int dots){
        
        // Drops one leading qualifier per count and stops early when no dot remains. Example:
        // 'HLQ.APP.LOAD' with 1 gives 'APP.LOAD'; with 3 it gives 'LOAD', because the third pass
        // finds no dot. A count of 0 or less returns the input unchanged.
        String cur = input;
        while(dots-- > 0){
            int nextDot = cur.indexOf('.');
            if(nextDot > -1){
                cur = cur.substring(nextDot + 1);
            }else{
                break;
            }
        }
        
        return cur;
        
    }
    
    /**
     * Compares the artifacts of two sets of versions.
     *
     * @param snapshotVersions
     * @param otherSnapshotVersions
     * @param includeArtifactWithSameVersions whether artifacts found in the same versions are included
     * @return JSON objects describing the artifacts and the versions containing them
     * @throws JSONException
     */
    public static JSONArray compareArtifactsBetweenVersions(
            List<Version> snapshotVersions, 
            List<Version> otherSnapshotVersions,
            boolean includeArtifactWithSameVersions) throws JSONException {      
        
        // Each side maps a raw meta path to a comma-joined list of the names of the versions
        // holding it, so an artifact differs when those lists differ, not when its content does.
        // Example: base versions [v1, v2] both holding 'A.LOAD/M' give 'v1,v2', and other versions
        // [v2] give 'v2', so the row has versions1 'v1,v2', versions2 'v2' and different true.
        Map<String, String> snapshotArtifactsPath2VersionsMap = new HashMap<String, String>();
        Map<String, String> otherSnapshotArtifactsPath2VersionsMap = new HashMap<String, String>();
        
        // keep the meta data
        Map<String, FileMetadata> snapshotFileMetaMap = new HashMap<String, FileMetadata>();
        Map<String, FileMetadata> otherSnapshotFileMetaMap = new HashMap<String, FileMetadata>();
        
        // keep the metadata of container
        Map<String, FileMetadata> snapshotFileMetaContainerMap = new HashMap<String, FileMetadata>();
        Map<String, FileMetadata> otherSnapshotContainerFileMetaMap = new HashMap<String, FileMetadata>();
        
        analyzeArtifactsInVersions(snapshotVersions,
                snapshotArtifactsPath2VersionsMap, snapshotFileMetaMap, 
                snapshotFileMetaContainerMap);
        
        analyzeArtifactsInVersions(otherSnapshotVersions,
                otherSnapshotArtifactsPath2VersionsMap, 
                otherSnapshotFileMetaMap, otherSnapshotContainerFileMetaMap);
        
        JSONArray result = new JSONArray();
        
        // find the difference between two maps
        MapDifference<String, String> diffHandler = Maps.difference(snapshotArtifactsPath2VersionsMap, otherSnapshotArtifactsPath2VersionsMap);
        
        // put the different artifacts into result
        Map<String, ValueDifference<String>> diffkeyValueMap = diffHandler.entriesDiffering();
        // Rows for artifacts present on both sides take their name and type from the base side's
        // metadata.
        for (Entry<String, ValueDifference<String>> diffPair : diffkeyValueMap.entrySet() ) {
            JSONObject diffJson =
                    createSnapshotFileDifferentJson(diffPair.getKey(),
                            snapshotFileMetaMap, snapshotFileMetaContainerMap,
                            diffPair.getValue().leftValue(),
                            diffPair.getValue().rightValue(), true);
            
            result.put(diffJson); 
        }
        
        // put the artifacts which only exist in the base versions 
        for (Entry<String, String> onlyLeftPair : diffHandler.entriesOnlyOnLeft().entrySet()) {
            JSONObject diffJson =
                    createSnapshotFileDifferentJson(onlyLeftPair.getKey(),
                            snapshotFileMetaMap, snapshotFileMetaContainerMap,
                            onlyLeftPair.getValue(), null, true);
            
            result.put(diffJson);
        }
        
        // put the artifacts which only exist in the snapshot to be compared
        for (Entry<String, String> onlyRightPair : diffHandler.entriesOnlyOnRight().entrySet()) {
            // Artifacts found only on the other side have no base metadata, so the other side's
            // maps supply it.
            JSONObject diffJson =
                    createSnapshotFileDifferentJson(onlyRightPair.getKey(),
                            otherSnapshotFileMetaMap,
                            otherSnapshotContainerFileMetaMap, null,
                            onlyRightPair.getValue(), true);
            
            result.put(diffJson);
        }
        
        // gather items with same value
        if ( includeArtifactWithSameVersions ) {
            for (Entry<String, String> propertyPair : diffHandler.entriesInCommon().entrySet()) {
                JSONObject diffJson  = createSnapshotFileDifferentJson(
                        propertyPair.getKey(), snapshotFileMetaMap, snapshotFileMetaContainerMap,
                        propertyPair.getValue(), propertyPair.getValue(), false);
                
                result.put(diffJson);
            }
        }
        
        return result;
    }
    
    private static JSONObject createSnapshotFileDifferentJson(
            String metaPath,
            Map<String, FileMetadata> snapshotFileMetaMap,
            Map<String, FileMetadata> snapshotFileMetaContainerMap,
            String versions1, String versions2, boolean different) throws JSONException {
        // Metadata for metaPath must be present, because getZosArtifactName reads it directly; the
        // keys come from analyzeArtifactsInVersions, which always stores metadata with a new path.
        FileMetadata meta = snapshotFileMetaMap.get(metaPath);
        // A sequential dataset path has no slash, so its container path is its own path, and its
        // own directory metadata serves as the container for the display type.
        String containerPath = getZosContainerMetaPath(metaPath);
        
        FileMetadata containerMeta = 
                snapshotFileMetaContainerMap.get(containerPath);
        
        return createSnapshotFileDifferentJson(
                ZOSComponentVersionsUtils.getZosArtifactName(meta),
                ZOSComponentVersionsUtils.getDisplayZosAtifactType(meta, containerMeta),
                versions1, versions2, different);
    }

    private static JSONObject createSnapshotFileDifferentJson(
            String artifactName, String artifactType, String versions1,
            String versions2, boolean different) throws JSONException {
        JSONObject diffJson = new JSONObject();
        diffJson.put("name", artifactName);
        diffJson.put("artifactType", artifactType);
        // defaultIfEmpty writes '' for the side that lacks the artifact, where the caller passes
        // null.
        diffJson.put("versions1", StringUtils.defaultIfEmpty(versions1, ""));
        diffJson.put("versions2", StringUtils.defaultIfEmpty(versions2, ""));
        diffJson.put("different", different);
        
        return diffJson;
    }
    
    /**
     * Fills the three maps for one side. Every meta-only directory is indexed by path as possible
     * container metadata. Sequential datasets and files are indexed by path, together with the
     * names of all the versions holding them, in list order, and the metadata of the first version
     * that held them. Directories that are not sequential never become comparable artifacts.
     */
    private static void analyzeArtifactsInVersions(
            List<Version> snapshotVersions,
            Map<String, String> snapshotArtifactsPath2VersionsMap,
            Map<String, FileMetadata> snapshotFileMetaMap,
            Map<String, FileMetadata> snapshotFileMetaContainerMap) {
        
        ServiceRegistry reg = ServiceRegistry.getInstance();
        VersionArtifactService vas = reg.getInstance(VersionArtifactService.class);
        
        for(Version version : snapshotVersions) {
            List<FileMetadata> meta = vas.getMetadata(version);
            for (FileMetadata meta2 : meta) {
                // only consider zOS changesets
                if (meta2.isMetaOnly()) {
                    // use container's path to label that a sequential dataset has been deployed
                    // it is also for displaying multiple versions for artifact
                    if (meta2.getType() == Type.DIRECTORY) {
                        // Stored for every directory, with later versions overwriting earlier
                        // ones, so the container metadata kept is the last one seen.
                        snapshotFileMetaContainerMap.put(meta2.getPath(), meta2);
                        
                        if ("sequential".equalsIgnoreCase(meta2.getZosContainerType())) {
                            if (snapshotArtifactsPath2VersionsMap.containsKey(meta2.getPath())) {
                                
                                // concatenate the version name
                                String versions = snapshotArtifactsPath2VersionsMap.get(meta2.getPath());
                                // Names are joined in version-list order, e.g. 'v1' and then
                                // 'v1,v3'; a version that lists the same path twice appears twice.
                                versions += ("," + version.getName());
                                snapshotArtifactsPath2VersionsMap.put(meta2.getPath(), versions);
                            } else {
                                snapshotArtifactsPath2VersionsMap.put(meta2.getPath(), version.getName());
                                snapshotFileMetaMap.put(meta2.getPath(), meta2);
                            }
                        }
                        
                    } else if (meta2.getType() == Type.FILE) {
                        if (snapshotArtifactsPath2VersionsMap.containsKey(meta2.getPath())) {
                            
                            // concatenate the version name
                            String versions = snapshotArtifactsPath2VersionsMap.get(meta2.getPath());
                            versions += ("," + version.getName());
                            snapshotArtifactsPath2VersionsMap.put(meta2.getPath(), versions);
                            
                        }
                        else {
                            snapshotArtifactsPath2VersionsMap.put(meta2.getPath(), version.getName());
                            snapshotFileMetaMap.put(meta2.getPath(), meta2);
                        }
                    }
                }
            }
        }
        
    }
    
    /**
     * Return the JSONArray of the artifacts found directly under the given path.
     * 
     * A folder entry returns the following JSON:
     * {
     *      name : {name of the artifact},
     *      type : folder,
     *      zosContainerType : {container type},
     *      children : {false for sequential datasets, true otherwise},
     *      membersCount : {number of members, not for sequential datasets},
     *      versionsWithTheArtifact : {versions, only for sequential datasets},
     *      isZosArtifact : true,
     *      $ref : {path of the artifact},
     *      zosComponentId : {id of the component}
     * }
     * 
     * A file entry returns the following JSON.
     * {
     *      name : {name of the artifact},
     *      type : file,
     *      children : false,
     *      versionsWithTheArtifact : {versions that have the artifact},
     *      isZosArtifact : true,
     *      $ref : {path of the artifact},
     *      zosComponentId : {id of the component}
     * }
     * 
     * Snapshots in zOS Land do not have a folder structure nor are folders
     * first class entities. Therefore this method will find the next files from the
     * base snapshot metadata and return it to the client.
     * 
     * @param component
     * @param versions
     * @param path
     * @return Returns an array of files that are the next set of files from the path parameter within
     * the base snapshot metadata
     * @throws JSONException
     */
    public static JSONArray getArtifactsBaseOnPath4ComponentInSnapshot(
            Component component, List<Version> versions, String path)
            throws JSONException {
        
        // Only z/OS components are accepted; any other component type fails with a bad request.
        if (component.getComponentType() != Component.ComponentType.ZOS){
            throw Validation.createBadRequest("Zos component type required");
        }
        
        // Normalised to end in exactly one slash, or to be empty for the top level, to match the
        // container part produced by splitZosFileMetaPath.
        path = filterExcessSlash(path);
        
        // A TreeMap keeps artifacts sorted by meta path, which fixes the order of the returned
        // array.
        Map<String, ZOSArtifactVersionsItem> metaPathToArtifactVersionsItemMap = 
                new TreeMap<String, ZOSArtifactVersionsItem>();
        // Member names per container path (with trailing slash), gathered across all versions, so
        // a member found in several versions counts once.
        Map<String, Set<String>> containerMemberCountsMap = new HashMap<String, Set<String>>();
        boolean shouldIncludeMeta = false;
        for (Version version : versions) {
            List<FileMetadata> versionFileMetas = getMetadataForZosVersion(version);
            for (FileMetadata fileMetadata : versionFileMetas) {
                String[] parts = splitZosFileMetaPath(fileMetadata);
                
                if (fileMetadata.getType() == Type.FILE){
                    // Every file counts toward its container's members whatever the requested
                    // path, so a container listed at any level can report its count.
                    Set<String> containerMembers = containerMemberCountsMap.get(parts[0]);
                    if (null == containerMembers) {
                        containerMembers = new HashSet<String>();
                        containerMembers.add(parts[1]);
                        containerMemberCountsMap.put(parts[0], containerMembers);
                    } else {
                        containerMembers.add(parts[1]);
                    }
                }
                
                // An entry is listed when its container part equals the requested path. At the top
                // level this selects containers and other slashless paths ('A.LOAD' splits to '');
                // for 'A.LOAD/' it selects the members of A.LOAD.
                shouldIncludeMeta = StringUtils.equals(parts[0], path);
                
                // loop only directory meta as we only need the top level folder knowledge
                if (fileMetadata.getType() == Type.DIRECTORY
                        && StringUtils.equalsIgnoreCase(fileMetadata
                                .getZosContainerType(),
                                ZOS_USS_DIRECTORY_TYPE)
                        ) {
                    // only include the top level container if there is no path 
                    // we want to keep top level container of USS containers for search
                    if (StringUtils.isEmpty(path) ) {
                        shouldIncludeMeta = true;
                    }
                    else {
                        shouldIncludeMeta = false;
                    }
                }
                
                if ( shouldIncludeMeta ) {
                    // Keyed by the path with _DELETE removed, so an add in one version and a
                    // delete in another merge into one artifact that lists both versions.
                    String metaPath = removeZosArtifactActionSuffixFromMetaPath(fileMetadata.getPath());
                    ZOSArtifactVersionsItem artifactVersionsItem = metaPathToArtifactVersionsItemMap.get(metaPath);
                    if ( null == artifactVersionsItem )
                    {
                        artifactVersionsItem = new ZOSArtifactVersionsItem();
                        // The metadata of the first version that listed the artifact is kept and
                        // supplies its container type.
                        artifactVersionsItem.setMeta(fileMetadata);
                        artifactVersionsItem.setPath(metaPath);
                        if ( fileMetadata.getType() == Type.DIRECTORY ) {
                            // use full name for directory element in staged manifest in order to support USS search
                            artifactVersionsItem.setArtifactName(getContainerName(fileMetadata));
                            artifactVersionsItem.setDir(true);
                        }
                        else if ( fileMetadata.getType() == Type.FILE ) {
                            artifactVersionsItem.setArtifactName(parts[1]);
                            artifactVersionsItem.setDir(false);
                        }
                        metaPathToArtifactVersionsItemMap.put(metaPath, artifactVersionsItem);
                    }
                    // Each version is recorded with ADD or DELETE taken from its own metadata; a
                    // version that lists the same path twice records two items.
                    artifactVersionsItem.addVersionItem(
                            new ZosVersionItem(version, getZosArtifactAction(fileMetadata)));
                }
            }
        }
                
        // transform map entries into JSON objects
        List<JSONObject> files = new ArrayList<JSONObject>();
        for (Entry<String, ZOSArtifactVersionsItem> entry : metaPathToArtifactVersionsItemMap
                .entrySet()) {
            // The container key gets a trailing slash to match the keys of
            // containerMemberCountsMap; files and containers with no files report 0.
            String containerPath = entry.getKey() + "/";
            ZOSArtifactVersionsItem zosArtifactVersionsItem = entry.getValue();
            Integer membersCount = 0;
            if ( zosArtifactVersionsItem.isDir() ){
                Set<String> membersSet = containerMemberCountsMap.get(containerPath);
                if ( null != membersSet ) {
                    membersCount = membersSet.size();
                }
            }
            
            files.add(createSnapshotComponentArtifactJson(component,
                    membersCount, entry.getValue()));
        }   
        
        return new JSONArray(files);
    }

    private static String filterExcessSlash(String path) {
        //strip "/" at start
        while (path.startsWith("/")) {
            path = path.substring(1);
        }
        
        //strip "/" at end to ensure last part of path is always considered
        // as a folder for container structure
        while (path.endsWith("/")) {
            path = path.substring(0, path.length()-1);
        }
        
        if ( path.length() != 0 ) {
            path += "/";
        }
               
        return path;
    }

    private static JSONObject createSnapshotComponentArtifactJson(
            Component component, Integer membersCount,
            ZOSArtifactVersionsItem zosArtifactVersionsItem) throws JSONException {
        JSONObject file = new JSONObject();

        // Sequential datasets are leaf folders that show their versions; other folders show a
        // member count and set children true; files list their versions.
        if (zosArtifactVersionsItem.isDir()) {
            String containerType = getContainerType(zosArtifactVersionsItem
                    .getMeta());
            file.put("zosContainerType", containerType);
            file.put("type", "folder");
            
            if ( StringUtils.equalsIgnoreCase(containerType, 
                    ZOS_SEQUENTIAL_DATASET_TYPE) ) {
                file.put("children", false);
                
                // unite versions which has this artifact
                String versionsStr = formatSnapshotComponentArtifactVersions(zosArtifactVersionsItem
                        .getVersionItems());
                file.put("versionsWithTheArtifact", versionsStr);
            }
            else {
                // in order to show the down arrow in UI for PDS, USS and GDG
                file.put("children", true);
                file.put("membersCount", membersCount);
            }
        } else {
            file.put("type", "file");
            file.put("children", false);

            // unite versions which has this artifact
            String versionsStr = formatSnapshotComponentArtifactVersions(zosArtifactVersionsItem
                    .getVersionItems());
            file.put("versionsWithTheArtifact", versionsStr);
        }

        file.put("name", zosArtifactVersionsItem.getArtifactName());
        file.put("isZosArtifact", true);

        // $ref is used to remember the variable value since the name of the
        // entry
        // may have been mutated by the UI for display purposes
        file.put("$ref", zosArtifactVersionsItem.getPath() + "/");

        file.put("zosComponentId", component.getId().toString());

        return file;
    }
    
    
    /**
     * 
     * @param version
     * @param orderedVersions
     * @return artifacts with intersect between version and another set of
     *         versions
     */
    public static Map<FileMetadata, Version> getIntersectionArtifacts(
            Version version, List<Version> orderedVersions) {

        // For each meta-only path in orderedVersions that version also holds, returns the metadata
        // from the last version in the list holding that path, mapped to that version. Null
        // arguments give an empty map. Example: ordered [v1, v2] both holding 'A/M', with version
        // also holding 'A/M', give {v2's metadata -> v2}.
        Map<FileMetadata, Version> intersectionedMetadataVersionMap = new HashMap<FileMetadata, Version>();

        if (null == version || null == orderedVersions) {
            return intersectionedMetadataVersionMap;
        }

        ServiceRegistry reg = ServiceRegistry.getInstance();
        VersionArtifactService vas = reg
                .getInstance(VersionArtifactService.class);

        // key=path string, value=FileMetadata
        Map<String, FileMetadata> path2FileMeta = new HashMap<String, FileMetadata>();

        // Scan the versions
        for (Version currentVersion : orderedVersions) {

            List<FileMetadata> currentFileMetas = vas.getMetadata(currentVersion);

            for (FileMetadata fm : currentFileMetas) {
                // Removing the metadata previously stored for the path keeps one entry per path,
                // owned by the latest version in list order.
                if (fm.isMetaOnly()) {
                    // remove the old mapping
                    intersectionedMetadataVersionMap.remove(path2FileMeta.get(fm
                            .getPath()));

                    // update path2FileMeta
                    path2FileMeta.put(fm.getPath(), fm);
                    // update metadata2Version
                    intersectionedMetadataVersionMap.put(fm, currentVersion);
                }
            }
        }

        // The version's path set is built from all its metadata, not only the meta-only entries.
        List<FileMetadata> versionFileMetadatas = vas.getMetadata(version);
        Set<String> versionPathSet = new HashSet<String>();
        for (FileMetadata fm : versionFileMetadatas) {
            versionPathSet.add(fm.getPath());
        }

        // retainAll on the keySet views trims the backing maps: first the paths missing from
        // version, then the metadata no longer referenced by a kept path.
        path2FileMeta.keySet().retainAll(versionPathSet);
        intersectionedMetadataVersionMap.keySet().retainAll(path2FileMeta.values());

        return intersectionedMetadataVersionMap;
    } 
    
    /**
     * 
     * @param component
     * @param resource
     * @return versions that have been deployed to this resource
     */
    public static List<Version> getVersionsDeployed2Resource(
            Component component, Resource resource){
        DeployInventoryFactory inventory = getInventoryFactory();
        
        // get versions deployed to this resource of this component
        List<ResourceInventoryEntry> resourceInventoryList =
                inventory.getResourceEntriesForResourceAndComponent(
                        resource.getId(), component.getId());
        
        // it is a list, not a set because there might be the case that duplicate version interacted with the desired inventory list in the different time
        List<Version> versionsDeployed2Resource = new LinkedList<Version>();
                                
        // collect versions deployed to this resource
        for(ResourceInventoryEntry resourceInventoryEntry : resourceInventoryList) {
            // Each inventory entry is resolved to its Version through the version factory, in the
            // order the inventory factory returned the entries.
            versionsDeployed2Resource.add(FactoryLookup.getVersionFactory().getVersionForId(resourceInventoryEntry.getVersionUuid()));
        }
        
        return versionsDeployed2Resource;
    }
    
    private static String formatSnapshotComponentArtifactVersions(
            List<ZosVersionItem> zosVersionItems) {
        // Example: items (v1, ADD) and (v2, DELETE) give 'v1,v2[DELETE]'; an empty list gives ''.
        List<String> versions = new LinkedList<String>();
        for (ZosVersionItem versionItem: zosVersionItems) {
            if ( StringUtils.equalsIgnoreCase(ZOS_DEPLOY_DELETE_ACTION, 
                    versionItem.getAction()) ) {
                versions.add(versionItem.getVersion().getName() + "[" + 
                                ZOS_DEPLOY_DELETE_ACTION + "]");
            }
            else {
                versions.add(versionItem.getVersion().getName());
            }
        }
        
        return StringUtils.join(versions, ",");
     }
    
    private static String[] splitZosFileMetaPath(FileMetadata fileMeta) {
        // Returns {container with trailing slash, name} after the delete marker is removed.
        // 'A.LOAD_DELETE/MEM' gives {'A.LOAD/', 'MEM'}, and a slashless 'A.SEQ' gives {'',
        // 'A.SEQ'}, which places containers and sequential datasets at the top level.
        String path = ZOSComponentVersionsUtils.removeZosArtifactActionSuffixFromMetaPath(fileMeta.getPath());
        int slashIndex = path.lastIndexOf('/');
        
        
        if ( slashIndex == -1 ) {
            return new String []{ "", path };
        }
        
        return new String[] {path.substring(0, slashIndex+1), path.substring(slashIndex+1)};
    }

    private static List<FileMetadata> getMetadataForZosVersion(Version version) {
        ServiceRegistry reg = ServiceRegistry.getInstance();
        VersionArtifactService vas = reg.getInstance(VersionArtifactService.class);
        // Only meta-only entries are kept from the version's metadata.
        List<FileMetadata> metas = vas.getMetadata(version);
        List<FileMetadata> zosFileMetas = new ArrayList<FileMetadata>();
        for (FileMetadata fileMetadata : metas) {
            if ( fileMetadata.isMetaOnly() ){
                zosFileMetas.add(fileMetadata);
            }
        }
        return zosFileMetas;
    }
    
    public static String getCustomProperty(FileMetadata fileMeta, String key)
            throws JSONException {
        // Reads key from the nested zOSCustomerPropertiesKey object inside the user attributes;
        // returns null when the attributes, the nested object or the key is missing.
        if (null != fileMeta.getUserAttributes()) {
            if (fileMeta.getUserAttributes()
                    .has("zOSCustomerPropertiesKey")) {
                if (fileMeta
                        .getUserAttributes()
                        .getJSONObject(
                                "zOSCustomerPropertiesKey")
                        .has(key)) {
                    return fileMeta
                            .getUserAttributes()
                            .getJSONObject(
                                    "zOSCustomerPropertiesKey")
                            .getString(key);
                }
            }
        }
        return null;
    }
    
    public static void setCustomProperty(FileMetadata fileMeta, String key,
            String value) throws JSONException {
        
        // Creates the user attributes with zOSFileUserAttributesVersion '1' when they are absent
        // and attaches them to the metadata. Then it creates the nested custom-properties object
        // if needed and sets key, replacing any earlier value.
        JSONObject userAttributes = fileMeta.getUserAttributes();
        if (null == userAttributes) {
            userAttributes = new JSONObject();
            userAttributes
                    .put("zOSFileUserAttributesVersion", "1");
            fileMeta.setUserAttributes(userAttributes);
        }
        
        JSONObject customerProperties = null;
        if ( userAttributes.has ("zOSCustomerPropertiesKey") ) {
            customerProperties = userAttributes.getJSONObject(
                    "zOSCustomerPropertiesKey");
        } else {
            customerProperties = new JSONObject();
            userAttributes.put(
                    "zOSCustomerPropertiesKey",
                    customerProperties);
        }
        
        customerProperties.put(key, value);
    }
    
    

    public static void setVersionProperty(Version mergedVersion,
            String propertyName, String propertyValue, String defaultValue) {
        PropSheet mergedVersionProps = mergedVersion.getComponentPropSheet();
        // A definition is looked up on the version's component prop sheet. When it is missing, one
        // is added to the component's version prop sheet definition with the given default before
        // the value is set.
        if (mergedVersionProps.getPropSheetDef().getPropDef(propertyName) == null) {
            SecurityUser currentUser = UserLookup.getUser();
            // The definition is added as the system user, and the caller's user is restored in the
            // finally block even if adding it fails.
            UserLookup.setUser(UserLookup.getSystemUser());
            try {
                PropSheetDef componentVersionPropSheetDef = mergedVersion.getComponent()
                        .getVersionPropSheetDef();
                PropDef newPropDef = new PropDef(componentVersionPropSheetDef,
                        propertyName);
                newPropDef.setLabel(propertyName);
                newPropDef.setDefaultValue(defaultValue);
                newPropDef.setDescription("Do not modify or delete");
                componentVersionPropSheetDef.addPropDef(newPropDef);
            } finally {
                UserLookup.setUser(currentUser);
            }
        }
        mergedVersionProps.setPropValue(propertyName, propertyValue);
    }

    public static Set<FileMetadata> createFileMetadataFromPackageManifestPath(InputStream input)
            throws IOException, ParserConfigurationException, SAXException {
        ZOSPackageXmlParser zosXmlParser = new ZOSPackageXmlParser();
        return zosXmlParser.parse(input);
    }

    public static String buildPackageManifestStringFromInputStream(InputStream input,
                                        Charset encoding) throws IOException {
        // Reads with the given charset line by line and rejoins with LF, so CRLF and CR line ends
        // become LF and a trailing LF is always added; empty input gives ''. Closing the reader
        // also closes input.
        InputStreamReader isr = new InputStreamReader(input, encoding);

        // 8192 characters is the same size as BufferedReader's default buffer.
        final int defaultBufferSize = 8192;
        BufferedReader pkgManifestBufferedReader = new BufferedReader(isr, defaultBufferSize);
        StringBuffer pkgManifestStrBuff  = new StringBuffer();

        String strTmp = "";
        try {
            while ((strTmp = pkgManifestBufferedReader.readLine()) != null) {
                pkgManifestStrBuff.append(strTmp);
                pkgManifestStrBuff.append(ZOS_VERSION_PACKAGE_FILE_NEWLINE_DELIMITER);
            }
        } finally {
            pkgManifestBufferedReader.close();
        }
        return pkgManifestStrBuff.toString();
    }

    /**
     * From the provided list of file metadata, find the file metadata for the package manifest if it exists.
     * @param metadata List of metadata to search.
     * @return The file metadata for the package manifest if it exists, {@code null} otherwise.
     */
    public static FileMetadata getManifestMetadataIfExists(List<FileMetadata> metadata) {
        // Matches only a file whose whole path is packageManifest.xml, so a manifest inside a
        // subdirectory is not found.
        for (FileMetadata metadatum : metadata) {
            if (metadatum.getType() == FileMetadata.Type.FILE && metadatum.getPath().equals(ZOS_VERSION_PACKAGE_FILE_NAME)) {
                return metadatum;
            }
        }
        return null;
    }

    /**
     * From the contents of the package manifest, get the metadata for any file changed by the given file.
     * @param in InputStream containing the contents of the manifest
     * @param fileName Name of the file whose changes to search for.
     * @return Map of names of containers in which the file was found with the file metadata as the values.
     */
    public static Map<String, FileMetadata> getFileDataFromManifest(InputStream in, String fileName) {
        try {
            // Matches the member name exactly, case included, and keys each match by its container
            // name with any _DELETE marker stripped. If the same member occurs twice in one
            // container, the entry seen later wins. I/O and parse errors become a
            // TranslatableException.
            Map<String, FileMetadata> containerToFile = new HashMap<String, FileMetadata>();
            Set<FileMetadata> packageManifestContents = ZOSComponentVersionsUtils.createFileMetadataFromPackageManifestPath(in);
            for (FileMetadata metadatum : packageManifestContents) {
                if (metadatum.getType() == FileMetadata.Type.FILE && ZOSComponentVersionsUtils.getContainerMemberName(metadatum).equals(fileName)) {
                    containerToFile.put(ZOSComponentVersionsUtils.getContainerName(metadatum), metadatum);
                }
            }
            return containerToFile;
        }
        catch(IOException | SAXException | ParserConfigurationException e) {
            throw new TranslatableException("Cannot parse " + ZOSComponentVersionsUtils.ZOS_VERSION_PACKAGE_FILE_NAME + " file.", e);
        }
    }

    /**
     * Given a desired inventory entry, this method searches the packageManifest file of the related
     * component version for the provided fileName. For each container in which the file is found,
     * it returns the container name together with the file information.
     *
     * The packageManifest file is read from the version and its metadata is searched through the
     * method getFileDataFromManifest, which splits the path of the metadata into container and file name.
     * @param entry This is the desired inventory entry that is being searched for the fileName.
     * @param fileName The name of the file that is being searched for.
     * @param comp The component in which the desired inventory entry belongs.
     * @return The container and file name in the form of JSON that match the given fileName within the component version of the provided desired inventory entry.
     * @throws Exception
     */
    public static JSONArray searchDesiredInventoryForFileInArtifacts(DesiredInventoryEntry entry, String fileName, Component comp) throws Exception {
        // Builds one record per container holding the file, each with the file as its only child,
        // carrying the version, component, deployment time, deploy type and user attributes.
        JSONArray records = new JSONArray();
        CodestationService cs = CodestationServiceLookup.get();
        // Only go through the artifacts if the packageManifest of this version can be accessed.
        // An IOException while reading it skips this version; parse errors are thrown
        // by getFileDataFromManifest to the caller.
        try {
            // The version's CodeStation metadata is read with a null second argument; a version
            // without a root package manifest yields no records.
            List<FileMetadata> metadata = cs.getMetadata(entry.getVersionUuid(), null);
            FileMetadata metadataForPackageManifest = getManifestMetadataIfExists(metadata);
            if (metadataForPackageManifest == null) {
                return records;
            }
            CodestationInputStream in = cs.openFile(entry.getVersionUuid(), metadataForPackageManifest.getPath());
            Map<String, FileMetadata> desiredFileMap;
            // The stream is closed in the finally block whether parsing succeeds or throws.
            try {
                desiredFileMap = getFileDataFromManifest(in, fileName);
            } finally {
                in.close();
            }
            for (String containerString : desiredFileMap.keySet()) {
                JSONObject containerInfo = new JSONObject();
                JSONObject desiredFileInfo = new JSONObject();
                FileMetadata desiredFile = desiredFileMap.get(containerString);
                Version version = getVersionFactory().getVersionForId(entry.getVersionUuid());
                desiredFileInfo.put("name", fileName);
                desiredFileInfo.put("version", version.getName());
                desiredFileInfo.put("versionId", version.getId().toString());
                desiredFileInfo.put("component", ComponentResource.getInstance().toJSON(comp, JSONOutputType.BASIC, JSONOutputType.EXTENDED));
                desiredFileInfo.put("deploymentTime", entry.getDateCreated());
                desiredFileInfo.put("deployType", desiredFile.getZosDeployType());
                desiredFileInfo.put("userAttributes", desiredFile.getUserAttributes());
                containerInfo.put("name", containerString);
                containerInfo.put("children", new JSONArray().put(desiredFileInfo));
                records.put(containerInfo);
            }
        } catch (IOException e) {
            // An IOException anywhere in the try block ends the search for this version, and the
            // records gathered so far are returned.
            if (log.isDebugEnabled()) {
                log.debug("Cannot open packageManifest.xml for this version - skipping", e);
            }
        }
        return records;
    }

    private static VersionFactory getVersionFactory() {
        return FactoryLookup.getVersionFactory();
    }

    private static DeployInventoryFactory getInventoryFactory() {
        return ServiceRegistry.getInstance().getInstance(DeployInventoryFactory.class);
    }
}
