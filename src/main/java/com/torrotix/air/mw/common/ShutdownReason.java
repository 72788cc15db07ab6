package com.torrotix.air.mw.common;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * Shutdown reasons both indicate why the worker is shutting down/restarting/upgrading etc. and how
 * the worker is shutting down.
 */
public enum ShutdownReason {
    
    /**
     * Indicates an unknown (and, therefore, non-monitor) exit code was returned.
     */
    UNKNOWN(Integer.MIN_VALUE),
    
    /**
     * Indicates the worker terminated abnormally (so the exit code is unknown to 
     * the monitor).
     */
    ABNORMAL_SHUTDOWN(-3),
    
    /**
     * Indicates the worker process has never been started
     */
    NEVER_STARTED(-2),
    
    /**
     * Indicates that the worker has not yet terminated.
     */
    RUNNING(-1),
    
    /**
     * Indicates the worker was shutdown normally with System.exit(0)
     */
    ABNORMAL_SHUTDOWN_0(0),
    
    /**
     * Indicates the worker was shutdown normally with System.exit(1)
     */
    ABNORMAL_SHUTDOWN_1(1),
    
    /**
     * The code returned when the worker process shuts down at the request
     * of the monitor.
     */
    MONITOR_INITIATED_SHUTDOWN(2),
    
    /**
     * Indicates the worker process will restart in a new version via a code or 
     * configuration upgrade from central.
     */
    MONITOR_INITIATED_UPGRADE(3),
    
    /**
     * Indicates the worker process terminated of it's own accord because
     * it detected it needed to shutdown.
     */
    WORKER_INITIATED_SHUTDOWN(4),
    
    /**
     * Indicates the worker process will restart using the same version. Usually 
     * signals some fatal internal error condition (e.g., Socket connectivity to 
     * the monitor maybe lost).
     */
    WORKER_INITIATED_RESTART(5),
    
    /**
     * Indicates the worker process will restart in a new version because 
     * a code or configuration upgrade was received directly (rather than from
     * central).
     */
    WORKER_INITIATED_UPGRADE(6),
    
    /**
     * Indicates a fatal error (where possible) and then the process is forcibly terminated.
     */
    FATAL_ERROR(8),
    
    /**
     * Indicates the worker was forcibly terminated by the monitor.
     */
    MONITOR_FORCED_SHUTDOWN(9),
    
    /**
     * Indicates the worker was forcibly shutdown by (e.g.) {@link Runtime#halt(int)}.
     */
    WORKER_FORCED_SHUTDOWN(10),
    
    /**
     * This represents an abnormal shutdown. Special exit values 
     * are reserved whenever the first byte is nonzero.
     */
    ABNORMAL_SHUTDOWN_SIGNAL(128);
    
    // Map of exit code to reason.
    private static final Map<Integer, ShutdownReason> codeMap;
    
    /**
     * Returns the shutdown reason associated with the code.
     * 
     * @param returnCode The code returned.
     * 
     * @return The shutdown reason.
     */
    public static ShutdownReason forCode(int returnCode) {
        // Codes of 128 and above skip the map, so 137 and 255 both yield ABNORMAL_SHUTDOWN_SIGNAL.
        // No other constant may use a code of 128 or more, or forCode could never return it.
        ShutdownReason result;
        
        // Special case. If it's 128 or above, that means this is a special value and we'll just have to
        // skip the map lookup.
        if (returnCode >= ABNORMAL_SHUTDOWN_SIGNAL.getCode()) {
            result = ABNORMAL_SHUTDOWN_SIGNAL;
        }
        else {
            // Look in the map.
            result = codeMap.get(returnCode);
            
            // If not there, this is unknown 
            if (result == null) {
                // Any code below 128 without a constant, such as 7 or -4, maps to UNKNOWN.
                // Integer.MIN_VALUE reaches UNKNOWN through its own map entry.
                result = UNKNOWN;
            }
        }
        
        return result;
    }
    
    static {
        // This block initializes the map of code->reason.
        Map<Integer, ShutdownReason> cm = new HashMap<Integer, ShutdownReason>();
        
        // Build the map.
        for (ShutdownReason r : ShutdownReason.values()) {
            // Codes must be unique, because a duplicate would overwrite the earlier constant here.
            // This static block runs after every constant is built, so values() is complete.
            cm.put(r.getCode(), r);
        }
        
        // This is our official mapping.
        codeMap = Collections.unmodifiableMap(cm);
    }
    
    private final int code;
    
    ShutdownReason(int code) {
        this.code = code;
    }

    /**
     * Returns the exit code that represents this shutdown reason
     * 
     * @return The shutdown code
     */
    public int getCode() {
        return code;
    }
}
