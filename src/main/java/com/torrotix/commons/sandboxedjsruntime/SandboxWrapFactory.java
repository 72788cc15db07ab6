/*
 * Whenever Rhino asks this factory to wrap a Java object as a script object, it returns a
 * ReflectionSandboxedNativeJavaObject built from the scope, object and static type.
 */
package com.torrotix.commons.sandboxedjsruntime;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.WrapFactory;

public class SandboxWrapFactory extends WrapFactory
{
    public Scriptable wrapAsJavaObject(Context cx, Scriptable scope, Object javaObj, Class<?> type) {
        return new ReflectionSandboxedNativeJavaObject(scope, javaObj, type);
    }

}
