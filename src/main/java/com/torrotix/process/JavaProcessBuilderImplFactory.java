package com.torrotix.process;

import com.torrotix.commons.util.Check;
import com.torrotix.process.jdk7.ProcessBuilder;

/**
 * Factory of {@link JavaProcessBuilderImpl}, the implementation over {@link java.lang.ProcessBuilder}.
 */
public class JavaProcessBuilderImplFactory extends ProcessBuilderImplFactory {

    @Override
    public JavaProcessBuilderImpl newImpl(ProcessBuilder builder) {
        Check.nonNull(builder, "builder");
        return new JavaProcessBuilderImpl(builder);
    }
}
