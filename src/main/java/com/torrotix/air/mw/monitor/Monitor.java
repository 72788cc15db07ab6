package com.torrotix.air.mw.monitor;

import com.torrotix.air.mw.common.MonitorPort;
import com.torrotix.air.mw.common.ShutdownReason;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;

/**
 * The worker monitor kicks off the worker process and keeps a socket connection to it,
 * which it closes to ask the worker to shut down.
 */
public class Monitor implements MonitorPort {
    private static final Logger log = Logger.getLogger(Monitor.class);
    private final File workerDirectory;
    private final List<String> workerCommand;
    private final long maxShutdownDelay;

    private final OutputStream outputSink;
    
    /**
     * startWorker sets this and nothing clears it, so one Monitor runs at most one worker.
     */
    private WorkerProcess process;

    /**
     * Null until a shutdown is requested for the current worker.
     */
    private Thread shutdownTimer;
    /**
     * Null until the worker connects. Closing it is the shutdown request.
     */
    private Socket workerSocket;

    /**
     * workerCommand must hold at least one element, because startWorker inserts the port option at
     * index 1.
     */
    public Monitor(List<String> workerCommand, File workerDirectory, OutputStream outputSink, long maxShutdownDelay) {
        if (workerCommand == null) {
            throw new NullPointerException("workerCommand");
        }
        if (workerDirectory == null) {
            throw new NullPointerException("workingDirectory");
        }
        if (outputSink == null) {
            throw new NullPointerException("outputSink");
        }
        // Must be positive. It bounds how long the shutdown timer waits for the worker.
        if (maxShutdownDelay <= 0L) {
            throw new IllegalArgumentException();
        }

        // Copied because startWorker inserts into it, which leaves the caller's list unchanged.
        this.workerCommand = new ArrayList<String>(workerCommand);
        this.workerDirectory = workerDirectory;
        this.outputSink = outputSink;
        this.maxShutdownDelay = maxShutdownDelay;
    }
    
    /**
     * Starts up the worker process and waits until it can talk to it.
     * 
     * @throws IllegalStateException If the worker has already been started.
     * @throws IOException If there is a problem getting IO facilities to it.
     */
    public synchronized void startWorker() throws IOException {
        // A second start is refused because process is never reset.
        if (this.process != null) {
            throw new IllegalStateException();
        }
        
        // Create the socket.
        InetAddress loopback = InetAddress.getByName(null);
        
        // Port 0 lets the OS choose a free port, and agent.worker.port can fix one instead. A
        // non-numeric value falls back to 0, with the notice going to standard output rather than
        // the log.
        int workerPort = 0;
        String portString = System.getProperty("agent.worker.port");
        if (portString != null) {
            try {
                workerPort = Integer.parseInt(portString);
            }
            catch (NumberFormatException e) {
                System.out.println("Port string was not a valid integer! Using 0.");
                workerPort = 0;
            }
        }
        
        // Keep trying to bind a port and quit when/if we finally bind it.
        for (;;) {
            // The socket listens on loopback only, since getByName(null) gives the loopback
            // address, with the default backlog. try-with-resources closes the listening socket
            // after accept, and the accepted connection stays open. accept has no timeout, so a
            // worker that never connects blocks here while this object's lock is held.
            try (ServerSocket ss = new ServerSocket(workerPort, 0, loopback)) {
                int port = ss.getLocalPort();
                
                // Put it in the command arguments somewhere before the primary class.
                String portOption = "-D" + PORT_PROPERTY + "=" + port;
                // Index 1 places the option right after the executable and ahead of the main
                // class. It is inserted only after a successful bind, so bind retries do not add
                // it twice.
                this.workerCommand.add(1, portOption);
                // Start up the process
                this.process = new WorkerProcess(this.workerCommand, this.workerDirectory);
                
                // process is already set before accept. If accept throws, startWorker cannot be
                // called again.
                if (log.isDebugEnabled()) {
                    log.debug("Worker process started");
                }
                
                // Reset the shutdown timer for the new process.
                this.shutdownTimer = null;
    
                // Read from the output and error streams and put it to the output sink.
                Pump.asynchronous(this.process, this.outputSink);
                
                // Since the process will connect to our server socket it can only accept() return
                // once a connection has been made.
                this.workerSocket = ss.accept();
                
                if (log.isDebugEnabled()) {
                    log.debug("Worker connected to monitor");
                }
                
                // Break out of the for.
                break;
            }
            catch (BindException e) {
                // Only ignore this failure if supposed to get a random port. 
                if (workerPort != 0) {
                    // Retrying a fixed port is pointless; bubbling the exception out is more useful.
                    throw e;
                }
                
                // Only port 0 retries, with a 100 ms pause per attempt and no limit on the number
                // of attempts.
                try {
                    // Wait a decent-ish amount of time since this probably won't occur unless
                    // we are way over-port-ed.
                    Thread.sleep(100L);
                }
                catch (InterruptedException x) {
                    // Restore the interrupt status.
                    Thread.currentThread().interrupt();
                    
                    // Don't understand the interruption, bubble this handling.
                    throw (IOException) new InterruptedIOException("bind loop interrupted").initCause(x);
                }
                
                if (log.isDebugEnabled()) {
                    log.debug("Bind to random port failed; retrying");
                }
            }
        }
    }
    
    /**
     * Requests the worker to shut down without waiting for it.
     * Shutdown is requested by closing the worker socket.
     * <p>
     * There is a timer on the shutdown so the process should shutdown within the given timer
     * period else is considered 'stuck'. The timer is started only if it is not already running.
     * <p>
     * Note that if the worker courteously shuts down the monitor does not need to be notified.
     * 
     * @throws IllegalStateException If there is no current worker.
     */
    public void shutdownWorker() {
        // Signal the worker and start the shutdown timer.
        checkAndGetWorkerProcess();
        // Repeating this call re-closes the socket without error and starts no second timer.
        shutdown();
    }
    
    /**
     * Kills the worker immediately ignoring any shutdown timer.
     * 
     * @throws IllegalStateException If there is no current worker.
     */
    public void terminateWorker() {
        if (isWorkerAlive()) {
            Thread shutdownTimer = this.shutdownTimer;
            if (shutdownTimer != null) {
                // Interrupting the timer thread cuts its timed wait short.
                shutdownTimer.interrupt();
            }
            terminate();
        }
    }
    
    /**
     * Waits indefinitely for the worker to shutdown.
     * 
     * @throws InterruptedException If this thread wants to shutdown.
     * @throws IllegalStateException If there is no current worker.
     */
    public ShutdownReason waitForWorkerShutdown() throws InterruptedException {
        // Zero means the wait has no time limit.
        return waitForWorkerShutdown(0L);
    }

    /**
     * Waits the given amount of time for the worker to indicate it's done. When a timeout
     * of zero is given, this means to wait forever. This method will return with or without
     * the worker having shutdown.
     * 
     * @param ms The number of ms to wait.
     * 
     * @return The current shutdown reason of the worker.
     * 
     * @throws InterruptedException If the wait was interrupted.
     * @throws IllegalStateException If there is no current worker.
     * 
     * @see Process#waitFor()
     */
    public ShutdownReason waitForWorkerShutdown(long ms) throws InterruptedException {
        // Wait for the worker process.
        WorkerProcess p = checkAndGetWorkerProcess();
        p.await(ms);
        // The reason is read once the wait ends, whether or not the worker has exited.
        return p.getShutdownReason();
    }
    
    /**
     * Simply asks if the process is still running.
     * 
     * @throws IllegalStateException If there is no current worker.
     */
    public boolean isWorkerAlive() {
        WorkerProcess p = checkAndGetWorkerProcess();
        return p.isRunning();
    }
    
    /**
     * Gets the shutdown reason of the last process run. This does not wait for it to finish.
     * 
     * @return The shutdown reason of the last process run.
     * 
     * @throws IllegalStateException If there is no current worker.
     * 
     * @see #isWorkerAlive()
     */
    public ShutdownReason getShutdownReason() {
        WorkerProcess p = checkAndGetWorkerProcess();
        return p.getShutdownReason();
    }

    /**
     * Checks for the existence of the worker process.
     * 
     * Synchronized because we do not want any changes between checking 
     * for the process and then using it.
     * 
     * @return The current worker process.
     * 
     * @throws IllegalStateException If no worker process has been started.
     */
    private synchronized WorkerProcess checkAndGetWorkerProcess() {
        // Check to see if the worker process is already started.
        if (this.process == null) {
            // Thrown for every public operation called before startWorker has created a process.
            throw new IllegalStateException();
        }
        // Give back the process. Note that it still might have terminated.
        // You should wait for it though to get the exit code.
        return this.process;
    }
    
    /**
     * Asks the worker nicely to shutdown.
     * 
     * <p>The worker socket is closed so that, presumably, the worker knows we want 
     * it to shutdown. For it to be correct the worker needs to be on its best behavior
     * and exit normally when it notices this.
     * 
     * <p>The shutdown timer, if not already started, is started.
     */
    private void shutdown() {
        // We need to signal the worker to shutdown then wait for it to exit.
        signalShutdown();
        
        // This starts the timer now.
        startShutdownTimer();
    }
    
    /**
     * Forcefully terminates the worker process.
     */
    private void terminate() {
        // The socket is closed first, which sends the same request as shutdownWorker before the
        // process is destroyed.
        signalShutdown();
        
        // Destroy ends the process in a technology-specific manner but the
        // end result is the same.
        this.process.destroy();
    }
    
    /**
     * Starts the shutdown timer thread, which waits for the worker process up to the
     * maximum shutdown delay. If the timer is already started this call does nothing.
     */
    private synchronized void startShutdownTimer() {
        // The check runs under this object's lock, so concurrent shutdown requests create one
        // thread. Only startWorker resets the field.
        if (this.shutdownTimer == null) {
            this.shutdownTimer = new Thread() {
                @Override
                public void run() {
                    // Go wait for shutdown (but only for so long).
                    waitForShutdown();
                }
            };
            
            // Start it up.
            this.shutdownTimer.start();
        }
    }
    
    /**
     * Closes the worker socket thereby asking the worker to exit normally.
     */
    private synchronized void signalShutdown() {
        // Close the socket.
        if (this.workerSocket != null) {
            // Closing an already closed socket does nothing. If the worker never connected,
            // workerSocket is null and no request is sent.
            try {
                this.workerSocket.close();
            }
            catch (Exception ignored) {
                /* Not sure what else to do in this situation
                 * The worker probably stole away the socket too early
                 * or there is some network connection yoke.
                 */
            }
        }
    }
    
    /**
     * Waits for the process to shutdown under the timer and then calls terminate.
     */
    private void waitForShutdown() {
        try {
            // The shutdown timer waits for the worker process to 
            // finish for the period of time.
            boolean normalShutdown = this.process.await(this.maxShutdownDelay);
            if (!normalShutdown) {
                terminate();
            }
        }
        catch (InterruptedException swallow) {
            // The interrupt flag is restored, and the thread then ends without calling terminate.
            Thread.currentThread().interrupt();
        }
    }
}
