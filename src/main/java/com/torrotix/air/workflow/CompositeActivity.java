/*
 * Adds a stored flag that tells callers whether children may run asynchronously. On
 * deserialization it copies children held in its own serialized list into the inherited Activity
 * child list.
 */
package com.torrotix.air.workflow;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.util.List;
import java.util.UUID;

import org.apache.log4j.Logger;

/**
 * An activity consisting of a group of child activities processed in some 
 * pattern.
 */
public abstract class CompositeActivity extends Activity {
    private static final long serialVersionUID = 0;
    private static final Logger log = 
            Logger.getLogger(CompositeActivity.class);
    
    /**
     * The child activities, which are to get executed during the processing of the CompositeActivity.
     */
    private List<Activity> children;
    
    /**
     * If true,
     * it indicates that children of this CompositeActivity
     * can be executed asynchronously.
     * Otherwise, the synchronous child execution is indicated.
     */
    private boolean asyncChildExecution;
    
    public CompositeActivity(UUID id) {
        super(id);
    }
    
    public CompositeActivity(String name) {
        super(name);
    }

    /**
     * Set the mode of child execution expected to be used by the CompositeActivity.

     * @param asyncChildExecution boolean indicating if children can be executed asynchronously.
     */
    public void setAsynchronousChildExecution(boolean asyncChildExecution) {
        // The flag is only stored here; it is false by default because the field is a primitive
        // boolean.
        this.asyncChildExecution = asyncChildExecution;
    }

    /**
     * Indicates if children of the CompositeActivity can be executed asynchronously.
     * @return A boolean indicating if children can be executed asynchronously.
     */
    public boolean isAsynchronousChildExecution() {
        return asyncChildExecution;
    }

    private void readObject(ObjectInputStream ois)
            throws IOException, ClassNotFoundException {
        ois.defaultReadObject();
        
        // Java serialization restores the Activity fields before this method runs, so getChildren
        // already reflects the inherited list. This class's own children are copied in only when
        // that list is empty, through addChild, so each child gets this activity as parent and
        // inherits its graph.
        if (children != null) {
            log.debug("Loading a CompositeActivity (" + getName() + ") which had children.");
            log.debug("The Activity for this already has " + this.getChildren().size() + " children."); 
            if (this.getChildren().isEmpty()) {
                for (Activity childActivity : children) {
                    this.addChild(childActivity);
                }
            }
        }
    }
}
