/*
 * SAX handler that reads a package manifest and turns each container and resource element into a
 * FileMetadata, collected in one flat set returned by getAllMetadata. Containers become directory
 * entries named after the container. Resources become file entries whose path is the container
 * name, the platform file separator and the resource name, so the hierarchy survives only in those
 * paths. Parsing is stateful: startElement and endElement dispatch on the element name, while
 * fields track the open container, the open resource and whether a deleted section is open.
 * Property, inputs and input elements attach JSON to the user attributes of the open resource, or
 * of the open container when no resource is open.
 */
package com.torrotix.ds.web.cli.rest.zos;

import com.ibm.uclab.csrepl.codestation.FileMetadata;
import com.torrotix.ds.zos.ZOSComponentVersionsUtils;

import java.io.File;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONObject;
import org.xml.sax.Attributes;
import org.xml.sax.SAXException;
import org.xml.sax.helpers.DefaultHandler;

public class ZOSPackageXMLHandler extends DefaultHandler {

    /*
     * Package skeleton:
     * 
     * <manifest version="...">
     * 
     *  | <deleted>
     *  | | <container name="..." >
     *  | | | <property name=".." value=".."/>
     *  | | | <resource name=".." lastModifiedTimestamp="..">
     *  | | | | <property name=".." value=".."/>
     *  
     *  <container name="..">
     *     <property name=".." value=".."/>
     *     <resource name=".." lastModifiedTimestamp="..">
     *         <property name=".." value=".."/>
     * 
     * </manifest>
     */

    public static final String MANIFEST_ELEMNT = "manifest";
    public static final String CONTAINER_ELEMENT = "container";
    public static final String RESOURCE_ELEMENT = "resource";
    public static final String PROPERTY_ELEMENT = "property";
    public static final String DELETED_ELEMENT = "deleted";
    public static final String INPUTS_ELEMENT = "inputs";
    public static final String INPUTS_ELEMENT_URL_ATTR = "url";
    public static final String INPUT_ELEMENT = "input";

    public static final String VERSION_ATTRIBUTE = "version";
    public static final String NAME_ATTRIBUTE = "name";
    public static final String TYPE_ATTRIBUTE = "type";

    public static final String TIMEZONE_ATTRIBUTE = "timeZone";
    public static final String LAST_MODIFIED_ATTRIBUTE = "lastModifiedTimestamp";
    public static final String LAST_MODIFIED_DATE_FORMAT = "yyyy/MM/dd HH:mm:ss";

    public static final String DEPLOY_TYPE_ATTRIBUTE = "deployType";
    public static final String PROPERTY_NAME_ATTRIBUTE = "name";
    public static final String PROPERTY_VALUE_ATTRIBUTE = "value";

    public static final String DEFAULT_CONTAINER_ACTION = "ADD";
    public static final String DELETE_CONTAINER_ACTION = "DELETE";
    public static final String DEFAULT_CONTAINER_TYPE = "PDS";
    public static final String DELETE_CONTAINER_PATH_SUFFIX = "_DELETE";
    public static final String ZOS_CUSTOMER_PROPERTIES_KEY = "zOSCustomerPropertiesKey";
    public static final String ZOS_RESOURCE_INPUTS_KEY = "zOSResourceInputsKey";
    public static final String ZOS_RESOURCE_INPUTS = "zOSResourceInputs";
    public static final String ZOS_FILE_USER_ATTRIBUTES_VERSION_KEY = "zOSFileUserAttributesVersion";
    public static final String ZOS_FILE_USER_ATTRIBUTES_VERSION = "1";
    
    /**
     * Valid time-zone IDs, read once when the class loads and used to reject an unknown timeZone
     * attribute on the manifest.
     */
    private static final List<String> AVAILABLE_TIME_ZONES = Arrays.asList(TimeZone.getAvailableIDs());

    /**
     * Per-instance formatter for lastModifiedTimestamp values. It parses in the JVM default zone
     * unless the manifest sets timeZone, and that setting then applies to every resource this
     * handler parses afterwards.
     */
    private SimpleDateFormat manifestDateFormatter = new SimpleDateFormat(LAST_MODIFIED_DATE_FORMAT);

    /**
     * containerName and containerDeployType hold the open container's values until its end tag
     * clears them. Resources read containerName to build their path, and fall back to
     * containerDeployType when they carry no deployType of their own.
     */
    private String containerName;
    private String containerDeployType;
    /**
     * Holds every container and resource created during the parse. Because it is a HashSet, its
     * iteration order is unrelated to document order.
     */
    private Set<FileMetadata> metadata = new HashSet<FileMetadata>();

    /**
     * These are the targets for property and inputs data. The resource takes precedence when both
     * are set, and each is cleared by its own element's end tag.
     */
    private FileMetadata currentContainerFileMetaData;

    private FileMetadata currentResourceFileMetaData;

    private String currentContainerType;

    private ZOSComponentVersionsUtils.ManifestVersion version;

    /**
     * Set while inside a deleted element; containers started during that time get the delete
     * suffix and the DELETE action.
     */
    boolean isDeleteContainerAction;

    /**
     * Elements are matched on qName only. Any other element name is ignored, along with its
     * attributes.
     */
    @Override
    public void startElement(String ns, String localName, String qName, Attributes attrs) throws SAXException {

        if (qName.equals(MANIFEST_ELEMNT)) {
            handleManifestStart(attrs);
        }
        else if (qName.equals(CONTAINER_ELEMENT)) {
            handleContainerStart(attrs);
        }
        else if (qName.equals(RESOURCE_ELEMENT)) {
            handleResourceStart(attrs);
        }
        else if (qName.equals(PROPERTY_ELEMENT)) {
            handlePropertyStart(attrs);
        }
        else if (qName.equals(DELETED_ELEMENT)) {
            handleDeletedStart(attrs);
        }
        else if(qName.equals(INPUTS_ELEMENT)) {
            handleInputsStart(attrs);
        }
        else if(qName.equals(INPUT_ELEMENT)) {
            handleInputStart(attrs);
        }
        
    }

    /**
     * End tags clear the state their start tags set, so one element's data cannot leak into the
     * next sibling.
     */
    @Override
    public void endElement(String ns, String localName, String qName) throws SAXException {
        if (qName.equals(MANIFEST_ELEMNT)) {
            handleManifestEnd();
        }
        else if (qName.equals(CONTAINER_ELEMENT)) {
            handleContainerEnd();
        }
        else if (qName.equals(RESOURCE_ELEMENT)) {
            handleResourceEnd();
        }
        else if (qName.equals(PROPERTY_ELEMENT)) {
            handlePropertyEnd();
        }
        else if (qName.equals(DELETED_ELEMENT)) {
            handleActionEnd();
        }
        else if(qName.equals(INPUTS_ELEMENT)) {
            handleInputsEnd();
        }
        else if(qName.equals(INPUT_ELEMENT)) {
            handleInputEnd();
        }
    }

    /**
     * The version attribute must be the exact name of a ManifestVersion constant; enum valueOf
     * accepts nothing else and throws IllegalArgumentException otherwise. An empty timeZone is
     * ignored, while a nonempty one must be among the available IDs.
     */
    private void handleManifestStart(Attributes attrs) throws SAXException {

        for (int i = 0; i < attrs.getLength(); i++) {
            String attrName = attrs.getQName(i);
            String attrValue = attrs.getValue(i);

            if (attrName.equals(VERSION_ATTRIBUTE)) {
                this.version = ZOSComponentVersionsUtils.ManifestVersion.valueOf(attrValue);
            }
            if (attrName.equals(TIMEZONE_ATTRIBUTE)) {
                if (StringUtils.isNotEmpty(attrValue)) {
                    if (AVAILABLE_TIME_ZONES.contains(attrValue) == false) {
                        throw new SAXException("Invalid manifest time zone.");
                    }
                    else {
                        manifestDateFormatter.setTimeZone(TimeZone.getTimeZone(attrValue));
                    }
                }
            }
        }
    }

    private void handleManifestEnd() {
    }

    /**
     * The name checks run on the raw attribute, rejecting an empty name and the literal
     * placeholder text. As a result, only a directory named "." can end up under the placeholder
     * name.
     */
    private void handleContainerStart(Attributes attrs) throws SAXException {

        for (int i = 0; i < attrs.getLength(); i++) {
            String attrName = attrs.getQName(i);
            String attrValue = attrs.getValue(i);

            if (attrName.equals(NAME_ATTRIBUTE)) {
                containerName = attrValue;
                if(StringUtils.isEmpty(containerName)) {
                    throw new SAXException("Container name empty.");
                }
                if(StringUtils.equals(containerName, "CURRENT_DIRECTORY_PLACEHOLDER")) {
                    throw new SAXException("Container name CURRENT_DIRECTORY_PLACEHOLDER can not be processed.");
                }
            }
            else if(attrName.equals(DEPLOY_TYPE_ATTRIBUTE)) {
                containerDeployType = attrValue;
            }
            else if(attrName.equals(TYPE_ATTRIBUTE)) {
                currentContainerType = attrValue;
            }
        }
        
        if(containerName == null) {
            throw new SAXException("Container name empty.");
        }

        // The substitution needs both conditions; a container named "." with any other type keeps
        // its name.
        if(StringUtils.equalsIgnoreCase(currentContainerType, "directory") && StringUtils.equals(containerName, ".")) {
            containerName = "CURRENT_DIRECTORY_PLACEHOLDER";
        }

        // A name that already carries the suffix is refused, so the suffix appears only on
        // containers inside a deleted element. This check runs before the suffix is appended
        // below.
        if (containerName.endsWith(DELETE_CONTAINER_PATH_SUFFIX)) {
            throw new SAXException("Directory with surffix " + DELETE_CONTAINER_PATH_SUFFIX + " can not be processed.");
        }
        
        FileMetadata fileMetadata;
        try {
            // Inside a deleted element, a container named A.B is stored as A.B_DELETE with action
            // DELETE; outside it, the container keeps its name and gets action ADD.
            if (isDeleteContainerAction) {
                containerName = containerName + DELETE_CONTAINER_PATH_SUFFIX;
            }
            fileMetadata = new FileMetadata(FileMetadata.Type.DIRECTORY, containerName, 0L);
            if (containerDeployType != null) {
                fileMetadata.setZosDeployType(containerDeployType);
            }
            if (isDeleteContainerAction) {
                fileMetadata.setZosDeployAction(DELETE_CONTAINER_ACTION);
            }
            else {
                fileMetadata.setZosDeployAction(DEFAULT_CONTAINER_ACTION);
            }
            // A container without a type attribute defaults to PDS.
            if (currentContainerType != null) {
                fileMetadata.setZosContainerType(currentContainerType);
            }
            else {
                fileMetadata.setZosContainerType(DEFAULT_CONTAINER_TYPE);
            }
            // currentContainerFileMetaData is set only after every setter has succeeded. On
            // failure it is reset to null, so later properties cannot attach to a half-built
            // entry.
            currentContainerFileMetaData = fileMetadata;
        }
        catch (Exception e) {
            currentContainerFileMetaData = null;
            throw new SAXException(String.format("Failed to create FileMetadata for container name '%s", containerName), e);
        }
        metadata.add(fileMetadata);
    }

    /**
     * Clears all container state, including the type, so a following container without a type
     * attribute gets the default again.
     */
    private void handleContainerEnd() {

        containerName = null;
        containerDeployType = null;
        currentContainerFileMetaData = null;
        currentContainerType = null;
    }
    
    private void handleDeletedStart(Attributes attrs) {
        isDeleteContainerAction = true;
    }
    
    /**
     * Any closing deleted tag clears the flag, and containers after it are plain additions again.
     */
    private void handleActionEnd() {
        isDeleteContainerAction = false;
    }

    /**
     * A resource without a name creates nothing and leaves currentResourceFileMetaData null, so
     * properties and inputs inside it attach to the enclosing container instead.
     */
    private void handleResourceStart(Attributes attrs) throws SAXException {

        String resourceName = null;
        String lastModifiedString = null;
        String deployType = null;
        String resourceType = null;

        for (int i = 0; i < attrs.getLength(); i++) {
            String attrName = attrs.getQName(i);
            String attrValue = attrs.getValue(i);

            if (attrName.equals(NAME_ATTRIBUTE)) {
                resourceName = attrValue;
            }
            else if (attrName.equals(LAST_MODIFIED_ATTRIBUTE)) {
                lastModifiedString = attrValue;
            }
            else if(attrName.equals(DEPLOY_TYPE_ATTRIBUTE)) {
                deployType = attrValue;
            }  else if(attrName.equals(TYPE_ATTRIBUTE)) {
                resourceType = attrValue;
            }
        }

        if (resourceName != null) {
            FileMetadata fileMetadata;
            try {
                // For example, resource M1 in a deleted container A.B gets the path A.B_DELETE,
                // the separator, then M1, because containerName already carries the suffix.
                String path = containerName.concat(File.separator).concat(resourceName);
                fileMetadata = new FileMetadata(FileMetadata.Type.FILE, path, 0L);
                // A blank timestamp counts as absent and leaves lastModified at the 0 given to the
                // constructor.
                if (null != lastModifiedString && lastModifiedString.trim().length() > 0) {
                    Long lastModified = convertDateStringToLong(lastModifiedString);
                    fileMetadata.setLastModified(lastModified.longValue());
                }
                if (deployType != null) {
                    fileMetadata.setZosDeployType(deployType);
                }
                else {
                    // A resource without deployType inherits the container's, which may itself be
                    // null.
                    fileMetadata.setZosDeployType(containerDeployType);
                }
                
                // Without a type attribute, setZosContainerType is not called, so resources get no
                // PDS default the way containers do.
                if(null != resourceType) {
                    fileMetadata.setZosContainerType(resourceType);
                }
                currentResourceFileMetaData = fileMetadata;
            }
            catch (Exception e) {
                currentResourceFileMetaData = null;
                throw new SAXException(String.format("Failed to create FileMetadata for resource name '%s", resourceName), e);
            }
            metadata.add(fileMetadata);
        }
    }

    private void handleResourceEnd() {
        currentResourceFileMetaData = null;
    }

    /**
     * A property without a name is dropped, and a missing value becomes the empty string.
     */
    private void handlePropertyStart(Attributes attrs) throws SAXException {

        String propertyName = null;
        String propertyValue = null;

        for (int i = 0; i < attrs.getLength(); i++) {
            String attrName = attrs.getQName(i);
            String attrValue = attrs.getValue(i);

            if (attrName.equals(PROPERTY_NAME_ATTRIBUTE)) {
                propertyName = attrValue;
            }
            else if (attrName.equals(PROPERTY_VALUE_ATTRIBUTE)) {
                propertyValue = attrValue;
            }
        }

        if (propertyName != null) {
            if (null == propertyValue) {
                propertyValue = "";
            }
            addCustomerProperty(propertyName, propertyValue);
        }

    }

    private void handlePropertyEnd() {
    }

    /**
     * Adds the pair to the customer-properties JSON under zOSCustomerPropertiesKey in the target's
     * user attributes, creating those user attributes with version 1 when absent. A repeated name
     * overwrites the earlier value. A property with no open container or resource is silently
     * dropped.
     */
    private void addCustomerProperty(String propertyName, String propertyValue) throws SAXException {
        FileMetadata fileMetaDataToAdd = (null != this.currentResourceFileMetaData) ? this.currentResourceFileMetaData : this.currentContainerFileMetaData;
        if (null != fileMetaDataToAdd) {
            JSONObject userAttributes = fileMetaDataToAdd.getUserAttributes();
            try {
                if (null == userAttributes) {
                    userAttributes = new JSONObject();
                    // set up version 1 to userAttributes
                    userAttributes.put(ZOS_FILE_USER_ATTRIBUTES_VERSION_KEY, ZOS_FILE_USER_ATTRIBUTES_VERSION);
                }
                JSONObject customerProperties = null;
                if (userAttributes.has(ZOSPackageXMLHandler.ZOS_CUSTOMER_PROPERTIES_KEY)) {
                    customerProperties = userAttributes.getJSONObject(ZOSPackageXMLHandler.ZOS_CUSTOMER_PROPERTIES_KEY);
                }
                else {
                    customerProperties = new JSONObject();
                }
                customerProperties.put(propertyName, propertyValue);
                userAttributes.put(ZOSPackageXMLHandler.ZOS_CUSTOMER_PROPERTIES_KEY, customerProperties);
                fileMetaDataToAdd.setUserAttributes(userAttributes);
            }
            catch (Exception e) {
                throw new SAXException(String.format("Failed to create FileMetadata for customer property name %s", propertyName), e);
            }
            

        }

    }
    
    /**
     * Copies every attribute with a nonempty name, such as url, into the inputs JSON object,
     * merging into one that already exists. This must run before any input element, which relies
     * on the user attributes created here.
     */
    private void handleInputsStart(Attributes attrs) throws SAXException {
        
        FileMetadata fileMetaDataToAdd = (null != this.currentResourceFileMetaData) ? this.currentResourceFileMetaData : this.currentContainerFileMetaData;
        if (null != fileMetaDataToAdd) {
            JSONObject userAttributes = fileMetaDataToAdd.getUserAttributes();
            try {
                if (null == userAttributes) {
                    userAttributes = new JSONObject();
                    // set up version 1 to userAttributes
                    userAttributes.put(ZOS_FILE_USER_ATTRIBUTES_VERSION_KEY, ZOS_FILE_USER_ATTRIBUTES_VERSION);
                }
                JSONObject resourceInputs = null;
                if(userAttributes.has(ZOS_RESOURCE_INPUTS_KEY)) {
                    resourceInputs = userAttributes.getJSONObject(ZOS_RESOURCE_INPUTS_KEY);
                } else {
                    resourceInputs = new JSONObject();
                }
                for (int i = 0; i < attrs.getLength(); i++) {
                    String attrName = attrs.getQName(i);
                    String attrValue = attrs.getValue(i);
                    if(null != attrName && attrName.length() > 0 && null != attrValue) {
                        resourceInputs.put(attrName, attrValue);
                    }
                }
                userAttributes.put(ZOS_RESOURCE_INPUTS_KEY, resourceInputs);
                fileMetaDataToAdd.setUserAttributes(userAttributes);
            }
            catch (Exception e) {
                throw new SAXException(String.format("Failed to create FileMetadata for resource inputs property name"), e);
            }
        }
    }
    
    private void handleInputsEnd() {
    }
    
    /**
     * Appends one JSON object per input element, holding that element's attributes, to the
     * zOSResourceInputs array inside the inputs object, so inputs keep document order. It writes
     * into the user-attributes object returned by getUserAttributes.
     */
    private void handleInputStart(Attributes attrs) throws SAXException {
        FileMetadata fileMetaDataToAdd = (null != this.currentResourceFileMetaData) ? this.currentResourceFileMetaData : this.currentContainerFileMetaData;
        if (null != fileMetaDataToAdd) {
            JSONObject userAttributes = fileMetaDataToAdd.getUserAttributes();
            try {
                JSONArray jsonArrayObjcts = null;
                JSONObject resourceInputs = null;
                if(userAttributes.has(ZOS_RESOURCE_INPUTS_KEY)) {
                    resourceInputs = userAttributes.getJSONObject(ZOS_RESOURCE_INPUTS_KEY);
                    if(resourceInputs.has(ZOS_RESOURCE_INPUTS)) {
                        jsonArrayObjcts = (JSONArray) resourceInputs.get(ZOS_RESOURCE_INPUTS);
                    } else {
                        jsonArrayObjcts = new JSONArray();
                    }
                } else {
                    resourceInputs = new JSONObject();
                    jsonArrayObjcts = new JSONArray();
                }
                
                JSONObject resourceInput = new JSONObject();
                for (int i = 0; i < attrs.getLength(); i++) {
                    String attrName = attrs.getQName(i);
                    String attrValue = attrs.getValue(i);
                    if(null != attrName && attrName.length() > 0 && null != attrValue) {
                        resourceInput.put(attrName, attrValue);
                    }
                }
                
                jsonArrayObjcts.put(resourceInput);
                resourceInputs.put(ZOS_RESOURCE_INPUTS, jsonArrayObjcts);
                userAttributes.put(ZOS_RESOURCE_INPUTS_KEY, resourceInputs);
            }
            catch (Exception e) {
                throw new SAXException(String.format("Failed to create FileMetadata for resource inputs property name"), e);
            }
        }    
    }
    
    private void handleInputEnd() {
    }

    /**
     * A string of digits only is taken as epoch milliseconds, so "12345" gives 12345. Anything
     * else is trimmed and parsed with the manifest pattern in the formatter's current time zone,
     * and text that does not fit the pattern raises ParseException.
     */
    private Long convertDateStringToLong(String dateString) throws ParseException {
        Long timesetamp = null;
        if (StringUtils.isNumeric(dateString)) {
            timesetamp = Long.parseLong(dateString);
        }
        else {
            Date date = manifestDateFormatter.parse(dateString.trim());
            timesetamp = date.getTime();
        }
        return timesetamp;
    }

    /**
     * Creates a new formatter on each call and formats in the JVM default zone, dropping
     * milliseconds. It is the writing counterpart of convertDateStringToLong.
     */
    public static String convertLongDateToString(Long dateLong) {
        SimpleDateFormat formatter = new SimpleDateFormat(LAST_MODIFIED_DATE_FORMAT);
        return formatter.format(new Date(dateLong.longValue()));
    }

    public Set<FileMetadata> getAllMetadata() {
        return metadata;
    }

    /**
     * A manifest with no version attribute reports v1_0, and that default is stored on the first
     * call.
     */
    public ZOSComponentVersionsUtils.ManifestVersion getManifestVersion() {
        if (version == null) {
            version = ZOSComponentVersionsUtils.ManifestVersion.v1_0;
        }
        return version;
    }
}
