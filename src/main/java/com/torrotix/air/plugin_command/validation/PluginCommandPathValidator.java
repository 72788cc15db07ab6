/*
 * Checks that file references in a plugin descriptor name entries in the plugin zip. Both public
 * methods evaluate an XPath against the document root and test each text value with
 * isValidFileReference. They collect failures in first-seen order without duplicates and throw one
 * SchemaValidationException listing all of them. assertRelativePathFilesExist first splits each
 * value into path elements with parsePathElements. Values containing ${...} tokens, and absolute
 * paths, are accepted without a zip lookup.
 */
package com.torrotix.air.plugin_command.validation;

import com.torrotix.air.plugin_command.schema_migration.SchemaValidationException;
import com.torrotix.commons.xml.XPathUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.xml.xpath.XPathExpressionException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class PluginCommandPathValidator {

    /**
     * Entries are looked up here by name; the zip must stay open while the assert methods run,
     * since this class never opens or closes it.
     */
    private final ZipFile pluginZipFile;

    public PluginCommandPathValidator(ZipFile pluginZipFile) {
        this.pluginZipFile = pluginZipFile;
    }

    public void assertRelativeFilesExist(Document document, String xpathStringExpression,
            String typeDescription) throws SchemaValidationException, XPathExpressionException {

        XPathUtils xpath = new XPathUtils();
        Element rootElement = document.getDocumentElement();
        // A linked set keeps the message in document order and reports a path that is missing
        // several times only once.
        Set<String> missingFiles = new LinkedHashSet<String>();

        List<String> paths = xpath.getXPathTextList(rootElement, xpathStringExpression);

        for (String filePath : paths) {
            // The collapsed value is tested, but the raw value is what gets reported, so the
            // message shows the path as written.
            boolean valid = isValidFileReference(collapseTokens(filePath));

            if (!valid) {
                missingFiles.add(filePath);
            }
        }
        if (!missingFiles.isEmpty()) {
            throw new SchemaValidationException("Plugin references non-existent " +
                    typeDescription + " file(s) " + Arrays.toString(missingFiles.toArray()));
        }
    }

    public void assertRelativePathFilesExist(Document doc, String xpathStringExpression,
            String typeDescription) throws SchemaValidationException, XPathExpressionException  {

        XPathUtils xpath = new XPathUtils();
        Element rootElement = doc.getDocumentElement();
        Set<String> missingPathElements = new LinkedHashSet<String>();

        List<String> paths = xpath.getXPathTextList(rootElement, xpathStringExpression);

        for (String pathRawValue : paths) {
            // Each element of a PATH-style value is checked on its own, e.g. "lib:bin" is checked
            // as "lib" and then as "bin".
            for (String fileName : parsePathElements(pathRawValue)) {
                boolean valid = isValidFileReference(fileName);

                if (!valid) {
                    missingPathElements.add(fileName);
                }
            }
        }

        if (!missingPathElements.isEmpty()) {
            throw new SchemaValidationException("Plugin references non-existent " +
                    typeDescription + " file(s) " + Arrays.toString(missingPathElements.toArray()));
        }
    }

    /**
     * Split a PATH environment variable value into unique path elements.
     * A single drive letter followed by an absolute path is joined back onto that path
     * (e.g. "C:/foo/bar;D:/baz/quz").
     * @param path a path variable value
     * @return a list of path elements
     */
    private List<String> parsePathElements(String path) {
        Set<String> pathElements = new LinkedHashSet<String>();

        // Runs of ':' and ';' act as one separator, so "a;;b" gives "a" and "b". Collapsing tokens
        // first keeps a ':' inside ${...} from splitting the value.
        String[] tokens = collapseTokens(path).split("[:;]+");
        for (int i = 0; i < tokens.length; i++) {
            String pathElement = tokens[i];

            // Re-joins a drive letter with the absolute path after it, e.g. "C:/foo/bar;D:/baz"
            // splits to "C", "/foo/bar", "D", "/baz" and becomes "C:/foo/bar", "D:/baz". A lone
            // letter followed by a relative token stays separate.
            if ((pathElement.length() == 1) && Character.isLetter(pathElement.charAt(0)) &&
                    (i + 1 < tokens.length)) {
                String nextToken = tokens[i+1];
                if (nextToken.startsWith("\\") || nextToken.startsWith("/")) {
                    pathElement = pathElement + ":" + nextToken;
                    // Skips the token just merged so it is not added again as its own element.
                    i++;
                }
            }

            pathElements.add(pathElement);
        }

        return new ArrayList<String>(pathElements);
    }

    /**
     * Valid file references include tokens, absolute paths, or relative paths present in the zip
     * @param pathElement a path element that references a file
     * @return true if the pathElement is valid
     */
    private boolean isValidFileReference(String pathElement) {
        // Any ${...} anywhere in the value makes the reference valid without looking in the zip.
        boolean hasTokens = collapseTokens(pathElement).contains("${}");
        // Absolute means a leading '/' or '\', or a drive letter, colon and slash, e.g. "C:\tools"
        // or "d:/bin".
        boolean isAbsolute = pathElement.startsWith("/") || pathElement.startsWith("\\")
                || pathElement.matches("^[a-zA-Z]:[\\\\/].*");

        if (!hasTokens && !isAbsolute) {
            ZipEntry fileEntry = pluginZipFile.getEntry(pathElement);
            // "." is accepted even with no entry; any other relative name must be found by
            // getEntry exactly as written, e.g. "bin/run.sh".
            return ".".equals(pathElement) || fileEntry != null;
        } else {
            return true;
        }
    }

    protected String collapseTokens(String value) {
        // Replaces each ${name} with an empty ${}, e.g. "${HOME}/x" becomes "${}/x". The '$' in
        // the replacement is escaped because replaceAll treats it as a group reference.
        return value.replaceAll("\\$\\{[^}]*\\}", "\\${}");
    }
}
