package com.torrotix.cm.db.updater.upgradecheck;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Objects;
import java.util.SortedMap;
import java.util.TreeMap;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Takes a folder containing DB upgrade XML files and retrieves the latest change number for each version from them.
 */
public class DbXmlReader {
    /**
     * Files that should not be checked
     */
    public static final List<String> IGNORED_FILE_NAMES = List.of("upgrade_sql_security.xml", "preupgrade_sql.xml");
    private final DocumentBuilder builder;
    private final File rootDir;

    public DbXmlReader(File rootDir) throws ParserConfigurationException {
        this(rootDir,
             DocumentBuilderFactory.newInstance().newDocumentBuilder());
    }

    /**
     * Lets the caller supply the DocumentBuilder. One builder parses every file in turn, so calls
     * on one reader should not overlap.
     */
    DbXmlReader(File rootDir, DocumentBuilder builder) {
        this.rootDir = Objects.requireNonNull(rootDir);
        this.builder = Objects.requireNonNull(builder);
    }


    /**
     * Gets a sorted map of all current version changes found in the upgrade XMLs.
     * @return the versions mapped to the highest change number found for each
     */
    public SortedMap<Version, Integer> getCurrentChanges() throws SAXException, IOException {
        TreeMap<Version, Integer> currentChanges = new TreeMap<>();
        List<File> files = getXmlFiles();

        for (File file : files) {
            // Matched on the bare file name, so these names are skipped in any subfolder.
            if (!IGNORED_FILE_NAMES.contains(file.getName())) {
                Version v = parseVersion(file);
                // Every file is parsed, and when several files give the same version the highest
                // count is kept, so the order of Files.walk among siblings does not matter.
                currentChanges.merge(
                        v,
                        getLatestChangeForVersion(file),
                        Integer::max);
            }
        }
        return currentChanges;
    }

    private List<File> getXmlFiles() throws IOException {
        List<File> files;
        // The walk covers every subfolder. The stream is closed to release the directory handles
        // it holds.
        try (Stream<Path> walk = Files.walk(rootDir.toPath())) {
            files =  walk
                    .map(Path::toFile)
                    .filter(file -> file.getPath().endsWith(".xml"))
                    .collect(Collectors.toList());
        }
        return files;
    }

    private int getMaxValueFromNodeList(NodeList list) {
        // An empty list yields Integer.MIN_VALUE.
        int max = Integer.MIN_VALUE;
        for (int i = 0; i < list.getLength(); i++) {
            Element e = (Element) list.item(i);
            // Every "change" element needs a numeric "number" attribute, or Integer.parseInt
            // throws.
            max = Integer.max(max, Integer.parseInt(e.getAttribute("number")));
        }
        return max;
    }

    private int getLatestChangeForVersion(File upgradeFile) throws SAXException, IOException {
        Document xmlFile = builder.parse(upgradeFile);
        // Finds "change" elements at any depth in the document.
        NodeList list = xmlFile.getElementsByTagName("change");
        return getMaxValueFromNodeList(list);
    }

    /**
     * Parses a version from a file in the DB folder.
     *
     * @param file the DB file to parse
     * @return the version as a Version object
     */
    public Version parseVersion(File file) {
        String name = file.getName();
        // Takes the text between the last "_" and the ".xml" suffix, so "upgrade_sql_5.1.2.xml"
        // gives "5.1.2". Without any "_", the whole name before ".xml" is used.
        return new Version(name.substring(name.lastIndexOf("_") + 1, name.length() - ".xml".length()));
    }
}
