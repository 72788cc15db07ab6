package com.torrotix.commons.sandboxedjsruntime;

import java.util.HashMap;
import java.util.Map;

import org.mozilla.javascript.NativeJavaClass;
import org.mozilla.javascript.ScriptableObject;

/**
 * A Java package as scripts see it in the sandbox: it holds only the sub-packages and classes made
 * visible through {@link SandboxedJSRuntime#addVisibleClass(Class)}, unlike Rhino's own package
 * objects, which reach every class on the class path. Its members are read-only and permanent, so
 * scripts cannot replace or delete them.
 */
public class SandboxedJavaPackage extends ScriptableObject
{
    private static final long serialVersionUID = 1L;

    private final Map<String, SandboxedJavaPackage> subPackages = new HashMap<String, SandboxedJavaPackage>();

    @Override
    public String getClassName()
    {
        return "JavaPackage";
    }

    /**
     * @return the sub-package with that name, or null
     */
    public SandboxedJavaPackage getSubPackage(String name)
    {
        return subPackages.get(name);
    }

    public void addSubPackage(String name, SandboxedJavaPackage pack)
    {
        subPackages.put(name, pack);
        defineProperty(name, pack, READONLY | PERMANENT);
    }

    public void addClass(String name, NativeJavaClass nativeClass)
    {
        defineProperty(name, nativeClass, READONLY | PERMANENT);
    }

    @Override
    public Object getDefaultValue(Class<?> typeHint)
    {
        return "[JavaPackage]";
    }
}
