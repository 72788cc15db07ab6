package com.torrotix.cm.db.updater;

import com.torrotix.cm.db.updater.jaxb.XMLAction;
import com.torrotix.cm.db.updater.jaxb.XMLChange;
import com.torrotix.cm.db.updater.jaxb.XMLChangeSet;
import com.torrotix.cm.db.updater.jaxb.XMLLibrary;
import com.torrotix.cm.db.updater.properties.PropertyResolver;

import java.io.File;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import javax.xml.bind.JAXBException;

import org.apache.tools.ant.BuildException;

/**
 * Updates a database by executing a referenced library change.
 */
public class ChangeRefAction implements ChangeAction, MacroProcessor {

    private final XMLLibrary library;
    private final int changeNumber;
    /**
     * Stays null until addMacros receives a non-empty list. applyChange uses null to mean there is
     * nothing to pass on.
     */
    private List<Macro> macros;
    
    public ChangeRefAction(XMLLibrary library, int changeNumber) {
        if (library == null) {
            throw new IllegalArgumentException("library is required");
        }
        this.library = library;
        this.changeNumber = changeNumber;
    }

    /**
     * Adds a bunch of macros to this action.
     * @param macros a list of macros. Can be <code>null</code>.
     */
    @Override
    public void addMacros(List<Macro> macros) {
        // Null and empty lists are ignored. Repeated calls add to the list and do not replace it.
        if (macros != null && !macros.isEmpty()) {
            if (this.macros == null) {
                this.macros = new ArrayList<Macro>();
            }
            this.macros.addAll(macros);
        }
    }
    
    /**
     * Executes the action. The action will only actually be executed if the
     * required revision of the referenced change set has not previously been
     * executed--as recorded in the version table.
     */
    @Override
    public void apply(ConnectionProvider connProvider, Hashtable<String, Object> properties,
            File baseDir, PropertyResolver resolver)
    throws ApplyException {
        connProvider.getConnection();
        
        // obtain the change set XML file
        XMLChangeSetFileParser parser = new XMLChangeSetFileParser();
        // The library file path is resolved relative to the caller's base directory.
        File file = new File(baseDir, library.getFile());
        XMLChangeSet xmlChangeSet;
        try {
            xmlChangeSet = parser.parseChangeSet(file);
        }
        catch (JAXBException e) {
            throw new ApplyException(library.getFile() +
                    " could not be parsed as a change set XML file: " + e.getMessage(), e);
        }
        
        String release = getRelease(xmlChangeSet);
        // The change runs only when the recorded version is below changeNumber. An equal or higher
        // version skips it silently.
        int currentVersion = getCurrentVersion(connProvider, release);
        if (currentVersion < changeNumber) {
            Credentials credentials = getCredentials(resolver);
            // The version controller always uses the main provider. With library credentials, the
            // change runs on the library connection while the version is read and written through
            // the main one.
            VersionController versionController = getVersionController(connProvider);
            // This may throw IllegalArgumentException when only some of the three credentials are
            // set. That exception is not wrapped in ApplyException.
            if (credentials.hasUserDefinedCredentials()) {
                // need to apply using a separate connection
                applyChangeWithLibraryConnection(
                        connProvider,
                        versionController,
                        credentials,
                        properties,
                        baseDir,
                        xmlChangeSet,
                        resolver);
            }
            else {
                applyChange(
                        connProvider,
                        versionController,
                        properties,
                        baseDir,
                        xmlChangeSet,
                        resolver);
            }
        }
    }

    /*
     * Credentials may be defined on either the housing DbChangeTask
     * or the <library> element. If the <library> element specifies
     * an override, then use that Credentials. If either the username,
     * password, or URL information is not supplied in the <library>
     * element, then use the Credentials that were provided for the task.
     */
    private Credentials getCredentials(PropertyResolver resolver) {
        Credentials credentials = null;
        String username = library.getUsername();
        String password = library.getPassword();
        String url = library.getUrl();
        // Each attribute is passed through the resolver and may be null. An all-blank set means
        // the main connection is used.
        credentials = new Credentials(username, password, url, resolver);
        return credentials;
    }

    private String getRelease(XMLChangeSet xmlChangeSet) {
        // use the library's release if it exists
        return library.getRelease() != null ? library.getRelease() : xmlChangeSet.getRelease();
    }

    private int getCurrentVersion(ConnectionProvider connProvider, String release) throws ApplyException {
        try {
            VersionController versionController = getVersionController(connProvider);
            return versionController.getCurrentVersion(release);
        }
        catch (SQLException e) {
            // The SQLException is kept as the cause so the driver's error is not lost.
            throw new ApplyException("Unable to get the current version for release '" + release + "': " +
                    e.getMessage(), e);
        }
    }

    private VersionController getVersionController(ConnectionProvider connProvider) {
        // A new controller is built per call, using the library's table and column names rather
        // than the task's.
        return new VersionController(
                connProvider,
                library.getVersionTable(),
                library.getReleaseColumn(),
                library.getVersionColumn());
    }
    
    /*
     * Actually go apply the change from a referenced library. All information for the
     * change from the library is stored in the referenced XMLChangeSet.
     */
    void applyChange(
            ConnectionProvider connProvider,
            VersionController versionController,
            Hashtable<String, Object> properties,
            File baseDir,
            XMLChangeSet xmlChangeSet,
            PropertyResolver resolver)
    throws ApplyException {
        boolean found = false;
        connProvider.getConnection();
        List<XMLChange> changeList = xmlChangeSet.getChange();
        // Only the first change whose number equals changeNumber is applied. Any duplicates after
        // it are ignored.
        for (XMLChange change : changeList) {
            if (changeNumber != change.getNumber()) {
                // keep looking until we find the right one
                continue;
            }
            found = true;
            String release = getRelease(xmlChangeSet);
            try {
                ChangeActionFactory actionFactory = new ChangeActionFactory();
                // Paths in the library's actions resolve against the library base directory, which
                // is itself under the caller's base directory.
                File libraryBaseDir = new File(baseDir, library.getBaseDir());
                for (XMLAction xmlAction : change.getSqlOrJavaOrGroovy()) {
                    ChangeAction dbAction = actionFactory.getActionFromXML(xmlChangeSet, xmlAction);
                    // Macros are handed to every nested action that accepts them, so referenced
                    // SQL sees the same substitutions.
                    if (dbAction instanceof MacroProcessor && macros != null) {
                        ((MacroProcessor) dbAction).addMacros(macros);
                    }
                    dbAction.apply(connProvider, properties, libraryBaseDir, resolver);
                }
                // The version is recorded only after every action succeeds. A failed action leaves
                // the old version, so the change is tried again on the next run.
                versionController.setCurrentVersion(release, changeNumber);
            }
            catch (Exception e) {
                // Any failure, including an unknown action type from the factory, is reported with
                // the change number and release.
                throw new ApplyException("Error applying change " + changeNumber + " for release '" + release + "'", e);
            }
            break;
        }
        // A change number missing from the library is an error rather than a silent skip.
        if (!found) {
            throw new ApplyException("Error applying change " + changeNumber + ". The change could not be found.");
        }
    }
    
    /*
     * Obtain a user-defined connection and apply the change.
     */
    private void applyChangeWithLibraryConnection(
            ConnectionProvider connProvider,
            VersionController versionController,
            Credentials credentials,
            Hashtable<String, Object> properties,
            File baseDir,
            XMLChangeSet xmlChangeSet,
            PropertyResolver resolver) {
        Connection conn = null;
        try {
            try {
                // This method owns this connection. It is closed in the finally block whatever the
                // outcome.
                conn = connProvider.createConnection(credentials);
                ConnectionProvider libraryProvider = new LibraryConnectionProvider(conn);
                applyChange(libraryProvider, versionController, properties, baseDir, xmlChangeSet, resolver);
                // The library connection's work is committed only after applyChange returns
                // normally.
                conn.commit();
            }
            catch (SQLException e) {
                // rollback if there was a SQL exception
                conn.rollback();
                // The SQLException is rethrown after rollback and then wrapped by the outer catch.
                throw e;
            }
        }
        catch (Exception e) {
            // Every failure here surfaces as an unchecked BuildException, not as an
            // ApplyException.
            throw new BuildException(e);
        }
        finally {
            if (conn != null) {
                // just in case a SQL exception occurs to rollback, though
                // that *should* have been done already
                try {
                    // After a successful commit this rollback discards nothing. Its own failure is
                    // ignored so that close() still runs.
                    conn.rollback();
                }
                catch (SQLException e) {
                    // no action necessary if there is a SQL exception
                }
                try {
                    conn.close();
                }
                catch (SQLException e) {
                    // A failure to close is only reported and never fails the build.
                    System.err.println("There was an error closing the user-defined connection to the database: " +
                            e.toString());
                }
            }
        }
    }
}
