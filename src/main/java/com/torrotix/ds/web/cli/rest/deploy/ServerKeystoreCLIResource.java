/*
 * Exposes the server keystore over a REST CLI: read its state, delete one keypair entry, and
 * import new entries through a prepare, get, cancel and complete task cycle. The mutating
 * endpoints first check the "Manage Server Keystore" action through Requirements, and deletion,
 * prepare and complete also refuse when keystore mutation is turned off in the system
 * configuration. Failures are built by Exceptions as ServerKeystoreCLIException values with fixed
 * HTTP statuses, and each successful change is recorded by Audits. An import must be prepared by
 * one call and completed by a later call from the same user, which uploads the keystore bytes;
 * completing returns the refreshed keystore info.
 */
package com.torrotix.ds.web.cli.rest.deploy;

import com.torrotix.air.devilfish.jms.secure.registration.SHA256Hash;
import com.torrotix.air.i18n.I18nMessage;
import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerReference;
import com.torrotix.ds.persistence.database.UserLookupWrapper;
import com.torrotix.ds.security.SecuritySchemaHelper;
import com.torrotix.ds.subsys.audit.AuditFactory;
import com.torrotix.ds.subsys.deploy.keystores.KeypairEntryInfo;
import com.torrotix.ds.subsys.deploy.keystores.KeystoreImportException;
import com.torrotix.ds.subsys.deploy.keystores.KeystoreUnvailableException;
import com.torrotix.ds.subsys.deploy.keystores.NoSuchAliasException;
import com.torrotix.ds.subsys.deploy.keystores.ServerKeystoreFactory;
import com.torrotix.ds.subsys.deploy.keystores.ServerKeystoreImportTask;
import com.torrotix.ds.subsys.deploy.keystores.ServerKeystoreImportTask.TaskStatus;
import com.torrotix.ds.subsys.deploy.keystores.UndeletableAliasException;
import com.torrotix.ds.subsys.system.SystemConfiguration;
import com.torrotix.ds.web.param.pubkeypins.SHA256HashParam;
import com.torrotix.ds.web.param.pubkeypins.ServerKeystoreAliasParam;
import com.torrotix.ds.web.param.pubkeypins.ServerKeystoreImportTaskParam;
import com.torrotix.ds.web.wadl.annotation.Description;
import com.torrotix.ds.web.wadl.annotation.Required;
import com.torrotix.ds.web.wadl.annotation.Summary;
import com.torrotix.ds.web.wadl.annotation.Template;
import com.torrotix.persistence.hibernate.TxManagerReference;

import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import javax.ws.rs.Consumes;
import javax.ws.rs.DELETE;
import javax.ws.rs.GET;
import javax.ws.rs.POST;
import javax.ws.rs.Path;
import javax.ws.rs.Produces;
import javax.ws.rs.QueryParam;
import javax.ws.rs.WebApplicationException;
import javax.ws.rs.core.MediaType;
import javax.ws.rs.core.Response;

import org.apache.log4j.Logger;
import org.codehaus.jettison.json.JSONException;
import org.codehaus.jettison.json.JSONObject;

@Path("/serverKeystore")
public class ServerKeystoreCLIResource {
    private static final Logger log = 
            Logger.getLogger(ServerKeystoreCLIResource.class);
    
    public static final JSONObject PREPARE_IMPORT_TEMPLATE;
    
    static {
        try {
            PREPARE_IMPORT_TEMPLATE = new JSONObject()
                    .put("format",                      
                            "One of 'JKS' or 'PKCS12'.")
                    .put("keystorePassword",            
                            "The password for decrypting or verifying"
                            + " the keystore.")
                    .put("keystoreEntryPassword",       
                            "The password for decrypting individual entries."
                            + " All entries must use the same password.");
        }
        catch (JSONException e) {
            // A static initializer cannot throw the checked JSONException, so it is wrapped; a
            // failure here makes the class unloadable.
            throw new RuntimeException(e);
        }
    }
    
    private final ServerKeystoreFactory serverKeystoreFactory;
    private final UserLookupWrapper userLookup;
    private final TxManagerReference txman;
    private final Requirements requirements;
    private final Exceptions exceptions;
    private final Audits audits;
    
    /**
     * Wires the production singletons and factories; the package-private constructor below takes
     * the same collaborators so they can be substituted.
     */
    public ServerKeystoreCLIResource() {
        this(FactoryLookup.getServerKeystoreFactory(),
                UserLookupWrapper.INSTANCE,
                UDTxManagerReference.INSTANCE,
                new Requirements(),
                Exceptions.INSTANCE,
                new Audits());
    }
    
    ServerKeystoreCLIResource(
            ServerKeystoreFactory serverKeystoreFactory,
            UserLookupWrapper userLookup,
            TxManagerReference txman,
            Requirements requirements, 
            Exceptions exceptions,
            Audits audits) {
        this.serverKeystoreFactory = serverKeystoreFactory;
        // Calling getClass on each collaborator throws NullPointerException at construction time
        // if it is null, rather than later inside a request; the same idiom recurs in the nested
        // classes and the message body providers.
        this.serverKeystoreFactory.getClass();
        this.userLookup = userLookup;
        this.userLookup.getClass();
        this.txman = txman;
        this.txman.getClass();
        this.requirements = requirements;
        this.requirements.getClass();
        this.exceptions = exceptions;
        this.exceptions.getClass();
        this.audits = audits;
        this.audits.getClass();
    }
    
    @GET
    @Summary("Get information about the server keystore. "
            + "The server keytore stores keypairs and certificates used "
            + "for agent communication.")
    @Produces(MediaType.APPLICATION_JSON)
    public ServerKeystoreInfo getServerKeystoreInfo() 
            throws KeystoreUnvailableException {
        // Unlike the other endpoints, this method makes no requirement check. The result is
        // written as JSON by ServerKeystoreInfoMessageBodyWriter.
        String activeAlias = serverKeystoreFactory.getActiveKeypairAlias();
        // The factory's list is copied before sorting, so the in-place sort by alias never
        // reorders the collection the factory returned.
        List<KeypairEntryInfo> entries = new ArrayList<KeypairEntryInfo>(
                serverKeystoreFactory.getKeypairEntries());
        long lastModified = serverKeystoreFactory.getKeystoreLastModifiedTime();
        entries.sort(KeypairEntryInfo.BY_ALIAS);
        return new ServerKeystoreInfo(activeAlias, lastModified, entries);
    }
    
    @DELETE
    @Path("/deleteEntry")
    @Summary("Delete a server keystore entry. "
            + "A 409 Conflict status is returned if the alias longer"
            + " corresponds to the same certificate at the time of the request."
            + " If the alias was never present or was removed concurrently,"
            + " this operation reports success.")
    public void deleteServerKeystoreEntry(
            @Required
            @Description("The alias that will be removed.")
            @QueryParam("alias")
            ServerKeystoreAliasParam aliasParam,
            @Required
            @Description("The certificate fingerprint that must match"
                    + " to check for concurrent modification.")
            @QueryParam("certificateFingerprint")
            SHA256HashParam certificateFingerprintParam
            ) throws KeystoreUnvailableException {
        // Both checks run outside the try, so their exceptions are never swallowed by the catch
        // clauses below.
        requirements.requireManageServerKeystore();
        requirements.requireKeystoreMutationNotDisabled();
        try {
            KeypairEntryInfo entry = aliasParam.getValue();
            SHA256Hash certificateFingerprint = 
                    certificateFingerprintParam.getValue();
            // The fingerprint comparison short-circuits: on a mismatch, deleteKeypairEntry is not
            // called at all. A false return from the delete also counts as a concurrent change,
            // giving 409; for example, an alias re-pointed at a new certificate no longer matches
            // the fingerprint the client sent.
            if ( !entry.getCertificateFingerprint()
                    .equals(certificateFingerprint)
                    || !serverKeystoreFactory.deleteKeypairEntry(entry)) {
                throw exceptions.createAliasModifiedConcurrentException();
            }
            // The audit is written only after a confirmed delete, never on the conflict or
            // suppressed paths.
            audits.auditEntryDeleted(entry);
        }
        catch (WebApplicationException e) {
            // Any WebApplicationException raised in the try with status 404 is logged at debug and
            // suppressed, so the call reports success; any other status is rethrown unchanged.
            if (e.getResponse().getStatus() != Response.Status.NOT_FOUND
                    .getStatusCode()) {
                throw e;
            }
            log.debug("Suppressed 404 not found", e);
        }
        catch (NoSuchAliasException e) {
            log.debug("Suppressed no such alias", e);
        }
        catch (UndeletableAliasException e) {
            // The factory refuses to delete some aliases; this becomes a 400 carrying the original
            // exception as its cause.
            throw exceptions.createCannotDeleteActiveAliasException(e);
        }
    }

    @POST
    @Path("/prepareImportTask")
    @Summary("Prepare for importing server keystore key pair entries"
            + " by creating a new import task.")
    @Template("PREPARE_IMPORT_TEMPLATE")
    @Consumes(MediaType.APPLICATION_JSON)
    @Produces(MediaType.APPLICATION_JSON)
    public ServerKeystoreImportTask prepareServerKeystoreImportTask(
            ServerKeystoreImportRequest request) {
        requirements.requireManageServerKeystore();
        requirements.requireKeystoreMutationNotDisabled();
        // Only creates the task, and the keystore itself is not touched here; the returned task is
        // written as JSON by ServerKeystoreImportTaskMessageBodyWriter, and the client later
        // passes its ID to the get, cancel and complete endpoints.
        return serverKeystoreFactory.createImportTask(
                request.getFormat(), 
                request.getKeystorePasswordCrypt(),
                request.getKeystoreEntryPasswordCrypt());
    }
    
    @GET
    @Path("/getImportTask")
    @Summary("Get an existing keystore import task.")
    @Produces(MediaType.APPLICATION_JSON)
    public ServerKeystoreImportTask getServerKeystoreImportTask(
            @Required
            @Description("ID of an import task.")
            @QueryParam("task")
            ServerKeystoreImportTaskParam taskParam) {
        // A read-only lookup, so it skips the mutation-disabled check and still works when
        // mutation is turned off.
        requirements.requireManageServerKeystore();
        return taskParam.getValue();
    }
    
    @POST
    @Path("/cancelImportTask")
    @Summary("Cancel an incomplete keystore import task."
            + " Incomplete tasks can be cancelled by any user"
            + " with the required permission.")
    @Produces(MediaType.APPLICATION_JSON)
    public ServerKeystoreImportTask cancelServerKeystoreImportTask(
            @Required
            @Description("ID of an import task.")
            @QueryParam("task")
            ServerKeystoreImportTaskParam taskParam) {
        requirements.requireManageServerKeystore();
        // The write lock is requested before getValue resolves the task, so that the state checks
        // and the status change below work on the locked task.
        taskParam.setLockForWrite(true);
        ServerKeystoreImportTask task = taskParam.getValue();
        // Cancelling is idempotent: an already cancelled task is returned unchanged. A task that
        // finished any other way gives 400. There is no mutation-disabled check and no requester
        // check, so any user with the permission can cancel.
        if (!task.isCanceled()) {
            if (task.isComplete()) {
                throw exceptions.createImportAlreadyCompleteException();
            }
            task.complete(TaskStatus.CANCELED);
        }
        return task;
    }
    
    @POST
    @Path("/completeImportTask")
    @Summary("Complete a server keystore import task"
            + " by uploading a keystore containing new key pairs."
            + " The uploaded keystore must be in a format consumable"
            + " by your Java virtual machine; currently, JKS and PKCS12"
            + " are the supported formats. Your Java virtual machine" 
            + " may impose additional restrictions such that"
            + " keystores from other virtual machines or generated"
            + " by other tools may not be readable."
            + " Imports can only be completed by the same user that created"
            + " the import task. ")
    @Consumes("application/octet-stream")
    @Produces(MediaType.APPLICATION_JSON)
    public ServerKeystoreInfo completeServerKeystoreImportTask(
            @Required
            @Description("ID of a prepared import task to complete")
            @QueryParam("task")
            ServerKeystoreImportTaskParam taskParam,
            InputStream in) 
            throws KeystoreUnvailableException {
        requirements.requireManageServerKeystore();
        requirements.requireKeystoreMutationNotDisabled();
        // The write lock is set before resolving the task, as in cancel, so two concurrent uploads
        // cannot both pass the isComplete check on the same task.
        taskParam.setLockForWrite(true);
        ServerKeystoreImportTask task = taskParam.getValue();
        if (task.isComplete()) {
            throw exceptions.createImportAlreadyCompleteException();
        }
        // Only the user recorded as the task's requester may upload; anyone else gets 403 even
        // with the manage permission.
        if (!userLookup.isCurrentUser(task.getRequester())) {
            throw exceptions.createUserDidNotPrepareImportException();
        }
        try {
            List<KeypairEntryInfo> newEntries = 
                    serverKeystoreFactory.importKeystore(in, task);
            // Order on success: the import, then the audit, then marking the task SUCCESS. If the
            // import throws anything other than KeystoreImportException, the task is left
            // incomplete.
            audits.auditEntriesAdded(task, newEntries);
            task.complete(TaskStatus.SUCCESS);
        }
        catch (KeystoreImportException e) {
            task.complete(TaskStatus.FAILURE);
            // The FAILURE status is committed and a new transaction is begun before the exception
            // is thrown, so the recorded failure does not depend on what the thrown exception does
            // to the request's transaction.
            txman.commitAndBegin();
            throw exceptions.createCannotImportKeystoreException(e);
        }
        // Builds the response through the same path as the GET endpoint, so the caller sees the
        // keystore state after the import.
        return getServerKeystoreInfo();
    }
    
    /**
     * Gathers the precondition checks; each one either returns normally or throws.
     */
    static class Requirements {
        private final SecuritySchemaHelper securitySchemaHelper;
        private final SystemConfiguration systemConfiguration;
        private final Exceptions exceptions;
        
        Requirements() {
            this(
                    SecuritySchemaHelper.getInstance(),
                    SystemConfiguration.getInstance(),
                    Exceptions.INSTANCE);
        }
        
        Requirements(
                SecuritySchemaHelper securitySchemaHelper,
                SystemConfiguration systemConfiguration,
                Exceptions exceptions) {
            this.securitySchemaHelper = securitySchemaHelper;
            this.securitySchemaHelper.getClass();
            this.systemConfiguration = systemConfiguration;
            this.systemConfiguration.getClass();
            this.exceptions = exceptions;
            this.exceptions.getClass();
        }
        
        void requireManageServerKeystore() {
            try {
                // assertAction reports a missing permission as a TranslatableException, which is
                // rethrown as a SecurityException carrying the translated message and the original
                // cause.
                securitySchemaHelper.assertAction("Manage Server Keystore");
            }
            catch (TranslatableException e) {
                throw new SecurityException(e.getTranslatedMessage(), e);
            }
        }
        
        void requireKeystoreMutationNotDisabled() {
            // Governed by system configuration; when it is set, the mutating endpoints fail with
            // 403 before touching the keystore.
            if (systemConfiguration.isServerKeystoreMutationWebApiDisabled()) {
                throw exceptions.createKeystoreModificationDisabledException();
            }
        }
    }
    
    /**
     * Stateless factory for the endpoint errors; each method fixes the HTTP status (403, 400 or
     * 409) and the message for one failure case.
     */
    static class Exceptions {
        static final Exceptions INSTANCE = new Exceptions();
        
        ServerKeystoreCLIException createUserDidNotPrepareImportException() {
            return new ServerKeystoreCLIException(
                    Response.Status.FORBIDDEN, 
                    new I18nMessage(
                            "Current user did not"
                            + " prepare requested import task"));
        }
        
        ServerKeystoreCLIException createImportAlreadyCompleteException() {
            return new ServerKeystoreCLIException(
                    Response.Status.BAD_REQUEST, 
                    new I18nMessage(
                            "Import task already completed"));
        }
        
        ServerKeystoreCLIException createCannotDeleteActiveAliasException(
                Throwable cause) {
            return new ServerKeystoreCLIException(
                    Response.Status.BAD_REQUEST, 
                    new I18nMessage(
                            "Cannot delete the active alias"),
                    cause);
        }
        
        ServerKeystoreCLIException createCannotImportKeystoreException(
                Throwable cause) {
            return new ServerKeystoreCLIException(
                    Response.Status.BAD_REQUEST, 
                    new I18nMessage(
                            "Cannot import keystore: message=[%s]",
                            cause.getMessage()),
                    cause);
        }
        
        ServerKeystoreCLIException createAliasModifiedConcurrentException() {
            return new ServerKeystoreCLIException(
                    Response.Status.CONFLICT, 
                    new I18nMessage(
                            "Alias modified concurrently"));
        }
        
        ServerKeystoreCLIException createKeystoreModificationDisabledException() {
            return new ServerKeystoreCLIException(
                    Response.Status.FORBIDDEN,
                    new I18nMessage(
                    "Server keystore modification has been disabled"));
        }
    }
    
    /**
     * Writes audit records attributed to the current user, always with the outcome "Success",
     * since it is only called after a change has succeeded.
     */
    static class Audits {
        private final AuditFactory auditFactory;
        private final UserLookupWrapper userLookup;
        
        Audits() {
            this(
                    FactoryLookup.getAuditFactory(),
                    UserLookupWrapper.INSTANCE);
        }
        
        Audits(
                AuditFactory auditFactory, 
                UserLookupWrapper userLookup) {
            this.auditFactory = auditFactory;
            this.auditFactory.getClass();
            this.userLookup = userLookup;
            this.userLookup.getClass();
        }
        
        void auditEntriesAdded(
                ServerKeystoreImportTask task, 
                List<KeypairEntryInfo> newEntries) {
            // Records only how many entries were added, for example "Imported entries into
            // server.keystore: 3" for three new keypairs, with the task ID as the object ID.
            auditFactory.createAuditEntry(
                    userLookup.getUser(), 
                    "ServerKeystoreImport", 
                    String.format(
                    "Imported entries into server.keystore: %d", 
                    newEntries.size()),
                    task.getClass().getSimpleName(), 
                    "server.keystore", 
                    task.getId().toString(),
                    "Success");
        }
        
        void auditEntryDeleted(KeypairEntryInfo entry) {
            String alias = entry.getAlias();
            // The alias is cut to at most 255 characters before being audited; a 300-character
            // alias keeps its first 255, and a shorter one is kept whole.
            alias = alias.substring(0, Math.min(255, alias.length()));
            auditFactory.createAuditEntry(
                    userLookup.getUser(), 
                    "ServerKeystoreDeleteAlias", 
                    "Deleted server.keystore alias",
                    entry.getClass().getSimpleName(), 
                    alias,
                    entry.getCertificateFingerprint().toHex(), 
                    "Success");
        }
    }
}
