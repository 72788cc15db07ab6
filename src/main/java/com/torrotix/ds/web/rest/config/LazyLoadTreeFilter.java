/*
 * Picks, from the flat metadata list of a version, the entries one level below a path, so a file
 * tree can be loaded level by level. Folders need not have their own metadata entry: a folder is
 * also known from the paths below it. For z/OS components the top level lists the containers
 * (data sets and USS directories, whose paths may hold slashes) by their whole path, and a
 * container lists its members.
 */
package com.torrotix.ds.web.rest.config;

import com.ibm.uclab.csrepl.codestation.FileMetadata;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class LazyLoadTreeFilter {

    private final List<TreeItem> items;

    /**
     * @param meta all metadata entries of the version
     * @param path the folder to list, relative to the root, "" for the root
     * @param isZos whether the version belongs to a z/OS component
     */
    public LazyLoadTreeFilter(Collection<FileMetadata> meta, String path, boolean isZos) {
        String base = trim(path == null ? "" : path);
        this.items = isZos ? filterZos(meta, base) : filter(meta, base);
        this.items.sort(Comparator.<TreeItem, Boolean>comparing(i -> !i.dir)
                .thenComparing(i -> i.name, String.CASE_INSENSITIVE_ORDER));
    }

    public List<TreeItem> getItems() {
        return items;
    }

    private List<TreeItem> filter(Collection<FileMetadata> meta, String base) {
        String prefix = base.isEmpty() ? "" : base + "/";
        Map<String, TreeItem> children = new LinkedHashMap<>();
        for (FileMetadata m : meta) {
            String p = trim(m.getPath());
            if (p.isEmpty() || p.equals(base) || !p.startsWith(prefix)) {
                continue;
            }
            String rest = p.substring(prefix.length());
            int slash = rest.indexOf('/');
            String childName = (slash < 0) ? rest : rest.substring(0, slash);
            TreeItem item = children.computeIfAbsent(childName, n -> new TreeItem(n, prefix + n));
            if (slash < 0) {
                // the child's own entry
                item.meta = m;
                if (m.getType() == FileMetadata.Type.DIRECTORY) {
                    item.dir = true;
                }
            }
            else {
                // an entry somewhere below the child, which is therefore a folder
                item.dir = true;
                item.parent = true;
                addToTotals(item, m);
            }
        }
        return new ArrayList<>(children.values());
    }

    private List<TreeItem> filterZos(Collection<FileMetadata> meta, String base) {
        List<TreeItem> result = new ArrayList<>();
        if (base.isEmpty()) {
            // the containers, each with its members counted
            Map<String, TreeItem> containers = new LinkedHashMap<>();
            for (FileMetadata m : meta) {
                if (m.getType() == FileMetadata.Type.DIRECTORY) {
                    String p = trim(m.getPath());
                    TreeItem item = new TreeItem(p, p);
                    item.dir = true;
                    item.meta = m;
                    containers.put(p, item);
                }
            }
            for (FileMetadata m : meta) {
                if (m.getType() != FileMetadata.Type.DIRECTORY) {
                    TreeItem container = containers.get(parentOf(trim(m.getPath())));
                    if (container != null) {
                        container.parent = true;
                        addToTotals(container, m);
                    }
                }
            }
            result.addAll(containers.values());
        }
        else {
            for (FileMetadata m : meta) {
                String p = trim(m.getPath());
                if (m.getType() != FileMetadata.Type.DIRECTORY && base.equals(parentOf(p))) {
                    TreeItem item = new TreeItem(p.substring(base.length() + 1), p);
                    item.meta = m;
                    result.add(item);
                }
            }
        }
        return result;
    }

    private static void addToTotals(TreeItem folder, FileMetadata m) {
        if (m.getType() != FileMetadata.Type.DIRECTORY) {
            folder.totalSize += Math.max(0L, m.getLength());
            folder.totalCount++;
        }
    }

    private static String parentOf(String path) {
        int slash = path.lastIndexOf('/');
        return (slash < 0) ? "" : path.substring(0, slash);
    }

    private static String trim(String path) {
        String result = path;
        while (result.startsWith("/")) {
            result = result.substring(1);
        }
        while (result.endsWith("/")) {
            result = result.substring(0, result.length() - 1);
        }
        return result;
    }
}
