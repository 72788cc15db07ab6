/*
 * Builds a Rhino environment whose global scope is cut down to the names in keepMe and then given
 * only the Java classes registered through addVisibleClass. The constructor enters a Context on
 * the calling thread, creates the standard objects, prunes them and registers Properties.
 * evaluateString, callFunction and addContextObject then share that context and scope, and exit
 * releases the context. Registered classes sit in a tree of SandboxedJavaPackage objects keyed by
 * dotted name, whose root packages are also bound as globals.
 */
package com.torrotix.commons.sandboxedjsruntime;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Properties;
import java.util.Set;

import org.mozilla.javascript.Context;
import org.mozilla.javascript.ContextFactory;
import org.mozilla.javascript.Function;
import org.mozilla.javascript.NativeJavaClass;
import org.mozilla.javascript.Scriptable;
import org.mozilla.javascript.ScriptableObject;

public class SandboxedJSRuntime
{
    static
    {
        // ContextFactory.initGlobal can only be called once
        // need to make sure that we set the contextFactory
        // before anything else happens
        ContextFactory.initGlobal(new SandboxedContextFactory());
    }

    /**
     * Global names kept after pruning; the second static block fills it at class load, so it is
     * ready before any constructor calls removeCurrentScopeItems.
     */
    private static Set<String> keepMe;

    Context cx = null;
    ScriptableObject scope = null;

    Map<String, SandboxedJavaPackage> topLevelPackages;

    /**
     * Context.enter binds the context to the calling thread, so evaluation and exit belong on that
     * thread.
     */
    public SandboxedJSRuntime()
    {
        cx = Context.enter();
        scope = cx.initStandardObjects();
        setupPackages();
    }

    public void addContextObject(String varName, Object obj) {
        Object cxObj = Context.javaToJS(obj, scope);
        ScriptableObject.putProperty(scope, varName, cxObj);
    }

    public Object evaluateString(String script, String name)
    {
        // Line numbering for the named script starts at 1, and no security domain is passed.
        return cx.evaluateString(scope, script, name, 1, null);
    }

    public Object callFunction(Function fn, Scriptable thisObj, Object[] args)
    {
        // Runs in the function's own parent scope rather than this runtime's scope, with the
        // caller's this object.
        return fn.call(cx, fn.getParentScope(), thisObj, args);
    }

    public void exit()
    {
        Context.exit();
    }

    public void addVisibleClass(Class<?> clazz)
    {
        String name = clazz.getName();
        // For example java.util.Properties splits into java, util and Properties: the first two
        // pick the package and the last names the class, while a class with no package gives one
        // part and makes createPackages throw.
        String[] parts = name.split("\\.");
        SandboxedJavaPackage pack = lookupOrCreateSanboxedJavaPackage(parts);

        NativeJavaClass nativeClass = new NativeJavaClass(scope, clazz);
        pack.addClass(parts[parts.length-1], nativeClass);
    }

    private void removeCurrentScopeItems() {
        for(Object obj : scope.getAllIds()) {
            // only named ids are considered; index ids are skipped
            if(obj instanceof String) {
                String id  = (String)obj;
                if(!keepMe.contains(id)) {
                    scope.delete(id);
                }
            }
        }
    }

    static
    {
        keepMe = new HashSet<String>();
        keepMe.add("Function");
        keepMe.add("Object");
        keepMe.add("Error");
        keepMe.add("decodeURI");
        keepMe.add("decodeURIComponent");
        keepMe.add("encodeURI");
        keepMe.add("encodeURIComponent");
        keepMe.add("escape");
        keepMe.add("isNaN");
        keepMe.add("unescape");
        keepMe.add("NaN");
        keepMe.add("isFinite");
        keepMe.add("parseFloat");
        keepMe.add("parseInt");
        keepMe.add("Infinity");
        keepMe.add("undefined");
        keepMe.add("EvalError");
        keepMe.add("RangeError");
        keepMe.add("ReferenceError");
        keepMe.add("SyntaxError");
        keepMe.add("TypeError");
        keepMe.add("URIError");
        keepMe.add("Array");
        keepMe.add("String");
        keepMe.add("Boolean");
        keepMe.add("Number");
        keepMe.add("Date");
        keepMe.add("Math");
        keepMe.add("JSON");
        keepMe.add("RegExp");
    }

    private void setupPackages()
    {
        topLevelPackages = new HashMap<String,SandboxedJavaPackage>();

        // remove all the top level items in the scope except those listed in keepMe
        removeCurrentScopeItems();

        // add properties as a default Java [Top Level] Property
        addVisibleClass(Properties.class);
    }

    /**
     * Walks the prefix parts (all but the last) down from topLevelPackages; if a level is missing,
     * it builds the missing chain, attaches it and calls itself again so the second walk finds the
     * full path.
     */
    private SandboxedJavaPackage lookupOrCreateSanboxedJavaPackage(String[] parts)
    {
        SandboxedJavaPackage result = null;
        SandboxedJavaPackage prev = null;
        SandboxedJavaPackage cur = null;
        int lastSeenPart = -1;

        // find the current SandboxedJavaPackage or the one closest to it
        for(int i = 0; i < parts.length-1; i++) {
            prev = cur;

            if(i == 0) {
                cur = topLevelPackages.get(parts[i]);
            } else {
                cur = prev.getSubPackage(parts[i]);
            }

            if(cur == null) {
                break;
            } else {
                lastSeenPart = i;
            }
        }

        if(cur == null)
        {
            // With java.util registered and java.text.Format added, the walk stops at i = 1 with
            // lastSeenPart = 0, so text is created and hung under java.
            SandboxedJavaPackage newPackage = createPackages(parts, lastSeenPart+1);

            // attach the new pacakge to the possible previous package
            if(prev != null) {
                prev.addSubPackage(parts[lastSeenPart+1],newPackage);
            }
            else {
                topLevelPackages.put(parts[0],newPackage);
                // A new root package is also bound as a global, so scripts reach classes through
                // names like java.util.
                addContextObject(parts[0], newPackage);
            }

            result = lookupOrCreateSanboxedJavaPackage(parts);
        }
        else
        {
            result = cur;
        }

        return result;
    }

    /* recursively create packages up to the second to last piece of the array */
    private SandboxedJavaPackage createPackages(String[] parts, int i) {
        // Valid indexes stop at the last package part, parts.length - 2; each call builds one
        // package and recurses to nest the rest beneath it.
        if(i > parts.length-2) {
            throw new IllegalArgumentException("index must be at most 1 less than lenght of parts");
        }

        SandboxedJavaPackage pack = new SandboxedJavaPackage();

        // aren't at the last package part yet (remember: last package part holds the class,
        // chicken or the egg philosphy)
        if(i < parts.length-2) {
            SandboxedJavaPackage curPack = createPackages(parts, i+1);
            pack.addSubPackage(parts[i+1], curPack);
        }

        return pack;
    }

}
