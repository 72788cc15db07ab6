/*
 * Applies change-set XML files to a database in ascending change order. It skips changes at or
 * below the stored version and records each change's number once its actions have run. `execute`
 * validates the Ant attributes and chooses a single-file path or a per-release fileset path. Both
 * paths share one connection for the run. A failing change has its uncommitted work rolled back
 * before the error ends the run, and the connection is rolled back and closed at the end. On the
 * fileset path, each change's action time is logged.
 */
package com.torrotix.cm.db.updater;

import com.torrotix.cm.db.updater.jaxb.XMLAction;
import com.torrotix.cm.db.updater.jaxb.XMLChange;
import com.torrotix.cm.db.updater.jaxb.XMLChangeSet;
import com.torrotix.cm.db.updater.jaxb.XMLChangeSetComparator;
import com.torrotix.cm.db.updater.properties.AntPropertyResolver;
import com.torrotix.cm.db.updater.properties.PropertyResolver;

import java.io.File;
import java.sql.Connection;
import java.time.Duration;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.Resource;

public class DbUpgradeTask
extends DbChangeTask {
    @Override
    public void execute()
    throws BuildException {
        PropertyResolver resolver = new AntPropertyResolver(super.getProject());

        File file = this.getFile();
        FileSet s = this.getFileSet();

        // Same checks as rollback: `file` or a fileset is required, a given `file` must exist, and
        // a given fileset must be non-empty. If both are set, `file` wins.
        if (file == null && s == null) {
            throw new BuildException("Either the 'file' attribute or a 'fileset' element must be defined.");
        }
        else if (file != null && (!file.isFile())) {
            throw new BuildException(file.getAbsolutePath() + " not found");
        }
        else if (s != null && s.size() == 0) {
            throw new BuildException("Fileset contains no files");
        }

        if (file != null) {
            executeSingleVersionUpgrade(resolver);
        }
        else {
            executeMultiVersionUpgrade(resolver);
        }
    }

    protected void executeSingleVersionUpgrade(PropertyResolver resolver) {
        File file = this.getFile();
        Connection conn = null;

        try {
            conn = this.getConnection();

            ConnectionProvider connProvider = new AntConnectionProvider(conn, this);
            int version = this.getCurrentVersion(conn);

            this.log("Found current version: " + version);

            @SuppressWarnings("unchecked")
            Hashtable<String, Object> properties = this.getProject().getProperties();

            File baseDir = this.getProject().getBaseDir();

            ChangeActionFactory actionFactory = new ChangeActionFactory();

            XMLChangeSetFileParser parser = new XMLChangeSetFileParser();
            XMLChangeSet changeSet = parser.parseChangeSet(file);
            List<XMLChange> changeList = changeSet.getChange();
            // Ascending order matters because each applied change raises the stored version, which
            // later changes are compared with.
            Collections.sort(changeList, new XMLChangeComparator());

            for (XMLChange change: changeList) {
                // With stored version 3 and changes 1 to 5, only changes 4 and 5 run.
                if (this.isRunnableVersion(change.getNumber(), version)) {
                    try {
                        // The auto-commit mode comes from the task setting. When it is on, each
                        // statement commits itself, so the rollback after a failure can only undo
                        // statements not yet committed.
                        conn.setAutoCommit(this.isAutocommit());

                        StringBuilder sb = new StringBuilder();

                        sb.append("Applying change: ");
                        sb.append(change.getNumber());

                        String description = change.getDescription();
                        if (description != null) {
                            description = description.trim();

                            if (description.length() > 0) {
                                sb.append(" - ").append(description);
                            }
                        }

                        this.log(sb.toString());

                        // Upgrade actions are the change's direct children. The rollback element,
                        // which is used by the rollback task, is not run here.
                        List<XMLAction> actionList = change.getSqlOrJavaOrGroovy();

                        for (XMLAction xmlAction: actionList) {
                            ChangeAction dbAction = actionFactory.getActionFromXML(changeSet, xmlAction);

                            if (dbAction instanceof MacroProcessor) {
                                ((MacroProcessor)dbAction).addMacros(this.getMacros(conn));
                            }

                            dbAction.apply(connProvider, properties, baseDir, resolver);
                        }

                        // Records the version after every change rather than once at the end, so
                        // the stored version advances change by change.
                        this.setCurrentVersion(connProvider, change.getNumber());
                    }
                    catch (Exception e) {
                        // Keeps the change's own error as the one thrown, even if the rollback
                        // itself fails.
                        rollback(conn, e);

                        throw e;
                    }
                }
            }
        }
        catch (Exception e) {
            // Any failure, including parse errors and missing release identifiers, is reported to
            // Ant as a BuildException.
            throw new BuildException(e);
        }
        finally {
            if (conn != null) {
                try {
                    // Discards any uncommitted work left when the run ends. Its errors are
                    // swallowed so the close still runs.
                    conn.rollback();
                }
                catch (Exception e) {
                    // do nothing
                }

                try {
                    conn.close();
                }
                catch (Exception x) {
                    System.out.println("Error occurred closing connection to database");
                    x.printStackTrace();
                }
            }
        }
    }

    protected void executeMultiVersionUpgrade(PropertyResolver resolver) {
        FileSet s = this.getFileSet();

        Connection conn = null;

        try {
            ArrayList<File> fileList = new ArrayList<File>();

            for (Object resourceObj: s) {
                Resource resource = (Resource)resourceObj;
                File resourceFile = new File(resource.toString());

                if (resourceFile.isFile()) {
                    this.log("Adding upgrade file for processing: " + resourceFile);
                    fileList.add(resourceFile);
                }
                else {
                    this.log("Ignoring file from fileset for processing: " + resourceFile);
                }
            }

            @SuppressWarnings("unchecked")
            Hashtable<String, Object> properties = this.getProject().getProperties();
            File baseDir = this.getProject().getBaseDir();

            ChangeActionFactory actionFactory = new ChangeActionFactory();

            ArrayList<XMLChangeSet> changeSetList = new ArrayList<XMLChangeSet>();
            XMLChangeSetFileParser parser = new XMLChangeSetFileParser();

            for (File releaseFile: fileList) {
                XMLChangeSet changeSet = parser.parseChangeSet(releaseFile);

                if (changeSet.getRelease() == null) {
                    throw new Exception("DB Upgrade file changeset is missing release identifier: " + releaseFile);
                }

                changeSetList.add(changeSet);
            }

            //Sort files by release for processing
            Collections.sort(changeSetList, new XMLChangeSetComparator());
            // The connection is opened only after every file has parsed, so a bad file fails the
            // run without touching the database.
            conn = this.getConnection();

            ConnectionProvider connProvider = new AntConnectionProvider(conn, this);

            for (XMLChangeSet changeSet: changeSetList) {
                this.log("Processing change set release " + changeSet.getRelease());
                // Reads this release's own stored version, so releases advance independently.
                int version = this.getCurrentVersion(conn, changeSet.getRelease());

                this.log("Found " + changeSet.getRelease() + " current version: " + version);

                List<XMLChange> changeList = changeSet.getChange();
                Collections.sort(changeList, new XMLChangeComparator());

                for (XMLChange change: changeList) {
                    // Calls the release-aware overload so subclasses can decide per release. By
                    // default the release is ignored.
                    if (this.isRunnableVersion(change.getNumber(), changeSet.getRelease(), version)) {
                        try {
                            conn.setAutoCommit(this.isAutocommit());
                            StringBuilder sb = new StringBuilder();

                            sb.append("Applying ");
                            sb.append(changeSet.getRelease());
                            sb.append(" change: ");
                            sb.append(change.getNumber());

                            if (change.getDescription() != null) {
                                sb.append(" - ").append(change.getDescription().trim());
                            }

                            this.log(sb.toString());

                            // The timing covers only the actions, not the version update or the
                            // logging.
                            Instant start = Instant.now();

                            List<XMLAction> actionList = change.getSqlOrJavaOrGroovy();

                            for (XMLAction xmlAction: actionList) {
                                ChangeAction dbAction = actionFactory.getActionFromXML(changeSet, xmlAction);

                                if (dbAction instanceof MacroProcessor) {
                                    ((MacroProcessor)dbAction).addMacros(this.getMacros(conn));
                                }

                                dbAction.apply(connProvider, properties, baseDir, resolver);
                            }

                            Instant end = Instant.now();
                            long totalDuration = Duration.between(start, end).toMillis();

                            this.log(String.format("Change set %s change %s applied in %d milliseconds.", changeSet.getRelease(), change.getNumber(), totalDuration));

                            // Stores the new version under this release only.
                            this.setCurrentVersion(connProvider, changeSet.getRelease(), change.getNumber());
                        }
                        catch (Exception e) {
                            rollback(conn, e);
                            throw e;
                        }
                    }
                }
            }
        }
        catch (Exception e) {
            throw new BuildException(e);
        }
        finally {
            if (conn != null) {
                try {
                    conn.rollback();
                }
                catch (Exception e) {
                    // do nothing
                }

                try {
                    conn.close();
                }
                catch (Exception x) {
                    System.out.println("Error occurred closing connection to database");
                    x.printStackTrace();
                }
            }
        }
    }

    /**
     * Rolls back the failing change; a failed rollback is added to the change's error as
     * suppressed, so the change's own error is the one thrown.
     */
    private static void rollback(Connection conn, Exception e) {
        try {
            conn.rollback();
        }
        catch (Exception r) {
            e.addSuppressed(r);
        }
    }

    /**
     * Hook for subclasses that need the release to decide whether a change runs. The default
     * ignores it.
     */
    protected boolean isRunnableVersion(int changeNumber, String release, int version) {
        return isRunnableVersion(changeNumber, version);
    }

    /**
     * Strictly greater than: a change equal to the stored version counts as already applied.
     * Example: version 3 and change 3 gives false; change 4 gives true.
     */
    protected boolean isRunnableVersion(int changeNumber, int version) {
        return (changeNumber) > version;
    }
}
