/*
 * Serializes z/OS package metadata into manifest XML in the IBM-1047 charset, using the element
 * and attribute layout that ZOSPackageXMLHandler reads back. buildPackageManifestXml writes the
 * root element, then looks up each container path's FileMetadata and writes it through
 * buildContainer. buildContainer in turn writes the container's inputs, properties and resources
 * through buildInputs, buildProperty and buildResource. Containers that ZOSComponentVersionsUtils
 * reports as deleted are held back and written together in a single deleted element after all
 * other containers. Indentation is written by hand as newline and tab characters, and every helper
 * takes the indent depth of the element it writes.
 */
package com.torrotix.ds.web.cli.rest.zos;

import com.ibm.uclab.csrepl.codestation.FileMetadata;
import com.torrotix.ds.zos.ZOSComponentVersionsUtils;

import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.xml.stream.XMLOutputFactory;
import javax.xml.stream.XMLStreamWriter;

import org.apache.commons.lang.StringUtils;
import org.codehaus.jettison.json.JSONArray;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

public class ZOSPackageManifestBuilder {
    
    /*
     * <manifest type="MANIFEST_LIST" version="..."/>
     */
    private final static String MANIFEST_TYPE_VALUE = "MANIFEST_LIST";
    private static final String MANIFEST_TYPE_KEY = "type";
    private static final String IBM_1047_ENCODING = "IBM-1047";
    private static final String VERSION_ATTRIBUTE = "version";
    
    /**
     * XMLStreamWriter does no pretty-printing, so whitespace is written as character data. Writing
     * it also closes any pending start tag, so no attribute can be added to an element after this
     * runs.
     */
    private static void printNewLine(XMLStreamWriter xmlWriter) throws Exception {
        xmlWriter.writeCharacters("\n");
    }
    
    /**
     * Writes one tab per level; a level of 0 or less writes nothing.
     */
    private static void printIndent(XMLStreamWriter xmlWriter, int indentLevel) throws Exception {
        for (int i = 0; i < indentLevel; i++) {
            xmlWriter.writeCharacters("\t");
        }
    }
    
    /**
     * allContainerPath2FileMetadatasMap maps each container path to the resources under it, and
     * containerPath2Metas must hold a container FileMetadata for every one of those paths.
     * Containers are written in the iteration order of the supplied map. The stream is flushed but
     * never closed, so the caller keeps ownership of outputStream.
     */
    public static void buildPackageManifestXml(ZOSComponentVersionsUtils.ManifestVersion manifestVersion, Map<String, Set<FileMetadata>> allContainerPath2FileMetadatasMap,
            Map<String, FileMetadata> containerPath2Metas, OutputStream outputStream) throws Exception {
        final XMLOutputFactory writerFactory = XMLOutputFactory.newInstance();
        // The charset passed to writeStartDocument matches this writer's charset, so the XML
        // declaration names the encoding the bytes are actually written in.
        Writer fileWriter = new OutputStreamWriter(outputStream, IBM_1047_ENCODING);
        XMLStreamWriter xmlWriter = writerFactory.createXMLStreamWriter(fileWriter);
        xmlWriter.writeStartDocument(IBM_1047_ENCODING, "1.0");
        
        printNewLine(xmlWriter);
        xmlWriter.writeStartElement(ZOSPackageXMLHandler.MANIFEST_ELEMNT);
        xmlWriter.writeAttribute(MANIFEST_TYPE_KEY, MANIFEST_TYPE_VALUE);
        xmlWriter.writeAttribute(VERSION_ATTRIBUTE, manifestVersion.toString());
        
        // Deleted containers are collected first so they can all be nested under one deleted
        // element rather than one element per container.
        Map<String, Set<FileMetadata>> deletePath2FileMetadatasMap = new HashMap<String, Set<FileMetadata>>();
        for (Map.Entry<String, Set<FileMetadata>> entry : allContainerPath2FileMetadatasMap.entrySet()) {
            FileMetadata container = containerPath2Metas.get(entry.getKey());
            if (ZOSComponentVersionsUtils.isZosDeletedArtifact(container)) {
                deletePath2FileMetadatasMap.put(entry.getKey(), entry.getValue());
            } else {
                buildContainer(xmlWriter, container, entry.getValue(), 1);
            }
        }
        // The deleted element is written only when at least one container is deleted. Its
        // containers sit at indent 2, one level deeper than ordinary containers at 1.
        if (deletePath2FileMetadatasMap.keySet().size() > 0) {
            printStartElement(xmlWriter, ZOSPackageXMLHandler.DELETED_ELEMENT, 1);
            for (Map.Entry<String, Set<FileMetadata>> entry : deletePath2FileMetadatasMap.entrySet()) {
                FileMetadata container = containerPath2Metas.get(entry.getKey());
                buildContainer(xmlWriter, container, entry.getValue(), 2);
            }
            printEndElement(xmlWriter, 1);
        }
        
        printNewLine(xmlWriter);
        xmlWriter.writeEndElement();
        xmlWriter.writeEndDocument();
        xmlWriter.flush();
        // Flushing pushes the encoder's buffered bytes to outputStream; without it the tail of the
        // document could remain inside the OutputStreamWriter.
        fileWriter.flush();
    }

    /**
     * All attributes are written before buildInputs and buildProperty run, because those emit
     * whitespace and child elements, after which XMLStreamWriter no longer accepts attributes for
     * this start tag. Children are indented one level deeper than the container.
     */
    private static void buildContainer(XMLStreamWriter xmlStreamWriter, FileMetadata container, Set<FileMetadata> resources, int indentBase) throws Exception {
        printStartElement(xmlStreamWriter, ZOSPackageXMLHandler.CONTAINER_ELEMENT, indentBase);
        xmlStreamWriter.writeAttribute(ZOSPackageXMLHandler.NAME_ATTRIBUTE, ZOSComponentVersionsUtils.getContainerName(container));
        xmlStreamWriter.writeAttribute(ZOSPackageXMLHandler.TYPE_ATTRIBUTE, container.getZosContainerType());
        if (null != container.getZosDeployType()) {
            xmlStreamWriter.writeAttribute(ZOSPackageXMLHandler.DEPLOY_TYPE_ATTRIBUTE, container.getZosDeployType());
        }
        buildInputs(xmlStreamWriter, container, indentBase + 1);
        buildProperty(xmlStreamWriter, container, indentBase + 1);
        // A container whose type is sequential, in any letter case, is written without resource
        // elements, and the resources passed for it are ignored.
        if (!StringUtils.equalsIgnoreCase("sequential", container.getZosContainerType())) {
            for (FileMetadata resource : resources) {
                buildResource(xmlStreamWriter, resource, indentBase + 1);
            }
        }
        printEndElement(xmlStreamWriter, indentBase);
    }
    
    private static void printStartElement(XMLStreamWriter xmlStreamWriter, String name, int indentBase) throws Exception {
        printNewLine(xmlStreamWriter);
        printIndent(xmlStreamWriter, indentBase);
        xmlStreamWriter.writeStartElement(name);
    }
    
    private static void printEndElement(XMLStreamWriter xmlStreamWriter, int indentBase) throws Exception {
        printNewLine(xmlStreamWriter);
        printIndent(xmlStreamWriter, indentBase);
        xmlStreamWriter.writeEndElement();
    }

    /**
     * Attributes come before the nested inputs and properties for the same reason as in
     * buildContainer: child content closes the start tag.
     */
    private static void buildResource(XMLStreamWriter xmlStreamWriter, FileMetadata resource, int indentBase) throws Exception {
        printStartElement(xmlStreamWriter, ZOSPackageXMLHandler.RESOURCE_ELEMENT, indentBase);
        xmlStreamWriter.writeAttribute(ZOSPackageXMLHandler.NAME_ATTRIBUTE, ZOSComponentVersionsUtils.getContainerMemberName(resource));

        // A last-modified value of zero or below is treated as unknown and the attribute is
        // omitted. The value is formatted to whole seconds, so 12345 ms and 12000 ms produce the
        // same text.
        if (resource.getLastModified() > 0) {
            xmlStreamWriter.writeAttribute(ZOSPackageXMLHandler.LAST_MODIFIED_ATTRIBUTE, ZOSPackageXMLHandler.convertLongDateToString(Long.valueOf(resource.getLastModified())));
        }

        xmlStreamWriter.writeAttribute(ZOSPackageXMLHandler.TYPE_ATTRIBUTE, resource.getZosContainerType());
        if (null != resource.getZosDeployType()) {
            xmlStreamWriter.writeAttribute(ZOSPackageXMLHandler.DEPLOY_TYPE_ATTRIBUTE, resource.getZosDeployType());
        }
        buildInputs(xmlStreamWriter, resource, indentBase + 1);
        buildProperty(xmlStreamWriter, resource, indentBase + 1);
        printEndElement(xmlStreamWriter, indentBase);
    }
    
    /**
     * 
     * @param fileMeta
     * @return  if not null, return the customer properties json object in the file metadata's userAttributes
     * @throws JSONException
     */
    private static JSONObject getCustomPropertyJson(FileMetadata fileMeta) throws JSONException {
        // Returns null when the metadata has no user attributes or they lack the
        // customer-properties key; callers take that to mean there is nothing to write.
        if ((null != fileMeta.getUserAttributes()) && (fileMeta.getUserAttributes().has(ZOSPackageXMLHandler.ZOS_CUSTOMER_PROPERTIES_KEY))) {
            return fileMeta.getUserAttributes().getJSONObject(ZOSPackageXMLHandler.ZOS_CUSTOMER_PROPERTIES_KEY);
        }
        return null;
    }
    
    /**
     * 
     * @param fileMeta
     * @return  if not null, return the resource inputs json object in the file metadata userAttributes
     * @throws JSONException
     */
    private static JSONObject getInputsJson(FileMetadata fileMeta) throws JSONException {
        if ((null != fileMeta.getUserAttributes()) && (fileMeta.getUserAttributes().has(ZOSPackageXMLHandler.ZOS_RESOURCE_INPUTS_KEY))) {
            return fileMeta.getUserAttributes().getJSONObject(ZOSPackageXMLHandler.ZOS_RESOURCE_INPUTS_KEY);
        }
        return null;
    }

    /**
     * Writes one property element per key of the customer-properties JSON, in the JSON object's
     * key iteration order.
     */
    private static void buildProperty(XMLStreamWriter xmlStreamWriter, FileMetadata meta, int indentBase) throws Exception {
        JSONObject customerPropertyjson = ZOSPackageManifestBuilder.getCustomPropertyJson(meta);
        if (null != customerPropertyjson) {
            Iterator<String> keys = customerPropertyjson.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                // The two SYS.from keys are matched case-insensitively and are never written to
                // the manifest.
                if (!("SYS.from.versionid".equalsIgnoreCase(key) || "SYS.from.versionname"
                        .equalsIgnoreCase(key))) {
                    String value = customerPropertyjson.getString(key);
                    printStartElement(xmlStreamWriter, ZOSPackageXMLHandler.PROPERTY_ELEMENT, indentBase);
                    xmlStreamWriter.writeAttribute(ZOSPackageXMLHandler.PROPERTY_NAME_ATTRIBUTE, key);
                    xmlStreamWriter.writeAttribute(ZOSPackageXMLHandler.PROPERTY_VALUE_ATTRIBUTE, value);
                    // The element is closed right after its attributes, with no newline or indent
                    // before the end tag, so each property stays on one line.
                    xmlStreamWriter.writeEndElement();
                }
            }
        }
    }
    
    /**
     * Writes an inputs element only when the metadata carries an inputs JSON object. The optional
     * url attribute has to be written before any child input element. Each entry of the
     * zOSResourceInputs array becomes one input element, one level deeper.
     */
    private static void buildInputs(XMLStreamWriter xmlStreamWriter, FileMetadata meta, int indentBase) throws Exception {
        JSONObject inputsPropertyjson = ZOSPackageManifestBuilder.getInputsJson(meta);
        String url = null;
        if (null != inputsPropertyjson) {
            if(inputsPropertyjson.has(ZOSPackageXMLHandler.INPUTS_ELEMENT_URL_ATTR)) {
                url = inputsPropertyjson.getString(ZOSPackageXMLHandler.INPUTS_ELEMENT_URL_ATTR);
            }
            printStartElement(xmlStreamWriter, ZOSPackageXMLHandler.INPUTS_ELEMENT, indentBase);
            if (url != null) {
                xmlStreamWriter.writeAttribute(ZOSPackageXMLHandler.INPUTS_ELEMENT_URL_ATTR, url);
            }
            if(inputsPropertyjson.has(ZOSPackageXMLHandler.ZOS_RESOURCE_INPUTS)) {
                JSONArray inputjsonArrayObjcts = inputsPropertyjson.getJSONArray(ZOSPackageXMLHandler.ZOS_RESOURCE_INPUTS);
                for(int i = 0; i < inputjsonArrayObjcts.length(); i++) {
                    JSONObject inputjsonObjcts = inputjsonArrayObjcts.getJSONObject(i);
                    ZOSPackageManifestBuilder.buildInput(xmlStreamWriter, inputjsonObjcts, indentBase + 1);
                }
            }
            printEndElement(xmlStreamWriter, indentBase);
        }
    }

    /**
     * Every key of the JSON object becomes an attribute whose value is read with getString. Like
     * properties, the element closes on the same line it opens on.
     */
    private static void  buildInput(XMLStreamWriter xmlStreamWriter, JSONObject inputJson, int indentBase) throws Exception {
        Iterator<String> keys = inputJson.keys();
        printStartElement(xmlStreamWriter, ZOSPackageXMLHandler.INPUT_ELEMENT, indentBase);
        while (keys.hasNext()) {
            String key = keys.next();
            xmlStreamWriter.writeAttribute(key, inputJson.getString(key));
        }     
        xmlStreamWriter.writeEndElement();        
    }
}
