/*
 * An activity that carries a piece of text in its "text" property and does no work. execute always
 * reports EXECUTING, so the activity never closes by itself. The id-only constructor leaves the
 * text unset, and getText reads the same property that the two-argument constructor writes.
 */
package com.torrotix.ds.subsys.deploy.workflow.activity.graph;

import com.torrotix.air.workflow.Activity;
import com.torrotix.air.workflow.ExecutionContext;
import com.torrotix.air.workflow.ExecutionStatus;

import java.util.UUID;

public class NoteActivity
    extends Activity {

    private static final long serialVersionUID = 0L;
    
    public static final String TEXT = "text";
    
    //---------------------------------------------------------------------------------------------
    // constructors
    
    public NoteActivity(UUID id) {
        super(id);
    }
    
    public NoteActivity(String name, String text) {
        super(name);
        
        setProperty(TEXT, text);
    }

    //---------------------------------------------------------------------------------------------
    // overrides

    @Override
    public synchronized ExecutionStatus execute(ExecutionContext executionContext)
            throws Exception {
        // Returning EXECUTING rather than CLOSED leaves the activity open after it runs.
        return ExecutionStatus.EXECUTING;
    }
    
    //---------------------------------------------------------------------------------------------
    // instance methods
    
    public String getText() {
        return getProperty(TEXT);
    }
}
