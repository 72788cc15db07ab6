/*
 * A single worker thread runs the compression loop while holding the upgrade lock. stop only sets
 * a volatile flag that the loop checks between batches, and awaitShutdown stops the loop and then
 * waits for the worker. Progress is kept in lastId, which each batch moves to the last record id
 * it compressed. Completion is saved through the factory's tracking flag, so a later start skips
 * the work.
 */
package com.torrotix.ds.subsys.upgrade.vc;

import com.torrotix.air.upgrade.BackgroundProcess;
import com.torrotix.air.upgrade.UpgraderLockingSupport;
import com.torrotix.air.vc.PersistentRecord;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.persistence.database.UDTxManagerLookup;
import com.torrotix.persistence.hibernate.TxManager;

import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import org.apache.log4j.Logger;

/**
 * Compresses the data of all VC history records that have no compressed data yet,
 * working through them in batches on a background thread.
 */
public class VCCompressionUpgrader implements BackgroundProcess {

    private static Logger log = Logger.getLogger(VCCompressionUpgrader.class);
    /**
     * Number of records read, compressed and committed in each transaction.
     */
    private static int BATCH_SIZE = 50;

    /**
     * Volatile because the worker thread reads it while stop, on another thread, and
     * upgradeRecords, on the worker, both set it.
     */
    private volatile boolean finished;
    private VCCompressionUpgradeFactory upgradeFactory = new VCCompressionUpgradeFactory(
            FactoryLookup.getSecurityResourceFactory(),
            FactoryLookup.getTeamFactory());
    private TxManager txMan = UDTxManagerLookup.get();
    private String lastId;
    private UpgraderLockingSupport locker;
    private Future<?> upgradeTask;
    private ExecutorService executor = Executors.newSingleThreadExecutor();

    public VCCompressionUpgrader(UpgraderLockingSupport locker) {
        this.locker = locker;
    }

    /**
     * Takes the upgrade lock and, unless the upgrade has already completed, compresses
     * batches of records ordered by id, each batch starting after the last id of the
     * previous one, until no uncompressed records remain or the process is stopped.
     */
    @Override
    public void start() {
        // The lock is created on the calling thread before the task is submitted; it is then
        // acquired, blocking, on the worker thread.
        locker.createLock();
        upgradeTask = executor.submit(() -> {
            try {
                locker.lock();
                try {
                    if (!isUpgraderCompleted()) {
                        int recordsUpgraded = 0;
                        log.info("Starting VC compression upgrade.");
                        while (!finished) {
                            recordsUpgraded += upgradeRecords(BATCH_SIZE);
                        }
                        log.info(String.format("Finished VC compression upgrade - %d records converted.", recordsUpgraded));
                    } else {
                        log.info("VC compression upgrade has already completed.");
                    }
                } finally {
                    // Released even when a batch throws, so the lock is not left held after a
                    // failure.
                    locker.unlock();
                }
            } catch (InterruptedException e) {
                log.error("VC compression upgrade interrupted.", e);
                Thread.currentThread().interrupt();
            } catch (Exception e) {
                log.error("VC compression upgrade failed.", e);
            }
        });
    }

    @Override
    public void stop() {
        finished = true;
        // cancel(false) does not interrupt a running task, so a batch in progress finishes and the
        // loop exits at its next check of finished.
        upgradeTask.cancel(false);
    }

    @Override
    public void awaitShutdown(long timeout) throws InterruptedException {
        if (!finished) {
            stop();
        }
        executor.shutdown();
        if (!executor.awaitTermination(timeout, TimeUnit.MILLISECONDS)) {
            // After the timeout the worker is interrupted; an interrupt while it waits for the
            // lock lands in the InterruptedException handler.
            executor.shutdownNow();
        }
    }

    boolean isUpgraderCompleted() {
        txMan.forceBegin();
        try {
            return upgradeFactory.isUpgraderCompleted();
        } catch (Exception e) {
            log.error("Failed to determine if vc compression upgrader is complete.", e);
            // Treating an error as completed makes start skip the upgrade instead of running it on
            // an unknown state.
            return true;
        } finally {
            txMan.forceEnd();
        }
    }

    int upgradeRecords(int batchSize) {
        txMan.forceBegin();
        try {
            // With BATCH_SIZE 50, a batch whose last record has id X makes the next call request
            // up to 50 records with ids after X.
            List<PersistentRecord> records = upgradeFactory.getBatchOfUncompressedVCRecords(lastId, batchSize);
            for (PersistentRecord record : records) {
                // The records are entities loaded in this transaction, so the changes compressData
                // makes to them are written when the transaction commits.
                record.compressData();
                lastId = record.getId().toString();
            }
            // An empty batch is the only place where completion is stored and the loop is told to
            // end.
            if (records.isEmpty()) {
                upgradeFactory.markUpgraderAsCompleted();
                finished = true;
            }
            txMan.commit();
            return records.size();
        } finally {
            txMan.forceEnd();
        }
    }

}
