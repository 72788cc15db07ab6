/*
 * The server's embedded Tomcat 9. The constructor builds it from system properties, which
 * Container has filled from installed.properties and secured-installed.properties; start() starts
 * it, shutdown() stops it, and waitForShutdown() blocks until a shutdown has finished.
 *
 * Paths are relative to the working directory, <root>/bin:
 *   - Tomcat base directory (work files, compiled JSPs): ../opt/tomcat
 *   - the one web application, at context path "", has its document root at
 *     ../opt/tomcat/webapps/ROOT; its WEB-INF/web.xml there registers the servlets and filters.
 *     Classes come from the server's own class path (the webapp loader is UCDWebappClassLoader
 *     with the server's class loader as parent); nothing needs to be in WEB-INF/lib.
 * Connectors (at least one of the ports must be set):
 *   - HTTP on install.server.web.port
 *   - HTTPS on install.server.web.https.port, with the key server.key.alias from the keystore
 *     server.keystore (default: the layout's <appdata>/conf/server.keystore, else
 *     ../conf/server.keystore), keystore password
 *     server.keystore.password (else tomcat.keystore.password, else "changeit"), key password
 *     server.key.password (else the keystore password), protocols and ciphers from
 *     install.server.ssl.enabledProtocols / install.server.ssl.enabledCiphers and the key manager
 *     algorithm from install.server.ssl.algorithm. Stored passwords may be scrambled or encrypted
 *     and are decrypted with CryptStringUtil.
 * The class path is not scanned for annotations, TLDs or web fragments: everything the web layer
 * needs is declared in web.xml. Sessions are not persisted across restarts.
 */
package com.torrotix.container.tomcat;

import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.ds.util.server.ServerLayoutService;

import java.io.File;
import java.nio.file.Path;
import java.util.concurrent.CountDownLatch;

import org.apache.catalina.Context;
import org.apache.catalina.LifecycleException;
import org.apache.catalina.connector.Connector;
import org.apache.catalina.loader.WebappLoader;
import org.apache.catalina.session.StandardManager;
import org.apache.log4j.Logger;
import org.apache.tomcat.util.net.SSLHostConfig;
import org.apache.tomcat.util.net.SSLHostConfigCertificate;
import org.apache.tomcat.util.scan.StandardJarScanner;

public class Tomcat {

    private static final Logger log = Logger.getLogger(Tomcat.class);

    /** Tomcat base directory, relative to the working directory. */
    public static final String BASE_DIR = "../opt/tomcat";

    /** Document root of the web application, relative to the working directory. */
    public static final String WEBAPP_DIR = BASE_DIR + "/webapps/ROOT";

    /** Context path of the web application. */
    public static final String CONTEXT_PATH = "";

    public static final String HTTP_PORT = "install.server.web.port";
    public static final String HTTPS_PORT = "install.server.web.https.port";
    public static final String KEYSTORE = "server.keystore";
    public static final String KEYSTORE_PASSWORD = "server.keystore.password";
    public static final String TOMCAT_KEYSTORE_PASSWORD = "tomcat.keystore.password";
    public static final String KEY_ALIAS = "server.key.alias";
    public static final String KEY_PASSWORD = "server.key.password";
    public static final String KEYSTORE_TYPE = "JKS";
    public static final String DEFAULT_KEYSTORE_PASSWORD = "changeit";

    private final org.apache.catalina.startup.Tomcat tomcat;
    private final Context context;
    private final CountDownLatch stopped = new CountDownLatch(1);

    public Tomcat() {
        tomcat = new org.apache.catalina.startup.Tomcat();
        tomcat.setBaseDir(new File(BASE_DIR).getAbsolutePath());

        Integer httpPort = getPort(HTTP_PORT);
        Integer httpsPort = getPort(HTTPS_PORT);
        if (httpPort == null && httpsPort == null) {
            throw new IllegalStateException("Neither " + HTTP_PORT + " nor " + HTTPS_PORT + " is set");
        }
        if (httpPort != null) {
            tomcat.getService().addConnector(newHttpConnector(httpPort));
        }
        if (httpsPort != null) {
            tomcat.getService().addConnector(newHttpsConnector(httpsPort));
        }

        File docBase = new File(WEBAPP_DIR).getAbsoluteFile();
        context = tomcat.addWebapp(tomcat.getHost(), CONTEXT_PATH, docBase.getPath());

        ClassLoader parent = Tomcat.class.getClassLoader();
        context.setParentClassLoader(parent);
        WebappLoader loader = new WebappLoader();
        loader.setLoaderClass(UCDWebappClassLoader.class.getName());
        context.setLoader(loader);

        StandardJarScanner jarScanner = new StandardJarScanner();
        jarScanner.setScanClassPath(false);
        jarScanner.setScanManifest(false);
        context.setJarScanner(jarScanner);

        StandardManager manager = new StandardManager();
        manager.setPathname(null);
        context.setManager(manager);
    }

    /**
     * Starts Tomcat: the connectors open and the web application is deployed.
     *
     * @throws IllegalStateException if Tomcat fails to start.
     */
    public void start() {
        log.info("Starting Tomcat; web application at " + context.getDocBase());
        try {
            tomcat.start();
        }
        catch (LifecycleException e) {
            throw new IllegalStateException("Tomcat failed to start: " + e.getMessage(), e);
        }
        if (context.getState() != org.apache.catalina.LifecycleState.STARTED) {
            throw new IllegalStateException("Web application failed to start (state "
                    + context.getState() + "); see the log for the cause");
        }
        for (Connector connector : tomcat.getService().findConnectors()) {
            if (connector.getState() != org.apache.catalina.LifecycleState.STARTED) {
                throw new IllegalStateException("Connector on port " + connector.getPort()
                        + " failed to start (state " + connector.getState() + ")");
            }
            log.info("Listening on port " + connector.getPort() + " (" + connector.getScheme() + ")");
        }
    }

    /**
     * Stops and destroys Tomcat, then releases the callers of waitForShutdown().
     */
    public void shutdown() {
        try {
            log.info("Stopping Tomcat");
            tomcat.stop();
            tomcat.destroy();
        }
        catch (LifecycleException e) {
            throw new IllegalStateException("Tomcat failed to stop: " + e.getMessage(), e);
        }
        finally {
            stopped.countDown();
        }
    }

    /**
     * Blocks until shutdown() has finished.
     */
    public void waitForShutdown() throws InterruptedException {
        stopped.await();
    }

    private static Connector newHttpConnector(int port) {
        Connector connector = new Connector("HTTP/1.1");
        connector.setPort(port);
        connector.setScheme("http");
        connector.setSecure(false);
        return connector;
    }

    private static Connector newHttpsConnector(int port) {
        String keystorePassword = getPassword(KEYSTORE_PASSWORD);
        if (keystorePassword == null) {
            keystorePassword = trimToNull(System.getProperty(TOMCAT_KEYSTORE_PASSWORD));
        }
        if (keystorePassword == null) {
            keystorePassword = DEFAULT_KEYSTORE_PASSWORD;
        }
        String keyPassword = getPassword(KEY_PASSWORD);
        if (keyPassword == null) {
            keyPassword = keystorePassword;
        }
        String alias = trimToNull(System.getProperty(KEY_ALIAS));

        SSLHostConfig sslHostConfig = new SSLHostConfig();
        String protocols = trimToNull(System.getProperty(Container.SSL_ENABLED_PROTOCOLS));
        if (protocols != null) {
            sslHostConfig.setProtocols(protocols);
        }
        String ciphers = trimToNull(System.getProperty(Container.SSL_ENABLED_CIPHERS));
        if (ciphers != null) {
            sslHostConfig.setCiphers(ciphers);
        }
        String algorithm = trimToNull(System.getProperty(Container.SSL_DEFAULT_ALGORITHM));
        if (algorithm != null) {
            sslHostConfig.setKeyManagerAlgorithm(algorithm);
        }

        SSLHostConfigCertificate certificate =
                new SSLHostConfigCertificate(sslHostConfig, SSLHostConfigCertificate.Type.UNDEFINED);
        certificate.setCertificateKeystoreFile(getKeystoreFile().getAbsolutePath());
        certificate.setCertificateKeystoreType(KEYSTORE_TYPE);
        certificate.setCertificateKeystorePassword(keystorePassword);
        certificate.setCertificateKeyPassword(keyPassword);
        if (alias != null) {
            certificate.setCertificateKeyAlias(alias);
        }
        sslHostConfig.addCertificate(certificate);

        Connector connector = new Connector("HTTP/1.1");
        connector.setPort(port);
        connector.setScheme("https");
        connector.setSecure(true);
        connector.setProperty("SSLEnabled", "true");
        connector.addSslHostConfig(sslHostConfig);
        return connector;
    }

    /**
     * @return server.keystore with either slash accepted, else the layout's default keystore
     * (../conf/server.keystore when no layout is set).
     */
    private static File getKeystoreFile() {
        String path = trimToNull(System.getProperty(KEYSTORE));
        if (path != null) {
            path = path.replace('/', File.separatorChar).replace('\\', File.separatorChar);
            return new File(path).getAbsoluteFile();
        }
        ServerLayoutService layout = ServerLayoutService.getInstance();
        if (layout == null) {
            return new File("../conf/server.keystore").getAbsoluteFile();
        }
        Path defaultFile = layout.getDefaultServerCertFile();
        return defaultFile.toAbsolutePath().normalize().toFile();
    }

    /**
     * @return the decrypted value of the property, or null when it is not set.
     */
    private static String getPassword(String property) {
        String value = trimToNull(System.getProperty(property));
        if (value != null && CryptStringUtil.isEncrypted(value)) {
            value = CryptStringUtil.decrypt(value);
        }
        return value;
    }

    /**
     * @return the port in the property, or null when it is not set.
     * @throws IllegalStateException when it is not a port number.
     */
    private static Integer getPort(String property) {
        String value = trimToNull(System.getProperty(property));
        if (value == null) {
            return null;
        }
        try {
            int port = Integer.parseInt(value);
            if (port < 0 || port > 65535) {
                throw new NumberFormatException("out of range");
            }
            return port;
        }
        catch (NumberFormatException e) {
            throw new IllegalStateException("Invalid port in " + property + ": " + value, e);
        }
    }

    private static String trimToNull(String s) {
        if (s == null) {
            return null;
        }
        s = s.trim();
        return s.isEmpty() ? null : s;
    }
}
