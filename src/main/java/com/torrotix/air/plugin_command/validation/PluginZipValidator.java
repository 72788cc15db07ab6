/*
 * Reads plugin.xml from a plugin zip, validates and transforms it with a SchemaDocValidator, then
 * checks that the file and path attributes it declares name entries in that same zip. The
 * descriptor stream is read under limits built from Utils.getPluginDocLimits. The validated
 * document is serialized and reparsed, and that copy is handed to PluginCommandPathValidator for
 * the XPath checks. Every failure leaves as SchemaValidationException, and the zip is closed
 * whether or not validation succeeds.
 */
package com.torrotix.air.plugin_command.validation;

import com.torrotix.air.plugin_command.Utils;
import com.torrotix.air.plugin_command.schema_migration.SchemaDocValidator;
import com.torrotix.air.plugin_command.schema_migration.SchemaValidationException;
import com.torrotix.commons.util.archives.ArchiveLimits;
import com.torrotix.commons.xml.DOMUtils;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;

public class PluginZipValidator {

    private final SchemaDocValidator pluginXmlValidator;
    /**
     * Held as a builder so that getDocInputStream builds a new ArchiveLimits for each stream it
     * opens.
     */
    private final ArchiveLimits.Builder limits;

    public PluginZipValidator() {
        this(new PluginCommandValidator());
    }

    public PluginZipValidator(SchemaDocValidator pluginXmlValidator) {
        this.pluginXmlValidator = pluginXmlValidator;
        this.limits = Utils.getPluginDocLimits();
    }

    /**
     * Validates and transforms the plugin XML inside the passed plugin zip, checks that the
     * files it references exist, and returns the transformed document. The zip is closed afterwards.
     * @param pluginZipFile a plugin zip containing a plugin v1, v2, etc xml
     * @return a v1 document corresponding to the plugin xml
     * @throws IOException on read error
     * @throws SchemaValidationException on validation and/or transformation error
     */
    public Document validateAndTransform(ZipFile pluginZipFile) throws IOException,
            SchemaValidationException, XPathExpressionException, DOMException {

        Document pluginXmlDoc;
        // Try-with-resources closes the descriptor stream before the finally block closes the zip.
        try (InputStream pluginXmlInput = getDocInputStream(pluginZipFile,
                pluginZipFile.getEntry(PluginCommandValidator.HANDLER_DESCRIPTOR_FILE))) {
            pluginXmlDoc = pluginXmlValidator.validateAndTransform(pluginXmlInput);
            // The path checks below query this reparsed copy, not the document that is returned.
            Document namespaceUnawareDoc = DOMUtils.loadDocument(DOMUtils.documentToString(pluginXmlDoc));
            PluginCommandPathValidator commandPathValidator = new PluginCommandPathValidator(pluginZipFile);

            // The checks run in this fixed order and the first one that finds missing files
            // throws, so files missing in later categories are not reported in the same message.
            try {
                commandPathValidator.assertRelativeFilesExist(namespaceUnawareDoc, "//validation/@file",
                        "validation");

                commandPathValidator.assertRelativeFilesExist(namespaceUnawareDoc, "//command/@file",
                        "command");

                commandPathValidator.assertRelativeFilesExist(namespaceUnawareDoc, "//command/arg/@file",
                        "argument");

                commandPathValidator.assertRelativePathFilesExist(namespaceUnawareDoc, "//command/arg/@path",
                        "argument");

                commandPathValidator.assertRelativeFilesExist(namespaceUnawareDoc, "//env/@file",
                        "environment");

                commandPathValidator.assertRelativePathFilesExist(namespaceUnawareDoc, "//env/@path",
                        "environment");
            } catch (XPathExpressionException e) {
                throw new SchemaValidationException(e);
            }
        } catch (Exception e) {
            // Every exception from reading, validation or the path checks, including a
            // SchemaValidationException, leaves this method wrapped in a new
            // SchemaValidationException.
            throw new SchemaValidationException(e);
        } finally {
            // Closing here means the caller cannot reuse the zip after this call, even on success.
            pluginZipFile.close();
        }
        return pluginXmlDoc;
    }

    protected InputStream getDocInputStream(ZipFile zip, ZipEntry entry) throws IOException {
        ArchiveLimits limits = this.limits.build();
        // The entry is registered with the limits before its stream is wrapped for counting.
        limits.startEntry(entry);
        return limits.countStream(zip.getInputStream(entry));
    }

}
