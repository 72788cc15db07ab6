/*
 * Checks the install layout, builds a LauncherClassLoader from conf/agent/classpath.conf, and
 * reflectively runs CompactAgentLifecycleController.main inside it with the original arguments.
 * The controller's stop method is published through a CompletableFuture. As a result, stop()
 * blocks until main has looked that method up, then forwards its arguments to it.
 */
package com.torrotix.air.agent;

import com.torrotix.launcher.ClassPathConfig;
import com.torrotix.launcher.LauncherClassLoader;

import java.io.IOException;
import java.io.PrintStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;

/*
 * Create a specialized class loader and start the agent in that class loader.
 */
public class CompactAgentLauncher {
    private final static CompletableFuture<Method> stopMethodFuture = new CompletableFuture<>();

    public static void main(String[] args) throws Exception {
        AgentPathHelper agentPathHelper = AgentPathHelper.create();
        if (agentPathHelper.isSplitInstall()) {
            // terminate ends the JVM through System.exit, so the AssertionError is never reached;
            // it only marks the branch as finished for the compiler.
            terminate("Split install not supported", null);
            throw new AssertionError();
        }
        // Running from AGENT_HOME/bin makes relative paths such as ../conf/installed.version land
        // inside this install.
        if (!Files.isSameFile(agentPathHelper.getWorkingDirectory(), agentPathHelper.getBinDirectory())) {
            terminate("Working directory not set to AGENT_HOME/bin", null);
            throw new AssertionError();
        }
        ClassLoader classLoader = newClassLoader(agentPathHelper.getClasspathConfFile());
        // Set before loading so that controller code using the context class loader, as
        // AgentVersion does for installed.version, finds resources through the launcher loader.
        Thread.currentThread().setContextClassLoader(classLoader);
        // verify this class is also loaded by the launcher class loader
        loadClass(classLoader, CompactAgentLauncher.class.getName());
        // the lifecycle controller must be loaded from the launcher class loader
        Class<?> mainClass = loadClass(classLoader, "com.torrotix.air.agent.CompactAgentLifecycleController");
        Method mainMethod = mainClass.getMethod("main", String[].class);
        stopMethodFuture.complete(mainClass.getMethod("stop", String[].class));
        mainMethod.invoke(null, new Object[] {args});
    }

    public static void stop(String[] args) throws Exception {
        stopMethodFuture.join().invoke(null, new Object[] {args});
    }
    
    static Class<?> loadClass(ClassLoader classLoader, String className) throws Exception {
        Class<?> klass = classLoader.loadClass(className);
        // A class found through parent delegation reports a different loader, meaning it comes
        // from the JVM's own class path and is a separate Class with separate static state from
        // any copy loaded here.
        if (klass.getClassLoader() != classLoader) {
            throw new RuntimeException(String.format("class loader contamination: %s not loaded by launcher class loader", className));
        }
        return klass;
    }
    
    private static ClassLoader newClassLoader(Path classPathConfigPath) {
        try {
            ClassPathConfig config = new ClassPathConfig(classPathConfigPath.toFile());
            return new LauncherClassLoader(config, true);
        }
        catch (IOException e) {
            terminate("Unable to initialize class loader: ", e);
            throw new AssertionError();
        }
    }
    
    private static void terminate(String msg, Exception e) {
        PrintStream err = System.err;
        synchronized (err) {
            err.print("ERROR: ");
            err.print(msg);
            if (e != null) {
                err.print (e.getMessage());
            }
            err.println();
            if (e != null) {
                e.printStackTrace(err);
            }
        }
        System.exit(1);
    }
}
