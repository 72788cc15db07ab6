/*
 * Checks a process's activity tree before it is saved or run. assertValid rejects a container
 * activity (either iterator type) placed anywhere below another container. It also rejects names
 * that repeat, ignoring case, among activities reached through the graph and container activities.
 * The tree is walked iteratively for names and recursively for nesting. A separate check calls
 * assertRead on the process of every sub-process activity, and a null root passes every check.
 */
package com.torrotix.ds.subsys.deploy.workflow.activity;

import com.torrotix.air.i18n.TranslatableException;
import com.torrotix.air.workflow.Activity;
import com.torrotix.ds.subsys.deploy.workflow.activity.graph.GraphActivity;
import com.torrotix.ds.subsys.process.activity.RunProcessActivity;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.Stack;

public class RootActivityValidator {

    /**
     * Class membership is tested with isAssignableFrom, so subclasses of these iterators also
     * count as containers.
     */
    private static Set<Class<? extends Activity>> containerActivities = new HashSet<>();
    static {
        containerActivities.add(EachAgentIteratorActivity.class);
        containerActivities.add(EachTagIteratorActivity.class);
    }

    /**
     * Built from containerActivities, so it must be initialised after that set; static blocks run
     * in textual order.
     */
    private static Set<Class<? extends Activity>> duplicateNameCheckedActivities = new HashSet<>();
    static {
        duplicateNameCheckedActivities.addAll(containerActivities);
        duplicateNameCheckedActivities.add(GraphActivity.class);
    }

    private Activity rootActivity;

    public RootActivityValidator(Activity rootActivity) {
        this.rootActivity = rootActivity;
    }

    /**
     * Nesting is checked before names, so a tree that has both problems reports only the nesting
     * error.
     */
    public void assertValid() throws TranslatableException {
        assertNoNestedContainers();
        assertNoDuplicateNames();
    }

    public void assertPermissionToSubprocessesForNewProcess() {
        if (rootActivity != null) {
            for (RunProcessActivity runProcessActivity : rootActivity
                    .getDescendantsWithClass(RunProcessActivity.class)) {
                // assertRead is called on the process of every RunProcessActivity in the tree, so
                // any failing process stops the check.
                runProcessActivity.getProcess().assertRead();
            }
        }
    }

    private void assertNoNestedContainers() throws TranslatableException {
        if (hasNestedContainers()) {
            throw new TranslatableException("You cannot nest containers.");
        }
    }

    private void assertNoDuplicateNames() throws TranslatableException {
        Set<String> duplicateNames = getDuplicateNames();
        if (!duplicateNames.isEmpty()) {
            // Joins the names with commas and no spaces, for example "deploy,install". The names
            // are lowercased and HashSet order is unspecified.
            StringBuilder names = new StringBuilder();
            boolean first = true;
            for (String str : duplicateNames) {
                if (first) {
                    first = false;
                }
                else {
                    names.append(",");
                }
                names.append(str);
            }
            throw new TranslatableException("Process contains duplicate names: %s. Name uniqueness is case insensitive.",
                    names.toString());
        }
    }

    private Set<String> getDuplicateNames() {
        Set<String> lowercaseNames = new HashSet<>();
        Set<String> result = new HashSet<>();
        Stack<Activity> stack = new Stack<>();

        if (rootActivity != null) {

            // Names are checked only when the root is a graph or container activity; for any other
            // root the stack stays empty and no duplicates are reported.
            if (isDuplicateNameCheckedActivityClass(rootActivity.getClass())) {
                // main activity
                String lowerCaseName = rootActivity.getName().toLowerCase();
                if (!lowerCaseName.trim().equals("") && (!lowercaseNames.add(lowerCaseName))) {
                    result.add(lowerCaseName);
                }
                for (Activity child : rootActivity.getChildren()) {
                    stack.push(child);
                }
            }

            // walk all relevant activities
            while (!stack.isEmpty()) {
                // Every child pushed has its name checked, but only checked-class children have
                // their own children pushed, so descent stops below other activity types.
                Activity cur = stack.pop();
                // Lowercasing makes "Deploy" and "deploy" collide: the second add returns false
                // and "deploy" goes into the result. Blank or whitespace-only names are skipped.
                String lowerCaseName = cur.getName().toLowerCase();
                // skip blank names
                if (!lowerCaseName.trim().equals("") && (!lowercaseNames.add(lowerCaseName))) {
                    result.add(lowerCaseName);
                }

                if (isDuplicateNameCheckedActivityClass(cur.getClass())) {
                    for (Activity child : cur.getChildren()) {
                        stack.push(child);
                    }
                }
            }
        }

        return result;
    }

    private boolean hasNestedContainers() {
        return (rootActivity != null) && hasNestedContainers(rootActivity, false);
    }

    private boolean hasNestedContainers(Activity currActivity, boolean parentHierarchyContainsIterator) {
        boolean foundNestedContainers = false;

        // Once an ancestor or the current activity is a container, the flag stays true for the
        // whole subtree below it.
        parentHierarchyContainsIterator = parentHierarchyContainsIterator
                || isContainerClass(currActivity.getClass());

        List<Activity> children = currActivity.getChildren();
        for (Activity child : children) {
            // For example, an EachAgentIteratorActivity with an EachTagIteratorActivity child
            // returns true here. A graph holding a single iterator with no container below it
            // yields false.
            if (parentHierarchyContainsIterator && isContainerClass(child.getClass())) {
                return true;
            }
            // Short-circuits, so after one nested container is found the remaining children are
            // not recursed into.
            foundNestedContainers = foundNestedContainers
                    || hasNestedContainers(child, parentHierarchyContainsIterator);
        }
        return foundNestedContainers;
    }

    private boolean isContainerClass(Class<? extends Activity> clazz) {
        for (Class<? extends Activity> conClass : containerActivities) {
            if (conClass.isAssignableFrom(clazz)) {
                return true;
            }
        }
        return false;
    }

    private boolean isDuplicateNameCheckedActivityClass(Class<? extends Activity> clazz) {
        for (Class<? extends Activity> conClass : duplicateNameCheckedActivities) {
            if (conClass.isAssignableFrom(clazz)) {
                return true;
            }
        }
        return false;
    }
}
