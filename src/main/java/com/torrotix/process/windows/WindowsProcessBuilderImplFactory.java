/*
 * Supplies the Windows builder implementation for a given process builder.
 */
package com.torrotix.process.windows;

import com.torrotix.commons.util.Check;
import com.torrotix.process.ProcessBuilderImplFactory;

public class WindowsProcessBuilderImplFactory extends ProcessBuilderImplFactory {

    @Override
    public WindowsProcessBuilderImpl newImpl(com.torrotix.process.jdk7.ProcessBuilder builder) {
        // A null builder is rejected here, before any construction.
        Check.nonNull(builder, "builder");
        return new WindowsProcessBuilderImpl(builder);
    }

}
