package com.torrotix.commons.sandboxedjsruntime;

import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

import org.mozilla.javascript.NativeJavaObject;
import org.mozilla.javascript.Scriptable;

/**
 * A wrapped Java object whose reflective members are hidden from scripts, so that a script cannot
 * climb from an object it was given to its class, class loader and from there to any class.
 */
public class ReflectionSandboxedNativeJavaObject extends NativeJavaObject
{
    private static final long serialVersionUID = 1L;

    private static final Set<String> HIDDEN_MEMBERS = Collections.unmodifiableSet(new HashSet<String>(Arrays.asList(
            "getClass",
            "class",
            "getClassLoader",
            "classLoader",
            "getDeclaringClass",
            "declaringClass",
            "wait",
            "notify",
            "notifyAll")));

    public ReflectionSandboxedNativeJavaObject(Scriptable scope, Object javaObject, Class<?> staticType)
    {
        super(scope, javaObject, staticType);
    }

    @Override
    public boolean has(String name, Scriptable start)
    {
        if (HIDDEN_MEMBERS.contains(name)) {
            return false;
        }
        return super.has(name, start);
    }

    @Override
    public Object get(String name, Scriptable start)
    {
        if (HIDDEN_MEMBERS.contains(name)) {
            return NOT_FOUND;
        }
        return super.get(name, start);
    }

    @Override
    public void put(String name, Scriptable start, Object value)
    {
        if (HIDDEN_MEMBERS.contains(name)) {
            return;
        }
        super.put(name, start, value);
    }
}
