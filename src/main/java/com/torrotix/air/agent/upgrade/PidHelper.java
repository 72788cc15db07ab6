package com.torrotix.air.agent.upgrade;

import java.io.IOException;
import java.util.Objects;
import java.util.Optional;

/**
 * Process ids of the running agent and of the process that started it.
 */
public class PidHelper {
    private final OSHelper osHelper;

    public PidHelper(OSHelper osHelper) {
        this.osHelper = Objects.requireNonNull(osHelper);
    }

    public long getPid() {
        return ProcessHandle.current().pid();
    }

    /**
     * The parent's pid, or empty when the parent has already exited or cannot be seen.
     *
     * @throws IOException declared for implementations that have to ask the system
     * @throws InterruptedException declared for implementations that have to ask the system
     */
    public Optional<Long> getParentPid() throws IOException, InterruptedException {
        Optional<ProcessHandle> parent = ProcessHandle.current().parent();
        if (!parent.isPresent()) {
            return Optional.empty();
        }
        long ppid = parent.get().pid();
        // On Windows a pid of an exited parent can be reused; the handle tells whether it lives.
        if (osHelper.isWindows() && !parent.get().isAlive()) {
            return Optional.empty();
        }
        return Optional.of(Long.valueOf(ppid));
    }
}
