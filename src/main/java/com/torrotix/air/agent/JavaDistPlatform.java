/*
 * Immutable pair of an OS and a CPU, with equals and hashCode over both, so it can serve as a map
 * or set key. toString renders it as "<os>-<cpu>".
 */
package com.torrotix.air.agent;

import com.torrotix.jpackfp.CPU;
import com.torrotix.jpackfp.OS;

import java.util.Objects;

final class JavaDistPlatform {
    private final OS os;
    private final CPU cpu;

    JavaDistPlatform(final OS os, final CPU cpu) {
        this.os = java.util.Objects.requireNonNull(os);
        this.cpu = java.util.Objects.requireNonNull(cpu);
    }

    @Override
    public boolean equals(final Object obj) {
        if (obj instanceof JavaDistPlatform) {
            final JavaDistPlatform rhs = (JavaDistPlatform)obj;
            // Components are compared with ==, so equality depends on each OS and CPU value being
            // a shared instance.
            return getOs() == rhs.getOs() && getCpu() == rhs.getCpu();
        }

        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(getOs(), getCpu());
    }

    @Override
    public String toString() {
        return String.format("%s-%s", getOs(), getCpu());
    }

    public OS getOs() {
        return os;
    }

    public CPU getCpu() {
        return cpu;
    }
}
