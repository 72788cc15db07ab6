/*
 * Every context made here gets a new SandboxWrapFactory and the shared SHUTTER, and reports
 * enhanced Java access as off. The shutter decides from the fully qualified class name alone.
 */
package com.torrotix.commons.sandboxedjsruntime;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.mozilla.javascript.ClassShutter;
import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;

/**
 * Makes the contexts of the sandboxed runtime: Java objects are wrapped by
 * {@link SandboxWrapFactory}, and a class shutter keeps classes that give access to reflection,
 * class loading, processes or the JVM out of reach of scripts.
 */
public class SandboxedContextFactory extends ContextFactory
{
    /**
     * Matched by exact full name. The prefixes below cover whole packages.
     */
    private static final Set<String> DENIED_CLASSES = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
            "java.lang.Class",
            "java.lang.ClassLoader",
            "java.lang.Runtime",
            "java.lang.System",
            "java.lang.Thread",
            "java.lang.ThreadGroup",
            "java.lang.ProcessBuilder",
            "java.lang.Process",
            "java.lang.SecurityManager",
            "java.lang.Module",
            "java.lang.ModuleLayer",
            "java.lang.StackWalker")));

    /**
     * Each prefix ends with a dot, so it matches only classes inside that package and its
     * subpackages. For example, "sun." does not match a class named "sunset.X".
     */
    private static final String[] DENIED_PREFIXES = {
            "java.lang.reflect.",
            "java.lang.invoke.",
            "java.lang.instrument.",
            "java.lang.management.",
            "javax.script.",
            "sun.",
            "jdk.internal.",
            "org.mozilla.javascript.tools.",
    };

    /**
     * The exact set is checked first, then each prefix in turn. For example,
     * java.lang.reflect.Method matches the prefix java.lang.reflect. and is hidden, while
     * java.lang.String matches neither and is visible.
     */
    static final ClassShutter SHUTTER = new ClassShutter() {
        @Override
        public boolean visibleToScripts(String fullClassName)
        {
            if (DENIED_CLASSES.contains(fullClassName)) {
                return false;
            }
            for (String prefix : DENIED_PREFIXES) {
                if (fullClassName.startsWith(prefix)) {
                    return false;
                }
            }
            return true;
        }
    };

    @Override
    protected Context makeContext()
    {
        Context cx = super.makeContext();
        // Wrap factory and shutter are settings of each context, so both are set on every new one.
        cx.setWrapFactory(new SandboxWrapFactory());
        cx.setClassShutter(SHUTTER);
        return cx;
    }

    @Override
    protected boolean hasFeature(Context cx, int featureIndex)
    {
        if (featureIndex == Context.FEATURE_ENHANCED_JAVA_ACCESS) {
            // no access to non-public members
            return false;
        }
        // All other features keep the defaults of ContextFactory.
        return super.hasFeature(cx, featureIndex);
    }
}
