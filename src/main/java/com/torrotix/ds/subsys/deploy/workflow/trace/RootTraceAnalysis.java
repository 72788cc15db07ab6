/*
 * Builds a tree of TraceAnalysis nodes from a TraceAnalyzer tree, keeping only the nodes a
 * subclass accepts through isInterested. Each kept node gets its nearest kept descendants as
 * direct children. The top-level list is computed once and cached, then handed out as a fresh copy
 * sorted oldest first by start time.
 */
package com.torrotix.ds.subsys.deploy.workflow.trace;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An analysis of the trace with all the "uninteresting" trace elements removed.
 */
public abstract class RootTraceAnalysis {
    private List<TraceAnalysis> rootAnalyses;
    private TraceAnalyzer analyzer;
    
    public RootTraceAnalysis(TraceAnalyzer analyzer) {
        this.analyzer = analyzer;
    }
    
    public List<TraceAnalysis> getRootAnalyses() {
        // Built lazily on the first call; later calls reuse the cached list, so changes to the
        // traces made afterwards are not picked up.
        if (rootAnalyses == null) {
            rootAnalyses = new ArrayList<TraceAnalysis>();
            rootAnalyses.addAll(getAnalyzedChildren(analyzer));
        }

        // Sorting a copy keeps the cached list, and callers' edits, apart from each other.
        List<TraceAnalysis> result = new ArrayList<TraceAnalysis>(rootAnalyses);

        // Sort so the oldest comes first.
        Collections.sort(result, (TraceAnalysis o1, TraceAnalysis o2) -> {
                // A null analysis, trace or start date sorts as time 0, ahead of any trace started
                // after the epoch.
                long time1 = 0, time2 = 0;
                if (o1 != null && o1.getTrace() != null && o1.getTrace().getStartedOn() != null) {
                    time1 = o1.getTrace().getStartedOn().getTime();
                }
                if (o2 != null && o2.getTrace() != null && o2.getTrace().getStartedOn() != null) {
                    time2 = o2.getTrace().getStartedOn().getTime();
                }
                int result1 = 0;
                if (time1 < time2) {
                    result1 = -1;
                }
                if (time1 > time2) {
                    result1 = 1;
                }
                return result1;
            });

        return result;
    }

//  if interested -> new analysis with interested trace
//      for each child
//          descend
//  else descend
    private List<TraceAnalysis> getAnalyzedChildren(TraceAnalyzer analyzer) {
        List<TraceAnalysis> result = new ArrayList<TraceAnalysis>();

        // Descend
        List<TraceAnalysis> children = new ArrayList<TraceAnalysis>();
        // Children are processed first, so an uninteresting node passes up the flattened list of
        // its interesting descendants. For example, A (interested) over B (not) over C and D (both
        // interested) gives A with children C and D.
        for (TraceAnalyzer child : analyzer.getChildren()) {
            children.addAll(getAnalyzedChildren(child));
        }

        // Process interested traces.
        if (isInterested(analyzer)) {
            TraceAnalysis analysis = new TraceAnalysis(analyzer);
            for (TraceAnalysis child : children) {
                analysis.addChild(child);
            }
            result.add(analysis);
        }
        else {
            result = children;
        }

        return result;
    }

    /**
     * Nodes rejected here disappear from the result, but their interesting descendants are still
     * kept.
     */
    public abstract boolean isInterested(TraceAnalyzer analyzer);
}
