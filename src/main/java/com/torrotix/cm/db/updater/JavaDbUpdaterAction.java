/*
 * Runs a Java class as a change action through reflection. An instance is created lazily from a
 * class name, or supplied directly. Optional setters receive the connection, properties, base
 * directory and property resolver, and then a public no-argument run method is invoked. Setters
 * the object lacks are skipped; a missing `run` method, or any failure, becomes an ApplyException.
 */
package com.torrotix.cm.db.updater;

import com.torrotix.cm.db.updater.properties.PropertyResolver;

import java.io.File;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.sql.Connection;
import java.util.Hashtable;
import java.util.Map;

public class JavaDbUpdaterAction
implements ChangeAction {
    private String className;
    private Object obj;

    protected JavaDbUpdaterAction(String className) {
        this.className = className;
    }

    protected JavaDbUpdaterAction(Object obj) {
        this.obj = obj;
    }

    @Override
    public void apply(ConnectionProvider connProvider, Hashtable<String, Object> properties, File baseDir, PropertyResolver resolver)
    throws ApplyException {
        try {
            Connection conn = connProvider.getConnection();

            // Creates the instance only once; later applies reuse it, along with any state it
            // kept.
            initInstance();
            invokeMethod(obj, "setConnection", new Class[] { Connection.class }, conn);
            invokeMethod(obj, "setProperties", new Class[] { Map.class }, properties);
            invokeMethod(obj, "setBaseDir", new Class[] { File.class }, baseDir);
            invokeMethod(obj, "setPropertyResolver", new Class[] { PropertyResolver.class }, resolver);

            // Unlike the setters, `run` is required. Its absence raises NoSuchMethodException,
            // which becomes an ApplyException.
            Method runMethod = obj.getClass().getMethod("run");

            runMethod.invoke(obj);
        }
        catch (Exception e) {
            throw new ApplyException(e);
        }
    }

    protected void initInstance()
    throws ReflectiveOperationException {
        if (this.obj == null) {
            // The named class must have a no-argument constructor reachable by reflection.
            final Class<?> c = Class.forName(this.className);

            this.obj = c.getDeclaredConstructor().newInstance();
        }
    }

    protected void invokeMethod(Object obj, String methodName, Class<?>[] parameterTypes, Object... args)
    throws IllegalAccessException, IllegalArgumentException, InvocationTargetException {
        try {
            Class<?> c = obj.getClass();
            // getMethod finds only public methods with exactly these parameter types. A setter
            // declared with HashMap instead of Map, for example, is not found and is silently
            // skipped.
            Method m = c.getMethod(methodName, parameterTypes);

            m.invoke(obj, args);
        }
        catch (NoSuchMethodException e) {
            // Do nothing. The method is not defined so there is nothing to invoke.
        }
    }
}
