/*
 * Rolls back changes recorded as applied to a database, walking change-set XML files from the
 * highest change number down. It runs each change's rollback actions and then lowers the stored
 * version by one for every change undone. `execute` checks the Ant attributes and then takes one
 * of two paths. The single-file path tracks one version number. The fileset path tracks a version
 * per release and handles releases in reverse order. Both paths share one connection per run, roll
 * back the open transaction when a change fails, and roll back and close the connection when they
 * finish.
 */
package com.torrotix.cm.db.updater;

import com.torrotix.cm.db.updater.jaxb.XMLAction;
import com.torrotix.cm.db.updater.jaxb.XMLChange;
import com.torrotix.cm.db.updater.jaxb.XMLChangeSet;
import com.torrotix.cm.db.updater.jaxb.XMLChangeSetComparator;
import com.torrotix.cm.db.updater.jaxb.XMLRollback;
import com.torrotix.cm.db.updater.properties.AntPropertyResolver;
import com.torrotix.cm.db.updater.properties.PropertyResolver;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;

import org.apache.tools.ant.BuildException;
import org.apache.tools.ant.types.FileSet;
import org.apache.tools.ant.types.Resource;

public class DbRollbackTask
extends DbChangeTask {
    /**
     * Optional lower bound for the rollback. When non-empty it is parsed as an int, and only
     * changes numbered above it are undone, so the stored version ends at this value. A
     * non-numeric value raises NumberFormatException inside the try block, and the run fails with
     * a BuildException.
     */
    private String targetVersion;

    public String getTargetVersion() {
        return targetVersion;
    }

    public void setTargetVersion(String targetVersion) {
        this.targetVersion = targetVersion;
    }

    @Override
    public void execute()
    throws BuildException {
        PropertyResolver resolver = new AntPropertyResolver(super.getProject());

        File file = this.getFile();
        FileSet s = this.getFileSet();

        // The checks run in order, so a missing `file` is only reported when no fileset is given
        // either. A fileset is checked for emptiness only when `file` is null.
        if (file == null && s == null) {
            throw new BuildException("Either the 'file' attribute or a 'fileset' element must be defined.");
        }
        else if (file != null && (!file.isFile())) {
            throw new BuildException(file.getAbsolutePath() + " not found");
        }
        else if (s != null && s.size() == 0) {
            throw new BuildException("Fileset contains no files");
        }

        // When both `file` and a fileset are set, `file` takes precedence and the fileset is
        // ignored.
        if (file != null) {
            executeSingleVersionRollback(resolver);
        }
        else {
            executeMultiVersionRollback(resolver);
        }
    }

    protected void executeSingleVersionRollback(PropertyResolver resolver) {
        File file = this.getFile();

        Connection conn = null;

        try {
            conn = this.getConnection();

            ConnectionProvider connProvider = new AntConnectionProvider(conn, this);
            // The stored version is the highest change number treated as applied; changes above it
            // are never rolled back.
            int currentVersion = this.getCurrentVersion(conn);

            this.log("Found current version: " + currentVersion);

            @SuppressWarnings("unchecked")
            Hashtable<String, Object> properties = this.getProject().getProperties();

            File baseDir = this.getProject().getBaseDir();

            ChangeActionFactory actionFactory = new ChangeActionFactory();

            XMLChangeSetFileParser parser = new XMLChangeSetFileParser();
            XMLChangeSet changeSet = parser.parseChangeSet(file);

            List<XMLChange> changeList = changeSet.getChange();
            // Sorting by XMLChangeComparator and then reversing puts the highest change number
            // first, so later changes are undone before the earlier ones they may depend on.
            Collections.sort(changeList, new XMLChangeComparator());
            Collections.reverse(changeList);

            // if a target version is set, parse into an int
            Integer targetVersionInt = null;

            if (this.targetVersion != null && this.targetVersion.length() > 0) {
                targetVersionInt = Integer.valueOf(targetVersion);
            }

            for (XMLChange change: changeList) {
                // A change is undone when it is at or below the current version and above the
                // target. Example: current version 5, target 2, changes 1 to 6. Change 6 is
                // skipped, changes 5, 4 and 3 are rolled back, and changes 2 and 1 are kept.
                if (change.getNumber() <= currentVersion && (targetVersionInt == null || change.getNumber() > targetVersionInt)) {
                    try {
                        // always set to false, we want to be able to roll back this change
                        conn.setAutoCommit(false);

                        StringBuilder sb = new StringBuilder();

                        sb.append("Rolling back change: ");
                        sb.append(change.getNumber());

                        String description = change.getDescription();
                        if (description != null) {
                            description = description.trim();

                            if (description.length() > 0) {
                                sb.append(" - ").append(description);
                            }
                        }

                        this.log(sb.toString());

                        // A change with no rollback element runs no actions, but the stored
                        // version is still lowered below it.
                        XMLRollback rollback = change.getRollback();
                        if (rollback != null) {
                            List<XMLAction> actionList = rollback.getSqlOrJavaOrGroovy();
                            for (XMLAction xmlAction: actionList) {
                                ChangeAction dbAction = actionFactory.getActionFromXML(changeSet, xmlAction);

                                // Macro-aware actions, such as SQL actions, get the macros read
                                // from this connection before they run.
                                if (dbAction instanceof MacroProcessor) {
                                    ((MacroProcessor)dbAction).addMacros(this.getMacros(conn));
                                }

                                dbAction.apply(connProvider, properties, baseDir, resolver);
                            }
                        }

                        // Records number - 1 as the version, so after undoing change 5 the stored
                        // version is 4. A failure on the next change leaves the version pointing
                        // at the last change still applied.
                        this.setCurrentVersion(connProvider, change.getNumber() - 1);
                    }
                    catch (Exception e) {
                        // Discards the failed change's uncommitted work before the error leaves
                        // the loop. Any later changes are then not attempted.
                        conn.rollback();

                        throw e;
                    }
                }
            }
        }
        catch (Exception e) {
            // Every failure, including a bad targetVersion or a parse error, reaches Ant as a
            // BuildException.
            throw new BuildException(e);
        }
        finally {
            if (conn != null) {
                try {
                    // Discards anything still uncommitted before closing. A failure here is
                    // ignored so that the close is still attempted.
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

    protected void executeMultiVersionRollback(PropertyResolver resolver) {
        FileSet s = this.getFileSet();
        Connection conn = null;

        try {
            ArrayList<File> fileList = new ArrayList<File>();

            // Each resource's string form is used as a file path. Entries that are not regular
            // files are logged and skipped.
            for (Object resourceObj : s) {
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

            XMLChangeSetFileParser parser = new XMLChangeSetFileParser();
            ArrayList<XMLChangeSet> changeSetList = new ArrayList<XMLChangeSet>();

            for (File releaseFile: fileList) {
                XMLChangeSet changeSet = parser.parseChangeSet(releaseFile);

                // A release identifier is required, because versions are stored and looked up per
                // release on this path.
                if (changeSet.getRelease() == null) {
                    throw new Exception("DB Upgrade file changeset is missing release identifier: " + releaseFile);
                }

                changeSetList.add(changeSet);
            }

            //Sort files by release for processing
            Collections.sort(changeSetList, new XMLChangeSetComparator());
            // Reversing the comparator's order processes the latest release first, mirroring the
            // upgrade order.
            Collections.reverse(changeSetList);

            // The connection is opened only after every file has parsed, so a malformed file fails
            // the run before the database is touched.
            conn = this.getConnection();

            ConnectionProvider connProvider = new AntConnectionProvider(conn, this);

            for (XMLChangeSet changeSet: changeSetList) {
                this.log("Processing change set release " + changeSet.getRelease());
                // Each release has its own stored version, read just before that release's changes
                // are considered.
                int currentVersion = this.getCurrentVersion(conn, changeSet.getRelease());

                this.log("Found " + changeSet.getRelease() + " current version: " + currentVersion);

                List<XMLChange> changeList = changeSet.getChange();
                Collections.sort(changeList, new XMLChangeComparator());
                Collections.reverse(changeList);

                // if a target version is set, parse into an int
                Integer targetVersionInt = null;

                // The same target number applies to every release. For example, target 0 undoes
                // all applied changes in every release.
                if (this.targetVersion != null && this.targetVersion.length() > 0) {
                    targetVersionInt = Integer.valueOf(targetVersion);
                }

                for (XMLChange change: changeList) {
                    if (change.getNumber() <= currentVersion && (targetVersionInt == null || change.getNumber() > targetVersionInt)) {
                        try {
                            // always set to false, we want to be able to roll back this change
                            conn.setAutoCommit(false);

                            StringBuilder sb = new StringBuilder();

                            sb.append("Rolling back ");
                            sb.append(changeSet.getRelease());
                            sb.append(" change: ");
                            sb.append(change.getNumber());

                            if (change.getDescription() != null) {
                                sb.append(" - ").append(change.getDescription().trim());
                            }

                            this.log(sb.toString());

                            XMLRollback rollback = change.getRollback();
                            if (rollback != null) {
                                List<XMLAction> actionList = rollback.getSqlOrJavaOrGroovy();

                                for (XMLAction xmlAction: actionList) {
                                    ChangeAction dbAction = actionFactory.getActionFromXML(changeSet, xmlAction);

                                    if(dbAction instanceof MacroProcessor) {
                                        ((MacroProcessor)dbAction).addMacros(this.getMacros(conn));
                                    }

                                    dbAction.apply(connProvider, properties, baseDir, resolver);
                                }
                            }

                            // Lowers only this release's stored version; other releases are
                            // unaffected.
                            this.setCurrentVersion(connProvider, changeSet.getRelease() , change.getNumber() - 1);
                        }
                        catch (Exception e) {
                            conn.rollback();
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
}
