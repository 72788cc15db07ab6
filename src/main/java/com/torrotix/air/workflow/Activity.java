/*
 * Models one node of a workflow tree. Each activity holds a name, an enabled flag, an ordered
 * child list with a back-link to its parent, an activity graph reference shared by its whole
 * subtree, and a string property map. Attaching or detaching a child pushes the parent's graph
 * down through every descendant, and root lookup uses that graph before walking parents.
 * Properties registered as secure are stored encrypted through CryptStringUtil and are decrypted
 * or masked when read. Execution goes through ExecutionContext: execute does the work, cancel and
 * childClosed act on the contexts of enabled children, and the default compensate and handleFault
 * simply report CLOSED.
 */
package com.torrotix.air.workflow;

import com.torrotix.commons.util.StringUtil;
import com.torrotix.commons.util.UUIDUtil;
import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.persistence.IDGenerator;

import java.io.Serializable;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.persistence.Transient;

import org.apache.log4j.Logger;

/**
 * The foundational building block of a workflow. This class is responsible
 * for modeling the behavior and state of a specific activity in our workflow
 * state machine.
 */
public abstract class Activity implements Serializable {
    /**
     * Selects which single-property getter getProperties uses: CLEAR decrypts, RAW returns stored
     * values and SAFE masks secure values.
     */
    private enum PropertyOutputType { CLEAR, RAW, SAFE }
    private static final Logger log = Logger.getLogger(Activity.class);


    private static final long serialVersionUID = 1L;
    
    /**
     * The unique identifier of this activity.
     */
    private UUID id;
    /**
     * The human-readable name the activity.
     */
    private String name;

    /**
     * Boolean indicating if the activity is enabled. Activities must be enabled
     * to be executed. The default is true.
     */
    private Boolean enabled;

    /**
     * The parent activity of this activity.
     */
    private Activity parentActivity;

    /**
     * The activity graph which this activity is a part.
     */
    private ActivityGraph activityGraph;

    /**
     * The set of children activities.
     */
    private List<Activity> children;

    /**
     * The properties for the activity.
     */
    private Map<String, String> configProps;

    /**
     * Names whose values are kept encrypted in configProps. Like configProps, it is created lazily
     * by the first call that needs it.
     */
    private Set<String> securePropNames;

    /**
     * Create an enabled activity with the given identifier.
     *
     * @param id the identifier of the activity.
     */
    public Activity(UUID id) {
        super();
        // Unlike the name constructor, this one does not check id and leaves name null until
        // setName is called.
        this.id = id;
        this.enabled = Boolean.TRUE;
    }

    /**
     * Create an activity with the given name. The activity will have an unique
     * id.
     *
     * @param name
     *            non-null name of the activity.
     */
    public Activity(String name) {
        super();

        // The id comes from IDGenerator rather than from the caller, and setName throws
        // IllegalArgumentException for a null name.
        this.id = IDGenerator.createID();
        setName(name);
        this.enabled = Boolean.TRUE;
    }

    /** {@inheritDoc} */
    @Override
    public String toString() {
        return getClass().getSimpleName() + "#" + getId();
    }

    /**
     * Obtain the identifier for this activity.
     *
     * @return the identifier of this activity.
     */
    public UUID getId() {
        return id;
    }

    /**
     * Obtains the name of this activity. The name of the activity does not need
     * to be unique, but non-null.
     *
     * @return non-null name of the activity.
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the name of the activity. The name does not need to be unique
     *
     * @param name
     *            non-null name.
     */
    public void setName(String name) {
        if (name == null) {
            throw new IllegalArgumentException("The parameter name "
                    + "must be non-null.");
        }
        
        this.name = name;
    }

    /**
     * Return true if, and only if, the activity is enabled. Only enabled
     * activities are executed. The enable status of an activity includes its
     * children.
     *
     * @return true if the activity is enabled.
     */
    public Boolean isEnabled() {
        // Only this activity's stored flag is returned; neither parent nor children are consulted,
        // and setEnabled may have stored null.
        return enabled;
    }

    /**
     * Set this activity's enable flag.
     *
     * @param enabled the new enabled flag.
     */
    public void setEnabled(Boolean enabled) {
        this.enabled = enabled;
    }

    /**
     * Obtain the parent activity. This is the owner activity in which this
     * is configured and executed as a child.
     *
     * @return the parent activity or null if this activity does not exist
     *         within another activity container.
     */
    public Activity getParentActivity() {
        return parentActivity;
    }

    /**
     * Set the parent activity of this activity. A null parent activity will
     * indicate the activity is at the root of the activity graph.
     *
     * @param parentActivity can be null.
     */
    public void setParentActivity(Activity parentActivity) {
        // Only the back-link and the graph change here; the parent's child list is maintained by
        // addChild and removeChild. Passing null detaches the whole subtree from its graph,
        // because setActivityGraph recurses into all children.
        this.parentActivity = parentActivity;
        if (parentActivity == null) {
            this.setActivityGraph(null);
        } else {
            this.setActivityGraph(parentActivity.getActivityGraph());
        }
    }

    /**
     * Get the root activity of the activity graph.
     *
     * @return the root activity.
     */
    public Activity getRootActivity() {
        Activity result = null;

        // if the activity graph is set then this activity is in the graph.
        if (this.activityGraph != null) {
            // A set graph takes priority over the parent chain. Example: with no graph set, C
            // under B under A returns A after two recursive calls; once a graph has been
            // propagated down to C, C asks the graph directly.
            result = activityGraph.getRootActivity();
        } else if (this.parentActivity == null) {
            // if the parent activity is null and the activity is not in an
            // activity graph, then this is the root activity.
            result = this;
        } else {
            // if the parent activity is not null and the activity is not in an
            // activity graph, then delegate to the parent activity to find the
            // root.
            result = parentActivity.getRootActivity();
        }

        return result;
    }

    /**
     * Obtain the activity graph attached to this activity.
     *
     * @return the activity graph, maybe null.
     */
    public ActivityGraph getActivityGraph() {
        return this.activityGraph;
    }

    /**
     * Set activity graph of this activity.
     *
     * @param activityGraph the activity graph, maybe null.
     */
    public void setActivityGraph(ActivityGraph activityGraph) {
        this.activityGraph = activityGraph;

        // The recursion uses getChildren, which is never null, so it stops at leaves and leaves
        // the whole subtree sharing one graph instance.
        for (Activity childActivity : this.getChildren()) {
            childActivity.setActivityGraph(activityGraph);
        }
    }

    /**
     * Obtain a list of all descendants activities with the given class.
     *
     * @param clazz
     *            the activity sub-class.
     * @return a list of activity children implementing the given class type of
     *         this activity. The original order of the activities when being
     *         added to workflow is preserved, so the result of this method may
     *         return the exact same list.
     */
    public <T extends Activity> List<T> getDescendantsWithClass(Class<T> clazz) {
        // The collection is a pre-order depth-first walk that starts with this activity itself. A
        // match therefore comes before its children, and getDescendantsWithClass(Activity.class)
        // lists this activity first.
        List<T> result = new ArrayList<T>();
        getDescendantsWithClass0(result, clazz);
        return result;
    }

    /**
     * Collect all activities for this activity that are of the given class.
     *
     * @param list the activity list being collected to.
     * @param clazz the activity class.
     */
    private <T extends Activity> void getDescendantsWithClass0(List<T> list, Class<T> clazz) {
        if (clazz.isInstance(this)) {
            list.add(clazz.cast(this));
        }

        if (this.children != null) {
            for (Activity child : this.children) {
                child.getDescendantsWithClass0(list, clazz);
            }
        }
    }

    /**
     * Obtain the descendant activity recursively with the given id.
     *
     * @param id the id to find.
     * @return the activity, null if not found.
     */
    public Activity getDescendantWithId(UUID id) {
        // Searches the full pre-order list and returns the first id match, so this activity's own
        // id finds this activity. A null id gives null without building the list.
        Activity result = null;
        
        if (id != null) {
            for (Activity activity : this.getDescendantsWithClass(Activity.class)) {
                if (activity.getId().equals(id)) {
                    result = activity;
                    break;
                }
            }
        }
        
        return result;
    }

    /**
     * Obtain the descendant activity recursively with the given name.
     *
     * @param name the name to find.
     * @return the activity, null if not found.
     */
    public Activity getDescendantWithName(String name) {
        Activity result = null;

        // Names that StringUtil.isEmpty reports as empty give null without a search. Names need
        // not be unique, so the first match in pre-order wins.
        if (StringUtil.isEmpty(name) == false) {
            for (Activity activity : this.getDescendantsWithClass(Activity.class)) {
                if (name.equals(activity.getName())) {
                    result = activity;
                    break;
                }
            }
        }

        return result;
    }

    /**
     * Gets the value of the given named property. If the property name
     * specifies a secure value then the value is decrypted. 
     * 
     * @param propName
     *            the name of the property to retrieve the value of.
     * @return null indicates that no mapping existed for the given name.
     */
    public String getProperty(String propName) {
        // Values of names registered as secure are decrypted through CryptStringUtil; other values
        // come back exactly as stored.
        String result = getRawProperty(propName);

        if (isPropertySecure(propName)) {
            result = CryptStringUtil.decrypt(result);
        }

        return result;
    }

    /**
     * Get the value of the property in which secure properties will be masked
     * out.
     *
     * @param propName the name of the property.
     * @return the safe value of the property.
     */
    public String getSafeProperty(String propName) {
        String result = getProperty(propName);

        // Masking happens after decryption and only for values StringUtil.isEmpty does not report
        // as empty, so an empty secure value is returned as is. The mask is always four asterisks,
        // whatever the length of the value.
        if (StringUtil.isEmpty(result) == false) {
            if (isPropertySecure(propName)) {
                result = "****";
            }
        }

        return result;
    }

    /**
     * Gets the encrypted value of the property. This will return the encrypted
     * value of the secure property.
     *
     * @param propName the name of the property to retrieve the value of.
     * @return the stored value of the property, null if there is none.
     */
    public String getRawProperty(String propName) {
        String result = null;

        // configProps stays null until the first non-null setProperty, so a fresh activity answers
        // null for every name.
        if (this.configProps != null) {
            result = this.configProps.get(propName);
        }

        return result;
    }

    /**
     * Get an array of all property names.
     *
     * @return
     *            the names of all properties of this activity. Never null. If
     *            there are no properties the array will be of length zero.
     */
    public String[] getPropertyNames() {
        String[] result;

        if (this.configProps == null) {
            result = new String[0];
        } else {
            Set<String> keys = this.configProps.keySet();
            // Returns a snapshot of the keys in HashMap iteration order, which is unspecified;
            // later property changes do not alter the returned array.
            result = keys.toArray(new String[keys.size()]);
        }

        return result;
    }

    /**
     * Obtain all properties in the activity.
     *
     * @param type the type of output.
     * @return the collection of properties mapped to their values. The return
     *         value is never null. If there are no properties then will return
     *         an empty map.
     */
    private Map<String, String> getProperties(PropertyOutputType type) {
        Map<String, String> result = new HashMap<String, String>();
        
        // Each value goes through the same getter a direct call would use. A null type throws only
        // when at least one property exists, because an empty activity never enters the loop.
        for (String propName : this.getPropertyNames()) {
            String value;
            if (type == PropertyOutputType.CLEAR) {
                value = this.getProperty(propName);
            } else if (type == PropertyOutputType.RAW) {
                value = this.getRawProperty(propName);
            } else if (type == PropertyOutputType.SAFE) {
                value = this.getSafeProperty(propName);
            } else {
                throw new IllegalArgumentException("PropertyOutputType must be given.");
            }
            
            result.put(propName, value);            
        }
        
        return result;
    }

    /**
     * Obtain all properties in the activity.
     *
     * @return the collection of properties mapped to their values. The return
     *         value is never null. If there are no properties then will return
     *         an empty map. Secure properties will contain their decrypted
     *         values.
     */
    public Map<String, String> getProperties() {
        return getProperties(PropertyOutputType.CLEAR);
    }

    /**
     * Obtain all properties in the activity using the raw representation, for
     * example, encrypted values will remain encrypted.
     *
     * @return the collection of properties mapped to their values. The return
     *         value is never null. If there are no properties then will return
     *         an empty map. Secure properties will contain their encrypted
     *         values.
     */
    public Map<String, String> getRawProperties() {
        return getProperties(PropertyOutputType.RAW);
    }

    /**
     * Obtain all properties in the activity. The values of the secure
     * properties will be masked out with '*'.
     *
     * @return the collection of properties mapped to their values. The return
     *         value is never null. If there are no properties then will return
     *         an empty map.
     */
    public Map<String, String> getSafeProperties() {
        return getProperties(PropertyOutputType.SAFE);
    }

    /**
     * Removes the value for the given property name.
     *
     * @param propName non-null property name.
     */
    public void removeProperty(String propName) {
        if (this.configProps != null) {
            this.configProps.remove(propName);
        }
    }

    /**
     * Store the value of the given property. Values of secure properties are
     * stored encrypted; a null value removes the property.
     *
     * @param propName non-null property name.
     * @param value property value.
     */
    public void setProperty(String propName, String value) {
        // A null value removes the property rather than storing null. For a secure name, a value
        // CryptStringUtil already reports as encrypted is stored unchanged, so a value fed back
        // from getRawProperties is not encrypted twice.
        if (value == null) {
            removeProperty(propName);
        } else {
            if (this.configProps == null) {
                this.configProps = new HashMap<String, String>();
            }

            // Created here only so the contains check below can run; an empty set marks no name as
            // secure.
            if (this.securePropNames == null) {
                this.securePropNames = new HashSet<String>();
            }

            if (securePropNames.contains(propName)) {
                try {
                    if (CryptStringUtil.isEncrypted(value) == false) {
                        value = CryptStringUtil.encrypt(value);
                    }
                } catch (GeneralSecurityException e) {
                    throw new RuntimeException(String.format("Error registering secure property with name %s", this.name), e);
                }
            }

            this.configProps.put(propName, value);
        }
    }
    
    /**
     * Register the given property name as a secure property. This will result
     * in the property values being encrypted with {@link CryptStringUtil}. If the
     * property already has a value, it will be encrypted.
     *
     * @param propName non-null property name.
     */
    public void registerSecureProperty(String propName) {
        if (this.securePropNames == null) {
            this.securePropNames = new HashSet<String>();
        }
        
        // Registration order does not matter: a value set earlier is encrypted now, and later
        // values are encrypted by setProperty. Example: setProperty("pw", "x") followed by
        // registerSecureProperty("pw") leaves ciphertext in configProps, and getProperty decrypts
        // it when read.
        this.securePropNames.add(propName);
        
        if (this.configProps != null) {
            String value = this.configProps.get(propName);
            if (value != null) {
                try {
                    if (CryptStringUtil.isEncrypted(value) == false) {
                        String encryptedValue = CryptStringUtil.encrypt(value);
                        this.configProps.put(propName, encryptedValue);
                    }
                } catch (GeneralSecurityException e) {
                    throw new RuntimeException(String.format("Error registering secure property with name %s", propName), e);
                }
            }
        }
    }

    /**
     * Unregister a secure property. If the property has a value, the value will
     * be decrypted.
     *
     * @param propName non-null property name.
     */
    public void unregisterSecureProperty(String propName) {
        if (this.securePropNames != null) {
            // Decryption happens only when the name was registered, because Set.remove returns
            // false otherwise. A second unregister call therefore leaves the stored plaintext
            // alone.
            if (this.securePropNames.remove(propName) == true) {
                if (this.configProps != null) {
                    String value = this.getRawProperty(propName);
                    if (value != null) {
                        String decryptedValue = CryptStringUtil.decrypt(value);
                        this.configProps.put(propName, decryptedValue);
                    }
                }
            }
        }
    }

    /**
     * Determine if a property name has been registered as a secure property.
     *
     * @param propName the property name to check.
     * @return true if the property name is registered as a secure property.
     */
    public boolean isPropertySecure(String propName) {
        boolean result = false;

        if (this.securePropNames != null) {
            result = this.securePropNames.contains(propName);
        }

        return result;
    }

    /**
     * Obtain a copy of the stored properties of this activity. Secure
     * properties keep their stored (encrypted) values.
     *
     * @return
     *            the properties of this activity keyed on property name. Never
     *            <code>null</code>.
     */
    public Map<String, String> getPropertiesCopy() {
        if (this.configProps != null) {
            // A shallow copy of the stored map: secure values stay encrypted, and changes to the
            // copy do not reach this activity.
            return new HashMap<String, String>(this.configProps);
        }
        
        return new HashMap<String, String>();
    }

    /**
     * Method which is used to actually perform the work described by this
     * activity.
     *
     * @return the final status of the activity. Activities that require long
     *         execution times can dispatch some worker task to complete the
     *         workflow activity later on and return an OPEN status. A status
     *         of CLOSED indicates that the activity is complete and compensation
     *         is not required. A status of COMPENSATING indicates that the
     *         activity has quite possibly affected its world in such a way
     *         that compensation is advised.
     * @param executionContext
     *            the context for the execution of this activity.
     * @throws Exception
     *             if anything goes wrong while executing this object.
     */
    abstract public ExecutionStatus execute(ExecutionContext executionContext)
            throws Exception;

    /**
     * Hook for subclasses to initialize the activity. Does nothing by default.
     */
    protected void initialize() {}

    /**
     * Method which is used to undo work that was already done by this activity.
     *
     * @return the final status of the activity. Activities that require long
     *         execution times can dispatch some worker task to complete the
     *         workflow activity later on and return an OPEN status. A status
     *         of CLOSED indicates that the activity is complete and compensation
     *         is not required. A status of COMPENSATING indicates that the
     *         activity has quite possibly affected its world in such a way
     *         that compensation is advised.
     * @param myContext
     *            the context for the execution of this activity.
     * @see ExecutionStatus
     */
    protected ExecutionStatus compensate(ExecutionContext myContext) {
        // The default does no undo work; it only logs the compensation and reports CLOSED.
        if (log.isInfoEnabled()) {
            log.info("Compensating activity '" + this + "'.");
        }
        return ExecutionStatus.CLOSED;
    }

    /**
     * Handle a non-user generated Exception, or a user fault.
     *
     * @param myContext
     *            the context for the execution of this activity.
     * @param myFault
     *            the fault for which this activity must compensate.
     * @return the final status of the activity.
     * @see ExecutionStatus
     */
    public ExecutionStatus handleFault(ExecutionContext myContext, Exception myFault) {
        // The default only logs the fault at debug level, with its stack trace, and reports
        // CLOSED.
        log.debug("Faulting activity '" + this + "' due to '" + myFault.getMessage() + "'.", myFault);
        return ExecutionStatus.CLOSED;
    }

    /**
     * Method which is used to cancel work that this activity is part of.
     *
     * @param myContext the context for the execution of this activity.
     * @return the final status of the activity.
     * @see ExecutionStatus
     */
    protected ExecutionStatus cancel(ExecutionContext myContext) {
        List<Activity> childActivities = this.getEnabledChildren();

        // The context is marked CANCELING before any child is visited. A child activity may have
        // several contexts in myContext, and each one is checked on its own.
        myContext.setExecutionStatus(ExecutionStatus.CANCELING);

        boolean childrenCancelling = false;
        for (Activity activity : childActivities) {
            for (ExecutionContext childContext : myContext.getContextsFor(activity)) {
                ExecutionStatus childStatus = childContext.getExecutionStatus();
                // Closed contexts are skipped. Contexts already CANCELING count as still in
                // progress. Every other context gets cancelActivity and counts as in progress if
                // it is still CANCELING afterwards. Example: one child context CLOSED and another
                // OPEN that stays CANCELING after cancelActivity gives CANCELING; if that one
                // closed at once, the result would be CLOSED.
                if (childStatus != ExecutionStatus.CLOSED) {
                    if (childStatus != ExecutionStatus.CANCELING) {
                        childContext.cancelActivity();

                        if (childContext.getExecutionStatus() == ExecutionStatus.CANCELING) {
                            childrenCancelling = true;
                        }
                    } else {
                        childrenCancelling = true;
                    }
                }
            }
        }

        ExecutionStatus result;
        // CANCELING tells the caller that child cancellations are still pending; CLOSED means none
        // were left.
        if (!childrenCancelling) {
            result = ExecutionStatus.CLOSED;
        } else {
            result = ExecutionStatus.CANCELING;
        }

        return result;
    }

    /**
     * Callback triggered when a child activity is closed for a specific child
     * execution context (activity executed in parent context).
     *
     * @param executionContext the execution context for the given activity.
     * @param childExecutionContext the child execution context as it was closed.
     */
    protected void childClosed(ExecutionContext executionContext, ExecutionContext childExecutionContext) {
        // Acts only once every enabled child's contexts are CLOSED, so earlier child closings do
        // nothing. The status guard keeps a context that is already CLOSED or FAULTING from being
        // closed again when a later callback also finds every child closed.
        if (areAllChildrenClosed(executionContext)) {
            if (executionContext.getExecutionStatus().equals(ExecutionStatus.CLOSED)
                    || executionContext.getExecutionStatus().equals(ExecutionStatus.FAULTING)) {
                // nothing to do
                return;
            }

            // Checks every child context of this context, including those of disabled children.
            // Any FAULTED result sets FAULTING before closeActivity, so the fault is already
            // recorded when the context is closed.
            for (ExecutionContext childContext : executionContext.getChildExecutionContexts()) {
                if (childContext.getExecutionResult() == ExecutionResult.FAULTED) {
                    executionContext.setExecutionStatus(ExecutionStatus.FAULTING);
                    break;
                }
            }

            executionContext.closeActivity();
        }
    }

    /**
     * @return a read only list of child activities for this activity that have
     *         an enabled status. This method will never return null.
     */
    public List<Activity> getEnabledChildren() {
        // A snapshot filtered by each child's flag at call time; enabling or disabling a child
        // later does not change a list already returned.
        List<Activity> enabledChildren = new ArrayList<Activity>();
        
        for (Activity activity : this.getChildren()) {
            if (activity.isEnabled()) {
                enabledChildren.add(activity);
            }
        }
        
        return Collections.unmodifiableList(enabledChildren);
    }

    /**
     * Add a new child activity to this activity. An activity cannot be added
     * as its own child.
     * 
     * @param activity Child activity to add.
     */
    public void addChild(Activity activity) {
        if (activity == null) {
            throw new IllegalArgumentException("The parameter activity "
                    + "must be non-null.");
        }
        if (activity == this) {
            throw new IllegalArgumentException("An activity may not be its own child.");
        }
        // Catches a different instance that shares this activity's id, which the identity check
        // above misses.
        if (getId() != null && getId().equals(activity.getId())) {
            throw new IllegalArgumentException("An activity may not be its own child.");
        }
        
        if (log.isTraceEnabled()) {
            log.trace("Adding child activity: " + activity.getClass() + "#" + activity.getId()
                    + " (" + activity.getName() + ")" + " to activity " 
                    + getClass() + "#" + getId() + " (" + getName() + ")");
        }
        // The parent link, and with it the parent's graph for the child's whole subtree, is set
        // before the child is appended. The child list itself is created on the first add.
        activity.setParentActivity(this);
        if (this.children == null) {
            this.children = new ArrayList<Activity>();
        }
        this.children.add(activity);
    }
    
    /**
     * Remove a child activity from this activity.
     *
     * @param activity the activity to remove. Must be non-null.
     * @throws IllegalStateException when the activity to remove is not a child
     *         of this activity.
     */
    public void removeChild(Activity activity) {
        if (activity == null) {
            throw new IllegalArgumentException("The parameter activity "
                    + "must be non-null.");
        }        
    
        // List.remove uses equals and removes only the first match. If nothing was removed, the
        // activity's parent link is left untouched and IllegalStateException is thrown.
        if (this.children == null || !this.children.remove(activity)) {
            throw new IllegalStateException("Attempt to remove an activity which is not a child activity!");
        }
        
        // Clearing the parent also clears the activity graph for the removed child's whole
        // subtree.
        activity.setParentActivity(null);
    }

    /**
     * Obtain an unmodifiable list of the child activities. A child activity
     * maybe enabled or disabled.
     *
     * @return a list of child activities. The result is never null.
     */
    public List<Activity> getChildren() {
        List<Activity> result;

        if (this.children == null) {
            result = Collections.emptyList();
        } else {
            // The unmodifiable wrapper is a live view: children added later appear in it, but
            // callers cannot change the list through it.
            result = Collections.unmodifiableList(this.children);
        }

        return result;
    }

    /**
     * Determine if this activity is the child of another activity. This is
     * determined based on the parent activity equality of the given activity.
     *
     * @param activity the activity to test for child.
     * @return true if the given activity is the child of this activity.
     */
    @Transient
    public boolean isChild(Activity activity) {
        // Relies only on the other activity's parent link and equals, not on this activity's child
        // list.
        return this.equals(activity.getParentActivity());
    }

    /**
     * Searches direct children only, unlike getDescendantWithId. A null id never matches because
     * equals(null) is false, so the result is null.
     */
    protected Activity getChildActivity(UUID id) {
        Activity result = null;
        
        if (this.children != null) {
            for (Activity child : this.children) {
                if (child.getId().equals(id)) {
                    result = child;
                    break;
                }
            }
        }
        
        return result;
    }

    protected boolean areAllChildrenClosed(ExecutionContext myContext) {
        if (myContext == null) {
            throw new IllegalArgumentException("The parameter myContext "
                    + "must be non-null.");
        }
        // Disabled children are ignored, and an enabled child with no contexts in myContext counts
        // as closed because its inner loop never runs. A null context, or any status other than
        // CLOSED, sets false and ends both loops.
        boolean allChildrenClosed = true;
        
        for (Activity c : getEnabledChildren()) {
            if (log.isTraceEnabled()) {
                log.trace("Checking activity " + c.getId() + " (" + c.getName() + ")");
            }
            
            for (ExecutionContext childContext : myContext.getContextsFor(c)) {
                if (childContext == null) {
                    allChildrenClosed = false;
                    break;
                } else {
                    if (log.isTraceEnabled()) {
                        log.trace("Context is: " + childContext.getId());
                        log.trace("Status is " + childContext.getExecutionStatus());
                    }

                    if (childContext.getExecutionStatus() != ExecutionStatus.CLOSED) {
                        allChildrenClosed = false;
                        break;
                    }
                }
            }
            
            if (!allChildrenClosed) {
                break;
            }
        }
        
        if (log.isTraceEnabled()) {
            log.trace("Are all children of context " + myContext.getId() + " closed? " + allChildrenClosed);
        }
        return allChildrenClosed;
    }

    /**
     * Determine whether any of the child activities are faulted in the given
     * execution context.
     */
    protected boolean areAnyChildrenFaulted(ExecutionContext myContext) {
        if (myContext == null) {
            throw new IllegalArgumentException("The parameter myContext "
                    + "must be non-null.");
        }
        
        // Null contexts are skipped rather than counted as open. The inner break leaves only the
        // current child's loop, but the flag is never reset once true, so any FAULTED context
        // makes the result true.
        boolean areAnyChildrenFaulted = false;

        for (Activity c : getEnabledChildren()) {
            for (ExecutionContext childContext : myContext.getContextsFor(c)) {
                if (childContext != null) {
                    if (childContext.getExecutionResult() == ExecutionResult.FAULTED) {
                        areAnyChildrenFaulted = true;
                        break;
                    }
                }
            }
        }

        return areAnyChildrenFaulted;
    }

    /**
     * Obtain the single child for this activity. Some types of activities only
     * have a simple one-to-one relationship with an activity.
     *
     * @return the single child for this activity. This will throw a runtime
     *         exception if there is no children or more than one child.
     */
    protected Activity getSingletonChildActivity() {
        List<Activity> children = this.getChildren();

        // All children count, enabled or not: a single disabled child still passes, while zero or
        // two children throw.
        if (children.size() != 1) {
            throw new RuntimeException("Unexpected number of children for " + this + ": " + children.size());
        }

        return children.get(0);
    }

    /**
     * Obtain a UUID property. If the property is empty, null is returned. The
     * property is trimmed.
     *  
     * @param propName the name of the property.
     * @return null for empty property, else the UUID.
     * @throws IllegalArgumentException
     *             for unparsable UUIDs.
     */
    protected UUID getUUIDProperty(String propName) {
        String val = getProperty(propName);
        // The value is read through getProperty, so a secure UUID is decrypted first. Trimming
        // makes "  " give null, so only non-blank text reaches UUIDUtil.fromString.
        if (val != null && (val = val.trim()).length() > 0) {
            return UUIDUtil.fromString(val);
        }

        return null;
    }
}
