/*
 * Fans a workflow step out into one child execution per tag, and the throttled parallel parent
 * runs those children. execute resolves the tag id list inside a synchronous database transaction
 * and builds a small setup object per tag. If the resolved list is empty, it falls back to the
 * stored ids, skipping tags that no longer exist. Child contexts are created on the real context
 * and started only after the transaction returns. Tag ids come from the comma-separated
 * "activity.tag.ids" property, parsed by splitIds. The maximum iteration count is read once and
 * then shared by every child.
 */
package com.torrotix.ds.subsys.deploy.workflow.activity;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.workflow.Activity;
import com.torrotix.air.workflow.ExecutionContext;
import com.torrotix.air.workflow.ExecutionContextState;
import com.torrotix.air.workflow.ExecutionStatus;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.ds.persistence.database.DBOperation;
import com.torrotix.ds.persistence.database.DBOperator;
import com.torrotix.ds.persistence.database.DBOperatorLookup;
import com.torrotix.ds.persistence.database.FactoryLookup;
import com.torrotix.ds.subsys.deploy.tag.Tag;
import com.torrotix.ds.subsys.deploy.tag.TagFactory;
import com.torrotix.ds.subsys.deploy.workflow.BufferedExecutionContext;
import com.torrotix.ds.subsys.process.property_context.PropertyContext;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.log4j.Logger;

public class EachTagIteratorActivity extends ThrottledParallelActivity {
    private static final long serialVersionUID = 0L;
    private static final Logger log = Logger.getLogger(EachTagIteratorActivity.class);

    /**
     * Plain holder filled inside the transaction, so that child contexts can be built after it
     * from values already read: the tag id string plus the "tag.id" and "tag.name" iteration
     * properties.
     */
    static class ChildExecutionContextSetup {
        final HashMap<String, String> iterationProperties = new HashMap<>();
        String tagId;
    }

    /**
     * Negates a predicate so that method references such as Objects::isNull can be used directly
     * in stream filters.
     */
    private static <T> Predicate<T> not(Predicate<T> t){
        return t.negate();
    }

    /**
     * Transient cache of the "maxIteration" context property; execute clears it at the start of each
     * run, it is null until getMaxChildIterations first reads it, and it is not kept through serialization.
     */
    private transient Integer maxChildIterations;

    public EachTagIteratorActivity(final UUID id) {
        super(id);
    }

    public EachTagIteratorActivity(final String name) {
        super(name);
    }

    /**
     * Looks up every stored id with getTagForId, whereas getDefaultTags uses getTagForIdIfExists
     * and drops ids whose tag is gone.
     */
    public List<Tag> getTags() {
        return getTagIdStream().map(getTagFactory()::getTagForId).collect(Collectors.toList());
    }

    public List<UUID> getTagIds() {
        return getTagIdStream().collect(Collectors.toList());
    }

    @Override
    public synchronized ExecutionStatus execute(final ExecutionContext realExecutionContext) throws Exception {
        // Ensure fail fast
        setProperty("failFast", "true");
        this.maxChildIterations = null;
        // The one-element array lets the transaction lambda pass its result out, because a local
        // captured by a lambda must be effectively final.
        final ExecutionStatus[] outputResult = new ExecutionStatus[1];
        final List<ChildExecutionContextSetup> childSetups = new ArrayList<>();
        getDbOperator().runSync(null, txContext -> {
            // Cleared first so the list holds only the setups from the run of this body that also
            // set the result.
            childSetups.clear();
            final BufferedExecutionContext bufferedExecutionContext = createBufferedExecutionContext(txContext, realExecutionContext);
            List<Tag> tags = getResolvedTags(bufferedExecutionContext);
            // An empty resolved list switches to the literal stored ids, so a blank property
            // expression still iterates over the configured tags.
            if (tags.isEmpty()) {
                tags = getDefaultTags();
            }
            ExecutionStatus result;
            // No tags from either source means nothing to run, so the step closes without creating
            // children.
            if (tags.isEmpty()) {
                result = ExecutionStatus.CLOSED;
            } else {
                try {
                    for (final Tag tag : tags) {
                        childSetups.add(createChildExecutionContextSetup(bufferedExecutionContext, tag));
                    }
                    result = ExecutionStatus.EXECUTING;
                } catch (final TranslatableException e) {
                    log.error(e.getMessage());
                    bufferedExecutionContext.setRuntimeProperty("activity.fault.message", e.getLocalizedMessage());
                    bufferedExecutionContext.setExecutionStatus(ExecutionStatus.FAULTING);
                    result = ExecutionStatus.CLOSED;
                }
            }
            outputResult[0] = result;
        }).syncUninterruptibly();

        // Children are created on the real context only after the transaction has finished, and
        // only when at least one setup was built.
        if (outputResult[0] == ExecutionStatus.EXECUTING) {
            final List<ExecutionContext> children = createChildren(realExecutionContext, childSetups);
            startIterations(realExecutionContext, children, getMaxChildIterations(realExecutionContext));
        }
        return outputResult[0];
    }

    private List<Tag> getResolvedTags(final ExecutionContextState executionContext) {
        return getResolvedTagIdStream(executionContext).map(getTagFactory()::getTagForId).collect(Collectors.toList());
    }

    /**
     * Ids whose tag no longer exists map to null and are filtered out, so stale ids in the
     * property are ignored here.
     */
    private List<Tag> getDefaultTags() {
        return getTagIdStream().map(getTagFactory()::getTagForIdIfExists).filter(not(Objects::isNull))
                .collect(Collectors.toList());
    }

    /**
     * Every child shares the single child activity; each one differs only in the properties
     * written onto its own context.
     */
    private List<ExecutionContext> createChildren(final ExecutionContext executionContext, final List<ChildExecutionContextSetup> setups) {
        final Activity childActivity = getSingletonChildActivity();
        return setups.stream().map(setup ->
            createChildExecutionContext(childActivity, executionContext, setup)
        ).collect(Collectors.toList());
    }

    /**
     * The tag's id and name are read here, while the transaction that loaded the tag is still
     * open.
     */
    private ChildExecutionContextSetup createChildExecutionContextSetup(final ExecutionContextState executionContext, final Tag tag) {
        final ChildExecutionContextSetup setup = new ChildExecutionContextSetup();
        final String tagIdString = tag.getId().toString();
        setup.tagId = tagIdString;
        setup.iterationProperties.put("tag.id", tagIdString);
        setup.iterationProperties.put("tag.name", tag.getName());
        return setup;
    }

    private ExecutionContext createChildExecutionContext(final Activity baseChildActivity, final ExecutionContext executionContext, final ChildExecutionContextSetup setup) {
        final ExecutionContext childContext = executionContext.createChild(baseChildActivity);
        // Each child's activity is given the same cached maxIteration value. The tag id is also
        // stored as the "activity.iteration.tag" runtime property.
        childContext.getActivity().setProperty("maxIteration", String.valueOf(getMaxChildIterations(executionContext)));
        childContext.setRuntimeProperty("activity.iteration.tag", setup.tagId);
        ActivityPropertyHelper.setIterationProperties(childContext, setup.iterationProperties, null);
        return childContext;
    }

    /**
     * The first call stores the value from the given context. Later calls return that cached
     * value, even when a different context is passed.
     */
    private Integer getMaxChildIterations(final ExecutionContext executionContext) {
        if (this.maxChildIterations == null) {
            this.maxChildIterations = getIntegerPropertyFromContext(executionContext, "maxIteration");
        }
        return this.maxChildIterations;
    }

    private Stream<UUID> getTagIdStream() {
        return splitIds(getProperty("activity.tag.ids"));
    }

    private Stream<UUID> getResolvedTagIdStream(final ExecutionContextState executionContext) {
        final PropertyContext propertyContext = getPropertyContextHelper().getPropertyContext(executionContext);
        final ActivityPropertyHelper propertyHelper = new ActivityPropertyHelper(propertyContext, executionContext);
        // For an activity named "Deploy", the expression is "${p?:Deploy/activity.tag.ids}", which
        // is resolved against the property context for this execution.
        final String tagPropertyName = "${p?:" + getName() + "/activity.tag.ids}";
        return splitIds(propertyHelper.getResolvedProperty(tagPropertyName));
    }

    /**
     * A null or whitespace-only list gives an empty stream. Otherwise, for example, " id1, ,id2 "
     * is trimmed, split on commas and trimmed per item. The blank middle item is dropped, and id1
     * and id2 are parsed with UUIDUtil.fromString.
     */
    private Stream<UUID> splitIds(String idList) {
        if (idList == null || (idList = idList.trim()).isEmpty()) {
            return Stream.empty();
        } else {
            return Stream.of(idList
                .split(","))
                .map(String::trim)
                .filter(not(String::isEmpty))
                .map(UUIDUtil::fromString);
        }
    }

    private TagFactory getTagFactory() {
        return FactoryLookup.getTagFactory();
    }

    private DBOperator getDbOperator() {
        return DBOperatorLookup.getDBOperator();
    }

    private BufferedExecutionContext createBufferedExecutionContext(final DBOperation.TxContext context, final ExecutionContext realExecutionContext) {
        return FactoryLookup.getBufferedExecutionContextFactory().create(context, realExecutionContext);
    }
}
