/*
 * The analysis of a workflow trace reduced to the steps whose analyzers are of the given classes
 * (for example the steps that run component processes), nested as in the trace. Used to
 * summarize a deployment in notifications and command-line output.
 */
package com.torrotix.ds.subsys.deploy.workflow.trace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FilteredAnalysis extends RootTraceAnalysis {

    private final List<Class<?>> analyzerClasses;

    public FilteredAnalysis(TraceAnalyzer analyzer, List<Class<?>> analyzerClasses) {
        super(analyzer);
        this.analyzerClasses = Collections.unmodifiableList(new ArrayList<>(analyzerClasses));
    }

    public List<Class<?>> getAnalyzerClasses() {
        return analyzerClasses;
    }

    /**
     * Keeps the steps whose analyzer is an instance of one of the classes.
     */
    @Override
    public boolean isInterested(TraceAnalyzer analyzer) {
        for (Class<?> clazz : analyzerClasses) {
            if (clazz.isInstance(analyzer)) {
                return true;
            }
        }
        return false;
    }
}
