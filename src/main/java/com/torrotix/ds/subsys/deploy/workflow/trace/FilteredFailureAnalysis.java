/*
 * Like FilteredAnalysis, but keeps only the steps of the given analyzer classes that failed, so
 * the result leads from a failed deployment to the steps that caused it.
 */
package com.torrotix.ds.subsys.deploy.workflow.trace;

import java.util.List;

public class FilteredFailureAnalysis extends FilteredAnalysis {

    public FilteredFailureAnalysis(TraceAnalyzer analyzer, List<Class<?>> analyzerClasses) {
        super(analyzer, analyzerClasses);
    }

    @Override
    public boolean isInterested(TraceAnalyzer analyzer) {
        return super.isInterested(analyzer) && analyzer.isFailed();
    }
}
