package com.torrotix.process;

import com.torrotix.process.jdk7.ProcessBuilder;
import com.torrotix.process.windows.WindowsProcessBuilderImplFactory;
import com.torrotix.shell.Os;
import com.torrotix.winapi.WinApi;

/**
 * Creates the platform implementation that starts the processes of a
 * {@link com.torrotix.process.jdk7.ProcessBuilder}. The platform factory is chosen once: the
 * Windows one where the Windows API binding is loaded, otherwise the one over
 * {@link java.lang.ProcessBuilder}.
 */
public abstract class ProcessBuilderImplFactory {

    private static final class InstanceHolder {
        private static final ProcessBuilderImplFactory instance = createPlatformFactory();
    }

    /**
     * @return the factory for this platform.
     */
    public static ProcessBuilderImplFactory getInstance() {
        return InstanceHolder.instance;
    }

    private static ProcessBuilderImplFactory createPlatformFactory() {
        if (Os.isFamily("windows") && WinApi.isAvailable()) {
            return new WindowsProcessBuilderImplFactory();
        }
        return new JavaProcessBuilderImplFactory();
    }

    /**
     * @param builder non-null builder whose settings the implementation uses.
     * @return a new implementation for one start.
     */
    public abstract ProcessBuilderImpl newImpl(ProcessBuilder builder);
}
