/*
 * Gates plugin execution behind a one-time startup purge: runners are handed out only after the
 * system is unlocked, either by purging cached plugins that are absent from the server's list or
 * by unlocking without purging. tryBeginPluginPurge schedules the purge worker at most once,
 * guarded by beginPurgeLock and the purgeBegun flag. PurgeLock acts as a one-way latch that
 * getPluginRunner waits on, and once it is unlocked it never relocks, so later purge calls do
 * nothing. Each runner gets the shared cache manager, marshalling engine, options, flushing
 * thread, file factory and secret factory, plus the display flag as it was when the runner was
 * created.
 */
package com.torrotix.air.plugin_command.runtime;

import com.torrotix.commons.util.agent.log.FlushingThread;
import com.torrotix.commons.xml.marshall.MarshallingEngine;

import java.io.IOException;
import java.security.SecureRandom;
import java.util.Objects;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

public class AutomationPluginRuntime {
    private final CacheManager cacheManager;    // Can be null
    private final MarshallingEngine marshallingEngine;
    private final PluginJavaOpts javaOpts;
    private final FileFactory fileFactory;
    private final FlushingThread flushingThread;  // Can be null
    private final SecretContainerFactory secretFactory;

    private boolean displayDetailsInOutput;
    private final Lock beginPurgeLock;
    private boolean purgeBegun;
    private final PurgeLock purgeLock;

    /**
     * One-way latch: unlocked starts false, flips to true at most once under the lock, and waiters
     * are released through a condition bound to that same lock.
     */
    static class PurgeLock {
        private final Lock lock;
        private final Condition unlockedCondition;
        private volatile boolean unlocked;

        PurgeLock(Lock lock) {
            this.lock = lock;
            this.unlockedCondition = lock.newCondition();
        }

        void awaitUnlock() throws InterruptedException {
            if (!unlocked) {
                // Entering the lock is not required if we see that purging has already completed.  The check to `unlocked` has
                // to be volatile.
                lock.lock();
                try {
                    // Loops because Condition.await can return spuriously; only the flag decides
                    // when waiting ends.
                    while (!unlocked) {
                        unlockedCondition.await();
                    }
                } finally {
                    lock.unlock();
                }
            }
        }

        void unlock() {
            if (!unlocked) {
                // Make sure it's not already unlocked - but don't enter the lock if it is since we don't *have* to.  The check
                // to `unlocked` has to be volatile.
                lock.lock();
                try {
                    // Second check under the lock, so that two racing callers set the flag and
                    // signal only once.
                    if (!unlocked) {
                        unlocked = true;
                        unlockedCondition.signalAll();
                    }
                } finally {
                    lock.unlock();
                }
            }
        }

        boolean isUnlocked() {
            // Critically, this field can be read outside the lock as long as access is synchronized with a volatile
            // read/write. The field is therefore marked as volatile.
            return this.unlocked;
        }

        /**
         * enter and exit let a caller hold the latch lock across several steps; calling unlock
         * between them re-acquires the same lock, which works because the public constructor
         * passes in a ReentrantLock.
         */
        void enter() {
            lock.lock();
        }

        void exit() {
            lock.unlock();
        }
    }

    public AutomationPluginRuntime(Fetcher fetcher, MarshallingEngine marshallingEngine, PluginJavaOpts javaOpts, FlushingThread flushingThread) throws IOException {
        // Wires default collaborators: a cache manager over the fetcher, which scans the plugin
        // directory at once and can throw IOException, fresh locks, and a secret factory seeded
        // from SecureRandom.
        this(
            new CacheManager(fetcher),
            marshallingEngine,
            flushingThread,
            new FileFactory(),
            javaOpts,
            new ReentrantLock(),
            new PurgeLock(new ReentrantLock()),
            new SecretContainerFactory(new SecureRandom())
        );
    }

    protected AutomationPluginRuntime(CacheManager cacheManager, MarshallingEngine marshallingEngine, FlushingThread flushingThread,
                                   FileFactory fileFactory, PluginJavaOpts javaOpts, Lock beginPurgeLock, PurgeLock purgeLock,
                                   SecretContainerFactory secretFactory) {
        Objects.requireNonNull(cacheManager);
        this.cacheManager = cacheManager;
        Objects.requireNonNull(marshallingEngine);
        this.marshallingEngine = marshallingEngine;
        Objects.requireNonNull(flushingThread);
        this.flushingThread = flushingThread;
        Objects.requireNonNull(fileFactory);
        this.fileFactory = fileFactory;
        Objects.requireNonNull(beginPurgeLock);
        this.beginPurgeLock = beginPurgeLock;
        Objects.requireNonNull(purgeLock);
        this.purgeLock = purgeLock;
        Objects.requireNonNull(secretFactory);
        this.secretFactory = secretFactory;
        // javaOpts is the only argument not checked for null.
        this.javaOpts = javaOpts;
    }

    /**
     * Every collaborator except the secret factory is left null, so the purge, unlock and runner
     * methods dereference null unless a subclass overrides them.
     */
    protected AutomationPluginRuntime() {
        cacheManager = null;
        marshallingEngine = null;
        flushingThread = null;
        fileFactory = null;
        beginPurgeLock = null;
        purgeLock = null;
        javaOpts = null;
        secretFactory = new SecretContainerFactory(new SecureRandom());
    }

    public void abortCommand(StepExecutionInfo info) {
        ShellHelper.getInstance().abort(info);
    }

    public boolean isSystemUnlocked() {
        return purgeLock.isUnlocked();
    }

    public boolean tryBeginPluginPurge(Executor executor, Runnable worker) {
        beginPurgeLock.lock();
        try {
            // Only the first call starts the worker; purgeBegun is set before execute, so if
            // execute throws, later calls still return false and no purge runs.
            if (purgeBegun) {
                return false;
            }

            purgeBegun = true;
            executor.execute(worker);
            return true;
        } finally {
            beginPurgeLock.unlock();
        }
    }

    /**
     * Purge plugins that are not found in {@code serverPluginDirectoryList} and unlock the system.
     */
    public void purgePluginsAndUnlockSystem(Set<String> serverPluginDirectoryList) throws IOException {
        // Holding the latch lock across the check, the purge and the unlock means a concurrent
        // unlockSystemWithoutPurgingPlugins blocks until the purge is done, so waiters are never
        // released partway through a purge.
        purgeLock.enter();
        try {
            if (!isSystemUnlocked()) {
                // If purgePlugins throws, unlock is skipped and the IOException propagates, so the
                // system stays locked and getPluginRunner callers keep waiting.
                cacheManager.purgePlugins(serverPluginDirectoryList);
                purgeLock.unlock();
            }
        } finally {
            purgeLock.exit();
        }
    }

    /**
     * Alternative to the purge path; after this call, purgePluginsAndUnlockSystem finds the system
     * unlocked and skips the purge.
     */
    public void unlockSystemWithoutPurgingPlugins() {
        purgeLock.unlock();
    }

    public void awaitSystemUnlocked() throws InterruptedException {
        purgeLock.awaitUnlock();
    }

    public AutomationPluginRunnable getPluginRunner() throws InterruptedException {
        // Blocks, with no timeout, until one of the unlock paths has run; an interrupt surfaces as
        // InterruptedException and no runner is built.
        awaitSystemUnlocked();
        return new AutomationPluginRunnable(
            cacheManager,
            marshallingEngine,
            javaOpts,
            displayDetailsInOutput,
            flushingThread,
            fileFactory,
            secretFactory
        );
    }

    public boolean isDisplayDetailsInOutput() {
        return displayDetailsInOutput;
    }
    public void setDisplayDetailsInOutput(boolean value) {
        this.displayDetailsInOutput = value;
    }
}
