/*
 * Scans a patches directory tree for jar files and records, per jar, its modification time and the
 * names of its non-directory entries. It also records which jars contain each entry name. The walk
 * runs lazily on the first getter call and only once, guarded by the walked flag. getConflicts
 * derives, from the entry-to-jars index, every entry that appears in more than one jar. Keys are
 * jar paths relative to the patch root.
 */
package com.torrotix.ds.subsys.system;

import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.util.file.FileFactory;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

public class PatchDetails {

    /**
     * Relative jar path to lastModified millis.
     */
    private Map<String,Long> patchTimeMap = new HashMap<>();
    /**
     * Relative jar path to its entry names in zip order, without directories and META-INF entries.
     */
    private Map<String,List<String>> patchChildrenMap = new HashMap<>();
    /**
     * Entry name to the jars that contain it, filled only for names found in two or more jars.
     */
    private Map<String,List<String>> conflicts = new HashMap<>();
    /**
     * Reverse index from entry name to the set of relative jar paths containing it; the set
     * removes duplicates within one jar.
     */
    private Map<String, HashSet<String>> entries2patch = new HashMap<>();

    private File patchRoot;
    private Boolean walked = false;

    public PatchDetails(File patchesDir) {
        this.patchRoot = patchesDir;
    }


    public Map<String,Long> getPatchTimeMap() throws IOException {
        if (!walked) {
           // A root that cannot be listed still sets walked, so the maps stay empty and the scan
           // is not retried.
           parsePatchDir(this.patchRoot);
        }
        return this.patchTimeMap;
    }

    public Map<String,List<String>> getPatchChildrenMap() throws IOException {
        if (!walked) {
            parsePatchDir(this.patchRoot);
        }
        return this.patchChildrenMap;
    }

    public Map<String,List<String>> getConflicts() throws IOException {
        if (!walked) {
            parsePatchDir(this.patchRoot);
        }
        // Rebuilt on every call; since the walk happens only once, this rewrites the same keys
        // with the same lists.
        gatherConflicts();
        return this.conflicts;
    }

    private void parsePatchDir(File dir) throws IOException {
        walkPatchDir(dir);
        walked = true;
    }

    private void walkPatchDir(File currentDir) throws IOException {
        File[] list = currentDir.listFiles();
        // listFiles returns null for a non-directory or on an I/O error; that branch is then
        // silently skipped.
        if (list == null) {
            return;
        }

        for (File f : list) {
            if (f.isDirectory()) {
                walkPatchDir(f);
            } else if (f.getName().endsWith(".jar")) {
                getJarContent(f);
            }
        }
    }

    private void getJarContent(File patchFile) throws IOException {
        String patchPath = patchFile.getAbsolutePath();
        // Strips the root path and one separator: root /opt/patches (12 chars) and jar
        // /opt/patches/a/fix.jar give a/fix.jar.
        String patchRelativePath = patchPath.substring (this.patchRoot.getAbsolutePath().length() + 1);
        patchTimeMap.put(patchRelativePath, patchFile.lastModified());

        List<String> jarContents = new ArrayList<>();
        try (ZipFile zipFile = createZipFile(patchFile)) {
            for (ZipEntry zipEntry : Collections.list(zipFile.entries())) {
                // Skips any entry whose name contains META-INF anywhere, not only the top-level
                // folder, so manifests never show up as conflicts.
                if (zipEntry.isDirectory() || zipEntry.getName().contains("META-INF")) {
                    continue; // DO NOT TRACK META-INF
                }
                jarContents.add(zipEntry.getName());

                HashSet<String> patchNames = entries2patch.get(zipEntry.getName());
                if (patchNames == null) {
                    patchNames = new HashSet<>();
                    entries2patch.put(zipEntry.getName(), patchNames);
                }
                patchNames.add(patchRelativePath);
            }
        }

        patchChildrenMap.put(patchRelativePath, jarContents);
    }

    /**
     * Protected so a subclass can supply zip files without going through FactoryLookup.
     */
    protected ZipFile createZipFile(File patchFile) throws IOException {
        return getFileFactory().createZipFile(patchFile);
    }

    private void gatherConflicts() {
        for(Map.Entry<String, HashSet<String>> entry : entries2patch.entrySet()) {
            String conflictName = entry.getKey();
            HashSet<String> jars = entry.getValue();
            // An entry found in exactly one jar is not a conflict.
            if (jars.size() > 1) {
                List<String> conflictChildren = new ArrayList<>();
                for (String jar : jars) {
                    conflictChildren.add(jar);
                }
                conflicts.put(conflictName, conflictChildren);
            }
        }
    }

    private FileFactory getFileFactory() {
        return FactoryLookup.getFileFactory();
    }




}
