/*
 * Maps activity class names to TraceAnalyzer subclasses and builds the matching analyzer for a
 * trace by reflection, falling back to a plain TraceAnalyzer for unregistered activities. A single
 * instance is held statically. setInstance replaces it for every later lookup, including the
 * lookups the run-process analyzers make for child traces.
 */
package com.torrotix.ds.subsys.deploy.workflow.trace;

import com.torrotix.air.workflow.trace.ActivityTrace;

import java.lang.reflect.Constructor;
import java.util.HashMap;
import java.util.Map;

import org.apache.log4j.Logger;

public class TraceAnalyzerRegistry {
    private static final Logger log = Logger.getLogger(TraceAnalyzerRegistry.class);

    private static TraceAnalyzerRegistry instance = new TraceAnalyzerRegistry();

    public static TraceAnalyzerRegistry getInstance() {
        return instance;
    }

    /**
     * Registrations on the previous instance are not carried over to the new one.
     */
    public static void setInstance(TraceAnalyzerRegistry registry) {
        instance = registry;
    }


    /**
     * Keys are activity class names as returned by getActivityClassName; registering the same name
     * again replaces the earlier class.
     */
    private Map<String, Class<?>> analyzerRegistry = new HashMap<>();


    private TraceAnalyzerRegistry() {
    }

    public TraceAnalyzer getAnalyzer(ActivityTrace trace) {
        TraceAnalyzer result = null;

        String activityClassname = trace.getActivityClassName();
        Class<?> analyzerClass = analyzerRegistry.get(activityClassname);

        log.debug("Analyzer for " + activityClassname + " is: " + analyzerClass);

        if (analyzerClass == null) {
            // Just return the base analyzer
            result = new TraceAnalyzer(trace);
        } else {
            // Look up the constructor that takes an ActivityTrace
            try {
                // getConstructor finds only a public constructor taking exactly one ActivityTrace.
                Constructor<?> constructor = analyzerClass.getConstructor(new Class[] { ActivityTrace.class });
                result = (TraceAnalyzer) constructor.newInstance(new Object[] { trace });
            } catch (NoSuchMethodException e) {
                // A missing constructor is reported here, when an analyzer is requested, not when
                // the class is registered.
                throw new RuntimeException("Trace analyzer class " + analyzerClass.getCanonicalName()
                        + " does not have a constructor taking an ActivityTrace as its argument.");
            } catch (Exception e) {
                // Other reflective failures are rethrown unchecked, including an exception thrown
                // by the constructor or a class that is not a TraceAnalyzer failing the cast.
                throw new RuntimeException(e);
            }
        }

        return result;
    }

    /**
     * No type check is made here, so an unsuitable class only fails when getAnalyzer builds it.
     */
    public void registerTraceAnalyzer(String activityClassName, Class<?> clazz) {
        log.debug("Registering " + activityClassName + " to " + clazz);
        this.analyzerRegistry.put(activityClassName, clazz);
    }

}
