/*
 * Resolves an import task from its UUID text through the server keystore factory. A flag lets the
 * caller choose how the factory fetches and locks the task. parse reads that flag when it runs, so
 * setLockForWrite affects only a parse that happens after it.
 */
package com.torrotix.ds.web.param.pubkeypins;

import static java.util.Objects.requireNonNull;

import com.torrotix.air.i18n.I18nMessage;
import com.torrotix.commons.webext.util.AbstractParam;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.keystores.ServerKeystoreFactory;
import com.torrotix.ds.subsys.deploy.keystores.ServerKeystoreImportTask;

import java.util.UUID;

public class ServerKeystoreImportTaskParam extends AbstractParam<ServerKeystoreImportTask> {
    private final ServerKeystoreFactory keystoreFactory;

    /**
     * Starts false and is passed as the second argument to getImportTask.
     */
    private boolean lockForWrite; // this alters how the task will be retrieved and locked

    public ServerKeystoreImportTaskParam(String param) {
        this(param, FactoryLookup.getServerKeystoreFactory());
    }

    /**
     * Takes the factory from FactoryLookup directly, without the requireNonNull check that the
     * String path applies.
     */
    public ServerKeystoreImportTaskParam(ServerKeystoreImportTask task) {
        super(task);
        this.keystoreFactory = FactoryLookup.getServerKeystoreFactory();
    }

    ServerKeystoreImportTaskParam(String param, ServerKeystoreFactory keystoreFactory) {
        super(param);
        this.keystoreFactory = requireNonNull(keystoreFactory);
    }

    @Override
    protected ServerKeystoreImportTask parse(String input) throws Throwable {
        // The UUID returned by attemptUUIDConversion is the only key given to the factory, along
        // with the lock flag.
        UUID id = attemptUUIDConversion(input);
        ServerKeystoreImportTask task = keystoreFactory.getImportTask(id, lockForWrite);

        // A null task leads to throwParamNotFoundException with the not-found message and the
        // original input text.
        if (task == null) {
            throwParamNotFoundException(new I18nMessage("No import task for given ID"), input);
        }

        return task;
    }

    public void setLockForWrite(boolean lockForWrite) {
        this.lockForWrite = lockForWrite;
    }
}
