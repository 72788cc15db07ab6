/*
 * Starts and stops a Derby network server on the configured address and port, and does nothing
 * unless database.type is derby. The constructor reads all settings once, decrypts the connection
 * password and sets the JVM-wide derby.system.home property, so it must run before Derby boots.
 * startup and shutdown each send one command through NetworkServerControl, then poll with ping
 * once a second for up to 60 seconds.
 */
package com.torrotix.ds.persistence.database;

import com.torrotix.commons.util.crypto.CryptStringUtil;
import com.torrotix.ds.util.server.ServerLayoutService;

import java.net.InetAddress;
import java.util.Properties;

import org.apache.derby.drda.NetworkServerControl;
import org.apache.log4j.Logger;

public class DerbyHelper {
    private static final Logger logger = Logger.getLogger(DerbyHelper.class);

    private final boolean isDerby;
    private final Integer derbyPort;
    private final String username;
    private final String password;
    private final String listenAddress;

    private String derbyHome;

    /**
     * Allows managing the shutdown and startup of the Derby instance
     * 
     * @param props
     *            the server properties
     */
    public DerbyHelper(Properties props) {
        isDerby = "derby".equalsIgnoreCase(props.getProperty("database.type"));
        // Parsed only when Derby is the database type; a missing or non-numeric port then throws
        // NumberFormatException here.
        derbyPort = isDerby ? Integer.valueOf(props.getProperty("database.derby.port")) : null;
        username = props.getProperty("hibernate.connection.username");
        listenAddress = props.getProperty("database.derby.listen.address", "localhost");
        // An explicit home directory wins; otherwise the server layout's Derby directory is used.
        derbyHome = props.getProperty("database.derby.home");
        if (derbyHome == null) {
            derbyHome = ServerLayoutService.getInstance().getDerbyHomeDir().toString();
        }
        System.setProperty("derby.system.home", derbyHome);
        // The password lives in secured-installed.properties, which Container copies into the
        // System properties; the plain props passed here hold it only if a caller merged them.
        password = CryptStringUtil
                .decrypt(props.getProperty("hibernate.connection.password",
                        System.getProperty("hibernate.connection.password")));

    }

    /**
     * Shuts down the Derby instance and waits up to a minute for it to shut down
     * 
     * @throws Exception
     *             if the Derby network server cannot be reached or controlled
     */
    public void shutdown() throws Exception {
        if (isDerby) {
            logger.info("Shutting down Derby...");
            InetAddress derbyHost = InetAddress.getByName(listenAddress);
            NetworkServerControl control = new NetworkServerControl(derbyHost, derbyPort, username,
                    password);
            control.shutdown();
            logger.info("Waiting for Derby to shutdown...");
            int ndx = 0;
            // Stops polling once ping fails or after 60 attempts. The log line below is written
            // either way, so a server still answering after a minute raises no exception.
            while (ndx < 60 && isDerbyStarted(control)) {
                Thread.sleep(1000);
                ++ndx;
            }
            logger.info("The Derby instance on localhost:" + derbyPort + " is shut down");
        }
    }

    /**
     * Starts up the derby instance and waits up to a minute for it to start.
     * 
     * @throws Exception
     *             if the Derby network server cannot be reached or controlled
     */
    public void startup() throws Exception {
        if (isDerby) {
            logger.info("Starting Derby...");
            InetAddress derbyHost = InetAddress.getByName(listenAddress);
            NetworkServerControl control = new NetworkServerControl(derbyHost, derbyPort, username,
                    password);
            control.start(null);
            logger.info("Waiting for Derby to start...");
            int ndx = 0;
            // Waits while ping fails, for at most about 60 seconds; no exception is raised if
            // Derby is still unreachable after that.
            while (ndx < 60 && !isDerbyStarted(control)) {
                Thread.sleep(1000);
                ++ndx;
            }
            logger.info("The Derby instance on localhost:" + derbyPort + " is started");
        }
    }

    /**
     * Checks if Derby is up
     * 
     * @param control
     *            the control
     * @return true if Derby is up
     */
    private boolean isDerbyStarted(NetworkServerControl control) {
        // Any exception from ping counts as not running, so a wrong address or bad credentials
        // look the same as a stopped server.
        boolean result = false;
        try {
            control.ping();
            result = true;
        }
        catch (Exception e) {
            // ping fails while the server is not up
        }
        return result;
    }

}
