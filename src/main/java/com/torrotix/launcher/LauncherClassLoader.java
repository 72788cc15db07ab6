/*
 * The class loader the agent and worker launchers run their application in, over the entries of
 * a ClassPathConfig. Parent-first by default, like any URLClassLoader. In self-first mode it
 * loads every class it can find in its own class path itself, and asks the parent only for the
 * rest and for the platform's classes (java.*, javax.* of the JDK, jdk.*, sun.*); this lets a
 * launcher whose own class is also on the system class path run the application, itself
 * included, entirely in this loader.
 */
package com.torrotix.launcher;

import java.io.IOException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class LauncherClassLoader extends URLClassLoader {

    static {
        ClassLoader.registerAsParallelCapable();
    }

    private final ClassPathConfig config;
    private final boolean selfFirst;

    /**
     * Parent-first loader over the configured class path, child of the system class loader.
     */
    public LauncherClassLoader(ClassPathConfig config) {
        this(config, false);
    }

    /**
     * @param selfFirst true to load classes from the configured class path before asking the
     * parent (the system class loader).
     */
    public LauncherClassLoader(ClassPathConfig config, boolean selfFirst) {
        this(config, selfFirst, ClassLoader.getSystemClassLoader());
    }

    public LauncherClassLoader(ClassPathConfig config, boolean selfFirst, ClassLoader parent) {
        super(config.getURLs(), parent);
        this.config = config;
        this.selfFirst = selfFirst;
    }

    public ClassPathConfig getConfig() {
        return config;
    }

    public boolean isSelfFirst() {
        return selfFirst;
    }

    @Override
    protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
        if (!selfFirst || isPlatformClass(name)) {
            return super.loadClass(name, resolve);
        }
        synchronized (getClassLoadingLock(name)) {
            Class<?> c = findLoadedClass(name);
            if (c == null) {
                try {
                    c = findClass(name);
                }
                catch (ClassNotFoundException e) {
                    c = getParent().loadClass(name);
                }
            }
            if (resolve) {
                resolveClass(c);
            }
            return c;
        }
    }

    @Override
    public URL getResource(String name) {
        if (!selfFirst) {
            return super.getResource(name);
        }
        URL url = findResource(name);
        return (url != null) ? url : getParent().getResource(name);
    }

    @Override
    public Enumeration<URL> getResources(String name) throws IOException {
        if (!selfFirst) {
            return super.getResources(name);
        }
        Set<URL> urls = new LinkedHashSet<URL>();
        urls.addAll(Collections.list(findResources(name)));
        urls.addAll(Collections.list(getParent().getResources(name)));
        List<URL> list = new ArrayList<URL>(urls);
        return Collections.enumeration(list);
    }

    private static boolean isPlatformClass(String name) {
        if (name.startsWith("java.") || name.startsWith("jdk.") || name.startsWith("sun.")
                || name.startsWith("com.sun.")) {
            return true;
        }
        if (name.startsWith("javax.") || name.startsWith("org.xml.sax.") || name.startsWith("org.w3c.dom.")) {
            // javax classes of the JDK itself (and the JDK's SAX/DOM, which xml-apis on the class
            // path repeats); javax APIs shipped as libraries load self-first
            Module module = null;
            try {
                Class<?> c = Class.forName(name, false, ClassLoader.getPlatformClassLoader());
                module = c.getModule();
            }
            catch (ClassNotFoundException | LinkageError e) {
                return false;
            }
            return module != null && module.isNamed();
        }
        return false;
    }

    @Override
    public String toString() {
        return "LauncherClassLoader[" + (selfFirst ? "self-first" : "parent-first") + ", " + config.getFile() + "]";
    }
}
