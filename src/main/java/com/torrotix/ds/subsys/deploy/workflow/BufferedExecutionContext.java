/*
 * Wraps an ExecutionContextState so that reads are cached and writes stay local until flush.
 * Runtime properties and data entries each use a cache map plus written and removed key sets that
 * are kept disjoint. NONE in a cache means the key is known to be absent, either upstream or after
 * a local removal. Execution status is read once and then held, and warning increments are summed
 * into a delta added on top of the upstream count. When the root context differs from the wrapped
 * one, a second buffer wraps the root and flush pushes it as well.
 */
package com.torrotix.ds.subsys.deploy.workflow;

import com.torrotix.air.workflow.Activity;
import com.torrotix.air.workflow.ExecutionContextState;
import com.torrotix.air.workflow.ExecutionStatus;
import com.torrotix.air.workflow.Workflow;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.UUID;

/**
 * Buffers runtime properties, data entries, execution status and warning
 * counts of an execution context until {@link #flush()} writes them upstream.
 */
public class BufferedExecutionContext implements ExecutionContextState {
    /**
     * Returns the single NONE object typed as any T. The cast is unchecked and cannot fail, and
     * get maps NONE back to null before a caller sees it.
     */
    @SuppressWarnings("unchecked")
    private static <T> T none() {
        return (T) NONE;
    }

    // Marks a key cached as absent upstream or removed locally
    private static final Object NONE = new Object();

    /**
     * Warning message set through this buffer, which flush writes to the wrapped context; while it
     * is null, reads go to the wrapped context.
     */
    private String warningMessage;
    /**
     * Sum of incrementWarningCount calls, which flush adds to the wrapped context.
     */
    private int bufferedWarningCountDiff;

    private final ExecutionContextState executionContext;
    private final BufferedExecutionContext rootExecutionContext;

    private final Map<String, String> propertyCache;
    private final Set<String> writtenPropertyKeys;
    private final Set<String> removedPropertyKeys;
    private final Getter<String> propertyGetter;
    private final Setter<String> propertySetter;

    private final Map<String, Serializable> dataEntryCache;
    private final Set<String> writtenDataEntryKeys;
    private final Set<String> removedDataEntryKeys;
    private final Getter<Serializable> dataEntryGetter;
    private final Setter<Serializable> dataEntrySetter;

    private ExecutionStatus executionStatus;

    public BufferedExecutionContext(ExecutionContextState executionContext) {
        // Reads the root from the wrapped context, so a null context fails here with a
        // NullPointerException before the other constructor's check runs.
        this(executionContext, executionContext.getRootExecutionContext());
    }

    BufferedExecutionContext(ExecutionContextState executionContext,
                             ExecutionContextState rootExecutionContext) {
        bufferedWarningCountDiff = 0;

        this.executionContext = executionContext;
        Objects.requireNonNull(executionContext);

        // A context that is its own root is wrapped once and points at itself. Otherwise the root
        // gets a separate buffer whose root is itself, so the nesting stops after one level.
        if (rootExecutionContext != executionContext) {
            this.rootExecutionContext = new BufferedExecutionContext(rootExecutionContext, rootExecutionContext);
        } else {
            this.rootExecutionContext = this;
        }

        propertyCache = new HashMap<>();
        writtenPropertyKeys = new HashSet<>();
        removedPropertyKeys = new HashSet<>();
        // The method references bind to the wrapped context here, which lets get, set and update
        // follow one generic path for both kinds of value.
        propertyGetter = executionContext::getRuntimeProperty;
        propertySetter = executionContext::setRuntimeProperty;

        dataEntryCache = new HashMap<>();
        writtenDataEntryKeys = new HashSet<>();
        removedDataEntryKeys = new HashSet<>();
        dataEntryGetter = executionContext::getRuntimeDataEntry;
        dataEntrySetter = executionContext::setRuntimeDataEntry;
    }

    @Override
    public UUID getId() {
        return executionContext.getId();
    }

    @Override
    public Workflow getWorkflow() {
        return executionContext.getWorkflow();
    }

    @Override
    public Activity getActivity() {
        return executionContext.getActivity();
    }

    @Override
    public UUID getTraceId() {
        return executionContext.getTraceId();
    }

    @Override
    public BufferedExecutionContext getRootExecutionContext() {
        return rootExecutionContext;
    }

    @Override
    public String getRuntimeProperty(String key) {
        return get(propertyCache, propertyGetter, key);
    }

    @Override
    public String getRuntimeProperty(String key, String defaultVal) {
        String val = getRuntimeProperty(key);
        if (val == null) {
            return defaultVal;
        }
        return val;
    }

    @Override
    public void setRuntimeProperty(String key, String val) {
        set(propertyCache, writtenPropertyKeys, removedPropertyKeys, key, val);
    }

    @Override
    public Serializable getRuntimeDataEntry(String key) {
        return get(dataEntryCache, dataEntryGetter, key);
    }

    @Override
    public void setRuntimeDataEntry(String key, Serializable val) {
        set(dataEntryCache, writtenDataEntryKeys, removedDataEntryKeys, key, val);
    }

    @Override
    public ExecutionStatus getExecutionStatus() {
        // The first read fetches the upstream status and caches it. After that, reads and
        // setExecutionStatus use only the local value until flush clears it.
        if (executionStatus == null)
            executionStatus = executionContext.getExecutionStatus();
        return executionStatus;
    }

    @Override
    public void setExecutionStatus(ExecutionStatus status) {
        executionStatus = status;
    }

    @Override
    public String getWarningMessage() {
        if (warningMessage == null)
            return executionContext.getWarningMessage();
        return warningMessage;
    }

    @Override
    public void setWarningMessage(String warningMessage) {
        this.warningMessage = warningMessage;
    }

    @Override
    public int getWarningCount() {
        // For example, with an upstream count of 2 and buffered increments of 1 and 2, this
        // returns 5 without changing upstream.
        return executionContext.getWarningCount() + bufferedWarningCountDiff;
    }

    @Override
    public void incrementWarningCount(int addCount) {
        bufferedWarningCountDiff += addCount;
    }

    /**
     * Writes buffered changes to the underlying context, flushes the root
     * buffer if it is a separate one, and clears the buffered state.
     */
    public void flush() {
        update(propertyCache, writtenPropertyKeys, removedPropertyKeys, propertySetter);
        update(dataEntryCache, writtenDataEntryKeys, removedDataEntryKeys, dataEntrySetter);

        // The root buffer is flushed after this buffer's properties and data entries and before
        // this buffer's status, warning message and warning count are pushed.
        if (rootExecutionContext != this)
            rootExecutionContext.flush();

        if (executionStatus != null)
            executionContext.setExecutionStatus(executionStatus);
        if (warningMessage != null)
            executionContext.setWarningMessage(warningMessage);
        warningMessage = null;
        executionContext.incrementWarningCount(bufferedWarningCountDiff);
        bufferedWarningCountDiff = 0;

        // Clearing the caches makes the next read go upstream again, where it picks up what was
        // just written.
        propertyCache.clear();
        writtenPropertyKeys.clear();
        removedPropertyKeys.clear();

        dataEntryCache.clear();
        writtenDataEntryKeys.clear();
        removedDataEntryKeys.clear();

        // Resetting to null makes the next getExecutionStatus read from upstream.
        executionStatus = null;
    }

    private<T> void update(Map<String, T> cache,
                           Set<String> writtenKeys,
                           Set<String> removedKeys,
                           Setter<T> upstream) {
        // set keeps the two key sets disjoint, so pushing removals first does not change the
        // outcome. Each removal is sent upstream as a null value.
        for (String key : removedKeys) {
            upstream.set(key, null);
        }
        for (String key : writtenKeys) {
            T val = cache.get(key);
            upstream.set(key, val);
        }
    }

    private <T> T get(Map<String, T> cache, Getter<T> upstream, String key) {
        // Null keys are rejected here even though HashMap would accept one.
        Objects.requireNonNull(key);

        T none = none();
        T val = cache.get(key);

        // A cache miss costs exactly one upstream call, because an absent key is cached as NONE.
        // For example, reading a missing key "a" twice calls upstream once and returns null both
        // times.
        if (val == null) {
            val = upstream.get(key);

            if (val == null) {
                val = none;
            }

            cache.put(key, val);
        }

        if (val == none)
            return null;
        return val;
    }

    private <T> void set(Map<String, T> cache, Set<String> writtenKeys, Set<String> removedKeys, String key, T val) {
        Objects.requireNonNull(key);

        // Setting null is a removal. NONE hides any upstream value from later reads, and the key
        // moves from the written set to the removed set so flush sends null for it.
        if (val == null) {
            cache.put(key, BufferedExecutionContext.none());
            removedKeys.add(key);
            writtenKeys.remove(key);
        } else {
            // A non-null value does the reverse, so a key that is removed and then set again is
            // flushed only as a write.
            cache.put(key, val);
            removedKeys.remove(key);
            writtenKeys.add(key);
        }
    }

    private interface Getter<T> {
        T get(String key);
    }

    private interface Setter<T> {
        void set(String key, T value);
    }
}
