package com.torrotix.air.plugin.server.validation;

import com.torrotix.air.plugin_command.Utils;
import com.torrotix.air.plugin_command.schema_migration.SchemaValidationException;
import com.torrotix.air.plugin_command.validation.PluginCommandPathValidator;
import com.torrotix.commons.util.archives.ArchiveLimits;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.DOMException;
import org.w3c.dom.Document;

public class PluginValidator {
ArchiveLimits.Builder limits = Utils.getPluginDocLimits();


public PluginValidator() { }


/**
 * Always closes pluginZipFile, even when validation fails, so callers must not use the zip after
 * this returns.
 */
public Document validateAndTransform(ZipFile pluginZipFile)
        throws IOException, SchemaValidationException, XPathExpressionException, DOMException {

    Document pluginXmlDoc;
    // The entry stream is closed by try-with-resources before the finally block closes the zip.
    try (InputStream pluginXmlInput = getDocInputStream(pluginZipFile, pluginZipFile.getEntry("plugin.xml"))) {
        pluginXmlDoc = new PluginSchemaDocValidator().validateAndTransform(pluginXmlInput);

        // Ensure that files referenced by the xml doc exist in the zip.
        PluginCommandPathValidator commandPathValidator = new PluginCommandPathValidator(pluginZipFile);
        try {
            commandPathValidator.assertRelativeFilesExist(
                    pluginXmlDoc, "//validation/@file", "validation");
            commandPathValidator.assertRelativeFilesExist(
                    pluginXmlDoc, "//command/@file", "command");
            commandPathValidator.assertRelativeFilesExist(
                    pluginXmlDoc, "//command/arg/@file", "argument");
            commandPathValidator.assertRelativePathFilesExist(
                    pluginXmlDoc, "//command/arg/@path", "argument");
            commandPathValidator.assertRelativeFilesExist(
                    pluginXmlDoc, "//env/@file", "environment");
            commandPathValidator.assertRelativePathFilesExist(
                    pluginXmlDoc, "//env/@path", "environment");
        }
        catch (XPathExpressionException e) {
            // XPath errors from the path checks are reported as SchemaValidationException instead
            // of escaping as XPathExpressionException.
            throw new SchemaValidationException(e);
        }

    }
    finally {
        pluginZipFile.close();
    }

    return pluginXmlDoc;
}


/**
 * Produces an InputStream on a .jar entry that is limited to the amount of bytes specified in builder.
 *
 * NOTE: The stream must be closed by the calling method that called this function.
 *
 * @param zip The ZipFile.
 * @param entry The ZipEntry containing the plugin.xml file in the ZipFile.
 * @return IS The InputStream.
 *
 * @throws IOException
 */
protected InputStream getDocInputStream(ZipFile zip, ZipEntry entry) throws IOException {

    // A new ArchiveLimits is built from the shared builder on every call, so each stream starts
    // from its own limits object rather than one reused across calls.
    if (entry == null) {
        throw new IOException("plugin.xml not found in plugin archive");
    }
    ArchiveLimits limits = this.limits.build();
    limits.startEntry(entry);

    InputStream pluginXmlIS = zip.getInputStream(entry);
    return limits.countStream(pluginXmlIS);
}

}
