package com.torrotix.commons.util.processes;

import com.torrotix.commons.util.Check;
import com.torrotix.commons.util.IO;
import com.torrotix.commons.util.concurrent.AbstractNamedCallable;
import com.torrotix.commons.util.concurrent.NamedCallable;
import com.torrotix.commons.util.concurrent.NamedThreadFactory;
import com.torrotix.commons.util.concurrent.NonPoolingExecutorService;
import com.torrotix.commons.util.concurrent.WaitFuture;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.function.Supplier;

import org.apache.log4j.Logger;

/**
 * Utility class for spawned processes.
 * 
 * <h2>Shared thread pool policy</h2>
 * 
 * This class uses a shared thread pool to run tasks such as reading 
 * streams from spawned processes.
 * 
 * <p> The shared pool will be disabled if the system property
 * <code>com.torrotix.commons.util.processes.Processes.disableSharedPool</code>
 * is "true".  If disabled, threads will remain daemon threads, 
 * and will not time out.
 * 
 * <p> Thus, each process spawned using <code>Processes</code> uses 
 * at least one thread.  Two such threads occur if output is redirected 
 * or fetched, and another thread if error is redirected or fetched.
 * The <code>Processes</code> class does not attempt to share these
 * threads across processes.
 * 
 * <h3> Closing issues </h3>
 * 
 * <p> If the JVM is shut down without waiting for all reader streams 
 * to reach EOF, the daemon threads of this shared pool will likely 
 * continue running as daemon threads until EOF is reached from their
 * respective reader streams.  It is the responsibility of client code
 * to ensure reader streams behave as expected with regard to shutdown
 * behavior.
 */
public class Processes {
    //********************************************************************************
    // instance data
    //********************************************************************************
    
    /** Mechanism for sharing thread pool */
    private final Supplier<ExecutorService> pool;
    
    
    //********************************************************************************
    // construction
    //********************************************************************************
    
    /**
     * Constructs an instance with a shared thread pool appropriate
     * for most operating conditions.
     */
    public Processes() {
        // The lambda does not touch SharedPoolInitializer until submit calls pool.get(). The pool
        // is therefore created when the first job is submitted, not when a Processes is
        // constructed.
        this(() -> SharedPoolInitializer.sharedPool);
    }
    
    /**
     * Restricted constructor with given pool.
     * @param pool the shared thread pool
     */
    private Processes(Supplier<ExecutorService> pool) {
        Check.nonNull(pool, "pool");
        this.pool = pool;
    }
    
    
    //********************************************************************************
    // property constants
    //********************************************************************************
    
    /**
     * Property key used to determine pool sharing policy.
     */
    static final String DISABLE_SHARED_POOL_KEY = "com.torrotix.commons.util.processes.Processes.disableSharedPool";

    
    //********************************************************************************
    // logging
    //********************************************************************************
    
    /**
     * Logger
     */
    private static final Logger log = Logger.getLogger(Processes.class);

    
    //********************************************************************************
    // class access
    //********************************************************************************
    
    /**
     * Idiom used to provide access to a lazily initialized shared pool 
     * for the use of all instances.
     */
    private static final class SharedPoolInitializer {
        
        /** The shared pool */
        static ExecutorService sharedPool;

        /**
         * Static initializer
         */
        static {
            // Runs once, on first access to sharedPool. The system property is read only at that
            // moment, so setting it later has no effect. Daemon threads do not keep the JVM alive.
            NamedThreadFactory factory = new NamedThreadFactory("Processes.sharedPool", NamedThreadFactory.ThreadMode.DAEMON);
            
            // Boolean.getBoolean is true only when the property equals "true", ignoring case. A
            // missing property counts as false.
            if (Boolean.getBoolean(DISABLE_SHARED_POOL_KEY)) {
                if (log.isDebugEnabled()) {
                    log.debug("Creating non-pooling shared thread \"pool\"");
                }
                
                sharedPool = new NonPoolingExecutorService(factory);
            }
            else {
                if (log.isDebugEnabled()) {
                    log.debug("Creating shared thread pool");
                }
                
                // A cached pool reuses idle threads and adds new ones without limit, so every
                // stream being read at the same time gets its own thread.
                sharedPool = Executors.newCachedThreadPool(factory);
            }
        }
    }

    
    //********************************************************************************
    // instance access
    //********************************************************************************

    /**
     * Asynchronously discards the standard output of the process
     */
    public WaitFuture discardOutput(Process process) {
        InputStream finalInput = process.getInputStream();
        return discard(finalInput, "discard-output");
    }


    /**
     * Asynchronously discards the standard error of the process
     */
    public WaitFuture discardError(Process process) {
        InputStream finalInput = process.getErrorStream();
        return discard(finalInput, "discard-error");
    }


    /**
     * Asynchronously copies the standard output of the process to the given stream
     */
    public WaitFuture redirectOutput(Process process, OutputStream finalOutput) {
        InputStream finalInput = process.getInputStream();
        return redirect(finalInput, finalOutput, "redirect-output");
    }


    /**
     * Asynchronously copies the standard error of the process to the given stream
     */
    public WaitFuture redirectError(Process process, OutputStream finalOutput) {
        InputStream finalInput = process.getErrorStream();
        return redirect(finalInput, finalOutput, "redirect-error");
    }


    /**
     * Point-in-time access
     */
    public String getOutputString(Process process)
            throws IOException {
        // The cast selects the Charset overload. The null charset is passed on to IO.reader
        // unchanged.
        return getOutputString(process, (Charset) null);
    }


    /**
     * Access with specified character set
     */
    public String getOutputString(Process process, Charset charset)
            throws IOException {
        InputStream finalInput = process.getInputStream();
        // Runs on the calling thread and returns only when the read has finished.
        return IO.readText(IO.reader(finalInput, charset));
    }


    /**
     * Point-in-time access
     */
    public String getErrorString(Process process)
            throws IOException {
        return getErrorString(process, (Charset) null);
    }


    /**
     * Access with specified character set
     */
    public String getErrorString(Process process, Charset charset)
            throws IOException {
        InputStream finalInput = process.getErrorStream();
        return IO.readText(IO.reader(finalInput, charset));
    }


    /**
     * Future access
     */
    public Future<String> getOutputStringFuture(Process process) {
        return getOutputStringFuture(process, (Charset) null);
    }


    /**
     * Future access with specified character set
     */
    public Future<String> getOutputStringFuture(Process process, Charset charset) {
        final InputStream finalInput = process.getInputStream();

        return getStringFuture(finalInput, charset, "get-output-string");
    }


    /**
     * Future access
     */
    public Future<String> getErrorStringFuture(Process process) {
        return getErrorStringFuture(process, (Charset) null);
    }


    /**
     * Future access with specified character set
     */
    public Future<String> getErrorStringFuture(Process process, Charset charset) {
        final InputStream finalInput = process.getErrorStream();

        return getStringFuture(finalInput, charset, "get-error-string");
    }


    /**
     * Future access with specified character set
     */
    private Future<String> getStringFuture(InputStream input, Charset charset, String name) {
        final InputStream finalInput = input;
        final Charset finalCharset = charset;
        // ok stays false if building or submitting the job throws. The finally then closes the
        // stream, because no job will run to consume it.
        boolean ok = false;

        try {
            Callable<String> job = new AbstractNamedCallable<String>(name) {
                @Override
                public String call()
                        throws IOException {
                    try {
                        // Runs on a pool thread. Future.get() returns this text, or throws an
                        // ExecutionException that wraps the IOException.
                        return IO.readText(IO.reader(finalInput, finalCharset));
                    }
                    finally {
                        if (log.isDebugEnabled()) {
                            log.debug("Job " + getName() + " completed");
                        }
                    }
                }
            };

            Future<String> result = submit(job);
            ok = true;
            return result;
        }
        finally {
            if (!ok) {
                IO.closeNoThrow(finalInput);
            }
        }
    }


    /**
     * Discards all output from an input stream
     */
    private WaitFuture discard(InputStream input, String name) {
        final InputStream finalInput = input;
        boolean ok = false;

        try {
            Callable<Void> job = new AbstractNamedCallable<Void>(name) {
                @Override
                public Void call()
                        throws IOException {
                    try {
                        // Reads to end of stream so the process's writes are consumed, then closes
                        // the input whether or not the copy succeeded.
                        IO.copy(finalInput, IO.NULL);
                        return null;
                    }
                    finally {
                        try {
                            // The debug line runs even if close throws.
                            IO.closeNoThrow(finalInput);
                        }
                        finally {
                            if (log.isDebugEnabled()) {
                                log.debug("Job " + getName() + " completed");
                            }
                        }
                    }
                }
            };

            WaitFuture result = new WaitFuture(submit(job));
            ok = true;
            return result;
        }
        finally {
            if (!ok) {
                IO.closeNoThrow(finalInput);
            }
        }
    }


    /**
     * Redirects all output from an input stream to an output stream
     */
    private WaitFuture redirect(InputStream input, OutputStream output, String name) {
        final InputStream finalInput = input;
        Future<Void> waitable;
        
        // A null stream gets a future that needs no thread, so callers can still wait on the
        // result.
        if (finalInput == null) {
            waitable = NoOpFuture.INSTANCE;
        }
        else {
            boolean ok = false;

            try {
                final OutputStream finalOutput = output;

                Callable<Void> job = new AbstractNamedCallable<Void>(name) {
                    @Override
                    public Void call()
                            throws IOException {
                        // Pool threads are reused, so the original name is saved and restored in
                        // the outer finally. During the copy the thread name includes the job
                        // name, which makes it visible in thread dumps.
                        Thread thread = Thread.currentThread();
                        String originalName = thread.getName();
                        
                        try {
                            thread.setName(originalName + ": " + getName());
                        
                            try {
                                // Only the input is closed afterwards. finalOutput stays open and
                                // remains owned by the caller.
                                IO.copy(finalInput, finalOutput);
                                return null;
                            }
                            finally {
                                try {
                                    IO.closeNoThrow(finalInput);
                                }
                                finally {
                                    if (log.isDebugEnabled()) {
                                        log.debug("Job " + getName() + " completed");
                                    }
                                }
                            }
                        }
                        finally {
                            thread.setName(originalName);
                        }
                    }
                };

                waitable = submit(job);
                ok = true;
            }
            finally {
                // If submit fails, the input is closed here, because no job exists to close it.
                if (!ok) {
                    IO.closeNoThrow(finalInput);
                }
            }
        }

        WaitFuture result = new WaitFuture(waitable);
        return result;
    }


    /**
     * Asynchronously submits a given job
     * @param job the job to submit
     * @return a Future that can be used to retrieve the result
     */
    private <T> Future<T> submit(Callable<T> job) {
        if (log.isDebugEnabled()) {
            if (job instanceof NamedCallable<?>) {
                NamedCallable<?> namedJob = (NamedCallable<?>)job;
                log.debug("Submitting job " + namedJob.getName() + " to thread pool");
            }
            else {
                log.debug("Submitting job to thread pool");
            }
        }
        
        // pool.get() runs on every call, and the first call triggers creation of the shared pool.
        return pool.get().submit(job);
    }
}
