package com.torrotix.air.mw.worker;

import com.torrotix.air.mw.common.MonitorPort;
import com.torrotix.air.mw.common.ShutdownReason;
import com.torrotix.launcher.ClassPathConfig;
import com.torrotix.launcher.LauncherClassLoader;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.PrintStream;
import java.lang.reflect.InvocationTargetException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.SocketException;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * A launcher for {@link Worker} instances. This launcher monitors the status of
 * its worker and provides shutdown services and system information to the
 * worker.
 * <p>
 * This class is not public API, and is not intended for external use.
 */
public final class WorkerImplLauncher
implements MonitorPort {
    /**
     * Wait up to 30 seconds for the monitor to become available.
     */
    private static final long CONNECT_TIME_LIMIT_NANOS = 30L * 1000L * 1000L * 1000L;

    /** The application instance. */
    private static WorkerImplLauncher instance;
    
    /**
     * Returns the application instance.
     * 
     * @return the application instance
     */
    public static final WorkerImplLauncher getInstance() {
        // The instance is assigned only after the worker has been constructed and the monitor
        // connected, so calls made before that point throw here.
        if (instance == null) {
            throw new NullPointerException("Launcher does not exist!");
        }
        
        return instance;
    }
    
    /** 
     * Whether to include debugging information during execution.
     * @see #debug(String)
     */
    private static final boolean DEBUG = 
            Boolean.getBoolean("com.torrotix.air.mw.common.WorkerLauncher.debug");
    
    /** Multi-thread output support. */
    private static final PrintStream err = System.err;

    /**
     * The application entry point. The arguments for this class are:
     * <ul>
     * <li>(1) The class path configuration file
     * <li>(2) The shutdown delay (in milliseconds)
     * <li>(3) The worker class name
     * <li>(4..N) Worker class arguments
     * </ul>
     * The class name must reference a class that implements the 
     * {@link Worker} interface. The class must provide a no-argument 
     * constructor and may access Worker Launcher APIs within the class 
     * constructor.
     * <p>
     *
     * This main method will never return.
     *
     * @param args the command line arguments
     * @throws Exception
     */
    public static void main(String[] args) 
    throws Exception { 
        // terminate never returns because System.exit does not; the throw lets the compiler treat
        // this branch as ending.
        if (args.length < 3) {
            terminate("Too few arguments");
            throw new AssertionError();
        }

        String classPathConfigPath = args[0];
        // A non-numeric delay throws NumberFormatException out of main. A negative delay is
        // accepted here, but WorkerShutdownTimer rejects it once shutdown begins.
        long shutdownDelay = Long.parseLong(args[1]);
        String className = args[2];
        // This is a view of the remaining arguments. For example, {cfg, 5000, Foo, a, b} gives [a,
        // b], and exactly three arguments give an empty list.
        List<String> arguments = Arrays.asList(args).subList(3, args.length);
        
        // The order matters: the class loader must exist before the worker class can be loaded.
        // The instance is set before execute so that threads in the worker group can reach
        // getInstance.
        ClassLoader classLoader = newClassLoader(classPathConfigPath);
        Worker worker = newWorker(className, classLoader);
        worker.setArguments(arguments);
        Socket monitorSocket = connectToMonitor();
        WorkerImplLauncher process = new WorkerImplLauncher(
            worker, classLoader, shutdownDelay, monitorSocket);
        instance = process;
        process.execute();
    }

    /**
     * Creates a new <code>ClassLoader</code>. The supplied class path is a file
     * system location to a file containing directory and JAR file entries.
     * See {@link ClassPathConfig} for the file format.
     *
     * @param classPathConfigPath the runtime classpath in <code>ClassPathConfig</code> format
     * @return the new <code>ClassLoader</code>
     */
    private static ClassLoader newClassLoader(String classPathConfigPath) {
        File classPathConfig = new File(classPathConfigPath);
        ClassPathConfig config = null;
        try {
            config = new ClassPathConfig(classPathConfig);
        }
        catch (IOException e) {
            terminate("Unable to initialize class loader: ", e);
            throw new AssertionError();
        }
        return new LauncherClassLoader(config);
    }

    /**
     * Creates a new <code>Worker</code> instance. The supplied class name must
     * be loadable using the supplied class loader and must define an implementation
     * of the <code>Worker</code> interface.
     * 
     * @param className the worker class name
     * @param classLoader the <code>ClassLoader</code> to load the class
     * @return a new <code>Worker</code> instance
     */
    private static Worker newWorker(String className, ClassLoader classLoader) {
        try {
            Class<?> workerClass = classLoader.loadClass(className);
            // This check runs before the cast, so a class that does not implement Worker ends in
            // terminate rather than a ClassCastException.
            if (!Worker.class.isAssignableFrom(workerClass)) {
                terminate("Worker class (" + className + ") is not an instance of Worker");
                throw new AssertionError();
            }
            // Only a no-argument constructor is looked up. If it is not public, this throws
            // IllegalAccessException. An exception thrown inside the constructor arrives wrapped
            // in InvocationTargetException.
            Worker result = 
                (Worker)workerClass.getDeclaredConstructor().newInstance();
            return result;
        }
        catch (ClassNotFoundException e) {
            terminate("Worker class (" + className + ") could not be loaded: ", e);
            throw new AssertionError();
        }
        catch (InstantiationException e) {
            terminate("Worker class (" + className + ") could not be instantiated: ", e);
            throw new AssertionError();
        } 
        catch (InvocationTargetException e) {
            terminate("Worker class (" + className + ") constructor threw exception: ", e);
            throw new AssertionError();
        }
        catch (NoSuchMethodException e) {
            terminate("Worker class (" + className + ") has no default constructor: ", e);
            throw new AssertionError();
        } 
        catch (IllegalAccessException e) {
            terminate("Worker class (" + className + ") default constructor inaccessible: ", e);
            throw new AssertionError();
        }
    }

    /**
     * Connects to the agent monitor. Terminates the JVM if the connection
     * cannot be established.
     * @return the socket, which is never null
     */
    private static Socket connectToMonitor() {
        try {
            // When the property is unset, the default of 0 falls into the invalid-port branch.
            int port = Integer.getInteger("com.torrotix.air.mw.common.Monitor.port", 0);
            if (port > 0 && port <= 65535) {
                // A null host name resolves to the loopback address.
                InetAddress loopback = InetAddress.getByName(null);
                
                // Attempt to connect for up to CONNECT_TIME_LIMIT_NANOS.
                // Handles the case where, due to system load, the monitor is
                // not available when the agent initially comes up.
                long start = System.nanoTime();
                // Only SocketException, which includes a refused connection, is retried, about
                // once a second. Other IOExceptions go straight to terminate. The nanoTime
                // difference stays correct even if the counter wraps.
                while (true) {
                    try {
                        return new Socket(loopback, port);
                    }
                    catch (SocketException e) {
                        long now = System.nanoTime();
                        if ((now - start) >= CONNECT_TIME_LIMIT_NANOS) {
                            throw e;
                        }
                        synchronized (err) {
                            err.println("WARN: Connection to monitor failed: " +
                                e.getMessage());
                            err.println("Retrying in 1 second...");
                        }
                        try {
                            Thread.sleep(1000);
                        }
                        catch (InterruptedException ie) {
                            Thread.currentThread().interrupt();
                            // The interrupt flag is restored. The cause keeps the last socket
                            // failure, and the single catch below terminates.
                            throw (IOException)new InterruptedIOException().initCause(e);
                        }
                    }
                }
            }
            else {
                throw new IOException("Invalid port: " + port);
            }
        }
        catch (IOException e) {
            terminate("Connection to monitor failed: ", e);
            throw new AssertionError();
        }
    }

    /**
     * Prints a message to the standard error stream and terminates the JVM.
     *
     * @param msg the message to print
     */
    private static void terminate(String msg) {
        terminate(msg, null);
    }

    /**
     * Prints a message to the standard error stream and terminates the JVM.
     *
     * @param msg the message to print
     * @param e the exception to print, possibly null
     */
    private static void terminate(String msg, Exception e) {
        // Holding the lock keeps this multi-line report from interleaving with output from other
        // threads. The message is followed directly by the exception text, which is why callers
        // end it with ": ".
        synchronized (err) {
            err.print("ERROR: ");
            err.print(msg);

            if (e != null) {
                err.print(e.getMessage());
                err.println();
                e.printStackTrace(err);
            }
        }

        terminate();
    }

    /**
     * Terminates the JVM.
     */
    private static void terminate() {
        // Every startup failure exits with the FATAL_ERROR code. No launcher JVM hook exists yet
        // at this point, so none runs.
        System.exit(ShutdownReason.FATAL_ERROR.getCode());
    }

    /** Subsystem shutdown hooks. */
    private final List<ShutdownHook> shutdownHandlers = 
        Collections.synchronizedList(new LinkedList<ShutdownHook>());

    /** True only when shutdown has been initiated. */
    private final AtomicBoolean shutdownInProgress = new AtomicBoolean();
    
    /** The amount of time (ms) after which the system exits. */
    private final long shutdownDelay;

    /** Listens for a shutdown signal from the monitor. */
    private final Thread shutdownListenerThread;
    
    /** The main worker thread. */
    private final Thread mainThread;

    /** The connection to the monitor process. */
    private final Socket monitorSocket;

    /** The reason for shutting down. */
    private ShutdownReason shutdownReason = ShutdownReason.ABNORMAL_SHUTDOWN;

    /**
     * Creates a new instance of <code>WorkerImplLauncher</code>.
     * @param worker the <code>Worker</code> instance
     * @param classLoader the <code>ClassLoader</code> for the main thread
     * @param shutdownDelay the amount of time (ms) after which the system exits
     * @param monitorSocket the connection to the monitor process
     */
    private WorkerImplLauncher(
            Worker worker, 
            ClassLoader classLoader, 
            long shutdownDelay, 
            Socket monitorSocket) {
        if (worker == null) {
            throw new NullPointerException("worker");
        }
        if (classLoader == null) {
            throw new NullPointerException("classLoader");
        }
        if (monitorSocket == null) {
            throw new NullPointerException("monitorSocket");
        }
        
        this.shutdownDelay = shutdownDelay;
        this.monitorSocket = monitorSocket;
        
        // This disables the default uncaught exception behavior
        ThreadGroup threadGroup = new WorkerThreadGroup();
        
        Runtime runtime = Runtime.getRuntime();
        // From here on, every System.exit runs onShutdown with whatever shutdownReason holds at
        // that time.
        runtime.addShutdownHook(new Thread(threadGroup, "WorkerShutdownHook") {
            @Override
            public void run() {
                debug("Shutdown callback starting");
                onShutdown();
                debug("Shutdown callback complete");
            }
        });

        this.shutdownListenerThread = new Thread(threadGroup, "WorkerShutdownListener") {
            @Override
            public void run() {
                listenForShutdownRequest();
            }
        };
        // As a daemon, the listener never keeps the JVM alive. WorkerMain is not a daemon.
        this.shutdownListenerThread.setDaemon(true);
        
        this.mainThread = new Thread(threadGroup, worker, "WorkerMain");
        this.mainThread.setContextClassLoader(classLoader);
    }

    /**
     * Adds a shutdown hook. 
     * @param hook the new hook
     * @throws NullPointerException if the hook is null
     */
    public void addShutdownHook(ShutdownHook hook) {
        if (hook == null) {
            throw new NullPointerException("hook");
        }

        // Hooks added once shutdown has started are dropped without notice, because they would
        // never be invoked.
        if (!isShutdownInProgress()) {
            this.shutdownHandlers.add(hook);
        }
    }

    /**
     * Removes a shutdown hook.
     * @param hook the hook to remove
     * @throws NullPointerException if the hook is null
     */
    public void removeShutdownHook(ShutdownHook hook) {
        if (hook == null) {
            throw new NullPointerException("hook");
        }

        // Removes only the first equal entry. While hooks are running, callers from other threads
        // block on the list lock until the hooks finish.
        this.shutdownHandlers.remove(hook);
    }
    
    /**
     * Shuts down the system. This method should not be called from a subsystem
     * shutdown hook.
     * <p>
     * This method cannot abort execution of the hooks.
     */
    public void shutdown() {
        // When called from a hook, this does nothing, because onShutdown has already set the flag.
        this.executeShutdown(ShutdownReason.WORKER_INITIATED_SHUTDOWN);
    }

    /**
     * Shuts down and upgrades the system. This method should not be called from
     * a subsystem shutdown hook.
     * <p>
     * This method cannot abort execution of the hooks.
     */
    public void upgrade() {
        this.executeShutdown(ShutdownReason.WORKER_INITIATED_UPGRADE);
    }

    /**
     * Shuts down and restarts the system. This method should not be called from
     * a subsystem shutdown hook.
     * <p>
     * This method cannot abort execution of the hooks.
     */
    public void restart() {
        this.executeShutdown(ShutdownReason.WORKER_INITIATED_RESTART);
    }
    
    /**
     * Shuts down the worker with reason {@link ShutdownReason#FATAL_ERROR},
     * halting it if a shutdown is already in progress.
     */
    public void fatalError() {
        executeShutdown(ShutdownReason.FATAL_ERROR);
        // Reached only when shutdown was already in progress, since otherwise System.exit does not
        // return. It then cuts the running hooks short.
        Runtime.getRuntime().halt(ShutdownReason.FATAL_ERROR.getCode());
    }

    /**
     * Returns the shutdown flag.
     * @return true if shutdown is in progress
     */
    private boolean isShutdownInProgress() {
        return this.shutdownInProgress.get();
    }

    /**
     * Sets the shutdown flag. Returns the old value, so that only the first 
     * caller will be able to initiate the shutdown sequence.
     * @return true if shutdown was previously in progress, false otherwise
     */
    private boolean getAndSetShutdownInProgress() {
        // getAndSet makes the test and the set one atomic step, so of two concurrent callers only
        // one sees false.
        return this.shutdownInProgress.getAndSet(true);
    }

    /**
     * Executes the launcher. Starts the shutdown listener and the main thread.
     * Waits for the main thread to complete and then waits indefinitely for
     * the system to exit.
     *
     * @throws InterruptedException if this thread is interrupted while waiting
     */
    private void execute()
    throws InterruptedException {
        // The listener starts first so that a monitor close is noticed even while the worker is
        // still starting.
        shutdownListenerThread.start();
        debug("Starting main thread");
        mainThread.start();

        // Determines if the main thread is finished, but does not prevent 
        // this method from returning when this thread is interrupted
        try {
            mainThread.join();
        } 
        catch (InterruptedException ignore) {
            // The restored flag makes the wait below throw at once, so an interrupt ends execute
            // and main with InterruptedException.
            Thread.currentThread().interrupt();
        }
        debug("Main thread completed");
        
        // Keep the thread alive so the shutdown hook and the shutdown
        // listener can complete even if the monitor doesn't notice that
        // the main thread is done
        while (true) {
            // Nothing notifies this object, and the loop also absorbs spurious wakeups. The
            // process ends only through exit or halt.
            synchronized (this) {
                this.wait();
            }
        }
    }

    /**
     * Executes a shutdown. {@link System#exit(int)} is called to stop the
     * application.
     * <p>
     * Note that <code>Runtime.halt(int)</code> cannot be used, since the 
     * shutdown hooks need to be called; they do not run when the runtime
     * is halted.
     * 
     * @param reason the reason to shut down
     */
    private void executeShutdown(ShutdownReason reason) {
        boolean continueShutdown = !getAndSetShutdownInProgress();
        if (continueShutdown) {
            // The reason is written before System.exit, whose hook thread then reads it. Exits
            // that bypass this method keep ABNORMAL_SHUTDOWN.
            this.shutdownReason = reason;
            debug("Exiting with reason " + reason + " (code " + reason.getCode() + ")");
            // This blocks until the JVM hooks finish and never returns.
            System.exit(reason.getCode());
        }
    }
    
    /**
     * Invokes the {@link ShutdownHook#shutdown(ShutdownReason)} method on each
     * of the registered shutdown handlers.
     */
    private void onShutdown() {
        // Mark shutdown in progress so no further hooks are added
        this.getAndSetShutdownInProgress();

        // Start the shutdown timer
        WorkerShutdownTimer shutdownTimer = 
            new WorkerShutdownTimer(this.shutdownDelay, this.shutdownReason);
        // The timer starts before any hook runs, so a hook that blocks is cut off after
        // shutdownDelay ms. A delay of 0 can halt the process before any hook runs.
        shutdownTimer.start();

        // Send the notifications in reverse order
        synchronized (shutdownHandlers) {
            debug("Executing shutdown hooks with reason " + this.shutdownReason);
            // Starting past the last element and walking backwards runs hooks in reverse
            // registration order: A, B, C run as C, B, A.
            ListIterator<ShutdownHook> i = shutdownHandlers.listIterator(shutdownHandlers.size());
            while (i.hasPrevious()) {
                ShutdownHook hook = i.previous();
                try {
                    debug("Worker shutdown hook starting");
                    hook.shutdown(this.shutdownReason);
                    debug("Worker shutdown hook complete");
                }
                catch (Throwable t) {
                    // One failing hook, including one that throws an Error, does not stop the
                    // hooks after it.
                    t.printStackTrace();
                }
            }
        }
    }

    /**
     * Waits for the monitor to close the connection. A clean close initiates
     * a shutdown sequence; a failed connection halts the worker.
     */
    private void listenForShutdownRequest() {
        int b = 0;
        try {
            InputStream in = this.monitorSocket.getInputStream();
            // Any bytes received are discarded. Only end of stream (-1) or a failure ends the
            // loop.
            while (b >= 0) {
                b = in.read();
            }
        }
        catch (Throwable t) {
            // Any throwable indicates that the monitor cannot communicate
            // with the worker and must halt the worker
            b = -2;
            debug(t);
        }
        
        // -1 means the monitor closed the connection cleanly. The -2 sentinel marks a read
        // failure.
        if (b == -1) {
            // This branch only chooses the debug message; executeShutdown would ignore a repeated
            // request anyway.
            if (!this.isShutdownInProgress()) {
                debug("Monitor requested shutdown; beginning shutdown");
                this.executeShutdown(ShutdownReason.MONITOR_INITIATED_SHUTDOWN);
            }
            else {
                debug("Monitor requested shutdown; shutdown already in progress, ignoring");
            }
        }
        else {
            debug("Monitor disconnected with exception; halting");
            // halt skips JVM shutdown hooks, so registered ShutdownHooks do not run, and any that
            // are already running are cut short.
            Runtime.getRuntime().halt(
                    ShutdownReason.WORKER_FORCED_SHUTDOWN.getCode());
        }
    }
    
    /**
     * Prints a debugging message. This method only prints if the system property
     * <code>com.torrotix.air.mw.common.WorkerLauncher.debug</code> is true.
     *
     * @param message the debugging message
     */
    private void debug(String message) {
        // DEBUG is read once when the class loads; setting the property later has no effect.
        if (DEBUG) {
            synchronized (err) {
                err.print("WORKER DEBUG: ");
                err.println(message);
            }
        }
    }
    
    /**
     * Prints debugging information. This method only prints if the system property
     * <code>com.torrotix.air.mw.common.WorkerLauncher.debug</code> is true.
     * 
     * @param t the exception or error to print
     */
    private void debug(Throwable t) {
        if (DEBUG) {
            synchronized (err) {
                err.print("WORKER DEBUG: ");
                t.printStackTrace(err);
            }
        }
    }
}
