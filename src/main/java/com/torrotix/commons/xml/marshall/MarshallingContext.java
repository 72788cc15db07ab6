/*
 * The state shared by the marshallers of one unmarshalling run: the engine that dispatches
 * elements, and a stack of the objects being built. A marshaller reads its parent object with get,
 * pushes the object it builds while its children are unmarshalled, and pops it afterwards; the
 * root marshaller leaves its result on the stack for the caller to get.
 */
package com.torrotix.commons.xml.marshall;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.NoSuchElementException;

public class MarshallingContext {

    /**
     * ArrayDeque refuses null, so null objects are kept as this marker.
     */
    private static final Object NULL = new Object();

    private final Deque<Object> stack = new ArrayDeque<Object>();
    private MarshallingEngine engine;

    public MarshallingEngine getEngine() {
        return engine;
    }

    public void setEngine(MarshallingEngine engine) {
        this.engine = engine;
    }

    public void push(Object object) {
        stack.push(object == null ? NULL : object);
    }

    /**
     * @return the object on top of the stack, which is removed
     * @throws IllegalStateException if the stack is empty
     */
    public Object pop() {
        try {
            Object result = stack.pop();
            return result == NULL ? null : result;
        }
        catch (NoSuchElementException e) {
            throw new IllegalStateException("Marshalling context stack is empty");
        }
    }

    /**
     * @return the object on top of the stack, or null if the stack is empty
     */
    public Object get() {
        Object result = stack.peek();
        return result == NULL ? null : result;
    }

    public boolean isEmpty() {
        return stack.isEmpty();
    }

    public int size() {
        return stack.size();
    }
}
